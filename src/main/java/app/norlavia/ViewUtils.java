/*
 * Static helpers for native screens: a color as hex, hiding the soft keyboard, ListView styling
 * and toasts. The rest forward app bar, loading and error state to the hosting activity. The
 * forwarding helpers act only when the activity is a BaseActivity and do nothing for any other
 * activity or for null.
 */
package app.norlavia;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import app.log.Logger;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.activity.BaseActivity;

/**
 * Набор общепринятых методов для создания нативного UI.
 */
public abstract class ViewUtils
{

    /**
     * @param colorInt Цвет, начальные символы которого нужно отбросить
     * @return Цвет в шестнадцатеричном представлении
     */
    public static String colorToHex(int colorInt)
    {
        // The alpha byte is dropped and six digits stay: 0xFF336699 gives "#336699".
        return String.format("#%06x", colorInt & 0xFFFFFF);
    }

    /**
     * Скрывает клавиатуру на предоставленном view.
     */
    public static void hideKeyboard(View forWhom)
    {
        // post() runs the work later through the view's message queue on the UI thread. Any
        // RuntimeException is caught and logged with the ViewUtils tag instead of propagating.
        forWhom.post(() -> {
            try {
                InputMethodManager imm = (InputMethodManager) forWhom.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService may return null, in which case nothing is hidden.
                if (imm != null) {
                    imm.hideSoftInputFromWindow(
                            forWhom.getWindowToken(),
                            0
                    );
                }
            } catch (RuntimeException e) {
                Logger.logErrorForClass(ViewUtils.class, "Unable to hide keyboard", e);
            }
        });
    }

    public static void styleListView(ListView listView)
    {
        Context context = listView.getContext();
        // Divider drawable and height come from resources. Every call also adds a fresh empty
        // footer, so styling the same list twice leaves two footers.
        Drawable listDividerDrawable = context.getResources().getDrawable(R.drawable.divider);
        listView.setDivider(listDividerDrawable);
        listView.setDividerHeight(context.getResources().getDimensionPixelOffset(R.dimen.list_divider_height));
        // A transparent selector means pressed rows draw no highlight.
        listView.setSelector(android.R.color.transparent);
        listView.setBackgroundResource(R.color.light_gray);
        listView.addFooterView(new View(context));
        // With header and footer dividers off, no divider is drawn next to the empty footer.
        listView.setHeaderDividersEnabled(false);
        listView.setFooterDividersEnabled(false);
    }

    public static void setAppBarElevated(Activity activity, boolean elevated)
    {
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).setAppBarElevated(elevated);
        }
    }

    public static void showActivityError(
            Activity activity,
            Exception e,
            boolean isModal,
            View.OnClickListener onClickListener
    ) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showLoadingError(e, isModal, onClickListener);
        }
    }

    public static void hideActivityLoading(Activity activity)
    {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).hideLoadingView();
        }
    }

    public static void showActivityLoading(Activity activity)
    {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showLoadingDelayed();
        }
    }

    public static void showToast(int message, Context context)
    {
        // message is a resource ID, so this uses the Toast overload that loads the text from
        // resources.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void setNestedScrollingEnabled(View view, boolean enabled)
    {
        // A null view is ignored; otherwise ViewCompat applies the flag across API levels.
        if (view != null) {
            ViewCompat.setNestedScrollingEnabled(view, enabled);
        }
    }
}
