/*
 * Lazy Iterable over the parts of a sequence. Each iterator() call asks the Splitter for a new
 * iterator, so the text is split again on every traversal; toString walks one such iterator and
 * puts the parts in square brackets separated by commas.
 */
package collect;

import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;

public final class SplittingIterable implements Iterable<String> {

    public final CharSequence sequence;
    public final Splitter splitter;

    public SplittingIterable(Splitter splitter, CharSequence sequence) {

        this.sequence = sequence;
        // Only the splitter is checked for null here; the sequence is passed through as given.
        this.splitter = Objects.requireNonNull(splitter);
    }

    @Override
    public Iterator<String> iterator() {
        return splitter.splitIterator(sequence);
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append('[');
        Iterator<String> it = iterator();

        try {

            if (it.hasNext()) {

                builder.append(Joiner.join(it.next(), ", "));

                while (it.hasNext())
                    builder.append(", ").append(Joiner.join(it.next(), ", "));
            }

        } catch (IOException ex) {
            throw new AssertionError(ex);
        }

        return builder.append(']').toString();
    }
}
