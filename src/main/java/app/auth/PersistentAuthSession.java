/*
 * Backs the in-memory session with SharedPreferences under the keys "boobs", "ring", "userId" and
 * "userLogin". The constructor restores state through the super methods. Each overridden mutator
 * first updates memory and then writes or removes its key with apply. super.setCredentials still
 * dispatches to the overridden setRing, so restoring credentials writes "ring" again.
 */
package app.auth;

import android.content.SharedPreferences;

import ru.norlavia.android.app.util.SysUtils;

public class PersistentAuthSession extends BaseAuthSession {

    public final SharedPreferences preferences;

    public PersistentAuthSession(SharedPreferences preferences) {
        this.preferences = preferences;

        // If a stored value is empty, the catch clears the session and returns, so the stored id
        // and login are not restored.
        if (preferences.contains("boobs") && preferences.contains("ring")) {
            try {
                super.setCredentials(preferences.getString("boobs", ""), preferences.getString("ring", ""));
            }
            catch (IllegalArgumentException e) {
                SysUtils.logError(PersistentAuthSession.class.getSimpleName(), "Unable to restore auth tokens", e);
                clear();
                return;
            }
        }
        else if (preferences.contains("ring")) {
            try {
                // Only a ring is stored, so anonymous credentials are restored. A bad ring returns
                // early without clearing, which also skips restoring id and login.
                super.setRing(preferences.getString("ring", ""));
            }
            catch (IllegalArgumentException e) {
                SysUtils.logError(PersistentAuthSession.class.getSimpleName(), "Unable to restore anon tokens", e);
                return;
            }
        }

        if (preferences.contains("userId")) {
            super.setUserId(preferences.getInt("userId", 0));
        }

        if (preferences.contains("userLogin")) {
            super.setUserLogin(preferences.getString("userLogin", null));
        }
    }

    @Override
    public void clear() {
        super.clear();
        // "ring" is not removed, so the anonymous ring survives clear and is restored on the next
        // construction.
        preferences.edit().remove("boobs").remove("userId").remove("userLogin").apply();
    }

    @Override
    public void setCredentials(String token, String ring) {
        super.setCredentials(token, ring);
        // Reached only after super validation passes, so rejected input never reaches preferences.
        preferences.edit().putString("boobs", token).putString("ring", ring).apply();
    }

    @Override
    public void setUserLogin(String login) {
        super.setUserLogin(login);
        if (login == null) {
            preferences.edit().remove("userLogin").apply();
        }
        else {
            preferences.edit().putString("userLogin", login).apply();
        }
    }

    @Override
    public void setUserId(int userId) {
        super.setUserId(userId);
        // Zero means cleared, so the key is removed instead of storing 0. The constructor then
        // restores nothing for it.
        if (userId == 0) {
            preferences.edit().remove("userId").apply();
        }
        else {
            preferences.edit().putInt("userId", userId).apply();
        }
    }

    @Override
    public void setRing(String ring) {
        super.setRing(ring);
        preferences.edit().putString("ring", ring).apply();
    }

}
