/*
 * Holds at most one element per key; the key comes from a Mapper, and a HashMap maps each key to
 * its element. Writes are synchronized, while contains, size and asList read the map without
 * taking the lock.
 */
package com.valnelin.utils;

import app.function.Mapper;
import app.lazy.IndexedSource;
import app.lazy.Seq;
import app.lazy.Seqs;

import java.util.HashMap;
import java.util.Map;

public final class KeyedSet<E, K> {

    public final Map<K, E> map = new HashMap<>();
    private final Mapper<E, K> keyExtractor;

    public KeyedSet(Mapper<E, K> keyExtractor) {
        this.keyExtractor = keyExtractor;
    }

    public KeyedSet() {
        this(IdentityFunction.getInstance());
    }

    private K keyOf(E element) {
        return keyExtractor.apply(element);
    }

    public final synchronized void addAll(IndexedSource<E> elements) {
        for (int i = 0; i < elements.size(); i++) {
            E element = elements.get(i);
            put(element);
        }
    }

    public final synchronized void clear() {
        map.clear();
    }

    /**
     * Membership is by key, so toggling an element whose key is present removes the stored element
     * even if it is a different object.
     */
    public final synchronized void toggle(E element) {
        if (contains(element)) {
            remove(element);
        } else {
            put(element);
        }
    }

    public final boolean contains(E element) {
        return map.containsKey(keyOf(element));
    }

    private synchronized void remove(E element) {
        map.remove(keyOf(element));
    }

    public final Seq<E> asList() {
        return Seqs.of(map.values());
    }

    /**
     * A new element with an existing key replaces the stored one.
     */
    public final synchronized void put(E element) {
        K key = keyOf(element);
        map.put(key, element);
    }

    public final int size() {
        return map.size();
    }

}
