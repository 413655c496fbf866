package loader;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

import geo.City;
import geo.GeoNode;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.ModelException;

/**
 * Type-ahead city search of GeoActivity: the cities whose name matches the query, as a cursor of
 * COLUMNS (the city id, its name, and its name with the region) for the search field's suggestions.
 */
public class GeoLoader extends DataLoader<GeoLoader.Result> {

    public static final String[] COLUMNS = {"_id", "name", "full_name"};
    public static final String ARG_QUERY = "query";
    public static final String ARG_SUBMIT = "submit";

    public final String query;
    public final boolean submit;

    public GeoLoader(App app, Bundle args) {
        super(app, true);
        this.query = args != null ? args.getString(ARG_QUERY) : null;
        this.submit = args != null && args.getBoolean(ARG_SUBMIT);
    }

    /**
     * Loader arguments for a query; submit marks a submitted query (not a typed one).
     */
    public static Bundle query(String query, boolean submit) {
        Bundle args = new Bundle();
        args.putString(ARG_QUERY, query);
        args.putBoolean(ARG_SUBMIT, submit);
        return args;
    }

    @Override
    public Result load() throws ModelException {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        if (query != null && !query.trim().isEmpty()) {
            for (City city : app.getComponent().getCityResolver().findByName(query.trim())) {
                GeoNode<City> node = app.getComponent().getCityResolver().findById(city.type, city.id);
                String fullName = node != null && node.parent != null && !node.parent.isRoot()
                        ? city.name + ", " + node.parent.value.name : city.name;
                cursor.addRow(new Object[]{city.id, city.name, fullName});
            }
        }
        return new Result(cursor, submit);
    }

    /**
     * The rows found and whether they answer a submitted query.
     */
    public static class Result {
        public final Cursor cursor;
        public final boolean submitted;

        public Result(Cursor cursor, boolean submitted) {
            this.cursor = cursor;
            this.submitted = submitted;
        }
    }
}
