/*
 * Shows a seller's paid deals as a set of web-page tabs, one per deal status, and keeps a count
 * for each tab. The base pager class takes its tab list from getTabs. Counts come from a loader
 * whose callbacks show and hide the activity loading state. The loader is registered in
 * onViewCreated and refreshed by loadCount, which also runs after each back navigation. Searches
 * are recorded with the tracker before the base class handles them.
 */
package ru.norlavia.android.app.ui.fragment;

import androidx.loader.content.Loader;
import android.os.Bundle;
import android.view.View;

import loader.LoaderCallbacks;

import provider.Future;

import app.norlavia.ViewUtils;

import data.DataResult;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.AbstractCountedWebPagerFragment.TabItem;

public class MyPaymentDealsFragment extends AbstractSearchableCountedWebPagerFragment {

    /**
     * Each tab holds a numeric id, a key that matches the type parameter of its URL, a label and a
     * page URL. The ids are not in array order (0, 1, 6, 5, 7, 8, 2, 3), so an id must not be used
     * as a tab position. getTabs returns this same shared static array, not a copy.
     */
    public static final TabItem[] tabs = new TabItem[]{
            new TabItem(0, "dealCreated", "Неоплаченные", "https://www.classifieds.example/personal/sold/bulletins?type=dealCreated", true),
            new TabItem(1, "dealPaid", "Оплаченные", "https://www.classifieds.example/personal/sold/bulletins?type=dealPaid"),
            new TabItem(6, "dealInProgress", "В процессе", "https://www.classifieds.example/personal/sold/bulletins?type=dealInProgress"),
            new TabItem(5, "dealGoodSent", "Отправленные", "https://www.classifieds.example/personal/sold/bulletins?type=dealGoodSent"),
            new TabItem(7, "dealRefundRequest", "Запрошен возврат", "https://www.classifieds.example/personal/sold/bulletins?type=dealRefundRequest"),
            new TabItem(8, "dealCreatedBySeller", "Выставленные счета", "https://www.classifieds.example/personal/sold/bulletins?type=dealCreatedBySeller"),
            new TabItem(2, "dealFailed", "Непроданные", "https://www.classifieds.example/personal/sold/bulletins?type=dealFailed"),
            new TabItem(3, "all", "Все", "https://www.classifieds.example/personal/sold/bulletins?type=all", true)
    };

    public static MyPaymentDealsFragment newInstance(int selectedTab) {
        MyPaymentDealsFragment fragment = new MyPaymentDealsFragment();
        // getArguments() is used without a null check, so an arguments bundle must already exist
        // once the constructor returns.
        fragment.getArguments().putInt("selectedTab", selectedTab);
        return fragment;
    }

    public final LoaderCallbacks<DataResult> countLoader = new LoaderCallbacks<DataResult>() {

        @Override
        public Loader<Future<DataResult>> onCreateLoader(int id, Bundle args) {
            // The activity loading state is turned on before the request starts. It is turned off
            // again only on the success path of onLoadFinished.
            ViewUtils.showActivityLoading(getActivity());
            return container.getAccountProvider().getDealCounts();
        }

        @Override
        public void onLoadFinished(Loader<Future<DataResult>> loader, Future<DataResult> result) {
            try {
                // result.get() throws if the load failed, which skips setCounters and goes
                // straight to the error path.
                setCounters(result.get());
                ViewUtils.hideActivityLoading(getActivity());
            } catch (Exception e) {
                // The third argument is true only while no counters have ever been set. So an
                // error after an earlier successful load leaves the older counts in place, and the
                // error is shown without hiding the loader first.
                ViewUtils.showActivityError(getActivity(), e, getCounters() == null, teaserClickListener);
            }
        }
    };

    public final void loadCount() {
        // Reuses the loader id registered in onViewCreated, so the counts are refetched through
        // the same callbacks and no second loader is created.
        notifyLoaderChanged(R.id.loader_count_personal_deals);
    }

    @Override
    public void goBack() {
        super.goBack();
        // Runs after the base class has handled the back step, so the counts are fetched for
        // whatever page is shown next.
        loadCount();
    }

    @Override
    public TabItem[] getTabs() {
        return tabs;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // teaserView can be absent, so the teaser setup is skipped entirely when it is null.
        if (teaserView != null) {
            teaserView.iconView.setImageResource(R.drawable.teaser_bulletin);
            teaserView.titleView.setText(R.string.teaser_title_my_deals);
            teaserView.messageView.setText(R.string.teaser_text_my_deals);
            teaserView.buttonView.setText(R.string.teaser_button_my_deals);
            teaserView.buttonView.setOnClickListener(v -> onTeaserButtonClick(v));
        }
        // initLoader reuses a loader that already exists for this id when the view is recreated,
        // so a finished result is delivered again instead of being reloaded.
        getLoaderManager().initLoader(R.id.loader_count_personal_deals, null, countLoader);
    }

    private void onTeaserButtonClick(View v) {
        startActivity(navigator.bulletinTypeIntent());
    }

    @Override
    public boolean search(String query) {
        // The action is tracked before delegating, so every search attempt is counted even when
        // the base class returns false.
        tracker.trackAction(R.string.ga_action_my_deals_search);
        return super.search(query);
    }
}
