package ru.norlavia.android.app.ui.fragment;

import android.annotation.SuppressLint;
import androidx.loader.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.Nullable;

import app.adapters.GeoHistoryAdapter;

import geo.City.GeoType;
import geo.GeoNode;

import loaders.GeoHistoryLoader;
import loaders.GeoTreeLoader;
import loader.LoaderCallbacks;

import java.util.List;

import provider.Future;

import app.prefs.SearchHistory;
import app.prefs.AppPrefs;

import app.norlavia.ViewUtils;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.BaseListFragment;
import ru.norlavia.android.app.util.SysUtils;
import ru.norlavia.android.app.util.StringUtils;

/**
 * List of geo nodes from one loaded geo tree. The list may skip levels that have only one child.
 * Picking an item reports the item and the loaded tree root to the host activity.
 */
public class GeosFragment extends BaseListFragment
{
	public interface GeoSelectListener
	{
		void onSelected(GeoNode selectedGeo, GeoNode parentGeo);
	}



	public final AppPrefs appPrefs = container.getAppPrefs();
	public final SearchHistory geoHistory = container.getSearchHistoryFactory().getCurrent();

	public GeoHistoryAdapter adapter;

	@Nullable
	public GeoType geoType;
	public int geoId;

	public GeoNode geo;

	public boolean enabled;



	@SuppressLint("ValidFragment")
	public GeosFragment(int geoId, GeoType geoType, boolean enabled)
	{
		// Stores the values under the same extras keys that onCreate reads back.
		Bundle args = getArguments();

		args.putInt("ru.norlavia.android.app.extra.GEO_ID", geoId);
		args.putSerializable("ru.norlavia.android.app.extra.GEO_TYPE", geoType);
		args.putBoolean("ru.norlavia.android.app.extra.ENABLED", enabled);
	}


	@SuppressWarnings("unused")
	public GeosFragment()
	{
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		geoId = args.getInt("ru.norlavia.android.app.extra.GEO_ID");
		geoType = (GeoType) args.getSerializable("ru.norlavia.android.app.extra.GEO_TYPE");
		enabled = args.getBoolean("ru.norlavia.android.app.extra.ENABLED");

		// Seeds an empty history with the stored location, but only when it is a city. A stored id
		// of -1 is skipped.
		if (appPrefs.getSelectedGeo() != -1 && appPrefs.getSelectedGeoType() == GeoType.CITY && geoHistory.isGeoHistoryEmpty()) {
			geoHistory.addGeoHistory(appPrefs.getSelectedGeo());
		}
	}



	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		SysUtils.acceptIfInstance(
				GeoSelectListener.class,
				getActivity(),
				listener -> selectItem(position, listener)
		);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		ViewUtils.styleListView(getListView());

		adapter = new GeoHistoryAdapter(view.getContext());

		setListAdapter(adapter);

		getLoaderManager().initLoader(R.id.loader_geo_tree, null, geoTreeLoader);

		// History entries are loaded only at the root level, and they are loaded from the history
		// ids as they stand now.
		if (geoType == GeoType.ROOT) {
			getLoaderManager().initLoader(R.id.loader_geo_nodes, null, geoNodesLoader);
		}
	}



	private void selectItem(int position, GeoSelectListener listener)
	{
		GeoNode selected = adapter.getItem(position);
		// The parent is the root of the loaded tree, not the parent of the list level shown. It
		// stays null until the tree has loaded.
		listener.onSelected(selected, geo);
	}



	public final LoaderCallbacks<List<GeoNode>> geoNodesLoader = new LoaderCallbacks<List<GeoNode>>()
	{
		@Override
		public Loader<Future<List<GeoNode>>> onCreateLoader(int id, Bundle args)
		{
			return (Loader) new GeoHistoryLoader(app, GeoType.CITY, geoHistory.getGeoHistory());
		}

		@Override
		public void onLoadFinished(Loader<Future<List<GeoNode>>> loader, Future<List<GeoNode>> r)
		{
			try {
				// On failure the error is only logged, so the adapter has no history set.
				adapter.setHistory(r.get());
			} catch (Exception e) {
				SysUtils.logError(GeosFragment.class.getSimpleName(), "Unable to set geo history", e);
			}
		}
	};

	public final LoaderCallbacks<GeoNode> geoTreeLoader = new LoaderCallbacks<GeoNode>()
	{
		@Override
		public Loader<Future<GeoNode>> onCreateLoader(int id, Bundle args)
		{
			ViewUtils.showActivityLoading(getActivity());
			// A null type falls back to ROOT. Progress shown here is hidden only on success.
			return (Loader) new GeoTreeLoader(app, geoType != null ? geoType : GeoType.ROOT, geoId);
		}

		@Override
		public void onLoadFinished(Loader<Future<GeoNode>> loader, Future<GeoNode> r)
		{
			try {
				geo = r.get();
				// Lists the first level that has more than one choice. For example, root -> one
				// region -> 5 cities shows the 5 cities.
				GeoNode singleChildParentNode = singleChildLeaf(geo);

				// FEDERAL trees and disabled fragments get a plain list with no parent header.
				if (enabled && geo.value.type != GeoType.FEDERAL) {
					//noinspection ConstantConditions
					adapter.setItemsWithHeaders(
							singleChildParentNode.children, // selectable list
							geo, // for select action
							geo.value.type == GeoType.ROOT ? geo.value.name : getString(R.string.geo_select_region), // title of parent
							singleChildParentNode.value.type == GeoType.ROOT ? getString(R.string.geo_federals) : getString(R.string.geos) // title of selectable list
					);
				} else {
					adapter.setItems(singleChildParentNode.children);
				}

				// An id of 0 or an empty name falls back to the default title.
				if (geo.value.id == 0 || StringUtils.isEmpty(geo.value.name)) {
					getActivity().setTitle(R.string.title_activity_geo);
				} else {
					getActivity().setTitle(geo.value.name);
				}

				ViewUtils.hideActivityLoading(getActivity());
			} catch (Exception e) {
				ViewUtils.showActivityError(getActivity(), e, true, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Restarting drops the failed result and rebuilds the loader. initLoader
						// would reuse the failed result.
						getLoaderManager().restartLoader(R.id.loader_geo_tree, null, geoTreeLoader);
					}
				});
			}
		}


		// Returns the first node whose children are null, empty or more than one.
		private GeoNode singleChildLeaf(GeoNode geoTree)
		{
			GeoNode parentNode = geoTree;
			List<GeoNode> nodes = parentNode.children;

			if (nodes != null && nodes.size() == 1) {
				parentNode = singleChildLeaf(nodes.get(0)); // recursion for single child nodes
			}

			return parentNode;
		}
	};

}
