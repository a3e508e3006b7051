package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.List;
import java.util.Map;

/** Efeitos especializados do motor de transformacao. */
public final class TfFx {

    public record Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas,
                      boolean ocultarClaroes, double luzCorpo, double[] olho) {
        /**
         * NaN marks luzCorpo as not supplied. Test it with Double.isNaN, since NaN compares false
         * to everything.
         */
        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes) {
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, Double.NaN, null);
        }
        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes,
                   double luzCorpo) {
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, luzCorpo, null);
        }
    }

    /**
     * Shared by every call; callees must treat it as read-only.
     */
    static final double[] BRANCO = {1, 1, 1};
    static final double[] VAPOR = {0.93, 0.96, 1.0};
    private static final JsonPrimitive ALVO_AURA = new JsonPrimitive("alvo.aura");

    /** estilhaco-ar: anillo de aire + niebla + riscos + particulas. */
    static void estilhacoAr(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx);
        double h = alturaCorpo(ctx);
        // The floor at 0.05 keeps k = tau / vida from dividing by zero.
        double vida = Math.max(0.05, par(e, "vida", 0.6));
        double rep = par(e, "repete", 0.0);
        // With repete > 0, pulso counts whole repeats and tau is the time inside the current one.
        // For example, rep=2 and tl=5.3 give pulso=2 and tau=1.3; with vida=0.6 nothing is drawn.
        // With rep <= 0 there is a single burst timed by tl.
        double pulso = rep > 0 ? Math.floor(tl / rep) : 0;
        double tau = rep > 0 ? tl - pulso * rep : tl;
        if (tau > vida) {
            return;
        }
        double k = tau / vida;
        double R = raioOnda(parE(e, "raio", n(5.0)), 0.5, k) * s;
        double A = alfaDe(e, 1.0) * envelope(tl, dur, 0.0, par(e, "sai", 0.15));
        double[] nrm = normalInclinada(par(e, "inclinacao", 0.0), par(e, "rumo", 0.0));
        double[] c = {0, par(e, "altura", 0.55) * h, 0};
        double[][] ab = baseDe(nrm);
        // The core ring is 3% wider than the vapour ring and fades faster.
        anel(out, TravessiaFx.Lote.SOMBRA, c, nrm, R, (0.9 - 0.5 * k) * s, 0.55 * A * (1 - ease(k)), VAPOR, 64);
        anel(out, TravessiaFx.Lote.NUCLEO, c, nrm, R * 1.03, 0.07 * s, 0.45 * A * (1 - ease(k * 1.4)), BRANCO, 64);
        // Particles and streaks use neighbouring seeds so their draws are independent. The pulse
        // index keys each repetition.
        TfBase.Sorteio r = sorteioItem(semente(ctx, 15036698, e), int32(pulso), 0);
        double nP = nParticulas(par(e, "n", 18.0), ctx);
        // nP is a double, so i / nP is real division and the angles spread evenly around the ring.
        for (int i = 0; i < nP; i++) {
            double g = i / nP * Math.PI * 2 + r.entre(-0.15, 0.15);
            double dd = R * r.entre(0.85, 1.0);
            double tv = r.entre(0.8, 1.2);
            double[] p = TfBase.V.add(c, TfBase.V.add(TfBase.V.mul(ab[0], Math.cos(g) * dd), TfBase.V.mul(ab[1], Math.sin(g) * dd)));
            sprite(out, TravessiaFx.Lote.PUFF, p, (0.5 + 1.0 * eout(k)) * s * tv, VAPOR, 0.4 * A * (1 - ease(k)));
        }
        TfBase.Sorteio r2 = sorteioItem(semente(ctx, 15036699, e), int32(pulso), 0);
        double nr = nElementos(par(e, "riscos", 14.0), ctx);
        double al = 0.35 * A * (1 - ease(k * 1.5));
        // Streaks are the last layer, so returning here drops only the streaks once they have
        // faded.
        if (al <= 0.01) {
            return;
        }
        for (int i = 0; i < nr; i++) {
            double g = i / nr * Math.PI * 2 + r2.entre(-0.2, 0.2);
            double d0 = R * r2.entre(0.5, 0.6);
            double d1 = R * r2.entre(0.82, 0.92);
            double[] dir = TfBase.V.add(TfBase.V.mul(ab[0], Math.cos(g)), TfBase.V.mul(ab[1], Math.sin(g)));
            fita(out, TravessiaFx.Lote.SOMBRA, new double[][]{TfBase.V.add(c, TfBase.V.mul(dir, d0)), TfBase.V.add(c, TfBase.V.mul(dir, d1))}, 0.05 * s, new double[]{0, al}, BRANCO);
        }
    }

    static final double[] OURO_CLARO = {1, 0.93, 0.74};

    /**
     * escuro routes layers to SOMBRA and suppresses fibres. estilo instavel enables the pulse
     * layers. tinta in [0,1] sets the strength of the tinted shadow.
     */
    record PaletaDivina(double[] borda, double[] acento, double[] miolo, boolean escuro, String estilo, double tinta) {
    }

    /**
     * dominado and instinto share this one instance.
     */
    static final PaletaDivina DIVINA_DOMINADO = new PaletaDivina(new double[]{0.80, 0.74, 1.0}, new double[]{0.64, 0.82, 1.0}, new double[]{1.0, 1.0, 1.0}, false, "calmo", 0.25);

    static final Map<String, PaletaDivina> DIVINA = Map.of(
        "deus", new PaletaDivina(new double[]{1.0, 0.34, 0.20}, new double[]{1.0, 0.66, 0.26}, new double[]{1.0, 0.95, 0.84}, false, "calmo", 0.5),
        "blue", new PaletaDivina(new double[]{0.16, 0.66, 1.0}, new double[]{0.42, 0.90, 1.0}, new double[]{0.90, 0.98, 1.0}, false, "calmo", 0.55),
        "dominado", DIVINA_DOMINADO,
        "instinto", DIVINA_DOMINADO,
        "sinal", new PaletaDivina(new double[]{0.30, 0.34, 1.0}, new double[]{0.56, 0.30, 0.96}, new double[]{0.84, 0.90, 1.0}, false, "instavel", 1.0),
        "ego", new PaletaDivina(new double[]{0.78, 0.20, 1.0}, new double[]{0.98, 0.34, 0.78}, new double[]{0.07, 0.0, 0.11}, true, "calmo", 0.0)
    );

    /** Silueta de la llama: base ancha, vientre y cierre en punta.
     *  perfilChama(q), q en [0,1] → radio relativo (0.62 en la base, 1 a media altura, 0.1 en la punta). */
    static double perfilChama(double q) {
        // Both branches meet at 1.0 at q=0.5: 0.62+0.38 and 1.0-0.90*0.
        if (q < 0.5) {
            return 0.62 + 0.38 * ease(q / 0.5);
        }
        return 1.0 - 0.90 * ease((q - 0.5) / 0.5);
    }

    /** Fraccion de altura del centro de los ojos respecto de la altura de pie. */
    static final double OLHOS_EM_PE = 0.92778;

    /** chama-divina: llama del aura divina. Lenguas animadas en capas (subida, torbellino,
     *  respiracion, parpadeo) con silueta de vela, mas estrias, rastros, burbujas, motas y brillo. */
    static void chamaDivina(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx);
        double h = alturaCorpo(ctx);
        double u = fracao(tl, dur);
        double env = alfaDe(e, 1.0) * envelope(tl, dur, par(e, "ent", 0.8), par(e, "sai", 0.8));
        double fogo = clamp(parU(e, "fogo", n(1.0), u), 0, 1);
        if (env <= 0.005 || fogo <= 0.005) {
            return;
        }
        String paleta = TfJson.texto(e, "paleta", "deus");
        // An unknown palette name falls back to deus.
        PaletaDivina P = DIVINA.getOrDefault(paleta, DIVINA.get("deus"));
        boolean escura = P.escuro();
        // An estilo key overrides the palette's style. Only the exact text instavel enables the
        // pulse layers.
        boolean inst = "instavel".equals(TfJson.texto(e, "estilo", P.estilo()));
        // Intensity is clamped to [0,1.5] and drives the default counts. At I=0.6: 42 tongues, 22
        // motes, 36 bubbles, 17 trails, or 60 striations when instavel.
        double I = clamp(parU(e, "intensidade", n(0.6), u), 0, 1.5);

        // Sin paleta explicita, el color del aura manda.
        double[] aura = TfBase.cor(ALVO_AURA, ctx.cena, null);
        // Colour precedence: an explicit cor, then the palette border when a paleta key is
        // present, then the aura colour, then the border of deus. An unknown paleta name still
        // blocks the aura and falls back to the deus border.
        double[] cor = corDe(e.get("cor"), ctx,
            TfJson.get(e, "paleta") != null ? P.borda() : aura != null ? aura : P.borda());
        double[] acento = corDe(e.get("corAcento"), ctx, P.acento());
        double[] miolo = corDe(e.get("corNucleo"), ctx,
            escura ? TfBase.V.lerp(P.miolo(), cor, 0.12) : TfBase.V.lerp(cor, P.miolo(), 0.85));
        double[] clara = TfBase.V.lerp(cor, BRANCO, escura ? 0.35 : 0.6);

        // On the ground the flame starts just above the floor; in the air it starts 0.15h below
        // the origin.
        double y0 = ctx.cena.noChao() ? 0.02 * s : -0.15 * h;
        // With the default at I=0.6, the flame top is 1.96h.
        double HmaxSeg = par(e, "altura", 1.3 + 1.1 * I) * h;   // imponencia: crece con la energia
        double Rx = par(e, "raio", 0.5 + 0.45 * I) * s;
        double Rz = 0.8 * Rx;
        double bal = par(e, "balanco", 1.0);
        double vel = Math.max(0.05, par(e, "subida", 1.0));
        // The floor at 0.1*s keeps the qa divisions finite even when altura ends below y0.
        double alto = Math.max(0.1 * s, HmaxSeg - y0);          // alto real de la llama (de los pies a su punta)
        double kI = 0.6 + 0.5 * I;
        double resp = 1.0 + 0.06 * Math.sin(1.9 * tl);          // respiracion global del fuego
        // Dark palettes never get tinted shadow.
        double tinta = escura ? 0.0 : clamp(par(e, "tinta", P.tinta()), 0, 1);

        // Borde de llama: muchas lenguas animadas; una de cada tres nace por dentro, con el color del nucleo.
        int N = 14;
        double nL = nElementos(par(e, "linguas", roundJs(16 + 44 * I)), ctx);
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 858666, e));
        // Every random draw for a tongue happens before the skip below, so a skipped tongue still
        // uses up its draws. Tongues after it keep their layout while fogo changes. Keep the order
        // and number of draws fixed, or every later tongue is reshuffled.
        for (int j = 0; j < nL; j++) {
            // j % 3 == 0 marks inner tongues and j % 3 == 1 gets the fibre, so each covers a third
            // of the tongues.
            boolean dentro = j % 3 == 0;
            double g0 = (j + r.entre(-0.4, 0.4)) / nL * Math.PI * 2;
            double alt = r.entre(0.55, 1.0);
            double lw = r.entre(0.7, 1.35);
            double fr = r.entre(0.3, 0.55) * Math.PI * 2 * (inst ? 1.7 : 1.0);
            double ph = r.next() * Math.PI * 2;
            double ph2 = r.next() * Math.PI * 2;      // fase de capa (respiracion/torbellino)
            double onda = r.entre(0.9, 1.5);
            double pe = r.next() * 0.10 * h;
            double rf = dentro ? r.entre(0.42, 0.68) : r.entre(0.85, 1.22); // radio interior vs exterior
            double tom = r.next();
            // f1 and f2 are drawn even when the style is not instavel, so switching style does not
            // reshuffle the other tongues.
            double f1 = r.entre(5, 9);                // capas de pulso SOLO instavel
            double f2 = r.entre(2, 4);
            double pisca = inst
                ? (0.55 + 0.45 * (0.5 + 0.5 * Math.sin(f1 * tl + ph)) * (0.6 + 0.4 * Math.sin(f2 * tl + ph2)))
                : 1.0;
            double Hj = (alto - pe) * alt * fogo * (0.88 + 0.12 * Math.sin(tl * fr * 0.5 + ph2))
                * (inst ? (0.85 + 0.15 * Math.sin(0.8 * f2 * tl + ph)) : 1.0);
            if (Hj < 0.05 * s) {
                continue;
            }
            double[] c = dentro ? miolo : TfBase.V.lerp(cor, acento, tom < 0.5 ? 0.0 : (tom - 0.5) * 2);
            double[][] pts = new double[N + 1][];
            double[] lg = new double[N + 1], ag = new double[N + 1], ln = new double[N + 1], an = new double[N + 1];
            for (int k = 0; k <= N; k++) {
                double q = k / (double) N;
                double y = y0 + pe + Hj * q;
                // Hj never exceeds alto - pe, because alt, fogo and both sine factors are at most
                // 1. So qa stays within [0,1]. A short tongue follows the lower part of the
                // overall silhouette rather than tapering on its own.
                double qa = (y - y0) / alto;                 // fraccion global de altura
                double rho = perfilChama(qa) * rf * (1 + 0.12 * bal * q * Math.sin(tl * fr * 0.7 - onda * 4 * q + ph2));
                double ang = g0 + bal * (inst ? 0.10 : 0.26) * StrictMath.pow(q, 1.5) * Math.sin(tl * fr - onda * 6 * q + ph);
                pts[k] = new double[]{Math.sin(ang) * Rx * rho, y, Math.cos(ang) * Rz * rho};
                // Width ramps up over the first 15% and reaches zero at the tip. At q=0.5 it is
                // about 0.555.
                double w = (q < 0.15 ? ease(q / 0.15) : 1) * StrictMath.pow(1 - q, 0.85); // ancha abajo, se cierra en punta
                double a = ease(q / 0.08) * (1 - ease((q - 0.72) / 0.28))
                    * (0.78 + 0.22 * Math.sin(5 * q - tl * fr * 1.6 * vel + ph)) * pisca;
                lg[k] = (dentro ? 0.5 : 0.62) * s * lw * w * kI;
                ag[k] = (dentro ? 0.05 : 0.16 * Math.sqrt(kI)) * env * a * resp;
                ln[k] = 0.035 * s * lw * w;
                an[k] = 0.35 * env * a * (1 - ease((q - 0.4) / 0.35));
            }
            // Tinta: sombra teñida antes del glow.
            if (tinta > 0.005 && !dentro) {
                double[] lt = new double[N + 1], at = new double[N + 1];
                for (int k = 0; k <= N; k++) {
                    lt[k] = 1.15 * lg[k];
                    at[k] = Math.min(1, 0.75 * tinta * ag[k]);
                }
                fita(out, TravessiaFx.Lote.SOMBRA, pts, lt, at, TfBase.V.mul(c, 0.8));
            }
            // Paleta oscura: lenguas interiores en SOMBRA (opaco). Resto: GLOW aditivo.
            fita(out, escura && dentro ? TravessiaFx.Lote.SOMBRA : TravessiaFx.Lote.GLOW, pts, lg, ag, c);
            if (!escura && j % 3 == 1) {                // fibra fina incandescente
                fita(out, TravessiaFx.Lote.NUCLEO, pts, ln, an, inst ? BRANCO : clara);
            }
        }
        // Estrias verticales que suben (crecen y se funden)
        double nE = nElementos(par(e, "estrias", inst ? roundJs(24 + 60 * I) : 0), ctx);
        // Each layer reseeds from its own constant (858666 to 858669, 858652). Changing the count
        // in one layer never moves the elements of another.
        r = TfBase.sorteio(semente(ctx, 858667, e));
        for (int i = 0; i < nE; i++) {
            double g = r.next() * Math.PI * 2, rf = r.entre(0.5, 1.15), ciclo = r.entre(0.7, 1.3) / vel;
            double ph = r.next(), L = r.entre(0.25, 0.65) * h, lw = r.entre(0.05, 0.13) * s;
            double tom = r.next(), f1 = r.entre(4, 8), ph2 = r.next() * Math.PI * 2;
            // Java % keeps the sign of the dividend, so f lies in [0,1) only for tl >= 0. For
            // example, tl=2.5, ciclo=1, ph=0.3 gives f=0.8.
            double f = (tl / ciclo + ph) % 1;
            double yb = y0 + alto * (-0.15 + 1.05 * f) * fogo;
            double qa = clamp((yb - y0) / alto, 0, 1);
            double rho = perfilChama(qa) * rf;
            // sin(PI*f) is zero at both ends of the cycle, so a striation fades in and out instead
            // of popping. This is why yb can start 0.15 below the base.
            double k = StrictMath.pow(Math.sin(Math.PI * f), 1.2) * env * fogo * (0.55 + 0.45 * Math.sin(f1 * tl + ph2)) * (0.3 + 0.35 * I);
            if (k <= 0.01) {
                continue;
            }
            double x = Math.sin(g) * Rx * rho, z = Math.cos(g) * Rz * rho;
            double[] c = tom < 0.3 ? BRANCO : TfBase.V.lerp(cor, acento, tom);
            double[][] pts = {{x, yb, z}, {1.02 * x, yb + 0.5 * L, 1.02 * z}, {1.04 * x, yb + L, 1.04 * z}};
            fita(out, escura ? TravessiaFx.Lote.SOMBRA : TravessiaFx.Lote.GLOW, pts, new double[]{0.6 * lw, lw, 0.3 * lw}, new double[]{0, k, 0}, c);
            if (!escura && tom < 0.45) {
                fita(out, TravessiaFx.Lote.NUCLEO, pts, new double[]{0.012 * s, 0.022 * s, 0.008 * s}, new double[]{0, 0.9 * k, 0}, BRANCO);
            }
        }
        // Rastros que SUBEN recorriendo la llama
        double nR = nElementos(par(e, "rastros", inst ? roundJs(4 + 6 * I) : roundJs(6 + 18 * I)), ctx);
        r = TfBase.sorteio(semente(ctx, 858668, e));
        for (int i = 0; i < nR; i++) {
            double g = r.next() * Math.PI * 2, d = r.entre(0.85, 1.45);
            double ciclo = r.entre(1.1, 2.0) / vel, ph = r.next();
            double L = r.entre(0.6, 1.3) * h, lw = r.entre(0.02, 0.04) * s;
            double f = (tl / ciclo + ph) % 1;
            double yb = y0 + alto * (-0.3 + 1.1 * f);
            double qa = clamp((yb - y0) / alto, 0, 1);
            double rho = perfilChama(qa) * d;
            double k = Math.sin(Math.PI * f) * env * fogo * (0.18 + 0.2 * I);
            if (k <= 0.01) {
                continue;
            }
            double x = Math.sin(g) * Rx * rho, z = Math.cos(g) * Rz * rho;
            double[][] pts = {{x, yb, z}, {x, yb + 0.5 * L, z}, {x, yb + L, z}};
            fita(out, escura ? TravessiaFx.Lote.SOMBRA : TravessiaFx.Lote.NUCLEO, pts, new double[]{0, lw, 0.5 * lw}, new double[]{0, k, 0}, clara);
            fita(out, escura ? TravessiaFx.Lote.SOMBRA : TravessiaFx.Lote.GLOW, pts, new double[]{0, 5 * lw, 2 * lw}, new double[]{0, 0.35 * k, 0}, cor);
        }
        // Bolhas luminosas que burbujean
        double nB = nParticulas(par(e, "bolhas", roundJs(14 + 36 * I)), ctx);
        r = TfBase.sorteio(semente(ctx, 858669, e));
        for (int i = 0; i < nB; i++) {
            double g = r.next() * Math.PI * 2, rf = r.entre(0.15, 0.85), ciclo = r.entre(1.3, 2.5) / vel;
            double ph = r.next(), tam = r.entre(0.05, 0.13) * s * (0.7 + 0.5 * I), fb = r.next() * Math.PI * 2;
            double tom = r.next();
            double f = (tl / ciclo + ph) % 1;
            double y = y0 + alto * (0.02 + 0.95 * f) * fogo;
            double qa = clamp((y - y0) / alto, 0, 1);
            double rho = perfilChama(qa) * rf;
            double ang = g + 0.35 * Math.sin(1.3 * tl + fb);
            double al = StrictMath.pow(Math.sin(Math.PI * f), 1.2) * env * fogo * 0.85;
            if (al <= 0.01) {
                continue;
            }
            double[] p = {Math.sin(ang) * Rx * rho, y, Math.cos(ang) * Rz * rho};
            if (escura) {
                sprite(out, TravessiaFx.Lote.HALO, p, 1.6 * tam, miolo, Math.min(1, 0.6 * al));
            } else {
                sprite(out, TravessiaFx.Lote.BRILHO, p, 2.2 * tam, TfBase.V.lerp(miolo, cor, 0.3 * tom), Math.min(1, al));
                ponto(out, TravessiaFx.Lote.PONTOS, p, BRANCO, Math.min(1, al), 0.45 * tam);
            }
        }
        // Motas que ascienden
        double nm = nParticulas(par(e, "motas", roundJs(10 + 20 * I)), ctx);
        // The floor at 0.8*s keeps Rm above the inner radius 0.7*s. The square root pushes motes
        // outward so they do not crowd the inner edge.
        double Rm = Math.max(0.8, par(e, "raioMotas", 2.4)) * s;
        r = TfBase.sorteio(semente(ctx, 858652, e));
        for (int i = 0; i < nm; i++) {
            double g = r.next() * Math.PI * 2, d = 0.7 * s + (Rm - 0.7 * s) * Math.sqrt(r.next());
            double ciclo = r.entre(3.0, 5.5) / vel, ph = r.next(), yb = r.entre(-0.1, 0.5) * h;
            double sobe = r.entre(1.2, 2.2) * h, tam = r.entre(0.05, 0.11) * s;
            double pisca = r.entre(2, 4), gira = r.entre(-0.25, 0.25), tom = r.next();
            double f = (tl / ciclo + ph) % 1;
            double ang = g + gira * tl;
            // Motes fade in over the first 20% of their cycle and out over the last 30%.
            double alfa = ease(f / 0.2) * (1 - ease((f - 0.7) / 0.3))
                * (0.6 + 0.4 * Math.sin(pisca * tl + ph * Math.PI * 2)) * env * fogo;
            if (alfa <= 0.01) {
                continue;
            }
            ponto(out, TravessiaFx.Lote.PONTOS,
                new double[]{Math.sin(ang) * d, y0 + yb + sobe * f, Math.cos(ang) * d},
                TfBase.V.lerp(cor, BRANCO, 0.45 + 0.4 * tom), Math.min(1, alfa), tam);
        }
        // Brillo de conjunto (nucleo tintado, extremos altos en color)
        double bk = par(e, "brilho", 1.0) * env * fogo;
        if (bk > 0.005) {
            if (escura) {
                // With I=0 the dark halo has zero alpha.
                sprite(out, TravessiaFx.Lote.HALO, new double[]{0, 0.55 * h, 0}, (1.4 + 2.2 * I) * s, miolo, Math.min(1, 0.25 * I * bk));
            } else {
                sprite(out, TravessiaFx.Lote.BRILHO, new double[]{0, 0.55 * h, 0}, (1.4 + 2.2 * I) * s, TfBase.V.lerp(miolo, cor, 0.3), Math.min(1, (0.08 + 0.16 * I) * bk * resp));
                sprite(out, TravessiaFx.Lote.BRILHO, new double[]{0, 0.86 * h, 0}, (0.9 + 1.1 * I) * s, miolo, Math.min(1, (0.08 + 0.16 * I) * bk));
                sprite(out, TravessiaFx.Lote.BRILHO, new double[]{0, 0.22 * h, 0}, (1.1 + 1.3 * I) * s, TfBase.V.lerp(miolo, cor, 0.5), Math.min(1, (0.06 + 0.12 * I) * bk));
                sprite(out, TravessiaFx.Lote.BRILHO, new double[]{0, y0 + 0.8 * alto, 0}, (1.0 + 1.6 * I) * s, TfBase.V.lerp(cor, acento, 0.5), Math.min(1, (0.05 + 0.1 * I) * bk));
            }
        }
        // Halo bajo los pies
        if (ctx.cena.noChao()) {
            sprite(out, TravessiaFx.Lote.BRILHO, new double[]{0, 0.12 * s, 0}, (2.0 + 1.6 * I) * s,
                TfBase.V.lerp(cor, BRANCO, 0.3), (0.2 + 0.15 * I) * env * fogo);
        }
    }

}
