package com.dragonminez.champions.almas.cliente.fx.assinatura.assalto;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinatura;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.phys.Vec3;

/** {@code championscore:vegeta} - o Galick Gun: as duas maos acendem, se juntam a frente do corpo
 * numa bola de energia, e o impacto abre aneis e raios roxos no alvo. Ataca de roxo. */
final class VegetaGalick implements AlmaAssinatura {

    private static final int ROXO = 0xCE10E3;     // o roxo do Galick
    private static final int ROXO2 = 0xAE10E3;    // o roxo mais escuro da bola e do segundo anel
    private static final int FIO = 0xF6D6FF;

    @Override public String clipe(AlmaCenaInfo cena) {
        return AssaltoFx.golpeia(cena) ? "almas.vegeta_galick" : null;
    }

    @Override public void aoMarco(AlmaAssinatura.Marco marco, AlmaCenaInfo cena, AlmaAssinaturaFx efeitos) {
        if (!AssaltoFx.golpeia(cena) || marco != AlmaAssinatura.Marco.IMPACTO || cena.alvo() == null) return;
        efeitos.faiscas(cena.alvo(), cena.soEfeito() ? 6 : 18, ROXO, 0.32f);
    }

    @Override public void luz(AlmaCenaInfo cena, AlmaAssinaturaFx efeitos, float tempo, float parcial) {
        if (!AssaltoFx.golpeia(cena) || cena.ondeDuplo() == null) return;
        DsDesenho.Pincel luz = efeitos.luz();
        Vec3 centro = cena.ondeDuplo();
        Vec3 frente = AssaltoFx.frente(cena, parcial);
        Vec3 lado = AssaltoFx.lado(frente);
        preparo(cena, efeitos, luz, centro, frente, lado, tempo);
        // The impact runs only from tempo 9 to 17, and needs a target.
        if (cena.alvo() == null || tempo < 9f || tempo > 17f) return;
        estouro(cena, efeitos, luz, frente, tempo);
    }

    /** A CARGA: as duas maos acendem abertas dos lados, fecham a frente do corpo e ali nasce uma
     *  bola roxa; enquanto isso raios correm das maos pro torso. */
    private static void preparo(AlmaCenaInfo cena, AlmaAssinaturaFx efeitos, DsDesenho.Pincel luz,
                                Vec3 centro, Vec3 frente, Vec3 lado, float tempo) {
        // The charge lives from tempo 1.5 to 8.2.
        if (tempo < 1.5f || tempo > 8.2f) return;
        float surgir = AssaltoFx.sai((tempo - 1.5f) / 3.0f);   // a carga acende
        // The hands close from tempo 5.8 to 7.2.
        float juntar = AssaltoFx.entra((tempo - 5.8f) / 1.3999996f); // as maos se juntam
        // Fades over the last unit, from 7.2 to 8.2.
        float sumir = AssaltoFx.clamp01((8.2f - tempo) / 1.0f);
        Vec3 meio = AssaltoFx.maos(centro, frente);
        Vec3 torso = centro.m_82520_(0.0, 1.28, 0.0).m_82549_(frente.m_82490_(0.18));
        // Each hand starts 0.92 to its side, 1.42 up and 0.12 back, then slides to meio as juntar
        // goes to 1.
        Vec3 maoD = centro.m_82520_(0.0, 1.42, 0.0).m_82549_(lado.m_82490_(0.92))
                .m_82546_(frente.m_82490_(0.12)).m_165921_(meio, juntar);
        Vec3 maoE = centro.m_82520_(0.0, 1.42, 0.0).m_82546_(lado.m_82490_(0.92))
                .m_82546_(frente.m_82490_(0.12)).m_165921_(meio, juntar);
        float palmas = surgir * sumir;
        luz.brilho(maoD, 0.14 + 0.20 * surgir, DsDesenho.argb(0.75f * palmas, ROXO));
        luz.brilho(maoE, 0.14 + 0.20 * surgir, DsDesenho.argb(0.75f * palmas, ROXO));
        if (juntar > 0f) {
            // a bola entre as maos cresce conforme elas se juntam
            luz.brilho(meio, 0.20 + 0.50 * juntar, DsDesenho.argb(0.7f * juntar * sumir, ROXO2));
        }
        // Bolts stop once the hands have met, and they weaken as juntar grows.
        if (!cena.soEfeito() && juntar < 1f) {
            // raios das palmas pro torso enquanto as maos nao se juntaram, e uma chispa que
            // alterna entre as duas maos
            int t = AssaltoFx.trecho(tempo, efeitos.reduzido());
            float forca = palmas * (1f - juntar);
            AssaltoFx.raio(luz, maoD, torso, 0.10f, 5, t * 3 + 1, 0.075f, ROXO, FIO, forca);
            AssaltoFx.raio(luz, maoE, torso, 0.10f, 5, t * 3 + 2, 0.075f, ROXO, FIO, forca);
            // The parity of t flips the spark between right and left hand from one trecho to the
            // next.
            boolean direita = (t & 1) == 0;
            Vec3 origem = direita ? maoD : maoE;
            Vec3 chispa = origem.m_82549_(lado.m_82490_((direita ? 1f : -1f) * (0.15f + 0.25f * AssaltoFx.sorte(t, 7))))
                    .m_82520_(0.0, 0.2 + 0.35 * AssaltoFx.sorte(t, 8), 0.0);
            AssaltoFx.raio(luz, origem, chispa, 0.06f, 3, t * 3 + 3, 0.05f, ROXO, FIO, palmas * 0.8f);
        }
    }

    /** O IMPACTO: dois aneis que se abrem em volta do alvo e raios que saem dele pros lados. */
    private static void estouro(AlmaCenaInfo cena, AlmaAssinaturaFx efeitos, DsDesenho.Pincel luz, Vec3 frente, float tempo) {
        Vec3 alvo = cena.alvo();
        // At tempo 13, e is 0.5 and sumir is 0.75.
        float e = (tempo - 9f) / 8f;                              // progresso do impacto, 0 a 1
        float sumir = 1f - e * e;
        // o anel principal se expande a partir do alvo
        float raio = 0.5f + 2.6f * AssaltoFx.sai(e);
        luz.anel(alvo, frente.m_82520_(0.0, 0.55, 0.0), raio * 0.86f, raio,
                DsDesenho.argb(0.8f * sumir, ROXO), DsDesenho.argb(0f, ROXO), 40);
        // um segundo anel, menor e inclinado
        luz.anel(alvo, frente.m_82490_(-0.4).m_82520_(0.0, 1.0, 0.0), raio * 0.60f, raio * 0.72f,
                DsDesenho.argb(0.55f * sumir, ROXO2), DsDesenho.argb(0f, ROXO2), 32);
        if (cena.soEfeito()) return;
        // raios saindo do alvo em volta, no plano lado-cima
        int t = AssaltoFx.trecho(tempo, efeitos.reduzido());
        for (int i = 0; i < 5; i++) {
            // Five bolts, a fifth of a turn apart, each shifted by up to one more fifth.
            double ang = (i + AssaltoFx.sorte(t, i)) * Math.PI * 2.0 / 5.0;
            Vec3 lado = AssaltoFx.lado(frente);
            // Length is 0.8 + 0.55·raio, growing with the ring: 1.075 at its start radius of 0.5.
            Vec3 fim = alvo.m_82549_(lado.m_82490_(Math.cos(ang) * (0.8 + raio * 0.55)))
                    .m_82520_(0.0, Math.sin(ang) * (0.8 + raio * 0.55), 0.0);
            AssaltoFx.raio(luz, alvo, fim, 0.22f, 5, t * 11 + i, 0.08f, ROXO, FIO, sumir);
        }
    }
}
