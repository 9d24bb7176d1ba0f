/*
 * Loader whose prefix is the dsfUrlList string resource for both versions, so V3 image paths and
 * V4 list paths share one base URL.
 */
package app.tordatro.core;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.R;

public class ListDataLoader extends BaseDataLoader {

    public ListDataLoader(Class entityClass) {
        super(entityClass);
    }

    @Override
    protected String getUrlPrefix(UrlVersion version) {
        return TordaTroApplication.getAppContext().getString(R.string.dsfUrlList);
    }
}
