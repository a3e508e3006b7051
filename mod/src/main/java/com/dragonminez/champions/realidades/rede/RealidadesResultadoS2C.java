/*
 * Carries the result of a finished run from server to client. The field constructor replaces null
 * text with "" and "[]". encode writes the fields in a fixed order that the buffer constructor
 * reads back in the same order. handle queues the card for RealidadesRede.entregarAoCliente on the
 * main thread.
 */
package com.dragonminez.champions.realidades.rede;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class RealidadesResultadoS2C {

    public final String subida;

    public final int rota;
    public final int resultado;

    public final long tempoMs;
    public final boolean recordePessoal;
    public final int quedas;
    public final int vestigios;
    public final int nota;

    public final int posicaoSemana;
    public final int subiu;

    public final String marcosJson;

    public static final int MAX_MARCOS = 4000;
    /**
     * Grade codes 0 to 3, from best to worst letter, each fitting the single byte that carries
     * nota.
     */
    public static final int NOTA_S = 0;
    public static final int NOTA_A = 1;
    public static final int NOTA_B = 2;
    public static final int NOTA_C = 3;

    public RealidadesResultadoS2C(String subida, int rota, int resultado, long tempoMs,
                                  boolean recordePessoal, int quedas, int vestigios,
                                  int nota, int posicaoSemana, int subiu, String marcosJson) {
        this.subida = subida == null ? "" : subida;
        this.rota = rota; this.resultado = resultado; this.tempoMs = tempoMs;
        this.recordePessoal = recordePessoal; this.quedas = quedas; this.vestigios = vestigios;
        this.nota = nota; this.posicaoSemana = posicaoSemana; this.subiu = subiu;
        this.marcosJson = marcosJson == null ? "[]" : marcosJson;
    }

    /**
     * The reads must match the order and widths used by encode; any change on one side needs the
     * same change on the other.
     */
    public RealidadesResultadoS2C(FriendlyByteBuf buf) {
        this.subida = buf.m_130136_(16);
        this.rota = buf.readUnsignedByte();
        this.resultado = buf.readUnsignedByte();
        this.tempoMs = buf.readLong();
        this.recordePessoal = buf.readBoolean();
        this.quedas = buf.readUnsignedByte();
        this.vestigios = buf.m_130242_();
        this.nota = buf.readUnsignedByte();
        this.posicaoSemana = buf.m_130242_();
        this.subiu = buf.m_130242_();
        this.marcosJson = buf.m_130136_(MAX_MARCOS);
    }

    public void encode(FriendlyByteBuf buf) {
        RealidadesRede.str(buf, subida, 16);
        // Values above 255 are clamped by u8, so 300 falls (quedas) arrive as 255.
        RealidadesRede.u8(buf, rota); RealidadesRede.u8(buf, resultado);
        buf.writeLong(tempoMs);
        buf.writeBoolean(recordePessoal);
        RealidadesRede.u8(buf, quedas);
        // Negative counts are sent as 0.
        buf.m_130130_(Math.max(0, vestigios));
        RealidadesRede.u8(buf, nota);
        buf.m_130130_(Math.max(0, posicaoSemana));
        buf.m_130130_(Math.max(0, subiu));
        RealidadesRede.str(buf, marcosJson, MAX_MARCOS);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> RealidadesRede.entregarAoCliente(this));
        ctx.get().setPacketHandled(true);
    }
}
