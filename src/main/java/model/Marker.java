/*
 * A MarkerType implementation with no fields or methods of its own.
 */
package model;

public final class Marker implements MarkerType {

}
