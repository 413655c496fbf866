package boot;

import api.ApiService;

import org.json.JSONObject;

import ru.norlavia.android.app.model.exception.ModelException;

/**
 * Fetches the app config from the API on each call.
 */
public class RemoteBootConfigSource implements BootConfigSource {

    public final ApiService api;

    public RemoteBootConfigSource(ApiService api) {
        this.api = api;
    }

    @Override
    public JSONObject getConfig() throws ModelException {
        return api.fetchAppConfig();
    }
}
