/*
 * A thin key-value store over a HashMap, with no eviction and no locking.
 */
package app.common.collection;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps values by key; get gives null for a key never put.
 */
public final class Cache<K, V>
{
    private final Map<K, V> values = new HashMap<>();
    
    public V get(K key)
    {
        return values.get(key);
    }
    
    public V put(K key, V value)
    {
        // Returns the value the key held before, or null if it held none.
        return values.put(key, value);
    }
}
