/*
 * A labelled span with long start and end values. Instances are built through the fluent Builder,
 * implemented by IntervalBuilders.BuilderImpl.
 */
package app.sync;

public abstract class Interval {

    public abstract String getLabel();

    public abstract long getStart();

    public abstract long getEnd();


    public static Builder builder() {
        return new IntervalBuilders.BuilderImpl();
    }


    public abstract static class Builder {

        public abstract Builder label(String label);

        public abstract Builder start(long start);

        public abstract Builder end(long end);

        public abstract Interval build();

    }

}
