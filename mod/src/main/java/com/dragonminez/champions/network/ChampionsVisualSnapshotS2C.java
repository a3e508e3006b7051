/*
 * Sends the client a full set of visual entries, split into a world list and a hud list of at most
 * 64 each. The lists are bounded on construction, and each is written as a count followed by
 * entries through ChampionsVisualPacketCodec. They are read back world first, then hud, and passed
 * to ChampionsVisualClientState.applySnapshot on the client thread.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsVisualClientState;
import com.dragonminez.champions.visual.ChampionsVisualData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ChampionsVisualSnapshotS2C(List<Entry> world, List<Entry> hud) {
    /**
     * The cap is applied to each list when building, writing and reading.
     */
    private static final int MAX = 64;

    public ChampionsVisualSnapshotS2C {
        world = bounded(world);
        hud = bounded(hud);
    }

    public ChampionsVisualSnapshotS2C(FriendlyByteBuf buffer) {
        // The argument order fixes the wire order: world is read before hud, matching encode.
        this(readEntries(buffer), readEntries(buffer));
    }

    public record Entry(ChampionsVisualData visual, UUID owner) {
        /**
         * A null visual is swapped for a placeholder hologram with id "invalid", so visual is
         * never null and id() can read from it.
         */
        public Entry {
            visual = visual == null ? ChampionsVisualData.text("invalid", ChampionsVisualData.Kind.HOLOGRAM,
                    "", "", 0, 0, 0, 0xFFFF_FFFF, 1, 0, false, false, false, null) : visual;
        }

        public Entry(String id) {
            this(id, null);
        }

        /**
         * Builds an entry from just an id, with null becoming empty, plus fixed placeholder values
         * and the given owner. The one-argument form leaves owner null.
         */
        public Entry(String id, UUID owner) {
            this(ChampionsVisualData.text(id == null ? "" : id, ChampionsVisualData.Kind.HOLOGRAM,
                    "", "", 0, 0, 0, 0xFFFF_FFFF, 1, 0, false, false, false, null), owner);
        }

        public String id() {
            return visual.id();
        }
    }

    public static void encode(ChampionsVisualSnapshotS2C message, FriendlyByteBuf buffer) {
        writeEntries(buffer, message.world);
        writeEntries(buffer, message.hud);
    }

    public static void handle(ChampionsVisualSnapshotS2C message, Supplier<NetworkEvent.Context> supplier) {
        var context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChampionsVisualClientState.applySnapshot(message)));
        context.setPacketHandled(true);
    }

    private static void writeEntries(FriendlyByteBuf buffer, List<Entry> entries) {
        // The count is written as min(64, size), and the loop stops at the same limit, so a list
        // of 70 writes 64 entries and the count matches. A null list writes 0 and nothing else.
        buffer.m_130130_(Math.min(MAX, entries == null ? 0 : entries.size()));
        if (entries == null) return;
        for (int index = 0; index < entries.size() && index < MAX; index++) {
            ChampionsVisualPacketCodec.write(buffer, entries.get(index));
        }
    }

    private static List<Entry> readEntries(FriendlyByteBuf buffer) {
        // A negative or oversized count is forced into 0..64 before it sizes the list, so a sent
        // count of 1000 reads only 64 entries.
        var count = Math.min(MAX, Math.max(0, buffer.m_130242_()));
        var result = new ArrayList<Entry>(count);
        for (var index = 0; index < count; index++) result.add(ChampionsVisualPacketCodec.read(buffer));
        return result;
    }

    /**
     * Drops null entries and keeps the first 64 non-null ones in order, returning an unmodifiable
     * copy; a null or empty input becomes List.of(). For example, 70 entries with 2 nulls keep the
     * first 64 non-null entries.
     */
    private static List<Entry> bounded(List<Entry> values) {
        if (values == null || values.isEmpty()) return List.of();
        var result = new ArrayList<Entry>(Math.min(MAX, values.size()));
        for (Entry value : values) if (value != null && result.size() < MAX) result.add(value);
        return List.copyOf(result);
    }
}
