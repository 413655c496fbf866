/*
 * Backs a list view with an array. The list calls getCount and getView, and getView passes each
 * position's item to the subclass's getItemView.
 */
package adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter over an array of items: subclasses build each row in getItemView from its item.
 */
public abstract class BaseArrayAdapter<T> extends BaseAdapter {

    public T[] items;

    /**
     * The array is kept as given and not copied. notifyDataSetChanged makes the list ask again for
     * the count and the rows.
     */
    public void setItems(T[] items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null array reads as an empty list.
        return items != null ? items.length : 0;
    }

    @Override
    public T getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, getItem(position), convertView, parent);
    }

    public abstract View getItemView(int position, T item, View convertView, ViewGroup parent);
}
