/*
 * Server-to-client message about one entity. It carries the entity id plus the same type-selected
 * byte, float and double arrays as the client message, sized instead by the server-side layouts,
 * and adds dash types 8 to 10 that are built only here. Decoding reads the entity id, then the
 * type byte, then the arrays, in the same order encode writes them. On arrival the work is queued
 * and runs only on the client distribution, where VooRede.receber consumes it. Factories fill
 * fixed positions, so readers must use the same indices a factory writes.
 */
package com.dragonminez.champions.voo.network;

import com.dragonminez.champions.voo.VooRegras;
import com.dragonminez.champions.voo.client.VooRede;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record VooS2C(int entidade, byte tipo, byte[] bytes, float[] floats, double[] doubles) {

    /**
     * Same fitting as the client message but against the server-side layout (doServidor true), so
     * one tipo can have a different shape in each direction.
     */
    public VooS2C {
        bytes = VooFio.bytes(bytes, tipo, true);
        floats = VooFio.floats(floats, tipo, true);
        doubles = VooFio.doubles(doubles, tipo, true);
    }

    public VooS2C(FriendlyByteBuf buf) {
        // Argument order fixes read order: the entity id via m_130242_, then the type byte, then
        // the arrays. This mirrors encode.
        this(buf.m_130242_(), buf.readByte(), buf);
    }

    private VooS2C(int entidade, byte tipo, FriendlyByteBuf buf) {
        this(entidade, tipo, VooFio.lerBytes(buf, tipo, true),
                VooFio.lerFloats(buf, tipo, true),
                VooFio.lerDoubles(buf, tipo, true));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entidade);
        buf.writeByte(tipo);
        VooFio.escrever(buf, tipo, true, bytes, floats, doubles);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // DistExecutor runs the inner lambda only on the client distribution, and the nested
        // supplier keeps VooRede out of reach on a dedicated server. The call itself is also
        // deferred to the main thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> VooRede.receber(this)));
        context.setPacketHandled(true);
    }

    public static VooS2C boost(int entidade, byte fase, byte motivo, float dx, float dy, float dz) {
        return new VooS2C(entidade, (byte) 0, new byte[]{fase, motivo},
                new float[]{dx, dy, dz}, new double[0]);
    }

    public static VooS2C evento(int entidade, byte evento, byte forca, float dx, float dy, float dz) {
        return new VooS2C(entidade, (byte) 1, new byte[]{evento, forca},
                new float[]{dx, dy, dz}, new double[0]);
    }

    public static VooS2C estado(int entidade, byte bank, byte flags) {
        return new VooS2C(entidade, (byte) 2, new byte[]{bank, flags},
                new float[0], new double[0]);
    }

    public static VooS2C ascensao(int entidade, int lado, boolean chao, VooRegras.Herda herda,
                                  double x, double y, double z) {
        // An accepted ascensao starts with byte 1 and then 0, followed by the lado and flag bytes
        // and four herda bytes, eight in all. This is why herda() reads the flags at index 3 and
        // the state at 4 to 7.
        byte[] cab = {1, 0, (byte) VooRegras.ladoAscensao(lado),
                (byte) VooFio.bitsAscensao(chao, herda)};
        return new VooS2C(entidade, (byte) 3, VooFio.juntar(cab, VooFio.herda(herda)),
                new float[0], new double[]{x, y, z});
    }

    public static VooS2C ascensaoNegada(int entidade, byte motivo) {
        // A refusal uses first byte 0 and puts motivo second. Any further positions the tipo-3
        // layout adds are zeros, and even without them ub(3) returns 0, so herda() on this message
        // returns null.
        return new VooS2C(entidade, (byte) 3, new byte[]{0, motivo},
                new float[0], new double[0]);
    }

    public static VooS2C acro(int entidade, int acroId, int lado, float rx, float ry, float rz) {
        return new VooS2C(entidade, (byte) 4, new byte[]{(byte) acroId, (byte) lado},
                new float[]{rx, ry, rz}, new double[0]);
    }

    public static VooS2C parede(int entidade, int modo, byte forca, float nx, float ny, float nz,
                                double px, double py, double pz) {
        return new VooS2C(entidade, (byte) 5, new byte[]{(byte) modo, forca},
                new float[]{nx, ny, nz}, new double[]{px, py, pz});
    }

    public static VooS2C quica(int entidade, byte forca, boolean agua, double px, double py, double pz) {
        return new VooS2C(entidade, (byte) 6, new byte[]{forca, (byte) (agua ? 1 : 0)},
                new float[0], new double[]{px, py, pz});
    }

    public static VooS2C hiper(int entidade, byte resultado, byte motivo) {
        return new VooS2C(entidade, (byte) 7, new byte[]{resultado, motivo},
                new float[0], new double[0]);
    }

    public static VooS2C dash(int entidade, int lado, int nivel, byte modo,
                              float dx, float dy, float dz, double px, double py, double pz) {
        return new VooS2C(entidade, (byte) 8,
                new byte[]{(byte) lado, (byte) nivel, modo},
                new float[]{dx, dy, dz}, new double[]{px, py, pz});
    }

    public static VooS2C dashResposta(int entidade, byte resultado, byte motivo) {
        return new VooS2C(entidade, (byte) 9, new byte[]{resultado, motivo},
                new float[0], new double[0]);
    }

    public static VooS2C dashConfig(int entidade, boolean ligado, float kiPct, float forcaCombate,
                                    float escalaBusca) {
        // ligado becomes byte 1 or 0, while kiPct, forcaCombate and escalaBusca go at float
        // indices 0, 1 and 2.
        return new VooS2C(entidade, (byte) 10, new byte[]{(byte) (ligado ? 1 : 0)},
                new float[]{kiPct, forcaCombate, escalaBusca}, new double[0]);
    }

    public int sb(int i) {
        return bytes != null && i >= 0 && i < bytes.length ? bytes[i] : 0;
    }

    public int ub(int i) {
        return sb(i) & 0xFF;
    }

    public float f(int i) {
        return floats != null && i >= 0 && i < floats.length ? floats[i] : 0f;
    }

    public double d(int i) {
        return doubles != null && i >= 0 && i < doubles.length ? doubles[i] : 0d;
    }

    public VooRegras.Herda herda() {
        // bit 2 of the flags byte marks an inherited state
        if ((ub(3) & 2) == 0) {
            return null;
        }
        // Indices sit two higher than in the client message because of the two leading bytes; lado
        // at index 5 is read signed.
        return VooRegras.Herda.de(ub(4), sb(5), ub(6), ub(7));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VooS2C m && m.entidade == entidade && m.tipo == tipo
                && Arrays.equals(m.bytes, bytes)
                && Arrays.equals(m.floats, floats) && Arrays.equals(m.doubles, doubles);
    }

    @Override
    public int hashCode() {
        // The entity id and type are folded in first, then each array's content hash, in the same
        // 31-multiplier chain as the client message.
        int h = 31 * entidade + tipo;
        return 31 * (31 * (31 * h + Arrays.hashCode(bytes)) + Arrays.hashCode(floats)) + Arrays.hashCode(doubles);
    }

    @Override
    public String toString() {
        return "VooS2C[entidade=" + entidade + ", tipo=" + tipo + " " + VooFio.texto(bytes, floats, doubles) + "]";
    }
}
