/*
 * Marks one message as read or unread on the server. send builds the hashed and encrypted command
 * string, turns it into a URL with ServerRequest.buildUrl and queues it through RequestManager.
 * parseResponse returns the first statusText value from the reply.
 */
package app.tordatro.core;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetMessageStatusRequest extends BaseRequest {

    private String messageId;
    private boolean read;

    public SetMessageStatusRequest(String messageId, boolean read) {
        super("SETMESSAGESTATUS");

        this.messageId = messageId;
        this.read = read;
    }

    @Override
    public Object parseResponse(Map m, String s) throws TordaTroException {
        Pattern p = Pattern.compile("<mgns1:statusText>(.*?)</mgns1:statusText>");
        Matcher matcher = p.matcher(s);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            // Thrown when the reply holds no statusText element; the whole reply is kept in the
            // detail.
            throw new TordaTroException(TordaTroException.ErrorType.InvalidResponse,
                    "Invalid response! Expected 'No output returned from remote program'. Received: " + s);
        }
    }

    @Override
    public void send() {
        app.session.DiagnosticLog.debugWithDetail("Request", "Sending request for SETMESSAGESTATUS");
        // StringBuilder.append(boolean) writes 'true' or 'false', so read set to true for message
        // m7 gives SETMESSAGESTATUS,<sessionid>,000000,m7,true.
        StringBuilder dataString = new StringBuilder().append("SETMESSAGESTATUS")
                .append(',')    .append(LocalPreferences.getInstance().getValue("sessionid"))
                .append(',')    .append("000000")
                .append(',') .append(messageId)
                .append(',') .append(read);
        /** Sign request and append to request string */
        String requestHash = CryptoUtils.md5Hex(dataString.toString());
        String requestString = CryptoUtils.encrypt(requestHash + ',' + dataString.toString());

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("ARGUMENTS", "-A" + requestString);

        String url = ServerRequest.buildUrl(data);

        ServerRequest request = new ServerRequest(this, url);
        RequestManager.getInstance().enqueue(request, this);
    }
}
