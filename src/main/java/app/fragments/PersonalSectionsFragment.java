/*
 * Shows the personal sections as plain tabs, with counters loaded from the account provider's
 * section counts under personalLoaderId. onViewCreated sets up the teaser and starts the loader,
 * and reload refreshes it after the superclass reload. createLoader shows the activity's loading
 * state, and handleResult stores the counters or reports the error.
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
import ru.norlavia.android.app.ui.common.fragment.TabsFragment;

public class PersonalSectionsFragment extends TabsFragment {

    /**
     * getTabs returns this array, so its order is the tab order. Every item passes the flag
     * explicitly, true except for the bids tab, and the integer arguments run 0, 3, 1, 2.
     */
    public static final TabItem[] TABS = new TabItem[]{
            new TabItem(0, "bookmarks", "Избранное", "https://www.classifieds.example/personal/bookmark", true),
            new TabItem(3, "bids", "Ставки", "https://www.classifieds.example/personal/bids", false),
            new TabItem(1, "buyings", "Покупки", "https://www.classifieds.example/personal/buyings", true),
            new TabItem(2, "searches", "Подписки", "https://www.classifieds.example/personal/searches", true),
    };

    public static PersonalSectionsFragment newInstance(int selectedTab) {
        final Bundle args = new Bundle();
        args.putInt("selectedTab", selectedTab);

        final PersonalSectionsFragment f = new PersonalSectionsFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Private, so outside callers refresh through reload, which runs the superclass reload first.
     */
    private void restartLoader() {
        notifyLoaderChanged(R.id.personalLoaderId);
    }

    @Override
    public void reload() {
        super.reload();
        restartLoader();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Unlike the other screens, the teaser button opens homeIntent.
        if (teaserView != null) {
            teaserView.iconView.setImageResource(R.drawable.personal_teaser);
            teaserView.titleView.setText(R.string.personalSectionsWelcomeTitle);
            teaserView.messageView.setText(R.string.personalSectionsWelcomeMessage);
            teaserView.buttonView.setText(R.string.personalSectionsWelcomeButton);
            teaserView.buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(navigator.homeIntent());
                }
            });
        }
        // The null args reach createLoader, which ignores them, and an existing loader under this
        // id is reused instead of created.
        loaderManager().initLoader(R.id.personalLoaderId, null, loaderCallbacks);
    }

    public final LambdaLoaderCallbacks loaderCallbacks = new LambdaLoaderCallbacks(
            (args) -> createLoader(PersonalSectionsFragment.this, (Bundle) args),
            (data) -> handleResult(PersonalSectionsFragment.this, (Future) data)
    );

    @Override
    public TabItem[] getTabs() {
        return TABS;
    }

    /**
     * Loading is shown before the loader is returned, and handleResult hides it on success or
     * replaces it with an error.
     */
    private static Loader createLoader(PersonalSectionsFragment fragment, Bundle args) {
        ViewUtils.showActivityLoading(fragment.getActivity());
        return fragment.container.getAccountProvider().getSectionCounts();
    }

    private static void handleResult(PersonalSectionsFragment fragment, Future data) {
        try {
            fragment.setCounters((DataResult) data.get());
            ViewUtils.hideActivityLoading(fragment.getActivity());
        } catch (Exception e) {
            // When nothing was stored yet, for example because the very first load failed,
            // getCounters() is null and the third argument is true.
            ViewUtils.showActivityError(fragment.getActivity(), e, fragment.getCounters() == null, fragment.reloadListener);
        }
    }

}
