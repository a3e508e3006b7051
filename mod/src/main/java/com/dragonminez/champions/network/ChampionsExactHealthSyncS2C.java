/*
 * Carries one entity's exact current and maximum health as decimal strings, plus identifiers, a
 * revision and a mode, from server to client. Every constructor ends in the seven-argument one,
 * which replaces null UUIDs, floors the revision at 0, runs both decimals through
 * ExactDecimalWireCodec and falls back on bad mode text. Values are therefore already normalised
 * whether the message is built on the server or decoded. decode reads fields in the order encode
 * writes them, and handle forwards the message to ClientPacketHandler.handleExactHealthSync on the
 * client dist only.
 */
package com.dragonminez.champions.network;

import com.dragonminez.common.network.ClientPacketHandler;
import com.dragonminez.common.numeric.ChampionsEntityInstanceIds;
import com.dragonminez.common.numeric.ChampionsExactHealthData;
import com.dragonminez.common.numeric.ExactDecimalWireCodec;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Exact health/max-health snapshot for one entity. */
public final class ChampionsExactHealthSyncS2C {
    private final int entityId;
    private final UUID entityUuid;
    /**
     * Living entities get this UUID from ChampionsEntityInstanceIds. Other entities and the
     * six-argument constructor get a UUID built from two zero longs.
     */
    private final UUID entityInstanceUuid;
    private final long revision;
    private final String current;
    private final String maximum;
    private final String mode;

    /**
     * Builds the message from live state. A null entity gives entityId -1. Null data gives current
     * "0", maximum "1" and mode "LEGACY".
     */
    public ChampionsExactHealthSyncS2C(Entity entity, ChampionsExactHealthData data) {
        this(entity == null ? -1 : entity.m_19879_(),
                entity == null ? new UUID(0L, 0L) : entity.m_20148_(),
                instanceUuid(entity),
                data == null ? 0L : data.revision(),
                data == null ? "0" : ExactDecimalWireCodec.encode(data.current()),
                data == null ? "1" : ExactDecimalWireCodec.encode(data.maximum()),
                data == null ? "LEGACY" : data.mode());
    }

    public ChampionsExactHealthSyncS2C(
            int entityId,
            UUID entityUuid,
            long revision,
            String current,
            String maximum,
            String mode) {
        this(entityId, entityUuid, new UUID(0L, 0L), revision, current, maximum, mode);
    }

    public ChampionsExactHealthSyncS2C(
            int entityId,
            UUID entityUuid,
            UUID entityInstanceUuid,
            long revision,
            String current,
            String maximum,
            String mode) {
        this.entityId = entityId;
        this.entityUuid = entityUuid == null ? new UUID(0L, 0L) : entityUuid;
        this.entityInstanceUuid = entityInstanceUuid == null ? new UUID(0L, 0L) : entityInstanceUuid;
        // A negative revision is stored as 0.
        this.revision = Math.max(0L, revision);
        this.current = decimal(current, "0");
        this.maximum = decimal(maximum, "1");
        // Mode must be non-blank and at most 16 characters, matching the 16 passed with it in
        // encode and decode; anything else becomes "LEGACY".
        this.mode = mode == null || mode.isBlank() || mode.length() > 16 ? "LEGACY" : mode;
    }

    public int entityId() { return entityId; }
    public UUID entityUuid() { return entityUuid; }
    public UUID entityInstanceUuid() { return entityInstanceUuid; }
    public long revision() { return revision; }
    public String current() { return current; }
    public String maximum() { return maximum; }
    public String mode() { return mode; }

    public static void encode(ChampionsExactHealthSyncS2C message, FriendlyByteBuf buf) {
        buf.m_130130_(message.entityId);
        buf.m_130077_(message.entityUuid);
        buf.m_130077_(message.entityInstanceUuid);
        buf.m_130103_(message.revision);
        // 8448 matches the input length bound that decimal() accepts.
        buf.m_130072_(message.current, 8448);
        buf.m_130072_(message.maximum, 8448);
        buf.m_130072_(message.mode, 16);
    }

    /**
     * The arguments are read positionally, so their order must track encode exactly.
     */
    public static ChampionsExactHealthSyncS2C decode(FriendlyByteBuf buf) {
        return new ChampionsExactHealthSyncS2C(
                buf.m_130242_(),
                buf.m_130259_(),
                buf.m_130259_(),
                buf.m_130258_(),
                buf.m_130136_(8448),
                buf.m_130136_(8448),
                buf.m_130136_(16));
    }

    public static void handle(ChampionsExactHealthSyncS2C message, Supplier<NetworkEvent.Context> context) {
        // DistExecutor runs the handler only when on Dist.CLIENT, and only after enqueueWork has
        // moved it to the queued work.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleExactHealthSync(message)));
        context.get().setPacketHandled(true);
    }

    /**
     * Puts a decimal into its standard form by decoding and re-encoding it. Null, blank,
     * longer-than-8448 or unparseable text (IllegalArgumentException) yields the fallback instead
     * of failing construction.
     */
    private static String decimal(String value, String fallback) {
        if (value == null || value.isBlank() || value.length() > 8448) {
            return fallback;
        }
        try {
            return ExactDecimalWireCodec.encode(ExactDecimalWireCodec.decode(value));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * Only LivingEntity instances get an instance UUID; any other entity, or null, gets a UUID
     * built from two zero longs.
     */
    private static UUID instanceUuid(Entity entity) {
        return entity instanceof LivingEntity living
                ? ChampionsEntityInstanceIds.forEntity(living)
                : new UUID(0L, 0L);
    }
}
