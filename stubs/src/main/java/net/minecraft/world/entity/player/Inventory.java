// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Player inventory of 36 main, 4 armour and 1 offhand slots, reached as one slot range and saved
 * under slot keys starting at 0, 100 and 150.
 */
public class Inventory implements Container {
	public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
	public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
	public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
	private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
	public int f_35977_;
	public final Player f_35978_;
	private int timesChanged;

	public Inventory(Player player) {
		this.f_35978_ = player;
	}

	public static boolean m_36045_(int slot) {
		return slot >= 0 && slot < 9;
	}

	public ItemStack m_36056_() {
		return m_36045_(f_35977_) ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
	}

	public int m_36062_() {
		for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
		return -1;
	}

	public int m_36030_(ItemStack stack) {
		for (int i = 0; i < f_35974_.size(); i++) {
			ItemStack s = f_35974_.get(i);
			if (!s.m_41619_() && ItemStack.m_150942_(stack, s)) return i;
		}
		return -1;
	}

	public boolean m_36063_(ItemStack stack) {
		for (List<ItemStack> part : compartments) {
			for (ItemStack s : part) if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) return true;
		}
		return false;
	}

	public boolean contains(ItemStack stack) {
		return m_36063_(stack);
	}

	/** Puts the stack into matching stacks, then free slots; true if anything went in. */
	public boolean m_36054_(ItemStack stack) {
		return m_36040_(-1, stack);
	}

	public boolean add(ItemStack stack) {
		return m_36054_(stack);
	}

	/**
	 * Unlike Minecraft, a given slot is used only when it is empty, and merging tries only the
	 * main slots in index order, not the selected or offhand slot first. A creative player's
	 * leftover is also kept rather than discarded.
	 */
	public boolean m_36040_(int slot, ItemStack stack) {
		if (stack.m_41619_()) return false;
		int before = stack.m_41613_();
		if (slot >= 0 && slot < f_35974_.size() && f_35974_.get(slot).m_41619_()) {
			f_35974_.set(slot, stack.m_41777_());
			stack.m_41764_(0);
			m_6596_();
			return true;
		}
		for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
			ItemStack s = f_35974_.get(i);
			if (!s.m_41619_() && ItemStack.m_150942_(s, stack) && s.m_41613_() < s.m_41741_()) {
				int move = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_());
				s.m_41769_(move);
				stack.m_41774_(move);
			}
		}
		for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
			if (f_35974_.get(i).m_41619_()) {
				int move = Math.min(stack.m_41613_(), stack.m_41741_());
				f_35974_.set(i, stack.m_255036_(move));
				stack.m_41774_(move);
			}
		}
		if (stack.m_41613_() != before) m_6596_();
		return stack.m_41613_() < before;
	}

	public void m_150079_(ItemStack stack) {
		m_36054_(stack);
		if (!stack.m_41619_() && f_35978_ != null) f_35978_.m_36176_(stack, false);
	}

	@Override
	public int m_6643_() {
		return f_35974_.size() + f_35975_.size() + f_35976_.size();
	}

	private NonNullList<ItemStack> partOf(int[] slot) {
		for (NonNullList<ItemStack> part : compartments) {
			if (slot[0] < part.size()) return part;
			slot[0] -= part.size();
		}
		return null;
	}

	@Override
	public ItemStack m_8020_(int slot) {
		int[] s = {slot};
		NonNullList<ItemStack> part = slot < 0 ? null : partOf(s);
		return part == null ? ItemStack.f_41583_ : part.get(s[0]);
	}

	@Override
	public ItemStack m_7407_(int slot, int amount) {
		ItemStack s = m_8020_(slot);
		if (s.m_41619_() || amount <= 0) return ItemStack.f_41583_;
		ItemStack out = s.m_41620_(amount);
		m_6596_();
		return out;
	}

	@Override
	public ItemStack m_8016_(int slot) {
		int[] s = {slot};
		NonNullList<ItemStack> part = slot < 0 ? null : partOf(s);
		if (part == null) return ItemStack.f_41583_;
		ItemStack old = part.get(s[0]);
		part.set(s[0], ItemStack.f_41583_);
		return old;
	}

	@Override
	public void m_6836_(int slot, ItemStack stack) {
		int[] s = {slot};
		NonNullList<ItemStack> part = slot < 0 ? null : partOf(s);
		if (part != null) {
			part.set(s[0], stack == null ? ItemStack.f_41583_ : stack);
			m_6596_();
		}
	}

	@Override
	public void m_6596_() {
		timesChanged++;
	}

	@Override
	public void m_6211_() {
		for (List<ItemStack> part : compartments) part.clear();
		m_6596_();
	}

	public void m_36071_() {
		for (List<ItemStack> part : compartments) {
			for (int i = 0; i < part.size(); i++) {
				ItemStack s = part.get(i);
				if (!s.m_41619_()) {
					if (f_35978_ != null) f_35978_.m_7197_(s, true, false);
					part.set(i, ItemStack.f_41583_);
				}
			}
		}
	}

	public void dropAll() {
		m_36071_();
	}

	public ListTag m_36026_(ListTag out) {
		for (int i = 0; i < f_35974_.size(); i++) write(out, i, f_35974_.get(i));
		for (int i = 0; i < f_35975_.size(); i++) write(out, i + 100, f_35975_.get(i));
		for (int i = 0; i < f_35976_.size(); i++) write(out, i + 150, f_35976_.get(i));
		return out;
	}

	private static void write(ListTag out, int slot, ItemStack stack) {
		if (stack.m_41619_()) return;
		CompoundTag t = new CompoundTag();
		t.m_128344_("Slot", (byte) slot);
		stack.m_41739_(t);
		out.add(t);
	}

	public void m_36035_(ListTag in) {
		f_35974_.clear();
		f_35975_.clear();
		f_35976_.clear();
		for (int i = 0; i < in.size(); i++) {
			CompoundTag t = in.m_128728_(i);
			int slot = t.m_128445_("Slot") & 255;
			ItemStack stack = ItemStack.m_41712_(t);
			if (stack.m_41619_()) continue;
			if (slot < f_35974_.size()) f_35974_.set(slot, stack);
			else if (slot >= 100 && slot < f_35975_.size() + 100) f_35975_.set(slot - 100, stack);
			else if (slot >= 150 && slot < f_35976_.size() + 150) f_35976_.set(slot - 150, stack);
		}
	}

}
