/*
 * Gives access to the PerfComponent that the injection graph builds.
 */
package app.di2;

import perf.PerfComponent;

public interface Component {
  PerfComponent getClient();
}
