/*
 * Downloads one material file and records where it was saved. send builds the same hashed and
 * encrypted command string as the other requests and registers itself with RequestManager without
 * a ServerRequest. It then starts DownloadTask, which fetches the URL over HTTPS off the main
 * thread. The streamed XML response goes to parseDownload, where FileBlobHandler writes the file,
 * the material's path is saved to MaterialStore and SessionState.materialsDirty is set. Each
 * outcome is reported to RequestManager through onError or onSuccess, with this request as owner.
 */
package app.tordatro.core;

import android.os.AsyncTask;

import app.database.MaterialStore;
import app.network.RequestError;
import app.flags.SessionState;

import de.dorsatro.tordatro.models.Material;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class GetEventDownloadRequest extends BaseRequest {

    private Material material;
    private File targetFile;

    /**
     * Set the first time an unparsable download is turned into InvalidLoginData. Later parse
     * failures on this instance are passed on as UnableToParseData, so only one relog is asked
     * for.
     */
    private boolean relogAttempted = false;

    public GetEventDownloadRequest(Material material, File targetFile) {
        super("GETEVENTDOWNLOAD");

        this.material = material;
        this.targetFile = targetFile;
    }

    @Override
    public void send() {
        app.session.DiagnosticLog.debugWithDetail("Request", "Sending request for GETEVENTDOWNLOAD");
        StringBuilder dataString = new StringBuilder().append("GETEVENTDOWNLOAD")
                .append(',')    .append(LocalPreferences.getInstance().getValue("sessionid"))
                .append(',')    .append("000000")
                .append(',') .append(material.materialId);
        /** Sign request and append to request string */
        String requestHash = CryptoUtils.md5Hex(dataString.toString());
        String requestString = CryptoUtils.encrypt(requestHash + ',' + dataString.toString());

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("ARGUMENTS", "-A" + requestString);
        String url = ServerRequest.buildUrl(data);

        // Null is passed in place of a ServerRequest because the network call is made by
        // DownloadTask below, not by the queue; the later onError and onSuccess calls name this
        // request as owner.
        RequestManager.getInstance().enqueue(null, this);

        new DownloadTask(this).execute(url);
    }

    /**
     * Downloads do not come through here because the response is handed to parseDownload instead,
     * so a call only logs an error and returns null.
     */
    @Override
    public Object parseResponse(Map m, String s) {
        app.session.DiagnosticLog.errorWithDetail("CNRequestMaterialDownload", "Call to parseResponseString(Map,String)!");
        return null;
    }

    /**
     * Runs on the DownloadTask worker thread. On any failure the partly written target file is
     * deleted before the exception is mapped to an ErrorType, so no partial file remains.
     */
    public Object parseDownload(InputStream inputStream) throws TordaTroException {
        try {

            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            FileBlobHandler handler = new FileBlobHandler(targetFile);

            parser.parse(inputStream, handler);

            // The path is stored only after the parser has finished writing the whole file.
            material.pathAndFilename = targetFile.getAbsolutePath();

            MaterialStore materialStore = new MaterialStore(context);

            materialStore.open();
            materialStore.updateMaterial(material);
            materialStore.close();

            SessionState.materialsDirty = true;
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            targetFile.delete();
            throw new TordaTroException(TordaTroException.ErrorType.UnableToWriteFile);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            targetFile.delete();
            throw new TordaTroException(TordaTroException.ErrorType.UnableToParseData, "ParserConfigurationException :: " + e);
        } catch (SAXException e) {
            e.printStackTrace();
            targetFile.delete();
            throw new TordaTroException(TordaTroException.ErrorType.UnableToParseData, "SAXException :: " + e);
        } catch (Exception e) {
            e.printStackTrace();
            targetFile.delete();
            // A full disk shows up here as a generic exception, so its message text is matched to
            // report NoSpaceLeftOnDevice rather than a parse error.
            if (e.getMessage() != null && e.getMessage().contains("write failed: ENOSPC (No space left on device)")) {
                throw new TordaTroException(TordaTroException.ErrorType.NoSpaceLeftOnDevice);
            }
            throw new TordaTroException(TordaTroException.ErrorType.UnableToParseData);
        }
    }

    private class DownloadTask extends AsyncTask<String, Integer, Void> {
        GetEventDownloadRequest owner;

        public DownloadTask(GetEventDownloadRequest owner) {
            this.owner = owner;
        }

        @Override
        protected Void doInBackground(String... params) {
            HttpsURLConnection connection = null;
            InputStream input = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Both limits are 45000 ms, that is 45 seconds for connecting and for each read.
                connection.setConnectTimeout(45000);
                connection.setReadTimeout(45000);
                connection.connect();

                int responseCode = connection.getResponseCode();
                // Any status other than 200 is reported as ServerUnreachable and the body is not
                // read; the finally block still disconnects.
                if (responseCode != HttpsURLConnection.HTTP_OK) {

                    RequestError error = new RequestError(new TordaTroException(TordaTroException.ErrorType.ServerUnreachable,
                            "HTTP Header Response Code is '" + responseCode
                                    + "'. Expected Code 200."));
                    RequestManager.getInstance().onError(owner, error);
                    return null;
                }

                input = new BufferedInputStream(connection.getInputStream());

                parseDownload(input);

            } catch (TordaTroException e) {
                e.printStackTrace();
                // an unparsable download usually means the session expired, so ask for one relog
                if (e.type == TordaTroException.ErrorType.UnableToParseData && !relogAttempted) {
                    // Example: the first UnableToParseData becomes InvalidLoginData and sets
                    // relogAttempted, while a second one is passed on unchanged.
                    e = new TordaTroException(TordaTroException.ErrorType.InvalidLoginData,
                                "Unable to parse Material Download. Relog and try again.");
                    relogAttempted = true;
                }
                RequestError error = new RequestError(e);
                RequestManager.getInstance().onError(owner, error);
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                RequestError error = new RequestError(new TordaTroException(TordaTroException.ErrorType.ServerUnreachable,
                        "Error connection to Server while downloading files. Exception: " + e));
                RequestManager.getInstance().onError(owner, error);
                return null;
            } finally {
                try {
                    if (connection != null)
                        connection.disconnect();
                    if (input != null)
                        input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reached only when no branch returned early, that is after parseDownload completed
            // without throwing.
            RequestManager.getInstance().onSuccess(owner, null);
            return null;
        }
    }
}
