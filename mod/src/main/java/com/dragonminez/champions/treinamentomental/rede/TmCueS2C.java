/*
 * Server-to-client message describing one event by tipo and id, with an entity id, two coordinate
 * triples, a radius, a duration, a colour and free-form extra text. The reading constructor must
 * consume the fields in exactly the order encode writes them.
 */
package com.dragonminez.champions.treinamentomental.rede;

import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TmCueS2C(String tipo, String id, int entidade, double x, double y, double z,
                       double ax, double ay, double az, float raio, int duracao, int cor,
                       String extra) {

    public TmCueS2C(FriendlyByteBuf buf) {
        this(buf.m_130136_(32), buf.m_130136_(96), buf.readInt(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.m_130242_(), buf.readInt(), buf.m_130136_(512));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(tipo == null ? "" : tipo, 32);
        buf.m_130072_(id == null ? "" : id, 96);
        buf.writeInt(entidade);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeDouble(ax);
        buf.writeDouble(ay);
        buf.writeDouble(az);
        buf.writeFloat(raio);
        // A negative duracao goes out as 0.
        buf.m_130130_(Math.max(0, duracao));
        buf.writeInt(cor);
        String e = extra == null ? "" : extra;
        // extra is cut to its first 512 chars to fit the reader's cap, whereas tipo and id are
        // written as given with caps of 32 and 96.
        buf.m_130072_(e.length() > 512 ? e.substring(0, 512) : e, 512);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The work is queued onto the main thread, and DistExecutor runs receber only on the
        // client side, so server code never touches the client class.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TreinoMentalCliente.receber(this)));
        ctx.get().setPacketHandled(true);
    }
}
