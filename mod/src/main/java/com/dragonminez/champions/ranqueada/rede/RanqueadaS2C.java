package com.dragonminez.champions.ranqueada.rede;

import com.dragonminez.champions.ranqueada.cliente.RanqCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Mensagem do servidor ao cliente, como JSON com um tipo — entregue à {@link RanqCliente}.
 */
public record RanqueadaS2C(byte tipo, String json) {

    /** Comprimento máximo do JSON no fio. */
    public static final int MAX = 65536;

    public RanqueadaS2C(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.m_130136_(MAX));
    }

    public static void encode(RanqueadaS2C msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.tipo);
        // A null json is sent as "{}" so the reader always gets an object.
        String json = msg.json == null ? "{}" : msg.json;
        // Um JSON maior que o limite faria a escrita lançar: vai vazio no lugar.
        if (json.length() > MAX) {
            json = "{}";
        }
        buf.m_130072_(json, MAX);
    }

    public static void handle(RanqueadaS2C msg, Supplier<NetworkEvent.Context> ctx) {
        // The double supplier keeps RanqCliente from being loaded unless the code is running on
        // the client.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> RanqCliente.receber(msg.tipo, msg.json)));
        ctx.get().setPacketHandled(true);
    }
}
