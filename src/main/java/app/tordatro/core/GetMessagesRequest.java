/*
 * Fetches the user's messages from the server and replaces the local message store with them. send
 * encrypts a GETMESSAGES command carrying the session id and queues a ServerRequest, which checks
 * the reply and calls parseResponse on Volley's network thread. parseResponse pull-parses the XML
 * inside one database transaction: it deletes all stored messages, inserts each parsed one, then
 * records the update time. Any failure becomes a TordaTroException, and the transaction is ended
 * without being marked successful.
 */
package app.tordatro.core;

import android.text.Html;
import android.text.Spanned;

import app.database.DatabaseManager;
import app.database.MessageStore;
import app.session.DiagnosticLog;

import de.dorsatro.tordatro.models.Message;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetMessagesRequest extends BaseRequest {
	
	public GetMessagesRequest() {
		super("GETMESSAGES");
	}
	
	@Override
	public Object parseResponse(Map headers, String responseBody) throws TordaTroException {
		MessageStore ms = new MessageStore(context);
		try {
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new ByteArrayInputStream(responseBody.getBytes("UTF-8")), "UTF-8");
			
			
			ms.open();
			
			DatabaseManager db = DatabaseManager.getInstance(context);
			db.beginTransaction();
			
			ms.deleteAll();
			
			Message curMessage = null;
			
			int parsingMode = -1;
			
			String curDate = "";
			String curTime = "";
			
			// Field labels whose values only need to differ; -1 means a field that is not stored.
			final int MSG_ID 		= 	2;
			final int MSG_FOLDER 	= 	1;
			final int MSG_FROM 		= 	4;
			final int MSG_TO 		= 	5;
			final int MSG_NEW 		= 	3;
			final int MSG_DATE 		= 	6;
			final int MSG_TIME 		= 	7;
			final int MSG_SUBJECT 	= 	8;
			final int MSG_BODY 		= 	0;
			
			String currentTag = "";
			
			int event = parser.getEventType();
			
			while (event != XmlPullParser.END_DOCUMENT) {
				switch(event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					
					currentTag = parser.getName();
					
					// Text seen before the first message element is ignored, because curMessage
					// stays null until here.
					if(currentTag.equals("mgns1:message"))
						curMessage = new Message();
					break;
				case XmlPullParser.END_TAG:
					currentTag = parser.getName();
					
					if(currentTag.equals("mgns1:message")) {
						try {
							SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy'T'HH:mm");
							
							// Date and time come from separate elements and are joined with a
							// literal T to fit the pattern. They are not reset between messages,
							// so a message without them reuses the previous message's values.
							Date date = sdf.parse(curDate+"T"+curTime);
							
							curMessage.dateAndTime.setTime(date);
						} catch(Exception e) {
							// A missing or malformed date gives the message the current time
							// instead of failing the whole parse.
							curMessage.dateAndTime = Calendar.getInstance();
							
							e.printStackTrace();
						}
						
						ms.insertMessage(curMessage);
					}
					
					break;
				case XmlPullParser.TEXT:
					String value = parser.getText().trim();
					
					// Whitespace between elements trims to empty and is skipped.
					if(curMessage != null && value != null && value.length() > 0) {
						// currentTag holds the name of the latest start or end tag, so this text
						// belongs to the field element that encloses it.
						switch(currentTag) {
						case "mgns1:messageID":
							parsingMode = MSG_ID;
							break;
						case "mgns1:mailFolder":
							parsingMode = MSG_FOLDER;
							break;
						case "mgns1:personFrom":
							parsingMode = MSG_FROM;
							break;
						case "mgns1:personTo":
							parsingMode = MSG_TO;
							break;
						case "mgns1:mailNew":
							parsingMode = MSG_NEW;
							break;
						case "mgns1:mailDate":
							parsingMode = MSG_DATE;
							break;
						case "mgns1:mailTime":
							parsingMode = MSG_TIME;
							break;
						case "mgns1:subject":
							parsingMode = MSG_SUBJECT;
							break;
						case "mgns1:body":
							parsingMode = MSG_BODY;
							break;
						default:
							parsingMode = -1;
							break;
						}
						
						switch(parsingMode) {
						case MSG_ID:
							curMessage.messageId = value;
							break;
						case MSG_FOLDER:
							curMessage.folder = value.toLowerCase();
							break;
						case MSG_FROM:
							curMessage.personFrom = value;
							break;
						case MSG_TO:
							curMessage.personTo = value;
							break;
						case MSG_NEW:
							// Only the exact text '1' marks a message unread.
							curMessage.unread = value.equals("1");
							break;
						case MSG_DATE:
							curDate = value;
							break;
						case MSG_TIME:
							curTime = value;
							break;
						case MSG_SUBJECT:
							// Decoded twice: the first pass turns escaped markup such as
							// '&lt;b&gt;Hi&lt;/b&gt;' into '<b>Hi</b>', and the second strips it
							// to 'Hi'.
							Spanned content = Html.fromHtml(value);
							
							curMessage.subject = Html.fromHtml(content.toString()).toString();
							break;
						case MSG_BODY:
							// Html.fromHtml treats raw line breaks as spaces and turns <br> into
							// newlines, so breaks are re-encoded as <br> before each of the two
							// passes.
							Spanned bodyContent = Html.fromHtml(value.replaceAll("\r\n", "<br>").replaceAll("\n", "<br>").replaceAll("\r", "<br>"));
							
							bodyContent = Html.fromHtml(bodyContent.toString().replaceAll("\r\n", "<br>").replaceAll("\n", "<br>").replaceAll("\r", "<br>"));
							
							curMessage.body = bodyContent.toString();
							break;
						}
					}
					
					break;
				}
				
				event = parser.next();
			}
			
			DatabaseManager.getInstance(context).setTransactionSuccessful();
			
			// Epoch milliseconds, written only after a complete parse.
			prefs.edit().putLong("Message_Last_Update", System.currentTimeMillis()).apply();
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new TordaTroException(TordaTroException.ErrorType.UnableToParseData, ""+"Error while parsing: "+e.getLocalizedMessage());
		} finally {
			DatabaseManager.getInstance(context).endTransaction();
			
			ms.close();
		}
		// The messages are in the database; ServerRequest delivers this null to onResponse as the
		// result.
		return null;
	}
	
	@Override
	public void send() {
		DiagnosticLog.debugWithDetail("Request", "Sending request for GETMESSAGES");
		
		String requestPrefix = "GETMESSAGES,"+LocalPreferences.getInstance().getValue("sessionid")+",000000,";
		
		// md5Hex of the prefix, a comma and the prefix are encrypted as one string; if encryption
		// fails, ARGUMENTS is just '-A'.
		String encryptedRequest = CryptoUtils.encrypt(CryptoUtils.md5Hex(requestPrefix)+","+requestPrefix);
		
		HashMap<String,String> params = new HashMap<>();
		params.put("ARGUMENTS", "-A"+encryptedRequest);
		
		String url = ServerRequest.buildUrl(params);
		ServerRequest request = new ServerRequest(this, url);
		
		RequestManager.getInstance().enqueue(request, this);
		
	}
	
}
