/*
 * Defines three operations on a URL: a reachability check, a prefetch into a cache, and a plain
 * load.
 */
package app.prefetch;

public interface PageLoader {

  boolean isReachable(String url);

  void prefetch(String url,
                String refererUrl,
                String userAgent,
                String cookie,
                boolean isPrimaryCache);

  void load(String url, String refererUrl, String userAgent, String cookie);
}
