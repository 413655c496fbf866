/*
 * Drives a SearchView's suggestion list from SuggestionItem objects. setSuggestions copies the
 * list and builds a cursor whose only column holds each item's index. CursorAdapter then calls
 * newView and bindView for each row, and bindView maps the index back to an item to fill the icon,
 * title and subtitle. setSuggestions replaces the items and the cursor together.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.List;

import app.model.SuggestionItem;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.util.StringUtils;

/**
 * Suggestion rows of the home search box. SearchView takes a cursor adapter, so the items are
 * listed in a cursor of row numbers and each row is drawn from the item at that number.
 */
public class SuggestionItemAdapter extends CursorAdapter {

    public static final String[] COLUMNS = {"_id"};

    public List<SuggestionItem> items = new ArrayList<>();

    public SuggestionItemAdapter(Context context) {
        super(context, null, 0);
    }

    /**
     * Null clears the rows.
     */
    public void setSuggestions(List<SuggestionItem> suggestions) {
        // Because a copy is kept, later changes to the caller's list cannot shift the items out of
        // step with the cursor rows.
        items = suggestions != null ? new ArrayList<>(suggestions) : new ArrayList<>();
        // The second argument only presizes the cursor.
        MatrixCursor cursor = new MatrixCursor(COLUMNS, items.size());
        for (int i = 0; i < items.size(); i++) {
            cursor.addRow(new Object[]{i});
        }
        changeCursor(cursor);
    }

    /**
     * Null for a position that has no item.
     */
    public SuggestionItem getSuggestion(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_search_suggestion, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column 0 holds the item's index. If the items list has no entry at that index, the
        // recycled view is left as it was.
        SuggestionItem item = getSuggestion(cursor.getInt(0));
        if (item == null) {
            return;
        }
        ImageView icon = view.findViewById(R.id.suggestion_icon);
        TextView title = view.findViewById(R.id.suggestion_title);
        TextView subtitle = view.findViewById(R.id.suggestion_subtitle);
        title.setText(item.title);
        subtitle.setText(item.subtitle);
        // An empty subtitle is hidden rather than shown blank.
        subtitle.setVisibility(StringUtils.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE);
        // An icon of 0 means no drawable, which is the value the SuggestionItem constructor
        // without an icon sets.
        if (item.icon != 0) {
            icon.setImageResource(item.icon);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
    }
}
