package app.session;

import android.content.Context;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.R;

public abstract class ResourceChecks
{
	/**
	 * Method to determine whether an identity server is used, i.e. its URL is in the string resources.
	 * @return Whether the string resource is not empty.
	 */
	public static boolean usesIdentityServer()
	{
		Context context = TordaTroApplication.getAppContext();
		// Throws if the resource is missing; an empty string counts as not stored.
		return context.getString(R.string.authorize_cookie_url).length() > 0;
	}
}
