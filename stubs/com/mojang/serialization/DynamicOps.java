// Stand-in for DataFixerUpper (com.mojang:datafixerupper): a small working replacement written from the callers, not the real one.
package com.mojang.serialization;

/** Reads and writes values of one data format (JsonOps: Gson's JsonElement). */
public interface DynamicOps<T> {
    T empty();

    T emptyMap();

    T createNumeric(Number value);

    T createString(String value);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    /** The value under a key of a map. */
    DataResult<T> get(T input, String key);

    /** The map with the key set to the value (the empty value counts as an empty map). */
    DataResult<T> mergeToMap(T map, String key, T value);
}
