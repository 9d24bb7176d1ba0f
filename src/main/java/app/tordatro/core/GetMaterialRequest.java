/*
 * Syncs the locally stored materials of one object with the server's list. parseResponse reads the
 * XML with a pull parser and builds a Material for each eventMaterial element. Inside one database
 * transaction it updates materials already stored for this objectId and objectType, inserts new
 * ones and deletes those the server no longer lists. It then records the sync time in prefs. send
 * builds the hashed, encrypted command, with objectType placed before objectId.
 */
package app.tordatro.core;

import app.database.DatabaseManager;
import app.database.MaterialStore;

import de.dorsatro.tordatro.models.Material;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetMaterialRequest extends BaseRequest {

	private String objectId;
	private String objectType;

	public GetMaterialRequest(String objectId, String objectType) {
		super("GETMATERIAL");
		this.objectId = objectId;
		this.objectType = objectType;
	}

	@Override
	public Object parseResponse(Map m, String s) throws TordaTroException {
		MaterialStore materialStore = new MaterialStore(context);

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(new ByteArrayInputStream(s.getBytes("UTF-8")),"UTF-8");
			materialStore.open();
			DatabaseManager.getInstance(context).beginTransaction();
			// A snapshot of the stored materials. Each matched entry is removed from it, so what
			// remains at the end is the set to delete.
			ArrayList<Material> oldMaterials = materialStore.getMaterials(objectId, objectType);
			int eventType = parser.getEventType();
			Material currentMaterial = null;
			// Holds the name of the last start or end tag, so each TEXT event is assigned to the
			// element just opened; whitespace-only text is dropped by the length check after
			// trimming.
			String tagName = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType){
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						tagName = parser.getName();
						if (tagName.equals("mgns1:eventMaterial")) {
							currentMaterial = new Material();
						}
						break;
					case XmlPullParser.END_TAG:
						tagName = parser.getName();
						if (currentMaterial != null && tagName.equals("mgns1:eventMaterial")) {
							currentMaterial.referenceObjectID = objectId;
							currentMaterial.referenceObjectType = objectType;
							boolean found = false;
							for (Material material : oldMaterials) {
								// Matching is by materialId. The loop breaks right after removing
								// the match, so iteration does not go on over the changed list.
								if (material.materialId.equals(currentMaterial.materialId)) {
									materialStore.updateMaterial(currentMaterial);
									oldMaterials.remove(material);
									found = true;
									break;
								}
							}
							if (!found) {
								materialStore.insertMaterial(currentMaterial);
							}
						}
						break;
					case XmlPullParser.TEXT:
						String text = parser.getText().trim();
						if (currentMaterial != null && text != null && text.length() > 0) {
							switch (tagName) {
								case "mgns1:fileName":
									// All whitespace is stripped, so 'my file.pdf' is stored as
									// 'myfile.pdf'.
									currentMaterial.filename = text.replaceAll("\\s+", "");
									break;
								case "mgns1:subject":
									currentMaterial.subject = text;
									break;
								case "mgns1:description":
									currentMaterial.description = text;
									break;
								case "mgns1:materialCategory":
									currentMaterial.category = text;
									break;
								case "mgns1:materialID":
									currentMaterial.materialId = text;
									break;
								case "mgns1:url":
									if (!text.contains("://")) {
										currentMaterial.link = "http://" + text;
									} else {
										currentMaterial.link = text;
									}
									break;
							}
						}
						break;
				}
				eventType = parser.next();
			}
			// materials no longer listed by the server are removed locally
			for (Material material : oldMaterials) {
				materialStore.deleteMaterial(material.materialId);
			}
			// Reached only after parsing and every store write have succeeded. On an exception
			// this call is skipped, and the finally block ends the transaction without it.
			DatabaseManager.getInstance(context).setTransactionSuccessful();
			// The key joins both ids, so objectId 42 and type C give Material_Last_Update_42_C;
			// the value is the current time in milliseconds.
			prefs.edit().putLong("Material_Last_Update_" +
					objectId + "_" + objectType, System.currentTimeMillis()).apply();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new TordaTroException(TordaTroException.ErrorType.UnableToParseData, "Error while parsing: " + e.getLocalizedMessage());
		} finally {
			DatabaseManager.getInstance(context).endTransaction();
			materialStore.close();
		}

	}

	@Override
	public void send() {
		app.session.DiagnosticLog.debugWithDetail("Request", "Sending request for GETMATERIAL");

		StringBuilder dataString = new StringBuilder().append("GETMATERIAL")
				.append(',').append(LocalPreferences.getInstance().getValue("sessionid"))
				.append(',').append("000000")
				.append(',').append(objectType)
				.append(',').append(objectId);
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
