// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public abstract class FloatProvider implements SampledFloat {
}
