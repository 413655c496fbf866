/*
 * Keeps a card row's title, subtitle and icon views on the row itself through its tag. A list
 * adapter then looks them up once per inflated row instead of on every bind.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.norlavia.android.app.R;

/**
 * Views of one R.layout.card_item row. bind reuses convertView when it holds such a row, else inflates one.
 */
public final class CardItemBinding {

    public final View root;
    public final TextView title;
    public final TextView subtitle;
    public final ImageView icon;

    private CardItemBinding(View root) {
        this.root = root;
        this.title = root.findViewById(R.id.title);
        this.subtitle = root.findViewById(R.id.subtitle);
        this.icon = root.findViewById(R.id.icon);
    }

    public static CardItemBinding bind(View convertView, LayoutInflater inflater, ViewGroup parent) {
        // A convertView tagged with another binding type fails this check and gets a fresh card
        // row.
        if (convertView != null && convertView.getTag() instanceof CardItemBinding) {
            return (CardItemBinding) convertView.getTag();
        }
        CardItemBinding binding = new CardItemBinding(inflater.inflate(R.layout.card_item, parent, false));
        // This tag is what lets a later bind with this view skip inflation and the view lookups.
        binding.root.setTag(binding);
        return binding;
    }
}
