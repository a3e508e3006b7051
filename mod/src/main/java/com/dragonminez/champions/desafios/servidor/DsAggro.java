/*
 * Chooses attack targets for a run's mobs among its players in play. alvoInicial gives a cheap
 * nearest-player target without a line-of-sight check. passo then revisits living units in
 * rotation, keeping valid targets and replacing invalid ones with the nearest visible player, or
 * with none. The cursor that passo returns must be passed to the next call so the rotation
 * continues.
 */
package com.dragonminez.champions.desafios.servidor;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class DsAggro {
    public static final double ALCANCE = 32.0;
    public static final int RAIOS_POR_PASSO = 8;

    private DsAggro() {}

    // Foco inicial barato, sem linha de visão; o refinamento por linha de visão
    // roda no passo abaixo.
    static void alvoInicial(DsCorrida corrida, DsUnidade unidade) {
        if (!(unidade.entidade() instanceof Mob mob)) return;
        ServerPlayer perto = maisPerto(corrida, unidade.posicao(), 48.0, false, mob);
        if (perto != null) mob.m_6710_(perto);
    }

    // Revalida em rodízio até RAIOS_POR_PASSO mobs sem alvo válido; cada um recebe
    // o jogador mais perto que enxerga, ou nenhum. Devolve o cursor seguinte.
    static int passo(DsCorrida corrida, int cursor) {
        List<DsUnidade> vivos = corrida.unidades.vivas();
        if (vivos.isEmpty()) return 0;
        int raios = 0;
        int total = vivos.size();
        // floorMod keeps the cursor in range after the list shrinks: with 5 units, cursor 12
        // starts at index 2.
        int i = Math.floorMod(cursor, total);
        int visitados = 0;
        while (visitados < total && raios < RAIOS_POR_PASSO) {
            DsUnidade unidade = vivos.get(i);
            i = (i + 1) % total;
            visitados++;
            if (!(unidade.entidade() instanceof Mob mob) || mob.m_21525_()) continue;
            // Units with a still-valid target are passed over without spending one of the
            // RAIOS_POR_PASSO rays.
            if (alvoValido(corrida, mob.m_5448_())) continue;
            raios++;
            ServerPlayer perto = maisPerto(corrida, unidade.posicao(), ALCANCE, true, mob);
            // The target is set even when maisPerto found nobody, which clears the old invalid
            // target.
            mob.m_6710_(perto);
        }
        return i;
    }

    static boolean alvoValido(DsCorrida corrida, @Nullable LivingEntity alvo) {
        if (alvo == null || !alvo.m_6084_()) return false;
        if (alvo instanceof ServerPlayer p) {
            DsMembro membro = corrida.membro(p);
            return membro != null && membro.emJogo();
        }
        return true;
    }

    @Nullable
    private static ServerPlayer maisPerto(DsCorrida corrida, Vec3 de, double alcance,
                                          boolean linhaDeVisao, Mob mob) {
        ServerPlayer melhor = null;
        // The limit starts at alcance squared and shrinks to each accepted distance, so a later
        // player must be at least as close. An equal distance replaces the earlier player.
        double melhorDistancia = alcance * alcance;
        for (ServerPlayer p : corrida.emJogo()) {
            if (p.m_5833_() || p.m_7500_() || p.m_9236_() != mob.m_9236_()) continue;
            double distancia = p.m_20238_(de);
            if (distancia > melhorDistancia) continue;
            // Rays are cast only for players that already pass the distance check.
            if (linhaDeVisao && !veem(mob, p)) continue;
            melhorDistancia = distancia;
            melhor = p;
        }
        return melhor;
    }

    private static boolean veem(Mob mob, ServerPlayer p) {
        Vec3 origem = mob.m_146892_();
        Vec3 destino = p.m_146892_();
        // Only block colliders stop the ray, and fluids are ignored; MISS means nothing lies
        // between the two points.
        return mob.m_9236_().m_45547_(new ClipContext(origem, destino, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mob)).m_6662_() == HitResult.Type.MISS;
    }
}
