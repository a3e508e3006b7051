/*
 * Carries one explosion event for a cosmos body from server to client. It holds position, radius,
 * duration, server tick, visual settings, fragment count, a scope key and how many ticks of the
 * effect have already passed. The shorter constructors fill the later fields with defaults and end
 * in the widest one, which clamps every value. The buffer constructor reads fields in the order
 * encode writes them and sends them through the same clamping. handle forwards the value to
 * ChampionsCosmosClientState.acceptExplosion on the client's main thread.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsCosmosClientState;
import com.dragonminez.champions.cosmos.CosmosBodyKind;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class CosmosExplosionS2C {
    private static final int MAX_ID = 128;
    private static final int MAX_SCOPE = 192;

    private final String bodyId;
    private final java.util.UUID generation;
    private final java.util.UUID session;
    private final CosmosBodyKind kind;
    private final double x;
    private final double y;
    private final double z;
    private final double radius;
    private final int duration;
    private final long serverTick;
    private final long visualSeed;
    private final int visualVersion;
    private final String visualProfile;
    private final int fragmentCount;
    private final String scopeKey;
    private final int ageTicks;

    /**
     * Defaults are seed 0, visual version 1, an empty profile and scope key, no fragments and age
     * 0.
     */
    public CosmosExplosionS2C(String bodyId, java.util.UUID generation, java.util.UUID session,
                               CosmosBodyKind kind, double x, double y, double z, double radius,
                               int duration, long serverTick) {
        this(bodyId, generation, session, kind, x, y, z, radius, duration, serverTick, 0L, 1, "", 0, "", 0);
    }

    /**
     * debrisCount is stored as fragmentCount; the profile and scope key stay empty.
     */
    public CosmosExplosionS2C(String bodyId, java.util.UUID generation, java.util.UUID session,
                               CosmosBodyKind kind, double x, double y, double z, double radius,
                               int duration, long serverTick, long visualSeed, int visualVersion,
                               int debrisCount) {
        this(bodyId, generation, session, kind, x, y, z, radius, duration, serverTick,
                visualSeed, visualVersion, "", debrisCount, "", 0);
    }

    public CosmosExplosionS2C(String bodyId, java.util.UUID generation, java.util.UUID session,
                               CosmosBodyKind kind, double x, double y, double z, double radius,
                               int duration, long serverTick, long visualSeed, int visualVersion,
                               String visualProfile, int fragmentCount, String scopeKey, int ageTicks) {
        this.bodyId = bounded(bodyId);
        // Null UUIDs are replaced so encode always has a value to write.
        this.generation = generation == null ? new java.util.UUID(0L, 0L) : generation;
        this.session = session == null ? new java.util.UUID(0L, 0L) : session;
        this.kind = kind == null ? CosmosBodyKind.PLANET : kind;
        this.x = finite(x);
        this.y = finite(y);
        this.z = finite(z);
        // Radius is made finite, then held in 0.25..10,000,000, a higher floor than body snapshots
        // use.
        this.radius = Math.max(0.25D, Math.min(10_000_000D, finite(radius)));
        // Duration is held in 4..200 ticks.
        this.duration = Math.max(4, Math.min(200, duration));
        this.serverTick = serverTick;
        this.visualSeed = visualSeed;
        // visualVersion (1..255) and fragmentCount (0..128) each fit the single unsigned byte that
        // encode writes for them.
        this.visualVersion = Math.max(1, Math.min(255, visualVersion));
        this.visualProfile = boundedProfile(visualProfile);
        this.fragmentCount = Math.max(0, Math.min(128, fragmentCount));
        this.scopeKey = boundedScope(scopeKey);
        // Uses the already clamped duration, so duration 500 with ageTicks 300 gives duration 200
        // and ageTicks 200.
        this.ageTicks = Math.max(0, Math.min(this.duration, ageTicks));
    }

    /**
     * Arguments are read left to right, mirroring encode field by field; the two single bytes are
     * read unsigned, so a visual version of 200 comes back as 200, not negative.
     */
    public CosmosExplosionS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130136_(MAX_ID), buffer.m_130259_(), buffer.m_130259_(), readKind(buffer),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.m_130242_(), buffer.readLong(), buffer.readLong(),
                buffer.readUnsignedByte(), buffer.m_130136_(MAX_ID),
                buffer.readUnsignedByte(), buffer.m_130136_(MAX_SCOPE), buffer.m_130242_());
    }

    public String bodyId() { return bodyId; }
    public java.util.UUID generation() { return generation; }
    public java.util.UUID session() { return session; }
    public CosmosBodyKind kind() { return kind; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public double radius() { return radius; }
    public int duration() { return duration; }
    public long serverTick() { return serverTick; }
    public long visualSeed() { return visualSeed; }
    public int visualVersion() { return visualVersion; }
    public String visualProfile() { return visualProfile; }
    public int fragmentCount() { return fragmentCount; }
    /**
     * Same value as fragmentCount, under the name the second constructor uses.
     */
    public int debrisCount() { return fragmentCount; }
    public String scopeKey() { return scopeKey; }
    public int ageTicks() { return ageTicks; }

    public static void encode(CosmosExplosionS2C value, FriendlyByteBuf buffer) {
        buffer.m_130072_(value.bodyId, MAX_ID);
        buffer.m_130077_(value.generation);
        buffer.m_130077_(value.session);
        buffer.m_130068_(value.kind);
        buffer.writeDouble(value.x);
        buffer.writeDouble(value.y);
        buffer.writeDouble(value.z);
        buffer.writeDouble(value.radius);
        buffer.m_130130_(value.duration);
        buffer.writeLong(value.serverTick);
        buffer.writeLong(value.visualSeed);
        buffer.writeByte(value.visualVersion);
        buffer.m_130072_(value.visualProfile, MAX_ID);
        buffer.writeByte(value.fragmentCount);
        buffer.m_130072_(value.scopeKey, MAX_SCOPE);
        buffer.m_130130_(value.ageTicks);
    }

    /**
     * Runs acceptExplosion on the main thread and only on the client dist; the packet is marked
     * handled on both sides.
     */
    public static void handle(CosmosExplosionS2C value, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChampionsCosmosClientState.acceptExplosion(value)));
        context.setPacketHandled(true);
    }

    /**
     * An unreadable kind falls back to PLANET instead of failing the packet.
     */
    private static CosmosBodyKind readKind(FriendlyByteBuf buffer) {
        try {
            return buffer.m_130066_(CosmosBodyKind.class);
        } catch (RuntimeException ignored) {
            return CosmosBodyKind.PLANET;
        }
    }

    private static String bounded(String value) {
        if (value == null) return "";
        return value.substring(0, Math.min(MAX_ID, value.length()));
    }

    /**
     * Trims, then cuts to MAX_ID characters; null becomes "", and blank text trims to "".
     */
    private static String boundedProfile(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        return trimmed.substring(0, Math.min(MAX_ID, trimmed.length()));
    }

    /**
     * Same as boundedProfile but with the longer MAX_SCOPE limit.
     */
    private static String boundedScope(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        return trimmed.substring(0, Math.min(MAX_SCOPE, trimmed.length()));
    }

    /**
     * NaN and infinities become 0.0, so every double written to the wire is finite.
     */
    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }
}
