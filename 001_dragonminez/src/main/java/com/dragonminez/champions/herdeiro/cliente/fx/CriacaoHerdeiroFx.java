package com.dragonminez.champions.herdeiro.cliente.fx;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;

/**
 * Visuais de criação do Herdeiro: anéis, trechos no chão, folhas, pétalas e sementes em voo,
 * desenhados com véu, glow e núcleo.
 */
public final class CriacaoHerdeiroFx extends HerdeiroFxBase {

    public static final double BROTO_VIDA = 12.0;
    public static final double BROTO_PREP_FORTE = 0.2;
    public static final double SEMENTE_AFUNDA = 0.12;
    public static final double BROTO_NASCE = 0.55;
    public static final double CICLO_DESCE = 0.32;
    public static final double FLOR_ESTALO = 0.18;
    public static final double ESPINHO_ESTALO = 0.12;
    public static final double PRENDE = 1.50;
    public static final double PRENDE_FORTE = 2.00;
    public static final double TERRA_EXTRA = 1.00;
    public static final double FLOR_DUR = 2.10;
    public static final double FLOR_DUR_PRIMAVERA = 2.90;
    public static final double MURCHA_DUR = 1.00;
    public static final double MAO_PREP = 0.45;
    public static final double MAO_DUR = 2.00;
    public static final double MAO_ALT = 1.60;
    public static final double MAO_QUEDA = 0.14;
    public static final double MAO_RASTRO = 1.10;
    public static final double FLORADA_PREP = 0.60;
    public static final double FLORADA_ATRASO = 1.00;
    public static final double FLORADA_R = 16.0;
    public static final double FLORADA_RASTRO = 2.00;
    public static final double ARVORE_PREP = 0.50;
    public static final double ARVORE_DUR = 8.0;
    public static final double ARVORE_CRESCE = 0.70;
    public static final double ARVORE_FIM = 0.90;
    public static final double TIRO_VOO = 0.30;
    public static final double TIRO_DUR = 0.90;
    public static final double GENESE_PREPARO = 1.2;
    public static final double GENESE_CAMPO = 8.0;
    public static final double GENESE_R = 10.0;
    public static final double GENESE_FIM = 0.70;
    /**
     * Equals GENESE_PREPARO + GENESE_CAMPO + GENESE_FIM (1.2 + 8.0 + 0.7) as that sum comes out in
     * double arithmetic.
     */
    public static final double GENESE_DUR = 9.899999999999999;
    public static final double PURIFICA_DUR = 1.7;
    public static final double VIDA_DUR = 8.0;
    public static final double VIDA_FORMA = 0.45;
    public static final double VIDA_QUEBRA_DUR = 1.5;
    public static final double POLEN_VOO = 0.55;
    public static final double POLEN_DUR = 1.5;
    public static final double TRANSMUTA_PEGA = 0.18;
    public static final double TRANSMUTA_DUR = 1.7;
    public static final double DUALIDADE_ESTALO = 0.32;
    public static final double DUALIDADE_DUR = 2.7;

    private static final double[] QUENTE = {1.0, 0.93, 0.74};
    private static final double[] VEU_VERDE = {0.04, 0.20, 0.06};
    private static final double[] VEU_OURO = {0.22, 0.13, 0.02};
    private static final double[] VEU_TERRA = {0.12, 0.07, 0.015};
    private static final double[] SECO = {0.42, 0.27, 0.09};
    private static final double[] NUC_SECO = {0.20, 0.13, 0.05};
    private static final double[] ESPINHO = {1.00, 0.40, 0.12};
    private static final double[] NUC_ESPINHO = {0.42, 0.15, 0.05};
    private static final double[] TAPETE = {0.85, 0.62, 0.22};
    private static final double[] NUC_FACHO = {0.38, 0.23, 0.05};
    private static final double[] CORPO_OURO = {0.66, 0.44, 0.10};
    private static final double[] CORPO_VERDE = {0.16, 0.50, 0.18};
    private static final double[] CORPO_AZUL = {0.30, 0.50, 0.80};

    private final double[][] q3 = new double[64][3];
    /**
     * Per-point width and alpha shared by every drawing method. Each call overwrites them, so a
     * method must finish drawing before the next one fills them.
     */
    private final double[] wb = new double[64];
    private final double[] ab = new double[64];
    private double kw = 1.0;
    private double ka = 1.0;
    // largura e alfa por ponto, escaladas pelos fatores da passada atual
    private final PincelFx.F LW = i -> wb[i] * kw;
    private final PincelFx.F LA = i -> ab[i] * ka;
    private final double[] u0 = new double[3];
    private final double[] u1 = new double[3];
    private final double[] u2 = new double[3];
    private final double[] u3 = new double[3];
    private final double[] u4 = new double[3];

    /** Desenha a curva em até três passadas: véu, glow e núcleo, cada uma com sua cor e escala. */
    private void tracar(PincelFx fx, double[][] pontos, int n, double[] corVeu, double kwVeu, double kaVeu, double[] corGlow, double kaGlow, double[] corNuc, double kwNuc, double kaNuc, boolean fechado) {
        if (n < 2) return;
        if (corVeu != null && kaVeu > 0.003) {
            int nOut = n;
            // Closing writes one extra point at index n into the caller's point array and into
            // wb/ab, so this only runs while n + 1 still fits the 64-slot width and alpha buffers.
            // At n = 64 the veil is drawn open.
            if (fechado && n < 64) {
                // fecha o véu repetindo o primeiro ponto no fim
                System.arraycopy(pontos[0], 0, pontos[n], 0, 3);
                wb[n] = wb[0];
                ab[n] = ab[0];
                nOut = n + 1;
            }
            // LW and LA read kw and ka when the brush calls them, so each pass must set both
            // factors before its call. Glow always uses width factor 1.0.
            this.kw = kwVeu;
            this.ka = kaVeu;
            fx.veu(pontos, nOut, LW, LA, corVeu[0], corVeu[1], corVeu[2]);
        }
        if (corGlow != null && kaGlow > 0.003) {
            this.kw = 1.0;
            this.ka = kaGlow;
            fx.glow(pontos, n, LW, LA, corGlow[0], corGlow[1], corGlow[2], fechado);
        }
        if (corNuc != null && kaNuc > 0.003) {
            this.kw = kwNuc;
            this.ka = kaNuc;
            fx.nucleo(pontos, n, LW, LA, corNuc[0], corNuc[1], corNuc[2], fechado, false);
        }
    }

    /** Anel horizontal em torno do eixo Y, inteiro ou parcial; o parcial ganha ponta incandescente. */
    private void anel(PincelFx fx, double cx, double cy, double cz, double raio, double ang0, double fracao, int segs, double largura, double alfa, double[] corVeu, double intensVeu, double[] corGlow, double[] corNuc, double forca) {
        if (alfa <= 0.003 || raio <= 0.01 || fracao <= 0.003) return;
        // Capping n at 62 leaves room for the extra closing point tracar may add, so at most 63 of
        // the 64 buffer slots are used.
        int nMax = Math.max(6, Math.min(segs, 62));
        boolean fechado = fracao >= 0.999;
        // A partial ring gets about one point per segment covered, plus the endpoint. Example:
        // nMax = 24 and fracao = 0.5 give 13 points over half a turn.
        int n = fechado ? nMax : Math.max(3, Math.min(62, (int) Math.ceil(nMax * fracao) + 1));
        // A closed ring stops one segment short of a full turn so no point repeats the start;
        // fechado closes the gap. Example: nMax = 12 puts the last point at 330°.
        double passo = fechado ? (Math.PI * 2.0) * (nMax - 1) / nMax : (Math.PI * 2.0) * fracao;
        for (int k = 0; k < n; k++) {
            double ang = ang0 + passo * k / (n - 1.0);
            pts[k][0] = cx + Math.cos(ang) * raio;
            pts[k][1] = cy;
            pts[k][2] = cz + Math.sin(ang) * raio;
            wb[k] = largura;
            ab[k] = fechado ? alfa : alfa * (0.75 + 0.25 * FxMat.ss(0.7, 1.0, k / (n - 1.0)));
        }
        // wb holds largura, so the core factor forca / largura makes the core width equal forca
        // whatever the ring width is. The 1e-6 floor avoids dividing by zero.
        tracar(fx, pts, n, corVeu, 1.3, intensVeu, corGlow, 0.8, corNuc, forca / Math.max(1e-6, largura), 0.95, fechado);
        if (!fechado) pt(fx, pts[n - 1][0], cy + 0.02, pts[n - 1][2], QUENTE, 0.7 * alfa, largura * 0.9 + 0.04);
    }

    /** Trecho achatado no chão com ponta incandescente enquanto cresce. */
    private void linhaChao(PincelFx fx, double xa, double za, double xb, double zb, double y, double comp, double larg, double alfa, double[] corVeu, double[] corGlow, double[] corNuc) {
        if (alfa <= 0.003 || comp <= 0.003) return;
        int n = 10;
        for (int k = 0; k < n; k++) {
            // comp is the fraction of the a→b segment drawn so far. Example: comp = 0.5 puts the
            // last point at the midpoint, and the glowing tip is added only while comp < 0.999.
            double t = comp * k / (n - 1.0);
            pts2[k][0] = FxMat.lerp(xa, xb, t);
            pts2[k][1] = y;
            pts2[k][2] = FxMat.lerp(za, zb, t);
            wb[k] = larg;
            ab[k] = alfa;
        }
        tracar(fx, pts2, n, corVeu, 1.35, 0.35, corGlow, 0.75, corNuc, 0.20, 0.9, false);
        if (comp < 0.999) pt(fx, pts2[n - 1][0], y + 0.02, pts2[n - 1][2], QUENTE, 0.7 * alfa, larg + 0.05);
    }

    /** Folha 3-D: curva que sai da base na direção e inclinação dadas, com nervura interna. */
    private void folha(PincelFx fx, double cx, double cy, double cz, double angDir, double angInc, double comp, double larg, double curva, int tipo, double alfa, double[] corGlow, double[] corNuc, double[] corVeu) {
        if (alfa <= 0.003 || comp <= 0.01) return;
        int n = 7;
        double cosDir = Math.cos(angDir), sinDir = Math.sin(angDir);
        double cosTilt = Math.cos(angInc), sinTilt = Math.sin(angInc);
        for (int k = 0; k < n; k++) {
            double u = k / (n - 1.0);
            double horiz = comp * u * cosTilt;
            double vert = comp * u * sinTilt + curva * comp * u * u;
            pts2[k][0] = cx + cosDir * horiz;
            pts2[k][1] = cy + vert;
            pts2[k][2] = cz + sinDir * horiz;
            // The sine's argument starts at 0.05π or 0.06π, so the base keeps some width, and it
            // reaches π at u = 1, so the tip narrows to the 0.004 floor.
            double fator = tipo == 0 ? Math.pow(Math.sin(Math.PI * Math.min(1.0, 0.05 + 0.95 * u)), 0.8) : Math.pow(Math.sin(Math.PI * Math.min(1.0, 0.06 + 0.94 * Math.pow(u, 0.72))), 0.55);
            wb[k] = larg * fator + 0.004;
            // Alpha rises from folhaBase at the base to full over the first 35% of the leaf. With
            // the default 1.0 this ramp is flat.
            ab[k] = alfa * FxMat.lerp(folhaBase, 1.0, FxMat.ss(0.0, 0.35, u));
        }
        tracar(fx, pts2, n, corVeu, 1.22, 0.42, corGlow, 0.80, corNuc, tipo == 0 ? 0.12 : 0.16, tipo == 0 ? 0.85 : 0.55, false);
    }

    private double folhaBase = 1.0;
    private final double[] ax3 = new double[3];
    private final double[] sx3 = new double[3];
    private final double[] db3 = new double[3];

    /** Pétala: a largura do corpo segue o quanto a face está voltada para o olho da câmera; depois vem o contorno. */
    private void petalaContorno(PincelFx fx, double cx, double cy, double cz, double[] eixoP, double[] sentidoP, double[] dobraP, double comp, double largura, double curva, double alfa, double[] corGlow, double[] corNuc, double[] corVeu, double intens, boolean contorno) {
        if (alfa <= 0.003 || comp <= 0.02) return;
        int nPts = 8;
        int m = 0;
        double[] olho = fx.olho();
        double nx = eixoP[1] * sentidoP[2] - eixoP[2] * sentidoP[1];
        double ny = eixoP[2] * sentidoP[0] - eixoP[0] * sentidoP[2];
        double nz = eixoP[0] * sentidoP[1] - eixoP[1] * sentidoP[0];
        double vx = cx + eixoP[0] * comp * 0.5 - olho[0];
        double vy = cy + eixoP[1] * comp * 0.5 - olho[1];
        double vz = cz + eixoP[2] * comp * 0.5 - olho[2];
        double dist = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // The normal is eixo × sentido. fator is the absolute cosine between it and the ray from
        // the eye to the petal's middle: 1 when face-on, near 0 when seen edge-on. The guard
        // covers an eye sitting on that point.
        double fator = dist < 1e-6 ? 1.0 : Math.abs(nx * vx + ny * vy + nz * vz) / dist;
        for (int k = 0; k < nPts; k++) {
            double t = k / (nPts - 1.0);
            double deslo = curva * comp * t * t;
            pts2[k][0] = cx + eixoP[0] * comp * t + dobraP[0] * deslo;
            pts2[k][1] = cy + eixoP[1] * comp * t + dobraP[1] * deslo;
            pts2[k][2] = cz + eixoP[2] * comp * t + dobraP[2] * deslo;
            // The 0.18 floor keeps an edge-on petal body from vanishing.
            wb[k] = largura * formaPetala(t) * Math.max(0.18, fator) * 0.92 + 0.005;
            ab[k] = alfa;
        }
        if (corVeu != null && intens > 0.003) {
            kw = 1.0;
            this.ka = intens;
            fx.veu(pts2, nPts, LW, LA, corVeu[0], corVeu[1], corVeu[2]);
        }
        // This overwrites wb with a thin sine profile. It runs after the veil pass because the
        // veil already used the shaped widths.
        if (contorno) {
            for (int k = 0; k < nPts; k++) {
                wb[k] = 0.035 + 0.020 * Math.sin(Math.PI * k / (nPts - 1.0));
            }
            kw = 1.0;
            this.ka = 0.45;
            fx.glow(pts2, nPts, LW, LA, corGlow[0], corGlow[1], corGlow[2], false);
        }
        // contorno fechado: um lado da base à ponta, o outro de volta
        for (int k = 0; k < nPts; k++) {
            double t = k / (nPts - 1.0);
            double alarg = largura * 0.5 * formaPetala(t);
            double deslo = curva * comp * t * t;
            pts[m][0] = cx + eixoP[0] * comp * t + dobraP[0] * deslo + sentidoP[0] * alarg;
            pts[m][1] = cy + eixoP[1] * comp * t + dobraP[1] * deslo + sentidoP[1] * alarg;
            pts[m][2] = cz + eixoP[2] * comp * t + dobraP[2] * deslo + sentidoP[2] * alarg;
            m++;
        }
        // formaPetala(1) is 0, so both sides meet at the tip. The return side starts at nPts − 2
        // to avoid repeating the tip, and it stops before k = 0 because the closed flag joins it
        // back to the base. That gives 8 + 6 = 14 points.
        for (int k = nPts - 2; k >= 1; k--) {
            double t = k / (nPts - 1.0);
            double alarg = largura * 0.5 * formaPetala(t);
            double deslo = curva * comp * t * t;
            pts[m][0] = cx + eixoP[0] * comp * t + dobraP[0] * deslo - sentidoP[0] * alarg;
            pts[m][1] = cy + eixoP[1] * comp * t + dobraP[1] * deslo - sentidoP[1] * alarg;
            pts[m][2] = cz + eixoP[2] * comp * t + dobraP[2] * deslo - sentidoP[2] * alarg;
            m++;
        }
        // Width is capped at 2 here, so the outline thickness stays between 0.045 and 0.089.
        double espessura = 0.045 + 0.022 * Math.min(2.0, largura);
        for (int k = 0; k < m; k++) {
            wb[k] = espessura;
            ab[k] = alfa;
        }
        kw = 1.0;
        this.ka = 0.85;
        fx.glow(pts, m, LW, LA, corGlow[0], corGlow[1], corGlow[2], true);
        kw = 0.30;
        this.ka = 0.95;
        fx.nucleo(pts, m, LW, LA, corNuc[0], corNuc[1], corNuc[2], true, false);
    }

    private static double formaPetala(double t) {
        return Math.pow(Math.sin(Math.PI * Math.min(1.0, 0.04 + 0.96 * Math.pow(t, 0.78))), 0.6);
    }

    /** Pétala orientada por ângulo e inclinação: monta os eixos da peça e desenha o contorno. */
    private void petalaChao(PincelFx fx, double cx, double cy, double cz, double ang, double inc, double comp, double largura, double curva, double alfa, double[] corGlow, double[] corNuc, double[] corVeu, double intens, boolean contorno) {
        double cosA = Math.cos(ang);
        double sinA = Math.sin(ang);
        double cosI = Math.cos(inc);
        double sinI = Math.sin(inc);
        // ax3 runs along the petal, tilted up by inc. sx3 is the horizontal side, and db3 is the
        // bend direction. The three are mutually perpendicular unit vectors. They are shared
        // fields, so petalaContorno must consume them before any other petal call.
        ax3[0] = cosA * cosI;
        ax3[1] = sinI;
        ax3[2] = sinA * cosI;
        sx3[0] = -sinA;
        sx3[1] = 0.0;
        sx3[2] = cosA;
        db3[0] = -cosA * sinI;
        db3[1] = cosI;
        db3[2] = -sinA * sinI;
        petalaContorno(fx, cx, cy, cz, ax3, sx3, db3, comp, largura, curva, alfa, corGlow, corNuc, corVeu, intens, contorno);
    }

    /** Pétala solta: traço curto de quatro pontos, arqueado e orientado pelo ângulo. */
    private void petalaSolta(PincelFx fx, double cx, double cy, double cz, double ang, double comp, double alfa, double[] corGlow, double[] corNuc) {
        if (alfa <= 0.003) return;
        double dx = Math.cos(ang) * 0.9;
        // The vertical tilt uses ang * 0.73, so it does not repeat in step with the heading.
        double dy = Math.sin(ang * 0.73) * 0.45;
        double dz = Math.sin(ang) * 0.9;
        // k1 and k3 push the middle points sideways, perpendicular to the heading, and k2 lifts
        // them; this arches the stroke. The end widths of 0.008 taper it to points.
        double k1 = 0.20 * comp * dz, k2 = 0.24 * comp, k3 = -0.20 * comp * dx;
        pts2[0][0] = cx - dx * comp;
        pts2[0][1] = cy - dy * comp;
        pts2[0][2] = cz - dz * comp;
        pts2[1][0] = cx - dx * comp * 0.3 + k1;
        pts2[1][1] = cy - dy * comp * 0.3 + k2;
        pts2[1][2] = cz - dz * comp * 0.3 + k3;
        pts2[2][0] = cx + dx * comp * 0.35 + k1 * 0.8;
        pts2[2][1] = cy + dy * comp * 0.35 + k2 * 0.8;
        pts2[2][2] = cz + dz * comp * 0.35 + k3 * 0.8;
        pts2[3][0] = cx + dx * comp;
        pts2[3][1] = cy + dy * comp;
        pts2[3][2] = cz + dz * comp;
        wb[0] = 0.008;
        wb[1] = comp * 0.85;
        wb[2] = comp * 0.75;
        wb[3] = 0.008;
        ab[0] = ab[1] = ab[2] = ab[3] = alfa;
        // This compares array references, so only the shared VERDE or VERDE_CLARO arrays get the
        // green veil. An equal copy gets gold.
        double[] corVeu = corGlow == HerdeiroCores.VERDE || corGlow == HerdeiroCores.VERDE_CLARO ? VEU_VERDE : VEU_OURO;
        tracar(fx, pts2, 4, corVeu, 1.15, 0.32, corGlow, 0.85, corNuc, 0.14, 0.6, false);
    }

    /** Semente: véu, halo, pontos de brilho e estrela. */
    private void semente(PincelFx fx, double cx, double cy, double cz, double raio, double alfa, double brilho) {
        if (alfa <= 0.003) return;
        u4[0] = cx;
        u4[1] = cy;
        u4[2] = cz;
        fx.spriteVeu(cx, cy, cz, raio * 3.0, raio * 3.0, VEU_OURO[0], VEU_OURO[1], VEU_OURO[2], 0.5 * alfa);
        halo(fx, u4, raio * 2.2, HerdeiroCores.OURO, 0.38 * alfa);
        pt(fx, cx, cy, cz, HerdeiroCores.OURO, 0.75 * alfa, raio * 1.7);
        pt(fx, cx, cy, cz, QUENTE, 0.8 * alfa, raio * 0.8);
        fx.estrela(cx, cy, cz, raio * 4.0, raio * 4.0, brilho, HerdeiroCores.NUC_OURO[0], HerdeiroCores.NUC_OURO[1], HerdeiroCores.NUC_OURO[2], 0.5 * alfa);
    }

    private final double[] sv = new double[3];

    public static final double BROTO_H = 0.84;
    public static final double BROTO_H_FORTE = 1.20;
    public static final double ARVORE_H = 3.3;

    /** Semente voando num arco, com cauda e faíscas atrás dela. */
    private void sementeVoo(PincelFx fx, double[] origem, double[] destino, double progresso, double largura, double alfa, int seed) {
        if (alfa <= 0.003) return;
        // The arc height grows with horizontal distance. Example: a 10-unit throw peaks 0.35 + 1.0
        // = 1.35 above the straight line.
        double altura = 0.35 + 0.1 * Math.sqrt(sq(destino[0] - origem[0]) + sq(destino[2] - origem[2]));
        int nArco = 12;
        for (int k = 0; k < nArco; k++) {
            // The tail samples the path 0.03 of progress apart for each point, covering about 0.33
            // behind the seed. Points clamped to t = 0 get alpha 0, so the tail stays hidden
            // before departure.
            double t = Math.max(0.0, progresso - k * 0.03);
            arco(origem, destino, altura, t, pts[k]);
            wb[k] = (0.1 + 0.7 * largura) * (1.0 - (double) k / nArco) + 0.006;
            ab[k] = alfa * (1.0 - (double) k / nArco) * (t > 0.0 ? 1 : 0);
        }
        tracar(fx, pts, nArco, VEU_OURO, 1.35, 0.40, HerdeiroCores.OURO, 0.80, HerdeiroCores.NUC_OURO, 0.22, 0.90, false);
        // rastro de faíscas que morrem atrás da semente
        for (int k = 0; k < 8; k += Math.max(1, fx.passo())) {
            double tp = progresso - 0.05 - k * 0.04;
            if (tp <= 0.0) continue;
            arco(origem, destino, altura, tp, sv);
            double fr = 1.0 - k / 8.0;
            // hash1 on (k, seed … seed + 3) gives every spark a jitter and colour that depend only
            // on k and the seed, so they stay the same from frame to frame. Older sparks also sink
            // by up to 0.1.
            pt(fx, sv[0] + (FxMat.hash1(k, seed) - 0.5) * 0.25, sv[1] + (FxMat.hash1(k, seed + 1) - 0.5) * 0.25 - 0.1 * (1.0 - fr), sv[2] + (FxMat.hash1(k, seed + 2) - 0.5) * 0.25, FxMat.hash1(k, seed + 3) > 0.5 ? HerdeiroCores.OURO : HerdeiroCores.VERDE, 0.7 * alfa * fr, 0.06);
        }
        arco(origem, destino, altura, progresso, sv);
        semente(fx, sv[0], sv[1], sv[2], largura, alfa, progresso * 9.0);
    }

    /** Ponto de um arco parabólico entre a e b, com a altura dada no meio. */
    private static void arco(double[] a, double[] b, double altura, double t, double[] saida) {
        saida[0] = FxMat.lerp(a[0], b[0], t);
        saida[2] = FxMat.lerp(a[2], b[2], t);
        // 4t(1 − t) is 0 at both ends and 1 at t = 0.5, so altura is the extra height at the
        // midpoint.
        saida[1] = FxMat.lerp(a[1], b[1], t) + altura * 4.0 * t * (1.0 - t);
    }

    private static double sq(double x) {
        return x * x;
    }
}
