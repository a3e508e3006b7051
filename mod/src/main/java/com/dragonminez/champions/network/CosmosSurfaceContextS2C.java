/*
 * Tells the client which body's surface the player is on, with a flag saying whether it is active,
 * a generation, a revision, and the seed, profile and version that drive the surface's look. The
 * main constructor normalises every field, so packets built on the server and packets decoded from
 * the wire follow the same rules. encode and the buffer constructor use the same field order.
 * handle passes the result to ChampionsCosmosClientState.acceptSurfaceContext on the client.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsCosmosClientState;
import com.dragonminez.champions.cosmos.PlanetVisualArchetype;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class CosmosSurfaceContextS2C {
    private static final int MAX_ID = 128;
    private static final int MAX_PROFILE = 64;

    private final boolean active;
    private final String bodyId;
    private final UUID generation;
    private final long revision;
    private final long visualSeed;
    private final String visualProfile;
    private final int visualVersion;

    public CosmosSurfaceContextS2C(boolean active, String bodyId, UUID generation, long revision,
                                   long visualSeed, String visualProfile, int visualVersion) {
        this.active = active;
        // A null id becomes an empty string, and a longer id is cut to MAX_ID chars so it fits the
        // bound used by encode.
        this.bodyId = bounded(bodyId);
        // Null is replaced so encode always has a UUID to write.
        this.generation = generation == null ? new UUID(0L, 0L) : generation;
        // Negative revisions clamp to 0, so -5 becomes 0.
        this.revision = Math.max(0L, revision);
        this.visualSeed = visualSeed;
        this.visualProfile = boundedProfile(visualProfile);
        // Clamped into 1..255, the range CosmosFarPlanetsS2C accepts, so 0 becomes 1 and 300
        // becomes 255.
        this.visualVersion = Math.max(1, Math.min(255, visualVersion));
    }

    public CosmosSurfaceContextS2C(FriendlyByteBuf buffer) {
        // Decoded values go through the same clamping and profile normalisation as locally built
        // ones.
        this(buffer.readBoolean(), buffer.m_130136_(MAX_ID), buffer.m_130259_(), buffer.m_130258_(),
                buffer.readLong(), buffer.m_130136_(MAX_PROFILE), buffer.m_130242_());
    }

    public boolean active() { return active; }
    public String bodyId() { return bodyId; }
    public UUID generation() { return generation; }
    public long revision() { return revision; }
    public long visualSeed() { return visualSeed; }
    public String visualProfile() { return visualProfile; }
    public int visualVersion() { return visualVersion; }

    public static void encode(CosmosSurfaceContextS2C value, FriendlyByteBuf buffer) {
        buffer.writeBoolean(value.active);
        buffer.m_130072_(value.bodyId, MAX_ID);
        buffer.m_130077_(value.generation);
        buffer.m_130103_(value.revision);
        buffer.writeLong(value.visualSeed);
        buffer.m_130072_(value.visualProfile, MAX_PROFILE);
        buffer.m_130130_(value.visualVersion);
    }

    public static void handle(CosmosSurfaceContextS2C value, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChampionsCosmosClientState.acceptSurfaceContext(value)));
        context.setPacketHandled(true);
    }

    private static String bounded(String value) {
        if (value == null) return "";
        return value.substring(0, Math.min(MAX_ID, value.length()));
    }

    private static String boundedProfile(String value) {
        // A null or blank profile falls back to ROCKY. Other text is normalised through
        // PlanetVisualArchetype.parse, and the resulting constant's name is stored.
        if (value == null || value.isBlank()) return PlanetVisualArchetype.ROCKY.name();
        return PlanetVisualArchetype.parse(value).name();
    }
}
