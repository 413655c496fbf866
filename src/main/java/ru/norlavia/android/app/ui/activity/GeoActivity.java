/*
 * Lets the user pick a city, region or country and returns the choice to the caller as GEO_ID and
 * GEO_TYPE extras with RESULT_OK. A GeoHistoryFragment, started at the geo passed in the intent,
 * reports picks to onGeoSelected, which either pushes a deeper fragment or finishes. The search
 * view restarts loader 7 on each keystroke and on submit, and loaderCallbacks puts the results
 * into the suggestions adapter. A tapped suggestion or a single submitted hit finishes as a CITY
 * through finishWithGeo, which also records city history, while Up cancels.
 */
package ru.norlavia.android.app.ui.activity;

import app.prefs.SearchHistoryFactory;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import app.fragments.GeoHistoryFragment;

import loader.GeoLoader;
import loader.LambdaLoaderCallbacks;

import geo.City;
import geo.GeoNode;

import app.norlavia.ViewUtils;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.activity.BaseActivity;
import ru.norlavia.android.app.util.SysUtils;

/**
 * Выбор города/региона/страны.
 */

public class GeoActivity extends BaseActivity implements GeoHistoryFragment.GeoSelectListener {

    /**
     * Source of the current search history, where finishWithGeo records chosen cities.
     */
    public final SearchHistoryFactory historyStore = appComponent.getSearchHistoryFactory();

    /**
     * Created in onCreate and shared by the search view's suggestion list and the loader
     * callbacks, which swap in each new cursor.
     */
    public CursorAdapter adapter;

    /**
     * The extras are read back by getGeoId, getGeoType and isEnabled. enabled is stored under
     * the ENABLED key.
     */
    public static Intent newIntent(Context context, int geoId, City.GeoType geoType, boolean enabled) {
        return new Intent(context, GeoActivity.class)
            .putExtra("ru.norlavia.android.app.extra.GEO_ID", geoId)
            .putExtra("ru.norlavia.android.app.extra.GEO_TYPE", geoType)
            .putExtra("ru.norlavia.android.app.extra.ENABLED", enabled);
    }

    @Override
    public void onGeoSelected(GeoNode<City> previous, GeoNode<City> selected) {
        // A pick with either node null is ignored and the screen stays open.
        if (null != previous && null != selected) {
            // Example: with enabled true, previous id 5 and selected id 5, the screen finishes
            // with 5; if selected is 7 a fragment for 5 is pushed instead; with enabled false
            // every non-root previous is pushed, and a root previous always finishes.
            if (!previous.isRoot() && (previous.value.id != selected.value.id || !isEnabled())) {
                replaceFragment(
                    R.id.geo_fragment,
                    new GeoHistoryFragment(previous.value.id, previous.value.type, isEnabled()),
                    true
                );
            } else {
                finishWithGeo(previous.value.id, previous.value.type);
            }
        }
    }

    public final int getGeoId() {
        return getIntent().getIntExtra("ru.norlavia.android.app.extra.GEO_ID", 0);
    }

    public final City.GeoType getGeoType() {
        return (City.GeoType) getIntent().getSerializableExtra("ru.norlavia.android.app.extra.GEO_TYPE");
    }

    public final boolean isEnabled() {
        return getIntent().getBooleanExtra("ru.norlavia.android.app.extra.ENABLED", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpNavigationIntent(BaseActivity.backIntent);
        selectDrawerItem(8);
        // Columns 1 and 2 of GeoLoader.COLUMNS fill the short and full suggestion texts; the
        // cursor starts null until the first load.
        adapter = new SimpleCursorAdapter(
            this,
            R.layout.item_suggestion,
            null,
            new String[]{ GeoLoader.COLUMNS[1], GeoLoader.COLUMNS[2] },
            new int[]{ R.id.suggestionText, R.id.suggestionTextFull },
            0
        );
        // Added only when absent, because after recreation the fragment manager restores the
        // existing fragment and a second add would duplicate it.
        if (getFragmentById(R.id.geo_fragment) == null) {
            addFragment(R.id.geo_fragment, new GeoHistoryFragment(getGeoId(), getGeoType(), isEnabled()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_geo, menu);
        final MenuItem item = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) item.getActionView();
        if (searchView != null) {
            // A failure to attach searchable info is only logged at debug level; the suggestions
            // adapter and listeners below are still set up.
            try {
                final SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
                if (searchManager != null) {
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                }
            } catch (RuntimeException e) {
                SysUtils.logDebug(this, "Unable to set searchable", e);
            }
            searchView.setSuggestionsAdapter(adapter);
            searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
            searchView.setOnSuggestionListener(
                new SearchView.OnSuggestionListener() {
                    @Override
                    public boolean onSuggestionSelect(int position) {
                        // Highlighting a suggestion chooses nothing.
                        return false;
                    }

                    @Override
                    public boolean onSuggestionClick(int position) {
                        // The adapter's row id is taken as the geo id, and every suggestion is
                        // returned as a CITY.
                        finishWithGeo((int)adapter.getItemId(position), City.GeoType.CITY);
                        return true;
                    }
                }
            );
            searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String query) {
                        // Both listeners use loader id 7, so each new query replaces the running
                        // load; typing passes false and submitting passes true, which
                        // loaderCallbacks reads as result.submitted.
                        getLoaders().restartLoader(7, GeoLoader.query(query, false), loaderCallbacks);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        getLoaders().restartLoader(7, GeoLoader.query(query, true), loaderCallbacks);
                        ViewUtils.hideKeyboard(searchView);
                        return true;
                    }
                }
            );
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up returns RESULT_CANCELED with no data, so a caller checking for RESULT_OK, as
            // DirViewActivity does, ignores it.
            setResult(RESULT_CANCELED);
            finish();
            return false;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics.trackActivityScreen(2131820828, this);
    }

    public void finishWithGeo(int id, City.GeoType type) {
        // Only cities go into the geo history; regions and countries are returned without being
        // recorded.
        if (type == City.GeoType.CITY) {
            historyStore.getCurrent().addGeoHistory(id);
        }
        Intent data = new Intent();
        data.putExtra("ru.norlavia.android.app.extra.GEO_ID", id);
        data.putExtra("ru.norlavia.android.app.extra.GEO_TYPE", type);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Errors from future.get show the same no-results toast as an empty submitted search.
     */
    public final LambdaLoaderCallbacks<GeoLoader.Result> loaderCallbacks = new LambdaLoaderCallbacks<>(args -> new GeoLoader(app, args), future -> {
        try {
            GeoLoader.Result result = future.get();
            adapter.swapCursor(result.cursor);
            if (result.submitted) {
                // Only a submitted search acts on the count: exactly one hit finishes at once as a
                // CITY, zero shows a toast, and several leave the list for the user.
                if (adapter.getCount() == 1) {
                    finishWithGeo((int)adapter.getItemId(0), City.GeoType.CITY);
                }
                if (adapter.getCount() == 0) {
                    showToast(R.string.geo_noresults);
                }
            }
        } catch (final Exception e) {
            showToast(R.string.geo_noresults);
        }
    });

}
