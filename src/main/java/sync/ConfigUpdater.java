package sync;

import api.ApiService;

import config.StoredConfigProvider;

import org.json.JSONObject;

import ru.norlavia.android.app.model.exception.ModelException;

/**
 * Fetches the app config from the API and keeps it in the stored config provider together with the
 * time of the fetch. A failed fetch throws and leaves the stored config as it was.
 */
public class ConfigUpdater {

    public final ApiService apiService;
    public final StoredConfigProvider configStore;

    public ConfigUpdater(ApiService apiService, StoredConfigProvider configStore) {
        this.apiService = apiService;
        this.configStore = configStore;
    }

    public void update() throws ModelException {
        final JSONObject config = apiService.fetchAppConfig();
        configStore.store(config, System.currentTimeMillis());
    }
}
