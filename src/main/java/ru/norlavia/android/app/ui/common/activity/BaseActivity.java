/*
 * Base activity for the app's screens: it installs one fixed layout (app bar, toolbar, content
 * container, loading view, shadow) and lets subclasses fill only the content area. From the
 * current screen width and height it switches between a primary navigation drawer and a secondary
 * panel, and sets the card margins to match. It keeps the toolbar title and subtitle across state
 * restores. It routes Back and Up through the drawer, the fragment back stack and the home screen,
 * and restarts the main screen when a logout broadcast arrives. Receiver hooks are tied to
 * resume/pause and to create/destroy.
 */
package ru.norlavia.android.app.ui.common.activity;

import app.analytics.AnalyticsLogger;
import app.deeplink.DeepLinkRouter;
import app.di.AppComponent;
import app.log.ConnectivityChecker;
import permissions.CameraPermissionPrompt;
import permissions.PermissionHandler;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norlavia.android.cardview.library.CardView;
import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

import geo.City;
import holder.BaseViewHolder;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.service.StatWorker;
import ru.norlavia.android.app.ui.activity.MainActivity;
import ru.norlavia.android.app.ui.fragment.NavigationDrawerFragment;
import ru.norlavia.android.app.ui.view.LoadingView;
import ru.norlavia.android.app.util.NavigationUtils;
import ru.norlavia.android.app.util.SysUtils;

public abstract class BaseActivity extends AppCompatActivity implements
	NavigationDrawerFragment.DrawerSelectionListener,
	View.OnLayoutChangeListener {
	/**
	 * Placeholder intents that are compared by identity in onOptionsItemSelected: passing
	 * backIntent to setUpNavigationIntent makes Up act like Back, and finishIntent makes Up finish
	 * the activity.
	 */
	public static final Intent backIntent;
	public static final Intent finishIntent;
	public static final IntentFilter authLoggedOutFilter;

	static {
		backIntent = new Intent();
		finishIntent = new Intent();
		authLoggedOutFilter = new IntentFilter("ru.norlavia.android.app.broadcast.AUTH_LOGGED_OUT");
	}

	/**
	 * Java runs field initializers in textual order, so app and appComponent must stay above the
	 * fields below that read appComponent; all of them run at construction, before onCreate.
	 */
	public final App app = App.getInstance();
	public final AppComponent appComponent = app.getComponent();

	@Nullable
	public LayoutHolder layoutHolder;

	public CharSequence currentTitle;
	public CharSequence currentSubtitle;

	@Nullable
	public Intent upIntent;
	@Nullable
	public PermissionHandler permissionHandler;

	public final LocalBroadcastManager broadcastManager = appComponent.getBroadcastManager();
	public final DeepLinkRouter navigator = appComponent.getDeepLinkRouter();
	public final AnalyticsLogger analytics = appComponent.getAnalyticsLogger();
	public final SharedPreferences preferences = appComponent.getSettingsPreferences();
	/**
	 * On logout, this restarts MainActivity as the only activity in a fresh task, because
	 * CLEAR_TASK together with NEW_TASK drops every screen already on the stack.
	 */
	public final BroadcastReceiver authLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent restartIntent = MainActivity.createClearTopIntent(BaseActivity.this, 0);
			restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			NavigationUtils.startIntent(BaseActivity.this, restartIntent);
		}
	};

	public Fragment getFragmentById(int id) {
		return getSupportFragmentManager().findFragmentById(id);
	}

	public Fragment getFragmentByTag(String tag) {
		return getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Both drawer getters cast whatever fragment sits in the container, and they return null when
	 * that container holds no fragment.
	 */
	public final NavigationDrawerFragment getNavigationDrawerFragment() {
		return (NavigationDrawerFragment) getFragmentById(R.id.navigation_drawer);
	}

	public final NavigationDrawerFragment getSecondaryFragment() {
		return (NavigationDrawerFragment) getFragmentById(R.id.secondary_drawer);
	}

	@Nullable
	public FrameLayout getContentContainer() {
		return layoutHolder != null ? layoutHolder.contentContainer : null;
	}

	/**
	 * Overridable accessor; setUpDrawer and the shadow click use it, while the other drawer
	 * methods read the primary drawer directly.
	 */
	public NavigationDrawerFragment getDrawerFragment() {
		return getNavigationDrawerFragment();
	}

	public LoaderManager getLoaders() {
		return LoaderManager.getInstance(this);
	}

	/**
	 * Example: at 900x700 dp, 900 >= 820 and 900 >= 1.2*700 = 840, so the layout is wide; at
	 * 1000x900 dp, 1000 < 1080, so it is not; any width of 1100 dp or more is always wide.
	 */
	public final void updateLayoutForConfiguration(Configuration config) {
		// Wide layout on very wide screens or on wide screens in landscape proportions
		boolean wideMode = (config.screenWidthDp >= 1100) ||
			((config.screenWidthDp >= 820) && (config.screenWidthDp >= 1.2f * config.screenHeightDp));
		setWideLayout(wideMode);
		updateCardMargins(config.screenWidthDp > config.screenHeightDp);
	}

	public boolean hasSecondaryFragment() {
		return getSecondaryFragment() != null;
	}

	public boolean isDrawerOpen() {
		NavigationDrawerFragment dwr = getNavigationDrawerFragment();
		return dwr != null && dwr.isDrawerOpen();
	}

	/**
	 * The position is applied to both drawers so the two stay in sync when wide mode swaps which
	 * one is visible.
	 */
	public void selectDrawerItem(int position) {
		NavigationDrawerFragment dwr = getNavigationDrawerFragment();
		if (dwr != null) {
			dwr.applyPosition(position);
		}

		dwr = getSecondaryFragment();
		if (dwr != null) {
			dwr.applyPosition(position);
		}
	}

	/**
	 * Only when this activity is the task root and the app has more than one task, this brings the
	 * last task in getAppTasks to the front and returns true; otherwise, or if the system throws,
	 * it returns false and the caller falls back to its own handling.
	 */
	public final boolean moveTaskToFront() {
		try {
			if (isTaskRoot()) {
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				if (am != null) {
					List<ActivityManager.AppTask> tasks = am.getAppTasks();
					if (tasks.size() > 1) {
						tasks.get(tasks.size() - 1).moveToFront();
						return true;
					}
				}
			}
		} catch (RuntimeException e) {
			SysUtils.logDebug(this, SysUtils.firstNonNull(e.getMessage(), ""), e);
		}
		return false;
	}

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	// Hook for subclasses, called once the base layout is set up
	public void onViewsReady() {
	}

	// Hook for subclasses, called before the activity is destroyed
	public void onCleanup() {
	}

	/**
	 * The four fade animators cover enter, exit, pop enter and pop exit. commitAllowingStateLoss
	 * does not throw after the state has been saved, but a change made then can be lost when the
	 * state is restored.
	 */
	public void replaceFragment(int containerId, Fragment replacement, boolean addToBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager()
			.beginTransaction()
			.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
			.replace(containerId, replacement);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commitAllowingStateLoss();
	}

	public void addFragment(int containerId, Fragment addition) {
		getSupportFragmentManager().beginTransaction().add(containerId, addition).commitAllowingStateLoss();
	}

	public void registerLogoutReceiver() {
		broadcastManager.registerReceiver(authLoggedOutReceiver, authLoggedOutFilter);
	}

	public void unregisterLogoutReceiver() {
		broadcastManager.unregisterReceiver(authLoggedOutReceiver);
	}

	// Hooks for receivers that live while the activity is resumed (onResume to onPause)
	public void onRegisterReceivers() {
		registerLogoutReceiver();
	}

	public void onUnregisterReceivers() {
		unregisterLogoutReceiver();
	}

	// Hooks for receivers that live as long as the activity (onCreate to onDestroy)
	public void onRegisterPersistentReceivers() {
	}

	public void onUnregisterPersistentReceivers() {
	}

	/**
	 * A null intent hides the Up button, and upIntent then stays null, so onOptionsItemSelected
	 * ignores the home item.
	 */
	public void setUpNavigationIntent(@Nullable Intent intent) {
		upIntent = intent;
		if (layoutHolder != null) {
			layoutHolder.actionBar.setHomeAsUpIndicator(R.drawable.AppTheme_Icon_Drawer);
			layoutHolder.actionBar.setDisplayHomeAsUpEnabled(intent != null);
		}
	}

	/**
	 * It returns early when the side and center dimensions are equal, because there would be
	 * nothing to change.
	 */
	public final void updateCardMargins(boolean sideLayoutActive) {
		if (layoutHolder == null) {
			return;
		}

		int sideMargin = getResources().getDimensionPixelOffset(R.dimen.list_card_side_margin);
		int centerMargin = getResources().getDimensionPixelOffset(R.dimen.list_card_center_margin);
		if (sideMargin == centerMargin) {
			return;
		}

		// Only a CardView with id pageCard inside the content container is adjusted, and its
		// layout params are assumed to be MarginLayoutParams.
		final View rootCardView = layoutHolder.contentContainer.findViewById(R.id.pageCard);
		if (rootCardView instanceof CardView) {
			CardView card = (CardView) rootCardView;
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) card.getLayoutParams();
			// Both sides get the same value: side margins in landscape proportions, center margins
			// otherwise.
			int leftMargin = sideLayoutActive ? sideMargin : centerMargin;
			int rightMargin = !sideLayoutActive ? centerMargin : sideMargin;
			lp.setMargins(leftMargin, lp.topMargin, rightMargin, lp.bottomMargin);
			rootCardView.requestLayout();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		throw new UnsupportedOperationException("Content view can not be changed");
	}

	/**
	 * The content is inflated with attachToRoot false so it gets layout params from the container,
	 * then replaces any previous content.
	 */
	public void inflateContent(@LayoutRes int contentRes) {
		if (layoutHolder != null) {
			layoutHolder.contentContainer.removeAllViews();
			layoutHolder.contentContainer.addView(getLayoutInflater().inflate(contentRes, layoutHolder.contentContainer, false));
		}
	}

	public void setShadowVisible(boolean shadowVisible) {
		if (layoutHolder != null) {
			layoutHolder.shadow.setVisibility(shadowVisible ? View.VISIBLE : View.GONE);
		}
	}

	public void setToolbarSubtitle(CharSequence subtitle) {
		currentSubtitle = subtitle;
		if (layoutHolder != null) {
			layoutHolder.actionBar.setSubtitle(subtitle);
		}
	}

	public void setAppBarExpanded(boolean expanded) {
		if (layoutHolder == null) {
			return;
		}

		AppBarLayout appBarLayout = (AppBarLayout) layoutHolder.appBar;
		appBarLayout.setExpanded(expanded, true);
	}

	public void setAppBarElevated(boolean elevated) {
		if (layoutHolder == null) {
			return;
		}

		// The elevation is set now and set again 500 ms later on the app bar's message queue, so a
		// value changed in between, for example by the AppBarLayout, is overwritten with the
		// requested one.
		layoutHolder.appBar.setElevation(elevated ? getResources().getDimensionPixelOffset(R.dimen.AppBar_Elevation) : 0f);
		layoutHolder.appBar.postDelayed(() -> {
			if (layoutHolder != null) {
				layoutHolder.appBar.setElevation(elevated ? getResources().getDimensionPixelOffset(R.dimen.AppBar_Elevation) : 0f);
			}
		}, 500L);
	}

	/**
	 * With both drawers present, wide mode (unless the layout_wide_disabled preference is true)
	 * locks and hides the primary drawer, shows the secondary panel and hides the shadow;
	 * otherwise it does the reverse. With only a primary drawer the shadow is just shown, and with
	 * neither nothing changes.
	 */
	public void setWideLayout(boolean wideLayoutActive) {
		if (layoutHolder == null) {
			return;
		}

		NavigationDrawerFragment dwr = getNavigationDrawerFragment();
		NavigationDrawerFragment sdwr = getSecondaryFragment();
		if (dwr != null && sdwr != null) {
			if (wideLayoutActive && !preferences.getBoolean("layout_wide_disabled", false)) {
				dwr.lockDrawer();
				getSupportFragmentManager().beginTransaction()
					.show(sdwr)
					.hide(dwr)
					.commitAllowingStateLoss();
				layoutHolder.shadow.setVisibility(View.GONE);
			} else {
				getSupportFragmentManager().beginTransaction()
					.hide(sdwr)
					.show(dwr)
					.commitAllowingStateLoss();
				dwr.unlockDrawer();
				layoutHolder.shadow.setVisibility(View.VISIBLE);
			}
		} else if (dwr != null) {
			layoutHolder.shadow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The drawer is wired only when the root view is a DrawerLayout, so layouts without one simply
	 * get no drawer behavior.
	 */
	public void setUpDrawer() {
		NavigationDrawerFragment dwr = getDrawerFragment();
		View rootView = findViewById(R.id.root_app_view);
		if (dwr != null && rootView instanceof DrawerLayout) {
			dwr.setUpDrawer(R.id.navigation_drawer, (DrawerLayout) rootView);
		}
	}

	public void showLoadingError(Exception e, boolean isModal, View.OnClickListener onClickListener) {
		if (layoutHolder != null) {
			layoutHolder.loadingView.showException(e, onClickListener, isModal);
		}
	}

	public void hideLoadingView() {
		if (layoutHolder != null) {
			layoutHolder.loadingView.hide();
		}
	}

	public void showLoadingDelayed() {
		if (layoutHolder != null) {
			layoutHolder.loadingView.showProgressDelayed();
		}
	}

	public void showLoadingProgress() {
		if (layoutHolder != null) {
			layoutHolder.loadingView.showProgress(false);
		}
	}

	public void openIntent(Intent intent) {
		NavigationUtils.startIntent(this, intent);
	}

	@Override
	public void startActivity(Intent intent) {
		try {
			super.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			throw e;
		} catch (RuntimeException e) {
			SysUtils.logDebug(this, "Unable to start activity", e);
		}
	}

	@Override
	public void finish() {
		try {
			super.finish();
		} catch (RuntimeException e) {
			SysUtils.logDebug(this, "Unable to finish activity", e);
		}
	}

	@Override
	public void onGeoSelected(int geoId, City.GeoType geoType) {
		NavigationUtils.startIntent(this, MainActivity.createClearTopIntent(this, 0));
	}

	@Override
	public void onPositionsSelected(int[] positions) {
		NavigationUtils.startIntent(this, MainActivity.createSectionIntent(this, positions));
	}

	@Override
	public void onBackPressed() {
		if (isDrawerOpen()) {
			closeDrawer();
			return;
		}

		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
			return;
		}

		if (!moveTaskToFront() &&
			isTaskRoot() &&
			!MainActivity.class.equals(getClass())) {
			NavigationUtils.startIntent(this, navigator.homeIntent());
			finish();
			return;
		}

		try {
			super.onBackPressed();
		} catch (RuntimeException e) {
			SysUtils.logDebug(this, SysUtils.firstNonNull(e.getMessage(), ""), e);
		}
	}

	public void closeDrawer() {
		NavigationDrawerFragment dwr = getNavigationDrawerFragment();
		if (dwr != null) {
			dwr.closeDrawer();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLayoutForConfiguration(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		analytics.setAttribute("activity", getClass().getName());
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.base_activity);
		layoutHolder = new LayoutHolder(this);

		CharSequence defaultTitle = getTitle();
		CharSequence defaultSubtitle = layoutHolder.actionBar.getSubtitle();
		if (savedInstanceState == null) {
			setTitle(defaultTitle);
			setToolbarSubtitle(defaultSubtitle);
		} else {
			setTitle(savedInstanceState.getCharSequence("title", defaultTitle));
			setToolbarSubtitle(savedInstanceState.getCharSequence("subtitle", defaultSubtitle));
		}

		setUpDrawer();
		// Subclass views are ready only from here, because the drawer and the base layout are set
		// up just before this call.
		onViewsReady();
		onRegisterPersistentReceivers();

		if (layoutHolder != null) {
			layoutHolder.rootView.addOnLayoutChangeListener(this);
			// Tapping the shadow opens the drawer only when it is closed and not locked, as it is
			// in wide mode, and each such open is tracked.
			layoutHolder.shadow.setOnClickListener(v -> {
				NavigationDrawerFragment drawer = getDrawerFragment();
				if (drawer != null && !drawer.isDrawerOpen() && !drawer.isDrawerLocked()) {
					drawer.openDrawer();
					analytics.trackAction(R.string.statShadow);
				}
			});
		}

		// The prompt is created on every onCreate and asks for the permission at once when it is
		// not yet granted.
		permissionHandler = new CameraPermissionPrompt(this, getContentContainer());
		if (!permissionHandler.hasPermissions()) {
			permissionHandler.request();
		}
	}

	@Override
	public void onDestroy() {
		onCleanup();
		onUnregisterPersistentReceivers();
		super.onDestroy();
	}

	@Override
	public void onLayoutChange(
		View view,
		int left,
		int top,
		int right,
		int bottom,
		int oldLeft,
		int oldTop,
		int oldRight,
		int oldBottom) {
		// This repeats updateLayoutForConfiguration using the root view's pixel size converted
		// through the screen density; for example, at density 2 a width of 1800 px counts as 900
		// dp. The aspect test here is strict (>) where the configuration test uses >=.
		if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
			float scale = getResources().getDisplayMetrics().density;
			float widthPx = (right - left);
			float heightPx = (bottom - top);
			boolean wideMode = (widthPx >= 1100f * scale) ||
				((widthPx >= 820f * scale) && (widthPx > 1.2f * heightPx));
			setWideLayout(wideMode);
			updateCardMargins(right - left > bottom - top);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The placeholder intents are matched by reference, not by equals. Real intents go through
		// NavUtils, whose failures are logged, and super is always called afterwards.
		if (item.getItemId() == android.R.id.home && upIntent != null) {
			if (upIntent == backIntent) {
				onBackPressed();
			} else if (upIntent == finishIntent) {
				finish();
			} else {
				try {
					NavUtils.navigateUpTo(this, upIntent);
				} catch (RuntimeException e) {
					SysUtils.logError(getClass().getSimpleName(), "Unable to navigate up", e);
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		onUnregisterReceivers();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (permissionHandler != null) {
			permissionHandler.handleResult(requestCode, null, () -> {
				showToast(R.string.errCameraPermission);
				finish();
			});
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (RuntimeException e) {
			SysUtils.logDebug(this, "Unable to restore instance state", e);
		}
	}

	@Override
	public void onResume() {
		// The layout is checked again on every resume because the window size may have changed
		// while the activity was in the background. The network check and the StatWorker event are
		// each wrapped separately, so a failure in one still lets the other run.
		analytics.setAttribute("activity", getClass().getName());
		super.onResume();
		updateLayoutForConfiguration(getResources().getConfiguration());
		onRegisterReceivers();
		try {
			if (!ConnectivityChecker.isOnline(this)) {
				analytics.trackTechEvent(R.string.statNetError, "", 1L);
			}
		} catch (RuntimeException e) {
			SysUtils.logDebug(this, "Unable to check online", e);
		}
		try {
			StatWorker.enqueueLogEvent(app, "navigation__a1_activity_resumed", getClass().getSimpleName(), null);
		} catch (RuntimeException e) {
			SysUtils.logDebug(this, "Unable to enqueue log event", e);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			// The title and subtitle are written even when the framework save fails, so onCreate
			// can still restore them.
			super.onSaveInstanceState(outState);
		} catch (RuntimeException e) {
			SysUtils.logDebug(this, "Unable to save instance state", e);
		}
		outState.putCharSequence("title", currentTitle);
		outState.putCharSequence("subtitle", currentSubtitle);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		currentTitle = title;
		if (layoutHolder != null) {
			layoutHolder.actionBar.setTitle(title);
		}
	}

	/**
	 * Holds the views of the base layout found under root_app_view, and makes the toolbar the
	 * support action bar.
	 */
	public static final class LayoutHolder extends BaseViewHolder {
		public final ViewGroup appBar;
		public final Toolbar toolbar;
		public final FrameLayout contentContainer;
		public final LoadingView loadingView;
		public final View shadow;

		public final ActionBar actionBar;

		public LayoutHolder(BaseActivity activity) {
			super(activity.findViewById(R.id.root_app_view));
			appBar = (ViewGroup) findView(R.id.appBar);
			toolbar = (Toolbar) findView(R.id.toolbar);
			contentContainer = (FrameLayout) findView(R.id.content_container);
			loadingView = (LoadingView) findView(R.id.loading_view);
			shadow = findView(R.id.background_shadow);

			activity.setSupportActionBar(toolbar);
			toolbar.setSubtitleTextColor(activity.getResources().getColor(R.color.Grey_700));

			ActionBar bar = activity.getSupportActionBar();
			// Every caller dereferences actionBar without a check, so a missing action bar fails
			// here at once instead of later.
			if (bar == null) {
				throw new IllegalStateException("Action bar not found");
			}
			actionBar = bar;
		}
	}
}
