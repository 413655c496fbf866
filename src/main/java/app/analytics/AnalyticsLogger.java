package app.analytics;

import android.app.Activity;
import android.os.Bundle;

public interface AnalyticsLogger {
    void trackScreen(String screenName);

    /**
     * Tracks sharing.
     *
     * @param type content type of the shared object
     * @param id   identifier of the shared object
     */
    void trackShare(String type, String id);

    /**
     * Tracks rating.
     *
     * @param rate rate value
     * @param type content type of the rated object
     * @param id   identifier of the rated object
     */
    void trackRating(int rate, String type, String id);

    /**
     * Tracks navigation action.
     *
     * @param eventId (string) id of a resource that is used as event name
     */
    void trackNavigation(int eventId);

    /**
     * Tracks user login.
     *
     * @param method user login method
     * @param success login status (true | false)
     * @param id     user unique ID
     * @param login  user login
     */
    void trackLogin(String method, boolean success, Number id, String login);

    /**
     * eventId is a string resource id. label and value are attached to the event.
     */
    void trackTechEvent(int eventId, String label, long value);

    void trackAction(int actionId);

    /**
     * Pairs with startTiming on the same categoryId.
     */
    void finishTiming(int categoryId, int resultId, String label);

    /**
     * Starting the same categoryId again replaces the earlier start.
     */
    void startTiming(int categoryId);

    void trackNavigationEvent(int eventId, String label, long value);

    void setAttribute(String key, String value);

    void trackActivityScreen(int id, Activity activity);

    void trackActionEvent(int eventId, String label, long value);

    void logCustomEvent(String id, Bundle data);

    void trackContentView(String type, String id);
}
