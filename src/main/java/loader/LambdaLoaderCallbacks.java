package loader;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.function.Consumer;
import java.util.function.Function;

import provider.Future;

/**
 * Loader callbacks made of two lambdas: one creates the loader from the init arguments, the other
 * receives each delivered result. A reset delivers nothing. The loader is taken as a raw Loader,
 * since the app's loaders (DataLoader and its kin) are handed out raw.
 */
public class LambdaLoaderCallbacks<T> implements LoaderManager.LoaderCallbacks<Future<T>> {

    public final Function<Bundle, Loader> create;
    public final Consumer<Future<T>> done;

    public LambdaLoaderCallbacks(Function<Bundle, Loader> create, Consumer<Future<T>> done) {
        this.create = create;
        this.done = done;
    }

    @NonNull
    @Override
    public Loader<Future<T>> onCreateLoader(int id, @Nullable Bundle args) {
        return create.apply(args);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Future<T>> loader, Future<T> data) {
        done.accept(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Future<T>> loader) {
    }
}
