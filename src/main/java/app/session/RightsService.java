/*
 * Checks access rights through a lazily created singleton that holds two requesters.
 * checkPermission builds a HasPermission query from the non-empty arguments and passes a single
 * HasPermissionResult, or an error, to the callback. checkGlobalSetting first loads the named
 * GlobalSetting in the web area, then feeds its Value into checkPermission as the right name, so
 * the same callback receives the final outcome.
 */
package app.session;

import de.dorsatro.tordatro.models.GlobalSetting;
import de.dorsatro.tordatro.models.HasPermissionResult;

import java.text.MessageFormat;

import app.tordatro.core.ListDataLoader;
import app.tordatro.core.PermissionResultRequester;
import app.tordatro.core.ResultCallback;

/**
 * Check access rights
 */

public class RightsService {
    private static RightsService instance;
    private final PermissionResultRequester permissionRequester;
    private final ListDataLoader settingRequester;

    public static RightsService getInstance(){
        if (instance == null){
            instance = new RightsService();
        }
        return instance;
    }

    private RightsService() {
        this.permissionRequester = new PermissionResultRequester(HasPermissionResult.class);
        this.settingRequester = new ListDataLoader(GlobalSetting.class);
    }

    public void checkPermission(String rightName, String entitySourceName, String entityName, ResultCallback callback){

        // An argument adds a quoted parameter only when it is non-null and non-empty; rightName
        // "Edit" alone gives HasPermission?$format=json&rightName='Edit'.
        String url = "HasPermission?$format=json" +
                ((rightName != null && rightName.length() != 0) ? "&rightName='" + rightName +"'" : "") +
                ((entitySourceName != null && entitySourceName.length() != 0) ? "&entitySourceName='" + entitySourceName +"'" : "") +
                ((entityName != null && entityName.length() != 0) ? "&entityName='" + entityName +"'" : "");

        permissionRequester.loadList(url, (result, errorCode) -> {

            String errorString = null;
            // A request error is logged and the error code is passed on unchanged, with a null
            // result.
            if(errorCode != null){
                errorString = "Error retrieving hasPermission(rightName=" + rightName + ", entitySourceName="+entitySourceName+", entityName="+entityName+"). Error: " + errorCode;
                DiagnosticLog.errorWithDetail("RightsServiceRequester", errorString);
                callback.onResult(null, errorCode);
                return;
            }
            // Exactly one result is required; zero or several are reported as an error string
            // instead of an error code, with a null result.
            if (result.size() != 1) {
                errorString = "Invalid number of results ("+result.size()+") for hasPermission(rightName=" + rightName + ", entitySourceName="+entitySourceName+", entityName="+entityName+").";
                DiagnosticLog.errorWithDetail("RightsServiceRequester", errorString);
                callback.onResult(null, errorString);
                return;
            }
            callback.onResult((HasPermissionResult) result.get(0), null);
        });
    }

    public void checkGlobalSetting(String settingsName, ResultCallback callback){

        String GLSE_AREA = "web";
        // MessageFormat turns doubled single quotes into one literal quote, so for name X the
        // query reads GlobalSettings?$filter=GlobalSettingsArea eq 'web' and Name eq 'X'.
        String query = MessageFormat.format(
                "GlobalSettings?$filter=GlobalSettingsArea eq ''{0}'' and Name eq ''{1}''",
                GLSE_AREA, settingsName);

        settingRequester.loadList(query, (result, errorCode) -> {

            String errorString = null;
            if(errorCode != null){
                errorString = "Error retrieving GLSE Parameter " + settingsName + ". Error. " + errorCode;
                DiagnosticLog.errorWithDetail("RightsServiceRequester", errorString);
                callback.onResult(null, errorCode);
                return;
            }

            // Only the first row is used when several match; a null or empty result leads to the
            // no-entry branch.
            GlobalSetting right = result == null || result.size() == 0 ? null : (GlobalSetting) result.get(0);
            if (right == null) {
                errorString = "Error retrieving GLSE Parameter " + settingsName + ". No entry found.";
                DiagnosticLog.errorWithDetail("RightsServiceRequester", errorString);
                // The callback gets a fixed message while the log holds the detailed one.
                callback.onResult(null, "No GLSE parameter");

                return;
            }

            // The setting's Value becomes the right name, and the caller's callback is handed on,
            // so it receives the permission outcome rather than the setting.
            this.checkPermission(right.Value, null, null, callback);
        });
    }
}
