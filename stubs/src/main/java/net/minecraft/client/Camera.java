// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The view: a position, a rotation and the entity it follows, as set. */
public class Camera {
	private Vec3 position = Vec3.f_82478_;
	private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
	private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
	private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
	private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
	private final Quaternionf rotation = new Quaternionf();
	private float xRot;
	private float yRot;
	private Entity entity;
	private boolean initialized;
	private boolean detached;

	protected void m_90572_(float yRot, float xRot) {
		this.xRot = xRot;
		this.yRot = yRot;
		rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0.0F);
		forwards.set(0.0F, 0.0F, 1.0F).rotate(rotation);
		up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
		left.set(1.0F, 0.0F, 0.0F).rotate(rotation);
	}

	public Vec3 m_90583_() {
		return position;
	}

	public Vec3 getPosition() {
		return m_90583_();
	}

	public BlockPos m_90588_() {
		return blockPosition;
	}

	public float m_90589_() {
		return xRot;
	}

	public float getXRot() {
		return m_90589_();
	}

	public float m_90590_() {
		return yRot;
	}

	public float getYRot() {
		return m_90590_();
	}

	public Quaternionf m_253121_() {
		return rotation;
	}

	public Vector3f m_253058_() {
		return forwards;
	}

	public Vector3f getLookVector() {
		return m_253058_();
	}

	public Vector3f m_253028_() {
		return up;
	}

	public Vector3f getUpVector() {
		return m_253028_();
	}

	public Vector3f m_252775_() {
		return left;
	}

	public Vector3f getLeftVector() {
		return m_252775_();
	}

	public Entity m_90592_() {
		return entity;
	}

	public Entity getEntity() {
		return m_90592_();
	}

	public boolean m_90593_() {
		return initialized;
	}

	public boolean m_90594_() {
		return detached;
	}

	public FogType m_167685_() {
		return FogType.NONE;
	}

	public void m_90598_() {
		this.entity = null;
		this.initialized = false;
	}

	public void reset() {
		m_90598_();
	}
}
