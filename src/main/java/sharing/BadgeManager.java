package sharing;

/**
 * Shows a count on the app's launcher icon.
 */
public interface BadgeManager {

    /**
     * 0 removes the badge.
     */
    void setCount(int count);
}
