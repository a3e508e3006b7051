// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
