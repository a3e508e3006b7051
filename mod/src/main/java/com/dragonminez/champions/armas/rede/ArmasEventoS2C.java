/*
 * Sends a batch of combat events together with the server tick. encode writes the tick, a count
 * capped at 256, and then the fixed fields of each event, and ler reads them back in the same
 * order. Entity ids are shifted up by one so that -1 (nobody) travels as 0. The ponta and cleave
 * flags are packed into a single byte. The client handles the batch through ArmasClienteNet.evento
 * on the main thread.
 */
package com.dragonminez.champions.armas.rede;

import com.dragonminez.champions.armas.cliente.ArmasClienteNet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Eventos de combate do servidor para o cliente; entidades viajam por id. */
public record ArmasEventoS2C(long tickServidor, List<Ev> eventos) {

    /**
     * @param de/para  ids de entidade (-1 = ninguem)
     * @param ponta    o toque caiu na ponta da arma
     * @param cleave   o golpe encostou em vários de uma vez
     */
    public record Ev(int tipo, int de, int para, float x, float y, float z, float dx, float dy, float dz,
                     int classe, float valor, int passo, int janela, boolean ponta, boolean cleave) {
        /** Construtor sem cleave (fica false). */
        public Ev(int tipo, int de, int para, float x, float y, float z, float dx, float dy, float dz,
                  int classe, float valor, int passo, int janela, boolean ponta) {
            // Old call sites that lack the cleave argument get false.
            this(tipo, de, para, x, y, z, dx, dy, dz, classe, valor, passo, janela, ponta, false);
        }
    }

    public ArmasEventoS2C(FriendlyByteBuf buf) {
        this(buf.m_130258_(), ler(buf));
    }

    private static List<Ev> ler(FriendlyByteBuf buf) {
        // Both sides cap the count at 256, so any events past the 256th in a list are never sent
        // or read.
        int n = Math.min(256, buf.m_130242_());
        List<Ev> eventos = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int tipo = buf.readUnsignedByte();
            // This undoes the +1 shift from encode: wire 0 becomes -1 (nobody), and wire 8 becomes
            // entity 7.
            int de = buf.m_130242_() - 1;
            int para = buf.m_130242_() - 1;
            float x = buf.readFloat();
            float y = buf.readFloat();
            float z = buf.readFloat();
            float dx = buf.readFloat();
            float dy = buf.readFloat();
            float dz = buf.readFloat();
            int classe = buf.readByte();
            float valor = buf.readFloat();
            int passo = buf.readShort();
            int janela = buf.readUnsignedByte();
            // Bit 0 of this byte holds ponta and bit 1 holds cleave.
            int bits = buf.readUnsignedByte();
            eventos.add(new Ev(tipo, de, para, x, y, z, dx, dy, dz, classe, valor, passo, janela,
                    (bits & 1) != 0, (bits & 2) != 0));
        }
        return eventos;
    }

    public static void encode(ArmasEventoS2C msg, FriendlyByteBuf buf) {
        // A negative tick is sent as 0.
        buf.m_130103_(Math.max(0, msg.tickServidor));
        int n = Math.min(256, msg.eventos.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Ev e = msg.eventos.get(i);
            buf.writeByte(e.tipo & 0xFF);
            // The shift makes -1 travel as 0 and 7 travel as 8. Any id below -1 is also sent as 0
            // and arrives as -1.
            buf.m_130130_(Math.max(0, e.de + 1));
            buf.m_130130_(Math.max(0, e.para + 1));
            buf.writeFloat(e.x); buf.writeFloat(e.y); buf.writeFloat(e.z);
            buf.writeFloat(e.dx); buf.writeFloat(e.dy); buf.writeFloat(e.dz);
            buf.writeByte(e.classe);
            // A non-finite valor is sent as 0, while positions and directions are written as they
            // are.
            buf.writeFloat(Float.isFinite(e.valor) ? e.valor : 0f);
            buf.writeShort(e.passo);
            buf.writeByte(e.janela & 0xFF);
            buf.writeByte((e.ponta ? 1 : 0) | (e.cleave ? 2 : 0));
        }
    }

    public static void handle(ArmasEventoS2C msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context contexto = supplier.get();
        contexto.enqueueWork(() -> ArmasClienteNet.evento(msg));
        contexto.setPacketHandled(true);
    }
}
