/*
 * Sets up each GT-saga villain entirely in its constructor. The super constructor runs first, then
 * each ChampionsGtSagaEntity subclass sets flight, names its combo types with a number and
 * registers its ki skills, keeping no state of its own. Two profiles recur. The fuller one passes
 * 40 to setAllowedCombos, turns zanzoken on with (2, 100) and adds DEATH_BALL before KI_VOLLEY.
 * The base one passes 60 and adds KI_VOLLEY alone. The golden ape instead extends SagaOzaruEntity
 * and adds only a ki wave on top of that class's setup.
 */
package com.dragonminez.common.init.entities.sagas;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * The villains of the GT saga: the Para Para brothers, Luud, the Machine Mutants, Baby and his
 * forms, Super 17 and the Shadow Dragons. Each sets its flight, combos and ki skills.
 */
public final class SagaGTVillainsEntity {
	/**
	 * Only the nested types are ever built; the private constructor keeps the holder itself from
	 * being created.
	 */
	private SagaGTVillainsEntity() {
	}

	/**
	 * Fuller profile, repeated call for call by ten other classes in this file; each copy is
	 * separate, so a change to one must be made in each.
	 */
	public static class BabyEntity extends ChampionsGtSagaEntity {
		public BabyEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(2, 100);
			// DEATH_BALL goes in first with larger arguments than KI_VOLLEY (200 against 80, 2.0F
			// against 0.8F); every class of the fuller profile registers this same pair in this
			// order.
			addKiSkill(KiSkillType.DEATH_BALL, 200, 2.0F);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	/** Baby as a golden great ape: a giant that only punches and breathes ki. */
	public static class BabyGoldenOzaruEntity extends SagaOzaruEntity {
		/**
		 * Inherits the ape setup of no flight and BASIC combos only, with 80, rather than the air
		 * combos the other classes here allow.
		 */
		public BabyGoldenOzaruEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			// GENERIC_KI_WAVE is one of the four types SkillManager fires as a KiWaveEntity; its
			// 3.0F is the largest factor passed anywhere in this file.
			addKiSkill(KiSkillType.GENERIC_KI_WAVE, 160, 3.0F);
		}
	}

	/**
	 * Identical to Baby, including zanzoken and both skills.
	 */
	public static class BabyVegetaEntity extends ChampionsGtSagaEntity {
		public BabyVegetaEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(2, 100);
			addKiSkill(KiSkillType.DEATH_BALL, 200, 2.0F);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	/**
	 * Base profile: 60 for setAllowedCombos, no zanzoken call, and KI_VOLLEY as its only skill.
	 */
	public static class EisShenronEntity extends ChampionsGtSagaEntity {
		public EisShenronEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(60, ComboType.BASIC, ComboType.AIR);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	/**
	 * Same base profile as Rilldo and MetalRilldo, with flight on.
	 */
	public static class HyperRilldoEntity extends ChampionsGtSagaEntity {
		public HyperRilldoEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(60, ComboType.BASIC, ComboType.AIR);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	/**
	 * Base profile with flight on.
	 */
	public static class LedgicEntity extends ChampionsGtSagaEntity {
		public LedgicEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(60, ComboType.BASIC, ComboType.AIR);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	/**
	 * Base profile, like the untransformed LiuXingLong, QiXingLong and WuXingLong.
	 */
	public static class LiangXingLongEntity extends ChampionsGtSagaEntity {
		public LiangXingLongEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(60, ComboType.BASIC, ComboType.AIR);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	public static class LiuXingLongEntity extends ChampionsGtSagaEntity {
		public LiuXingLongEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(60, ComboType.BASIC, ComboType.AIR);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	/**
	 * The transformed dragon forms move from their base form's profile to the fuller one: 40
	 * instead of 60, zanzoken on and DEATH_BALL added.
	 */
	public static class LiuXingLongTransformedEntity extends ChampionsGtSagaEntity {
		public LiuXingLongTransformedEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(2, 100);
			addKiSkill(KiSkillType.DEATH_BALL, 200, 2.0F);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	/**
	 * One of only two ChampionsGtSagaEntity classes here that set flight off, ParaPara being the
	 * other; the rest matches the base profile.
	 */
	public static class LuudEntity extends ChampionsGtSagaEntity {
		public LuudEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(false);
			setAllowedCombos(60, ComboType.BASIC, ComboType.AIR);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	public static class MetalRilldoEntity extends ChampionsGtSagaEntity {
		public MetalRilldoEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(60, ComboType.BASIC, ComboType.AIR);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	/**
	 * Base profile; its transformed form below switches to the fuller one.
	 */
	public static class NeoShenronEntity extends ChampionsGtSagaEntity {
		public NeoShenronEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(60, ComboType.BASIC, ComboType.AIR);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	/**
	 * Fuller profile, as for the other transformed dragon forms.
	 */
	public static class NeoShenronTransformedEntity extends ChampionsGtSagaEntity {
		public NeoShenronTransformedEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(2, 100);
			addKiSkill(KiSkillType.DEATH_BALL, 200, 2.0F);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	/**
	 * Fuller profile, the same calls as SynShenron.
	 */
	public static class OmegaShenronEntity extends ChampionsGtSagaEntity {
		public OmegaShenronEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(2, 100);
			addKiSkill(KiSkillType.DEATH_BALL, 200, 2.0F);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	/**
	 * Grounded like Luud, yet it still allows the AIR combo type alongside BASIC, as Luud does.
	 */
	public static class ParaParaEntity extends ChampionsGtSagaEntity {
		public ParaParaEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(false);
			setAllowedCombos(60, ComboType.BASIC, ComboType.AIR);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	/**
	 * Base profile; QiXingLongTransformed below takes the fuller one.
	 */
	public static class QiXingLongEntity extends ChampionsGtSagaEntity {
		public QiXingLongEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(60, ComboType.BASIC, ComboType.AIR);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	public static class QiXingLongTransformedEntity extends ChampionsGtSagaEntity {
		public QiXingLongTransformedEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(2, 100);
			addKiSkill(KiSkillType.DEATH_BALL, 200, 2.0F);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	/**
	 * Base profile with flight on.
	 */
	public static class RilldoEntity extends ChampionsGtSagaEntity {
		public RilldoEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(60, ComboType.BASIC, ComboType.AIR);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	/**
	 * Fuller profile, the same calls as Baby.
	 */
	public static class Super17Entity extends ChampionsGtSagaEntity {
		public Super17Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(2, 100);
			addKiSkill(KiSkillType.DEATH_BALL, 200, 2.0F);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	/**
	 * Fuller profile, identical to SuperBabyVegeta and BabyVegeta.
	 */
	public static class SuperBabyVegeta2Entity extends ChampionsGtSagaEntity {
		public SuperBabyVegeta2Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(2, 100);
			addKiSkill(KiSkillType.DEATH_BALL, 200, 2.0F);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	public static class SuperBabyVegetaEntity extends ChampionsGtSagaEntity {
		public SuperBabyVegetaEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(2, 100);
			addKiSkill(KiSkillType.DEATH_BALL, 200, 2.0F);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	/**
	 * Fuller profile.
	 */
	public static class SynShenronEntity extends ChampionsGtSagaEntity {
		public SynShenronEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(2, 100);
			addKiSkill(KiSkillType.DEATH_BALL, 200, 2.0F);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	/**
	 * Base profile; WuXingLongTransformed below, the last class in this file, takes the fuller
	 * one.
	 */
	public static class WuXingLongEntity extends ChampionsGtSagaEntity {
		public WuXingLongEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(60, ComboType.BASIC, ComboType.AIR);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}

	public static class WuXingLongTransformedEntity extends ChampionsGtSagaEntity {
		public WuXingLongTransformedEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
			setZanzoken(2, 100);
			addKiSkill(KiSkillType.DEATH_BALL, 200, 2.0F);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}
}
