package com.dragonminez.champions.divino.troca.servidor;

import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.DivinoLimites;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Velocidade de movimento reduzida durante a troca, por um modificador {@code MULTIPLY_TOTAL} próprio.
 *
 * <p>O teto vem de {@code DivinoLimites.velocidade}; os outros redutores já presentes no atributo são
 * descontados, de modo que o modificador só reduz o que falta para chegar ao teto, sem empilhar.
 */
final class TrocaCorpo {

    private TrocaCorpo() {
    }

    /** ID dedicado do modificador da troca. */
    static final UUID ID = UUID.fromString("c2f0a4d8-31b5-4b6f-9a57-6f17e0c51d17");

    /** Fator que leva o produto dos outros redutores até o teto; 1.0 se já estiverem nele ou abaixo. */
    static double proprio(double teto, double totalServidor) {
        // A non-finite cap means no cap. Otherwise the cap is held to 0.1..1.0, so the speed never
        // drops below a tenth through this factor.
        double t = Double.isFinite(teto) ? Math.max(0.1, Math.min(1.0, teto)) : 1.0;
        double tot = Double.isFinite(totalServidor) ? Math.max(0.0, Math.min(1.0, totalServidor)) : 1.0;
        // Example: cap 0.5, other reducers 0.8 gives 0.625, and 0.8 × 0.625 = 0.5. With other
        // reducers at 0.4, already under the cap, the result is 1.0.
        if (tot <= t || tot <= 0.0) return 1.0;
        return t / tot;
    }

    /** Aplica a redução de velocidade. Idempotente; 1.0 = neutro. */
    static void velocidade(ServerPlayer p, double velSuporte) {
        AttributeInstance mo = p.m_21051_(Attributes.f_22279_);
        if (mo == null) return;
        // Outros redutores multiplicativos de velocidade entram no cálculo antes do próprio.
        double outros = 1.0;
        for (AttributeModifier m : mo.m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL)) {
            // Our own modifier is left out so it never counts itself. Only negative amounts count,
            // each floored at a factor of 0.
            if (!ID.equals(m.m_22209_()) && m.m_22218_() < 0.0) outros *= Math.max(0.0, 1.0 + m.m_22218_());
        }
        double total = outros;
        double proprio = proprio(DivinoLimites.velocidade(Divino.servidor(), velSuporte), total);
        AttributeModifier atual = mo.m_22111_(ID);
        double alvo = proprio - 1.0;
        // When nothing changes, this returns early so the modifier is not removed and re-added on
        // every call.
        if (atual != null && Math.abs(atual.m_22218_() - alvo) < 1e-6) return;
        mo.m_22120_(ID);
        // A neutral factor leaves no modifier behind instead of storing an amount of 0.
        if (proprio < 1.0) {
            mo.m_22118_(new AttributeModifier(ID, "dmz_troca_divina",
                    alvo, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /** Remove o modificador. */
    static void soltar(ServerPlayer p) {
        AttributeInstance mo = p.m_21051_(Attributes.f_22279_);
        if (mo != null) mo.m_22120_(ID);
    }
}
