/*
 * Tells the client which styles are unlocked, the style in each hand, the active one, a hash (up
 * to 64 characters) and whether the system is on. The buffer constructor reads the fields in the
 * same order encode writes them, and handle passes the record to ArmasClienteNet.estilos on the
 * main thread.
 */
package com.dragonminez.champions.armas.rede;

import com.dragonminez.champions.armas.cliente.ArmasClienteNet;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Os estilos do jogador: o bitmask do que está liberado, o estilo de cada mão, o ativo,
 * um hash e se o sistema está ligado.
 */
public record ArmasEstilosS2C(int liberados, int a, int b, int ativo, String hash, boolean ligado) {

    /**
     * This shorter constructor always sends ligado as true.
     */
    public ArmasEstilosS2C(int liberados, int a, int b, int ativo, String hash) {
        this(liberados, a, b, ativo, hash, true);
    }

    public ArmasEstilosS2C(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readByte(), buf.readByte(), buf.readByte(), buf.m_130136_(64), buf.readBoolean());
    }

    public static void encode(ArmasEstilosS2C msg, FriendlyByteBuf buf) {
        // A negative mask, meaning one with bit 31 set, is sent as 0, so it arrives with no styles
        // unlocked.
        buf.m_130130_(Math.max(0, msg.liberados));
        buf.writeByte(msg.a);
        buf.writeByte(msg.b);
        buf.writeByte(msg.ativo);
        buf.m_130072_(msg.hash == null ? "" : msg.hash, 64);
        buf.writeBoolean(msg.ligado);
    }

    public boolean liberado(int indice) {
        // Only indices 0..30 are tested. With liberados = 0b101, liberado(2) is true, while
        // liberado(1) and liberado(31) are false.
        return indice >= 0 && indice < 31 && (liberados & (1 << indice)) != 0;
    }

    public static void handle(ArmasEstilosS2C msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context contexto = supplier.get();
        contexto.enqueueWork(() -> ArmasClienteNet.estilos(msg));
        contexto.setPacketHandled(true);
    }
}
