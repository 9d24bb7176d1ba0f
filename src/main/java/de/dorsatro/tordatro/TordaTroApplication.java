/*
 * Keeps the running Application in a static field so static code can reach a context, lazily
 * builds one shared AuthorizationService, and starts the dashboard after login. onCreate stores
 * the instance first. It then runs migrations, gives the diagnostic log its context and installs
 * the provider helper, logging rather than rethrowing any failure.
 */
package de.dorsatro.tordatro;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import de.dorsatro.tordatro.activities.DashboardActivity;

import app.flags.SessionState;

import net.openid.appauth.AuthorizationService;

import migration.MigrationManager;

import app.session.DiagnosticLog;

import provider.ProviderInstallerHelper;

/**
 * A class which represents the TordaTro Application and allows access to
 * application-wide resources.
 */
public class TordaTroApplication extends Application {
	private static TordaTroApplication instance;

	private static AuthorizationService authService;

	public static AuthorizationService getAuthService() {
		// Built on the first call and reused for the life of the process; this must not be called
		// before onCreate has set instance.
		if (authService == null) {
			authService = new AuthorizationService(getAppContext());
		}

		return authService;
	}

	/**
	 * An accessor to the application context (for static code which cannot get
	 * access to it by itself).
	 *
	 * @return The application context
	 */
	public static Context getAppContext() {
		return instance;
	}

	/**
	 * Open the dashboard in a new task.
	 */
	public static void openDashboard() {
		SessionState.loginCompleted = true;

		Intent intent = new Intent(instance, DashboardActivity.class);
		// NEW_TASK is required when starting an activity from a non-activity context; CLEAR_TOP
		// removes activities above an existing dashboard.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		instance.startActivity(intent);
	}

	@Override
	public void onCreate() {
		// Stored before the steps below, so getAppContext already works for code they run.
		instance = this;

		super.onCreate();

		new MigrationManager(this).runMigrations();

		DiagnosticLog.setContext(this);

		try {
			ProviderInstallerHelper.install(this);
		} catch (Exception e) {
			DiagnosticLog.errorWithDetail("TordaTroApplication", "Error in ProviderInstaller initialization: " + e.getMessage());
		}
	}
}
