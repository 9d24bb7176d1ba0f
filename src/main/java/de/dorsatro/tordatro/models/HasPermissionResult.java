/*
 * Plain holder for one permission entry: key, entity, source, right name and whether it is
 * allowed.
 */
package de.dorsatro.tordatro.models;

public class HasPermissionResult {
    public String Key;
    public String EntityName;
    public String EntitySourceName;
    public String RightName;
    public boolean Allow;
}
