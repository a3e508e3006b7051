/*
 * Groups the Daima saga fighters as static nested subclasses of ChampionsDaimaSagaEntity. Each
 * constructor runs the superclass constructor first and then configures the new instance through
 * inherited setters: whether it can fly, which DaimaCombo values it may use along with a leading
 * integer, a zanzoken pair, and exactly one attack skill through addKiSkill, addDodonpa or
 * addAssaultRain. The classes share no state and differ only in the arguments they pass. Across a
 * fighter's forms the values step in a fixed pattern: base forms pass 55 and zanzoken (1, 100),
 * SSJ and SSJ2 forms pass 50 and (2, 80), SSJ3 passes 45 and (3, 60), and SSJ4 passes 40 with (3,
 * 60).
 */
package com.dragonminez.common.init.entities.sagas;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * The fighters of the Daima saga. Each sets its flight, its combos and its ki skills.
 */
public final class SagaDaimaEntity {
	/**
	 * The private constructor keeps the outer holder from being instantiated in ordinary code; it
	 * extends nothing, so only the nested classes are entities.
	 */
	private SagaDaimaEntity() {
	}

	/**
	 * Glorio is the only fighter here that uses addDodonpa instead of addKiSkill or
	 * addAssaultRain. Its two trailing hex arguments are passed through as written, and it keeps
	 * the base-form values 55 and (1, 100) with only BASIC and AIR combos.
	 */
	public static class GlorioEntity extends ChampionsDaimaSagaEntity {
		public GlorioEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(55, DaimaCombo.BASIC, DaimaCombo.AIR);
			setZanzoken(1, 100);
			addDodonpa(60, 0.4F, 0xFFF6C7, 0xFFCC33);
		}
	}

	/**
	 * Goku's Daima forms add one special combo on top of BASIC and AIR: METEOR_COMBINATION in the
	 * base, SSJ and SSJ2 forms, and SUPER_GOD_FIST in SSJ3 and SSJ4. Every form uses KAMEHAMEHA
	 * with 120 and 1.0F.
	 */
	public static class GokuDaimaBaseEntity extends ChampionsDaimaSagaEntity {
		public GokuDaimaBaseEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(55, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.METEOR_COMBINATION);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.KAMEHAMEHA, 120, 1.0F);
		}
	}

	/**
	 * Passes the same arguments as GokuDaimaSSJEntity, so the two classes differ only in type; a
	 * change meant for both must be made in each.
	 */
	public static class GokuDaimaSSJ2Entity extends ChampionsDaimaSagaEntity {
		public GokuDaimaSSJ2Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(50, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.METEOR_COMBINATION);
			setZanzoken(2, 80);
			addKiSkill(KiSkillType.KAMEHAMEHA, 120, 1.0F);
		}
	}

	/**
	 * From SSJ3 on, the zanzoken pair reaches (3, 60) and METEOR_COMBINATION gives way to
	 * SUPER_GOD_FIST.
	 */
	public static class GokuDaimaSSJ3Entity extends ChampionsDaimaSagaEntity {
		public GokuDaimaSSJ3Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(45, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.SUPER_GOD_FIST);
			setZanzoken(3, 60);
			addKiSkill(KiSkillType.KAMEHAMEHA, 120, 1.0F);
		}
	}

	/**
	 * Matches GokuDaimaSSJ3Entity except for the first combo argument, which is 40 instead of 45;
	 * the zanzoken pair stays at (3, 60).
	 */
	public static class GokuDaimaSSJ4Entity extends ChampionsDaimaSagaEntity {
		public GokuDaimaSSJ4Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.SUPER_GOD_FIST);
			setZanzoken(3, 60);
			addKiSkill(KiSkillType.KAMEHAMEHA, 120, 1.0F);
		}
	}

	public static class GokuDaimaSSJEntity extends ChampionsDaimaSagaEntity {
		public GokuDaimaSSJEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(50, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.METEOR_COMBINATION);
			setZanzoken(2, 80);
			addKiSkill(KiSkillType.KAMEHAMEHA, 120, 1.0F);
		}
	}

	/**
	 * Each Mini form mirrors the Daima form of the same stage in flight, combos and zanzoken. The
	 * only difference is the last addKiSkill argument, 0.6F here against 1.0F, while the 120 stays
	 * the same.
	 */
	public static class GokuMiniBaseEntity extends ChampionsDaimaSagaEntity {
		public GokuMiniBaseEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(55, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.METEOR_COMBINATION);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.KAMEHAMEHA, 120, 0.6F);
		}
	}

	public static class GokuMiniSSJ2Entity extends ChampionsDaimaSagaEntity {
		public GokuMiniSSJ2Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(50, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.METEOR_COMBINATION);
			setZanzoken(2, 80);
			addKiSkill(KiSkillType.KAMEHAMEHA, 120, 0.6F);
		}
	}

	public static class GokuMiniSSJ3Entity extends ChampionsDaimaSagaEntity {
		public GokuMiniSSJ3Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(45, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.SUPER_GOD_FIST);
			setZanzoken(3, 60);
			addKiSkill(KiSkillType.KAMEHAMEHA, 120, 0.6F);
		}
	}

	public static class GokuMiniSSJ4Entity extends ChampionsDaimaSagaEntity {
		public GokuMiniSSJ4Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(40, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.SUPER_GOD_FIST);
			setZanzoken(3, 60);
			addKiSkill(KiSkillType.KAMEHAMEHA, 120, 0.6F);
		}
	}

	public static class GokuMiniSSJEntity extends ChampionsDaimaSagaEntity {
		public GokuMiniSSJEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(50, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.METEOR_COMBINATION);
			setZanzoken(2, 80);
			addKiSkill(KiSkillType.KAMEHAMEHA, 120, 0.6F);
		}
	}

	/**
	 * All three Gomah variants pass the same addAssaultRain arguments (160, 0.8F and three hex
	 * values) and the base-form combo and zanzoken values.
	 */
	public static class GomahMiniEntity extends ChampionsDaimaSagaEntity {
		public GomahMiniEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(55, DaimaCombo.BASIC, DaimaCombo.AIR);
			setZanzoken(1, 100);
			addAssaultRain(160, 0.8F, 0xFFD6D6, 0xD11A1A, 0x5A0A0A);
		}
	}

	/**
	 * The soldier differs from the other two Gomah variants only by setCanFly(false).
	 */
	public static class GomahSoldierEntity extends ChampionsDaimaSagaEntity {
		public GomahSoldierEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(false);
			setAllowedCombos(55, DaimaCombo.BASIC, DaimaCombo.AIR);
			setZanzoken(1, 100);
			addAssaultRain(160, 0.8F, 0xFFD6D6, 0xD11A1A, 0x5A0A0A);
		}
	}

	public static class GomahThirdEyeEntity extends ChampionsDaimaSagaEntity {
		public GomahThirdEyeEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(55, DaimaCombo.BASIC, DaimaCombo.AIR);
			setZanzoken(1, 100);
			addAssaultRain(160, 0.8F, 0xFFD6D6, 0xD11A1A, 0x5A0A0A);
		}
	}

	/**
	 * Duu and Kuu carry identical settings and are the only fighters here given GUM_PUNCH,
	 * GUM_EXPAND and SLEEP_RECOVERY. Their ki attack is KI_SMALL with 60 and 0.8F.
	 */
	public static class MajinDuuEntity extends ChampionsDaimaSagaEntity {
		public MajinDuuEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(55, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.GUM_PUNCH, DaimaCombo.GUM_EXPAND, DaimaCombo.SLEEP_RECOVERY);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	public static class MajinKuuEntity extends ChampionsDaimaSagaEntity {
		public MajinKuuEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(55, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.GUM_PUNCH, DaimaCombo.GUM_EXPAND, DaimaCombo.SLEEP_RECOVERY);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	/**
	 * None of the Tamagami entities can fly. Each number has a plain class and a Powered class.
	 * The Powered one moves from 55 and zanzoken (1, 100) to 50 and (2, 80), and keeps the same
	 * KI_SMALL call and combos.
	 */
	public static class Tamagami1Entity extends ChampionsDaimaSagaEntity {
		public Tamagami1Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(false);
			setAllowedCombos(55, DaimaCombo.BASIC, DaimaCombo.AIR);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	/**
	 * Only the combo integer and the zanzoken pair change from Tamagami1Entity; the same holds for
	 * the Tamagami2 and Tamagami3 pairs below.
	 */
	public static class Tamagami1PoweredEntity extends ChampionsDaimaSagaEntity {
		public Tamagami1PoweredEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(false);
			setAllowedCombos(50, DaimaCombo.BASIC, DaimaCombo.AIR);
			setZanzoken(2, 80);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	public static class Tamagami2Entity extends ChampionsDaimaSagaEntity {
		public Tamagami2Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(false);
			setAllowedCombos(55, DaimaCombo.BASIC, DaimaCombo.AIR);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	public static class Tamagami2PoweredEntity extends ChampionsDaimaSagaEntity {
		public Tamagami2PoweredEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(false);
			setAllowedCombos(50, DaimaCombo.BASIC, DaimaCombo.AIR);
			setZanzoken(2, 80);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	public static class Tamagami3Entity extends ChampionsDaimaSagaEntity {
		public Tamagami3Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(false);
			setAllowedCombos(55, DaimaCombo.BASIC, DaimaCombo.AIR);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	public static class Tamagami3PoweredEntity extends ChampionsDaimaSagaEntity {
		public Tamagami3PoweredEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(false);
			setAllowedCombos(50, DaimaCombo.BASIC, DaimaCombo.AIR);
			setZanzoken(2, 80);
			addKiSkill(KiSkillType.KI_SMALL, 60, 0.8F);
		}
	}

	/**
	 * Vegeta's base forms use RAPID_KICKS as their extra combo, and each of his SSJ forms swaps it
	 * for SPIRIT_BREAKER. All of his forms fire GALICK_GUN with 120.
	 */
	public static class VegetaDaimaBaseEntity extends ChampionsDaimaSagaEntity {
		public VegetaDaimaBaseEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(55, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.RAPID_KICKS);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.GALICK_GUN, 120, 1.0F);
		}
	}

	public static class VegetaDaimaSSJ2Entity extends ChampionsDaimaSagaEntity {
		public VegetaDaimaSSJ2Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(50, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.SPIRIT_BREAKER);
			setZanzoken(2, 80);
			addKiSkill(KiSkillType.GALICK_GUN, 120, 1.0F);
		}
	}

	/**
	 * Shares GokuDaimaSSJ3Entity's 45 and (3, 60), but keeps SPIRIT_BREAKER rather than switching
	 * to a different special combo at this stage.
	 */
	public static class VegetaDaimaSSJ3Entity extends ChampionsDaimaSagaEntity {
		public VegetaDaimaSSJ3Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(45, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.SPIRIT_BREAKER);
			setZanzoken(3, 60);
			addKiSkill(KiSkillType.GALICK_GUN, 120, 1.0F);
		}
	}

	public static class VegetaDaimaSSJEntity extends ChampionsDaimaSagaEntity {
		public VegetaDaimaSSJEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(50, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.SPIRIT_BREAKER);
			setZanzoken(2, 80);
			addKiSkill(KiSkillType.GALICK_GUN, 120, 1.0F);
		}
	}

	/**
	 * As with Goku, each Mini Vegeta form copies its Daima counterpart and lowers only the last
	 * addKiSkill argument, from 1.0F to 0.6F.
	 */
	public static class VegetaMiniBaseEntity extends ChampionsDaimaSagaEntity {
		public VegetaMiniBaseEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(55, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.RAPID_KICKS);
			setZanzoken(1, 100);
			addKiSkill(KiSkillType.GALICK_GUN, 120, 0.6F);
		}
	}

	public static class VegetaMiniSSJ2Entity extends ChampionsDaimaSagaEntity {
		public VegetaMiniSSJ2Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(50, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.SPIRIT_BREAKER);
			setZanzoken(2, 80);
			addKiSkill(KiSkillType.GALICK_GUN, 120, 0.6F);
		}
	}

	public static class VegetaMiniSSJ3Entity extends ChampionsDaimaSagaEntity {
		public VegetaMiniSSJ3Entity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(45, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.SPIRIT_BREAKER);
			setZanzoken(3, 60);
			addKiSkill(KiSkillType.GALICK_GUN, 120, 0.6F);
		}
	}

	/**
	 * Passes the same arguments as VegetaMiniSSJ2Entity.
	 */
	public static class VegetaMiniSSJEntity extends ChampionsDaimaSagaEntity {
		public VegetaMiniSSJEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(50, DaimaCombo.BASIC, DaimaCombo.AIR, DaimaCombo.SPIRIT_BREAKER);
			setZanzoken(2, 80);
			addKiSkill(KiSkillType.GALICK_GUN, 120, 0.6F);
		}
	}
}
