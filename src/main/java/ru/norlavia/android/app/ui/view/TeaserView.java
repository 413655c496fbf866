/*
 * A card with icon, title, message and button, inflated from a layout, whose initial content comes
 * from styled attributes. Missing attributes fall back to the failure-connection icon and the OK
 * action string for all three texts. The icon is hidden on screens less than 500 dp tall.
 */
package ru.norlavia.android.app.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.norlavia.android.app.R;

public class TeaserView extends FrameLayout {
    public final ImageView iconView;
    public final TextView titleView;
    public final TextView messageView;
    public final TextView buttonView;

    public TeaserView(Context context) {
        this(context, null);
    }

    public TeaserView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TeaserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.widget_teaser, this, true);

        iconView = findViewById(R.id.image);
        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
        buttonView = findViewById(R.id.button);

        // With null attrs, as when created from code, every lookup returns its default.
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TeaserView);
        try {
            iconView.setImageResource(ta.getResourceId(
                R.styleable.TeaserView_teaserIcon,
                R.drawable.ic_failure_connection)
            );
            titleView.setText(ta.getResourceId(R.styleable.TeaserView_teaserTitle, R.string.dialog_action_ok));
            messageView.setText(ta.getResourceId(R.styleable.TeaserView_teaserMessage, R.string.dialog_action_ok));
            buttonView.setText(ta.getResourceId(R.styleable.TeaserView_teaserButtonText, R.string.dialog_action_ok));

        } finally {
            // Returns the typed array for reuse even if setting a resource throws.
            ta.recycle();
        }

        // Applies the height rule at construction, not only on later configuration changes.
        onConfigurationChanged(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // For example, a 480 dp tall screen hides the icon, while 640 dp leaves it as it is.
        if (newConfig.screenHeightDp < 500) {
            iconView.setVisibility(GONE);
        }
    }
}
