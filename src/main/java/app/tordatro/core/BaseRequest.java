package app.tordatro.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.dorsatro.tordatro.TordaTroApplication;

import java.util.Map;

public abstract class BaseRequest implements Response.Listener, Response.ErrorListener {

    public final String requestName;

    public final Context context;
    public final SharedPreferences prefs;

    // allows a relog even before the relog deadline has passed
    public boolean reloginAttempted;

    // already resent once after an unexpected end of stream
    public boolean resentAfterEndOfStream;

    // the server answered that the session has timed out
    public boolean timedOut;

    // the server answered access_denied.htm once already
    public boolean accessDeniedSeen;

    public BaseRequest(String requestName) {
        this.requestName = requestName;

        context = TordaTroApplication.getAppContext();
        prefs = context.getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
    }

    @Override
    public void onResponse(Object result) {
        RequestManager.getInstance().onSuccess(this, result);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        RequestManager.getInstance().onError(this, error);
    }

    public abstract Object parseResponse(Map additionalData, String data) throws TordaTroException;

    public abstract void send();

    // resend a LOGINCHECK that failed with invalid login data instead of giving up
    public boolean retryAfterLogin = false;
}
