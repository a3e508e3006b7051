/*
 * Builds every Rift effect out of quads sent to a Pincel3D. Small helpers (argb, base, ponto, tri)
 * feed the basic shapes (disco, arco, anel, brilho, halo, fita, faisca). The composite effects
 * below call those shapes each frame and route each part to the luz or chao painter of a Camadas.
 * Motion comes from the tempo argument, while pulso, forca and intensidade mostly scale alpha
 * rather than size. aFrente pulls a centre toward the camera and returns a scale that callers
 * apply to their radii, so the effect keeps its apparent size.
 */
package com.dragonminez.champions.desafios.tematicas.rift.desenho;

import net.minecraft.world.phys.Vec3;

/**
 * Primitivas visuais do Rift, desenhadas em camadas (luz, véu, chão) através de um
 * {@link Pincel3D} que conhece a posição e a direção da câmera.
 */
public final class RiftFx {

    private RiftFx() {}

    /** Luz, véu ou chão, escolhidos pelo desenhista para uma primitiva específica. */
    public interface Pincel3D {
        /**
         * Takes four corners with one ARGB colour per corner; every shape here emits geometry only
         * through this call.
         */
        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int corA, int corB, int corC, int corD);
        /**
         * camera() is used as a world position to orient camera-facing strips, and olhar() as a
         * direction that spots face or, negated, that rings use as their normal.
         */
        Vec3 camera();
        Vec3 olhar();
    }

    /** Camada explícita de renderização usada pelas primitivas do RiftFx. */
    public record Camadas(Pincel3D luz, Pincel3D veu, Pincel3D chao) {}

    // Paleta.
    public static final int CIANO = 0x5FE3F0;
    public static final int DOURADO = 0xFFD54A;
    public static final int AMBAR = 0xFFB547;
    public static final int MAGENTA = 0xFF5FA2;
    public static final int KI = 0x6FA8FF;
    public static final int BRANCO = 0xFFFFFF;

    // --- Cor e geometria -----------------------------------------------

    public static int argb(float alpha, int rgb) {
        // Alpha is clamped to 0..1 before scaling, so 1.3 gives 255 and -0.2 gives 0; 0.5 gives
        // 127.5, which rounds to 128.
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        // Any alpha bits already in rgb are dropped, so passing a full ARGB value keeps only its
        // colour.
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    public static int mix(int a, int b, float t) { return RiftHudDesenho.mix(a, b, t); }

    /** Base ortonormal do plano perpendicular a {@code eixo}. */
    static Vec3[] base(Vec3 eixo) {
        Vec3 n = eixo.m_82556_() < 1.0e-8 ? new Vec3(0, 1, 0) : eixo.m_82541_();
        Vec3 ref = Math.abs(n.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = ref.m_82537_(n).m_82541_();
        Vec3 v = n.m_82537_(u).m_82541_();
        return new Vec3[]{u, v};
    }

    /**
     * Places a point at angle ang in radians on a circle of radius raio spanned by b[0] and b[1];
     * angle 0 lies along b[0] and π/2 along b[1].
     */
    static Vec3 ponto(Vec3 centro, Vec3[] b, double raio, double ang) {
        return centro.m_82549_(b[0].m_82490_(Math.cos(ang) * raio))
                .m_82549_(b[1].m_82490_(Math.sin(ang) * raio));
    }

    public static void tri(Pincel3D p, Vec3 a, Vec3 b, Vec3 c, int ca, int cb, int cc) {
        // Emits a triangle as a quad whose last corner repeats c, so painters only need quad
        // support.
        p.quad(a, b, c, c, ca, cb, cc, cc);
    }

    /** Disco cheio do centro às bordas. */
    public static void disco(Pincel3D p, Vec3 centro, Vec3 normal, double raio,
                             int corCentro, int corBorda, int segmentos) {
        Vec3[] b = base(normal);
        // Each of the segmentos slices is one fan triangle from the centre, with colour going from
        // corCentro to corBorda; zero segments draw nothing.
        for (int i = 0; i < segmentos; i++) {
            tri(p, centro, ponto(centro, b, raio, 2 * Math.PI * i / segmentos),
                    ponto(centro, b, raio, 2 * Math.PI * (i + 1) / segmentos), corCentro, corBorda, corBorda);
        }
    }

    /** Trecho de anel entre os raios interno e externo, com cores separadas para cada borda. */
    public static void arco(Pincel3D p, Vec3 centro, Vec3 normal, double ri, double re,
                            int cInterno, int cExterno, int segmentos, double inicio, double extensao) {
        Vec3[] b = base(normal);
        // The step count follows the clamped share of a full turn, so 64 segments over extensao
        // 0.25 give 16 quads, and any extension still gets at least one.
        int passos = Math.max(1, (int) Math.ceil(segmentos * Math.max(0, Math.min(1, extensao))));
        for (int i = 0; i < passos; i++) {
            // inicio and extensao are in turns, not radians, and the factor 2π converts them;
            // inicio -0.25 starts a quarter turn back.
            double a1 = 2 * Math.PI * (inicio + extensao * i / passos);
            double a2 = 2 * Math.PI * (inicio + extensao * (i + 1) / passos);
            // Inner corners take cInterno and outer ones cExterno, so a fully transparent outer
            // colour makes the ring fade outward.
            p.quad(ponto(centro, b, ri, a1), ponto(centro, b, re, a1),
                    ponto(centro, b, re, a2), ponto(centro, b, ri, a2),
                    cInterno, cExterno, cExterno, cInterno);
        }
    }

    /** Anel fechado de largura constante e cores interna/externa independentes. */
    public static void anel(Pincel3D p, Vec3 centro, Vec3 normal, double ri, double re,
                            int cInterno, int cExterno, int segmentos) {
        arco(p, centro, normal, ri, re, cInterno, cExterno, segmentos, 0.0, 1.0);
    }

    /** Mancha radial que sempre volta a face para a câmera. */
    public static void brilho(Pincel3D p, Vec3 centro, double raio, int cor) {
        // The edge keeps the RGB at zero alpha, so the spot fades to transparent at its rim; 20
        // slices are fixed.
        disco(p, centro, p.olhar(), raio, cor, cor & 0x00FFFFFF, 20);
    }

    /** Três camadas de falloff: halo largo, envoltório e núcleo quente. */
    public static void halo(Pincel3D p, Vec3 centro, double raio, int cor, float forca) {
        // Strengths at or below 0.01 draw nothing. Otherwise three spots stack at 2.2, 1.35 and
        // 0.7 times the radius with alphas 0.10, 0.22 and 0.42 times forca; at forca 1 that gives
        // alpha bytes 26, 56 and 107.
        if (forca <= 0.01f) return;
        brilho(p, centro, raio * 2.20, argb(0.10f * forca, cor));
        brilho(p, centro, raio * 1.35, argb(0.22f * forca, cor));
        brilho(p, centro, raio * 0.70, argb(0.42f * forca, mix(cor, 0xFFFFFF, 0.35f)));
    }

    /** Fita em polylinha, sempre de frente. Larguras e cores variam por vértice. */
    public static void fita(Pincel3D p, Vec3[] pts, float[] largura, int[] cor, boolean glow) {
        // Fewer than two points form no segment, so nothing is drawn; largura and cor are read at
        // every index of pts.
        if (pts.length < 2) return;
        Vec3 cam = p.camera();
        Vec3[] meio = new Vec3[pts.length];
        for (int i = 0; i < pts.length; i++) {
            // At the first and last points, the clamped indices turn the neighbour difference into
            // a one-sided one.
            Vec3 tang = pts[Math.min(pts.length - 1, i + 1)]
                    .m_82546_(pts[Math.max(0, i - 1)])
                    .m_82537_(pts[i].m_82546_(cam));
            // A near-zero offset direction falls back to straight up instead of being normalised.
            meio[i] = tang.m_82556_() < 1.0e-10 ? new Vec3(0, 1, 0) : tang.m_82541_();
        }
        for (int i = 0; i + 1 < pts.length; i++) {
            Vec3 p1 = pts[i], p2 = pts[i + 1];
            // Each side gets half of largura, so largura is the full strip width at that point.
            Vec3 o1 = meio[i].m_82490_(largura[i] * 0.5);
            Vec3 o2 = meio[i + 1].m_82490_(largura[i + 1] * 0.5);
            int c1 = cor[i], c2 = cor[i + 1];
            // With glow, each segment becomes two quads whose outer edges carry the same RGB at
            // zero alpha, so the strip is brightest on its centre line and fades to both sides;
            // without glow, one quad carries the colour to both edges.
            if (glow) {
                int f1 = c1 & 0x00FFFFFF, f2 = c2 & 0x00FFFFFF;
                p.quad(p1.m_82549_(o1), p1, p2, p2.m_82549_(o2), f1, c1, c2, f2);
                p.quad(p1, p1.m_82546_(o1), p2.m_82546_(o2), p2, c1, f1, f2, c2);
            } else {
                p.quad(p1.m_82549_(o1), p1.m_82546_(o1), p2.m_82546_(o2), p2.m_82549_(o2), c1, c1, c2, c2);
            }
        }
    }

    /** Raio em formato de losango, afinando continuamente nas duas pontas. */
    public static void faisca(Pincel3D p, Vec3 centro, Vec3 dir, double compr, double largura, int cor) {
        Vec3 cam = p.camera();
        // A near-zero direction falls back to vertical. The tip reaches compr ahead of centro but
        // the tail only 0.4·compr behind, so the diamond is lopsided.
        Vec3 eixo = dir.m_82556_() < 1.0e-8 ? new Vec3(0, 1, 0) : dir.m_82541_();
        Vec3 lado = eixo.m_82537_(centro.m_82546_(cam));
        Vec3 o = lado.m_82556_() < 1.0e-10 ? new Vec3(1, 0, 0) : lado.m_82541_().m_82490_(largura);
        Vec3 a = centro.m_82549_(eixo.m_82490_(compr));
        Vec3 d = centro.m_82546_(eixo.m_82490_(compr * 0.4));
        // cor >>> 25 is the alpha byte halved and then shifted back into place, so alpha 0xFF
        // gives 0x7F on the side corners, while the tail corner is fully transparent.
        int borda = (cor & 0x00FFFFFF) | ((cor >>> 25) << 24);
        p.quad(a, centro.m_82549_(o), d, centro.m_82546_(o), cor, borda, cor & 0x00FFFFFF, borda);
    }

    // --- Primitivas compostas ------------------------------------------

    private static final Vec3 CIMA = new Vec3(0, 1, 0);

    public static void pedestal(Camadas c, Vec3 base, float tempo, float progresso, boolean monopolio, float pulso) {
        // The ground rings sit 0.04 above base, and the progress layers rise a further 0.01 and
        // 0.02, so each layer has its own height.
        Vec3 p = base.m_82520_(0, 0.04, 0);
        anel(c.chao(), p, CIMA, 1.25, 1.42, argb(0.55f * pulso, CIANO), argb(0.10f * pulso, CIANO), 64);
        // Six dashes, each 1/9 of a turn, are spaced a sixth of a turn apart and advance 0.004
        // turns per tempo unit, so a full turn takes 250 units.
        for (int i = 0; i < 6; i++) {
            arco(c.chao(), p, CIMA, 1.50, 1.62, argb(0.75f * pulso, CIANO), argb(0f, CIANO), 48,
                    tempo * 0.004 + i / 6.0, 1.0 / 9.0);
        }
        // The dim full ring is the track, and the bright arc starts at -0.25 turns and covers
        // progresso of it.
        if (progresso > 0.001f) {
            anel(c.chao(), p.m_82520_(0, 0.01, 0), CIMA, 0.95, 1.20, argb(0.18f * pulso, CIANO), argb(0.05f * pulso, CIANO), 64);
            arco(c.chao(), p.m_82520_(0, 0.02, 0), CIMA, 0.95, 1.20,
                    argb(0.95f * pulso, mix(CIANO, 0xFFFFFF, 0.55f)), argb(0.55f * pulso, CIANO), 64, -0.25, progresso);
        }
        if (monopolio) {
            // pe swings between 0.5 and 1.0 and only scales the alpha of the vertical beam, whose
            // width narrows from 0.9 to 0.12 and whose alpha ends at zero at 2.6 above base.
            float pe = 0.75f + 0.25f * (float) Math.sin(tempo * 0.12);
            fita(c.luz(), new Vec3[]{base, base.m_82520_(0, 1.1, 0), base.m_82520_(0, 2.6, 0)},
                    new float[]{0.9f, 0.55f, 0.12f},
                    new int[]{argb(0.30f * pulso * pe, CIANO), argb(0.16f * pulso * pe, CIANO), argb(0f, CIANO)}, true);
        }
    }

    public static void relogio(Camadas c, Vec3 centro, float frac, float tempo, float pulso) {
        // The ring normal is the reversed view direction, and aFrente brings the centre up to 1.2
        // closer; every radius is multiplied by the returned scale.
        Vec3 cam = c.luz().olhar().m_82490_(-1.0);
        double[] chamado = aFrente(c.luz(), centro, 1.20);
        Vec3 ponto = new Vec3(chamado[0], chamado[1], chamado[2]);
        double escala = chamado[3];
        // restante is the unspent fraction: frac 0.3 leaves 0.7, drawn from 0.25-0.7 = -0.45 turns
        // across 0.7 turns, so the arc always ends at a quarter turn and shrinks from its start.
        double restante = Math.max(0f, Math.min(1f, 1f - frac));
        anel(c.luz(), ponto, cam, 0.78 * escala, 0.86 * escala,
                argb(0.20f * pulso, BRANCO), argb(0.05f * pulso, BRANCO), 48);
        if (restante > 0.001) {
            arco(c.luz(), ponto, cam, 0.78 * escala, 0.90 * escala,
                    argb(0.90f * pulso, BRANCO), argb(0.40f * pulso, CIANO), 48, 0.25 - restante, restante);
        }
    }

    /**
     * Aproxima o ponto da câmera em até {@code recuo} (no máximo 60% da distância);
     * devolve x, y, z e a escala aplicada.
     */
    static double[] aFrente(Pincel3D p, Vec3 centro, double recuo) {
        Vec3 cam = p.camera();
        Vec3 vetor = centro.m_82546_(cam);
        double distancia = vetor.m_82553_();
        // A centre almost on the camera comes back unmoved with scale 1.
        if (distancia < 1.0e-3) return new double[]{centro.f_82479_, centro.f_82480_, centro.f_82481_, 1.0};
        // At distance 5 with recuo 1.2, trazido is min(1.2, 3.0) = 1.2 and the scale is 3.8/5 =
        // 0.76; at distance 1 the pull is capped at 0.6, giving 0.4.
        double trazido = Math.min(recuo, distancia * 0.60);
        double escala = Math.max(0.35, (distancia - trazido) / distancia);
        // The point moves toward the camera to scale times its distance, so radii multiplied by
        // the same scale keep their apparent size.
        Vec3 ponto = cam.m_82549_(vetor.m_82490_(escala));
        return new double[]{ponto.f_82479_, ponto.f_82480_, ponto.f_82481_, escala};
    }

    public static void portador(Camadas c, Vec3 base, double altura, float tempo, float forca) {
        // pulso swings from 0.6 to 1.0; it brightens the inner ring's inner edge and the body
        // glow, which sits at 55% of altura.
        float pulso = 0.8f + 0.2f * (float) Math.sin(tempo * 0.25);
        anel(c.chao(), base.m_82520_(0, 0.05, 0), CIMA, 0.62, 0.78,
                argb(0.85f * forca * pulso, DOURADO), argb(0.25f * forca, DOURADO), 48);
        anel(c.chao(), base.m_82520_(0, 0.05, 0), CIMA, 0.78, 1.25,
                argb(0.22f * forca, DOURADO), argb(0f, DOURADO), 48);
        brilho(c.luz(), base.m_82520_(0, altura * 0.55, 0), altura * 0.62, argb(0.10f * forca * pulso, DOURADO));
    }

    public static void fio(Camadas c, Vec3 origem, Vec3 destino, float tempo, float intensidade) {
        // Fita curvada entre origem e destino, com ondulação lateral e faíscas correndo ao longo dela.
        int segmentos = 14;
        Vec3[] pontos = new Vec3[segmentos + 1];
        float[] larguras = new float[segmentos + 1];
        int[] cores = new int[segmentos + 1];
        Vec3 reta = destino.m_82546_(origem);
        // If this sideways direction degenerates to near zero, it falls back to (1,0,0).
        Vec3 lat = reta.m_82537_(CIMA);
        Vec3 lado = lat.m_82556_() < 1.0e-8 ? new Vec3(1, 0, 0) : lat.m_82541_();
        for (int i = 0; i <= segmentos; i++) {
            double t = i / (double) segmentos;
            // sin(t·π) is 0 at both ends and 1 in the middle, so the sway (up to 0.18), the
            // downward sag of 0.35, the width (0.08 to 0.17) and the alpha (0.40 to 0.85) all peak
            // at the midpoint while the endpoints stay put.
            double desvio = Math.sin(t * Math.PI) * 0.18 * Math.sin(tempo * 0.21 + t * 5.0);
            pontos[i] = origem.m_82549_(reta.m_82490_(t)).m_82549_(lado.m_82490_(desvio))
                    .m_82520_(0, -Math.sin(t * Math.PI) * 0.35, 0);
            larguras[i] = (float) (0.08 + 0.09 * Math.sin(t * Math.PI));
            cores[i] = argb((0.40f + 0.45f * (float) Math.sin(t * Math.PI)) * intensidade, AMBAR);
        }
        fita(c.luz(), pontos, larguras, cores, true);
        for (int i = 0; i < 3; i++) {
            // Three sparks a third apart move along the strip. seg picks the segment and the
            // remainder interpolates inside it: t 0.5 over 14 segments gives seg 7 and fraction 0,
            // and the min keeps seg+1 inside the array.
            double t = (tempo * 0.035 + i / 3.0) % 1.0;
            int seg = (int) Math.min(segmentos - 1, Math.floor(t * segmentos));
            Vec3 ponto = pontos[seg].m_82549_(pontos[seg + 1].m_82546_(pontos[seg]).m_82490_(t * segmentos - seg));
            faisca(c.luz(), ponto, reta, 0.22, 0.05, argb(0.85f * intensidade, mix(AMBAR, 0xFFFFFF, 0.40f)));
        }
    }

    public static void olho(Camadas c, Vec3 centro, int quantidade, float tempo,
                            float alvoEscala, float foguete, float clarao, float forca) {
        if (quantidade <= 0) return;
        // An alvoEscala below 0.5 counts as 0.5; base is 0.9 times that, and the pull toward the
        // camera is 2.6 times base.
        double base = 0.9 * Math.max(0.5, alvoEscala);
        final double recuo = base * 2.60;
        double[] chamado = aFrente(c.luz(), centro, recuo);
        Vec3 ponto = new Vec3(chamado[0], chamado[1], chamado[2]);
        double raio = base * chamado[3];
        Vec3 normal = c.luz().olhar().m_82490_(-1.0);
        // A count of 1 draws a contracting double ring, a count of 3 only a faint halo, and any
        // other positive count the full eye with spikes, progress arc and flash.
        if (quantidade == 1) {
            // Anel que se contrai em direção ao olho conforme o progresso cresce.
            float p = Math.max(0f, Math.min(1f, foguete));
            float pulso = 0.65f + 0.35f * (float) Math.sin(tempo * 0.55);
            halo(c.luz(), ponto, raio * (0.60 + 0.40 * p), MAGENTA, (0.35f + 0.65f * p) * pulso * forca);
            // The ring radius shrinks from 2.4·raio at p 0 to 1.55·raio at p 1; the two rings
            // share their bright edge at raioAnel and fade to opposite sides.
            final double raioAnel = raio * (2.40 - 0.85 * p);
            final double grossura = raio * 0.06;
            final int forte = argb(0.70f * (0.30f + 0.70f * p) * forca, MAGENTA);
            final int apagado = argb(0f, MAGENTA);
            anel(c.luz(), ponto, normal, raioAnel - grossura, raioAnel, apagado, forte, 56);
            anel(c.luz(), ponto, normal, raioAnel, raioAnel + grossura, forte, apagado, 56);
            return;
        }
        if (quantidade == 3) {
            halo(c.luz(), ponto, raio * 0.80, MAGENTA, 0.25f * forca);
            return;
        }
        float p = 0.82f + 0.18f * (float) Math.sin(tempo * 0.9);
        halo(c.luz(), ponto, raio, MAGENTA, p * forca);
        anel(c.luz(), ponto, normal, raio * 1.55, raio * 1.65,
                argb(0.75f * forca, MAGENTA), argb(0.35f * forca, MAGENTA), 56);
        Vec3[] b = base(normal);
        // Four spikes advance 0.004 turns per tempo unit, each a triangle from 1.74 to 2.10 times
        // raio with a ±0.07 radian base and a bright inner tip.
        for (int i = 0; i < 4; i++) {
            double ang = 2 * Math.PI * (tempo * 0.004 + i / 4.0);
            tri(c.luz(), ponto(ponto, b, raio * 1.74, ang),
                    ponto(ponto, b, raio * 2.10, ang - 0.07),
                    ponto(ponto, b, raio * 2.10, ang + 0.07),
                    argb(0.95f * forca, mix(MAGENTA, 0xFFFFFF, 0.35f)),
                    argb(0.10f * forca, MAGENTA), argb(0.10f * forca, MAGENTA));
        }
        double f = Math.max(0f, Math.min(1f, foguete));
        // As in relogio, the arc covers f turns and ends at 0.25.
        if (f > 0.001) {
            arco(c.luz(), ponto, normal, raio * 1.28, raio * 1.36,
                    argb(0.60f * forca, BRANCO), argb(0.20f * forca, BRANCO), 56, 0.25 - f, f);
        }
        // A clarao of 1 gives a 1.1·raio flash; as it falls toward 0, the spot grows toward
        // 1.9·raio while fading.
        if (clarao > 0f) brilho(c.luz(), ponto, raio * (1.10 + 0.80 * (1f - clarao)), argb(0.60f * clarao * forca, BRANCO));
    }

    public static void rastro(Camadas c, Vec3[] pontos, int cor, float intensidade) {
        if (pontos.length < 2) return;
        float[] larguras = new float[pontos.length];
        int[] cores = new int[pontos.length];
        for (int i = 0; i < pontos.length; i++) {
            float t = i / (float) (pontos.length - 1);
            // Opacity rises as (t/0.75)^1.5, giving about 0.35 at t 0.375, then drops linearly to
            // 0.55 at the last point, while the width grows from 0.12 to 0.62.
            float opacidade = t < 0.75f ? (float) Math.pow(t / 0.75f, 1.5) : 1f - (t - 0.75f) / 0.25f * 0.45f;
            larguras[i] = 0.12f + 0.50f * t;
            cores[i] = argb(0.62f * opacidade * intensidade, mix(cor, 0xFFFFFF, 0.30f * opacidade));
        }
        fita(c.luz(), pontos, larguras, cores, true);
    }

    public static void borda(Camadas c, Vec3 centro, double raio, float tempo, float forca, int cor) {
        // pulso swings from 0.5 to 1.0 and scales the alpha of a rim ring and a wider soft glow
        // around raio.
        if (forca <= 0.01f) return;
        float pulso = 0.75f + 0.25f * (float) Math.sin(tempo * 0.18);
        Vec3 normal = c.luz().olhar().m_82490_(-1.0);
        anel(c.luz(), centro, normal, raio * 0.98, raio * 1.08,
                argb(0.55f * forca * pulso, cor), argb(0f, cor), 48);
        brilho(c.luz(), centro, raio * 1.35, argb(0.12f * forca * pulso, cor));
    }

    public static void impacto(Camadas c, Vec3 centro, float progresso, int cor, float forca) {
        // Progress outside 0..1 draws nothing, and vida fades linearly to zero at the end.
        if (progresso < 0f || progresso > 1f) return;
        float vida = (1f - progresso) * forca;
        double[] chamado = aFrente(c.luz(), centro, 1.40);
        Vec3 ponto = new Vec3(chamado[0], chamado[1], chamado[2]);
        Vec3 normal = c.luz().olhar().m_82490_(-1.0);
        // 1-(1-p)² rises fast and then slows, taking the ring from 0.40 to 2.60 before the camera
        // scale; p 0.5 gives 0.40 + 2.20·0.75 = 2.05.
        double raio = (0.40 + 2.20 * (1f - (1f - progresso) * (1f - progresso))) * chamado[3];
        // The inner edge is transparent and the outer edge bright, so the wave has a sharp leading
        // rim.
        anel(c.luz(), ponto, normal, raio * 0.82, raio,
                argb(0f, cor), argb(0.80f * vida, mix(cor, 0xFFFFFF, 0.30f)), 48);
        brilho(c.luz(), ponto, (0.90 + 0.60 * progresso) * chamado[3], argb(0.55f * vida, mix(cor, 0xFFFFFF, 0.5f)));
    }
}
