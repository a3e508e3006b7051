/*
 * Registers every Armas message on the host SimpleChannel and provides helpers that send through
 * NetworkHandler. Each registration takes the next number from the id supplier, so message ids
 * depend only on call order. Both sides must therefore run the same sequence. Every inbound
 * message is handled through consumerMainThread, and its handle method queues the real work.
 */
package com.dragonminez.champions.armas.rede;

import com.dragonminez.champions.armas.fluxo.ArmasRedeFluxo;
import com.dragonminez.champions.armas.sintonia.ArmasSintoniaRede;
import com.dragonminez.common.network.NetworkHandler;

import java.util.function.IntSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ArmasRede {
    private ArmasRede() {}

    /**
     * Registra as mensagens de Armas no SimpleChannel do host; cada id vem do contador {@code id}.
     */
    public static void registrar(SimpleChannel canal, IntSupplier id) {
        // If the supplier first returns 10, input gets 10, the style request 11, events 12, state
        // 13 and the style list 14.
        canal.messageBuilder(ArmasEntradaC2S.class, id.getAsInt(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(ArmasEntradaC2S::new).encoder(ArmasEntradaC2S::encode)
                .consumerMainThread(ArmasEntradaC2S::handle).add();
        canal.messageBuilder(ArmasEstiloC2S.class, id.getAsInt(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(ArmasEstiloC2S::new).encoder(ArmasEstiloC2S::encode)
                .consumerMainThread(ArmasEstiloC2S::handle).add();
        canal.messageBuilder(ArmasEventoS2C.class, id.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(ArmasEventoS2C::new).encoder(ArmasEventoS2C::encode)
                .consumerMainThread(ArmasEventoS2C::handle).add();
        canal.messageBuilder(ArmasEstadoS2C.class, id.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(ArmasEstadoS2C::new).encoder(ArmasEstadoS2C::encode)
                .consumerMainThread(ArmasEstadoS2C::handle).add();
        canal.messageBuilder(ArmasEstilosS2C.class, id.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(ArmasEstilosS2C::new).encoder(ArmasEstilosS2C::encode)
                .consumerMainThread(ArmasEstilosS2C::handle).add();
        // A ordem de registro define os ids das mensagens.
        ArmasRedeFluxo.registrar(canal, id);
        // Config gets the first id left after ArmasRedeFluxo. Any message added above it moves
        // this id and every one after it.
        canal.messageBuilder(ArmasConfigS2C.class, id.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(ArmasConfigS2C::new).encoder(ArmasConfigS2C::encode)
                .consumerMainThread(ArmasConfigS2C::handle).add();
        // A Sintonia vai por último, para não mudar o id das mensagens acima.
        ArmasSintoniaRede.registrar(canal, id);
    }

    /**
     * enviar sends from the client to the server, paraJogador sends to one player, and paraQuemVe
     * sends with respect to the given entity. All three only delegate to NetworkHandler.
     */
    public static void enviar(Object msg) { NetworkHandler.sendToServer(msg); }
    public static void paraJogador(Object msg, ServerPlayer jogador) { NetworkHandler.sendToPlayer(msg, jogador); }
    public static void paraQuemVe(Object msg, Entity entidade) { NetworkHandler.sendToTrackingEntityAndSelf(msg, entidade); }
}
