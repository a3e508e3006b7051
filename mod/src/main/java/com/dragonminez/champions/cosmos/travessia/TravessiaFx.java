/*
 * Turns one resolved tick context into a flat list of primitives for the Travessia exit and entry
 * effects, with no drawing of its own. The public efeitos picks one of five builders from saida
 * and onde. Each builder appends ribbons, points, sprites and discs to a shared output list, and
 * the anel helper supplies most of the rings. Random placement comes from Sorteio generators
 * reseeded from the context seed on every call, so particle layouts repeat from tick to tick and
 * motion comes from the time values. Easing and vector math are delegated to TravessiaPalco.
 */
package com.dragonminez.champions.cosmos.travessia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Todos os efeitos da Travessia como DADOS PUROS: fitas/pontos/sprites/discos/cubos a cada
 * tick do tempo da fase.
 */
public final class TravessiaFx {
    private TravessiaFx() {}

    /** GOSMA and ROCHA are solid cubes drawn as goo and rock; LUZ and LUZ_LARGA are additive lights. */
    public enum Lote { GLOW, NUCLEO, SOMBRA, PONTOS, POEIRA, BLOCO, BRILHO, ESTRELA, HALO, PUFF,
        DISCO, CUBO, DISCO_SOLIDO, PLACA, PLACA_VIDRO, GOSMA, ROCHA, LUZ, LUZ_LARGA }

    /** Primitivo neutro de efeito. */
    public sealed interface Prim permits Fita, Ponto, Sprite, Disco, Cubo, Placa, Dragao {}
    /**
     * larg and alfa hold one width and one alpha per entry of pts. Every Fita built here sizes
     * them to match, and only anel sets fechada to true to close the loop.
     */
    public record Fita(Lote lote, double[][] pts, double[] larg, double[] alfa, double[] cor, boolean fechada) implements Prim {}
    /**
     * Ponto takes color, then alpha, then size. Sprite below takes size before color and alpha, so
     * arguments must be reordered when switching between them.
     */
    public record Ponto(Lote lote, double[] p, double[] cor, double alfa, double tam) implements Prim {}
    public record Sprite(Lote lote, double[] p, double tam, double[] cor, double alfa) implements Prim {}
    /**
     * c is the centre and n the facing normal; the only disc built here lies flat, with CIMA as
     * its normal.
     */
    public record Disco(Lote lote, double[] c, double[] n, double raio, double[] cor, double alfa) implements Prim {}
    public record Cubo(Lote lote, double[] c, double[] tam, double[] rot, double[] cor, double alfa) implements Prim {}
    /** Placa espacial. */
    public record Placa(Lote lote, double[] c, double[] raios, double[] th, double[] onda,
                        double[] ph, double escala, double[] alto, double faceta, double[] giro,
                        double[] cor, double[] luz, double brilho, double alfa) implements Prim {}
    /** Um dragão desenhado inteiro por quem o conhece; {@code estado} é o estado próprio desse desenho. */
    public record Dragao(Lote lote, Object estado) implements Prim {}

    /** Contexto já resolvido do tick. */
    public record Ctx(boolean saida, boolean vacuo, char onde, double t, double tc, int semente,
                      double[] cam, double[] aura, double[] auraClara, double[] atm, double[] nuvem,
                      double[] chao, double linhas, double fogo, double nuvemK,
                      double[] jogador, double h, double r) {}

    /**
     * These arrays are passed by reference into many primitives rather than copied, so writing
     * into a primitive's color or normal would change them everywhere.
     */
    private static final double[] BRANCO = {1, 1, 1};
    private static final double[] CIMA = {0, 1, 0};
    private static final TravessiaPalco.Palco PALCO = TravessiaPalco.PALCO;

    // ---------- matemática ----------
    static double clamp(double v, double a, double b) { return Math.max(a, Math.min(b, v)); }
    /**
     * Both easing curves come from TravessiaPalco, so every fade and growth timing in this class
     * depends on them.
     */
    static double ease(double t) { return TravessiaPalco.ease(t); }
    static double eout(double t) { return TravessiaPalco.eout(t); }
    /**
     * Linear blend per channel, with k not clamped: k=0 gives a, k=1 gives b, and mix({0,0,0},
     * BRANCO, 0.6) gives {0.6,0.6,0.6}. Only the first three entries of each array are read.
     */
    public static double[] mix(double[] a, double[] b, double k) {
        return new double[]{a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
    }
    /**
     * Fills a width or alpha array with one constant for ribbons of uniform thickness or opacity.
     */
    private static double[] cheio(int n, double v) { var a = new double[n]; Arrays.fill(a, v); return a; }

    /** RNG xorshift. */
    public static final class Sorteio {
        private int s;
        /**
         * A zero seed is replaced by 1 because an all-zero xorshift state would stay zero forever.
         */
        public Sorteio(int semente) { this.s = semente == 0 ? 1 : semente; }
        public double next() {
            // The 13/17/5 shift triple with an unsigned right shift keeps the 32-bit state
            // cycling.
            s ^= s << 13; s ^= s >>> 17; s ^= s << 5;
            // The signed state is read as unsigned in [0, 2^32) and divided by 2^32, so results
            // fall in [0, 1).
            return Integer.toUnsignedLong(s) / 4294967296.0;
        }
        /**
         * Maps one draw into [a, b); each call consumes exactly one value from the stream.
         */
        public double entre(double a, double b) { return a + (b - a) * next(); }
    }

    // ---------- anel ----------
    private static void anel(List<Prim> out, Lote lote, double[] c, double[] n, double raio, double larg, double alfa, double[] cor) {
        // Nearly invisible or degenerate rings are dropped here, so callers can pass fading alphas
        // without checking them first.
        if (alfa <= 0.01 || raio <= 0) return;
        // Picks the X axis as helper when the normal is nearly vertical, otherwise Y, so the cross
        // product never collapses to zero length.
        var a = TravessiaPalco.V.norm(Math.abs(n[1]) > 0.9
            ? TravessiaPalco.V.cross(n, new double[]{1, 0, 0}) : TravessiaPalco.V.cross(n, new double[]{0, 1, 0}));
        // The second in-plane axis is perpendicular to both n and a, so the two axes span the
        // ring's plane.
        var b = TravessiaPalco.V.cross(n, a);
        // 48 points make a closed ribbon; radius and alpha arrays are uniform across all of them.
        int seg = 48;
        var pts = new double[seg][];
        for (int i = 0; i < seg; i++) {
            double g = (i / (double) seg) * Math.PI * 2;
            pts[i] = TravessiaPalco.V.add(c, TravessiaPalco.V.add(
                TravessiaPalco.V.mul(a, Math.cos(g) * raio), TravessiaPalco.V.mul(b, Math.sin(g) * raio)));
        }
        out.add(new Fita(lote, pts, cheio(seg, larg), cheio(seg, alfa), cor, true));
    }

    // ------------------------------------------------------------- SAÍDA A
    private static void saidaA(Ctx ctx, List<Prim> out) {
        // Ring positions and times here are measured from the origin, with h as the height used
        // for the column top and the stacked rings.
        double t = ctx.t(); double h = ctx.h(); int sem = ctx.semente();
        // Nothing is emitted during the first 0.8 of phase time, so the list stays empty for those
        // ticks.
        if (t < 0.8) return;
        double tau = t - 0.8;
        var o2 = new double[]{0, 0.4, 0};

        // Three rings share the same origin and grow at different speeds (0.55, 0.35 and 0.7 time
        // units), with widths shrinking as they spread.
        anel(out, Lote.GLOW, o2, CIMA, 0.8 + 22 * eout(tau / 0.55),
            1.4 * (1 - eout(tau / 0.55)) + 0.2, 0.9 * (1 - ease(tau / 0.55)), ctx.aura());
        anel(out, Lote.NUCLEO, o2, CIMA, 0.5 + 12 * eout(tau / 0.35),
            0.6, 0.8 * (1 - ease(tau / 0.35)), BRANCO);
        anel(out, Lote.SOMBRA, new double[]{0, 0.2, 0}, CIMA, 1.0 + 30 * eout(tau / 0.7),
            0.9 * (1 - eout(tau / 0.7)) + 0.15, 0.35 * (1 - ease(tau / 0.7)), new double[]{0.96, 0.97, 1});

        // For the first 0.32 after the start, four rings stack downward from h-0.3 in 0.55 steps.
        // For k=3 the ring sits at h-1.95 with radius 2.05+1.2·tau and base alpha 0.25.
        if (tau < 0.32) {
            for (int k = 0; k < 4; k++) {
                var c = new double[]{0, h - 0.3 - k * 0.55, 0};
                anel(out, Lote.SOMBRA, c, CIMA, 0.55 + k * 0.5 + tau * 1.2,
                    0.35 + k * 0.1, (0.55 - k * 0.1) * (1 - ease(tau / 0.32)), new double[]{0.95, 0.97, 1});
            }
        }

        if (tau < 0.4) {
            // XORing the seed with a fixed constant gives each particle group its own stream, so
            // streaks keep the same angles every tick and only their length changes with tau.
            var r = new Sorteio(sem ^ 0xc01ce);
            for (int i = 0; i < 12; i++) {
                double a = r.next() * 6.283, rr = r.entre(0.2, 0.9);
                // The length reaches 4 + 10·eout(1) at tau 0.4, scaled per streak by a factor in
                // [0.6, 1).
                double comp = (4 + 10 * eout(tau / 0.4)) * r.entre(0.6, 1);
                out.add(new Fita(Lote.NUCLEO, new double[][]{
                    {Math.cos(a) * rr, 0.2, Math.sin(a) * rr},
                    {Math.cos(a) * rr * 1.6, 0.2 - comp, Math.sin(a) * rr * 1.6}},
                    cheio(2, 0.06), cheio(2, 0.7 * (1 - ease(tau / 0.4))), mix(ctx.aura(), BRANCO, 0.6), false));
            }
        }

        // An 11-point vertical column from y=0.6 up to y=h+1.0, widening from 0.7 to 1.2, with
        // alpha rising toward the top.
        var pts = new double[11][]; var lg = new double[11]; var ag = new double[11]; var an = new double[11];
        for (int k = 0; k <= 10; k++) {
            pts[k] = new double[]{0, 0.6 + (h + 0.4) * (k / 10.0), 0};
            lg[k] = 0.7 + 0.5 * (k / 10.0);
            ag[k] = (1 - ease(tau / 1.2)) * (0.25 + 0.6 * (k / 10.0));
            an[k] = (1 - ease(tau / 0.9)) * 0.8 * (k / 10.0);
        }
        out.add(new Fita(Lote.GLOW, pts, lg, ag, ctx.aura(), false));
        // The NUCLEO core reuses the same pts array instance as the GLOW body, so the two ribbons
        // always share geometry.
        out.add(new Fita(Lote.NUCLEO, pts, cheio(11, 0.18), an, ctx.auraClara(), false));

        // Each of the 160 burst points makes four draws in a fixed order (angle, speed, height,
        // then color mix and size). Adding or removing a draw shifts every later point.
        var r = new Sorteio(sem ^ 0x1a2b);
        for (int i = 0; i < 160; i++) {
            double a = r.next() * 6.283, v = r.entre(8, 26);
            // Radius grows as speed times eout(tau/0.9) with speed in [8, 26), and the vertical
            // offset is scaled by (1 - tau).
            double d = v * eout(tau / 0.9), y = r.entre(-1, 1.5);
            out.add(new Ponto(Lote.PONTOS, TravessiaPalco.V.add(o2, new double[]{Math.cos(a) * d, y * (1 - tau), Math.sin(a) * d}),
                mix(ctx.aura(), BRANCO, r.next()), 0.7 * (1 - ease(tau / 0.9)), r.entre(0.08, 0.2)));
        }
    }

    // ------------------------------------------------------------ SAÍDA B
    private static void saidaB(Ctx ctx, List<Prim> out) {
        // a is the player's height; the head glow and trail stay on the vertical axis at x=z=0.
        double t = ctx.t(); double a = ctx.jogador()[1]; int sem = ctx.semente();
        var cabeca = new double[]{0, a + 1, 0};
        double dcam = TravessiaPalco.V.len(TravessiaPalco.V.sub(ctx.cam(), cabeca));
        // esc stays 1 while the camera is within 22 units of the head and grows linearly past
        // that. At 44 units esc=2, giving a 10-unit glow with alpha 0.5625, and the halo and star
        // stay hidden until esc exceeds 2.5.
        double esc = Math.max(1, dcam / 22.0);

        out.add(new Sprite(Lote.BRILHO, cabeca, esc < 1.6 ? 3.2 : 5 * esc,
            ctx.aura(), esc < 1.6 ? 0.3 : 0.5 + 0.25 * Math.min(1, (esc - 1) / 4)));
        if (esc > 2.5) {
            double k = Math.min(1, (esc - 2.5) / 4);
            out.add(new Sprite(Lote.HALO, cabeca, 2.4 * esc, ctx.aura(), 0.75 * k));
            out.add(new Sprite(Lote.ESTRELA, cabeca, 3.2 * esc, ctx.auraClara(), 0.95 * k));
        }

        var pts = new double[13][]; var lg = new double[13]; var ag = new double[13];
        var ln = new double[13]; var an = new double[13];
        for (int k = 0; k <= 12; k++) {
            // The 13-point trail hangs below the player with spacing 3.2·min(esc, 5), so at most
            // 16 units per step. Width and alpha taper as (1 - k/13), leaving 1/13 at the last
            // point.
            pts[k] = new double[]{0, a + 0.5 - k * 3.2 * Math.min(esc, 5), 0};
            lg[k] = 1.1 * esc * (1 - k / 13.0); ag[k] = 0.55 * (1 - k / 13.0);
            ln[k] = 0.25 * esc * (1 - k / 13.0); an[k] = 0.7 * (1 - k / 13.0);
        }
        out.add(new Fita(Lote.GLOW, pts, lg, ag, ctx.aura(), false));
        out.add(new Fita(Lote.NUCLEO, pts, ln, an, ctx.auraClara(), false));

        // estrias de nuvem subindo, aceleram a partir de t≈1.4
        if (!ctx.vacuo() && a < 120) {
            var r = new Sorteio(sem ^ 0xf1a0);
            double vel = 60 + 40 * ease((t - 1.4) / 1.5);
            // Cloud streak opacity is full at heights up to 60, fades linearly to zero at 120, and
            // the block is skipped at 120 and above or in vacuum.
            double k = clamp((120 - a) / 60.0, 0, 1);
            for (int i = 0; i < 18; i++) {
                double ang = r.next() * 6.283, d = r.entre(6, 26);
                double fase = r.next(), tam = r.entre(6, 13);
                // The phase f wraps in [0, 1), moving each puff from a+35 down to a-35. sin(f·π)
                // fades it in and out at both ends of the sweep.
                double f = (t * vel / 70 + fase) % 1, y = a + 35 - f * 70;
                out.add(new Sprite(Lote.PUFF, new double[]{Math.cos(ang) * d, y, Math.sin(ang) * d},
                    tam, ctx.nuvem(), 0.3 * k * Math.sin(f * Math.PI)));
            }
        }

        // Speed lines appear only while the camera is within 25.3 units (22·1.15). Each line has
        // length vel·0.05, so 3 at vel 60 and 5 at vel 100.
        if (esc < 1.15) {
            double vel = 60 + 40 * ease((t - 1.4) / 1.5);
            var r = new Sorteio(sem ^ 0x5eed);
            double[] ar = ctx.vacuo() ? new double[]{0.8, 0.8, 0.85} : mix(ctx.atm(), BRANCO, 0.6);
            for (int i = 0; i < 70; i++) {
                double ang = r.next() * 6.283, d = r.entre(1.6, 9), fase = r.next();
                double y = a + 30 - ((t * vel / 60 + fase) % 1) * 60, comp = vel * 0.05;
                out.add(new Fita(Lote.NUCLEO, new double[][]{
                    {Math.cos(ang) * d, y, Math.sin(ang) * d},
                    {Math.cos(ang) * d, y - comp, Math.sin(ang) * d}},
                    cheio(2, 0.04), cheio(2, 0.35 * ctx.linhas() + 0.1), ar, false));
            }
        }

        // explosão de onda no alto
        double tl = t - 3.111;
        // The wave burst is drawn at a fixed height of 168 and only while tl lies in (-0.05, 1.0).
        // Its points reach zero alpha once tl passes 0.9.
        if (!ctx.vacuo() && tl > -0.05 && tl < 1.0) {
            double k = clamp(tl / 0.9, 0, 1);
            double y = 168.0;
            var c = new double[]{0, y, 0};
            var cor = mix(ctx.atm(), BRANCO, 0.4);
            // Ring width is multiplied by max(1, esc·0.5), so at esc 4 it is twice as thick and
            // remains visible from far away.
            anel(out, Lote.GLOW, c, CIMA, 1.5 + 70 * eout(k), (3.5 * (1 - k) + 0.3) * Math.max(1, esc * 0.5), 0.95 * (1 - ease(k)), cor);
            anel(out, Lote.NUCLEO, c, CIMA, 1 + 30 * eout(k * 1.4), 1.2, 0.8 * (1 - ease(k * 1.3)), BRANCO);
            var r2 = new Sorteio(sem ^ 0x71a);
            for (int i = 0; i < 220; i++) {
                double g = r2.next() * 6.283, d = r2.entre(0.5, 1) * (2 + 60 * eout(k)), yy = y + r2.entre(-1, 1);
                var cc = mix(ctx.atm(), BRANCO, r2.next());
                out.add(new Ponto(Lote.PONTOS, new double[]{Math.cos(g) * d, yy, Math.sin(g) * d}, cc, 0.8 * (1 - k), r2.entre(0.15, 0.4)));
            }
        }
    }

    // ------------------------------------------------------------ SAÍDA C
    private static void saidaC(Ctx ctx, List<Prim> out) {
        // Exit C is timed by tc and placed relative to rr rather than the player position.
        double tc = ctx.tc(), rr = ctx.r(); int sem = ctx.semente();
        var pts = new double[13][]; var lg = new double[13]; var ag = new double[13];
        for (int k = 0; k <= 12; k++) {
            // The column's spacing shrinks by (1 - ease(tc/1.4)), pulling all 13 points toward
            // rr+0.4 as tc grows.
            pts[k] = new double[]{0, rr + 0.4 - k * 2.4 * (1 - ease(tc / 1.4)), 0};
            lg[k] = 0.9 * (1 - k / 13.0); ag[k] = 0.6 * (1 - ease(tc / 1.2)) * (1 - k / 13.0);
        }
        out.add(new Fita(Lote.GLOW, pts, lg, ag, ctx.aura(), false));

        if (tc > 0.05) {
            anel(out, Lote.GLOW, new double[]{0, rr + 0.8, 0}, CIMA,
                0.6 + 9 * eout((tc - 0.05) / 0.5),
                0.9 * (1 - eout((tc - 0.05) / 0.5)) + 0.1,
                0.85 * (1 - ease((tc - 0.05) / 0.5)), ctx.aura());
        }
        // Between tc 0.05 and 0.45, k runs from 0 to 1 and eight spokes spread outward. Their
        // directions are scaled 0.6 and 0.3 off the x axis, so they lie on a tilted ellipse rather
        // than a flat circle.
        if (tc > 0.05 && tc < 0.45) {
            double k = (tc - 0.05) / 0.4;
            var c = new double[]{0, rr + 1, 0};
            for (int i = 0; i < 8; i++) {
                double g = i / 8.0 * Math.PI * 2 + 0.3;
                // The outer end sits 1.6·(1 - k) beyond the inner one, so the spokes shorten to
                // zero length at k=1.
                double d0 = 0.8 + 3.0 * eout(k), d1 = d0 + 1.6 * (1 - k);
                out.add(new Fita(Lote.NUCLEO, new double[][]{
                    TravessiaPalco.V.add(c, new double[]{Math.cos(g) * d0, Math.sin(g) * d0 * 0.6, Math.sin(g) * d0 * 0.3}),
                    TravessiaPalco.V.add(c, new double[]{Math.cos(g) * d1, Math.sin(g) * d1 * 0.6, Math.sin(g) * d1 * 0.3})},
                    cheio(2, 0.07), cheio(2, 0.8 * (1 - ease(k))), ctx.auraClara(), false));
            }
        }
        // Sparkles run until tc 1.26. Mixing floor(tc·12) into the seed picks a fresh set twelve
        // times per unit of tc, which makes them flicker instead of drifting.
        if (tc < 0.66 + 0.6) {
            var r = new Sorteio(sem ^ 0x5a4c ^ (int) Math.floor(tc * 12));
            double k = 1 - ease((tc - 0.66) / 0.6);
            for (int i = 0; i < 26; i++) {
                double g = r.next() * 6.283, d = r.entre(0.6, 1.6), y = r.entre(-0.2, 2.2);
                out.add(new Ponto(Lote.PONTOS, new double[]{Math.cos(g) * d, rr + y, Math.sin(g) * d},
                    ctx.auraClara(), 0.7 * k * r.next(), r.entre(0.05, 0.12)));
            }
        }
    }

    // ---------------------------------------------------------- ENTRADA B
    private static void entradaB(Ctx ctx, List<Prim> out) {
        double t = ctx.t(); int sem = ctx.semente();
        // A local frame built on the dive direction places everything. centro is 0.9 along it from
        // the feet and cabeca 1.9, and base and b2 are chosen like in anel to span the
        // cross-section.
        var dv = TravessiaPalco.DIR_MERGULHO;
        var pe = ctx.jogador();
        var centro = TravessiaPalco.V.add(pe, TravessiaPalco.V.mul(dv, 0.9)); // cintura
        var cabeca = TravessiaPalco.V.add(pe, TravessiaPalco.V.mul(dv, 1.9));
        var base = TravessiaPalco.V.norm(Math.abs(dv[1]) > 0.9
            ? TravessiaPalco.V.cross(dv, new double[]{1, 0, 0}) : TravessiaPalco.V.cross(dv, new double[]{0, 1, 0}));
        var b2 = TravessiaPalco.V.cross(dv, base);

        // In vacuum fogo is forced to zero, which turns off the jets, wake, sparks and halo and
        // leaves the centre glow at alpha 0.2.
        double fogo = ctx.vacuo() ? 0 : ctx.fogo();
        double dcam = TravessiaPalco.V.len(TravessiaPalco.V.sub(ctx.cam(), centro));
        // esc stays 1 within 20 units of the waist and is distance/20 beyond that, so 60 units
        // gives esc=3.
        double esc = Math.max(1, dcam / 20.0); // perto → grande
        // The plasma color moves from the air tint toward orange by ease(fogo·1.4 - 0.2), so it
        // needs about fogo 0.86 for the argument to reach 1.
        var corPlasma = mix(
            ctx.vacuo() ? new double[]{0.7, 0.75, 0.9} : mix(ctx.atm(), BRANCO, 0.3),
            new double[]{1, 0.55, 0.18}, ease(fogo * 1.4 - 0.2));
        var corMiolo = mix(corPlasma, new double[]{1, 0.95, 0.8}, 0.6);
        var corBrilho = mix(ctx.atm(), new double[]{1, 0.6, 0.25}, fogo);

        // brilho central (cresce de perto)
        double tamBrilho = (3.0 + 5.0 * fogo) * (esc > 1.5 ? esc * 0.8 : 1);
        out.add(new Sprite(Lote.BRILHO, centro, tamBrilho, corBrilho, 0.2 + 0.6 * fogo));

        // plasma entrando = VÁRIOS jatos finos (corpo de fita espiralado + núcleo + esteira) + faíscas
        if (t >= 0.8 && fogo > 0.01) {
            int jatos = 22;
            for (int i = 0; i < jatos; i++) {
                // Twenty-two jets are spread evenly around the head, and the whole fan rotates 3.1
                // radians per unit of t.
                double g = i / (double) jatos * Math.PI * 2 + t * 3.1;
                // w swings between 0.2 and 1.0 at a different phase per jet, modulating both the
                // jet's length and its alpha.
                double w = 0.6 + 0.4 * Math.sin(t * 23 + i * 2.7); // cintilação
                int N = 9;
                var pts = new double[N][]; var lg = new double[N]; var ag = new double[N];
                for (int s = 0; s <= N - 1; s++) {
                    double u = s / (double) (N - 1);
                    // Radius grows with sqrt(u) from 0.35 at the head. atras starts at -0.35, so
                    // the first point sits slightly ahead of the head along the dive and the rest
                    // trail behind.
                    double rad = 0.35 + 1.35 * Math.sqrt(u) * (0.9 + 0.2 * w);
                    double atras = -0.35 + u * (3.4 + 2.2 * fogo * w);
                    pts[s] = TravessiaPalco.V.add(cabeca, TravessiaPalco.V.add(
                        TravessiaPalco.V.mul(dv, -atras),
                        TravessiaPalco.V.add(TravessiaPalco.V.mul(base, Math.cos(g) * rad),
                            TravessiaPalco.V.mul(b2, Math.sin(g) * rad))));
                    lg[s] = 0.75 * (1 - s / (double) N);
                    ag[s] = fogo * 0.55 * (1 - s / (double) N) * w;
                }
                // corpo do jato (glow da cor do plasma)
                out.add(new Fita(Lote.GLOW, pts, lg, ag, corPlasma, false));
                // núcleo claro (miolo brilhante do jato)
                var ln = new double[5]; var an = new double[5];
                for (int s = 0; s < 5; s++) { ln[s] = 0.18 * (1 - s / 5.0); an[s] = fogo * 0.7 * (1 - s / 5.0); }
                // Arrays.copyOf copies only the outer array, so the core ribbon reuses the first
                // five point arrays of the jet body.
                out.add(new Fita(Lote.NUCLEO, Arrays.copyOf(pts, 5), ln, an, corMiolo, false));
            }
            // flash central de canalização
            out.add(new Sprite(Lote.BRILHO, TravessiaPalco.V.add(cabeca, TravessiaPalco.V.mul(dv, 0.5)),
                2.2 * Math.min(esc, 3), new double[]{1, 0.96, 0.85}, 0.7 * fogo));
            // esteira do corpo: rastro atrás do jogador
            {
                var cauda = new double[15][]; var lg = new double[15]; var ag = new double[15];
                for (int s = 0; s <= 14; s++) {
                    // The wake points run back from the waist with spacing 2.4·min(esc, 4). Width
                    // grows by 0.15 per step and is also scaled by (1 - s/15).
                    cauda[s] = TravessiaPalco.V.add(centro, TravessiaPalco.V.mul(dv, -s * 2.4 * Math.min(esc, 4)));
                    lg[s] = (1.8 + s * 0.15) * esc * (1 - s / 15.0);
                    ag[s] = fogo * 0.45 * (1 - s / 15.0);
                }
                out.add(new Fita(Lote.GLOW, cauda, lg, ag, corPlasma, false));
                // miolo da esteira (mais estreito e brilhante)
                var ln = new double[6]; var an = new double[6];
                for (int s = 0; s < 6; s++) { ln[s] = 0.5 * esc * (1 - s / 6.0); an[s] = fogo * 0.6 * (1 - s / 6.0); }
                out.add(new Fita(Lote.NUCLEO, Arrays.copyOf(cauda, 6), ln, an, corMiolo, false));
            }

            // perto: halo grande + estrela + poeira no rastro
            if (esc > 1.5) {
                out.add(new Sprite(Lote.HALO, centro, 2.6 * esc, new double[]{1, 0.54, 0.16}, 0.7 * fogo));
                out.add(new Sprite(Lote.ESTRELA, centro, 3.4 * esc, new double[]{1, 0.92, 0.75}, 0.9 * fogo));
                var rf = new Sorteio(sem ^ 0xf00);
                for (int i = 0; i < 90; i++) {
                    // Dust distance lies in [2, 40)·min(esc, 4), and its alpha divisor uses 42 for
                    // that same factor, so alpha never drops below zero.
                    double d = rf.entre(2, 40) * Math.min(esc, 4);
                    double sp = rf.entre(-1, 1) * (0.4 + d * 0.06), k = rf.next();
                    out.add(new Ponto(Lote.POEIRA, TravessiaPalco.V.add(centro,
                        TravessiaPalco.V.add(TravessiaPalco.V.mul(dv, -d), TravessiaPalco.V.mul(base, sp))),
                        new double[]{0.35 + 0.45 * k, 0.33 + 0.45 * k, 0.32 + 0.43 * k},
                        fogo * 0.3 * (1 - d / (42 * Math.min(esc, 4))), (1 + d * 0.08) * esc));
                }
                // brilho do chão se aproximando
                double alt = centro[1] - 22.0;
                // Ground glow strength grows as the waist descends: at waist height 87, alt is 65
                // and prox 0.5, giving size 38 and alpha 0.225·fogo. It disappears at waist height
                // 152 or above.
                double prox = clamp(1 - alt / 130.0, 0, 1);
                if (prox > 0.01) out.add(new Sprite(Lote.BRILHO,
                    new double[]{centro[0], 22.0 + 7.0 * 0.5 + 0.5, centro[2] + 6},
                    18 + 40 * prox, new double[]{1, 0.55, 0.2}, 0.45 * fogo * prox));
            }

            // faíscas de cor misturada ao redor do rastro
            var r = new Sorteio(sem ^ (int) Math.floor(t * 30));
            // The count scales with fogo: at fogo 0.5 the loop emits 35 sparks.
            for (int i = 0; i < 70 * fogo; i++) {
                double d = r.entre(0, 9), g = r.next() * 6.283, rr = 0.6 + d * 0.25;
                var cc = mix(corPlasma, new double[]{1, 1, 0.8}, r.next());
                out.add(new Ponto(Lote.PONTOS, TravessiaPalco.V.add(centro, TravessiaPalco.V.add(
                    TravessiaPalco.V.mul(dv, -d), TravessiaPalco.V.add(
                        TravessiaPalco.V.mul(base, Math.cos(g) * rr), TravessiaPalco.V.mul(b2, Math.sin(g) * rr)))),
                    cc, fogo * 0.9 * (1 - d / 9.0), r.entre(0.06, 0.18)));
            }
        }

        // estrias de vento ao redor do mergulho (só de perto)
        if (t >= 0.8 && esc < 1.6) {
            var r = new Sorteio(sem ^ 0x5eed);
            double vel = 1.3 + 2.2 * ease((t - 0.8) / 1.6);
            double comp = 3.0 + 9.0 * ease((t - 0.8) / 1.2);
            double[] ar = ctx.vacuo() ? new double[]{0.85, 0.85, 0.9} : mix(ctx.atm(), BRANCO, 0.6);
            for (int i = 0; i < 60; i++) {
                // Each streak is placed from f in [0, 1), running from 22 ahead of the waist to 22
                // behind it along the dive. Its length grows from 3 to 12 as t advances.
                double g = r.next() * 6.283, d = r.entre(1.6, 8), f = (t * vel + r.next()) % 1;
                var p0 = TravessiaPalco.V.add(centro, TravessiaPalco.V.add(TravessiaPalco.V.mul(dv, 22 - f * 44),
                    TravessiaPalco.V.add(TravessiaPalco.V.mul(base, Math.cos(g) * d), TravessiaPalco.V.mul(b2, Math.sin(g) * d))));
                out.add(new Fita(Lote.NUCLEO, new double[][]{p0, TravessiaPalco.V.add(p0, TravessiaPalco.V.mul(dv, -comp))},
                    cheio(2, 0.035), cheio(2, 0.3 * ctx.linhas() + 0.05), ar, false));
            }
        }
        // nuvens em camadas correndo na direção do mergulho; céu limpo = sem nuvens (nuvemK ≈ 0)
        if (ctx.nuvemK() > 0.02) {
            var r = new Sorteio(sem ^ 0xc10d);
            for (int i = 0; i < 70; i++) {
                double a = r.next() * 6.283, d = r.entre(3, 26), fase = r.next();
                // About 30% of the draws are below 0.3, and those puffs are tinted darker and
                // drawn at 0.5 instead of 0.75 of nuvemK.
                double tam = r.entre(10, 26), escuro = r.next() < 0.3 ? 1.0 : 0.0; // algumas nuvens mais escuras (sombra)
                double f = (t * 1.6 + fase) % 1;
                var p = TravessiaPalco.V.add(centro, TravessiaPalco.V.add(
                    TravessiaPalco.V.mul(dv, 26 - f * 52),
                    TravessiaPalco.V.add(TravessiaPalco.V.mul(base, Math.cos(a) * d), TravessiaPalco.V.mul(b2, Math.sin(a) * d * 0.6))));
                double[] cn = escuro == 1 ? mix(ctx.nuvem(), new double[]{0.35, 0.38, 0.45}, 0.45) : ctx.nuvem();
                out.add(new Sprite(Lote.PUFF, p, tam, cn, ctx.nuvemK() * (escuro == 1 ? 0.5 : 0.75) * Math.sin(f * Math.PI)));
            }
        }
    }

    // ----------------------------------------------------------- ENTRADA C
    private static void entradaC(Ctx ctx, List<Prim> out) {
        double tc = ctx.tc(); double h = ctx.h(); int sem = ctx.semente();

        // queda: estela acima do jogador
        var pe = new double[]{0, h, 0};
        // Both times come from tc: braking starts at tc 0.45 and landing at tc 1.807.
        double freio = tc - 0.45, pouso = tc - 1.807;
        double[] nuv = ctx.vacuo() ? new double[]{0.6, 0.6, 0.6} : ctx.nuvem();
        // The 11-point trail runs from h+1 up to h+36 in 3.5 steps and is drawn while tc is below
        // 0.75.
        if (tc < 0.45 + 0.3) { // cobre todo o tempo de QUEDA
            int N = 11;
            var pts = new double[N][]; var lg = new double[N]; var ag = new double[N];
            for (int k = 0; k <= N - 1; k++) {
                pts[k] = new double[]{0, h + 1 + k * 3.5, 0};
                lg[k] = 1.2 * (1 - k / (double) N);
                ag[k] = 0.35 * (1 - ease(tc / (0.45 + 0.3))) * (1 - k / (double) N);
            }
            out.add(new Fita(Lote.GLOW, pts, lg, ag, nuv, false));
        }

        // freio / impacto (freio em 0..0.8)
        if (freio >= 0 && freio < 0.8) {
            double k = clamp(freio / 0.6, 0, 1);
            var o3 = TravessiaPalco.V.add(pe, new double[]{0, 0.2, 0}); // pés
            anel(out, Lote.GLOW, o3, CIMA, 0.6 + 9 * eout(k), 0.7 * (1 - k) + 0.15, 0.75 * (1 - ease(k)), ctx.aura());
            anel(out, Lote.NUCLEO, TravessiaPalco.V.add(o3, new double[]{0, -1.2, 0}), CIMA,
                0.4 + 6 * eout(k * 1.2), 0.2, 0.8 * (1 - ease(k * 1.2)), mix(ctx.auraClara(), BRANCO, 0.5));
            for (int q = 0; q < 3; q++) { // pilar de poeira descendo
                // Each dust ring starts 0.06 later than the previous one and shows only while kk
                // is strictly inside (0, 1). Ring q=2 therefore appears for freio in (0.12, 0.62).
                double kk = clamp((freio - q * 0.06) / 0.5, 0, 1);
                if (kk > 0 && kk < 1)
                    anel(out, Lote.SOMBRA, TravessiaPalco.V.add(o3, new double[]{0, -(1.5 + (2 + q * 2.5) * eout(kk)), 0}),
                        CIMA, 0.8 + (1.5 + q) * eout(kk), 0.3, 0.35 * (1 - kk), new double[]{0.95, 0.97, 1});
            }
            var r = new Sorteio(sem ^ 0xf4e10);
            for (int i = 0; i < 120; i++) {
                double g = r.next() * 6.283, v = r.entre(3, 12), d = v * eout(freio / 0.7);
                // Particle height is negative and scaled by 0.7 of the radius, so the burst fans
                // into a downward bowl below the feet.
                out.add(new Ponto(Lote.PONTOS, TravessiaPalco.V.add(o3, new double[]{Math.cos(g) * d, -r.entre(0, 1) * d * 0.7, Math.sin(g) * d}),
                    mix(ctx.aura(), BRANCO, r.next()), 0.85 * (1 - ease(freio / 0.7)), r.entre(0.08, 0.2)));
            }
        }

        // pouso
        if (pouso >= 0) {
            double k = clamp(pouso / 0.7, 0, 1);
            var o3 = new double[]{0, 0.06, 0};
            double[] corPo = mix(ctx.chao(), new double[]{0.78, 0.7, 0.56}, 0.7);
            double[] corEscura = mix(ctx.chao(), new double[]{0.12, 0.1, 0.08}, 0.8);
            // cratera escura na origem
            double raioCratera = 2.1 + 0.5 * eout(pouso / 0.15);
            double marca = 1 - ease((pouso - 1.8) / 1.2);
            out.add(new Disco(Lote.DISCO, new double[]{0, 0.03, 0}, CIMA,
                raioCratera, corEscura, 0.78 * marca));
            // The rim alpha ramps up through min(1, pouso·10), reaching full strength after 0.1.
            anel(out, Lote.SOMBRA, new double[]{0, 0.08, 0}, CIMA,
                raioCratera * 0.95, 0.4, 0.5 * marca * Math.min(1, pouso * 10), mix(corPo, ctx.chao(), 0.35)); // borda da cratera de impacto
            anel(out, Lote.GLOW, o3, CIMA, 0.5 + 14 * eout(k), 1.6 * (1 - k) + 0.2, 0.85 * (1 - ease(k)), ctx.auraClara());
            anel(out, Lote.SOMBRA, new double[]{0, 0.25, 0}, CIMA,
                1.0 + 7 * eout(pouso / 1.1), 1.2,
                0.45 * (1 - ease(pouso / 1.1)), corPo);

            var r = new Sorteio(sem ^ 0x9a0);
            for (int i = 0; i < 12; i++) {
                double g = r.next() * 6.283, comp = r.entre(1, 2.4);
                var p = o3;
                double dir = g;
                int segs = 4; var pp = new double[segs + 1][];
                // Each crack is a four-segment random walk from the origin, turning up to ±0.4
                // radians per step, with total length in [1, 2.4).
                for (int s = 0; s < segs; s++) { pp[s] = p; dir += r.entre(-0.4, 0.4);
                    p = TravessiaPalco.V.add(p, new double[]{Math.cos(dir) * comp / segs, 0, Math.sin(dir) * comp / segs}); }
                pp[segs] = p;
                out.add(new Fita(Lote.SOMBRA, pp, cheio(segs + 1, 0.09),
                    cheio(segs + 1, Math.min(1, pouso * 8) * 0.75 * (1 - ease((pouso - 0.9) / 0.6))), new double[]{0.16, 0.13, 0.1}, false));
            }
            var r1 = new Sorteio(sem ^ 0x9a3);
            for (int i = 0; i < 24; i++) {
                // The 24 puffs are evenly spaced with up to ±0.1 radians of jitter and spread to
                // about 6 units by pouso 1.0.
                double g = i / 24.0 * Math.PI * 2 + r1.entre(-0.1, 0.1), d = 1 + (5 + r1.entre(-1, 1)) * eout(pouso / 1.0);
                double y = 0.3 + 1.2 * ease(pouso / 0.6) + r1.entre(0, 0.4);
                out.add(new Sprite(Lote.PUFF, new double[]{Math.cos(g) * d, y, Math.sin(g) * d},
                    1.2 + 1.4 * ease(pouso / 0.8), corPo, 0.55 * (1 - ease(pouso / 1.6))));
            }
            var r2 = new Sorteio(sem ^ 0x9a1);
            for (int i = 0; i < 150; i++) {
                double g = r2.next() * 6.283, v = r2.entre(2, 8), d = 0.8 + v * eout(pouso / 1.3);
                double y = r2.entre(0.05, 1) * 1.3 * ease(pouso / 0.45) * (1 - 0.5 * ease((pouso - 0.4) / 1.0));
                out.add(new Ponto(Lote.POEIRA, new double[]{Math.cos(g) * d, y, Math.sin(g) * d},
                    corPo, 0.42 * (1 - ease(pouso / 1.3)), r2.entre(0.35, 0.9)));
            }
            var r3 = new Sorteio(sem ^ 0x9a2);
            for (int i = 0; i < 32; i++) {
                double g = r3.next() * 6.283, vh = r3.entre(3, 8), vy = r3.entre(4, 9), tam = r3.entre(0.06, 0.12);
                // Debris follows a parabola with gravity term 12.5. A block with vy 5 returns to
                // y=0 at pouso 0.4 and is skipped after that.
                double y = vy * pouso - 12.5 * pouso * pouso;
                if (y < 0) continue;
                out.add(new Ponto(Lote.BLOCO, new double[]{Math.cos(g) * vh * pouso, y, Math.sin(g) * vh * pouso},
                    mix(corEscura, mix(ctx.chao(), corPo, 0.4), r3.next()), 1, tam));
            }
        }
    }

    // ---------------------------------------------------------- dispatcher
    /** Efeitos do tick. */
    public static List<Prim> efeitos(Ctx ctx) {
        // A fresh list is built on every call, and nothing is cached between ticks.
        var out = new ArrayList<Prim>();
        // In exit mode 'A' and 'B' choose their builders and any other char falls to C. In entry
        // mode only 'B' is special, so 'A' also uses entradaC.
        if (ctx.saida()) {
            if (ctx.onde() == 'A') saidaA(ctx, out);
            else if (ctx.onde() == 'B') saidaB(ctx, out);
            else saidaC(ctx, out);
        } else {
            if (ctx.onde() == 'B') entradaB(ctx, out);
            else entradaC(ctx, out);
        }
        return out;
    }
}
