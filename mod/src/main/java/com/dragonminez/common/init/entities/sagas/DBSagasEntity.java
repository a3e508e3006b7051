/*
 * Models a configurable boss fighter whose state other systems read and drive through public
 * getters and setters. Skills sit in a pool of KiSkill entries whose cooldowns come from the
 * skill's Tier and the fighter's AiTier. Starting a skill sets casting state that the server
 * update advances, handing the first update to SkillManager and ending the cast after 40 updates.
 * Combos advance one step per update through ComboManager until stopped or until the target is
 * lost. Each server update also counts down all timers, moves the fighter toward its target unless
 * stunned or downed, and lets NpcFightRhythm act.
 */
package com.dragonminez.common.init.entities.sagas;

import com.dragonminez.champions.npc.rhythm.NpcFightRhythm;
import com.dragonminez.common.init.EntityAttributes;
import com.dragonminez.common.init.entities.goals.SagasUseSkillGoal;
import com.dragonminez.common.init.entities.sagas.helper.ComboManager;
import com.dragonminez.common.init.entities.sagas.helper.DBSagasAnimationHandler;
import com.dragonminez.common.init.entities.sagas.helper.SkillManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A saga fighter: an enemy with a battle power, a pool of ki skills it casts (each with a tier
 * that sets its damage and cooldown), melee combos, flight, evasion, zanzoken (short teleports
 * around the target) and wild sense (dodging the next hit), transformations, and states such as
 * stunned, downed and getting up. Its AI tier sets how many of those abilities it uses.
 */
public class DBSagasEntity extends Monster implements GeoEntity {

	/** Strength of one skill: scales its damage and its cooldown. */
	public enum Tier {
		/**
		 * In the code shown, the cooldown factor feeds addKiSkill, where cooldownMax =
		 * round(cooldown * 2 * factor). A cooldown of 100 gives 70 for WEAK, 90 for MEDIUM and 100
		 * for STRONG.
		 */
		WEAK(1.0F, 0.35F), MEDIUM(1.5F, 0.45F), STRONG(2.5F, 0.5F);

		private final float damageMultiplier;
		private final float cooldownFactor;

		Tier(float damageMultiplier, float cooldownFactor) {
			this.damageMultiplier = damageMultiplier;
			this.cooldownFactor = cooldownFactor;
		}

		public float getDamageMultiplier() {
			return damageMultiplier;
		}

		public float getCooldownFactor() {
			return cooldownFactor;
		}
	}

	/** What a skill does in a fight, which decides when the AI picks it. */
	public enum SkillRole {
		PROJECTILE_FAST, RANGED_TRAVEL, HITSCAN, ZONING, GUARD_BREAK
	}

	/** How much of its kit a fighter uses, by tier id (1 to 3). */
	public enum AiTier {
		/**
		 * The three booleans become the evade, zanzoken and wild sense switches in setAiTier. The
		 * last value scales each skill's cooldown in startSkill, so ADVANCED recovers in 70% of
		 * the time SIMPLE needs.
		 */
		SIMPLE(1, false, false, false, 1.0F),
		TACTICAL(2, true, false, false, 0.85F),
		ADVANCED(3, true, true, true, 0.7F);

		private final int id;
		private final boolean evade;
		private final boolean zanzoken;
		private final boolean wildSense;
		private final float skillCooldownFactor;

		AiTier(int id, boolean evade, boolean zanzoken, boolean wildSense, float skillCooldownFactor) {
			this.id = id;
			this.evade = evade;
			this.zanzoken = zanzoken;
			this.wildSense = wildSense;
			this.skillCooldownFactor = skillCooldownFactor;
		}

		public int getId() {
			return id;
		}

		public float getSkillCooldownFactor() {
			return skillCooldownFactor;
		}

		/** The tier of an id; ids below 1 give SIMPLE, ids above 3 ADVANCED. */
		public static AiTier byId(int id) {
			AiTier[] values = values();
			// The index is clamped into the array: id 0 gives index max(0, min(2, -1)) = 0, which
			// is SIMPLE, and id 5 gives min(2, 4) = 2, which is ADVANCED.
			return values[Math.max(0, Math.min(values.length - 1, id - 1))];
		}
	}

	/** The ki skills a fighter can cast, each with its cast id, tier and role. */
	public enum KiSkillType {
		/**
		 * Ids are not contiguous (3, 5 to 9 and 12 to 13 are absent), so byId returns null for
		 * them and the update method never runs SkillManager for such a cast. The two colours are
		 * the defaults that addKiSkill uses when none are given.
		 */
		GENERIC_KI_WAVE(1, Tier.MEDIUM, SkillRole.RANGED_TRAVEL, 0xFFFFFF, 0x66CCFF),
		KAMEHAMEHA(2, Tier.STRONG, SkillRole.RANGED_TRAVEL, 0xE6FBFF, 0x2E9BFF),
		KI_LASER(4, Tier.WEAK, SkillRole.HITSCAN, 0xFFF6C7, 0xFFCC33),
		KI_VOLLEY(10, Tier.WEAK, SkillRole.ZONING, 0xFFF3A0, 0xFFB547),
		KI_SMALL(11, Tier.WEAK, SkillRole.PROJECTILE_FAST, 0xFFF3A0, 0xFFB547),
		KIENZAN(14, Tier.MEDIUM, SkillRole.GUARD_BREAK, 0xFFFBD6, 0xFFD84A),
		DEATH_BALL(15, Tier.STRONG, SkillRole.ZONING, 0xFFD6D6, 0xD11A1A),
		GALICK_GUN(16, Tier.STRONG, SkillRole.RANGED_TRAVEL, 0xF4D9FF, 0x9B30D9),
		FINAL_FLASH(17, Tier.STRONG, SkillRole.RANGED_TRAVEL, 0xFFFBD0, 0xFFE03A);

		private final int id;
		private final Tier tier;
		private final SkillRole role;
		private final int colorMain;
		private final int colorBorder;

		KiSkillType(int id, Tier tier, SkillRole role, int colorMain, int colorBorder) {
			this.id = id;
			this.tier = tier;
			this.role = role;
			this.colorMain = colorMain;
			this.colorBorder = colorBorder;
		}

		public int getId() {
			return id;
		}

		public Tier getTier() {
			return tier;
		}

		@Nullable
		public static KiSkillType byId(int id) {
			for (KiSkillType type : values()) {
				if (type.id == id) return type;
			}
			return null;
		}

		/** The role of a cast id; ids of no listed skill travel as ranged attacks. */
		public static SkillRole roleOf(int id) {
			KiSkillType type = byId(id);
			return type == null ? SkillRole.RANGED_TRAVEL : type.role;
		}
	}

	/** Melee combos, by combo id. */
	public enum ComboType {
		/**
		 * Combo ids are also not contiguous; 4 to 7 have no entry here, though startCombo accepts
		 * any non-negative id.
		 */
		BASIC(0), AIR(1), KI_CHARGE_ATTACK(2), METEOR_COMBINATION(3), RAPID_KICKS(8);

		private final int id;

		ComboType(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	/** One skill in a fighter's pool: its cast id, cooldown, size, colours, tier and role. */
	public static class KiSkill {
		/**
		 * cooldown counts down by one per server update until it reaches 0, and a new skill starts
		 * at 0, so it is ready at once. The tier and role defaults are overwritten by addKiSkill.
		 */
		public final int id;
		public int cooldownMax;
		public int cooldown;
		public float size;
		public int colorMain;
		public int colorBorder;
		public int colorOutline;
		public Tier tier = Tier.MEDIUM;
		public SkillRole role = SkillRole.RANGED_TRAVEL;

		public KiSkill(int id, int cooldown, float size, int colorMain, int colorBorder, int colorOutline) {
			this.id = id;
			// This clamp keeps cooldownMax at least 1; addKiSkill then replaces the value with its
			// own tier-scaled figure, which is clamped the same way.
			this.cooldownMax = Math.max(1, cooldown);
			this.size = size;
			this.colorMain = colorMain;
			this.colorBorder = colorBorder;
			this.colorOutline = colorOutline;
		}

		public int getId() {
			return id;
		}

		public boolean isReady() {
			return cooldown <= 0;
		}
	}

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Pool order matters: startFirstAvailableSkill picks the earliest ready entry, so skills added
	 * first are preferred.
	 */
	private final List<KiSkill> skillPool = new ArrayList<>();
	@Nullable
	private KiSkill currentSkill;

	private int battlePower = 100;
	private AiTier aiTier = AiTier.SIMPLE;
	private float kiBlastDamage = 2.0F;
	private float kiBlastSpeed = 1.0F;
	private double flySpeed = 0.6D;
	protected double defaultMovementSpeed = 0.3D;
	private float scaleVal = 1.0F;
	private int dbzStyle;
	private int auraColor = 0xFFFFFF;
	private int auraType;
	private int textureVariant;
	/**
	 * A value of -1, or any negative value, means no override, because the colour getters test for
	 * a value of 0 or more.
	 */
	private int skillColorMain = -1;
	private int skillColorBorder = -1;

	// states
	private boolean canFly;
	private boolean flying;
	private boolean flyingFast;
	private boolean casting;
	/**
	 * Holds the cast id of the current or last skill; -1 before any cast.
	 */
	private int skillType = -1;
	public int castTimer;
	private boolean kiCharge;
	private boolean transforming;
	private boolean transformationDisabled;
	private boolean attacking;
	private int stunTicks;
	private boolean downed;
	private int gettingUpTicks;
	private int skillGraceTicks;
	private int knockbackLockTicks;

	// combos
	private int[] allowedCombos = new int[0];
	/**
	 * comboId -1 means no combo is running; comboCooldown is loaded from comboCooldownMax each
	 * time a combo stops.
	 */
	private int comboCooldownMax = 40;
	private int comboCooldown;
	private int comboId = -1;
	public int comboTimer;

	// evasion
	private boolean evade;
	private int evadeCooldownMax;
	private int evadeCooldown;
	private int evadingTicks;
	private boolean zanzoken;
	private int zanzokenCooldownMax;
	private int zanzokenCooldown;
	private boolean zanzokenState;
	private boolean wildSense;
	private int wildSenseCooldownMax;
	private int wildSenseCooldown;

	@Nullable
	private DBSagasPart[] hitboxParts;

	public DBSagasEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Monster.m_33035_()
				.m_22268_(Attributes.f_22276_, 100.0D)
				.m_22268_(Attributes.f_22281_, 5.0D)
				.m_22268_(Attributes.f_22279_, 0.3D)
				.m_22268_(Attributes.f_22277_, 48.0D)
				.m_22268_(Attributes.f_22278_, 0.5D)
				.m_22268_(EntityAttributes.FLY_SPEED.get(), 0.6D)
				.m_22268_(EntityAttributes.KI_BLAST_DAMAGE.get(), 2.0D);
	}

	/**
	 * Lower numbers take precedence in the goal selector, so the skill goal is tried before melee.
	 * The target goals first retaliate against an attacker, then pick the nearest player.
	 */
	@Override
	protected void m_8099_() {
		this.f_21345_.m_25352_(0, new FloatGoal(this));
		this.f_21345_.m_25352_(1, new SagasUseSkillGoal(this));
		this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, true));
		this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
		this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
		this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	// ----- battle power and stats -----

	public int getBattlePower() {
		return battlePower;
	}

	public void setBattlePower(int battlePower) {
		this.battlePower = Math.max(0, battlePower);
	}

	public AiTier getAiTier() {
		return aiTier;
	}

	/** Sets the AI tier, and with it which evasive abilities the fighter uses. */
	public void setAiTier(AiTier tier) {
		// Null falls back to SIMPLE. The tier overwrites the evade, zanzoken and wild sense
		// switches with cooldowns 60, 100 and 200, so custom setEvade or setZanzoken calls must
		// come after this one.
		this.aiTier = tier == null ? AiTier.SIMPLE : tier;
		setEvade(aiTier.evade, 60);
		setZanzoken(aiTier.zanzoken, 100);
		setWildSense(aiTier.wildSense, 200);
	}

	public void setAiTierById(int id) {
		setAiTier(AiTier.byId(id));
	}

	public float getKiBlastDamage() {
		return kiBlastDamage;
	}

	public void setKiBlastDamage(float damage) {
		// Clamped at 0 and copied into the attribute's base value when the entity has that
		// attribute, so the field and the attribute agree.
		this.kiBlastDamage = Math.max(0.0F, damage);
		if (this.m_21051_(EntityAttributes.KI_BLAST_DAMAGE.get()) != null) {
			this.m_21051_(EntityAttributes.KI_BLAST_DAMAGE.get()).m_22100_(kiBlastDamage);
		}
	}

	public float getKiBlastSpeed() {
		return kiBlastSpeed;
	}

	public void setKiBlastSpeed(float speed) {
		this.kiBlastSpeed = speed;
	}

	public double getFlySpeed() {
		return flySpeed;
	}

	public void setFlySpeed(double speed) {
		this.flySpeed = speed;
	}

	public void setDefaultMovementSpeed(double speed) {
		this.defaultMovementSpeed = speed;
		if (this.m_21051_(Attributes.f_22279_) != null) {
			this.m_21051_(Attributes.f_22279_).m_22100_(speed);
		}
	}

	public void setScaleVal(float scale) {
		this.scaleVal = scale;
		// m_6210_ follows each change of scaleVal, here and on load, because m_6972_ derives the
		// body size from scaleVal.
		this.m_6210_();
	}

	public float getScaleVal() {
		return scaleVal;
	}

	public void setDBZStyle(int style) {
		this.dbzStyle = style;
	}

	public int getAuraColor() {
		return auraColor;
	}

	public void setAuraColor(int color) {
		this.auraColor = color;
	}

	public int getAuraType() {
		return auraType;
	}

	public void setAuraType(int type) {
		this.auraType = type;
	}

	public int getTextureVariant() {
		return textureVariant;
	}

	public void setTextureVariant(int variant) {
		this.textureVariant = variant;
	}

	/** The GeckoLib model name of this fighter; by default the path of its entity type id. */
	public String getGeckolibModelName() {
		net.minecraft.resources.ResourceLocation id = EntityType.m_20613_(this.m_6095_());
		// A missing id gives an empty name, not null.
		return id == null ? "" : id.m_135815_();
	}

	/** Whether this fighter fights on the side of the given player in a quest. */
	public boolean isQuestTeammate(ServerPlayer player) {
		// True only when the persistent data holds a QuestTeammate entry equal to the player's id.
		return this.getPersistentData().m_128403_("QuestTeammate")
				&& player.m_20148_().equals(this.getPersistentData().m_128342_("QuestTeammate"));
	}

	// ----- skills -----

	public List<KiSkill> getSkillPool() {
		return skillPool;
	}

	public void addKiSkill(KiSkillType type, int cooldown, float size) {
		addKiSkill(type, cooldown, size, type.colorMain, type.colorBorder, darken(type.colorBorder));
	}

	public void addKiSkill(KiSkillType type, int cooldown, float size, int main, int border) {
		addKiSkill(type, cooldown, size, main, border, darken(border));
	}

	public void addKiSkill(KiSkillType type, int cooldown, float size, int main, int border, int outline) {
		KiSkill skill = new KiSkill(type.id, cooldown, size, main, border, outline);
		skill.tier = type.tier;
		skill.role = type.role;
		// The cooldown passed in is doubled and scaled by the tier. A KAMEHAMEHA (STRONG, factor
		// 0.5) with cooldown 60 gets round(60 * 2 * 0.5) = 60; KI_LASER (WEAK, 0.35) with 60 gets
		// 42.
		skill.cooldownMax = Math.max(1, Math.round(cooldown * 2.0F * type.tier.getCooldownFactor()));
		skillPool.add(skill);
	}

	private static int darken(int color) {
		// Each channel is scaled by 0.6 and truncated, and any bits above the low 24 are dropped.
		// For example, 0x66CCFF becomes 61, 122, 153, which is 0x3D7A99.
		int r = (int) (((color >> 16) & 0xFF) * 0.6F);
		int g = (int) (((color >> 8) & 0xFF) * 0.6F);
		int b = (int) ((color & 0xFF) * 0.6F);
		return (r << 16) | (g << 8) | b;
	}

	/** Overrides the colours of every skill cast from now on. */
	public void setSkillColors(int main, int border) {
		// Only the main and border colours are overridden; the outline still comes from the
		// current skill, or from darkening the border when no skill has been cast yet.
		this.skillColorMain = main;
		this.skillColorBorder = border;
	}

	public boolean hasSkillReady() {
		for (KiSkill skill : skillPool) {
			if (skill.isReady()) return true;
		}
		return false;
	}

	public void startFirstAvailableSkill() {
		for (KiSkill skill : skillPool) {
			if (skill.isReady()) {
				startSkill(skill);
				return;
			}
		}
	}

	/** Casts one skill of the pool and puts it on cooldown (shortened by the AI tier). */
	public void startSkill(KiSkill skill) {
		currentSkill = skill;
		// The cooldown is set before startCasting runs, and it is shortened by the AI tier: a
		// cooldownMax of 100 on ADVANCED gives round(100 * 0.7) = 70, and never less than 1.
		skill.cooldown = Math.max(1, Math.round(skill.cooldownMax * aiTier.getSkillCooldownFactor()));
		startCasting(skill.id);
	}

	public int getCurrentPoolColorMain() {
		// Priority is the override, then the current skill's colour, then white; the border falls
		// back to 0x66CCFF the same way.
		return skillColorMain >= 0 ? skillColorMain : currentSkill != null ? currentSkill.colorMain : 0xFFFFFF;
	}

	public int getCurrentPoolColorBorder() {
		return skillColorBorder >= 0 ? skillColorBorder : currentSkill != null ? currentSkill.colorBorder : 0x66CCFF;
	}

	public int getCurrentPoolColorOutline() {
		return currentSkill != null ? currentSkill.colorOutline : darken(getCurrentPoolColorBorder());
	}

	public float getCurrentPoolSkillSize() {
		return currentSkill != null ? currentSkill.size : 1.0F;
	}

	/** The tier of the skill being cast; MEDIUM when none is. */
	public Tier getCurrentSkillTier() {
		return currentSkill != null ? currentSkill.tier : Tier.MEDIUM;
	}

	public boolean isCasting() {
		return casting;
	}

	public void setCasting(boolean casting) {
		// Turning casting off also clears the timer, but unlike stopCasting it starts no grace
		// period.
		this.casting = casting;
		if (!casting) castTimer = 0;
	}

	public int getSkillType() {
		return skillType;
	}

	public void setSkillType(int type) {
		this.skillType = type;
	}

	public void startCasting(int type) {
		// A stunned, downed or transforming fighter ignores the request and keeps its previous
		// skillType. The timer restarts at 0 so that the next server update, which makes it 1,
		// fires the skill.
		if (isStunned() || isDowned() || isTransforming()) return;
		this.skillType = type;
		this.casting = true;
		this.castTimer = 0;
	}

	public void stopCasting() {
		this.casting = false;
		this.castTimer = 0;
		// The 10-update grace is what isInSkillGracePeriod reports.
		this.skillGraceTicks = 10;
	}

	/** Just after a cast ends the fighter does not start another. */
	public boolean isInSkillGracePeriod() {
		return skillGraceTicks > 0;
	}

	public boolean isCharge() {
		return kiCharge;
	}

	public void setKiCharge(boolean charge) {
		this.kiCharge = charge;
	}

	// ----- combos -----

	public void setAllowedCombos(int cooldown, int[] combos) {
		this.comboCooldownMax = Math.max(1, cooldown);
		// The array is copied, so later changes to the caller's array do not alter the allowed
		// list; null becomes an empty list.
		this.allowedCombos = combos == null ? new int[0] : combos.clone();
	}

	public void setAllowedCombos(int cooldown, ComboType... combos) {
		int[] ids = new int[combos.length];
		for (int i = 0; i < combos.length; i++) ids[i] = combos[i].getId();
		setAllowedCombos(cooldown, ids);
	}

	public boolean isComboing() {
		return comboId >= 0;
	}

	public int getComboId() {
		return comboId;
	}

	/** Starts a melee combo; a negative id picks one of the allowed combos. */
	public void startCombo(int id) {
		// A request is dropped while a combo runs, while the combo cooldown is above 0, or while
		// the fighter is stunned or downed. A non-negative id is used as given, even if it is not
		// in allowedCombos.
		if (isComboing() || comboCooldown > 0 || isStunned() || isDowned()) return;
		if (id < 0) {
			if (allowedCombos.length == 0) return;
			// Picks uniformly among the allowed ids; duplicates in the list raise that combo's
			// chance.
			id = allowedCombos[this.f_19796_.m_188503_(allowedCombos.length)];
		}
		this.comboId = id;
		this.comboTimer = 0;
	}

	public void stopCombo() {
		this.comboId = -1;
		this.comboTimer = 0;
		// Stopping, whether finished or interrupted, starts the full combo cooldown before the
		// next startCombo can succeed.
		this.comboCooldown = comboCooldownMax;
	}

	/** Breaks off the combo because the fighter was hit out of it. */
	public void interruptCombo() {
		stopCombo();
	}

	public boolean isMeleeAllowed() {
		return !isCasting() && !isStunned() && !isDowned() && !isTransforming();
	}

	public void setAttacking(boolean attacking) {
		this.attacking = attacking;
	}

	public boolean isAttacking() {
		return attacking;
	}

	// ----- movement -----

	public boolean canFly() {
		return canFly;
	}

	public void setCanFly(boolean canFly) {
		this.canFly = canFly;
	}

	public boolean isFlying() {
		return flying;
	}

	public void setFlying(boolean flying) {
		this.flying = flying;
	}

	public boolean isFlyingFast() {
		return flyingFast;
	}

	public void setFlyingFast(boolean fast) {
		this.flyingFast = fast;
	}

	/** Whether something outside the fighter (a cutscene, a controller) moves it instead of its AI. */
	protected boolean hasExternalMovementControl() {
		// Subclasses can widen this; while it is true, the update method skips
		// handleCommonCombatMovement entirely.
		return isStunned() || isDowned();
	}

	public void rotateBodyToTarget(LivingEntity target) {
		double dx = target.m_20185_() - this.m_20185_();
		double dz = target.m_20189_() - this.m_20189_();
		// The angle from atan2 is measured from +X, and 90 is subtracted to get yaw, where 0 faces
		// +Z. A target straight along +Z (dx 0, dz 1) gives 90 - 90 = 0, and one along +X gives
		// -90. The same yaw is also written into f_20883_ and f_20885_.
		float yaw = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
		this.m_146922_(yaw);
		this.f_20883_ = yaw;
		this.f_20885_ = yaw;
	}

	/** Follows the target: flying to it when it is above and the fighter can fly. */
	protected void handleCommonCombatMovement(LivingEntity target, boolean actionActive) {
		if (target == null) {
			// Without a target a flying fighter is set back to not flying and passes false to
			// m_20242_.
			if (flying) {
				setFlying(false);
				this.m_20242_(false);
			}
			return;
		}
		rotateBodyToTarget(target);
		boolean above = target.m_20186_() - this.m_20186_() > 2.0D;
		// Flight is chosen when the target is more than 2 blocks higher or when m_20096_() is
		// false for it. The same flag goes to setFlying and m_20242_.
		boolean fly = canFly && (above || !target.m_20096_());
		setFlying(fly);
		this.m_20242_(fly);
		// While a cast or combo is active, the fighter still turns and keeps its flight flag but
		// is not pushed toward the target.
		if (fly && !actionActive) {
			Vec3 to = target.m_20182_().m_82546_(this.m_20182_());
			double distance = to.m_82553_();
			setFlyingFast(distance > 12.0D);
			if (distance > 2.0D) {
				// Speed is flySpeed * 0.5, times 1.5 beyond 12 blocks: with flySpeed 0.6 that is
				// 0.3 near and 0.45 far. Within 2 blocks no new velocity is set.
				this.m_20256_(to.m_82541_().m_82490_(flySpeed * (flyingFast ? 1.5D : 1.0D) * 0.5D));
			}
		}
	}

	public void lockKnockback(int ticks) {
		// Taking the maximum means a shorter lock never cuts a longer running one short; while it
		// lasts, the knockback override below does nothing.
		this.knockbackLockTicks = Math.max(knockbackLockTicks, ticks);
	}

	@Override
	public void m_147240_(double strength, double x, double z) {
		if (knockbackLockTicks > 0) return;
		super.m_147240_(strength, x, z);
	}

	// ----- evasion -----

	public void setEvade(boolean evade, int cooldown) {
		this.evade = evade;
		this.evadeCooldownMax = cooldown;
	}

	public boolean isEvading() {
		return evadingTicks > 0;
	}

	public boolean championsCanEvade() {
		// Needs the evade switch on, the cooldown run out, and the fighter neither stunned nor
		// downed.
		return evade && evadeCooldown <= 0 && !isStunned() && !isDowned();
	}

	public void championsEvade() {
		if (!championsCanEvade()) return;
		// For 8 updates the damage handler ignores every hit. The look direction crossed with
		// straight up gives a horizontal sideways vector, its sign is chosen at random, and the
		// fighter is sent that way at 0.8.
		evadingTicks = 8;
		evadeCooldown = evadeCooldownMax;
		Vec3 side = this.m_20154_().m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_();
		if (this.f_19796_.m_188499_()) side = side.m_82490_(-1.0D);
		this.m_20256_(side.m_82490_(0.8D));
	}

	public void setZanzoken(boolean zanzoken, int cooldown) {
		this.zanzoken = zanzoken;
		this.zanzokenCooldownMax = cooldown;
	}

	public boolean isZanzoken() {
		return zanzokenState;
	}

	public void setZanzokenState(boolean state) {
		this.zanzokenState = state;
	}

	public boolean championsCanVanish() {
		return zanzoken && zanzokenCooldown <= 0 && !isStunned() && !isDowned();
	}

	/** Vanishes: the fighter enters its zanzoken state until the next hop ends it. */
	public void performZanzoken() {
		// In the code shown, only setZanzokenState clears the state again; the cooldown restarts
		// on each call.
		zanzokenState = true;
		zanzokenCooldown = zanzokenCooldownMax;
	}

	/** Appears behind the target. */
	public void performTeleport(LivingEntity target) {
		// The point lies 1.5 blocks against the target's look direction, taken at the target's
		// height. A target at (0, 64, 0) looking along +Z puts the fighter at (0, 64, -1.5).
		Vec3 behind = target.m_20182_().m_82546_(target.m_20154_().m_82541_().m_82490_(1.5D));
		this.m_6021_(behind.f_82479_, target.m_20186_(), behind.f_82481_);
		rotateBodyToTarget(target);
		performZanzoken();
	}

	public void setWildSense(boolean wildSense, int cooldown) {
		this.wildSense = wildSense;
		this.wildSenseCooldownMax = cooldown;
	}

	public boolean hasWildSense() {
		return wildSense;
	}

	// ----- states -----

	public boolean isStunned() {
		return stunTicks > 0;
	}

	public boolean isDowned() {
		return downed;
	}

	public boolean isGettingUp() {
		return gettingUpTicks > 0;
	}

	public boolean isTransforming() {
		return transforming;
	}

	public void setTransforming(boolean transforming) {
		this.transforming = transforming;
	}

	public void setTransformationDisabled(boolean disabled) {
		this.transformationDisabled = disabled;
	}

	protected boolean hasTransformation() {
		// The base getNextTransform returns null, so a fighter can only transform in a subclass
		// that returns a form.
		return getNextTransform() != null;
	}

	protected boolean canTransform() {
		return !transformationDisabled && hasTransformation();
	}

	/** The form this fighter transforms into, or null if none. */
	@Nullable
	public EntityType<? extends DBSagasEntity> getNextTransform() {
		return null;
	}

	/** Whether the new form starts with full health instead of this form's share of health. */
	protected boolean spawnsNewFormFullHealth() {
		return false;
	}

	// ----- multi-part bodies -----

	public boolean hasHitboxParts() {
		// Subclasses with large bodies override this together with createHitboxParts.
		return false;
	}

	/** The parts of a large body; only called when hasHitboxParts() is true. */
	protected DBSagasPart[] createHitboxParts() {
		return new DBSagasPart[0];
	}

	public DBSagasPart[] getHitboxParts() {
		// Decided once on the first call; the same array is returned afterward, even if
		// hasHitboxParts would answer differently later.
		if (hitboxParts == null) hitboxParts = hasHitboxParts() ? createHitboxParts() : new DBSagasPart[0];
		return hitboxParts;
	}

	/** A hit on a part hurts the body. */
	public boolean receivePartDamage(DamageSource source, float amount, DBSagasPart part) {
		// Part hits go through the body's damage handler, so evasion, wild sense and combo
		// interruption apply to them as well.
		return this.m_6469_(source, amount);
	}

	/** The size of the body itself, before the scale is applied. */
	protected EntityDimensions getCoreDimensions() {
		return this.m_6095_().m_20680_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// The type's base size is scaled uniformly, so a scale of 2 doubles both width and height.
		return getCoreDimensions().m_20388_(scaleVal);
	}

	// ----- tick, hurt, save -----

	@Override
	public void m_8119_() {
		super.m_8119_();
		// Everything after super runs on the server only.
		if (this.m_9236_().f_46443_) return;
		if (stunTicks > 0) stunTicks--;
		if (gettingUpTicks > 0) gettingUpTicks--;
		if (skillGraceTicks > 0) skillGraceTicks--;
		if (knockbackLockTicks > 0) knockbackLockTicks--;
		if (evadingTicks > 0) evadingTicks--;
		if (evadeCooldown > 0) evadeCooldown--;
		if (zanzokenCooldown > 0) zanzokenCooldown--;
		if (wildSenseCooldown > 0) wildSenseCooldown--;
		if (comboCooldown > 0) comboCooldown--;
		// All skill cooldowns run down together, at one per server update, whether or not a cast
		// is active.
		for (KiSkill skill : skillPool) {
			if (skill.cooldown > 0) skill.cooldown--;
		}
		LivingEntity target = this.m_5448_();
		if (casting) {
			// The timer is raised before it is checked, so the skill fires on the first update
			// after startCasting. It does not fire if there is no target on that update or the id
			// is unknown, yet the cast still lasts 40 updates before stopCasting.
			castTimer++;
			if (target != null && castTimer == 1 && KiSkillType.byId(skillType) != null) {
				SkillManager.execute(skillType, this, target);
			}
			if (castTimer >= 40) stopCasting();
		}
		if (isComboing()) {
			// The combo ends, with its cooldown, once the target is gone or m_6084_() is false for
			// it.
			if (target == null || !target.m_6084_()) {
				stopCombo();
			} else {
				// The pre-increment hands ComboManager step 1 on the first update of a combo.
				ComboManager.handleCombo(this, target, comboId, ++comboTimer);
			}
		}
		if (!hasExternalMovementControl()) {
			// Movement is suppressed while casting or comboing, so those actions control the
			// fighter's motion.
			handleCommonCombatMovement(target, casting || isComboing());
		}
		NpcFightRhythm.tickSaga(this);
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Client-side calls report no damage; from here on the logic runs on the server only.
		if (this.m_9236_().f_46443_) return false;
		if (isEvading()) return false;
		// Needs a source entity. The cooldown is spent and the hit is fully avoided even when that
		// entity is not living, in which case no teleport happens.
		if (wildSense && wildSenseCooldown <= 0 && source.m_7639_() != null) {
			// Wild sense: the fighter senses the blow and slips behind the attacker.
			wildSenseCooldown = wildSenseCooldownMax;
			if (source.m_7639_() instanceof LivingEntity attacker) performTeleport(attacker);
			return false;
		}
		boolean hurt = super.m_6469_(source, amount);
		// A combo breaks only under a heavy hit, one above a tenth of m_21233_(): with 100, more
		// than 10.
		if (hurt && isComboing() && amount > this.m_21233_() * 0.1F) interruptCombo();
		return hurt;
	}

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128405_("BattlePower", battlePower);
		tag.m_128405_("AiTier", aiTier.getId());
		tag.m_128350_("KiBlastDamage", kiBlastDamage);
		tag.m_128350_("KiBlastSpeed", kiBlastSpeed);
		tag.m_128347_("FlySpeed", flySpeed);
		tag.m_128379_("CanFly", canFly);
		tag.m_128350_("ScaleVal", scaleVal);
		tag.m_128405_("AuraColor", auraColor);
		tag.m_128405_("TextureVariant", textureVariant);
		tag.m_128379_("TransformationDisabled", transformationDisabled);
		tag.m_128379_("Evade", evade);
		// Only the configured maxima and switches are saved; running cooldowns, timers, the skill
		// pool and combo state start from their defaults after a reload.
		tag.m_128405_("EvadeCooldown", evadeCooldownMax);
		tag.m_128379_("Zanzoken", zanzoken);
		tag.m_128405_("ZanzokenCooldown", zanzokenCooldownMax);
		tag.m_128379_("WildSense", wildSense);
		tag.m_128405_("WildSenseCooldown", wildSenseCooldownMax);
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		if (tag.m_128441_("BattlePower")) battlePower = tag.m_128451_("BattlePower");
		// The tier is assigned directly instead of through setAiTier, so the evade, zanzoken and
		// wild sense settings loaded below are not reset to the tier's defaults.
		if (tag.m_128441_("AiTier")) aiTier = AiTier.byId(tag.m_128451_("AiTier"));
		if (tag.m_128441_("KiBlastDamage")) kiBlastDamage = tag.m_128457_("KiBlastDamage");
		if (tag.m_128441_("KiBlastSpeed")) kiBlastSpeed = tag.m_128457_("KiBlastSpeed");
		if (tag.m_128441_("FlySpeed")) flySpeed = tag.m_128459_("FlySpeed");
		canFly = tag.m_128471_("CanFly");
		if (tag.m_128441_("ScaleVal")) scaleVal = tag.m_128457_("ScaleVal");
		// Runs after the scale is read, so the loaded scale shapes the body size.
		this.m_6210_();
		if (tag.m_128441_("AuraColor")) auraColor = tag.m_128451_("AuraColor");
		textureVariant = tag.m_128451_("TextureVariant");
		transformationDisabled = tag.m_128471_("TransformationDisabled");
		if (tag.m_128441_("Evade")) setEvade(tag.m_128471_("Evade"), tag.m_128451_("EvadeCooldown"));
		if (tag.m_128441_("Zanzoken")) setZanzoken(tag.m_128471_("Zanzoken"), tag.m_128451_("ZanzokenCooldown"));
		if (tag.m_128441_("WildSense")) setWildSense(tag.m_128471_("WildSense"), tag.m_128451_("WildSenseCooldown"));
	}

	// ----- animation -----

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// Six controllers run side by side; attack uses a transition length of 0, so attack
		// animations switch in instantly, while the others blend over 5 ticks.
		controllers.add(new AnimationController<>(this, "base_controller", 5, DBSagasAnimationHandler::walkPredicate));
		controllers.add(new AnimationController<>(this, "skill_controller", 5, DBSagasAnimationHandler::skillPredicate));
		controllers.add(new AnimationController<>(this, "evasion_controller", 5, DBSagasAnimationHandler::evasionPredicate));
		controllers.add(new AnimationController<>(this, "attack_controller", 0, DBSagasAnimationHandler::attackPredicate));
		controllers.add(new AnimationController<>(this, "tail_controller", 5, DBSagasAnimationHandler::tailPredicate));
		controllers.add(new AnimationController<>(this, "cape_controller", 5, DBSagasAnimationHandler::capePredicate));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}
}
