package com.dragonminez.common.init.entities.sagas.helper;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Runs one tick of a saga fighter's melee combo: the fighter closes in, lands a blow every few
 * ticks (the air combo knocks the target up, the meteor combination ends with a heavy blow) and
 * stops after the last one.
 */
public final class ComboManager {
	private static final int HIT_INTERVAL = 5;

	private ComboManager() {
	}

	public static void handleCombo(DBSagasEntity fighter, LivingEntity target, int comboId, int timer) {
		if (fighter == null || target == null || fighter.m_9236_().f_46443_) return;
		int hits = switch (comboId) {
			case 0 -> 3;
			case 1 -> 4;
			case 2 -> 2;
			case 3 -> 6;
			default -> 3;
		};
		fighter.rotateBodyToTarget(target);
		Vec3 to = target.m_20182_().m_82546_(fighter.m_20182_());
		double reach = fighter.m_20205_() * 2.0D + target.m_20205_();
		if (to.m_82556_() > reach * reach) {
			fighter.m_20256_(to.m_82541_().m_82490_(0.6D));
		}
		if (timer % HIT_INTERVAL == 0) {
			int hit = timer / HIT_INTERVAL;
			fighter.setAttacking(true);
			fighter.m_7327_(target);
			if (comboId == 1) {
				target.m_20256_(target.m_20184_().m_82520_(0.0D, 0.35D, 0.0D));
			}
			if (hit >= hits) {
				if (comboId == 3) {
					target.m_147240_(1.5D, fighter.m_20185_() - target.m_20185_(), fighter.m_20189_() - target.m_20189_());
				}
				fighter.setAttacking(false);
				fighter.stopCombo();
			}
		}
	}
}
