/*
 * Downloads the appointments for the current session id and replaces the locally stored
 * appointments with them. send builds a comma-separated command string, prefixes it with its MD5
 * hex digest, encrypts the result and enqueues it as the ARGUMENTS URL parameter, passing this
 * object along with the request. parseResponse walks the XML reply with a pull parser, builds one
 * Appointment per mgns1:appointment element and inserts it. The parsing and inserts run inside one
 * database transaction that first deletes every stored appointment. On success the update time is
 * saved to the preferences and the installed widgets are refreshed.
 */
package app.tordatro.core;

import de.dorsatro.tordatro.models.Appointment;
import de.dorsatro.tordatro.widget.TordaTroWidgetProvider;

import app.database.AppointmentDao;
import app.database.DatabaseManager;
import app.session.DiagnosticLog;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppointmentSyncRequest extends BaseRequest {
    public AppointmentSyncRequest() {
        // The command name is handed to the base class, and the same text starts the inner string
        // in send.
        super("GETAPPOINTMENTS");
    }

    @Override
    public void send() {
        // send request to server
        DiagnosticLog.debugWithDetail("Request", "Sending request for GETAPPOINTMENTS");

        // The inner command is the command name, the session id, a fixed six-digit field and an
        // empty trailing argument after the last comma.
        String inner = "GETAPPOINTMENTS," +
                LocalPreferences.getInstance().getValue("sessionid") +
                ",000000,";
        // The digest is computed over the plain inner text and joined to it with a comma, so the
        // digest and the command are encrypted together as one string.
        String outer = CryptoUtils.md5Hex(inner) + "," + inner;
        outer = CryptoUtils.encrypt(outer);

        HashMap<String, String> params = new HashMap<>();
        // The encrypted payload goes under the single ARGUMENTS key, with a "-A" prefix.
        params.put("ARGUMENTS", "-A" + outer);

        ServerRequest request = new ServerRequest(this, ServerRequest.buildUrl(params));
        RequestManager.getInstance().enqueue(request, this);
    }

    @Override
    public Object parseResponse(Map parameters, String response) throws TordaTroException {
        // The DAO is created before the try so the finally block can close it on every path,
        // including a parse failure.
        AppointmentDao appointmentDb = new AppointmentDao(context);

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // The response is turned into UTF-8 bytes, and the parser is told the same encoding,
            // so non-ASCII text comes back unchanged.
            parser.setInput(new ByteArrayInputStream(response.getBytes("UTF-8")), "UTF-8");

            appointmentDb.open();
            // The transaction is opened after the DAO and before deleteAll, so the delete and all
            // inserts belong to it. endTransaction in finally ends it on every path, and
            // setTransactionSuccessful is reached only if the whole document was read without an
            // exception.
            DatabaseManager.getInstance(context).beginTransaction();

            // Stored appointments are cleared first, so the table afterwards holds only what this
            // response contained.
            appointmentDb.deleteAll();

            int eventType = parser.getEventType();

            // These values are shared across parser events: the appointment being built, the last
            // tag name seen, and the date and time texts, which are only combined when the
            // appointment element closes.
            Appointment app = null;
            String strClosingElementName = "";
            String strDate = "";
            String strTimeFrom = "";
            String strTimeTo = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // The name of the last start tag decides which field the following TEXT
                        // event fills.
                        strClosingElementName = parser.getName();

                        if (strClosingElementName.equals("mgns1:appointment")) {
                            app = new Appointment();
                        }

                        break;
                    case XmlPullParser.TEXT:
                        String strText = parser.getText().trim();

                        // Whitespace between tags trims to an empty string and is skipped, as is
                        // any text that comes before the first appointment element.
                        if (app == null || strText == null || strText.length() <= 0) {
                            break;
                        }

                        switch (strClosingElementName) {
                            case "mgns1:appointmentName":
                                app.name = strText;
                                break;
                            case "mgns1:appointmentNameShort":
                                app.nameShort = strText;
                                break;
                            case "mgns1:appointmentType":
                                app.typeName = strText;
                                break;
                            case "mgns1:instructorString":
                                app.instructor = strText;
                                break;
                            case "mgns1:timetableID":
                                app.appointment_id = strText;
                                break;
                            case "mgns1:timetableDate":
                                strDate = strText;
                                break;
                            case "mgns1:timeFrom":
                                strTimeFrom = strText;
                                break;
                            case "mgns1:timeTo":
                                strTimeTo = strText;
                                break;
                            case "mgns1:roomString":
                                app.room = strText;
                                break;
                            case "mgns1:materialPresent":
                                // Only the exact text "true" sets the flag; any other text stores
                                // false.
                                app.materialPresent = strText.equals("true");
                                break;
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        // After an end tag this holds the closed element's name, so a later TEXT
                        // event is matched against that name; whitespace-only text is already
                        // dropped above.
                        strClosingElementName = parser.getName();

                        if (strClosingElementName.equals("mgns1:appointment")) {
                            // An appointment without a timetableID is not stored.
                            if (app.appointment_id == null) {
                                break;
                            }

                            try {
                                // The date and time are joined with a literal T to match the
                                // pattern yyyy-MM-dd'T'HH:mm, and are read in the device's default
                                // time zone.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                                app.fromDate.setTime(sdf.parse(strDate + "T" + strTimeFrom));
                            } catch (Exception e) {
                                // If parsing fails, the start falls back to the current time so
                                // one bad entry does not abort the whole sync.
                                app.fromDate = Calendar.getInstance();
                                e.printStackTrace();
                            }

                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                                app.toDate.setTime(sdf.parse(strDate + "T" + strTimeTo));
                            } catch (Exception e) {
                                app.toDate = Calendar.getInstance();
                                e.printStackTrace();
                            }

                            // strDate, strTimeFrom and strTimeTo are not cleared after an insert,
                            // so an appointment that omits one of them takes the previous
                            // appointment's value.
                            appointmentDb.insert(app);
                        }

                        break;
                    default:
                        break;
                }

                eventType = parser.next();
            }

            DatabaseManager.getInstance(context).setTransactionSuccessful();

            // save the time of the last appointment update
            prefs.edit().putLong("Appointment_Last_Update",
                    System.currentTimeMillis()).apply();

            // update installed widgets to reflect the new appointment data
            TordaTroWidgetProvider.refreshWidgets();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, whether malformed XML, encoding or database, is wrapped as
            // UnableToParseData with the original message.
            throw new TordaTroException(TordaTroException.ErrorType.UnableToParseData,
                    "Error while parsing: " + e.getLocalizedMessage());
        } finally {
            DatabaseManager.getInstance(context).endTransaction();
            appointmentDb.close();
        }

        // The results go to the database and the preferences, so nothing is returned.
        return null;
    }
}
