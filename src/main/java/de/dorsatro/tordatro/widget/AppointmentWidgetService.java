/*
 * Gives the widget's list a new AppointmentRemoteViewsFactory on the application context and does
 * not read the intent.
 */
package de.dorsatro.tordatro.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class AppointmentWidgetService extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return new AppointmentRemoteViewsFactory(this.getApplicationContext());
	}
}
