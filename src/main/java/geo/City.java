package geo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place of the site's region tree: the root, a federal district, a region or a city.
 */
public class City implements Serializable {

    /**
     * Levels of the region tree, from the top. Stored by name in AppPrefs and passed in intents.
     */
    public enum GeoType {
        ROOT,
        FEDERAL,
        REGION,
        CITY
    }

    public final int id;
    public final String name;
    public final GeoType type;

    public City(int id, String name, GeoType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    /**
     * Reads {"id": 4, "name": "...", "type": "CITY"}; the type is a GeoType name, in any case.
     */
    public static City fromJson(JSONObject json) throws JSONException {
        return new City(json.getInt("id"), json.optString("name", ""),
                GeoType.valueOf(json.getString("type").toUpperCase(java.util.Locale.US)));
    }

    @Override
    public String toString() {
        return type + " " + id + " " + name;
    }
}
