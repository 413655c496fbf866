/*
 * Supplies a static factory that returns a ConcurrentHashMap created with the given initial
 * capacity.
 */
package app.io;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class MapFactory {

  public static final Map createConcurrentMap(int size) {
    return new ConcurrentHashMap(size);
  }
}
