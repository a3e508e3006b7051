package com.dragonminez.champions.linhagem.net;

import com.dragonminez.champions.linhagem.LinhagemServico;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S — o jogador comanda uma ação na Árvore da Linhagem da sua forma, sobre o nó {@code no}.
 * O servidor é a fonte-de-verdade da validação.
 */
public record LinhagemAcaoC2S(byte acao, byte no) {

    public static final byte DESBLOQUEAR = 0;
    /** Redistribuição grátis. */
    public static final byte REDISTRIBUIR_GRATIS = 1;
    /** Pede ao servidor o sync do estado da linhagem. */
    public static final byte PEDIR_SYNC = 2;

    /**
     * Reads acao then no, the same order encode writes them.
     */
    public LinhagemAcaoC2S(FriendlyByteBuf buf) { this(buf.readByte(), buf.readByte()); }

    public static void encode(LinhagemAcaoC2S m, FriendlyByteBuf buf) {
        buf.writeByte(m.acao); buf.writeByte(m.no);
    }

    public static void handle(LinhagemAcaoC2S m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // A null sender makes the action a silent no-op.
        ServerPlayer sender = ctx.getSender();
        ctx.enqueueWork(() -> {
            // acao and no arrive unchecked. Any validation of them belongs to LinhagemServico.
            if (sender != null) LinhagemServico.acao(sender, m.acao, m.no);
        });
        ctx.setPacketHandled(true);
    }
}
