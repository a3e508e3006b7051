// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen;

public record NoiseGeneratorSettings(NoiseSettings f_64439_, int f_64444_) {
}
