package navigation;

/**
 * A page the user asked to open from the search box: its URL and, when it came from a typed
 * query, that query (MainActivity.handleNavigation records it in the query history).
 */
public class NavigationRequest {

    public final String url;
    public final String query;

    public NavigationRequest(String url, String query) {
        this.url = url;
        this.query = query;
    }
}
