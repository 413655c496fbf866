/*
 * List-based counterpart of BaseFragment with a smaller set of services: the app, its component
 * and the analytics logger. It tags analytics with the class name on create and resume, turns on
 * nested scrolling for the list once the view exists, and clears the item click listener when the
 * view is torn down. Only the single-argument startActivity is wrapped, and it catches just
 * NullPointerException and ActivityNotFoundException, logging them as errors.
 */
package ru.norlavia.android.app.ui.common.fragment;

import app.analytics.AnalyticsLogger;
import app.di.AppComponent;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;

import app.norlavia.ViewUtils;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.util.SysUtils;

public class BaseListFragment extends ListFragment {

    public final App app = App.getInstance();
    public final AppComponent container = app.getComponent();
    public final AnalyticsLogger tracker = container.getAnalyticsLogger();

    public BaseListFragment() {
        // Gives every instance a non-null arguments bundle before it is attached.
        setArguments(new Bundle());
    }

    public LoaderManager loaderManager() {
        return LoaderManager.getInstance(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        tracker.setAttribute("fragment", getClass().getName());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // getListView is only valid while the view exists, so the listener is dropped here, before
        // super tears the view down.
        getListView().setOnItemClickListener(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        tracker.setAttribute("fragment", getClass().getName());
        super.onResume();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super, because ListFragment sets up its list view there; calling getListView
        // earlier would fail.
        ViewUtils.setNestedScrollingEnabled(getListView(), true);
    }

    @Override
    public void startActivity(@NonNull Intent intent) {
        try {
            super.startActivity(intent);
        } catch (NullPointerException | ActivityNotFoundException e) {
            SysUtils.logError(getClass().getSimpleName(), "Unable to start activity", e);
        }
    }

}
