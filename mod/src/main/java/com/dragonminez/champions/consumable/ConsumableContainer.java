/*
 * Holds one player's eight consumable slots as parallel item-id and count arrays, plus the
 * selected slot, the auto refill flag and optional slot and stack overrides. read and write keep
 * this data in a compound under the player's persistent data. load and save convert it to and from
 * NBT, and load bounds the counts and the selection. Edits can be made on the copies from
 * itemsCopy and countsCopy and then committed with accept, which normalizes the arrays through
 * ConsumableMath.
 */
package com.dragonminez.champions.consumable;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;

public final class ConsumableContainer {

    public static final String TAG = "ChampionsConsumables";
    static final int VERSION = 1;
    private static final int MAX_ID = 128;
    private static final int MAX_COUNT = 100_000;

    /**
     * The constructor fills every slot with an empty id, so no entry is null.
     */
    public final String[] items = new String[8];

    public final int[] counts = new int[8];

    public int selected;

    public boolean autoRefill;

    public Integer slotsOverride;

    public Integer stackOverride;

    /**
     * Set once the data has come from NBT or been written. A container that read creates when
     * nothing is saved stays false.
     */
    public boolean stored;

    ConsumableContainer() {
        Arrays.fill(items, "");
    }

    /**
     * With no saved compound under TAG, a fresh container takes autoRefill from the current config
     * default and stays unstored. Nothing is written here.
     */
    public static ConsumableContainer read(Player player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        // 10 = compound tag type
        if (!persisted.m_128425_(TAG, 10)) {
            ConsumableContainer fresh = new ConsumableContainer();
            fresh.autoRefill = ConsumableConfig.get().autoRefillDefault;
            return fresh;
        }
        return load(persisted.m_128469_(TAG));
    }

    /**
     * The PlayerPersisted compound is put back on the root after this container's tag is added, so
     * the root holds it whether or not it was there before.
     */
    public void write(Player player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        persisted.m_128365_(TAG, save());
        root.m_128365_("PlayerPersisted", persisted);
        stored = true;
    }

    public static ConsumableContainer load(CompoundTag tag) {
        ConsumableContainer container = new ConsumableContainer();
        container.stored = true;
        // List position is the slot index, which is why save writes an entry for an empty slot.
        // Entries with an empty or over-long id, or a count of zero or less, stay empty. Counts
        // above MAX_COUNT are cut to 100000.
        ListTag list = tag.m_128437_("Slots", 10);
        for (int i = 0; i < list.size() && i < container.items.length; i++) {
            CompoundTag entry = list.m_128728_(i);
            String id = entry.m_128461_("id").trim();
            int count = entry.m_128451_("n");
            if (id.isEmpty() || id.length() > MAX_ID || count <= 0) continue;
            container.items[i] = id;
            container.counts[i] = Math.min(count, MAX_COUNT);
        }
        // The selection is clamped to 0..7, so a saved value of 12 loads as 7.
        container.selected = Math.max(0, Math.min(container.items.length - 1, tag.m_128445_("Sel")));
        container.autoRefill = tag.m_128471_("Auto");
        // 99 = any numeric tag type
        container.slotsOverride = tag.m_128425_("SlotsOv", 99)
                ? Integer.valueOf(tag.m_128451_("SlotsOv")) : null;
        container.stackOverride = tag.m_128425_("StackOv", 99)
                ? Integer.valueOf(tag.m_128451_("StackOv")) : null;
        return container;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("v", VERSION);
        ListTag list = new ListTag();
        for (int i = 0; i < items.length; i++) {
            CompoundTag entry = new CompoundTag();
            // Empty slots still add a blank entry, so later slots keep their positions in the
            // list.
            if (!ConsumableMath.isEmpty(items[i], counts[i])) {
                entry.m_128359_("id", items[i]);
                entry.m_128405_("n", counts[i]);
            }
            list.add(entry);
        }
        tag.m_128365_("Slots", list);
        tag.m_128344_("Sel", (byte) Math.max(0, Math.min(items.length - 1, selected)));
        tag.m_128379_("Auto", autoRefill);
        if (slotsOverride != null) tag.m_128405_("SlotsOv", slotsOverride);
        if (stackOverride != null) tag.m_128405_("StackOv", stackOverride);
        return tag;
    }

    String[] itemsCopy() {
        return items.clone();
    }

    int[] countsCopy() {
        return counts.clone();
    }

    /**
     * The staged arrays must hold at least eight entries, or arraycopy throws. Normalization runs
     * on the committed arrays.
     */
    void accept(String[] stagedItems, int[] stagedCounts) {
        System.arraycopy(stagedItems, 0, items, 0, items.length);
        System.arraycopy(stagedCounts, 0, counts, 0, counts.length);
        ConsumableMath.normalize(items, counts);
    }

    boolean anyFilled() {
        for (int i = 0; i < items.length; i++) {
            if (!ConsumableMath.isEmpty(items[i], counts[i])) return true;
        }
        return false;
    }
}
