/*
 * Describes a short effect sent from server to client: a type id, a reference string, start time
 * and duration in ms, a position, a radius and a small JSON string of extras. It is created from
 * an FxTipo or a raw id and serialized in the layout shown in the header. The buffer constructor
 * reads that layout back in the same order. handle delivers the decoded effect to
 * RealidadesRede.entregarAoCliente on the game thread.
 */
package com.dragonminez.champions.realidades.rede;

import com.dragonminez.champions.realidades.comum.FxTipo;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: um efeito curto (comum.FxTipo).
 *   [u8 tipo][str48 ref][i64 inicioMs][i32 duracaoMs][f64 x][f64 y][f64 z][f32 raio][str512 extraJson]
 *
 * extraJson é um objeto JSON pequeno.
 */
public final class RealidadesFxS2C {

    /**
     * The same limit is used both when writing extraJson and when reading it, so the two sides
     * stay in step if it changes.
     */
    public static final int MAX_EXTRA = 512;

    public final int tipo;
    public final String ref;
    public final long inicioMs;
    public final int duracaoMs;
    public final double x, y, z;
    public final float raio;
    public final String extraJson;

    public RealidadesFxS2C(int tipo, String ref, long inicioMs, int duracaoMs,
                    double x, double y, double z, float raio, String extraJson) {
        this.tipo = tipo;
        // Null strings are stored as "" so encode always writes a string.
        this.ref = ref == null ? "" : ref;
        this.inicioMs = inicioMs;
        this.duracaoMs = duracaoMs;
        this.x = x;
        this.y = y;
        this.z = z;
        this.raio = raio;
        this.extraJson = extraJson == null ? "" : extraJson;
    }

    public RealidadesFxS2C(FxTipo tipo, String ref, long inicioMs, int duracaoMs,
                    double x, double y, double z, float raio, String extraJson) {
        // The FxTipo's id() becomes the byte sent as tipo.
        this(tipo.id(), ref, inicioMs, duracaoMs, x, y, z, raio, extraJson);
    }

    public RealidadesFxS2C(FriendlyByteBuf buf) {
        // Reads in encode's order: byte type, ref capped at 48, long start, int duration, three
        // doubles, float radius, then extraJson.
        this.tipo = buf.readUnsignedByte();
        this.ref = buf.m_130136_(48);
        this.inicioMs = buf.readLong();
        this.duracaoMs = buf.readInt();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.raio = buf.readFloat();
        this.extraJson = buf.m_130136_(MAX_EXTRA);
    }

    public void encode(FriendlyByteBuf buf) {
        RealidadesRede.u8(buf, tipo);
        RealidadesRede.str(buf, ref, 48);
        buf.writeLong(inicioMs);
        buf.writeInt(duracaoMs);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(raio);
        RealidadesRede.str(buf, extraJson, MAX_EXTRA);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> RealidadesRede.entregarAoCliente(this));
        ctx.get().setPacketHandled(true);
    }
}
