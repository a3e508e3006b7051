/*
 * Client-to-server message: a type byte selects a layout of byte, float and double fields, each
 * static factory packs one request kind into those arrays, and the server hands the decoded record
 * to VooServico.receber. Encoding writes the type byte and then the arrays through VooFio.
 * Decoding must read the type first, because it decides how many values of each kind follow. The
 * indexed getters let handlers read fields without bounds checks of their own.
 */
package com.dragonminez.champions.voo.network;

import com.dragonminez.champions.voo.VooEvento;
import com.dragonminez.champions.voo.VooRegras;
import com.dragonminez.champions.voo.VooServico;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record VooC2S(byte tipo, byte[] bytes, float[] floats, double[] doubles) {

    /**
     * Fits each array to the client-side layout for tipo: a short array gets zeros appended and a
     * long one is cut. With no layout the array is kept as given, with null becoming empty.
     */
    public VooC2S {
        bytes = VooFio.bytes(bytes, tipo, false);
        floats = VooFio.floats(floats, tipo, false);
        doubles = VooFio.doubles(doubles, tipo, false);
    }

    public VooC2S(FriendlyByteBuf buf) {
        // A private constructor receives the type byte after it has been read, since the array
        // counts depend on it.
        this(buf.readByte(), buf);
    }

    private VooC2S(byte tipo, FriendlyByteBuf buf) {
        this(tipo, VooFio.lerBytes(buf, tipo, false),
                VooFio.lerFloats(buf, tipo, false),
                VooFio.lerDoubles(buf, tipo, false));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(tipo);
        VooFio.escrever(buf, tipo, false, bytes, floats, doubles);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Queued so VooServico runs on the main thread; getSender() supplies the player who sent
        // the packet.
        context.enqueueWork(() -> VooServico.receber(context.getSender(), this));
        context.setPacketHandled(true);
    }

    public static VooC2S boost(boolean ligar) {
        return new VooC2S((byte) 0, new byte[]{(byte) (ligar ? 1 : 0)},
                new float[0], new double[0]);
    }

    public static VooC2S evento(VooEvento e, float forca01, float dx, float dy, float dz) {
        return new VooC2S((byte) 1,
                new byte[]{(byte) e.id, VooRegras.forcaParaByte(forca01)},
                VooRegras.direcao(dx, dy, dz), new double[0]);
    }

    public static VooC2S estado(float bankGraus, int flags) {
        // Only the low eight bits of flags are sent, so 0x1FF becomes 0xFF.
        return new VooC2S((byte) 2,
                new byte[]{VooRegras.bankParaByte(bankGraus), (byte) (flags & 0xFF)},
                new float[0], new double[0]);
    }

    public static VooC2S ascensao(int lado, boolean chao, VooRegras.Herda herda) {
        // The header is ladoAscensao's value and a flag byte (1 for chao, 2 when herda is
        // present), followed by four herda bytes, six in all. herda() below reads the flags at
        // index 1 and the state at 2 to 5.
        byte[] cab = {(byte) VooRegras.ladoAscensao(lado), (byte) VooFio.bitsAscensao(chao, herda)};
        return new VooC2S((byte) 3, VooFio.juntar(cab, VooFio.herda(herda)),
                new float[0], new double[0]);
    }

    public static VooC2S acro(int acroId, int lado, float rx, float ry, float rz) {
        return new VooC2S((byte) 4,
                new byte[]{(byte) acroId, (byte) lado},
                VooRegras.direcao(rx, ry, rz), new double[0]);
    }

    public static VooC2S parede(int modo, float forca01, float nx, float ny, float nz, double px, double py, double pz) {
        return new VooC2S((byte) 5,
                new byte[]{(byte) modo, VooRegras.forcaParaByte(forca01)},
                VooRegras.direcao(nx, ny, nz), new double[]{px, py, pz});
    }

    public static VooC2S quica(float forca01, boolean agua, double px, double py, double pz) {
        return new VooC2S((byte) 6,
                new byte[]{VooRegras.forcaParaByte(forca01), (byte) (agua ? 1 : 0)},
                new float[0], new double[]{px, py, pz});
    }

    public static VooC2S hiper(boolean pedir) {
        return new VooC2S((byte) 7, new byte[]{(byte) (pedir ? 1 : 0)}, new float[0], new double[0]);
    }

    public static VooC2S floreio(int floreioId, int lado) {
        return acro(floreioId, lado, 0f, 0f, 0f);
    }

    public int sb(int i) {
        // Any index outside the array, or a null array, yields 0 instead of throwing.
        return bytes != null && i >= 0 && i < bytes.length ? bytes[i] : 0;
    }

    public int ub(int i) {
        // A stored byte of -1 reads as 255 here but as -1 from sb.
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
        if ((ub(1) & 2) == 0) {
            return null;
        }
        // Argument order matches what VooFio.herda writes: tipo, lado, dur, t0. Only lado is read
        // signed.
        return VooRegras.Herda.de(ub(2), sb(3), ub(4), ub(5));
    }

    @Override
    public boolean equals(Object o) {
        // Compares array contents, since the generated record equals would compare array
        // references.
        return o instanceof VooC2S m && m.tipo == tipo && Arrays.equals(m.bytes, bytes)
                && Arrays.equals(m.floats, floats) && Arrays.equals(m.doubles, doubles);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * (31 * tipo + Arrays.hashCode(bytes)) + Arrays.hashCode(floats)) + Arrays.hashCode(doubles);
    }

    @Override
    public String toString() {
        return "VooC2S[tipo=" + tipo + " " + VooFio.texto(bytes, floats, doubles) + "]";
    }
}
