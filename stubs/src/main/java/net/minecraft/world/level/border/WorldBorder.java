// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** A square border around a centre; positions inside it are in bounds. */
public class WorldBorder {
	/**
	 * With no setters here, the border stays centred at 0,0 with this size, while the game can
	 * move and resize it.
	 */
	private double centerX;
	private double centerZ;
	private double size = 5.9999968E7;

	public boolean m_61937_(BlockPos pos) {
		return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_() && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_();
	}

	public boolean m_156093_(double x, double z) {
		return x > m_61955_() && x < m_61957_() && z > m_61956_() && z < m_61958_();
	}

	public boolean m_61935_(AABB box) {
		return box.f_82291_ > m_61955_() && box.f_82288_ < m_61957_() && box.f_82293_ > m_61956_() && box.f_82290_ < m_61958_();
	}

	public double m_61941_(double x, double z) {
		double toNorth = z - m_61956_();
		double toSouth = m_61958_() - z;
		double toWest = x - m_61955_();
		double toEast = m_61957_() - x;
		return Math.min(Math.min(Math.min(toWest, toEast), toNorth), toSouth);
	}

	public double m_61955_() {
		return centerX - size / 2.0;
	}

	public double m_61956_() {
		return centerZ - size / 2.0;
	}

	public double m_61957_() {
		return centerX + size / 2.0;
	}

	public double m_61958_() {
		return centerZ + size / 2.0;
	}

}
