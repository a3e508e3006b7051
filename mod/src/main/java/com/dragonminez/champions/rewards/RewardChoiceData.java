/*
 * Holds one character's reward-choice progress as a state machine per definition: earn creates a
 * PENDING entry with a fresh receipt UUID, select moves it to SELECTED, markGranted moves it to
 * GRANTED, and deferUnverifiedGrant can move it back to SELECTED. A receipt that does not match
 * leaves an entry unchanged. Completed quest ids are kept in insertion order. Every change bumps
 * revision, and loading bumps it too. serializeNBT and deserializeNBT round-trip all of this, and
 * the loader drops invalid rows.
 */
package com.dragonminez.champions.rewards;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/** Per-character reward choice state and quest history, saved as NBT. */
public final class RewardChoiceData {
    public enum State { PENDING, SELECTED, GRANTED }
    public enum Selection { SELECTED, RETRY, ALREADY_GRANTED, CONFLICT, MISSING }

    public record Entry(String definitionId, String receipt, State state, String optionId) {}

    /**
     * A random UUID when the object is new. deserializeNBT replaces it with the saved token when
     * that token is valid.
     */
    private String characterToken = UUID.randomUUID().toString();
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Set<String> completedQuests = new LinkedHashSet<>();
    /**
     * Counts changes, bumped once per effective mutation and once per load.
     */
    private long revision;

    public String characterToken() { return characterToken; }
    public long revision() { return revision; }
    public Map<String, Entry> entries() { return Collections.unmodifiableMap(entries); }
    public Entry entry(String definitionId) { return entries.get(definitionId); }
    public Set<String> completedQuests() { return Collections.unmodifiableSet(completedQuests); }

    public void recordQuestCompletion(String questId) {
        // Blank and duplicate quest ids are ignored and leave revision unchanged.
        if (questId != null && !questId.isBlank() && completedQuests.add(questId)) revision++;
    }

    public boolean completedAll(Iterable<String> required) {
        // An empty list of required quests counts as all completed.
        for (String questId : required) {
            if (!completedQuests.contains(questId)) return false;
        }
        return true;
    }

    /** Returns false when the definition was already earned once. */
    public boolean earn(String definitionId) {
        requireId(definitionId);
        if (entries.containsKey(definitionId)) return false;
        // The receipt is a new random UUID, and the option stays empty while the entry is PENDING.
        entries.put(definitionId, new Entry(definitionId, UUID.randomUUID().toString(), State.PENDING, ""));
        revision++;
        return true;
    }

    public Selection select(String definitionId, String receipt, String optionId) {
        requireId(optionId);
        Entry entry = entries.get(definitionId);
        // A missing entry and a receipt that does not match both yield MISSING, so a stale receipt
        // cannot act on a newer entry.
        if (entry == null || !entry.receipt().equals(receipt)) return Selection.MISSING;
        if (entry.state() == State.GRANTED) {
            return entry.optionId().equals(optionId) ? Selection.ALREADY_GRANTED : Selection.CONFLICT;
        }
        if (entry.state() == State.SELECTED) {
            // The same option on a SELECTED entry is a RETRY, which allows a repeated request
            // after an interrupted grant. A different option is a CONFLICT.
            return entry.optionId().equals(optionId) ? Selection.RETRY : Selection.CONFLICT;
        }
        entries.put(definitionId, new Entry(definitionId, receipt, State.SELECTED, optionId));
        revision++;
        return Selection.SELECTED;
    }

    public boolean markGranted(String definitionId, String receipt, String optionId) {
        Entry entry = entries.get(definitionId);
        // Only a SELECTED entry whose receipt and option both match can become GRANTED.
        if (entry == null || !entry.receipt().equals(receipt) || !entry.optionId().equals(optionId) || entry.state() == State.PENDING) return false;
        if (entry.state() == State.GRANTED) return false;
        entries.put(definitionId, new Entry(definitionId, receipt, State.GRANTED, optionId));
        revision++;
        return true;
    }

    /** Moves a granted entry back to selected when the grant could not be verified. */
    void deferUnverifiedGrant(String definitionId, String receipt, String optionId) {
        Entry entry = entries.get(definitionId);
        if (entry != null && entry.state() == State.GRANTED && entry.receipt().equals(receipt)
                && entry.optionId().equals(optionId)) {
            // Restoring SELECTED keeps the receipt and option, so a later select with the same
            // option returns RETRY.
            entries.put(definitionId, new Entry(definitionId, receipt, State.SELECTED, optionId));
            revision++;
        }
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("format", 1);
        tag.m_128359_("characterToken", characterToken);
        ListTag list = new ListTag();
        for (Entry entry : entries.values()) {
            CompoundTag value = new CompoundTag();
            value.m_128359_("definition", entry.definitionId());
            value.m_128359_("receipt", entry.receipt());
            value.m_128359_("state", entry.state().name());
            value.m_128359_("option", entry.optionId());
            list.add(value);
        }
        tag.m_128365_("entries", list);
        ListTag served = new ListTag();
        completedQuests.forEach(questId -> served.add(StringTag.m_129297_(questId)));
        tag.m_128365_("completedQuests", served);
        return tag;
    }

    /** Invalid rows are skipped instead of failing the whole load. */
    public void deserializeNBT(CompoundTag tag) {
        // Revision is bumped even when the loaded data equals the current data. Replayed quest
        // completions bump it further.
        revision++;
        entries.clear();
        completedQuests.clear();
        String token = tag.m_128461_("characterToken");
        characterToken = validUuid(token) ? token : UUID.randomUUID().toString();
        // Type 10 reads only compound tags, and type 8 below reads only string tags.
        ListTag list = tag.m_128437_("entries", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag value = list.m_128728_(index);
            String definition = value.m_128461_("definition");
            String receipt = value.m_128461_("receipt");
            String option = value.m_128461_("option");
            State state;
            try { state = State.valueOf(value.m_128461_("state")); }
            catch (IllegalArgumentException invalid) { continue; }
            // A row is kept only if the definition is a valid id and the receipt is a canonical
            // UUID. A PENDING row must have an empty option, and any other state needs a valid
            // option id.
            if (validId(definition) && validUuid(receipt)
                    && (state == State.PENDING || validId(option))
                    && !(state == State.PENDING && !option.isEmpty())) {
                // When definitions repeat, the first valid row wins.
                entries.putIfAbsent(definition, new Entry(definition, receipt, state, option));
            }
        }
        ListTag served = tag.m_128437_("completedQuests", 8);
        for (int index = 0; index < served.size(); index++) recordQuestCompletion(served.m_128778_(index));
    }

    private static boolean validUuid(String value) {
        // The string must survive a round trip unchanged, so non-canonical forms such as uppercase
        // hex are rejected.
        try { return UUID.fromString(value).toString().equals(value); }
        catch (IllegalArgumentException invalid) { return false; }
    }

    public static boolean validId(String id) {
        // The id must be lowercase namespace:path, such as "dragonminez:forms/ssj". "Foo:bar", or
        // an id with no colon, fails.
        return id != null && id.length() <= 128 && id.matches("[a-z0-9_.-]+:[a-z0-9/._-]+");
    }

    public static void requireId(String id) {
        if (!validId(id)) throw new IllegalArgumentException("Invalid reward choice id: " + id);
    }
}
