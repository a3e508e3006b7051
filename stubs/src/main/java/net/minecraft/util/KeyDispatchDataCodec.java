// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.util;

import com.mojang.serialization.MapCodec;

/** The codec a value of a dispatched type (such as a density function) is read with. */
public final class KeyDispatchDataCodec<A> {
	private KeyDispatchDataCodec(MapCodec<A> codec) {
	}

	public static <A> KeyDispatchDataCodec<A> m_216238_(MapCodec<A> codec) {
		return new KeyDispatchDataCodec<>(codec);
	}
}
