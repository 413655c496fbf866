/*
 * Screen for choosing a bulletin category. It hosts a CategoryListFragment in the content
 * container, highlights drawer item 9 and reports the bulletin screen to analytics on each resume.
 */
package ru.norlavia.android.app.ui.edit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import category.CategoryListFragment;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.activity.BaseActivity;

public class BulletinTypeActivity extends BaseActivity {
    public static Intent createIntent(Context context) {
        return new Intent(context, BulletinTypeActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpNavigationIntent(BaseActivity.backIntent);
        // Restored fragments survive recreation, so the list is added only when none is attached,
        // which avoids a second copy after rotation.
        if (getFragmentById(R.id.content) == null) {
            addFragment(R.id.content, new CategoryListFragment());
        }
        selectDrawerItem(9);
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics.trackActivityScreen(R.string.ga_bulletin, this);
    }
}
