package loaders;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model.SuggestionItem;

import loader.DataLoader;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.util.StringUtils;

/**
 * Loads the site's search suggestions for the text typed in the home search box. An empty query
 * loads nothing and gives an empty list. Relative URLs in the answer are resolved against the site.
 */
public class SearchLoader extends DataLoader {

    public static final String SITE_URL = "https://www.classifieds.example/";

    public String query;

    public SearchLoader(App app, String query) {
        super(app, true);
        this.query = query;
    }

    /**
     * Returns this loader, so the caller can mark its content changed to load the new query.
     */
    public SearchLoader setQuery(String query) {
        this.query = query;
        return this;
    }

    @Override
    public List<SuggestionItem> load() throws ModelException {
        String q = query;
        if (StringUtils.isEmpty(q)) {
            return Collections.emptyList();
        }

        JSONArray items = app.getComponent().getApiService().fetchSearchSuggest(q);
        List<SuggestionItem> result = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || StringUtils.isEmpty(item.optString("url"))) {
                continue;
            }
            String url = resolve(item.optString("url"));
            result.add(new SuggestionItem(item.optString("title"), item.optString("subtitle"), url));
        }
        return result;
    }

    public static String resolve(String url) {
        Uri uri = Uri.parse(url);
        if (uri.isAbsolute()) {
            return url;
        }
        return SITE_URL + (url.startsWith("/") ? url.substring(1) : url);
    }
}
