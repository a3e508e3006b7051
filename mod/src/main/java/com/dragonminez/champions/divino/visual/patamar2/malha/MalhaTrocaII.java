/*
 * Draws one instant of a swap effect, from an outgoing side to an incoming side, through a shared
 * PincelII. montar derives an overall brightness from forca and def.brilho, and stops when that is
 * negligible or tempo is past TrocaTempo.fim(duracao). It then takes one of three paths: macio for
 * the light variant, recolhe plus one flame batch in the outgoing colours when chamas is set, or
 * the full sequence of recolhe, DetalhesTroca, clarao, assenta and virada. Phase weights come from
 * TrocaTempo, and variation comes from PincelII.acaso2, keyed by index and by offsets of seed.
 * Several steps place glows at a point in front of the centre, which frente writes into the shared
 * static array F and callers read right after.
 */
package com.dragonminez.champions.divino.visual.patamar2.malha;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.patamar2.logica.TrocaDef;
import com.dragonminez.champions.divino.visual.patamar2.logica.TrocaTempo;

/**
 * A montagem do gesto: junta as chamas, o assentar e os detalhes.
 */
public final class MalhaTrocaII {

    public static final int TRIS_MAX = 5600;

    /** Altura do centro do gesto. */
    private static final float Y = 1.18f;

    private MalhaTrocaII() {}

    /**
     * Monta o gesto no instante pedido.
     */
    public static void montar(
            PincelII pincel, TrocaDef def, boolean lado,
            float tempo, int duracao, float forca, boolean chamas,
            double tempoSeg, int seed, boolean macia) {
        float brilho = PincelII.sat(forca) * def.brilho;
        // Returning here skips every later step, so nothing is drawn below a brightness of 0.01 or
        // after the end time for this duration.
        if (brilho < 0.01f || tempo > TrocaTempo.fim(duracao)) return;

        int cor = def.cor(lado);
        int borda = def.borda(lado);
        int nucleo = def.nucleo(lado);
        // O outro lado, o que está saindo
        int outroCor = def.cor(!lado);
        int outroNucleo = def.nucleo(!lado);

        // The light variant returns before recolhe, so the outgoing side's burn is never drawn in
        // it.
        if (macia) {
            macio(pincel, def, lado, tempo, duracao, brilho, chamas);
            return;
        }

        // A ardência do lado que vai embora
        recolhe(pincel, outroCor, outroNucleo, tempo, brilho, tempoSeg, seed);

        // With chamas set, only recolhe and this flame batch are drawn; the return skips details,
        // flash, settling and the turn flash.
        if (chamas) {
            ChamasTroca.Leva leva = ChamasTroca.leva();
            leva.cor = outroCor;
            leva.nucleo = outroNucleo;
            leva.alfa = brilho * 0.6f;
            // Stronger force gives smaller flames: forca 1 gives 0.75 and forca 0 gives 1.05.
            leva.escala = 0.75f + 0.3f * (1f - forca);
            leva.n = 16;
            leva.alto = 0.34f;
            ChamasTroca.chamas(pincel, leva, tempoSeg, seed + 9);
            return;
        }

        // Order matters for layering: details first, then flash and rings, then the incoming
        // flames and sparks, and finally the turn flash.
        DetalhesTroca.montar(pincel, def, lado, tempo, duracao, tempoSeg, brilho, seed);
        clarao(pincel, def, cor, borda, nucleo, tempo, duracao, brilho);
        assenta(pincel, def, lado, cor, nucleo, tempo, duracao, brilho, tempoSeg, seed);
        virada(pincel, cor, nucleo, tempo, duracao, brilho);
    }

    /** Versão leve: só os brilhos do clarão e do assentar, à frente do centro. */
    private static void macio(PincelII pincel, TrocaDef def, boolean lado,
                              float tempo, int duracao, float brilho, boolean chamas) {
        // When chamas is also set, the light variant draws nothing at all.
        if (chamas) return;
        float clarao = TrocaTempo.clarao(tempo) * brilho;
        float assenta = TrocaTempo.pesoAssenta(tempo, duracao) * brilho;
        // Both glows use the shared point F, so frente must run before they read it.
        frente(pincel);
        pincel.soma();
        pincel.brilho(F[0], F[1], F[2], 1f, def.cor(lado), clarao * 0.4f, 24);
        pincel.brilho(F[0], F[1], F[2], 0.7f, def.nucleo(lado), assenta * 0.22f, 20);
        pincel.luz();
    }

    // ---- o que está saindo ----

    /**
     * A ardência do lado que vai embora recua e desmonta.
     */
    private static void recolhe(PincelII pincel, int cor, int nucleo, float tempo, float brilho,
                                double tempoSeg, int seed) {
        // Skipping below 0.01 avoids building 22 flames and 18 tips that would be almost
        // invisible.
        float peso = TrocaTempo.pesoRecolhe(tempo) * brilho;
        if (peso < 0.01f) return;
        float k = TrocaTempo.recolhe(tempo);

        // O bloco principal da leva partindo, murchando conforme some
        ChamasTroca.Leva leva = ChamasTroca.leva();
        leva.cor = cor;
        leva.nucleo = Cor.mix(cor, nucleo, 0.55);
        // As k goes from 0 to 1, alpha falls from 0.95 to 0.6 of peso, scale from 1.04 to 0.24,
        // and height from 0.42 to about 0.23.
        leva.alfa = peso * (0.95f - 0.35f * k);
        leva.escala = 1.04f - 0.8f * k;
        leva.n = 22;
        leva.alto = 0.42f * (1f - 0.45f * k);
        leva.vel = 2.4f + 1.6f * k;
        ChamasTroca.chamas(pincel, leva, tempoSeg, seed + 3);

        // Por cima, as pontas partindo ao acaso, uma a uma.
        int pontas = 18;
        // The 18 tips are spaced evenly around a full turn (6.283… is 2π), each shifted by up to
        // 0.6 of a spacing.
        for (int i = 0; i < pontas; i++) {
            float rnd = PincelII.acaso2(i, seed + 3);
            float rnd2 = PincelII.acaso2(i + 50, seed + 3);
            // The per-index random term staggers when each tip appears; a tip whose vida is still
            // at or below 0.01 is skipped for this frame.
            float vida = PincelII.sat(k * 1.45f - 0.35f * PincelII.acaso2(i + 90, seed + 3));
            if (vida <= 0.01f) continue;
            double ang = 6.283185307179586 * (i + 0.6 * rnd) / pontas;
            float raio = 0.1f + 2.25f * rnd2;
            float comp = 0.95f + 0.35f * rnd;
            // Each tip is drawn twice: a wide 0.034 strip in cor under luz, then a thin 0.014
            // strip in nucleo under soma on top.
            for (int d = 0; d < 2; d++) {
                if (d == 0) pincel.luz();
                else pincel.soma();
                pincel.fita();
                for (int s = 0; s <= 6; s++) {
                    // Point s along the strip lags the far end by up to 0.3: s=6 uses vida, and
                    // s=0 uses vida minus 0.3, floored at 0.
                    float mag = Math.max(0f, vida - 0.3f * (1f - s / 6f));
                    // This is the cubic 3m²−2m³, which eases in and out: m=0.5 gives 0.5, and m=1
                    // gives 1.
                    float curva = mag * mag * (3f - 2f * mag);
                    float a = (float) (ang + 2.1 * curva);
                    // At curva 0, a point sits at radius comp+0.05 and height raio; at curva 1, it
                    // closes to radius 0.05 at height Y, twisted by 2.1 radians.
                    float qx = comp * (1f - curva) + 0.05f;
                    float qy = raio + (Y - raio) * curva;
                    float f = s / 6f;
                    // Alpha grows with f, so the s=0 end is fully transparent and the strip fades
                    // in towards its tip.
                    float alfa = peso * f
                            * PincelII.suave(0f, 0.15f, mag)
                            * (1f - PincelII.suave(0.9f, 1f, mag));
                    pincel.ponto((float) Math.cos(a) * qx, qy,
                            (float) Math.sin(a) * qx * 0.85f,
                            (d == 0 ? 0.034f : 0.014f) * (0.3f + 0.7f * f),
                            d == 0 ? cor : nucleo,
                            alfa * (d == 0 ? 0.85f : 0.9f));
                }
                pincel.fim();
            }
        }

        // E o brilho do poder esvaziando.
        float vazio = PincelII.suave(0.25f, 1f, k);
        frente(pincel);
        pincel.soma();
        pincel.brilho(F[0], F[1], F[2], 0.22f + 0.22f * vazio, cor, peso * 0.75f * vazio, 18);
    }

    /** Ponto à frente do centro, reescrito a cada chamada de frente(). */
    private static final float[] F = new float[3];

    /**
     * Writes F and nothing else; a later call overwrites the previous point, so callers must read
     * F before calling it again.
     */
    private static void frente(PincelII pincel) {
        pincel.base(0f, Y, 0f);
        // The offset is 0.28 times the length of (ox, oy−Y, oz), read right after base(0, Y, 0),
        // and capped at 0.58. A length of 1 gives 0.28, and any length above about 2.07 hits the
        // cap.
        float d = Math.min(0.58f, 0.28f * (float) Math.sqrt(
                pincel.ox * pincel.ox
                        + (pincel.oy - Y) * (pincel.oy - Y)
                        + pincel.oz * pincel.oz));
        F[0] = pincel.nx * d;
        F[1] = Y + pincel.ny * d;
        F[2] = pincel.nz * d;
    }

    /** Flash, núcleo estrela e o anel que varre. */
    private static void clarao(PincelII pincel, TrocaDef def, int cor, int borda, int nucleo,
                               float tempo, int duracao, float brilho) {
        float clarao = TrocaTempo.clarao(tempo) * brilho;
        // Guarda o ponto à frente.
        frente(pincel);
        float fx = F[0], fy = F[1], fz = F[2];

        if (clarao > 0.01f) {
            pincel.luz();
            pincel.brilho(fx, fy, fz, 0.62f, nucleo, clarao * 0.55f, 24);
            pincel.soma();
            pincel.brilho(fx, fy, fz, 0.3f + 0.95f * clarao, cor, clarao * 0.6f, 28);
            pincel.brilho(fx, fy, fz, 0.42f, nucleo, clarao * 0.65f, 20);
            pincel.estrela(fx, fy, fz, 1.25f * clarao, cor, nucleo, clarao * 0.85f, 0f);
        }

        float apagAnel = TrocaTempo.pesoAnel(tempo, duracao) * brilho;
        if (apagAnel < 0.01f) return;
        float a = TrocaTempo.anel(tempo, duracao);
        float r = 0.18f + (def.raio - 0.18f) * a;
        // O anel aberto, no ar, e o anel no chão
        pincel.luz();
        pincel.anel(fx, fy, fz, r, 0.075f * (1.15f - 0.7f * a), cor, apagAnel * 0.75f, 44);
        pincel.soma();
        pincel.anel(fx, fy, fz, r, 0.026f, nucleo, apagAnel * 0.9f, 44);
        pincel.anel(fx, fy, fz, r * 0.8f, 0.02f, borda, apagAnel * 0.4f, 36);
        // The ground rings open from 0.25 to 1.15 times def.raio and are centred at the origin,
        // not at F.
        float rc = 0.25f + (def.raio * 1.15f - 0.25f) * a;
        pincel.luz();
        pincel.anelChao(0f, 0.035f, 0f, rc, 0.11f, cor, cor, apagAnel * 0.55f, 40);
        pincel.soma();
        pincel.anelChao(0f, 0.04f, 0f, rc, 0.035f, nucleo, cor, apagAnel * 0.75f, 40);
    }

    /** A nova cor chegando: padrão de chamas puxado, aro na transição e as faíscas. */
    private static void assenta(PincelII pincel, TrocaDef def, boolean lado, int cor, int nucleo,
                                float tempo, int duracao, float brilho,
                                double tempoSeg, int seed) {
        float peso = TrocaTempo.pesoAssenta(tempo, duracao) * brilho;
        float a = TrocaTempo.assenta(tempo);

        if (peso > 0.01f) {
            // The front height is kept within 0.05 to 2.5. For example, a=0.5 gives −0.2 + 1.35 =
            // 1.15.
            float alto = Math.max(0.05f, Math.min(2.5f, -0.2f + 2.7f * a));
            ChamasTroca.Leva leva = ChamasTroca.leva();
            leva.cor = cor;
            leva.nucleo = nucleo;
            leva.alfa = peso * (0.95f - 0.2f * a);
            leva.escala = 0.7f + 0.32f * a;
            leva.n = 26;
            leva.alto = 0.3f + 0.16f * a;
            // lado true fills the flames upwards from 0.05 to alto. Otherwise they fill downwards
            // from 2.35, so a=0.5 gives the band 1.2 to 2.35.
            if (lado) {
                leva.yMin = 0.05f;
                leva.yMax = alto;
            } else {
                leva.yMin = Math.max(0.05f, 2.35f - alto);
                leva.yMax = 2.35f;
            }
            ChamasTroca.chamas(pincel, leva, tempoSeg, seed + 41);

            // O aro da transição
            float yc = lado ? alto : (2.35f - alto);
            float apagAro = peso * (1f - PincelII.suave(0.8f, 1f, a));
            // The rim is drawn only while its height stays inside this band, and it fades out over
            // the last fifth of a.
            if (yc > 0.02f && yc < 2.4499998f) {
                ChamasTroca.aro(pincel, yc, Y, cor, nucleo, apagAro);
            }
        }

        // As faíscas, do meio da troca até o fim.
        float t2 = PincelII.sat((tempo - 0.48f) / Math.max(0.05f, TrocaTempo.fim(duracao) - 0.48f));
        if (t2 <= 0f || t2 >= 1f) return;

        pincel.soma();
        int n = def.faiscas;
        for (int i = 0; i < n; i++) {
            float rnd = PincelII.acaso2(i, seed + 17);
            float rnd2 = PincelII.acaso2(i + 64, seed + 17);
            float rnd3 = PincelII.acaso2(i + 128, seed + 17);
            // Each spark starts up to 0.12 later and lasts 0.55 to 0.95 of the window; sparks
            // outside their own span are skipped.
            float tf = PincelII.sat((t2 - 0.12f * rnd3) / (0.55f + 0.4f * rnd2));
            if (tf <= 0f || tf >= 1f) continue;
            // Math.max(1, n) keeps the division defined; when n is 0 the loop never runs anyway.
            double th = 6.283185307179586 * (i + 0.7 * rnd) / Math.max(1, n);
            float ph = (rnd2 - 0.45f) * 1.5f;
            // Ease-out travel 1−(1−tf)³: tf=0.5 already covers 0.875 of the spark's reach r2.
            float u = 1f - (1f - tf) * (1f - tf) * (1f - tf);
            float r2 = 0.55f + 0.75f * rnd3;
            float ce = (float) Math.cos(ph);
            float dx = ((float) Math.cos(th)) * ce;
            float dy = (float) Math.sin(ph);
            float dz = ((float) Math.sin(th)) * ce;
            // A faísca arca para cima ou para baixo conforme o lado
            float side = (lado ? 0.55f : -0.75f) * tf * tf;
            float px = dx * r2 * u;
            float py = Y + dy * r2 * u + side;
            float pz = dz * r2 * u;
            float al = brilho * PincelII.suave(0f, 0.08f, tf) * (1f - PincelII.suave(0.55f, 1f, tf));
            // The trail points back along the outward direction, which fades as tf grows, blended
            // with a vertical pull that matches the side's drift.
            float qx = dx * (1f - tf);
            float qy = dy * (1f - tf) + (lado ? 0.6f : -0.8f) * tf;
            float qz = dz * (1f - tf);
            // Trail length shrinks from 0.16 at tf=0 to 0.08 at tf=1.
            float len = 0.16f * (1f - 0.5f * tf);
            pincel.linha(px - qx * len, py - qy * len, pz - qz * len, px, py, pz,
                    0.014f, cor, nucleo, 0f, al * 0.8f);
            pincel.estrela(px, py, pz, 0.055f + 0.045f * rnd, cor, nucleo, al, (float) (i * 0.7));
        }
    }

    /** O lampejo da virada, à frente do centro. */
    private static void virada(PincelII pincel, int cor, int nucleo,
                               float tempo, int duracao, float brilho) {
        // Like the other steps, this is skipped below a weight of 0.01, so frente is not called in
        // vain.
        float imp = TrocaTempo.virada(tempo, duracao) * brilho;
        if (imp < 0.01f) return;
        frente(pincel);
        ChamasTroca.lampejo(pincel, F[0], F[1], F[2], cor, nucleo, imp);
    }
}
