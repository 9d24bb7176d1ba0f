/*
 * Downloads the exam list for the session and the stored actor type, and replaces the local exam
 * table. send builds the command, adds its digest, encrypts it and enqueues it. parseResponse
 * reads mgns1:studentExam and mgns1:instructorExam elements into Exam objects. It collects the
 * begin and end date and time texts separately and turns them into Calendar values when each
 * element closes, then inserts the exam. Everything from the first delete to the last insert runs
 * in one transaction, and the update time is saved afterwards.
 */
package app.tordatro.core;

import de.dorsatro.tordatro.models.Exam;

import app.database.DatabaseManager;
import app.database.ExamStore;
import app.session.DiagnosticLog;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ExamsRequest extends BaseRequest {
    public ExamsRequest() {
        super("GETEXAMS");
    }

    @Override
    public void send() {
        // send request to server
        DiagnosticLog.debugWithDetail("Request", "Sending request for GETEXAMS");

        String inner = "GETEXAMS," +
                LocalPreferences.getInstance().getValue("sessionid") +
                ",000000," + prefs.getString("actorType", "");
        String outer = CryptoUtils.md5Hex(inner) + "," + inner;
        outer = CryptoUtils.encrypt(outer);

        HashMap<String, String> params = new HashMap<>();
        params.put("ARGUMENTS", "-A" + outer);

        ServerRequest request = new ServerRequest(this, ServerRequest.buildUrl(params));
        RequestManager.getInstance().enqueue(request, this);
    }

    @Override
    public Object parseResponse(Map parameters, String response) throws TordaTroException {
        ExamStore examStore = new ExamStore(context);

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new ByteArrayInputStream(response.getBytes("UTF-8")), "UTF-8");

            examStore.open();
            DatabaseManager.getInstance(context).beginTransaction();

            examStore.deleteAll();

            // The date and time texts are kept outside the Exam until its element closes, and they
            // are cleared after each insert.
            String strBeginDate = "";
            String strBeginTime = "";
            String strEndDate = "";
            String strEndTime = "";
            Exam exam = null;
            String strClosingElementName = "";
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        strClosingElementName = parser.getName();

                        if (strClosingElementName.equals("mgns1:studentExam")
                                || strClosingElementName.equals("mgns1:instructorExam")) {
                            exam = new Exam();
                        }

                        break;
                    case XmlPullParser.TEXT:
                        String strText = parser.getText().trim();

                        if (exam == null || strText == null || strText.length() <= 0) {
                            break;
                        }

                        switch (strClosingElementName) {
                            case "mgns1:attempt":
                                // The integer fields use Integer.valueOf, so a non-numeric value
                                // throws and aborts the import, unlike grade below.
                                exam.attempt = Integer.valueOf(strText);
                                break;
                            case "mgns1:beginDate":
                                strBeginDate = strText;
                                break;
                            case "mgns1:dueDate":
                                strEndDate = strText;
                                break;
                            // Both dueDate and date fill the end date; if an element has both, the
                            // one that comes later wins.
                            case "mgns1:date":
                                strEndDate = strText;
                                break;
                            case "mgns1:timeFrom":
                                strBeginTime = strText;
                                break;
                            case "mgns1:timeTo":
                                strEndTime = strText;
                                break;
                            case "mgns1:grade":
                                try {
                                    // A decimal comma is accepted, for example "1,7" becomes 1.7.
                                    // Text that is not a number leaves grade unchanged.
                                    exam.grade = Float.parseFloat(strText.replace(",", "."));
                                } catch (Exception e) {
                                    /* no-op */
                                }
                                break;
                            case "mgns1:context":
                                exam.context = strText;
                                break;
                            case "mgns1:contextType":
                                exam.contextType = strText;
                                break;
                            case "mgns1:examID":
                                exam.examId = strText;
                                break;
                            case "mgns1:examName":
                                exam.name = strText;
                                break;
                            case "mgns1:gradeDescription":
                                exam.gradeDescription = strText;
                                break;
                            case "mgns1:particitpants":
                                exam.participants = Integer.valueOf(strText);
                                break;
                            case "mgns1:instructorString":
                                exam.instructor = strText;
                                break;
                            case "mgns1:semesterID":
                                exam.semesterId = strText;
                                break;
                            case "mgns1:semesterName":
                                exam.semesterName = strText;
                                break;
                            case "mgns1:status":
                                exam.status = strText;
                                break;
                            case "mgns1:statusSystem":
                                exam.statusSystem = Integer.valueOf(strText);
                                break;
                            case "mgns1:subject":
                                exam.subject = strText;
                                break;
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        strClosingElementName = parser.getName();

                        if (strClosingElementName.equals("mgns1:studentExam")
                                || strClosingElementName.equals("mgns1:instructorExam")) {
                            // Dates use the dd.MM.yyyy pattern, and with no begin time the exam
                            // starts at 00:00.
                            if (strBeginDate.length() > 0) {
                                String strDate = strBeginDate + "T00:00";

                                if (strBeginTime.length() > 0) {
                                    // "24:00" becomes "23:59" so the time stays on the same day; a
                                    // lenient parse of 24:00 would move it to 00:00 of the next
                                    // day.
                                    if (strBeginTime.equals("24:00")) {
                                        strBeginTime = "23:59";
                                    }

                                    strDate = strBeginDate + "T" + strBeginTime;
                                }

                                try {
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy'T'HH:mm");
                                    // A new Calendar is assigned before setTime; if parsing fails,
                                    // another new one holds the current time instead.
                                    exam.date = Calendar.getInstance();
                                    exam.date.setTime(sdf.parse(strDate));
                                } catch (Exception e) {
                                    exam.date = Calendar.getInstance();
                                    e.printStackTrace();
                                }
                            }

                            // The end date is handled the same way as the begin date and fills
                            // dueDate.
                            if (strEndDate.length() > 0) {
                                String dueDate = strEndDate + "T00:00";

                                if (strEndTime.length() > 0) {
                                    if (strEndTime.equals("24:00")) {
                                        strEndTime = "23:59";
                                    }

                                    dueDate = strEndDate + "T" + strEndTime;
                                }

                                try {
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy'T'HH:mm");
                                    exam.dueDate = Calendar.getInstance();
                                    exam.dueDate.setTime(sdf.parse(dueDate));
                                } catch (Exception e) {
                                    exam.dueDate = Calendar.getInstance();
                                    e.printStackTrace();
                                }

                                // without a begin date but with a begin time, the exam date
                                // is built from the end date and the begin time
                                if (strBeginDate.length() == 0 && strBeginTime.length() > 0) {
                                    try {
                                        String strTime = "23:59";
                                        // The 24:00 mapping is repeated here because the
                                        // begin-date branch, where strBeginTime would have been
                                        // rewritten, did not run. For example, begin time "10:00"
                                        // without a begin date gives an exam date at 10:00 on the
                                        // end date.
                                        if (!strBeginTime.equals("24:00")) {
                                            strTime = strBeginTime;
                                        }

                                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy'T'HH:mm");
                                        exam.date = Calendar.getInstance();
                                        exam.date.setTime(sdf.parse(strEndDate + "T" + strTime));
                                    } catch (Exception e) {
                                        exam.date = Calendar.getInstance();
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Every closed exam element is inserted, even one with no date text at
                            // all.
                            examStore.insertExam(exam);

                            // reset the date and time values for the next exam
                            strBeginDate = "";
                            strBeginTime = "";
                            strEndDate = "";
                            strEndTime = "";
                        }

                        break;
                    default:
                        break;
                }

                eventType = parser.next();
            }

            // Reached only when every element parsed and was inserted without an exception.
            DatabaseManager.getInstance(context).setTransactionSuccessful();

            // save the time of the last exam list update
            prefs.edit().putLong("Exam_Last_Update",
                    System.currentTimeMillis()).apply();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is rethrown as UnableToParseData with the original message, after the
            // finally block has ended the transaction and closed the store.
            throw new TordaTroException(TordaTroException.ErrorType.UnableToParseData,
                    "Error while parsing: " + e.getLocalizedMessage());
        } finally {
            DatabaseManager.getInstance(context).endTransaction();
            examStore.close();
        }

        return null;
    }
}
