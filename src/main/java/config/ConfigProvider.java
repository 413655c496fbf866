package config;

import java.util.Set;

/**
 * App settings that the site's config can change.
 */
public interface ConfigProvider {

    /**
     * Path prefixes the app opens in its own screens; null when this provider has none.
     */
    Set<String> getAllowedPaths();

    /**
     * The feature flag under that name; null when this provider has no value for it.
     */
    Boolean getFlag(String name);
}
