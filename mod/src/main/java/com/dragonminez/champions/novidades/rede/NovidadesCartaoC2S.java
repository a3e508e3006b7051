package com.dragonminez.champions.novidades.rede;

import com.dragonminez.champions.novidades.NovidadesAbaServidor;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Jogador -> servidor, canal {@code NetworkDirection.PLAY_TO_SERVER}. Pedidos e eventos da aba de
 * cartões.
 *
 * <p>{@code cartao} nunca é null e é limitado a {@link #MAX_ID} caracteres.
 */
public record NovidadesCartaoC2S(byte acao, String cartao, byte indice) {

    /**
     * These values go over the wire as raw bytes, so renumbering one changes the protocol on both
     * sides.
     */
    public static final byte PEDIR = 0;
    public static final byte LIDO = 1;
    public static final byte ACAO = 2;
    public static final byte OLA = 3;
    public static final byte AUTO = 4;
    public static final byte APRESENTADA = 5;

    /** Tamanho máximo aceito de {@code cartao}. */
    public static final int MAX_ID = 32;

    /**
     * Null becomes "" and a card over MAX_ID chars keeps only its first 32, so encode always gets
     * a bounded string.
     */
    public NovidadesCartaoC2S {
        if (cartao == null) cartao = "";
        if (cartao.length() > MAX_ID) cartao = cartao.substring(0, MAX_ID);
    }

    /**
     * Field order is action, card, index, matching encode exactly. Adding a field means changing
     * both methods.
     */
    public NovidadesCartaoC2S(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.m_130136_(MAX_ID), buf.readByte());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(acao);
        buf.m_130072_(cartao, MAX_ID);
        buf.writeByte(indice);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Despacha pro servidor via {@link NovidadesAbaServidor}, na thread principal.
        ServerPlayer sender = ctx.get().getSender();
        // Without a sender there is no player to attribute the event to, so it is dropped.
        ctx.get().enqueueWork(() -> {
            if (sender != null) NovidadesAbaServidor.recebeu(sender, this);
        });
        ctx.get().setPacketHandled(true);
    }
}
