package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.tordatro.models.Additive;
import de.dorsatro.tordatro.models.Canteen;
import de.dorsatro.tordatro.models.Dish;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps the additive, canteen, dish and favoriteDish tables. open() must be called first, because
 * db stays null until then.
 */
public class MenuStore {
    private SQLiteDatabase db;
    private final Context context;

    /**
    * Creates an instance of MenuStore.
    * @param context A context of a activity in order to handle database operations.
    */
    public MenuStore(Context context) {
        this.context = context;
    }
    /**
    * Closes the database.
    */
    public synchronized void close() {
        DatabaseManager.getInstance(context).close();
    }
    /**
    * Used to delete all additives.
    */
    public synchronized void deleteAdditives() {
        db.delete("additive",null,null);
    }
    /**
    * Used to delete all canteens.
    */
    public synchronized void deleteCanteens() {
        db.delete("canteen",null,null);
    }
    /**
    * Used to delete the dish(es)
    * @param canteenId The ID of the canteen required to perform the deletion.
    */
    public synchronized void deleteDishes(int canteenId) {
        // The id is an int, so concatenating it into the where clause cannot inject text.
        db.delete("dish","canteenId = " + canteenId,null);
    }
    /**
    * Used to delete a specific favourite dish.
    * @param name The name of the dish that should be deleted
    */
    public synchronized void deleteFavoriteDish(String name) {
        db.delete("favoriteDish","name = ?",new String[] {name});
    }
    /**
    * Gets all the additives of a group from the database.
    * @param groupId The ID of the specific group.
    * @return results
    */
    public synchronized ArrayList getAdditives(int groupId) {
        Cursor c = db.query(true,"additive",null,"groupId=" + groupId,null,null,null,"additiveId ASC",null);
        ArrayList<Additive> results = new ArrayList<Additive>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Additive a = new Additive();
            a.additiveId = c.getString(c.getColumnIndex("additiveId"));
            a.groupId = c.getInt(c.getColumnIndex("groupId"));
            a.icon = c.getString(c.getColumnIndex("icon"));
            a.name = c.getString(c.getColumnIndex("name"));
            results.add(a);
            c.moveToNext();
        }
        c.close();
        return results;
    }
    /**
    * Gets all canteens from the database
    * @return results
    */
    public synchronized ArrayList getCanteens() {
        Cursor c = db.query(true,"canteen",null,null,null,null,null,"name ASC",null);
        ArrayList<Canteen> results = new ArrayList<Canteen>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Canteen canteen = new Canteen();
            canteen.canteenId = c.getInt(c.getColumnIndex("canteenId"));
            canteen.name = c.getString(c.getColumnIndex("name"));
            canteen.city = c.getString(c.getColumnIndex("city"));
            canteen.latitude = c.getDouble(c.getColumnIndex("latitude"));
            canteen.longitude = c.getDouble(c.getColumnIndex("longitude"));
            canteen.photo = c.getString(c.getColumnIndex("photo"));
            canteen.street = c.getString(c.getColumnIndex("street"));
            canteen.website = c.getString(c.getColumnIndex("website"));
            canteen.menuURL = c.getString(c.getColumnIndex("menuURL"));
            canteen.zipcode = c.getString(c.getColumnIndex("zipcode"));
            // If the stored JSON is missing or lacks a day, the days read so far stay and the rest
            // are left out, so the list can be shorter than seven.
            ArrayList<String> businessHours = new ArrayList<String>();
            try {
                // The seven entries are ordered Monday to Sunday, matching the days array in
                // insertCanteen.
                JSONObject cdata = new JSONObject(c.getString(c.getColumnIndex("businessHours")));
                businessHours.add(cdata.get("monday").toString());
                businessHours.add(cdata.get("tuesday").toString());
                businessHours.add(cdata.get("wednesday").toString());
                businessHours.add(cdata.get("thursday").toString());
                businessHours.add(cdata.get("friday").toString());
                businessHours.add(cdata.get("saturday").toString());
                businessHours.add(cdata.get("sunday").toString());
            } catch(Exception e) {
                e.printStackTrace();
            }
            canteen.businessHours = businessHours;
            results.add(canteen);
            c.moveToNext();
        }
        c.close();
        return results;
    }
    /**
    * Gets all dishes of a canteen. The additives of each dish are looked up in its own group.
    * @param canteenId The ID of the canteen.
    * @return results
    */
    public synchronized ArrayList getDishes(int canteenId) {
        Cursor c = db.query(true,"dish",null,"canteenId = " + canteenId,null,null,null,"day ASC, category DESC, name ASC",null);
        ArrayList<Dish> results = new ArrayList<Dish>();
        c.moveToFirst();
        // The additives are loaded again whenever a dish belongs to another group than the one
        // loaded last.
        ArrayList<Additive> additives = null;
        int additivesGroupId = 0;
        while (!c.isAfterLast()) {
            try {
                Dish d = new Dish();
                d.dishId = c.getInt(c.getColumnIndex("dishId"));
                d.canteenId = c.getInt(c.getColumnIndex("canteenId"));
                d.category = c.getString(c.getColumnIndex("category"));
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                // A day that cannot be parsed throws here, and the outer catch skips the whole
                // dish instead of failing the list.
                Date day = formatter.parse(c.getString(c.getColumnIndex("day")));
                d.day.setTime(day);
                d.name = c.getString(c.getColumnIndex("name"));
                d.photo = c.getString(c.getColumnIndex("photo"));
                d.priceGuests = c.getString(c.getColumnIndex("priceGuest"));
                d.priceOfficials = c.getString(c.getColumnIndex("priceOfficial"));
                d.priceStudents = c.getString(c.getColumnIndex("priceStudent"));
                d.additivesGroupId = c.getInt(c.getColumnIndex("additivesGroupId"));
                if (additives == null || additivesGroupId != d.additivesGroupId) {
                    additives = getAdditives(d.additivesGroupId);
                    additivesGroupId = d.additivesGroupId;
                }
                ArrayList<Additive> am = new ArrayList<Additive>();
                // Ids not found in the loaded additives are dropped silently; bad JSON gives the
                // dish an empty additive list.
                try {
                    JSONObject cdata = new JSONObject(c.getString(c.getColumnIndex("additiveIds")));
                    JSONArray a = cdata.getJSONArray("additiveIds");
                    for (int i = 0;i < a.length();i++) {
                        String additiveId = a.getString(i);
                        for (Additive ar : additives) {
                            if (ar.additiveId.equals(additiveId)) {
                                am.add(ar);
                                break;
                            }
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                d.additives = am;
                results.add(d);
            } catch(Exception e) {
                e.printStackTrace();
            }
            c.moveToNext();
        }
        c.close();
        return results;
    }
    /**
    * Used to get the favorite dishes.
    * @return results
    */
    public synchronized ArrayList getFavoriteDishes() {
        Cursor c = db.query(true,"favoriteDish",null,null,null,null,null,null,null);
        ArrayList<String> results = new ArrayList<String>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            results.add(c.getString(c.getColumnIndex("name")));
            c.moveToNext();
        }
        c.close();
        return results;
    }
    /**
    * Used to insert an additive in the database
    * @param additive The additive that should be inserted
    */
    public synchronized void insertAdditive(Additive additive) {
        ContentValues values = new ContentValues();
        values.put("additiveId",additive.additiveId);
        values.put("groupId",additive.groupId);
        values.put("icon", additive.icon);
        values.put("name", additive.name);
        try {
            db.insert("additive",null,values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
    * Used to insert the canteen in the database
    * @param canteen The canteen that should be inserted.
    */
    public synchronized void insertCanteen(Canteen canteen) {
        ContentValues values = new ContentValues();
        values.put("name",canteen.name);
        values.put("city",canteen.city);
        values.put("latitude",canteen.latitude);
        values.put("longitude",canteen.longitude);
        values.put("canteenId", canteen.canteenId);
        values.put("photo",canteen.photo);
        values.put("street",canteen.street);
        values.put("website",canteen.website);
        values.put("zipcode",canteen.zipcode);
        values.put("menuURL",canteen.menuURL);
        try {
            JSONObject cdata = new JSONObject();
            // Missing trailing days are stored as "", so a list of five hours gives empty Saturday
            // and Sunday entries.
            String[] days = new String[] {"monday","tuesday","wednesday","thursday","friday","saturday","sunday"};
            for (int i = 0;i < days.length;i++) {
                String value = "";
                if (canteen.businessHours.size() > i)
                    value = canteen.businessHours.get(i);
                cdata.put(days[i],value);
            }
            values.put("businessHours", cdata.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db.insert("canteen",null,values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
    * Used to insert a dish in the database.
    * @param dish The dish that should be inserted.
    */
    public synchronized void insertDish(Dish dish) {
        ContentValues values = new ContentValues();
        values.put("dishId",dish.dishId);
        values.put("canteenId",dish.canteenId);
        values.put("category", dish.category);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        values.put("day", formatter.format(dish.day.getTime()));
        values.put("name", dish.name);
        values.put("photo", dish.photo);
        values.put("priceGuest", dish.priceGuests);
        values.put("priceOfficial", dish.priceOfficials);
        values.put("priceStudent",dish.priceStudents);
        values.put("additivesGroupId",dish.additivesGroupId);
        try {
            JSONObject cdata = new JSONObject();
            JSONArray array = new JSONArray();
            // Only the ids are stored, and getDishes turns them back into Additive objects by
            // lookup.
            for (Additive a : dish.additives) {
                array.put(a.additiveId);
            }
            cdata.put("additiveIds", array);
            values.put("additiveIds",cdata.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db.insert("dish",null,values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
    * Used to insert a favorite dish to the database.
    * @param name The name of the favourite dish that should be inserted.
    */
    public synchronized void insertFavoriteDish(String name) {
        ContentValues values = new ContentValues();
        values.put("name",name);
        try {
            db.insert("favoriteDish",null,values);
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
}
