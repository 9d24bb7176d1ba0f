/*
 * Shows a modal prompt without a title about a password change, with buttons to open the web
 * portal, keep the current password, or enter a password when no identity server is used. A
 * submitted password is stored through PasswordCipher and LocalPreferences, and then a
 * StartPageDispatchRequest is sent. The broadcast receiver chains a LoginCheckRequest after that
 * succeeds and finishes with successResultCode once the check succeeds. Results come as local
 * broadcasts, so the receiver listens only between onResume and onPause.
 */
package de.dorsatro.tordatro.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dorsatro.tordatro.R;

import app.flags.SessionState;

import app.tordatro.core.TordaTroException;
import app.tordatro.core.StartPageDispatchRequest;
import app.tordatro.core.LoginCheckRequest;
import app.tordatro.core.PasswordCipher;
import app.tordatro.core.LocalPreferences;

import app.session.ResourceChecks;

public class ModalPasswordDialog extends Activity implements View.OnClickListener
{
	/**
	 * Result codes for the starting activity: success after a passing login check, cancel when the
	 * current password is kept.
	 */
	public static int successResultCode = 13164;
	public static int cancelResultCode = 18312;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.requestpasswordchange);

		// Marks a password change as under way in the tordaTro preferences before any button can
		// be used; this activity does not reset the flag.
		this.getSharedPreferences("tordaTro", Context.MODE_PRIVATE).edit().putBoolean("passwordChangeInProgress", true).apply();

		// Together with the empty onBackPressed, keeps the dialog open until a button ends it.
		setFinishOnTouchOutside(false);

		findViewById(R.id.setdeviceVisitPortal).setOnClickListener(this);
		findViewById(R.id.setdeviceKeepCurrentPassword).setOnClickListener(this);

		// With an identity server, the password field and its submit button are hidden, leaving
		// only the portal and keep-current choices.
		if (!ResourceChecks.usesIdentityServer())
		{
			findViewById(R.id.setdevicePassword).setOnClickListener(this);
		}
		else
		{
			Button button = (Button) findViewById(R.id.setdevicePassword);
			EditText passwordInput = (EditText) findViewById(R.id.setdeviceOldPassword);

			button.setVisibility(View.GONE);
			passwordInput.setVisibility(View.GONE);
		}

		// The optional message extra replaces the layout's error text only when it is non-empty.
		String errorMessage = this.getIntent().getStringExtra("message");
		if (errorMessage != null && errorMessage.length() > 0)
		{
			TextView infoText = (TextView) findViewById(R.id.setdeviceErrorText);
			infoText.setText(errorMessage);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.setdeviceVisitPortal:
				// Builds the portal address by stripping either script path from the mobile URL
				// resource; a non-empty portalURL resource replaces it entirely.
				String portalUrl = this.getString(R.string.webUntisMobile).replace("/scripts/mgrqispi.dll", "").replace("/scripts/mgrqcgi", "");

				if (this.getString(R.string.portalURL).length() > 0)
				{
					portalUrl = this.getString(R.string.portalURL);
				}

				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(portalUrl));
				startActivity(browserIntent);
				break;
			case R.id.setdeviceKeepCurrentPassword:
				// Choosing to keep the current password lets the dashboard go on in this run and
				// returns cancelResultCode to the caller.
				SessionState.passwordChangeRequested = true;
				this.setResult(cancelResultCode);
				finish();
				break;
			case R.id.setdevicePassword:
				this.getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
				EditText passwordInput = (EditText) findViewById(R.id.setdeviceOldPassword);

				// The cipher's salt is the package name and stored username joined by a bar, so
				// user1 gives <package>|user1. The password bytes use the platform default
				// charset.
				String salt = this.getApplication().getPackageName() + "|" + LocalPreferences.getInstance().getValue("username");
				byte[] password = passwordInput.getText().toString().getBytes();

				PasswordCipher passwordHasher = new PasswordCipher(salt);
				String hashedSalted = passwordHasher.encrypt(password);
				LocalPreferences.getInstance().put("password", hashedSalted);
				// Sending only starts the check; the outcome comes back through resultReceiver,
				// and the dialog stays open in the meantime.
				new StartPageDispatchRequest().send();
				break;
		}
	}

	private BroadcastReceiver resultReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A successful STARTPAGE_DISPATCH is chained into a LoginCheckRequest; any other
			// successful request, here LOGINCHECK, ends the dialog with successResultCode.
			if (intent.getBooleanExtra("success", false))
			{
				if (intent.getStringExtra("requestType").equals("STARTPAGE_DISPATCH"))
				{
					new LoginCheckRequest().send();
					return;
				}
				ModalPasswordDialog.this.setResult(successResultCode);
				finish();
				return;
			}
			else
			{
				// On failure the dialog stays open and shows the error message sent with the
				// broadcast as a long toast, so the user can try again.
				String errorMessage = intent.getStringExtra("errorMessage");
				TordaTroException.ErrorType errorId = (TordaTroException.ErrorType) intent.getSerializableExtra("errorCode");

				switch (errorId)
				{
					default:
						break;
				}

				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onPause()
	{
		super.onPause();
		// One unregister call removes the receiver from both actions registered in onResume, so
		// broadcasts sent while paused are not received.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// One receiver handles both actions; the requestType extra, not the action, picks its
		// branch.
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("STARTPAGE_DISPATCH"));
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("LOGINCHECK"));
	}

	@Override
	public void onBackPressed()
	{
		return;
	}
}
