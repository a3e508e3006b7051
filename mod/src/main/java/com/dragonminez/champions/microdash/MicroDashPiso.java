/*
 * Decides whether a living entity counts as supported near floor height pisoY by looking for
 * collisions in a thin box just under its box caixa, after cheaper rejections.
 */
package com.dragonminez.champions.microdash;

import com.dragonminez.common.util.ChunkPresence;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public final class MicroDashPiso {

    private static final double ALCANCE = 1.0 / 16.0;

    private MicroDashPiso() {}

    public static boolean apoiado(LivingEntity jogador, double pisoY) {
        if (jogador.m_20096_()) return true;
        double degrau = jogador.m_274421_();
        if (jogador.m_20184_().f_82480_ > 0.0 || jogador.m_20068_()
                || Math.abs(jogador.m_20186_() - pisoY) > degrau) return false;
        AABB caixa = jogador.m_20191_();
        // The probe reaches down to the higher of pisoY and caixa.f_82289_ − degrau, less 1/16:
        // with pisoY 64, f_82289_ 64.5 and degrau 0.6 it spans 63.9375 to 64.5.
        double limite = Math.max(pisoY, caixa.f_82289_ - degrau) - ALCANCE;
        if (limite >= caixa.f_82289_) return false;
        // When the area under the box is not ready, the answer is false and no collision query is
        // made.
        if (jogador.m_9236_() instanceof ServerLevel nivel
                && !ChunkPresence.readyArea(nivel,
                        Mth.m_14107_(caixa.f_82288_),
                        Mth.m_14107_(caixa.f_82290_),
                        Mth.m_14107_(caixa.f_82291_),
                        Mth.m_14107_(caixa.f_82293_))) return false;
        AABB sobPes = new AABB(
                caixa.f_82288_, limite, caixa.f_82290_, caixa.f_82291_, caixa.f_82289_, caixa.f_82293_);
        return jogador.m_9236_().m_186434_(jogador, sobPes).iterator().hasNext();
    }
}
