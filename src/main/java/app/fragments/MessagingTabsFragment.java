/*
 * Shows messaging and notification tabs and loads their unread counters; each counters result
 * updates the tabs and the app icon badge. A reload refreshes the base content and restarts the
 * counters loader.
 */
package app.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.loader.content.Loader;

import loader.LambdaLoaderCallbacks;

import provider.Future;

import app.norlavia.ViewUtils;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.TabsFragment;
import ru.norlavia.android.app.util.SysUtils;

import data.DataResult;

public class MessagingTabsFragment
    extends TabsFragment
{

    public static final TabItem[] tabs = new TabItem[]{
            new TabItem(0, "unreadDialogs", "Сообщения", "https://www.classifieds.example/personal/messaging", true),
            new TabItem(1, "unreadNotifications", "События", "https://www.classifieds.example/personal/notifications", true),
    };

    /**
     * Static helpers take this fragment explicitly; the loader itself comes from the container's
     * counter source.
     */
    public final LambdaLoaderCallbacks loaderCallbacks = new LambdaLoaderCallbacks(
            args -> createCountersLoader(this, (Bundle) args),
            result -> onCountersLoaded(this, (Future) result)
    );


    @Override
    public TabItem[] getTabs() {
        return tabs;
    }

    @Override
    public boolean isFilterDisabled() {
        return false;
    }

    @Override
    public void reload() {
        super.reload();
        // Counters are refreshed along with the tabs.
        restartLoader();
    }

    @Override
    public void setCounters(DataResult counters) {
        super.setCounters(counters);
        // The app icon badge mirrors counters.getTotal() whenever counters are set through this
        // method, including from onCountersLoaded.
        SysUtils.setBadgeCount(app, counters.getTotal());
    }

    /**
     * Use this factory rather than the constructor so selectedTab is stored in the arguments.
     */
    public static MessagingTabsFragment newInstance(int selectedTab) {
        final MessagingTabsFragment fragment = new MessagingTabsFragment();

        final Bundle bundle = new Bundle();
        bundle.putInt("selectedTab", selectedTab);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The teaser is configured with its button hidden.
        if (teaserView != null) {
            teaserView.iconView.setImageResource(R.drawable.ic_messages);
            teaserView.titleView.setText(R.string.teaser_messaging_title);
            teaserView.messageView.setText(R.string.teaser_messaging_message);
            teaserView.buttonView.setVisibility(View.GONE);
        }

        // initLoader reuses an existing loader after recreation instead of starting a new one.
        getLoaderManager().initLoader(R.id.tabs_counters_loader, null, loaderCallbacks);
    }

    private void restartLoader() {
        // Uses the same id that initLoader registered in onViewCreated.
        notifyLoaderChanged(R.id.tabs_counters_loader);
    }

    public static Loader createCountersLoader(MessagingTabsFragment me, Bundle args) {
        return me.container.getCounterSource().createLoader();
    }

    public static void onCountersLoaded(MessagingTabsFragment me, Future op) {
        try {
            final DataResult counters = (DataResult) op.get();
            me.setCounters(counters);
            ViewUtils.hideActivityLoading(me.getActivity());
        } catch (Exception e) {
            // The third argument is true only while no counters have been set yet; reloadListener
            // is the retry action.
            ViewUtils.showActivityError(me.getActivity(), e, (me.getCounters() == null), me.reloadListener);
        }
    }
}
