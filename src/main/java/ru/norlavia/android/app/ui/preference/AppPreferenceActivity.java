/*
 * Hosts the settings screen: on creation it sets up back navigation, content and drawer state
 * through the base activity, then places a SettingsFragment in the preference container.
 */
package ru.norlavia.android.app.ui.preference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlavia.android.cardview.library.CardView;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.activity.BaseActivity;

public class AppPreferenceActivity extends BaseActivity {
    public static Intent newIntent(Context context) {
        return new Intent(context, AppPreferenceActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpNavigationIntent(BaseActivity.backIntent);
        inflateContent(2131427485);
        selectDrawerItem(11);
        CardView cardView = findViewById(R.id.settings_card_view);
        if (cardView != null) {
            cardView.setEnabledSides(false, false);
        }

        // The add is skipped when the container already holds a fragment, as after recreation, so
        // settings fragments never stack.
        if (getFragmentById(R.id.settings_preference_container) == null) {
            addFragment(R.id.settings_preference_container, new SettingsFragment());
        }
    }
}
