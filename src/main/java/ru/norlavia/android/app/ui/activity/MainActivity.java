/*
 * Runs the app's main screen: a content frame that shows one numbered section at a time, mostly
 * embedded web pages and some native fragments, with a drawer, toolbar menu, search and city
 * picker around it. Section choices come from the drawer, from intents carrying an int path, from
 * links caught in the web view and from back presses. All of them go through openSection and
 * showSection, which set currentSection and swap the fragment. Sections that need login start the
 * auth screen, and its result reopens the section or falls back to home. Three loaders fill search
 * suggestions, cityName and userProfile, which the options menu reads each time it is prepared.
 */
package ru.norlavia.android.app.ui.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.auth.AuthSession;
import app.log.Logger;
import features.FeatureFlags;
import app.fragments.BulletinsFragment;
import app.fragments.EmbeddedWebBannerFragment;
import app.fragments.EmbeddedWebSearchFragment;
import app.fragments.MessagingTabsFragment;
import app.fragments.PersonalSectionsFragment;
import app.fragments.SoldBulletinsFragment;
import app.fragments.SoldDealsFragment;
import geo.City;
import geo.GeoNode;
import loader.LambdaLoaderCallbacks;
import loaders.ListLoaderCallbacks;
import loaders.SearchLoader;
import navigation.NavigationRequest;
import permissions.LocationPermissionPrompt;
import permissions.PermissionHandler;
import permissions.PushPermissionPrompt;
import permissions.StoragePermissionPrompt;
import playservices.PlayServices;
import playservices.PlayServicesCheck;
import app.prefs.AppPrefs;
import app.prefs.SearchHistoryFactory;
import app.prefs.User;
import provider.Future;
import app.adapter.SuggestionItemAdapter;
import app.norlavia.RateAppDialog;
import app.norlavia.SiteHosts;
import app.norlavia.SiteUrls;
import app.search.SearchSuggestionController;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.service.BackgroundWorker;
import ru.norlavia.android.app.service.LocationWorker;
import ru.norlavia.android.app.service.PushNotificationsWorker;
import ru.norlavia.android.app.service.StatWorker;
import ru.norlavia.android.app.ui.common.activity.BaseActivity;
import ru.norlavia.android.app.ui.common.fragment.BackNavigable;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.ui.common.fragment.Reloadable;
import ru.norlavia.android.app.ui.common.fragment.TabbedWebFragment;
import ru.norlavia.android.app.ui.fragment.NavigationDrawerFragment;
import ru.norlavia.android.app.util.NavigationUtils;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BaseActivity
        implements NavigationDrawerFragment.DrawerSelectionListener,
        EmbeddedWebFragment.FragmentCallbacks {

  /**
   * Passed as navPosition when a path has only one element, and held by currentSection until the
   * first section opens.
   */
  private static final int NO_SECTION = -1;

  private static final int REQUEST_AUTH = 1;
  private static final int REQUEST_GEO_SELECTION = 2;
  /**
   * Given to the Play services availability check. Its result lands in the default branch of
   * onActivityResult, which only re-enqueues push initialisation.
   */
  private static final int REQUEST_CODE_HANDLE_PLAY_SERVICES_ERROR = 9000;

  /**
   * getSearchLoader looks the loader up by SUGGESTION_LOADER, so the id must stay the one passed to
   * initLoader in onCreate.
   */
  private static final int SUGGESTION_LOADER = R.id.geo_loader;
  /**
   * Loader ids are taken from resource ids. reloadCityAndShowHome finds the city loader again by
   * CITY_LOADER.
   */
  private static final int CITY_LOADER = R.id.navigation_loader;
  private static final int USER_PROFILE_LOADER = R.id.bulletins_loader;

  /**
   * Key for the int[] path extra in intents and also for the saved currentSection in the instance
   * state bundle.
   */
  private static final String ARG_SECTION = "section";

  public static final AtomicBoolean sStarted = new AtomicBoolean(false);

  /**
   * Text of the geo menu item. It is null until the city loader delivers, then either the loaded
   * name or the undefined-city placeholder.
   */
  public String cityName;
  /**
   * Written by the profile loader and left unchanged if the load fails. createSectionFragment
   * treats null as a user without payments accepted.
   */
  public User userProfile;
  /**
   * Location and push prompts are created in onCreate, but storage only when isUiReady runs, so
   * each one is null-checked before use.
   */
  public PermissionHandler storagePermission, locationPermission, pushPermission;
  /**
   * Found in onCreateOptionsMenu and null until the menu is inflated, which onPrepareOptionsMenu
   * and the city loader check for.
   */
  public MenuItem geoMenuItem, searchMenuItem, refreshMenuItem, exitMenuItem;
  public SearchView searchView;

  /**
   * Built only when the menu has a search view and the suggestion loader exists; onPause checks it
   * for null.
   */
  public SearchSuggestionController searchController;

  /**
   * These read appComponent during field initialisation, so it must already be set by the time
   * this subclass's fields run.
   */
  public final AuthSession authSession = appComponent.getAuthSession();
  public final AppPrefs appPrefs = appComponent.getAppPrefs();
  public final FeatureFlags featureFlags = appComponent.getFeatureFlags();
  public final SearchHistoryFactory historyStore = appComponent.getSearchHistoryFactory();

  /**
   * First element of the path now shown, with 0 meaning home. It is saved in onSaveInstanceState,
   * restored in onCreate, and read by menu, search, back and link handling.
   */
  public int currentSection = NO_SECTION;
  /**
   * Set when the first-start flow asks for location. onCreate then skips a second request, and the
   * permission result also enqueues the city lookup once.
   */
  public boolean startupLocationPending = false;
  public final SuggestionItemAdapter suggestionAdapter = new SuggestionItemAdapter(this);

  /**
   * Loads the account's user info. Any exception from the future leaves userProfile at its
   * previous value.
   */
  public final LambdaLoaderCallbacks userProfileLoaderCallbacks =
          new LambdaLoaderCallbacks<>(
                  (b) -> appComponent.getAccountProvider().getUserInfoSource(),
                  (f) -> {
                    try {
                      userProfile = (User) f.get();
                    } catch (Exception ignore) {
                      // does not matter
                    }
                  }
          );

  /**
   * Sets cityName to the city name, or to the placeholder when there is no result or the load
   * fails. The menu is redrawn only once geoMenuItem exists; before that, onPrepareOptionsMenu
   * reads cityName on its own.
   */
  public final LambdaLoaderCallbacks cityLoaderCallbacks =
          new LambdaLoaderCallbacks<>(
                  (b) -> appPrefs.createGeoLoader(),
                  (f) -> {
                    try {
                      GeoNode result = (GeoNode) f.get();
                      cityName = (result == null) ?
                              getString(R.string.city_undefined) :
                              result.value.name;
                    } catch (Exception ignore) {
                      cityName = getString(R.string.city_undefined);
                    }

                    if (geoMenuItem != null) {
                      invalidateOptionsMenu();
                    }
                  }
          );

  /**
   * Feeds search suggestions into suggestionAdapter. A failed load or a reset clears it by passing
   * null.
   */
  public final ListLoaderCallbacks suggestionLoaderCallbacks = new ListLoaderCallbacks() {
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
      // getSearchLoader later returns this same loader instance to SearchSuggestionController.
      return new SearchLoader(app, null);
    }

    @Override
    public void onDataLoaded(Future f) {
      try {
        suggestionAdapter.setSuggestions((List) f.get());

      } catch (Exception ignore) {
        suggestionAdapter.setSuggestions(null);
      }
    }

    @Override
    public void onDataReset() {
      suggestionAdapter.setSuggestions(null);
    }
  };

  public final IntentFilter geoIntentFilter = new IntentFilter("ru.norlavia.android.app.broadcast.GEO_SELECTED");
  /**
   * Only the home page is rebuilt on a geo selection, so it picks up fresh context params. Other
   * sections ignore the broadcast.
   */
  public final BroadcastReceiver geoReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (isHomeSection()) {
        showHomePage();
      }
    }
  };

  /**
   * Holds EventReceiver's two actions and is filled in the instance initializer below. It is
   * registered through the persistent-receiver hooks, separate from geoReceiver.
   */
  public final IntentFilter eventIntentFilter;
  public final BroadcastReceiver eventReceiver = new EventReceiver(this);
  {
    eventIntentFilter = new IntentFilter();
    eventIntentFilter.addAction("ru.norlavia.android.app.broadcast.AUTH_LOGGED_OUT");
    eventIntentFilter.addAction("ru.norlavia.android.app.broadcast.LOCATION_CHANGED");
  }

  /**
   * Returns null when the content frame holds anything other than an embedded web page. The value
   * serves as the return URL for login and as an analytics attribute.
   */
  private String getEmbeddedUrl() {
    return SysUtils.applyIfInstance(EmbeddedWebFragment.class, getCurrentFragment(),
            EmbeddedWebFragment::getCurrentUrl, null);
  }

  /**
   * onCreate and onNewIntent read the path back from ARG_SECTION. When SiteUrls maps the path to a
   * URL, that URL is also set as the intent data.
   */
  public static Intent createSectionIntent(Context context, int... path) {
    Intent intent = new Intent(context, MainActivity.class)
            .putExtra(ARG_SECTION, path);
    String url = SiteUrls.pathForSection(path);
    if (url != null) {
      intent.setData(Uri.parse(url));
    }

    return intent;
  }

  /**
   * Lets EventReceiver reach this activity's current fragment.
   */
  public static Fragment getFragment(MainActivity activity) {
    return activity.getCurrentFragment();
  }

  public static App getAppInstance(MainActivity activity) {
    return activity.app;
  }

  /**
   * setFlags replaces any flags already on the intent with CLEAR_TOP alone. EventReceiver adds its
   * own flags afterwards with addFlags.
   */
  public static Intent createClearTopIntent(Context context, int... path) {
    return createSectionIntent(context, path).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  }

  /**
   * Maps sections 3 to 6 to native fragments and passes navPosition through; any other number
   * throws IllegalArgumentException. For section 6, a user with payments accepted gets
   * SoldBulletinsFragment, while no profile or no acceptance gets SoldDealsFragment.
   */
  public static Fragment createSectionFragment(int relativePosition, int navPosition, User user) {
    switch (relativePosition) {
      case 3:
        return BulletinsFragment.newInstance(navPosition);
      case 4:
        return MessagingTabsFragment.newInstance(navPosition);
      case 5:
        return PersonalSectionsFragment.newInstance(navPosition);
      case 6:
        if (user != null && user.paymentsAccepted) {
          return SoldBulletinsFragment.newInstance(navPosition);
        } else {
          return SoldDealsFragment.newInstance(navPosition);
        }
    }

    throw new IllegalArgumentException();
  }

  /**
   * Every section is placed in R.id.content_frame, so this is the fragment on screen, or null
   * before any has been added.
   */
  public final Fragment getCurrentFragment() {
    return getSupportFragmentManager().findFragmentById(R.id.content_frame);
  }

  /**
   * Returns null until SUGGESTION_LOADER is initialised in onCreate; onCreateOptionsMenu checks for that.
   */
  public final SearchLoader getSearchLoader() {
    return (SearchLoader)getLoaders().getLoader(SUGGESTION_LOADER);
  }

  /**
   * Called from onCreate only on first start. With location already granted, the city lookup is
   * enqueued at once; otherwise startupLocationPending defers it to the permission result.
   */
  public final void requestStartupPermissions() {
    if (locationPermission != null) {
      if (locationPermission.hasPermissions()) {
        LocationWorker.enqueueCityDefine(app);

      } else {
        startupLocationPending = true;
        locationPermission.request();
      }
    }

    // When Play services are available, background services start only if the availability check
    // passes, but push initialisation is enqueued either way. When they are not available,
    // services start if PlayServicesCheck supports the device or the check passes.
    if (PlayServices.isAvailable(this)) {
      if (PlayServices.checkAvailability(this, REQUEST_CODE_HANDLE_PLAY_SERVICES_ERROR)) {
        startBackgroundServices();
      }

      PushNotificationsWorker.enqueueInitialize(app);

    } else {
      if (PlayServicesCheck.isSupported(this)) {
        startBackgroundServices();

      } else if (PlayServices.checkAvailability(this, REQUEST_CODE_HANDLE_PLAY_SERVICES_ERROR)) {
        startBackgroundServices();
      }
    }

    StatWorker.enqueueLogEvent(app, "action__a1_first_start", "", null);
    NavigationUtils.reportInstallReferrer(app);
  }

  /**
   * With no push prompt or permission already granted, initialisation is enqueued directly.
   * Otherwise the user is asked, and onRequestPermissionsResult enqueues it on grant.
   */
  public final void startPushNotifications() {
    if (pushPermission != null) {
      if (pushPermission.hasPermissions()) {
        PushNotificationsWorker.enqueueInitialize(app);

      } else {
        pushPermission.request();
      }
    } else {
      PushNotificationsWorker.enqueueInitialize(app);
    }
  }

  /**
   * onCreate calls this on every start after the first; on first start it runs from
   * requestStartupPermissions when Play services allow.
   */
  public final void startBackgroundServices() {
    startPushNotifications();
    BackgroundWorker.enqueueAdvertisingIdSend(app);
  }

  public boolean isHomeSection() {
    return currentSection == 0;
  }

  public final void openSection(int... path) {
    // A null path, as from an intent without the section extra, falls back to home.
    if (path == null) {
      showSection(0);

    } else {
      showSection(path);
    }
  }

  /**
   * The home check comes first, so on home the query never reaches the fragment checks below. On
   * home it opens a directory search through navigator. Web pages get find set to the query and
   * page passed as null, and a tabbed fragment applies this to its current tab if it has one. Only
   * EmbeddedWebSearchFragment can return false, through its own search; every other path reports
   * true.
   */
  public boolean handleFind(String query) {
    Fragment fragment = getCurrentFragment();

    if (isHomeSection()) {
      analytics.trackAction(R.string.event_search);
      Intent intent = navigator.dirSearchIntent(query, "https://www.classifieds.example");
      NavigationUtils.startIntent(this, intent);
      return true;
    }

    if (fragment instanceof EmbeddedWebFragment) {
      ((EmbeddedWebFragment)fragment).appendQueryParams("find", query, "page", null);
      return true;
    }

    if (fragment instanceof TabbedWebFragment) {
      EmbeddedWebFragment page = ((TabbedWebFragment)fragment).getCurrentPage();
      if (page != null) {
        page.appendQueryParams("find", query, "page", null);
        return true;

      } else {
        return true;
      }
    }

    if (fragment instanceof EmbeddedWebSearchFragment) {
      return ((EmbeddedWebSearchFragment)fragment).search(query);
    }

    return true;
  }

  /**
   * Follows a picked suggestion. On home, the searches and bookmark URLs switch to native sections
   * 13 and {5, 0}, and any other URL opens through navigator after a non-empty query is stored in
   * history. Off home, only an embedded web page loads the URL in place; anything else returns
   * false for the caller to handle.
   */
  public boolean handleNavigation(NavigationRequest request) {
    Fragment fragment = getCurrentFragment();

    if (isHomeSection()) {
      switch (request.url) {
        case "https://www.classifieds.example/personal/searches":
          openSection(13);
          break;

        case "https://www.classifieds.example/personal/bookmark":
          openSection(5, 0);
          break;

        default:
          if (!StringUtils.isEmpty(request.query)) {
            historyStore.getCurrent().addQueryHistory(request.query);
          }

          Intent intent = navigator.dirIntent(request.url, "https://www.classifieds.example");
          NavigationUtils.startIntent(this, intent);
          break;
      }

      analytics.trackAction(R.string.event_search_suggest);
      return true;
    }

    if (fragment instanceof EmbeddedWebFragment) {
      ((EmbeddedWebFragment)fragment).loadWithCookies(request.url,
              NavigationUtils.buildParamsForContext(app));
      analytics.trackAction(R.string.event_search_suggest);
      return true;
    }

    return false;
  }

  /**
   * Marks the city loader's content as changed so the city title reloads, then goes back to
   * home.
   */
  public final void reloadCityAndShowHome() {
    // If the loader is started, onContentChanged makes it load again, and cityLoaderCallbacks then
    // updates cityName and the menu.
    getLoaders().getLoader(CITY_LOADER).onContentChanged();
    openSection(0);
  }

  /**
   * path must have at least one element: path[0] picks the section and is stored in currentSection
   * before the switch. The full path is also matched against sectionMap for a site path. Sections
   * 3, 5 and 6 use that path, prefixed with the site root, when it is found, and a fixed default
   * page otherwise. Sections 2, 3, 5, 6 and 12 require login.
   */
  public final void showSection(int... path) {
    hideLoadingView();
    selectDrawerItem(currentSection = path[0]);
    String urlPath = findSectionPath(path);

    switch (currentSection) {
      case 0:
        showHomePage();
        break;

      case 1:
        showWebPage("https://www.classifieds.example/help", false);
        break;

      case 2:
        showWebPage("https://www.classifieds.example/personal", true);
        break;

      case 12:
        showWebPage("https://www.classifieds.example/personal/pay", true);
        break;

      case 3:
        if (urlPath != null) {
          urlPath = "https://www.classifieds.example" + urlPath;

        } else {
          urlPath = "https://www.classifieds.example/personal/actual/bulletins";
        }

        showWebPage(urlPath, true);
        break;

      case 13:
        showWebPage("https://www.classifieds.example/personal/searches", false);
        break;

      case 5:
        if (urlPath != null) {
          urlPath = "https://www.classifieds.example" + urlPath;

        } else {
          urlPath = "https://www.classifieds.example/personal/bookmark";
        }

        showWebPage(urlPath, true);
        break;

      case 4:
        // Section 4 goes through openSectionWithAuth without requiring login.
        openSectionWithAuth(path, false);
        break;

      case 6:
        if (urlPath != null) {
          urlPath = "https://www.classifieds.example" + urlPath;

        } else {
          urlPath = "https://www.classifieds.example/personal/sold/bulletins";
        }

        showWebPage(urlPath, true);
        break;

      case 7:
        showWebPage("https://www.classifieds.example/personal/bookmark", false);
        break;

      default:
        throw new IllegalArgumentException("Unknown section number: " + path[0]);
    }

    // Analytics screen and title come from per-section resource tables keyed by currentSection.
    // The subtitle is cleared and the menu re-prepared so its items match the new section.
    analytics.trackActivityScreen(SiteUrls.MenuTitleIds.descriptionResIds.get(currentSection), this);
    setTitle(getString(SiteUrls.MenuTitleIds.titleResIds.get(currentSection)));
    setToolbarSubtitle(null);
    supportInvalidateOptionsMenu();
  }

  @Override
  public void onRegisterReceivers() {
    super.onRegisterReceivers();
    // Paired with the unregister in onUnregisterReceivers.
    broadcastManager.registerReceiver(geoReceiver, geoIntentFilter);
  }

  /**
   * Linear search for the key whose int[] equals the whole path by content, so {5} and {5, 0} are
   * different keys. Returns null when nothing matches.
   */
  public final String findSectionPath(int[] path) {
    for (Map.Entry<String, int[]> entry : SiteUrls.sectionMap.entrySet()) {
      if (Arrays.equals(entry.getValue(), path)) {
        return entry.getKey();
      }
    }

    return null;
  }

  @Override
  public void onUnregisterReceivers() {
    // geoReceiver is removed before the base class runs its own unregistering, the reverse of the
    // order in onRegisterReceivers.
    broadcastManager.unregisterReceiver(geoReceiver);
    super.onUnregisterReceivers();
  }

  /**
   * When the native messaging flag reads true, with true as the default, the native fragment is
   * shown. Otherwise a web page is used: notifications when the second path element is 1, and the
   * messaging page in all other cases.
   */
  public final void openSectionWithAuth(int[] path, boolean requiredAuth) {
    if (SysUtils.booleanOrDefault(featureFlags.isNativeMessagingEnabled(), true)) {
      showSectionFragment(path, requiredAuth);

    } else {
      if (path.length > 1 && path[1] == 1) {
        showWebPage("https://www.classifieds.example/personal/notifications", requiredAuth);

      } else {
        showWebPage("https://www.classifieds.example/personal/mobile-app-messaging/", requiredAuth);
      }
    }
  }

  @Override
  public void onUnregisterPersistentReceivers() {
    // Only eventReceiver uses the persistent hooks, matching onRegisterPersistentReceivers.
    broadcastManager.unregisterReceiver(eventReceiver);
  }

  /**
   * Always builds a new banner fragment with params from buildParamsForContext, so a later call
   * after a geo change loads home with the current params.
   */
  public final void showHomePage() {
    Fragment f = new EmbeddedWebBannerFragment(
            "https://www.classifieds.example/",
            NavigationUtils.buildParamsForContext(app),
            "https://www.classifieds.example"
    );

    replaceFragment(R.id.content_frame, f, false);
    setAppBarExpanded(true);
  }

  /**
   * When auth is needed and missing, the login screen starts and the content stays unchanged until
   * its result arrives as REQUEST_AUTH.
   */
  public final void showSectionFragment(int[] path, boolean requiredAuth) {
    if (requiredAuth && !authSession.isAuthorized()) {
      // The current page URL, which may be null, goes to the login screen. On success,
      // onActivityResult loads the URL returned in the result extra.
      Intent intent = navigator.authIntent(getEmbeddedUrl());
      startActivityForResult(intent, REQUEST_AUTH);

    } else {
      // navPosition is the second path element, or NO_SECTION when the path has only one element.
      Fragment f = createSectionFragment(
              path[0], path.length > 1 ? path[1] : NO_SECTION, userProfile
      );

      replaceFragment(R.id.content_frame, f, false);
      setAppBarExpanded(true);
    }
  }

  @Override
  public void onRegisterPersistentReceivers() {
    broadcastManager.registerReceiver(eventReceiver, eventIntentFilter);
  }

  /**
   * Uses the same login gate as showSectionFragment. When allowed, the URL is shown in the content
   * frame with the current context params.
   */
  public final void showWebPage(String url, boolean authRequired) {
    if (authRequired && !authSession.isAuthorized()) {
      Intent intent = navigator.authIntent(getEmbeddedUrl());
      startActivityForResult(intent, REQUEST_AUTH);

    } else {
      EmbeddedWebFragment.showInContainer(
              getSupportFragmentManager(), R.id.content_frame, url,
              NavigationUtils.buildParamsForContext(app), "https://www.classifieds.example");
      setAppBarExpanded(true);
    }
  }

  /**
   * The geo picker starts at the root level, and its result is handled as
   * REQUEST_GEO_SELECTION.
   */
  public final void openGeoDialog() {
    Intent intent = GeoActivity.newIntent(app, 0, City.GeoType.ROOT, true);
    startActivityForResult(intent, REQUEST_GEO_SELECTION);

    analytics.trackAction(R.string.event_geo_select);
  }

  /**
   * Only a MAIN intent that carries a data URI is forwarded to IntentDispatchActivity. Without
   * data nothing happens and the current section stays.
   */
  public final void handleMainIntent(Intent intent) {
    if (Intent.ACTION_MAIN.equals(intent.getAction())) {
      Uri uri = intent.getData();
      if (uri != null) {
        intent = IntentDispatchActivity.newIntent(this, uri);
        NavigationUtils.startIntent(this, intent);
      }
    }
  }

  /**
   * For example, with now at 1,000,000 ms the cutoff is 400,000 ms: a last update at 399,999
   * enqueues a config update, and one at exactly 400,000 does not. A last update time of 0 always
   * qualifies.
   */
  public final void refreshConfigIfStale() {
    long lastUpdateTime = appComponent.getStoredConfigProvider().getLastUpdateTime();
    long cutoff = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10);
    if (lastUpdateTime < cutoff) {
      BackgroundWorker.enqueueConfigUpdate(this);
    }
  }

  @Override
  public void setShadowVisible(boolean visible) {
    // The requested value is ignored and false is always passed, so the shadow stays hidden on
    // this screen.
    super.setShadowVisible(false);
  }

  public final void setPageSubtitle(String subtitle) {
    setToolbarSubtitle(subtitle);
  }

  @Override
  public void setWideLayout(boolean layoutWide) {
    super.setWideLayout(layoutWide);
    // This calls this class's override, so any layout change leaves the shadow hidden.
    setShadowVisible(false);
  }

  /**
   * Returns true only for saved-search paths, bookmarked bulletins opened from the bookmarks page,
   * and internal links to the section already shown. Every other path returns false, after opening
   * another app, section or screen where one applies.
   */
  @Override
  public boolean shouldOverrideUrl(WebView view, String url) {
    Uri uri = Uri.parse(url);
    String referer = view.getUrl();

    // Links to this host open in the separate app or through the fallback intent.
    if ("auto.cars.example".equals(uri.getHost())) {
      Intent intent = NavigationUtils.createLauncherIntent("ru.norlavia.dromfilter",
              "ru.norlavia.dromfilter.app.ui.LauncherActivity").setData(uri);
      Intent fallbackIntent = NavigationUtils.createMarketIntent("ru.norlavia.dromfilter");
      // If the launcher intent cannot start, the market page for that package opens instead.
      NavigationUtils.startIntentOrFallback(this, intent, fallbackIntent);
      return false;
    }

    if (NavigationUtils.isInternalUri(uri)) {
      String path = uri.getEncodedPath();
      // Lookup uses the raw encoded path, which must match a sectionMap key exactly; otherwise
      // targetSection is null.
      int[] targetSection = SiteUrls.sectionMap.get(path);

      // The main path and "/" always map to home. When the host is in SiteHosts.noHosts, the link
      // opens through navigator instead of in this page.
      if (NavigationUtils.isMainPath(path, app) || NavigationUtils.isSamePath("/", path)) {
        targetSection = new int[]{0};
        if (SysUtils.hashSetOf(SiteHosts.noHosts).contains(uri.getHost())) {
          Intent intent = navigator.dirIntent(url, referer);
          NavigationUtils.startIntent(this, intent);
          return false;
        }
      }

      if (StringUtils.matcher(SiteUrls.savedSearchPattern, path).find()) {
        return true;
      }

      if (path.startsWith("/bookmark/bulletin/") &&
              url.contains("%2Fpersonal%2Fbookmark")) {
        return true;
      }

      if (targetSection != null) {
        // Bookmarks need login, so an anonymous user is sent to section 7, which shows the
        // bookmark page without the login gate.
        if (targetSection[0] == 5 &&
                !authSession.isAuthorized()) {
          targetSection = new int[]{7};
        }

        // Only the first element is compared, so a link to {5, 0} while section 5 is shown stays
        // in this page.
        if (currentSection != targetSection[0]) {
          openSection(targetSection);
          return false;
        } else {
          return true;
        }
      }
    }

    if (uri.isHierarchical() && NavigationUtils.isInternalUri(uri) &&
            !StringUtils.isEmpty(uri.getQueryParameter("query"))) {
      // Search result pages are reloaded a second later.
      view.postDelayed(() -> view.reload(), 1000);
    }

    // When NavigationUtils handles the URL, it opens in a separate web screen with the current
    // page as referer.
    if (NavigationUtils.handleUrl(this, url, referer)) {
      Intent intent = navigator.webIntentWithReferer(url, referer);
      NavigationUtils.startIntent(this, intent);

    } else {
      return false;
    }

    return false;
  }

  @Override
  public void setUpDrawer() {
    NavigationDrawerFragment drawerFragment = getDrawerFragment();
    View content = findViewById(R.id.root_app_view);

    // The drawer toggle is wired only when a drawer fragment exists and the root view is a
    // DrawerLayout.
    if (drawerFragment != null && content instanceof DrawerLayout) {
      drawerFragment.setUpDrawerWithToggle(
              R.id.navigation_drawer, (DrawerLayout)content);
    }
  }

  @Override
  public void onPageReady(WebView view) {
    // After each page is ready, an embedded web page gets its ring parameter synced with the auth
    // session. The loaded URL is then checked for a location link.
    SysUtils.acceptIfInstance(EmbeddedWebFragment.class, getCurrentFragment(),
            (EmbeddedWebFragment f) -> NavigationUtils.syncRingParam(f, authSession));

    NavigationUtils.handleLocationLink(this, view.getUrl());
  }

  @Override
  public void onJsError(String errorMessage, String callId) {

  }

  /**
   * The geo id and type are not used; any selection reloads the city and shows home.
   */
  @Override
  public void onGeoSelected(int geoId, City.GeoType geoType) {
    reloadCityAndShowHome();
  }

  @Override
  public void onTitleChanged(WebView view, String title) {
    // The subtitle is read from the fragment manager rather than taken from the title argument.
    setPageSubtitle(EmbeddedWebFragment.getPageTitle(getSupportFragmentManager()));
  }

  @Override
  public boolean isUiReady() {
    // A new storage prompt is created and stored on every call, so onRequestPermissionsResult can
    // route its answer. When storage is not granted, the user is asked and false is returned.
    if ((storagePermission = new StoragePermissionPrompt(this, getContentContainer())).hasPermissions()) {
      return true;
    }

    storagePermission.request();
    return false;
  }

  @Override
  public void onProgressChanged(WebView view, int newProgress) {
  }

  @Override
  public void onPageCommitted(WebView view) {
  }

  @Override
  public void onPositionsSelected(int[] path) {
    // Drawer selections reuse the same path through openSection, so a null path opens home.
    openSection(path);
  }

  @Override
  public void onJsResult(String result, String callId) {

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // After login, success loads the returned URL into the current embedded page, or reopens the
    // section if no URL came back. Any other result falls back to home. A geo result is saved and
    // applied only when it is valid.
    switch (requestCode) {
      case REQUEST_AUTH: {
        if (Activity.RESULT_OK == resultCode) {
          // update data in fragments on successful auth
          if (intent != null && intent.hasExtra("ru.norlavia.android.app.extra.URL")) {
            SysUtils.acceptIfInstance(EmbeddedWebFragment.class, getCurrentFragment(), (f) -> {
              String url = intent.getStringExtra("ru.norlavia.android.app.extra.URL");
              Objects.requireNonNull(url);
              f.loadWithCookies(url, NavigationUtils.buildParamsForContext(app));
            });

          } else {
            // Only the section number is reopened, so a deeper path from before login is not kept.
            openSection(currentSection);
          }

        } else {
          // A cancelled login after a gated section lands on home rather than leaving the previous
          // content.
          openSection(0);
        }
        break;
      }

      case REQUEST_GEO_SELECTION: {
        if (Activity.RESULT_OK == resultCode) {
          // getIntExtra defaults to 0, so a missing id still passes the negative check below.
          int geoId = intent.getIntExtra("ru.norlavia.android.app.extra.GEO_ID", 0);
          City.GeoType geoType = (City.GeoType)intent.getSerializableExtra("ru.norlavia.android.app.extra.GEO_TYPE");
          if (geoType == null || geoId < 0) {
            Logger.logWarning(MainActivity.class.getSimpleName(),
                    "Got bad selected geo " + geoType + " " + geoId, null);
            showToast(R.string.error_geo_selection);
            return;
          }

          // The selection is saved first, so the city loader reloads from the new geo when
          // onGeoSelected runs.
          appPrefs.setSelectedGeo(geoId, geoType);
          onGeoSelected(geoId, geoType);
        }
        break;
      }

      default: {
        // The result of the Play services error flow, whatever its result code, only re-enqueues
        // push initialisation.
        if (requestCode == REQUEST_CODE_HANDLE_PLAY_SERVICES_ERROR) {
          PushNotificationsWorker.enqueueInitialize(app);

        } else {
          super.onActivityResult(requestCode, resultCode, intent);
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Back is taken, in order, by: an open drawer; the fragment's own history; a return to home
    // when this is the task root and another section is shown; and, once, the rate dialog. Only
    // when none applies does the default back handling run.
    boolean processed = isDrawerOpen();

    if (processed) {
      closeDrawer();

    } else {
      Fragment f = getCurrentFragment();

      if (f instanceof BackNavigable &&
          (processed = ((BackNavigable)f).canGoBack())) {
        ((BackNavigable)f).goBack();

      } else {
        if (isTaskRoot()) {
          // At the task root the stored last URL is cleared on every such back press, even when
          // home is already shown.
          historyStore.getCurrent().setLastUrl(null);

          if (currentSection != 0) {
            openSection(0);
            processed = true;
          }
        }

        if (!processed) {
          try {
            // For example, on the 11th start (11 > 10) the dialog shows once and is marked shown,
            // so later back presses skip it. The tag check stops a second copy while one is still
            // attached.
            if (appPrefs.getStartCount() > 10 && !appPrefs.wasRateAppShown() &&
                    getFragmentByTag(RateAppDialog.TAG) == null) {
              processed = true;

              new RateAppDialog().show(getSupportFragmentManager(), RateAppDialog.TAG);
              appPrefs.setRateAppWasShown(true);

            }
          } catch (RuntimeException e) {
            Logger.logErrorFor(this, "Unable to show dialog", e);

            // If showing the dialog throws, the error is logged and back falls through to the
            // default handling.
            processed = false;
          }

          if (!processed) {
            super.onBackPressed();
          }
        }
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The menu is rebuilt after a configuration change so geo text and item visibility are set
    // again.
    invalidateOptionsMenu();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The prompts must exist before requestStartupPermissions and the location check below read
    // them.
    locationPermission = new LocationPermissionPrompt(this, getContentContainer());
    pushPermission = new PushPermissionPrompt(this, getContentContainer());

    // First start runs the permission flow, which may start background services. Every later start
    // starts them directly.
    if (appPrefs.isFirstStart()) {
      appPrefs.setFirstStart(false);
      requestStartupPermissions();

    } else {
      startBackgroundServices();
    }

    if (locationPermission.hasPermissions()) {
      LocationWorker.enqueueLocationDefine(app);
    } else {
      // Location is requested here only if the first-start flow has not just asked, so the user is
      // not prompted twice.
      if (!startupLocationPending) {
        locationPermission.request();
      }
    }

    // A restored activity only gets its section number back; no section is opened here.
    if (savedInstanceState != null) {
      currentSection = savedInstanceState.getInt(ARG_SECTION, 0);
    } else {
      openSection(getIntent().getIntArrayExtra(ARG_SECTION));
    }

    // Each loader's callbacks fill a field that the menu or section code reads: suggestions,
    // cityName and userProfile.
    LoaderManager lm = getLoaders();
    lm.initLoader(SUGGESTION_LOADER, null, suggestionLoaderCallbacks);
    lm.initLoader(CITY_LOADER, null, cityLoaderCallbacks);
    lm.initLoader(USER_PROFILE_LOADER, null, userProfileLoaderCallbacks);

    // bind main intent to central dispatcher if we have data in it
    Intent intent = getIntent();
    if (intent != null && Intent.ACTION_MAIN.equals(intent.getAction())) {
      handleMainIntent(intent);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);

    geoMenuItem = menu.findItem(R.id.action_geo);

    if (geoMenuItem != null) {
      View actionView = geoMenuItem.getActionView();
      if (actionView != null) {
        // An action view takes its own clicks, which do not reach onOptionsItemSelected, so it
        // needs its own listener. Without an action view, the item listener opens the dialog.
        actionView.setOnClickListener(menuView -> openGeoDialog());
      } else {
        geoMenuItem.setOnMenuItemClickListener(menuItem -> {
          openGeoDialog();
          return true;
        });
      }
    }

    searchMenuItem = menu.findItem(R.id.action_search);
    if (searchMenuItem != null) {
      searchView = (SearchView)searchMenuItem.getActionView();
      SearchLoader loader = getSearchLoader();

      // Without both the search view and the suggestion loader, no controller is built and
      // searchController stays null.
      if (searchView != null && loader != null) {
        searchController = new SearchSuggestionController(this,
                searchView, searchMenuItem, suggestionAdapter, loader, authSession, historyStore,
                SysUtils.booleanOrDefault(featureFlags.isSearchHistoryEnabled(), false));
      }
    }

    refreshMenuItem = menu.findItem(R.id.action_refresh);
    exitMenuItem = menu.findItem(R.id.action_exit);

    return true;
  }

  @Override
  public void onNewIntent(Intent intent) {
    // A search intent puts its query into the search view and submits it. A MAIN intent goes to
    // handleMainIntent. Any other intent becomes the activity's intent and opens its section path,
    // or home when the path is absent.
    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      if (searchView != null) {
        analytics.trackAction(R.string.event_search_suggest_enter);
        searchView.setQuery(intent.getStringExtra(SearchManager.QUERY), true);
      }
    } else if (Intent.ACTION_MAIN.equals(intent.getAction())) {
      handleMainIntent(intent);

    } else {
      super.onNewIntent(intent);

      // setIntent keeps getIntent current for later reads of this intent.
      setIntent(intent);
      openSection(intent.getIntArrayExtra(ARG_SECTION));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_geo) {
      openGeoDialog();
      return true;
    }

    if (item.getItemId() == R.id.action_refresh) {
      SysUtils.acceptIfInstance(Reloadable.class, getCurrentFragment(), f -> f.reload());
      analytics.trackAction(R.string.event_view_refresh);
      return true;
    }

    if (item.getItemId() == R.id.action_exit) {
      analytics.trackAction(R.string.event_exit);
      // Exit only clears the auth session; nothing else on screen is changed here.
      authSession.clear();
      return true;
    }

    if (item.getItemId() == android.R.id.home) {
      NavigationDrawerFragment fragment = getDrawerFragment();
      // The home button acts as back only when there is no drawer fragment or the drawer is
      // locked. Otherwise the base class handles it.
      if (fragment == null || fragment.isDrawerLocked()) {
        onBackPressed();
        return true;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    if (searchController != null) {
      // Pending suggestions are cleared whenever the screen pauses.
      searchController.clearSuggestions();
    }

    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Geo shows only on home, and search shows on home when the home-search flag is true and
    // always on sections 3 and 6. Refresh shows off home, and exit only on section 2 for a
    // logged-in user. On section 6, for example, search and refresh show while geo and exit are
    // hidden.
    if (geoMenuItem != null) {
      geoMenuItem.setVisible(isHomeSection());
      // Both the title and the action view text get cityName, which stays null until the city
      // loader delivers.
      geoMenuItem.setTitle(cityName);
      ((TextView)geoMenuItem.getActionView()).setText(cityName);
    }

    if (searchMenuItem != null) {
      boolean searchEnabled = (isHomeSection() &&
              SysUtils.booleanOrDefault(featureFlags.isHomeSearchEnabled(), false)) ||
              (currentSection == 3) || (currentSection == 6);
      searchMenuItem.setVisible(searchEnabled);
    }

    if (refreshMenuItem != null) {
      refreshMenuItem.setVisible(!isHomeSection());
    }

    if (exitMenuItem != null) {
      exitMenuItem.setVisible(currentSection == 2 &&
              authSession.isAuthorized());
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, final String[] permissions,
                                         final int[] grantResults) {
    // Each prompt is handed the request code in turn. A storage grant reruns the page's pending
    // retry and a denial cancels it. Location and push grants enqueue their workers.
    if (storagePermission != null) {
      storagePermission.handleResult(requestCode, () -> SysUtils.acceptIfInstance(EmbeddedWebFragment.class,
              getCurrentFragment(), f -> f.runPendingRetry()), () -> SysUtils.acceptIfInstance(EmbeddedWebFragment.class,
              getCurrentFragment(), f -> f.cancelPending()));
    }

    if (locationPermission != null) {
      locationPermission.handleResult(requestCode, () -> {
        if (startupLocationPending) {
          // Cleared before enqueueing, so the city lookup from first start runs only once.
          startupLocationPending = false;
          LocationWorker.enqueueCityDefine(app);
        }

        LocationWorker.enqueueLocationDefine(app);
      }, null);
    }

    if (pushPermission != null) {
      pushPermission.handleResult(requestCode, () -> PushNotificationsWorker.enqueueInitialize(app), null);
    }

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Falls back to the home container description when the table gives 0 for currentSection, for
    // example while it is still NO_SECTION.
    int resId = SiteUrls.MenuTitleIds.descriptionResIds.get(currentSection, 0);
    if (resId == 0) {
      resId = R.string.section_home_container;
    }
    analytics.trackActivityScreen(resId, this);

    if (locationPermission != null && locationPermission.hasPermissions()) {
      LocationWorker.enqueueLocationDefine(app);
    }

    // The url attribute is null when the current fragment is not an embedded web page.
    analytics.setAttribute("url",  getEmbeddedUrl());

    historyStore.getCurrent().setLastUrl(null);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the section number is saved; onCreate reads it back with 0 as the default.
    outState.putInt(ARG_SECTION, currentSection);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Checked on every start, so coming back after ten minutes enqueues a config refresh.
    refreshConfigIfStale();
  }

  /**
   * Returns the search fragment's find query, or null for any other fragment.
   */
  public String getFindQuery() {
    return SysUtils.applyIfInstance(EmbeddedWebSearchFragment.class, getCurrentFragment(),
            EmbeddedWebSearchFragment::getFindQuery, null);
  }
}
