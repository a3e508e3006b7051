/*
 * Sends a list of portals to a client as one packet. Each Portal record writes its fields with
 * escrever, and ler rebuilds it by reading the same fields in the same order. handle passes the
 * decoded packet to GarimpoRede.entregarAoCliente through the network context's work queue.
 */
package com.dragonminez.champions.garimpo.rede;

import static com.dragonminez.champions.garimpo.rede.GarimpoRede.MAX_LISTA;
import static com.dragonminez.champions.garimpo.rede.GarimpoRede.copia;
import static com.dragonminez.champions.garimpo.rede.GarimpoRede.entregarAoCliente;
import static com.dragonminez.champions.garimpo.rede.GarimpoRede.lerN;
import static com.dragonminez.champions.garimpo.rede.GarimpoRede.str;
import static com.dragonminez.champions.garimpo.rede.GarimpoRede.u8;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Portais da frente, com posicao, raios, estado e lotacao de cada um.
 */
public final class GarimpoPortaisS2C {

    public record Portal(String id, String nivelId, int nivelOrdem, int cor, String faixaLang, String dim, double x, double y, double z, float yaw, float raioAnel, float raioZona, int estado, int dentro, int noAnel, long fechaEntradaMs, boolean seuNivel, boolean quorum) {
        /**
         * Null strings become empty so str never receives null.
         */
        public Portal {
            id = id == null ? "" : id;
            nivelId = nivelId == null ? "" : nivelId;
            faixaLang = faixaLang == null ? "" : faixaLang;
            dim = dim == null ? "" : dim;
        }

        void escrever(FriendlyByteBuf buf) {
            // Each string is truncated to its own limit (48, 32, 64, 64) before writing. ler reads
            // each one with the same limit, so a limit changed on one side must change on the
            // other.
            str(buf, id, 48);
            str(buf, nivelId, 32);
            // nivelOrdem and estado keep only eight bits and read back as 0 to 255, while cor uses
            // a full four-byte int.
            u8(buf, nivelOrdem);
            buf.writeInt(cor);
            str(buf, faixaLang, 64);
            str(buf, dim, 64);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
            buf.writeFloat(yaw);
            buf.writeFloat(raioAnel);
            buf.writeFloat(raioZona);
            u8(buf, estado);
            buf.m_130130_(dentro);
            buf.m_130130_(noAnel);
            buf.writeLong(fechaEntradaMs);
            buf.writeBoolean(seuNivel);
            buf.writeBoolean(quorum);
        }

        static Portal ler(FriendlyByteBuf buf) {
            return new Portal(buf.m_130136_(48), buf.m_130136_(32), buf.readUnsignedByte(), buf.readInt(), buf.m_130136_(64), buf.m_130136_(64), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readUnsignedByte(), buf.m_130242_(), buf.m_130242_(), buf.readLong(), buf.readBoolean(), buf.readBoolean());
        }
    }

    public final List<Portal> portais;

    public GarimpoPortaisS2C(List<Portal> portais) {
        this.portais = copia(portais);
    }

    public GarimpoPortaisS2C(FriendlyByteBuf buf) {
        // There is no per-portal tag or length: the count, at most MAX_LISTA (4096), is followed
        // by the records back to back.
        int lerN = lerN(buf, MAX_LISTA);
        List lista = new ArrayList(lerN);
        for (int i = 0; i < lerN; i++) {
            lista.add(Portal.ler(buf));
        }
        this.portais = List.copyOf(lista);
    }

    public void encode(FriendlyByteBuf buf) {
        // The count is not capped here, so more than 4096 portals are written but rejected by lerN
        // when read.
        buf.m_130130_(this.portais.size());
        for (Portal portal : this.portais) {
            portal.escrever(buf);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        supplier.get().enqueueWork(() -> entregarAoCliente(this));
        supplier.get().setPacketHandled(true);
    }
}
