/*
 * Sends BaseRequest objects through one Volley queue and reports each outcome as a local broadcast
 * whose action is the request name, with the extras success and requestType plus either response
 * or errorCode and errorMessage. pendingRequests holds every request sent and not yet answered. An
 * invalid-login error from an ordinary request starts a relog: StartPageDispatchRequest, then
 * LoginCheckRequest on its success, and a successful LOGINCHECK resends everything still pending.
 * While relogPending is set, most errors are held back, so the failing requests wait for that
 * resend.
 */
package app.tordatro.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.session.DiagnosticLog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.R;

import java.io.Serializable;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

// Singleton holding the request queue and the requests waiting for a response
public class RequestManager {
    /**
     * Application context, used for connectivity, preferences, strings and broadcasts.
     */
    private Context context = null;
    private static RequestManager instance;

    private RequestQueue requestQueue;

    private final SharedPreferences prefs;

    /**
     * A request is added once by enqueue and removed by onSuccess, onError or a resend. Because
     * enqueue skips a request that contains() already finds here, every resend path removes the
     * request before calling send().
     */
    private final List pendingRequests;

    // relog is pending, e.g. currently attempting login
    private final AtomicBoolean relogPending;

    // earliest time at which another relog is allowed; earlier invalid logins are reported as TooManyRelogs
    private AtomicLong relogDeadline;

    /**
     * The first call builds the instance, so TordaTroApplication.getAppContext must already return
     * a context by then.
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }

        return instance;
    }

    /**
     * context is assigned before getQueue runs because building the queue needs it. A fresh
     * CookieManager becomes the process-wide default, and the connections of CookieStack keep the
     * session cookie in it.
     */
    private RequestManager() {
        context = TordaTroApplication.getAppContext();

        pendingRequests = new CopyOnWriteArrayList();
        requestQueue = getQueue();

        relogPending = new AtomicBoolean(false);
        relogDeadline = new AtomicLong(0);

        prefs = context.getSharedPreferences("tordaTro", Context.MODE_PRIVATE);

        CookieHandler.setDefault(new CookieManager());
    }

    /**
     * Only the active network's connected state is checked; a server that cannot be reached still
     * counts as available here.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * When offline, the request never enters pendingRequests and goes straight to onError as
     * NoInternetConnection. GETEVENTDOWNLOAD is recorded as pending but is not added to the Volley
     * queue here.
     */
    public void enqueue(ServerRequest request, BaseRequest baseRequest) {
        if (isNetworkAvailable()) {
            if (!pendingRequests.contains(baseRequest)) {
                pendingRequests.add(baseRequest);

                if (!baseRequest.requestName.equals("GETEVENTDOWNLOAD")) {
                    getQueue().add(request);
                }
            }
        } else {
            VolleyError error = new VolleyError(new TordaTroException(TordaTroException.ErrorType.NoInternetConnection));
            onError(baseRequest, error);

        }

    }

    /**
     * Only the Volley queue is affected; pendingRequests keeps its entries, and callers clear it
     * separately when they need to.
     */
    public void cancelAll() {
        // cancel all requests
        getQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Built once: RedirectDetectingStack wraps CookieStack. requestQueue is never set back to
     * null, so reset() keeps this queue.
     */
    public RequestQueue getQueue() {
        if (requestQueue == null) {
            CookieStack cookieStack = new CookieStack();
            RedirectDetectingStack redirectStack = new RedirectDetectingStack(cookieStack);
            requestQueue = Volley.newRequestQueue(context, redirectStack);
        }

        return requestQueue;
    }

    /**
     * The cause decides the error type. A TordaTroException cause is used as is. A null cause logs
     * the network response and becomes ServerUnreachable. Any other cause fails the cast and lands
     * in the catch. For example, an UnknownHostException becomes ServerUnreachable, and anything
     * else becomes UnknownError. A null cause with no networkResponse throws inside the log call,
     * so it also ends as UnknownError.
     */
    public void onError(BaseRequest baseRequest, VolleyError errorResponse) {
        DiagnosticLog.warn("RequestManager | " + baseRequest.requestName + " - failed.");

        TordaTroException ex;
        try {
            ex = (TordaTroException) errorResponse.getCause();

            if (ex == null) {
                DiagnosticLog.errorWithDetail("RequestManager",
                    "VolleyError :: " + baseRequest.requestName + " :: " + errorResponse +
                            " :: statusCode " + errorResponse.networkResponse.statusCode +
                            " - " + errorResponse.networkResponse.networkTimeMs + "ms" +
                            " - notModified " + errorResponse.networkResponse.notModified +
                            " - headers " + errorResponse.networkResponse.headers +
                            " - data " + new String(errorResponse.networkResponse.data));

                ex = new TordaTroException(TordaTroException.ErrorType.ServerUnreachable);
            }
        } catch (Exception e) {
            if (errorResponse.getCause() instanceof UnknownHostException) {
                ex = new TordaTroException(TordaTroException.ErrorType.ServerUnreachable,
                    "UnknownHostException :: " + baseRequest.requestName + " :: " + errorResponse);
            } else {
                ex = new TordaTroException(TordaTroException.ErrorType.UnknownError,
                    "Uncaught Exception in VolleyError :: " + baseRequest.requestName + " :: " + errorResponse);
            }
        }

        // -666 is the status CookieStack reports for a response cut short. The first such error
        // resends the request once, and the flag stops a second resend, so a repeat falls through
        // and is broadcast as UnexpectedEndOfStream.
        if (errorResponse != null && errorResponse.networkResponse != null
                && errorResponse.networkResponse.statusCode == -666) {
            ex = new TordaTroException(TordaTroException.ErrorType.UnexpectedEndOfStream);

            if (!baseRequest.resentAfterEndOfStream) {
                DiagnosticLog.errorWithDetail("RequestManager", baseRequest.requestName + " :: " + ex.getFullMessage());
                baseRequest.resentAfterEndOfStream = true;
                // Without this removal, enqueue would find the request still pending and drop the
                // resend.
                pendingRequests.remove(baseRequest);
                baseRequest.send();

                return;
            }
        }

        DiagnosticLog.errorWithDetail("RequestManager", baseRequest.requestName + " :: " + ex.getFullMessage() + " :: " + ex);

        // Receivers register for the request name as action, as LoginActivity does for LOGINCHECK
        // and GETPERSONTYPE.
        Intent intent = new Intent(baseRequest.requestName);
        intent.putExtra("success", false);
        intent.putExtra("requestType", baseRequest.requestName);
        intent.putExtra("errorCode", ex.type);
        intent.putExtra("errorMessage", ex.getTypeMessage());

        if (ex.type == TordaTroException.ErrorType.InvalidLoginData) {
            // Invalid login during loginCheck - don't try to relog
            if (baseRequest.requestName.equals("LOGINCHECK")) {
                // Without retryAfterLogin, the relog is abandoned and all pending work is dropped.
                // relogPending is then false, so the broadcast below reports the invalid login.
                if (baseRequest.retryAfterLogin) {
                    // resend the login check
                    pendingRequests.remove(baseRequest);
                    baseRequest.send();
                } else {
                    relogPending.set(false);
                    cancelAll();
                    pendingRequests.clear();
                }
            } else if (!relogPending.get()) {
                // Invalid login during any other request
                Calendar now = new GregorianCalendar();
                Calendar deadline = new GregorianCalendar();
                deadline.setTimeInMillis(relogDeadline.get());

                // relogDeadline starts at 0, so the first invalid login always relogs. For
                // example, a relog at time T sets the deadline to T+30000. A further invalid login
                // at T+10000 then gives TooManyRelogs, unless that request has reloginAttempted
                // set.
                if (now.after(deadline) || baseRequest.reloginAttempted) {
                    baseRequest.reloginAttempted = false;
                    // cancelAll stops the queued requests but leaves them in pendingRequests, so
                    // they are resent once LOGINCHECK succeeds. relogPending is set here, so the
                    // check below also holds back this request's own error.
                    cancelAll();
                    relogPending.set(true);
                    relogDeadline.set(now.getTimeInMillis() + 30000);

                    StartPageDispatchRequest request = new StartPageDispatchRequest();
                    request.send();
                } else {
                    // relog attempted too recently: report TooManyRelogs
                    intent.putExtra("errorCode", TordaTroException.ErrorType.TooManyRelogs);
                    // Only the broadcast extras change; ex keeps InvalidLoginData.
                    intent.putExtra("errorMessage",  this.context.getString(R.string.err_TOO_MANY_RELOGS));

                    DiagnosticLog.infoWithDetail("RequestManager", "TooManyRelogs in short amount of time.");

                    cancelAll();
                    pendingRequests.clear();
                }
            }
        }

        // During a relog, the failing request stays pending and nothing is broadcast, except for
        // RequirePasswordChange and ReenterPassword, which the user must act on.
        if (relogPending.get()) {
            if (ex.type != TordaTroException.ErrorType.RequirePasswordChange
                    && ex.type != TordaTroException.ErrorType.ReenterPassword) return;
        }

        pendingRequests.remove(baseRequest);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void onSuccess(BaseRequest baseRequest, Object result) {
        DiagnosticLog.warn("RequestManager | " + baseRequest.requestName + " - sucsessfull.");
        pendingRequests.remove(baseRequest);

        // While a relog runs, a successful STARTPAGE_DISPATCH only starts the login check and is
        // not broadcast.
        if (relogPending.get()) {
            if (baseRequest.requestName.equals("STARTPAGE_DISPATCH")) {
                LoginCheckRequest request = new LoginCheckRequest();
                request.send();

                return;
            }
        }

        // Pending requests are resent from the last index down, each removed before send() so that
        // enqueue accepts it again.
        if (baseRequest.requestName.equals("LOGINCHECK")) {
            // successfull login
            DiagnosticLog.infoWithDetail("RequestManager", "Login/Relog successfull.");

            relogPending.set(false);

            // repeating all pending requests
            for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                BaseRequest request = (BaseRequest) pendingRequests.get(i);
                pendingRequests.remove(i);
                request.send();
            }
        }

        // Any success clears passwordChangeRequired in the shared preferences.
        prefs.edit().putBoolean("passwordChangeRequired", false).apply();

        Intent intent = new Intent(baseRequest.requestName);
        intent.putExtra("success", true);
        intent.putExtra("requestType", baseRequest.requestName);
        // result must be Serializable; any other type fails this cast with ClassCastException.
        if (result != null) {
            intent.putExtra("response", (Serializable) result);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Drops pending and queued requests, lifts the relog limit, and replaces the cookie store,
     * which discards the session cookie. The queue itself is kept.
     */
    public void reset() {
        pendingRequests.clear();
        cancelAll();
        relogPending.set(false);
        this.relogDeadline = new AtomicLong(0);
        CookieHandler.setDefault(new CookieManager());
    }
}
