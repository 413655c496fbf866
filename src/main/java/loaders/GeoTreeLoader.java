package loaders;

import geo.City;
import geo.GeoNode;

import loader.DataLoader;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.ModelException;

/**
 * Loads one place of the region tree with the places below it (GeoHistoryFragment's level).
 */
public class GeoTreeLoader extends DataLoader<GeoNode<City>> {

    public final City.GeoType type;
    public final int id;

    public GeoTreeLoader(App app, City.GeoType type, int id) {
        super(app, true);
        this.type = type;
        this.id = id;
    }

    @Override
    public GeoNode<City> load() throws ModelException {
        return app.getComponent().getCityResolver().getGeo(type, id);
    }
}
