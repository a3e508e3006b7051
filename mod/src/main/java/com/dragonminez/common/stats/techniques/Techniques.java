/*
 * Keeps one character's techniques: the learned ones in a map keyed by id, eight equip slots that
 * hold ids into that map, and the state of the technique being charged. The equip methods accept
 * only learned ids or an empty string, and removeTechnique and clearAllTechniques clear the slots
 * and the charge so they stop naming a forgotten id. save writes each learned technique with a
 * Type marker, so that load can rebuild a KiAttackData, StrikeAttackData or plain TechniqueData
 * before calling its own load.
 */
package com.dragonminez.common.stats.techniques;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * The techniques a character has learned (by id), the eight slots they are equipped in, and the
 * charge of the technique being cast.
 */
public class Techniques {
    public static final int SLOT_COUNT = 8;

    /**
     * Insertion order is learn order; save writes the entries in that order and load restores it.
     */
    private final Map<String, TechniqueData> unlocked = new LinkedHashMap<>();
    /**
     * Each slot holds a string, never null: the constructor fills the array with empty strings and
     * the equip methods turn null into one, which hasPersonalEquippedMatching relies on when it
     * calls isEmpty.
     */
    private final String[] equipped = new String[SLOT_COUNT];
    private boolean techniqueCharging;
    private boolean chargeActive;
    private boolean chargeHolding;
    private String chargingTechniqueId = "";
    private float techniqueChargePercent;

    public Techniques() {
        Arrays.fill(equipped, "");
    }

    /** The learned techniques by id (live map). */
    public Map<String, TechniqueData> getUnlockedTechniques() {
        return unlocked;
    }

    public boolean hasPersonalTechnique(String id) {
        return id != null && unlocked.containsKey(id);
    }

    public Set<String> personalTechniqueIds() {
        return new LinkedHashSet<>(unlocked.keySet());
    }

    public void unlockTechnique(TechniqueData technique) {
        if (technique == null || technique.getId().isEmpty()) return;
        // Learning an id that is already known replaces the stored object, and slots holding the
        // id then refer to the new one. An empty id is refused because the empty string marks an
        // empty slot.
        unlocked.put(technique.getId(), technique);
    }

    /** Forgets a technique and takes it out of every slot. */
    public void removeTechnique(String id) {
        if (id == null) return;
        unlocked.remove(id);
        for (int i = 0; i < equipped.length; i++) if (id.equals(equipped[i])) equipped[i] = "";
        // Any charge of the forgotten technique is dropped along with it.
        if (id.equals(chargingTechniqueId)) clearTechniqueCharge();
    }

    public void clearAllTechniques() {
        unlocked.clear();
        Arrays.fill(equipped, "");
        clearTechniqueCharge();
    }

    /** The equipped technique ids by slot; an empty string is an empty slot. */
    public String[] getEquippedSlots() {
        // The array itself is returned, so writes through it skip the learned-id check that the
        // equip methods make.
        return equipped;
    }

    public boolean isPersonallyEquipped(String id) {
        // An id that sits in a slot but is no longer learned counts as not equipped.
        if (id == null || id.isEmpty() || !unlocked.containsKey(id)) return false;
        for (String slot : equipped) if (id.equals(slot)) return true;
        return false;
    }

    public boolean hasPersonalEquippedMatching(Predicate<TechniqueData> filter) {
        for (String slot : equipped) {
            TechniqueData technique = slot.isEmpty() ? null : unlocked.get(slot);
            if (technique != null && filter.test(technique)) return true;
        }
        return false;
    }

    /** Puts a learned technique in a slot; an empty id clears the slot. Returns whether it changed. */
    public boolean equipTechnique(int slot, String id) {
        if (slot < 0 || slot >= SLOT_COUNT) return false;
        String value = id == null ? "" : id;
        // Other slots are not checked here, so the same id can end up in two slots;
        // equipOrSwapTechnique avoids that.
        if (!value.isEmpty() && !unlocked.containsKey(value)) return false;
        equipped[slot] = value;
        return true;
    }

    /**
     * Equips a technique in a slot; if it already sits in another slot, the two slots swap.
     * An empty id clears the slot.
     */
    public boolean equipOrSwapTechnique(int slot, String id) {
        if (slot < 0 || slot >= SLOT_COUNT) return false;
        String value = id == null ? "" : id;
        if (!value.isEmpty()) {
            if (!unlocked.containsKey(value)) return false;
            for (int i = 0; i < equipped.length; i++) {
                if (i != slot && value.equals(equipped[i])) {
                    // With slots a, b, the call equipOrSwapTechnique(0, "b") gives slot 1 the
                    // value a and slot 0 the value b. Had slot 0 been empty, slot 1 would end up
                    // empty. Only the first other slot holding the id is swapped.
                    equipped[i] = equipped[slot];
                    break;
                }
            }
        }
        equipped[slot] = value;
        return true;
    }

    // Charge of the technique being cast

    public boolean isTechniqueCharging() { return techniqueCharging; }
    public void setTechniqueCharging(boolean value) { techniqueCharging = value; }
    public boolean isTechniqueChargeActive() { return chargeActive; }
    public void setTechniqueChargeActive(boolean value) { chargeActive = value; }
    public boolean isChargeHolding() { return chargeHolding; }
    public void setChargeHolding(boolean value) { chargeHolding = value; }
    public String getChargingTechniqueId() { return chargingTechniqueId; }
    /** Charge of the current technique, 0 to 100. */
    public float getTechniqueChargePercent() { return techniqueChargePercent; }

    public void startTechniqueCharge(String id) {
        chargingTechniqueId = id == null ? "" : id;
        // A null or empty id leaves charging and active false, but still resets the percent.
        techniqueCharging = !chargingTechniqueId.isEmpty();
        chargeActive = techniqueCharging;
        techniqueChargePercent = 0.0F;
    }

    public void setTechniqueChargePercent(float percent) {
        // Non-finite input becomes 0 and other values are clamped, so 130 gives 100 and -5 gives
        // 0.
        techniqueChargePercent = Float.isFinite(percent) ? Math.max(0.0F, Math.min(100.0F, percent)) : 0.0F;
    }

    public void clearTechniqueCharge() {
        techniqueCharging = false;
        chargeActive = false;
        chargeHolding = false;
        chargingTechniqueId = "";
        techniqueChargePercent = 0.0F;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (TechniqueData technique : unlocked.values()) {
            CompoundTag entry = technique.save();
            // Any other subclass is saved as "base" and comes back as a plain TechniqueData.
            entry.m_128359_("Type", technique instanceof KiAttackData ? "ki" : technique instanceof StrikeAttackData ? "strike" : "base");
            list.add(entry);
        }
        tag.m_128365_("Unlocked", list);
        CompoundTag slots = new CompoundTag();
        for (int i = 0; i < equipped.length; i++) slots.m_128359_("Slot" + i, equipped[i]);
        tag.m_128365_("Equipped", slots);
        tag.m_128379_("TechniqueCharging", techniqueCharging);
        tag.m_128379_("ChargeActive", chargeActive);
        tag.m_128379_("ChargeHolding", chargeHolding);
        tag.m_128359_("ChargingTechniqueId", chargingTechniqueId);
        tag.m_128350_("TechniqueChargePercent", techniqueChargePercent);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag == null) return;
        unlocked.clear();
        // Type 10 is the compound tag, so only compound entries are read.
        ListTag list = tag.m_128437_("Unlocked", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            TechniqueData technique = switch (entry.m_128461_("Type")) {
                case "ki" -> new KiAttackData();
                case "strike" -> new StrikeAttackData();
                default -> new TechniqueData();
            };
            technique.load(entry);
            // Entries with an empty id are dropped, as unlockTechnique would drop them.
            if (!technique.getId().isEmpty()) unlocked.put(technique.getId(), technique);
        }
        CompoundTag slots = tag.m_128469_("Equipped");
        // Slot ids are taken as saved and are not checked against the learned map.
        for (int i = 0; i < equipped.length; i++) equipped[i] = slots.m_128461_("Slot" + i);
        techniqueCharging = tag.m_128471_("TechniqueCharging");
        chargeActive = tag.m_128471_("ChargeActive");
        chargeHolding = tag.m_128471_("ChargeHolding");
        chargingTechniqueId = tag.m_128461_("ChargingTechniqueId");
        // Only the percent is clamped; the three flags and the id are restored exactly as saved.
        setTechniqueChargePercent(tag.m_128457_("TechniqueChargePercent"));
    }
}
