package de.dorsatro.tordatro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.activities.DashboardActivity;

public class TordaTroWidgetProvider extends AppWidgetProvider
{
	/**
	 * Does nothing when the resource flag disables widgets. Otherwise it makes every placed widget
	 * reload its appointment list.
	 */
	public static void refreshWidgets()
	{
		if (TordaTroApplication.getAppContext().getResources().getBoolean(R.bool.supportsAppWidget))
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(TordaTroApplication.getAppContext());

			ComponentName thisWidget = new ComponentName(TordaTroApplication.getAppContext(), TordaTroWidgetProvider.class);

			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.appointmentlist);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		for (int widgetId : appWidgetIds)
		{
			// Set up the intent that starts the AppointmentWidgetService, which will
			// provide the views for this collection.
			Intent intent = new Intent(context, AppointmentWidgetService.class);

			// Add the app widget ID to the intent extras.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// Encoding the intent into its own data URI makes intents for different widgets
			// compare unequal, so each widget gets its own factory.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.applayout);

			// Create list of appointments
			rv.setRemoteAdapter(R.id.appointmentlist, intent);

			// Here we setup the intent which points to the DashboardActivity.
			// This activity will be launched if the user touches an
			// appointment in the collection view. This PendingIntent template
			// will be used to fill in the onClickIntent.
			Intent clickIntent = new Intent(context, DashboardActivity.class);
			clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			// API 31 and above requires an explicit mutability flag. Mutable is needed because
			// each row fills in its own link extra.
			PendingIntent clickPI = PendingIntent.getActivity(context, 0, clickIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
			rv.setPendingIntentTemplate(R.id.appointmentlist, clickPI);

			// Tell the AppWidgetManager to perform an update on the current app widget.
			appWidgetManager.updateAppWidget(widgetId, rv);
		}

		// The superclass call comes after every widget has been updated.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
