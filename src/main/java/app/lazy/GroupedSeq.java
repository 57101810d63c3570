/*
 * Groups a sequence's elements by a mapped key into an insertion-ordered map of linked lists,
 * filled once in the constructor. A PushSeq source is drained through Iterations.forEach with a
 * callback. Any other source is walked with a for-each loop. Lookups wrap either a single group or
 * the key set in a Seq.
 */
package app.lazy;

import app.function.ImageLoadCallback;
import app.function.Mapper;
import app.util.Iterations;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

final class GroupedSeq<G, T>
	implements GroupingMap<G, T>
{
	private final Map<G, Collection<T>> groups;
	
	private GroupedSeq() {
		this.groups = new LinkedHashMap<G, Collection<T>>();
	}

	GroupedSeq(final Seq<T> source, final Mapper<? super T, G> mapper) {
		this();
		if (source instanceof PushSeq) {
			final Map<G, Collection<T>> groups = this.groups;
			Iterations.forEach(source, new ImageLoadCallback<T>() {
				@Override
				public final void accept(final T element) {
					final G key = mapper.apply(element);
					Collection<T> group;
					// The lookup and the insert of a new group happen under the map's lock, so one
					// key never gets two lists. The add then locks only that group.
					synchronized (groups) {
						group = groups.get(key);
						if (group == null) {
							group = new LinkedList<T>(); // allow duplicates
							groups.put(key, group);
						}
					}
					synchronized (group) {
						group.add(element);
					}
				}
			});
		}
		else {
			for (final T element: source) {
				
				final G key = mapper.apply(element);
				Collection<T> group = this.groups.get(key);
				if (group == null) {
					group = new LinkedList<T>(); // allow duplicates
					this.groups.put(key, group);
				}
				group.add(element);
			}			
		}
	}

	@Override
	public final int size() {
		return groups.size();
	}

	@Override
	public final Seq<T> get(G key) {
		return Seqs.of(groups.get(key));
	}

	@Override
	public final Iterator<G> iterator() {
		return Seqs.of(groups.keySet()).iterator();
	}

	@Override
	public final Seq<G> keys() {
		return Seqs.of(this);
	}
	
	@Override
	public final String toString() {
		return groups.toString();
	}
}
