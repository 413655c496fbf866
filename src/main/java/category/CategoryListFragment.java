/*
 * Shows the categories as a list of cards and, on a tap, starts the Intent that DeepLinkRouter
 * builds for adding a bulletin in that category. CategoryAdapter wraps Categories.categories and
 * reuses each row's ViewHolder through the view tag. ViewHolder.bind sets the icon and texts, and
 * picks card sides and padding from whether the row is first or last.
 */
package category;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavia.android.cardview.library.CardView;

import app.norlavia.ViewUtils;
import app.deeplink.DeepLinkRouter;
import holder.BaseViewHolder;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.BaseListFragment;

public class CategoryListFragment extends BaseListFragment {

    /**
     * Read from the inherited container while the fragment is constructed, so the container must
     * be set by then.
     */
    public final DeepLinkRouter navigator = container.getDeepLinkRouter();

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The null check skips positions without a category.
        CategoryItem item = (CategoryItem) l.getItemAtPosition(position);

        if (item != null) {
            // The started Intent is whatever bulletinAddIntent builds from the key, the resolved
            // title text and a fixed URL.
            startActivity(navigator.bulletinAddIntent(item.key, getString(item.titleResId), "https://www.classifieds.example/adding"));
        }
    }

    @Override
    public void onViewCreated(View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);
        ViewUtils.styleListView(getListView());
        setListAdapter(new CategoryAdapter(contentView.getContext(), Categories.categories));
    }

    public static final class CategoryAdapter extends ArrayAdapter<CategoryItem> {

        public CategoryAdapter(Context context, CategoryItem[] categories) {
            // The base adapter inflates ui_card_category and writes each item's toString into
            // category_title; bind then replaces it with the title resource.
            super(context, R.layout.ui_card_category, R.id.category_title, categories);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The tag holds the row's ViewHolder, so view lookups run once per row view rather
            // than on every bind.
            ViewHolder viewHolder = (ViewHolder) view.getTag();

            if (viewHolder == null) {
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            }

            CategoryItem item = getItem(position);

            if (item != null) {
                // First and last are passed on every bind because a recycled view may have held an
                // edge row before.
                viewHolder.bind(item, position == 0, position == getCount() - 1);
            }

            return view;
        }

        public static class ViewHolder extends BaseViewHolder {

            /**
             * Field initializers run after super(view), so these lookups happen once the base
             * holder has its view.
             */
            public final CardView cardView = (CardView) findView(R.id.category_card);
            public final ImageView iconView = (ImageView) findView(R.id.category_icon);
            public final TextView titleView = (TextView) findView(R.id.category_title);
            public final TextView subtitleView = (TextView) findView(R.id.category_subtitle);
            /**
             * Pixel size of ui_16dp, used as top padding on the first row and bottom padding on
             * the last.
             */
            public final int paddingPx = App.getInstance().getResources().getDimensionPixelOffset(R.dimen.ui_16dp);

            public ViewHolder(View view) {
                super(view);
            }

            public void bind(CategoryItem item, boolean isFirst, boolean isLast) {
                iconView.setImageResource(item.iconResId);
                titleView.setText(item.titleResId);
                subtitleView.setText(item.subtitleResId);
                // Visibility is set both ways so a recycled row that hid its subtitle shows it
                // again.
                subtitleView.setVisibility(item.subtitleResId == R.string.category_empty_subtitle ? View.GONE : View.VISIBLE);

                // Only the outer edges of the list get card corners and extra padding
                cardView.setEnabledSides(isFirst, isLast);
                // Middle rows get zero vertical padding, clearing any padding left from a recycled
                // edge row.
                rootView.setPadding(0, isFirst ? paddingPx : 0, 0, isLast ? paddingPx : 0);
            }
        }
    }

    /**
     * key is passed to bulletinAddIntent, and the three int fields are resource ids.
     */
    public static class CategoryItem {

        public final String key;
        public final int iconResId;
        public final int titleResId;
        public final int subtitleResId;

        public CategoryItem(String key, int iconResId, int titleResId, int subtitleResId) {
            this.key = key;
            this.iconResId = iconResId;
            this.titleResId = titleResId;
            this.subtitleResId = subtitleResId;
        }
    }
}
