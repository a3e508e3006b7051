/*
 * Tells a player's session when they defeat a victim flagged DmzCajadoCorpo, but only in a
 * non-training session and against an opponent; returns whether the session was told.
 */
package com.dragonminez.champions.divino.servidor;

import com.dragonminez.champions.linhagem.LinhagemServico;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Avisa a sessão quando o jogador derrota um oponente marcado com {@code DmzCajadoCorpo}. */
public final class DivinoDerrotaTreino {
    private DivinoDerrotaTreino() {}

    public static boolean avisar(ServerPlayer jogador, LivingEntity vitima) {
        if (jogador == null || vitima == null || !vitima.getPersistentData().m_128471_("DmzCajadoCorpo"))
            return false;
        // Any runtime failure is logged via falha and reported as false.
        try {
            Ctx ctx = DivinoServico.ctx(jogador.m_20148_());
            if (ctx == null || ctx.sessao.treino || !LinhagemServico.oponente(jogador, vitima)) return false;
            // Stamps the current server time before derrotou so the session reads it.
            ctx.agora = DivinoServico.agora();
            ctx.sessao.derrotou(ctx, vitima.m_20148_());
            return true;
        } catch (RuntimeException e) { DivinoServico.falha("derrotaTreino", e); return false; }
    }
}
