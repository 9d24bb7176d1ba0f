/*
 * Plain holder of metadata for one generated document: its ID, target entity, file name, creation
 * and modification times, and task and template IDs.
 */
package de.dorsatro.tordatro.models;

import java.util.Date;

public class GeneratedDocument {
    public long ID;
    public String TargetEntitySource;
    public String TargetEntityId;
    public String TargetEntityName;
    public String FileName;
    public Date Created;
    public long GenerationTaskId;
    public long DocumentTemplateId;
    public Date Modified;
}
