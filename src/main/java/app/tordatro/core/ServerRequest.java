/*
 * Volley request that carries a BaseRequest's call to the server and hands the result back to it.
 * buildUrl assembles a GET URL from the base URL, the app name and the encoded arguments. Each
 * request has caching off and a 45-second timeout with one retry. On a reply, checkResponse turns
 * known error pages into typed TordaTroExceptions and strips a leading HTML page. The BaseRequest
 * then parses the body and receives the result or the error. checkResponse also sets the
 * BaseRequest's timedOut and accessDeniedSeen flags.
 */
package app.tordatro.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import app.session.DiagnosticLog;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.R;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class ServerRequest extends Request {

	private final BaseRequest baseRequest;
	private Map requestParams = null;

	public ServerRequest(BaseRequest callback, String url) {

		// All arguments travel in the URL, so there are no body parameters.
		this(Request.Method.GET, null, callback, url);
	}

	public static String buildUrl(HashMap<String, String> params) {

		HashMap<String, String> allPostParams = new HashMap<>();
		// Set first, so a caller's PRGNAME would overwrite it in putAll; HashMap order leaves the
		// parameter order in the URL unspecified.
		allPostParams.put("PRGNAME", "ACTIONMOBILE");
		allPostParams.putAll(params);

		StringBuilder sb = new StringBuilder(getBaseUrl());

		sb.append("?APPNAME=" + TordaTroApplication.getAppContext().getString(R.string.urlAppName));

        /*
        	Append all other params
         */
		for (Map.Entry<String, String> e: allPostParams.entrySet()) {

			sb.append("&");
			sb.append(e.getKey());
			sb.append("=");
			// Only values are encoded; keys and the app name are appended as given.
			sb.append(Uri.encode(e.getValue()));
		}

		return sb.toString();
	}

	/*
		Checks the raw response for known error pages and strips leading HTML
	 */
	private String checkResponse(NetworkResponse response, String body) throws TordaTroException {

		// The checks run in this order, and the first match wins.
		if(response.statusCode != HttpURLConnection.HTTP_OK) {
			DiagnosticLog.errorWithDetail("CNVolleyRequest", "StatusCode != 200 :: Headers "+response.headers+" :: Body "+body);


			throw new TordaTroException(TordaTroException.ErrorType.ServerUnreachable,
					"HTTP Header Response Code is '"+response.statusCode+"'. Expected Code 200.");

		}

		if(body == null || body.length() == 0) {


			throw new TordaTroException(TordaTroException.ErrorType.InvalidLoginData,
					"Empty string in response body.");

		}

		if(response.headers.containsKey("REFRESH") && response.headers.get("REFRESH").contains("https://")) {

			throw new TordaTroException(TordaTroException.ErrorType.InvalidLoginData,
					"Refresh Header indicates invalid Login.");

		}

		if(body.contains("passwd_change.htm")) {

			throw new TordaTroException(TordaTroException.ErrorType.RequirePasswordChange,
					"Received passwd_change.htm");

		}

		//Session timed out
		if(body.contains("timeout.htm")) {
			// Set before throwing, so the flag is already set when the error reaches the
			// BaseRequest.
			baseRequest.timedOut = true;

			throw new TordaTroException(TordaTroException.ErrorType.InvalidLoginData,
					"Received timeout.htm");

		}

		if(body.contains("newaddress.htm")) {

			throw new TordaTroException(TordaTroException.ErrorType.NewAddressInputRequired,
					"Received newaddress.htm");

		}

		//This might indicate an invalid login
		if(body.contains("access_denied.htm")) {

			// The flag lives on the BaseRequest. The first access_denied page gives
			// InvalidLoginData, and any later one for the same BaseRequest gives ReenterPassword.
			if(baseRequest.accessDeniedSeen) {

				throw new TordaTroException(TordaTroException.ErrorType.ReenterPassword,
						"Account appears to be locked? Received access_denied.htm multiple times");

			} else {
				baseRequest.accessDeniedSeen = true;

				throw new TordaTroException(TordaTroException.ErrorType.InvalidLoginData,
						"Session/Cookie invalid? Received access_denied.htm");

			}
		}

		if(body.contains("accessdenied.htm")) {

			throw new TordaTroException(TordaTroException.ErrorType.ReenterPassword,
					"Received accessdenied.htm");

		}

		//Strip an HTML page that precedes the data
		if(body.contains("<!DOCTYPE html") && body.contains("</html>")) {

			// +7 skips '</html>' itself, so '<!DOCTYPE html>…</html>\n<mgns1:…' becomes
			// '<mgns1:…'.
			String html = body.substring(body.indexOf("</html>") + 7).trim();

			//Check if XML Data is included
			if(html.contains("<mgns1:Message")) {

				DiagnosticLog.warnWithDetail("CNVolleyRequest", "Response included HTML! HTML :: " + body);

			} else {

				DiagnosticLog.errorWithDetail("CNVolleyRequest", "Response included HTML but NO XML! HTML :: " + body);

			}

			// The body is replaced either way; the XML check only chooses the log level.
			body = html;
		}

		// Checked after stripping, so such a message is caught even when it follows an HTML page.
		if(body.contains("Magic xpa Partitioning Message") || body.contains("Magic uniPaaS Partitioning Message")) {
			throw new TordaTroException(TordaTroException.ErrorType.ServerUnreachable, "Magic xpa Message :: "+body);
		}

		return body;
	}

	public static String getBaseUrl() {
		if (TordaTroApplication.getAppContext().getResources().getBoolean(R.bool.isDevMode)) {
			SharedPreferences prefs = TordaTroApplication.getAppContext().getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
			// In dev mode the base is the 'cnurl' preference, which is empty if it was never set.
			return prefs.getString("cnurl", "");
		} else {
			return TordaTroApplication.getAppContext().getString(R.string.urlBase);
		}
	}

	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
		Object result = null;
		try {
			// Decoded with the platform default charset, not with one taken from the headers.
			String body = checkResponse(response, new String(response.data));

			// Parsing runs here on Volley's network thread; deliverResponse later runs on the main
			// thread.
			result = baseRequest.parseResponse(response.headers, body);

		} catch(TordaTroException cne) {

			// The TordaTroException becomes the VolleyError's cause, so the error listener can
			// read its type.
			return Response.error(new VolleyError(cne));

		} catch(Exception e) {

			//Log and return the exception as an error
			DiagnosticLog.infoWithDetail("CNVolleyRequest", "Exception thrown in parseNetworkResponse instead of a custom exception.");

			return Response.error(new VolleyError(e));

		}
		return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(Object response) {
		// The result may be null, as it is from GetMessagesRequest.
		baseRequest.onResponse(response);
	}

	@Override
	public Map getParams() {
		// Volley reads this only for POST or PUT bodies; it is null when the URL-only constructor
		// was used.
		return requestParams;
	}

	public ServerRequest(int method, Map requestParams, BaseRequest callback, String url) {
		// The BaseRequest is also Volley's error listener, so it receives the errors built in
		// parseNetworkResponse.
		super(method, url, callback);

		this.baseRequest = callback;
		this.requestParams = requestParams;

		setShouldCache(false);

		setRetryPolicy(new DefaultRetryPolicy(45*1000, 1, 1f));

	}

}
