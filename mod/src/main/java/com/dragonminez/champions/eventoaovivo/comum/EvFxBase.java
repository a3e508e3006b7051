/*
 * Helpers shared by the effect players: deterministic pseudo-random values from a seed,
 * quality-scaled counts, a colour palette, a mutable render context, and builders that append
 * render primitives to an output List<Prim>. A player typically reads a Ctx, takes its seed with
 * semDe, scales particle counts with nP or nE, then calls ponto, sprite, fita, anel, rajada or
 * estouro to fill the list. Invisible or degenerate primitives are dropped before they reach the
 * list. Script timings are built once per EvRoteiro and cached in a weak map. The beat helpers
 * search R.batidas and need it sorted ascending.
 */
package com.dragonminez.champions.eventoaovivo.comum;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx.Cubo;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx.Disco;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx.Fita;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx.Lote;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx.Ponto;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx.Prim;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx.Sprite;
import com.dragonminez.champions.transformation.motor.TfBase;
import com.dragonminez.champions.transformation.motor.TfBase.V;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base compartilhada pelos tocadores de efeito: hashes determinísticos,
 * paleta, contexto de renderização, primitivas e tempos do roteiro.
 */
public final class EvFxBase {

    private EvFxBase() {
    }

    public static final double TAU = Math.PI * 2.0;
    public static final double GRAU = Math.PI / 180.0;
    /**
     * 2^32; dividing an unsigned 32-bit hash by it gives a value in [0, 1).
     */
    static final double U32 = 4294967296.0;
    public static final double CLARAO_MAX = 0.85;
    public static final double CLARAO_OCULTO = 0.3;

    /**
     * Null or unknown quality strings give NaN rather than a default, so a caller such as q can
     * tell that the quality was never set.
     */
    public static double qual(String q) {
        return "HIGH".equals(q) ? 1.0 : "MEDIUM".equals(q) ? 0.6 : "LOW".equals(q) ? 0.35 : Double.NaN;
    }

    /**
     * Any string other than MEDIUM or LOW, null included, gets the HIGH budget of 6000.
     */
    public static int orcamento(String q) {
        return "MEDIUM".equals(q) ? 3600 : "LOW".equals(q) ? 2100 : 6000;
    }

    /**
     * Falls back to 1.0 when ctx is null or its quality is unknown, so a missing context renders
     * at full quality; for example "LOW" gives 0.35.
     */
    static double q(Ctx ctx) {
        double v = ctx == null ? Double.NaN : qual(ctx.qualidade);
        return (Double.isNaN(v) || v == 0.0) ? 1.0 : v;
    }

    /**
     * Count = n × quality × 0.5 when particles are reduced × contido (NaN or 0 counts as 1),
     * rounded, and at least 1 for any positive n; for example n=100 at MEDIUM, reduced, gives
     * 100×0.6×0.5 = 30, and n=1 at LOW, reduced, rounds 0.175 to 0 and is raised to 1.
     */
    static int nP(double n, Ctx ctx) {
        if (n <= 0) return 0;
        double cont = (ctx != null && ctx.contido != 0 && !Double.isNaN(ctx.contido)) ? ctx.contido : 1.0;
        return (int) Math.max(1, Math.round(n * q(ctx) * (ctx != null && ctx.particulasReduzidas ? 0.5 : 1.0) * cont));
    }

    /**
     * Gentler scaling that ignores particulasReduzidas and contido: factor 0.4+0.6q, so at LOW
     * n=10 becomes round(6.1) = 6.
     */
    static int nE(double n, Ctx ctx) {
        return n <= 0 ? 0 : (int) Math.max(1, Math.round(n * (0.4 + 0.6 * q(ctx))));
    }

    /**
     * Mixes the seed with index i and then key k; the same triple always yields the same value, so
     * a frame can be redrawn identically, and the unsigned conversion keeps negative hashes in the
     * upper half of [0, 1).
     */
    static double hf(int sem, int i, int k) {
        return Integer.toUnsignedLong(TfBase.semear(TfBase.semear(sem, i), k)) / U32;
    }

    static double hs(int sem, int i, int k) {
        return hf(sem, i, k) * 2 - 1;
    }

    static double frac(double x) {
        return x - Math.floor(x);
    }

    /**
     * Attack/decay envelope: 0 before x=0, a linear rise to 1 at x=a, then exp decay with time
     * constant d; with a=0.1 and d=0.5, x=0.05 gives 0.5 and x=0.6 gives e^-1 ≈ 0.37.
     */
    static double pulso(double x, double a, double d) {
        return x < 0 ? 0.0 : x < a ? x / a : Math.exp(-(x - a) / d);
    }

    /**
     * Uniform direction on the unit sphere: z is uniform in [-1,1), the angle is uniform, and the
     * ring radius is sqrt(1-z²). It uses keys 11 and 12, apart from the 3, 4, 7 and 8 used
     * elsewhere in this file.
     */
    static double[] esfera(int sem, int i) {
        double z = hs(sem, i, 11);
        double a = hf(sem, i, 12) * TAU;
        double r = Math.sqrt(Math.max(0.0, 1.0 - z * z));
        return new double[]{r * Math.cos(a), z, r * Math.sin(a)};
    }

    /**
     * Thin delegates to TfBase so the players can call these math helpers unqualified.
     */
    static double clamp(double v, double a, double b) {
        return TfBase.clamp(v, a, b);
    }

    static double ease(double t) {
        return TfBase.ease(t);
    }

    static double eout(double t) {
        return TfBase.eout(t);
    }

    static double ein(double t) {
        return TfBase.ein(t);
    }

    static double[] mix(double[] a, double[] b, double k) {
        return TfBase.mix(a, b, k);
    }

    static double[] v3(double x, double y, double z) {
        return new double[]{x, y, z};
    }

    /**
     * Palette of RGB triples in 0..1. The arrays are shared and mutable, so writing into one
     * changes it for every user; lanterna compares colours by identity and needs the palette array
     * itself.
     */
    public static final class C {
        private C() {
        }

        public static final double[] branco = {1.0, 1.0, 1.0};
        public static final double[] creme = {1.0, 0.95, 0.84};
        public static final double[] ouro = {1.0, 0.78, 0.36};
        public static final double[] ouroClaro = {1.0, 0.92, 0.66};
        public static final double[] laranja = {1.0, 0.55, 0.18};
        public static final double[] brasa = {1.0, 0.36, 0.08};
        public static final double[] abobora = {0.86, 0.43, 0.10};
        public static final double[] violeta = {0.64, 0.30, 1.0};
        public static final double[] roxo = {0.34, 0.12, 0.58};
        public static final double[] magenta = {1.0, 0.36, 0.78};
        public static final double[] vazio = {0.045, 0.014, 0.085};
        public static final double[] alma = {0.50, 0.92, 0.85};
        public static final double[] almaClara = {0.86, 1.0, 0.97};
        public static final double[] ki = {0.70, 0.88, 1.0};
        public static final double[] kiClaro = {0.93, 0.98, 1.0};
        public static final double[] fogo = {0.55, 1.0, 0.42};
        public static final double[] fogoClaro = {0.86, 1.0, 0.74};
        public static final double[] fogoEsc = {0.06, 0.20, 0.09};
        public static final double[] vinha = {0.15, 0.08, 0.17};
        public static final double[] ceuEsc = {0.07, 0.05, 0.15};
        public static final double[] fumaca = {0.16, 0.14, 0.18};
        public static final double[] poeira = {0.55, 0.49, 0.41};
        public static final double[] papel = {0.94, 0.90, 0.78};
        public static final double[] tinta = {0.04, 0.03, 0.05};
        public static final double[] osso = {0.92, 0.88, 0.78};
        public static final double[] caramelo = {0.86, 0.50, 0.16};
        public static final double[] agua = {0.35, 0.85, 1.0};
        /**
         * Colour sets meant for indexed picking, for example by a hashed index modulo their
         * length.
         */
        public static final double[][] vitral = {
                {0.90, 0.18, 0.20},
                {0.22, 0.42, 1.0},
                {1.0, 0.78, 0.20},
                {0.30, 0.85, 0.40},
                {0.70, 0.30, 1.0}
        };
        public static final double[][] pixel4 = {
                {0.10, 0.05, 0.16},
                {0.42, 0.18, 0.45},
                {0.95, 0.48, 0.12},
                {1.0, 0.86, 0.55}
        };
        public static final double[][] blocos = {
                {0.31, 0.48, 0.20},
                {0.42, 0.29, 0.19},
                {0.49, 0.49, 0.50},
                {0.45, 0.33, 0.20},
                {0.85, 0.44, 0.11},
                {0.20, 0.36, 0.14}
        };
    }

    public record Fenda0(double[] olho, Double yaw, String modo) {
    }

    public record Bloco(double[] p, double[] cor) {
    }

    public record Estouro(int id, int ger, double t, double[] p) {
    }

    public record Estado(int nivel, int mundo, List<Estouro> estouros) {
    }

    public record Pouso(double[] p, double t) {
    }

    public record Planeta(double[] p, double raio, double[] cor) {
    }

    public record Foco(double x, double y, double raio, double forca) {
    }

    public record Vento(double[] para, double forca) {
    }

    public record CampoTipo(double[] cor, double tam, double n, double a, double sobe, double lado, double gira,
                            boolean quadrado, boolean normal, boolean pisca, List<double[]> cores) {
    }

    /**
     * Mutable render context. NaN in the double fields and null in the references mean "unset",
     * and helpers such as q, nP, olhoDe and semente put in defaults; pressagios defaults to its
     * five low bits set.
     */
    public static final class Ctx {
        public String qualidade = "HIGH";
        public boolean reduzido;
        public boolean ocultarClaroes;
        public boolean particulasReduzidas;
        public boolean maosProvisorias;
        public boolean semPos;
        public boolean janela;
        public boolean chegadaLimite;
        public Integer sem;
        public double[] olho;
        public double[] jogador;
        public double[] chao;
        public double[] destino;
        public Fenda0 fenda;
        public List<Bloco> blocos;
        public List<double[]> maos;
        public Estado estado;
        public List<Pouso> pousos;
        public List<Planeta> planetas;
        public double GW = Double.NaN;
        public double[] telaFenda;
        public double[] telaImpacto;
        public Foco foco;
        public double revelaEm = Double.NaN;
        public double contido = Double.NaN;
        public double intensidade = Double.NaN;
        public double fimLuz = Double.NaN;
        public double acento = Double.NaN;
        public Vento vento;
        public Map<String, CampoTipo> campos;
        public int pressagios = 0x1F;
        public Double yaw;
        public List<double[]> corpos;
        public List<double[]> esferas;
        public double[] cabecaDragao;
        public double[] reiRosto;

        /**
         * Shallow copy: arrays, lists and records stay shared with the original, so reassigning a
         * field on the copy is isolated but writing into a shared array is not.
         */
        public Ctx copia() {
            Ctx c = new Ctx();
            c.qualidade = this.qualidade;
            c.reduzido = this.reduzido;
            c.ocultarClaroes = this.ocultarClaroes;
            c.particulasReduzidas = this.particulasReduzidas;
            c.maosProvisorias = this.maosProvisorias;
            c.semPos = this.semPos;
            c.janela = this.janela;
            c.chegadaLimite = this.chegadaLimite;
            c.sem = this.sem;
            c.pressagios = this.pressagios;
            c.olho = this.olho;
            c.jogador = this.jogador;
            c.chao = this.chao;
            c.destino = this.destino;
            c.fenda = this.fenda;
            c.blocos = this.blocos;
            c.maos = this.maos;
            c.estado = this.estado;
            c.pousos = this.pousos;
            c.planetas = this.planetas;
            c.GW = this.GW;
            c.telaFenda = this.telaFenda;
            c.telaImpacto = this.telaImpacto;
            c.foco = this.foco;
            c.revelaEm = this.revelaEm;
            c.contido = this.contido;
            c.intensidade = this.intensidade;
            c.fimLuz = this.fimLuz;
            c.acento = this.acento;
            c.vento = this.vento;
            c.campos = this.campos;
            c.yaw = this.yaw;
            c.corpos = this.corpos;
            c.esferas = this.esferas;
            c.cabecaDragao = this.cabecaDragao;
            c.reiRosto = this.reiRosto;
            return c;
        }

        /**
         * The default seed 4759822 must match the one in semDe so that both paths give the same
         * patterns.
         */
        public int semente() {
            return sem != null ? sem : 4759822;
        }
    }

    /**
     * Same as Ctx.semente but also accepts a null context.
     */
    static int semDe(Ctx ctx) {
        return ctx != null && ctx.sem != null ? ctx.sem : 4759822;
    }

    static double[] cheio(int n, double v) {
        double[] a = new double[n];
        Arrays.fill(a, v);
        return a;
    }

    /**
     * The overloads of fita all drop polylines with fewer than two points; scalar width or alpha
     * is expanded to one value per point through cheio, and per-point arrays are passed through as
     * given.
     */
    static void fita(List<Prim> o, Lote l, double[][] pts, double[] larg, double[] alfa, double[] cor, boolean fechada) {
        if (pts.length >= 2) o.add(new Fita(l, pts, larg, alfa, cor, fechada));
    }

    static void fita(List<Prim> o, Lote l, double[][] pts, double larg, double alfa, double[] cor, boolean fechada) {
        if (pts.length >= 2) o.add(new Fita(l, pts, cheio(pts.length, larg), cheio(pts.length, alfa), cor, fechada));
    }

    static void fita(List<Prim> o, Lote l, double[][] pts, double[] larg, double alfa, double[] cor, boolean fechada) {
        if (pts.length >= 2) o.add(new Fita(l, pts, larg, cheio(pts.length, alfa), cor, fechada));
    }

    static void fita(List<Prim> o, Lote l, double[][] pts, double larg, double[] alfa, double[] cor, boolean fechada) {
        if (pts.length >= 2) o.add(new Fita(l, pts, cheio(pts.length, larg), alfa, cor, fechada));
    }

    /**
     * The overloads without fechada draw an open strip.
     */
    static void fita(List<Prim> o, Lote l, double[][] pts, double larg, double alfa, double[] cor) {
        fita(o, l, pts, larg, alfa, cor, false);
    }

    static void fita(List<Prim> o, Lote l, double[][] pts, double[] larg, double[] alfa, double[] cor) {
        fita(o, l, pts, larg, alfa, cor, false);
    }

    static void fita(List<Prim> o, Lote l, double[][] pts, double[] larg, double alfa, double[] cor) {
        fita(o, l, pts, larg, alfa, cor, false);
    }

    static void fita(List<Prim> o, Lote l, double[][] pts, double larg, double[] alfa, double[] cor) {
        fita(o, l, pts, larg, alfa, cor, false);
    }

    static double[][] pts(List<double[]> l) {
        return l.toArray(new double[0][]);
    }

    /**
     * Skips points that are nearly transparent (alfa ≤ 0.004) or have no size; alpha is capped at
     * 1.
     */
    static void ponto(List<Prim> o, Lote l, double[] p, double[] cor, double alfa, double tam) {
        if (alfa <= 0.004 || tam <= 0) return;
        o.add(new Ponto(l, p, cor, Math.min(1.0, alfa), tam));
    }

    static void sprite(List<Prim> o, Lote l, double[] p, double tam, double[] cor, double alfa) {
        if (alfa <= 0.004 || tam <= 0) return;
        o.add(new Sprite(l, p, tam, cor, Math.min(1.0, alfa)));
    }

    /**
     * Discs always go to the Lote.DISCO batch with normal n.
     */
    static void disco(List<Prim> o, double[] c, double[] n, double raio, double[] cor, double alfa) {
        if (alfa <= 0.004 || raio <= 0) return;
        o.add(new Disco(Lote.DISCO, c, n, raio, cor, Math.min(1.0, alfa)));
    }

    /**
     * Cubes with an edge of 0.005 or less are skipped as too small to see.
     */
    static void cubo(List<Prim> o, double[] c, double tam, double[] rot, double[] cor) {
        if (tam <= 0.005) return;
        o.add(new Cubo(Lote.CUBO, c, new double[]{tam, tam, tam}, rot, cor, 1.0));
    }

    /**
     * Skipped when the smallest of the three edge sizes is 0.005 or less.
     */
    static void cubo(List<Prim> o, double[] c, double[] tam, double[] rot, double[] cor) {
        double m = Math.min(tam[0], Math.min(tam[1], tam[2]));
        if (m <= 0.005) return;
        o.add(new Cubo(Lote.CUBO, c, tam, rot, cor, 1.0));
    }

    /**
     * Two vectors perpendicular to n. It crosses with X when n is close to Y so the cross product
     * does not shrink toward zero; for n=(0,1,0) it gives a=(0,0,-1) and n×a=(-1,0,0). The second
     * vector is unit length only when n is.
     */
    static double[][] baseDe(double[] n) {
        double[] a = V.norm(Math.abs(n[1]) > 0.9 ? V.cross(n, new double[]{1.0, 0.0, 0.0}) : V.cross(n, new double[]{0.0, 1.0, 0.0}));
        return new double[][]{a, V.cross(n, a)};
    }

    /**
     * Closed ribbon of `pontos` evenly spaced points on a circle of radius raio in the plane
     * perpendicular to n, starting at angle fase. The last point does not repeat the first because
     * the closed flag joins them.
     */
    static void anel(List<Prim> o, Lote l, double[] c, double[] n, double raio, double larg, double alfa, double[] cor, int pontos, double fase) {
        if (alfa <= 0.004 || raio <= 0.01) return;
        double[][] ab = baseDe(n);
        double[][] pts = new double[pontos][];
        for (int i = 0; i < pontos; i++) {
            double g = ((double) i / pontos) * TAU + fase;
            pts[i] = V.add(c, V.add(V.mul(ab[0], Math.cos(g) * raio), V.mul(ab[1], Math.sin(g) * raio)));
        }
        o.add(new Fita(l, pts, cheio(pontos, larg), cheio(pontos, Math.min(1.0, alfa)), cor, true));
    }

    static void anel(List<Prim> o, Lote l, double[] c, double[] n, double raio, double larg, double alfa, double[] cor, int pontos) {
        anel(o, l, c, n, raio, larg, alfa, cor, pontos, 0.0);
    }

    /**
     * With no eye set, the camera position defaults to (0, 2.2, 22).
     */
    static double[] olhoDe(Ctx ctx) {
        return ctx != null && ctx.olho != null ? ctx.olho : v3(0.0, 2.2, 22.0);
    }

    /**
     * Unit vector from c toward the eye, used as a ring normal so rings face the camera.
     */
    static double[] paraOlho(double[] c, Ctx ctx) {
        return V.norm(V.sub(olhoDe(ctx), c));
    }

    /**
     * Detail levels: at 0 only the glow is drawn, at 1 a cube slightly flattened in Y is added,
     * and at 2 or more a star is added too. The glow uses ouroClaro only when cor is the C.ouro
     * array itself.
     */
    static void lanterna(List<Prim> o, double[] p, double tam, double giro, double[] cor, double brilho, int det) {
        if (det > 0) cubo(o, p, v3(tam, tam * 0.86, tam), v3(0.0, giro, 0.0), cor);
        sprite(o, Lote.BRILHO, p, tam * 3.6, cor == C.ouro ? C.ouroClaro : C.laranja, 0.55 * brilho);
        if (det > 1) sprite(o, Lote.ESTRELA, p, tam * 1.5, C.creme, 0.40 * brilho);
    }

    /**
     * Burst of n points from c, where x is the elapsed time out of vida. Travel
     * d=(1-e^(-2.4x))/2.4 slows like drag and caps travel at v/2.4; at x=0.5, d≈0.291. Gravity
     * adds an undamped -½gx². Each particle's speed is 40–100% of vel. Alpha fades linearly and
     * size shrinks to 55% by the end. With cone, the direction is cone[0] plus the sphere vector
     * scaled by cone[1][0], normalized, so a smaller scale gives a tighter cone. The same seed
     * keeps paths continuous from frame to frame.
     */
    static void rajada(List<Prim> o, double[] c, double x, double vida, int n, double vel, int sem, double[] cor, double tam, double gravidade, double[][] cone) {
        if (x < 0 || x > vida || n <= 0) return;
        double u = x / vida;
        double d = (1.0 - Math.exp(-2.4 * x)) / 2.4;
        for (int i = 0; i < n; i++) {
            double[] dir = esfera(sem, i);
            if (cone != null) {
                dir = V.norm(V.add(cone[0], V.mul(dir, cone[1][0])));
            }
            double v = vel * (0.4 + 0.6 * hf(sem, i, 7));
            ponto(o, Lote.PONTOS,
                    v3(c[0] + dir[0] * v * d, c[1] + dir[1] * v * d - 0.5 * gravidade * x * x, c[2] + dir[2] * v * d),
                    cor, (1.0 - u) * (0.55 + 0.45 * hf(sem, i, 8)), tam * (1.0 - 0.45 * u));
        }
    }

    static void rajada(List<Prim> o, double[] c, double x, double vida, int n, double vel, int sem, double[] cor, double tam, double gravidade) {
        rajada(o, c, x, vida, n, vel, sem, cor, tam, gravidade, null);
    }

    /**
     * n rays in the plane spanned by a and b, evenly spaced with up to half a slot of jitter and
     * rotated by giro, each 55–100% of comp long. Each ray is a three-point glow ribbon whose
     * width and alpha taper to zero at the tip.
     */
    static void raiosPlano(List<Prim> o, double[] c, double[] a, double[] b, int n, double comp, double larg, double alfa, double[] cor, int sem, double giro) {
        for (int i = 0; i < n; i++) {
            double g = ((i + 0.5 * hf(sem, i, 3)) / n) * TAU + giro;
            double L = comp * (0.55 + 0.45 * hf(sem, i, 4));
            double[] d = V.add(V.mul(a, Math.cos(g)), V.mul(b, Math.sin(g)));
            fita(o, Lote.GLOW, new double[][]{c, V.add(c, V.mul(d, L * 0.5)), V.add(c, V.mul(d, L))},
                    v3(larg, larg * 0.6, 0.0), v3(alfa, alfa * 0.6, 0.0), cor);
        }
    }

    /**
     * Explosion at normalized time x in [0, 1.1]: a white star that fades by 0.35, a coloured glow
     * that fades by 0.5, a camera-facing ring that grows and fades out at 0.45, and a particle
     * burst whose lifetime of 0.9 ends before the 1.1 cutoff.
     */
    static void estouro(List<Prim> o, double[] c, double x, double escala, double[] cor, int sem, Ctx ctx, int n) {
        if (x < 0 || x > 1.1) return;
        double k = escala;
        sprite(o, Lote.ESTRELA, c, k * (2.0 + 6.0 * eout(x / 0.12)), C.branco, Math.max(0.0, 1.0 - x / 0.35));
        sprite(o, Lote.BRILHO, c, k * (3.0 + 5.0 * eout(x / 0.30)), cor, 0.8 * Math.max(0.0, 1.0 - x / 0.50));
        anel(o, Lote.GLOW, c, paraOlho(c, ctx), k * (0.5 + 3.2 * eout(x / 0.45)), k * 0.35, 0.8 * Math.max(0.0, 1.0 - x / 0.45), cor, 24);
        rajada(o, c, x, 0.9, n, 6.0 * k, sem, cor, 0.09 * k, 3.0);
    }

    /**
     * Script timings: section start times, beats and interactive items by id, the times of every
     * "toc" effect, and the numeric marks under GRADE.marcas.
     */
    public static final class Tempos {
        public final Map<String, EvRoteiro.Beat> beats = new HashMap<>();
        public final Map<String, EvRoteiro.Inter> inter = new HashMap<>();
        public final double fenda;
        public final double lua;
        public final double vento;
        public final double destrocos;
        public final double maos;
        public final double relogio;
        public final double abertura;
        public final double caca;
        public final double esferas;
        public final double drop1;
        public final double danca;
        public final double avesso;
        public final double build2;
        public final double drop2;
        public final double agarra;
        public final double voto;
        public final double escolhido;
        public final double sombra;
        public final double respiro1;
        public final double quarta;
        public final double zapping;
        public final double estilhaco;
        public final double estilhacoDur;
        public final double drop3;
        public final double respiro2;
        public final double build3;
        public final double silencio;
        public final double dropfinal;
        public final double portal;
        public final double chegada;
        public final double outro;
        public final double fim;
        public final double[] badaladas;
        public final double[] toques;
        public final Map<String, Double> marcas;

        /**
         * Filled once per script. For a repeated beat or interactive id the later entry wins.
         * Non-numeric marks are skipped. For agarra and estilhaco the first matching effect wins;
         * otherwise agarra falls back to zapping-0.6 and estilhaco to drop3 with a duration of
         * 1.6.
         */
        Tempos(EvRoteiro R) {
            fenda = R.secaoDe("fenda");
            lua = R.secaoDe("fenda_lua");
            vento = R.secaoDe("fenda_vento");
            destrocos = R.secaoDe("fenda_destrocos");
            maos = R.secaoDe("fenda_maos");
            relogio = R.secaoDe("relogio");
            abertura = R.secaoDe("abertura");
            caca = R.secaoDe("caca");
            esferas = R.secaoDe("esferas");
            drop1 = R.secaoDe("drop1");
            danca = R.secaoDe("danca");
            avesso = R.secaoDe("avesso");
            build2 = R.secaoDe("build2");
            drop2 = R.secaoDe("drop2");
            voto = R.secaoDe("voto");
            escolhido = R.secaoDe("escolhido");
            sombra = R.secaoDe("sombra");
            respiro1 = R.secaoDe("respiro1");
            quarta = R.secaoDe("quartaparede");
            zapping = R.secaoDe("zapping");
            drop3 = R.secaoDe("drop3");
            respiro2 = R.secaoDe("respiro2");
            build3 = R.secaoDe("build3");
            silencio = R.secaoDe("silencio");
            dropfinal = R.secaoDe("dropfinal");
            portal = R.secaoDe("portal");
            chegada = R.secaoDe("chegada");
            outro = R.secaoDe("outro");
            fim = R.fim;
            // A script with no badaladas gets an empty array, so callers can loop without a null
            // check.
            badaladas = R.badaladas != null ? R.badaladas : new double[0];
            Map<String, Double> m = new HashMap<>();
            JsonObject g = EvJson.obj(R.raiz, "GRADE");
            JsonObject mo = g == null ? null : EvJson.obj(g, "marcas");
            if (mo != null) {
                for (Map.Entry<String, JsonElement> e : mo.entrySet()) {
                    if (e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isNumber()) {
                        m.put(e.getKey(), e.getValue().getAsDouble());
                    }
                }
            }
            marcas = Collections.unmodifiableMap(m);
            for (EvRoteiro.Beat b : R.beats) beats.put(b.id(), b);
            for (EvRoteiro.Inter x : R.interativos) inter.put(x.id, x);
            List<Double> tq = new ArrayList<>();
            EvRoteiro.Efeito ag = null, es = null;
            for (EvRoteiro.Efeito e : R.hud.efeitos) {
                if ("toc".equals(e.tipo())) tq.add(e.t());
                if (ag == null && "agarra".equals(e.tipo())) ag = e;
                if (es == null && "estilhaco".equals(e.tipo())) es = e;
            }
            toques = tq.stream().mapToDouble(Double::doubleValue).toArray();
            agarra = ag != null ? ag.t() : zapping - 0.6;
            estilhaco = es != null ? es.t() : drop3;
            estilhacoDur = es != null ? es.dur() : 1.6;
        }

        /**
         * Gives NaN for an absent mark, so arithmetic on it stays NaN instead of throwing.
         */
        public double marca(String k) {
            Double v = marcas.get(k);
            return v == null ? Double.NaN : v;
        }
    }

    /**
     * Weak keys let a cached Tempos go away once its script is unreachable; the synchronized
     * wrapper lets threads share the cache, and the Tempos is built while the lock is held.
     */
    private static final Map<EvRoteiro, Tempos> MEMO = Collections.synchronizedMap(new WeakHashMap<>());

    public static Tempos tempos(EvRoteiro R) {
        return MEMO.computeIfAbsent(R, Tempos::new);
    }

    /**
     * Index of the last beat ≤ t, or -1 when there are no beats or t is before the first. The
     * upper midpoint makes progress when lo=m; for L=[0,0.5,1.0] and t=0.7, lo becomes 1, then m=2
     * fails, hi=1, and the result is 1.
     */
    static int idxBatida(EvRoteiro R, double t) {
        double[] L = R.batidas;
        if (L.length == 0 || t < L[0]) return -1;
        int lo = 0, hi = L.length - 1;
        while (lo < hi) {
            int m = (lo + hi + 1) >> 1;
            if (L[m] <= t) lo = m;
            else hi = m - 1;
        }
        return lo;
    }

    /**
     * Beats in the closed range [a, b]; the scan starts at the beat at or before a, hence the ≥ a
     * filter.
     */
    static double[] batidasEntre(EvRoteiro R, double a, double b) {
        double[] L = R.batidas;
        List<Double> out = new ArrayList<>();
        for (int i = Math.max(0, idxBatida(R, a)); i < L.length && L[i] <= b; i++) {
            if (L[i] >= a) out.add(L[i]);
        }
        return out.stream().mapToDouble(Double::doubleValue).toArray();
    }

    static final double BAT = 3.0 / 7.0;

    /**
     * Splits the current beat interval into four. It returns the start of the current quarter and
     * a 0..1 ramp over the 35 ms after it; for beats 10 and 10.5 and t=10.26, d=0.125, k=2,
     * tq=10.25 and the ramp is 0.01/0.035 ≈ 0.29. Before the first beat or from the last beat on
     * it returns {t, 1}.
     */
    static double[] semicolcheia(EvRoteiro R, double t) {
        double[] L = R.batidas;
        int i = idxBatida(R, t);
        if (i < 0 || i >= L.length - 1) return new double[]{t, 1.0};
        double d = (L[i + 1] - L[i]) / 4.0;
        double k = Math.floor((t - L[i]) / d);
        double tq = L[i] + k * d;
        return new double[]{tq, clamp((t - tq) / 0.035, 0.0, 1.0)};
    }

    /**
     * Returns {u, tl} of the first sample setup whose id matches, or null; id must not be null.
     */
    static double[] setupDe(EvRoteiro R, EvMotor.Amostra S, String id) {
        for (EvMotor.SetupS s : S.setups) {
            if (id.equals(s.id())) return new double[]{s.u(), s.tl()};
        }
        return null;
    }

    /**
     * No keyframes sample as 0 rather than reaching TfBase.amostra.
     */
    static double amC(double[][] k, double t) {
        return k == null || k.length == 0 ? 0.0 : TfBase.amostra(k, t);
    }

    /**
     * Euler XYZ angles from a rotation matrix whose columns are a1, a2 and a3. Y is asin of m13,
     * clamped against rounding. Near gimbal lock, when |m13|≈1, Z is fixed at 0 and X comes from
     * m32 and m22.
     */
    static double[] eulerXYZ(double[] a1, double[] a2, double[] a3) {
        double m13 = a3[0], m23 = a3[1], m33 = a3[2];
        double m12 = a2[0], m11 = a1[0], m22 = a2[1], m32 = a2[2];
        double y = Math.asin(clamp(m13, -1.0, 1.0));
        return Math.abs(m13) < 0.9999999 ? v3(Math.atan2(-m23, m33), y, Math.atan2(-m12, m11)) :
                v3(Math.atan2(m32, m22), y, 0.0);
    }

    /**
     * Rodrigues rotation of v about the unit axis w by angle a; for v=(1,0,0), w=(0,1,0) and a=π/2
     * the result is (0,0,-1).
     */
    static double[] girar(double[] v, double[] w, double a) {
        double c = Math.cos(a), s = Math.sin(a), d = V.dot(w, v);
        double[] x = V.cross(w, v);
        return v3(v[0] * c + x[0] * s + w[0] * d * (1 - c), v[1] * c + x[1] * s + w[1] * d * (1 - c),
                v[2] * c + x[2] * s + w[2] * d * (1 - c));
    }

}
