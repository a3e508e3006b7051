/*
 * Groups the GT saga heroes as static nested subclasses of ChampionsGtSagaEntity, each configured
 * once in its constructor after the superclass constructor runs. Every class enables flight and
 * passes 40 as the first argument of setAllowedCombos with BASIC and AIR, so forms differ only in
 * their extra combo, their zanzoken pair and their skills. Skills come from two calls: addKiSkill,
 * which takes a KiSkillType, a number and a float, and addGtSkill, which takes a GtSkill and a
 * number. A class may make one of these calls, both, or two addGtSkill calls.
 */
package com.dragonminez.common.init.entities.sagas;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * The heroes of the GT saga. Each form sets what it can do: flight, combos, zanzoken and its ki
 * skills; the Super Saiyan 4 forms also use the GT skills.
 */
public final class SagaGTEntity {
	/**
	 * The private constructor keeps the outer holder from being instantiated in ordinary code;
	 * only the nested classes are entities.
	 */
	private SagaGTEntity() {
	}

	/**
	 * A18 uses the plain setup shared by the Baby and base forms, Majuub, Pan and Uub: BASIC and
	 * AIR only, zanzoken (1, 100), and KI_SMALL with 60 and 0.8F.
	 */
	public static class A18GTEntity extends ChampionsGtSagaEntity {
		public A18GTEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	/**
	 * GogetaSSJ4Entity and GokuGTSSJ4Entity pass identical arguments. Neither calls addKiSkill;
	 * instead each makes two addGtSkill calls, DRAGON_FIST with 200 and KAMEHAMEHA_X10 with 160.
	 */
	public static class GogetaSSJ4Entity extends ChampionsGtSagaEntity {
		public GogetaSSJ4Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR, ComboType.METEOR_COMBINATION);
			setZanzoken(3, 60);
			addGtSkill(GtSkill.DRAGON_FIST, 200);
			addGtSkill(GtSkill.KAMEHAMEHA_X10, 160);
		}
	}

	public static class GohanGTBabyEntity extends ChampionsGtSagaEntity {
		public GohanGTBabyEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	public static class GohanGTBaseEntity extends ChampionsGtSagaEntity {
		public GohanGTBaseEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	/**
	 * The SSJ forms of Gohan, Goten and Trunks differ from their base forms only by adding
	 * METEOR_COMBINATION and moving zanzoken from (1, 100) to (2, 80); the KI_SMALL call is
	 * unchanged.
	 */
	public static class GohanGTSSJEntity extends ChampionsGtSagaEntity {
		public GohanGTSSJEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR, ComboType.METEOR_COMBINATION);
			setZanzoken(2, 80);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	/**
	 * Goku's base, SSJ and SSJ3 forms pair DRAGON_FIST at 240 with KAMEHAMEHA at 120 and 1.0F.
	 * Only his SSJ4 form lowers DRAGON_FIST to 200 and uses KAMEHAMEHA_X10 in place of the ki
	 * skill.
	 */
	public static class GokuGTBaseEntity extends ChampionsGtSagaEntity {
		public GokuGTBaseEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(1, 100);
			addGtSkill(GtSkill.DRAGON_FIST, 240);
			addKiSkill(KiSkillType.KAMEHAMEHA, 120, 1.0F);
		}
	}

	/**
	 * Uses the same arguments as GokuGTSSJEntity, including zanzoken (2, 80). Only the SSJ4
	 * classes here pass (3, 60).
	 */
	public static class GokuGTSSJ3Entity extends ChampionsGtSagaEntity {
		public GokuGTSSJ3Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR, ComboType.METEOR_COMBINATION);
			setZanzoken(2, 80);
			addGtSkill(GtSkill.DRAGON_FIST, 240);
			addKiSkill(KiSkillType.KAMEHAMEHA, 120, 1.0F);
		}
	}

	public static class GokuGTSSJ4Entity extends ChampionsGtSagaEntity {
		public GokuGTSSJ4Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR, ComboType.METEOR_COMBINATION);
			setZanzoken(3, 60);
			addGtSkill(GtSkill.DRAGON_FIST, 200);
			addGtSkill(GtSkill.KAMEHAMEHA_X10, 160);
		}
	}

	public static class GokuGTSSJEntity extends ChampionsGtSagaEntity {
		public GokuGTSSJEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR, ComboType.METEOR_COMBINATION);
			setZanzoken(2, 80);
			addGtSkill(GtSkill.DRAGON_FIST, 240);
			addKiSkill(KiSkillType.KAMEHAMEHA, 120, 1.0F);
		}
	}

	public static class GotenGTBabyEntity extends ChampionsGtSagaEntity {
		public GotenGTBabyEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	public static class GotenGTBaseEntity extends ChampionsGtSagaEntity {
		public GotenGTBaseEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	public static class GotenGTSSJEntity extends ChampionsGtSagaEntity {
		public GotenGTSSJEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR, ComboType.METEOR_COMBINATION);
			setZanzoken(2, 80);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	public static class MajuubEntity extends ChampionsGtSagaEntity {
		public MajuubEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	public static class PanEntity extends ChampionsGtSagaEntity {
		public PanEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	public static class TrunksGTBabyEntity extends ChampionsGtSagaEntity {
		public TrunksGTBabyEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	public static class TrunksGTBaseEntity extends ChampionsGtSagaEntity {
		public TrunksGTBaseEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	public static class TrunksGTSSJEntity extends ChampionsGtSagaEntity {
		public TrunksGTSSJEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR, ComboType.METEOR_COMBINATION);
			setZanzoken(2, 80);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	public static class UubEntity extends ChampionsGtSagaEntity {
		public UubEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	/**
	 * Every Vegeta form keeps both BURNING_ATTACK at 160 and GALICK_GUN at 120 and 1.0F, so unlike
	 * Goku his SSJ4 form still calls addKiSkill. His forms differ only in their combos and
	 * zanzoken.
	 */
	public static class VegetaGTBaseEntity extends ChampionsGtSagaEntity {
		public VegetaGTBaseEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(1, 100);
			addGtSkill(GtSkill.BURNING_ATTACK, 160);
			addKiSkill(KiSkillType.GALICK_GUN, 120, 1.0F);
		}
	}

	/**
	 * Passes the same arguments as VegetaGTSSJEntity.
	 */
	public static class VegetaGTSSJ2Entity extends ChampionsGtSagaEntity {
		public VegetaGTSSJ2Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR, ComboType.METEOR_COMBINATION);
			setZanzoken(2, 80);
			addGtSkill(GtSkill.BURNING_ATTACK, 160);
			addKiSkill(KiSkillType.GALICK_GUN, 120, 1.0F);
		}
	}

	/**
	 * Differs from the SSJ and SSJ2 forms only in its zanzoken pair, (3, 60).
	 */
	public static class VegetaGTSSJ4Entity extends ChampionsGtSagaEntity {
		public VegetaGTSSJ4Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR, ComboType.METEOR_COMBINATION);
			setZanzoken(3, 60);
			addGtSkill(GtSkill.BURNING_ATTACK, 160);
			addKiSkill(KiSkillType.GALICK_GUN, 120, 1.0F);
		}
	}

	public static class VegetaGTSSJEntity extends ChampionsGtSagaEntity {
		public VegetaGTSSJEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR, ComboType.METEOR_COMBINATION);
			setZanzoken(2, 80);
			addGtSkill(GtSkill.BURNING_ATTACK, 160);
			addKiSkill(KiSkillType.GALICK_GUN, 120, 1.0F);
		}
	}
}
