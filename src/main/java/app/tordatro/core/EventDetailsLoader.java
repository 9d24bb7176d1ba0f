/*
 * Fetches the information entries for one event id and replaces the stored entries for that event.
 * send adds the event id as the last argument of the comma-separated inner command, prefixes the
 * MD5 hex digest, encrypts the result and enqueues it. parseResponse reads the mgns1:eventInfo
 * elements from the XML reply and inserts those that have both a subject and a description. This
 * all runs in one transaction that first deletes that event's rows, and afterwards an update time
 * for that event is saved.
 */
package app.tordatro.core;

import de.dorsatro.tordatro.models.EventInfo;

import app.database.DatabaseManager;
import app.database.EventInfoDao;
import app.session.DiagnosticLog;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class EventDetailsLoader extends BaseRequest {
    /**
     * The event id appears in the outgoing command, and it is also the key for deleting, tagging
     * and timestamping the stored entries.
     */
    private String eventId;

    public EventDetailsLoader(String eventId) {
        super("GETEVENTINFO");
        this.eventId = eventId;
    }

    @Override
    public void send() {
        // send request to server
        DiagnosticLog.debugWithDetail("Request", "Sending request for GETEVENTINFO");

        // The layout matches the other requests, with the event id as the final argument.
        String inner = "GETEVENTINFO," +
                LocalPreferences.getInstance().getValue("sessionid") +
                ",000000," + eventId;
        String outer = CryptoUtils.md5Hex(inner) + "," + inner;
        outer = CryptoUtils.encrypt(outer);

        HashMap<String, String> params = new HashMap<>();
        params.put("ARGUMENTS", "-A" + outer);

        ServerRequest request = new ServerRequest(this, ServerRequest.buildUrl(params));
        RequestManager.getInstance().enqueue(request, this);
    }

    @Override
    public Object parseResponse(Map parameters, String response) throws TordaTroException {
        EventInfoDao infoDb = new EventInfoDao(context);

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new ByteArrayInputStream(response.getBytes("UTF-8")), "UTF-8");

            infoDb.open();
            DatabaseManager.getInstance(context).beginTransaction();

            // Only this event's rows are removed; entries for other events stay.
            infoDb.deleteByEventId(eventId);

            int eventType = parser.getEventType();
            String strClosingElementName = "";
            EventInfo info = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        strClosingElementName = parser.getName();

                        if (strClosingElementName.equals("mgns1:eventInfo")) {
                            info = new EventInfo();
                        }

                        break;
                    case XmlPullParser.TEXT:
                        String strText = parser.getText().trim();

                        if (info == null || strText == null || strText.length() <= 0) {
                            break;
                        }

                        if (strClosingElementName.equals("mgns1:subject")) {
                            info.strSubject = strText;
                        } else if (strClosingElementName.equals("mgns1:text")) {
                            // Newlines are stored as "</br>" markup, so a two-line text "a\nb"
                            // becomes "a</br>b".
                            info.strDescription = strText.replaceAll("\n", "</br>");
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        strClosingElementName = parser.getName();

                        if (info != null && strClosingElementName.equals("mgns1:eventInfo")) {
                            // The event id comes from this request, not from the XML.
                            info.eventId = eventId;
                            // Only entries with a non-empty subject and a non-empty description
                            // are stored.
                            if (info.strSubject.length() > 0 && info.strDescription.length() > 0) {
                                infoDb.insert(info);
                            }
                        }

                        break;
                    default:
                        break;
                }

                eventType = parser.next();
            }

            // The timestamp key below includes the event id, so each event has its own last-update
            // time, for example "EventInfo_Last_Update_42" for event 42.
            DatabaseManager.getInstance(context).setTransactionSuccessful();

            // save the time of the last event info update
            prefs.edit().putLong("EventInfo_Last_Update_" + eventId,
                    System.currentTimeMillis()).apply();
        } catch (Exception e) {
            e.printStackTrace();
            throw new TordaTroException(TordaTroException.ErrorType.UnableToParseData,
                    "Error while parsing: " + e.getLocalizedMessage());
        } finally {
            DatabaseManager.getInstance(context).endTransaction();
            infoDb.close();
        }

        return null;
    }
}
