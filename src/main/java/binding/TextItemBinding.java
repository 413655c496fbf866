/*
 * Ties a text row to its title view through the row's tag, letting an adapter reuse a recycled row
 * without inflating it or looking up its views again.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.norlavia.android.app.R;

/**
 * Views of one R.layout.text_item row. bind reuses convertView when it holds such a row, else inflates one.
 */
public final class TextItemBinding {

    public final View root;
    public final TextView title;

    private TextItemBinding(View root) {
        this.root = root;
        this.title = root.findViewById(R.id.title);
    }

    public static TextItemBinding bind(View convertView, LayoutInflater inflater, ViewGroup parent) {
        if (convertView != null && convertView.getTag() instanceof TextItemBinding) {
            return (TextItemBinding) convertView.getTag();
        }
        TextItemBinding binding = new TextItemBinding(inflater.inflate(R.layout.text_item, parent, false));
        // Without this tag the instanceof check above never matches, and every call would inflate
        // a new row.
        binding.root.setTag(binding);
        return binding;
    }
}
