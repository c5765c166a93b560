// Stand-in for DataFixerUpper (com.mojang:datafixerupper): a small working replacement written from the callers, not the real one.
package com.mojang.datafixers.util;

@FunctionalInterface
public interface Function3<T1, T2, T3, R> {
    R apply(T1 t1, T2 t2, T3 t3);
}
