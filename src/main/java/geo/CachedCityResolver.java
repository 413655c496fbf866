package geo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import api.ApiService;
import cache.Cache;
import cache.ExpirableCache;
import ru.norlavia.android.app.model.exception.FatalException;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.model.exception.NotFoundException;

/**
 * Resolves places against the site's region tree (/api/regions), kept as its JSON text in the tiered cache, and the
 * site's city suggestions for coordinates (/api/1.0/suggest_city), kept in the location cache.
 * <p>
 * The tree is fetched again once the tiered cache is no longer valid. When that fetch fails and a stale tree is
 * stored, the stale tree is used and its lifetime extended (the cache's shorter stale lifetime), so the next try
 * waits; with nothing stored the failure is thrown.
 * <p>
 * /api/regions answers the tree's root NODE: {"id": 0, "name": "...", "type": "ROOT", "children": [NODE, ...]}, with
 * types ROOT, FEDERAL, REGION, CITY (a city has no children; other keys are ignored). /api/1.0/suggest_city/LAT/LON
 * answers the suggested city flat, {"id": 202, "name": "...", "type": "CITY"}, or an object without "id" when there
 * is none.
 */
public class CachedCityResolver implements CityResolver {

    public final ApiService api;
    public final ExpirableCache regionsCache;
    public final Cache locationCache;

    /**
     * The tree parsed from regionsJson; parsed again when the cache hands out another text.
     */
    public Object regionsJson;
    public GeoNode<City> root;
    public Map<String, GeoNode<City>> index;

    public CachedCityResolver(ApiService api, ExpirableCache regionsCache, Cache locationCache) {
        this.api = api;
        this.regionsCache = regionsCache;
        this.locationCache = locationCache;
    }

    public static String key(City.GeoType type, int id) {
        return type.name() + ":" + id;
    }

    @Override
    public GeoNode<City> getGeo(City.GeoType type, int id) throws ModelException {
        GeoNode<City> node = findById(type, id);
        if (node == null) {
            throw new NotFoundException("No geo " + key(type, id), null);
        }
        return node;
    }

    @Override
    public synchronized GeoNode<City> findById(City.GeoType type, int id) throws ModelException {
        loadRegions();
        return type == City.GeoType.ROOT ? root : index.get(key(type, id));
    }

    @Override
    public City findByLocation(double latitude, double longitude) throws ModelException {
        final String key = "location:" + latitude + "," + longitude;
        Object cached = locationCache.get(key);
        if (cached instanceof City) {
            return (City) cached;
        }
        JSONObject city = api.fetchCityByLocation(latitude, longitude);
        if (!city.has("id")) {
            return null;
        }
        try {
            City result = City.fromJson(city);
            locationCache.put(key, result);
            return result;
        } catch (JSONException | IllegalArgumentException e) {
            throw new FatalException("Unable to parse city: " + city, e);
        }
    }

    @Override
    public synchronized List<City> findByName(String query) throws ModelException {
        loadRegions();
        List<City> result = new ArrayList<>();
        String prefix = query.trim().toLowerCase(Locale.getDefault());
        if (!prefix.isEmpty()) {
            collectByName(root, prefix, result);
        }
        return result;
    }

    public final void collectByName(GeoNode<City> node, String prefix, List<City> result) {
        if (node.value.type == City.GeoType.CITY) {
            String name = node.value.name.toLowerCase(Locale.getDefault());
            if (name.startsWith(prefix) || name.contains(" " + prefix) || name.contains("-" + prefix)) {
                result.add(node.value);
            }
        }
        for (GeoNode<City> child : node.children) {
            collectByName(child, prefix, result);
        }
    }

    /**
     * Makes root and index hold the current tree.
     */
    public final void loadRegions() throws ModelException {
        // A stale stored value still serves when the fetch fails
        boolean valid = regionsCache.isValid();
        Object stored = regionsCache.get();
        if (stored == null || !valid) {
            try {
                String fetched = api.fetchRegions().toString();
                parse(fetched);
                regionsJson = fetched;
                regionsCache.put(fetched);
                stored = fetched;
            } catch (ModelException e) {
                if (stored == null) {
                    throw e;
                }
                regionsCache.extendLifetime();
            }
        }
        if (stored != regionsJson) {
            parse((String) stored);
            regionsJson = stored;
        }
    }

    public final void parse(String json) throws ModelException {
        try {
            GeoNode<City> tree = GeoNode.fromJson(new JSONObject(json), null);
            Map<String, GeoNode<City>> nodes = new HashMap<>();
            addToIndex(tree, nodes);
            root = tree;
            index = nodes;
        } catch (JSONException | IllegalArgumentException e) {
            throw new FatalException("Unable to parse regions", e);
        }
    }

    public static void addToIndex(GeoNode<City> node, Map<String, GeoNode<City>> nodes) {
        nodes.put(key(node.value.type, node.value.id), node);
        for (GeoNode<City> child : node.children) {
            addToIndex(child, nodes);
        }
    }
}
