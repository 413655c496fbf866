package favorites;

import api.ApiService;

import app.account.AccountRepository;

import data.DataResult;

import org.json.JSONException;

import ru.norlavia.android.app.model.exception.FatalException;
import ru.norlavia.android.app.model.exception.ModelException;

/**
 * Reads the favourites counters from the API on each call.
 */
public class RemoteFavoritesRepository implements FavoritesRepository {

    public final ApiService api;

    public RemoteFavoritesRepository(ApiService api) {
        this.api = api;
    }

    @Override
    public DataResult getCounts() throws ModelException {
        try {
            return AccountRepository.parseCounts(api.fetchFavoritesCount(), AccountRepository.sectionKeys);
        } catch (JSONException e) {
            throw new FatalException("Unable to parse counts", e);
        }
    }
}
