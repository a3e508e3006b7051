/*
 * Plays the fallback effect for a tree node that has no mechanic of its own. It spawns two
 * particle bursts at the player, plays a sound and sends a localized message naming the node and
 * the slot.
 */
package com.dragonminez.champions.divino.arvore.servidor;

import com.dragonminez.champions.divino.arvore.NoDivino;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Uso provisório de nós sem mecânica própria: partículas, som e um aviso na barra de ação.
 */
final class EsbocoHabilidade {

    private EsbocoHabilidade() {
    }

    /**
     * Returns "" on success, sem_mecanica when the player or node is null, and erro if any step
     * throws; HabilidadeServico starts the node's cooldown only on "".
     */
    static String usar(ServerPlayer jogador, NoDivino no, int vaga) {
        if (jogador == null || no == null) {
            return "sem_mecanica";
        }
        try {
            ServerLevel level = jogador.m_284548_();
            level.m_8767_(ParticleTypes.f_123810_, jogador.m_20185_(), jogador.m_20186_() + 1.10,
                    jogador.m_20189_(), 14, 0.35, 0.55, 0.35, 0.015);
            level.m_8767_(ParticleTypes.f_123809_, jogador.m_20185_(), jogador.m_20186_() + 1.0,
                    jogador.m_20189_(), 10, 0.40, 0.40, 0.40, 0.40);
            level.m_6263_(null, jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_(),
                    SoundEvents.f_144243_, SoundSource.PLAYERS, 0.7F, 1.5F);
            String lingua = ArvoreTextos.lingua(jogador);
            jogador.m_5661_(Component.m_237113_(ArvoreTextos.t(lingua, "arvore.habilidade.esboco",
                    ArvoreTextos.nome(lingua, no), vaga)), true);
            return "";
        } catch (RuntimeException | LinkageError ignorada) {
            return "erro";
        }
    }
}
