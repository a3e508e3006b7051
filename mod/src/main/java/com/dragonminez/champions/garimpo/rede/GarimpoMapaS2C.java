/*
 * Sends the map's geometry from server to client. It holds a name and version, an anchor with a
 * rotation, the lists of Doca and Extratora entries, a kat point with its radius, a des point, a
 * list of float radii, min/max bounds and a list of Ambiente entries. encode writes each list as
 * its size followed by its entries. The buffer constructor reads the identical sequence and passes
 * every count to GarimpoRede.lerN with 4096. Each nested record pairs an escrever with a static
 * ler that must mirror it field for field.
 */
package com.dragonminez.champions.garimpo.rede;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Servidor → jogador: a geometria do mapa — a âncora, as docas, as extratoras, os raios, os
 * limites e o ambiente.
 */
public final class GarimpoMapaS2C {

    /**
     * Its explicit canonical constructor swaps a null id for an empty string, so escrever never
     * passes GarimpoRede.str a null.
     */
    public record Doca(int idx, String id, double x, double y, double z, float yaw, float raio) {
        public Doca(int idx, String id, double x, double y, double z, float yaw, float raio) {
            this.idx = idx;
            this.id = id == null ? "" : id;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.raio = raio;
        }

        /**
         * On read, each dock is 33 fixed bytes: idx 1, three doubles 24, and yaw plus raio 8. The
         * id text, capped at 16, comes after idx, and ler must consume the fields in this same
         * order.
         */
        void escrever(FriendlyByteBuf buf) {
            GarimpoRede.u8(buf, idx);
            GarimpoRede.str(buf, id, 16);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
            buf.writeFloat(yaw);
            buf.writeFloat(raio);
        }

        /**
         * Arguments are evaluated left to right, which is what lets this single expression read
         * idx, id, x, y, z, yaw and raio in escrever's order. idx arrives in 0..255.
         */
        static Doca ler(FriendlyByteBuf buf) {
            return new Doca(buf.readUnsignedByte(), buf.m_130136_(16),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat());
        }
    }

    /**
     * Has no text field, so it keeps the implicit record constructor. On read, each entry is a
     * fixed 57 bytes: idx 1, position 24, raioAnel and alturaAnel 8, and the ej point 24.
     */
    public record Extratora(int idx, double x, double y, double z, float raioAnel, float alturaAnel,
                            double ejX, double ejY, double ejZ) {
        void escrever(FriendlyByteBuf buf) {
            GarimpoRede.u8(buf, idx);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
            buf.writeFloat(raioAnel);
            buf.writeFloat(alturaAnel);
            buf.writeDouble(ejX);
            buf.writeDouble(ejY);
            buf.writeDouble(ejZ);
        }

        static Extratora ler(FriendlyByteBuf buf) {
            return new Extratora(buf.readUnsignedByte(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble());
        }
    }

    /**
     * Like Doca, its canonical constructor turns a null tipo into an empty string. tipo is capped
     * at 16 in both escrever and ler, followed by 32 bytes of position and the two floats.
     */
    public record Ambiente(String tipo, double x, double y, double z, float a, float b) {
        public Ambiente(String tipo, double x, double y, double z, float a, float b) {
            this.tipo = tipo == null ? "" : tipo;
            this.x = x;
            this.y = y;
            this.z = z;
            this.a = a;
            this.b = b;
        }

        void escrever(FriendlyByteBuf buf) {
            GarimpoRede.str(buf, tipo, 16);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
            buf.writeFloat(a);
            buf.writeFloat(b);
        }

        static Ambiente ler(FriendlyByteBuf buf) {
            return new Ambiente(buf.m_130136_(16), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readFloat(), buf.readFloat());
        }
    }

    public final String mapaNome;
    public final int mapaVersao;
    public final double ancX;
    public final double ancY;
    public final double ancZ;
    public final int rotacao;
    public final List<Doca> docas;
    public final List<Extratora> extratoras;
    public final double katX;
    public final double katY;
    public final double katZ;
    public final float katRaio;
    public final double desX;
    public final double desY;
    public final double desZ;
    /**
     * Each radius is a boxed Float that takes four bytes on the wire, so three radii cost their
     * count plus 12 bytes.
     */
    public final List<Float> raios;
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;
    public final List<Ambiente> ambiente;

    public GarimpoMapaS2C(String mapaNome, int mapaVersao, double ancX, double ancY, double ancZ,
                          int rotacao, List<Doca> docas, List<Extratora> extratoras,
                          double katX, double katY, double katZ, float katRaio,
                          double desX, double desY, double desZ, List<Float> raios,
                          double minX, double minY, double minZ,
                          double maxX, double maxY, double maxZ, List<Ambiente> ambiente) {
        this.mapaNome = mapaNome == null ? "" : mapaNome;
        this.mapaVersao = mapaVersao;
        this.ancX = ancX;
        this.ancY = ancY;
        this.ancZ = ancZ;
        this.rotacao = rotacao;
        this.docas = GarimpoRede.copia(docas);
        this.extratoras = GarimpoRede.copia(extratoras);
        this.katX = katX;
        this.katY = katY;
        this.katZ = katZ;
        this.katRaio = katRaio;
        this.desX = desX;
        this.desY = desY;
        this.desZ = desZ;
        this.raios = GarimpoRede.copia(raios);
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.ambiente = GarimpoRede.copia(ambiente);
    }

    public GarimpoMapaS2C(FriendlyByteBuf buf) {
        this.mapaNome = buf.m_130136_(32);
        this.mapaVersao = buf.m_130242_();
        this.ancX = buf.readDouble();
        this.ancY = buf.readDouble();
        this.ancZ = buf.readDouble();
        this.rotacao = buf.m_130242_();
        // Each count is read just before its own entries. The four lists must therefore sit in
        // encode at exactly the same positions among the scalar fields as they are read here.
        int nd = GarimpoRede.lerN(buf, 4096);
        List<Doca> ld = new ArrayList<>(nd);
        for (int i = 0; i < nd; i++) ld.add(Doca.ler(buf));
        // List.copyOf makes each received list unmodifiable, the same treatment given to
        // extratoras, raios and ambiente below.
        this.docas = List.copyOf(ld);
        int ne = GarimpoRede.lerN(buf, 4096);
        List<Extratora> le = new ArrayList<>(ne);
        for (int i = 0; i < ne; i++) le.add(Extratora.ler(buf));
        this.extratoras = List.copyOf(le);
        this.katX = buf.readDouble();
        this.katY = buf.readDouble();
        this.katZ = buf.readDouble();
        this.katRaio = buf.readFloat();
        this.desX = buf.readDouble();
        this.desY = buf.readDouble();
        this.desZ = buf.readDouble();
        int nr = GarimpoRede.lerN(buf, 4096);
        List<Float> lr = new ArrayList<>(nr);
        for (int i = 0; i < nr; i++) lr.add(buf.readFloat());
        this.raios = List.copyOf(lr);
        this.minX = buf.readDouble();
        this.minY = buf.readDouble();
        this.minZ = buf.readDouble();
        this.maxX = buf.readDouble();
        this.maxY = buf.readDouble();
        this.maxZ = buf.readDouble();
        int na = GarimpoRede.lerN(buf, 4096);
        List<Ambiente> la = new ArrayList<>(na);
        for (int i = 0; i < na; i++) la.add(Ambiente.ler(buf));
        this.ambiente = List.copyOf(la);
    }

    /**
     * Example: with two docks, one extractor, three radii and no Ambiente, the fixed-width bytes
     * are 24 for the anchor, 66 for the docks, 57 for the extractor, 28 for kat, 24 for des, 12
     * for the radii and 48 for the bounds. That makes 259 bytes before the texts and the m_130130_
     * values.
     */
    public void encode(FriendlyByteBuf buf) {
        GarimpoRede.str(buf, mapaNome, 32);
        buf.m_130130_(mapaVersao);
        buf.writeDouble(ancX);
        buf.writeDouble(ancY);
        buf.writeDouble(ancZ);
        buf.m_130130_(rotacao);
        buf.m_130130_(docas.size());
        for (Doca d : docas) d.escrever(buf);
        buf.m_130130_(extratoras.size());
        for (Extratora e : extratoras) e.escrever(buf);
        buf.writeDouble(katX);
        buf.writeDouble(katY);
        buf.writeDouble(katZ);
        buf.writeFloat(katRaio);
        buf.writeDouble(desX);
        buf.writeDouble(desY);
        buf.writeDouble(desZ);
        buf.m_130130_(raios.size());
        // Each Float is unboxed for writeFloat and rebuilt by readFloat on the client, so the
        // radii keep full float precision.
        for (Float r : raios) buf.writeFloat(r);
        buf.writeDouble(minX);
        buf.writeDouble(minY);
        buf.writeDouble(minZ);
        buf.writeDouble(maxX);
        buf.writeDouble(maxY);
        buf.writeDouble(maxZ);
        buf.m_130130_(ambiente.size());
        for (Ambiente a : ambiente) a.escrever(buf);
    }

    /**
     * The geometry reaches GarimpoRede.entregarAoCliente only when the queued work runs, after
     * this method has already marked the packet handled.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> GarimpoRede.entregarAoCliente(this));
        ctx.get().setPacketHandled(true);
    }
}
