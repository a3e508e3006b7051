/*
 * Carries a client-to-server entrada request: an action byte from PRONTO to CANCELAR_CRIACAO, plus
 * an optional language string, slot and flag. The buffer constructor reads the fields in the order
 * encode writes them. handle then runs on the server thread, where unknown actions and
 * over-frequent packets are dropped before EntradaService.receber sees them.
 */
package com.dragonminez.champions.entrada.net;

import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.common.network.PacketRateLimiter;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class EntradaC2S {

    public static final byte PRONTO = 0;
    public static final byte IDIOMA = 1;
    public static final byte ENTRAR = 2;
    public static final byte PULAR = 3;
    public static final byte ENTRADA_RAPIDA = 4;
    public static final byte CRIAR = 5;
    public static final byte CRIADO = 6;
    public static final byte CANCELAR_CRIACAO = 7;

    public final byte acao;
    public final String idioma;
    public final int slot;
    public final boolean valor;

    /**
     * 100 ms in nanoseconds. The limit is kept per sender and per action under a key such as
     * "entrada_c2s_2" for ENTRAR.
     */
    static final long INTERVALO_NANOS = 100_000_000L;

    public EntradaC2S(byte acao, String idioma, int slot, boolean valor) {
        this.acao = acao;
        // Null becomes empty so that encode never has to write a null string.
        this.idioma = idioma == null ? "" : idioma;
        this.slot = slot;
        this.valor = valor;
    }

    /**
     * Action-only message, with an empty language, slot -1 and flag false.
     */
    public static EntradaC2S de(byte acao) {
        return new EntradaC2S(acao, "", -1, false);
    }

    public EntradaC2S(FriendlyByteBuf b) {
        this.acao = b.readByte();
        // The 16-character cap matches the one encode writes with.
        this.idioma = b.m_130136_(16);
        this.slot = b.m_130242_();
        this.valor = b.readBoolean();
    }

    public void encode(FriendlyByteBuf b) {
        b.writeByte(this.acao);
        b.m_130072_(this.idioma, 16);
        b.m_130130_(this.slot);
        b.writeBoolean(this.valor);
    }

    public static void handle(EntradaC2S msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer sender = ctx.getSender();
        ctx.enqueueWork(() -> {
            // acao is a signed byte, so wire values above 127 arrive negative and fail the lower
            // bound just like values above 7.
            if (sender == null || msg.acao < PRONTO || msg.acao > CANCELAR_CRIACAO) return;
            if (!PacketRateLimiter.allow(sender.m_20148_(), "entrada_c2s_" + msg.acao,
                    System.nanoTime(), INTERVALO_NANOS)) return;
            EntradaService.receber(sender, msg);
        });
        // Marked handled at once; the queued work runs later on the server thread.
        ctx.setPacketHandled(true);
    }
}
