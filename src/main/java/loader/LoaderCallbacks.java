package loader;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import provider.Future;

/**
 * Loader callbacks for loaders that deliver a Future; subclasses create the loader and take its
 * result, a reset needs nothing.
 */
public abstract class LoaderCallbacks<T> implements LoaderManager.LoaderCallbacks<Future<T>> {

    @Override
    public void onLoaderReset(@NonNull Loader<Future<T>> loader) {
    }
}
