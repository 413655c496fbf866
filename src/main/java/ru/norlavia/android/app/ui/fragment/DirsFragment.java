/*
 * Lists the directory entries from DirItems.ITEMS in grouped cards and opens the directory screen
 * for the tapped entry. When an entry has no URL, or its URL intent fails, the entry's own intents
 * are tried instead. ItemAdapter maps each entry's exact class to one of four row layouts and sets
 * card sides and padding from position and showDivider. A last-search plate is inflated into the
 * list's parent when the view is created, filled or hidden on each resume from the current search
 * history, and removed in onDestroyView.
 */
package ru.norlavia.android.app.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.norlavia.android.cardview.library.CardView;

import java.util.HashMap;
import java.util.Map;

import adapter.BaseArrayAdapter;

import binding.CardItemBinding;
import binding.IconItemBinding;
import binding.SectionItemBinding;
import binding.TextItemBinding;

import app.deeplink.DeepLinkRouter;

import app.prefs.SearchHistory;

import app.norlavia.ViewUtils;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.BaseListFragment;
import ru.norlavia.android.app.util.SysUtils;
import ru.norlavia.android.app.util.StringUtils;

/**
 * The directories selection list.
 */
public class DirsFragment extends BaseListFragment {

  /**
   * A field initializer, so the inherited container must already provide the router when the
   * fragment is constructed.
   */
  public final DeepLinkRouter navigator = container.getDeepLinkRouter();

  /**
   * Set together by addLastSearchPlate and cleared together by removeLastSearchPlate. Both stay
   * null when the parent is of another layout type, and after the view is destroyed.
   */
  @Nullable public ViewGroup plateContainer;
  @Nullable public View lastSearchPlate;

  /**
   * Logs url and title joined by a space with value 1L, then opens the directory at the remembered
   * search URL.
   */
  private void onLastSearchContinue(String url, String title, View v) {
    String message = url + " " + title;
    tracker.trackActionEvent(R.string.ga_action_last_search_continue, message, 1L);

    startActivity(navigator.dirIntent(url, "https://www.classifieds.example"));
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    // The cast holds because the adapter only holds Item and its subclasses; a tap beyond the
    // adapter gives null, which both branches below skip.
    Item item = (Item) l.getItemAtPosition(position);

    // Entries with a URL go through the router. If building or starting that intent throws, the
    // error is logged and control falls through to the intents below.
    if (item != null && item.url != null) {
      try {
        startActivity(navigator.dirIntent(item.url, "https://www.classifieds.example"));
        return;
      } catch (RuntimeException e) {
        logError(e);
      }
    }

    if (item == null || item.primaryIntent == null) {
      return;
    }

    // ActivityNotFoundException is caught before RuntimeException, its supertype. Only that case
    // tries fallbackIntent; any other failure is just logged.
    try {
      startActivity(item.primaryIntent);
    } catch (ActivityNotFoundException e) {
      if (item.fallbackIntent != null) {
        try {
          startActivity(item.fallbackIntent);
        } catch (RuntimeException ex) {
          logError(ex);
        }
      }
    } catch (RuntimeException e) {
      logError(e);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    ViewUtils.styleListView(getListView());
    setListAdapter(new ItemAdapter(view.getContext(), DirItems.ITEMS));
  }

  public static void logError(Exception e) {
    SysUtils.logError(DirsFragment.class.getSimpleName(),
      "Unable to to start activity", e);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Re-read on each resume, so the plate shows the search history as it is when the screen comes
    // back.
    updateLastSearchPlate();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = super.onCreateView(inflater, container, savedInstanceState);
    // The container here is the parameter, which shadows the inherited field. The plate goes into
    // that container's parent, not into this fragment's view, so it has to be removed explicitly
    // in onDestroyView.
    addLastSearchPlate(container, inflater);
    return root;
  }

  @Override
  public void onDestroyView() {
    // Runs before the superclass teardown while plateContainer still holds the plate.
    removeLastSearchPlate();
    super.onDestroyView();
  }

  public final void addLastSearchPlate(ViewGroup content, LayoutInflater inflater) {
    ViewParent parent = content.getParent();

    // Only these two parent types get a plate. For any other parent the fields stay null, and both
    // update and remove do nothing.
    if (parent instanceof CoordinatorLayout || parent instanceof FrameLayout) {
      plateContainer = (ViewGroup) parent;
      // Inflated with attachToRoot false so the parent's layout params apply. It is then added
      // explicitly and kept hidden until updateLastSearchPlate decides.
      lastSearchPlate = inflater.inflate(R.layout.view_last_search_plate, plateContainer, false);
      lastSearchPlate.setVisibility(View.GONE);
      plateContainer.addView(lastSearchPlate);
    }
  }

  public final void removeLastSearchPlate() {
    if (plateContainer != null && lastSearchPlate != null) {
      plateContainer.removeView(lastSearchPlate);

      lastSearchPlate = null;
      plateContainer = null;
    }
  }

  public final void updateLastSearchPlate() {
    if (lastSearchPlate != null) {
      // This container is the inherited field, not the onCreateView parameter.
      SearchHistory search = container.getSearchHistoryFactory().getCurrent();

      final String url = search.getLastSearchUrl();
      final String title = search.getLastSearchTitle();

      // Both values are needed, because the message shows the title and the action opens the URL;
      // if either is empty the plate stays hidden.
      if (StringUtils.isEmpty(url) || StringUtils.isEmpty(title)) {
        lastSearchPlate.setVisibility(View.GONE);
      } else {
        ((TextView) lastSearchPlate.findViewById(R.id.plate_message)).setText(getString(R.string.message_last_search, title));

        View action = lastSearchPlate.findViewById(R.id.plate_action);
        // The listener captures the final locals and is replaced on each update, so a tap uses the
        // values read at the latest resume.
        action.setOnClickListener(view -> onLastSearchContinue(url, title, view));

        lastSearchPlate.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * List entry. When showDivider is true, the adapter closes this card at the bottom and opens a
   * new one at the next row.
   */
  public static class Item {
    public final int titleRes;
    @Nullable public final String url;
    @Nullable public final Intent primaryIntent;
    @Nullable public final Intent fallbackIntent;

    public final boolean showDivider;

    public Item(int titleRes, @Nullable String url) {
      this(titleRes, url, false);
    }

    public Item(int titleRes, @Nullable String url, boolean showDivider) {
      this.titleRes = titleRes;
      this.url = url;
      this.primaryIntent = null;
      this.fallbackIntent = null;
      this.showDivider = showDivider;
    }
  }

  /**
   * Header row built with a null URL, so onListItemClick skips the router branch for it.
   */
  public static class SectionItem extends Item {

    public SectionItem(int titleRes) {
      super(titleRes, null);
    }
  }

  public static class IconItem extends Item {
    public final int iconRes;

    public IconItem(int titleRes, int iconRes, String url) {
      super(titleRes, url);
      this.iconRes = iconRes;
    }

    public IconItem(int titleRes, int iconRes, String url, boolean showDivider) {
      super(titleRes, url, showDivider);
      this.iconRes = iconRes;
    }
  }

  public static class CardItem extends IconItem {
    public final int subtitleRes;

    public CardItem(int titleRes, int iconRes, String url, int subtitleRes, boolean showDivider) {
      super(titleRes, iconRes, url, showDivider);
      this.subtitleRes = subtitleRes;
    }
  }

  public static class ItemAdapter extends BaseArrayAdapter<Item> {

    /**
     * Keyed on the exact runtime class, so a subclass not listed here gets -1 from getItemViewType
     * and makes getItemView throw.
     */
    public final Map<Class, Integer> viewTypes = new HashMap<>();

    public final LayoutInflater inflater;

    public final int topPadding;
    public final int bottomPadding;

    /**
     * Ids 0 to 3 must match the cases in getItemView and stay below getViewTypeCount, which is the
     * map size, 4.
     */
    private ItemAdapter(Context context, Item[] objects) {
      viewTypes.put(CardItem.class, 0);
      viewTypes.put(IconItem.class, 1);
      viewTypes.put(SectionItem.class, 2);
      viewTypes.put(Item.class, 3);

      inflater = LayoutInflater.from(context);
      topPadding = context.getResources().getDimensionPixelOffset(R.dimen.small);
      // The last row gets small plus larger below it. For example, if small is 8px and larger is
      // 24px, the first row gets 8px on top and the last row 32px at the bottom.
      bottomPadding = context.getResources().getDimensionPixelOffset(R.dimen.larger) + topPadding;

      setItems(objects);
    }

    @Override
    public int getViewTypeCount() {
      return viewTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
      Item item = getItem(position);
      // getClass gives the exact class, so a CardItem maps to 0 even though it is also an
      // IconItem; a null item or an unlisted class gives -1.
      return item != null ? SysUtils.firstNonNull(viewTypes.get(item.getClass()), -1) : -1;
    }

    @Override
    public View getItemView(int position, Item item, View convertView, ViewGroup parent) {
      View itemView;

      switch (getItemViewType(position)) {
        case 0:
          itemView = bindCardItem((CardItem) item, convertView, parent);
          break;
        case 1:
          itemView = bindIconItem((IconItem) item, convertView, parent);
          break;
        case 2:
          itemView = bindSectionItem((SectionItem) item, convertView, parent);
          break;
        case 3:
          itemView = bindItem(item, convertView, parent);
          break;
        default:
          throw new IllegalArgumentException("Unknown item type");
      }

      // prevItem is null for row 0, so only the firstItem test can open the card there.
      Item prevItem = position > 0 && position < getCount() ? getItem(position - 1) : null;

      // Example with three rows where only the second has showDivider: row 0 gets a top side, row
      // 1 a bottom side, and row 2 both a top (after the divider) and a bottom (last row).
      boolean firstItem = position == 0;
      boolean lastItem = position == getCount() - 1;

      CardView card = itemView.findViewById(R.id.card);
      // A top side shows on the first row or after an item with showDivider set; a bottom side
      // shows on the last row or when this item has showDivider set.
      card.setEnabledSides((firstItem || prevItem != null && prevItem.showDivider), (lastItem || item.showDivider));

      // Middle rows get zero padding, so recycled views do not keep the end spacing of an earlier
      // position.
      itemView.setPadding(0, firstItem ? topPadding : 0, 0, lastItem ? bottomPadding : 0);

      return itemView;
    }

    public final View bindCardItem(CardItem item, View convertView, ViewGroup parent) {
      CardItemBinding uiBinding = CardItemBinding.bind(convertView, inflater, parent);

      uiBinding.title.setText(item.titleRes);
      uiBinding.subtitle.setText(item.subtitleRes);
      uiBinding.icon.setImageResource(item.iconRes);

      return uiBinding.root;
    }

    public final View bindIconItem(IconItem item, View convertView, ViewGroup parent) {
      IconItemBinding uiBinding = IconItemBinding.bind(convertView, inflater, parent);

      uiBinding.title.setText(item.titleRes);
      // The icon becomes the title's left compound drawable at its intrinsic size, not a separate
      // image view.
      uiBinding.title.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);

      return uiBinding.root;
    }

    public final View bindSectionItem(SectionItem item, View convertView, ViewGroup parent) {
      SectionItemBinding uiBinding = SectionItemBinding.bind(convertView, inflater, parent);

      uiBinding.title.setText(item.titleRes);

      return uiBinding.root;
    }

    public final View bindItem(Item item, View convertView, ViewGroup parent) {
      TextItemBinding uiBinding = TextItemBinding.bind(convertView, inflater, parent);

      uiBinding.title.setText(item.titleRes);

      return uiBinding.root;
    }
  }
}
