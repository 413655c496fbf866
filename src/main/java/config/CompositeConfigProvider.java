package config;

import java.util.Set;

/**
 * Asks each provider in the given order and takes the first answer that is not null.
 */
public class CompositeConfigProvider implements ConfigProvider {

    public final ConfigProvider[] providers;

    public CompositeConfigProvider(ConfigProvider[] providers) {
        this.providers = providers;
    }

    @Override
    public Set<String> getAllowedPaths() {
        for (ConfigProvider provider : providers) {
            Set<String> paths = provider.getAllowedPaths();
            if (paths != null) {
                return paths;
            }
        }
        return null;
    }

    @Override
    public Boolean getFlag(String name) {
        for (ConfigProvider provider : providers) {
            Boolean flag = provider.getFlag(name);
            if (flag != null) {
                return flag;
            }
        }
        return null;
    }
}
