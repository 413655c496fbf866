/*
 * Property that fades all direct children of a ViewGroup together. The last value set is stored in
 * a view tag, so get returns it, and a group whose tag was never set reads as fully opaque 1.0. It
 * fits ObjectAnimator-style animation through the shared CHILDREN_ALPHA instance.
 */
package app.animation;

import android.util.Property;
import android.view.ViewGroup;

import ru.norlavia.android.app.R;

public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {
    public ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }

    public static final Property<ViewGroup, Float> CHILDREN_ALPHA = new ChildrenAlphaProperty("childrenAlpha");

    public Float getChildrenAlpha(ViewGroup viewGroup) {
        Float alpha = (Float) viewGroup.getTag(R.id.mtrl_internal_children_alpha_tag);
        // Only the tag is read, so alpha changed on children directly or on children added later
        // is not reflected here.
        return alpha != null ? alpha : Float.valueOf(1.0f);
    }

    public void setChildrenAlpha(ViewGroup viewGroup, Float alpha) {
        float floatAlpha = alpha.floatValue();
        // The tag is written before the loop so get matches even when the group has no children.
        viewGroup.setTag(R.id.mtrl_internal_children_alpha_tag, alpha);
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Only direct children change, and each gets the same absolute alpha, replacing its
            // previous one.
            viewGroup.getChildAt(i).setAlpha(floatAlpha);
        }
    }

    @Override
    public Float get(ViewGroup viewGroup) {
        return getChildrenAlpha(viewGroup);
    }

    @Override
    public void set(ViewGroup viewGroup, Float alpha) {
        setChildrenAlpha(viewGroup, alpha);
    }
}
