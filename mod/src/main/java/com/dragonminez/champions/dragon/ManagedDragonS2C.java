package com.dragonminez.champions.dragon;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client packet for a Core-managed dragon presentation.
 *
 * <p>The packet carries a dimension identifier and position, not a cached level
 * or entity: receivers resolve the current world when they process it.</p>
 *
 * <p>{@code summoner} is the summoner's id, or {@code -1} when there is none.</p>
 */
public record ManagedDragonS2C(String dimension, BlockPos position,
                               long elapsed, String phase, float facingYaw,
                               int summoner) {

    /** Sem yaw e sem quem invocou. */
    public ManagedDragonS2C(String dimension, BlockPos position, long elapsed, String phase) {
        this(dimension, position, elapsed, phase, 0.0F, -1);
    }

    /** Sem quem invocou. */
    public ManagedDragonS2C(String dimension, BlockPos position, long elapsed, String phase, float facingYaw) {
        this(dimension, position, elapsed, phase, facingYaw, -1);
    }

    public ManagedDragonS2C {
        // NaN ou infinito vira 0; o resto fica dentro de (-360, 360).
        facingYaw = Float.isFinite(facingYaw) ? (facingYaw % 360.0F) : 0.0F;
    }

    public static void encode(ManagedDragonS2C p, FriendlyByteBuf buf) {
        // Fields must be written in exactly the order decode reads them. The 128 and 24 limits
        // must match the ones decode uses.
        buf.m_130072_(p.dimension, 128);
        buf.m_130064_(p.position);
        buf.writeLong(p.elapsed);
        buf.m_130072_(p.phase, 24);
        buf.writeFloat(p.facingYaw);
        // +1 para que o -1 (sem quem invocou) caiba no varint como 0.
        buf.m_130130_(p.summoner + 1);
    }

    public static ManagedDragonS2C decode(FriendlyByteBuf buf) {
        // elapsed limitado a [0, 90000].
        return new ManagedDragonS2C(buf.m_130136_(128), buf.m_130135_(),
                Math.max(0L, Math.min(90_000L, buf.readLong())),
                buf.m_130136_(24),
                buf.readFloat(),
                buf.m_130242_() - 1);
    }

    public static void handle(ManagedDragonS2C p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The work runs later on the client thread. The packet is marked handled right away.
        c.enqueueWork(() -> {
            // Sem apresentacao registrada que aceite o pacote, vale a padrao.
            if (!DragonPresentations.dispatch(p)) {
                ManagedDragonPresentation.accept(p);
            }
        });
        c.setPacketHandled(true);
    }
}
