package sharing;

import me.leolin.shortcutbadger.ShortcutBadger;

import ru.norlavia.android.app.App;

/**
 * Launcher badge through ShortcutBadger, which picks the badge method of the device's launcher. On a launcher it
 * doesn't know the count is dropped.
 */
public class AppBadgeManager implements BadgeManager {

    public final App app;

    public AppBadgeManager(App app) {
        this.app = app;
    }

    @Override
    public void setCount(int count) {
        if (count > 0) {
            ShortcutBadger.applyCount(app, count);
        } else {
            ShortcutBadger.removeCount(app);
        }
    }
}
