package favorites;

import data.DataResult;

import ru.norlavia.android.app.model.exception.ModelException;

/**
 * The signed-in user's favourites counters: bookmarks, searches, buyings and bids.
 */
public interface FavoritesRepository {

    DataResult getCounts() throws ModelException;
}
