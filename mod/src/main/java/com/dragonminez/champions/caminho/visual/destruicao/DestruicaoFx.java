package com.dragonminez.champions.caminho.visual.destruicao;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;

/**
 * Efectos visuales del Camino de la Destrucción: el aura con fases (eco), el
 * Hakai menor, el eco "Hakai del Fin", la esfera negra y la promoción.
 * El <b>morado</b> es el color que brilla y el <b>negro</b> va como VEU.
 */
public final class DestruicaoFx {

    /** Morado magenta — el color principal de este Camino. */
    public static final double[] ROXO = {0.62, 0.18, 1.0};
    public static final double[] ROXO_CLARO = {0.86, 0.6, 1.0};
    /** Negro de los velos. */
    public static final double[] PRETO = {0.04, 0.0, 0.07};
    public static final double[] MAGENTA = {0.95, 0.3, 0.95};
    /** Morado oscuro para fondos. */
    public static final double[] ROXO_FUNDO = {0.30, 0.08, 0.45};
    /** Duración del Hakai menor, en segundos. */
    public static final double DUR_HAKAI = 1.6;
    /** Duración del eco del Hakai del Fin, en segundos. */
    public static final double DUR_ECO_HAKAI = 3.6;
    /** Duración de la promoción, en segundos. */
    public static final double DUR_PROMOCAO = 3.2;
    // Tiempo en que el aura queda plena tras el pulso, y duración del desvanecido.
    public static final double AURA_SEGURA = 3.0;
    public static final double AURA_FADE = 0.6;

    private static final double K_PONTO = 0.42;
    static final double[] NUC = {0.40, 0.11, 0.42};
    static final double[] NUC_CLARO = {0.34, 0.20, 0.42};

    private static void pt(PincelFx p, double x, double y, double z, double[] c, double alfa, double tam) {
        // Points are drawn at 42% of the base colour. For example, ROXO becomes (0.260, 0.076,
        // 0.42).
        p.ponto(x, y, z, c[0] * K_PONTO, c[1] * K_PONTO, c[2] * K_PONTO, alfa, tam);
    }

    private static final int N = 48;
    /**
     * Shared scratch buffer for every ring, flame and arc. Each fill overwrites it, so one batch
     * of points must be handed to the brush before the next fill starts. This also means one
     * instance should draw from only one thread.
     */
    private final double[][] pts = new double[N][3];
    private final double[] centro = new double[3];
    private final double[] centroTopo = new double[3];

    /** Disco negro de cara a la cámara: seis anillos cerrados de velo negro. */
    void discoPreto(PincelFx p, double[] c, double r, double al) {
        if (al <= 0.003 || r <= 0.005) return;
        for (int q = 0; q < 6; q++) {
            // Ring radii go from 0.06r to 0.91r. The strips are wide (0.20r to 0.26r), so
            // neighbouring rings overlap and fill the disc.
            double rr = r * (0.06 + q * 0.17);
            // anillo cerrado: se repite el primer punto al final
            int n = anelTela(p, c, rr, Math.max(8, 10 + q * 6));
            // Each ring asks for at most 10 + 5*6 = 40 points, so the closing copy at index n
            // never goes past the 48-slot buffer.
            System.arraycopy(pts[0], 0, pts[n], 0, 3);
            double w = r * (q == 0 ? 0.20 : 0.26);
            double aa = al * (q == 5 ? 0.85 : 0.97);
            p.veu(pts, n + 1, i -> w, i -> aa, PRETO[0], PRETO[1], PRETO[2]);
        }
    }

    /**
     * Fractional part, always in [0, 1), negatives included: fr(-0.3) = 0.7. Phases driven by it
     * wrap without a jump.
     */
    private static double fr(double v) { return v - Math.floor(v); }

    /**
     * Builds the ring in the camera plane from dirX/dirY, so it always faces the viewer. The count
     * is capped at N, and the real count is returned.
     */
    private int anelTela(PincelFx p, double[] c, double r, int n) {
        double[] dx = p.dirX();
        double[] dy = p.dirY();
        n = Math.min(n, N);
        for (int i = 0; i < n; i++) {
            double ang = Math.PI * 2 * i / n;
            double co = Math.cos(ang) * r, si = Math.sin(ang) * r;
            pts[i][0] = c[0] + dx[0] * co + dy[0] * si;
            pts[i][1] = c[1] + dx[1] * co + dy[1] * si;
            pts[i][2] = c[2] + dx[2] * co + dy[2] * si;
        }
        return n;
    }

    /**
     * With tilt 0 the ring lies flat in XZ at height cy. The tilt turns it about the X axis only,
     * and rot moves the starting angle.
     */
    private int anelMundo(double cx, double cy, double cz, double r, double tilt, double rot, int n) {
        n = Math.min(n, N);
        double ct = Math.cos(tilt), st = Math.sin(tilt);
        for (int i = 0; i < n; i++) {
            double ang = rot + Math.PI * 2 * i / n;
            double x = Math.cos(ang) * r, z = Math.sin(ang) * r;
            pts[i][0] = cx + x; pts[i][1] = cy + z * st; pts[i][2] = cz + z * ct;
        }
        return n;
    }

    // ================= AURA (com fases) =================

    /**
     * Aura del Camino: llamas de velo negro, llamas moradas encima y chispas
     * que suben. k = intensidad, forte = fuerza de la fase.
     */
    public void aura(PincelFx p, double[] pe, double alt, double t, double k, double forte) {
        if (k <= 0.003) return;
        int passo = Math.max(1, p.passo());
        // With forte 1.15, 1.6 and 2.2 this gives 7, 8 and 9 flames. passo above 1 skips flames to
        // thin out the effect.
        int chamas = (int) Math.round(5 + 2 * forte);
        double raio = 0.38 + 0.12 * forte;

        // Llamas de velo negro ancladas en los pies, afinándose hacia arriba.
        for (int j = 0; j < chamas; j += passo) {
            double fase = j * 2.399 + t * 0.55;
            double h0 = fr(t * 0.45 + j * 0.37);
            int n = 10;
            for (int i = 0; i < n; i++) {
                double u = i / (double) (n - 1);
                double y = alt * (0.05 + 1.10 * u) + h0 * 0.25;
                double rr = raio * (1.05 - 0.55 * u) + 0.05 * Math.sin(t * 3 + j + u * 5);
                double an = fase + u * 1.4;
                pts[i][0] = pe[0] + Math.cos(an) * rr;
                pts[i][1] = pe[1] + y;
                pts[i][2] = pe[2] + Math.sin(an) * rr;
            }
            double kk = k;
            // The sine alpha is zero at both ends of the strip, so each flame fades in and out
            // along its length.
            p.veu(pts, n, i -> 0.10 + 0.08 * forte,
                    i -> 0.32 * kk * Math.sin(Math.PI * i / (n - 1.0)), PRETO[0], PRETO[1], PRETO[2]);
        }

        int pernas = chamas;
        for (int j = 0; j < pernas; j += passo) {
            // Llamas moradas que suben girando en sentido contrario.
            double fase = j * 2.399 + 1.1 - t * 0.7;
            double sobe = fr(t * (0.8 + 0.10 * j) + j * 0.21);
            int n = 9;
            for (int i = 0; i < n; i++) {
                double u = i / (double) (n - 1);
                double y = alt * (-0.00 + (0.85 + 0.35 * forte) * u) + 0.15 * sobe;
                double rr = raio * (1.0 - 0.6 * u)
                        + 0.04 * FxMat.ruido1(t * 4 + j * 3 + u * 6);
                double an = fase + u * 0.9;
                pts[i][0] = pe[0] + Math.cos(an) * rr;
                pts[i][1] = pe[1] + y;
                pts[i][2] = pe[2] + Math.sin(an) * rr;
            }
            double kk = k, ff = forte;
            p.glow(pts, n, i -> 0.07 + 0.05 * ff * (1 - i / (n - 1.0)),
                    i -> 0.55 * kk * Math.sin(Math.PI * Math.min(1, i / (n - 1.0) * 1.15)),
                    ROXO[0], ROXO[1], ROXO[2], false);
            // Núcleo brillante en las llamas sólo con fuerza alta.
            if (forte > 1.4) {
                p.nucleo(pts, n, i -> 0.018,
                        i -> 0.5 * kk * (1 - i / (n - 1.0)), NUC[0], NUC[1], NUC[2], false, false);
            }
        }

        // Chispas moradas que suben alrededor del cuerpo.
        int m = (int) (10 * forte);
        for (int i = 0; i < m; i += passo) {
            double u = fr(t * (0.35 + 0.2 * FxMat.hash1(i, 3)) + FxMat.hash1(i, 1));
            double an = FxMat.hash1(i, 2) * 6.283 + t * 0.4;
            double rr = raio * (0.6 + 0.8 * FxMat.hash1(i, 4));
            // u wraps from 1 back to 0, and sin(PI*u) is zero at both points, so the respawn is
            // invisible.
            double al = k * 0.8 * Math.sin(Math.PI * u);
            double[] c = FxMat.hash1(i, 5) > 0.65 ? ROXO_CLARO : ROXO;
            pt(p, pe[0] + Math.cos(an) * rr, pe[1] + alt * (0.1 + 1.2 * u),
                    pe[2] + Math.sin(an) * rr, c, al, 0.05 + 0.03 * forte);
        }
    }

    public static double auraForca(double desdePulso, double desdeInicio) {
        // A negative time since the pulse means no aura.
        if (desdePulso < 0) return 0;
        double entra = FxMat.ss(0, 0.35, desdeInicio);
        // Full strength for AURA_SEGURA seconds after the pulse, then down to zero by 3.6 s. The
        // entry ramp lasts 0.35 s from the start.
        double sai = desdePulso <= AURA_SEGURA ? 1 : 1 - FxMat.ss(AURA_SEGURA, AURA_SEGURA + AURA_FADE, desdePulso);
        return entra * sai;
    }

    // ================= HAKAI MENOR =================

    /**
     * Hakai menor: toque de impacto, disco negro en el centro, granos morados
     * que suben y sello en el suelo. 1.6s. t en segundos.
     */
    public void hakaiMenor(PincelFx p, double[] c, double alt, double larg, double t, int semente) {
        // Draws nothing outside 0..DUR_HAKAI.
        if (t < 0 || t > DUR_HAKAI) return;
        int passo = Math.max(1, p.passo());
        centro[0] = c[0]; centro[1] = c[1] + alt * 0.55; centro[2] = c[2];

        // IMPACTO: anillo de cara a la cámara que se cierra hacia el centro.
        double toque = FxMat.ss(0, 0.05, t) * (1 - FxMat.ss(0.18, 0.32, t));
        if (toque > 0.003) {
            // The ring closes from at least 0.6 (or 1.1*larg) down to 0.12 over the first 0.25 s.
            double r = FxMat.lerp(Math.max(0.6, larg * 1.1), 0.12, FxMat.ss(0, 0.25, t));
            int n = anelTela(p, centro, r, 32);
            p.glow(pts, n, i -> 0.22, i -> 0.80 * toque, ROXO[0], ROXO[1], ROXO[2], true);
            p.nucleo(pts, n, i -> 0.035, i -> 0.90 * toque, NUC[0], NUC[1], NUC[2], true, false);
        }

        // El DISCO negro con un halo morado, que crece y se apaga.
        double vazio = FxMat.ss(0.12, 0.30, t) * (1 - FxMat.ss(0.75, 1.15, t));
        if (vazio > 0.003) {
            double s = Math.max(0.5, larg) * (0.60 + 0.90 * FxMat.ss(0.12, 0.50, t));
            discoPreto(p, centro, s * 0.32, 0.90 * vazio);
            p.sprite(centro[0], centro[1], centro[2], s * 1.9, s * 1.9, 0.0,
                    ROXO[0], ROXO[1], ROXO[2], 0.28 * vazio);
        }

        // Granos morados que suben en espiral y se disipan.
        int graos = 70;
        for (int i = 0; i < graos; i += passo) {
            // semente moves every hash channel, so calls with different seeds scatter the grains
            // differently, and the same seed repeats the same layout.
            double hy = FxMat.hash1(i, semente + 1);
            double hx = FxMat.hash1(i, semente + 2) - 0.5;
            double hz = FxMat.hash1(i, semente + 3) - 0.5;
            // Each grain starts between 0.15 s and 0.70 s and lives for 0.65 s to 1.0 s. Outside
            // its own life it is skipped.
            double d0 = 0.15 + 0.45 * hy + 0.1 * FxMat.hash1(i, semente + 4);
            double u = (t - d0) / (0.65 + 0.35 * FxMat.hash1(i, semente + 5));
            if (u <= 0 || u >= 1) continue;
            double sobe = FxMat.eout(u) * (0.9 + 0.8 * FxMat.hash1(i, semente + 6));
            double gira = u * 2.2 + i;
            double x = c[0] + hx * larg * (1 + 0.8 * u) + Math.cos(gira) * 0.12 * u;
            double y = c[1] + hy * alt + sobe;
            double z = c[2] + hz * larg * (1 + 0.8 * u) + Math.sin(gira) * 0.12 * u;
            double al = Math.pow(1 - u, 1.5) * FxMat.ss(0, 0.08, u);
            double tam = 0.11 * (1 - 0.8 * u) + 0.02;
            double sel = FxMat.hash1(i, semente + 7);
            double[] cor = sel > 0.8 ? MAGENTA : (sel > 0.45 ? ROXO_CLARO : ROXO);
            pt(p, x, y, z, cor, al, tam);
            // The dark backdrop sits 0.05 below the grain and is 2.2 times its size.
            if (sel < 0.25) { // chispa sobre oscuridad = el contraste
                p.spriteVeu(x, y - 0.05, z, tam * 2.2, tam * 2.2, PRETO[0], PRETO[1], PRETO[2], 0.45 * al);
            }
        }

        // SELO no chão: gira, cresce e se esvaece.
        double selo = FxMat.ss(0.10, 0.30, t) * (1 - FxMat.ss(0.80, 1.4, t));
        if (selo > 0.003) {
            // Radius is at least 0.7 and grows up to 1.5 times during 0.1 to 1.2 s. Rotation
            // follows t.
            int n = anelMundo(c[0], c[1] + 0.04, c[2], Math.max(0.7, larg) * (1 + 0.5 * FxMat.ss(0.1, 1.2, t)), 0.0, t * 0.6, 36);
            p.veu(pts, n, i -> 0.32, i -> 0.40 * selo, PRETO[0], PRETO[1], PRETO[2]);
            p.glow(pts, n, i -> 0.08, i -> 0.60 * selo, ROXO[0], ROXO[1], ROXO[2], true);
        }
    }

    // ================= LA ESFERA NEGRA =================

    /** Esfera negra con halo morado. k = intensidad. r = radio. */
    public void esfera(PincelFx p, double[] c, double r, double t, double k) {
        if (k <= 0.003 || r <= 0.01) return;
        int passo = Math.max(1, p.passo());
        // The disc radius pulses by ±4% at 7 rad/s.
        double pulso = 1.0 + 0.04 * Math.sin(t * 7.0);

        // Halo morado suave detrás y el disco negro que late.
        p.sprite(c[0], c[1], c[2], r * 4.2, r * 4.2, 0.0, ROXO[0], ROXO[1], ROXO[2], 0.20 * k);
        discoPreto(p, c, r * pulso, k);          // la gema NEGRA del camino

        // Borde brillante de cara a la cámara y dos cinturones inclinados que
        // giran en sentidos opuestos.
        int n = anelTela(p, c, r * pulso, 40);
        p.glow(pts, n, i -> r * 0.32, i -> 0.75 * k, ROXO[0], ROXO[1], ROXO[2], true);
        p.nucleo(pts, n, i -> r * 0.06, i -> 0.95 * k * (0.8 + 0.2 * Math.sin(i * 0.9 + t * 11)), NUC[0], NUC[1], NUC[2], true, true);
        for (int q = 0; q < 2; q++) {
            // The two belts have opposite tilts (0.55 and -0.9 rad) and opposite spin directions.
            int m = anelMundo(c[0], c[1], c[2], r * (1.45 + 0.15 * q),
                    q == 0 ? 0.55 : -0.9, t * (q == 0 ? 1.6 : -1.1), 40);
            // cometa: el brillo desliza por el anillo con huecos (anillo partido)
            p.glow(pts, m, i -> r * 0.06,
                    i -> 0.45 * k * (0.55 + 0.45 * Math.sin(Math.PI * 2.0 * i / m * 3 + t * 4)),
                    ROXO_CLARO[0], ROXO_CLARO[1], ROXO_CLARO[2], true);
        }
        // Arcos cortos que chispean sobre el borde.
        double[] dx = p.dirX(), dy = p.dirY();
        for (int j = 0; j < 6; j += passo) {
            double vida = fr(t * 2.3 + j * 0.37);
            // An arc shows only in the first 45% of its cycle and stays hidden for the rest.
            if (vida > 0.45) continue;
            // The seed is the floor of the same phase that drives vida, so each arc keeps one
            // angle for its whole cycle and jumps to a new angle only when the cycle wraps.
            double an0 = FxMat.hash1(j, Math.floor(t * 2.3 + j * 0.37)) * 6.283;
            int m = 6;
            for (int i = 0; i < m; i++) {
                double an = an0 + i * 0.09;
                double rr = r * (1.02 + 0.12 * FxMat.ruido1(i * 3.1 + t * 20 + j));
                double co = Math.cos(an) * rr, si = Math.sin(an) * rr;
                pts[i][0] = c[0] + dx[0] * co + dy[0] * si;
                pts[i][1] = c[1] + dx[1] * co + dy[1] * si;
                pts[i][2] = c[2] + dx[2] * co + dy[2] * si;
            }
            double al = k * Math.sin(Math.PI * vida / 0.45);
            p.nucleo(pts, m, i -> r * 0.035, i -> 0.9 * al, NUC_CLARO[0], NUC_CLARO[1], NUC_CLARO[2], false, false);
        }
        // Partículas moradas que caen hacia la esfera y se difuminan.
        for (int i = 0; i < 18; i += passo) {
            double u = fr(t * 0.9 + FxMat.hash1(i, 9));
            double an = FxMat.hash1(i, 10) * 6.283;
            double el = (FxMat.hash1(i, 11) - 0.5) * 2.4;
            // Particles fall from 2.6r to 1.05r. Elevation spans ±1.2 rad, and the vertical offset
            // is squashed to 80%.
            double rr = r * FxMat.lerp(2.6, 1.05, FxMat.ein(u));
            double x = c[0] + Math.cos(an) * Math.cos(el) * rr;
            double y = c[1] + Math.sin(el) * rr * 0.8;
            double z = c[2] + Math.sin(an) * Math.cos(el) * rr;
            pt(p, x, y, z, ROXO_CLARO,
                    0.7 * k * Math.sin(Math.PI * u), r * 0.06);
        }
    }

    // ================= EL ECO =================

    /** Fase del eco según el valor del aura. */
    public static int faseEco(float aura) {
        if (aura >= 1.45f) return 3;
        // Mapping: 1.45 and up gives 3, [1.15, 1.30) gives 2, any other value above 0.01 gives 1
        // (this includes [1.30, 1.45)), and 0.01 or less gives 0. NaN fails every test and gives
        // 0.
        if (aura >= 1.15f && aura < 1.30f) return 2;
        if (aura > 0.01f) return 1;
        return 0;
    }

    public static double forteEco(int fase) {
        // Fase 3 and up gives 2.2, fase 2 gives 1.6, and anything else, including 0 and negatives,
        // gives 1.15.
        return fase >= 3 ? 2.2 : (fase == 2 ? 1.6 : 1.15);
    }

    /** Tinte por fase del eco. */
    public static double[] tintEco(int fase) {
        // Builds a new array on every call. Unknown fases get {0, 0}.
        return switch (fase) {
            case 1 -> new double[]{0.26, 0.035};
            case 2 -> new double[]{0.40, 0.070};
            case 3 -> new double[]{0.55, 0.120};
            default -> new double[]{0, 0};
        };
    }

    /**
     * Eco: el aura de la fase, una onda en los pies mientras tf está en
     * 0..1.2 (segundos) y, según la fase, el sello en el suelo y las espirales.
     */
    public void eco(PincelFx p, double[] pe, double alt, int fase, double t, double tf) {
        if (fase <= 0) return;
        double forte = forteEco(fase);
        // The eco aura always runs at full intensity, and only the fase changes its strength.
        aura(p, pe, alt, t, 1.0, forte);
        // 1) Onda morada en los pies que se abre y se apaga.
        if (tf >= 0 && tf < 1.2) {
            double u = tf / 1.2;
            // Quadratic fade: at tf = 0.6, u = 0.5 and the alpha is 0.25. Meanwhile the radius
            // opens from 0.8 to 6.8.
            double al = (1 - u) * (1 - u);
            int n = anelMundo(pe[0], pe[1] + 0.05, pe[2], 0.8 + 6.0 * FxMat.eout(u), 0, 0, 44);
            p.glow(pts, n, i -> 0.35, i -> 0.80 * al, ROXO[0], ROXO[1], ROXO[2], true);
            p.nucleo(pts, n, i -> 0.05, i -> 0.90 * al, NUC[0], NUC[1], NUC[2], true, false);
        }
        // 2) SELO NEGRO en el suelo.
        if (fase >= 2) {
            int n = anelMundo(pe[0], pe[1] + 0.03, pe[2], 1.9, 0, 0, 40);
            p.veu(pts, n, i -> 0.90, i -> 0.35, PRETO[0], PRETO[1], PRETO[2]);
            // arcos morados que orbitan sobre el sello
            for (int q = 0; q < 3; q++) {
                int m = 12;
                for (int i = 0; i < m; i++) {
                    // The three arcs are a third of a turn apart. Each spans 11*0.12 = 1.32 rad on
                    // the 1.9 radius of the seal.
                    double an = t * 0.5 + q * 2.094 + i * 0.12;
                    pts[i][0] = pe[0] + Math.cos(an) * 1.9;
                    pts[i][1] = pe[1] + 0.05;
                    pts[i][2] = pe[2] + Math.sin(an) * 1.9;
                }
                p.glow(pts, m, i -> 0.10, i -> 0.6 * Math.sin(Math.PI * i / (m - 1.0)), ROXO[0], ROXO[1], ROXO[2], false);
            }
        }
        // 3) Espirales de velo negro con filo magenta que suben alrededor del cuerpo.
        if (fase >= 3) {
            for (int q = 0; q < 4; q++) {
                int n = 14;
                for (int i = 0; i < n; i++) {
                    double u = i / (n - 1.0);
                    // The four spirals are a quarter turn apart. The radius narrows from 1.35 to
                    // 0.85 while they rise from 0.2 to 0.2 + 1.25*alt.
                    double an = t * 1.3 + q * 1.571 + u * 2.2;
                    double rr = 1.35 - 0.5 * u;
                    pts[i][0] = pe[0] + Math.cos(an) * rr;
                    pts[i][1] = pe[1] + 0.2 + alt * 1.25 * u;
                    pts[i][2] = pe[2] + Math.sin(an) * rr;
                }
                p.veu(pts, n, i -> 0.22, i -> 0.5 * Math.sin(Math.PI * i / (n - 1.0)), PRETO[0], PRETO[1], PRETO[2]);
                p.glow(pts, n, i -> 0.05, i -> 0.4 * Math.sin(Math.PI * i / (n - 1.0)),
                        MAGENTA[0], MAGENTA[1], MAGENTA[2], false);
            }
        }
    }

    // ================= HAKAI DEL FIN =================

    /**
     * La secuencia larga (3.6s): el aura se apaga, sello de cara a la cámara,
     * aro que sube, granos atraídos al centro, la esfera negra y la onda final.
     */
    public void ecoHakai(PincelFx p, double[] pe, double alt, double t) {
        // Draws nothing outside 0..DUR_ECO_HAKAI.
        if (t < 0 || t > DUR_ECO_HAKAI) return;
        int passo = Math.max(1, p.passo());
        double cy = pe[1] + alt * 0.55;
        centro[0] = pe[0]; centro[1] = cy; centro[2] = pe[2];

        // FASE 1 (0.3-1.4): el aura fuerte se apaga.
        double resto = 1.0 - FxMat.ss(0.30, 1.40, t);
        // The aura keeps fase 3 strength (2.2) and only its intensity fades.
        if (resto > 0.003) aura(p, pe, alt, t, resto, 2.2);

        // FASE 2 (0-1.3): sello morado de cara a la cámara con el disco negro.
        double selo = FxMat.ss(0.0, 0.15, t) * (1 - FxMat.ss(0.90, 1.30, t));
        if (selo > 0.003) {
            int n = anelTela(p, centro, 0.55 + 0.10 * Math.sin(t * 12), 36);
            p.glow(pts, n, i -> 0.25, i -> 0.80 * selo, ROXO[0], ROXO[1], ROXO[2], true);
            p.nucleo(pts, n, i -> 0.05, i -> 1.0 * selo, NUC[0], NUC[1], NUC[2], true, true);
            discoPreto(p, centro, 0.30, 0.90 * selo);
        }

        // FASE 3 (0.3-1.8): un aro sube estrechándose y los granos se levantan.
        double sobeU = FxMat.ss(0.30, 1.60, t);
        double aroK = FxMat.ss(0.30, 0.40, t) * (1 - FxMat.ss(1.50, 1.80, t));
        double hAro = pe[1] + 0.10 + (alt + 0.30) * sobeU;
        if (aroK > 0.003) {
            int n = anelMundo(pe[0], hAro, pe[2], FxMat.lerp(1.6, 0.5, sobeU), 0, t * 2.0, 40);
            p.glow(pts, n, i -> 0.22, i -> 0.85 * aroK, ROXO[0], ROXO[1], ROXO[2], true);
            p.nucleo(pts, n, i -> 0.045, i -> 0.95 * aroK, NUC[0], NUC[1], NUC[2], true, false);
        }
        int graos = 140;
        for (int i = 0; i < graos; i += passo) {
            double hy = FxMat.hash1(i, 21);
            double hx = FxMat.hash1(i, 22) - 0.5;
            double hz = FxMat.hash1(i, 23) - 0.5;
            // Grains start between 0.30 s and 1.60 s and each lives 1.1 s.
            double nasce = 0.30 + 1.3 * hy;
            double u = (t - nasce) / 1.1;
            if (u <= 0 || u >= 1) continue;
            // los granos suben y luego son atraídos hacia el centro del cuerpo
            double puxa = FxMat.ss(1.5, 2.2, t) * (1 - FxMat.ss(2.4, 3.2, t));
            double x = pe[0] + hx * 0.8 * (1 + u);
            double y = pe[1] + hy * alt + 0.7 * FxMat.eout(u);
            double z = pe[2] + hz * 0.8 * (1 + u);
            x = FxMat.lerp(x, pe[0], puxa * 0.8);
            y = FxMat.lerp(y, cy, puxa * 0.8);
            z = FxMat.lerp(z, pe[2], puxa * 0.8);
            double al = Math.pow(1 - u, 1.3) * FxMat.ss(0, 0.06, u);
            double sel = FxMat.hash1(i, 24);
            double[] cor = sel > 0.82 ? MAGENTA : (sel > 0.45 ? ROXO_CLARO : ROXO);
            pt(p, x, y, z, cor, al, 0.12 * (1 - 0.7 * u) + 0.02);
        }

        // FASE 4 (1.4-2.65): LA ESFERA NEGRA.
        double v = FxMat.ss(1.40, 1.75, t) * (1 - FxMat.ss(2.20, 2.65, t));
        if (v > 0.003) {
            // Radius grows from 0.25 up to 1.10 at full v.
            double r = 0.25 + 0.85 * v;
            p.sprite(centro[0], centro[1], centro[2], r * 4.5, r * 4.5, 0.0,
                    ROXO[0], ROXO[1], ROXO[2], 0.22 * v);
            discoPreto(p, centro, r, v);       // el orbe NEGRO PLANO
            // borde de luz morada sobre la esfera.
            int n = anelTela(p, centro, r, 40);
            p.nucleo(pts, n, i -> 0.06, i -> 1.10 * v, NUC[0], NUC[1], NUC[2], true, true);
            p.glow(pts, n, i -> 0.30, i -> 0.60 * v, ROXO[0], ROXO[1], ROXO[2], true);
        }
        // Desde 2.5s: onda de choque morada y chispas que salen del centro.
        double onda = t - 2.5;
        if (onda > 0) {
            double u = onda / 1.1;
            // The wave runs from 2.5 s. Its alpha peaks at 0.5 and drops to zero at u = 1, which
            // is exactly DUR_ECO_HAKAI.
            double al = Math.sin(Math.PI * Math.min(1, u)) * 0.5;
            if (al > 0.003) {
                int n = anelMundo(pe[0], pe[1] + 0.06, pe[2], 0.5 + 5.0 * FxMat.eout(u), 0, 0, 44);
                p.glow(pts, n, i -> 0.40 * (1 - u) + 0.08, i -> al, ROXO[0], ROXO[1], ROXO[2], true);
            }
            for (int i = 0; i < 40; i += passo) {
                double an = FxMat.hash1(i, 31) * 6.283;
                // Elevation runs from -0.48 to 1.12 rad, so the sparks lean upward.
                double el = (FxMat.hash1(i, 32) - 0.3) * 1.6;
                double rr = 0.2 + 2.6 * FxMat.eout(Math.min(1, u)) * (0.4 + 0.6 * FxMat.hash1(i, 33));
                double x = centro[0] + Math.cos(an) * Math.cos(el) * rr;
                double y = centro[1] + Math.sin(el) * rr * 0.6;
                double z = centro[2] + Math.sin(an) * Math.cos(el) * rr;
                // Full alpha until u = 0.2, then fading to zero by u = 1.
                pt(p, x, y, z, ROXO, 0.6 * (1 - FxMat.ss(0.2, 1.0, u)), 0.06);
            }
        }
    }

    // ================= LA PROMOCIÓN =================

    /**
     * La promoción: columna de llamas moradas, anillos en el suelo, la esfera
     * negra arriba y chispas que suben. 3.2s.
     */
    public void promocao(PincelFx p, double[] pe, double t) {
        // Draws nothing outside 0..DUR_PROMOCAO.
        if (t < 0 || t > DUR_PROMOCAO) return;
        int passo = Math.max(1, p.passo());
        // The same fade-out as tituloPromocao, so the title and the effects leave together.
        double sai = 1.0 - FxMat.ss(2.60, 3.20, t);   // desvanecido final

        // 1) COLUMNA de llamas que crecen desde el suelo girando.
        double col = FxMat.ss(0.0, 0.6, t) * (1 - FxMat.ss(1.0, 1.8, t));
        if (col > 0.003) {
            double h = 6.0 * FxMat.eout(t / 0.6);
            for (int q = 0; q < 6; q += passo) {
                int n = 10;
                for (int i = 0; i < n; i++) {
                    double u = i / (n - 1.0);
                    // Six flames a sixth of a turn apart, widening from 0.55 to 0.80.
                    double an = q * 1.047 + t * 2.4 + u * 1.2;
                    double rr = 0.55 + 0.25 * u;
                    pts[i][0] = pe[0] + Math.cos(an) * rr;
                    pts[i][1] = pe[1] + h * u;
                    pts[i][2] = pe[2] + Math.sin(an) * rr;
                }
                p.glow(pts, n, i -> 0.12, i -> 0.60 * col * (1 - i / (n - 1.0) * 0.7),
                        ROXO[0], ROXO[1], ROXO[2], false);
                p.nucleo(pts, n, i -> 0.025, i -> 0.70 * col * (1 - i / (n - 1.0)),
                        NUC[0], NUC[1], NUC[2], false, false);
            }
        }

        // 2) Anillo en el suelo que se abre, con un anillo interior que gira al revés.
        double anel = FxMat.ss(0.5, 1.0, t) * sai;
        if (anel > 0.003) {
            // The ring reaches radius 2.5 by 1.0 s. The inner ring is at 62% of that (1.55) and
            // spins the other way.
            double r = 2.5 * FxMat.eout(FxMat.ss(0.5, 1.0, t));
            int n = anelMundo(pe[0], pe[1] + 0.04, pe[2], r, 0, t * 0.4, 44);
            p.veu(pts, n, i -> 0.70, i -> 0.40 * anel, PRETO[0], PRETO[1], PRETO[2]);
            p.glow(pts, n, i -> 0.18, i -> 0.75 * anel, ROXO[0], ROXO[1], ROXO[2], true);
            p.nucleo(pts, n, i -> 0.035, i -> 0.85 * anel, NUC[0], NUC[1], NUC[2], true, false);
            int m = anelMundo(pe[0], pe[1] + 0.05, pe[2], r * 0.62, 0, -t * 0.7, 36);
            p.glow(pts, m, i -> 0.06,
                    i -> 0.50 * anel * (0.5 + 0.5 * Math.sin(i * 1.4)), ROXO_CLARO[0], ROXO_CLARO[1], ROXO_CLARO[2], true);
        }

        // 3) ESFERA NEGRA por encima del cuerpo.
        double esf = FxMat.ss(0.60, 0.90, t) * sai;
        if (esf > 0.003) {
            // Centre of the sphere, 1.15 above the feet, kept in its own field. esfera refills
            // pts, but the ring batches above have already been drawn.
            centroTopo[0] = pe[0]; centroTopo[1] = pe[1] + 1.15; centroTopo[2] = pe[2];
            esfera(p, centroTopo, 0.22, t, esf);
        }

        // 4) CHISPAS moradas que suben alrededor.
        for (int i = 0; i < 30; i += passo) {
            double u = fr(t * 0.6 + FxMat.hash1(i, 41));
            double an = FxMat.hash1(i, 42) * 6.283;
            double rr = 0.4 + 2.0 * FxMat.hash1(i, 43);
            pt(p, pe[0] + Math.cos(an) * rr, pe[1] + 3.0 * u, pe[2] + Math.sin(an) * rr,
                    ROXO_CLARO, 0.7 * sai * FxMat.ss(0.4, 0.8, t) * Math.sin(Math.PI * u), 0.05);
        }
    }

    /**
     * Intensidad del título de la promoción: aparece hacia t~0.8s y se va al
     * final de la promoción.
     */
    public static double tituloPromocao(double t) {
        if (t < 0 || t > DUR_PROMOCAO) return 0;
        // Outside 0..DUR_PROMOCAO it returns 0. Inside, it rises during 0.80 to 1.05 s.
        return FxMat.ss(0.80, 1.05, t) * (1 - FxMat.ss(2.60, 3.20, t));
    }
}
