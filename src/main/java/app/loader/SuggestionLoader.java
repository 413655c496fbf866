package app.loader;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

import loader.DataLoader;

import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.util.StringUtils;

/**
 * Loads search completions for a web page's search box from the autocomplete URL the page gives
 * (WebSearchController). Without a URL or a query it loads nothing and gives an empty array.
 */
public class SuggestionLoader extends DataLoader {

    public String url;
    public String query;

    public SuggestionLoader(Activity activity) {
        super(activity, true);
    }

    /**
     * Returns this loader, so the caller can mark its content changed to load again.
     */
    public SuggestionLoader setUrl(String url) {
        this.url = url;
        return this;
    }

    public SuggestionLoader setQuery(String query) {
        this.query = query;
        return this;
    }

    @Override
    public String[] load() throws ModelException {
        String source = url;
        String q = query;
        if (StringUtils.isEmpty(source) || StringUtils.isEmpty(q)) {
            return new String[0];
        }

        // ApiService.fetchList appends the encoded query to a ready URL prefix.
        String prefix = source.endsWith("=") ? source : source + (source.contains("?") ? "&" : "?") + "query=";
        JSONArray items = app.getComponent().getApiService().fetchList(prefix, q);
        String[] result = new String[items.length()];
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            result[i] = item != null ? item.optString("title") : items.optString(i);
        }
        return result;
    }
}
