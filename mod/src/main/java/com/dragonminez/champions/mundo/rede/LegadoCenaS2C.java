/*
 * Carries one step of a scene from the server to the client. The buffer constructor reads the
 * fields in the same order that encode writes them, and handle passes the rebuilt packet to
 * LegadoCenaCliente.receber.
 */
package com.dragonminez.champions.mundo.rede;

import com.dragonminez.champions.mundo.cliente.cena.LegadoCenaCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Um fôlego da cena, repassado ao cliente, que é quem a roda. */
public record LegadoCenaS2C(int fase, long id, int playerId, double x, double y, double z, float yaw, int estagio, int cor) {

    public static final int START = 0;
    public static final int END = 1;

    public LegadoCenaS2C(FriendlyByteBuf buf) {
        // Each read has to match the write at the same position in encode; swapping or adding a
        // field on one side only shifts every later value.
        this(buf.m_130242_(), buf.m_130258_(), buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.m_130242_(), buf.readInt());
    }

    public static void encode(LegadoCenaS2C pacote, FriendlyByteBuf buf) {
        buf.m_130130_(pacote.fase);
        buf.m_130103_(pacote.id);
        buf.m_130130_(pacote.playerId);
        buf.writeDouble(pacote.x);
        buf.writeDouble(pacote.y);
        buf.writeDouble(pacote.z);
        buf.writeFloat(pacote.yaw);
        buf.m_130130_(pacote.estagio);
        buf.writeInt(pacote.cor);
    }

    public static void handle(LegadoCenaS2C pacote, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued rather than run on the network thread, and only the client dist calls
        // the client class.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LegadoCenaCliente.receber(pacote)));
        ctx.get().setPacketHandled(true);
    }
}
