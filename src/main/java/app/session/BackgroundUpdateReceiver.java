/*
 * Runs one background refresh per alarm: onReceive re-arms the alarm first, checks the Wi-Fi-only
 * preference, records the unread count, registers a one-shot local listener for the GETMESSAGES
 * broadcast, and only then sends the message and appointment requests. The listener compares the
 * new unread count with the recorded one and calls notifyNewMessages on a successful rise.
 */
package app.session;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.MessageStore;
import app.tordatro.core.AppointmentSyncRequest;
import app.tordatro.core.GetMessagesRequest;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.activities.DashboardActivity;

/**
 * Runs when the alarm that DeviceBootReceiver schedules goes off: it schedules the next run, then
 * fetches messages and appointments, unless only Wi-Fi may be used and the device is not on
 * Wi-Fi. When the fetch brings new unread messages, notification 4711 leads to the dashboard,
 * which removes it again.
 */
public class BackgroundUpdateReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // The inner listener captures this context and runs after onReceive has returned.
    final Context appContext = context.getApplicationContext();
    // Rescheduling comes before the Wi-Fi check, so a skipped run still arms the next one-shot
    // alarm; otherwise the chain would stop.
    DeviceBootReceiver.scheduleBackgroundUpdate(appContext);

    // Defaults to true, so with no stored preference updates run only on Wi-Fi.
    boolean wifiOnly = appContext.getSharedPreferences("tordaTro", Context.MODE_PRIVATE).getBoolean("backgroundRefreshWifi", true);
    ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivityManager.getActiveNetworkInfo();
    // A null network means no connection and is treated like a non-Wi-Fi one.
    if (wifiOnly && (network == null || network.getType() != ConnectivityManager.TYPE_WIFI)) {
      DiagnosticLog.infoWithDetail("BackgroundUpdateReceiver", "Background update skipped, no Wi-Fi.");
      return;
    }

    // For example, 3 unread before and 5 after gives a notification for 5.
    final int unreadBefore = countUnread(appContext);
    LocalBroadcastManager.getInstance(appContext).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent data) {
        // Unregistering on the first GETMESSAGES broadcast keeps listeners from piling up across
        // runs.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(this);
        int unread = countUnread(appContext);
        // A missing "success" extra counts as failure, and an unchanged or lower count shows
        // nothing.
        if (data.getBooleanExtra("success", false) && unread > unreadBefore) {
          notifyNewMessages(appContext, unread);
        }
      }
    }, new IntentFilter("GETMESSAGES"));

    // The listener is registered before sending so a quick reply is not missed.
    new GetMessagesRequest().send();
    new AppointmentSyncRequest().send();
  }

  private static int countUnread(Context context)
  {
    MessageStore messageStore = new MessageStore(context);
    messageStore.open();
    int unread = messageStore.countUnread();
    messageStore.close();
    return unread;
  }

  private static void notifyNewMessages(Context context, int unread)
  {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification.Builder builder;
    // Channels exist from Android O on, and builders there need a channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationManager.createNotificationChannel(new NotificationChannel("backgroundUpdate",
          context.getString(R.string.background_refresh), NotificationManager.IMPORTANCE_DEFAULT));
      builder = new Notification.Builder(context, "backgroundUpdate");
    } else {
      builder = new Notification.Builder(context);
    }

    Intent dashboard = new Intent(context, DashboardActivity.class);
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, dashboard, PendingIntent.FLAG_IMMUTABLE);

    builder.setSmallIcon(R.drawable.notification_icon)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(context.getResources().getQuantityString(R.plurals.notification_new_messages, unread, unread))
        .setContentIntent(contentIntent)
        .setAutoCancel(true);
    // A fixed id makes each new notification replace the previous one.
    notificationManager.notify(4711, builder.build());
  }
}
