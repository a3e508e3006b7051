// Stand-in for Mojang's serialization library (DFU codecs): names a value type that can be saved; here codecs are
// descriptions only, nothing is encoded or decoded through them.
package com.mojang.serialization;

public interface Codec<A> {
	default MapCodec<A> fieldOf(String name) {
		return new MapCodec<>(name);
	}
}
