package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

import java.math.BigDecimal;

/**
 * A ki ball. It may charge for a cast time before it flies; it hits once and is removed.
 */
public class KiBlastEntity extends AbstractKiProjectile {
	private BigDecimal pvpFormPower;

	public KiBlastEntity(EntityType<? extends Projectile> type, Level level) {
		super(type, level);
	}

	public KiBlastEntity(Level level, LivingEntity owner) {
		this(MainEntities.KI_BLAST.get(), level);
		this.m_5602_(owner);
	}

	/** A ki blast of the owner's: power, speed, colours, size and how long it lives. */
	public void setupKiBlast(LivingEntity owner, float damage, float speed, int main, int border, int outline, float size, int maxLife) {
		setupFrom(owner, damage, speed, size);
		setColors(main, border, outline);
		setMaxLife(maxLife);
		setKiType(KiType.MEDIUM_BALL);
		setFiring(true);
	}

	/** A player-style ki blast: fired at once, living the default time. */
	public void setupKiBlastPlayer(LivingEntity owner, float damage, float speed, int main, int border, int outline, float size) {
		setupFrom(owner, damage, speed, size);
		setColors(main, border, outline);
		setKiType(KiType.MEDIUM_BALL);
		setFiring(true);
	}

	/** A small ki shot with two colours; the outline is the border colour. */
	public void setupKiSmall(LivingEntity owner, float damage, float speed, int main, int border) {
		setupFrom(owner, damage, speed, 0.5F);
		setColors(main, border, border);
		setKiType(KiType.SMALL_BALL);
		setFiring(true);
	}

	/** Keeps the power the shot has now, so a later change of the owner's form does not change it. */
	public void capturePvpFormPower() {
		this.pvpFormPower = getKiDamageExact();
		capturePvpForm();
	}

	/** Gives this shot (a split of the parent) the power the parent captured. */
	public void inheritPvpFormPower(KiBlastEntity parent) {
		this.pvpFormPower = parent.pvpFormPower;
		inheritPvpForm(parent);
		if (pvpFormPower != null) {
			setKiDamageExact(pvpFormPower);
		}
	}

	@Override
	public void m_8119_() {
		if (!isFiring() && !this.m_9236_().f_46443_) {
			// Still charging: the ball stays where it is until fired.
			this.m_20256_(this.m_20184_().m_82490_(0.0D));
		}
		super.m_8119_();
	}
}
