/*
 * Shows sold-bulletin deal tabs as embedded web pages filtered by deal type, with search through
 * the find parameter and deal counters loaded from the account provider. Creating the counters
 * loader shows activity loading; a result hides it on success, or shows an error with the reload
 * listener on failure.
 */
package app.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.loader.content.Loader;

import loader.LambdaLoaderCallbacks;

import provider.Future;

import app.norlavia.ViewUtils;

import ru.norlavia.android.app.R;

import data.DataResult;

public class SoldBulletinsFragment
    extends EmbeddedWebSearchFragment
{

    /**
     * Tab ids are not in display order: the list runs 0, 1, 6, 5, 7, 8, 2, 3. Each URL differs
     * only in its type parameter, which matches the tab's key.
     */
    public static final TabItem[] tabs = new TabItem[]{
            new TabItem(0, "dealCreated", "Неоплаченные", "https://www.classifieds.example/personal/sold/bulletins?type=dealCreated", true),
            new TabItem(1, "dealPaid", "Оплаченные", "https://www.classifieds.example/personal/sold/bulletins?type=dealPaid"),
            new TabItem(6, "dealInProgress", "В процессе", "https://www.classifieds.example/personal/sold/bulletins?type=dealInProgress"),
            new TabItem(5, "dealGoodSent", "Отправленные", "https://www.classifieds.example/personal/sold/bulletins?type=dealGoodSent"),
            new TabItem(7, "dealRefundRequest", "Запрошен возврат", "https://www.classifieds.example/personal/sold/bulletins?type=dealRefundRequest"),
            new TabItem(8, "dealCreatedBySeller", "Выставленные счета", "https://www.classifieds.example/personal/sold/bulletins?type=dealCreatedBySeller"),
            new TabItem(2, "dealFailed", "Непроданные", "https://www.classifieds.example/personal/sold/bulletins?type=dealFailed"),
            new TabItem(3, "all", "Все", "https://www.classifieds.example/personal/sold/bulletins?type=all", true),
    };

    /**
     * Same loader pattern as the messaging tabs, keyed by the deals_tabs_view id.
     */
    public final LambdaLoaderCallbacks loaderCallbacks = new LambdaLoaderCallbacks(
            args -> createLoader(this, (Bundle) args),
            result -> onCountersLoaded(this, (Future) result)
    );

    @Override
    public void reload() {
        super.reload();
        // Counters reload together with the tab content.
        restartLoader();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (teaserView != null) {
            teaserView.iconView.setImageResource(R.drawable.ic_sold_bulletins);
            teaserView.titleView.setText(R.string.teaser_sold_title);
            teaserView.messageView.setText(R.string.teaser_sold_message);
            teaserView.buttonView.setText(R.string.teaser_sold_button);
            // The teaser button opens bulletinTypeIntent.
            teaserView.buttonView.setOnClickListener(v -> startActivity(navigator.bulletinTypeIntent()));
        }

        // initLoader keeps an existing loader across recreation, so showActivityLoading in
        // createLoader runs only when a loader is actually created.
        getLoaderManager().initLoader(R.id.deals_tabs_view, null, loaderCallbacks);
    }

    @Override
    public boolean search(String query) {
        // The search is tracked even when no tab fragment is current and super returns false.
        tracker.trackAction(R.string.stat_action_sold_search);
        return super.search(query);
    }

    @Override
    public TabItem[] getTabs() {
        return tabs;
    }

    public static Loader createLoader(SoldBulletinsFragment me, Bundle args) {
        // The activity shows its loading progress every time a loader is created, before any result is
        // delivered.
        ViewUtils.showActivityLoading(me.getActivity());
        // The account provider supplies the loader directly.
        return me.container.getAccountProvider().getDealCounts();
    }

    public static void onCountersLoaded(SoldBulletinsFragment me, Future op) {
        try {
            final DataResult counters = (DataResult) op.get();

            // Unlike the messaging tabs, no badge update follows here.
            me.setCounters(counters);
            ViewUtils.hideActivityLoading(me.getActivity());
        } catch (Exception e) {
            // With no counters set yet the error flag is true; retry goes through reloadListener.
            ViewUtils.showActivityError(me.getActivity(), e, (me.getCounters() == null), me.reloadListener);
        }
    }

    public static SoldBulletinsFragment newInstance(int selectedTab) {
        final SoldBulletinsFragment fragment = new SoldBulletinsFragment();
        final Bundle bundle = fragment.getArguments();
        bundle.putInt("selectedTab", selectedTab);
        return fragment;
    }

    private void restartLoader() {
        // Uses the same id that initLoader registered in onViewCreated.
        notifyLoaderChanged(R.id.deals_tabs_view);
    }
}
