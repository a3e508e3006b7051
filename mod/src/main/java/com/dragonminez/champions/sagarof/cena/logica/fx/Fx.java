package com.dragonminez.champions.sagarof.cena.logica.fx;

import com.dragonminez.champions.sagarof.cena.logica.Lente;
import com.dragonminez.champions.sagarof.cena.logica.Saida;

import net.minecraft.world.phys.Vec3;

/** Matematica e primitivas dos efeitos das cenas: curvas no tempo, sorteio por semente e formas. */
public final class Fx {

    private Fx() {}

    /** Prende v em [min, max]. */
    public static double lim(double v, double min, double max) {
        return v < min ? min : (v > max ? max : v);
    }

    public static double lerp(double a, double b, double k) {
        return a + (b - a) * k;
    }

    /** Degrau suave: 0 antes de a, 1 depois de b. */
    public static double passo(double a, double b, double t) {
        if (b == a) return t < a ? 0 : 1;
        double u = lim((t - a) / (b - a), 0, 1);
        return u * u * (3 - 2 * u);
    }

    /** Janela: sobe em rampa ticks a partir de a, desce em rampa ticks ate b. */
    public static double janela(double a, double b, double rampa, double t) {
        return passo(a, a + rampa, t) * (1 - passo(b - rampa, b, t));
    }

    /** Saida suave (ease-out) em [0, 1]. */
    public static double sai(double t) {
        double u = 1 - lim(t, 0, 1);
        return 1 - u * u * u;
    }

    /** Entrada suave (ease-in) em [0, 1]. */
    public static double entra(double t) {
        double u = lim(t, 0, 1);
        return u * u * u;
    }

    /** Mistura de duas cores 0xRRGGBB. */
    public static int cor(int a, int b, double k) {
        double q = lim(k, 0, 1);
        int r = (int) Math.round(lerp((a >> 16) & 0xFF, (b >> 16) & 0xFF, q));
        int g = (int) Math.round(lerp((a >> 8) & 0xFF, (b >> 8) & 0xFF, q));
        int bl = (int) Math.round(lerp(a & 0xFF, b & 0xFF, q));
        return (r << 16) | (g << 8) | bl;
    }

    /** Numero fixo em [0, 1) para uma semente e um canal. */
    public static double sorteio(long semente, int canal) {
        long h = semente * 0x9E3779B97F4A7C15L + canal * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53;
    }

    /** Numero fixo em [a, b) para uma semente e um canal. */
    public static double entre(long semente, int canal, double a, double b) {
        return a + (b - a) * sorteio(semente, canal);
    }

    /** Base girada pelos angulos (radianos) em x, y e z: {eixoX, eixoY, eixoZ}. */
    public static Vec3[] eixos(double ax, double ay, double az) {
        return new Vec3[] {
            gira(new Vec3(1, 0, 0), ax, ay, az),
            gira(new Vec3(0, 1, 0), ax, ay, az),
            gira(new Vec3(0, 0, 1), ax, ay, az)
        };
    }

    private static Vec3 gira(Vec3 v, double ax, double ay, double az) {
        double x = v.f_82479_, y = v.f_82480_, z = v.f_82481_;
        double c = Math.cos(ax), s = Math.sin(ax);
        double y1 = y * c - z * s, z1 = y * s + z * c;
        c = Math.cos(ay); s = Math.sin(ay);
        double x2 = x * c + z1 * s, z2 = -x * s + z1 * c;
        c = Math.cos(az); s = Math.sin(az);
        return new Vec3(x2 * c - y1 * s, x2 * s + y1 * c, z2);
    }

    /** Cubo girado de lado tam centrado em c, no lote do material. */
    public static void cubo(Saida saida, Saida.Material material, Vec3 c, double tam, double ax, double ay, double az, int cor, double forca) {
        Vec3[] e = eixos(ax, ay, az);
        caixa(saida.lote(material), c, e[0].m_82490_(tam / 2), e[1].m_82490_(tam / 2), e[2].m_82490_(tam / 2), cor, forca);
    }

    private static void caixa(Saida.Lote lote, Vec3 c, Vec3 x, Vec3 y, Vec3 z, int cor, double forca) {
        Vec3[][] faces = {{x, y, z}, {x.m_82490_(-1), z, y}, {y, z, x}, {y.m_82490_(-1), x, z}, {z, x, y}, {z.m_82490_(-1), y, x}};
        for (Vec3[] f : faces) {
            Vec3 centro = c.m_82549_(f[0]);
            // Faces de cima mais claras, de baixo mais escuras.
            double sombra = 0.75 + 0.25 * f[0].m_82541_().f_82480_;
            int tom = cor(0x000000, cor, sombra);
            lote.face(centro.m_82546_(f[1]).m_82546_(f[2]), centro.m_82546_(f[1]).m_82549_(f[2]),
                    centro.m_82549_(f[1]).m_82549_(f[2]), centro.m_82549_(f[1]).m_82546_(f[2]), 0, 0, 1, 1, tom, forca);
        }
    }

    /**
     * Pedra irregular: varios blocos girados em volta de c, o numero pelo detalhe, as medidas
     * fixas pela semente.
     */
    public static void pedra(Saida saida, Vec3 c, double tam, double ax, double ay, double az, int cor, int detalhe, long semente) {
        if (tam <= 0) return;
        Saida.Lote lote = saida.lote(Saida.Material.CORPO);
        Vec3[] e = eixos(ax, ay, az);
        int blocos = Math.max(1, detalhe / 2);
        for (int i = 0; i < blocos; i++) {
            double k = i == 0 ? 1.0 : entre(semente, i * 7, 0.35, 0.7);
            Vec3 desl = i == 0 ? Vec3.f_82478_
                    : e[0].m_82490_(entre(semente, i * 7 + 1, -0.3, 0.3) * tam)
                    .m_82549_(e[1].m_82490_(entre(semente, i * 7 + 2, -0.2, 0.3) * tam))
                    .m_82549_(e[2].m_82490_(entre(semente, i * 7 + 3, -0.3, 0.3) * tam));
            double sx = tam * k * entre(semente, i * 7 + 4, 0.35, 0.55);
            double sy = tam * k * entre(semente, i * 7 + 5, 0.25, 0.45);
            double sz = tam * k * entre(semente, i * 7 + 6, 0.35, 0.55);
            int tom = cor(cor, 0x000000, 0.15 * sorteio(semente, i));
            caixa(lote, c.m_82549_(desl), e[0].m_82490_(sx), e[1].m_82490_(sy), e[2].m_82490_(sz), tom, 1.0);
        }
    }

    /**
     * Esfera de raio r com lados fatias: cor no meio, sombra na borda de baixo e brilho na parte
     * de cima voltada a camera.
     */
    public static void esfera(Saida saida, Vec3 c, double r, int lados, int cor, int sombra, int brilho, double forca, Lente lente) {
        if (r <= 0 || forca <= 0) return;
        Saida.Lote lote = saida.lote(Saida.Material.CORPO);
        int n = Math.max(4, lados);
        int aneis = Math.max(2, n / 2);
        for (int j = 0; j < aneis; j++) {
            double p0 = Math.PI * j / aneis - Math.PI / 2, p1 = Math.PI * (j + 1) / aneis - Math.PI / 2;
            for (int i = 0; i < n; i++) {
                double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
                Vec3[] q = {ponto(a0, p0), ponto(a0, p1), ponto(a1, p1), ponto(a1, p0)};
                Vec3[] pos = new Vec3[4];
                int[] cores = new int[4];
                double[] forcas = new double[4];
                for (int k = 0; k < 4; k++) {
                    pos[k] = c.m_82549_(q[k].m_82490_(r));
                    double luz = q[k].f_82480_ * 0.5 + 0.5;
                    int tom = luz < 0.5 ? cor(sombra, cor, luz * 2) : cor(cor, brilho, (luz - 0.5) * 1.2);
                    cores[k] = tom;
                    forcas[k] = forca;
                }
                lote.face(pos, cores, forcas);
            }
        }
    }

    private static Vec3 ponto(double ang, double lat) {
        return new Vec3(Math.cos(lat) * Math.cos(ang), Math.sin(lat), Math.cos(lat) * Math.sin(ang));
    }

    /** Anel chato no plano horizontal, de r0 a r1: cor/forca por dentro, cor2/forca2 por fora. */
    public static void anel(Saida saida, Vec3 c, double r0, double r1, int lados, int cor, double forca, int cor2, double forca2) {
        if (r1 <= 0 || (forca <= 0 && forca2 <= 0)) return;
        Saida.Lote lote = saida.lote(Saida.Material.FITA);
        int n = Math.max(3, lados);
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
            Vec3 d0 = new Vec3(Math.cos(a0), 0, Math.sin(a0)), d1 = new Vec3(Math.cos(a1), 0, Math.sin(a1));
            lote.face(c.m_82549_(d0.m_82490_(r0)), c.m_82549_(d1.m_82490_(r0)), c.m_82549_(d1.m_82490_(r1)), c.m_82549_(d0.m_82490_(r1)),
                    0, 0, 1, 1, cor, forca, cor2, forca2);
        }
    }

    /** Anel de luz horizontal de raio r: lados riscos de meia-largura w voltados a camera. */
    public static void anelDeLuz(Saida saida, Vec3 c, double r, double w, int lados, int cor, double forca, Lente lente) {
        if (r <= 0 || forca <= 0) return;
        Saida.Lote lote = saida.lote(Saida.Material.LUZ);
        int n = Math.max(3, lados);
        double meio = Math.PI / n;
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n + meio;
            Vec3 centro = c.m_82520_(Math.cos(a) * r, 0, Math.sin(a) * r);
            Vec3 tangente = new Vec3(-Math.sin(a), 0, Math.cos(a));
            lote.risco(centro, tangente, r * Math.sin(meio), w, lente, cor, forca);
        }
    }
}
