/*
 * Read-only view of grouped elements that iterates its keys and returns each key's group as a Seq.
 */
package app.lazy;

public interface GroupingMap<G, T>
	extends Iterable<G> 
{
	int size();
	Seq<T> get(G key);
	Seq<G> keys();
}
