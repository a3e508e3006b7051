/*
 * Tells the client how a bearer's soul appears: bearer id, definition, rarity, stars, model and
 * texture strings and a flag bitmask, routed to AlmasClienteEstado.presenca on the client main
 * thread.
 */
package com.dragonminez.champions.almas.rede;

import com.dragonminez.champions.almas.cliente.AlmasClienteEstado;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Presença da alma de um portador: definição, raridade, estrelas, modelo, textura e flags. */
public record AlmaPresencaS2C(int autor, String definicao, int raridade, int estrelas,
                              String modelo, String textura, int flags) {

    /**
     * Bit values in flags; flags 3 sets both domain and echo.
     */
    public static final int FLAG_DOMINIO = 1;
    public static final int FLAG_ECO = 2;

    public AlmaPresencaS2C(FriendlyByteBuf buffer) {
        // Model and texture share the larger limit of 256 while definition uses 96; each limit
        // must match the one given in encode.
        this(buffer.m_130242_(), buffer.m_130136_(96), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130136_(256), buffer.m_130136_(256), buffer.m_130242_());
    }

    public static void encode(AlmaPresencaS2C pacote, FriendlyByteBuf buffer) {
        buffer.m_130130_(pacote.autor);
        buffer.m_130072_(pacote.definicao, 96);
        buffer.m_130130_(pacote.raridade);
        buffer.m_130130_(pacote.estrelas);
        buffer.m_130072_(pacote.modelo, 256);
        buffer.m_130072_(pacote.textura, 256);
        buffer.m_130130_(pacote.flags);
    }

    /**
     * No sender check here: the packet is registered as server-to-client and only the client side
     * acts on it.
     */
    public static void handle(AlmaPresencaS2C pacote, Supplier<NetworkEvent.Context> fornecedor) {
        NetworkEvent.Context contexto = fornecedor.get();
        contexto.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AlmasClienteEstado.presenca(pacote)));
        contexto.setPacketHandled(true);
    }
}
