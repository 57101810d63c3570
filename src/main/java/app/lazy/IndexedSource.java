/*
 * Minimal random-access contract of a size plus one element per index, which Seqs.of can turn into
 * a Seq.
 */
package app.lazy;

public interface IndexedSource<E> {
	int size();
	E get(int index);
}
