/*
 * Upgrades an NPC's saved persistent data once. It backs up the DragonMineZChampionsNpc profile,
 * fills missing Tuning keys from defaults built from the legacy KiMoves string, adds default
 * display and battle-power keys, and sets Schema to 5. It also drops timers and resource values
 * that are out of range. REVISION records the run, so later calls return false without changes.
 */
package com.dragonminez.champions.npc;

import net.minecraft.nbt.CompoundTag;

/** Versioned, one-time repair of NPC tuning and persistent runtime timers. */
public final class ChampionsNpcMigration {
    public static final String REVISION = "ChampionsNpcRepairRevision";
    public static final String BACKUP = "ChampionsNpcProfileBeforeRepair234";

    private ChampionsNpcMigration() {}

    /** Repairs a persisted NPC profile and its timers once; returns whether a repair was applied. */
    public static boolean repair(CompoundTag persistent, long now) {
        // Tag type 10 is a compound, so a missing profile or a profile stored under another type
        // is left untouched.
        if (persistent == null || persistent.m_128451_(REVISION) >= 1
                || !persistent.m_128425_("DragonMineZChampionsNpc", 10)) return false;
        CompoundTag profile = persistent.m_128469_("DragonMineZChampionsNpc");
        // Profiles newer than schema 5 are left as they are, but no revision mark is written for
        // them.
        if (profile.m_128451_("Schema") > 5) return false;
        // The backup is a copy taken before any change and is never overwritten.
        if (!persistent.m_128425_(BACKUP, 10)) persistent.m_128365_(BACKUP, profile.m_6426_());

        CompoundTag tuning = profile.m_128469_("Tuning");
        CompoundTag defaults = ChampionsNpcTuning.fromLegacy(
                profile.m_128441_("KiMoves") ? profile.m_128461_("KiMoves") : "GENERIC_KI_WAVE:70:1.0").save();
        fillMissing(tuning, defaults); profile.m_128365_("Tuning", tuning);
        // The default depends on the old schema: schema 3 or later gets true, earlier schemas get
        // false.
        if (!profile.m_128441_("HitboxScalesWithSize")) profile.m_128379_("HitboxScalesWithSize", profile.m_128451_("Schema") >= 3);
        if (!profile.m_128441_("BPVisible")) profile.m_128379_("BPVisible", true);
        if (!profile.m_128441_("BattlePowerMode")) profile.m_128359_("BattlePowerMode", "MANUAL");
        if (!profile.m_128441_("AutoBPMultiplier")) profile.m_128359_("AutoBPMultiplier", "1");
        profile.m_128405_("Schema", 5);

        for (String key : new String[]{"ChampionsKiTechniqueReadyAt", "ChampionsZanzokenReadyAt", "ChampionsNpcUltimateReadyAt"}) {
            long deadline = persistent.m_128454_(key);
            // Negative deadlines and those more than 72,000 ticks ahead are removed. With now =
            // 1000, a deadline of 80,000 is 79,000 ahead and is dropped, while deadlines already
            // past are kept.
            if (deadline < 0L || (deadline > now && deadline - now > 72_000L)) persistent.m_128473_(key);
        }
        for (String key : new String[]{"ChampionsCurrentKi", "ChampionsCurrentPoise"}) {
            if (persistent.m_128441_(key) && (!Double.isFinite(persistent.m_128459_(key)) || persistent.m_128459_(key) < 0))
                persistent.m_128473_(key);
        }
        // Type 1 is a byte tag. A posture break without an end time gets max(1, now).
        if (persistent.m_128425_("ChampionsPostureBreakNoAi", 1) && !persistent.m_128441_("ChampionsPostureBrokenUntil"))
            persistent.m_128356_("ChampionsPostureBrokenUntil", Math.max(1L, now));
        persistent.m_128405_(REVISION, 1); return true;
    }

    /**
     * Recursively copies each default key the destination lacks and descends into nested compounds
     * present on both sides. Existing values are never overwritten.
     */
    static void fillMissing(CompoundTag destination, CompoundTag defaults) {
        for (String key : defaults.m_128431_()) {
            if (!destination.m_128441_(key)) destination.m_128365_(key, defaults.m_128423_(key).m_6426_());
            else if (defaults.m_128425_(key, 10) && destination.m_128425_(key, 10))
                fillMissing(destination.m_128469_(key), defaults.m_128469_(key));
        }
    }
}
