// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Projectile base tracking its owner by UUID with a cached entity, and saving owner and shot
 * state.
 */
public abstract class Projectile extends Entity implements TraceableEntity {
	@Nullable
	private UUID ownerUUID;
	@Nullable
	private Entity cachedOwner;
	private boolean leftOwner;
	private boolean hasBeenShot;

	protected Projectile(EntityType<? extends Projectile> type, Level level) {
		super(type, level);
	}

	public void m_5602_(@Nullable Entity owner) {
		if (owner != null) {
			this.ownerUUID = owner.m_20148_();
			this.cachedOwner = owner;
		}
	}

	@Nullable
	@Override
	public Entity m_19749_() {
		if (cachedOwner != null && !cachedOwner.m_213877_()) return cachedOwner;
		if (ownerUUID != null && m_9236_() != null) {
			this.cachedOwner = m_9236_().m_8791_(ownerUUID);
			return cachedOwner;
		}
		return null;
	}

	@Nullable
	public Entity getOwner() {
		return m_19749_();
	}

	public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
		Vec3 v = new Vec3(x, y, z).m_82541_().m_82520_(f_19796_.m_216328_(0.0, 0.0172275 * inaccuracy), f_19796_.m_216328_(0.0, 0.0172275 * inaccuracy),
				f_19796_.m_216328_(0.0, 0.0172275 * inaccuracy)).m_82490_(velocity);
		m_20256_(v);
		double h = v.m_165924_();
		m_146922_((float) (Math.atan2(v.f_82479_, v.f_82481_) * (180.0 / Math.PI)));
		m_146926_((float) (Math.atan2(v.f_82480_, Math.sqrt(h)) * (180.0 / Math.PI)));
		this.f_19859_ = m_146908_();
		this.f_19860_ = m_146909_();
	}

	protected void m_5790_(EntityHitResult result) {
	}

	protected boolean m_5603_(Entity target) {
		if (!target.m_5833_() && target.m_6084_() && target.m_6087_()) {
			Entity owner = m_19749_();
			return owner == null || leftOwner || !owner.m_20365_(target);
		}
		return false;
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
		if (leftOwner) tag.m_128379_("LeftOwner", true);
		tag.m_128379_("HasBeenShot", hasBeenShot);
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		if (tag.m_128403_("Owner")) {
			this.ownerUUID = tag.m_128342_("Owner");
			this.cachedOwner = null;
		}
		this.leftOwner = tag.m_128471_("LeftOwner");
		this.hasBeenShot = tag.m_128471_("HasBeenShot");
	}

	@Override
	public void m_8119_() {
		if (!hasBeenShot) hasBeenShot = true;
		// Unlike Minecraft, leftOwner turns true on the first tick rather than once the projectile
		// clears its owner's box, and no shoot game event is sent.
		if (!leftOwner) leftOwner = true;
		super.m_8119_();
	}
}
