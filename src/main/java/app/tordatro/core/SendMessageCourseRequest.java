/*
 * Sends a new message to a course. The command string is SENDMESSAGECOURSE, session id, '000000',
 * message id, course id and message text, joined by commas. It is hashed, the hash and the string
 * are encrypted together, and the result is posted as ARGUMENTS to the base URL with PRGNAME
 * ACTIONMOBILE. parseResponse yields the first statusText value and throws InvalidResponse when
 * there is none.
 */
package app.tordatro.core;

import com.android.volley.Request;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendMessageCourseRequest extends BaseRequest {

    private String messageId, messageText, courseId;

    /**
     * The constructor takes courseId before messageText. Callers must keep this order, since both
     * are Strings and a swap would not fail at compile time.
     */
    public SendMessageCourseRequest(String messageId, String courseId, String messageText) {
        super("SENDMESSAGECOURSE");

        this.messageId = messageId;
        this.messageText = messageText;
        this.courseId = courseId;
    }

    @Override
    public Object parseResponse(Map m, String s) throws TordaTroException {
        Pattern p = Pattern.compile("<mgns1:statusText>(.*?)</mgns1:statusText>");
        Matcher matcher = p.matcher(s);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            throw new TordaTroException(TordaTroException.ErrorType.InvalidResponse,
                    "Invalid response! Expected 'No output returned from remote program'. Received: " + s);
        }
    }

    @Override
    public void send() {
        app.session.DiagnosticLog.debugWithDetail("Request", "Sending request for SENDMESSAGECOURSE");

        StringBuilder dataString = new StringBuilder().append("SENDMESSAGECOURSE")
                .append(',')    .append(LocalPreferences.getInstance().getValue("sessionid"))
                .append(',')    .append("000000")
                .append(',') .append(messageId)
                .append(',') .append(courseId)
                .append(',') .append(messageText);
        /** Sign request and append to request string */
        String requestHash = CryptoUtils.md5Hex(dataString.toString());
        // The hash is computed over the plain string before encryption and sent in front of it,
        // separated by a comma.
        String requestString = CryptoUtils.encrypt(requestHash + ',' + dataString.toString());

        /**ACTIONMOBILE Specific data*/
        HashMap<String, String> data = new HashMap<>();
        data.put("APPNAME", TordaTroApplication.getAppContext().getString(R.string.appName));
        data.put("PRGNAME", "ACTIONMOBILE");
        data.put("ARGUMENTS", "-A" + requestString);

        String url = ServerRequest.getBaseUrl();
        ServerRequest request = new ServerRequest(Request.Method.POST, data, this, url);
        RequestManager.getInstance().enqueue(request, this);
    }
}
