// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

/** A mount its rider makes jump (a horse, say). */
public interface PlayerRideableJumping {
}
