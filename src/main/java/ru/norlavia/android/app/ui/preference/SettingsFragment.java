/*
 * Builds the settings screen from a preference resource kept in the app_pref shared preferences
 * file, and links its entries to navigation intents and dialogs. A loader started in onViewCreated
 * fetches the user. Its callbacks push the result into the UserPreference found in
 * onCreatePreferences, and an unauthorized result clears the session.
 */
package ru.norlavia.android.app.ui.preference;

import app.auth.AuthSession;
import app.deeplink.DeepLinkRouter;
import app.di.AppComponent;
import app.prefs.User;
import app.norlavia.ViewUtils;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import app.fragments.ConfirmDialogFragment;

import java.util.Objects;

import loader.LambdaLoaderCallbacks;

import dialogs.DialogFragmentProvider;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.model.exception.UnauthorizedException;
import ru.norlavia.android.app.util.SysUtils;

public class SettingsFragment extends PreferenceFragmentCompat implements UserPreference.UserActionListener {
    public final App app = App.getInstance();
    public final AppComponent appComponent = app.getComponent();
    public final AuthSession authSession = appComponent.getAuthSession();
    public final DeepLinkRouter navigator = appComponent.getDeepLinkRouter();
    /**
     * The first lambda supplies the account provider's user-info source. The second takes the
     * result, whose get() either yields the User or throws. userPreference is checked because it
     * is set only in onCreatePreferences.
     */
    public final LambdaLoaderCallbacks<User> loaderCallbacks = new LambdaLoaderCallbacks<User>(
            bundle -> appComponent.getAccountProvider().getUserInfoSource(),
            result -> {
                try {
                    if (this.userPreference != null) {
                        this.userPreference.setUser(result.get());
                    }
                } catch (UnauthorizedException e) {
                    onUnauthorized();
                } catch (Exception e) {
                    // other loading errors are ignored
                }
            }
    );
    public UserPreference userPreference;

    @Override
    public void onLoginClick() {
        startActivity(navigator.searchIntent());
    }

    @Override
    public void onLogoutClick() {
        try {
            // Showing commits a fragment transaction, which can throw once state has been saved;
            // the failure is only logged.
            new ConfirmDialogFragment().show(getParentFragmentManager(), null);
        } catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to show dialog", e);
        }
    }

    @Override
    public void onEditProfileClick() {
        startActivity(navigator.webIntent("https://www.classifieds.example/personal/edit"));
    }

    public LoaderManager obtainLoaderManager() {
        return LoaderManager.getInstance(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceManager pm = getPreferenceManager();
        // This must come before inflating, so the preferences read and persist their values in
        // this file rather than in the default one.
        pm.setSharedPreferencesName("app_pref");
        setPreferencesFromResource(2132017152, rootKey);

        // requireNonNull fails fast if the resource lacks the user entry, and the cast requires
        // that entry to be declared as a UserPreference.
        userPreference = (UserPreference) Objects.requireNonNull(pm.findPreference("user"));
        userPreference.setListener(this);

        pm.findPreference("oferta").setOnPreferenceClickListener(preference -> {
            startActivity(navigator.webIntent("https://www.classifieds.example/help/oferta_app"));
            return true;
        });

        PreferenceGroup root = getPreferenceScreen();

        // From API 26 the system manages notification channels, so the in-app toggles are removed
        // in favour of a link to the app's system notification settings. Older versions keep the
        // toggles and drop the link.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            root.removePreference(root.findPreference("notifications"));
            root.removePreference(root.findPreference("notification_silence"));

            final Preference pref = pm.findPreference("system_notifications_pref");
            pref.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, "ru.norlavia.android.app");
                SysUtils.startActivitySafely(getActivity(), intent);
                return true;
            });
        } else {
            root.removePreference(root.findPreference("system_notifications"));
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        FragmentManager fm = getParentFragmentManager();

        final String FRAGMENT_TAG = "androidx.preference.PreferenceFragment.DIALOG";
        // This uses the same tag as the base class, so any open preference dialog, custom or
        // built-in, blocks a second one on repeated taps.
        if (fm.findFragmentByTag(FRAGMENT_TAG) == null) {
            if (preference instanceof DialogFragmentProvider) {
                final DialogFragment dialogFragment = (DialogFragment) ((DialogFragmentProvider<?>) preference).get();
                // The target lets PreferenceDialogFragmentCompat find its preference by key
                // through this fragment; without it the dialog cannot resolve the preference.
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(fm, FRAGMENT_TAG);
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View list = view.findViewById(android.R.id.list);
        SysUtils.acceptIfInstance(ListView.class, list, target -> target.setDivider(null));
        ViewUtils.setNestedScrollingEnabled(list, true);

        // After a configuration change the loader with this id is reused and its last result is
        // delivered again.
        obtainLoaderManager().initLoader(R.id.loader_user, null, loaderCallbacks);
    }

    public final void onUnauthorized() {
        // This acts only while the session is still authorized, so repeated failures show the
        // message once. The toast is skipped while the fragment is not added.
        if (authSession.isAuthorized()) {
            if (isAdded()) {
                Toast.makeText(getActivity(), 2131820923, Toast.LENGTH_SHORT).show();
            }
            authSession.clear();
        }
    }
}
