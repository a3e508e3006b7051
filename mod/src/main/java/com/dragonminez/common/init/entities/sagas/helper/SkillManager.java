/*
 * Builds one ki projectile for a fighter's skill id and spawns it on the server, aimed from the
 * caster's upper body toward the target's middle. It returns the spawned projectile, or null on
 * the client or when either entity is missing. The skill's role and type decide between a laser, a
 * wave and a blast.
 */
package com.dragonminez.common.init.entities.sagas.helper;

import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Fires a saga fighter's ki skill at its target: the projectile of the skill's kind, carrying the
 * fighter's ki blast damage times the skill tier's multiplier.
 */
public final class SkillManager {
	private SkillManager() {
	}

	public static AbstractKiProjectile execute(int skillId, DBSagasEntity caster, LivingEntity target) {
		if (caster == null || target == null || caster.m_9236_().f_46443_) return null;
		DBSagasEntity.KiSkillType type = DBSagasEntity.KiSkillType.byId(skillId);
		// An id that maps to no skill type falls back to the caster's current tier. Example: ki
		// blast damage 10 with a multiplier of 1.5 gives 15.
		DBSagasEntity.Tier tier = type != null ? type.getTier() : caster.getCurrentSkillTier();
		float damage = caster.getKiBlastDamage() * tier.getDamageMultiplier();
		float speed = caster.getKiBlastSpeed();
		float size = caster.getCurrentPoolSkillSize();
		int main = caster.getCurrentPoolColorMain();
		int border = caster.getCurrentPoolColorBorder();
		int outline = caster.getCurrentPoolColorOutline();
		caster.rotateBodyToTarget(target);
		AbstractKiProjectile projectile;
		DBSagasEntity.SkillRole role = DBSagasEntity.KiSkillType.roleOf(skillId);
		// Hitscan skills become a laser at three times the ki blast speed; this check comes first,
		// so a hitscan role wins even for one of the wave types below.
		if (role == DBSagasEntity.SkillRole.HITSCAN) {
			KiLaserEntity laser = new KiLaserEntity(caster.m_9236_(), caster);
			laser.setupKiDodonpa(caster, damage, speed * 3.0F, 0);
			projectile = laser;
		} else if (type == DBSagasEntity.KiSkillType.GENERIC_KI_WAVE || type == DBSagasEntity.KiSkillType.KAMEHAMEHA
				|| type == DBSagasEntity.KiSkillType.GALICK_GUN || type == DBSagasEntity.KiSkillType.FINAL_FLASH) {
			KiWaveEntity wave = new KiWaveEntity(caster.m_9236_(), caster);
			wave.setupKiHame(caster, damage, speed, size, outline, 0);
			wave.setFiring(true);
			projectile = wave;
		} else {
			KiBlastEntity blast = new KiBlastEntity(caster.m_9236_(), caster);
			blast.setupKiBlast(caster, damage, speed, main, border, outline, size, 100);
			projectile = blast;
		}
		// Colours are set on every kind after its setup, since the wave setup takes only the
		// outline colour.
		projectile.setColors(main, border, outline);
		Vec3 from = caster.m_20182_().m_82520_(0.0D, caster.m_20192_() * 0.8D, 0.0D);
		Vec3 to = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
		Vec3 dir = to.m_82546_(from);
		// The velocity is the unit direction times speed; when the two points nearly coincide
		// (squared length up to 1e-8) no velocity is set.
		if (dir.m_82556_() > 1.0E-8D) projectile.m_20256_(dir.m_82541_().m_82490_(speed));
		projectile.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
		caster.m_9236_().m_7967_(projectile);
		return projectile;
	}
}
