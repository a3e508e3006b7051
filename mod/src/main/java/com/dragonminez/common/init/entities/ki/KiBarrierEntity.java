package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/**
 * A ki barrier around its owner: a bubble with its own hit points that follows the owner while
 * active and breaks when its hit points are gone or its time is up.
 */
public class KiBarrierEntity extends AbstractKiProjectile {
	private float barrierHp;
	private float barrierMaxHp;
	private int activeTicks;

	public KiBarrierEntity(EntityType<? extends Projectile> type, Level level) {
		super(type, level);
		setKiType(KiType.SHIELD);
	}

	public KiBarrierEntity(Level level, LivingEntity owner) {
		this(MainEntities.KI_BARRIER.get(), level);
		this.m_5602_(owner);
	}

	/** A player's barrier: its hit points, its radius and two colours. */
	public void setupBarrierPlayer(ServerPlayer owner, float hp, float size, int main, int border) {
		this.m_5602_(owner);
		this.barrierMaxHp = hp;
		this.barrierHp = hp;
		setSize(size);
		setColors(main, border, border);
		this.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
	}

	/** Raises the barrier for the given number of ticks. */
	public void fireHability(int duration) {
		this.activeTicks = duration;
		setMaxLife(this.f_19797_ + duration + 1);
		setFiring(true);
	}

	public boolean isActive() {
		return isFiring() && activeTicks > 0 && barrierHp > 0.0F;
	}

	public float getCurrentSize() {
		return getSize();
	}

	public float getBarrierHp() {
		return barrierHp;
	}

	public void setBarrierHp(float hp) {
		this.barrierHp = Math.max(0.0F, Math.min(hp, barrierMaxHp));
	}

	public float getBarrierMaxHp() {
		return barrierMaxHp;
	}

	public void setBarrierMaxHp(float maxHp) {
		this.barrierMaxHp = Math.max(0.0F, maxHp);
	}

	@Override
	public boolean shouldDamage(net.minecraft.world.entity.Entity target) {
		return false;
	}

	@Override
	public int getMaxHits() {
		return 0;
	}

	@Override
	public void m_8119_() {
		if (!this.m_9236_().f_46443_) {
			if (isFiring() && (--activeTicks <= 0 || barrierHp <= 0.0F)) {
				this.m_146870_();
				return;
			}
			if (this.m_19749_() != null) {
				this.m_6034_(this.m_19749_().m_20185_(), this.m_19749_().m_20186_(), this.m_19749_().m_20189_());
			}
		}
		this.f_19797_++;
	}
}
