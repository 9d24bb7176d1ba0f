/*
 * Arms the one-shot alarm that triggers BackgroundUpdateReceiver. onReceive does this after boot
 * only when both the build flag and the saved preference allow it, and BackgroundUpdateReceiver
 * calls scheduleBackgroundUpdate at the start of each run so the chain continues.
 */
package app.session;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import de.dorsatro.tordatro.R;

import java.util.Date;

/**
 * After the device has started, schedules the background update again when it is switched on.
 */
public class DeviceBootReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Alarms do not survive a reboot, so they are armed again here; the preference defaults to
    // false.
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
        && context.getResources().getBoolean(R.bool.config_background_updates)
        && context.getSharedPreferences("tordaTro", Context.MODE_PRIVATE).getBoolean("backgroundRefreshActive", false))
    {
      scheduleBackgroundUpdate(context);
    }
  }

  public static void scheduleBackgroundUpdate(Context context)
  {
    // Read the update interval.
    SharedPreferences sharedPreferences = context.getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
    // The default is 30 * 60 * 1000 = 1,800,000 ms, which the log shows as 30min.
    long interval = sharedPreferences.getLong("backgroundRefreshInterval", 30 * 60 * 1000);

    // Prepare next background call.
    final int mFlagMutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S? PendingIntent.FLAG_MUTABLE: 0;
    Intent updateIntent = new Intent(context, BackgroundUpdateReceiver.class);
    // The same request code and target reuse one PendingIntent, so a new alarm replaces a pending
    // one instead of adding another.
    PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, 0, updateIntent, mFlagMutable| PendingIntent.FLAG_UPDATE_CURRENT);

    // Set the next call time.
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    long nextUpdate = System.currentTimeMillis() + interval;

    // Log this here.
    DiagnosticLog.infoWithDetail("DeviceBootReceiver", "Next background update should be at: " + new Date(nextUpdate) + " (Update Interval " + interval / 60 / 1000 + "min)");

    // From API 23 on, setExactAndAllowWhileIdle lets the alarm fire even in Doze.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextUpdate, pendingUpdateIntent);
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // setExactAndAllowWhileIdle() was only introduced in API 23.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextUpdate, pendingUpdateIntent);
  }
}
