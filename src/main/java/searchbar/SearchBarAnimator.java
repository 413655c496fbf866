/*
 * Holds animation state for a SearchBar: two optional animators, three listener sets kept in
 * insertion order, an expanded flag and a pending animator. resetViewsForSearch ends both
 * animators, so they jump to their final values, and makes the center view fully transparent.
 */
package searchbar;

import android.animation.Animator;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.material.search.SearchBar;

import java.util.LinkedHashSet;
import java.util.Set;

public class SearchBarAnimator {

    @Nullable
    public Animator backViewAnimator;

    @Nullable
    public Animator centeredContentAnimator;

    /**
     * LinkedHashSet keeps listeners in insertion order and ignores a listener added twice.
     */
    public final Set transitionListeners = new LinkedHashSet<>();

    public final Set expandListeners = new LinkedHashSet<>();

    public final Set collapseListeners = new LinkedHashSet<>();

    /**
     * Starts as true; setExpanded only stores the value and starts no animation.
     */
    public boolean isExpanded = true;

    @Nullable
    public Animator pendingCenteredContentAnimator = null;

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    /*
     * Ends the running animators and hides the center view of the given SearchBar.
     */
    public void resetViewsForSearch(SearchBar searchBar) {
        if (backViewAnimator != null) {
            backViewAnimator.end();
        }
        if (centeredContentAnimator != null) {
            centeredContentAnimator.end();
        }
        View centerView = searchBar.getCenterView();
        if (centerView != null) {
            centerView.setAlpha(0);
        }
    }

}
