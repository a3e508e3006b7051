package com.dragonminez.champions.linhagem.net;

import com.dragonminez.champions.linhagem.client.LinhagemClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C — estado dos nós da Linhagem mostrado no HUD (cargas, janelas e recargas).
 * No máximo {@link #MAX} entradas; entradas nulas são descartadas.
 */
public record LinhagemEstadoS2C(List<Entrada> entradas) {

    /** Um nó: cargas atuais e máximas, janela e recarga (em ticks, com os totais) e flags.
     *  A fábrica {@link #de} satura cada valor no limite do seu campo. */
    public record Entrada(byte no, byte cargas, byte cargasMax, short janela, short janelaTotal,
                          short recarga, short recargaTotal, byte flags) {
        /**
         * Counts and times saturate, so 200 cargas becomes 127, janela 40000 becomes 32767, and
         * negatives become 0. no and flags are only cast, so 200 wraps to -56.
         */
        public static Entrada de(int no, int cargas, int cargasMax, int janela, int janelaTotal,
                int recarga, int recargaTotal, int flags) {
            return new Entrada((byte) no, (byte) clamp(cargas, 0, 127), (byte) clamp(cargasMax, 0, 127),
                    (short) clamp(janela, 0, 32767), (short) clamp(janelaTotal, 0, 32767),
                    (short) clamp(recarga, 0, 32767), (short) clamp(recargaTotal, 0, 32767), (byte) flags);
        }
    }

    /** Cap de nós no pacote. */
    public static final int MAX = 8;

    /**
     * A null list becomes empty, null entries are dropped, and anything past MAX is ignored. The
     * stored list is immutable, so encode never writes more than MAX entries.
     */
    public LinhagemEstadoS2C {
        List<Entrada> l = new ArrayList<>();
        if (entradas != null) for (Entrada e : entradas) {
            if (e != null && l.size() < MAX) l.add(e);
        }
        entradas = List.copyOf(l);
    }

    public LinhagemEstadoS2C(FriendlyByteBuf buf) {
        this(ler(buf));
    }

    private static List<Entrada> ler(FriendlyByteBuf buf) {
        // The count is read unsigned (0..255) and capped at MAX.
        int n = Math.min(MAX, buf.readUnsignedByte());
        List<Entrada> l = new ArrayList<>(n);
        // Field order must match encode: three bytes, four shorts, then one byte, for 12 bytes per
        // entry.
        for (int i = 0; i < n; i++) l.add(new Entrada(buf.readByte(), buf.readByte(), buf.readByte(),
                buf.readShort(), buf.readShort(), buf.readShort(), buf.readShort(), buf.readByte()));
        return l;
    }

    public static void encode(LinhagemEstadoS2C m, FriendlyByteBuf buf) {
        buf.writeByte(m.entradas.size());
        for (Entrada e : m.entradas) {
            buf.writeByte(e.no());
            buf.writeByte(e.cargas());
            buf.writeByte(e.cargasMax());
            buf.writeShort(e.janela());
            buf.writeShort(e.janelaTotal());
            buf.writeShort(e.recarga());
            buf.writeShort(e.recargaTotal());
            buf.writeByte(e.flags());
        }
    }

    public static void handle(LinhagemEstadoS2C m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> LinhagemClient.onEstado(m));
        ctx.setPacketHandled(true);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
