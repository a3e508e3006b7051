// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface Axis {
	Axis f_252495_ = a -> new Quaternionf().rotationX(-a);
	Axis f_252529_ = a -> new Quaternionf().rotationX(a);
	Axis f_252392_ = f_252495_;
	Axis f_252403_ = a -> new Quaternionf().rotationZ(a);
	Axis f_252436_ = a -> new Quaternionf().rotationY(a);
	Axis YP = f_252436_;
	Axis ZP = f_252403_;

	Quaternionf m_252961_(float radians);

	default Quaternionf m_252977_(float degrees) {
		return m_252961_(degrees * ((float) Math.PI / 180F));
	}

	default Quaternionf rotation(float radians) {
		return m_252961_(radians);
	}

	default Quaternionf rotationDegrees(float degrees) {
		return m_252977_(degrees);
	}
}
