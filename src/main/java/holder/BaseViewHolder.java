package holder;

import android.view.View;

import app.viewutil.ViewFinder;

/**
 * Holds the root of a view tree and looks its children up by id.
 */
public class BaseViewHolder {

    public final View rootView;

    public BaseViewHolder(View rootView) {
        this.rootView = rootView;
    }

    /**
     * Null when the tree holds no view with this id.
     */
    public View findView(int id) {
        return ViewFinder.findView(rootView, id);
    }
}
