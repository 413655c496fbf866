/*
 * Sets the app icon badge for the one launcher package it names by calling a method on a fixed
 * badge content provider.
 */
package app.badge;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;

import badge.BadgeSupport;

public class ZuiBadgeProvider implements BadgeSupport {

    public final Uri badgeUri = Uri.parse("content://com.android.badge/badge");

    @Override
    public List<String> getComponents() {
        // The single launcher package this provider answers for.
        return Collections.singletonList("com.zui.launcher");
    }

    @Override
    public void setBadgeCount(Context context, ComponentName launcherClassName, int count) {
        final Bundle args = new Bundle();
        args.putInt("app_badge_count", count);

        // The count travels in the extras Bundle under "app_badge_count", with a null string
        // argument, to the provider's "setAppBadgeCount" method.
        context.getContentResolver().call(badgeUri, "setAppBadgeCount", null, args);
    }
}
