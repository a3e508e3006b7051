package com.dragonminez.champions.salas.servidor;

import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.servidor.ArenasRetorno;
import com.dragonminez.champions.cosmos.TerraDosJogadores;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.servidor.TmJogador;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Teleportes entre as dimensões de salas e o regresso de quem sai delas.
 */
public final class SalasVolta {

    private SalasVolta() {
    }

    public static boolean mente(ResourceKey<Level> dimensao) {
        // Keys are compared by reference, not with equals.
        return dimensao == TmIds.DIMENSAO;
    }

    public static boolean arenas(ResourceKey<Level> dimensao) {
        return dimensao == ChampionsArenasApi.DIMENSAO;
    }

    /** Dimensão do treinamento mental ou das arenas. */
    public static boolean dimensaoDeSala(ResourceKey<Level> dimensao) {
        return mente(dimensao) || arenas(dimensao);
    }

    public static boolean naDimensaoDeSala(Entity e) {
        return e != null && dimensaoDeSala(e.m_9236_().m_46472_());
    }

    /* ------------- o caminho de onde vem ------------- */

    /**
     * Mete o jogador num lugar, no mesmo mundo ou entre dimensões. Devolve se ele está
     * de fato lá depois do pedido.
     */
    public static boolean teleportar(ServerPlayer jogador, ServerLevel destino,
                                     Vec3 onde, float yaw, float pitch) {
        if (jogador == null || destino == null || onde == null) return false;
        ResourceKey<Level> de = jogador.m_9236_().m_46472_();
        ResourceKey<Level> para = destino.m_46472_();
        try {
            /* Saindo das arenas: deixa a instância, se houver. */
            if (arenas(de) && !arenas(para)) {
                try {
                    if (ChampionsInstanceService.isInstanced(jogador)) ChampionsInstanceService.leave(jogador);
                } catch (RuntimeException | LinkageError ignorar) { }
            }
            // In the same level the player is only repositioned. A mind dimension on either side
            // uses the mind teleport, and anything else uses the arena one.
            if (jogador.m_9236_() == destino) {
                ArenasRetorno.posicionar(jogador, onde, yaw, pitch);
            } else if (mente(de) || mente(para)) {
                TmJogador.teleportar(jogador, destino, onde, yaw, pitch);
            } else {
                ArenasRetorno.teleportar(jogador, destino, onde, yaw, pitch);
            }
        } catch (RuntimeException e) {
            // The exception is only logged. The result still comes from the actual final position.
            SalasServico.LOG.warn("[Salas] teleporte de {} recusado: {}",
                    jogador.m_36316_().getName(), e.toString());
        }
        /* Verdade do teleporte = ele está mesmo onde o pediram. */
        return jogador.m_9236_() == destino && jogador.m_20182_().m_82557_(onde) < 4.0;
    }

    /**
     * Traz o jogador de volta ao lugar da âncora ou, se ela faltar, falhar ou cair num
     * mundo de salas, ao spawn. Com o spawn, basta ele ter saído dos mundos de salas.
     */
    public static boolean devolver(ServerPlayer jogador, AncoraSala ancora, boolean forcarArena) {
        if (jogador == null) return false;
        // A player already outside counts as returned, and no teleport is made.
        if (!naDimensaoDeSala(jogador)) return true;   // já saiu por si
        MinecraftServer server = jogador.m_20194_();
        if (server == null) return false;

        ServerLevel alvo = null;
        Vec3 onde = null;
        float yaw = jogador.m_146908_();
        float pitch = 0f;
        // The force flag ignores the anchor entirely.
        if (!forcarArena && ancora != null) {
            ResourceKey<Level> dim = ancora.dimensao();
            alvo = server.m_129880_(dim);
            onde = ancora.pos();
            yaw = ancora.yaw();
            pitch = ancora.pitch();
        }
        // An anchor whose dimension is unloaded, or that lies in a room dimension, falls back to
        // the spawn.
        if (alvo == null || dimensaoDeSala(alvo.m_46472_())) {
            Destino por = spawn(jogador);
            alvo = por.nivel();
            onde = por.pos();
            // On the spawn path, success means only being out of the room dimensions, whatever the
            // final position.
            forcarArena = true;
        }
        boolean ok = teleportar(jogador, alvo, onde, yaw, pitch);
        if (forcarArena) ok = !naDimensaoDeSala(jogador);
        /* Sem reserva de arena, o retorno das arenas guardado já não vale: é limpo. */
        try {
            // The stored arena return is cleared only after a success, and only when the player
            // has no arena reservation.
            if (ok && ArenasRetorno.tem(jogador) && ChampionsArenasApi.reservaDe(jogador.m_20148_()).isEmpty()) {
                ArenasRetorno.limpar(jogador);
            }
        } catch (RuntimeException | LinkageError ignorar) { }
        return ok;
    }

    private record Destino(ServerLevel nivel, Vec3 pos) {
    }

    private static Destino spawn(ServerPlayer jogador) {
        MinecraftServer server = jogador.m_20194_();
        /* O spawn salvo também pode estar num mundo de salas: aí vale a terra dos jogadores. */
        BlockPos cama = jogador.m_8961_();
        // With no bed position, or a bed in a room dimension, the player goes to the players'
        // world spawn.
        ServerLevel nivel = cama == null ? null : server.m_129880_(jogador.m_8963_());
        if (nivel == null || dimensaoDeSala(nivel.m_46472_())) {
            nivel = TerraDosJogadores.nivel(server);
            cama = nivel.m_220360_();
        }
        // The position is centred on the block and raised 0.1. For example, block (10, 64, -3)
        // gives (10.5, 64.1, -2.5).
        return new Destino(nivel, new Vec3(cama.m_123341_() + 0.5, cama.m_123342_() + 0.1, cama.m_123343_() + 0.5));
    }
}
