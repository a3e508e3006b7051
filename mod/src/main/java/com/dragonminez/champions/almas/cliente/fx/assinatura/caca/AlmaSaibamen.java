package com.dragonminez.champions.almas.cliente.fx.assinatura.caca;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.phys.Vec3;

/**
 * Abraco do Saibamen. Brota do chao, pulsa de verde a quente ate 9 e explode no alvo: explosao no
 * corpo, ondas, marca queimada no chao, clarao e fumaca.
 */
final class AlmaSaibamen extends CacaAlma {

    private static final int VERDE     = 0x62C93A;   // verde da pele
    private static final int QUENTE    = 0xFFA52E;   // âmbar da explosão
    private static final int MIOLO     = 0xFFF2BC;   // miolo claro
    private static final int FUMACA    = 0x34382A;   // cinza escuro da fumaça
    private static final int FUMACA_LUZ= 0x6A6C55;   // a parte clara da fumaça
    private static final int TERRA     = 0x6B5233;   // barro do chão
    /** A marca escura que a explosão deixa no chão. */
    private static final int QUEIMADO = 0x15130D;

    // ----- fases -----------------------------------------------------------------------------------

    /** Faiscas de terra quando brota. */
    private static final int F_BROTA = 0;

    /** Faiscas quentes da explosao. */
    private static final int F_EXPLODE = 1;

    /** Faiscas verdes da explosao. */
    private static final int F_EXPLODE2 = 2;

    /** Som do impacto. */
    private static final int S_EXPLODE = 3;

    /** Tranco da camera no momento da explosao. */
    private static final int TRANCO = 4;

    @Override String nomeClipe() { return "almas.saibamen_abraco"; }

    // ----- corpo: a explosao no alvo ----------------------------------------------------------------

    @Override
    public void corpos(AlmaCenaInfo cena, CacaKi.Estado estado, float t) {
        Vec3 alvo = cena.alvo();
        if (alvo == null) return;   // sem alvo nao ha explosao
        // The explosion clock is t − 9, so it is zero at 9 and negative before.
        CacaKi.explosao(estado, 0, alvo, 2.3F, t - 9.0F, 0xFFD24A, 0xFF8A1E, 0xE6FFB0);
    }

    // ----- efeito: clarao, ondas e fumaça -----------------------------------------------------------

    @Override
    void desenhar(AlmaCenaInfo cena, AlmaAssinaturaFx fx, CacaKi.Estado estado, float t) {
        Vec3 pe = cena.ondeDuplo();
        if (pe == null) return;
        // The earth sparks start at 0, just above the feet.
        faiscas(cena, fx, estado, F_BROTA, t, 0F, pe.m_82520_(0.0, 0.10, 0.0), 16, TERRA, 0.26F);

        // onda verde no chao ao brotar (ate 4s)
        if (t < 4.0F) {
            float k = CacaDesenho.fracao(t, 0.0F, 4.0F);
            // The radius is 0.2 plus 1.1 times the eased k, so at most 1.3. Alpha falls linearly
            // from 0.85 to 0 by 4.
            CacaDesenho.onda(fx, pe.m_82520_(0.0, 0.07, 0.0), CacaDesenho.CIMA,
                    0.2 + 1.1 * CacaDesenho.saindo(k), 0.30 * (1.0F - k) + 0.05, VERDE, (1.0F - k) * 0.85F, 48);
        }
        Vec3 pontoPulso = CacaDesenho.pe(cena, t);
        // The pulse stops at 9, when the explosion takes over. It is also skipped when pontoPulso
        // is null.
        if (t < 9.0F && !cena.soEfeito() && pontoPulso != null) {
            pulso(fx, pontoPulso.m_82520_(0.0, 0.85, 0.0), t);   // o tom vai de verde a quente
        }
        Vec3 alvo = cena.alvo();
        if (alvo == null) return;

        som(cena, fx, estado, S_EXPLODE, t, 4.78F, "almas.despertar_impacto", alvo, 0.95F, 1.0F);

        // antes da explosao, um anel no alvo que se fecha e esquenta
        if (t >= 7.0F && t < 9.0F) {
            float k = CacaDesenho.fracao(t, 7.0F, 9.0F);
            Vec3 si = new Vec3(0.15, 1.0, 0.1).m_82541_();
            // Between 7 and 9 the ring closes from radius 3.0 to 0.5, and its alpha rises from
            // 0.25 to 1.
            CacaDesenho.onda(fx, alvo, si, 3.0 - 2.5 * CacaDesenho.entrando(k), 0.20, QUENTE, 0.25F + 0.75F * k, 48);
        }

        // Everything below belongs to the explosion, from 9 on.
        if (t < 9.0F) return;

        // a explosao
        faiscas(cena, fx, estado, F_EXPLODE, t, 9.0F, alvo, 44, QUENTE, 0.72F);
        faiscas(cena, fx, estado, F_EXPLODE2, t, 9.0F, alvo, 26, VERDE, 0.50F);
        // umaVez keyed by TRANCO shakes the camera once for this estado, not on every frame.
        if (estado.umaVez(TRANCO)) fx.tranco(1.5F);   // tranco da camera, uma vez so

        float vida = CacaDesenho.fracao(t, 9.0F, 17.0F);
        Vec3 centro = new Vec3(alvo.f_82479_, alvo.f_82480_ - 1.0, alvo.f_82481_);   // o chao sob o alvo
        // a onda de choque que se abre no chao
        Vec3 sobChao = centro.m_82520_(0.0, 0.08, 0.0);     // um pouco acima do chao
        // Over 9 to 17 the shock ring widens from 0.6 to at most 7.8, and its thickness shrinks
        // from 0.63 to 0.08.
        CacaDesenho.onda(fx, sobChao, CacaDesenho.CIMA,
                0.6 + 7.2 * CacaDesenho.saindo(vida), 0.55 * (1.0F - vida) + 0.08, QUENTE, (1.0F - vida) * 0.95F, 72);
        // o anel inclinado no alvo
        CacaDesenho.onda(fx, alvo, new Vec3(0.3, 1.0, -0.2).m_82541_(),
                0.5 + 5.0 * CacaDesenho.saindo(CacaDesenho.fracao(t, 9.0F, 14.0F)), 0.28, MIOLO,
                (1.0F - CacaDesenho.fracao(t, 9.0F, 14.0F)) * 0.8F, 56);
        // A marca da explosao no chao: entra entre 9 e 10,5 e apaga entre 18 e 24.
        float dano = CacaDesenho.fracao(t, 9.0F, 10.5F) * (1.0F - CacaDesenho.fracao(t, 18.0F, 24.0F));
        // The burn mark sits 0.05 above the ground, under the shock ring at 0.08. Its second
        // colour has alpha 0.
        fx.veu().disco(centro.m_82520_(0.0, 0.05, 0.0), CacaDesenho.CIMA,
                2.6, DsDesenho.argb(0.8F * dano, QUEIMADO), DsDesenho.argb(0.0F, QUEIMADO), 40);

        // o clarao na frente do alvo, apagando ate 13
        float flash = 1.0F - CacaDesenho.fracao(t, 9.0F, 13.0F);
        // The flash has an amber outer disc and a bright inner core. Both grow and are gone by 13.
        if (flash > 0.0F) {
            Vec3 acima = CacaDesenho.naFrente(fx.luz(), alvo, 1.2);
            Vec3 cara = CacaDesenho.tela(fx.luz(), acima)[2];
            fx.veu().disco(acima, cara, 1.1 + 1.5 * CacaDesenho.saindo(CacaDesenho.fracao(t, 9.0F, 13.0F)),
                    DsDesenho.argb(0.95F * flash, QUENTE), DsDesenho.argb(0.0F, QUENTE), 28);
            fx.veu().disco(acima, cara, 0.55 + 0.80 * CacaDesenho.saindo(CacaDesenho.fracao(t, 9.0F, 13.0F)),
                    DsDesenho.argb(flash, MIOLO), DsDesenho.argb(0.0F, MIOLO), 24);
        }

        // a fumaça: volutas que sobem e se alargam
        fumaca(cena, fx, alvo, t);
    }

    /** O pulso de carga entre 1,5 e 9: um brilho que bate cada vez mais rapido, com o tom indo de
     *  verde a quente, e raios a partir de 35% da carga. */
    private static void pulso(AlmaAssinaturaFx fx, Vec3 centro, float t) {
        float k = CacaDesenho.fracao(t, 1.5F, 9.0F);
        if (k <= 0.0F) return;

        // The beat speeds up with charge: bate goes from 1.5π at k = 0 to 10π at k = 1. Squaring
        // |sin| keeps s between 0 and 1 and sharpens the peaks.
        double bate = Math.PI * (1.5 + 8.5 * k * k);
        float s = (float) Math.pow(Math.abs(Math.sin(bate)), 2.0);

        int cinza = DsDesenho.mix(VERDE, QUENTE, k);
        Vec3 atras = CacaDesenho.naFrente(fx.luz(), centro, 0.5);
        Vec3 cara = CacaDesenho.tela(fx.luz(), atras)[2];
        fx.veu().disco(atras, cara, 0.45 + 0.65 * k * s,
                DsDesenho.argb(0.55F * (0.35F + 0.65F * s) * k, cinza), DsDesenho.argb(0.0F, cinza), 20);
        fx.luz().brilho(atras, 0.55 + 1.10 * k * s,
                DsDesenho.argb(0.80F * (0.3F + 0.7F * s), cinza));

        // Rays appear only from 35% charge. r rescales k from 0.35–1 to 0–1, so k = 0.675 gives r
        // = 0.5.
        if (k < 0.35F) return;
        float r = (k - 0.35F) / 0.65F;
        Vec3[] scr = CacaDesenho.tela(fx.luz(), atras);
        for (int i = 0; i < 9; i++) {
            // The nine rays step by 2.399963 rad each, plus a per-index offset from fixo.
            double ang = i * 2.399963 + CacaDesenho.fixo(i) * 0.8;
            Vec3 d = scr[0].m_82490_(Math.cos(ang)).m_82549_(scr[1].m_82490_(Math.sin(ang)));
            double len = (0.25 + 0.80 * CacaDesenho.fixo(i + 20)) * r * (0.7 + 0.3 * s);
            fx.veu().faisca(atras, d, len, 0.06 * r, DsDesenho.argb(0.95F, cinza));
            fx.luz().faisca(atras, d, len * 0.8, 0.03, DsDesenho.argb(0.90F * s, MIOLO));
        }
    }

    /** Espalha a fumaça ate 23,5: cada cacho tem seu proprio inicio e duracao. */
    private static void fumaca(AlmaCenaInfo cena, AlmaAssinaturaFx fx, Vec3 alvo, float t) {
        int n = cena.soEfeito() ? 4 : 14;   // menos cachos quando so leva efeito
        for (int i = 0; i < n; i++) {
            // cada cacho nasce com um proprio atraso e vive o proprio tanto
            float nasce = 9.5F + (float) CacaDesenho.fixo(i) * 2.0F;
            float vive = 9.5F + (float) CacaDesenho.fixo(i + 7) * 4.0F;
            // However late a puff starts or however long it lives, it ends by 23.5.
            float k = CacaDesenho.fracao(t, nasce, Math.min(nasce + vive, 23.5F));
            // Puffs that are not born yet or have already finished are skipped.
            if (k <= 0.0F || k >= 1.0F) continue;
            double ang = i * 2.399963, pitch = 0.20 + CacaDesenho.fixo(i + 13) * 1.20;
            Vec3 dir = new Vec3(Math.cos(ang), pitch, Math.sin(ang)).m_82541_();
            Vec3 p = CacaDesenho.naFrente(fx.luz(), alvo, 0.9)
                    .m_82549_(dir.m_82490_((1.5 + 2.4 * CacaDesenho.fixo(i + 3)) * CacaDesenho.saindo(k)))
                    .m_82520_(0.0, 1.5 * k, 0.0);
            double raio = (0.7 + 0.6 * CacaDesenho.fixo(i + 5)) * (0.5 + 1.05 * CacaDesenho.saindo(k));
            // A puff fades in over the first 6% of its life and out as 1 − k².
            float a = (1.0F - k * k) * CacaDesenho.fracao(k, 0.0F, 0.06F);
            Vec3[] scr = CacaDesenho.tela(fx.luz(), p);
            // O corpo escuro e, deslocada por cima, a parte clara.
            fx.veu().disco(p, scr[2], raio, DsDesenho.argb(0.95F * a, FUMACA), DsDesenho.argb(0.0F, FUMACA), 18);
            fx.veu().disco(p.m_82549_(scr[1].m_82490_(raio * 0.28)).m_82549_(scr[0].m_82490_(raio * 0.14)),
                    scr[2], raio * 0.62, DsDesenho.argb(0.75F * a, FUMACA_LUZ), DsDesenho.argb(0.0F, FUMACA_LUZ), 16);
            // o brilho quente, so no comeco
            if (k < 0.25F) fx.luz().brilho(p, raio * 0.8,
                    DsDesenho.argb(0.7F * (1.0F - k / 0.25F), QUENTE));
        }
    }

}
