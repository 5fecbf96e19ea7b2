/*
 * Keeps one process-wide cache instance per value type in a static map, and each instance holds
 * its own concurrent map from key to value. Callers get the instance with get(type) and then put
 * or remove entries.
 */
package kd.scm.malcore.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of objects of one type, by key.
 */
public class MalObjectCache<T> {
    private static final Map<Class<?>, MalObjectCache<?>> CACHES = new ConcurrentHashMap<>();
    private final Map<String, T> values = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> MalObjectCache<T> get(Class<T> type) {
        // computeIfAbsent on the concurrent map creates exactly one instance per class, even when
        // first calls race.
        return (MalObjectCache<T>) CACHES.computeIfAbsent(type, k -> new MalObjectCache<T>());
    }

    public void put(String key, T value) {
        values.put(key, value);
    }

    public void remove(String... keys) {
        for (String key : keys) {
            values.remove(key);
        }
    }
}
