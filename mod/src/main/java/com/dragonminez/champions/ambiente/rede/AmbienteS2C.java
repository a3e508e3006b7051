/*
 * Carries the ambient state from server to client: the buffer constructor rebuilds the record from
 * a buffer, encode writes it, and handle passes the decoded packet to the client receiver.
 */
package com.dragonminez.champions.ambiente.rede;

import com.dragonminez.champions.ambiente.cliente.AmbienteCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Servidor para cliente: estado do ambiente (tema, intensidade, ângulo da lua e fade).
 *
 * <p>{@code bits} carrega a flag do preview.
 */
public record AmbienteS2C(String tema, float intensidade, float luaYaw, float luaElev,
                          float fadeS, int bits) {

    /**
     * Value of the preview flag inside bits.
     */
    public static final int PREVIEW = 1;

    /**
     * Reads fields in exactly the order encode writes them: tema with a 64 limit, four floats,
     * then bits. Reordering either side shifts every later field.
     */
    public AmbienteS2C(FriendlyByteBuf buf) {
        this(buf.m_130136_(64), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.m_130242_());
    }

    public static void encode(AmbienteS2C p, FriendlyByteBuf buf) {
        // A null tema goes out as an empty string. The 64 limit must match the reading
        // constructor.
        buf.m_130072_(p.tema == null ? "" : p.tema, 64);
        buf.writeFloat(p.intensidade);
        buf.writeFloat(p.luaYaw);
        buf.writeFloat(p.luaElev);
        buf.writeFloat(p.fadeS);
        buf.m_130130_(p.bits);
    }

    public static void handle(AmbienteS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // enqueueWork defers the call to the main thread, and DistExecutor runs the receiver only
        // on the client dist.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AmbienteCliente.receber(p)));
        ctx.setPacketHandled(true);
    }
}
