package app.function.iterable;

/**
 * Marks an iterable whose own type Seqs.of hides behind a plain wrapper.
 */
public interface WrappedIterable<T> extends Iterable<T> {}
