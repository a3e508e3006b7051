// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;

import net.minecraft.util.KeyDispatchDataCodec;

/** A function of block position used to shape terrain. */
public interface DensityFunction {
	/** The codec density functions are read with (by reference or inline). */
	Codec<DensityFunction> f_208218_ = new Codec<>() {
	};

	double m_207386_(FunctionContext context);

	void m_207362_(double[] values, ContextProvider provider);

	DensityFunction m_207456_(Visitor visitor);

	double m_207402_();

	double m_207401_();

	KeyDispatchDataCodec<? extends DensityFunction> m_214023_();

	/** A block position the function is evaluated at. */
	interface FunctionContext {
		int m_207115_();

		int m_207113_();
	}

	/** Gives the positions of an array of values. */
	interface ContextProvider {
		/** Fills the array with the function's value at each of this provider's positions. */
		void m_207207_(double[] values, DensityFunction function);
	}

	/** Rebuilds a tree of functions bottom up. */
	interface Visitor {
		DensityFunction m_214017_(DensityFunction function);
	}
}
