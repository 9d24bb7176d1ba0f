/*
 * A BaseDataLoader whose URL prefix is the prefix_success_v8 string resource, whatever UrlVersion
 * is requested.
 */
package app.tordatro.core;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.R;

public class PermissionResultRequester extends BaseDataLoader {

    public  PermissionResultRequester(Class<?> clazz) {
        super(clazz);
    }

    @Override
    protected String getUrlPrefix(UrlVersion version) {
        return TordaTroApplication.getAppContext().getString(R.string.prefix_success_v8);
    }
}
