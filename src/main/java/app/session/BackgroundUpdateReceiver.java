package app.session;

import android.content.BroadcastReceiver;

/**
 * Abstract and empty here, so the receiver scheduled by DeviceBootReceiver has no behaviour of its
 * own.
 */
public abstract class BackgroundUpdateReceiver extends BroadcastReceiver
{
}
