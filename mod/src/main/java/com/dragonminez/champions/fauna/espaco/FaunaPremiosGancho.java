package com.dragonminez.champions.fauna.espaco;

import com.dragonminez.champions.bosses.comum.Medalha;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;

/**
 * Gancho de premiação da fauna: abates, avistamentos, lutas grandes e
 * eventos.
 */
public interface FaunaPremiosGancho {

    /** Um abate de fauna. */
    void aoAbate(Abate abate);

    /** Primeiro avistamento de uma espécie pelo jogador. */
    default void aoVer(ServerPlayer jogador, EspecieDef especie, long instanteMs) {
    }

    /** Fim de uma luta grande, com as partes de cada participante. */
    default void aoLutaGrande(LutaGrande luta) {
    }

    /** Evento nomeado de um jogador com uma espécie. */
    default void aoEvento(ServerPlayer jogador, EspecieDef especie, String evento) {
    }

    record Parte(ServerPlayer jogador, String conta, String nome, Medalha medalha,
                 double golpes, long ativoMs, boolean cheio) {
    }

    /**
     * Passed to aoAbate, the only method implementers must provide. The other hooks do nothing
     * unless overridden.
     */
    record Abate(Mob corpo, EspecieDef especie, int nivel, Regiao regiao,
                 String vagaId, DamageSource fonte, ServerPlayer matador,
                 long agoraMs) {
    }

    record LutaGrande(EspecieDef especie, String lugar, List<Parte> partes, long agoraMs) {
        public LutaGrande {
            // Takes a snapshot. Later changes to the caller's list are not seen, the stored list
            // cannot be modified, and a null list or a null element throws.
            partes = List.copyOf(partes);
        }
    }
}
