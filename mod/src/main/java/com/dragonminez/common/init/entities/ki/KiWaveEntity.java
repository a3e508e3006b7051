package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A ki wave (Kamehameha and the like): charges in the user's hands for a cast time, then fires
 * as a beam that hits everything along its length for as long as it lives.
 */
public class KiWaveEntity extends AbstractKiProjectile {
	private int castWave;
	private float castSize = 0.1F;
	private float beamLength;

	public KiWaveEntity(EntityType<? extends Projectile> type, Level level) {
		super(type, level);
		setKiType(KiType.WAVE);
	}

	public KiWaveEntity(Level level, LivingEntity owner) {
		this(MainEntities.KI_WAVE.get(), level);
		this.m_5602_(owner);
	}

	/** A Kamehameha of an NPC: power, speed, size, outline colour and the cast length in ticks. */
	public void setupKiHame(LivingEntity owner, float damage, float speed, float size, int outline, int castWave) {
		setupFrom(owner, damage, speed, size);
		setColors(getColor(), getColorBorder(), outline);
		this.castWave = castWave;
		setFiring(false);
	}

	/** A Kamehameha of a player: fired by the technique code when its charge ends. */
	public void setupKiHamePlayer(LivingEntity owner, float damage, float speed, float size) {
		setupFrom(owner, damage, speed, size);
		setFiring(false);
	}

	public int getCastWave() {
		return castWave;
	}

	public void setCastWave(int castWave) {
		this.castWave = castWave;
	}

	public void setCastSize(float castSize) {
		this.castSize = castSize;
	}

	/** How far the beam reaches from where it was fired. */
	public float getBeamLength() {
		return beamLength;
	}

	/** Fires the beam, which then lives the given number of ticks. */
	public void fireHability(int duration) {
		setMaxLife(this.f_19797_ + Math.max(1, duration));
		setFiring(true);
	}

	/** Turns the wave to face a point. */
	public void aimCinematicAt(Vec3 point) {
		Vec3 dir = point.m_82546_(this.m_20182_());
		if (dir.m_82556_() < 1.0E-8D) return;
		Vec3 n = dir.m_82541_();
		this.m_146922_((float) (Math.atan2(-n.f_82479_, n.f_82481_) * (180.0D / Math.PI)));
		this.m_146926_((float) (-Math.asin(Math.max(-1.0D, Math.min(1.0D, n.f_82480_))) * (180.0D / Math.PI)));
		this.m_20256_(n.m_82490_(getKiSpeed()));
	}

	/** Keeps a charging wave at its owner's hands. */
	public void refreshCinematicChargePosition() {
		LivingEntity owner = this.m_19749_() instanceof LivingEntity l ? l : null;
		if (owner == null || isFiring()) return;
		Vec3 hands = owner.m_20182_().m_82520_(0.0D, owner.m_20206_() * 0.55D, 0.0D).m_82549_(owner.m_20154_().m_82490_(0.6D));
		this.m_6034_(hands.f_82479_, hands.f_82480_, hands.f_82481_);
	}

	@Override
	public int getMaxHits() {
		return 0;
	}

	@Override
	public void m_8119_() {
		if (!this.m_9236_().f_46443_ && !isFiring()) {
			refreshCinematicChargePosition();
			if (castWave > 0 && this.f_19797_ >= castWave) {
				setFiring(true);
			}
			this.f_19797_++;
			return;
		}
		if (isFiring()) {
			beamLength += (float) this.m_20184_().m_82553_();
		}
		super.m_8119_();
	}
}
