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
	private net.minecraft.world.level.BlockGetter level;
	private boolean initialized;
	private boolean detached;

	/**
	 * Places the view for a frame: at the entity's eyes, turned as it looks; detached, 4 blocks behind (or in front,
	 * mirrored), short of the first block in the way.
	 */
	public void m_90575_(net.minecraft.world.level.BlockGetter level, Entity entity, boolean detached, boolean mirror, float partialTick) {
		this.initialized = true;
		this.level = level;
		this.entity = entity;
		this.detached = detached;
		m_90572_(entity.m_5675_(partialTick), entity.m_5686_(partialTick));
		m_90581_(new Vec3(net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()),
				net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()) + entity.m_20192_(),
				net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_())));
		if (detached) {
			if (mirror) m_90572_(this.yRot + 180.0F, -this.xRot);
			m_90568_(-maxZoom(4.0D), 0.0D, 0.0D);
		}
	}

	/** How far back the view may go from the eyes, up to the first block in the way. */
	private double maxZoom(double distance) {
		Vec3 back = position.m_82520_(-forwards.x() * distance, -forwards.y() * distance, -forwards.z() * distance);
		net.minecraft.world.phys.HitResult hit = level.m_45547_(new net.minecraft.world.level.ClipContext(position, back,
				net.minecraft.world.level.ClipContext.Block.VISUAL, net.minecraft.world.level.ClipContext.Fluid.NONE, entity));
		return hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS ? distance : Math.min(distance, hit.m_82450_().m_82554_(position));
	}

	/** Moves the view along its own axes: forwards, up and to the left. */
	protected void m_90568_(double forward, double upward, double leftward) {
		m_90581_(new Vec3(position.f_82479_ + forwards.x() * forward + up.x() * upward + left.x() * leftward,
				position.f_82480_ + forwards.y() * forward + up.y() * upward + left.y() * leftward,
				position.f_82481_ + forwards.z() * forward + up.z() * upward + left.z() * leftward));
	}

	protected void m_90581_(Vec3 pos) {
		this.position = pos;
		blockPosition.m_122169_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
	}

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
