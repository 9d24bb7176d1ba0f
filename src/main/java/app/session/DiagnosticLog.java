package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import de.dorsatro.tordatro.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Singleton logger that writes to logcat and to a rotating file, and builds a diagnostics report.
 * setContext must be called before first use, because the constructor reads appContext.
 */
public class DiagnosticLog
{
  /**
   * The class instance.
   */
  private static DiagnosticLog instance;

  /**
   * Used to format timestamps in the whole file.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");

  /**
   * The application name.
   */
  private final String appName;

  /**
   * The application log.
   */
  private final Logger logger;

  /**
   * The file path of the diagnostics report.
   */
  private final String diagnosticsPath;

  /**
   * The application context.
   */
  private static Context appContext;

  /**
   * Full path to the log file.
   */
  private String logFilePath;

  /**
   * Short name of the log file.
   */
  private String logFileName;

  /**
   * Private constructor.
   */
  private DiagnosticLog()
  {
    // Get the appName.
    appName = appContext.getString(R.string.app_name);

    // Instantiate the log.
    logger = Logger.getLogger(appName);
    // All log entries under INFO are hidden. This means we globally define the log level to INFO.
    logger.setLevel(Level.INFO);
    // Disable logging from parents to prevent duplicate messages.
    logger.setUseParentHandlers(false);
    // Add to log manager
    LogManager.getLogManager().addLogger(logger);

    // Log console adapter
    LogcatHandler logcat = new LogcatHandler();
    // Every handler uses the same formatter, so lines look the same in logcat and in the file.
    logcat.setFormatter(new LogFormatter());
    // The individual logger can be more verbose (or silent) in comparison to the global log leve.
    logcat.setLevel(Level.ALL);
    // Logcat prints only INFO and above; FINE records are already filtered out by the logger level
    // set to INFO.
    logger.addHandler(logcat);

    // Add a FileHandler to the log.
    attachFileHandler();

    // Get diagnostics report file path.
    diagnosticsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + appContext.getString(R.string.app_name) + "/diagnostics-report.txt";
  }

  /**
   * Add a FileHandler to the log if there is no one set, yet.
   */
  private void attachFileHandler()
  {
    // Add a FileHandler to the log (as long there is none, yet).
    Handler[] handlers = logger.getHandlers();
    // Assume first that there is none set, yet.
    boolean setHandler = true;
    // The logger is shared by name through Logger.getLogger, so a FileHandler may already be
    // attached; this check avoids writing every entry twice.
    for (Handler handler : handlers) {
      // If the FileHandler is there, we don't have to add another one.
      if (handler.getClass().equals(FileHandler.class)) {
        setHandler = false;
      }
    }
    // If the FileHandler is not yet set we have to add one.
    if (setHandler) {
      try {
        // Determine path to log.
        logFileName = "logfile.txt";
        // The files are kept under the app files directory in a "logs" subfolder, which mkdirs
        // below creates.
        logFilePath = appContext.getFilesDir() + "/logs/" + logFileName;
        // Create a directory for the log if it doesn't exist, yet.
        File parent = new File(logFilePath).getParentFile();
        parent.mkdirs();
        // Create the FileHandler.
        Handler fileHandler = new FileHandler(logFilePath, 512 * 1024, 1, true);
        fileHandler.setFormatter(new LogFormatter());
        // The individual logger can be more verbose (or silent) under the global log level.
        fileHandler.setLevel(Level.ALL);
        logger.addHandler(fileHandler);
      } catch(Exception e) {
        // Add warning to the log.
        logger.warning("No FileHandler set for DLLog. Error: " + e.getMessage());
      }
    }
  }

  /**
   * Add a debug log entry.
   * @param message The log entry.
   */
  public static void debug(String message)
  {
    // Logged at FINE, which is below the INFO level, so these entries are dropped.
    getInstance().logger.fine(message);
  }

  /**
   * Add a debug log entry.
   * @param message The log entry.
   * @param debugMessage The detail information.
   */
  public static void debugWithDetail(String message, String debugMessage)
  {
    // Logged at FINE, which is below the INFO level, so these entries are dropped.
    getInstance().logger.fine(message + " | " + debugMessage);
  }

  /**
   * Add an error log entry.
   * @param message The log entry.
   */
  public static void error(String message)
  {
    getInstance().logger.severe(message);
  }

  /**
   * Add an error log entry.
   * @param message The log entry.
   * @param debugMessage The detail information.
   */
  public static void errorWithDetail(String message, String debugMessage)
  {
    getInstance().logger.severe(message + " | " + debugMessage);
  }

  /**
   * Collect all the shared preferences into an appropriate JSON dump. Important information whose values are
   * numerically used for timestamps will be transformed accordingly.
   * @param preferences The shared preferences.
   * @return The dump as a string.
   */
  private String dumpPreferences(SharedPreferences preferences)
  {
    // This map will receive all the values from the passed shared preferences.
    Map<String, ?> allPreferences = preferences.getAll();
    // Builds a JSON-like text, but entries use "=" and ";", so the result is not valid JSON.
    String dump = "{";

    // If the map of preferences is not empty, append each preference.
    if (allPreferences != null) {
      // Prepare JSON for printing every stored preference.
      for (Map.Entry<String, ?> preference : allPreferences.entrySet()) {
        String key = preference.getKey();
        // If this key is a timestamp, transform it accordingly. Otherwise, just append it.
        if (key.contains("_Last_Update")) {
          dump += "\n    \"" + preference.getKey() + "\" = \"" +
              dateFormat.format(new Date(Long.parseLong(preference.getValue().toString()))) + "\";";
        } else {
          // A null preference value would throw here on toString.
          dump += "\n    \"" + preference.getKey() + "\" = \"" + preference.getValue().toString() + "\";";
        }
      }
    }

    // Append closing bracket for JSON.
    dump += "\n}";
    return dump;
  }

  /**
   * return the path of the diagnostics report file
   * @return file path
   */
  public static String getDiagnosticsPath()
  {
    return getInstance().diagnosticsPath;
  }

  /**
   * Get a singleton instance.
   * @return The instance.
   */
  public static synchronized DiagnosticLog getInstance()
  {
    if (instance == null) {
      instance = new DiagnosticLog();
    }
    return instance;
  }

  /**
   * Returns the current content of the log file.
   * @return The String.
   */
  private String readLogFile()
  {
    String content = "";
    // Check for .lck files when reading the logfile.
    File parent = new File(logFilePath).getParentFile();
    // list() returns null when the directory is missing, and then the content stays empty.
    String[] files = parent.list();
    if (files != null) {
      for (String file : files) {
        // The .lck file that FileHandler creates also contains the file name, so it is left out
        // here. The content is read from logFilePath, not from the listed entry.
        if (file.contains(logFileName) && !file.contains("lck")) {
          try (BufferedReader reader = new BufferedReader(new FileReader(logFilePath))) {
            String line;
            while((line = reader.readLine()) != null) {
              content += line + "\n";
            }
          }
          catch(Exception e) {
            this.error("Unable to retrieve log file content. Error: " + e);
          }
        }
      }
    }
    return content;
  }

  /**
   * Add an info log entry.
   * @param message The log entry.
   */
  public static void info(String message)
  {
    getInstance().logger.info(message);
  }

  /**
   * Add an info log entry.
   * @param message The log entry.
   * @param debugMessage The detail information.
   */
  public static void infoWithDetail(String message, String debugMessage)
  {
    getInstance().logger.info(message + " | " + debugMessage);
  }

  /**
   * Set the context.
   * @param context The context.
   */
  public static synchronized void setContext(Context context)
  {
    appContext = context;
  }

  /**
   * Checks whether the app is installed on external storage.
   * @return Whether the external storage flag is set for the application.
   */
  public static boolean isDebuggable()
  {
    PackageManager manager = appContext.getPackageManager();

    try {
      PackageInfo info = manager.getPackageInfo(appContext.getPackageName(), 0);
      // Despite the name, this tests FLAG_EXTERNAL_STORAGE, meaning the app is installed on
      // external storage.
      return (info.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
    }
    catch(PackageManager.NameNotFoundException ignored) { }

    return false;
  }

  /**
   * Add a warning log entry.
   * @param message The log entry.
   */
  public static void warn(String message)
  {
    getInstance().logger.warning(message);
  }

  /**
   * Add a warning log entry.
   * @param message The log entry.
   * @param debugMessage The detail information.
   */
  public static void warnWithDetail(String message, String debugMessage)
  {
    getInstance().logger.warning(message + " | " + debugMessage);
  }

  /**
   * Outputs the application log to logcat.
   */
  private class LogcatHandler extends Handler
  {
    @Override
    public void close() { }

    @Override
    public void flush() { }

    @Override
    public void publish(LogRecord record)
    {
      String appName = appContext.getString(R.string.app_name);
      // Line breaks are removed so each entry stays on one logcat line.
      String message = record.getMessage().replace("\n", "").replace("\r", "");

      // The numbers match java.util.logging levels: SEVERE 1000, WARNING 900, INFO 800, FINE 500,
      // FINER 400.
      switch(record.getLevel().intValue())
      {
        // ERROR
        case 1000:
          Log.e(appName,message);
          break;

          // WARNING
        case 900:
          Log.w(appName,message);
          break;

          // INFO
        case 800:
          Log.i(appName,message);
          break;

          // FINE, FINER
        case 500:
        case 400:
          break;

        default:
          // Any other level, such as CONFIG 700 or FINEST 300, reaches logcat as a wtf entry.
          Log.wtf(appName, "__LOG_LEVEL_" + record.getLevel().intValue() + "_NOT_IMPLEMENTED_IN_LOGCATHANDLER | "
              + message);
          break;
      }
    }
  }

  /**
   * Format log lines.
   */
  private class LogFormatter extends SimpleFormatter
  {
    /**
     * Formats a log entry.
     * @param logRecord The entry.
     * @return The formatted log entry.
     */
    @Override
    public String format(LogRecord logRecord)
    {
      // The message is printed raw, so format parameters in the record are not filled in.
      return "[" + dateFormat.format(logRecord.getMillis()) + "] " + logRecord.getLevel() + ": "
          + logRecord.getMessage() + "\n";
    }
  }

  /**
   * Returns a compiled diagnostics report to be saved whenever necessary
   * @return A String with all the diagnostics report data
   */
  public String generateReport()
  {
    // Version and name of the app.
    String appVersionName = "0";
    String appVersionCode = "0";
    String appName = appContext.getString(R.string.app_name);
    String appUniversity = appContext.getString(R.string.started_from_university);
    File diagnosticReport = new File(diagnosticsPath);

    // Create the report file if it doesn't exist yet.
    if (!diagnosticReport.exists()) {
      // Writes to the public Downloads folder; failures are logged and report generation goes on.
      diagnosticReport.getParentFile().mkdirs();
      try {
        diagnosticReport.createNewFile();
      }
      catch(IOException e) {
        this.error("Unable to create diagnosticReport at '" + diagnosticsPath + "'. Error: " + e);
      }
    }

    // Getting the app version if possible, defaulting each to 0.
    try {
      PackageInfo packageInfo =
          appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
      appVersionName = packageInfo.versionName;
      appVersionCode = packageInfo.versionCode + "";
    } catch(Exception e) {
      this.error("Can't determine app version. Error: " + e);
    }

    // System
    String installLocation = appContext.getApplicationInfo().sourceDir;
    boolean install =isDebuggable();
    String systemVersion = Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
    String systemDevice =
        Build.BRAND + " - " + Build.MODEL + " (" + Build.DEVICE + ")";
    // Storage
    String storageExternalTotal = (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getTotalSpace() / 1048576L) + " MB";
    String storageExternalAvailable = (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getFreeSpace() / 1048576L) + " MB";
    // The "internal" figures measure the system root partition, not app data storage.
    String storageInternalTotal = (Environment.getRootDirectory().getTotalSpace() / 1048576L) + " MB";
    String storageInternalAvailable = (Environment.getRootDirectory().getFreeSpace() / 1048576L) + " MB";
    String systemLanguage = Locale.getDefault().getDisplayName();

    // SharedPreferences
    SharedPreferences prefs = appContext.getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
    String preferences = dumpPreferences(prefs);

    // Putting the data together in the full report and appending each following part.
    String report = appName +
        " Diagnostic Report\n\n";

    report +=
        "This report includes information about your device, app settings and logs. These infos might "
            + "help us improve the app and fix bugs.\n\n";

    report +=
        "Generated on " + dateFormat.format(new Date()) + " in " + appName + " for Android.\n\n";

    report +=
        "Overview\n - App Summary\n - Device Summary\n - Settings\n - Logs\n\n";

    report += "=== App Summary ===\n";
    report += "University: " + appUniversity + "\n";
    report += "App: " + appName + "\n";
    report += "Version: " + appVersionName + " (" + appVersionCode + ")\n\n";

    // Getting the complete system data.
    report += "=== Device Summary ===\n";
    report += "Device Type: " + systemDevice + "\n";
    report += "System: " + systemVersion + "\n";
    report += "Install Location: " + installLocation + " (External: " + install + ")\n";
    // Display the storage status.
    report += "Total Interal Space: " + storageInternalTotal + "\n";
    report += "Free Internal Space: " + storageInternalAvailable + "\n";
    report += "Total External Space: " + storageExternalTotal + "\n";
    report += "Free External Space: " + storageExternalAvailable + "\n";
    report += "Language: " + systemLanguage + "\n\n";

    // Reading the states of all the important app settings.
    report += "=== Settings ===\n";
    report += "App Settings: " + preferences + "\n\n";

    // Getting the logs from the logfile.
    report += "=== Logs ===\n";
    // Reading the log while FileHandler is writing can return a partly written final line.
    report += readLogFile();
    report += "\n\n--- END ---\n";

    // Save the complete report to the diagnostics file. Then return the report so it can be shared immediately.
    try (FileOutputStream outputStream = new FileOutputStream(diagnosticReport)) {
      // getBytes uses the platform default charset.
      outputStream.write(report.getBytes());
    } catch(Exception e) {
      e.printStackTrace();
    }

    return report;
  }
}
