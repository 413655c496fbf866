/*
 * Contract for badge handlers: getComponents returns a raw List, and setBadgeCount applies a
 * counter to a given component, failing with ShortcutBadgeException.
 */
package badge;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;

public interface BadgeSupport {

    List getComponents();

    void setBadgeCount(Context context, ComponentName componentName, int counter) throws ShortcutBadgeException;

}
