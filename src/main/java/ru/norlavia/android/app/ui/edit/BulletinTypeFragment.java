/*
 * Shows the fixed list of bulletin types as cards and opens the bulletin creation screen for the
 * tapped type. ArrayAdapter inflates item_btype and writes each item's toString into btype_title.
 * The ViewHolder, kept in the row's tag, then sets the icon, title and annotation from resources.
 * It also sets card sides and padding so the rows read as one card, with spacing only at the two
 * ends.
 */
package ru.norlavia.android.app.ui.edit;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.norlavia.android.cardview.library.CardView;

import holder.BaseViewHolder;

import app.deeplink.DeepLinkRouter;

import app.norlavia.ViewUtils;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.BaseListFragment;

/**
 * Types selection for bulletin creation.
 */
public class BulletinTypeFragment extends BaseListFragment {

  /**
   * Immutable entry: name goes into the add intent, and the three ints are resource ids for the
   * icon, title and annotation.
   */
  public static class BulletinType {
    public final String name;
    public final int iconRes;
    public final int titleRes;
    public final int annotationRes;

    public BulletinType(String name, int iconRes, int titleRes, int annotationRes) {
      this.name = name;
      this.iconRes = iconRes;
      this.titleRes = titleRes;
      this.annotationRes = annotationRes;
    }
  }

  /**
   * A field initializer, so the inherited container must already hold its router when it runs,
   * which is after the superclass constructor.
   */
  public final DeepLinkRouter navigator = container.getDeepLinkRouter();

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    // The cast holds because the adapter set in onViewCreated holds only BulletinType entries.
    BulletinType type = (BulletinType) l.getItemAtPosition(position);
    if (type != null) {
      String title = getString(type.titleRes);
      // The localized title, the type name and a fixed adding URL are passed to the router to
      // build the intent.
      startActivity(navigator.bulletinAddIntent(type.name, title, "https://www.classifieds.example/adding"));
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    ViewUtils.styleListView(getListView());
    setListAdapter(new TypeAdapter(view.getContext(), BulletinTypes.TYPES));
  }

  public static final class TypeAdapter extends ArrayAdapter<BulletinType> {

    public TypeAdapter(Context context, BulletinType[] objects) {
      super(context, R.layout.item_btype, R.id.btype_title, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
      // The superclass inflates a new row or reuses convertView, so a recycled row already has its
      // ViewHolder in the tag and its views are looked up only once.
      View view = super.getView(position, convertView, parent);
      ViewHolder holder = (ViewHolder) view.getTag();

      if (holder == null) {
        holder = new ViewHolder(view);
        view.setTag(holder);
      }

      BulletinType type = getItem(position);
      if (type != null) {
        // Position 0 opens the card and position getCount()-1 closes it; in a one-item list both
        // flags are true.
        holder.bind(type, position == 0, position == getCount() - 1);
      }

      return view;
    }

    public static class ViewHolder extends BaseViewHolder {
      public final CardView card = (CardView) findView(R.id.btype_card);
      public final ImageView icon = (ImageView) findView(R.id.btype_icon);
      public final TextView title = (TextView) findView(R.id.btype_title);
      public final TextView annotation = (TextView) findView(R.id.btype_annotation);
      /**
       * Pixel size of R.dimen.small, read once per holder and used as top padding for the first
       * row and bottom padding for the last.
       */
      public final int spacing = rootView.getContext().getResources().getDimensionPixelOffset(R.dimen.small);

      public ViewHolder(View root) {
        super(root);
      }

      public void bind(@NonNull BulletinType type, boolean first, boolean last) {
        icon.setImageResource(type.iconRes);
        title.setText(type.titleRes);
        annotation.setText(type.annotationRes);
        // Entries using R.string.category_empty_subtitle as the annotation hide that line rather than leave a blank
        // gap.
        annotation.setVisibility(type.annotationRes == R.string.category_empty_subtitle ? View.GONE : View.VISIBLE);
        // Only the first row enables the card's top and only the last enables its bottom, so the
        // rows in between join into a single card.
        card.setEnabledSides(first, last);
        // Padding is set on every bind, so a recycled row that was first or last loses its extra
        // spacing when reused in the middle.
        rootView.setPadding(0, first ? spacing : 0, 0, last ? spacing : 0);
      }
    }
  }
}
