// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.item;

import java.util.Objects;

import javax.annotation.Nullable;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.ItemLike;

public final class ItemStack extends net.minecraftforge.common.capabilities.CapabilityProvider<ItemStack> {
	public static final ItemStack f_41583_ = new ItemStack((Item) null);
	public static final ItemStack EMPTY = f_41583_;

	@Nullable
	private final Item item;
	private int count;
	private int popTime;
	@Nullable
	private CompoundTag tag;

	public ItemStack(ItemLike item) {
		this(item, 1);
	}

	public ItemStack(ItemLike item, int count) {
		this(item, count, null);
	}

	/**
	 * Here the third argument is stored as the stack's tag; Forge's constructor takes it as
	 * capability data.
	 */
	public ItemStack(ItemLike item, int count, @Nullable CompoundTag tag) {
		super(ItemStack.class);
		this.item = item == null ? null : item.m_5456_();
		this.count = count;
		this.tag = tag;
	}

	private ItemStack(CompoundTag saved) {
		super(ItemStack.class);
		this.item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.tryParse(saved.m_128461_("id")));
		this.count = saved.m_128445_("Count");
		if (saved.m_128425_("tag", Tag.TAG_COMPOUND)) this.tag = saved.m_128469_("tag").m_6426_();
	}

	public static ItemStack m_41712_(CompoundTag saved) {
		try {
			return new ItemStack(saved);
		} catch (RuntimeException e) {
			return f_41583_;
		}
	}

	public static ItemStack of(CompoundTag saved) {
		return m_41712_(saved);
	}

	public boolean m_41619_() {
		return item == null || item == Items.f_41852_ || count <= 0;
	}

	public boolean isEmpty() {
		return m_41619_();
	}

	public Item m_41720_() {
		return m_41619_() ? Items.f_41852_ : item;
	}

	public Item getItem() {
		return m_41720_();
	}

	public boolean m_150930_(Item other) {
		return m_41720_() == other;
	}

	public boolean is(Item other) {
		return m_150930_(other);
	}

	public boolean m_204117_(TagKey<Item> tag) {
		return BuiltInRegistries.f_257033_.m_263177_(m_41720_()).m_203656_(tag);
	}

	public boolean is(TagKey<Item> tag) {
		return m_204117_(tag);
	}

	public int m_41613_() {
		return m_41619_() ? 0 : count;
	}

	public void m_41764_(int count) {
		this.count = count;
	}

	public void m_41769_(int n) {
		m_41764_(count + n);
	}

	public void m_41774_(int n) {
		m_41769_(-n);
	}

	public void shrink(int n) {
		m_41774_(n);
	}

	public ItemStack m_41620_(int n) {
		int taken = Math.min(n, count);
		ItemStack out = m_255036_(taken);
		m_41774_(taken);
		return out;
	}

	public int m_41741_() {
		return m_41720_().m_41459_();
	}

	public boolean m_41763_() {
		return !m_41619_() && m_41720_().m_41465_() && (tag == null || !tag.m_128471_("Unbreakable"));
	}

	public boolean m_41768_() {
		return m_41763_() && m_41773_() > 0;
	}

	/** Whether the durability bar shows: when the stack is damaged. */
	public boolean m_150947_() {
		return m_41768_();
	}

	/** The durability bar's length, 0 to 13 pixels. */
	public int m_150948_() {
		int max = m_41776_();
		return max <= 0 ? 13 : Math.round(13.0F - m_41773_() * 13.0F / max);
	}

	/** The durability bar's colour: green when whole, to red when worn out. */
	public int m_150949_() {
		int max = m_41776_();
		float left = max <= 0 ? 1.0F : Math.max(0.0F, (max - (float) m_41773_()) / max);
		return net.minecraft.util.Mth.m_14169_(left / 3.0F, 1.0F, 1.0F);
	}

	public int m_41773_() {
		return tag == null ? 0 : tag.m_128451_("Damage");
	}

	public int m_41776_() {
		return m_41720_().m_41462_();
	}

	public boolean m_41614_() {
		return m_41720_().m_41472_();
	}

	public boolean m_41735_(net.minecraft.world.level.block.state.BlockState state) {
		return m_41720_().m_8096_(state);
	}

	public UseAnim m_41780_() {
		return m_41720_().m_6164_(this);
	}

	public int m_41779_() {
		return m_41720_().m_8105_(this);
	}

	public ItemStack m_41777_() {
		if (m_41619_()) return f_41583_;
		ItemStack copy = new ItemStack(item, count);
		copy.popTime = popTime;
		if (tag != null) copy.tag = tag.m_6426_();
		return copy;
	}

	public ItemStack copy() {
		return m_41777_();
	}

	public ItemStack m_255036_(int count) {
		if (m_41619_()) return f_41583_;
		ItemStack copy = m_41777_();
		copy.m_41764_(count);
		return copy;
	}

	public boolean m_41782_() {
		return !m_41619_() && tag != null && !tag.m_128456_();
	}

	public boolean hasTag() {
		return m_41782_();
	}

	@Nullable
	public CompoundTag m_41783_() {
		return tag;
	}

	public CompoundTag m_41784_() {
		if (tag == null) tag = new CompoundTag();
		return tag;
	}

	public CompoundTag m_41698_(String key) {
		CompoundTag t = m_41784_();
		if (!t.m_128425_(key, Tag.TAG_COMPOUND)) t.m_128365_(key, new CompoundTag());
		return t.m_128469_(key);
	}

	@Nullable
	public CompoundTag m_41737_(String key) {
		return tag != null && tag.m_128425_(key, Tag.TAG_COMPOUND) ? tag.m_128469_(key) : null;
	}

	public void m_41749_(String key) {
		if (tag != null) {
			tag.m_128473_(key);
			if (tag.m_128456_()) tag = null;
		}
	}

	public void m_41751_(@Nullable CompoundTag tag) {
		// Only stores the tag; the game also rewrites the damage of damageable items.
		this.tag = tag;
	}

	public Component m_41786_() {
		CompoundTag display = m_41737_("display");
		// The name is read as plain text here; the game parses it as a JSON text component.
		if (display != null && display.m_128425_("Name", Tag.TAG_STRING)) return Component.m_237113_(display.m_128461_("Name"));
		return m_41720_().m_7626_(this);
	}

	public Component getHoverName() {
		return m_41786_();
	}

	public ItemStack m_41714_(@Nullable Component name) {
		CompoundTag display = m_41698_("display");
		// Saves the name's plain string, dropping its style; the game saves it as JSON.
		if (name != null) display.m_128359_("Name", name.getString());
		else display.m_128473_("Name");
		return this;
	}

	public String m_41778_() {
		return m_41720_().m_5671_(this);
	}

	/** The level of the enchantment saved on this stack, or 0. */
	public int getEnchantmentLevel(net.minecraft.world.item.enchantment.Enchantment enchantment) {
		if (tag == null || !tag.m_128425_("Enchantments", Tag.TAG_LIST)) return 0;
		ResourceLocation id = BuiltInRegistries.f_256876_.m_7981_(enchantment);
		if (id == null) return 0;
		net.minecraft.nbt.ListTag list = tag.m_128437_("Enchantments", Tag.TAG_COMPOUND);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag e = list.m_128728_(i);
			// Returns the saved level unclamped; the game clamps it to 0..255.
			if (id.equals(ResourceLocation.tryParse(e.m_128461_("id")))) return e.m_128451_("lvl");
		}
		return 0;
	}

	public boolean m_41793_() {
		return tag != null && tag.m_128425_("Enchantments", Tag.TAG_LIST) && !tag.m_128437_("Enchantments", Tag.TAG_COMPOUND).isEmpty();
	}

	/**
	 * The attribute modifiers the stack gives in that slot: those saved in its tag when it has any, else its item's
	 * own.
	 */
	public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
		// Forge's ItemAttributeModifierEvent is not posted here, so listeners cannot change the
		// result.
		if (tag == null || !tag.m_128425_("AttributeModifiers", Tag.TAG_LIST)) return m_41720_() == null ? HashMultimap.create() : m_41720_().m_7167_(slot);
		Multimap<Attribute, AttributeModifier> out = HashMultimap.create();
		net.minecraft.nbt.ListTag list = tag.m_128437_("AttributeModifiers", Tag.TAG_COMPOUND);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag entry = list.m_128728_(i);
			if (entry.m_128441_("Slot") && !entry.m_128461_("Slot").equals(slot.m_20751_())) continue;
			Attribute attribute = BuiltInRegistries.f_256951_.m_7745_(ResourceLocation.m_135820_(entry.m_128461_("AttributeName")));
			AttributeModifier modifier = AttributeModifier.m_22212_(entry);
			if (attribute != null && modifier != null) out.put(attribute, modifier);
		}
		return out;
	}

	/** Saves a modifier of the attribute, for that slot, in the stack's tag. */
	public void m_41643_(Attribute attribute, AttributeModifier modifier, @Nullable EquipmentSlot slot) {
		CompoundTag root = m_41784_();
		if (!root.m_128425_("AttributeModifiers", Tag.TAG_LIST)) root.m_128365_("AttributeModifiers", new net.minecraft.nbt.ListTag());
		CompoundTag entry = modifier.m_22219_();
		ResourceLocation key = BuiltInRegistries.f_256951_.m_7981_(attribute);
		entry.m_128359_("AttributeName", key == null ? attribute.m_22087_() : key.toString());
		if (slot != null) entry.m_128359_("Slot", slot.m_20751_());
		root.m_128437_("AttributeModifiers", Tag.TAG_COMPOUND).add(entry);
	}

	public int m_41612_() {
		return popTime;
	}

	public CompoundTag m_41739_(CompoundTag out) {
		ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
		out.m_128359_("id", key == null ? "minecraft:air" : key.toString());
		out.m_128344_("Count", (byte) count);
		// No ForgeCaps entry is written, and the loading constructor reads none, unlike Forge.
		if (tag != null) out.m_128365_("tag", tag.m_6426_());
		return out;
	}

	public CompoundTag save(CompoundTag out) {
		return m_41739_(out);
	}

	public static boolean m_41728_(ItemStack a, ItemStack b) {
		if (a.m_41619_() && b.m_41619_()) return true;
		return !a.m_41619_() && !b.m_41619_() && a.m_41613_() == b.m_41613_() && m_150942_(a, b);
	}

	public static boolean m_150942_(ItemStack a, ItemStack b) {
		if (!a.m_150930_(b.m_41720_())) return false;
		if (a.m_41619_() && b.m_41619_()) return true;
		return Objects.equals(a.tag, b.tag);
	}

	@Override
	public String toString() {
		return m_41613_() + " " + m_41720_();
	}
}
