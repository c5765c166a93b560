// Stand-in for DataFixerUpper (com.mojang:datafixerupper): a small working replacement written from the callers, not the real one.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

/** Turns values of A into data of any format (DynamicOps) and back. */
public interface Codec<A> {
    /** Reads a value; the pair's second part is the input left over. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    /** Writes the value onto the prefix. */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    /** This codec for the value under one key of a map. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return ops.get(input, name).flatMap(value -> self.parse(ops, value));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return self.encodeStart(ops, input).flatMap(value -> ops.mergeToMap(prefix, name, value));
            }
        };
    }

    Codec<Integer> INT = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Integer, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(n -> Pair.of(n.intValue(), ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(Integer input, DynamicOps<T> ops, T prefix) {
            // The prefix is ignored here, whereas DataFixerUpper's primitive codecs fail when the
            // prefix is not the empty value.
            return DataResult.success(ops.createNumeric(input));
        }
    };

    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).map(s -> Pair.of(s, ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(String input, DynamicOps<T> ops, T prefix) {
            // As with INT, the prefix is ignored, where DataFixerUpper's codec fails on a
            // non-empty prefix.
            return DataResult.success(ops.createString(input));
        }
    };
}
