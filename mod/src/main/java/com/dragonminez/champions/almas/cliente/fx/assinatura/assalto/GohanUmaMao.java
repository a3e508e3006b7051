/*
 * Draws one soul's signature attack each frame and adds sparks at impact. Both methods return
 * early unless AssaltoFx.golpeia holds, and luz also needs ondeDuplo. luz works out the forward
 * and side directions for the frame and draws the palm glow between times 1 and 8. Until three
 * units before the scene ends, it also draws a fading ground ring and, unless soEfeito, electric
 * bolts around the body. Between times 9 and 15 it draws a ring that grows around the target.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.assalto;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinatura;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** {@code championscore:gohan_ssj2} - golpe de uma mao so: a palma acende e vai pras maos, raios
 * dourados correm em volta do corpo e o impacto abre um anel dourado no alvo. Ataca de ouro. */
final class GohanUmaMao implements AlmaAssinatura {

    private static final int OURO = 0xFFD84A;
    private static final int FIO = 0xFFF6CF;
    private static final int CIANO = 0x4FF7FF;
    /** Raio em torno do corpo onde correm os raios. */
    private static final double RAIO_CORPO = 0.46;
    private static final double ALTURA_CORPO = 1.95;

    @Override public String clipe(AlmaCenaInfo cena) {
        return AssaltoFx.golpeia(cena) ? "almas.gohan_ssj2_uma_mao" : null;
    }

    @Override public void aoMarco(AlmaAssinatura.Marco marco, AlmaCenaInfo cena, AlmaAssinaturaFx efeitos) {
        // Sparks fire only on the IMPACTO mark. Effect-only scenes get 5 sparks instead of 16.
        if (!AssaltoFx.golpeia(cena) || marco != AlmaAssinatura.Marco.IMPACTO || cena.alvo() == null) return;
        efeitos.faiscas(cena.alvo(), cena.soEfeito() ? 5 : 16, OURO, 0.34f);
    }

    @Override public void luz(AlmaCenaInfo cena, AlmaAssinaturaFx efeitos, float tempo, float parcial) {
        if (!AssaltoFx.golpeia(cena) || cena.ondeDuplo() == null) return;
        DsDesenho.Pincel luz = efeitos.luz();
        Vec3 centro = cena.ondeDuplo();
        Vec3 frente = AssaltoFx.frente(cena, parcial);
        Vec3 lado = AssaltoFx.lado(frente);
        palma(luz, centro, frente, lado, tempo);
        if (tempo > cena.dur() - 3f) return;
        // Fades in over the first 3 units and out over the 5 before dur - 3. For example, dur 20
        // and tempo 15 give (20 - 3 - 15) / 5 = 0.4 before clamp01.
        float forca = AssaltoFx.sai(tempo / 3f) * AssaltoFx.clamp01((cena.dur() - 3f - tempo) / 5f);
        luz.anel(centro.m_82520_(0.0, 0.05, 0.0), AssaltoFx.CIMA, 0.74, 0.86,
                DsDesenho.argb(0.45f * forca, OURO), DsDesenho.argb(0f, OURO), 32);
        if (!cena.soEfeito()) eletricidade(luz, centro, tempo, forca, efeitos.reduzido());
        if (cena.alvo() != null && tempo >= 9f && tempo <= 15f) {
            // d goes from 0 to 1 across times 9 to 15, so the ring's alpha, 0.8 * (1 - d), reaches
            // zero at 15.
            float d = (tempo - 9f) / 6f;
            float raio = 0.4f + 2.1f * AssaltoFx.sai(d);
            luz.anel(cena.alvo(), frente.m_82520_(0.0, 0.4, 0.0), raio * 0.88f, raio,
                    DsDesenho.argb(0.8f * (1f - d), OURO), DsDesenho.argb(0f, OURO), 36);
        }
    }

    /** A PALMA: um brilho que nasce ao lado do quadril, cresce e vai pras maos ate o disparo. */
    private static void palma(DsDesenho.Pincel luz, Vec3 centro, Vec3 frente, Vec3 lado, float tempo) {
        if (tempo < 1f || tempo > 8f) return;
        float surgir = AssaltoFx.sai((tempo - 1f) / 6f);
        // The argument reaches 1 at tempo 7.2, since (7.2 - 6) / 1.2 = 1. By then the glow has
        // moved from beside the waist to the hands.
        float compactar = AssaltoFx.entra((tempo - 6f) / 1.1999998f);
        Vec3 cintura = centro.m_82520_(0.0, 0.92, 0.0);
        Vec3 orbita = cintura.m_82549_(lado.m_82490_(0.5)).m_82546_(frente.m_82490_(0.28));
        Vec3 bola = orbita.m_165921_(AssaltoFx.maos(centro, frente), compactar);
        // Stays 1 until 7.2, then falls to 0 at tempo 8, where the early return cuts off.
        float somumir = AssaltoFx.clamp01((8f - tempo) / 0.8f);
        luz.brilho(bola, 0.2 + 0.42 * surgir, DsDesenho.argb(0.8f * surgir * somumir, CIANO));
        luz.brilho(bola, 0.08 + 0.14 * surgir, DsDesenho.argb(0.9f * surgir * somumir, 0xD8FFFF));
    }

    /** Eletricidade correndo em volta do corpo. */
    private static void eletricidade(DsDesenho.Pincel luz, Vec3 centro, float tempo, float forca, boolean reduzido) {
        int t = AssaltoFx.trecho(tempo, reduzido);
        int n = reduzido ? 2 : 3;
        for (int i = 0; i < n; i++) {
            // Each bolt uses five draws, at offsets i*5+40 to i*5+44, keyed on t. A bolt is
            // skipped when its first draw is below 0.22.
            if (AssaltoFx.sorte(t, i * 5 + 40) < 0.22f) continue;
            double a = AssaltoFx.sorte(t, i * 5 + 41) * 6.2831855f;
            double alt = 0.15 + AssaltoFx.sorte(t, i * 5 + 42) * 1.95;
            // The end angle is 0.7 to 2.0 radians past the start angle, so each bolt arcs part of
            // the way around the body.
            double a2 = a + 0.7 + AssaltoFx.sorte(t, i * 5 + 43) * 1.3;
            // The end height moves up to ±0.55 from the start height and is then bounded to the
            // range 0.1 to 2.15.
            double alt2 = Mth.m_14008_(alt + (AssaltoFx.sorte(t, i * 5 + 44) - 0.5) * 1.1, 0.1, 2.15);
            Vec3 s = centro.m_82520_(Math.cos(a) * RAIO_CORPO, alt, Math.sin(a) * RAIO_CORPO);
            Vec3 e = centro.m_82520_(Math.cos(a2) * RAIO_CORPO, alt2, Math.sin(a2) * RAIO_CORPO);
            AssaltoFx.raio(luz, s, e, 0.11f, 5, t * 13 + i, 0.06f, OURO, FIO, forca);
        }
    }
}
