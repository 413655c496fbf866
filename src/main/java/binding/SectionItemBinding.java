/*
 * Keeps a section row's title view on the row's tag, so each section row is inflated and searched
 * for its title only once.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.norlavia.android.app.R;

/**
 * Views of one R.layout.section_item row. bind reuses convertView when it holds such a row, else inflates one.
 */
public final class SectionItemBinding {

    public final View root;
    public final TextView title;

    private SectionItemBinding(View root) {
        this.root = root;
        this.title = root.findViewById(R.id.title);
    }

    public static SectionItemBinding bind(View convertView, LayoutInflater inflater, ViewGroup parent) {
        if (convertView != null && convertView.getTag() instanceof SectionItemBinding) {
            return (SectionItemBinding) convertView.getTag();
        }
        // Inflating with attachToRoot false leaves adding the row to the list, while parent still
        // supplies its layout params.
        SectionItemBinding binding = new SectionItemBinding(inflater.inflate(R.layout.section_item, parent, false));
        binding.root.setTag(binding);
        return binding;
    }
}
