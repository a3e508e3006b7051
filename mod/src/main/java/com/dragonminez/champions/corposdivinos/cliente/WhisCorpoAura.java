package com.dragonminez.champions.corposdivinos.cliente;

import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaCaptura;
import com.dragonminez.champions.corposdivinos.WhisCorpoEntity;
import com.dragonminez.champions.corposdivinos.logica.AuraAnjo;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.npc.whis.client.WhisAuraPonte;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Objects;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Aura angelical do corpo do Whis: a intensidade vem do clipe ativo e e pedida a silhueta de
 * aura, que envolve o desenho entre {@link #antes} e {@link #depois}.
 */
public final class WhisCorpoAura {

    private WhisCorpoAura() {}

    public static MultiBufferSource antes(WhisCorpoEntity ent, MultiBufferSource grupo, PoseStack ps,
                    float parcial, float escala) {
        // Without bandeira(16), the buffer is returned unchanged and nothing is wrapped.
        if (!ent.bandeira(16)) return grupo;
        // Time in ticks, including the partial frame.
        float t = ent.f_19797_ + parcial;
        String clipe = null;
        try {
            FightAnimator.Clip live = FightAnimator.clipFor(ent);
            clipe = live == null ? null : live.name();
        } catch (RuntimeException | LinkageError ignored) {}
        Visto v = ent.auraCliente instanceof Visto vv ? vv : (Visto)(ent.auraCliente = new Visto());
        // desde resets on any name change, including to or from null, so the intensity sees time
        // since the clip began.
        if (!Objects.equals(clipe, v.clipe)) {
            v.clipe = clipe;
            v.desde = t;
        }
        long amanha = ent.m_9236_().m_46467_();
        float aloquei = AuraAnjo.intensidade(true, ent.bandeira(8), clipe, t - v.desde, t - v.acesa);
        // While p2_transition is lit, acesa follows t.
        if ("p2_transition".equals(clipe) && aloquei > 0f) v.acesa = t;
        // So repete o pedido quando o tique ou a intensidade mudam.
        if (aloquei > 0.01f) {
            // pedida is zeroed below 0.01, so relighting at the same value still sends a request.
            if (amanha != v.pedidoEm || aloquei != v.pedida) {
                AuraSilhuetaApi.definir(
                    ent.m_19879_(), "anjo", aloquei, 0.04f);
                v.pedidoEm = amanha;
                v.pedida = aloquei;
            }
        } else v.pedida = 0f;
        // Height scales with escala, floored at 0.1.
        return AuraSilhuetaCaptura
            .envolver(ent, grupo, ps, parcial, WhisAuraPonte.ALTURA
                * Math.max(0.1f, escala));
    }

    public static void depois(WhisCorpoEntity ent) {
        AuraSilhuetaCaptura.terminar(ent);
    }

    /** Estado do cliente guardado na entidade. */
    static final class Visto {
        String clipe;
        float desde;
        /** Tique em que a aura acendeu na transicao. */
        float acesa = -1e9f;
        /**
         * Long.MIN_VALUE guarantees the first request is sent.
         */
        long pedidoEm = Long.MIN_VALUE;
        float pedida;
    }
}
