package app.inject;

import javax.inject.Provider;

/**
 * Provider of a dependency value.
 */
public interface ValueProvider extends Provider
{

}
