/*
 * Abstract base for saga NPCs that cast three skills, each spawning a ki projectile. addGtSkill
 * places these skills in the shared skill pool with per-type colours and a scaled cooldown. While
 * a cast runs, m_8119_ fires the skill once at its trigger tick if an m_5448_ target exists, then
 * ends the cast at the skill's duration. startCasting records the cast's start tick in synced
 * data; on the animation side, gtCastAge reads it so gtSkillPredicate can switch from the cast
 * clip to the fire clip. The zanzoken tier sets how long a dash lasts, and m_7380_ and m_7378_
 * write and read the cast start and zanzoken state through tag keys.
 */
package com.dragonminez.common.init.entities.sagas;

import com.dragonminez.champions.client.ChampionsCinematicAnimationController;
import com.dragonminez.champions.client.ChampionsCinematicNpcPose;
import com.dragonminez.champions.client.ChampionsNpcSkillAnimationController;
import com.dragonminez.champions.client.GrabAnimationClient;
import com.dragonminez.champions.client.GrabNpcAnimationController;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.duel.client.DuelCinematicClient;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightController;
import com.dragonminez.client.util.ColorUtils;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.init.entities.ki.SPDragonFistEntity;
import com.dragonminez.common.init.entities.sagas.helper.DBSagasAnimationHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

public abstract class ChampionsGtSagaEntity extends DBSagasEntity {

	/**
	 * Each id is the skill-type number that getSkillType returns and that gtSkillPredicate
	 * switches on, so the 23, 24 and 27 there must match these values; duration is the castTimer
	 * value at which m_8119_ stops the cast.
	 */
	public enum GtSkill {
		DRAGON_FIST(23, Tier.STRONG, SkillRole.GUARD_BREAK, 27),
		KAMEHAMEHA_X10(24, Tier.MEDIUM, SkillRole.RANGED_TRAVEL, 60),
		BURNING_ATTACK(27, Tier.MEDIUM, SkillRole.RANGED_TRAVEL, 30);

		final int id;
		final Tier tier;
		final SkillRole role;
		final int duration;

		GtSkill(int id, Tier tier, SkillRole role, int duration) {
			this.id = id;
			this.tier = tier;
			this.role = role;
			this.duration = duration;
		}

		/**
		 * Linear search that returns null for any id outside the three constants; callers read
		 * null as "not a GT skill" and skip or fall back.
		 */
		static GtSkill byId(int id) {
			for (GtSkill value : values()) {
				if (value.id == id) return value;
			}
			return null;
		}
	}

	/**
	 * Holds the tick at which the current GT cast started; -1, set as the default in m_8097_,
	 * means no cast has been recorded.
	 */
	private static final EntityDataAccessor<Long> GT_CAST_START =
			SynchedEntityData.m_135353_(ChampionsGtSagaEntity.class, EntityDataSerializers.f_244073_);
	/**
	 * Tier is kept in 0..3 by setZanzoken and sets the dash length; age counts ticks since the
	 * last performZanzoken.
	 */
	private int gtZanzokenTier;
	private int gtZanzokenAge;

	protected ChampionsGtSagaEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
	}

	protected void addGtSkill(GtSkill type, int cooldown) { addGtSkill(type, cooldown, 1.0F); }

	/**
	 * The outline for Dragon Fist is its border darkened by 0.6. cooldownMax is cooldown × 2 × the
	 * tier factor, rounded and at least 1; with cooldown 40 and a factor of 0.75 it is 60, and a
	 * product that rounds to 0 still gives 1.
	 */
	protected void addGtSkill(GtSkill type, int cooldown, float size) {
		int main = type == GtSkill.KAMEHAMEHA_X10 ? 0xFFE3E3 : type == GtSkill.DRAGON_FIST ? 0xFFD700 : 0xFFF3D0;
		int border = type == GtSkill.KAMEHAMEHA_X10 ? 0xFF2A2A : type == GtSkill.DRAGON_FIST ? 0xFF8C00 : 0xFF7A1A;
		int outline = type == GtSkill.KAMEHAMEHA_X10 ? 0xB00020
				: type == GtSkill.BURNING_ATTACK ? 0xC43A00 : ColorUtils.darkenColor(border, 0.6F);
		KiSkill skill = new KiSkill(type.id, cooldown, size, main, border, outline);
		skill.cooldownMax = Math.max(1, Math.round(cooldown * 2.0F * type.tier.getCooldownFactor()));
		skill.role = type.role;
		getSkillPool().add(skill);
	}

	/**
	 * Tier 5 becomes 3 and -1 becomes 0; super sees zanzoken enabled only for tier 1 or higher.
	 */
	public void setZanzoken(int tier, int cooldown) {
		gtZanzokenTier = Math.max(0, Math.min(3, tier));
		super.setZanzoken(gtZanzokenTier > 0, cooldown);
	}

	@Override
	public void performZanzoken() {
		// Resetting the age restarts the dash window that m_8119_ counts, so each new dash gets
		// its full length.
		gtZanzokenAge = 0;
		super.performZanzoken();
	}

	@Override
	protected boolean hasExternalMovementControl() {
		return super.hasExternalMovementControl()
				|| isCasting() && getSkillType() == GtSkill.DRAGON_FIST.id;
	}

	@Override
	public void m_8119_() {
		// The dash ends after hops × 5 ticks: tier 3 gives 30 ticks, tier 2 gives 20, and any
		// other tier gives 10.
		if (!m_9236_().f_46443_ && isZanzoken()) {
			int hops = gtZanzokenTier == 3 ? 6 : gtZanzokenTier == 2 ? 4 : 2;
			if (++gtZanzokenAge >= hops * 5) setZanzokenState(false);
		}
		super.m_8119_();
		// The casting logic below runs only when f_46443_ is false and m_6084_ is true, and it
		// yields to an active cinematic.
		if (m_9236_().f_46443_ || !m_6084_()) return;
		if (ChampionsCinematicService.isActive(this)) return;
		if (!isCasting() || isStunned() || isDowned() || isGettingUp() || isInSkillGracePeriod()) return;
		GtSkill skill = GtSkill.byId(getSkillType());
		if (skill == null) return;
		// Dragon Fist fires at castTimer 5 and the others at 1; with no m_5448_ target the cast
		// still runs to its duration but spawns nothing.
		if (m_5448_() != null && castTimer == (skill == GtSkill.DRAGON_FIST ? 5 : 1)) executeGtSkill(skill);
		// For example, a Kamehameha cast ends once castTimer reaches 60.
		if (castTimer >= skill.duration) stopCasting();
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// The -1 default makes gtCastAge return 0 until a cast is recorded.
		f_19804_.m_135372_(GT_CAST_START, -1L);
	}

	@Override
	public void startCasting(int type) {
		super.startCasting(type);
		// The start tick is stored only if super actually began casting this type, so a rejected
		// request leaves the previous start in place.
		if (!m_9236_().f_46443_ && isCasting() && getSkillType() == type) {
			f_19804_.m_135381_(GT_CAST_START, m_9236_().m_46467_());
		}
	}

	/**
	 * The age is m_46467_ minus the stored start, plus partialTick, floored at 0; with a start of
	 * 1000, a current value of 1030 and partialTick 0.5, it gives 30.5.
	 */
	public double gtCastAge(float partialTick) {
		long start = f_19804_.m_135370_(GT_CAST_START);
		return start < 0 ? 0 : Math.max(0, (float) (m_9236_().m_46467_() - start) + partialTick);
    }

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// When m_5776_ is true, the base and skill controllers use cinematic-aware variants and
		// the grab and fight controllers are added; otherwise both use plain controllers with the
		// shared predicates.
		controllers.add(m_9236_().m_5776_()
				? new ChampionsCinematicAnimationController<>(this, "base_controller", 5,
				DBSagasAnimationHandler::walkPredicate)
				: new AnimationController<>(this, "base_controller", 5,
				DBSagasAnimationHandler::walkPredicate));
		controllers.add(m_9236_().m_5776_()
				? new ChampionsNpcSkillAnimationController<>(this, "skill_controller", 5,
				ChampionsGtSagaEntity::gtSkillPredicate)
				: new AnimationController<>(this, "skill_controller", 5,
				DBSagasAnimationHandler::skillPredicate));
		controllers.add(new AnimationController<>(this, "evasion_controller", 5, DBSagasAnimationHandler::evasionPredicate));
		controllers.add(new AnimationController<>(this, "attack_controller", 0, DBSagasAnimationHandler::attackPredicate));
		controllers.add(new AnimationController<>(this, "tail_controller", 5, DBSagasAnimationHandler::tailPredicate));
		controllers.add(new AnimationController<>(this, "cape_controller", 5, DBSagasAnimationHandler::capePredicate));
		if (m_9236_().m_5776_()) controllers.add(new GrabNpcAnimationController<>(this));
		if (m_9236_().m_5776_()) controllers.add(new FightController<>(this));
	}

	/**
	 * Defers to the shared skill predicate unless a GT skill is being cast. It stops and resets
	 * when a cinematic, duel, grab or fight pose owns the NPC, so the skill clip is not layered
	 * over that pose.
	 */
	protected static <T extends GeoAnimatable> PlayState gtSkillPredicate(AnimationState<T> state) {
		ChampionsGtSagaEntity npc = (ChampionsGtSagaEntity) state.getAnimatable();
		if (GtSkill.byId(npc.getSkillType()) == null || !npc.isCasting()) {
			return DBSagasAnimationHandler.skillPredicate(state);
		}
		if (npc.m_9236_().f_46443_ && (ChampionsCinematicNpcPose.isNeutral(npc)
				|| DuelCinematicClient.clipFor(npc) != null || GrabAnimationClient.clipFor(npc) != null
				|| FightAnimator.ownsPose(npc))) {
			state.getController().forceAnimationReset();
			return PlayState.STOP;
		}
		// Kamehameha plays its cast clip for the first 37 ticks, the same 37 passed to
		// setupKiHame, and Burning Attack switches clips at 24; the default branch is unreachable
		// because byId already filtered the type.
		String clip = switch (npc.getSkillType()) {
			case 23 -> "skp.dragon_fist";
			case 24 -> npc.gtCastAge(state.getPartialTick()) < 37D ? "ki.kameha_cast" : "ki.kameha_fire";
			case 27 -> npc.gtCastAge(state.getPartialTick()) < 24D
					? "ki.burning_attack_cast" : "ki.burning_attack_fire";
			default -> throw new IllegalStateException("Unexpected GT skill");
		};
		return state.setAndContinue(RawAnimation.begin().thenPlay(clip));
	}

	private void executeGtSkill(GtSkill skill) {
		boolean melee = skill == GtSkill.DRAGON_FIST;
		// An exact override wins; if there is none, Dragon Fist uses the attribute value and the
		// ki skills use getKiBlastDamage.
		BigDecimal damage = ChampionsExactHealthService.override(this, melee ? "melee" : "ki");
		if (damage == null) {
			damage = BigDecimal.valueOf(melee
					? this.m_21133_(Attributes.f_22281_) : getKiBlastDamage());
		}
		// Going through Float.toString gives BigDecimal the float's short decimal text, so 1.2F
		// multiplies as 1.2 and not as its longer binary expansion.
		damage = ExactNumericPolicy.normalizeComputedDecimal(
				damage.multiply(new BigDecimal(Float.toString(skill.tier.getDamageMultiplier()))));
		AbstractKiProjectile projectile;
		if (skill == GtSkill.DRAGON_FIST) {
			SPDragonFistEntity fist = new SPDragonFistEntity(m_9236_(), this);
			fist.setupDragonFist(this, ExactNumericPolicy.toFloatSaturated(damage), 1F);
			fist.setMaxLife(20);
			projectile = fist;
		} else if (skill == GtSkill.KAMEHAMEHA_X10) {
			KiWaveEntity wave = new KiWaveEntity(m_9236_(), this);
			wave.setupKiHame(this, ExactNumericPolicy.toFloatSaturated(damage), getKiBlastSpeed(),
					getCurrentPoolSkillSize(), 0xB00020, 37);
			projectile = wave;
		} else {
			KiBlastEntity burning = new KiBlastEntity(m_9236_(), this);
			burning.setupKiBlast(this, ExactNumericPolicy.toFloatSaturated(damage), getKiBlastSpeed(),
					getCurrentPoolColorMain(), getCurrentPoolColorBorder(), getCurrentPoolColorOutline(),
					getCurrentPoolSkillSize(), 30);
			projectile = burning;
		}
		// Colours and the exact damage are set on every projectile after its setup call; the float
		// damage passed during setup is only a saturated copy.
		projectile.setColors(getCurrentPoolColorMain(), getCurrentPoolColorBorder(), getCurrentPoolColorOutline());
		projectile.setKiDamageExact(damage);
		m_9236_().m_7967_(projectile);
	}

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		// The cast start and both zanzoken fields are saved under these keys, so a reload resumes
		// the cast age and the dash window.
		tag.m_128356_("ChampionsGtCastStart", f_19804_.m_135370_(GT_CAST_START));
		tag.m_128405_("ChampionsGtZanzokenTier", gtZanzokenTier);
		tag.m_128405_("ChampionsGtZanzokenAge", gtZanzokenAge);
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		if (tag.m_128441_("ChampionsGtCastStart")) f_19804_.m_135381_(GT_CAST_START, tag.m_128454_("ChampionsGtCastStart"));
		// A missing tier key leaves the current tier unchanged, while the age is always read.
		if (tag.m_128441_("ChampionsGtZanzokenTier")) gtZanzokenTier = tag.m_128451_("ChampionsGtZanzokenTier");
		gtZanzokenAge = tag.m_128451_("ChampionsGtZanzokenAge");
	}
}
