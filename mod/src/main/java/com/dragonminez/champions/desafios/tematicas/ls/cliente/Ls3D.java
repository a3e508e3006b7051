package com.dragonminez.champions.desafios.tematicas.ls.cliente;

import net.minecraft.world.phys.Vec3;

/**
 * As formas do LS montadas direto no pincel 3D, com cor por vertice.
 */
public final class Ls3D {

    private Ls3D() { }

    /** O eixo do mundo, que todo calculo de base assume como cima. */
    public static final Vec3 CIMA = new Vec3(0, 1, 0);

    // ---- cor ----------------------------------------------------------------

    /** Junta um alfa, limitado entre 0 e 1, com o RGB dado. */
    public static int argb(float a, int rgb) {
        // Only the low 24 bits of rgb are kept, so any alpha already in it is replaced. An a of
        // 0.5 gives 128.
        int A = Math.round(Math.max(0f, Math.min(1f, a)) * 255f);
        return (A << 24) | (rgb & 0xFFFFFF);
    }

    /** Mistura so os canais RGB; o alfa sai zerado. */
    public static int mix(int rgb1, int rgb2, float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Channels blend linearly and round, so 0xFF0000 with 0x0000FF at 0.5 gives 0x800080.
        // Callers that need alpha wrap the result with argb.
        int r = Math.round(((rgb1 >> 16) & 0xFF) * (1 - t) + ((rgb2 >> 16) & 0xFF) * t);
        int g = Math.round(((rgb1 >> 8) & 0xFF) * (1 - t) + ((rgb2 >> 8) & 0xFF) * t);
        int b = Math.round((rgb1 & 0xFF) * (1 - t) + (rgb2 & 0xFF) * t);
        return (r << 16) | (g << 8) | b;
    }

    /** Curva suave no inicio e no fim. */
    public static float suave(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // 0.25 maps to 0.15625, and the slope is zero at both ends.
        return t * t * (3f - 2f * t);
    }

    /** Desaceleracao cubica. */
    public static float sai(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // 0.5 maps to 0.875.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    // ---- o reforco ----------------------------------------------------------

    /**
     * Base ortonormal perpendicular ao eixo dado. Eixo degenerado vira CIMA, e eixo quase
     * vertical usa X como referencia.
     */
    static Vec3[] base(Vec3 eixo) {
        // A near-zero axis falls back to CIMA, so the base is never built from a zero vector.
        Vec3 n = eixo.m_82556_() < 1e-8 ? CIMA : eixo.m_82541_();
        // A reference close to the axis would make the perpendicular vanish, so a nearly vertical
        // axis uses X instead of CIMA.
        Vec3 ref = Math.abs(n.f_82480_) < 0.9 ? CIMA : new Vec3(1, 0, 0);
        Vec3 u = ref.m_82537_(n).m_82541_();
        Vec3 v = n.m_82537_(u).m_82541_();

        return new Vec3[] { u, v };
    }

    static Vec3 ponto(Vec3 c, Vec3[] b, double r, double ang) {
        // ang 0 lies along b[0] and ang PI/2 along b[1].
        return c.m_82549_(b[0].m_82490_(Math.cos(ang) * r)).m_82549_(b[1].m_82490_(Math.sin(ang) * r));
    }

    /** Triangulo com cor por vertice, como quad de ultimo vertice repetido. */
    public static void tri(LsPincel pp, int tex,
                           Vec3 a, Vec3 b, Vec3 c, int ca, int cb, int cc) {
        // The fourth vertex repeats the third, so the quad collapses into a triangle.
        pp.quad(tex, a, b, c, c, ca, cb, cc, cc);
    }

    /** Disco em leque, com a primeira cor no centro e a segunda na borda. */
    public static void disco(LsPincel pincel, int tex, Vec3 c, Vec3 n,
                             double r, int corFora, int corMeio, int fatias) {
        Vec3[] b = base(n);
        for (int i = 0; i < fatias; i++) {
            Vec3 p0 = ponto(c, b, r, 2 * Math.PI * i / fatias);
            Vec3 p1 = ponto(c, b, r, 2 * Math.PI * (i + 1) / fatias);
            // The center vertex gets corFora and both rim vertices get corMeio.
            tri(pincel, tex, c, p0, p1, corFora, corMeio, corMeio);
        }
    }

    /**
     * Anel entre dois raios, recortado no trecho de (0 a 1) a ate (0 a 1) da volta,
     * comecando por baixo. O numero de fatias cai na proporcao do trecho.
     */
    public static void anel(LsPincel pincel, int tex, Vec3 c, Vec3 n,
                            double rDentro, double rFora, int corDentro, int corFora, int fatias,
                            double de, double ate) {
        Vec3[] b = base(n);

        // Steps follow the covered fraction, so 32 slices over 0 to 0.25 give 8. An empty or
        // reversed span still yields one step.
        int passos = Math.max(1, (int) Math.ceil(
                fatias * Math.max(0, Math.min(1, ate - de))));

        for (int i = 0; i < passos; i++) {
            // With the -PI/2 offset, fraction 0 lies along -b[1].
            double a0 = -Math.PI / 2 + 2 * Math.PI * (de + (ate - de) * i / passos);
            double a1 = -Math.PI / 2 + 2 * Math.PI * (de + (ate - de) * (i + 1) / passos);

            pincel.quad(tex,
                    ponto(c, b, rDentro, a0), ponto(c, b, rFora, a0),
                    ponto(c, b, rFora, a1), ponto(c, b, rDentro, a1),
                    corDentro, corFora, corFora, corDentro);
        }
    }

    /** O anel fechado. */
    public static void anel(LsPincel pincel, int tex, Vec3 c, Vec3 n,
                            double rDentro, double rFora, int corDentro, int corFora, int fatias) {
        anel(pincel, tex, c, n, rDentro, rFora, corDentro, corFora, fatias, 0, 1);
    }

    /** Anel com as duas arestas sumindo em transparente e a cor cheia no meio. */
    public static void anelMacio(LsPincel pincel, int tex, Vec3 c, Vec3 n,
                                 double raio, double espessura, int cor, int fatias) {
        // cor & 0xFFFFFF is the same color at zero alpha, so the fade keeps the hue. The inner
        // radius stops at 0. raio 1 with espessura 0.4 gives bands from 0.8 to 1.0 and from 1.0 to
        // 1.2.
        anel(pincel, tex, c, n, Math.max(0, raio - espessura / 2), raio, cor & 0xFFFFFF, cor, fatias);
        anel(pincel, tex, c, n, raio, raio + espessura / 2, cor, cor & 0xFFFFFF, fatias);
    }

    /** Clarao virado pra camera, cor no centro e transparente na borda. */
    public static void brilho(LsPincel pincel, Vec3 c, double raio, int cor) {
        // The center gets cor and the rim goes fully transparent, over 18 slices.
        disco(pincel, 0, c, pincel.frente(), raio, cor, cor & 0xFFFFFF, 18);
    }

    /**
     * Fita pelos pontos, virada pro olho, com largura e cor por ponto. Macia, as bordas
     * somem em transparente.
     */
    public static void fita(LsPincel pincel, int tex, Vec3[] pts, float[] larguras, int[] cores, boolean macia) {
        // larguras and cores must be at least as long as pts.
        if (pts.length < 2) return;
        Vec3 olho = pincel.olho();
        Vec3[] lados = new Vec3[pts.length];
        for (int i = 0; i < pts.length; i++) {
            // The tangent spans both neighbors, or the single neighbor at the ends. It is crossed
            // with the direction to the eye so the ribbon faces the viewer.
            Vec3 lado = pts[Math.min(pts.length - 1, i + 1)].m_82546_(pts[Math.max(0, i - 1)])
                    .m_82537_(pts[i].m_82546_(olho));
            // When the tangent points at the eye the side vector vanishes, and CIMA is used
            // instead.
            lados[i] = lado.m_82556_() < 1e-10 ? CIMA : lado.m_82541_();
        }
        for (int i = 0; i + 1 < pts.length; i++) {
            Vec3 a = pts[i];
            Vec3 b = pts[i + 1];
            Vec3 la = lados[i].m_82490_(larguras[i] * 0.5);
            Vec3 lb = lados[i + 1].m_82490_(larguras[i + 1] * 0.5);
            int ca = cores[i];
            int cb = cores[i + 1];
            if (macia) {
                // Soft mode splits each segment into two halves, solid along the center line and
                // transparent on the outer edges.
                pincel.quad(tex, a.m_82549_(la), a, b, b.m_82549_(lb), ca & 0xFFFFFF, ca, cb, cb & 0xFFFFFF);
                pincel.quad(tex, a, a.m_82546_(la), b.m_82546_(lb), b, ca, ca & 0xFFFFFF, cb & 0xFFFFFF, cb);
            } else {
                pincel.quad(tex, a.m_82549_(la), a.m_82546_(la), b.m_82546_(lb), b.m_82549_(lb), ca, ca, cb, cb);
            }
        }
    }

    /** Faixa deitada no plano horizontal pelos pontos, com as bordas macias. */
    public static void faixaChao(LsPincel pincel, int tex, Vec3[] pts, float[] larguras, int[] cores) {
        if (pts.length < 2) return;
        Vec3[] lados = new Vec3[pts.length];
        for (int i = 0; i < pts.length; i++) {
            Vec3 dir = pts[Math.min(pts.length - 1, i + 1)].m_82546_(pts[Math.max(0, i - 1)]);
            // The side is taken in the horizontal plane, ignoring height. A purely vertical step
            // falls back to X.
            Vec3 lado = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
            lados[i] = lado.m_82556_() < 1e-10 ? new Vec3(1, 0, 0) : lado.m_82541_();
        }
        for (int i = 0; i + 1 < pts.length; i++) {
            Vec3 a = pts[i];
            Vec3 b = pts[i + 1];
            Vec3 la = lados[i].m_82490_(larguras[i] * 0.5);
            Vec3 lb = lados[i + 1].m_82490_(larguras[i + 1] * 0.5);
            int ca = cores[i];
            int cb = cores[i + 1];
            pincel.quad(tex, a.m_82549_(la), a, b, b.m_82549_(lb), ca & 0xFFFFFF, ca, cb, cb & 0xFFFFFF);
            pincel.quad(tex, a, a.m_82546_(la), b.m_82546_(lb), b, ca, ca & 0xFFFFFF, cb & 0xFFFFFF, cb);
        }
    }

    /** Linha macia de a ate b; afinada, a ponta final fica fina e transparente. */
    public static void linha(LsPincel pincel, Vec3 a, Vec3 b, float largura, int cor, boolean afina) {
        // The midpoint keeps the first half at full width and color, so narrowing and fading
        // happen only over the second half.
        fita(pincel, 0, new Vec3[] { a, a.m_165921_(b, 0.5), b },
                new float[] { largura, largura, afina ? largura * 0.5F : largura },
                new int[] { cor, cor, afina ? cor & 0xFFFFFF : cor }, true);
    }

    /** Curva de Bezier quadratica, mais larga no meio, com a cor indo de corIni a corFim. */
    public static void curva(LsPincel pincel, Vec3 a, Vec3 ctrl, Vec3 b, int passos, float largura,
                             int corIni, int corFim) {
        // passos must be at least 1. With 0 there is a single point, and fita draws nothing.
        Vec3[] pts = new Vec3[passos + 1];
        float[] larguras = new float[passos + 1];
        int[] cores = new int[passos + 1];
        for (int i = 0; i <= passos; i++) {
            double t = (double) i / passos;
            double u = 1 - t;
            pts[i] = a.m_82490_(u * u).m_82549_(ctrl.m_82490_(2 * u * t)).m_82549_(b.m_82490_(t * t));
            // The ends get 55% of largura and the middle gets the full width.
            larguras[i] = largura * (float) (0.55 + 0.45 * Math.sin(Math.PI * t));
            float f = (float) t;
            // Alpha is blended separately because mix returns it zeroed.
            cores[i] = argb(((corIni >>> 24) * (1 - f) + (corFim >>> 24) * f) / 255f, mix(corIni, corFim, f));
        }
        fita(pincel, 0, pts, larguras, cores, true);
    }

    /** Esfera de raio unico. */
    public static void casca(LsPincel pincel, Vec3 c, double raio, int corBorda, int corMeio, int aneis,
                             int fatias) {
        casca(pincel, 0, c, raio, raio, raio, corBorda, corMeio, aneis, fatias);
    }

    /** Elipsoide com cor de borda nas faces de lado pro olho e cor do meio nas de frente. */
    public static void casca(LsPincel pincel, int tex, Vec3 c, double rx, double ry, double rz,
                             int corBorda, int corMeio, int aneis, int fatias) {
        Vec3 olho = pincel.olho();
        for (int i = 0; i < aneis; i++) {
            // Rings run from the south pole at -PI/2 up to the north pole.
            double lat0 = -Math.PI / 2 + Math.PI * i / aneis;
            double lat1 = -Math.PI / 2 + Math.PI * (i + 1) / aneis;
            for (int j = 0; j < fatias; j++) {
                double lon0 = 2 * Math.PI * j / fatias;
                double lon1 = 2 * Math.PI * (j + 1) / fatias;
                Vec3 p00 = esf(lat0, lon0);
                Vec3 p01 = esf(lat0, lon1);
                Vec3 p11 = esf(lat1, lon1);
                Vec3 p10 = esf(lat1, lon0);
                pincel.quad(tex, c.m_82549_(el(p00, rx, ry, rz)), c.m_82549_(el(p01, rx, ry, rz)),
                        c.m_82549_(el(p11, rx, ry, rz)), c.m_82549_(el(p10, rx, ry, rz)),
                        fres(c, p00, rx, ry, rz, olho, corBorda, corMeio),
                        fres(c, p01, rx, ry, rz, olho, corBorda, corMeio),
                        fres(c, p11, rx, ry, rz, olho, corBorda, corMeio),
                        fres(c, p10, rx, ry, rz, olho, corBorda, corMeio));
            }
        }
    }

    /** Ponto da esfera unitaria por latitude e longitude. */
    private static Vec3 esf(double lat, double lon) {
        return new Vec3(Math.cos(lat) * Math.cos(lon), Math.sin(lat), Math.cos(lat) * Math.sin(lon));
    }

    /** Estica o ponto unitario pelos tres raios. */
    private static Vec3 el(Vec3 p, double rx, double ry, double rz) {
        return new Vec3(p.f_82479_ * rx, p.f_82480_ * ry, p.f_82481_ * rz);
    }

    /** Cor por efeito fresnel: quanto mais de lado a normal fica pro olho, mais cor de borda. */
    private static int fres(Vec3 c, Vec3 p, double rx, double ry, double rz, Vec3 olho, int corBorda,
                            int corMeio) {
        // Dividing the unit point by the radii gives the direction of the ellipsoid's normal at
        // the stretched point.
        Vec3 grad = new Vec3(p.f_82479_ / rx, p.f_82480_ / ry, p.f_82481_ / rz);
        Vec3 normal = grad.m_82556_() < 1e-12 ? p : grad.m_82541_();
        Vec3 paraOlho = olho.m_82546_(c.m_82549_(el(p, rx, ry, rz)));
        // Facing the eye gives 0 and corMeio; edge-on gives 1 and corBorda; an |dot| of 0.5 gives
        // about 0.33. The absolute value treats back faces like front ones, and an eye sitting on
        // the vertex counts as facing.
        float f = (float) Math.pow(1 - (paraOlho.m_82556_() < 1e-8 ? 1 : Math.abs(normal.m_82526_(paraOlho.m_82541_()))),
                1.6);
        return argb(((corMeio >>> 24) * (1 - f) + (corBorda >>> 24) * f) / 255f, mix(corMeio, corBorda, f));
    }

    public static void cilindro(LsPincel pincel, Vec3 base, double raio, double altura, int corBaixo, int corCima,
                                int fatias, float tempo, float onda) {
        cilindro(pincel, 0, base, raio, altura, corBaixo, corCima, fatias, tempo, onda);
    }

    /** Parede de cilindro em pe, com a altura de cada fatia ondulando no tempo. */
    public static void cilindro(LsPincel pincel, int tex, Vec3 base, double raio, double altura, int corBaixo,
                                int corCima, int fatias, float tempo, float onda) {
        for (int i = 0; i < fatias; i++) {
            double a0 = 2 * Math.PI * i / fatias;
            double a1 = 2 * Math.PI * (i + 1) / fatias;
            // Adjacent slices compute the same height at their shared edge, so the top stays
            // continuous. An onda of 0.2 keeps heights between 0.8 and 1.2 times altura.
            float h0 = 1f + onda * (float) Math.sin(tempo * 0.21 + i * 0.9);
            float h1 = 1f + onda * (float) Math.sin(tempo * 0.21 + (i + 1) * 0.9);
            Vec3 p0 = base.m_82520_(Math.cos(a0) * raio, 0, Math.sin(a0) * raio);
            Vec3 p1 = base.m_82520_(Math.cos(a1) * raio, 0, Math.sin(a1) * raio);
            pincel.quad(tex, p0, p1, p1.m_82520_(0, altura * h1, 0), p0.m_82520_(0, altura * h0, 0),
                    corBaixo, corBaixo, corCima, corCima);
        }
    }

    /** Funil entre dois raios, com o topo torcido meio radiano e todo ele girado por giro. */
    public static void funil(LsPincel pincel, int tex, Vec3 base, double rBaixo, double rCima, double altura,
                             int corBaixo, int corCima, int fatias, double giro) {
        for (int i = 0; i < fatias; i++) {
            double a0 = giro + 2 * Math.PI * i / fatias;
            double a1 = giro + 2 * Math.PI * (i + 1) / fatias;
            Vec3 p0 = base.m_82520_(Math.cos(a0) * rBaixo, 0, Math.sin(a0) * rBaixo);
            Vec3 p1 = base.m_82520_(Math.cos(a1) * rBaixo, 0, Math.sin(a1) * rBaixo);
            // Top vertices sit 0.5 rad ahead of the bottom ones, which gives the twist.
            Vec3 q0 = base.m_82520_(Math.cos(a0 + 0.5) * rCima, altura, Math.sin(a0 + 0.5) * rCima);
            pincel.quad(tex, p0, p1, base.m_82520_(Math.cos(a1 + 0.5) * rCima, altura, Math.sin(a1 + 0.5) * rCima),
                    q0, corBaixo, corBaixo, corCima, corCima);
        }
    }

    /** Estrela de cinco pontas virada pra camera. */
    public static void estrela(LsPincel pincel, Vec3 c, double raio, int cor) {
        Vec3[] b = base(pincel.frente());
        // Inner vertices keep 55% of the alpha of cor.
        int corDentro = argb((cor >>> 24) / 255f * 0.55F, cor);
        for (int i = 0; i < 5; i++) {
            // The first point sits at PI/2 in the camera base. Inner vertices are 36 degrees to
            // each side, at 42% of the radius.
            double ang = Math.PI / 2 + 2 * Math.PI * i / 5.0;
            pincel.quad(0, c, ponto(c, b, raio * 0.42, ang - Math.PI / 5), ponto(c, b, raio, ang),
                    ponto(c, b, raio * 0.42, ang + Math.PI / 5), cor, corDentro, cor, corDentro);
        }
    }

    /** Lanca afinada nas duas pontas, mais larga a 35% da base. */
    public static void lanca(LsPincel pincel, Vec3 base, Vec3 ponta, float largura, int cor) {
        lanca(pincel, 0, base, ponta, largura, cor);
    }

    /**
     * Nos tiles 0 e 2 a fita sai macia e as pontas somem em transparente; nos outros a
     * ponta final fica com 60% do alfa.
     */
    public static void lanca(LsPincel pincel, int tex, Vec3 base, Vec3 ponta, float largura, int cor) {
        // The ends use width 0.01 rather than 0.
        boolean macia = tex == 0 || tex == 2;
        fita(pincel, tex, new Vec3[] { base, base.m_165921_(ponta, 0.35), ponta },
                new float[] { 0.01F, largura, 0.01F },
                macia ? new int[] { cor & 0xFFFFFF, cor, cor & 0xFFFFFF }
                        : new int[] { cor, cor, argb((cor >>> 24) / 255f * 0.6F, cor) },
                macia);
    }
}
