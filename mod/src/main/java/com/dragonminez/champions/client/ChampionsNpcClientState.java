/*
 * Keeps the client's latest runtime view of each Champions NPC, keyed by network entity id and
 * built from server messages. apply validates each message against the loaded level and entity,
 * clamps every number into a fixed range, and stores a View that also records the entity UUID and
 * dimension. get hands a View back only while the entity with that id still has that UUID and the
 * level is still in that dimension. The isX helpers read through get, and changes that affect ki
 * sensing or target locking trigger a KiSenseScan rescan.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.network.ChampionsNpcRuntimeStateS2C;
import com.dragonminez.champions.npc.ChampionsBarVisibility;
import com.dragonminez.champions.npc.ChampionsNpcCastState;
import com.dragonminez.client.systems.kisense.KiSenseScan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class ChampionsNpcClientState {
    /**
     * Entity ids can be reused, so each View keeps the UUID and dimension it was built for, and
     * get checks them again on every read.
     */
    private static final Map<Integer, View> STATES = new HashMap<>();

    private ChampionsNpcClientState() {
    }

    /**
     * A removal is honoured only when the stored View has the same UUID and a non-blank, equal
     * dimension. An update is dropped if there is no level, if the level's dimension string
     * differs, or if a loaded entity with this id has another UUID. An update for an id with no
     * loaded entity is still stored.
     */
    public static void apply(ChampionsNpcRuntimeStateS2C message) {
        if (message == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        Entity entity = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(message.entityId());
        View previous = STATES.get(message.entityId());
        if (message.remove()) {
            if (previous != null && sameIdentity(previous, message.entityUuid(), message.dimension())) {
                STATES.remove(message.entityId());
                KiSenseScan.forceRescan();
            }
            return;
        }
        // The level's dimension location is compared as a string with the exact string the server
        // sent.
        if (minecraft.f_91073_ == null
                || !minecraft.f_91073_.m_46472_().m_135782_().toString().equals(message.dimension())) {
            return;
        }
        if (entity != null && !entity.m_20148_().equals(message.entityUuid())) {
            return;
        }
        View next = null;
        // Current values are clamped against the raw maxima before the maxima are raised. Health 5
        // with max 0 becomes current 0 and max 1. Negative battle power becomes 0, nameScale 10
        // becomes 4.0, and a NaN hitbox width becomes 0.1.
        next = new View(message.kiSenseVisible(), message.lockable(), message.flying(), message.fastFlying(), Math.max(0, message.battlePower()), clamp(message.currentHealth(), 0.0F, message.maxHealth()), Math.max(1.0F, message.maxHealth()), clamp(message.currentKi(), 0.0F, message.maxKi()), Math.max(0.0F, message.maxKi()), clamp(message.currentPoise(), 0.0F, message.maxPoise()), Math.max(0.0F, message.maxPoise()), clamp(message.nameOffsetX(), -16.0, 16.0), clamp(message.nameOffsetY(), -16.0, 16.0), clamp(message.nameOffsetZ(), -16.0, 16.0), (float) clamp(message.nameScale(), 0.25, 4.0), clamp(message.kiSenseOffsetY(), -16.0, 16.0), (float) clamp(message.hitboxWidth(), 0.1, 16.0), (float) clamp(message.hitboxHeight(), 0.1, 32.0), message.bpVisible(), message.entityUuid(), message.dimension(), message.cast(), message.barVisibility());
        STATES.put(message.entityId(), next);
        // The entity's size is refreshed when the NPC is first seen or when the width or height
        // differs from the stored one, compared exactly with Float.compare.
        boolean dimensionsChanged = previous == null
                || next == null
                || Float.compare(previous.hitboxWidth(), next.hitboxWidth()) != 0
                || Float.compare(previous.hitboxHeight(), next.hitboxHeight()) != 0;
        if (entity != null && dimensionsChanged) {
            entity.m_6210_();
        }
        // A rescan is needed only when something that changes ki-sense or lock results has
        // changed: first sight, kiSenseVisible, lockable or barVisibility.
        if (previous == null || next == null || previous.kiSenseVisible() != next.kiSenseVisible()
                || previous.lockable() != next.lockable() || previous.barVisibility() != next.barVisibility()) {
            KiSenseScan.forceRescan();
        }
    }

    /**
     * Returns null both when nothing is stored and when the stored View no longer matches. That
     * includes the case where no entity is loaded for the id, although the entry itself stays in
     * the map.
     */
    public static View get(int entityId) {
        View view = STATES.get(entityId);
        Minecraft mc = Minecraft.m_91087_();
        Entity entity = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(entityId);
        if (view == null || (entity != null && entity.m_20148_().equals(view.entityUuid())
                && mc.f_91073_.m_46472_().m_135782_().toString().equals(view.dimension()))) {
            return view;
        }
        return null;
    }

    /**
     * Ids with no matching View count as BP-visible. isLockable defaults to true in the same way.
     */
    public static boolean isBPVisible(int entityId) {
        View view = get(entityId);
        return view == null || view.bpVisible();
    }

    public static boolean isKnown(int entityId) {
        return get(entityId) != null;
    }

    public static boolean isLockable(int entityId) {
        View view = get(entityId);
        return view == null || view.lockable();
    }

    public static void remove(int entityId) {
        STATES.remove(entityId);
    }

    /**
     * Drops every id the predicate rejects. A null predicate leaves the map unchanged.
     */
    public static void prune(IntPredicate keep) {
        if (keep == null) {
            return;
        }
        STATES.keySet().removeIf(id -> !keep.test(id));
    }

    public static void clear() {
        STATES.clear();
    }

    private static boolean sameIdentity(View view, UUID uuid, String dimension) {
        return view != null
                && uuid != null
                && dimension != null
                && !dimension.isBlank()
                && uuid.equals(view.entityUuid())
                && dimension.equals(view.dimension());
    }

    /**
     * Non-finite input falls to the minimum, not to the nearest bound. clamp(+Infinity, 0.1, 16)
     * gives 0.1, and clamp(20, 0.1, 16) gives 16.
     */
    private static float clamp(float value, float minimum, float maximum) {
        if (!Float.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * A View is an immutable snapshot, and apply replaces it whole on each update. Every number in
     * it has already been clamped.
     */
    public record View(boolean kiSenseVisible,
                       boolean lockable,
                       boolean flying,
                       boolean fastFlying,
                       int battlePower,
                       float currentHealth,
                       float maxHealth,
                       float currentKi,
                       float maxKi,
                       float currentPoise,
                       float maxPoise,
                       double nameOffsetX,
                       double nameOffsetY,
                       double nameOffsetZ,
                       float nameScale,
                       double kiSenseOffsetY,
                       float hitboxWidth,
                       float hitboxHeight,
                       boolean bpVisible,
                       UUID entityUuid,
                       String dimension,
                       ChampionsNpcCastState cast,
                       ChampionsBarVisibility barVisibility) {
    }
}
