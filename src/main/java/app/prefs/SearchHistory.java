/*
 * Keeps per-user search state in a SharedPreferences file: the last search URL and title, the last
 * URL, and two most-recent-first histories. Queries are stored as one "~"-joined string capped at
 * 10 entries, and geo ids as one comma-joined string capped at 5. Adding an entry moves an
 * existing duplicate to the front instead of storing it twice.
 */
package app.prefs;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

import ru.norlavia.android.app.util.SysUtils;
import ru.norlavia.android.app.util.StringUtils;

public class SearchHistory {

    private final SharedPreferences prefs;

    public SearchHistory(SharedPreferences prefs) {
        this.prefs = prefs;
    }
    
    public String getLastSearchUrl() {
        // Returns null when no search has been saved.
        return prefs.getString("last_search_url", null);
    }

    public String getLastSearchTitle() {
        return prefs.getString("last_search_title", null);
    }

    public SearchHistory setLastSearch(String url, String title) {
        prefs
                .edit()
                .putString("last_search_url", url)
                .putString("last_search_title", title)
                .apply();

        return this;
    }

    public SearchHistory setLastUrl(String url) {
        // A null url removes the key instead of storing null.
        if(url != null) {
            prefs.edit().putString("last_url", url).apply();
        } else {
            prefs.edit().remove("last_url").apply();
        }
        return this;
    }

    public void addQueryHistory(String query) {
        // Empty queries are rejected up front, so none are stored.
        if (StringUtils.isEmpty(query)) {
            throw new IllegalArgumentException("Empty query");
        }

        String history = prefs.getString("query_history", "");
        List<String> entries;
        if (StringUtils.isEmpty(history)) {
            entries = new LinkedList<>();
        } else {
            // Copied into a LinkedList because entries are removed and inserted below.
            entries = new LinkedList<>(SysUtils.unmodifiableListOf(history.split("~")));
        }
        int idx = entries.indexOf(query);
        if (idx >= 0) {
            entries.remove(idx);
        }
        entries.add(0, query);
        if (entries.size() > 10) {
            // subList keeps only the 10 newest entries, so the oldest drops out once the count
            // goes past 10.
            entries = entries.subList(0, 10);
        }

        prefs.edit().putString("query_history", TextUtils.join("~", entries)).apply();
    }

    public void addGeoHistory(int geoId) {
        String history = prefs.getString("geo_history", "");
        List<String> entries;
        if (StringUtils.isEmpty(history)) {
            entries = new LinkedList<>();
        } else {
            // Same move-to-front logic as the query history, but split on commas.
            entries = new LinkedList<>(SysUtils.unmodifiableListOf(history.split(",")));
        }
        String geo = String.valueOf(geoId);
        int idx = entries.indexOf(geo);
        if (idx >= 0) {
            entries.remove(idx);
        }
        entries.add(0, geo);
        // Capped at 5; adding a sixth distinct id drops the oldest one.
        if (entries.size() > 5) {
            entries = entries.subList(0, 5);
        }

        prefs.edit().putString("geo_history", TextUtils.join(",", entries)).apply();
    }

    public String[] getQueryHistory() {
        String history = prefs.getString("query_history", "");
        // The empty check matters because "".split returns one empty element, not an empty array.
        return StringUtils.isEmpty(history) ? new String[0] : history.split("~");
    }

    public int[] getGeoHistory() {
        String history = prefs.getString("geo_history", "");
        int[] result;
        if(StringUtils.isEmpty(history)) {
            result = new int[0];
        } else {
            String[] split = history.split(",");
            result = new int[split.length];
            for(int i = 0; i < split.length; i++) {
                // Every stored entry must parse as an int; a non-numeric entry makes parseInt
                // throw NumberFormatException.
                result[i] = Integer.parseInt(split[i]);
            }
        }
        return result;
    }

    public boolean isGeoHistoryEmpty() {
        // Checks only the raw string, without parsing the entries.
        return StringUtils.isEmpty(prefs.getString("geo_history", ""));
    }
}
