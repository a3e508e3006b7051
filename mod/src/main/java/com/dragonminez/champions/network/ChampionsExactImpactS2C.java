/*
 * Reports one hit or heal on an entity to the client, with the exact amount and maximum as decimal
 * strings, plus a hit UUID, tick and revision. The single constructor normalises all inputs, so
 * server construction and decode produce the same bounded values. decode reads fields in the order
 * encode writes them. handle queues the message and, on the client dist only, passes it to
 * ClientPacketHandler.handleExactImpact.
 */
package com.dragonminez.champions.network;

import com.dragonminez.common.network.ClientPacketHandler;
import com.dragonminez.common.numeric.ExactDecimalWireCodec;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class ChampionsExactImpactS2C {
    private final UUID hitId;
    private final int entityId;
    private final UUID entityUuid;
    /**
     * Marks the event as a heal rather than damage; amount is sent as a decimal string either way.
     */
    private final boolean heal;
    private final String amount;
    private final String maximum;
    private final long tick;
    private final long revision;

    public ChampionsExactImpactS2C(
            UUID hitId,
            int entityId,
            UUID entityUuid,
            boolean heal,
            String amount,
            String maximum,
            long tick,
            long revision) {
        // Null UUIDs become a UUID of two zero longs, and a negative tick or revision becomes 0.
        this.hitId = hitId == null ? new UUID(0L, 0L) : hitId;
        this.entityId = entityId;
        this.entityUuid = entityUuid == null ? new UUID(0L, 0L) : entityUuid;
        this.heal = heal;
        // A missing or unparseable amount becomes "0" and maximum becomes "1", the same fallbacks
        // as the health sync message.
        this.amount = decimal(amount, "0");
        this.maximum = decimal(maximum, "1");
        this.tick = Math.max(0L, tick);
        this.revision = Math.max(0L, revision);
    }

    public UUID hitId() { return hitId; }
    public int entityId() { return entityId; }
    public UUID entityUuid() { return entityUuid; }
    public boolean heal() { return heal; }
    public String amount() { return amount; }
    public String maximum() { return maximum; }
    public long tick() { return tick; }
    public long revision() { return revision; }

    public static void encode(ChampionsExactImpactS2C message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.hitId);
        buffer.m_130130_(message.entityId);
        buffer.m_130077_(message.entityUuid);
        buffer.writeBoolean(message.heal);
        buffer.m_130072_(message.amount, 8448);
        buffer.m_130072_(message.maximum, 8448);
        // tick and revision follow the two strings; decode must read them in this same position.
        buffer.m_130103_(message.tick);
        buffer.m_130103_(message.revision);
    }

    public static ChampionsExactImpactS2C decode(FriendlyByteBuf buffer) {
        return new ChampionsExactImpactS2C(
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.m_130259_(),
                buffer.readBoolean(),
                buffer.m_130136_(8448),
                buffer.m_130136_(8448),
                buffer.m_130258_(),
                buffer.m_130258_());
    }

    public static void handle(ChampionsExactImpactS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleExactImpact(message)));
        context.setPacketHandled(true);
    }

    /**
     * Decodes and re-encodes the text through ExactDecimalWireCodec. Null, blank, longer-than-8448
     * or rejected text gives the fallback.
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
}
