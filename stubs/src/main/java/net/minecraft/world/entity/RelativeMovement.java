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

	public static final Set<RelativeMovement> f_263761_ = Set.of(values());
	public static final Set<RelativeMovement> f_263652_ = Set.of(X_ROT, Y_ROT);

	private final int bit;

	RelativeMovement(int bit) {
		this.bit = bit;
	}

}
