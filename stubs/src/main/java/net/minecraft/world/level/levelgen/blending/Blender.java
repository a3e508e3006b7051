// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen.blending;

/** Blends new terrain into old chunks; the stand-in generates no terrain, so there is nothing to blend. */
public class Blender {
}
