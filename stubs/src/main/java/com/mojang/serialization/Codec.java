// Stand-in for Mojang's DataFixerUpper Codec: turns a value into a serialized form.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
