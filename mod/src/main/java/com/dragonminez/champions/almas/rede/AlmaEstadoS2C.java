/*
 * Sends the soul state to the client: definition, rarity, family, stars, a float charge, two
 * millisecond timers and a flag bitmask. Decode reads in the same order encode writes, and the
 * client applies the record through AlmasClienteEstado.estado on its main thread.
 */
package com.dragonminez.champions.almas.rede;

import com.dragonminez.champions.almas.cliente.AlmasClienteEstado;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Estado da alma, com carga, recargas e flags, enviado ao cliente. */
public record AlmaEstadoS2C(String definicao, int raridade, int familia, int estrelas,
                            float carga, int recargaMs, int suspiroMs, int flags) {

    /**
     * Bits of flags, which combine: flags 3 means both PvP on and presence, flags 2 only presence.
     */
    public static final int FLAG_PVP_LIGADO = 1;
    public static final int FLAG_PRESENCA = 2;

    public AlmaEstadoS2C(FriendlyByteBuf buffer) {
        // The float is fifth in both methods; moving it in one method alone misaligns the three
        // ints after it.
        this(buffer.m_130136_(96), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.readFloat(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public static void encode(AlmaEstadoS2C pacote, FriendlyByteBuf buffer) {
        buffer.m_130072_(pacote.definicao, 96);
        buffer.m_130130_(pacote.raridade);
        buffer.m_130130_(pacote.familia);
        buffer.m_130130_(pacote.estrelas);
        // Written as a raw four-byte float, unlike the ints around it.
        buffer.writeFloat(pacote.carga);
        buffer.m_130130_(pacote.recargaMs);
        buffer.m_130130_(pacote.suspiroMs);
        buffer.m_130130_(pacote.flags);
    }

    public static void handle(AlmaEstadoS2C pacote, Supplier<NetworkEvent.Context> fornecedor) {
        NetworkEvent.Context contexto = fornecedor.get();
        contexto.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AlmasClienteEstado.estado(pacote)));
        contexto.setPacketHandled(true);
    }
}
