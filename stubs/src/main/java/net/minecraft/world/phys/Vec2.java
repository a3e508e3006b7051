// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.phys;

/** Two floats: a 2D point, or a rotation (x the pitch, y the yaw). */
public class Vec2 {
	public final float f_82470_;
	public final float f_82471_;

	public Vec2(float x, float y) {
		this.f_82470_ = x;
		this.f_82471_ = y;
	}
}
