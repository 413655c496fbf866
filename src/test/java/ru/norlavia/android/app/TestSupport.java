package ru.norlavia.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.norlavia.android.app.ui.activity.MainActivity;

/** Setup, waiting and finding helpers that the screen tests share. */
public final class TestSupport {

    private TestSupport() { }

    /** The install-time permissions a device grants with the manifest. */
    public static void grantManifestPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK);
    }

    /** Moves the main looper 100 ms on and gives the app's worker threads a moment. */
    private static void step(long sleepMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try { Thread.sleep(sleepMillis); } catch (InterruptedException ignored) { }
    }

    /** Steps up to {@code tries} times until {@code done}, then runs what is due. */
    public static void waitFor(int tries, BooleanSupplier done) {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) step(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps {@code times} times, {@code sleepMillis} apart. */
    public static void settle(int times, long sleepMillis) {
        for (int i = 0; i < times; i++) step(sleepMillis);
    }

    public static void settle() {
        settle(10, 20);
    }

    public static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().visible().get();
        settle();
        return a;
    }

    /** Signs the demo user in on the replacement API and hands its session cookies to the app. */
    public static void signIn() {
        Map<String, String> cookies = TestApp.server.signIn("demo", "demo123");
        ((App) RuntimeEnvironment.getApplication()).getComponent().getAuthSession().setCredentials(cookies.get("boobs"), cookies.get("ring"));
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first activity of {@code screen} that {@code a} started, or null. */
    public static Intent started(Activity a, Class<?> screen) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        return null;
    }

    /** Taps My listings in the drawer; the screen then started for a result, permission prompts left out. */
    public static ShadowActivity.IntentForResult myBulletinsRequest(MainActivity a) {
        a.getNavigationDrawerFragment().getView().findViewById(R.id.drawer_my_bulletins).performClick();
        settle();
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(a).getNextStartedActivityForResult();
        } while (request.intent.getComponent() == null);
        return request;
    }

    /** The last activity the screen started, permission prompts left out. */
    public static Intent lastStarted(Activity a) {
        Intent last = null;
        for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) last = next;
        }
        return last;
    }
}
