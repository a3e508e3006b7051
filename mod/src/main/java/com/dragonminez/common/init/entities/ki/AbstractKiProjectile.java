package com.dragonminez.common.init.entities.ki;

import com.dragonminez.champions.combat.ChampionsKiBeamHitstunService;
import com.dragonminez.champions.combat.PvpFormPower;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A ki attack in flight. It carries its owner, its power (a float and, for values past the float
 * range, an exact copy), its speed, size and colours. Once fired it moves along its motion each
 * tick; every living entity it touches other than its owner is damaged by its power per hit (or
 * healed, for a healing technique), and after its last hit, or when its life runs out, it is
 * removed.
 */
public abstract class AbstractKiProjectile extends Projectile {
	/** The shape of the technique, in the order of the technique data's ki types. */
	public enum KiType {
		SMALL_BALL, MEDIUM_BALL, GIANT_BALL, LASER, WAVE, BARRAGE, BEAM, DISK, EXPLOSION, AREA, SHIELD
	}

	/** How a projectile takes part in a beam clash: a major beam can clash; a minor one cannot. */
	public enum ClashRole {
		MAJOR, MINOR
	}

	private float kiDamage = 1.0F;
	@Nullable
	private BigDecimal kiDamageExact;
	private float kiSpeed = 1.0F;
	private float size = 1.0F;
	private int colorMain = 0xFFFFFF;
	private int colorBorder = 0x66CCFF;
	private int colorOutline = 0x2A6FB0;
	private int maxLife = 100;
	private int life;
	private boolean firing;
	private boolean heal;
	private KiType kiType = KiType.SMALL_BALL;
	private String techniqueId = "";
	private int kiRenderType;
	private int castTime;
	private int armorPenetration;
	private boolean blockDestruction = true;
	private int homingTarget = -1;
	private int hits;
	private boolean clashLocked;
	private float clashDistance;
	@Nullable
	private UUID clashOpponent;
	@Nullable
	private UUID resolvedTarget;
	/** The owner's form-less share of the power and its form power at the cast; null when none was captured. */
	@Nullable
	private BigDecimal pvpFormlessShare;
	private double pvpFormPower = 1.0D;

	protected AbstractKiProjectile(EntityType<? extends Projectile> type, Level level) {
		super(type, level);
		this.m_20242_(true);
	}

	/** Puts the projectile at the owner's eyes, owned by it, aimed where it looks. */
	protected void setupFrom(LivingEntity owner, float damage, float speed, float size) {
		this.m_5602_(owner);
		this.kiDamage = damage;
		this.kiDamageExact = null;
		this.kiSpeed = speed;
		this.size = size;
		this.m_6034_(owner.m_20185_(), owner.m_20188_() - 0.1D, owner.m_20189_());
		Vec3 look = owner.m_20154_();
		this.m_20256_(look.m_82490_(speed));
	}

	@Override
	protected void m_8097_() {
	}

	// ----- power -----

	public float getKiDamage() {
		return kiDamageExact != null ? kiDamageExact.floatValue() : kiDamage;
	}

	public void setKiDamage(float damage) {
		this.kiDamage = damage;
		this.kiDamageExact = null;
	}

	public BigDecimal getKiDamageExact() {
		return kiDamageExact != null ? kiDamageExact : BigDecimal.valueOf(kiDamage);
	}

	public void setKiDamageExact(BigDecimal damage) {
		this.kiDamageExact = damage == null ? null : damage.max(BigDecimal.ZERO);
		if (damage != null) {
			this.kiDamage = saturate(kiDamageExact);
		}
	}

	public void multiplyKiDamageExact(BigDecimal factor) {
		setKiDamageExact(getKiDamageExact().multiply(factor));
	}

	/** The power resolved against one target (for example a player's form); it replaces the power. */
	public void setTargetResolvedKiDamageExact(BigDecimal damage, LivingEntity target) {
		setKiDamageExact(damage);
		this.resolvedTarget = target == null ? null : target.m_20148_();
	}

	/** Keeps the owner's form power as it is now, so a later change of form does not change the hits on players. */
	protected void capturePvpForm() {
		StatsData data = this.m_19749_() instanceof Player owner ? StatsProvider.get(StatsCapability.INSTANCE, owner).orElse(null) : null;
		BigDecimal withForms = data == null ? BigDecimal.ZERO : data.getKiDamageExact();
		if (withForms.signum() <= 0) return;
		this.pvpFormlessShare = data.damageWithoutFormsExact("PWR").divide(withForms, MathContext.DECIMAL128);
		this.pvpFormPower = data.formCombatPower();
	}

	/** Takes the form power the parent captured (a split of the parent's shot). */
	protected void inheritPvpForm(AbstractKiProjectile parent) {
		this.pvpFormlessShare = parent.pvpFormlessShare;
		this.pvpFormPower = parent.pvpFormPower;
	}

	/**
	 * The damage of one hit on the target. Against another player, forms count relative to each
	 * other as in melee: the form-less share of the power times the ratio of the form power captured
	 * at the cast to the target's. Damage already resolved against this target, or a shot that
	 * captured no form power, is returned unchanged.
	 */
	BigDecimal pvpFormDamage(LivingEntity target, BigDecimal damage) {
		if (pvpFormlessShare == null || !(target instanceof Player other) || other == this.m_19749_()
				|| other.m_20148_().equals(resolvedTarget)) {
			return damage;
		}
		StatsData theirs = StatsProvider.get(StatsCapability.INSTANCE, other).orElse(null);
		if (theirs == null) return damage;
		double relative = PvpFormPower.ratio(pvpFormPower, theirs.formCombatPower(),
				ConfigManager.getCombatConfig().relativeFormPowerExponent());
		return damage.multiply(pvpFormlessShare).multiply(BigDecimal.valueOf(relative));
	}

	/** Damage dealt by one hit. */
	public float getDamagePerHit() {
		return getKiDamage();
	}

	public BigDecimal getDamagePerHitExact() {
		return getKiDamageExact();
	}

	/** How strongly the attack breaks the world; scales with its size. */
	public double getDestructionMultiplier() {
		return blockDestruction ? Math.max(0.0D, size) : 0.0D;
	}

	private static float saturate(BigDecimal value) {
		return value.compareTo(BigDecimal.valueOf(Float.MAX_VALUE)) >= 0 ? Float.MAX_VALUE : value.floatValue();
	}

	// ----- flight -----

	public float getKiSpeed() {
		return kiSpeed;
	}

	public void setKiSpeed(float speed) {
		this.kiSpeed = speed;
		Vec3 motion = this.m_20184_();
		if (motion.m_82556_() > 1.0E-8D) {
			this.m_20256_(motion.m_82541_().m_82490_(speed));
		}
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public int getMaxLife() {
		return maxLife;
	}

	public void setMaxLife(int maxLife) {
		this.maxLife = maxLife;
	}

	public boolean isFiring() {
		return firing;
	}

	public void setFiring(boolean firing) {
		this.firing = firing;
	}

	public void setHomingTarget(int entityId) {
		this.homingTarget = entityId;
	}

	public int getCastTime() {
		return castTime;
	}

	public void setCastTime(int castTime) {
		this.castTime = castTime;
	}

	// ----- technique -----

	public boolean isHeal() {
		return heal;
	}

	public void setHeal(boolean heal) {
		this.heal = heal;
	}

	public KiType getKiType() {
		return kiType;
	}

	public void setKiType(int ordinal) {
		KiType[] values = KiType.values();
		this.kiType = values[Math.max(0, Math.min(values.length - 1, ordinal))];
	}

	protected void setKiType(KiType type) {
		this.kiType = type;
	}

	public String getTechniqueId() {
		return techniqueId;
	}

	public void setTechniqueId(String techniqueId) {
		this.techniqueId = techniqueId == null ? "" : techniqueId;
	}

	public void setKiRenderType(int renderType) {
		this.kiRenderType = renderType;
	}

	public void setArmorPenetration(int armorPenetration) {
		this.armorPenetration = armorPenetration;
	}

	public int getArmorPenetration() {
		return armorPenetration;
	}

	public void setBlockDestructionEnabled(boolean enabled) {
		this.blockDestruction = enabled;
	}

	public void setColors(int main, int border, int outline) {
		this.colorMain = main;
		this.colorBorder = border;
		this.colorOutline = outline;
	}

	public int getColor() {
		return colorMain;
	}

	public int getColorBorder() {
		return colorBorder;
	}

	public int getColorOutline() {
		return colorOutline;
	}

	@Nullable
	public UUID getOwnerUUID() {
		Entity owner = this.m_19749_();
		return owner == null ? null : owner.m_20148_();
	}

	/** Plays the sound of the attack being fired, where the projectile is. */
	public void playInitialSound(SoundEvent sound) {
		this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), sound, SoundSource.PLAYERS, 1.0F, 1.0F);
	}

	// ----- clash -----

	public ClashRole getClashRole() {
		return ClashRole.MAJOR;
	}

	public boolean isClashableBeam() {
		return getClashRole() == ClashRole.MAJOR && (kiType == KiType.WAVE || kiType == KiType.BEAM || kiType == KiType.LASER);
	}

	public boolean isClashLocked() {
		return clashLocked;
	}

	/** Holds the beam at the given distance from its owner while it clashes with the opponent. */
	public void setClashLock(float distance, UUID opponent) {
		this.clashLocked = true;
		this.clashDistance = distance;
		this.clashOpponent = opponent;
	}

	public void clearClashLock() {
		this.clashLocked = false;
		this.clashOpponent = null;
	}

	public float getClashPitch() {
		return this.m_146909_();
	}

	public float getClashYaw() {
		return this.m_146908_();
	}

	// ----- hits -----

	/** Number of hits before the projectile is removed; 0 means hits never remove it. */
	public int getMaxHits() {
		return 1;
	}

	/** Whether touching this entity hurts (or heals) it: a living entity other than the owner. */
	public boolean shouldDamage(Entity target) {
		return target instanceof LivingEntity && target != this.m_19749_() && target.m_6084_();
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (this.m_9236_().f_46443_) {
			return;
		}
		if (++life > maxLife) {
			this.m_146870_();
			return;
		}
		if (clashLocked) {
			return;
		}
		Entity homing = homingTarget >= 0 ? this.m_9236_().m_6815_(homingTarget) : null;
		if (homing != null && homing.m_6084_()) {
			Vec3 to = homing.m_20182_().m_82520_(0.0D, homing.m_20206_() * 0.5D, 0.0D).m_82546_(this.m_20182_());
			if (to.m_82556_() > 1.0E-8D) {
				this.m_20256_(to.m_82541_().m_82490_(kiSpeed));
			}
		}
		Vec3 motion = this.m_20184_();
		// The nearest entity along the move, never one behind a block; a block ends the flight there.
		HitResult hit = KiProjectileCollision.findHit(this, motion, e -> e != this && this.m_5603_(e));
		if (hit instanceof EntityHitResult entityHit) {
			this.m_5790_(entityHit);
		} else if (hit.m_6662_() == HitResult.Type.BLOCK) {
			KiProjectileCollision.moveBottomToContactCenter(this, hit.m_82450_());
			this.m_146870_();
		}
		if (this.m_213877_()) {
			return;
		}
		this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
	}

	@Override
	public void onAddedToWorld() {
		super.onAddedToWorld();
		KiProjectileIndex.added(this);
	}

	@Override
	public void onRemovedFromWorld() {
		super.onRemovedFromWorld();
		KiProjectileIndex.removed(this);
	}

	@Override
	protected void m_5790_(EntityHitResult result) {
		Entity target = result.m_82443_();
		if (!shouldDamage(target)) {
			return;
		}
		LivingEntity living = (LivingEntity) target;
		if (heal) {
			living.m_5634_(getDamagePerHit());
		} else {
			boolean dano = living.m_6469_(MainDamageTypes.kiblast(this.m_9236_(), this, this.m_19749_()),
					saturate(pvpFormDamage(living, getDamagePerHitExact())));
			if (this instanceof KiWaveEntity onda) ChampionsKiBeamHitstunService.onBeamContact(onda, living, dano);
		}
		hits++;
		int max = getMaxHits();
		if (max > 0 && hits >= max) {
			this.m_146870_();
		}
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128350_("KiDamage", kiDamage);
		if (kiDamageExact != null) {
			tag.m_128359_("KiDamageExact", kiDamageExact.toPlainString());
		}
		tag.m_128350_("KiSpeed", kiSpeed);
		tag.m_128350_("Size", size);
		tag.m_128405_("ColorMain", colorMain);
		tag.m_128405_("ColorBorder", colorBorder);
		tag.m_128405_("ColorOutline", colorOutline);
		tag.m_128405_("MaxLife", maxLife);
		tag.m_128405_("Life", life);
		tag.m_128379_("Firing", firing);
		tag.m_128379_("Heal", heal);
		tag.m_128405_("KiType", kiType.ordinal());
		tag.m_128359_("TechniqueId", techniqueId);
		tag.m_128405_("Hits", hits);
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		kiDamage = tag.m_128457_("KiDamage");
		kiDamageExact = tag.m_128441_("KiDamageExact") ? new BigDecimal(tag.m_128461_("KiDamageExact")) : null;
		kiSpeed = tag.m_128457_("KiSpeed");
		size = tag.m_128457_("Size");
		colorMain = tag.m_128451_("ColorMain");
		colorBorder = tag.m_128451_("ColorBorder");
		colorOutline = tag.m_128451_("ColorOutline");
		maxLife = tag.m_128451_("MaxLife");
		life = tag.m_128451_("Life");
		firing = tag.m_128471_("Firing");
		heal = tag.m_128471_("Heal");
		setKiType(tag.m_128451_("KiType"));
		techniqueId = tag.m_128461_("TechniqueId");
		hits = tag.m_128451_("Hits");
	}
}
