/*
 * Keeps an icon row's title view on the row through its tag, so reusing a recycled row skips both
 * inflation and the view lookup.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.norlavia.android.app.R;

/**
 * Views of one R.layout.icon_item row. bind reuses convertView when it holds such a row, else inflates one.
 */
public final class IconItemBinding {

    public final View root;
    public final TextView title;

    private IconItemBinding(View root) {
        this.root = root;
        this.title = root.findViewById(R.id.title);
    }

    public static IconItemBinding bind(View convertView, LayoutInflater inflater, ViewGroup parent) {
        // A null convertView, or one tagged by another binding class, leads to a newly inflated
        // row.
        if (convertView != null && convertView.getTag() instanceof IconItemBinding) {
            return (IconItemBinding) convertView.getTag();
        }
        IconItemBinding binding = new IconItemBinding(inflater.inflate(R.layout.icon_item, parent, false));
        binding.root.setTag(binding);
        return binding;
    }
}
