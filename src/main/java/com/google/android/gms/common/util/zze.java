/*
 * Builds read-only sets and maps of fixed small sizes. Each builder fills a temporary collection
 * from zzg or zzh and wraps it with Collections.unmodifiableSet or unmodifiableMap, so callers
 * never get a modifiable instance. zzb picks a path by argument count and hands three elements to
 * zza.
 */
package com.google.android.gms.common.util;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.ArraySet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collection 클래스를 위한 유틸리티 클래스이다.
 *
 */
public final class zze {

    /**
     * Chooses the backing set by size alone: ArraySet up to 256 elements, above that a HashSet
     * with load factor 1.0 so it holds size entries without resizing.
     */
    private static <T> Set<T> zzg(int size, boolean smallOptimized) {
        return size <= 256
                ? new ArraySet<T>(size)
                : new HashSet<T>(size, 1.0f);
    }

    /**
     * Same size rule as zzg, giving an ArrayMap or a HashMap.
     */
    private static <K, V> Map<K, V> zzh(int size, boolean smallOptimized) {
        return (size <= 256)
                ? new ArrayMap<K, V>(size)
                : new HashMap<K, V>(size, 1.0f);
    }

    /**
     * Returns an immutable set of the arguments: the JDK empty or singleton set for 0 or 1
     * elements, otherwise a filled copy. Duplicates collapse, so zzb("a", "a") has size 1, and
     * passing a null array throws NullPointerException at elements.length.
     */
    @SuppressWarnings("unchecked")
    public static <T> Set<T> zzb(T... elements) {
        final Set<T> immutableSet;

        switch (elements.length) {
            case 0:
                immutableSet = Collections.emptySet();
                break;
            case 1:
                immutableSet = Collections.singleton(elements[0]);
                break;
            case 2: {
                Set<T> tmp = zzg(2, false /* small optimized */);
                tmp.add(elements[0]);
                tmp.add(elements[1]);
                immutableSet = Collections.unmodifiableSet(tmp);
                break;
            }
            case 3:
                immutableSet =
                        zza(elements[0], elements[1], elements[2]);
                break;
            case 4: {
                Set<T> tmp = zzg(4, false /* small optimized */);
                tmp.add(elements[0]);
                tmp.add(elements[1]);
                tmp.add(elements[2]);
                tmp.add(elements[3]);
                immutableSet = Collections.unmodifiableSet(tmp);
                break;
            }
            default: {
                Set<T> tmp = zzg(elements.length,
                        false /* small optimized */);
                Collections.addAll(tmp, elements);
                immutableSet = Collections.unmodifiableSet(tmp);
                break;
            }
        }

        return immutableSet;
    }

    public static <T> Set<T> zza(T item1, T item2, T item3) {
        Set<T> tmp = zzg(3, false /* small optimized */);
        tmp.add(item1);
        tmp.add(item2);
        tmp.add(item3);
        return Collections.unmodifiableSet(tmp);
    }

    /**
     * Later pairs overwrite earlier ones with equal keys, so zza(k, 1, k, 2) gives a one-entry map
     * {k=2}; the six-pair overload follows the same rule.
     */
    public static <K, V> Map<K, V> zza(K k1, V v1, K k2, V v2) {
        Map<K, V> tmp = zzh(2, false /* small optimized */);
        tmp.put(k1, v1);
        tmp.put(k2, v2);
        return Collections.unmodifiableMap(tmp);
    }

    public static <K, V> Map<K, V> zza(
            K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6, V v6) {
        Map<K, V> tmp = zzh(6, false /* small optimized */);
        tmp.put(k1, v1);
        tmp.put(k2, v2);
        tmp.put(k3, v3);
        tmp.put(k4, v4);
        tmp.put(k5, v5);
        tmp.put(k6, v6);
        return Collections.unmodifiableMap(tmp);
    }
}
