/*
 * Builds one frame of aura particles into a flat float array, 14 floats per particle and at most
 * 512. build runs the generators in a fixed order: ground dust, rising embers, slow motes, the
 * shock burst and converging streaks, each gated by Scene values. Every generator appends through
 * segment or point into put. Positions come from hash seeds of the loop index and scene.t, so no
 * per-particle state survives between frames; clear must run before each build because put only
 * appends. Renderers read the result through count, get and isPoint, and side and pointAxis supply
 * half-widths for billboarding a segment or a point.
 */
package com.dragonminez.champions.client.aura;

import com.dragonminez.champions.bosses.cliente.fx.abismo.ChegadaApi;

import org.joml.Vector3f;

/**
 * Particulas da aura de combate, guardadas num unico {@code float[]} com
 * {@link #STRIDE} valores por particula.
 */
public final class ChampionsAuraParticles {

    /**
     * These ids go into slot 12 as the particle's type; slot 0 itself stores only 0 for segments
     * and 1 for points.
     */
    public static final int LINE = 0;
    public static final int EMBER = 1;
    public static final int MOTE = 2;
    public static final int DUST = 3;

    /**
     * Per-particle layout: 0 kind, 1-3 start or position, 4-6 segment end (for a point, slot 4
     * holds its angle), 7 width or size, 8-10 color, 11 alpha, 12-13 the two int extras stored as
     * floats.
     */
    public static final int STRIDE = 14;

    /** Parametros do emissor. */
    public static final class Scene {

        /**
         * pes is the feet point and u the height axis; a1 and a2 span the ring around u that the
         * cos/sin offsets use, and base is the flame origin for embers and motes.
         */
        public final Vector3f pes = new Vector3f();
        public final Vector3f u = new Vector3f(0f, 1f, 0f);
        public final Vector3f base = new Vector3f();
        public final Vector3f a1 = new Vector3f();
        public final Vector3f a2 = new Vector3f();

        public float h = 1.8f;
        public float s = 1f;
        public float flameHeight;
        public float flameWidth;
        public float pot = 0.5f;
        public float levelSparks = 1f;
        public float charge;
        public float shock = 1f;
        public float amount = 1f;
        public float fade = 1f;

        public boolean onGround;

        public double t;

        /**
         * Read as base count, rate (floored at 0.05 in embers) and size scale, in that order.
         */
        public float[] sparks = {26f, 1f, 1f};

        /**
         * Only the RGB triples at indices 0-2 and 16-18 are read here.
         */
        public float[] ramp = new float[20];
    }

    /**
     * 512 particles take 7168 floats; once full, put drops the rest, so the generators that come
     * later in build lose particles first.
     */
    public static final int MAX = 512;

    private final float[] data = new float[MAX * STRIDE];
    private int count;

    public void clear() {
        count = 0;
    }

    public int count() {
        return count;
    }

    public float get(int indice, int campo) {
        return data[indice * STRIDE + campo];
    }

    /** A particula foi gravada como ponto (e nao como segmento)? */
    public boolean isPoint(int indice) {
        // Slot 0 holds 0 or 1, so 0.5 separates the two.
        return data[indice * STRIDE] > 0.5f;
    }

    /**
     * Example: indice 3 with deslocamento 0.5 gives 6.5, and v returns the same value.
     */
    public static float u(int indice, float deslocamento) {
        return indice * 2 + deslocamento;
    }

    public static float v(int indice, float deslocamento) {
        return indice * 2 + deslocamento;
    }

    public void segment(Vector3f de, Vector3f para, float largura,
                        float r, float g, float b, float alpha, int extraA, int extraB) {
        put(0, de.x, de.y, de.z, para.x, para.y, para.z, largura, r, g, b, alpha, extraA, extraB);
    }

    public void point(Vector3f pos, float tamanho,
                      float r, float g, float b, float alpha, int tipo, int semente, float angulo) {
        put(1, pos.x, pos.y, pos.z, angulo, 0f, 0f, tamanho, r, g, b, alpha, tipo, semente);
    }

    private void put(int kind, float x, float y, float z, float x2, float y2, float z2,
                     float width, float r, float g, float b, float alpha, int extraA, int extraB) {
        // The negated comparison also drops a NaN alpha, since any comparison with NaN is false.
        if (count >= MAX || !(alpha > 0.002f)) {
            return;
        }

        var off = count++ * STRIDE;
        data[off] = kind;
        data[off + 1] = x;
        data[off + 2] = y;
        data[off + 3] = z;
        data[off + 4] = x2;
        data[off + 5] = y2;
        data[off + 6] = z2;
        data[off + 7] = width;
        data[off + 8] = r;
        data[off + 9] = g;
        data[off + 10] = b;
        data[off + 11] = alpha;
        data[off + 12] = extraA;
        data[off + 13] = extraB;
    }

    public void build(Scene scene) {
        // Dust needs charge, ground contact and the ChegadaApi check; burst runs only while shock
        // is below 1, and streaks only while charging.
        if (scene.charge > 0.01f && scene.onGround && !ChegadaApi.semPoeiraDeAura()) {
            dust(scene);
        }

        embers(scene);
        motes(scene);

        if (scene.shock < 1f) {
            burst(scene);
        }

        if (scene.charge > 0.01f) {
            streaks(scene);
        }
    }

    /**
     * Example: base 16 with escala 0.5 gives 8, and escala 0 gives none.
     */
    private static int amount(double base, float escala) {
        return (int) Math.round(base * escala);
    }

    private static double ss(double borda0, double borda1, double x) {
        return ChampionsAuraMath.ss((float) borda0, (float) borda1, (float) x);
    }

    /** Poeira levantada do chao em volta dos pes durante a carga. */
    void dust(Scene scene) {
        var ramp = scene.ramp;
        var r = 0.49600002f + ramp[16] * 0.2f;
        var g = 0.456f + ramp[17] * 0.2f;
        var b = 0.4f + ramp[18] * 0.2f;
        var amount = amount(16.0, scene.amount);

        var pos = new Vector3f();

        for (int i = 0; i < amount; i++) {
            var ha = ChampionsAuraMath.hash(i * 13 + 801);
            var hb = ChampionsAuraMath.hash(i * 13 + 802);
            var hc = ChampionsAuraMath.hash(i * 13 + 803);
            var hd = ChampionsAuraMath.hash(i * 13 + 804);

            // Each dust particle loops every 36 + 24·hc time units. ha offsets its phase, frac is
            // its progress in the current loop, and floor(fase) counts loops, turning the angle
            // 2.1 radians per loop so the particle reappears elsewhere. Example: t 90, ha 0.5, hc
            // 0 give fase 3.0, frac 0, loop 3.
            var span = 3.0 * 12.0 + 2.0 * 12.0 * hc;
            var fase = (scene.t + ha * span) / span;
            var frac = fase - Math.floor(fase);
            var angulo = hb * Math.PI * 2.0 + Math.floor(fase) * 2.1;
            var raio = (0.6 + 1.8 * ChampionsAuraMath.cubicOut((float) frac)) * (0.8 + 0.4 * hd) * scene.s;
            var tamanho = (0.5 + 0.9 * frac) * (0.8 + 0.4 * hc) * scene.s;

            pos.set(
                    (float) (scene.pes.x + Math.cos(angulo) * raio),
                    (float) (scene.pes.y + 0.1 * scene.s + tamanho * 0.3 + 0.25 * frac * hc * scene.s),
                    (float) (scene.pes.z + Math.sin(angulo) * raio));

            // Alpha fades in over the first 12% of the loop and out from 40% to the end, scaled by
            // charge and fade.
            point(pos, (float) tamanho, r, g, b,
                    (float) (ss(0.0, 0.12, frac) * (1.0 - ss(0.4, 1.0, frac)) * 0.5 * scene.charge * scene.fade),
                    DUST, i, (float) (hd * 6.283));
        }
    }

    /** Faiscas que sobem pela chama, desenhadas como segmentos com cauda. */
    void embers(Scene scene) {
        var ramp = scene.ramp;
        // Example: sparks[0] 26, pot 0.5, levelSparks 1 and amount 1 give 26 × 1.5 × 1.05 = 40.95,
        // which rounds to 41 embers.
        var amount = amount(scene.sparks[0] * 1.5 * (0.6 + 0.9 * scene.pot) * scene.levelSparks, scene.amount);
        var escala = scene.sparks[2] * scene.s;
        var taxa = Math.max(0.05, scene.sparks[1]);
        var altura = scene.flameHeight;
        var largura = scene.flameWidth;

        var pos = new Vector3f();
        var cauda = new Vector3f();

        for (int i = 0; i < amount; i++) {
            var ha = ChampionsAuraMath.hash(i * 7 + 1);
            var hb = ChampionsAuraMath.hash(i * 7 + 2);
            var hc = ChampionsAuraMath.hash(i * 7 + 3);
            var hd = ChampionsAuraMath.hash(i * 7 + 4);
            var he = ChampionsAuraMath.hash(i * 7 + 5);

            // A lower rate lengthens the life 14 + 20·hc / rate; with rate 0.05 and hc 1 that is
            // 414 units.
            var vida = 14.0 + hc * 20.0 / taxa;
            var fase = (scene.t + ha * vida) / vida;
            var frac = fase - Math.floor(fase);
            var ciclo = (int) Math.floor(fase);
            var angulo = hb * Math.PI * 2.0 + ciclo * 2.39996;
            // The radius hash mixes in the loop count, so each new loop picks a new radius.
            var raio = largura * (0.06 + 0.2 * ChampionsAuraMath.hash(i * 7 + ciclo * 13 + 6));
            var oscilacao = Math.sin((scene.t + i * 7) * 0.2) * 0.05 * (0.3 + frac) * scene.s;

            // Cerca de 12% das faiscas saem maiores e com a cor interna.
            var faisca = he > 0.88;

            // Height eases in as 0.35·frac + 0.65·frac², carrying the ember from 12% to 72% of
            // flameHeight over one loop.
            pos.set(scene.u)
                    .mul((float) (altura * (0.12 + 0.6 * (0.35 * frac + 0.65 * frac * frac))))
                    .add(scene.base)
                    .fma((float) (Math.cos(angulo) * (raio + oscilacao)), scene.a1)
                    .fma((float) (Math.sin(angulo) * (raio + oscilacao)), scene.a2);

            // The tail hangs below the head along u; it is longer for big sparks, later in the
            // loop and for shorter lives.
            cauda.set(scene.u)
                    .mul((float) (
                            -(0.03 + altura * 0.6 * (0.35 + 1.3 * frac) / vida * 0.8)
                                    * (faisca ? 1.3 : 1.0) * escala))
                    .add(pos);

            // Example: at frac 0.06 the first factor is 0.5; after frac 0.72 the second factor
            // fades the ember to zero.
            var alfa = Math.min(1.0, frac / 0.12)
                    * (1.0 - ss(0.72, 1.0, frac))
                    * (0.55 + 0.45 * hd)
                    * (0.8 + 0.2 * Math.sin(scene.t * 1.3 + i * 2.1))
                    * scene.fade;

            // Big sparks take ramp 0-2 and the others ramp 16-18; extraB wraps the index into
            // 0-49.
            var ro = faisca ? 0 : 16;
            segment(cauda, pos,
                    (float) ((faisca ? 0.120 : 0.075) * escala),
                    ramp[ro], ramp[ro + 1], ramp[ro + 2], (float) alfa, EMBER, i % 50);
        }
    }

    /** Pontos de brilho leve que sobem devagar. */
    void motes(Scene scene) {
        var ramp = scene.ramp;
        var amount = amount((8.0 + 14.0 * scene.pot) * scene.levelSparks, scene.amount);
        var altura = scene.flameHeight;
        var largura = scene.flameWidth;

        var pos = new Vector3f();

        for (int i = 0; i < amount; i++) {
            var ha = ChampionsAuraMath.hash(i * 5 + 901);
            var hb = ChampionsAuraMath.hash(i * 5 + 902);
            var hc = ChampionsAuraMath.hash(i * 5 + 903);
            var hd = ChampionsAuraMath.hash(i * 5 + 904);

            var vida = 50.0 + 40.0 * hc;
            var fase = (scene.t + ha * vida) / vida;
            var frac = fase - Math.floor(fase);
            var ciclo = (int) Math.floor(fase);
            // Besides the per-loop jump, the angle drifts with t at a rate set by hd − 0.5, so
            // neighbouring motes can turn in opposite directions.
            var angulo = hb * Math.PI * 2.0 + ciclo * 1.7 + scene.t * 0.012 * (hd - 0.5);
            var raio = largura * (0.14 + 0.2 * ChampionsAuraMath.hash(i * 5 + ciclo * 7 + 905));

            pos.set(scene.u)
                    .mul((float) (altura * (0.1 + 0.7 * frac)))
                    .add(scene.base)
                    .fma((float) (Math.cos(angulo) * raio), scene.a1)
                    .fma((float) (Math.sin(angulo) * raio), scene.a2);

            // sin(frac·π) is zero at both ends of the loop and peaks halfway, so motes appear and
            // vanish without a jump in alpha.
            var alfa = Math.sin(frac * Math.PI)
                    * (0.35 + 0.4 * hd)
                    * (0.7 + 0.3 * Math.sin(scene.t * 0.7 + i * 1.9))
                    * scene.fade;

            var ro = hd > 0.75 ? 0 : 16;
            point(pos, (float) ((0.08 + 0.07 * hc) * scene.s),
                    ramp[ro], ramp[ro + 1], ramp[ro + 2], (float) alfa, MOTE, 0, 0f);
        }
    }

    /** Onda de choque: segmentos lancados para fora enquanto {@code shock} vai a 1. */
    void burst(Scene scene) {
        var ramp = scene.ramp;
        var amount = amount(36.0, scene.amount);

        var dir = new Vector3f();
        var baseP = new Vector3f();
        var p0 = new Vector3f();
        var p1 = new Vector3f();
        // Unlike the other generators, the burst follows shock rather than t: frente sets how far
        // out the segments sit, the segment length falls from 0.55·s at shock 0 to 0.1·s, and
        // alpha reaches zero at shock 1.
        var frente = ChampionsAuraMath.cubicOut(scene.shock);

        for (int i = 0; i < amount; i++) {
            var ha = ChampionsAuraMath.hash(i * 5 + 501);
            var hb = ChampionsAuraMath.hash(i * 5 + 502);
            var hc = ChampionsAuraMath.hash(i * 5 + 503);

            var angulo = ha * Math.PI * 2.0;
            // Heading around the ring, tilted along u by (hb − 0.35)·1.4, then normalized.
            dir.set(scene.a1).mul((float) Math.cos(angulo))
                    .fma((float) Math.sin(angulo), scene.a2)
                    .fma((float) ((hb - 0.35) * 1.4), scene.u)
                    .normalize();

            // Segments radiate from a point 0.35 + 0.4·hc of body height above the feet.
            baseP.set(scene.u)
                    .mul((float) (scene.h * (0.35 + 0.4 * hc)))
                    .add(scene.pes);

            var comp = (0.3 + 3.2 * frente * (0.6 + 0.4 * hc)) * scene.s;
            p0.set(dir).mul((float) comp).add(baseP);
            p1.set(dir).mul((float) (comp + (0.45 * (1.0 - scene.shock) + 0.1) * scene.s)).add(baseP);

            var ro = hc > 0.5 ? 0 : 16;
            segment(p0, p1, 0.11f * scene.s,
                    ramp[ro], ramp[ro + 1], ramp[ro + 2], (1f - scene.shock) * 0.95f * scene.fade, EMBER, i);
        }
    }

    /** Riscos que convergem para o centro do corpo durante a carga. */
    void streaks(Scene scene) {
        var ramp = scene.ramp;
        var amount = amount(18.0, scene.amount);
        // Streak target, 55% of body height above the feet.
        var topo = new Vector3f(scene.u).mul(scene.h * 0.55f).add(scene.pes);

        var ponto = new Vector3f();
        var inicio = new Vector3f();
        var fim = new Vector3f();
        var largura = scene.flameWidth;

        for (int i = 0; i < amount; i++) {
            var ha = ChampionsAuraMath.hash(i * 9 + 701);
            var hb = ChampionsAuraMath.hash(i * 9 + 702);
            var hc = ChampionsAuraMath.hash(i * 9 + 703);
            var hd = ChampionsAuraMath.hash(i * 9 + 704);

            var vida = 16.0 + 10.0 * hc;
            var fase = (scene.t + ha * vida) / vida;
            var frac = fase - Math.floor(fase);
            var ciclo = (int) Math.floor(fase);
            var angulo = hb * Math.PI * 2.0 + ciclo * 2.4;
            // Start points sit on a ring of (0.5 + 0.3·hd)·flameWidth, at a height that is
            // rechosen each loop.
            var raio = largura * (0.5 + 0.3 * hd);

            ponto.set(scene.u)
                    .mul((float) (scene.h * (0.05 + 0.9 * ChampionsAuraMath.hash(i * 9 + ciclo * 5 + 705))))
                    .add(scene.pes)
                    .fma((float) (Math.cos(angulo) * raio), scene.a1)
                    .fma((float) (Math.sin(angulo) * raio), scene.a2);

            // Both ends move from ponto toward topo: the front by frac² and the back by (0.88·frac
            // − 0.1)², which stays zero until frac ≈ 0.114. Example: at frac 0.5 the front is 25%
            // of the way and the back 11.56%; at frac 1 they reach 100% and 60.84%.
            var quad = frac * frac;
            var pow = Math.pow(Math.max(0.0, frac - 0.1 - 0.12 * frac), 2.0);
            inicio.set(ponto).lerp(topo, (float) quad);
            fim.set(ponto).lerp(topo, (float) pow);

            var alfa = ss(0.0, 0.25, frac)
                    * (1.0 - ss(0.85, 1.0, frac))
                    * scene.charge * 0.9 * scene.fade;

            // Drawn from the trailing end fim to the leading end inicio.
            segment(fim, inicio, 0.08f * scene.s,
                    ramp[16], ramp[17], ramp[18],
                    (float) alfa, EMBER, i);
        }
    }

    /**
     * Meia largura lateral de um segmento vista de {@code ponto}, gravada em
     * {@code saida}. Devolve {@code false} quando o segmento aponta para o ponto.
     */
    public static boolean side(float x0, float y0, float z0, float x1, float y1, float z1,
                               Vector3f ponto, float comprimento, Vector3f saida) {
        // ex..ez is the segment direction and rx..rz runs from its midpoint to ponto; their cross
        // product is perpendicular to both, giving the sideways axis of a segment that faces
        // ponto.
        var ex = x1 - x0;
        var ey = y1 - y0;
        var ez = z1 - z0;
        var rx = ponto.x - (x0 + x1) * 0.5f;
        var ry = ponto.y - (y0 + y1) * 0.5f;
        var rz = ponto.z - (z0 + z1) * 0.5f;

        saida.set(ey * rz - ez * ry, ez * rx - ex * rz, ex * ry - ey * rx);
        var length = saida.length();

        // This also returns false for a zero-length segment or when ponto lies on the midpoint,
        // since the cross product vanishes then too.
        if (length < 0.0000001f) {
            return false;
        }

        saida.mul(comprimento * 0.5f / length);
        return true;
    }

    /** Eixo de um ponto girado por {@code angulo} no plano de {@code a} e {@code b}, com meia escala. */
    public static Vector3f pointAxis(Vector3f a, Vector3f b, float angulo, float escala, Vector3f saida) {
        // Example: angulo 0 gives a·escala/2; with a and b perpendicular unit vectors, the result
        // always has length escala/2.
        return saida.set(a).mul((float) Math.cos(angulo))
                .fma((float) Math.sin(angulo), b)
                .mul(escala * 0.5f);
    }

}
