package model;

/**
 * Type of marker objects such as Marker; it has no members.
 */
public interface MarkerType {
}
