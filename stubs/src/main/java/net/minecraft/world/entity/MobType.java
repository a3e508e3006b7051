// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

public class MobType {
	public static final MobType f_21640_ = new MobType();
}
