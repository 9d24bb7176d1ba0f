package app.session;

import android.content.Context;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.R;

public abstract class ResourceChecks
{
	/**
	 * Method to determine whether a value was stored in the string resources or not.
	 * @return Whether the string resource is not empty.
	 */
	public static boolean hasStoredValue()
	{
		Context context = TordaTroApplication.getAppContext();
		// Throws if the resource is missing; an empty string counts as not stored.
		return context.getString(R.string.authorize_cookie_url).length() > 0;
	}
}
