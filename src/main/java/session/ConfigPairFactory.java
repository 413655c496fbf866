/*
 * Builds a ConfigPair from two TimedConfig values taken from its two providers. get fetches both
 * on every call, first then second, and casts them, so a provider yielding anything else fails
 * with ClassCastException. createPair builds the same pair without providers.
 */
package session;

public final class ConfigPairFactory implements k2.b_2 {
  public final q2.a_2 firstProvider;
  public final q2.a_2 secondProvider;

  public ConfigPairFactory(q2.a_2 firstProvider, q2.a_2 secondProvider) {
    this.firstProvider = firstProvider;
    this.secondProvider = secondProvider;
  }

  public static ConfigPairFactory create(q2.a_2 firstProvider, q2.a_2 secondProvider) {
    return new ConfigPairFactory(firstProvider, secondProvider);
  }

  public static ConfigPair createPair(TimedConfig timedConfig, TimedConfig timedConfig2) {
    return new ConfigPair(timedConfig, timedConfig2);
  }

  @Override
  public ConfigPair get() {
    return createPair((TimedConfig) this.firstProvider.get(), (TimedConfig) this.secondProvider.get());
  }
}
