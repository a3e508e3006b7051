/*
 * Sends a bounded list of cooldown entries to the client, stamped with the server game time. The
 * compact constructor normalises every instance, whether built on the server or decoded: it drops
 * null or blank-id entries, trims and truncates ids, clamps tick counts and stops at MAX_ENTRIES.
 * encode repeats the bounds when it writes the count and entries, readEntries rejects an
 * out-of-range count, and handle queues the snapshot for
 * ChampionsCombatClientState.acceptCooldownSnapshot.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsCombatClientState;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Bounded snapshot of cooldown entries, stamped with the server game time. */
public record ChampionsCooldownSnapshotS2C(
        long serverGameTime,
        List<ChampionsCooldownSnapshotS2C.Entry> cooldowns
) {
    /**
     * These limits are shared by the compact constructor, encode and readEntries; remaining and
     * maximum always end up in 0..72000.
     */
    public static final int MAX_ENTRIES = 32;
    public static final int MAX_ID_LENGTH = 96;
    public static final int MAX_TICKS = 72000;

    public ChampionsCooldownSnapshotS2C {
        serverGameTime = Math.max(0L, serverGameTime);
        if (cooldowns == null) {
            cooldowns = List.of();
        }
        List<Entry> bounded = new ArrayList<>(Math.min(MAX_ENTRIES, cooldowns.size()));
        for (Entry entry : cooldowns) {
            // Null entries and entries whose id is null or blank are skipped and do not count
            // toward the limit.
            if (entry == null || entry.id() == null || entry.id().isBlank()) {
                continue;
            }
            String id = entry.id().trim();
            if (id.length() > MAX_ID_LENGTH) {
                id = id.substring(0, MAX_ID_LENGTH);
            }
            // Maximum is never below remaining. Remaining 500 with maximum 200 stores maximum 500,
            // remaining -4 becomes 0, and remaining 90000 becomes 72000.
            int remaining = Math.max(0, Math.min(MAX_TICKS, entry.remainingTicks()));
            int maximum = Math.max(remaining, Math.min(MAX_TICKS, entry.maximumTicks()));
            bounded.add(new Entry(id, remaining, maximum, entry.start()));
            // The loop stops once 32 entries are kept, so later input is ignored.
            if (bounded.size() >= MAX_ENTRIES) {
                break;
            }
        }
        // List.copyOf makes the stored list unmodifiable.
        cooldowns = List.copyOf(bounded);
    }

    public ChampionsCooldownSnapshotS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130258_(), readEntries(buffer));
    }

    public static void encode(ChampionsCooldownSnapshotS2C message, FriendlyByteBuf buffer) {
        buffer.m_130103_(Math.max(0L, message.serverGameTime));
        List<Entry> entries = message.cooldowns == null ? List.of() : message.cooldowns;
        int count = Math.min(MAX_ENTRIES, entries.size());
        buffer.m_130130_(count);
        for (int index = 0; index < count; index++) {
            Entry entry = entries.get(index);
            // A null entry is written as an empty id, zero ticks and start false, so the number of
            // entries written still equals the count sent above.
            String id = entry == null || entry.id() == null ? "" : entry.id();
            if (id.length() > MAX_ID_LENGTH) {
                id = id.substring(0, MAX_ID_LENGTH);
            }
            buffer.m_130072_(id, MAX_ID_LENGTH);
            // Here each value is clamped on its own; readEntries raises maximum back up to
            // remaining on the receiving side.
            buffer.m_130130_(Math.max(0, Math.min(MAX_TICKS, entry == null ? 0 : entry.remainingTicks())));
            buffer.m_130130_(Math.max(0, Math.min(MAX_TICKS, entry == null ? 0 : entry.maximumTicks())));
            buffer.writeBoolean(entry != null && entry.start());
        }
    }

    public static void handle(ChampionsCooldownSnapshotS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ChampionsCombatClientState.acceptCooldownSnapshot(message));
        context.setPacketHandled(true);
    }

    private static List<Entry> readEntries(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // A count outside 0..32 fails decoding with DecoderException before any list is allocated
        // from it.
        if (count < 0 || count > MAX_ENTRIES) {
            throw new DecoderException("ChampionsCooldownSnapshotS2C: invalid entry count " + count);
        }
        List<Entry> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            String id = buffer.m_130136_(MAX_ID_LENGTH);
            int remaining = Math.max(0, Math.min(MAX_TICKS, buffer.m_130242_()));
            // This applies the same rule as the compact constructor, so maximum is never below
            // remaining after decoding.
            int maximum = Math.max(remaining, Math.min(MAX_TICKS, buffer.m_130242_()));
            result.add(new Entry(id, remaining, maximum, buffer.readBoolean()));
        }
        return result;
    }

    /**
     * One cooldown holds an id, ticks left, full length and a start flag; the three-argument
     * constructor sets start to false.
     */
    public record Entry(String id, int remainingTicks, int maximumTicks, boolean start) {
        public Entry(String id, int remainingTicks, int maximumTicks) {
            this(id, remainingTicks, maximumTicks, false);
        }
    }
}
