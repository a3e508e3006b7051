/*
 * Registers the tournament, arena, rules, title and ranked packets on a SimpleChannel, and
 * provides helpers to send them through NetworkHandler. Each registration takes its id from
 * proximoId, so the id a packet gets depends on call order. Client and server must therefore
 * register in the same order to agree on ids. enviar sends to the server, paraJogador and
 * paraJogadores send to chosen players, and paraTodos sends to everyone.
 */
package com.dragonminez.champions.torneio.rede;

import com.dragonminez.champions.arenas.rede.ArenaEdicaoS2C;
import com.dragonminez.champions.arenas.rede.ArenasComunidadeC2S;
import com.dragonminez.champions.arenas.rede.ArenasMinhasS2C;
import com.dragonminez.champions.arenas.rede.ArenasRevisaoS2C;
import com.dragonminez.champions.ranqueada.rede.RanqueadaC2S;
import com.dragonminez.champions.ranqueada.rede.RanqueadaS2C;
import com.dragonminez.champions.regras.rede.RegrasAvisoS2C;
import com.dragonminez.champions.titulos.rede.TituloAcaoC2S;
import com.dragonminez.champions.titulos.rede.TitulosS2C;
import com.dragonminez.common.network.NetworkHandler;

import java.util.Collection;
import java.util.function.IntSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

// Registro e envio dos pacotes do torneio.
public final class TorneioRede {

    /**
     * Private constructor, because the class exposes only static methods.
     */
    private TorneioRede() {}

    /**
     * Registers seventeen messages in a fixed sequence and draws one id for each, so inserting or
     * reordering a registration shifts the id of every later message. Each entry uses the record's
     * buffer constructor as decoder, its static encode as encoder and its static handle as
     * consumer. The direction states which side sends the message.
     */
    public static void registrarTudo(SimpleChannel channel, IntSupplier proximoId) {
        // ArenaEdicaoS2C comes first, so it takes the first id that proximoId supplies in this
        // call.
        channel.messageBuilder(ArenaEdicaoS2C.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(ArenaEdicaoS2C::new).encoder(ArenaEdicaoS2C::encode)
            .consumerMainThread(ArenaEdicaoS2C::handle).add();
        channel.messageBuilder(RegrasAvisoS2C.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(RegrasAvisoS2C::new).encoder(RegrasAvisoS2C::encode)
            .consumerMainThread(RegrasAvisoS2C::handle).add();
        channel.messageBuilder(TitulosS2C.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(TitulosS2C::new).encoder(TitulosS2C::encode)
            .consumerMainThread(TitulosS2C::handle).add();
        channel.messageBuilder(TituloAcaoC2S.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(TituloAcaoC2S::new).encoder(TituloAcaoC2S::encode)
            .consumerMainThread(TituloAcaoC2S::handle).add();
        channel.messageBuilder(TorneioListaS2C.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(TorneioListaS2C::new).encoder(TorneioListaS2C::encode)
            .consumerMainThread(TorneioListaS2C::handle).add();
        channel.messageBuilder(TorneioChaveS2C.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(TorneioChaveS2C::new).encoder(TorneioChaveS2C::encode)
            .consumerMainThread(TorneioChaveS2C::handle).add();
        channel.messageBuilder(TorneioTransicaoS2C.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(TorneioTransicaoS2C::new).encoder(TorneioTransicaoS2C::encode)
            .consumerMainThread(TorneioTransicaoS2C::handle).add();
        channel.messageBuilder(TorneioPartidaS2C.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(TorneioPartidaS2C::new).encoder(TorneioPartidaS2C::encode)
            .consumerMainThread(TorneioPartidaS2C::handle).add();
        channel.messageBuilder(TorneioCenaS2C.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(TorneioCenaS2C::new).encoder(TorneioCenaS2C::encode)
            .consumerMainThread(TorneioCenaS2C::handle).add();
        channel.messageBuilder(TorneioAbrirS2C.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(TorneioAbrirS2C::new).encoder(TorneioAbrirS2C::encode)
            .consumerMainThread(TorneioAbrirS2C::handle).add();
        // PLAY_TO_SERVER messages are decoded on the server from client data, and TorneioAcaoC2S
        // and TorneioCriarC2S limit send rates inside their own handle.
        channel.messageBuilder(TorneioAcaoC2S.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(TorneioAcaoC2S::new).encoder(TorneioAcaoC2S::encode)
            .consumerMainThread(TorneioAcaoC2S::handle).add();
        channel.messageBuilder(TorneioCriarC2S.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(TorneioCriarC2S::new).encoder(TorneioCriarC2S::encode)
            .consumerMainThread(TorneioCriarC2S::handle).add();
        channel.messageBuilder(TorneioCriacaoS2C.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(TorneioCriacaoS2C::new).encoder(TorneioCriacaoS2C::encode)
            .consumerMainThread(TorneioCriacaoS2C::handle).add();
        channel.messageBuilder(TorneioPainelS2C.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(TorneioPainelS2C::new).encoder(TorneioPainelS2C::encode)
            .consumerMainThread(TorneioPainelS2C::handle).add();
        channel.messageBuilder(ArenasComunidadeC2S.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(ArenasComunidadeC2S::new).encoder(ArenasComunidadeC2S::encode)
            .consumerMainThread(ArenasComunidadeC2S::handle).add();
        channel.messageBuilder(ArenasMinhasS2C.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(ArenasMinhasS2C::new).encoder(ArenasMinhasS2C::encode)
            .consumerMainThread(ArenasMinhasS2C::handle).add();
        channel.messageBuilder(ArenasRevisaoS2C.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(ArenasRevisaoS2C::new).encoder(ArenasRevisaoS2C::encode)
            .consumerMainThread(ArenasRevisaoS2C::handle).add();
    }

    // Pacotes do modo ranqueado.
    public static void registrarRanqueada(SimpleChannel channel, IntSupplier proximoId) {
        // This is kept apart from registrarTudo. If both share one proximoId, the ranked ids
        // depend on whether this runs before or after registrarTudo, so both sides must call the
        // two in the same order.
        channel.messageBuilder(RanqueadaS2C.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(RanqueadaS2C::new).encoder(RanqueadaS2C::encode)
            .consumerMainThread(RanqueadaS2C::handle).add();
        channel.messageBuilder(RanqueadaC2S.class, proximoId.getAsInt(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(RanqueadaC2S::new).encoder(RanqueadaC2S::encode)
            .consumerMainThread(RanqueadaC2S::handle).add();
    }

    public static void enviar(Object msg) {
        // Routes msg through NetworkHandler.sendToServer. Only the PLAY_TO_SERVER messages
        // registered here are decoded on the server side.
        NetworkHandler.sendToServer(msg);
    }

    public static void paraJogador(Object msg, ServerPlayer p) {
        // A null player is skipped instead of being handed to NetworkHandler, so passing null does
        // nothing.
        if (p != null) NetworkHandler.sendToPlayer(msg, p);
    }

    public static void paraJogadores(Object msg, Collection<ServerPlayer> jogadores) {
        // Each player goes through paraJogador, so null entries are skipped. The collection itself
        // must not be null, and an empty collection sends nothing.
        for (ServerPlayer p : jogadores) paraJogador(msg, p);
    }

    public static void paraTodos(Object msg) {
        // Broadcasts msg through NetworkHandler.sendToAllPlayers, with no player list needed,
        // unlike paraJogadores.
        NetworkHandler.sendToAllPlayers(msg);
    }
}
