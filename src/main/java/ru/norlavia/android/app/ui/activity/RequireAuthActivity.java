/*
 * Base for screens that need a signed-in user: a result for request code 1 that is OK with an
 * authorized session calls the subclass's onAuthenticated at most once, and any other result for
 * that code shows a toast and calls finishWithoutAuth, which subclasses may override.
 */
package ru.norlavia.android.app.ui.activity;

import app.auth.AuthSession;

import android.content.Intent;

import app.norlavia.ViewUtils;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.activity.BaseActivity;

public abstract class RequireAuthActivity extends BaseActivity {

    public final AuthSession authSession = appComponent.getAuthSession();
    public boolean authHandled = false;

    public abstract void onAuthenticated();

    public void finishWithoutAuth() {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1 == requestCode) {
            if (RESULT_OK == resultCode && authSession.isAuthorized()) {
                // authHandled keeps onAuthenticated from running a second time if another
                // successful result arrives.
                if (!authHandled) {
                    authHandled = true;
                    onAuthenticated();
                }
            } else {
                ViewUtils.showToast(R.string.oauth_failed, this);
                finishWithoutAuth();
            }
        }
    }

}
