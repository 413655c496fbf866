/*
 * Handles the geo tree loader for GeoHistoryFragment: it creates the loader from the fragment's
 * geo id and type, then fills the adapter, sets the activity title and clears the loading state,
 * or shows a retryable error on failure. It writes the loaded node back into the fragment's
 * selectedGeo.
 */
package app.fragments;

import android.os.Bundle;

import androidx.loader.content.Loader;

import loaders.GeoTreeLoader;
import loaders.ListLoaderCallbacks;

import provider.Future;

import app.norlavia.ViewUtils;

import geo.City;
import geo.City.GeoType;
import geo.GeoNode;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.util.StringUtils;

public class GeoTreeLoaderCallbacks
    extends ListLoaderCallbacks
{

    public final GeoHistoryFragment fragment;

    public GeoTreeLoaderCallbacks(GeoHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDataLoaded(Future op) {
        try {
            fragment.selectedGeo = (GeoNode) op.get();
            // Items come from the collapsed leaf, while the headers and the title still use the
            // loaded node.
            final GeoNode leaf = resolveLeaf(fragment.selectedGeo);
            // A federal node, or a disabled fragment, gets a plain list; otherwise headers are
            // added, naming a root node directly or using the prefix strings.
            if (fragment.enabled && ((City) fragment.selectedGeo.value).type != GeoType.FEDERAL) {
                fragment.adapter.setItemsWithHeaders(leaf.children, fragment.selectedGeo,
                        ((City) fragment.selectedGeo.value).type == GeoType.ROOT
                                ? ((City) fragment.selectedGeo.value).name
                                : fragment.getString(R.string.current_geo_current_prefix),
                        ((City) leaf.value).type == GeoType.ROOT
                                ? fragment.getString(R.string.current_geo_all_russia)
                                : fragment.getString(R.string.current_geo_current_whole_prefix));
            } else {
                fragment.adapter.setItems(leaf.children);
            }

            // An id of 0 or an empty name falls back to the q_geo_change title.
            if (((City) fragment.selectedGeo.value).id != 0 && !StringUtils.isEmpty(((City) fragment.selectedGeo.value).name)) {
                fragment.getActivity().setTitle(((City) fragment.selectedGeo.value).name);
            } else {
                fragment.getActivity().setTitle(R.string.q_geo_change);
            }

            ViewUtils.hideActivityLoading(fragment.getActivity());
        } catch (Exception e) {
            // Retry restarts the same loader id with the same callbacks.
            ViewUtils.showActivityError(fragment.getActivity(), e, true,
                    v -> fragment.getLoaderManager().restartLoader(R.id.geo_loader, null, fragment.loaderCallbacks));
        }
    }

    /**
     * Descends through nodes that have exactly one child.
     *
     * @param root Node to start from.
     * @return First node that doesn't have exactly one child.
     */
    public final GeoNode resolveLeaf(GeoNode root) {
        // Example: a root with one child A, where A has children B and C, returns A; a node with
        // zero or null children is returned as is.
        if (root.children != null && root.children.size() == 1) {
            return resolveLeaf((GeoNode) root.children.get(0));
        }
        return root;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        ViewUtils.showActivityLoading(fragment.getActivity());
        // A null geoType defaults to ROOT.
        return new GeoTreeLoader(
                GeoHistoryFragment.getApp(fragment),
                fragment.geoType != null ? fragment.geoType : GeoType.ROOT,
                fragment.geoId
        );
    }
}
