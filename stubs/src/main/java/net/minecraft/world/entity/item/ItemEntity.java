// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.item;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Item lying in the world: a stack with age and pickup-delay counters saved to tags.
 */
public class ItemEntity extends Entity {
	private ItemStack item = ItemStack.f_41583_;
	private int age;
	private int pickupDelay;
	@Nullable
	private UUID thrower;
	@Nullable
	private UUID target;
	public final float f_31983_;

	public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
		super(type, level);
		this.f_31983_ = f_19796_.m_188501_() * (float) Math.PI * 2.0F;
	}

	public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
		this(EntityType.f_20461_, level);
		m_6034_(x, y, z);
		m_32045_(stack);
	}

	public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
		this(level, x, y, z, stack);
		m_20334_(dx, dy, dz);
	}

	public ItemStack m_32055_() {
		return item;
	}

	public ItemStack getItem() {
		return m_32055_();
	}

	public void m_32045_(ItemStack stack) {
		this.item = stack;
	}

	public void setItem(ItemStack stack) {
		m_32045_(stack);
	}

	public void m_32052_(@Nullable UUID thrower) {
		this.thrower = thrower;
	}

	public void m_266426_(@Nullable UUID target) {
		this.target = target;
	}

	public void m_32061_() {
		this.pickupDelay = 0;
	}

	public void m_32060_() {
		this.pickupDelay = 10;
	}

	public void m_32062_() {
		this.pickupDelay = 32767;
	}

	public void m_149678_() {
		this.age = -6000;
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (pickupDelay > 0 && pickupDelay != 32767) --pickupDelay;
		if (age != -32768) ++age;
		// Unlike Minecraft, the tick moves nothing and merges no nearby items.
		if (item.m_41619_() || age >= 6000 && m_9236_() != null && !m_9236_().m_5776_()) m_146870_();
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		// Unlike Minecraft, Health and the target UUID are not saved.
		tag.m_128376_("Age", (short) age);
		tag.m_128376_("PickupDelay", (short) pickupDelay);
		if (thrower != null) tag.m_128362_("Thrower", thrower);
		if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		this.age = tag.m_128448_("Age");
		if (tag.m_128441_("PickupDelay")) this.pickupDelay = tag.m_128448_("PickupDelay");
		if (tag.m_128403_("Thrower")) this.thrower = tag.m_128342_("Thrower");
		m_32045_(ItemStack.m_41712_(tag.m_128469_("Item")));
		if (item.m_41619_()) m_146870_();
	}
}
