package loaders;

import java.util.ArrayList;
import java.util.List;

import geo.City;
import geo.GeoNode;

import loader.DataLoader;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.ModelException;

/**
 * Loads the places with the given ids (the recently chosen cities), in the order of the ids; ids the
 * region tree does not hold are left out.
 */
public class GeoHistoryLoader extends DataLoader<List<GeoNode<City>>> {

    public final City.GeoType type;
    public final int[] ids;

    public GeoHistoryLoader(App app, City.GeoType type, int[] ids) {
        super(app, false);
        this.type = type;
        this.ids = ids;
    }

    @Override
    public List<GeoNode<City>> load() throws ModelException {
        List<GeoNode<City>> nodes = new ArrayList<>();
        if (ids != null) {
            for (int id : ids) {
                GeoNode<City> node = app.getComponent().getCityResolver().findById(type, id);
                if (node != null) {
                    nodes.add(node);
                }
            }
        }
        return nodes;
    }
}
