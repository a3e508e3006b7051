/*
 * Decides each frame whether the Bills body shows its destruction aura and how strongly, and wraps
 * the buffer source so the body is captured as the aura silhouette. antes returns the original
 * buffers when flag 16 is clear; otherwise capture must be closed with depois. Visto, cached in
 * auraCliente, carries state between frames.
 */
package com.dragonminez.champions.corposdivinos.cliente;

import com.dragonminez.champions.corposdivinos.BillsCorpoEntity;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.npc.beerus.cliente.BeerusAuraPonte;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Aura ao redor do Corpo de Bills: silhueta "deus_destruicao" cuja intensidade segue o clipe de animação atual
 * e as bandeiras da entidade.
 */
public final class BillsCorpoAura {

    private BillsCorpoAura() {}

    static final class Visto {
        /**
         * Starts far in the past, so the elapsed time is huge until the transition clip first
         * plays.
         */
        float acesa = -1_000_000_000f;
        boolean calmou;
        long pedidoEm = Long.MIN_VALUE;
        float pedida;
    }

    public static MultiBufferSource antes(BillsCorpoEntity e, MultiBufferSource b, PoseStack mat, float pt, float escala) {
        if (!e.bandeira(16)) {
            return b;
        }
        float t = e.f_19797_ + pt;
        String clipe = null;
        try {
            FightAnimator.Clip cl = FightAnimator.clipFor(e);
            clipe = cl == null ? null : cl.name();
        } catch (RuntimeException | LinkageError ignorada) {
            // sem animador disponível: segue sem clipe
        }
        // Created on first use and stored on the entity; any other object already in that field is
        // replaced.
        Visto v = e.auraCliente instanceof Visto ja ? ja : (Visto) (e.auraCliente = new Visto());
        boolean aplicou = e.bandeira(32);
        v.calmou = com.dragonminez.champions.corposdivinos.logica.AuraDestruicao.calmou(aplicou, v.calmou, clipe);
        float intensidade = com.dragonminez.champions.corposdivinos.logica.AuraDestruicao.intensidade(
                true, e.bandeira(8), aplicou, v.calmou, clipe, t - v.acesa);
        if ("phase2_transition".equals(clipe)) {
            // Updated on every frame the clip plays, so the elapsed time counts from the last
            // frame it was seen.
            v.acesa = t;
        }
        if (intensidade > 0.01f) {
            // Só redefine a silhueta quando o tick do mundo ou a intensidade mudam.
            long agora = e.m_9236_().m_46467_();
            if (agora != v.pedidoEm || intensidade != v.pedida) {
                com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi.definir(
                        e.m_19879_(), "deus_destruicao", intensidade, 0f);
                v.pedidoEm = agora;
                v.pedida = intensidade;
            }
        } else {
            // Reset so that a later rise in intensity forces a new definition, even within the
            // same tick.
            v.pedida = 0f;
        }
        // Height scales with the entity, with a floor of 0.1, so a tiny scale such as 0.05 uses
        // ALTURA times 0.1.
        return com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaCaptura.envolver(
                e, b, mat, pt, BeerusAuraPonte.ALTURA * Math.max(0.1f, escala));
    }

    public static void depois(BillsCorpoEntity e) {
        com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaCaptura.terminar(e);
    }
}
