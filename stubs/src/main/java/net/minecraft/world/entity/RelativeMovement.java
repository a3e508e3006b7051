// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

public enum RelativeMovement {
	X(0),
	Y(1),
	Z(2),
	Y_ROT(3),
	X_ROT(4);

	RelativeMovement(int bit) {
	}

}
