/*
 * Builds the app settings screen from an XML resource and wires its items to navigation and
 * account actions. Each field is set up when the object is created, from the App singleton's
 * component. onCreatePreferences attaches the user item and the click handlers, and it picks the
 * notification items to keep based on the OS version. onViewCreated adjusts the list view and then
 * starts a loader that fills the user item. When that loader reports an unauthorized error, logout
 * clears the session. The user item calls back into this fragment for login, logout and profile
 * editing.
 */
package ru.norlavia.android.app.ui.preference;

import app.di.AppComponent;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.loader.content.Loader;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import loader.LoaderCallbacks;

import provider.Future;

import java.util.Objects;

import app.norlavia.ViewUtils;

import app.prefs.User;

import app.auth.AuthSession;

import app.deeplink.DeepLinkRouter;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.model.exception.UnauthorizedException;
import ru.norlavia.android.app.ui.fragment.ConfirmLogoutDialogFragment;
import ru.norlavia.android.app.util.SysUtils;

public class AppPreferenceFragment extends PreferenceFragmentCompat implements UserPreference.UserActionListener {

    public final App app = App.getInstance();
    public final AppComponent component = app.getComponent();
    public final AuthSession authSession = component.getAuthSession();
    public final DeepLinkRouter navigator = component.getDeepLinkRouter();
    @Nullable
    public UserPreference userPreference;

    public final LoaderCallbacks<User> userLoaderCallbacks = new LoaderCallbacks<User>() {

        @Override
        public Loader<Future<User>> onCreateLoader(int id, Bundle args) {
            // The account provider supplies the loader, so this fragment only reacts to its
            // result.
            return component.getAccountProvider().getUserInfoSource();
        }

        @Override
        public void onLoadFinished(Loader<Future<User>> loader, Future<User> result) {
            try {
                // userPreference is only set in onCreatePreferences.
                if (userPreference != null) {
                    userPreference.setUser(result.get());
                }
            } catch (UnauthorizedException e) {
                // An unauthorized result means the stored session is no longer accepted, so the
                // user is logged out instead of being shown stale data.
                logout();
            } catch (Exception e) {
                // on any other error do nothing
            }
        }
    };

    private boolean onOfertaClick(Preference preference) {
        startActivity(navigator.webIntent("https://www.classifieds.example/help/oferta_app"));
        return true;
    }

    private boolean onNotificationsClick(Preference preference) {
        // Opens the system's per-app notification settings for this package. startActivitySafely
        // is used because the target screen may not exist on every device.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, "ru.norlavia.android.app");
        SysUtils.startActivitySafely(getActivity(), intent);
        return true;
    }

    @Override
    public void onLoginClick() {
        startActivity(navigator.searchIntent());
    }

    @Override
    public void onLogoutClick() {
        try {
            // Logout goes through a confirmation dialog, not logout(). show() can throw once the
            // fragment manager has saved its state, and such failures are only logged.
            new ConfirmLogoutDialogFragment().show(getFragmentManager(), null);
        } catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to show dialog", e);
        }
    }

    @Override
    public void onEditProfileClick() {
        startActivity(navigator.webIntent("https://www.classifieds.example/personal/edit"));
    }

    public final void logout() {
        // Acting only while authorized makes repeated calls harmless, since the session is cleared
        // and the toast shown just once.
        if (authSession.isAuthorized()) {
            // getActivity() is only usable while the fragment is attached, so the toast is skipped
            // otherwise but the session is still cleared.
            if (isAdded()) {
                Toast.makeText(getActivity(), R.string.message_forced_logout, Toast.LENGTH_SHORT).show();
            }
            authSession.clear();
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Settings are stored in the "app_pref" file instead of the default shared preferences.
        getPreferenceManager().setSharedPreferencesName("app_pref");
        addPreferencesFromResource(R.xml.app_preference);
        userPreference = (UserPreference) getPreferenceManager().findPreference("user");
        // requireNonNull fails fast if the XML lacks a "user" or "oferta" item, instead of failing
        // later on a null.
        Objects.requireNonNull(userPreference).setListener(this);
        Preference oferta = getPreferenceManager().findPreference("oferta");
        Objects.requireNonNull(oferta).setOnPreferenceClickListener(preference -> onOfertaClick(preference));

        PreferenceGroup preferenceScreen = getPreferenceScreen();
        // On Android 8.0 and newer, the in-app notification items are removed and the system
        // notification settings screen is offered instead. Older versions keep the in-app items
        // and drop the system one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            preferenceScreen.removePreference(preferenceScreen.findPreference("notifications"));
            preferenceScreen.removePreference(preferenceScreen.findPreference("notification_silence"));
            Preference systemNotifications = getPreferenceManager().findPreference("system_notifications_pref");
            Objects.requireNonNull(systemNotifications).setOnPreferenceClickListener(preference -> onNotificationsClick(preference));
        } else {
            preferenceScreen.removePreference(preferenceScreen.findPreference("system_notifications"));
        }
    }

    public static void removeDivider(ListView list) {
        list.setDivider(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View listView = view.findViewById(android.R.id.list);
        // The divider is removed only when the list view really is a ListView, so a different list
        // widget is left untouched.
        SysUtils.acceptIfInstance(ListView.class, listView, AppPreferenceFragment::removeDivider);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewUtils.setNestedScrollingEnabled(listView, true);
        }

        // Started after the view exists, so the user item from onCreatePreferences is normally
        // ready when the result arrives.
        getLoaderManager().initLoader(R.id.loader_current_user, null, userLoaderCallbacks);
    }
}
