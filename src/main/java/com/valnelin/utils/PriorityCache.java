/*
 * Holds up to 30 entries in a HashMap for lookup and a PriorityQueue whose head is the next entry
 * to evict. Both structures and size change together inside synchronized methods, so an entry
 * lives in both or in neither.
 */
package com.valnelin.utils;

import app.function.Mapper;
import app.lazy.Seqs;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.PriorityQueue;

public final class PriorityCache<K, V> {

    private final int maxSize = 30;
    private final java.util.Map<K, Entry> map = new HashMap<>(maxSize);
    private final PriorityQueue<Entry> queue = new PriorityQueue<>(maxSize);
    public int size;
    long insertionCounter;

    public final synchronized void put(K key, V value, int priority) {

        // Re-putting a key replaces its entry, so the new value gets a fresh insertion order and
        // counts as newest.
        if (map.containsKey(key)) {
            Entry oldEntry = map.remove(key);
            queue.remove(oldEntry);
            size--;
        }

        // evict the lowest-priority, oldest entries until there is room
        while (size >= maxSize) {
            final Entry oldest = queue.remove();
            map.remove(oldest.key);
            size--;
        }

        // With 30 entries present, one head is removed, leaving 29, and the new entry brings size
        // back to 30.
        final Entry newEntry = new Entry(key, value);
        newEntry.priority = priority;
        map.put(key, newEntry);
        queue.add(newEntry);
        size++;
    }

    public final synchronized int getPriority(K key) {
        // Returns -1 for an absent key, which cannot be told apart from a stored priority of -1.
        return map.containsKey(key) ? map.get(key).priority : -1;
    }

    public final synchronized Map<K, V> toMap() {
        return new LinkedHashMap<>(Seqs.of(queue).toMap(
                new Mapper() {
                    @Override
                    public final Object apply(Object o) {
                        return ((Entry) o).key;
                    }
                },
                new Mapper() {
                    @Override
                    public final Object apply(Object o) {
                        return ((Entry) o).value;
                    }
                }
        ));
    }


    private final class Entry implements Comparable {
        int priority;
        K key;
        V value;
        long order;

        /**
         * Lower priority sorts first, and within equal priority the lower insertion order does, so
         * the head is the oldest of the lowest-priority entries; distinct entries never compare
         * equal.
         */
        @Override
        public final int compareTo(Object obj) {
            final Entry other = (Entry) obj;
            final int compare;
            if (this == other) {
                compare = 0;
            } else if (priority > other.priority || priority >= other.priority
                    && (order > other.order || order >= other.order)) {
                compare = 1;
            } else {
                compare = -1;
            }
            return compare;
        }

        Entry(K key, V value) {
            this.key = key;
            this.value = value;
            this.order = insertionCounter++;
        }
    }
}
