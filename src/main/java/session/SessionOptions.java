/*
 * Session settings: a load step from a SessionConfig, plus flag, enabled, count and ratio getters.
 */
package session;

public interface SessionOptions {
    Object load(SessionConfig sessionConfig, w2.e continuation);

    Boolean getFlag();

    boolean isEnabled();

    Integer getCount();

    Double getRatio();
}
