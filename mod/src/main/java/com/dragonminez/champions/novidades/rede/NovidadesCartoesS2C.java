package com.dragonminez.champions.novidades.rede;

import com.dragonminez.champions.novidades.cliente.NovidadesAba;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Servidor -> jogador, canal {@code NetworkDirection.PLAY_TO_CLIENT}. Sincroniza a aba de cartões.
 *
 * <p>{@code json} acima de {@link #MAX_JSON} caracteres vira vazio.
 */
public record NovidadesCartoesS2C(byte modo, int naoLidas, String json) {

    public static final byte LISTA = 0;
    public static final byte ABRIR = 1;
    public static final byte CONTAGEM = 2;
    public static final byte AUTO = 3;
    public static final byte AUTO_NADA = 4;
    public static final byte AUTO_ESPERA = 5;
    public static final byte REGRAS = 6;
    public static final byte FECHAR = 7;

    /** Tamanho máximo aceito de {@code json}. */
    public static final int MAX_JSON = 1 << 17;

    /**
     * Oversized json is replaced by "", not cut. The count is clamped: 1500 is sent as 999, and -3
     * as 0.
     */
    public NovidadesCartoesS2C {
        if (json == null || json.length() > MAX_JSON) json = "";
        // O contador de não lidas fica entre 0 e 999.
        naoLidas = Math.max(0, Math.min(999, naoLidas));
    }

    /**
     * Order is mode, unread count, json, matching encode. The count is clamped again on decode.
     */
    public NovidadesCartoesS2C(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.m_130242_(), buf.m_130136_(MAX_JSON));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(modo);
        buf.m_130130_(naoLidas);
        buf.m_130072_(json, MAX_JSON);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The runnable only runs on the client dist, so on a dedicated server the message is
        // accepted and ignored.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NovidadesAba.receber(this)));
        ctx.get().setPacketHandled(true);
    }
}
