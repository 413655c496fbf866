/*
 * Runs the whole app inside Robolectric from the command line. main puts its arguments into the
 * "run" property, runs the single test through JUnitCore and turns the result into the process
 * exit code. The test chooses one of four entry paths from that property. It then follows up to
 * five activity starts the app makes on its own, and reports the last activity reached. start
 * resolves an intent to one of the app's activities and builds it, layoutOf finds a widget
 * provider's initial layout, dump prints a view tree indented by depth, and idle drains the main
 * looper between steps.
 */
package ru.norlavia.android.app.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.TestApp;
import ru.norlavia.android.app.TestSupport;
import ru.norlavia.android.app.service.GcmPushNotificationsService;
import ru.norlavia.android.app.ui.activity.MainActivity;
import ru.norlavia.android.app.ui.widget.CounterWidgetProvider;
import ru.norlavia.android.app.ui.widget.MenuWidgetProvider;
import ru.norlavia.android.app.ui.widget.UserWidgetProvider;

/**
 * The start launcher: does the host's part and no more. Robolectric creates the real App (TestApp starts the
 * replacement API on loopback first), then this delivers what a user or the system would, given as -Drun=...:
 * nothing (the launcher icon), a URL (a tapped link), "push key=value ..." (a push message) or "widgets" (the widget
 * update). WorkManager work runs at once. It prints the foreground activity, its view tree, the URL its web view
 * loaded, and writes a PNG of the window. Not a test: surefire's default includes skip it.
 *   mvn -q test-compile exec:exec@run-app [-Drun="https://www.classifieds.example/..."]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {
    public static void main(String[] args) {
        // The test reads its input from a system property because JUnit creates the test instance
        // itself. Joining with spaces and trimming turns no arguments into "", which selects the
        // launcher path.
        System.setProperty("run", String.join(" ", args).trim());
        Result r = new JUnitCore().run(RunApp.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.out.println("RunApp: " + (r.wasSuccessful() ? "ok" : "FAILED") + " in " + r.getRunTime() + " ms");
        // Exit status is 0 only on success, so a calling script can tell a failed run.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        App app = (App) org.robolectric.RuntimeEnvironment.getApplication();
        System.out.println("App " + app.getClass().getName() + " started, component " + app.getComponent().getClass().getName()
                + ", API at " + TestApp.server.origin());
        String run = System.getProperty("run", "");
        Activity activity;
        if (run.startsWith("push")) {
            RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
            // Everything after "push" is split on runs of spaces and each pair at its first '='.
            // For example "push type=msg body=a=b" gives type→msg and body→"a=b". A pair with no
            // '=', or with '=' first (an empty key), is skipped.
            for (String pair : run.substring(4).trim().split(" +")) {
                int eq = pair.indexOf('=');
                if (eq > 0) message.addData(pair.substring(0, eq), pair.substring(eq + 1));
            }
            // The service is built by Robolectric and handed the message directly, in place of the
            // messaging library's delivery.
            Robolectric.buildService(GcmPushNotificationsService.class).create().get().onMessageReceived(message.build());
            idle();
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Every notification posted during the run is printed, not only one from this message.
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                System.out.println("Notification channel=" + n.getChannelId() + " title=\"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + "\" text=\"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" tap=" + n.contentIntent);
            }
            // With no activity, the follow-up loop checks only the application's starts, and the
            // report at the end is skipped.
            activity = null;
        } else if (run.equals("widgets")) {
            ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app));
            for (Class<? extends AppWidgetProvider> provider : java.util.List.of(CounterWidgetProvider.class, MenuWidgetProvider.class, UserWidgetProvider.class)) {
                // createWidget inflates the provider's layout for a new id; idle then runs work
                // the provider posted before the view is dumped.
                int id = widgets.createWidget(provider, layoutOf(app, provider));
                idle();
                System.out.println("Widget " + provider.getSimpleName() + " #" + id);
                dump(widgets.getViewFor(id), 1);
            }
            activity = null;
        } else if (run.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
            activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().visible().get();
        } else {
            // setPackage limits resolution to this app's own intent filters, as a link tapped with
            // the app chosen would be.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(run)).setPackage(app.getPackageName());
            activity = start(app, view);
        }
        idle();
        // Follow the activities the app starts itself (a dispatcher finishing into its target screen).
        for (int i = 0; i < 5; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null && activity != null) next = shadowOf(activity).getNextStartedActivity();
            if (next == null) break;
            System.out.println("started " + next);
            Activity started = start(app, next);
            if (started != null) activity = started;
            idle();
        }
        // The push and widgets paths, and a link no activity takes, end here with nothing to draw.
        if (activity == null) return;
        View root = activity.getWindow().getDecorView();
        System.out.println("Activity " + activity.getClass().getName() + " title=\"" + activity.getTitle() + "\"");
        dump(root, 1);
        WebView web = TestSupport.find(root, WebView.class);
        if (web != null) System.out.println("WebView loaded " + shadowOf(web).getLastLoadedUrl());
        String out = System.getProperty("png", "target/app.png");
        // Both sizes are raised to at least 1 because createBitmap rejects a zero width or height,
        // which a root not yet laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File f = new File(out).getAbsoluteFile();
        try (OutputStream os = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("PNG " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + f);
    }

    private static Activity start(Context app, Intent intent) {
        // The resolved name is only used when the intent names no component.
        android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : info != null && info.activityInfo != null ? info.activityInfo.name : null;
        if (name == null) {
            System.out.println("no activity of this app takes " + intent);
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            // setClassName makes the intent explicit, so the built activity receives an intent
            // naming its own class.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent.setClassName(app, name));
            return c.setup().visible().get();
        } catch (ClassNotFoundException e) {
            // A resolved activity class that cannot be loaded fails the run instead of being
            // skipped.
            throw new IllegalStateException(e);
        }
    }

    private static int layoutOf(Context app, Class<?> provider) {
        android.content.ComponentName cn = new android.content.ComponentName(app, provider);
        // The provider's declared initial layout is looked up among the installed providers; a
        // provider not found there gets a platform list-item layout so a widget can still be
        // created.
        for (android.appwidget.AppWidgetProviderInfo info : android.appwidget.AppWidgetManager.getInstance(app).getInstalledProviders()) {
            if (cn.equals(info.provider)) return info.initialLayout;
        }
        return android.R.layout.simple_list_item_1;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void dump(View v, int depth) {
        if (v == null) return;
        // Two spaces per depth level, starting at one level for the root.
        StringBuilder b = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // A view whose id has no resource entry makes the lookup throw; its name is then just
            // left out.
            try { b.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (RuntimeException ignored) { }
        }
        if (v.getVisibility() != View.VISIBLE) b.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        // Newlines are escaped so each view stays on one printed line.
        if (v instanceof TextView) b.append(" text=\"").append(((TextView) v).getText().toString().replace("\n", "\\n")).append('"');
        System.out.println(b);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
