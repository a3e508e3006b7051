package com.dragonminez.champions.novidades.rede;

import com.dragonminez.champions.novidades.NovidadesServidor;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Jogador -> servidor, canal {@code NetworkDirection.PLAY_TO_SERVER}. Vocabulário do trailer.
 *
 * <p>{@code id} nunca é null e é limitado a {@link #MAX_ID} caracteres.
 */
public record NovidadesC2S(byte acao, String id) {

    public static final byte VISTO = 0;
    public static final byte LIVRE = 1;
    public static final byte FIM = 2;

    /** Tamanho máximo aceito de {@code id}. */
    public static final int MAX_ID = 32;

    /**
     * Normalizes every instance, whether built locally or decoded: null becomes "" and an id over
     * MAX_ID chars is cut to its first 32.
     */
    public NovidadesC2S {
        if (id == null) id = "";
        if (id.length() > MAX_ID) id = id.substring(0, MAX_ID);
    }

    /**
     * Reads fields in the same order encode writes them, action then id, so the two sides must
     * change together.
     */
    public NovidadesC2S(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.m_130136_(MAX_ID));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(acao);
        buf.m_130072_(id, MAX_ID);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Despacha pro servidor via {@link NovidadesServidor}, na thread principal.
        ServerPlayer sender = ctx.get().getSender();
        // The sender is captured before queuing. A message with no sender is dropped.
        ctx.get().enqueueWork(() -> {
            if (sender != null) NovidadesServidor.recebeu(sender, this);
        });
        ctx.get().setPacketHandled(true);
    }
}
