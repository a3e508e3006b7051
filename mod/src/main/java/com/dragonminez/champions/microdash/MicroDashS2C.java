/*
 * One server-to-client packet shape carries four kinds, chosen by tipo: config JSON, a request
 * response, another entity's dash, and a perfect-dodge notice. Each factory fills the generic
 * slots its kind uses and zeroes the rest. encode and the buffer constructor must keep the same
 * field order. handle queues the packet to the client receiver on the main thread.
 */
package com.dragonminez.champions.microdash;

import com.dragonminez.champions.microdash.client.MicroDashCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record MicroDashS2C(int tipo, int a, int b, int c, int d,
                           double fx, double fy, double fz, float gx, float gz,
                           String json) {

    public static final int CONFIG = 0;
    public static final int RESPOSTA = 1;
    public static final int REMOTO = 2;
    public static final int PERFEITO = 3;

    /**
     * Reads in exactly encode's order; b, c and d travel as one byte each, and json is bounded at
     * 8192.
     */
    public MicroDashS2C(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.m_130242_(), buf.readByte(), buf.readByte(), buf.readByte(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(),
                buf.m_130136_(8192));
    }

    public static MicroDashS2C config(String json) {
        return new MicroDashS2C(CONFIG, 0, 0, 0, 0, 0.0, 0.0, 0.0, 0.0F, 0.0F, json);
    }

    /**
     * The motive is sent by ordinal, so the constant order of Motivo is part of the wire format.
     */
    public static MicroDashS2C resposta(int seq, boolean aceito, MicroDashRegras.Motivo m, int elo) {
        return new MicroDashS2C(RESPOSTA, seq, aceito ? 1 : 0, m.ordinal(), elo,
                0.0, 0.0, 0.0, 0.0F, 0.0F, "");
    }

    public static MicroDashS2C remoto(int entidade, int elo, double x, double y, double z,
                                      float dx, float dz, int lado) {
        return remoto(entidade, elo, x, y, z, dx, dz, lado, 0);
    }

    public static MicroDashS2C remoto(int entidade, int elo, double x, double y, double z,
                                      float dx, float dz, int lado, int seq) {
        return remoto(entidade, elo, x, y, z, dx, dz, lado, seq, 0, false);
    }

    /**
     * Packs lado into bits 0-2, vertical into bits 3-4 and voo into bit 5 of b, and keeps only the
     * low 8 bits of seq. Lado 3 with vertical 2 and voo gives 0x33.
     */
    public static MicroDashS2C remoto(int entidade, int elo, double x, double y, double z,
                                      float dx, float dz, int lado, int seq, int vertical, boolean voo) {
        if (!ladoValido(lado)) throw new IllegalArgumentException("Microdash side must be 1..4");
        int flags = (lado & 0x07) | ((vertical & 0x03) << 3) | (voo ? 0x20 : 0);
        return new MicroDashS2C(REMOTO, entidade, flags, seq & 0xFF, elo,
                x, y, z, dx, dz, "");
    }

    /**
     * Only the low three bits are checked, so 9 counts as side 1.
     */
    public static boolean ladoValido(int lado) {
        int ladoNum = lado & 0x07;
        return ladoNum >= 1 && ladoNum <= 4;
    }

    public static int lado(int b) { return b & 0x07; }
    public static int vertical(int b) { return (b >> 3) & 0x03; }
    public static boolean voo(int b) { return (b & 0x20) != 0; }

    public static MicroDashS2C perfeito(int entidade) {
        return new MicroDashS2C(PERFEITO, entidade, 0, 0, 0, 0.0, 0.0, 0.0, 0.0F, 0.0F, "");
    }

    public static void encode(MicroDashS2C p, FriendlyByteBuf b) {
        b.writeByte(p.tipo);
        b.m_130130_(p.a);
        b.writeByte(p.b);
        b.writeByte(p.c);
        b.writeByte(p.d);
        b.writeDouble(p.fx);
        b.writeDouble(p.fy);
        b.writeDouble(p.fz);
        b.writeFloat(p.gx);
        b.writeFloat(p.gz);
        // A null json is written as an empty string so the reader always finds one.
        b.m_130072_(p.json == null ? "" : p.json, 8192);
    }

    /**
     * The receiver runs only on the client dist; the packet is marked handled right away.
     */
    public static void handle(MicroDashS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        MicroDashCliente.receber(p)));
        ctx.setPacketHandled(true);
    }
}
