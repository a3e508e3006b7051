// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** A float drawn from a random source each time it is sampled. */
public interface SampledFloat {
}
