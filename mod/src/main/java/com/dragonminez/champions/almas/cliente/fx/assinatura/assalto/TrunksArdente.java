package com.dragonminez.champions.almas.cliente.fx.assinatura.assalto;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinatura;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.phys.Vec3;

/** {@code championscore:trunks} - um sinal riscado no ar em seis tempos, cada traco aparecendo e
 * sumindo; depois um brilho na boca das maos vira uma bola que vai ate o alvo, e em volta do alvo
 * sobe uma coroa de labaredas. Ataca de laranja. */
final class TrunksArdente implements AlmaAssinatura {

    private static final int LARANJA = 0xFFAA00;
    private static final int BRASA = 0xE8420F;   // a base quente/pesada do sinal e do orbe
    private static final int FIO = 0xFFE9A8;
    /** Os seis tempos do sinal, dentro da cena. */
    private static final float[] TEMPOS = {1.6f, 2.8f, 4.0f, 5.2f, 6.4f, 7.2f};
    /** Pontos do sinal - (lado, altura) relativos ao plano a frente do corpo, um por tempo. */
    private static final float[][] DIREITA = {{0.10f, 1.25f}, {0.38f, 1.95f}, {0.48f, 0.92f},
            {0.88f, 1.35f}, {0.05f, 1.20f}, {0.00f, 1.05f}};
    /**
     * The lado values are DIREITA's negated, with the second and third points in swapped order.
     */
    private static final float[][] ESQUERDA = {{-0.10f, 1.25f}, {-0.48f, 0.92f}, {-0.38f, 1.95f},
            {-0.88f, 1.35f}, {-0.05f, 1.20f}, {0.00f, 1.05f}};
    /** Distancia a frente do corpo do plano onde o sinal e riscado. */
    private static final float PLANO = 0.55f;
    /** Quanto cada traco leva pra apagar depois de completo. */
    private static final float VIDA_TRACO = 4.5f;

    @Override public String clipe(AlmaCenaInfo cena) {
        return AssaltoFx.golpeia(cena) ? "almas.trunks_ardente" : null;
    }

    @Override public void aoMarco(AlmaAssinatura.Marco marco, AlmaCenaInfo cena, AlmaAssinaturaFx efeitos) {
        if (!AssaltoFx.golpeia(cena) || marco != AlmaAssinatura.Marco.IMPACTO || cena.alvo() == null) return;
        efeitos.faiscas(cena.alvo().m_82520_(0.0, 0.2, 0.0), cena.soEfeito() ? 6 : 20, LARANJA, 0.36f);
    }

    @Override public void luz(AlmaCenaInfo cena, AlmaAssinaturaFx efeitos, float tempo, float parcial) {
        if (!AssaltoFx.golpeia(cena) || cena.ondeDuplo() == null) return;
        DsDesenho.Pincel luz = efeitos.luz();
        Vec3 centro = cena.ondeDuplo();
        Vec3 frente = AssaltoFx.frente(cena, parcial);
        Vec3 lado = AssaltoFx.lado(frente);
        // The sign draws only from the first tempo, 1.6, up to 9.
        if (tempo >= TEMPOS[0] && tempo <= 9f) sinal(cena, luz, centro, frente, lado, tempo);

        Vec3 alvo = cena.alvo();
        if (alvo == null) return;
        Vec3 ponto = AssaltoFx.maos(centro, frente);        // a boca das maos
        // O orbe: vai das maos ate o alvo (7-12)
        if (tempo >= 7f && tempo <= 12f) {
            Vec3 bola = AssaltoFx.ponta(ponto, alvo, tempo);
            bola(cena, efeitos, luz, bola, ponto, alvo, tempo);
        }
        // A coroa de labaredas em volta do alvo (9-20)
        if (tempo >= 9f && tempo <= 20f) {
            coroa(cena, efeitos, luz, alvo, tempo);
        }
    }

    /** O SINAL: os tracos dos dois lados riscados no ar em ordem, e no fim a boca das maos acende. */
    private static void sinal(AlmaCenaInfo cena, DsDesenho.Pincel luz, Vec3 centro, Vec3 frente,
                              Vec3 lado, float tempo) {
        Vec3 ombro = centro.m_82549_(frente.m_82490_(PLANO));
        // Fades from tempo 7.2 down to 0 at tempo 9.
        float sumir = AssaltoFx.clamp01((9f - tempo) / 1.8000002f);     // o sinal se dissolve no fim
        if (!cena.soEfeito()) {
            caminho(luz, ombro, lado, DIREITA, tempo, sumir);
            caminho(luz, ombro, lado, ESQUERDA, tempo, sumir);
        }
        // The glow at the mouth of the hands starts at tempo 5.2 and is full by 7.2.
        float fechar = AssaltoFx.entra((tempo - 5.2f) / 2.0f);
        if (fechar > 0f) {                                        // a tecnica acende na boca
            Vec3 boca = AssaltoFx.maos(centro, frente);
            luz.brilho(boca, 0.15 + 0.55 * fechar, DsDesenho.argb(0.80f * fechar * sumir, LARANJA));
            luz.brilho(boca, 0.06 + 0.22 * fechar, DsDesenho.argb(0.90f * fechar * sumir, FIO));
        }
    }

    /** Quais retas ja foram tracadas, pelo cronometro do sinal, e o trecho entre elas crescendo. */
    private static void caminho(DsDesenho.Pincel luz, Vec3 ombro, Vec3 lado, float[][] dobras,
                                float tempo, float sumir) {
        // Six points give five strokes; stroke i joins point i to point i + 1.
        for (int i = 0; i + 1 < TEMPOS.length; i++) {
            if (tempo < TEMPOS[i]) break;
            // Stroke 0 grows from tempo 1.6 to 2.8, and is half drawn at 2.2.
            float cresce = AssaltoFx.clamp01((tempo - TEMPOS[i]) / (TEMPOS[i + 1] - TEMPOS[i]));
            // Counts from the moment the stroke is complete. Stroke 0 completes at 2.8 and fades
            // out over VIDA_TRACO, gone at 7.3.
            float vidaTraco = tempo - TEMPOS[i + 1];              // quanto tempo o traco ja esta completo
            float firme = vidaTraco <= 0f ? 1f
                    : AssaltoFx.clamp01(1f - vidaTraco / VIDA_TRACO);   // depois de completo, apaga aos poucos
            if (firme <= 0f) continue;
            Vec3 ponta1 = ponto(ombro, lado, dobras[i]);
            Vec3 ponta2 = ponta1.m_165921_(ponto(ombro, lado, dobras[i + 1]), cresce);
            // Width shrinks from 0.17 toward 0.03 as the stroke fades.
            AssaltoFx.traco(luz, ponta1, ponta2, 0.14f * firme + 0.03f, LARANJA, FIO, firme * sumir);
        }
    }

    private static Vec3 ponto(Vec3 ombro, Vec3 lado, float[] localPeito) {
        // localPeito[0] goes along lado and localPeito[1] is a height above the plane point.
        return ombro.m_82549_(lado.m_82490_(localPeito[0])).m_82520_(0.0, localPeito[1], 0.0);
    }

    /** O ORBE: tres camadas de brilho que crescem um pouco e somem no fim; labaredas saem dele
     *  pra tras, na direcao das maos. */
    private static void bola(AlmaCenaInfo cena, AlmaAssinaturaFx efeitos, DsDesenho.Pincel luz,
                             Vec3 centro, Vec3 ponto, Vec3 alvo, float tempo) {
        // The orb fades from tempo 9 to 12, when it is switched off.
        float veste = AssaltoFx.clamp01((12f - tempo) / 3f);
        // Grows from tempo 7 to 9, with its size going from 0.50 to 0.70.
        float cresce = AssaltoFx.clamp01((tempo - 7f) / 2f);
        float tamanho = 0.50f + 0.20f * cresce;
        luz.brilho(centro, tamanho * 1.5f, DsDesenho.argb(0.60f * veste, BRASA));
        luz.brilho(centro, tamanho, DsDesenho.argb(0.85f * veste, LARANJA));
        luz.brilho(centro, tamanho * 0.5f, DsDesenho.argb(0.95f * veste, FIO));
        if (cena.soEfeito()) return;
        // Points from the target back to the hands, so the flames trail behind the orb.
        Vec3 frente = ponto.m_82546_(alvo);
        // Hands and target nearly coincide, so there is no direction to normalize; flames are
        // skipped.
        if (frente.m_82556_() < 1.0E-3) return;
        frente = frente.m_82541_();
        Vec3 cima = frente.m_82537_(AssaltoFx.lado(frente)).m_82541_();
        Vec3 lado = AssaltoFx.lado(frente);
        int t = AssaltoFx.trecho(tempo, efeitos.reduzido());
        for (int i = 0; i < 5; i++) {                                // labaredas do orbe pra tras
            // Five flames, a fifth of a turn apart, each shifted by up to 0.12 of a turn.
            double angulo = (i / 5.0 + AssaltoFx.sorte(t, i + 60) * 0.12) * 6.2831855f;
            double abertura = tamanho * 0.75;
            Vec3 raiz = centro.m_82549_(lado.m_82490_(Math.cos(angulo) * abertura))
                    .m_82549_(cima.m_82490_(Math.sin(angulo) * abertura));
            double catete = 0.9 + 1.1 * AssaltoFx.sorte(t, i + 70);
            Vec3 meio = raiz.m_82549_(frente.m_82490_(catete * 0.5))
                    .m_82549_(cima.m_82490_((AssaltoFx.sorte(t, i + 80) - 0.5) * 0.25));
            Vec3 fim = raiz.m_82549_(frente.m_82490_(catete));
            luz.fita(new Vec3[]{raiz, meio, fim}, new float[]{0.30f, 0.18f, 0.02f}, new int[]{
                    DsDesenho.argb(0.85f * veste, LARANJA), DsDesenho.argb(0.60f * veste, BRASA),
                    DsDesenho.argb(0f, BRASA)}, true);
        }
    }

    /** A COROA: um anel no chao em volta do alvo e labaredas que sobem ao redor dele e somem. */
    private static void coroa(AlmaCenaInfo cena, AlmaAssinaturaFx efeitos, DsDesenho.Pincel luz, Vec3 alvo, float tempo) {
        // d runs 0 to 1 over tempo 9 to 20, and alpha falls as 1 - d². At tempo 14.5, d = 0.5 and
        // sumir = 0.75.
        float d = (tempo - 9f) / 11f;
        float sumir = 1f - d * d;
        // The input reaches 1 at tempo 14.5, halfway through the coroa.
        float subir = AssaltoFx.sai(d * 2f);                          // as labaredas sobem rapido
        // The input reaches 1 at about tempo 15.9. The radius goes from 0.5 toward 2.5.
        float raio = 0.5f + 2.0f * AssaltoFx.sai(d * 1.6f);
        luz.anel(alvo.m_82492_(0.0, 0.7, 0.0), AssaltoFx.CIMA,        // o anel no chao
                raio * 0.84f, raio, DsDesenho.argb(0.75f * sumir, LARANJA), DsDesenho.argb(0f, BRASA), 36);
        if (cena.soEfeito()) return;
        int t = AssaltoFx.trecho(tempo, efeitos.reduzido());
        int labaredas = 7;
        for (int i = 0; i < labaredas; i++) {
            // Angle, base and height are rolled on i, not t, so each flame keeps its place across
            // trechos. Only the drift below uses t.
            double angulo = i * 6.2831855f / (double) labaredas + AssaltoFx.sorte(i, 90) * 0.5;
            double borda = 0.48 + AssaltoFx.sorte(i, 91) * 0.22;
            double altura = (1.1 + 1.3 * AssaltoFx.sorte(i, 92)) * subir;   // cada labareda sua altura
            Vec3 base = alvo.m_82520_(Math.cos(angulo) * borda, -0.75, Math.sin(angulo) * borda);
            double derivaX = (AssaltoFx.sorte(t, i + 100) - 0.5) * 0.28;    // deriva de um trecho pro outro
            double derivaZ = (AssaltoFx.sorte(t, i + 110) - 0.5) * 0.28;
            Vec3 meio = base.m_82520_(derivaX, altura * 0.55, derivaZ);
            Vec3 ponta = base.m_82520_(-derivaX * 0.4 - Math.cos(angulo) * 0.12,
                    altura, -derivaZ * 0.4 - Math.sin(angulo) * 0.12);
            luz.fita(new Vec3[]{base, meio, ponta}, new float[]{0.32f, 0.20f, 0.02f}, new int[]{
                    DsDesenho.argb(0.85f * sumir, LARANJA), DsDesenho.argb(0.70f * sumir, BRASA),
                    DsDesenho.argb(0f, BRASA)}, true);
        }
    }
}
