/*
 * Asks the server for the actor types of the stored session and turns the reply into a list of STD
 * or DOZ codes. send builds the GETPERSONTYPE command from the session id kept in
 * LocalPreferences, encrypts it and queues it with RequestManager. parseResponse scans the reply
 * text for actortype elements.
 */
package app.tordatro.core;

import app.session.DiagnosticLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersonTypeRequest extends BaseRequest {

    public PersonTypeRequest() {
        super("GETPERSONTYPE");
    }

    @Override
    public Object parseResponse(Map optionalData, String data) throws TordaTroException {
        // The match is non-greedy, so each actortype element is captured on its own even when
        // several sit on one line.
        Pattern regex = Pattern.compile("<mgns1:actortype>(.*?)</mgns1:actortype>");
        Matcher tokenizer = regex.matcher(data);
        List personTypes = new ArrayList();
        List wrongTypes = new ArrayList();

        while (tokenizer.find()) {
            String type = tokenizer.group(1);

            if (type.equals("STD") || type.equals("student")) {
                personTypes.add("STD");
            } else if (type.equals("DOZ") || type.equals("instructor")) {
                personTypes.add("DOZ");
            } else {
                wrongTypes.add(type);
            }
        }

        // Any recognized type wins and duplicates are kept. For example, student, STD and guest
        // yield [STD, STD], and guest is dropped. Only when nothing is recognized does the error
        // list the rejected values.
        if (personTypes.size() > 0) {
            return personTypes;
        } else if (wrongTypes.size() > 0) {
            throw new TordaTroException(TordaTroException.ErrorType.InvalidActorType, "Unsupported Actor Type(s) \'" + wrongTypes + "\'");
        } else {
            throw new TordaTroException(TordaTroException.ErrorType.InvalidActorType, "Unable to extract actor type.");
        }
    }

    @Override
    public void send() {
        DiagnosticLog.debugWithDetail("Request", "Sending request for GETPERSONTYPE");

        String sessionId = LocalPreferences.getInstance().getValue("sessionid");
        // With no stored session id, getValue returns an empty string and the line becomes
        // GETPERSONTYPE,,000000,1.
        String commandLine = "GETPERSONTYPE," + sessionId + ",000000,1";
        // The plain text is CryptoUtils.md5Hex of the command line, then a comma, then the command
        // line itself; the encrypted result is sent as ARGUMENTS prefixed with -A.
        String arguments = CryptoUtils.encrypt(CryptoUtils.md5Hex(commandLine) + "," + commandLine);

        HashMap params = new HashMap();
        params.put("ARGUMENTS", "-A" + arguments);

        String url = ServerRequest.buildUrl(params);

        ServerRequest request = new ServerRequest(this, url);
        RequestManager.getInstance().enqueue(request, this);
    }
}
