/*
 * Sends one step of a versus scene to the client: a type, a match id, two millisecond timestamps
 * and an NBT payload. The client applies it through TorneioClienteEstado.aplicarCena on its main
 * thread.
 */
package com.dragonminez.champions.torneio.rede;

import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// S2C. Ciclo de uma cena de versus.
public record TorneioCenaS2C(byte tipo, UUID partidaId, long inicioMs, long agoraMs, CompoundTag dados) {

    /**
     * A null partidaId becomes new UUID(0, 0) and a null dados becomes an empty CompoundTag, so
     * encode always has both fields to write.
     */
    public TorneioCenaS2C {
        partidaId = partidaId == null ? new UUID(0, 0) : partidaId;
        dados = dados == null ? new CompoundTag() : dados;
    }

    public TorneioCenaS2C(FriendlyByteBuf buf) {
        // inicioMs is read before agoraMs, in the same order encode writes them; swapping the two
        // reads would silently swap the timestamps.
        this(buf.readByte(), buf.m_130259_(), buf.readLong(), buf.readLong(), buf.m_130260_());
    }

    public static void encode(TorneioCenaS2C p, FriendlyByteBuf buf) {
        buf.writeByte(p.tipo);
        buf.m_130077_(p.partidaId);
        buf.writeLong(p.inicioMs);
        buf.writeLong(p.agoraMs);
        buf.m_130079_(p.dados);
    }

    public static void handle(TorneioCenaS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
            () -> TorneioClienteEstado.aplicarCena(p)));
        ctx.setPacketHandled(true);
    }
}
