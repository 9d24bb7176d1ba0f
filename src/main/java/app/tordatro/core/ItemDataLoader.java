/*
 * Supplies BaseDataLoader with URL prefixes read from the application's string resources, chosen
 * by UrlVersion.
 */
package app.tordatro.core;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.R;

public class ItemDataLoader extends BaseDataLoader {

    public  ItemDataLoader(Class<?> clazz) {
        super(clazz);
    }

    @Override
    protected String getUrlPrefix(UrlVersion version) {
        switch (version) {
            case V3:
                return TordaTroApplication.getAppContext().getString(R.string.prefix_error_v3);
            // Every version other than V3 gets the v8 prefix resource.
            default:
                return TordaTroApplication.getAppContext().getString(R.string.prefix_error_v8);
        }
    }
}
