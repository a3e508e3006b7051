package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Efeitos avulsos de transforma&ccedil;&atilde;o: cada um emite primitivas por quadro a partir
 * do tempo local, de forma determin&iacute;stica.
 */
public final class TfFx {

    /**
     * Contexto por quadro dos efeitos.
     */
    public record Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes,
                      double luzCorpo, double[] olho) {

        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes) {
            // Fills luzCorpo with NaN and olho with null, so any code reading them must handle
            // both.
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, Double.NaN, null);
        }

        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes,
                   double luzCorpo) {
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, luzCorpo, null);
        }
    }

    // ---- constantes ----------------------------------------------------------------------

    static final double[] CIMA = {0.000, 1.000, 0.000};
    static final double[] BRANCO = {1.000, 1.000, 1.000}, VAPOR = {0.930, 0.960, 1.000};

    /** Lista de doubles que cresce dobrando a capacidade. */
    static final class Lista {
        private double[] a = new double[8];
        private int n;

        void add(double v) {
            // Capacity starts at 8, so doubling always grows the array.
            if (n == a.length) a = Arrays.copyOf(a, n * 2);
            a[n++] = v;
        }

        double[] array() {
            // Returns a copy trimmed to n; later adds do not change it.
            return Arrays.copyOf(a, n);
        }
    }

    // ---- poeira espiral ------------------------------------------------------------------

    /**
     * Redemoinho de poeira que sobe em espiral a partir do ch&atilde;o: part&iacute;culas,
     * riscos com cauda e, no ch&atilde;o, puffs lentos.
     */
    static void poeiraEspiral(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx);
        double raio = par(e, "raio", 2.6) * s;          // abertura da espiral
        double voltas = par(e, "voltas", 1.25);
        double alt = par(e, "altura", 2.2) * s;
        // Floor of 0.2 s keeps tl/ciclo finite.
        double ciclo = Math.max(0.2, par(e, "ciclo", 2.0));
        boolean chao = ctx.cena.noChao();
        // Any negative sentido reverses the spin; zero counts as positive.
        double sent = par(e, "sentido", 1.0) < 0 ? -1 : 1;
        double env = envelope(tl, dur, par(e, "ent", 0.6), par(e, "sai", 0.5));
        double y0 = chao ? 0.035 : -0.4 * s;
        double[] cor = corDe(e.get("cor"), ctx, chao ? poDoChao(ctx) : VAPOR);
        double[] terra = chaoDe(ctx);
        // At least one arm, and fractions are floored. For example, 2.7 gives 2.
        double bracos = Math.max(1, Math.floor(par(e, "bracos", 3)));

        if (env <= 0.005) return;
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 5968545, e));
        double nG = chao ? nParticulas(par(e, "n", 90), ctx) : 0;
        for (int i = 0; i < nG; i++) {
            // a0 snaps to one of bracos evenly spaced arms plus jitter. With 3 arms that is 0°,
            // 120° or 240°.
            double ph = r.next(), a0 = Math.floor(r.next() * bracos) / bracos * (2 * Math.PI) + r.entre(-0.4, 0.4);
            double rr = r.entre(0.80, 1.08), tam = r.entre(0.18, 0.50) * s, tom = r.next();
            double f = (tl / ciclo + ph) % 1.0;
            // sin(πf) is 0 at both ends of the cycle, so the wrap from f=1 to 0 is invisible.
            ponto(out, TravessiaFx.Lote.POEIRA, espiral(f, a0, rr, raio, voltas, alt, y0, sent),
                    TfBase.V.lerp(cor, terra, tom * 0.5), 0.50 * Math.sin(Math.PI * f) * env, tam * (1 + 0.5 * f));
        }
        // riscos com cauda ao longo dos mesmos bra&ccedil;os
        TfBase.Sorteio r2 = TfBase.sorteio(semente(ctx, 5968546, e));
        double nr = nElementos(par(e, "riscos", chao ? 10 : 18), ctx);
        double[] cr = chao ? TfBase.V.lerp(cor, BRANCO, 0.45) : cor;
        for (int i = 0; i < nr; i++) {
            double ph = r2.next(), a0 = Math.floor(r2.next() * bracos) / bracos * (2 * Math.PI) + r2.entre(-0.3, 0.3);
            double rr = r2.entre(0.85, 1.05), f = (tl / (ciclo * 0.8) + ph) % 1.0;
            List<double[]> pts = new ArrayList<>();
            Lista al = new Lista();
            for (int k = 0; k < 8; k++) {             // cauda: pontos atrasados na espiral, alfa decrescente
                // Tail points lag 0.03 in phase. The loop stops at fk<0, so early in a cycle the
                // tail is shorter, and at f=0 it is a single point.
                double fk = f - k * 0.030;
                if (fk < 0) break;
                pts.add(espiral(fk, a0, rr, raio, voltas, alt, y0 + 0.15 * s, sent));
                // Every tail point uses the head's phase f, scaled down by k.
                al.add(0.55 * Math.sin(Math.PI * f) * env * (1 - k / 8.0));
            }
            // pts and al always have the same length.
            fita(out, TravessiaFx.Lote.SOMBRA, pts.toArray(new double[0][]), 0.10 * s, al.array(), cr);
        }
        // puffs de p&oacute; rasteiro, s&oacute; no ch&atilde;o
        TfBase.Sorteio r3 = TfBase.sorteio(semente(ctx, 5968547, e));
        double np = chao ? nParticulas(par(e, "puffs", 8), ctx) : 0;
        for (int i = 0; i < np; i++) {
            double ph = r3.next(), a0 = r3.next() * (2 * Math.PI), tam = r3.entre(1.0, 1.8) * s;
            double f = (tl / (ciclo * 1.6) + ph) % 1.0; // lentos
            // f*0.35 keeps puffs on the lowest 35% of the spiral.
            sprite(out, TravessiaFx.Lote.PUFF, espiral(f * 0.35, a0, 0.95, raio, voltas, alt * 0.5, 0.035 + 0.25 * s, sent),
                    tam, cor, 0.28 * Math.sin(Math.PI * f) * env);
        }
    }

    /** Ponto sobre a espiral na fase f: o raio encolhe ao subir (funil). */
    static double[] espiral(double f, double a0, double rr, double raio, double voltas, double alt,
                            double y0, double sent) {
        double ang = a0 + sent * voltas * (2 * Math.PI) * f;
        // At f=1 the radius is 45% of its start; with raio 2.6 and rr 1 that is 1.17. Height
        // follows f^1.7, so f=0.5 reaches about 0.31*alt.
        double rad = raio * rr * (1 - 0.55 * f); // funil: estreita ao subir
        return new double[] {Math.cos(ang) * rad, y0 + alt * Math.pow(f, 1.7), Math.sin(ang) * rad};
    }

    // ---- parede de poeira ----------------------------------------------------------------

    /**
     * Onda de p&oacute; que se expande num anel raso a partir do ch&atilde;o, com puffs e
     * p&oacute; fina, durante uma vida limitada ({@code vida}).
     */
    static void paredePoeira(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx);
        double vida = Math.max(0.1, par(e, "vida", 1.6));
        // Nothing is drawn once the wall has outlived vida, which is at least 0.1 s.
        if (tl > vida) return;
        double k = tl / vida;                                   // 0 no in&iacute;cio, 1 no fim da vida
        double alt = par(e, "altura", 1.8) * s;
        double A = alfaDe(e, 1.0) * envelope(tl, dur, 0.0, par(e, "sai", 0.2));
        // raio da frente da onda
        double Rk = raioOnda(parE(e, "raio", n(6.0)), 0.8, k) * s;
        double[] po = corDe(e.get("cor"), ctx, poDoChao(ctx));
        double[] sombraPo = TfBase.V.lerp(po, chaoDe(ctx), 0.45);
        // anel de sombra rente ao ch&atilde;o que se expande
        anel(out, TravessiaFx.Lote.SOMBRA, new double[] {0, 0.14 * s, 0}, CIMA, Rk * 0.9, 0.90 * s, 0.35 * A * (1 - ease(k)), sombraPo, 0x40);
        // puffs em dois planos: baixos mais escuros, altos mais claros
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 10108433, e));
        double nP = nParticulas(par(e, "n", 26), ctx);
        // The fade-in term's argument reaches 1 at k=0.06. The fade-out term's argument passes 0
        // at k=0.3.
        double alfa = 0.6 * A * ease(k / 0.06) * (1 - ease((k - 0.3) / 0.7));
        for (int i = 0; i < nP; i++) {
            // Puffs are spaced evenly around the ring by index, with ±0.12 rad of jitter.
            double g = (double) i / nP * (2 * Math.PI) + r.entre(-0.12, 0.12), dd = r.entre(-0.7, 0.7) * s;
            double y0 = r.entre(0.0, 0.4) * s, t0 = r.entre(0.85, 1.25), tom = r.next();
            // Odd indices are the low, darker, larger puffs, so the two layers alternate.
            boolean baixo = (i & 1) == 1;
            // Distance never falls below 0.3*s.
            double d = Math.max(0.3 * s, Rk + dd * eout(k)), y = 0.3 * s + (baixo ? 0.45 : 1.0) * alt * ease(k / 0.55) + y0;
            sprite(out, TravessiaFx.Lote.PUFF, new double[] {Math.cos(g) * d, y, Math.sin(g) * d},
                    (1.1 + 1.6 * ease(k / 0.8)) * t0 * s * (baixo ? 1.15 : 1.0),
                    TfBase.V.lerp(sombraPo, po, baixo ? tom * 0.5 : 0.5 + 0.5 * tom), alfa);
        }
        // p&oacute; fina espalhada por dentro da onda
        TfBase.Sorteio r2 = TfBase.sorteio(semente(ctx, 10108434, e));
        double nf = nParticulas(par(e, "finos", 110), ctx);
        for (int i = 0; i < nf; i++) {
            double g = r2.next() * (2 * Math.PI), v = r2.entre(0.55, 1.1), yy = r2.entre(0.05, 1.0), tam = r2.entre(0.30, 0.80) * s;
            // v up to 1.1 lets fine dust reach 10% beyond the wave front.
            double d = 0.6 * s + (Rk - 0.6 * s) * v, y = yy * alt * 0.8 * ease(k / 0.4) * (1 - 0.4 * ease((k - 0.4) / 0.6));
            ponto(out, TravessiaFx.Lote.POEIRA, new double[] {Math.cos(g) * d, 0.035 + y, Math.sin(g) * d}, po, 0.38 * A * (1 - ease(k)), tam);
        }
    }

    // ---- coluna de luz -------------------------------------------------------------------

    /**
     * Coluna de luz vertical que sobe do ch&atilde;o ({@code subir}), com espiral helicoidal,
     * fa&iacute;scas a subir, po&ccedil;a de luz na base e estrias opcionais.
     */
    static void colunaLuz(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx);
        double W = par(e, "largura", 1.6) * s;
        double subir = par(e, "subir", 0.25);             // tempo de subida da coluna
        double[] cor = corDe(e.get("cor"), ctx, auraAlvo(ctx));
        double[] claro = TfBase.V.lerp(cor, BRANCO, 0.8);
        double y0 = ctx.cena.noChao() ? 0.0 : -2.0 * s;
        // subir<=0 gives full height at once and avoids dividing by zero.
        double topo = y0 + par(e, "altura", 40.0) * s * eout(subir > 0 ? tl / subir : 1.0);
        double env = alfaDe(e, 1.0) * envelope(tl, dur, 0.0, par(e, "sai", 0.6));
        double pulso = 1 + par(e, "pulso", 0.08) * Math.sin(tl * 14.0);
        double clarao = ctx.ocultarClaroes ? 0.3 : 1.0;  // clar&otilde;es atenuados quando ocultos
        if (env <= 0.005 || topo - y0 < 0.05 * s) return;
        // fita vertical em tr&ecirc;s camadas (halo, luva, n&uacute;cleo) que afina para cima
        double[][] pts = new double[14][];
        double[] wH = new double[14], wG = new double[14], wN = new double[14];
        double[] aH = new double[14], aG = new double[14], aN = new double[14];
        for (int k = 0; k <= 13; k++) {
            // Width narrows from 1.15 to 0.80 times pulso up the column. The last point has alpha
            // 0, so the tip fades out.
            double q = k / 13.0, lw = (1.15 - 0.35 * q) * pulso, a = k == 13 ? 0 : 1 - 0.7 * q * q;
            pts[k] = new double[] {0, y0 + (topo - y0) * q, 0};
            wH[k] = W * 3.2 * lw; wG[k] = W * lw; wN[k] = W * 0.25 * lw;
            aH[k] = 0.16 * env * a; aG[k] = 0.70 * env * a; aN[k] = 0.85 * env * a;
        }
        fita(out, TravessiaFx.Lote.GLOW, pts, wH, aH, cor);     // halo
        fita(out, TravessiaFx.Lote.GLOW, pts, wG, aG, cor);     // luva
        fita(out, TravessiaFx.Lote.NUCLEO, pts, wN, aN, claro); // n&uacute;cleo claro
        // po&ccedil;a de luz na base
        double poca = clamp(par(e, "poca", 1.0), 0, 1);
        // poca is clamped to 0..1.
        sprite(out, TravessiaFx.Lote.BRILHO, new double[] {0, y0 + 0.6 * s, 0}, 3.5 * W, TfBase.V.lerp(cor, BRANCO, 0.4), 0.50 * env * clarao * poca);
        // anel de luz rente ao ch&atilde;o
        if (ctx.cena.noChao()) anel(out, TravessiaFx.Lote.GLOW, new double[] {0, 0.035, 0}, CIMA, W * 0.9, W * 1.2, 0.30 * env * poca, cor, 0x30);
        // espiral helicoidal de dois fios opostos, limitada &agrave;s alturas baixas
        double yMax = Math.min(topo, y0 + 9 * s);
        // The two strands are π apart. Subtracting tl*6 turns them over time.
        if (parV(e, "espiral", true) && yMax - y0 > 0.3 * s) for (int hI = 0; hI < 2; hI++) {
            double[][] hp = new double[25][];
            double[] ha = new double[25];
            for (int k = 0; k <= 24; k++) {
                double q = k / 24.0, y = y0 + (yMax - y0) * q, ang = hI * Math.PI + y / s * 0.9 - tl * 6.0;
                hp[k] = new double[] {Math.cos(ang) * W * 0.75, y, Math.sin(ang) * W * 0.75};
                ha[k] = 0.5 * env * (1 - q) * ease(q / 0.08);
            }
            fita(out, TravessiaFx.Lote.GLOW, hp, 0.12 * s, ha, TfBase.V.lerp(cor, BRANCO, 0.40));
        }
        // fa&iacute;scas a subir e se apagar
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 12587290, e));
        double nf = nParticulas(par(e, "faiscas", 60), ctx);
        // Sparks rise to at most 14*s above the base. Each one's period is 1.2/vel seconds.
        double ySub = Math.min(topo, y0 + 14 * s) - y0;   // altura m&aacute;xima das fa&iacute;scas
        double[] cf = TfBase.V.lerp(cor, BRANCO, 0.5);
        for (int i = 0; i < nf; i++) {
            double g = r.next() * (2 * Math.PI), rad = W * r.entre(0.3, 1.1), ph = r.next(), vel = r.entre(0.6, 1.4),
                    tam = r.entre(0.06, 0.14) * s;
            double f = (tl * vel / 1.2 + ph) % 1.0;
            ponto(out, TravessiaFx.Lote.PONTOS, new double[] {Math.cos(g) * rad, y0 + ySub * f, Math.sin(g) * rad}, cf,
                    0.80 * Math.sin(Math.PI * f) * env, tam);
        }
        // estrias: tra&ccedil;os compridos que sobem pela coluna
        double nE = nElementos(roundJs(par(e, "estrias", 0.0)), ctx);
        // The negated test also stops on NaN.
        if (!(nE > 0)) return;
        TfBase.Sorteio rE = TfBase.sorteio(semente(ctx, 12587291, e));
        double LE = Math.max(0.5, par(e, "comprimentoEstrias", 6.0)) * s;
        double vE = Math.max(1.0, par(e, "velEstrias", 14.0)) * s;
        double yE = Math.min(topo, y0 + Math.max(2.0, par(e, "alturaEstrias", 30.0)) * s);
        double H = yE - y0, kw = Math.max(0.1, par(e, "larguraEstrias", 1.0));
        double[] cE = TfBase.V.lerp(cor, BRANCO, 0.65);
        // Written as a negation so a NaN height also returns.
        if (!(H > 0.5 * s)) return;
        for (int i = 0; i < nE; i++) {
            double g = rE.next() * (2 * Math.PI), rad = W * rE.entre(0.36, 0.56), vel = vE * rE.entre(0.75, 1.3),
                    L = LE * rE.entre(0.5, 1.1), ph = rE.next(), w = W * rE.entre(0.035, 0.08) * kw,
                    tor = rE.entre(-0.12, 0.12); // leve tor&ccedil;&atilde;o ao longo da altura
            // The head cycles over H+L, so the whole streak leaves yE before it wraps. For
            // example, H=30 and L=6 give a period of 36/vel seconds.
            double cab = y0 + ((tl * vel / (H + L) + ph) % 1.0) * (H + L); // cabe&ccedil;a a subir; o corpo vem de baixo
            double[][] ep = new double[7][];
            double[] ea = new double[7];
            for (int q = 0; q <= 6; q++) {
                double v = q / 6.0, y = cab - L * (1 - v), gq = g + tor * (y - y0) / s;
                ep[q] = new double[] {Math.cos(gq) * rad, y, Math.sin(gq) * rad};
                // Alpha is capped at 1 and fades within 2*s of the base and over the top quarter
                // of H.
                ea[q] = Math.min(1.0, 0.55 * env * StrictMath.pow(v, 1.5) * ease((y - y0) / (2 * s)) * ease((yE - y) / (0.25 * H)));
            }
            fita(out, TravessiaFx.Lote.GLOW, ep, w, ea, cE);
        }
    }

    // ---- relâmpago -----------------------------------------------------------------------

    /**
     * Dispara um rel&acirc;mpago em cada instante de {@code quando} (segundos) e de
     * {@code quandoU} (fra&ccedil;&otilde;es da dura&ccedil;&atilde;o), enquanto durar a sua vida.
     */
    static void raioCeu(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double vida = Math.max(0.1, par(e, "vida", 0.38));
        // With quandoU set, quando defaults to empty rather than a single strike at 0 s.
        double[] q1 = vetorOu(parE(e, "quando", TfJson.verdade(e, "quandoU") ? l() : l(0.0)));
        double[] q2 = vetorOu(parE(e, "quandoU", l()));
        int nq = q1.length + q2.length;
        int ciclo = ctx.ciclo;
        for (int j = 0; j < nq; j++) {
            // quando entries are seconds; quandoU entries are fractions scaled by dur.
            double tq = j < q1.length ? q1[j] : q2[j - q1.length] * dur;
            double tau = tl - tq;
            // jOnde = j + ciclo*nq moves on through the onde list each cycle. For example, with
            // nq=2, cycle 3 and j=1 it picks entry 7 mod L.
            if (tau >= 0.0 && tau <= vida) relampago(e, j, j + ciclo * nq, ciclo, tau, vida, ctx, out);
        }
    }

    /**
     * Um rel&acirc;mpago do c&eacute;u ao ch&atilde;o: corpo em zigue-zague, galhos laterais e
     * clar&otilde;es no impacto e no topo. A posi&ccedil;&atilde;o &eacute; sorteada por
     * &iacute;ndice e ciclo, ou tirada de {@code onde} ([&acirc;ngulo, dist&acirc;ncia]); a
     * altura do topo vem de {@code topo} ([yMin, yMax]).
     */
    static void relampago(JsonObject e, int j, int jOnde, int ciclo, double tau, double vida,
                          Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx);
        // Widths never scale below their base value.
        double sw = Math.max(1.0, s); // largura m&iacute;nima das fitas
        // o mesmo &iacute;ndice e ciclo d&atilde;o o mesmo raio
        TfBase.Sorteio r = sorteioItem(semente(ctx, 6045210, e), j, ciclo);
        JsonElement onde = parE(e, "onde", null);
        double[] topo = vetorOu(parE(e, "topo", l(60.0, 90.0)));
        // These three draws happen even when onde overrides the angle and distance. That keeps the
        // top height and the zigzag draws in the same positions of the sequence either way.
        double ang = r.entre(-75, 75), dist = r.entre(14.0, 30.0);
        if (r.next() < 0.25) ang += 180.0; // &agrave;s vezes do lado oposto
        if (TfJson.verdade(onde) && TfJson.tamanho(onde) > 0) {
            JsonArray lista = onde.getAsJsonArray();
            int L = lista.size();
            // A double modulo gives an index in 0..L-1 even for a negative jOnde.
            double[] w = TfJson.vetor(lista.get((jOnde % L + L) % L));
            ang = w != null && w.length > 0 ? w[0] : Double.NaN;
            dist = w != null && w.length > 1 ? w[1] : Double.NaN;
        }
        // onde distances are multiplied by s, then held at 8*sw or more.
        dist = Math.max(8.0 * sw, dist * s);
        double a = ang * (Math.PI / 180.0);
        // fr is the horizontal unit direction for angle a, measured from +z toward +x. lat is
        // perpendicular to it in the same plane.
        double[] fr = {Math.sin(a), 0, Math.cos(a)}, lat = {Math.cos(a), 0, -Math.sin(a)};
        double yTopo = r.entre(at(topo, 0), at(topo, 1));
        double yBase = ctx.cena.noChao() ? 0.0 : -14.0 * s;
        double[] pe = {fr[0] * dist, yBase, fr[2] * dist};
        double[] cima = TfBase.V.add(new double[] {pe[0], yTopo, pe[2]}, TfBase.V.mul(lat, r.entre(-6.0, 6.0)));
        // corpo em zigue-zague do topo ao p&eacute;
        double[][] pts = new double[17][];
        pts[0] = cima;
        // Jitter amplitude goes from 3 near the top to 1.5 near the foot. pts[0] and pts[16] are
        // not jittered, so the bolt joins cima to pe.
        for (int i = 1; i < 16; i++) {
            double q = i / 16.0, amp = 3.0 * (1 - 0.5 * q);
            double[] p = TfBase.V.lerp(cima, pe, q), lado = TfBase.V.add(p, TfBase.V.mul(lat, r.entre(-amp, amp)));
            double ax = fr[0] * r.entre(-amp, amp) * 0.6, ay = r.entre(-0.6, 0.6), az = fr[2] * r.entre(-amp, amp) * 0.6;
            pts[i] = TfBase.V.add(lado, new double[] {ax, ay, az});
        }
        pts[16] = pe;
        // brilho: pleno, cai, repica e se apaga
        double fl = tau < 0.07 ? 1
                : tau < 0.12 ? 1 - 0.75 * (tau - 0.07) / 0.05
                        : tau < 0.16 ? 0.25 + 0.60 * (tau - 0.12) / 0.04
                                : 0.85 * (1 - ease((tau - 0.16) / Math.max(0.01, vida - 0.16)));
        // fl is 1 until 0.07 s, drops to 0.25 at 0.12, rebounds to 0.85 at 0.16, then eases toward
        // 0 by vida. The divisor never goes below 0.01.
        double A = alfaDe(e, 1.0) * fl;
        double clarao = ctx.ocultarClaroes ? 0.3 : 1.0;
        double[] cor = corDe(e.get("cor"), ctx, corRaio(ctx));
        double[] miolo = TfBase.V.lerp(cor, BRANCO, 0.75);
        fita(out, TravessiaFx.Lote.GLOW, pts, 1.7 * sw, 0.60 * A, cor);
        fita(out, TravessiaFx.Lote.NUCLEO, pts, 0.32 * sw, 0.95 * A, miolo);
        // galhos laterais que partem do corpo e descem para fora
        double ng = nElementos(par(e, "galhos", 3), ctx);
        // Uses the same 0.12 s mark as the end of the first drop in fl.
        double aGalho = tau < 0.12 ? 1.0 : 0.55; // mais fracos depois do primeiro clar&atilde;o
        double passoY = (yTopo - yBase) / 16.0;
        // cos(fora)=sin(a) and sin(fora)=cos(a), so desvio 0 points along fr, away from the
        // centre.
        double fora = Math.PI / 2 - a; // dire&ccedil;&atilde;o base dos galhos
        for (int b = 0; b < ng; b++) {
            // Branches start at body points 3..11, never at the top or the foot.
            int i0 = 3 + (int) Math.floor(r.next() * 9.0);
            double[][] gp = new double[7][];
            double[] aG = new double[7], aN = new double[7];
            gp[0] = pts[i0]; aG[0] = 0.35 * A * aGalho; aN[0] = 0.75 * A * aGalho;
            double desvio = r.entre(-1.1, 1.1);
            for (int k = 0; k < 6; k++) {
                // some runs 6/7 down to 1/7, so each branch fades toward its tip.
                double st = r.entre(1.4, 2.6), dy = passoY * r.entre(0.5, 1.0), some = 1.0 - (k + 1) / 7.0;
                // o rumo deriva a cada passo, limitado em torno da dire&ccedil;&atilde;o base
                desvio = clamp(desvio + r.entre(-0.5, 0.5), -1.3, 1.3);
                double rumo = fora + desvio;
                double[] p = gp[k];
                gp[k + 1] = new double[] {p[0] + Math.cos(rumo) * st,
                        Math.max(yBase + 1.0, p[1] - dy), p[2] + Math.sin(rumo) * st};
                aG[k + 1] = 0.35 * A * aGalho * some; aN[k + 1] = 0.75 * A * aGalho * some;
            }
            fita(out, TravessiaFx.Lote.GLOW, gp, 0.8 * sw, aG, cor);
            fita(out, TravessiaFx.Lote.NUCLEO, gp, 0.15 * sw, aN, miolo);
        }
        // clar&otilde;es no ponto de impacto e no topo
        double[] pb = {pe[0], pe[1] + 1.2 * s, pe[2]};
        sprite(out, TravessiaFx.Lote.BRILHO, pb, 9.0 * sw, TfBase.V.lerp(cor, BRANCO, 0.4), 0.55 * A * clarao);
        if (tau < 0.12) sprite(out, TravessiaFx.Lote.ESTRELA, pb, 6.0 * sw, miolo, 0.50 * A * clarao);
        sprite(out, TravessiaFx.Lote.BRILHO, cima, 34.0, TfBase.V.lerp(cor, BRANCO, 0.5), 0.25 * A * clarao);
    }

}
