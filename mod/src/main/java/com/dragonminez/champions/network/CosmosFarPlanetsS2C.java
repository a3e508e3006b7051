/*
 * Carries a server-to-client batch of distant planet updates for one dimension: a reset flag, up
 * to 512 bodies to add and up to 512 body ids to remove. encode writes the dimension, the reset
 * flag, the add list and then the remove list. The buffer constructor reads the same fields in the
 * same order through readAdd and readRemove, so both sides must change together. handle queues the
 * packet onto the main thread and, on the client only, passes it to CosmosFarPlanetsClient.accept.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.CosmosFarPlanetsClient;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.CosmosBodyState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CosmosFarPlanetsS2C(String dimension, boolean reset, List<Entry> add, List<String> remove) {
    /**
     * One cap for both lists, enforced when a packet is built and again when each count is read
     * off the wire.
     */
    public static final int MAX_ENTRIES = 512;
    /**
     * Length bounds passed with every string read and write; ids and the dimension use MAX_ID,
     * while the visual profile uses the tighter MAX_PROFILE.
     */
    private static final int MAX_ID = 128;
    private static final int MAX_PROFILE = 64;

    public record Entry(String bodyId, UUID generation, CosmosBodyKind kind, CosmosBodyState state,
                        double x, double y, double z, float radius,
                        long visualSeed, String visualProfile, int visualVersion) {
    }

    /**
     * Copying both lists stops later edits by the caller from leaking into the packet, and
     * List.copyOf throws on null elements. The size check rejects an oversized packet before it
     * can be encoded.
     */
    public CosmosFarPlanetsS2C {
        add = List.copyOf(add);
        remove = List.copyOf(remove);
        if (add.size() > MAX_ENTRIES || remove.size() > MAX_ENTRIES) throw new IllegalArgumentException("Invalid far planet list");
    }

    public CosmosFarPlanetsS2C(FriendlyByteBuf b) {
        // Java evaluates arguments left to right, so the dimension, the reset flag, the add list
        // and the remove list are consumed in the order encode wrote them.
        this(b.m_130136_(MAX_ID), b.readBoolean(), readAdd(b), readRemove(b));
    }

    private static List<Entry> readAdd(FriendlyByteBuf b) {
        int count = b.m_130242_();
        // The count is checked before it sizes the ArrayList, so a count of 600 throws instead of
        // reading 600 entries.
        if (count < 0 || count > MAX_ENTRIES) throw new IllegalArgumentException("Invalid far planet count");
        List<Entry> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String id = b.m_130136_(MAX_ID);
            UUID generation = b.m_130259_();
            CosmosBodyKind kind = b.m_130066_(CosmosBodyKind.class);
            CosmosBodyState state = b.m_130066_(CosmosBodyState.class);
            double x = b.readDouble(), y = b.readDouble(), z = b.readDouble();
            float radius = b.readFloat();
            long seed = b.readLong();
            String profile = b.m_130136_(MAX_PROFILE);
            int version = b.m_130242_();
            // Rejects non-finite coordinates and any radius outside (0, 1,000,000]. The !(radius >
            // 0.0F) form also rejects NaN, because every comparison with NaN is false. The version
            // must lie in 1..255, so a version of 0 throws and fails the whole packet.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !(radius > 0.0F) || radius > 1_000_000.0F || version < 1 || version > 255)
                throw new IllegalArgumentException("Invalid far planet");
            result.add(new Entry(id, generation, kind, state, x, y, z, radius, seed, profile, version));
        }
        return result;
    }

    private static List<String> readRemove(FriendlyByteBuf b) {
        int count = b.m_130242_();
        if (count < 0 || count > MAX_ENTRIES) throw new IllegalArgumentException("Invalid far planet removal count");
        List<String> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) result.add(b.m_130136_(MAX_ID));
        return result;
    }

    public static void encode(CosmosFarPlanetsS2C p, FriendlyByteBuf b) {
        b.m_130072_(p.dimension, MAX_ID);
        b.writeBoolean(p.reset);
        b.m_130130_(p.add.size());
        for (Entry e : p.add) {
            b.m_130072_(e.bodyId, MAX_ID);
            b.m_130077_(e.generation);
            b.m_130068_(e.kind);
            b.m_130068_(e.state);
            b.writeDouble(e.x);
            b.writeDouble(e.y);
            b.writeDouble(e.z);
            b.writeFloat(e.radius);
            b.writeLong(e.visualSeed);
            b.m_130072_(e.visualProfile, MAX_PROFILE);
            b.m_130130_(e.visualVersion);
        }
        b.m_130130_(p.remove.size());
        for (String id : p.remove) b.m_130072_(id, MAX_ID);
    }

    public static void handle(CosmosFarPlanetsS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CosmosFarPlanetsClient.accept(p)));
        ctx.setPacketHandled(true);
    }
}
