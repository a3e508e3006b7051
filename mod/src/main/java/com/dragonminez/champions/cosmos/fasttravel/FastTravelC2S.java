/*
 * Client-to-server fast-travel request carrying an operation code, a body id, a number and a
 * session id. The decoding constructor reads the fields in the same order encode writes them.
 * handle runs the work later through the network context, drops requests with no sending player or
 * an unknown op, and passes the rest to FastTravelService.receive.
 */
package com.dragonminez.champions.cosmos.fasttravel;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record FastTravelC2S(int op, String body, long valor, long sessao) {

    /**
     * Valid op codes are the contiguous range ESTADO..PRONTO (0 to 5), which handle checks by
     * bounds, so a new code must extend PRONTO.
     */
    public static final int ESTADO = 0;
    public static final int COTAR = 1;
    public static final int INICIAR = 2;
    public static final int CANCELAR = 3;
    public static final int PULAR = 4;
    public static final int PRONTO = 5;

    public FastTravelC2S(FriendlyByteBuf b) {
        this(b.m_130242_(), b.m_130136_(160),
                b.m_130258_(), b.m_130258_());
    }

    public static void encode(FastTravelC2S p, FriendlyByteBuf b) {
        b.m_130130_(p.op);
        // Null becomes "" and longer text is cut to 160 chars, matching the 160 limit the decoding
        // constructor reads with.
        b.m_130072_(p.body == null ? "" : p.body.length() > 160
                ? p.body.substring(0, 160) : p.body,
                160);
        // Negative valor and sessao are sent as 0.
        b.m_130103_(Math.max(0L, p.valor));
        b.m_130103_(Math.max(0L, p.sessao));
    }

    public static void handle(FastTravelC2S p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || p.op < ESTADO || p.op > PRONTO) return;
            FastTravelService.receive(player, p);
        });
        // Marked handled right away; the enqueued work runs separately.
        ctx.setPacketHandled(true);
    }
}
