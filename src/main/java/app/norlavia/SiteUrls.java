/*
 * Holds the site's URL routing data. Regular expressions recognise path shapes and capture IDs or
 * names, and a map ties personal section paths to section and tab indices. Builders produce
 * absolute site URLs, and ID tables are keyed by section index. The static block fills sectionMap
 * once at class load, and pathForSection reads it in reverse. Extending SiteHosts makes the host
 * arrays reachable through this class as well.
 */
package app.norlavia;

import android.util.SparseIntArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Routing table for the site's URLs.
 */
public abstract class SiteUrls extends SiteHosts
{
    public static final Pattern userPattern = Pattern.compile("^/user/([^/]+)/?");
    public static final Pattern resumePattern = Pattern.compile(
            "^/job_response/prepare-resume/(\\d+)/(\\d+)/?$"
    );
    public static final Pattern editPattern = Pattern.compile("^/bulletin/(\\d+)/edit/?$");
    /**
     * Needs five or more digits: "/12345/" captures 12345, while "/1234" does not match.
     */
    public static final Pattern bulletinIdPattern = Pattern.compile("^/(\\d{5,})/?$");
    /**
     * The optional prefix must end in a non-digit, so the whole number is captured:
     * "/cars/sedan-4521.html" gives 4521, and "/4521.html" matches with no prefix.
     */
    public static final Pattern htmlBulletinPattern = Pattern.compile(
            "^/(?:.*\\D)?(\\d+)\\.html/?$"
    );
    /**
     * Any number of segments may sit between /saved_search/ and the ID:
     * "/saved_search/a/b/77/show" captures 77.
     */
    public static final Pattern savedSearchPattern = Pattern.compile(
        "^/saved_search/(?:.*/)?(\\d+)/show/?$"
    );
    public static final Pattern setCityPattern = Pattern.compile("^/set/city/(\\d+)/?$");
    /**
     * The first group is reluctant and neither group allows slashes or whitespace, so
     * "/set/sort/price/" captures sort and price. "/set/city/5" matches both this and
     * setCityPattern.
     */
    public static final Pattern setParamPattern = Pattern.compile(
             "^/set/([^/\\s]+?)/([^/\\s]+)/?$"
    );
    /** Paths of the personal sections, mapped to the section index and, optionally, the tab index. */
    public static final Map<String, int[]> sectionMap = new HashMap<>();

    static {
        sectionMap.put(
                "/personal",
                new int[] { 2 }
        );
        sectionMap.put("/personal/actual/bulletins", new int[] { 3, 0 });
        sectionMap.put("/personal/draft/bulletins", new int[] { 3, 1 });
        sectionMap.put("/personal/non_active/bulletins", new int[] { 3, 2 });
        sectionMap.put("/personal/sold/bulletins", new int[] { 6 });
        sectionMap.put("/personal/pay", new int[] { 12 });
        sectionMap.put("/personal/searches", new int[] { 13 });
        sectionMap.put("/personal/archived/bulletins", new int[] { 3, 4 });
        sectionMap.put("/personal/all/bulletins", new int[] { 3, 5 });
        sectionMap.put("/personal/job_response", new int[] { 3, 6 });
        sectionMap.put("/help", new int[] { 1 });
        sectionMap.put("/personal/messaging", new int[] { 4, 0 });
        sectionMap.put("/personal/notifications", new int[] { 4, 1 });
        sectionMap.put("/personal/bookmark", new int[] {5, 0});
        sectionMap.put("/personal/buyings", new int[] {5, 1});
        sectionMap.put("/personal/bids", new int [] {5, 3});
        // The keys are copied into an array first, because adding to the map while iterating its
        // keySet would throw ConcurrentModificationException. Each path then gets a trailing-slash
        // twin sharing the same int[] instance, so "/help/" resolves like "/help".
        String[] pathsWithSlash = (String[]) sectionMap.keySet().toArray(new String[0]);
        for (String path: pathsWithSlash) {
            sectionMap.put(path + "/", sectionMap.get(path));
        }
    }

    public static String addingUrl(String categoryFilter)
    {
        return "https://www.classifieds.example/adding?type=" + categoryFilter;
    }

    public static String pathForSection(int[] section)
    {
        // A linear scan comparing array contents. Because HashMap order is unspecified and each
        // value has a slashed twin, {3, 0} may yield the actual-bulletins URL with or without a
        // trailing slash. Returns null when nothing matches, e.g. {7}.
        for (Iterator it = sectionMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            int[] parts = (int[]) entry.getValue();
            if (Arrays.equals(section, parts)) {
                return "https://www.classifieds.example" + entry.getKey();
            }
        }
        return null;
    }

    public static String messagingUrl(String threadId)
    {
        return "https://www.classifieds.example/personal/messaging/view?dialogId=" + threadId;
    }

    public interface SectionPaths
    {
        String[] sectionPaths = {
                "/deals",
                "/dl",
                "/personal",
                "/verify",
                "/adding",
                "/sign",
                "/logout",
                "/help",
                "/bulletin",
        };
    }

    public static abstract class MenuTitleIds
    {
        /**
         * Maps a section index to an int ID. Every index that starts a sectionMap value has an
         * entry in both tables, and get() returns 0 for a missing key such as 8.
         */
        public static final SparseIntArray titleResIds = new SparseIntArray();
        static {
            titleResIds.put(0, 2131820704);
            titleResIds.put(1, 2131820692);
            titleResIds.put(2, 2131820701);
            titleResIds.put(3, 2131820690);
            titleResIds.put(4, 2131820698);
            titleResIds.put(5, 2131820693);
            titleResIds.put(7, 2131820694);
            titleResIds.put(6, 2131820691);
            titleResIds.put(12, 2131820700);
            titleResIds.put(13, 2131820703);
        };
        public static final SparseIntArray descriptionResIds = new SparseIntArray();
        static {
            descriptionResIds.put(0, 2131820839);
            descriptionResIds.put(1, 2131820830);
            descriptionResIds.put(2, 2131820837);
            descriptionResIds.put(3, 2131820831);
            descriptionResIds.put(4, 2131820835);
            descriptionResIds.put(5, 2131820833);
            descriptionResIds.put(7, 2131820834);
            descriptionResIds.put(6, 2131820832);
            descriptionResIds.put(12, 2131820836);
            descriptionResIds.put(13, 2131820838);
        };
    }

    public interface PaypalHosts
    {
        public static final String[] paypalHosts = {
                "paypal.com",
                "paypalobjects.com",
                "amayama.com"
        };

        public static final String[] paypalDomainSuffixes = {
                ".paypal.com",
        };
    }
}
