/*
 * Static helpers that read a server player's maximum health as a BigDecimal and whether the player
 * is inside any scene, absorbing failures of the called services. Both return a neutral value
 * (zero or false) for a null player, or when a RuntimeException or LinkageError escapes.
 */
package com.dragonminez.champions.divino.racas.majin;

import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.colheita.servidor.AmanhecerServico;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.champions.voo.VooDashServico;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;

import net.minecraft.server.level.ServerPlayer;

public final class PonteMajin {

    private PonteMajin() {}

    public static BigDecimal vidaMaxima(ServerPlayer jogador) {
        if (jogador == null) return BigDecimal.ZERO;
        try {
            // Exact-health players take their maximum from ChampionsExactHealthService, clamped at
            // zero. Others fall back to the float from m_21233_, where NaN, infinity or a
            // non-positive value gives ZERO.
            if (ChampionsExactHealthService.isExact(jogador)) {
                BigDecimal max = ChampionsExactHealthService.maximum(jogador);
                return max == null ? BigDecimal.ZERO : max.max(BigDecimal.ZERO);
            }
            float maxF = jogador.m_21233_();
            return Float.isFinite(maxF) && maxF > 0F ? BigDecimal.valueOf(maxF) : BigDecimal.ZERO;
        } catch (RuntimeException | LinkageError ignorada) {
            return BigDecimal.ZERO;
        }
    }

    public static boolean emCena(ServerPlayer jogador) {
        if (jogador == null) return false;
        try {
            // True if any of the four services reports a scene; evaluation stops at the first
            // true.
            return VooDashServico.emCena(jogador)
                    || BossFightService.emCena(jogador)
                    || TransformacaoCinematicService.emCena(jogador)
                    || AmanhecerServico.emCena(jogador);
        } catch (RuntimeException | LinkageError ignorada) {
            return false;
        }
    }
}
