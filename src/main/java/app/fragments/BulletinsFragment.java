/*
 * Shows the user's own bulletins as tabs of an embedded web search and fills the tab counters from
 * the account provider's status counts. onViewCreated sets up the teaser, when the superclass made
 * one, and starts the counters loader under bulletinsLoaderId. reload and restartLoader refresh
 * that loader through notifyLoaderChanged with the same id. Each load shows the activity's loading
 * state in createLoader and ends in handleResult, which either stores the counters or reports the
 * error.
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

public class BulletinsFragment extends EmbeddedWebSearchFragment {

    /**
     * getTabs returns this array as is, so its order is the tab order. The integer arguments do
     * not follow it (0, 6, 7, 1, 2, 4, 5), and only the first and last items pass the extra true.
     */
    public static final TabItem[] TABS = new TabItem[]{
            new TabItem(0, "actual", "Актуальные", "https://www.classifieds.example/personal/actual/bulletins", true),
            new TabItem(6, "job_response", "Отклики на вакансии", "https://www.classifieds.example/personal/job_response"),
            new TabItem(7, "resume", "Резюме", "https://www.classifieds.example/personal/resume"),
            new TabItem(1, "draft", "Черновики", "https://www.classifieds.example/personal/draft/bulletins"),
            new TabItem(2, "non_active", "Неактивные", "https://www.classifieds.example/personal/non_active/bulletins"),
            new TabItem(4, "archived", "Архив", "https://www.classifieds.example/personal/archived/bulletins"),
            new TabItem(5, "all", "Все", "https://www.classifieds.example/personal/all/bulletins", true)
    };

    /**
     * The tab index is stored under the "selectedTab" key of the arguments bundle.
     */
    public static BulletinsFragment newInstance(int selectedTab) {
        final Bundle args = new Bundle();
        args.putInt("selectedTab", selectedTab);

        final BulletinsFragment f = new BulletinsFragment();
        f.setArguments(args);
        return f;
    }

    public final void restartLoader() {
        notifyLoaderChanged(R.id.bulletinsLoaderId);
    }

    @Override
    public void reload() {
        super.reload();
        restartLoader();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (teaserView != null) {
            teaserView.iconView.setImageResource(R.drawable.bulletin_teaser);
            teaserView.titleView.setText(R.string.bulletinsWelcomeTitle);
            teaserView.messageView.setText(R.string.bulletinsWelcomeMessage);
            teaserView.buttonView.setText(R.string.bulletinsWelcomeButton);
            teaserView.buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(navigator.bulletinTypeIntent());
                }
            });
        }
        // initLoader reuses a loader already registered under this id and creates one only when
        // none exists.
        loaderManager().initLoader(R.id.bulletinsLoaderId, null, loaderCallbacks);
    }

    /**
     * Each lambda forwards to a static helper with this fragment passed in, casting the loader
     * args to Bundle and the result to Future.
     */
    public final LambdaLoaderCallbacks loaderCallbacks = new LambdaLoaderCallbacks(
            (args) -> createLoader(BulletinsFragment.this, (Bundle) args),
            (data) -> handleResult(BulletinsFragment.this, (Future) data)
    );

    @Override
    public TabItem[] getTabs() {
        return TABS;
    }

    @Override
    public boolean search(String query) {
        tracker.trackAction(R.string.statistics_label_bulletins_search);
        return super.search(query);
    }

    private static Loader createLoader(BulletinsFragment fragment, Bundle args) {
        // The activity shows its loading progress each time a new counters load is created.
        ViewUtils.showActivityLoading(fragment.getActivity());
        return fragment.container.getAccountProvider().getStatusCounts();
    }

    private static void handleResult(BulletinsFragment fragment, Future data) {
        try {
            fragment.setCounters((DataResult) data.get());
            ViewUtils.hideActivityLoading(fragment.getActivity());
        } catch (Exception e) {
            // The third argument is true only while no counters are stored, so a failing first
            // load passes true and a failing refresh after a good load passes false.
            ViewUtils.showActivityError(fragment.getActivity(), e, fragment.getCounters() == null, fragment.reloadListener);
        }
    }

}
