// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
	public final GoalSelector f_21345_;
	public final GoalSelector f_21346_;
	protected LookControl f_21365_;
	protected MoveControl f_21342_;
	protected PathNavigation f_21344_;
	protected int f_21364_;
	@Nullable
	private LivingEntity target;
	private boolean persistenceRequired;
	private boolean noAi;
	private boolean leftHanded;
	private boolean aggressive;
	private final net.minecraft.world.entity.ai.sensing.Sensing sensing = new net.minecraft.world.entity.ai.sensing.Sensing(this);

	protected Mob(EntityType<? extends Mob> type, Level level) {
		super(type, level);
		this.f_21345_ = new GoalSelector(() -> null);
		this.f_21346_ = new GoalSelector(() -> null);
		this.f_21365_ = new LookControl(this);
		this.f_21342_ = new MoveControl(this);
		this.f_21344_ = m_6037_(level);
		if (level != null && !level.m_5776_()) m_8099_();
	}

	public static AttributeSupplier.Builder m_21552_() {
		return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22282_);
	}

	protected void m_8099_() {
	}

	protected PathNavigation m_6037_(Level level) {
		return new GroundPathNavigation(this, level);
	}

	public PathNavigation m_21573_() {
		return f_21344_;
	}

	public MoveControl m_21566_() {
		return f_21342_;
	}

	public LookControl m_21563_() {
		return f_21365_;
	}

	@Nullable
	public LivingEntity m_5448_() {
		return target;
	}

	/** Sets the target; Forge's change-target event may replace it or keep the old one. */
	public void m_6710_(@Nullable LivingEntity target) {
		net.minecraftforge.event.entity.living.LivingChangeTargetEvent event = new net.minecraftforge.event.entity.living.LivingChangeTargetEvent(this, target);
		if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) return;
		this.target = event.getNewTarget();
	}

	public void setTarget(@Nullable LivingEntity target) {
		m_6710_(target);
	}

	public net.minecraft.world.entity.ai.sensing.Sensing m_21574_() {
		return sensing;
	}

	/** Squared distance to a target, as a melee attack measures it. */
	public double m_262793_(LivingEntity target) {
		return m_20280_(target);
	}

	/** Whether this mob goes away when the difficulty is peaceful; the stand-in removes none. */
	public boolean m_6149_() {
		return false;
	}

	public void m_21530_() {
		this.persistenceRequired = true;
	}

	public void setPersistenceRequired() {
		m_21530_();
	}

	public boolean m_6785_(double distanceToClosestPlayer) {
		return true;
	}

	public void m_21557_(boolean noAi) {
		this.noAi = noAi;
	}

	public boolean m_21525_() {
		return noAi;
	}

	public void m_21561_(boolean aggressive) {
		this.aggressive = aggressive;
	}

	public boolean m_5912_() {
		return aggressive;
	}

	public double m_142593_(LivingEntity target) {
		return m_20280_(target);
	}

	@Override
	public HumanoidArm m_5737_() {
		return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
	}

	@Nullable
	public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
		return data;
	}

	/**
	 * Deals only the attack-damage attribute; the game also adds enchantment damage, knockback and
	 * fire.
	 */
	public boolean m_7327_(Entity target) {
		float damage = (float) m_21133_(Attributes.f_22281_);
		boolean hit = target.m_6469_(m_269291_().m_269333_(this), damage);
		if (hit) m_21335_(target);
		return hit;
	}

	public int m_8085_() {
		return 40;
	}

	public int m_8100_() {
		return 80;
	}

	@Nullable
	protected SoundEvent m_7515_() {
		return null;
	}

	public void m_8032_() {
	}

	public void m_21391_(Entity target, float maxYawChange, float maxPitchChange) {
		double dx = target.m_20185_() - m_20185_();
		double dz = target.m_20189_() - m_20189_();
		double dy = target.m_20188_() - m_20188_();
		double h = Math.sqrt(dx * dx + dz * dz);
		float yaw = (float) (net.minecraft.util.Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0F;
		float pitch = (float) (-(net.minecraft.util.Mth.m_14136_(dy, h) * (180.0 / Math.PI)));
		m_146926_(net.minecraft.util.Mth.m_14148_(m_146909_(), pitch, maxPitchChange));
		m_146922_(net.minecraft.util.Mth.m_14148_(m_146908_(), yaw, maxYawChange));
	}

	protected boolean m_6125_() {
		return false;
	}

	protected boolean m_8028_() {
		return false;
	}

	protected void m_8024_() {
	}

	protected InteractionResult m_6071_(Player player, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	@Override
	public InteractionResult m_6096_(Player player, InteractionHand hand) {
		return m_6071_(player, hand);
	}

	/**
	 * Always false in this stub, where the game reports whether the mob has a leash holder.
	 */
	public boolean m_21523_() {
		return false;
	}

	/** Lets go of the leash: no mob is leashed here, so nothing changes. */
	public void m_21455_(boolean broadcast, boolean dropItem) {
	}

	@Override
	public void m_8107_() {
		// Runs both selectors fully every tick and skips sensing and jumping, unlike the game,
		// which splits selector work across alternate ticks.
		if (!m_21525_() && m_9236_() != null && !m_9236_().m_5776_()) {
			f_21346_.m_25373_();
			f_21345_.m_25373_();
			f_21344_.m_7638_();
			m_8024_();
			f_21342_.m_8126_();
			f_21365_.m_8128_();
		}
		super.m_8107_();
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		// Saves only these flags; the game also saves equipment, drop chances, leash and loot
		// table.
		tag.m_128379_("PersistenceRequired", persistenceRequired);
		if (noAi) tag.m_128379_("NoAI", true);
		tag.m_128379_("LeftHanded", leftHanded);
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		this.persistenceRequired = tag.m_128471_("PersistenceRequired");
		this.noAi = tag.m_128471_("NoAI");
		this.leftHanded = tag.m_128471_("LeftHanded");
	}
}
