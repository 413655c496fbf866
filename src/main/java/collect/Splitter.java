package collect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Разбивает полученную {@link String} на части по
 * переданному разделителю
 */
public final class Splitter {

    public final MatcherStrategy strategy;
    public final boolean omitEmpty;
    public final CharMatcher matcher;

    /**
     * The trimmer becomes the matcher returned by getMatcher.
     */
    public Splitter(MatcherStrategy strategy, boolean omitEmptyStrings, CharMatcher trimmer, int limit) {

        this.strategy = strategy;
        this.omitEmpty = omitEmptyStrings;
        this.matcher = trimmer;
    }

    /**
     * Возвращает {@link Splitter}, использующий заданный {@link CharMatcher}
     * для нахождения совпадений с разделяющм символом
     *
     * @param separatorMatcher - {@link CharMatcher}, проверяющий разделяющий символ
     * @return {@link Splitter}, использующий данный {@link CharMatcher}
     */
    public static Splitter on(CharMatcher separatorMatcher) {

        // Defaults: empty pieces are kept, the default matcher is used and there is no limit.
        return new Splitter(
                new MatcherStrategy(separatorMatcher),
                false,
                CharMatchers.DEFAULT,
                Integer.MAX_VALUE);
    }

    /**
     * Returns a splitter that behaves equivalently to {@code this} splitter, but automatically omits
     * empty strings from the results. For example, {@code Splitter.on(',').omitEmptyStrings().split(",a,,,b,c,,")}
     * returns an iterable containing only {@code ["a", "b", "c"]}.
     *
     * @return a splitter with the desired configuration
     */
    public Splitter omitEmptyStrings() {
        // Returns a new splitter. This one is left unchanged.
        return new Splitter(strategy, true, matcher, Integer.MAX_VALUE);
    }

    /**
     * Returns an iterable over the segments split from the parameter.
     *
     * @param sequence the sequence of text to split
     * @return an iterable over the segments split from the parameter
     */
    public Iterable<String> splitLazily(CharSequence sequence) {
        // Nothing is split until the iterable is iterated.
        return new SplittingIterable(this, sequence);
    }

    /**
     * Splits {@code sequence} into string components and returns them in an unmodifiable list. If the
     * {@link #omitEmptyStrings} option is used, empty components are left out.
     *
     * @param sequence the sequence of text to split
     * @return an unmodifiable list of the segments split from the parameter, in order
     */
    public List<String> splitToList(CharSequence sequence) {

        // Fails at once on a null sequence, before any iterator is created.
        sequence.getClass();
        Iterator<String> iterator = strategy.splitIterator(this, sequence);

        List<String> result = new ArrayList<>();
        while (iterator.hasNext())
            result.add(iterator.next());

        // Callers get a read-only view. Pieces keep their input order.
        return Collections.unmodifiableList(result);
    }

    public Iterator<String> splitIterator(CharSequence sequence) {
        return strategy.splitIterator(this, sequence);
    }

    public CharMatcher getMatcher() {
        return matcher;
    }

    public boolean isOmitEmptyStrings() {
        return omitEmpty;
    }
}
