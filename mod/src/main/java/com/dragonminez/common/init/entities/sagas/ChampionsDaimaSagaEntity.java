/*
 * Extends the GT saga entity with named combo ids, two extra ki skills (Dodonpa, type 26, and
 * Assault Rain, type 29) and three combos, ids 11, 12 and 17, that this class runs itself tick by
 * tick. startCombo records the victim, a damage budget and a cooldown. m_8119_ then advances
 * customComboTicks and hands off to godFist, deadlyDance or the Spirit Breaker helper, which all
 * deal exact damage through hit. stopCombo frees held victims and restores the saved gravity flag.
 * The same update places DaimaSagaPart hitboxes around the body and applies delayed collision
 * damage after a launch, while registerControllers and daimaSkillPredicate choose the matching
 * animation clips.
 */
package com.dragonminez.common.init.entities.sagas;

import com.dragonminez.champions.client.ChampionsCinematicAnimationController;
import com.dragonminez.champions.client.ChampionsCinematicNpcPose;
import com.dragonminez.champions.client.ChampionsNpcSkillAnimationController;
import com.dragonminez.champions.client.GrabAnimationClient;
import com.dragonminez.champions.client.GrabNpcAnimationController;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.duel.client.DuelCinematicClient;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightController;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.sagas.daima.DaimaCombatFx;
import com.dragonminez.common.init.entities.sagas.daima.DaimaHeldVictim;
import com.dragonminez.common.init.entities.sagas.daima.DaimaSagaPart;
import com.dragonminez.common.init.entities.sagas.daima.DaimaStrikeCombos;
import com.dragonminez.common.init.entities.sagas.helper.DBSagasAnimationHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthData;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

public abstract class ChampionsDaimaSagaEntity extends ChampionsGtSagaEntity {
	/**
	 * Maps readable names to the numeric combo ids handed to the parent; the ids are not
	 * contiguous (GUM_PUNCH is 5, SPIRIT_BREAKER is 17), and only 11, 12 and 17 are run by this
	 * class.
	 */
	public enum DaimaCombo {
		BASIC(0), AIR(1), KI_CHARGE_ATTACK(2), METEOR_COMBINATION(3), GUM_PUNCH(5), GUM_EXPAND(6),
		SLEEP_RECOVERY(7), RAPID_KICKS(8), SUPER_GOD_FIST(11), DEADLY_DANCE_VEGETTO(12), SPIRIT_BREAKER(17);
		final int id;

		DaimaCombo(int id) {
			this.id = id;
		}
	}

	/**
	 * Base cooldown kept from setAllowedCombos; startCombo scales it by the STRONG cooldown factor
	 * for custom combos.
	 */
	private int daimaCooldown;
	/**
	 * Value of f_19797_ below which custom combo ids and negative ids are refused.
	 */
	private int customCooldownUntil;
	/**
	 * Counts updates since a custom combo began; startCombo and stopCombo reset it, and every
	 * phase in godFist and deadlyDance is keyed off it.
	 */
	private int customComboTicks;
	/**
	 * Assault Rain progress, reset when a type 29 cast starts and never raised past 80.
	 */
	private int rainTicks;
	/**
	 * Saved m_20068_ value, written back in stopCombo because Spirit Breaker forces m_20242_(true)
	 * on every tick.
	 */
	private boolean customGravity;
	/**
	 * Non-null only while a custom combo is set up; m_8119_ uses it to spot a combo the parent
	 * ended or replaced and to clean up after it.
	 */
	private LivingEntity comboVictim;
	/**
	 * Pending delayed hit armed by collision(); it lands once this victim reports a collision flag
	 * before collisionDeadline.
	 */
	private LivingEntity collisionVictim;
	private DaimaHeldVictim held;
	private DaimaStrikeCombos.SpiritBreakerCombo.State spirit;
	private BigDecimal comboBudget;
	private BigDecimal collisionDamage;
	private int collisionDeadline;

	protected ChampionsDaimaSagaEntity(EntityType<? extends Monster> type, Level worldIn) {
		super(type, worldIn);
	}

	public float getHitboxScale() {
		return 1F;
	}

	public String getDragonBallTexturePrefix() {
		return "dballnamekblock";
	}

	public OutlineStyle getOutlineStyle() {
		return null;
	}

	public int getNamekDragonBallStars() {
		return 0;
	}

	/**
	 * Turns the enum values into their ids for the parent and keeps the cooldown for the
	 * custom-combo gate.
	 */
	protected void setAllowedCombos(int cooldown, DaimaCombo... combos) {
		daimaCooldown = cooldown;
		super.setAllowedCombos(cooldown, Arrays.stream(combos).mapToInt(c -> c.id).toArray());
	}

	protected void addAssaultRain(int cooldown, float size, int main, int border, int outline) {
		DBSagasEntity.KiSkill skill = new DBSagasEntity.KiSkill(29, cooldown, size, main, border, outline);
		// For example, a cooldown of 40 with a factor of 0.75 gives round(60) = 60; the max keeps
		// the result at 1 or more.
		skill.cooldownMax = Math.max(1, Math.round(cooldown * 2F * DBSagasEntity.Tier.STRONG.getCooldownFactor()));
		skill.role = DBSagasEntity.SkillRole.ZONING;
		getSkillPool().add(skill);
	}

	protected void addDodonpa(int cooldown, float size, int main, int border) {
		DBSagasEntity.KiSkill skill = new DBSagasEntity.KiSkill(26, cooldown, size, main, border, 0x5D1D99);
		skill.cooldownMax = Math.max(1, Math.round(cooldown * 2F * DBSagasEntity.Tier.WEAK.getCooldownFactor()));
		skill.role = DBSagasEntity.SkillRole.HITSCAN;
		getSkillPool().add(skill);
	}

	// Combos driven by this class: Super God Fist (11), Deadly Dance (12) and Spirit Breaker (17)
	private static boolean customCombo(int id) {
		return id == 11 || id == 12 || id == 17;
	}

	@Override
	public void startCombo(int id) {
		// The gate only blocks custom ids and negative ids; other combos still go to the parent
		// during the cooldown.
		if (this.f_19797_ < customCooldownUntil && (id < 0 || customCombo(id))) {
			return;
		}
		if (this.m_5448_() != null && ChampionsCombatCoordinator.isBusy(this.m_5448_().m_20148_())) {
			return;
		}
		super.startCombo(id);
		// The parent may refuse the request, so the combo actually started is checked through
		// getComboId rather than id.
		if (!isComboing() || !customCombo(getComboId())) {
			return;
		}
		comboVictim = this.m_5448_();
		customComboTicks = 0;
		customGravity = this.m_20068_();
		// With daimaCooldown 100 and a factor of 0.5, custom combos are refused for the next 50
		// ticks of f_19797_.
		customCooldownUntil = this.f_19797_ + Math.round(daimaCooldown * DBSagasEntity.Tier.STRONG.getCooldownFactor());
		// The budget is 1.75 times melee power; each combo spends shares of it, and godFist deals
		// the full budget plus a 20% collision hit.
		comboBudget = exactPower("melee").multiply(new BigDecimal("1.75"));
		// Spirit Breaker keeps its own state, while 11 and 12 grab the victim only if canHold
		// allows it.
		if (getComboId() == 17) {
			spirit = new DaimaStrikeCombos.SpiritBreakerCombo.State();
		} else if (DaimaHeldVictim.canHold(this, comboVictim)) {
			held = DaimaHeldVictim.capture(comboVictim, 60);
		}
	}

	@Override
	public void stopCombo() {
		// Held and Spirit Breaker victims are released before super.stopCombo; gravity is restored
		// only if a custom combo set comboVictim, so parent combos never overwrite the flag.
		if (held != null) {
			held.release();
			held = null;
		}
		if (spirit != null) {
			DaimaStrikeCombos.SpiritBreakerCombo.release(spirit);
			spirit = null;
		}
		if (comboVictim != null) {
			this.m_20242_(customGravity);
		}
		comboVictim = null;
		customComboTicks = 0;
		super.stopCombo();
	}

	@Override
	public void m_142687_(Entity.RemovalReason reason) {
		// Stops the combo before removal so a held or Spirit Breaker victim is not left captured.
		stopCombo();
		super.m_142687_(reason);
	}

	@Override
	public void startCasting(int type) {
		super.startCasting(type);
		if (type == 29) {
			rainTicks = 0;
		}
	}

	@Override
	protected boolean hasExternalMovementControl() {
		// Custom combos move the entity themselves through approach, m_6478_ and CombatTeleport,
		// so they claim movement control as well.
		return super.hasExternalMovementControl() || isComboing() && customCombo(getComboId());
	}

	@Override
	public void m_8119_() {
		// While Assault Rain runs, castTimer is clamped to 58 or less before super runs, for up to
		// 80 ticks.
		if (!this.m_9236_().f_46443_ && isCasting() && getSkillType() == 29 && rainTicks < 80) {
			rainTicks++;
			castTimer = Math.min(castTimer, 58);
		}
		super.m_8119_();
		if (getParts() != null) {
			float scale = getHitboxScale();
			// forward comes from the body yaw f_20883_ and side is its perpendicular (-z, 0, x);
			// if forward is (0, 0, 1), side is (-1, 0, 0), and offsets are multiplied by
			// getHitboxScale.
			Vec3 forward = Vec3.m_82498_(0F, this.f_20883_);
			Vec3 side = new Vec3(-forward.f_82481_, 0D, forward.f_82479_);
			for (PartEntity<?> generic : getParts()) {
				if (generic instanceof DaimaSagaPart part) {
					part.m_6210_();
					part.m_6034_(
						this.m_20185_() + (forward.f_82479_ * part.forwardOffset + side.f_82479_ * part.sideOffset) * scale,
						this.m_20186_() + part.yOffset * scale - part.m_20206_() / 2F,
						this.m_20189_() + (forward.f_82481_ * part.forwardOffset + side.f_82481_ * part.sideOffset) * scale);
				}
			}
		}
		if (this.m_9236_().f_46443_) {
			return;
		}
		// When dead, the combo is stopped and any pending collision hit is dropped.
		if (!this.m_6084_()) {
			stopCombo();
			collisionVictim = null;
			return;
		}
		boolean canCast = !isStunned() && !isDowned() && !isGettingUp() && !isInSkillGracePeriod();
		// Dodonpa fires a single laser when castTimer reaches 1, at three times ki blast speed,
		// with damage equal to ki power times the WEAK multiplier, and then ends the cast.
		if (canCast && isCasting() && getSkillType() == 26 && castTimer == 1) {
			KiLaserEntity laser = new KiLaserEntity(this.m_9236_(), this);
			laser.setupKiDodonpa(this, 0F, getKiBlastSpeed() * 3F, 0);
			laser.setColors(getCurrentPoolColorMain(), getCurrentPoolColorBorder(), getCurrentPoolColorOutline());
			laser.setKiDamageExact(exactPower("ki").multiply(new BigDecimal(Float.toString(DBSagasEntity.Tier.WEAK.getDamageMultiplier()))));
			this.m_9236_().m_7967_(laser);
			stopCasting();
		}
		if (canCast && isCasting() && getSkillType() == 29) {
			// rain() runs on even ticks from 30 to 78 while a target exists, 25 calls in all, and
			// the cast stops at 80.
			if (rainTicks >= 80) {
				stopCasting();
			} else if (rainTicks >= 30 && rainTicks % 2 == 0 && this.m_5448_() != null) {
				rain();
			}
		}
		if (collisionVictim != null) {
			// Collision damage expires 30 ticks after arming or when the victim dies, so only an
			// impact shortly after the launch counts.
			if (!collisionVictim.m_6084_() || this.f_19797_ > collisionDeadline) {
				collisionVictim = null;
			} else if (collisionVictim.f_19862_ || collisionVictim.f_19863_) {
				hit(collisionVictim, collisionDamage, true, "collision");
				collisionVictim = null;
			}
		}
		if (!isComboing() || !customCombo(getComboId())) {
			if (comboVictim != null) {
				stopCombo();
			}
			return;
		}
		// Any stun, down or get-up state, an invalid target, or a distance above 48 blocks
		// (compared squared) ends the combo.
		if (isStunned() || isDowned() || isGettingUp() || !DaimaHeldVictim.canTarget(this, comboVictim) || this.m_20280_(comboVictim) > 48D * 48D) {
			stopCombo();
			return;
		}
		customComboTicks++;
		if (getComboId() == 17) {
			// Gravity is off and velocity is zeroed on every tick; the Performer adapter lets the
			// shared helper teleport the entity, clear f_19789_ and deal a share of the budget,
			// and the combo ends when tick returns false or at 148 ticks.
			this.m_20242_(true);
			this.m_20256_(Vec3.f_82478_);
			DaimaStrikeCombos.SpiritBreakerCombo.Performer performer = new DaimaStrikeCombos.SpiritBreakerCombo.Performer() {
				@Override public LivingEntity self() { return ChampionsDaimaSagaEntity.this; }
				@Override public LivingEntity target() { return comboVictim; }
				@Override public void place(Vec3 p, float yaw) {
					CombatTeleport.move(ChampionsDaimaSagaEntity.this, p.f_82479_, p.f_82480_, p.f_82481_);
					ChampionsDaimaSagaEntity.this.m_146922_(yaw);
					ChampionsDaimaSagaEntity.this.m_5616_(yaw);
					ChampionsDaimaSagaEntity.this.f_20883_ = yaw;
					ChampionsDaimaSagaEntity.this.m_20256_(Vec3.f_82478_);
					ChampionsDaimaSagaEntity.this.f_19789_ = 0F;
				}
				@Override public float strikeBudget() { return 1F; }
				@Override public void strikeHit(LivingEntity victim, float share, boolean lethal) {
					hit(victim, comboBudget.multiply(new BigDecimal(Float.toString(share))), lethal, "spirit_breaker");
				}
			};
			if (!DaimaStrikeCombos.SpiritBreakerCombo.tick((ServerLevel) this.m_9236_(), performer, spirit, customComboTicks) || customComboTicks >= 148) {
				stopCombo();
			}
			return;
		}
		if (getComboId() == 11) {
			godFist();
		} else {
			deadlyDance();
		}
	}

	/**
	 * Ticks up to 12 close in and pin the victim, 13 only pins, 14 deals the full budget, releases
	 * the hold, sets the victim's velocity to 4 blocks along the look direction with 0.6 lift and
	 * arms a collision hit of 20%; the combo ends at 35.
	 */
	private void godFist() {
		if (customComboTicks <= 12) {
			approach(1.5D);
			pin();
		} else if (customComboTicks < 14) {
			pin();
		} else if (customComboTicks == 14) {
			hit(comboVictim, comboBudget, true, "super_god_fist");
			releaseHeld();
			Vec3 dir = this.m_20154_().m_82541_();
			push(comboVictim, new Vec3(dir.f_82479_ * 4D, 0.6D, dir.f_82481_ * 4D));
			collision(comboVictim, comboBudget.multiply(new BigDecimal("0.20")));
			DaimaCombatFx.ImpactBurstVfx(this, comboVictim.m_20191_().m_82399_(), dir, 5.5F, 0xFFD23A, 0xFF4A12, false, 18);
		}
		if (customComboTicks >= 35) {
			stopCombo();
		}
	}

	/**
	 * Ticks up to 8 close in; ticks 9 to 37 step forward 0.25 and carry the victim 1.5 ahead only
	 * when this entity has no horizontal collision and the victim's moved box has no collision; (t
	 * - 8) % 10 hits at 18 and 28 for 0.325 each; 38 adds 0.35 and throws the victim upward, for
	 * 1.0 of the budget plus a 0.20 collision.
	 */
	private void deadlyDance() {
		if (customComboTicks <= 8) {
			approach(1.5D);
			pin();
		} else if (customComboTicks < 38) {
			Vec3 look = Vec3.m_82498_(0F, this.m_146908_());
			Vec3 advance = look.m_82490_(0.25D);
			Vec3 position = this.m_20182_().m_82549_(advance).m_82549_(look.m_82490_(1.5D));
			if (!this.f_19862_ && this.m_9236_().m_45756_(comboVictim, comboVictim.m_20191_().m_82383_(position.m_82546_(comboVictim.m_20182_())))) {
				this.m_6478_(MoverType.SELF, advance);
				if (held != null) {
					held.hold(position, this.m_146908_() + 180F);
				}
			}
			if ((customComboTicks - 8) % 10 == 0) {
				hit(comboVictim, comboBudget.multiply(new BigDecimal("0.325")), true, "deadly_dance");
			}
		} else if (customComboTicks == 38) {
			hit(comboVictim, comboBudget.multiply(new BigDecimal("0.35")), true, "deadly_dance");
			releaseHeld();
			Vec3 look = Vec3.m_82498_(0F, this.m_146908_());
			push(comboVictim, new Vec3(look.f_82479_ * 0.5D, 1.5D, look.f_82481_ * 0.5D));
			collision(comboVictim, comboBudget.multiply(new BigDecimal("0.20")));
		}
		if (customComboTicks >= 40) {
			stopCombo();
		}
	}

	private void approach(double speed) {
		// Turns fully toward the victim and steps horizontally at the given speed only while more
		// than 1.5 blocks away.
		this.m_21391_(comboVictim, 360F, 360F);
		if (this.m_20270_(comboVictim) > 1.5F) {
			Vec3 d = comboVictim.m_20182_().m_82546_(this.m_20182_()).m_82541_();
			this.m_6478_(MoverType.SELF, new Vec3(d.f_82479_ * speed, 0D, d.f_82481_ * speed));
		}
	}

	private void pin() {
		if (held != null) {
			// Keeps the victim where it stands, facing back toward this entity (yaw + 180).
			held.hold(comboVictim.m_20182_(), this.m_146908_() + 180F);
		}
	}

	private void releaseHeld() {
		if (held != null) {
			held.release();
			held = null;
		}
	}

	private void collision(LivingEntity victim, BigDecimal amount) {
		// Arming again replaces any pending collision, so only the latest victim and amount are
		// kept.
		collisionVictim = victim;
		collisionDamage = amount;
		collisionDeadline = this.f_19797_ + 30;
	}

	private static void push(LivingEntity target, Vec3 delta) {
		// Replaces the target's velocity instead of adding to it, and raises both flags on the
		// target.
		target.m_20256_(delta);
		target.f_19812_ = true;
		target.f_19864_ = true;
	}

	private void hit(LivingEntity victim, BigDecimal amount, boolean lethal, String technique) {
		// Each hit gets a fresh random UUID and an id such as dragonminez:daima_collision.
		ChampionsExactHealthService.damage(this, victim, ExactNumericPolicy.normalizeComputedDecimal(amount),
			this.m_269291_().m_269333_(this), lethal, UUID.randomUUID(), "dragonminez:daima_" + technique);
	}

	private BigDecimal exactPower(String kind) {
		// An override from the health service wins; otherwise melee reads the f_22281_ attribute
		// and every other kind uses getKiBlastDamage.
		BigDecimal power = ChampionsExactHealthService.override(this, kind);
		return power != null
			? power
			: BigDecimal.valueOf(kind.equals("melee") ? this.m_21133_(Attributes.f_22281_) : getKiBlastDamage());
	}

	private void rain() {
		Vec3 center = this.m_5448_().m_20182_();
		Vec3 source = this.m_20182_().m_82520_(0D, this.m_20206_() * 0.5D, 0D);
		Vec3 toward = new Vec3(center.f_82479_ - source.f_82479_, 0D, center.f_82481_ - source.f_82481_).m_82541_();
		// Launch particles from mid-body run for calls before tick 70, three per call, with jitter
		// around a mostly upward direction.
		if (rainTicks < 70) {
			for (int i = 0; i < 3; i++) {
				Vec3 dir = new Vec3(toward.f_82479_ * 0.25D + this.f_19796_.m_188583_() * 0.22D,
					1D, toward.f_82481_ * 0.25D + this.f_19796_.m_188583_() * 0.22D).m_82541_();
				((ServerLevel) this.m_9236_()).m_8767_(ParticleTypes.f_123810_, source.f_82479_,
					source.f_82480_, source.f_82481_, 0, dir.f_82479_ * 1.8D, dir.f_82480_ * 1.8D, dir.f_82481_ * 1.8D, 1D);
			}
		}
		if (rainTicks < 40) {
			return;
		}
		// Dividing by 8 is always exact because 8 has only the prime factor 2, so this divide
		// cannot throw; calls at even ticks 40 to 78 give 20 volleys of 4 blasts.
		BigDecimal damage = exactPower("ki").multiply(new BigDecimal("1.75"))
			.divide(new BigDecimal("8"));
		Vec3 direction = new Vec3(toward.f_82479_ * 0.15D, -1D, toward.f_82481_ * 0.15D).m_82541_();
		float speed = Math.max(2F, Math.min(3F, getKiBlastSpeed() * 1.6F));
		for (int i = 0; i < 4; i++) {
			double angle = this.f_19796_.m_188500_() * Math.PI * 2D;
			// The square root spreads impact points evenly over a disc of radius 6 around the
			// target.
			double dist = 6D * Math.sqrt(this.f_19796_.m_188500_());
			Vec3 ground = center.m_82520_(Math.cos(angle) * dist, 0D, Math.sin(angle) * dist);
			// Stepping back 22 / -y along the fall direction starts each blast exactly 22 blocks
			// above its ground point; with y near -0.989 the step length is about 22.25.
			Vec3 spawn = ground.m_82546_(direction.m_82490_(22D / -direction.f_82480_));
			KiBlastEntity shot = new KiBlastEntity(this.m_9236_(), this);
			shot.setupKiBlastPlayer(this, 0F, speed, getCurrentPoolColorMain(), getCurrentPoolColorBorder(),
				getCurrentPoolColorOutline(), 0.8F * getCurrentPoolSkillSize());
			shot.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
			shot.setKiDamageExact(damage);
			shot.setFiring(true);
			shot.setMaxLife(60);
			shot.m_20256_(direction.m_82490_(speed));
			this.m_9236_().m_7967_(shot);
		}
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// The cinematic and skill controller classes are used only where m_5776_ is true;
		// otherwise plain GeckoLib controllers with the shared predicates are used.
		controllers.add(this.m_9236_().m_5776_()
			? new ChampionsCinematicAnimationController<>(this, "base_controller", 5, DBSagasAnimationHandler::walkPredicate)
			: new AnimationController<>(this, "base_controller", 5, DBSagasAnimationHandler::walkPredicate));
		controllers.add(this.m_9236_().m_5776_()
			? new ChampionsNpcSkillAnimationController<>(this, "skill_controller", 5, ChampionsDaimaSagaEntity::daimaSkillPredicate)
			: new AnimationController<>(this, "skill_controller", 5, DBSagasAnimationHandler::skillPredicate));
		controllers.add(new AnimationController<>(this, "evasion_controller", 5, DBSagasAnimationHandler::evasionPredicate));
		controllers.add(new AnimationController<>(this, "attack_controller", 0, DBSagasAnimationHandler::attackPredicate));
		controllers.add(new AnimationController<>(this, "tail_controller", 5, DBSagasAnimationHandler::tailPredicate));
		controllers.add(new AnimationController<>(this, "cape_controller", 5, DBSagasAnimationHandler::capePredicate));
		if (this.m_9236_().m_5776_()) {
			controllers.add(new GrabNpcAnimationController<>(this));
		}
		if (this.m_9236_().m_5776_()) {
			controllers.add(new FightController<>(this));
		}
	}

	private static <T extends GeoAnimatable> PlayState daimaSkillPredicate(AnimationState<T> state) {
		ChampionsDaimaSagaEntity npc = (ChampionsDaimaSagaEntity) state.getAnimatable();
		// On the client, a neutral cinematic pose or a duel, grab or fight clip owns the pose, so
		// the skill controller resets and stops.
		if (npc.m_9236_().f_46443_ && (ChampionsCinematicNpcPose.isNeutral(npc)
				|| DuelCinematicClient.clipFor(npc) != null
				|| GrabAnimationClient.clipFor(npc) != null
				|| FightAnimator.ownsPose(npc))) {
			state.getController().forceAnimationReset();
			return PlayState.STOP;
		}
		if (npc.isComboing() && customCombo(npc.getComboId())) {
			String clip = switch (npc.getComboId()) {
				case 11 -> "skp.super_god_fist";
				case 12 -> "skp.deadly_dance_vegetto";
				// Only 17 can reach the default branch here, since customCombo passed.
				default -> "skp.spirit_breaker";
			};
			return state.setAndContinue(RawAnimation.begin().thenPlay(clip));
		}
		if (npc.isCasting() && npc.getSkillType() == 29) {
			return state.setAndContinue(RawAnimation.begin().thenPlay("ki.assault_rain_cast").thenPlay("ki.assault_rain_fire"));
		}
		if (npc.isCasting() && npc.getSkillType() == 26) {
			return state.setAndContinue(RawAnimation.begin().thenPlay("ki.dodonpa_fire"));
		}
		// Anything not handled here falls through to the GT skill animations.
		return gtSkillPredicate(state);
	}

	protected BigDecimal exactHealthFraction() {
		ChampionsExactHealthData health = ChampionsExactHealthService.data(this);
		// Returns current/maximum to 34 digits, or 1 when there is no data or the maximum is not
		// positive.
		return health != null && health.maximum().signum() > 0
			? health.current().divide(health.maximum(), MathContext.DECIMAL128)
			: BigDecimal.ONE;
	}

	protected void preserveExactFraction(DBSagasEntity target, BigDecimal fraction) {
		ChampionsExactHealthData health = ChampionsExactHealthService.data(target);
		if (health != null) {
			// For example, a maximum of 1000 with fraction 0.0004 gives 0.4, which is raised to 1
			// so the target keeps at least 1 health.
			health.setCurrent(health.maximum().multiply(fraction).max(BigDecimal.ONE));
			ChampionsExactHealthService.project(target, health);
		}
	}

	public record OutlineStyle(int primary, int secondary, float width) {}
}
