/*
 * Plain holder of one named setting with its value, description and area.
 */
package de.dorsatro.tordatro.models;

public class GlobalSetting {
    public String Name;
    public String Value;
    public String Description;
    public String GlobalSettingsArea;
}
