package listener;

/**
 * Listener for views that ViewFinder looks up; ViewFinder keeps one that does nothing.
 */
public interface OnViewFoundListener {
}
