/*
 * Supplies the rows of the widget's appointment list. Appointments come from AppointmentDao for
 * the period stored under WidgetDisplayStyle (default 1), read in the constructor and again in
 * onDataSetChanged, with the store opened and closed around each read. getViewAt turns one
 * appointment into a row with a day header, start and end times, name, location and an exam
 * marker. Each row gets a fill-in intent that completes the click template set on the list.
 */
package de.dorsatro.tordatro.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.database.AppointmentDao;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Appointment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

class AppointmentRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
	private final Context context;
	private final AppointmentDao store;
	private final SharedPreferences preferences;

	/**
	 * Raw list of Appointment objects, replaced as a whole on each reload and cast back to
	 * Appointment on each read.
	 */
	private ArrayList appointments = new ArrayList();

	public AppointmentRemoteViewsFactory(Context context)
	{
		this.context = context;
		this.preferences = this.context.getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
		this.store = new AppointmentDao(this.context);

		// The store is open only for the single query and is closed right after it.
		this.store.open();
		this.appointments = store.getByPeriod(preferences.getInt("WidgetDisplayStyle", 1));
		this.store.close();
	}


	@Override
	public int getCount()
	{
		return appointments.size();
	}

	@Override
	public RemoteViews getViewAt(int position)
	{
		Appointment appointment = (Appointment) appointments.get(position);
		RemoteViews rv = new RemoteViews(this.context.getPackageName(), R.layout.appointment_item_widget);

		Calendar previousAppointmentDate;
		Intent fillInIntent = new Intent();
		fillInIntent.putExtra("link", "tordatro://appointments/" + appointment.appointment_id);
		rv.setOnClickFillInIntent(R.id.applayout, fillInIntent);

		// The first row is compared with now, so it gets no header when its appointment is today.
		// Rows on Mon 9:00, Mon 11:00 and Tue show headers on rows 0 and 2 (row 0 only if Monday
		// is not today) and none on row 1.
		int previousAppointmentIndex = position - 1;

		if (previousAppointmentIndex >= 0)
		{
			previousAppointmentDate = ((Appointment) appointments.get(previousAppointmentIndex)).fromDate;
		}
		else
		{
			previousAppointmentDate = new GregorianCalendar();
		}

		// Only the day, month and year fields are compared, so the time of day is ignored.
		if (appointment.fromDate.get(Calendar.DAY_OF_MONTH) == previousAppointmentDate.get(Calendar.DAY_OF_MONTH)
			&& appointment.fromDate.get(Calendar.MONTH) == previousAppointmentDate.get(Calendar.MONTH)
			&& appointment.fromDate.get(Calendar.YEAR) == previousAppointmentDate.get(Calendar.YEAR)
		)
		{
			rv.setViewVisibility(R.id.appointmentDay, View.GONE);
		}
		else
		{
			rv.setViewVisibility(R.id.appointmentDay, View.VISIBLE);
			Calendar today = new GregorianCalendar();
			Calendar tomorrow = new GregorianCalendar();
			// The calendar is lenient, so the day past the end of a month rolls over: 31 Jan plus
			// one becomes 1 Feb.
			tomorrow.set(Calendar.DAY_OF_MONTH, tomorrow.get(Calendar.DAY_OF_MONTH) + 1);

			if (appointment.fromDate.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)
				&& appointment.fromDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)
				&& appointment.fromDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
			)
			{
				rv.setTextViewText(R.id.appointmentDayText, this.context.getString(R.string.Today));
			}
			else if (appointment.fromDate.get(Calendar.DAY_OF_MONTH) == tomorrow.get(Calendar.DAY_OF_MONTH)
				&& appointment.fromDate.get(Calendar.MONTH) == tomorrow.get(Calendar.MONTH)
				&& appointment.fromDate.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR)
			)
			{
				rv.setTextViewText(R.id.appointmentDayText, this.context.getString(R.string.Tomorrow));
			}
			else
			{
				String day = appointment.fromDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
				String month = appointment.fromDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
				// Gives, for example, "Monday, 05. March" in an English default locale.
				String dateString = String.format("%s, %02d. %s", day, appointment.fromDate.get(Calendar.DAY_OF_MONTH), month);

				rv.setTextViewText(R.id.appointmentDayText, dateString);
			}
		}

		// Times use the 24-hour clock with padding, so 9:05 becomes 09:05.
		String startTimeString = String.format("%02d:%02d", appointment.fromDate.get(Calendar.HOUR_OF_DAY), appointment.fromDate.get(Calendar.MINUTE));
		String endTimeString = String.format("%02d:%02d", appointment.toDate.get(Calendar.HOUR_OF_DAY), appointment.toDate.get(Calendar.MINUTE));

		rv.setTextViewText(R.id.appointmentFromDate, startTimeString);
		rv.setTextViewText(R.id.appointmentToDate, endTimeString);
		rv.setTextViewText(R.id.appointmentName, appointment.name);

		// The location falls back to the Unknown string when room is null or empty.
		String appointmentLocation = this.context.getString(R.string.Unknown);

		if (appointment.room != null && appointment.room.length() > 0)
		{
			appointmentLocation = appointment.room;
		}

		// Exam rows show the icon and prefix the Exam string, giving "<Exam>, A101" for room A101.
		if (appointment.typeName.equals("exam"))
		{
			rv.setViewVisibility(R.id.appointmentIcon, View.VISIBLE);
			rv.setTextViewText(R.id.appointmentLocation, this.context.getString(R.string.Exam) + ", " + appointmentLocation);
		}
		else
		{
			// INVISIBLE keeps the icon's space, unlike GONE, so non-exam rows keep the same
			// layout.
			rv.setViewVisibility(R.id.appointmentIcon, View.INVISIBLE);
			rv.setTextViewText(R.id.appointmentLocation, appointmentLocation);
		}

		return rv;
	}

	@Override
	public RemoteViews getLoadingView()
	{
		// Returning null lets the host use its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount()
	{
		// Treat all items in the ListView the same
		return 1;
	}

	@Override
	public void onCreate()
	{
	}

	/**
	 * Runs after refreshWidgets calls notifyAppWidgetViewDataChanged and re-reads the preference,
	 * so a changed display style takes effect on the next refresh.
	 */
	@Override
	public void onDataSetChanged()
	{
		this.store.open();
		this.appointments = store.getByPeriod(preferences.getInt("WidgetDisplayStyle", 1));
		this.store.close();
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public long getItemId(int position)
	{
		// A row's id is its position in the current list.
		return position;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}
}
