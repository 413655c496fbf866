package boot;

import org.json.JSONObject;

import ru.norlavia.android.app.model.exception.ModelException;

/**
 * Source of the app config as the site serves it.
 */
public interface BootConfigSource {

    JSONObject getConfig() throws ModelException;
}
