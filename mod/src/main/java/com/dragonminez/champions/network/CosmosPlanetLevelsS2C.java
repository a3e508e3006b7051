/*
 * Sends one page of per-body levels for a dimension to the client's radar catalog. A page holds at
 * most CosmosRadarCatalogS2C.PAGE_SIZE entries, the same limit the radar catalog pages use, and
 * both the compact constructor and the reader enforce it. handle queues delivery to
 * CosmosRadarCatalog.acceptLevels on the client only.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.radar.CosmosRadarCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CosmosPlanetLevelsS2C(String dimension, List<Entry> entries) {
    public record Entry(String bodyId, int level) {}

    public CosmosPlanetLevelsS2C {
        entries = List.copyOf(entries);
        if (entries.size() > CosmosRadarCatalogS2C.PAGE_SIZE)
            throw new IllegalArgumentException("Invalid planet level page");
    }

    public CosmosPlanetLevelsS2C(FriendlyByteBuf b) {
        this(b.m_130136_(128), read(b));
    }

    private static List<Entry> read(FriendlyByteBuf b) {
        int count = b.m_130242_();
        // The count is checked before it sizes the list, so a negative or oversized count throws
        // instead of allocating.
        if (count < 0 || count > CosmosRadarCatalogS2C.PAGE_SIZE)
            throw new IllegalArgumentException("Invalid planet level count");
        List<Entry> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) result.add(new Entry(b.m_130136_(128), b.m_130242_()));
        return result;
    }

    public static void encode(CosmosPlanetLevelsS2C p, FriendlyByteBuf b) {
        b.m_130072_(p.dimension, 128);
        b.m_130130_(p.entries.size());
        for (Entry e : p.entries) {
            b.m_130072_(e.bodyId, 128);
            // Negative levels are sent as 0, so a level of -3 arrives as 0.
            b.m_130130_(Math.max(0, e.level));
        }
    }

    public static void handle(CosmosPlanetLevelsS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CosmosRadarCatalog.acceptLevels(p)));
        ctx.setPacketHandled(true);
    }
}
