package com.dragonminez.champions.novidades.rede;

import com.dragonminez.champions.novidades.cliente.NovidadesCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Servidor -> jogador, canal {@code NetworkDirection.PLAY_TO_CLIENT}. Vocabulário do trailer.
 *
 * <p>{@code json} null ou acima de {@link #MAX_JSON} caracteres vira {@code "{}"}.
 */
public record NovidadesS2C(byte modo, String json) {

    /**
     * Mode codes are sent as raw bytes and read by value on the client, so they must not be
     * renumbered.
     */
    public static final byte SELECAO = 0;
    public static final byte AGORA = 1;
    public static final byte LIVRE = 2;
    public static final byte NADA = 3;
    public static final byte ESPERA = 4;

    /** Tamanho máximo aceito de {@code json}. */
    public static final int MAX_JSON = 16384;

    /**
     * Unlike the tab message, the fallback here is "{}", not "". A 20000-char json is sent as
     * "{}".
     */
    public NovidadesS2C {
        if (json == null || json.length() > MAX_JSON) json = "{}";
    }

    /**
     * Order is mode, then json, matching encode.
     */
    public NovidadesS2C(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.m_130136_(MAX_JSON));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(modo);
        buf.m_130072_(json, MAX_JSON);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Só roda no cliente. Despacha enfileirado, via {@link NovidadesCliente}.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> NovidadesCliente.receber(this)));
        // Marked handled on every dist, including where the queued runnable does nothing.
        ctx.get().setPacketHandled(true);
    }
}
