package config;

import java.util.Set;

import app.norlavia.CategoryPaths;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.util.SysUtils;

/**
 * The config built into the app: the base category paths.
 */
public class AppConfigProvider implements ConfigProvider {

    public final App app;

    public AppConfigProvider(App app) {
        this.app = app;
    }

    @Override
    public Set<String> getAllowedPaths() {
        return SysUtils.hashSetOf(CategoryPaths.categoryPaths);
    }

    /**
     * The app builds in no feature flags.
     */
    @Override
    public Boolean getFlag(String name) {
        return null;
    }
}
