package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.tordatro.models.Material;

import java.util.ArrayList;

/**
 * Wraps the "material" table. open() must be called first, because db stays null until then.
 */
public class MaterialStore {
    private SQLiteDatabase db;
    private final Context context;

    /**
    * Creates an instance of MaterialStore.
    * @param context A context of a activity in order to handle database operations.
    */
    public MaterialStore(Context context) {
        this.context = context;
    }

    /**
    * Builds a material from the current row of the cursor.
    */
    private synchronized Material cursorToMaterial(Cursor cursor) {
        Material material = new Material();
        material.materialId = cursor.getString(cursor.getColumnIndex("materialId"));
        material.description = cursor.getString(cursor.getColumnIndex("description"));
        material.filename = cursor.getString(cursor.getColumnIndex("filename"));
        material.pathAndFilename = cursor.getString(cursor.getColumnIndex("pathAndFilename"));
        material.category = cursor.getString(cursor.getColumnIndex("category"));
        material.subject = cursor.getString(cursor.getColumnIndex("subject"));
        material.link = cursor.getString(cursor.getColumnIndex("link"));
        material.referenceObjectID = cursor.getString(cursor.getColumnIndex("referenceObjectID"));
        material.referenceObjectType = cursor.getString(cursor.getColumnIndex("referenceObjectType"));
        return material;
    }
    /**
    * Closes the database.
    */
    public synchronized void close() {
        DatabaseManager.getInstance(context).close();
    }
    /**
    * Used to delete a material specified with a id
    * @param materialId The ID that is used to delete the material
    */
    public synchronized void deleteMaterial(String materialId) {
        db.delete("material","materialId = ?",new String[] {materialId});
    }
    /**
    * Gets the materials belonging to a referenced object.
    * @param referenceObjectId The id that is used to refer to that object
    * @param referenceObjectType The type of the object
    * @return results
    */
    public synchronized ArrayList getMaterials(String referenceObjectId,String referenceObjectType) {
        // Both the id and the type must match; the rows come back grouped by category, then
        // subject, with materialId breaking ties.
        Cursor c = db.query("material",null,"referenceObjectID = ? AND referenceObjectType = ?",new String[] {referenceObjectId,referenceObjectType},null,null,"category, subject, materialId");
        ArrayList<Material> results = new ArrayList<Material>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Material material = cursorToMaterial(c);
            results.add(material);
            c.moveToNext();
        }
        c.close();
        return results;
    }
    /**
    * Gets all materials that have a non-empty local path.
    * @return results
    */
    public synchronized ArrayList getFilesWithPath() {
        // length() of NULL is NULL, so rows with no path as well as rows with an empty path are
        // left out.
        Cursor c = db.rawQuery("SELECT * FROM material WHERE length(pathAndFilename) > 0",null);
        ArrayList<Material> results = new ArrayList<Material>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Material material = cursorToMaterial(c);
            results.add(material);
            c.moveToNext();
        }
        c.close();
        return results;
    }
    /**
    * The function inserts materials
    * @param material The material that should be inserted
    */
    public synchronized void insertMaterial(Material material) {
        ContentValues values = new ContentValues();
        values.put("materialId", material.materialId);
        values.put("filename",material.filename);
        values.put("pathAndFilename",material.pathAndFilename);
        values.put("category", material.category);
        values.put("link", material.link);
        values.put("subject", material.subject);
        values.put("description", material.description);
        values.put("referenceObjectID", material.referenceObjectID);
        values.put("referenceObjectType", material.referenceObjectType);
        // Insert failures are only logged and not reported to the caller.
        try {
            db.insert("material",null,values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
    * Function to open the database
    */
    public synchronized void open() {
        db = DatabaseManager.getInstance(context).open();
    }
    /**
    * This function is used to update materials. An empty path keeps the stored one.
    * @param material The material that should be updated
    */
    public synchronized void updateMaterial(Material material) {
        ContentValues values = new ContentValues();
        values.put("materialId", material.materialId);
        values.put("filename",material.filename);
        // Leaving pathAndFilename out of the values keeps the stored local path, so a server
        // refresh that lacks a path does not lose a downloaded file.
        if (material.pathAndFilename != null && material.pathAndFilename.length() > 0)
            values.put("pathAndFilename",material.pathAndFilename);
        values.put("category", material.category);
        values.put("link", material.link);
        values.put("subject", material.subject);
        values.put("description", material.description);
        values.put("referenceObjectID", material.referenceObjectID);
        values.put("referenceObjectType", material.referenceObjectType);
        // If no row has this materialId nothing is changed; no insert takes place.
        db.update("material",values,"materialId = ?",new String[] {String.valueOf(material.materialId)});
    }
}
