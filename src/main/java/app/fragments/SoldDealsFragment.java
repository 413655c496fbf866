/*
 * Shows sold deals as tabs of an embedded web search, with counters from the account provider's
 * deal counts loaded under soldLoaderId. onViewCreated sets up the teaser and starts the loader,
 * and reload and restartLoader refresh it. createLoader shows the activity's loading state, and
 * handleResult stores the counters or reports the error. Searches record a statistics action
 * before the superclass runs them.
 */
package app.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.loader.content.Loader;

import app.norlavia.ViewUtils;

import loader.LambdaLoaderCallbacks;

import data.DataResult;

import provider.Future;

import ru.norlavia.android.app.R;

public class SoldDealsFragment extends EmbeddedWebSearchFragment {

    /**
     * The URLs differ only in the type query parameter. The array order is the tab order, and the
     * integer arguments run 0, 1, 4, 6, 5, 2, 3.
     */
    public static final TabItem[] TABS = new TabItem[]{
            new TabItem(0, "created", "Новые", "https://www.classifieds.example/personal/sold/bulletins?type=dealCreated", true),
            new TabItem(1, "paid", "Оплаченные", "https://www.classifieds.example/personal/sold/bulletins?type=dealPaid"),
            new TabItem(4, "not_sent", "Неотправленные", "https://www.classifieds.example/personal/sold/bulletins?type=dealGoodNotSent"),
            new TabItem(6, "progress", "В процессе", "https://www.classifieds.example/personal/sold/bulletins?type=dealInProgress"),
            new TabItem(5, "sent", "Отправленные", "https://www.classifieds.example/personal/sold/bulletins?type=dealGoodSent"),
            new TabItem(2, "failed", "Несостоявшиеся", "https://www.classifieds.example/personal/sold/bulletins?type=dealFailed"),
            new TabItem(3, "all", "Все", "https://www.classifieds.example/personal/sold/bulletins?type=all", true)
    };

    /**
     * Reuses any bundle the new fragment already holds and attaches a fresh one otherwise. putInt
     * after setArguments still lands in the fragment's arguments because the fragment keeps that
     * same Bundle object.
     */
    public static SoldDealsFragment newInstance(int selectedTab) {
        final SoldDealsFragment f = new SoldDealsFragment();
        Bundle args = f.getArguments();
        if (args == null) {
            args = new Bundle();
            f.setArguments(args);
        }
        args.putInt("selectedTab", selectedTab);
        return f;
    }

    private void restartLoader() {
        // Uses soldLoaderId, the id onViewCreated registered, so the running counters load is the
        // one refreshed.
        notifyLoaderChanged(R.id.soldLoaderId);
    }

    @Override
    public void reload() {
        super.reload();
        restartLoader();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The teaser exists only if the superclass created it. Its button opens the same
        // bulletinTypeIntent as the bulletins screen.
        if (teaserView != null) {
            teaserView.iconView.setImageResource(R.drawable.bulletin_teaser);
            teaserView.titleView.setText(R.string.soldDealsWelcomeTitle);
            teaserView.messageView.setText(R.string.soldDealsWelcomeMessage);
            teaserView.buttonView.setText(R.string.soldDealsWelcomeButton);
            teaserView.buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(navigator.bulletinTypeIntent());
                }
            });
        }
        loaderManager().initLoader(R.id.soldLoaderId, null, loaderCallbacks);
    }

    public final LambdaLoaderCallbacks loaderCallbacks = new LambdaLoaderCallbacks(
            (args) -> createLoader(SoldDealsFragment.this, (Bundle) args),
            (data) -> handleResult(SoldDealsFragment.this, (Future) data)
    );

    @Override
    public TabItem[] getTabs() {
        return TABS;
    }

    @Override
    public boolean search(String query) {
        // The statistics action is recorded for every query before super.search runs, whatever it
        // returns.
        tracker.trackAction(R.string.statistics_label_sold_search);
        return super.search(query);
    }

    private static Loader createLoader(SoldDealsFragment fragment, Bundle args) {
        // The loading state is shown before the loader exists, and handleResult hides it on
        // success or replaces it with an error.
        ViewUtils.showActivityLoading(fragment.getActivity());
        return fragment.container.getAccountProvider().getDealCounts();
    }

    private static void handleResult(SoldDealsFragment fragment, Future data) {
        try {
            fragment.setCounters((DataResult) data.get());
            ViewUtils.hideActivityLoading(fragment.getActivity());
        } catch (Exception e) {
            // Passes true as the third argument only when getCounters() is still null, so a failed
            // refresh after a good load passes false.
            ViewUtils.showActivityError(fragment.getActivity(), e, fragment.getCounters() == null, fragment.reloadListener);
        }
    }

}
