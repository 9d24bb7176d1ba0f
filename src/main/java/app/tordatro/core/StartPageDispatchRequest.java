/*
 * Enqueues a STARTPAGE_DISPATCH call whose URL parameters are an application name read from a
 * string resource, the program name and a fixed argument; parseResponse ignores the reply and
 * returns null.
 */
package app.tordatro.core;

import de.dorsatro.tordatro.TordaTroApplication;

import app.session.DiagnosticLog;

import java.util.HashMap;
import java.util.Map;

public class StartPageDispatchRequest extends BaseRequest {
    public StartPageDispatchRequest() {
        super("STARTPAGE_DISPATCH");
    }

    @Override
    public void send() {
        // send request to server
        DiagnosticLog.debugWithDetail("Request", "Sending request for STARTPAGE_DISPATCH");

        HashMap<String, String> params = new HashMap<>();
        // APPNAME is read from a string resource
        params.put("APPNAME", TordaTroApplication.getAppContext().getString(2131755080));
        params.put("PRGNAME", "STARTPAGE_DISPATCH");
        // The argument is sent as written, without the digest and encryption the other requests
        // apply.
        params.put("ARGUMENTS", "-N000000000000001");

        ServerRequest request = new ServerRequest(this, ServerRequest.buildUrl(params));
        RequestManager.getInstance().enqueue(request, this);
    }

    @Override
    public Object parseResponse(Map parameters, String response) {
        return null;
    }
}
