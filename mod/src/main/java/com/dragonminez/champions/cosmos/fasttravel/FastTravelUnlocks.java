/*
 * Stores each player's unlocked fast-travel body ids in a compound under TAG inside the player's
 * persisted data. That compound holds a string list "u" and a seeded flag "s". The cooldown end
 * time sits beside TAG, directly in the persisted compound. paraSlot and doSlot move only the TAG
 * compound, so swapping slots replaces the unlocks and the seeded flag but leaves the cooldown as
 * it is. persisted and tag create missing compounds, so every accessor works on a fresh player.
 */
package com.dragonminez.champions.cosmos.fasttravel;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.player.Player;

/** Permissões de fast-travel memorizadas no PlayerPersisted e copiadas pelo slot ativo. */
public final class FastTravelUnlocks {
    static final String TAG = "ChampionsFastTravel";
    static final String COOLDOWN = "ChampionsFastTravelCooldownUntil";
    static final String IDS = "u", SEEDED = "s";

    private FastTravelUnlocks() {}

    /** Lê os IDs liberados, ignorando entradas em branco; sem lista, devolve conjunto vazio. */
    public static Set<String> read(CompoundTag st) {
        // 9 is the NBT list type and 8 the string type. If "u" is missing or not a list, the
        // result is empty, and insertion order is kept.
        if (st == null || !st.m_128425_(IDS, 9)) return Collections.emptySet();
        ListTag l = st.m_128437_(IDS, 8); Set<String> out = new LinkedHashSet<>();
        for (int c = 0; c < l.size(); c++) { String id = l.m_128778_(c); if (!id.isBlank()) out.add(id); }
        return out;
    }

    /**
     * Trims the id and refuses duplicates without reordering. Past max (at least 1) it drops the
     * oldest: with max 2 and [a,b], adding c leaves [b,c].
     */
    public static boolean add(CompoundTag st, String body, int max) {
        if (st == null || body == null || body.isBlank()) return false;
        Set<String> ids = new LinkedHashSet<>(read(st)); if (!ids.add(body.trim())) return false;
        while (ids.size() > Math.max(1, max)) ids.remove(ids.iterator().next());
        write(st, ids); return true;
    }

    /**
     * Returns false without writing when the trimmed id is not stored.
     */
    public static boolean remove(CompoundTag st, String body) {
        if (st == null || body == null) return false;
        Set<String> ids = new LinkedHashSet<>(read(st)); if (!ids.remove(body.trim())) return false;
        write(st, ids); return true;
    }

    /**
     * Rewrites the whole "u" list from the set.
     */
    private static void write(CompoundTag st, Set<String> ids) {
        ListTag l = new ListTag(); for (String id : ids) l.add(StringTag.m_129297_(id)); st.m_128365_(IDS, l);
    }

    public static boolean seeded(CompoundTag st) { return st != null && st.m_128471_(SEEDED); }
    public static void markSeeded(CompoundTag st) { if (st != null) st.m_128379_(SEEDED, true); }

    /**
     * Puts a new compound in place when the key is missing or holds a non-compound (type 10), then
     * returns the stored one, so writes persist.
     */
    static CompoundTag persisted(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_(Player.PERSISTED_NBT_TAG, 10)) root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        return root.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    /**
     * Same create-if-missing rule for TAG, so read, add and remove write straight into the
     * player's data.
     */
    public static CompoundTag tag(Player player) {
        CompoundTag per = persisted(player);
        if (!per.m_128425_(TAG, 10)) per.m_128365_(TAG, new CompoundTag());
        return per.m_128469_(TAG);
    }

    public static Set<String> unlocked(Player player) { return player == null ? Collections.emptySet() : read(tag(player)); }
    public static boolean has(Player player, String body) {
        return player != null && body != null && read(tag(player)).contains(body.trim());
    }

    /**
     * Gives the TAG compound in the form kept with a slot. A null player gets an empty compound.
     */
    public static CompoundTag paraSlot(Player player) {
        return player == null ? new CompoundTag() : tag(player).m_6426_();
    }

    /**
     * Replaces the whole TAG entry. A null saved value clears the unlocks and the seeded flag.
     */
    public static void doSlot(Player player, CompoundTag saved) {
        if (player == null) return; persisted(player).m_128365_(TAG, saved == null ? new CompoundTag() : saved.m_6426_());
    }

    /**
     * Yields 0 when no end time is stored. It is compared against the current time by
     * FastTravelRules.cooldownLeft.
     */
    public static long cooldownUntil(Player player) {
        return player == null ? 0L : persisted(player).m_128454_(COOLDOWN);
    }

    /**
     * Negative end times are stored as 0, which counts as no cooldown.
     */
    public static void cooldownUntil(Player player, long until) {
        if (player != null) persisted(player).m_128356_(COOLDOWN, Math.max(0L, until));
    }
}
