// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

public enum Pose {
	STANDING,
	FALL_FLYING,
	SLEEPING,
	SWIMMING,
	SPIN_ATTACK,
	CROUCHING,
	LONG_JUMPING,
	DYING,
	CROAKING,
	USING_TONGUE,
	SITTING,
	ROARING,
	SNIFFING,
	EMERGING,
	DIGGING
}
