/*
 * Static helpers that find a child view by id under a given root. One returns null when the view
 * is missing, and the require variants throw instead.
 */
package app.viewutil;

import android.view.View;

import listener.OnViewFoundListener;

public abstract class ViewFinder {
    /**
     * Shared listener instance that overrides nothing.
     */
    public static final OnViewFoundListener noOpListener = new OnViewFoundListener() {};

    public static View findView(View entryView, int id) {
        return entryView.findViewById(id);
    }

    public static View requireView(View entryView, int id) {
        return requireViewOrThrow(entryView, id);
    }

    public static View requireViewOrThrow(View entryView, int id) {
        View view = findView(entryView, id);
        // The message includes the numeric id, so a failure shows which lookup went missing.
        if (view == null) throw new IllegalArgumentException("View not found " + id);
        return view;
    }
}
