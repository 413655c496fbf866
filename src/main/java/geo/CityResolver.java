package geo;

import java.util.List;

import ru.norlavia.android.app.model.exception.ModelException;

/**
 * Finds places of the site's region tree.
 */
public interface CityResolver {

    /**
     * The node of the place with its subtree; ROOT gives the whole tree whatever the id.
     *
     * @throws ru.norlavia.android.app.model.exception.NotFoundException when the tree holds no such place
     */
    GeoNode<City> getGeo(City.GeoType type, int id) throws ModelException;

    /**
     * Like getGeo, but null when the tree holds no such place.
     */
    GeoNode<City> findById(City.GeoType type, int id) throws ModelException;

    /**
     * The city the site suggests for the coordinates; null when it suggests none.
     */
    City findByLocation(double latitude, double longitude) throws ModelException;

    /**
     * Cities whose name starts with the query, or holds a word that does, ignoring case; in tree order.
     */
    List<City> findByName(String query) throws ModelException;
}
