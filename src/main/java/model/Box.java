/*
 * Holds a mutable int that starts at 0; the constructor ignores its Marker.
 */
package model;

public final class Box {

    public int value;

    public Box(Marker marker) {
    }
}
