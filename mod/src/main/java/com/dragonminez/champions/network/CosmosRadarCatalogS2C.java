/*
 * Sends one page of radar bodies for a dimension, each matched by index with a display label that
 * is either literal text or a key to translate. The page and pages numbers are passed through
 * without checks. Bodies use CosmosBodyStateS2C's own codec and are followed by the labels. The
 * compact constructor requires both lists to be the same length and no longer than PAGE_SIZE, and
 * this check runs after decoding as well. handle passes the page to CosmosRadarCatalog.accept on
 * the client.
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

public record CosmosRadarCatalogS2C(String dimension, int page, int pages, List<CosmosBodyStateS2C> bodies, List<Label> labels) {
    /**
     * CosmosPlanetLevelsS2C pages also use this bound, so changing it changes both packets.
     */
    public static final int PAGE_SIZE = 128;

    public record Label(String text, boolean translate) {
        public Label {
            // Clipping to 256 chars keeps the text within the bound that encode and readLabels use
            // for labels.
            if (text.length() > 256) text = text.substring(0, 256);
        }
    }

    public CosmosRadarCatalogS2C {
        bodies = List.copyOf(bodies);
        labels = List.copyOf(labels);
        // Labels pair with bodies by position, so unequal lengths are refused.
        if (bodies.size() > PAGE_SIZE || bodies.size() != labels.size()) {
            throw new IllegalArgumentException("Invalid radar page");
        }
    }

    // Uses each body id as its untranslated label.
    public CosmosRadarCatalogS2C(String dimension, int page, int pages, List<CosmosBodyStateS2C> bodies) {
        this(dimension, page, pages, bodies, bodies.stream()
                .map(body -> new Label(body.bodyId(), false)).toList());
    }

    public CosmosRadarCatalogS2C(FriendlyByteBuf b) {
        // Bodies are read before labels, mirroring the order in encode.
        this(b.m_130136_(128), b.m_130242_(), b.m_130242_(), readBodies(b), readLabels(b));
    }

    private static List<Label> readLabels(FriendlyByteBuf b) {
        int count = b.m_130242_();
        if (count < 0 || count > PAGE_SIZE) throw new IllegalArgumentException("Invalid radar label count");
        List<Label> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) result.add(new Label(b.m_130136_(256), b.readBoolean()));
        return result;
    }

    private static List<CosmosBodyStateS2C> readBodies(FriendlyByteBuf b) {
        int count = b.m_130242_();
        if (count < 0 || count > PAGE_SIZE) throw new IllegalArgumentException("Invalid radar count");
        List<CosmosBodyStateS2C> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) result.add(new CosmosBodyStateS2C(b));
        return result;
    }

    public static void encode(CosmosRadarCatalogS2C p, FriendlyByteBuf b) {
        b.m_130072_(p.dimension, 128);
        b.m_130130_(p.page);
        b.m_130130_(p.pages);
        b.m_130130_(p.bodies.size());
        for (CosmosBodyStateS2C body : p.bodies) CosmosBodyStateS2C.encode(body, b);
        b.m_130130_(p.labels.size());
        for (Label label : p.labels) {
            b.m_130072_(label.text, 256);
            b.writeBoolean(label.translate);
        }
    }

    public static void handle(CosmosRadarCatalogS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CosmosRadarCatalog.accept(p)));
        ctx.setPacketHandled(true);
    }
}
