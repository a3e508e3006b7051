package com.dragonminez.champions.caminho.visual.anjo;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;

/**
 * Vocabulário de partículas do Caminho do Anjo: as peças reutilizáveis (aros, marcas, halos,
 * colunas, silhuetas) e os gestos montados com elas sobre {@link PincelFx}.
 */
public final class AnjoFx {
    /** Branco puro. */
    public static final double[] BRANCO = {1.0, 1.0, 1.0};
    public static final double[] CEU = FxMat.hexL(0x9F_D8_FF);
    public static final double[] CEU_FUNDO = FxMat.hexL(0x5A_A8_FF);
    public static final double[] PEROLA = FxMat.hexL(0xE8_F4_FF);

    // durações (s) de cada gesto
    public static final double DUR_PASSO = 0.75;
    public static final double DUR_INSTINTO = 0.6;
    public static final double DUR_REBOBINAR = 1.4;
    public static final double DUR_GUARDA = 1.5;
    public static final double DUR_SENTENCA = 2.0;
    public static final double DUR_SENTENCA_PVP = 0.6;
    public static final double DUR_ENTRADA = 5.0;
    public static final double DUR_VITORIA = 5.5;
    public static final double DUR_PROMOCAO = 3.2;

    // buffers de pontos reutilizáveis
    private static final int N = 72;
    /**
     * Both buffers have N rows, so no stroke may use more than 72 points. anel tops out at 48, and
     * rebobinar clamps its track to N.
     */
    private final double[][] pontos = new double[N][3];
    private final double[][] pontos2 = new double[N][3];

    // parâmetros das listras, lidos pelas funções abaixo no momento do desenho
    private int nAtual;
    /**
     * These fields feed the lambdas below, which read them only when PincelFx calls them, so each
     * must hold the intended value before every glow, nucleo or veu call. anel, marcas, coluna,
     * halo and silhueta overwrite them, so a caller must set them again after calling one of
     * those, and one instance must not draw from two threads at once.
     */
    private double aBase, wBase, aCauda;
    private final PincelFx.F wCte = i -> wBase;
    private final PincelFx.F aCte = i -> aBase;
    /**
     * Alpha climbs from 0 at index 0 to aBase at the last index, curved by aCauda. With 18 points
     * and aCauda 1.6, index 9 gets (9/17)^1.6 ≈ 0.36 of aBase. The max(1, …) keeps a one-point
     * stroke from dividing by zero.
     */
    private final PincelFx.F aRastro = i -> aBase * Math.pow((double) i / Math.max(1, nAtual - 1), aCauda);
    /**
     * Width grows linearly from 35% of wBase at index 0 to the full wBase at the last index.
     */
    private final PincelFx.F wRastro = i -> wBase * (0.35 + 0.65 * i / Math.max(1, nAtual - 1));

    // ======================================================================
    // Formas base
    // ======================================================================

    /** Aro horizontal: brilho largo + núcleo fino pra dar volume. */
    public void anel(PincelFx P, double cx, double cy, double cz, double r, double larg, double a, double[] cor, double giro) {
        // Faint or degenerate rings return before any buffer or shared field is touched, so those
        // keep their previous values.
        if (a <= 0.003 || r <= 0.01) {
            return;
        }
        // The division applies to the min(48, r·16) result before the floor of 12. For example, r
        // = 1.25 gives 20 points at passo 1 and 12 at passo 2. passo() must be at least 1, since
        // integer division by zero throws.
        int n = Math.max(12, Math.min(48, (int) (r * 16)) / P.passo());
        for (int i = 0; i < n; i++) {
            double ang = giro + 2 * Math.PI * i / n;
            pontos[i][0] = cx + Math.cos(ang) * r;
            pontos[i][1] = cy;
            pontos[i][2] = cz + Math.sin(ang) * r;
        }
        nAtual = n;
        wBase = larg * 3.2;
        aBase = a * 0.55;
        // A wide dim pass (3.2× width, 0.55× alpha) under a thin full-strength core gives the ring
        // volume. The core colour is pulled 0.6 of the way toward 1.
        P.glow(pontos, n, wCte, aCte, cor[0], cor[1], cor[2], true);
        wBase = larg;
        aBase = a;
        P.nucleo(pontos, n, wCte, aCte, FxMat.lerp(cor[0], 1, 0.6), FxMat.lerp(cor[1], 1, 0.6), FxMat.lerp(cor[2], 1, 0.6), true, true);
    }

    /** Marcas de luz em radiais — segmentinhos soltos no aro, nunca polilinha fechada. */
    public void marcas(PincelFx P, double cx, double cy, double cz, double r, int quantas, double comp, double a, double[] cor, double giro) {
        if (a <= 0.003) {
            return;
        }
        nAtual = 2;
        // When quantas is 0 the loop never runs, so the division is never reached. Each mark is
        // its own two-point stroke spanning r ± comp/2.
        for (int k = 0; k < quantas; k++) {
            double ang = giro + 2 * Math.PI * k / quantas;
            double c = Math.cos(ang), s = Math.sin(ang);
            pontos[0][0] = cx + c * (r - comp * 0.5);
            pontos[0][1] = cy;
            pontos[0][2] = cz + s * (r - comp * 0.5);
            pontos[1][0] = cx + c * (r + comp * 0.5);
            pontos[1][1] = cy;
            pontos[1][2] = cz + s * (r + comp * 0.5);
            wBase = 0.07;
            aBase = a;
            P.nucleo(pontos, 2, wCte, aCte, cor[0], cor[1], cor[2], false, true);
        }
    }

    /** Halo: aro horizontal levemente inclinado que flutua + disco de luz no centro. */
    public void halo(PincelFx P, double x, double y, double z, double r, double a, double t) {
        if (a <= 0.003) {
            return;
        }
        // The ring bobs ±0.03 vertically, and inc tilts it so its height varies by ±0.12·r around
        // the circle.
        double bob = Math.sin(t * 2.1) * 0.03;
        double inc = 0.12;
        int n = 32 / P.passo();
        for (int i = 0; i < n; i++) {
            double ang = 2 * Math.PI * i / n;
            pontos[i][0] = x + Math.cos(ang) * r;
            pontos[i][1] = y + bob + Math.sin(ang) * r * inc;
            pontos[i][2] = z + Math.sin(ang) * r;
        }
        nAtual = n;
        wBase = 0.32;
        aBase = 0.42 * a;
        P.glow(pontos, n, wCte, aCte, CEU[0], CEU[1], CEU[2], true);
        wBase = 0.055;
        aBase = a;
        P.nucleo(pontos, n, wCte, aCte, PEROLA[0], PEROLA[1], PEROLA[2], true, true);
        // disco de luz dentro do anel
        P.sprite(x, y + bob, z, r * 3.4, r * 1.6, 0, CEU[0], CEU[1], CEU[2], 0.18 * a);
    }

    /** Coluna vertical: véu macio + brilho + listra clara no centro. */
    public void coluna(PincelFx P, double x, double y0, double z, double alto, double larg, double a) {
        if (a <= 0.003) {
            return;
        }
        int n = 10;
        for (int i = 0; i < n; i++) {
            pontos[i][0] = x;
            pontos[i][1] = y0 + alto * i / (n - 1.0);
            pontos[i][2] = z;
        }
        nAtual = n;
        aBase = a * 0.5;
        wBase = larg * 2.6;
        // The veil lambda reads aBase at call time and halves it, giving a·0.25.
        P.veu(pontos, n, wCte, u -> aBase * 0.5, CEU_FUNDO[0], CEU_FUNDO[1], CEU_FUNDO[2]);
        P.glow(pontos, n, wCte, aCte, CEU[0], CEU[1], CEU[2], false);
        aBase = a;
        wBase = larg * 0.55;
        P.nucleo(pontos, n, wCte, aCte, 1, 1, 1, false, true);
    }

    /**
     * Silhueta brilhante de um corpo: contorno da cabeça mais listras abertas de tronco, braços e
     * pernas.
     *
     * @param x,y,z base dos pés
     * @param dx,dz direção do plano da silhueta
     */
    public void silhueta(PincelFx P, double x, double y, double z, double dx, double dz, double a, double[] cor) {
        if (a <= 0.003) {
            return;
        }
        double l = Math.hypot(dx, dz);
        // A zero direction falls back to +X, so the normalization never divides by zero.
        if (l < 1e-6) {
            dx = 1;
            dz = 0;
            l = 1;
        }
        dx /= l;
        dz /= l;
        // contorno da cabeça
        int n = 14;
        for (int i = 0; i < n; i++) {
            double ang = 2 * Math.PI * i / n;
            // The head circle lies in the vertical plane through (dx, dz), with radius 0.24,
            // centred 1.58 above the feet.
            pontos[i][0] = x + dx * Math.cos(ang) * 0.24;
            pontos[i][1] = y + 1.58 + Math.sin(ang) * 0.24;
            pontos[i][2] = z + dz * Math.cos(ang) * 0.24;
        }
        nAtual = n;
        wBase = 0.06;
        aBase = a;
        // The glow lambdas capture a with fixed width, so they ignore wBase and aBase, while
        // nucleo still reads those fields.
        P.glow(pontos, n, u -> 0.22, u -> a * 0.6, cor[0], cor[1], cor[2], true);
        P.nucleo(pontos, n, wCte, aCte, 1, 1, 1, true, false);
        // riscos do corpo: tronco, braços e pernas como polilinhas de 3 pontos
        for (double[] t : TRACOS) {
            pontos[0][0] = x + dx * t[0];
            pontos[0][1] = y + t[1];
            pontos[0][2] = z + dz * t[0];
            pontos[1][0] = x + dx * t[2];
            pontos[1][1] = y + t[3];
            pontos[1][2] = z + dz * t[2];
            pontos[2][0] = x + dx * t[4];
            pontos[2][1] = y + t[5];
            pontos[2][2] = z + dz * t[4];
            nAtual = 3;
            wBase = 0.07;
            aBase = a;
            P.glow(pontos, 3, u -> 0.26, u -> a * 0.55, cor[0], cor[1], cor[2], false);
            P.nucleo(pontos, 3, wCte, aCte, 1, 1, 1, false, false);
        }
    }

    /** Riscos do corpo na silhueta: três pontos {lateral0,y0, lateral1,y1, lateral2,y2}. */
    private static final double[][] TRACOS = {
        {0, 1.34, 0, 1.05, 0, 0.78},              // tronco
        {-0.26, 1.30, -0.36, 1.00, -0.40, 0.74},  // braço esquerdo
        {0.26, 1.30, 0.36, 1.00, 0.40, 0.74},     // braço direito
        {-0.08, 0.78, -0.13, 0.40, -0.15, 0.02},  // perna esquerda
        {0.08, 0.78, 0.13, 0.40, 0.15, 0.02}      // perna direita
    };

    // ======================================================================
    // Gestos
    // ======================================================================

    /** Passo Celeste: rastro de luz no caminho + estrela no destino + aros no chão. */
    public void passo(PincelFx P, double[] A, double[] B, double t) {
        // Outside its duration each gesture returns without drawing, so it can be called every
        // frame with the elapsed time.
        if (t < 0 || t > DUR_PASSO) {
            return;
        }
        double vida = 1 - FxMat.ss(0.12, DUR_PASSO, t);
        double frente = FxMat.ss(0.0, 0.07, t); // a luz avança do pé até o destino
        // rastro: faixa do pé até a cabeça da luz, mais forte perto da cabeça
        int n = 18;
        nAtual = n;
        for (int i = 0; i < n; i++) {
            // Point i sits at fraction frente·i/17 along the path, so the stroke grows out from A
            // as frente rises. sin(u·π) lifts the middle up to 0.18 above the 1.0 offset.
            double u = frente * i / (n - 1.0);
            pontos[i][0] = FxMat.lerp(A[0], B[0], u);
            pontos[i][1] = FxMat.lerp(A[1], B[1], u) + 1.0 + Math.sin(u * Math.PI) * 0.18;
            pontos[i][2] = FxMat.lerp(A[2], B[2], u);
        }
        aBase = 0.85 * vida;
        wBase = 0.9;
        aCauda = 1.6;
        P.veu(pontos, nAtual, wRastro, aRastro, CEU_FUNDO[0], CEU_FUNDO[1], CEU_FUNDO[2]);
        P.glow(pontos, nAtual, wRastro, aRastro, CEU[0], CEU[1], CEU[2], false);
        aBase = vida;
        wBase = 0.16;
        aCauda = 1.0;
        P.nucleo(pontos, nAtual, wRastro, aRastro, 1, 1, 1, false, true);
        // pontos de luz subindo espalhados pelo rastro
        Sorteio s = SORTE.semear(7);
        for (int k = 0; k < 12 / P.passo(); k++) {
            double u = s.r();
            double dy = 0.4 + s.r() * 0.9;
            double x = FxMat.lerp(A[0], B[0], u) + (s.r() - 0.5) * 0.5;
            double z = FxMat.lerp(A[2], B[2], u) + (s.r() - 0.5) * 0.5;
            double ak = vida * (1 - FxMat.ss(0.2, 0.75, t + s.r() * 0.2));
            P.ponto(x, FxMat.lerp(A[1], B[1], u) + 0.6 + dy * 0.5 + t * 0.6, z, PEROLA[0], PEROLA[1], PEROLA[2], ak * 0.9, 0.07);
        }
        // uma luz no pé que larga, outra no destino que chega
        double kA = 1 - FxMat.ss(0.0, 0.25, t);
        // The width never falls below 0.2, while alpha fades with kA.
        P.sprite(A[0], A[1] + 0.95, A[2], 0.9 * kA + 0.2, 2.2, 0, CEU[0], CEU[1], CEU[2], 0.55 * kA);
        double kB = FxMat.soco(t, 0.04, 0.05, 0.12);
        P.estrela(B[0], B[1] + 1.0, B[2], 2.4 * kB, 2.4 * kB, 0.3, 1, 1, 1, 0.9 * kB);
        P.sprite(B[0], B[1] + 1.0, B[2], 1.8, 2.4, 0, CEU[0], CEU[1], CEU[2], 0.45 * kB);
        // aros de pouso no chão
        double ua = FxMat.ss(0.05, 0.5, t);
        double aA = (1 - FxMat.ss(0.3, DUR_PASSO, t)) * FxMat.ss(0.03, 0.08, t);
        anel(P, B[0], B[1] + 0.06, B[2], 0.35 + 1.15 * FxMat.eout(ua), 0.06, aA, CEU, t * 0.8);
        anel(P, B[0], B[1] + 0.06, B[2], 0.2 + 0.55 * FxMat.eout(ua), 0.035, aA * 0.7, PEROLA, -t);
    }

    /** Instinto: três silhuetas atrasadas pra trás + relance + arco que varre + poeira brilhante. */
    public void instinto(PincelFx P, double[] pe, double ladoX, double ladoZ, double t) {
        if (t < 0 || t > DUR_INSTINTO) {
            return;
        }
        double l = Math.hypot(ladoX, ladoZ);
        // A zero side vector falls back to +X, just as in silhueta.
        if (l < 1e-6) {
            ladoX = 1;
            ladoZ = 0;
            l = 1;
        }
        ladoX /= l;
        ladoZ /= l;
        // (fx, fz) is the side direction turned 90° in the horizontal plane. It serves as the
        // silhouettes' plane and as the arc's second axis.
        double fx = -ladoZ, fz = ladoX;
        // silhuetas atrasadas: mais pra trás, mais fracas
        for (int k = 3; k >= 1; k--) {
            double d = 0.32 * k * FxMat.eout(FxMat.ss(0.0, 0.12, t));
            double ak = (1 - FxMat.ss(0.04 * k, 0.28 + 0.06 * k, t)) * (0.75 - 0.15 * k);
            silhueta(P, pe[0] - ladoX * d, pe[1], pe[2] - ladoZ * d, fx, fz, ak, CEU);
        }
        // relance
        double k0 = FxMat.soco(t, 0.0, 0.03, 0.12);
        P.sprite(pe[0], pe[1] + 1.1, pe[2], 2.6, 2.6, 0, CEU[0], CEU[1], CEU[2], 0.7 * k0);
        P.estrela(pe[0], pe[1] + 1.1, pe[2], 1.7 * k0 + 0.1, 1.7 * k0 + 0.1, 0.785, 1, 1, 1, 0.85 * k0);
        // meio-arco ao redor do torso que varre de um lado ao outro
        double ua = FxMat.ss(0.0, 0.16, t);
        double aa = 1 - FxMat.ss(0.1, 0.42, t);
        int n = 14;
        nAtual = n;
        for (int i = 0; i < n; i++) {
            // The arc starts at −1.1 rad and, once ua reaches 1, spans −1.1 to 1.1 rad, about
            // 126°.
            double ang = -1.1 + 2.2 * i / (n - 1.0) * ua;
            double r = 0.85;
            // coordenadas locais (lado fx) ao redor do torso
            double cx = Math.cos(ang), sx = Math.sin(ang);
            pontos[i][0] = pe[0] - ladoX * 0.25 + (-ladoX * cx + fx * sx) * r;
            pontos[i][1] = pe[1] + 1.05 + sx * 0.25;
            pontos[i][2] = pe[2] - ladoZ * 0.25 + (-ladoZ * cx + fz * sx) * r;
        }
        aBase = aa;
        wBase = 0.09;
        aCauda = 0.6;
        P.glow(pontos, n, u -> 0.34, aRastro, CEU[0], CEU[1], CEU[2], false);
        P.nucleo(pontos, n, wCte, aRastro, 1, 1, 1, false, true);
        // poeira brilhante empurrada pra fora
        Sorteio s = SORTE.semear(31);
        for (int k = 0; k < 10 / P.passo(); k++) {
            double ang = s.r() * Math.PI * 2;
            double v = 1.5 + s.r() * 2.5;
            double up = (s.r() - 0.3) * 1.5;
            // Dust flies in straight lines at speed v from a fixed seed, so the burst looks the
            // same on every cast.
            double x = pe[0] - ladoX * 0.6 + Math.cos(ang) * v * t;
            double y = pe[1] + 1.1 + up * t;
            double z = pe[2] - ladoZ * 0.6 + Math.sin(ang) * v * t;
            P.ponto(x, y, z, PEROLA[0], PEROLA[1], PEROLA[2], (1 - FxMat.ss(0.05, 0.45, t)) * 0.9, 0.06);
        }
    }

    /**
     * Rebobinar Jornada: a trilha ({@code trilha[0]} é a origem, {@code trilha[n - 1]} o destino) se
     * desenha como fita de luz, com silhuetas ao longo dela e um relógio girando no destino.
     */
    public void rebobinar(PincelFx P, double[][] trilha, int n, double t) {
        if (t < 0 || t > DUR_REBOBINAR || n < 2) {
            return;
        }
        // pontos2 has N rows, so a longer track is cut to its first 72 points, and the last kept
        // point becomes the destination.
        n = Math.min(n, N);
        double[] D = trilha[n - 1]; // destino
        double[] O = trilha[0];     // origem
        double some = 1 - FxMat.ss(0.75, DUR_REBOBINAR, t);
        // a fita cresce da origem ao longo da trilha
        double vai = FxMat.ss(0.0, 0.45, t);
        // At least 2 points are used, so the ribbon is always a drawable stroke. Once vai reaches
        // 1, m equals n.
        int m = Math.max(2, (int) Math.ceil(vai * (n - 1)) + 1);
        for (int i = 0; i < m; i++) {
            double[] q = trilha[Math.min(n - 1, i)];
            pontos2[i][0] = q[0];
            pontos2[i][1] = q[1] + 0.9 + Math.sin(i * 0.9 + t * 9) * 0.04; // fita flutuando na altura da cintura
            pontos2[i][2] = q[2];
        }
        nAtual = m;
        aBase = 0.7 * some;
        wBase = 0.55;
        aCauda = 0.5;
        P.veu(pontos2, m, wRastro, aRastro, CEU_FUNDO[0], CEU_FUNDO[1], CEU_FUNDO[2]);
        P.glow(pontos2, m, wRastro, aRastro, CEU[0], CEU[1], CEU[2], false);
        aBase = 0.9 * some;
        wBase = 0.07;
        P.nucleo(pontos2, m, wCte, aRastro, PEROLA[0], PEROLA[1], PEROLA[2], false, false);
        // quatro silhuetas ao longo da trilha, acendendo em sequência
        for (int k = 0; k < 4; k++) {
            double u = k / 3.0;
            // u=0 a origem, u=1 o destino
            double tk = u * 0.45; // quando ela acende
            int i = (int) Math.round(u * (n - 1));
            double[] q = trilha[i];
            double[] qn = trilha[Math.min(n - 1, i + 1)];
            double[] qa = trilha[Math.max(0, i - 1)];
            double ak = FxMat.ss(tk, tk + 0.06, t) * (1 - FxMat.ss(tk + 0.12, tk + 0.55, t)) * 0.8;
            // The direction is the local track tangent (next point minus previous, clamped at the
            // ends) turned 90° in the horizontal plane, so the silhouette's width runs across the
            // path. Two equal neighbours give a zero vector, and silhueta then falls back to +X.
            silhueta(P, q[0], q[1], q[2], qn[2] - qa[2], -(qn[0] - qa[0]), ak, CEU);
        }
        // relógio girando no destino: mostrador com marcas, um ponteiro e aros que contraem
        double ab = FxMat.ss(0.3, 0.5, t) * some;
        double giro = -(t * 9 - 4.0 * FxMat.ss(0.4, 1.2, t) * t);
        anel(P, D[0], D[1] + 0.05, D[2], 1.25, 0.05, ab, CEU, 0);
        marcas(P, D[0], D[1] + 0.05, D[2], 1.25, 12, 0.22, ab, PEROLA, giro);
        nAtual = 2;
        pontos[0][0] = D[0];
        pontos[0][1] = D[1] + 0.06;
        pontos[0][2] = D[2];
        pontos[1][0] = D[0] + Math.cos(giro * 1.7) * 1.0;
        pontos[1][1] = D[1] + 0.06;
        pontos[1][2] = D[2] + Math.sin(giro * 1.7) * 1.0;
        wBase = 0.06;
        aBase = ab;
        P.nucleo(pontos, 2, wCte, aCte, 1, 1, 1, false, true);
        for (int k = 0; k < 3; k++) {
            double tk = 0.35 + k * 0.12;
            double u = FxMat.ss(tk, tk + 0.5, t);
            double r = FxMat.lerp(3.2, 0.4, u);
            double a = Math.sin(u * Math.PI) * 0.5 * some;
            anel(P, D[0], D[1] + 0.9 + (k - 1) * 0.35, D[2], r, 0.03, a, CEU_FUNDO, k * 1.3 + t * 3);
        }
        // clarão no destino + luz da origem se apagando
        double kc = FxMat.soco(t, 0.45, 0.06, 0.25);
        P.sprite(D[0], D[1] + 1.0, D[2], 1.5, 2.6, 0, CEU[0], CEU[1], CEU[2], 0.5 * kc);
        P.estrela(D[0], D[1] + 1.0, D[2], 1.8 * kc, 1.8 * kc, 0, 1, 1, 1, 0.7 * kc);
        double kO = 1 - FxMat.ss(0.0, 0.3, t);
        P.sprite(O[0], O[1] + 1.0, O[2], 1.2, 2.2, 0, CEU[0], CEU[1], CEU[2], 0.35 * kO);
    }

    /** Guarda: aros descendo até o chão + halo sobre a cabeça + coluna baixa com pulso. */
    public void guarda(PincelFx P, double[] pe, double alturaCorpo, double t) {
        if (t < 0 || t > DUR_GUARDA) {
            return;
        }
        double entra = FxMat.eout(FxMat.ss(0.0, 0.25, t));
        double sai = 1 - FxMat.ss(DUR_GUARDA - 0.3, DUR_GUARDA, t);
        double k = entra * sai;
        // o anel desce do céu até o chão
        double desce = FxMat.lerp(pe[1] + 4.5, pe[1] + 0.06, FxMat.eout(FxMat.ss(0.0, 0.3, t)));
        anel(P, pe[0], desce, pe[2], 1.3, 0.05, k * 0.9, CEU, t * 0.6);
        marcas(P, pe[0], desce, pe[2], 1.3, 8, 0.28, k, PEROLA, t * 0.6);
        anel(P, pe[0], desce, pe[2], 0.85, 0.03, k * 0.6, PEROLA, -t);
        // The pulse factor 0.8 + 0.2·sin(14t) swings between 0.6 and 1.0.
        coluna(P, pe[0], pe[1], pe[2], 10.0, 0.55, 0.25 * k * (0.8 + 0.2 * Math.sin(t * 14)));
        halo(P, pe[0], pe[1] + alturaCorpo + 0.3, pe[2], 0.33, k, t);
    }

    /**
     * Sentença: pilar que desce do céu sobre o alvo → clarão → aro no chão. Fora do PvP, segue com
     * aros descendo pelo corpo, partículas e marcas acima da cabeça.
     */
    public void sentenca(PincelFx P, double[] alvo, double alturaCorpo, double t, boolean pvp) {
        double dur = pvp ? DUR_SENTENCA_PVP : DUR_SENTENCA;
        if (t < 0 || t > dur) {
            return;
        }
        double sai = 1 - FxMat.ss(dur - 0.35, dur, t);
        double cai = FxMat.ss(0.0, 0.08, t);   // o pilar desce do céu
        double forte = FxMat.soco(t, 0.0, 0.08, 0.25); // detonação
        // pilar que desce do céu: do topo até o alvo
        double alto = 14.0 * cai;
        // The base sits 14 − alto above the target, so the top stays 14 above it while the bottom
        // comes down to the target as alto grows.
        coluna(P, alvo[0], alvo[1] + 14.0 - alto, alvo[2], alto, 0.5 + 0.9 * forte, (0.45 + 0.55 * forte) * sai);
        // clarão no ponto de impacto
        P.estrela(alvo[0], alvo[1] + alturaCorpo * 0.55, alvo[2], 3.2 * forte, 3.2 * forte, 0, 1, 1, 1, 0.9 * forte);
        P.sprite(alvo[0], alvo[1] + 0.1, alvo[2], 3.0, 1.0, 0, CEU[0], CEU[1], CEU[2], 0.5 * forte);
        // aro no chão sob o alvo
        double ab = FxMat.eout(FxMat.ss(0.02, 0.2, t)) * sai;
        anel(P, alvo[0], alvo[1] + 0.06, alvo[2], 1.45, 0.05, ab, CEU, t * 0.4);
        marcas(P, alvo[0], alvo[1] + 0.06, alvo[2], 1.45, 8, 0.32, ab, PEROLA, t * 0.4);
        if (pvp) {
            return; // PvP é mais rápido: só clarão curto
        }
        // aros descendo pelo corpo (a partir de ~0.15s)
        for (int k = 0; k < 2; k++) {
            // The two rings run half a cycle apart, and one cycle lasts 1/0.9 ≈ 1.1 s.
            // sin(ciclo·π) is zero at both ends, so the wrap is not seen.
            double ciclo = (t * 0.9 + k * 0.5) % 1.0;
            double y = alvo[1] + FxMat.lerp(alturaCorpo + 0.2, 0.15, FxMat.ein(ciclo) * 0.6 + ciclo * 0.4);
            double a = Math.sin(ciclo * Math.PI) * 0.75 * sai * FxMat.ss(0.15, 0.3, t);
            anel(P, alvo[0], y, alvo[2], 0.55 + 0.15 * ciclo, 0.035, a, CEU, k + t);
        }
        // partículas descendo ao redor do corpo
        Sorteio s = SORTE.semear(53);
        for (int k = 0; k < 14 / P.passo(); k++) {
            double ang = s.r() * Math.PI * 2;
            double r = 0.25 + s.r() * 0.35;
            double fase = s.r();
            double ciclo = (t * 0.7 + fase) % 1.0;
            double y = alvo[1] + alturaCorpo * (1 - ciclo) * 0.95;
            double a = Math.sin(ciclo * Math.PI) * 0.6 * sai * FxMat.ss(0.2, 0.35, t);
            P.ponto(alvo[0] + Math.cos(ang) * r, y, alvo[2] + Math.sin(ang) * r, CEU_FUNDO[0] * 0.8, CEU_FUNDO[1] * 0.8, CEU_FUNDO[2], a, 0.06);
        }
        // três marcas em V acima da cabeça, descendo em laço
        for (int k = 0; k < 3; k++) {
            // Subtracting (t·0.6) mod 0.22 drops each V by one spacing and then snaps it back, so
            // the stack seems to fall without end. The three marks get 0.75, 0.5625 and 0.375 of
            // the fade.
            double y = alvo[1] + alturaCorpo + 0.55 + k * 0.22 - (t * 0.6) % 0.22;
            double a = 0.75 * sai * FxMat.ss(0.2, 0.35, t) * (1 - k * 0.25);
            nAtual = 3;
            pontos[0][0] = alvo[0] - 0.18;
            pontos[0][1] = y + 0.1;
            pontos[0][2] = alvo[2];
            pontos[1][0] = alvo[0];
            pontos[1][1] = y;
            pontos[1][2] = alvo[2];
            pontos[2][0] = alvo[0] + 0.18;
            pontos[2][1] = y + 0.1;
            pontos[2][2] = alvo[2];
            wBase = 0.05;
            aBase = a;
            P.glow(pontos, 3, u -> 0.18, aCte, CEU[0], CEU[1], CEU[2], false);
            P.nucleo(pontos, 3, wCte, aCte, PEROLA[0], PEROLA[1], PEROLA[2], false, true);
        }
    }

    // ======================================================================
    // Visuais de prova e promoção
    // ======================================================================

    /** Entrada da prova: coluna, aro e halo no patrono + aro largo ao redor do jogador + penas. */
    public void provaEntrada(PincelFx P, double[] patrono, double alturaCorpo, double[] jogador, double t) {
        if (t < 0 || t > DUR_ENTRADA) {
            return;
        }
        double sai = 1 - FxMat.ss(DUR_ENTRADA - 0.8, DUR_ENTRADA, t);
        double k = FxMat.ss(0.1, 0.9, t) * sai;
        coluna(P, patrono[0], patrono[1], patrono[2], 16.0, 0.8 + 0.6 * FxMat.soco(t, 0.6, 0.15, 0.6), 0.6 * k);
        anel(P, patrono[0], patrono[1] + 0.06, patrono[2], 0.6 + 1.6 * FxMat.eout(FxMat.ss(0.4, 1.4, t)), 0.05, k, CEU, t * 0.3);
        marcas(P, patrono[0], patrono[1] + 0.06, patrono[2], 0.6 + 1.6 * FxMat.eout(FxMat.ss(0.4, 1.4, t)), 12, 0.25, k, PEROLA, t * 0.3);
        halo(P, patrono[0], patrono[1] + alturaCorpo + 0.35, patrono[2], 0.36, k, t);
        // o aro ao redor do jogador nasce depois
        double kj = FxMat.ss(1.6, 2.6, t) * sai;
        // jogador may be null, in which case only the patron's effects show. patrono is
        // dereferenced without a check.
        if (jogador != null) {
            anel(P, jogador[0], jogador[1] + 0.05, jogador[2], 3.0 + 0.4 * Math.sin(t * 1.3), 0.04, kj * 0.6, CEU_FUNDO, -t * 0.2);
            marcas(P, jogador[0], jogador[1] + 0.05, jogador[2], 3.0 + 0.4 * Math.sin(t * 1.3), 24, 0.18, kj * 0.5, CEU, -t * 0.2);
        }
        penas(P, patrono, 2.4, t, k, 61);
    }

    /** Vitória: halo descendo do céu sobre o jogador + clarão, aro e pilar + penas. */
    public void provaVitoria(PincelFx P, double[] jogador, double alturaCorpo, double[] patrono, double alturaPatrono, double t) {
        if (t < 0 || t > DUR_VITORIA) {
            return;
        }
        double sai = 1 - FxMat.ss(DUR_VITORIA - 0.9, DUR_VITORIA, t);
        // halo descendo lento do alto até acima da cabeça
        double pousa = FxMat.eout(FxMat.ss(0.2, 1.5, t));
        double yH = FxMat.lerp(jogador[1] + alturaCorpo + 4.0, jogador[1] + alturaCorpo + 0.32, pousa);
        double rH = FxMat.lerp(1.4, 0.34, pousa);
        halo(P, jogador[0], yH, jogador[2], rH, FxMat.ss(0.0, 0.4, t) * sai, t);
        // detonação curta quando o halo assenta
        double toque = FxMat.soco(t, 1.45, 0.06, 0.35);
        P.estrela(jogador[0], jogador[1] + alturaCorpo + 0.32, jogador[2], 2.4 * toque, 2.4 * toque, 0, 1, 1, 1, 0.8 * toque);
        // a luz se espraia pelo chão e um pilar fino sobe
        anel(P, jogador[0], jogador[1] + 0.05, jogador[2], 0.4 + 2.6 * FxMat.eout(FxMat.ss(1.45, 2.4, t)), 0.05,
                (1 - FxMat.ss(1.9, 2.8, t)) * FxMat.ss(1.4, 1.5, t), CEU, 0);
        coluna(P, jogador[0], jogador[1], jogador[2], 12.0, 0.5, 0.3 * FxMat.ss(0.0, 0.5, t) * (1 - FxMat.ss(1.4, 2.2, t)));
        penas(P, jogador, 1.6, t, sai, 17);
        // patrono may be null, and the player's effects are drawn regardless.
        if (patrono != null) {
            // t + 1 shifts this halo's bob phase by 2.1 rad, so it does not move in step with the
            // player's halo.
            halo(P, patrono[0], patrono[1] + alturaPatrono + 0.35, patrono[2], 0.36, 0.6 * sai, t + 1);
        }
    }

    /** Penas de luz que sobem ao redor de um ponto. */
    public void penas(PincelFx P, double[] pe, double raio, double t, double k, int semente) {
        if (k <= 0.003) {
            return;
        }
        Sorteio s = SORTE.semear(semente);
        for (int i = 0; i < 18 / P.passo(); i++) {
            double ang = s.r() * Math.PI * 2 + t * 0.15;
            double r = raio * (0.3 + 0.7 * s.r());
            double fase = s.r();
            // A cycle takes 1/0.35 ≈ 2.9 s and rises 2.8 units. Alpha follows sin(ciclo·π), which
            // is zero at both ends, so the jump back to the bottom is hidden.
            double ciclo = (t * 0.35 + fase) % 1.0;
            double a = Math.sin(ciclo * Math.PI) * 0.8 * k;
            P.ponto(pe[0] + Math.cos(ang) * r, pe[1] + 0.2 + ciclo * 2.8, pe[2] + Math.sin(ang) * r, PEROLA[0], PEROLA[1], PEROLA[2], a, 0.055);
        }
    }

    /** Promoção: o aro sobe dos pés e vira halo, pilar de luz, aro no chão, clarão e penas. */
    public void promocao(PincelFx P, double[] pe, double alturaCorpo, double t) {
        if (t < 0 || t > DUR_PROMOCAO) {
            return;
        }
        double sai = 1 - FxMat.ss(DUR_PROMOCAO - 0.6, DUR_PROMOCAO, t);
        // o aro sobe dos pés até a cabeça e encolhe até virar halo
        double sobe = FxMat.eout(FxMat.ss(0.0, 0.6, t));
        double yA = FxMat.lerp(pe[1] + 0.05, pe[1] + alturaCorpo + 0.32, sobe);
        double rA = FxMat.lerp(0.9, 0.34, sobe);
        // The rising ring ends at alturaCorpo + 0.32 with radius 0.34, the same values the halo
        // uses. Switching at 0.65 s, after the 0.6 s rise window, therefore lands in the same
        // place.
        if (t < 0.65) {
            anel(P, pe[0], yA, pe[2], rA, 0.05, FxMat.ss(0.0, 0.1, t), CEU, t * 2);
        } else {
            halo(P, pe[0], pe[1] + alturaCorpo + 0.32, pe[2], 0.34, sai, t);
        }
        // pilar de luz acima da cabeça, sem cobrir o corpo
        coluna(P, pe[0], pe[1] + alturaCorpo + 0.6, pe[2], 16.0, 0.3 + 0.5 * FxMat.soco(t, 0.6, 0.08, 0.4),
                0.35 * FxMat.ss(0.0, 0.3, t) * (1 - FxMat.ss(1.0, 2.2, t)));
        // aro com marcas que se abre no chão
        double ab = FxMat.ss(0.6, 1.0, t);
        anel(P, pe[0], pe[1] + 0.05, pe[2], 0.4 + 2.1 * FxMat.eout(ab), 0.06, FxMat.ss(0.58, 0.65, t) * sai, CEU, t * 0.4);
        marcas(P, pe[0], pe[1] + 0.05, pe[2], 0.4 + 2.1 * FxMat.eout(ab), 12, 0.3, FxMat.ss(0.58, 0.65, t) * sai, PEROLA, t * 0.4);
        // clarão na cabeça + brilho no corpo
        double pico = FxMat.soco(t, 0.6, 0.06, 0.3);
        P.estrela(pe[0], pe[1] + alturaCorpo + 0.32, pe[2], 3.0 * pico, 3.0 * pico, 0, 1, 1, 1, 0.85 * pico);
        P.sprite(pe[0], pe[1] + 1.0, pe[2], 2.4, 3.2, 0, CEU[0], CEU[1], CEU[2], 0.4 * pico);
        penas(P, pe, 1.8, t, sai * FxMat.ss(0.5, 0.9, t), 89);
    }

    /** Gerador pseudoaleatório determinístico e decorativo, reiniciado por semente. */
    static final class Sorteio {
        /**
         * The same seed always replays the same sequence, so particles keep their places from
         * frame to frame. This one instance is reseeded by each gesture, so a gesture must finish
         * its draws before calling another that reseeds. Adding or removing an r() call in a loop
         * reshuffles every particle after it.
         */
        private int a;

        Sorteio semear(int s) {
            a = s;
            return this;
        }

        /**
         * Each call advances the state and mixes it. Masking to an unsigned 32-bit value and
         * dividing by 2^32 gives a result in [0, 1).
         */
        double r() {
            a += 0x6D2B79F5;
            int t = a;
            t = (t ^ (t >>> 15)) * (t | 1);
            t ^= t + (t ^ (t >>> 7)) * (t | 61);
            return ((t ^ (t >>> 14)) & 0xFFFFFFFFL) / 4294967296.0;
        }
    }

    private final Sorteio SORTE = new Sorteio();
}
