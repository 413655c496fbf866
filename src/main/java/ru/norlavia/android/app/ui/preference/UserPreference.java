/*
 * Shows the account card at the top of settings and forwards its clicks to a UserActionListener.
 * The loaded User is kept in a field, and the view holder is rebuilt on every bind. So setUser
 * updates the card at once when a view exists, and otherwise at the next bind. What the card shows
 * depends both on the User and on whether the AuthSession is authorized.
 */
package ru.norlavia.android.app.ui.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.auth.AuthSession;
import app.di.AppComponent;
import holder.BaseViewHolder;
import app.prefs.User;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;

public class UserPreference extends Preference {
    public final AppComponent appComponent = App.getInstance().getComponent();
    public final AuthSession authSession = appComponent.getAuthSession();

    @Nullable
    public User user;
    public UserViewHolder holder;
    public UserActionListener listener;

    public UserPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public UserPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UserPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserPreference(Context context) {
        super(context);
    }

    public void setListener(UserActionListener listener) {
        this.listener = listener;
    }

    /**
     * Passing null drops the loaded user; the holder then shows the name text chosen by
     * authorization state alone.
     */
    public void setUser(@Nullable User user) {
        this.user = user;
        if (holder != null) {
            holder.bind(user);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // A new holder is made on each bind because the item view may be recycled or recreated;
        // the last holder is kept for setUser.
        this.holder = new UserViewHolder(holder.itemView);
        this.holder.bind(user);
    }

    public interface UserActionListener {
        void onLoginClick();
        void onLogoutClick();
        void onEditProfileClick();
    }

    /**
     * An inner class, so it can read the enclosing preference's authSession and listener.
     */
    public class UserViewHolder extends BaseViewHolder implements View.OnClickListener {
        public final View profileArea;
        public final View logoutView;
        public final TextView nameView;
        public final TextView statusView;
        public final View editView;

        public UserViewHolder(View itemView) {
            super(itemView);
            profileArea = findView(R.id.user_info_area);
            logoutView = findView(R.id.user_logout);
            nameView = (TextView) findView(R.id.user_name);
            statusView = (TextView) findView(R.id.about_status);
            editView = findView(R.id.user_edit);

            // The loop dereferences each view, so the bound layout must contain all three ids.
            View[] views = new View[]{profileArea, logoutView, editView};
            for (View view : views) {
                view.setOnClickListener(this);
            }
        }

        public void bind(@Nullable User user) {
            // Text and visibility are first reset to the authorization state. When a user is
            // loaded, the name is then replaced by the user's login and the status line is hidden.
            refreshState();
            if (user != null) {
                nameView.setText(user.login);
                statusView.setVisibility(View.GONE);
            } else {
                nameView.setText(authSession.isAuthorized()
                        ? 2131820701
                        : 2131820697);
            }
        }

        public void refreshState() {
            if (authSession.isAuthorized()) {
                nameView.setText(2131820701);
                logoutView.setVisibility(View.VISIBLE);
                editView.setVisibility(View.VISIBLE);
            } else {
                nameView.setText(2131820697);
                logoutView.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);
                editView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // A tap on the profile area calls onLoginClick whether or not the session is
                // authorized.
                if (profileArea == v) {
                    listener.onLoginClick();
                } else if (logoutView == v) {
                    listener.onLogoutClick();
                } else if (editView == v) {
                    listener.onEditProfileClick();
                }
            }
        }
    }
}
