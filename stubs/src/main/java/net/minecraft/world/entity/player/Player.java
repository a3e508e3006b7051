// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.player;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Player entity holding inventory, abilities, food data, cooldowns and ender chest; attacks,
 * throws items and saves its state to tags.
 */
public abstract class Player extends LivingEntity {
	public static final EntityDimensions f_36088_ = EntityDimensions.m_20395_(0.6F, 1.8F);
	public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

	private final Inventory inventory = new Inventory(this);
	private final Abilities abilities = new Abilities();
	private final FoodData foodData = new FoodData();
	private final ItemCooldowns cooldowns = new ItemCooldowns();
	private final GameProfile gameProfile;
	private final net.minecraft.world.inventory.PlayerEnderChestContainer enderChestInventory = new net.minecraft.world.inventory.PlayerEnderChestContainer();
	public final net.minecraft.world.inventory.InventoryMenu f_36095_;
	public net.minecraft.world.inventory.AbstractContainerMenu f_36096_;
	/** The open menu under its readable name; follows f_36096_ each tick. */
	public net.minecraft.world.inventory.AbstractContainerMenu containerMenu;
	public int f_36078_;
	public int f_36079_;
	public float f_36080_;

	public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
		super(EntityType.f_20532_, level);
		m_20084_(gameProfile.getId());
		this.gameProfile = gameProfile;
		this.f_36095_ = new net.minecraft.world.inventory.InventoryMenu(inventory, !level.m_5776_(), this);
		this.f_36096_ = f_36095_;
		this.containerMenu = f_36095_;
		m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, yRot, 0.0F);
	}

	public static AttributeSupplier.Builder m_36340_() {
		return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1).m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_);
	}

	public GameProfile m_36316_() {
		return gameProfile;
	}

	public GameProfile getGameProfile() {
		return m_36316_();
	}

	@Override
	public Component m_7755_() {
		return Component.m_237113_(gameProfile.getName());
	}

	public String m_6302_() {
		return gameProfile.getName();
	}

	public Inventory m_150109_() {
		return inventory;
	}

	public Inventory getInventory() {
		return m_150109_();
	}

	public Abilities m_150110_() {
		abilities.sync();
		return abilities;
	}

	public Abilities getAbilities() {
		return m_150110_();
	}

	/** A player who may fly takes no fall damage. */
	@Override
	public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
		return !m_150110_().f_35936_ && super.m_142535_(fallDistance, multiplier, source);
	}

	public FoodData m_36324_() {
		return foodData;
	}

	public ItemCooldowns m_36335_() {
		return cooldowns;
	}

	public net.minecraft.world.inventory.PlayerEnderChestContainer m_36327_() {
		return enderChestInventory;
	}

	public abstract boolean m_7500_();

	public boolean isCreative() {
		return m_7500_();
	}

	@Override
	public abstract boolean m_5833_();

	public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
	}

	public boolean m_7099_(Player other) {
		net.minecraft.world.scores.Team team = m_5647_();
		net.minecraft.world.scores.Team otherTeam = other.m_5647_();
		return team == null || !team.m_83536_(otherTeam) || team.m_6260_();
	}

	public net.minecraft.world.scores.Scoreboard m_36329_() {
		return m_9236_().m_6188_();
	}

	public double getEntityReach() {
		// Fixed here; Forge takes the reach from an entity-reach attribute, so modifiers of that
		// attribute change nothing in this stub.
		return m_7500_() ? 5.0 : 3.0;
	}

	/** Whether the entity's box lies within the player's reach (plus the padding) of its eyes. */
	public boolean canReachRaw(Entity entity, double padding) {
		double reach = getEntityReach() + padding;
		return entity.m_20191_().m_272282_(m_146892_()) < reach * reach;
	}

	/** The abilities changed: what was set through their readable names is taken. */
	public void m_6885_() {
		abilities.sync();
	}

	public void onUpdateAbilities() {
		m_6885_();
	}

	public void m_5661_(Component message, boolean actionBar) {
	}

	public void displayClientMessage(Component message, boolean actionBar) {
		m_5661_(message, actionBar);
	}

	public void m_36399_(float amount) {
		if (!abilities.f_35934_ && !m_9236_().m_5776_()) foodData.m_38703_(amount);
	}

	public float m_36333_() {
		return (float) (1.0 / m_21133_(Attributes.f_22283_) * 20.0);
	}

	public float m_36403_(float partialTick) {
		return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTick) / m_36333_()));
	}

	public void m_36334_() {
		this.attackStrengthTicker = 0;
	}

	/**
	 * A melee attack: Forge's attack event is posted (cancelling it stops the attack), then the target takes the
	 * player's attack damage, scaled by how charged the attack is, and the charge starts again.
	 */
	public void m_5706_(Entity target) {
		if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.AttackEntityEvent(this, target))) return;
		if (!target.m_6097_()) return;
		float charge = m_36403_(0.5F);
		float damage = (float) m_21133_(Attributes.f_22281_) * (0.2F + charge * charge * 0.8F);
		// A full swing while falling (not climbing, in water, blind, riding or sprinting) is critical; Forge's event decides.
		boolean critical = charge > 0.9F && f_19789_ > 0.0F && !m_20096_() && !m_6147_() && !m_20069_()
				&& !m_21023_(net.minecraft.world.effect.MobEffects.f_19610_) && !m_20159_() && target instanceof LivingEntity && !m_20142_();
		net.minecraftforge.event.entity.player.CriticalHitEvent hit = new net.minecraftforge.event.entity.player.CriticalHitEvent(this, target, critical ? 1.5F : 1.0F, critical);
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(hit);
		if (hit.getResult() == net.minecraftforge.eventbus.api.Event.Result.ALLOW || critical && hit.getResult() == net.minecraftforge.eventbus.api.Event.Result.DEFAULT) {
			damage *= hit.getDamageModifier();
		}
		// Unlike Minecraft, no enchantment bonus, knockback, sweep, fire or food exhaustion
		// follows, and the held item takes no wear.
		if (damage > 0.0F) target.m_6469_(m_269291_().m_269075_(this), damage);
		m_36334_();
	}

	public float m_36336_() {
		return (float) m_21133_(Attributes.f_22286_);
	}

	public boolean m_36330_() {
		// Always false here; Minecraft starts gliding when an airborne player wears a usable
		// elytra.
		return false;
	}

	public void m_36321_() {
		setFallFlying(false);
	}

	public boolean m_36187_(Level level, BlockPos pos, net.minecraft.world.level.GameType gameType) {
		if (!gameType.m_46407_()) return false;
		if (gameType == net.minecraft.world.level.GameType.SPECTATOR) return true;
		// Unlike Minecraft, the held item's adventure-mode permissions are not checked, so a
		// player who may not build is always restricted.
		return !abilities.f_35938_;
	}

	/** The player throws the stack: Forge's toss event may cancel it (the item is then gone). */
	@Nullable
	public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
		java.util.Collection<ItemEntity> before = captureDrops(new java.util.ArrayList<>());
		ItemEntity item = m_7197_(stack, false, includeThrowerName);
		captureDrops(before);
		if (item == null) return null;
		net.minecraftforge.event.entity.item.ItemTossEvent event = new net.minecraftforge.event.entity.item.ItemTossEvent(item, this);
		if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) return null;
		if (!m_9236_().m_5776_()) m_9236_().m_7967_(event.getEntity());
		return event.getEntity();
	}

	@Nullable
	public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
		return m_36176_(stack, includeThrowerName);
	}

	@Nullable
	public ItemEntity m_7197_(ItemStack stack, boolean randomly, boolean includeThrowerName) {
		if (stack.m_41619_()) return null;
		// Unlike Minecraft, the thrower is recorded even when includeThrowerName is false, and the
		// item gets no pickup delay or throw motion.
		ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
		item.m_32052_(m_20148_());
		if (captureDrops() != null) captureDrops().add(item);
		else if (!m_9236_().m_5776_()) m_9236_().m_7967_(item);
		return item;
	}

	public int m_36323_() {
		if (f_36078_ >= 30) return 112 + (f_36078_ - 30) * 9;
		return f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
	}

	public void m_36246_(net.minecraft.stats.Stat<?> stat) {
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		return switch (pose) {
			case SLEEPING -> EntityDimensions.m_20398_(0.2F, 0.2F);
			case FALL_FLYING, SWIMMING, SPIN_ATTACK -> EntityDimensions.m_20395_(0.6F, 0.6F);
			case CROUCHING -> EntityDimensions.m_20395_(0.6F, 1.5F);
			case DYING -> EntityDimensions.m_20398_(0.2F, 0.2F);
			default -> f_36088_;
		};
	}

	@Override
	public HumanoidArm m_5737_() {
		return HumanoidArm.RIGHT;
	}

	@Override
	public ItemStack m_6844_(EquipmentSlot slot) {
		return switch (slot) {
			case MAINHAND -> inventory.m_36056_();
			case OFFHAND -> inventory.f_35976_.get(0);
			default -> inventory.f_35975_.get(slot.m_20749_());
		};
	}

	@Override
	public void m_8061_(EquipmentSlot slot, ItemStack stack) {
		ItemStack s = stack == null ? ItemStack.f_41583_ : stack;
		switch (slot) {
			case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, s);
			case OFFHAND -> inventory.f_35976_.set(0, s);
			default -> inventory.f_35975_.set(slot.m_20749_(), s);
		}
	}

	/** On death the inventory falls, unless the level's rules keep it. */
	@Override
	protected void m_5907_() {
		// Unlike Minecraft, items with the curse of vanishing are dropped instead of destroyed.
		if (!m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46133_)) inventory.m_36071_();
	}

	@Override
	public boolean m_6673_(DamageSource source) {
		// Unlike Minecraft, the game rules that turn off drowning, fall, fire and freeze damage
		// are not consulted.
		return super.m_6673_(source) || abilities.f_35934_ && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_);
	}

	/**
	 * A player whose abilities say flying, riding nothing, does not fall: it moves as its motion stands, which then
	 * slows as in the air, the vertical part to 0.6 of what it was; its fall distance is reset.
	 */
	@Override
	public void m_7023_(net.minecraft.world.phys.Vec3 travel) {
		if (m_150110_().f_35935_ && !m_20159_()) {
			double y = m_20184_().f_82480_;
			// Unlike Minecraft, the travel input adds nothing while flying.
			m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
			m_20256_(new net.minecraft.world.phys.Vec3(m_20184_().f_82479_ * 0.91, y * 0.6, m_20184_().f_82481_ * 0.91));
			m_183634_();
		} else {
			super.m_7023_(travel);
		}
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// Unlike Minecraft, food is not ticked and an open menu is never checked for validity and
		// closed.
		containerMenu = f_36096_;
		attackStrengthTicker++;
		cooldowns.m_41518_();
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
		tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
		tag.m_128405_("XpLevel", f_36078_);
		tag.m_128350_("XpP", f_36080_);
		tag.m_128405_("XpTotal", f_36079_);
		foodData.m_38719_(tag);
		abilities.m_35945_(tag);
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		inventory.m_36035_(tag.m_128437_("Inventory", Tag.TAG_COMPOUND));
		inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
		f_36078_ = tag.m_128451_("XpLevel");
		f_36080_ = tag.m_128457_("XpP");
		f_36079_ = tag.m_128451_("XpTotal");
		foodData.m_38715_(tag);
		abilities.m_35950_(tag);
	}

	@Override
	public String toString() {
		return "Player['" + gameProfile.getName() + "'/" + m_19879_() + "]";
	}
}
