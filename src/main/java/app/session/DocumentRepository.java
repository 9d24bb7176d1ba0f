package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.models.BitmapResult;
import de.dorsatro.tordatro.models.GeneratedDocument;
import de.dorsatro.tordatro.models.GlobalSetting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

import app.tordatro.core.ItemDataLoader;
import app.tordatro.core.ListDataLoader;
import app.tordatro.core.ResultCallback;

/**
 * Lazily created singleton that loads the identity card, QR code and public transport images,
 * caches each as a JPEG in the app files directory, and keeps the server's last-modified time per
 * template in shared preferences.
 */
public class DocumentRepository
{

  /**
   * Get shared preferences.
   */
  private static SharedPreferences prefs;

  /**
   * Loader for generated documents.
   */
  private final ItemDataLoader documentClient;

  /**
   * Loader for global settings.
   */
  private final ListDataLoader globalSettingClient;

  /**
   * The instance.
   */
  private static DocumentRepository instance;

  /**
   * Cached document file name (Identitiy Card).
   */
  private final String studentCardKey = "StudentCardKey";

  /**
   * Cached document file name (Identitiy Card QR Code).
   */
  private final String studentQrCodeKey = "StudentQrCodeKey";

  /**
   * Cached document file name (Public Transport Ticket).
   */
  private final String studentPublicTransportKey = "StudentPublicTransportKey";

  /**
   * Constructor.
   */
  private DocumentRepository()
  {
    // The static prefs field is reassigned on each construction; since getInstance builds only one
    // instance, it is set once.
    prefs = TordaTroApplication.getAppContext().getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
    documentClient = new ItemDataLoader(GeneratedDocument.class);
    globalSettingClient = new ListDataLoader(GlobalSetting.class);
  }

  /**
   * Check if file exists by name.
   * @param filename The filename.
   * @return Whether the file exists.
   */
  private boolean fileExists(String filename)
  {
    File dir = TordaTroApplication.getAppContext().getFilesDir();
    File file = new File(dir, filename);
    return file.exists();
  }

  /**
   * Load bitmap from file by name.
   * @param filename The filename.
   * @return Bitmap result.
   */
  private BitmapResult loadBitmap(String filename)
  {
    File dir = TordaTroApplication.getAppContext().getFilesDir();
    File file = new File(dir, filename);

    // A missing file yields null rather than a BitmapResult, so callers on this path may receive a
    // null result with a null error.
    if (!file.exists()) {
      return null;
    }

    BitmapFactory.Options options = new BitmapFactory.Options();
    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    return new BitmapResult(bitmap, true);
  }

  /**
   * Build document link from document ID.
   * @param documentId The document ID.
   * @return Document link.
   */
  private String buildDocumentLink(long documentId)
  {
    // The id is passed as a string so MessageFormat does not add grouping separators; for example
    // 12345 gives "GeneratedDocument(12345L)/DocumentLink" rather than "12,345L".
    return MessageFormat.format("GeneratedDocument({0}L)/DocumentLink", Long.toString(documentId));
  }

  /**
   * Return single instance of this class.
   * @return The instance.
   */
  public static DocumentRepository getInstance()
  {
    // Not synchronized, so two threads calling at once can each build an instance.
    if (instance == null) {
      instance = new DocumentRepository();
    }

    return instance;
  }

  /**
   * Build generated document query for loading document.
   * @param documentTemplateId The document template ID.
   * @return The generated document query.
   */
  private String buildDocumentQuery(long documentTemplateId)
  {
    // Falls back to -1 when no actorId is stored, and that value still goes into the filter.
    long actorId = TordaTroApplication.getAppContext().getSharedPreferences("tordaTro", Context.MODE_PRIVATE).getLong("actorId", -1);
    // Doubled single quotes are MessageFormat's escape for one literal quote, so the actor id ends
    // up quoted in the filter. The query asks for only the newest document, ordered by Created
    // descending.
    return MessageFormat.format("GeneratedDocument?$filter=TargetEntityId eq ''{0}'' and DocumentTemplateId eq {1} &$top=1&$orderby=Created desc", Long.toString(actorId), Long.toString(documentTemplateId));
  }

  /**
   * Build global setting query for loading template key.
   * @param printerAppName The printer app name.
   * @return The global setting query.
   */
  private String buildGlobalSettingQuery(String printerAppName)
  {
    return MessageFormat.format("GlobalSettings?$filter=GlobalSettingsArea eq ''{0}'' and Name eq ''{1}''", "web", printerAppName);
  }

  /**
   * Deliver cached bitmap.
   * @param resultCallback The result callback.
   * @param filename The filename.
   */
  private void deliverCachedBitmap(ResultCallback<BitmapResult> resultCallback, String filename)
  {
    // Nothing is delivered when the file is absent, so the callback may not be called on this
    // path.
    if (fileExists(filename)) {
      resultCallback.onResult(loadBitmap(filename), null);
    }
  }

  /**
   * Load document bitmap, from cache and then from download.
   * @param resultCallback The callback.
   * @param documentTemplateId The template of the document.
   * @param filename The filename.
   * @param loadMode The load mode.
   */
  private void loadDocumentBitmap(ResultCallback<BitmapResult> resultCallback, long documentTemplateId, String filename, LoadMode loadMode)
  {
    // Deliver cached bitmap, if any.
    deliverCachedBitmap(resultCallback, filename);

    String query = buildDocumentQuery(documentTemplateId);
    // The callback can be called twice: once with the cached bitmap above and again when this
    // request finishes.
    documentClient.loadList(query, (docs, error) -> {

      if (error != null) {
        resultCallback.onResult(null, error);
        return;
      }

      if (docs == null || docs.size() == 0) {
        resultCallback.onResult(null, "TODO: I18N- No Image found!");
        return;
      }

      // This time is compared with the stored one; a match means the cached file is current, so no
      // download is needed.
      final long modified = ((GeneratedDocument) docs.get(0)).Modified.getTime();
      // The key depends on the template id, so each document type tracks its own modified time.
      // For example, template 7 uses "GeneratedDocument_7_Last_Modified".
      final String timestampKey = String.format("GeneratedDocument_%d_Last_Modified", documentTemplateId);

      // Use the cached file if it is still up to date.
      if ((loadMode == LoadMode.LoadFromCacheAndUpdateIfNeeded) && (modified == prefs.getLong(timestampKey, 0))) {
        resultCallback.onResult(loadBitmap(filename), null);
      } else {

        final String file = buildDocumentLink(((GeneratedDocument) docs.get(0)).ID);
        documentClient.loadImage(file, (bitmap, remoteError) -> {

          if (remoteError != null || bitmap == null) {
            resultCallback.onResult(null, remoteError);
          } else {
            // The timestamp is stored only once the file is written, so a failed save is
            // downloaded again by the next check.
            if (saveBitmap((Bitmap) bitmap, filename)) {
              prefs.edit().putLong(timestampKey, modified).apply();
            }
            resultCallback.onResult(new BitmapResult((Bitmap) bitmap), null);
          }
        });
      }
    });
  }

  /**
   * Save bitmap to file by filename.
   * @param bitmap The bitmap.
   * @param filename The filename.
   */
  private boolean saveBitmap(Bitmap bitmap, String filename)
  {
    File dir = TordaTroApplication.getAppContext().getFilesDir();
    File file = new File(dir, filename);

    try (FileOutputStream fos = new FileOutputStream(file)) {
      // The image is stored as a JPEG at quality 90, whatever format it had when downloaded.
      return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
    } catch (FileNotFoundException e) {
      DiagnosticLog.debug("File not found: " + e.getMessage());
    } catch (IOException e) {
      DiagnosticLog.debug("Error accessing file: " + e.getMessage());
    }
    return false;
  }

  /**
   * Clear.
   */
  public void clear()
  {
    // Cancels pending requests of both loaders, so callbacks that are still outstanding may never
    // arrive.
    documentClient.cancelAll();
    globalSettingClient.cancelAll();
  }

  /**
   * Load public transport bitmap.
   * @param resultCallback The callback.
   * @param loadMode The load mode.
   */
  public void loadPublicTransport(ResultCallback<BitmapResult> resultCallback, LoadMode loadMode)
  {
    // Only load from cache.
    if (loadMode == LoadMode.LoadFromCache) {
      // Only the cached file is delivered; if no file exists, the callback is not called at all.
      deliverCachedBitmap(resultCallback, studentPublicTransportKey);
      return;
    }

    // A global setting named by the template key gives the document template id for the image to
    // load.
    String query = buildGlobalSettingQuery("TMPL_PTT");
    globalSettingClient.loadList(query, (settings, error) -> {

      if (error != null) {
        resultCallback.onResult(null, error);
        return;
      }

      if (settings == null || settings.size() == 0) {
        resultCallback.onResult(null, "No GLSE parameter.");
        return;
      }

      String settingValue = ((GlobalSetting) settings.get(0)).Value;

      long documentTemplateId;
      try {
        // A value that is null or not a number ends up in the catch block and is reported through
        // the callback.
        documentTemplateId = Long.valueOf(settingValue);
      } catch (Exception e) {
        resultCallback.onResult(null, "Cannot convert value to int: " + settingValue);
        return;
      }

      loadDocumentBitmap(resultCallback, documentTemplateId, studentPublicTransportKey, loadMode);
    });
  }

  /**
   * Load identity card bitmap.
   * @param resultCallback The callback.
   * @param loadMode The load mode.
   */
  public void loadIdentityCard(ResultCallback<BitmapResult> resultCallback, LoadMode loadMode)
  {
    // Only load from cache.
    if (loadMode == LoadMode.LoadFromCache) {
      // Only the cached file is delivered; if no file exists, the callback is not called at all.
      deliverCachedBitmap(resultCallback, studentCardKey);
      return;
    }

    // Same flow as loadPublicTransport, with a different setting key and cache file.
    String query = buildGlobalSettingQuery("TMPL_IDCRD");
    globalSettingClient.loadList(query, (settings, error) -> {

      if (error != null) {
        resultCallback.onResult(null, error);
        return;
      }

      if (settings == null || settings.size() == 0) {
        resultCallback.onResult(null, "No GLSE parameter");
        return;
      }

      String settingValue = ((GlobalSetting) settings.get(0)).Value;

      long documentTemplateId;

      try {
        documentTemplateId = Long.valueOf(settingValue);
      } catch (Exception e) {
        resultCallback.onResult(null, "Cannot convert value to int: " + settingValue);
        return;
      }

      loadDocumentBitmap(resultCallback, documentTemplateId, studentCardKey, loadMode);
    });
  }

  /**
   * Load QR code bitmap.
   * @param resultCallback The callback.
   * @param loadMode The load mode.
   */
  public void loadQrCode(ResultCallback<BitmapResult> resultCallback, LoadMode loadMode)
  {
    // Only load from cache.
    if (loadMode == LoadMode.LoadFromCache) {
      deliverCachedBitmap(resultCallback, studentQrCodeKey);
      return;
    }

    // Same flow as loadPublicTransport, with a different setting key and cache file.
    String query = buildGlobalSettingQuery("TMPL_IDQR");
    globalSettingClient.loadList(query, (settings, error) -> {

      if (error != null) {
        resultCallback.onResult(null, error);
        return;
      }

      if (settings == null || settings.size() == 0) {
        resultCallback.onResult(null, "No GLSE parameter.");
        return;
      }

      String settingValue = ((GlobalSetting) settings.get(0)).Value;

      long documentTemplateId;

      try {
        documentTemplateId = Long.valueOf(settingValue);
      } catch (Exception e) {
        resultCallback.onResult(null, "Cannot convert value to int: " + settingValue);
        return;
      }

      loadDocumentBitmap(resultCallback, documentTemplateId, studentQrCodeKey, loadMode);
    });
  }
}
