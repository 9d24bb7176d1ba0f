/*
 * Downloads the event list for the session and the stored actor type, and rebuilds the local event
 * table from it. send builds the inner command, adds its digest, encrypts it and enqueues it.
 * parseResponse reads each mgns1:studentEvent or mgns1:instructorEvent element into an Event and
 * sorts it into a master list or a small-group list by its smallGroups flag. Nothing is inserted
 * until the whole document is read; then each master is written together with the small-group
 * events that share its event id. The delete, inserts and commit form one transaction, and the
 * update time is saved after it.
 */
package app.tordatro.core;

import de.dorsatro.tordatro.models.Event;

import app.database.DatabaseManager;
import app.database.EventDao;
import app.session.DiagnosticLog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class EventListLoader extends BaseRequest {
    public EventListLoader () {
        super("GETEVENTS");
    }

    @Override
    public void send() {
        // send request to server
        DiagnosticLog.debugWithDetail("Request", "Sending request for GETEVENTS");

        // The actor type from the preferences is the final argument; if none is stored, an empty
        // string is sent.
        String inner = "GETEVENTS," +
                LocalPreferences.getInstance().getValue("sessionid") + ",000000," +
                prefs.getString("actorType", "");
        String outer = CryptoUtils.md5Hex(inner) + "," + inner;
        outer = CryptoUtils.encrypt(outer);

        HashMap<String, String> params = new HashMap<>();
        params.put("ARGUMENTS", "-A" + outer);

        ServerRequest request = new ServerRequest(this, ServerRequest.buildUrl(params));
        RequestManager.getInstance().enqueue(request, this);
    }

    @Override
    public Object parseResponse(Map parameters, String response) throws TordaTroException {
        EventDao eventDb = new EventDao(context);

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new ByteArrayInputStream(response.getBytes("UTF-8")), "UTF-8");

            eventDb.open();
            DatabaseManager.getInstance(context).beginTransaction();

            // The table is cleared inside the transaction, before anything is read.
            eventDb.deleteAll();

            // master events and small group events are collected separately; small group events
            // are only stored once a matching master event is found
            ArrayList<Event> masterEvents = new ArrayList<>();
            ArrayList<Event> smallGroupEvents = new ArrayList<>();

            int eventType = parser.getEventType();
            String strClosingElementName = "";
            Event evt = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        strClosingElementName = parser.getName();

                        if (strClosingElementName.equals("mgns1:studentEvent")
                                || strClosingElementName.equals("mgns1:instructorEvent")) {
                            // Student and instructor event elements go through the same code into
                            // the same Event type.
                            evt = new Event();
                        }

                        break;
                    case XmlPullParser.TEXT:
                        String strText = parser.getText().trim();

                        if (evt == null || strText == null || strText.length() <= 0) {
                            break;
                        }

                        switch (strClosingElementName) {
                            case "mgns1:courseID":
                                evt.eventId = strText;
                                break;
                            case "mgns1:courseDataID":
                                evt.courseDataId = strText;
                                break;
                            case "mgns1:courseName":
                                evt.name = strText;
                                break;
                            case "mgns1:creditPoints":
                                // Numeric fields are parsed directly, so a non-numeric value
                                // throws and the outer catch aborts the whole import; this holds
                                // for creditPoints, hoursPerWeek, maxStudents and acceptedStatus.
                                evt.creditPoints = Float.valueOf(strText);
                                break;
                            case "mgns1:eventCategory":
                                evt.category = strText;
                                break;
                            case "mgns1:facultyName":
                                evt.facultyName = strText;
                                break;
                            case "mgns1:hoursPerWeek":
                                evt.hoursPerWeek = Integer.valueOf(strText);
                                break;
                            case "mgns1:infoPresent":
                                // In this response the flags use "1" for true; any other text
                                // stores false.
                                evt.infoPresent = strText.equals("1");
                                break;
                            case "mgns1:instructorsString":
                                evt.instructor = strText;
                                break;
                            case "mgns1:courseLanguage":
                                evt.language = strText;
                                break;
                            case "mgns1:listener":
                                evt.listener = strText.equals("1");
                                break;
                            case "mgns1:materialPresent":
                                evt.materialPresent = strText.equals("1");
                                break;
                            case "mgns1:maxStudents":
                                evt.maxStudents = Integer.parseInt(strText);
                                break;
                            case "mgns1:moduleName":
                                evt.moduleName = strText;
                                break;
                            case "mgns1:moduleNumber":
                                evt.moduleNumber = strText;
                                break;
                            case "mgns1:courseNumber":
                                evt.number = strText;
                                break;
                            case "mgns1:semesterID":
                                evt.semesterId = strText;
                                break;
                            case "mgns1:semesterName":
                                evt.semesterName = strText;
                                break;
                            case "mgns1:smallGroups":
                                evt.smallGroups = strText.equals("1");
                                break;
                            case "mgns1:eventType":
                                evt.type = strText;
                                break;
                            case "mgns1:acceptedStatus":
                                evt.acceptedStatus = Integer.parseInt(strText);
                                break;
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        strClosingElementName = parser.getName();

                        if (evt != null && (strClosingElementName.equals("mgns1:studentEvent")
                                || strClosingElementName.equals("mgns1:instructorEvent"))) {
                            // The event is sorted at its closing tag, once all of its fields,
                            // smallGroups included, have been read.
                            if (evt.smallGroups) {
                                smallGroupEvents.add(evt);
                            } else {
                                masterEvents.add(evt);
                            }
                        }

                        break;
                    default:
                        break;
                }

                eventType = parser.next();
            }

            // Masters are inserted in document order. For each master, the small-group list is
            // scanned back to front, so that remove(i) does not shift entries still to be visited.
            // For example, with masters A and B and small groups with ids A, B, A, master A stores
            // and removes both A groups, which leaves only B for master B.
            for (Event master : masterEvents) {
                for (int i = smallGroupEvents.size()-1; i >= 0; i--) {
                    Event smallGroup = smallGroupEvents.get(i);

                    if (master.eventId.equals(smallGroup.eventId)) {
                        // store the name of the small group master in the small group's event object
                        smallGroup.smallGroupsMasterName = master.name;
                        eventDb.insert(smallGroup);
                        // Because a matched group is removed, each small group is stored at most
                        // once, under the first master that has its id.
                        smallGroupEvents.remove(i);
                    }
                }

                // A master stores its own name as its master name, so a master and its small
                // groups carry the same value in this field.
                master.smallGroupsMasterName = master.name;
                eventDb.insert(master);
            }

            // Reached only if parsing and every insert succeeded.
            DatabaseManager.getInstance(context).setTransactionSuccessful();

            // save the time of the last course list update
            prefs.edit().putLong("Event_Last_Update",
                    System.currentTimeMillis()).apply();
        } catch (Exception e) {
            e.printStackTrace();
            throw new TordaTroException(TordaTroException.ErrorType.UnableToParseData,
                    "Error while parsing: " + e.getLocalizedMessage());
        } finally {
            DatabaseManager.getInstance(context).endTransaction();
            eventDb.close();
        }

        return null;
    }
}
