package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import geo.City;
import geo.GeoNode;

/**
 * Rows of the city picker (GeoHistoryFragment): the recently chosen cities first, then either the
 * places of the current level, or a row for the current place as a whole and a header above its
 * places. Header rows are not clickable and getItem gives null for them.
 */
public class GeoHistoryAdapter extends BaseAdapter {

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_HEADER = 1;

    public final LayoutInflater inflater;
    public final List<GeoNode> history = new ArrayList<>();
    public final List<Row> rows = new ArrayList<>();

    public GeoHistoryAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setHistory(List<GeoNode> history) {
        this.history.clear();
        if (history != null) {
            this.history.addAll(history);
        }
        notifyDataSetChanged();
    }

    /**
     * Shows the parent as a row of its own (titled parentTitle, with the place's name unless it is
     * the root), then a header listTitle and the places below it.
     */
    public void setItemsWithHeaders(List<GeoNode> items, GeoNode parent, String parentTitle, String listTitle) {
        rows.clear();
        if (parent != null) {
            City city = (City) parent.value;
            String title = parent.isRoot() ? parentTitle : parentTitle + ": " + city.name;
            rows.add(new Row(title, parent));
        }
        if (items != null && !items.isEmpty()) {
            rows.add(new Row(listTitle, null));
            addItems(items);
        }
        notifyDataSetChanged();
    }

    public void setItems(List<GeoNode> items) {
        rows.clear();
        addItems(items);
        notifyDataSetChanged();
    }

    private void addItems(List<GeoNode> items) {
        if (items != null) {
            for (GeoNode node : items) {
                rows.add(new Row(((City) node.value).name, node));
            }
        }
    }

    private Row getRow(int position) {
        if (position < history.size()) {
            GeoNode node = history.get(position);
            return new Row(((City) node.value).name, node);
        }
        return rows.get(position - history.size());
    }

    @Override
    public int getCount() {
        return history.size() + rows.size();
    }

    @Override
    public GeoNode getItem(int position) {
        return getRow(position).node;
    }

    @Override
    public long getItemId(int position) {
        GeoNode node = getItem(position);
        return node != null ? ((City) node.value).id : -1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getRow(position).node == null ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getRow(position).node != null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = getRow(position);
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(row.node == null
                    ? android.R.layout.preference_category : android.R.layout.simple_list_item_1, parent, false);
        }
        TextView text = view.findViewById(android.R.id.title);
        if (text == null) {
            text = view.findViewById(android.R.id.text1);
        }
        text.setText(row.title);
        return view;
    }

    public static class Row {
        public final String title;
        public final GeoNode node;

        public Row(String title, GeoNode node) {
            this.title = title;
            this.node = node;
        }
    }
}
