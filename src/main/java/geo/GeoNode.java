package geo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place of the region tree with the places below it. Resolvers hand out nodes of one shared tree: do not change it.
 */
public class GeoNode<T extends City> {

    public final T value;
    public final List<GeoNode<T>> children;
    public final GeoNode<T> parent;

    public GeoNode(T value, GeoNode<T> parent, List<GeoNode<T>> children) {
        this.value = value;
        this.parent = parent;
        this.children = children;
    }

    public boolean isRoot() {
        return value.type == City.GeoType.ROOT;
    }

    /**
     * Reads a node and, recursively, its "children" array (absent for a leaf).
     */
    public static GeoNode<City> fromJson(JSONObject json, GeoNode<City> parent) throws JSONException {
        List<GeoNode<City>> children = new ArrayList<>();
        GeoNode<City> node = new GeoNode<>(City.fromJson(json), parent, Collections.unmodifiableList(children));
        JSONArray items = json.optJSONArray("children");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                children.add(fromJson(items.getJSONObject(i), node));
            }
        }
        return node;
    }

    @Override
    public String toString() {
        return value + " (" + children.size() + ")";
    }
}
