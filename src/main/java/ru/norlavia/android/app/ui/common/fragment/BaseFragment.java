/*
 * Base class that gives fragments the app's shared services and guards common calls. The service
 * fields are read from the app component while the fragment is being constructed. Each fragment's
 * class name is written to the analytics logger on create and on resume, so the attribute follows
 * whichever fragment came to the front last. Toasts and loader calls do nothing while the fragment
 * is not added. Activity launches log any runtime failure at debug level instead of throwing.
 */
package ru.norlavia.android.app.ui.common.fragment;

import app.analytics.AnalyticsLogger;
import app.deeplink.DeepLinkRouter;
import app.di.AppComponent;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.util.SysUtils;

public abstract class BaseFragment extends Fragment {

    /**
     * Field initializers run in the constructor, including when the framework recreates the
     * fragment, so the App instance and its component must already exist at that point.
     */
    public final App app = App.getInstance();
    public final AppComponent container = app.getComponent();
    public final LocalBroadcastManager broadcastManager = container.getBroadcastManager();
    public final DeepLinkRouter navigator = container.getDeepLinkRouter();
    public final AnalyticsLogger tracker = container.getAnalyticsLogger();

    public BaseFragment() {
        // Every subclass starts with a non-null arguments bundle, so code such as
        // TabsFragment.getSelectedTab can read getArguments() without a null check; setArguments
        // must run before the fragment is attached, and the constructor runs before that.
        setArguments(new Bundle());
    }

    public LoaderManager loaderManager() {
        return LoaderManager.getInstance(this);
    }

    public void showToast(int message) {
        // When the fragment is not added, getActivity can be null, so the toast is silently
        // skipped.
        if (isAdded()) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public void notifyLoaderChanged(int id) {
        if (isAdded()) {
            // The loader with this id must already exist; getLoader returns null for an unknown
            // id, and this line calls it directly.
            loaderManager().getLoader(id).onContentChanged();
        }
    }

    public Loader initOrRestartLoader(int id, Bundle args, LoaderManager.LoaderCallbacks callback) {
        if (isAdded()) {
            LoaderManager loaderManager = loaderManager();
            Loader loader = loaderManager.getLoader(id);
            // Calls initLoader when no loader exists or the existing one has been reset, and
            // restartLoader otherwise, which discards the old data and loads again with the new
            // args; returns null when the fragment is not added.
            return (loader == null || loader.isReset())
               ? loaderManager.initLoader(id, args, callback)
               : loaderManager.restartLoader(id, args, callback);
        }
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super so the attribute is in place for any events raised during creation.
        tracker.setAttribute("fragment", getClass().getName());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        tracker.setAttribute("fragment", getClass().getName());
        super.onResume();
    }

    @Override
    public void startActivity(@NonNull Intent intent) {
        // A failed launch, such as ActivityNotFoundException, which is a RuntimeException, is only
        // logged, so the caller gets no signal that nothing opened; the three other launch
        // overloads below follow the same pattern.
        try {
            super.startActivity(intent);
        } catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to start activity", e);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to start activity", e);
        }
    }

    @Override
    public void startActivity(@NonNull Intent intent, @Nullable Bundle options) {
        try {
            super.startActivity(intent, options);
        } catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to start activity", e);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        try {
            super.startActivityForResult(intent, requestCode, options);
        } catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to start activity", e);
        }
    }

}
