package app.channel;

/**
 * Iterates a channel: hasNext takes a continuation, then next returns an element.
 */
public interface ChannelIterator {

    public Object hasNext(final kotlin.coroutines.Continuation continuation);

    public Object next();
}
