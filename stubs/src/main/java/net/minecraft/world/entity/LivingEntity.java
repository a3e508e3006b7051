// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;

public abstract class LivingEntity extends Entity {
	private final AttributeMap attributes;
	private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
	private final Map<EquipmentSlot, ItemStack> equipment = new HashMap<>();
	private float health;
	private float absorption;
	private boolean dead;
	@Nullable
	private LivingEntity lastHurtByMob;
	private int lastHurtByMobTimestamp;
	@Nullable
	private LivingEntity lastHurtMob;
	private int lastHurtMobTimestamp;
	@Nullable
	private DamageSource lastDamageSource;
	private long lastDamageStamp;
	@Nullable
	protected net.minecraft.world.entity.player.Player f_20888_;
	protected int lastHurtByPlayerTime;
	/** Ticks since the last swing; a player's attack charges with it. */
	protected int attackStrengthTicker;
	/** Where the client moves this entity to over lerpSteps ticks (f_20904_ and f_20906_ are its x and z). */
	protected double f_20904_;
	protected double lerpY;
	protected double f_20906_;
	protected int lerpSteps;
	protected ItemStack f_20935_ = ItemStack.f_41583_;
	protected int f_20936_;
	private InteractionHand usingHand = InteractionHand.MAIN_HAND;
	private boolean fallFlying;
	private boolean sleeping;
	private float speed;

	public final WalkAnimationState f_267362_ = new WalkAnimationState();
	public float f_20883_;
	public float f_20884_;
	public float f_20885_;
	public float f_20886_;
	/** f_20884_ and f_20886_ under their readable names, set with them. */
	public float yBodyRotO;
	public float yHeadRotO;
	public int f_20916_;
	public int f_20917_;
	/** The damage of the hit that began the current invulnerability window. */
	protected float f_20898_;
	public boolean f_20911_;
	public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
	public int f_20913_;
	public int f_20919_;
	public float f_20920_;
	public float f_20921_;
	public float f_20900_;
	public float f_20901_;
	public float f_20902_;

	protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
		AttributeSupplier supplier = type == null ? m_21183_().m_22265_() : DefaultAttributes.m_22297_(type);
		this.attributes = new AttributeMap(supplier);
		this.health = m_21233_();
		this.f_20885_ = m_146908_();
	}

	public static AttributeSupplier.Builder m_21183_() {
		return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_)
				.m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
	}

	// ----- health -----

	public float m_21223_() {
		return health;
	}

	public float getHealth() {
		return m_21223_();
	}

	public void m_21153_(float value) {
		this.health = Mth.m_14036_(value, 0.0F, m_21233_());
	}

	public void setHealth(float value) {
		m_21153_(value);
	}

	public final float m_21233_() {
		return (float) m_21133_(Attributes.f_22276_);
	}

	public final float getMaxHealth() {
		return m_21233_();
	}

	/** Heals: Forge's heal event may change the amount or cancel it. */
	public void m_5634_(float amount) {
		LivingHealEvent event = new LivingHealEvent(this, amount);
		if (MinecraftForge.EVENT_BUS.post(event)) return;
		amount = event.getAmount();
		if (amount <= 0.0F) return;
		if (m_21223_() > 0.0F) m_21153_(m_21223_() + amount);
	}

	public void heal(float amount) {
		m_5634_(amount);
	}

	public float m_6103_() {
		return absorption;
	}

	public void m_7911_(float amount) {
		this.absorption = Math.max(0.0F, amount);
	}

	public boolean m_21224_() {
		return m_21223_() <= 0.0F;
	}

	@Override
	public boolean m_6084_() {
		return !m_213877_() && m_21223_() > 0.0F;
	}

	/**
	 * Takes damage: Forge's attack event first (cancelled, nothing happens), then invulnerability, the short immunity
	 * after a hit, absorption, then health; dies at zero.
	 */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
		if (m_6673_(source)) return false;
		if (m_9236_() != null && m_9236_().m_5776_()) return false;
		if (m_21224_()) return false;
		if (f_19802_ > 10) {
			// Inside the window after a hit, only what exceeds that hit gets through.
			if (amount <= f_20898_) return false;
			m_6475_(source, amount - f_20898_);
			this.f_20898_ = amount;
		} else {
			this.f_20898_ = amount;
			this.f_19802_ = 20;
			m_6475_(source, amount);
			this.f_20917_ = 10;
			this.f_20916_ = f_20917_;
		}
		this.lastDamageSource = source;
		this.lastDamageStamp = m_9236_() == null ? 0L : m_9236_().m_46467_();
		// Unlike Minecraft, a hit here knocks the entity back from nothing, a raised shield blocks
		// nothing and no hurt or death sound plays.
		if (source.m_7639_() instanceof LivingEntity attacker) {
			m_6703_(attacker);
			attacker.m_21335_(this);
			if (attacker instanceof net.minecraft.world.entity.player.Player p) {
				this.f_20888_ = p;
				this.lastHurtByPlayerTime = 100;
			}
		}
		if (m_21224_()) m_6667_(source);
		return true;
	}

	/**
	 * The damage itself: Forge's hurt event may change the amount (cancelled or at zero, no damage), absorption takes
	 * its share, then Forge's damage event may change what health loses.
	 */
	protected void m_6475_(DamageSource source, float amount) {
		if (m_6673_(source)) return;
		LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
		if (MinecraftForge.EVENT_BUS.post(hurt)) return;
		amount = hurt.getAmount();
		if (amount <= 0.0F) return;
		// Armor loses no durability here, unlike Minecraft, where each hit it soaks wears it down.
		if (!source.m_269533_(DamageTypeTags.f_268490_)) {
			// Armor: its points, less what the damage breaks through (toughness resists that), take 4% each, up to 80%.
			float armor = m_21230_();
			float kept = Mth.m_14036_(armor - amount / (2.0F + (float) m_21133_(Attributes.f_22285_) / 4.0F), armor * 0.2F, 20.0F);
			amount *= 1.0F - kept / 25.0F;
		}
		MobEffectInstance resistance = m_21124_(MobEffects.f_19606_);
		if (resistance != null && !source.m_269533_(DamageTypeTags.BYPASSES_EFFECTS) && !source.m_269533_(DamageTypeTags.BYPASSES_RESISTANCE)) {
			// Resistance: 20% less per level.
			amount = Math.max(amount * (25 - (resistance.m_19564_() + 1) * 5) / 25.0F, 0.0F);
		}
		// No enchantment protection lowers the damage here, unlike Minecraft, where it applies
		// after resistance.
		if (amount <= 0.0F) return;
		float afterAbsorption = Math.max(amount - m_6103_(), 0.0F);
		m_7911_(m_6103_() - (amount - afterAbsorption));
		LivingDamageEvent damage = new LivingDamageEvent(this, source, afterAbsorption);
		if (MinecraftForge.EVENT_BUS.post(damage)) return;
		afterAbsorption = damage.getAmount();
		if (afterAbsorption != 0.0F) m_21153_(m_21223_() - afterAbsorption);
	}

	/** Dies: Forge's death event first (cancelled, the entity lives on), then on the server its drops fall. */
	public void m_6667_(DamageSource source) {
		if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
		if (m_213877_() || dead) return;
		this.dead = true;
		if (m_9236_() != null && !m_9236_().m_5776_()) m_6668_(source);
		m_20124_(Pose.DYING);
	}

	/** What the entity drops on death, caught and handed to Forge's drops event; unless cancelled, they fall. */
	protected void m_6668_(DamageSource source) {
		captureDrops(new ArrayList<>());
		// Only the equipment drops here; Minecraft also rolls the entity's loot table and drops
		// experience.
		m_5907_();
		Collection<ItemEntity> drops = captureDrops(null);
		if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops))) {
			for (ItemEntity item : drops) m_9236_().m_7967_(item);
		}
	}

	/** Drops the equipment on death: a plain living entity keeps its own. */
	protected void m_5907_() {
	}

	protected void m_6153_() {
		++f_20919_;
		// The body is removed here on the client as well; Minecraft removes it only on the server,
		// after sending the death-particles event.
		if (f_20919_ >= 20 && !m_213877_()) m_142687_(RemovalReason.KILLED);
	}

	@Nullable
	public DamageSource m_21225_() {
		if (m_9236_() != null && m_9236_().m_46467_() - lastDamageStamp > 40L) lastDamageSource = null;
		return lastDamageSource;
	}

	@Nullable
	public LivingEntity m_21188_() {
		return lastHurtByMob;
	}

	public int m_21213_() {
		return lastHurtByMobTimestamp;
	}

	public void m_6703_(@Nullable LivingEntity mob) {
		this.lastHurtByMob = mob;
		this.lastHurtByMobTimestamp = f_19797_;
	}

	@Nullable
	public LivingEntity m_21214_() {
		return lastHurtMob;
	}

	public int m_21215_() {
		return lastHurtMobTimestamp;
	}

	public void m_21335_(Entity target) {
		this.lastHurtMob = target instanceof LivingEntity l ? l : null;
		this.lastHurtMobTimestamp = f_19797_;
	}

	public void m_6598_(@Nullable net.minecraft.world.entity.player.Player player) {
		this.f_20888_ = player;
		this.lastHurtByPlayerTime = f_19797_;
	}

	/** True if nothing solid stands between the two entities' eyes. */
	public boolean m_142582_(Entity other) {
		if (other.m_9236_() != m_9236_()) return false;
		Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_());
		Vec3 to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
		if (to.m_82554_(from) > 128.0) return false;
		return m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
				net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
	}

	public boolean hasLineOfSight(Entity other) {
		return m_142582_(other);
	}

	@Nullable
	public LivingEntity m_21232_() {
		if (f_20888_ != null) return f_20888_;
		return lastHurtByMob;
	}

	public void m_147240_(double strength, double x, double z) {
		LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
		if (MinecraftForge.EVENT_BUS.post(event)) return;
		strength = event.getStrength();
		x = event.getRatioX();
		z = event.getRatioZ();
		strength *= 1.0 - m_21133_(Attributes.f_22278_);
		if (strength <= 0.0) return;
		this.f_19812_ = true;
		Vec3 motion = m_20184_();
		Vec3 push = new Vec3(x, 0.0, z).m_82541_().m_82490_(strength);
		m_20334_(motion.f_82479_ / 2.0 - push.f_82479_, m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength) : motion.f_82480_, motion.f_82481_ / 2.0 - push.f_82481_);
	}

	// ----- attributes -----

	public AttributeMap m_21204_() {
		return attributes;
	}

	@Nullable
	public AttributeInstance m_21051_(Attribute attribute) {
		return attributes.m_22146_(attribute);
	}

	@Nullable
	public AttributeInstance getAttribute(Attribute attribute) {
		return m_21051_(attribute);
	}

	public double m_21133_(Attribute attribute) {
		return attributes.m_22181_(attribute);
	}

	public double getAttributeValue(Attribute attribute) {
		return m_21133_(attribute);
	}

	public float m_6113_() {
		return (float) m_21133_(Attributes.f_22279_);
	}

	public void m_7910_(float speed) {
		this.speed = speed;
	}

	public void m_21570_(float xxa) {
		this.f_20900_ = xxa;
	}

	public void m_21564_(float zza) {
		this.f_20902_ = zza;
	}

	public void m_6862_(boolean jumping) {
	}

	public int m_21230_() {
		return Mth.m_14107_(m_21133_(Attributes.f_22284_));
	}

	// ----- effects -----

	public Collection<MobEffectInstance> m_21220_() {
		return activeEffects.values();
	}

	public boolean m_21023_(MobEffect effect) {
		return activeEffects.containsKey(effect);
	}

	@Nullable
	public MobEffectInstance m_21124_(MobEffect effect) {
		return activeEffects.get(effect);
	}

	public boolean m_7292_(MobEffectInstance effect) {
		return m_147207_(effect, null);
	}

	public boolean addEffect(MobEffectInstance effect) {
		return m_7292_(effect);
	}

	public boolean m_147207_(MobEffectInstance effect, @Nullable Entity source) {
		if (!m_7301_(effect)) return false;
		MobEffectInstance old = activeEffects.get(effect.m_19544_());
		MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, effect, source));
		if (old == null) {
			activeEffects.put(effect.m_19544_(), effect);
			effect.m_19544_().m_6386_(this, attributes, effect.m_19564_());
			return true;
		}
		if (old.m_19558_(effect)) {
			old.m_19544_().m_6385_(this, attributes, old.m_19564_());
			old.m_19544_().m_6386_(this, attributes, old.m_19564_());
			return true;
		}
		return false;
	}

	/** Whether the effect may be applied: Forge's applicable event decides when it gives a result. */
	public boolean m_7301_(MobEffectInstance effect) {
		MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, effect);
		MinecraftForge.EVENT_BUS.post(event);
		// Undead are not refused regeneration or poison here, as Minecraft refuses them when the
		// event gives no result.
		if (event.getResult() != Event.Result.DEFAULT) return event.getResult() == Event.Result.ALLOW;
		return true;
	}

	@Nullable
	public MobEffectInstance m_6234_(@Nullable MobEffect effect) {
		return activeEffects.remove(effect);
	}

	public boolean m_21195_(MobEffect effect) {
		// Forge's remove event is not posted here, so nothing can cancel the removal, unlike
		// Forge.
		MobEffectInstance removed = m_6234_(effect);
		if (removed == null) return false;
		effect.m_6385_(this, attributes, removed.m_19564_());
		return true;
	}

	protected void m_21217_() {
		for (MobEffect e : List.copyOf(activeEffects.keySet())) {
			MobEffectInstance inst = activeEffects.get(e);
			// Expired effects are removed here on either side with no Forge expiry event;
			// Minecraft removes them only on the server.
			if (inst != null && !inst.m_19552_(this, () -> {
			})) {
				m_21195_(e);
			}
		}
	}

	// ----- equipment -----

	public ItemStack m_6844_(EquipmentSlot slot) {
		return equipment.getOrDefault(slot, ItemStack.f_41583_);
	}

	@Override
	public void m_8061_(EquipmentSlot slot, ItemStack stack) {
		equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
	}

	@Override
	public Iterable<ItemStack> m_6168_() {
		return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
	}

	public HumanoidArm m_5737_() {
		return HumanoidArm.RIGHT;
	}

	public ItemStack m_21120_(InteractionHand hand) {
		return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
	}

	public ItemStack m_21205_() {
		return m_6844_(EquipmentSlot.MAINHAND);
	}

	public ItemStack m_21206_() {
		return m_6844_(EquipmentSlot.OFFHAND);
	}

	// ----- arm swing and item use -----

	public void m_6674_(InteractionHand hand) {
		m_21011_(hand, false);
	}

	public void m_21011_(InteractionHand hand, boolean updateSelf) {
		// The swing is a fixed six ticks here, restartable after three; Minecraft shortens it with
		// haste and lengthens it with mining fatigue.
		if (!f_20911_ || f_20913_ >= 3 || f_20913_ < 0) {
			this.f_20913_ = -1;
			this.f_20911_ = true;
			this.f_20912_ = hand;
		}
	}

	/** Starts using the item in the hand; Forge's start event may cancel it. */
	public void m_6672_(InteractionHand hand) {
		ItemStack stack = m_21120_(hand);
		if (!stack.m_41619_() && !m_6117_()) {
			LivingEntityUseItemEvent.Start event = new LivingEntityUseItemEvent.Start(this, stack, stack.m_41779_());
			if (MinecraftForge.EVENT_BUS.post(event) || event.getDuration() <= 0) return;
			this.f_20935_ = stack;
			this.f_20936_ = event.getDuration();
			this.usingHand = hand;
		}
	}

	public boolean m_6117_() {
		return !f_20935_.m_41619_() && f_20936_ > 0;
	}

	public ItemStack m_21211_() {
		return f_20935_;
	}

	public InteractionHand m_7655_() {
		return usingHand;
	}

	public void m_5810_() {
		this.f_20935_ = ItemStack.f_41583_;
		this.f_20936_ = 0;
	}

	public boolean m_21254_() {
		// Blocking starts at once here; Minecraft counts a shield as raised only after five ticks
		// of use.
		return m_6117_() && f_20935_.m_41780_() == UseAnim.BLOCK;
	}

	public float m_21324_(float partialTick) {
		float diff = f_20921_ - f_20920_;
		if (diff < 0.0F) diff++;
		return f_20920_ + diff * partialTick;
	}

	// ----- state -----

	public boolean m_21255_() {
		return fallFlying;
	}

	public void setFallFlying(boolean flying) {
		this.fallFlying = flying;
	}

	public boolean m_5803_() {
		return sleeping;
	}

	public boolean m_6162_() {
		return false;
	}

	public float m_6134_() {
		return m_6162_() ? 0.5F : 1.0F;
	}

	public MobType m_6336_() {
		return MobType.f_21640_;
	}

	public boolean m_6147_() {
		// Always false here; Minecraft checks the block at the entity's feet, such as a ladder.
		return false;
	}

	public boolean m_6779_(LivingEntity target) {
		return !(target instanceof net.minecraft.world.entity.player.Player p && m_9236_() != null && m_9236_().m_46791_() == net.minecraft.world.Difficulty.PEACEFUL)
				&& target.m_6084_();
	}

	public boolean m_142066_() {
		return true;
	}

	public boolean m_5789_() {
		return !m_20147_() && m_142066_() && m_6084_();
	}

	public boolean m_5801_() {
		return true;
	}

	@Override
	public boolean m_6087_() {
		return !m_213877_();
	}

	@Override
	public boolean m_6094_() {
		return m_6084_() && !m_5833_() && !m_6147_();
	}

	public net.minecraft.resources.ResourceLocation m_5743_() {
		net.minecraft.resources.ResourceLocation key = EntityType.m_20613_(m_6095_());
		return key == null ? new net.minecraft.resources.ResourceLocation("empty") : new net.minecraft.resources.ResourceLocation(key.m_135827_(), "entities/" + key.m_135815_());
	}

	@Override
	public float m_6080_() {
		return f_20885_;
	}

	@Override
	public void m_5616_(float yHeadRot) {
		this.f_20885_ = yHeadRot;
	}

	@Override
	public void m_5618_(float yBodyRot) {
		this.f_20883_ = yBodyRot;
	}

	protected float m_6121_() {
		return 1.0F;
	}

	public float m_6100_() {
		return 1.0F;
	}

	@Nullable
	protected SoundEvent m_7975_(DamageSource source) {
		// Null here; Minecraft's living entity gives a generic hurt sound.
		return null;
	}

	@Nullable
	protected SoundEvent m_5592_() {
		return null;
	}

	protected void m_6138_() {
	}

	public void m_7023_(Vec3 travel) {
		// The travel input is ignored here: only gravity and drag move the entity, unlike
		// Minecraft, where it walks, swims or glides by it.
		if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0, -0.08, 0.0));
		m_6478_(MoverType.SELF, m_20184_());
		m_20256_(m_20184_().m_82542_(0.91, 0.98, 0.91));
	}

	public void m_8107_() {
		m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
	}

	/** A tick: Forge's living tick event first (cancelled, the entity does nothing this tick). */
	@Override
	public void m_8119_() {
		if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
		super.m_8119_();
		if (f_20916_ > 0) --f_20916_;
		if (f_19802_ > 0) --f_19802_;
		if (lastHurtByPlayerTime > 0 && --lastHurtByPlayerTime == 0) f_20888_ = null;
		if (f_20911_ && ++f_20913_ >= 6) {
			f_20913_ = 0;
			f_20911_ = false;
		}
		this.f_20920_ = f_20921_;
		this.f_20921_ = f_20911_ ? f_20913_ / 6.0F : 0.0F;
		// When the use time runs out the use only stops here; Minecraft completes it on the
		// server, so food is eaten.
		if (m_6117_() && --f_20936_ <= 0) m_5810_();
		m_21217_();
		this.f_20884_ = f_20883_;
		this.f_20886_ = f_20885_;
		this.yBodyRotO = f_20884_;
		this.yHeadRotO = f_20886_;
		if (m_21224_()) m_6153_();
		else m_8107_();
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		// Attributes and FallFlying are not saved here, unlike Minecraft.
		tag.m_128350_("Health", m_21223_());
		tag.m_128350_("AbsorptionAmount", m_6103_());
		tag.m_128376_("HurtTime", (short) f_20916_);
		tag.m_128376_("DeathTime", (short) f_20919_);
		if (!activeEffects.isEmpty()) {
			ListTag list = new ListTag();
			for (MobEffectInstance e : activeEffects.values()) list.add(e.m_19555_(new CompoundTag()));
			tag.m_128365_("ActiveEffects", list);
		}
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		if (tag.m_128425_("Health", Tag.TAG_ANY_NUMERIC)) m_21153_(tag.m_128457_("Health"));
		m_7911_(tag.m_128457_("AbsorptionAmount"));
		this.f_20916_ = tag.m_128448_("HurtTime");
		this.f_20919_ = tag.m_128448_("DeathTime");
		if (tag.m_128425_("ActiveEffects", Tag.TAG_LIST)) {
			ListTag list = tag.m_128437_("ActiveEffects", Tag.TAG_COMPOUND);
			for (int i = 0; i < list.size(); i++) {
				MobEffectInstance e = MobEffectInstance.m_19560_(list.m_128728_(i));
				if (e != null) activeEffects.put(e.m_19544_(), e);
			}
		}
	}

	/**
	 * Lands after a fall: Forge's fall event may change the distance and multiplier (cancelled, nothing happens); past
	 * three blocks (more with jump boost) each block hurts one point, times the multiplier.
	 */
	@Override
	public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
		LivingFallEvent event = new LivingFallEvent(this, fallDistance, multiplier);
		if (MinecraftForge.EVENT_BUS.post(event)) return false;
		MobEffectInstance jump = m_21124_(MobEffects.f_19603_);
		int damage = Mth.m_14167_((event.getDistance() - 3.0F - (jump == null ? 0.0F : jump.m_19564_() + 1.0F)) * event.getDamageMultiplier());
		return damage > 0 && m_6469_(source, damage);
	}

	/** Pushes the other entity away (when they overlap). */
	protected void m_7324_(Entity other) {
		other.m_7334_(this);
	}
}
