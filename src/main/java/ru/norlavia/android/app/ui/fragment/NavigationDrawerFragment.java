/*
 * Runs the side navigation drawer: the fragment owns the drawer wiring, and its MenuHolder binds
 * the menu views and turns clicks into started activities, selected positions or analytics
 * actions. Three loaders feed it the user, the counter and the current city, and each result is
 * dropped once the view is gone. The host activity supplies the DrawerLayout through setUpDrawer
 * or setUpDrawerWithToggle; until then the open, close, lock and unlock methods do nothing. The
 * selected position is kept in the fragment arguments. Position and city choices reach the
 * activity only if it implements DrawerSelectionListener.
 */
package ru.norlavia.android.app.ui.fragment;

import app.auth.AuthSession;

import app.prefs.AppPrefs;

import app.prefs.User;

import app.analytics.AnalyticsLogger;

import app.deeplink.DeepLinkRouter;

import app.fragments.ConfirmDialogFragment;

import geo.City;

import data.DataResult;

import geo.GeoNode;

import provider.Future;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import holder.BaseViewHolder;

import loader.LambdaLoaderCallbacks;

import ru.norlavia.android.app.model.exception.NotFoundException;
import ru.norlavia.android.app.model.exception.UnauthorizedException;
import ru.norlavia.android.app.ui.activity.GeoActivity;
import ru.norlavia.android.app.ui.common.activity.BaseActivity;
import ru.norlavia.android.app.ui.common.fragment.BaseFragment;
import ru.norlavia.android.app.ui.widget.UserWidgetProvider;
import ru.norlavia.android.app.util.MainHandler;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;

public class NavigationDrawerFragment extends BaseFragment {

  public static final String TAG = "NavigationDrawerFragment";

  /**
   * These collaborators come from the inherited container while the fragment instance is
   * constructed, so the container must already be usable at that point.
   */
  public final AuthSession authSession = container.getAuthSession();
  public final AppPrefs appPrefs = container.getAppPrefs();
  public final AnalyticsLogger analytics = container.getAnalyticsLogger();
  public final SharedPreferences preferences = container.getSettingsPreferences();
  public final DeepLinkRouter deepLinkRouter = container.getDeepLinkRouter();

  public MenuHolder menuHolder;

  public DrawerLayout drawerLayout;
  public ActionBarDrawerToggle toggle;
  public View drawerView;

  /**
   * Used only for the delayed drawer close in applyPositions; onPause clears it so a pending close
   * cannot run on a paused fragment.
   */
  public final Handler handler = new MainHandler();

  /**
   * Filled by the instance initializer below, which runs before onResume registers authReceiver
   * with it.
   */
  public final IntentFilter intentFilter = new IntentFilter();

  {
    intentFilter.addAction("ru.norlavia.android.app.broadcast.AUTH_LOGGED_IN");
    intentFilter.addAction("ru.norlavia.android.app.broadcast.AUTH_LOGGED_OUT");
  }

  /**
   * Registered in onResume and unregistered in onPause, so auth changes made while the fragment is
   * paused are not seen by this receiver. Both login and logout only ask the activity to rebuild
   * its options menu, and a broadcast without an action is ignored.
   */
  public final BroadcastReceiver authReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction() != null) {
        switch (intent.getAction()) {
          case "ru.norlavia.android.app.broadcast.AUTH_LOGGED_OUT":
          case "ru.norlavia.android.app.broadcast.AUTH_LOGGED_IN":
            invalidateMenu();
            break;
        }
      }
    }
  };

  /**
   * Reacts only to the wide-layout key, and only while the view exists. menuHolder is null before
   * onCreateView and after onDestroyView.
   */
  public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
    (sharedPreferences, key) -> {
      if ("layout_wide_disabled".equals(key) && menuHolder != null) {
        menuHolder.updateLayoutToggle();
      }
    };

  /**
   * result.get() rethrows a load failure. An UnauthorizedException shows the guest state and may
   * end the session, while any other error just shows the guest state.
   */
  public final LambdaLoaderCallbacks<User> userLoader =
    new LambdaLoaderCallbacks<>(
      args -> container
        .getAccountProvider()
        .getUserInfoSource(),
      result -> {
        try {
          User user = result.get();
          showUser(user);
        } catch (UnauthorizedException e) {
          showUser(null);
          handleUnauthorized();
        } catch (Exception e) {
          showUser(null);
        }
      }
    );

  /**
   * Any failure shows a count of 0, which hides the counter text and also resets the app badge
   * through updateCounter.
   */
  public final LambdaLoaderCallbacks<DataResult> counterLoader =
    new LambdaLoaderCallbacks<>(
      args -> container
        .getCounterSource()
        .createLoader(),
      result -> {
        try {
          DataResult counter = result.get();
          showCounter(counter.getTotal());
        } catch (UnauthorizedException e) {
          showCounter(0);
          handleUnauthorized();
        } catch (Exception e) {
          showCounter(0);
        }
      }
    );

  /**
   * A missing geo (NotFoundException) shows the default title and clears the stored selection to
   * id -1. A null result or any other error only shows the default title.
   */
  public final LambdaLoaderCallbacks<GeoNode<City>> cityLoader =
    new LambdaLoaderCallbacks<>(
      args -> appPrefs
        .createGeoLoader(),
      result -> {
        try {
          GeoNode<City> lookup = result.get();
          showCityTitle(lookup != null ? lookup.value : null);
        } catch (NotFoundException e) {
          showCityTitle(null);
          // Keeps a deleted geo from failing on every later load, because the stored selection no
          // longer points at it.
          appPrefs.setSelectedGeo(-1, City.GeoType.CITY);
        } catch (Exception e) {
          showCityTitle(null);
        }
      }
    );

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Needed so that onOptionsItemSelected is called, which lets the toggle react to the home
    // button.
    setHasOptionsMenu(true);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 2 is the request code used when starting GeoActivity
    if (2 == requestCode && Activity.RESULT_OK == resultCode) {
      // A missing id reads as 0, which is still accepted below. A missing type fails the check
      // instead.
      int selectedGeoId = data.getIntExtra("ru.norlavia.android.app.extra.GEO_ID", 0);
      City.GeoType selectedGeoType = (City.GeoType) data.getSerializableExtra("ru.norlavia.android.app.extra.GEO_TYPE");

      // Example: id 5 with type CITY is stored and reported to the listener. Id -1, or a result
      // with no type extra, is logged and only shows a toast.
      if (selectedGeoType != null && selectedGeoId >= 0) {
        appPrefs.setSelectedGeo(selectedGeoId, selectedGeoType);
        SysUtils.acceptIfInstance(DrawerSelectionListener.class, getActivity(), listener -> {
          listener.onGeoSelected(selectedGeoId, selectedGeoType);
        });
      } else {
        SysUtils.logError(TAG, "Got bad selected geo " + selectedGeoType + " " + selectedGeoId, null);
        showToast(2131820729);
      }
    }

    // Called for every request, so results meant for other requests still reach the base class.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The toggle exists only after setUpDrawerWithToggle, and it must be told about configuration
    // changes to redraw its indicator.
    if (toggle != null) {
      toggle.onConfigurationChanged(newConfig);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(2131427380, container, false);

    menuHolder = new MenuHolder(view);

    // Reads the position saved in the arguments, -1 if none was saved. applyPosition writes it
    // back and marks the matching item, and -1 marks none.
    int position = getPosition();
    applyPosition(position);

    preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

    return view;
  }

  @Override
  public void onDestroyView() {
    // Pairs with the registration in onCreateView. Clearing menuHolder turns later loader results
    // and preference changes into no-ops.
    preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    menuHolder = null;
    super.onDestroyView();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      analytics.trackAction(2131820775);
    }
    // Parsed as (toggle handled it) || super, so the toggle gets the item first and the base class
    // only sees it when the toggle is missing or declines it.
    return toggle != null && toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    broadcastManager.unregisterReceiver(authReceiver);
    // Passing null removes every pending callback, including a delayed closeDrawer posted by
    // applyPositions.
    handler.removeCallbacksAndMessages(null);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    broadcastManager.registerReceiver(authReceiver, intentFilter);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // initLoader reuses loaders that already exist under these ids, so when the view is recreated
    // the last results are delivered again instead of reloading. onCreateView has run by now, so
    // menuHolder is set when the results arrive.
    LoaderManager loaderManager = getLoaderManager();

    loaderManager.initLoader(2131231029, null, cityLoader);
    loaderManager.initLoader(2131231027, null, userLoader);
    loaderManager.initLoader(2131231025, null, counterLoader);
  }

  public void closeDrawer() {
    if (drawerLayout != null && drawerView != null) {
      drawerLayout.closeDrawer(drawerView);
    }
  }

  public void closeDrawerAnimated(boolean animate) {
    if (drawerLayout != null && drawerView != null) {
      drawerLayout.closeDrawer(drawerView, animate);
    }
  }

  /**
   * Gives null when the host is not an AppCompatActivity, and callers must check for it.
   */
  public final ActionBar findActionBar() {
    return SysUtils.applyIfInstance(AppCompatActivity.class, getActivity(), (AppCompatActivity activity) -> {
      return activity.getSupportActionBar();
    }, null);
  }

  public final int getPosition() {
    // Requires the fragment to have been created with an arguments bundle, since getArguments() is
    // used directly.
    return getArguments().getInt("ru.norlavia.android.app.extra.POSITION", -1);
  }

  public boolean isDrawerOpen() {
    // Reports false until a drawer has been set up.
    return drawerLayout != null && drawerView != null && drawerLayout.isDrawerOpen(drawerView);
  }

  public boolean isDrawerLocked() {
    // Checks the lock mode for the START edge of the layout rather than drawerView, so it needs
    // only drawerLayout. LOCKED_OPEN also counts as locked.
    return drawerLayout != null && drawerLayout.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_UNLOCKED;
  }

  public void lockDrawer() {
    if (drawerLayout != null && drawerView != null) {
      // Holds the drawer closed and hides the toggle's drawer indicator. unlockDrawer undoes both.
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerView);

      if (toggle != null) {
        toggle.setDrawerIndicatorEnabled(false);
      }
    }
  }

  /**
   * Saving first keeps the arguments correct even when no view exists yet to show the selection.
   */
  public void applyPosition(int position) {
    savePosition(position);

    if (menuHolder != null) {
      menuHolder.updateSelection(position);
    }
  }

  public void openDrawer() {
    if (drawerLayout != null && drawerView != null) {
      drawerLayout.openDrawer(drawerView);
    }
  }

  /**
   * positions must hold at least one value, because only the first is shown as selected. The whole
   * array still goes to the listener. Example: a tap on the messages item maps to 4, so
   * messagesItem is selected, the drawer closes 400 ms later and the listener receives [4].
   */
  public final void applyPositions(int... positions) {
    applyPosition(positions[0]);

    // The delay lets the selection state show before the drawer slides shut. onPause cancels it.
    handler.postDelayed(this::closeDrawer, 400);

    SysUtils.acceptIfInstance(DrawerSelectionListener.class, getActivity(), (DrawerSelectionListener listener) -> {
      listener.onPositionsSelected(positions);
    });
  }

  public void setTitleText(String title) {
    if (menuHolder != null) {
      // The title is written into the city text view of the drawer header.
      menuHolder.cityText.setText(title);
    }
  }

  public final void showCityTitle(City selected) {
    // A null city or one with an empty name falls back to the default title string.
    if (selected == null || StringUtils.isEmpty(selected.name)) {
      setTitleText(getString(2131820653));
    } else {
      setTitleText(selected.name);
    }
  }

  public final void showCounter(int value) {
    if (menuHolder != null) {
      menuHolder.updateCounter(value);
    }
  }

  public final void savePosition(int position) {
    // Writing into the arguments bundle lets the position survive fragment recreation, because the
    // framework keeps the arguments.
    getArguments().putInt("ru.norlavia.android.app.extra.POSITION", position);
  }

  /**
   * The variant without a toggle: the drawer listener only logs open and close events.
   * setDrawerListener replaces any earlier listener, so only the last setup call made takes
   * effect.
   */
  public void setUpDrawer(int drawerViewId, DrawerLayout drawerLayout) {
    this.drawerView = getActivity().findViewById(drawerViewId);
    this.drawerLayout = drawerLayout;
    // The shadow is applied to the START edge, which is the same edge isDrawerLocked checks.
    this.drawerLayout.setDrawerShadow(2131165341, GravityCompat.START);

    this.drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
      @Override
      public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        analytics.trackAction(2131820753);
      }

      @Override
      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        analytics.trackAction(2131820774);
      }
    });
  }

  public void setUpDrawerWithToggle(int drawerViewId, DrawerLayout drawerLayout) {
    this.drawerView = getActivity().findViewById(drawerViewId);
    this.drawerLayout = drawerLayout;

    this.drawerLayout.setDrawerShadow(2131165341, GravityCompat.START);

    ActionBar actionBar = findActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }

    // The toggle becomes the drawer listener below, so its overrides take over the open and close
    // analytics that setUpDrawer logs through a plain listener.
    toggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, 2131821003, 2131821002) {
      public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        analytics.trackAction(2131820753);
      }

      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        analytics.trackAction(2131820774);
      }
    };
    // Passing null returns the toggle to its default up indicator.
    toggle.setHomeAsUpIndicator(null);

    // Posted so syncState runs after the layout pass, once the DrawerLayout knows whether the
    // drawer is open, and the indicator then matches that state.
    this.drawerLayout.post(() -> toggle.syncState());

    this.drawerLayout.setDrawerListener(toggle);
  }

  public final void showUser(User user) {
    if (menuHolder != null) {
      menuHolder.updateUser(user);
    }
  }

  public void unlockDrawer() {
    if (drawerLayout != null && drawerView != null) {
      this.drawerLayout.setDrawerLockMode(
        DrawerLayout.LOCK_MODE_UNLOCKED,
        drawerView
      );

      if (toggle != null) {
        toggle.setDrawerIndicatorEnabled(true);
      }
    }
  }

  private void handleUnauthorized() {
    // Acts only while a session is still marked authorized, so a failure for a guest gives neither
    // the toast nor clear().
    if (authSession.isAuthorized()) {
      showToast(2131820923);
      authSession.clear();
    }
  }

  private void invalidateMenu() {
    // getActivity() is null once the fragment is detached, and a broadcast arriving then is
    // ignored.
    FragmentActivity activity = getActivity();

    if (activity != null) {
      activity.invalidateOptionsMenu();
    }
  }

  /**
   * Implemented by the host activity if it wants drawer choices. SysUtils.acceptIfInstance skips
   * the call for other activities.
   */
  public interface DrawerSelectionListener {

    void onGeoSelected(int geoId, City.GeoType type);

    void onPositionsSelected(int[] positions);
  }

  /**
   * Created anew in each onCreateView and dropped in onDestroyView, so it always refers to the
   * current view tree. It is also the click listener for every menu item.
   */
  public class MenuHolder extends BaseViewHolder implements View.OnClickListener {

    // view id -> drawer position
    public final SparseIntArray idToPosition = new SparseIntArray();

    // view id -> analytics action
    public final SparseIntArray idToMenuAction;

    public final View homeItem;
    public final View myBulletinsItem;
    public final View soldItem;
    public final View messagesItem;
    public final View personalItem;
    public final View savedSearchesItem;
    public final View paymentsItem;
    public final View favoritesItem;
    public final View favoritesGuestItem;
    public final View helpItem;
    public final View offerItem;
    public final View logoutItem;
    public final View questionItem;
    public final View settingsItem;
    public final View addBulletinItem;
    public final View cityItem;
    public final View wideLayoutItem;

    public final TextView cityText;
    public final TextView userNameText;
    public final TextView counterText;
    public final TextView subtitleText;
    public final TextView statusText;

    {
      // Instance initializers run before the constructor body, so both maps are filled before any
      // listener is attached.
      idToPosition.put(2131230931, 0);
      idToPosition.put(2131230914, 3);
      idToPosition.put(2131230915, 6);
      idToPosition.put(2131230927, 4);
      idToPosition.put(2131230923, 2);
      idToPosition.put(2131230917, 5);
      idToPosition.put(2131230918, 7);
      idToPosition.put(2131230916, 1);
      idToPosition.put(2131230912, 12);
      idToPosition.put(2131230932, 13);
    }

    {
      this.idToMenuAction = new SparseIntArray();

      this.idToMenuAction.put(2131230923, 2131820750);
      this.idToMenuAction.put(2131230912, 2131820749);
      this.idToMenuAction.put(2131230914, 2131820745);
      this.idToMenuAction.put(2131230927, 2131820748);
      this.idToMenuAction.put(2131230932, 2131820751);
      this.idToMenuAction.put(2131230931, 2131820752);

      this.idToMenuAction.put(2131230917, 2131820747);
      this.idToMenuAction.put(2131230918, 2131820747);

      this.idToMenuAction.put(2131230915, 2131820746);
      this.idToMenuAction.put(2131230911, 2131820742);
      this.idToMenuAction.put(2131230921, 2131820743);
      this.idToMenuAction.put(2131230926, 2131820744);
    }

    public MenuHolder(View view) {
      super(view);

      addBulletinItem = findView(2131230911);
      questionItem = findView(2131230919);
      settingsItem = findView(2131230930);
      homeItem = findView(2131230931);
      myBulletinsItem = findView(2131230914);
      soldItem = findView(2131230915);
      messagesItem = findView(2131230927);
      personalItem = findView(2131230923);
      favoritesItem = findView(2131230917);
      favoritesGuestItem = findView(2131230918);
      helpItem = findView(2131230916);
      offerItem = findView(2131230929);
      cityItem = findView(2131230921);
      paymentsItem = findView(2131230912);
      savedSearchesItem = findView(2131230932);
      wideLayoutItem = findView(2131230934);
      logoutItem = findView(2131230926);

      cityText = (TextView) findView(2131230922);
      userNameText = (TextView) findView(2131230925);
      counterText = (TextView) findView(2131230928);
      subtitleText = (TextView) findView(2131230913);
      statusText = (TextView) findView(2131230924);

      TextView versionText = (TextView) findView(2131230933);
      // The format string receives the hard-coded version text as its argument.
      versionText.setText(NavigationDrawerFragment.this.getString(2131821096, "1.39.1"));

      View[] views = new View[]{
        addBulletinItem,
        questionItem,
        settingsItem,

        homeItem, myBulletinsItem, soldItem, messagesItem, personalItem,
        favoritesItem, favoritesGuestItem, helpItem,
        offerItem, cityItem, paymentsItem,

        savedSearchesItem, wideLayoutItem,

        logoutItem,
      };

      // Every view in the array gets this holder as its click listener. Each findView result must
      // therefore be non-null, or setOnClickListener throws during construction.
      for (View item : views) {
        item.setOnClickListener(this);
      }

      // Sets the initial wide-layout and auth state before any loader result arrives.
      updateLayoutToggle();
      updateAuthViews();
    }

    /**
     * Each listed item is selected exactly when position equals its number, so one call also
     * clears the previous selection. Positions 8 to 11 are never produced by idToPosition and can
     * arrive only through applyPosition.
     */
    public void updateSelection(int position) {
      homeItem.setSelected(position == 0);
      myBulletinsItem.setSelected(position == 3);
      soldItem.setSelected(position == 6);
      messagesItem.setSelected(position == 4);
      personalItem.setSelected(position == 2);
      paymentsItem.setSelected(position == 12);
      savedSearchesItem.setSelected(position == 13);
      favoritesItem.setSelected(position == 5);
      favoritesGuestItem.setSelected(position == 7);
      helpItem.setSelected(position == 1);
      settingsItem.setSelected(position == 11);
      cityItem.setSelected(position == 8);
      addBulletinItem.setSelected(position == 9);
      questionItem.setSelected(position == 10);
    }

    public void updateAuthViews() {
      // The signed-in state shows logout and the real favorites item. The guest state also hides
      // the status and subtitle lines and shows the guest favorites item in place of the real one.
      if (authSession.isAuthorized()) {
        userNameText.setText(2131820701);
        logoutItem.setVisibility(View.VISIBLE);
        favoritesItem.setVisibility(View.VISIBLE);
        favoritesGuestItem.setVisibility(View.GONE);
      } else {
        userNameText.setText(2131820697);
        logoutItem.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        subtitleText.setVisibility(View.GONE);
        favoritesItem.setVisibility(View.GONE);
        favoritesGuestItem.setVisibility(View.VISIBLE);
      }
    }

    public void updateCounter(int count) {
      // Example: a count of 3 for a guest hides the counter text, yet the badge below still
      // receives 3. The badge is set from the raw count in every case.
      if (count > 0 && authSession.isAuthorized()) {
        counterText.setText(String.valueOf(count));
        counterText.setVisibility(View.VISIBLE);
      } else {
        counterText.setVisibility(View.GONE);
      }

      SysUtils.setBadgeCount(NavigationDrawerFragment.this.app, count);
    }

    public void updateUser(User user) {
      // Resets the views to the plain auth state first, and the data below then overrides the name
      // and subtitle.
      updateAuthViews();

      if (user != null) {
        userNameText.setText(user.login);
        statusText.setVisibility(View.GONE);
        // A count of 0 hides the subtitle. Any other value, negative included, is put into an HTML
        // format string and shown.
        if (user.messageCount == 0) {
          subtitleText.setVisibility(View.GONE);
        } else {
          subtitleText.setText(Html.fromHtml(NavigationDrawerFragment.this.getString(2131820870, user.messageCount)));
          subtitleText.setVisibility(View.VISIBLE);
        }
      } else {
        // Without user data, the name shows one of two placeholder strings depending on whether
        // the session is still authorized.
        userNameText.setText(authSession.isAuthorized() ? 2131820701 : 2131820697);
        subtitleText.setVisibility(View.GONE);
      }

      // The home-screen widget is asked to refresh after every user update, including the null
      // case.
      UserWidgetProvider.requestUpdate(app);
    }

    public void updateLayoutToggle() {
      // Selected means the wide layout is on, which is when the preference is false or unset.
      wideLayoutItem.setSelected(!preferences.getBoolean("layout_wide_disabled", false));

      FragmentActivity activity = getActivity();
      if (activity instanceof BaseActivity) {
        // The toggle is visible only when the host is a BaseActivity that reports a secondary
        // fragment. Any other host hides it.
        wideLayoutItem.setVisibility(((BaseActivity) activity).hasSecondaryFragment() ?
          View.VISIBLE : View.GONE);
      } else {
        wideLayoutItem.setVisibility(View.GONE);
      }
    }

    @Override
    public void onClick(View view) {
      if (addBulletinItem == view) {
        startActivity(deepLinkRouter.bulletinTypeIntent());
        closeDrawer();
      } else if (questionItem == view) {
        startActivity(deepLinkRouter.questionIntent());
        closeDrawer();
      } else if (settingsItem == view) {
        startActivity(deepLinkRouter.preferencesIntent());
        closeDrawer();
      } else if (cityItem == view) {
        // Starts geo selection at the root with request code 2, and onActivityResult handles the
        // choice.
        startActivityForResult(GeoActivity.newIntent(app, 0, City.GeoType.ROOT, true), 2);
        closeDrawer();
      } else if (offerItem == view) {
        startActivity(deepLinkRouter.webIntent("https://www.classifieds.example/help/oferta_app"));
        closeDrawer();
      } else if (wideLayoutItem == view) {
        // Flips the stored flag. apply() then triggers preferenceListener, which refreshes this
        // item's selected state.
        NavigationDrawerFragment.this.preferences
          .edit()
          .putBoolean("layout_wide_disabled",
            !NavigationDrawerFragment.this.preferences.getBoolean("layout_wide_disabled", false))
          .apply();
        // Closes without animation because the activity is asked right after to lay itself out
        // again for the new setting.
        closeDrawerAnimated(false);
        FragmentActivity activity = getActivity();
        if (activity != null) {
          // Re-sending the current configuration makes the activity rebuild its layout with the
          // changed wide-layout flag.
          activity.onConfigurationChanged(activity.getResources().getConfiguration());
        }
      } else if (logoutItem == view) {
        // Showing the dialog can throw a RuntimeException, for example after the state is saved.
        // It is logged rather than allowed to crash the click.
        try {
          ConfirmDialogFragment fragment = new ConfirmDialogFragment();
          fragment.show(NavigationDrawerFragment.this.getChildFragmentManager(), null);
        } catch (RuntimeException e) {
          SysUtils.logError(TAG, "Unable to show dialog", e);
        }
      } else if (idToPosition.indexOfKey(view.getId()) >= 0) {
        applyPositions(idToPosition.get(view.getId()));
      }

      // Runs for every click after the branch above, so explicitly handled items such as add, city
      // and logout are tracked too when they appear in the action map.
      if (idToMenuAction.indexOfKey(view.getId()) >= 0) {
        analytics.trackAction(idToMenuAction.get(view.getId()));
      }
    }
  }
}
