// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
