/*
 * Lists geo regions for choosing a location: a tree loader fills the adapter with the children of
 * the requested node, and at the root level a second loader adds recently used cities from search
 * history. Taps are reported, together with the loaded node, to the activity when it implements
 * GeoSelectListener.
 */
package app.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.loader.content.Loader;

import java.util.List;

import loaders.GeoHistoryLoader;
import loader.LambdaLoaderCallbacks;
import loaders.ListLoaderCallbacks;

import provider.Future;

import app.norlavia.ViewUtils;
import app.prefs.AppPrefs;
import app.prefs.SearchHistory;

import app.adapters.GeoHistoryAdapter;

import geo.City;
import geo.City.GeoType;
import geo.GeoNode;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.BaseListFragment;
import ru.norlavia.android.app.util.SysUtils;

public class GeoHistoryFragment
        extends BaseListFragment
{
    public boolean enabled;
    public int geoId;
    public GeoType geoType;
    public GeoNode selectedGeo;
    public GeoHistoryAdapter adapter;
    /**
     * Resolved from the inherited container during construction, before onCreate runs.
     */
    public final AppPrefs appPrefs = container.getAppPrefs();
    public final SearchHistory searchHistory = container.getSearchHistoryFactory().getCurrent();

    /**
     * Static helpers receive this fragment explicitly; the casts adapt the untyped lambda
     * arguments.
     */
    public final LambdaLoaderCallbacks geoHistoryCallbacks = new LambdaLoaderCallbacks(
            args -> GeoHistoryFragment.createGeoHistoryLoader(this, (Bundle) args),
            result -> GeoHistoryFragment.onGeoHistoryLoaded(this, (Future) result)
    );

    public final ListLoaderCallbacks loaderCallbacks = new GeoTreeLoaderCallbacks(this);

    public GeoHistoryFragment() {
    }

    /**
     * The bundle is attached before it is filled; the puts still apply because the fragment holds
     * that same Bundle object.
     */
    public GeoHistoryFragment(int geoId, GeoType geoType, boolean enabled) {
        final Bundle arguments = new Bundle();
        setArguments(arguments);
        arguments.putInt("ru.norlavia.android.app.extra.GEO_ID", geoId);
        arguments.putSerializable("ru.norlavia.android.app.extra.GEO_TYPE", geoType);
        arguments.putBoolean("ru.norlavia.android.app.extra.ENABLED", enabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();
        geoId = arguments.getInt("ru.norlavia.android.app.extra.GEO_ID");
        geoType = (City.GeoType) arguments.getSerializable("ru.norlavia.android.app.extra.GEO_TYPE");
        enabled = arguments.getBoolean("ru.norlavia.android.app.extra.ENABLED");

        // Seeds an empty geo history with the saved selection when that selection is a city and
        // its id is not -1, so the history list starts with at least that entry.
        if (appPrefs.getSelectedGeo() != -1
                && appPrefs.getSelectedGeoType() == City.GeoType.CITY
                && searchHistory.isGeoHistoryEmpty()) {
            searchHistory.addGeoHistory(appPrefs.getSelectedGeo());
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The listener receives the tapped adapter item and selectedGeo, which stays null until
        // the tree loader has delivered.
        SysUtils.acceptIfInstance(GeoSelectListener.class, getActivity(), listener -> {
            ((GeoSelectListener) listener).onGeoSelected(adapter.getItem(position), selectedGeo);
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtils.styleListView(getListView());

        adapter = new GeoHistoryAdapter(view.getContext());
        setListAdapter(adapter);

        // The tree loader runs for every geo type, with its callbacks in GeoTreeLoaderCallbacks.
        getLoaderManager().initLoader(R.id.geo_loader, null, loaderCallbacks);

        // History is fetched only at the root level, where recent cities are shown next to the
        // tree.
        if (geoType == City.GeoType.ROOT) {
            // fetch geo history
            getLoaderManager().initLoader(R.id.geo_history_loader, null, geoHistoryCallbacks);
        }
    }

    public static void onGeoHistoryLoaded(GeoHistoryFragment me, Future op) {
        try {
            // Any failure, including a failed load or a cast error, is logged and leaves the
            // adapter's history unchanged.
            me.adapter.setHistory((List) op.get());
        } catch (Exception e) {
            SysUtils.logError(GeoHistoryFragment.class.getSimpleName(),
                    "Unable to set geo history", e);
        }
    }

    public static Loader createGeoHistoryLoader(GeoHistoryFragment me, Bundle args) {
        // Loads city nodes for the ids stored in search history.
        return new GeoHistoryLoader(me.app, GeoType.CITY, me.searchHistory.getGeoHistory());
    }

    /**
     * Gives GeoTreeLoaderCallbacks access to the app field.
     */
    public static App getApp(GeoHistoryFragment me) {
        return me.app;
    }

    public interface GeoSelectListener {
        void onGeoSelected(GeoNode<City> geoNode, GeoNode<City> selectedGeo);
    }
}
