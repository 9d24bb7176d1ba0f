/*
 * Keeps string settings in an XML properties file inside a .nobackup folder under the app's files
 * directory. The settings are held in memory by a singleton that is created on first use. The
 * constructor makes sure the folder and file exist and then loads them. Each put updates the
 * in-memory Properties and rewrites the whole file, while getValue reads only from memory.
 */
package app.tordatro.core;

import android.content.Context;

import de.dorsatro.tordatro.TordaTroApplication;

import app.session.DiagnosticLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

public class LocalPreferences {

    private static LocalPreferences instance;

    private Properties properties;
    private File prefsFile;
    private String dirPath;
    private String filePath;

    private LocalPreferences(Context context) {

        dirPath  = context.getFilesDir()  + File.separator + ".nobackup";
        filePath = dirPath + File.separator + ".localprefs";

        createFile();
        properties = load();
    }

    /**
     * Built on first call with the application context; later calls reuse the same loaded
     * Properties.
     */
    public static LocalPreferences getInstance() {
        if (instance == null) {
            instance = new LocalPreferences(TordaTroApplication.getAppContext());
        }
        return instance;
    }

    private void createFile() {
        File dirFile = new File(dirPath);

        try {
            dirFile.mkdirs();
            prefsFile = new File(filePath);
            // createNewFile leaves an existing file untouched, so stored settings survive.
            prefsFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            DiagnosticLog.errorWithDetail("LocalPreferences", "Unable to create file at " + prefsFile.getAbsolutePath() + ". Error: " + e);
        }
    }

    private Properties load() {
        Properties properties;

        try (FileInputStream in = new FileInputStream(prefsFile)) {
            properties = new Properties();
            // An empty, newly created file is not valid properties XML, so on first run this
            // throws and the fallback below returns empty Properties.
            properties.loadFromXML(in);
            return properties;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (InvalidPropertiesFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // return empty properties
        return new Properties();
    }

    private void save() {

        try {
            // Recreates the file if it has vanished since construction, then writes every
            // property.
            if (!prefsFile.exists()) createFile();
            FileOutputStream out = new FileOutputStream(prefsFile);
            properties.storeToXML(out, null);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getValue(String key) {
        String value = properties.getProperty(key);
        // Missing keys come back as an empty string rather than null, so callers cannot tell an
        // unset key from an empty value.
        return value == null ? "" : value;
    }

    public void put(String key, String value) {
        properties.setProperty(key,value);
        save();
    }
}
