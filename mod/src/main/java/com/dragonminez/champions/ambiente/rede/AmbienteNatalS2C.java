package com.dragonminez.champions.ambiente.rede;

import com.dragonminez.champions.ambiente.cliente.NatalCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Servidor para cliente: estado do natal em JSON. O {@code agoraServidorMs}
 * deixa o cliente contar com o relógio do servidor, não com o dele.
 */
public record AmbienteNatalS2C(String json, long agoraServidorMs) {

    public static final int MAX = 32_767;

    public AmbienteNatalS2C(FriendlyByteBuf buf) {
        // Read order and the MAX limit must mirror encode; changing either side alone breaks
        // decoding of this packet.
        this(buf.m_130136_(MAX), buf.readLong());
    }

    public static void encode(AmbienteNatalS2C p, FriendlyByteBuf buf) {
        String s = p.json == null ? "" : p.json;
        // JSON longer than MAX is sent as an empty string rather than cut, so the client never
        // gets half a document.
        buf.m_130072_(s.length() > MAX ? "" : s, MAX);
        buf.writeLong(p.agoraServidorMs);
    }

    public static void handle(AmbienteNatalS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> NatalCliente.receber(p)));
        ctx.setPacketHandled(true);
    }
}
