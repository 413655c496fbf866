/*
 * Each tracked action becomes a request to the stub's "/dummy.txt" path, with the action name as
 * the first query parameter and the logger's "url" attribute sent as the Referer header.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import app.di.AppComponent;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.TestApp;

/**
 * The component's analytics logger (SafeAnalyticsLogger over AnalyticsTracker): resource-named actions reach the
 * site's statistics under the names the code gives them, and a failing call never reaches the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    @Test
    public void actionsReachStatisticsUnderTheirEventNames() {
        App app = (App) RuntimeEnvironment.getApplication();
        AppComponent component = app.getComponent();
        component.getAuthSession().setRing("ring-1");
        // Emptying the log keeps earlier traffic out of the list of sent actions built below.
        TestApp.server.clearRequests();
        AnalyticsLogger analytics = component.getAnalyticsLogger();
        analytics.setAttribute("url", "https://www.classifieds.example/page");

        // Four actions are tracked but only two requests are expected. The last two send nothing,
        // and the first two arrive under names different from their resource names.
        analytics.trackAction(R.string.ga_action_search);
        analytics.trackAction(R.string.ga_action__a1_drawer_open);
        analytics.trackAction(R.string.ga_action__a1__webview_content_loaded);
        analytics.trackAction(R.string.mine_logout_done);

        // The regex keeps the action value only when action is the first parameter and another
        // parameter follows it; otherwise replaceAll leaves the whole query unchanged and the
        // comparison fails.
        List<String> sent = TestApp.server.requests().stream().filter(r -> r.path.equals("/dummy.txt"))
                .map(r -> r.query.replaceAll("^action=([^&]*)&.*", "$1") + " " + r.header("Referer"))
                .collect(Collectors.toList());
        assertEquals(List.of("action__a1_search https://www.classifieds.example/page",
                "action__a1_open_drawer https://www.classifieds.example/page"), sent);
    }

    @Test
    public void failuresStayInsideTheLogger() {
        App app = (App) RuntimeEnvironment.getApplication();
        AnalyticsLogger analytics = app.getComponent().getAnalyticsLogger();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Resource id 0 and a bare activity must produce no exception; the test has no assertion
        // and passes only if neither call throws.
        analytics.trackActivityScreen(0, activity);
        analytics.trackAction(0);
    }
}
