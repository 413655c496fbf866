/*
 * Robolectric tests of EmbeddedWebFragment as it runs on the home page of a real MainActivity:
 * page load and its cookie, the last-search banner, pull-to-refresh and the error card, the
 * long-press menu, the JavaScript bridge and geolocation by origin, interception of tracker
 * requests and reloads after a prefetch, a session started from site cookies, and the photo upload
 * path. start stores a last search before building the activity, idles the main looper, then keeps
 * the current fragment and its WebView in fields that every test uses. failLoad, longPress and
 * request feed WebView events into the fragment by calling its clients directly, collecting
 * context-menu items through a proxy and building a WebResourceRequest from a proxy. finish
 * destroys the activity and clears the cookie store shared by all tests.
 */
package ru.norlavia.android.app.ui.common.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import apistub.ApiServer;
import app.fragments.EmbeddedWebBannerFragment;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.TestApp;
import ru.norlavia.android.app.ui.activity.BulletinViewActivity;
import ru.norlavia.android.app.ui.activity.DirViewActivity;
import ru.norlavia.android.app.ui.activity.MainActivity;
import ru.norlavia.android.app.ui.view.LoadingView;

/**
 * The web-page tools of the home page's EmbeddedWebFragment (issue 4, job 6) and its "continue last search" banner
 * (job 1), through the real MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EmbeddedWebFragmentTest {

    /**
     * Ends with a slash: the home page URL equals SITE, and paths are appended without one, as in
     * SITE + "search?find=bike".
     */
    static final String SITE = "https://www.classifieds.example/";

    App app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    EmbeddedWebFragment fragment;
    WebView web;

    @Before
    public void start() {
        app = (App) RuntimeEnvironment.getApplication();
        // Stored before the activity is built, so the banner already has a search to offer when
        // the fragment first shows.
        app.getComponent().getSearchHistoryFactory().getCurrent()
                .setLastSearch(SITE + "search?find=bike", "bikes");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs pending main-looper tasks, so the home fragment is attached before
        // getCurrentFragment is read.
        idle();
        fragment = (EmbeddedWebFragment) activity.getCurrentFragment();
        web = fragment.getWebView();
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
        CookieManager.getInstance().removeAllCookies(null); // the cookie store outlives the test
    }

    @Test
    public void homePageLoadsWithCookiesAndOffersTheLastSearch() {
        assertTrue(fragment instanceof EmbeddedWebBannerFragment);
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        // The cookie is looked up through the bare classifieds.example URL, not SITE, so it must
        // be set for the parent domain.
        assertTrue(CookieManager.getInstance().getCookie("https://classifieds.example/").contains("mobileapp=1"));

        View banner = ((EmbeddedWebBannerFragment) fragment).bannerView;
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The title joins a fixed label with the stored search title "bikes".
        assertEquals("Продолжить поиск: bikes", ((TextView) banner.findViewById(R.id.lastsearch_title)).getText().toString());
        // A click starts DirViewActivity with the stored search URL in the URL extra.
        banner.findViewById(R.id.lastsearch_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SITE + "search?find=bike", next.getStringExtra("ru.norlavia.android.app.extra.URL"));

        app.getComponent().getSearchHistoryFactory().getCurrent().setLastSearch(null, null);
        ((EmbeddedWebBannerFragment) fragment).updateBannerVisibility();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void pullToRefreshAndTheErrorCardReloadThePage() throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener; reflection reads
        // it and calls onRefresh as a swipe would, and a renamed field breaks this test.
        Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.refreshLayout)).onRefresh();
        // ShadowWebView keeps a running count of reloads: 1 after the refresh, then 2 after the
        // card's button.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        LoadingView card = fragment.getView().findViewById(R.id.loading_view);
        failLoad();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Нет соединения", card.modalView.titleView.getText().toString());
        card.modalView.buttonView.performClick();
        assertEquals(2, shadowOf(web).getReloadInvocations());

        // the API is known to be blocked while the site answers: the "connection lost" card
        app.getComponent().getRouteAvailableFlag().set(true);
        // The same failure with the route flag set shows the other title; the flag is then reset
        // to its earlier value.
        failLoad();
        assertEquals("Соединение потеряно", card.modalView.titleView.getText().toString());
        app.getComponent().getRouteAvailableFlag().set(false);

        // a page that loads clears the card
        fragment.webClient.onPageStarted(web, SITE, null);
        // A start followed by a finish with no error in between hides the card.
        fragment.webClient.onPageFinished(web, SITE);
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void longPressMenuOffersWhatTheTargetAllows() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        // A link on the site offers two items, open bulletin and copy link; the same path on
        // another host at the next check offers only one.
        RoboMenu menu = longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, SITE + "1234567");
        assertEquals(2, menu.size());
        menu.findMenuItem("Открыть объявление").click();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BulletinViewActivity.class.getName(), next.getComponent().getClassName());
        menu.findMenuItem("Копировать ссылку").click();
        assertEquals(SITE + "1234567", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Ссылка скопирована", ShadowToast.getTextOfLatestToast());

        assertEquals(1, longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://elsewhere.example/1234567").size());

        longPress(WebView.HitTestResult.PHONE_TYPE, "+70001112233").findMenuItem("Копировать").click();
        assertEquals("+70001112233", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Скопировано в буфер обмена", ShadowToast.getTextOfLatestToast());

        longPress(WebView.HitTestResult.IMAGE_TYPE, SITE + "images/42").findMenuItem("Сохранить изображение").click();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // One queued DownloadManager request confirms the image save enqueued a single download.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("Скачивание началось", ShadowToast.getTextOfLatestToast());

        // An unknown hit type adds no items at all.
        assertEquals(0, longPress(WebView.HitTestResult.UNKNOWN_TYPE, SITE).size());
    }

    @Test
    public void pageBridgeAnswersSitePagesOnly() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The page start sets the page the bridge checks: calls from a site page are answered,
        // while those made after moving to another origin are ignored.
        fragment.webClient.onPageStarted(web, SITE + "view/1", null);
        // Arguments are a promise id, a module, a method and a JSON-encoded argument; the reply
        // resolves promise p1 with an empty string and false through evaluated JavaScript.
        fragment.jsInterface.asyncCall("p1", "BzrCopyToClipboard", "copy", "\"copied text\"");
        idle();
        assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("window.BzrBusToNative.resolvePromise(\"p1\", \"\", false)", shadowOf(web).getLastEvaluatedJavascript());
        fragment.jsInterface.asyncCall("p3", "BzrCopyToClipboard", "copy", "\"two\\nlines \\\"q\\\" \\u0436\"");
        idle();
        assertEquals("two\nlines \"q\" ж", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Puts a known value back in the clipboard so the call from another origin can be shown to
        // change nothing.
        fragment.jsInterface.asyncCall("p1", "BzrCopyToClipboard", "copy", "\"copied text\"");
        idle();
        boolean[] located = new boolean[2];
        fragment.chromeClient.onGeolocationPermissionsShowPrompt("https://www.classifieds.example", (o, allow, keep) -> located[0] = allow);
        // The second callback stores the negation of allow, so both slots are true only when the
        // site is allowed and the other origin is refused.
        fragment.chromeClient.onGeolocationPermissionsShowPrompt("https://elsewhere.example", (o, allow, keep) -> located[1] = !allow);
        assertTrue("the site may locate, another origin may not", located[0] && located[1]);

        fragment.webClient.onPageStarted(web, "https://elsewhere.example/", null);
        fragment.jsInterface.asyncCall("p2", "BzrCopyToClipboard", "copy", "\"stolen\"");
        idle();
        assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // On another origin the push token is withheld and an empty string is returned.
        assertEquals("", fragment.jsInterface.getPushToken());

        // Pairs with an empty key are dropped, so this two-pair object gives a one-entry bundle;
        // text that is not JSON gives an empty bundle.
        assertEquals("1", EmbeddedWebFragment.AnalyticsBridge.parseJsonToBundle("{\"a\":\"1\",\"\":\"x\"}").getString("a"));
        assertEquals(1, EmbeddedWebFragment.AnalyticsBridge.parseJsonToBundle("{\"a\":\"1\",\"\":\"x\"}").size());
        assertTrue(EmbeddedWebFragment.AnalyticsBridge.parseJsonToBundle("not json").isEmpty());
    }

    @Test
    public void trackerRequestsAreAnsweredEmptyAndReplayedByTheWorker() throws Exception {
        TestApp.server.clearRequests();
        // A URL on the stub server whose query names a counter host, which the interceptor treats
        // as a tracker.
        String tracker = TestApp.server.origin() + "/hit?src=tns-counter.ru";
        // A GET to a tracker is answered with the shared EMPTY_RESPONSE instance, and the hit is
        // replayed to the server later.
        assertSame(WebRequestInterceptor.EMPTY_RESPONSE, fragment.requestInterceptor.interceptRequest(web, request("GET", tracker)));
        idle();
        ApiServer.Request hit = null;
        // Polls up to 100 times at 50 ms, about 5 s, for the replayed /hit; if none arrives, hit
        // stays null and the next line fails.
        for (int i = 0; i < 100 && hit == null; i++) {
            Thread.sleep(50); // the page loader replays off the worker's thread
            hit = TestApp.server.requests().stream().filter(r -> "/hit".equals(r.path)).findFirst().orElse(null);
        }
        assertTrue(hit.header("User-Agent").endsWith("ExampleAndroidApp/74"));

        // A null answer lets the WebView load the request itself: a POST to a tracker, an ordinary
        // script, and a bundled file past its expiry all get one.
        assertNull(fragment.requestInterceptor.interceptRequest(web, request("POST", tracker)));
        assertNull(fragment.requestInterceptor.interceptRequest(web, request("GET", SITE + "app.js")));
        // bundled page resources are served only until their expiry date, which has passed
        assertNull(fragment.requestInterceptor.interceptRequest(web, request("GET", SITE + "favicon.ico")));

        // a fresher prefetched copy of the page shown reloads it; of another page, not
        int reloads = shadowOf(web).getReloadInvocations();
        // Only the second broadcast names the page shown, so exactly one reload is expected.
        app.getComponent().getBroadcastManager().sendBroadcast(new Intent("ru.norlavia.android.app.broadcast.PREFETCH_CHANGED")
                .putExtra("ru.norlavia.android.app.extra.URL", SITE + "other"));
        app.getComponent().getBroadcastManager().sendBroadcast(new Intent("ru.norlavia.android.app.broadcast.PREFETCH_CHANGED")
                .putExtra("ru.norlavia.android.app.extra.URL", SITE));
        idle();
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void siteSignInCookiesStartTheAppSession() throws Exception {
        // The value ends in '=' padding, which parseCookies must keep, so "padded=YWI=" gives the
        // value "YWI=".
        CookieManager.getInstance().setCookie(SITE, "padded=YWI=");
        assertEquals("YWI=", fragment.parseCookies(SITE).get("padded"));
        // The stub server's sign-in returns cookie names and values, which are copied into the
        // WebView cookie store as a site sign-in would leave them.
        Map<String, String> cookies = TestApp.server.signIn("demo", "demo123");
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            CookieManager.getInstance().setCookie(SITE, cookie.getKey() + "=" + cookie.getValue());
        }
        // Moves the main looper clock 3 s forward, so work posted with a delay up to then runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(fragment.authSession.isAuthorized());
        assertEquals(cookies.get("boobs"), fragment.authSession.getCredentials().token);
        // The user id arrives later, so each of up to 100 passes sleeps 50 ms and idles the main
        // looper to deliver results posted there.
        for (int i = 0; i < 100 && fragment.authSession.getUserId() != 501; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(501, fragment.authSession.getUserId());
        assertEquals("demo", fragment.authSession.getUserLogin());
    }

    @Test
    public void pickedPhotoReachesThePageAsOneBase64Line() throws Exception {
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 300 by 200 PNG in the cache directory gives a file URI with real image bytes.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        EmbeddedWebFragmentKitkatWorkaround workaround = new EmbeddedWebFragmentKitkatWorkaround(fragment.chromeClient, fragment);
        // kkid and inputName are set by hand; the script built from them is loaded into the
        // WebView.
        workaround.kkid = "1";
        workaround.inputName = "photos[]";
        workaround.onFileChosen(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)), null);
        String script = shadowOf(web).getLastLoadedUrl();
        // (?s) lets . span newlines in the rest of the script, but the data literal must be one
        // line of at least 100 base64 characters, since its character class has no newline.
        assertTrue(script, script.matches("(?s)javascript:.*\n  var data = \"[A-Za-z0-9+/=]{100,}\";\n.*"));
    }

    void failLoad() {
        // A failed load as the WebView reports it: start, error code -2, then finish.
        fragment.webClient.onPageStarted(web, SITE, null);
        fragment.webClient.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", SITE);
        fragment.webClient.onPageFinished(web, SITE);
    }

    RoboMenu longPress(int type, String extra) {
        // The hit-test result set on the shadow is what onCreateContextMenu reads as the
        // long-pressed target.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        RoboMenu items = new RoboMenu(activity);
        // RoboMenu is a Menu but not a ContextMenu, so the proxy forwards calls to it and answers
        // the setHeader methods, which RoboMenu lacks, with the proxy itself.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ContextMenu.class},
                (proxy, method, args) -> method.getName().startsWith("setHeader") ? proxy : method.invoke(items, args));
        fragment.onCreateContextMenu(menu, web, null);
        return items;
    }

    static WebResourceRequest request(String method, String url) {
        // Answers getMethod, getUrl and getRequestHeaders; every other method returns
        // Boolean.FALSE.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class[]{WebResourceRequest.class},
                (proxy, m, args) -> "getMethod".equals(m.getName()) ? method : "getUrl".equals(m.getName()) ? Uri.parse(url)
                        : "getRequestHeaders".equals(m.getName()) ? Collections.emptyMap() : Boolean.FALSE);
    }

    static void idle() {
        // Runs tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
