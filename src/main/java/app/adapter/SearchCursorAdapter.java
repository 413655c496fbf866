/*
 * Shows completion strings in a list by packing them into an in-memory cursor with id and text
 * columns. CursorAdapter walks that cursor to inflate and fill one text row per string. Each
 * setSuggestions call replaces the cursor, and getSuggestion reads a row back by its position.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import ru.norlavia.android.app.R;

/**
 * Completion rows of a web page's search box (WebSearchController): one text per row.
 */
public class SearchCursorAdapter extends CursorAdapter {

    /**
     * CursorAdapter expects a column named _id. The text sits in column 1, which getSuggestion and
     * bindView read.
     */
    public static final String[] COLUMNS = {"_id", "suggestion"};

    public SearchCursorAdapter(Context context) {
        super(context, null, 0);
    }

    /**
     * Null clears the rows.
     */
    public void setSuggestions(String[] suggestions) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        if (suggestions != null) {
            for (int i = 0; i < suggestions.length; i++) {
                // The row index serves as the _id, so ["a","b"] gives rows (0,"a") and (1,"b").
                cursor.addRow(new Object[]{i, suggestions[i]});
            }
        }
        // changeCursor swaps in the new cursor and closes the previous one.
        changeCursor(cursor);
    }

    /**
     * Null for a position that has no row.
     */
    public String getSuggestion(int position) {
        Cursor cursor = getCursor();
        if (cursor == null || !cursor.moveToPosition(position)) {
            return null;
        }
        return cursor.getString(1);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_search_suggestion, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView title = view.findViewById(R.id.suggestion_title);
        title.setText(cursor.getString(1));
    }
}
