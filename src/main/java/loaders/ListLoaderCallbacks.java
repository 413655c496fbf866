package loaders;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import provider.Future;

/**
 * Loader callbacks for loaders that deliver a Future: subclasses create the loader and get the
 * delivered Future in onDataLoaded, and onDataReset when the loader is reset.
 */
public abstract class ListLoaderCallbacks implements LoaderManager.LoaderCallbacks<Future> {

    @Override
    public void onLoadFinished(@NonNull Loader<Future> loader, Future data) {
        onDataLoaded(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Future> loader) {
        onDataReset();
    }

    public void onDataLoaded(Future data) {
    }

    public void onDataReset() {
    }
}
