/*
 * Draws the Herdeiro's creation effects in world space by turning a time or progress value into
 * curves, points, halos and sprites on a PincelFx brush: sprouts on seals, healing flowers, thorn
 * binds, a growing tree, the Kaioshin hand, a ground bloom, the genesis field and several short
 * phases. Every shape is first laid out in the scratch arrays pts, pts2, wb and ab, then passed to
 * tracar, which draws veil, glow and core passes. Each pass gets its own width and alpha scale,
 * stored in kw and ka and read back through the LW and LA lambdas. All helpers write into these
 * same buffers, so a caller must be done with its points before it calls another helper. Variation
 * comes from FxMat.hash1 keyed on a loop index and a seed, not from a random generator.
 */
package com.dragonminez.champions.herdeiro.cliente.fx;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;

/**
 * Visuais de criação do Herdeiro: anéis, trechos no chão, folhas, pétalas e sementes em voo,
 * desenhados com véu, glow e núcleo.
 */
public final class CriacaoHerdeiroFx extends HerdeiroFxBase {

    /**
     * Public timings and sizes. Several have the same value as literals written inline in the
     * methods below, for example FLOR_DUR and FLOR_DUR_PRIMAVERA in brotoFlorCura, ESPINHO_ESTALO
     * as su in brotoEspinhos, and TIRO_VOO and TIRO_DUR in arvoreTiro. Changing a constant here
     * does not change those literals.
     */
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
     * Equals GENESE_PREPARO + GENESE_CAMPO + GENESE_FIM as the double sum 1.2 + 8.0 + 0.7
     * evaluates. The short genese overload stops drawing at that same total, start + span + 0.7.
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

    /**
     * Hot near-white tone that sits on top of the coloured passes: arc tips, seed centres, seal
     * vertices, sparks and the bud core.
     */
    private static final double[] QUENTE = {1.0, 0.93, 0.74};

    // Paleta do broto.
    private static final double[] VEU_VERDE = {0.04, 0.20, 0.06};
    /**
     * Gold veil, the default underlay. It is also the fallback in veuDe and the veil that
     * petalaSolta uses whenever the glow colour is not one of the two greens.
     */
    private static final double[] VEU_OURO = {0.22, 0.13, 0.02};
    private static final double[] VEU_TERRA = {0.12, 0.07, 0.015};
    /**
     * Dry palette. broto switches the whole plant to SECO and NUC_SECO once seco passes 0.5, and
     * brotoMurcha and the withering thorn binds draw their falling petals in it.
     */
    private static final double[] SECO = {0.42, 0.27, 0.09};
    private static final double[] NUC_SECO = {0.20, 0.13, 0.05};
    /**
     * Thorn orange. It is used by the blue thorn bind, the tree's charged spikes and the sprout's
     * thorn ring, and veuDe pairs it with the earth veil.
     */
    private static final double[] ESPINHO = {1.00, 0.40, 0.12};
    private static final double[] NUC_ESPINHO = {0.42, 0.15, 0.05};
    /**
     * Veil tone of the seven concentric floor rings that genese lays under its circle.
     */
    private static final double[] TAPETE = {0.85, 0.62, 0.22};
    /**
     * Core colour of facho's beam. It is dimmer than NUC_OURO so the tall beam does not overpower
     * the flower below it.
     */
    private static final double[] NUC_FACHO = {0.38, 0.23, 0.05};
    /**
     * Interior fills that corpoDe returns for gold, green and blue petals. genese and dualidade
     * also pass CORPO_OURO directly.
     */
    private static final double[] CORPO_OURO = {0.66, 0.44, 0.10};
    private static final double[] CORPO_VERDE = {0.16, 0.50, 0.18};
    private static final double[] CORPO_AZUL = {0.30, 0.50, 0.80};

    private final double[][] q3 = new double[64][3];
    /**
     * Per-point width (wb) and alpha (ab) buffers shared by every shape builder. With 64 entries,
     * no curve can hold more than 64 points including the extra slot that closed shapes write at
     * index n.
     */
    private final double[] wb = new double[64];
    private final double[] ab = new double[64];
    /**
     * Scale factors for one pass. They are set just before each fx.veu, fx.glow or fx.nucleo call,
     * so a single filled buffer can be drawn at several widths and strengths without being
     * rewritten.
     */
    private double kw = 1.0;
    private double ka = 1.0;
    /**
     * The lambdas read kw and ka when the brush calls them. kw and ka must therefore hold the
     * intended pass values at the moment each fx call runs, not when wb and ab were filled.
     */
    private final PincelFx.F LW = i -> wb[i] * kw;
    private final PincelFx.F LA = i -> ab[i] * ka;

    /**
     * Scratch 3-vectors for temporary centres. u4 holds most halo and seed centres, u0 positions
     * around a circle, u1 and u2 the ends of arcs and wires, and u3 an arc sample or a flight
     * destination. Each one stays valid only until the next helper that writes it.
     */
    private final double[] u0 = new double[3];
    private final double[] u1 = new double[3];
    private final double[] u2 = new double[3];
    private final double[] u3 = new double[3];
    private final double[] u4 = new double[3];

    /** Desenha a curva em até três passadas: véu, glow e núcleo, cada uma com sua cor e escala. */
    private void tracar(PincelFx fx, double[][] pontos, int n, double[] corVeu, double kwVeu, double kaVeu, double[] corGlow, double kaGlow, double[] corNuc, double kwNuc, double kaNuc, boolean fechado) {
        // Fewer than two points cannot form a segment. Each pass is also skipped when its colour
        // is null or its alpha scale is 0.003 or less, which is how callers turn passes off.
        if (n < 2) return;
        if (corVeu != null && kaVeu > 0.003) {
            int nOut = n;
            // Closing the veil writes one slot past the last point. At n = 64 there is no free
            // slot, so the veil is drawn open rather than writing outside the 64-entry width and
            // alpha buffers.
            if (fechado && n < 64) {
                // fecha o véu repetindo o primeiro ponto no fim
                System.arraycopy(pontos[0], 0, pontos[n], 0, 3);
                wb[n] = wb[0];
                ab[n] = ab[0];
                nOut = n + 1;
            }
            // Callers pass kwVeu above 1 (1.2 to 1.6), so the veil spreads wider than the glow and
            // core it sits under.
            this.kw = kwVeu;
            this.ka = kaVeu;
            fx.veu(pontos, nOut, LW, LA, corVeu[0], corVeu[1], corVeu[2]);
        }
        // Glow keeps the stored width (kw 1) and scales only alpha. Unlike the veil, it gets the
        // original n and the closed flag, so the brush does any closing itself.
        if (corGlow != null && kaGlow > 0.003) {
            this.kw = 1.0;
            this.ka = kaGlow;
            fx.glow(pontos, n, LW, LA, corGlow[0], corGlow[1], corGlow[2], fechado);
        }
        // The core goes last with the narrowest width factor so it lies on top of the glow. The
        // final argument is false in every call from this class.
        if (corNuc != null && kaNuc > 0.003) {
            this.kw = kwNuc;
            this.ka = kaNuc;
            fx.nucleo(pontos, n, LW, LA, corNuc[0], corNuc[1], corNuc[2], fechado, false);
        }
    }

    /** Anel horizontal em torno do eixo Y, inteiro ou parcial; o parcial ganha ponta incandescente. */
    private void anel(PincelFx fx, double cx, double cy, double cz, double raio, double ang0, double fracao, int segs, double largura, double alfa, double[] corVeu, double intensVeu, double[] corGlow, double[] corNuc, double forca) {
        // fracao is the share of a full turn to draw. Rings that are invisible, have almost no
        // radius or almost no arc return before any buffer is touched.
        if (alfa <= 0.003 || raio <= 0.01 || fracao <= 0.003) return;
        // Clamping the segment count to 6..62 keeps the closing copy in tracar inside the 64-entry
        // buffers.
        int nMax = Math.max(6, Math.min(segs, 62));
        boolean fechado = fracao >= 0.999;
        // Example: segs 36 with fracao 0.5 gives nMax = 36 and n = ceil(18) + 1 = 19 points over
        // half a turn. A closed ring always uses all nMax points.
        int n = fechado ? nMax : Math.max(3, Math.min(62, (int) Math.ceil(nMax * fracao) + 1));
        // A closed ring ends one step short of a full turn (35/36 of it for 36 points), so the
        // first point is not repeated and tracar closes the loop. An open arc spans exactly fracao
        // of a turn starting at ang0.
        double passo = fechado ? (Math.PI * 2.0) * (nMax - 1) / nMax : (Math.PI * 2.0) * fracao;
        for (int k = 0; k < n; k++) {
            double ang = ang0 + passo * k / (n - 1.0);
            pts[k][0] = cx + Math.cos(ang) * raio;
            pts[k][1] = cy;
            pts[k][2] = cz + Math.sin(ang) * raio;
            wb[k] = largura;
            // Closed rings have uniform alpha. Open arcs scale alpha by 0.75 plus 0.25 times
            // FxMat.ss of the point's position past 0.7 of the arc, so the weighting changes only
            // near the growing end.
            ab[k] = fechado ? alfa : alfa * (0.75 + 0.25 * FxMat.ss(0.7, 1.0, k / (n - 1.0)));
        }
        // The core width factor forca / largura cancels the band width, because the brush
        // multiplies wb (largura) by kw. The core is therefore forca wide whatever the band:
        // largura 0.09 and forca 0.03 give kw 0.333 and a core width of 0.03. The 1e-6 floor
        // avoids dividing by zero.
        tracar(fx, pts, n, corVeu, 1.3, intensVeu, corGlow, 0.8, corNuc, forca / Math.max(1e-6, largura), 0.95, fechado);
        // Only partial arcs pass their last sample to pt with QUENTE, 0.02 higher, so the moving
        // end of an opening ring stands out.
        if (!fechado) pt(fx, pts[n - 1][0], cy + 0.02, pts[n - 1][2], QUENTE, 0.7 * alfa, largura * 0.9 + 0.04);
    }

    /** Trecho achatado no chão com ponta incandescente enquanto cresce. */
    private void linhaChao(PincelFx fx, double xa, double za, double xb, double zb, double y, double comp, double larg, double alfa, double[] corVeu, double[] corGlow, double[] corNuc) {
        // Flat ground stroke from (xa, za) toward (xb, zb) at height y. comp is the share of that
        // path to draw, not a length.
        if (alfa <= 0.003 || comp <= 0.003) return;
        int n = 10;
        for (int k = 0; k < n; k++) {
            // t runs from 0 to comp over the ten samples, so comp 0.5 ends the stroke halfway
            // between the two ends.
            double t = comp * k / (n - 1.0);
            pts2[k][0] = FxMat.lerp(xa, xb, t);
            pts2[k][1] = y;
            pts2[k][2] = FxMat.lerp(za, zb, t);
            wb[k] = larg;
            ab[k] = alfa;
        }
        tracar(fx, pts2, n, corVeu, 1.35, 0.35, corGlow, 0.75, corNuc, 0.20, 0.9, false);
        // While the stroke is still growing (comp below 0.999), its leading end goes to pt with
        // QUENTE, slightly wider than the stroke.
        if (comp < 0.999) pt(fx, pts2[n - 1][0], y + 0.02, pts2[n - 1][2], QUENTE, 0.7 * alfa, larg + 0.05);
    }

    /** Folha 3-D: curva que sai da base na direção e inclinação dadas, com nervura interna. */
    private void folha(PincelFx fx, double cx, double cy, double cz, double angDir, double angInc, double comp, double larg, double curva, int tipo, double alfa, double[] corGlow, double[] corNuc, double[] corVeu) {
        if (alfa <= 0.003 || comp <= 0.01) return;
        int n = 7;
        // angDir turns the leaf about the vertical axis and angInc tilts it up from the ground.
        // The leaf's reach comp is split into horizontal and vertical parts by the cosine and sine
        // of the tilt.
        double cosDir = Math.cos(angDir), sinDir = Math.sin(angDir);
        double cosTilt = Math.cos(angInc), sinTilt = Math.sin(angInc);
        for (int k = 0; k < n; k++) {
            double u = k / (n - 1.0);
            double horiz = comp * u * cosTilt;
            // curva adds a quadratic lift of curva·comp·u². Positive values curl the tip upward,
            // and negative ones, such as the COPA_CAI values of -0.42 to -0.08 in arvore's canopy,
            // make it droop.
            double vert = comp * u * sinTilt + curva * comp * u * u;
            pts2[k][0] = cx + cosDir * horiz;
            pts2[k][1] = cy + vert;
            pts2[k][2] = cz + sinDir * horiz;
            // Width profile along the leaf. tipo 0 is a sine bump raised to 0.8 and offset by
            // 0.05, so the base is not zero-width; at u = 0.5 it gives sin(0.525π)^0.8 ≈ 0.997.
            // Any other tipo feeds u^0.72 into the sine and uses a flatter 0.55 exponent, which
            // moves the widest part toward the base.
            double fator = tipo == 0 ? Math.pow(Math.sin(Math.PI * Math.min(1.0, 0.05 + 0.95 * u)), 0.8) : Math.pow(Math.sin(Math.PI * Math.min(1.0, 0.06 + 0.94 * Math.pow(u, 0.72))), 0.55);
            // The 0.004 floor keeps the pointed tip, where the profile reaches zero, from
            // collapsing to nothing.
            wb[k] = larg * fator + 0.004;
            // folhaBase sets the alpha at the attached end relative to the tip. It is 1 (uniform)
            // except while arvore draws its canopy, when 0.2 makes the leaf bases fainter than
            // their tips.
            ab[k] = alfa * FxMat.lerp(folhaBase, 1.0, FxMat.ss(0.0, 0.35, u));
        }
        // Narrow leaves (tipo 0) get a thinner, brighter core (width 0.12, alpha 0.85) than broad
        // ones (0.16, 0.55).
        tracar(fx, pts2, n, corVeu, 1.22, 0.42, corGlow, 0.80, corNuc, tipo == 0 ? 0.12 : 0.16, tipo == 0 ? 0.85 : 0.55, false);
    }

    /**
     * Base-alpha factor read by folha. arvore lowers it only for the canopy and sets it back to
     * 1.0 afterwards. Without that reset, every leaf this instance drew later would keep the faded
     * base.
     */
    private double folhaBase = 1.0;
    /**
     * Scratch axis, side and bend vectors that petalaChao and vida fill before they call
     * petalaContorno.
     */
    private final double[] ax3 = new double[3];
    private final double[] sx3 = new double[3];
    private final double[] db3 = new double[3];

    /** Pétala: a largura do corpo segue o quanto a face está voltada para o olho da câmera; depois vem o contorno. */
    private void petalaContorno(PincelFx fx, double cx, double cy, double cz, double[] eixoP, double[] sentidoP, double[] dobraP, double comp, double largura, double curva, double alfa, double[] corGlow, double[] corNuc, double[] corVeu, double intens, boolean contorno) {
        if (alfa <= 0.003 || comp <= 0.02) return;
        int nPts = 8;
        int m = 0;
        // The face normal is eixoP × sentidoP. Both callers pass perpendicular unit vectors, so
        // the normal also has unit length. It is compared with the vector from the camera eye
        // (fx.olho()) to the petal's midpoint.
        double[] olho = fx.olho();
        double nx = eixoP[1] * sentidoP[2] - eixoP[2] * sentidoP[1];
        double ny = eixoP[2] * sentidoP[0] - eixoP[0] * sentidoP[2];
        double nz = eixoP[0] * sentidoP[1] - eixoP[1] * sentidoP[0];
        double vx = cx + eixoP[0] * comp * 0.5 - olho[0];
        double vy = cy + eixoP[1] * comp * 0.5 - olho[1];
        double vz = cz + eixoP[2] * comp * 0.5 - olho[2];
        double dist = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // fator is |normal · view| / dist, the absolute cosine between the face normal and the
        // view ray. A petal seen face-on keeps its full width, and one seen edge-on narrows down
        // to the 0.18 floor applied below. A midpoint at the eye falls back to 1.
        double fator = dist < 1e-6 ? 1.0 : Math.abs(nx * vx + ny * vy + nz * vz) / dist;
        for (int k = 0; k < nPts; k++) {
            double t = k / (nPts - 1.0);
            // deslo bends the centreline along dobraP quadratically, reaching curva·comp at the
            // tip. The outline below uses the same offset so the two stay aligned.
            double deslo = curva * comp * t * t;
            pts2[k][0] = cx + eixoP[0] * comp * t + dobraP[0] * deslo;
            pts2[k][1] = cy + eixoP[1] * comp * t + dobraP[1] * deslo;
            pts2[k][2] = cz + eixoP[2] * comp * t + dobraP[2] * deslo;
            // Example: largura 1 with formaPetala near 1 and fator 0.5 gives a body width of
            // 0.5·0.92 + 0.005 = 0.465. When the face is edge-on, the 0.18 floor keeps a sliver of
            // fill.
            wb[k] = largura * formaPetala(t) * Math.max(0.18, fator) * 0.92 + 0.005;
            ab[k] = alfa;
        }
        // The body fill is drawn only when an interior tone and intensity are given. Flowers that
        // are not carnudo pass a null tone and get an outline only.
        if (corVeu != null && intens > 0.003) {
            kw = 1.0;
            this.ka = intens;
            fx.veu(pts2, nPts, LW, LA, corVeu[0], corVeu[1], corVeu[2]);
        }
        // The optional centre stroke reuses the centreline in pts2 and overwrites wb with thin
        // widths that peak near 0.055 mid-petal.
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
        // The return side runs from index 6 down to 1, skipping the tip (7) and the base (0) that
        // the first loop already emitted. The outline therefore holds 8 + 6 = 14 points, and
        // closing it joins back to the base point.
        for (int k = nPts - 2; k >= 1; k--) {
            double t = k / (nPts - 1.0);
            double alarg = largura * 0.5 * formaPetala(t);
            double deslo = curva * comp * t * t;
            pts[m][0] = cx + eixoP[0] * comp * t + dobraP[0] * deslo - sentidoP[0] * alarg;
            pts[m][1] = cy + eixoP[1] * comp * t + dobraP[1] * deslo - sentidoP[1] * alarg;
            pts[m][2] = cz + eixoP[2] * comp * t + dobraP[2] * deslo - sentidoP[2] * alarg;
            m++;
        }
        // Outline thickness grows with largura but stops growing at largura 2, where it reaches
        // 0.045 + 0.044 = 0.089.
        double espessura = 0.045 + 0.022 * Math.min(2.0, largura);
        for (int k = 0; k < m; k++) {
            wb[k] = espessura;
            ab[k] = alfa;
        }
        kw = 1.0;
        this.ka = 0.85;
        // Both outline passes are drawn closed, so the brush joins the last return point to the
        // base.
        fx.glow(pts, m, LW, LA, corGlow[0], corGlow[1], corGlow[2], true);
        kw = 0.30;
        this.ka = 0.95;
        fx.nucleo(pts, m, LW, LA, corNuc[0], corNuc[1], corNuc[2], true, false);
    }

    /**
     * Petal half-width along t from 0 to 1. The 0.04 offset keeps the base open at about 0.29.
     * t^0.78 moves the widest point toward the base, to t ≈ 0.39. At t = 1 the sine reaches sin(π)
     * = 0, so the tip closes to a point.
     */
    private static double formaPetala(double t) {
        return Math.pow(Math.sin(Math.PI * Math.min(1.0, 0.04 + 0.96 * Math.pow(t, 0.78))), 0.6);
    }

    /** Pétala orientada por ângulo e inclinação: monta os eixos da peça e desenha o contorno. */
    private void petalaChao(PincelFx fx, double cx, double cy, double cz, double ang, double inc, double comp, double largura, double curva, double alfa, double[] corGlow, double[] corNuc, double[] corVeu, double intens, boolean contorno) {
        // Builds a right-handed frame for the petal. ax3 points outward at angle ang and rises by
        // inc. sx3 is the horizontal side at right angles to it. db3 is the derivative of ax3 with
        // respect to inc, so it is a unit vector perpendicular to both and has an upward component
        // whenever inc is below π/2. With inc 0 the petal lies flat and bends straight up; with
        // inc near 1.3 it stands almost upright.
        double cosA = Math.cos(ang);
        double sinA = Math.sin(ang);
        double cosI = Math.cos(inc);
        double sinI = Math.sin(inc);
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
        // The direction has a length below 1, and its vertical part follows sin(0.73·ang) rather
        // than sin(ang). When callers drive ang with time, the stroke tumbles instead of only
        // spinning about the vertical.
        double dx = Math.cos(ang) * 0.9;
        double dy = Math.sin(ang * 0.73) * 0.45;
        double dz = Math.sin(ang) * 0.9;
        // k1 and k3 use dz and −dx, the horizontal perpendicular of the direction, and k2 lifts.
        // Added to the two middle points, these arch the stroke into a shallow curve.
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
        // The ends taper to 0.008, while the middle points take 0.85 and 0.75 of comp, giving a
        // lens-shaped petal.
        wb[0] = 0.008;
        wb[1] = comp * 0.85;
        wb[2] = comp * 0.75;
        wb[3] = 0.008;
        ab[0] = ab[1] = ab[2] = ab[3] = alfa;
        // The veil is chosen by array identity. Only the exact VERDE and VERDE_CLARO arrays get
        // the green veil; every other colour, including SECO or blue, gets the gold veil.
        double[] corVeu = corGlow == HerdeiroCores.VERDE || corGlow == HerdeiroCores.VERDE_CLARO ? VEU_VERDE : VEU_OURO;
        tracar(fx, pts2, 4, corVeu, 1.15, 0.32, corGlow, 0.85, corNuc, 0.14, 0.6, false);
    }

    /** Semente: véu, halo, pontos de brilho e estrela. */
    private void semente(PincelFx fx, double cx, double cy, double cz, double raio, double alfa, double brilho) {
        // Stacks a 3·raio veil sprite, a halo of 2.2·raio, two pt calls of 1.7·raio and 0.8·raio,
        // and a 4·raio star whose brilho argument is its rotation. u4 is overwritten with the
        // centre for the halo.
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

    /**
     * Scratch point for arc samples in sementeVoo. It is kept apart from u3 because brotoVida and
     * arvore pass u3 in as the flight destination.
     */
    private final double[] sv = new double[3];

    /**
     * Sprout heights. They have the same values as the small and large scales written inline in
     * broto (0.84 and 1.20) and in brotoMurcha's stemH. ARVORE_H matches arvore's stemTop.
     */
    public static final double BROTO_H = 0.84;
    public static final double BROTO_H_FORTE = 1.20;
    public static final double ARVORE_H = 3.3;

    /** Semente voando num arco, com cauda e faíscas atrás dela. */
    private void sementeVoo(PincelFx fx, double[] origem, double[] destino, double progresso, double largura, double alfa, int seed) {
        if (alfa <= 0.003) return;
        // Arc height grows with horizontal distance: 0.35 plus a tenth of it. A 5-block throw
        // therefore rises 0.85 above the straight line at its midpoint.
        double altura = 0.35 + 0.1 * Math.sqrt(sq(destino[0] - origem[0]) + sq(destino[2] - origem[2]));
        int nArco = 12;
        for (int k = 0; k < nArco; k++) {
            // Each tail sample trails the head by 0.03 of progress, so the 12 samples cover 0.33.
            // Samples whose time is clamped to 0 get zero alpha, so the tail does not pile up at
            // the origin just after launch.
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
            // Three hashes of the same index give the x, y and z jitter, and a fourth picks gold
            // or green. The trailing sparks (small fr) also sink by up to 0.0875, which is 0.1·(1
            // − fr) for k = 7.
            pt(fx, sv[0] + (FxMat.hash1(k, seed) - 0.5) * 0.25, sv[1] + (FxMat.hash1(k, seed + 1) - 0.5) * 0.25 - 0.1 * (1.0 - fr), sv[2] + (FxMat.hash1(k, seed + 2) - 0.5) * 0.25, FxMat.hash1(k, seed + 3) > 0.5 ? HerdeiroCores.OURO : HerdeiroCores.VERDE, 0.7 * alfa * fr, 0.06);
        }
        arco(origem, destino, altura, progresso, sv);
        // brilho = progress·9 spins the seed's star as it flies.
        semente(fx, sv[0], sv[1], sv[2], largura, alfa, progresso * 9.0);
    }

    /** Ponto de um arco parabólico entre a e b, com a altura dada no meio. */
    private static void arco(double[] a, double[] b, double altura, double t, double[] saida) {
        // The horizontal position and base height come from FxMat.lerp between a and b. The bump
        // altura·4·t·(1−t) is 0 at both ends and exactly altura at t = 0.5.
        saida[0] = FxMat.lerp(a[0], b[0], t);
        saida[2] = FxMat.lerp(a[2], b[2], t);
        saida[1] = FxMat.lerp(a[1], b[1], t) + altura * 4.0 * t * (1.0 - t);
    }

    private static double sq(double x) {
        return x * x;
    }

    /**
     * Ground spark burst, active only while p is strictly between 0 and 1. Each spark's angle,
     * reach factor rr = 0.5 + 0.5·hash and wobble come from its own hash. It moves out by
     * raio·rr·FxMat.eout(p) and hops 4p(1−p), which is highest at p = 0.5. Alpha falls linearly as
     * 1 − p.
     */
    private void faiscasChao(PincelFx fx, double[] pe, double p, int n, double raio, double gain, double alfa, int seed, double[] c1, double[] c2) {
        if (p <= 0.0 || p >= 1.0 || alfa <= 0.003) return;
        int passo = Math.max(1, fx.passo());
        for (int i = 0; i < n; i += passo) {
            double ang = FxMat.hash1(i, seed) * 6.283;
            double rr = 0.5 + 0.5 * FxMat.hash1(i, seed + 1);
            double dist = raio * rr * FxMat.eout(p);
            double wob = 0.6 + 0.4 * FxMat.hash1(i, seed + 2);
            // The hop height is gain·rr·wob at the peak, so sparks that travel farther also jump
            // higher.
            double y = pe[1] + 0.05 + gain * rr * (4.0 * p * (1.0 - p)) * wob;
            pt(fx, pe[0] + Math.cos(ang) * dist, y, pe[2] + Math.sin(ang) * dist,
                    FxMat.hash1(i, seed + 3) > 0.45 ? c1 : c2, alfa * (1.0 - p), 0.07);
        }
    }

    /**
     * Expanding ground ring. p outside (0, 1) draws nothing, so callers can pass a clamped
     * progress without checking it. The radius goes from r0 toward r1 through FxMat.eout(p). The
     * band narrows to 0.5·raio + 0.03 at p = 1, and alpha is multiplied by one minus
     * FxMat.ss(0.35, 1.0, p).
     */
    private void onda(PincelFx fx, double[] pe, double r0, double r1, double p, double raio, double alfa, double[] corA, double[] corB) {
        if (p <= 0.0 || p >= 1.0 || alfa <= 0.003) return;
        double r = FxMat.lerp(r0, r1, FxMat.eout(p));
        double u = alfa * (1.0 - FxMat.ss(0.35, 1.0, p));
        // forca 0.035 fixes the core width at 0.035 however wide the band is, because anel divides
        // it by the band width.
        anel(fx, pe[0], pe[1] + 0.03, pe[2], r, 0, 1, 56, raio * (1.0 - 0.5 * p) + 0.03,
                u, VEU_OURO, 0.30 * u, corA, corB, 0.035);
    }

    private void selo(PincelFx fx, double[] pe, double raio, double ang, double p, double alfa, boolean tri, double[] corA, double[] corB) {
        if (alfa <= 0.003 || p <= 0.003) return;
        // The seal rings sit 0.03 above the foot, and the veils below them 0.01 lower still, so
        // the veils lie underneath the rings.
        double y = pe[1] + 0.03;
        // Véus concêntricos sob o selo.
        for (int a = 0; a < 2; a++) {
            // Two veil rings at 0.35 and 0.80 of raio. Each is closed by copying point 0 into slot
            // m, one past the count anelMundo returns, and the veil is given m + 1 points.
            int m = anelMundo(pe[0], y - 0.01, pe[2], raio * (0.35 + 0.45 * a), 0, 0, 0, 28, pts);
            System.arraycopy(pts[0], 0, pts[m], 0, 3);
            for (int k = 0; k <= m; k++) { wb[k] = raio * 0.50; ab[k] = 0.16 * alfa * FxMat.ss(0.0, 0.6, p); }
            kw = 1.0; ka = 1.0;
            fx.veu(pts, m + 1, LW, LA, 0.40, 0.27, 0.06);
        }
        // The main ring is drawn as an arc covering p of a turn, so the seal closes as p grows.
        // The core width is fixed at 0.03.
        anel(fx, pe[0], y, pe[2], raio, ang, p, 36, 0.09 + 0.05 * raio, alfa, VEU_OURO, 0.40 * alfa, corA, corB, 0.03);
        int lados = 6;
        // The six vertex points are weighted by FxMat.ss(0.4, 1.0, p), which ties their brightness
        // to the later part of the seal's growth.
        double acende = FxMat.ss(0.4, 1.0, p);
        for (int n = 0; n < lados; n++) {
            double a = ang + n * Math.PI * 2.0 / lados;
            pt(fx, pe[0] + Math.cos(a) * raio, y + 0.03, pe[2] + Math.sin(a) * raio, QUENTE, 0.8 * alfa * acende, 0.07 + 0.03 * raio);
        }
        // tri adds an outer ring at 1.42·raio turning at −0.7 times the seal angle, plus a
        // triangle whose three edges grow with traco. The triangle's corners use that same radius
        // and angle, so they lie on the outer ring.
        if (tri) {
            // Anel externo contra-girando com um triângulo inscrito.
            anel(fx, pe[0], y, pe[2], raio * 1.42, -ang * 0.7, p, 40, 0.06, 0.7 * alfa, null, 0.0, corA, corB, 0.02);
            double traco = FxMat.ss(0.3, 1.0, p);
            for (int t = 0; t < 3; t++) {
                double a0 = -ang * 0.7 + t * Math.PI * 2.0 / 3.0;
                double a1 = a0 + 2.0 * Math.PI / 3.0;
                linhaChao(fx, pe[0] + Math.cos(a0) * raio * 1.42, pe[2] + Math.sin(a0) * raio * 1.42,
                        pe[0] + Math.cos(a1) * raio * 1.42, pe[2] + Math.sin(a1) * raio * 1.42, y + 0.005, traco, 0.06,
                        0.65 * alfa, null, corA, corB);
            }
        }
    }

    /**
     * Seed-of-life pattern: circle 0 sits at the centre, and circles 1 to 6 are centred on a ring
     * of radius raio, 60° apart. Each outer circle begins its arc at dir + π, the point that
     * coincides with the central centre, so all arcs start from the middle. Start offsets are
     * k/8.5 of p: circle 1 at about 0.12 and circle 6 at about 0.71.
     */
    private void sementeDaVida(PincelFx fx, double[] pe, double raio, double ang, double p, double alfa, double largura, double[] corA, double[] corB) {
        if (alfa <= 0.003 || p <= 0.003) return;
        // Um círculo central e seis em volta, surgindo um após o outro.
        for (int k = 0; k < 7; k++) {
            double surge = FxMat.ss(k / 8.5, k / 8.5 + 0.35, p);
            if (surge <= 0.003) continue;
            double cx = pe[0];
            double cz = pe[2];
            double a = ang;
            if (k > 0) {
                double dir = ang + (k - 1) * Math.PI / 3.0;
                cx += Math.cos(dir) * raio;
                cz += Math.sin(dir) * raio;
                a = dir + Math.PI;
            }
            anel(fx, cx, pe[1] + 0.02, cz, raio, a, surge, 44, largura, alfa, null, 0.0, corA, corB, 0.022);
        }
    }

    private void circuloKaioshin(PincelFx fx, double[] pe, double raio, double ang, double p, double alfa, double estrelas) {
        if (alfa <= 0.003 || p <= 0.003) return;
        double y = pe[1] + 0.03;
        // abre sets the arc fraction and also moves the start back by π·abre, so the ring opens
        // evenly on both sides of ang. At abre 0.5 it covers ang − π/2 to ang + π/2.
        double abre = FxMat.ss(0.0, 0.45, p);
        anel(fx, pe[0], y, pe[2], raio, ang - Math.PI * abre, abre, 60, 0.34, alfa, VEU_OURO, 0.42 * alfa,
                HerdeiroCores.OURO, HerdeiroCores.NUC_OURO, 0.05);
        // The inner ring opens around −ang instead, so as ang advances the two rings turn opposite
        // ways.
        anel(fx, pe[0], y, pe[2], raio * 0.94, -ang - Math.PI * abre, abre, 60, 0.16, 0.85 * alfa, VEU_OURO,
                0.3 * alfa, HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO, 0.03);

        // Doze marcas na borda.
        double marcas = FxMat.ss(0.3, 0.6, p);
        if (marcas > 0.003) {
            for (int k = 0; k < 12; k++) {
                double a = ang + k * Math.PI / 6.0;
                double mx = pe[0] + Math.cos(a) * raio * 0.97;
                double mz = pe[2] + Math.sin(a) * raio * 0.97;
                pt(fx, mx, y + 0.04, mz, QUENTE, 0.85 * alfa * marcas, 0.16);
                // With estrelas above 0.5, every second mark (six of the twelve) also gets a star.
                if (estrelas > 0.5 && k % 2 == 0) {
                    fx.estrela(mx, y + 0.08, mz, 0.7, 0.7, ang * 3.0 + k, HerdeiroCores.NUC_OURO[0],
                            HerdeiroCores.NUC_OURO[1], HerdeiroCores.NUC_OURO[2], 0.45 * alfa * marcas);
                }
            }
        }

        // Dois triângulos entrelaçados (hexagrama).
        double linhas = FxMat.ss(0.25, 0.75, p);
        double rIn = raio * 0.94;
        for (int h = 0; h < 2; h++) {
            for (int k = 0; k < 3; k++) {
                // h adds 60° to the second triangle's vertices. The two equilateral triangles on
                // radius 0.94·raio form a six-pointed star, and their edges grow with linhas.
                double a0 = ang + (h * 60 + k * 120) * Math.PI / 180.0;
                double a1 = a0 + 2.0 * Math.PI / 3.0;
                linhaChao(fx, pe[0] + Math.cos(a0) * rIn, pe[2] + Math.sin(a0) * rIn, pe[0] + Math.cos(a1) * rIn,
                        pe[2] + Math.sin(a1) * rIn, y + 0.004, linhas, 0.17, 0.75 * alfa, null, HerdeiroCores.OURO_CLARO,
                        HerdeiroCores.NUC_OURO);
            }
        }

        // Seis orbes verdes.
        double orbes = FxMat.ss(0.5, 0.9, p);
        for (int k = 0; k < 6; k++) {
            double a = ang + k * Math.PI / 3.0;
            // Six small rings of radius 0.11·raio at 0.73·raio, drawn as arcs of fraction orbes.
            // genese places its edge crystals and columns on the same 0.73 radius and angles.
            anel(fx, pe[0] + Math.cos(a) * raio * 0.73, y + 0.01, pe[2] + Math.sin(a) * raio * 0.73, raio * 0.11, a, orbes,
                    28, 0.1, 0.7 * alfa, null, 0.0, HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE, 0.025);
        }
        // The inner seed-of-life uses a 0.225·raio spacing and turns at −1.6 times ang. It is
        // driven by the stretch of p from 0.55 to 1.
        sementeDaVida(fx, pe, raio * 0.225, -ang * 1.6, FxMat.ss(0.55, 1.0, p), 0.8 * alfa, 0.13,
                HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE);
    }

    /**
     * Broto que cresce do chão sobre um selo: caule, pares de folhas, broto terminal
     * e, opcionalmente, espinhos em volta.
     */
    public void broto(PincelFx fx, double[] pe, double t, double f, double rot, double seco, double grau, double eNuvem, boolean grande, boolean chuva, int seed, double tFisico) {
        // Inputs as used here: t is the clock for sway and flicker, f the growth, rot the leaf and
        // bud rotation, seco dryness from 0 to 1, grau a size factor for the bud, and eNuvem the
        // overall alpha. grande selects the large variant and its triangle seal, chuva adds the
        // thorn ring, and tFisico above 0.5 adds the bud star.
        if (eNuvem <= 0.003 || f <= 0.003) return;
        // Scale 1.20 or 0.84, the values of BROTO_H_FORTE and BROTO_H.
        double esc = grande ? 1.20 : 0.84;
        double eOut = FxMat.eout(f);
        double vida = 0.86 + 0.14 * Math.sin(t * 2.3 + seed);
        // Above seco 0.5 the whole plant switches to the dry palette at once. Below it, seco still
        // bends, shrinks and dims the plant continuously.
        double[] corA = seco > 0.5 ? SECO : HerdeiroCores.VERDE;
        double[] corB = seco > 0.5 ? NUC_SECO : HerdeiroCores.NUC_OURO;
        // Dryness dims the stem, leaves and bud by up to 55%.
        double gainBase = eNuvem * (1.0 - 0.55 * seco);
        // yaw comes from the seed alone, so the direction the stem bends in stays the same from
        // frame to frame.
        double yaw = FxMat.hash1(seed, 7.0) * 6.283;
        double sway = 0.040 * Math.sin(t * 1.35 + seed) * (1.0 - seco);
        double curve = seco * 0.42 * esc;
        double axX = Math.cos(yaw), axZ = Math.sin(yaw);
        double raioSelo = grande ? 0.66 : 0.48;

        // The seal shrinks by up to 35% and dims by up to 70% with dryness. Its progress
        // FxMat.ss(0.0, 0.55, f) ties its closing to the first part of growth.
        selo(fx, pe, raioSelo * (1.0 - 0.35 * seco), t * 0.45 + seed,
                FxMat.ss(0.0, 0.55, f), eNuvem * (1.0 - 0.70 * seco), grande,
                seco > 0.5 ? SECO : HerdeiroCores.OURO, seco > 0.5 ? NUC_SECO : HerdeiroCores.NUC_OURO);

        // Aura quente na base.
        u4[0] = pe[0]; u4[1] = pe[1] + esc * 0.45 * eOut; u4[2] = pe[2];
        halo(fx, u4, esc * 0.95, HerdeiroCores.OURO, 0.12 * gainBase * eOut * (1.0 - seco));

        // Caule.
        int segs = 9;
        // Stem height is 0.6·esc times FxMat.eout(f): 0.504 for the small sprout and 0.72 for the
        // large one when that factor is 1.
        double altura = esc * 0.60 * eOut;
        for (int i = 0; i < segs; i++) {
            double u = (double) i / (segs - 1);
            // The sideways offset combines sway, the dry curl curve·u² (cubic in u once multiplied
            // by u) and a fixed 0.03·esc wiggle keyed on the seed. Because it is applied along
            // (axX, axZ), the stem always stays in one vertical plane.
            double lateral = (sway + curve * u * u) * u + 0.03 * esc * Math.sin(2.0 * Math.PI * u + seed);
            pts[i][0] = pe[0] + axX * lateral;
            // Dryness pulls the top of the stem down: at u = 1 and seco 1, the height is 65% of
            // altura.
            pts[i][1] = pe[1] + altura * u * (1.0 - 0.35 * seco * u * u);
            pts[i][2] = pe[2] + axZ * lateral;
            // The stem narrows from 0.10 at the base to 0.058 at the tip, and the large sprout is
            // 20% wider.
            wb[i] = (0.10 - 0.042 * u) * (grande ? 1.2 : 1.0);
            ab[i] = gainBase;
        }
        tracar(fx, pts, segs, VEU_VERDE, 1.35, 0.50, corA, 0.85, HerdeiroCores.NUC_VERDE, 0.26, 0.90, false);

        // Pares de folhas ao longo do caule.
        double px = pts[segs - 1][0], py = pts[segs - 1][1], pz = pts[segs - 1][2];
        // One leaf pair for the small sprout and two for the large. The second pair sits at 50%
        // rather than 28% of the stem height, opens later, is a quarter turn round from the first
        // and is shorter: 0.40·esc instead of 0.50·esc.
        int pares = grande ? 2 : 1;
        for (int c = 0; c < pares; c++) {
            double alturaFolha = (0.28 + 0.22 * c) * altura;
            double abre = FxMat.ss(0.25 + 0.10 * c, 0.80, f);
            if (abre <= 0.003) continue;
            // Leaf anchors are moved along the bending axis by 0.3 of the sway plus a tenth of the
            // curl, so the pairs follow the stem's lean.
            double lx = pe[0] + axX * (sway + curve * 0.1) * 0.3;
            double lz = pe[2] + axZ * (sway + curve * 0.1) * 0.3;
            for (int s = 0; s < 2; s++) {
                double dir = rot + s * Math.PI + c * Math.PI / 2.0;
                // Tilt runs from 0.5 rad upward when fresh to −0.55 rad (drooping) when fully dry,
                // plus a 0.07 flutter. The two leaves of a pair face opposite ways (s·π).
                double incl = FxMat.lerp(0.5, -0.55, seco) + 0.07 * Math.sin(t * 1.7 + s + c);
                double comp = esc * (0.50 - 0.10 * c) * abre;
                folha(fx, lx, pe[1] + alturaFolha, lz, dir, incl, comp, comp * 0.62, 0.32 * (1.0 - seco), 0, gainBase,
                        corA, corB, VEU_VERDE);
            }
        }

        // Broto terminal: abre entre 45% e 100% do crescimento.
        double termula = FxMat.ss(0.45, 1.00, f);
        if (termula > 0.003) {
            int hastes = grande ? 5 : 4;
            // The bud's spokes rise by 0.40·esc·termula·grau. grau scales the whole bud, and
            // brotoVida pulses it through swell.
            double compAn = esc * 0.40 * termula * grau;
            double halo0 = esc * 0.13 * grau;
            double[] feixe = seco > 0.5 ? SECO : HerdeiroCores.OURO;
            double[] nucl = seco > 0.5 ? NUC_SECO : HerdeiroCores.NUC_OURO;
            for (int r = 0; r < hastes; r++) {
                double a0 = rot + r * Math.PI * 2.0 / hastes;
                double ha = Math.cos(a0), hb = Math.sin(a0);
                int n = 7;
                for (int i = 0; i < n; i++) {
                    double u = (double) i / (n - 1);
                    double ang = Math.PI * Math.min(1.0, 0.08 + 0.92 * Math.pow(u, 0.85));
                    double streak = Math.sin(ang);
                    double taper = Math.pow(streak, 0.7);
                    // cone flares each spoke out and back in along its length, 60% wider when dry.
                    // The first spoke point is almost on the axis because sin(0) is 0.
                    double cone = halo0 * Math.sin(Math.PI * Math.pow(u, 0.8)) * (1.0 + 0.60 * seco);
                    pts2[i][0] = px + ha * cone + axX * curve * 0.25 * u;
                    pts2[i][1] = py + compAn * u * (1.0 - 0.45 * seco);
                    pts2[i][2] = pz + hb * cone + axZ * curve * 0.25 * u;
                    wb[i] = esc * 0.22 * taper * grau + 0.004;
                    ab[i] = gainBase;
                }
                // Even spokes use feixe. Odd spokes use OURO_CLARO while fresh and SECO once dry.
                tracar(fx, pts2, n, VEU_OURO, 1.20, 0.45, r % 2 == 0 ? feixe : (seco > 0.5 ? SECO : HerdeiroCores.OURO_CLARO), 0.80, nucl, 0.12, 0.60, false);
            }
            double glow = 0.42 * compAn;
            // The glowing centre sits 0.42 of the spoke length above the stem tip.
            double ncx = px, ncy = py + glow, ncz = pz;
            double cintila = gainBase * termula * vida * (1.0 - 0.80 * seco);
            u4[0] = ncx; u4[1] = ncy; u4[2] = ncz;
            halo(fx, u4, esc * 0.60 * grau, HerdeiroCores.OURO, 0.35 * cintila);
            pt(fx, ncx, ncy, ncz, QUENTE, 0.90 * cintila, esc * 0.13 * grau);
            // The star is drawn only when tFisico exceeds 0.5. Callers pass a quality or strength
            // value there (k, escala or forca), so weak settings skip it.
            if (tFisico > 0.5) fx.estrela(ncx, ncy + compAn * 0.25, ncz, esc * (grande ? 1.10 : 0.80), esc * (grande ? 1.10 : 0.80), t * 0.8 + seed,
                    HerdeiroCores.NUC_OURO[0], HerdeiroCores.NUC_OURO[1], HerdeiroCores.NUC_OURO[2], 0.42 * cintila);
        }

        // Faixas em espiral subindo durante o início do crescimento.
        double faixa = (1.0 - FxMat.ss(0.5, 1.0, f)) * FxMat.ss(0.0, 0.06, f) * eNuvem;
        // faixa is FxMat.ss(0.0, 0.06, f) times one minus FxMat.ss(0.5, 1.0, f), times eNuvem. It
        // is zero at f = 0, and its windows make it a feature of early growth.
        if (faixa > 0.003) {
            for (int k = 0; k < 2; k++) {
                int bs = 12;
                for (int i = 0; i < bs; i++) {
                    double u = (double) i / (bs - 1);
                    // Two bands offset by π each wind 1.7π. Their radius shrinks from 0.50·esc to
                    // 0.25·esc while they climb 1.1·esc·eOut.
                    double a = rot * 1.2 + k * Math.PI + u * Math.PI * 1.7;
                    double rr = esc * (0.50 - 0.25 * u);
                    pts2[i][0] = pe[0] + Math.cos(a) * rr;
                    pts2[i][1] = pe[1] + 0.05 + esc * 1.10 * u * eOut;
                    pts2[i][2] = pe[2] + Math.sin(a) * rr;
                    wb[i] = 0.07 * (1.0 - 0.7 * u) + 0.012;
                    ab[i] = faixa * Math.sin(Math.PI * Math.min(1.0, 0.10 + u));
                }
                // The bands pass a null veil, so tracar draws only glow and core.
                tracar(fx, pts2, bs, null, 0, 0, k == 0 ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO, 0.8, k == 0 ? HerdeiroCores.NUC_OURO : HerdeiroCores.NUC_VERDE, 0.30, 0.90, false);
            }
        }

        // Espinhos em volta do selo.
        if (chuva) {
            // 9 or 7 thorns. They rotate with −0.45·t, opposite to the seal's +0.45·t, and stand
            // on 0.92 of the seal radius.
            int n = (grande ? 9 : 7);
            double bruma = FxMat.ss(0.30, 0.9, f) * (1.0 - 0.60 * seco);
            for (int i = 0; i < n; i++) {
                double a = -t * 0.45 + seed + i * Math.PI * 2.0 / n;
                double ha = Math.cos(a), hb = Math.sin(a);
                double r0 = raioSelo * 0.92;
                // Each thorn's length has a hashed part and grows with bruma, which dryness
                // reduces by up to 60%. Large sprouts get 20% longer thorns.
                double side = (0.26 + 0.10 * FxMat.hash1(i, seed)) * bruma * (grande ? 1.2 : 1.0);
                // Three points form a bent spike leaning outward and up. The widths taper from
                // 0.090 to 0.004 at the point.
                pts2[0][0] = pe[0] + ha * r0; pts2[0][1] = pe[1] + 0.02; pts2[0][2] = pe[2] + hb * r0;
                pts2[1][0] = pe[0] + ha * (r0 + side * 0.55); pts2[1][1] = pe[1] + side * 0.70; pts2[1][2] = pe[2] + hb * (r0 + side * 0.55);
                pts2[2][0] = pe[0] + ha * (r0 + side * 0.75); pts2[2][1] = pe[1] + side * 1.25; pts2[2][2] = pe[2] + hb * (r0 + side * 0.75);
                wb[0] = 0.090; wb[1] = 0.050; wb[2] = 0.004;
                ab[0] = eNuvem * bruma; ab[1] = eNuvem * bruma; ab[2] = eNuvem * bruma;
                tracar(fx, pts2, 3, VEU_TERRA, 1.30, 0.55, ESPINHO, 0.85, NUC_ESPINHO, 0.30, 0.90, false);
            }
        }
    }

    /**
     * Shorthand that sets carnudo to true: painted petal interiors, centre strokes on the outer
     * petals, more inner petals and five stamens.
     */
    private void florGrande(PincelFx fx, double[] c, double esc, int vis, double prog, double giro, double bal, double[] pa, double[] pb, double[] pct, double[] pca, double tempo) {
        florGrande(fx, c, esc, vis, prog, giro, bal, pa, pb, pct, pca, tempo, true);
    }

    public void brotoVida(PincelFx fx, double[] ro, double[] alvo, double ig, double t, double ti, double sus, boolean chefe, boolean bab, boolean som, int seed, double k) {
        // Moment the bloom starts. For a chefe, the seed lands at ti and the bud starts 0.12
        // later. Otherwise it starts at 0.32, the value of CICLO_DESCE.
        double broto = chefe ? ti + 0.12 : 0.32;
        // Drawing stops 0.4 after sus, past the fade window FxMat.ss(sus, sus + 0.35, t) used
        // below.
        if (t < 0 || t > sus + 0.4) return;
        if (chefe && t < ti && alvo != null) {
            // prog = 1 − (1 − x)^1.6 makes the flight fast at first and slower on arrival; x 0.5
            // gives 1 − 0.33 = 0.67. The 0.05 floor on ti avoids dividing by zero.
            double prog = 1 - Math.pow(1 - FxMat.sat(t / Math.max(0.05, ti)), 1.6);
            u3[0] = ro[0]; u3[1] = ro[1] + 0.05; u3[2] = ro[2];
            // The seed flies from alvo down to u3, a point 0.05 above ro.
            sementeVoo(fx, alvo, u3, prog, 0.11, FxMat.ss(0, 0.04, t), seed);
        }
        if (chefe && t >= ti && t < broto + 0.45) {
            // Over 0.12 after landing, the seed sinks 0.14, shrinks to 40% and its alpha 1 − p
            // falls to zero, while a wave and sparks spread from ro.
            double p = FxMat.sat((t - ti) / 0.12);
            semente(fx, ro[0], ro[1] + 0.06 - p * 0.14, ro[2], 0.11 * (1 - p * 0.6), 1 - p, t * 9.0);
            onda(fx, ro, 0.15, 1.4, FxMat.sat((t - ti) / 0.5), 0.16, 1.0, HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO);
            faiscasChao(fx, ro, FxMat.sat((t - ti) / 0.55), 16, 0.9, 0.70, 0.95, seed + 5, HerdeiroCores.OURO, HerdeiroCores.VERDE);
        }
        // Without the boss seed and without som, six strands spiral from alvo down to the tuft.
        // Each strand has four points delayed 0.03 apart, and successive strands start 0.025
        // apart.
        if (!chefe && !som && t < broto + 0.12 && alvo != null) {
            // seis fios que descem em espiral do alvo ate o tufo
            for (int raio = 0; raio < 6; raio++) {
                double au = FxMat.ss(0, 0.05, t);
                for (int f = 0; f < 4; f++) {
                    double q = FxMat.sat((t - f * 0.03 - raio * 0.025) / 0.22);
                    // Over the descent, the spiral angle advances 3.2 rad while the radius shrinks
                    // from 0.6 to 0.
                    double ang = seed + raio * Math.PI / 3.0 + q * 3.2;
                    double r2 = 0.60 * (1 - q);
                    pts2[f][0] = FxMat.lerp(alvo[0], ro[0], q) + Math.cos(ang) * r2;
                    pts2[f][1] = FxMat.lerp(alvo[1], ro[1] + 0.05, FxMat.eout(q));
                    pts2[f][2] = FxMat.lerp(alvo[2], ro[2], q) + Math.sin(ang) * r2;
                    wb[f] = 0.09 * (1 - f / 4.0) + 0.01;
                    ab[f] = au * (1 - f / 4.0) * (1 - FxMat.ss(0.92, 1.0, q));
                }
                tracar(fx, pts2, 4, VEU_OURO, 1.3, 0.35, raio % 2 == 0 ? HerdeiroCores.OURO : HerdeiroCores.VERDE, 0.85, HerdeiroCores.NUC_OURO, 0.35, 0.9, false);
                pt(fx, pts2[0][0], pts2[0][1], pts2[0][2], HerdeiroCores.OURO, 0.9 * ab[0], 0.15);
                pt(fx, pts2[0][0], pts2[0][1], pts2[0][2], QUENTE, 0.6 * ab[0], 0.06);
            }
        }
        // With som, the approach is instead twelve points that drop from 1.3 above the tuft while
        // spiralling inward, started 0.015 apart.
        if (som && t < broto + 0.2) {
            // redemoinho que desce sobre o proprio tufo
            for (int i = 0; i < 12; i += Math.max(1, fx.passo())) {
                double w = FxMat.sat((t - i * 0.015) / 0.32);
                double an = seed + i * 0.524 + w * 4.0;
                double r2 = 0.65 * (1 - w) + 0.05;
                pt(fx, ro[0] + Math.cos(an) * r2, ro[1] + 1.3 * (1 - FxMat.eout(w)) + 0.05, ro[2] + Math.sin(an) * r2, i % 2 == 0 ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO, 0.85 * (1 - FxMat.ss(0.9, 1.0, w)), 0.10);
            }
        }
        // wBloom is the growth passed to broto. It counts over 0.55 from the bloom start.
        double wBloom = FxMat.sat((t - broto) / 0.55);
        if (t >= broto) {
            // The sprout unwinds. twist starts 7.5 rad behind its hashed final rotation (9.375 rad
            // for a chefe) and shrinks as FxMat.eout(wBloom) approaches 1.
            double twist = -7.5 * (1 - FxMat.eout(wBloom)) * (chefe ? 1.25 : 1.0);
            twist = FxMat.hash1(seed, 3.0) * 6.283 + twist;
            double alfa = 1 - FxMat.ss(sus, sus + 0.35, t);
            // swell becomes broto's grau: 1 plus 0.25 times a FxMat.soco pulse around broto +
            // 0.385.
            double swell = 1.0 + 0.25 * FxMat.soco(t, broto + 0.385, 0.08, 0.30);
            // bab becomes broto's chuva flag (the thorn ring), and k becomes tFisico, which
            // controls the bud star.
            broto(fx, ro, ig, wBloom, twist, 0.0, swell, alfa, chefe, bab, seed, k);
            double pop = FxMat.soco(t, broto - 0.02, 0.04, 0.30);
            if (pop > 0.01) { u4[0] = ro[0]; u4[1] = ro[1] + 0.4; u4[2] = ro[2]; halo(fx, u4, chefe ? 1.5 : 1.0, HerdeiroCores.OURO_CLARO, 0.45 * pop); }
            onda(fx, ro, 0.2, chefe ? 1.8 : 1.2, FxMat.sat((t - broto) / 0.5), 0.12, 0.85, HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);
            if (!chefe) faiscasChao(fx, ro, FxMat.sat((t - broto) / 0.45), 10, 0.6, 0.45, 0.85, seed + 9, HerdeiroCores.OURO, HerdeiroCores.VERDE);
            // centelhas que sobem do tufo pelo tronco
            if (k > 0.4) for (int i = 0; i < 5; i++) {
                // Five sparks climb from 0.55 to 1.65 above the root, each brightest mid-climb
                // through sin(π·ph). They are drawn only when k exceeds 0.4.
                double ph = fr(t * 0.32 + FxMat.hash1(i, seed + 20)), an = FxMat.hash1(i, seed + 21) * 6.283 + ph * 2.0;
                pt(fx, ro[0] + Math.cos(an) * 0.25 * (1 + ph), ro[1] + 0.55 + ph * 1.1, ro[2] + Math.sin(an) * 0.25 * (1 + ph),
                    i % 2 == 0 ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO, 0.5 * alfa * FxMat.ss(0, 1.0, wBloom) * Math.sin(Math.PI * ph), 0.055);
            }
        }
    }
    /**
     * Withering over one unit of time (MURCHA_DUR). The sprout stays at full growth, while mirrev
     * is passed as seco and also shrinks the bud through grau = 1 − 0.3·mirrev. Once mirrev passes
     * 0.5, broto switches to the dry palette.
     */
    public void brotoMurcha(PincelFx fx, double[] ro, double ig, double t, boolean chefe, boolean bab, int seed, double k) {
        if (t < 0 || t > 1.0) return;
        double broto = 1;
        double mirrev = FxMat.ss(0, 0.75, t), alfa = 1 - FxMat.ss(0.55, 1.0, t);
        broto(fx, ro, ig, broto, FxMat.hash1(seed, 3.0) * 6.283, mirrev, 1 - 0.30 * mirrev, alfa, chefe, bab, seed, k);
        // stemH repeats broto's two scales, so the falling petals start at 85% of that height.
        double stemH = chefe ? 1.2 : 0.84;
        // petalas secas que caem dos galhos
        for (int i = 0; i < 4; i++) {
            // Four dry petals leave 0.10 apart from t = 0.12. Each falls from 0.85·stemH to the
            // ground over 0.75 while drifting 0.35 outward.
            double p = FxMat.sat((t - 0.12 - i * 0.10) / 0.75);
            if (p <= 0) continue;
            double ang = seed + i * 1.7;
            petalaSolta(fx, ro[0] + Math.cos(ang) * 0.35 * p, ro[1] + stemH * 0.85 * (1 - p) + 0.05, ro[2] + Math.sin(ang) * 0.35 * p, p * 5 + i, 0.09, 0.75 * (1 - p), SECO, NUC_SECO);
        }
    }

    // veu escuro que acompanha cada cor de petala
    private static double[] veuDe(double[] c) {
        // Matches by array identity. Only the exact HerdeiroCores arrays, SECO and ESPINHO are
        // recognised; any other array, even one with the same values, gets the gold veil.
        if (c == HerdeiroCores.VERDE || c == HerdeiroCores.VERDE_CLARO) return VEU_VERDE;
        if (c == HerdeiroCores.AZUL || c == HerdeiroCores.AZUL_CLARO) return HerdeiroCores.AZUL_SOMBRA;
        if (c == HerdeiroCores.ROXO || c == HerdeiroCores.ROXO_CLARO || c == HerdeiroCores.MAGENTA) return HerdeiroCores.PRETO;
        if (c == SECO || c == ESPINHO) return VEU_TERRA;
        return VEU_OURO;
    }

    // desloca `ro` na direcao do olho da camera
    private static void paraOlho(PincelFx fx, double[] ro, double d) {
        // Moves ro in place by d along the unit vector toward the camera eye. This puts flashes
        // nearer the viewer than the bodies they sit on. A point exactly at the eye is left
        // unchanged.
        double[] o = fx.olho();
        double dx = o[0] - ro[0], dy = o[1] - ro[1], dz = o[2] - ro[2];
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (l < 1e-6) return;
        ro[0] += dx / l * d; ro[1] += dy / l * d; ro[2] += dz / l * d;
    }

    // tom do interior da petala para cada cor
    private static double[] corpoDe(double[] c) {
        // Interior tone per outer colour, matched by identity like veuDe. Purple tones get black,
        // and any other colour gets CORPO_OURO.
        if (c == HerdeiroCores.VERDE || c == HerdeiroCores.VERDE_CLARO) return CORPO_VERDE;
        if (c == HerdeiroCores.AZUL || c == HerdeiroCores.AZUL_CLARO) return CORPO_AZUL;
        if (c == HerdeiroCores.ROXO || c == HerdeiroCores.ROXO_CLARO || c == HerdeiroCores.MAGENTA) return HerdeiroCores.PRETO;
        return CORPO_OURO;
    }

    private void florGrande(PincelFx fx, double[] coluna, double esc, int pvis, double prog, double giro, double bal, double[] pa, double[] pb, double[] pct, double[] pca, double tempo, boolean carnudo) {
        // Nothing is drawn while the alpha (bal) or the opening (prog) is 0.003 or less.
        if (bal <= 0.003 || prog <= 0.003) return;
        double p = FxMat.eout(prog);
        // so a flor carnuda tem interior pintado
        double[] tonsCorpoA = carnudo ? corpoDe(pa) : null, tonsCorpoC = carnudo ? corpoDe(pct) : null;
        // Interior tones exist only for carnudo flowers. A null tone makes petalaContorno skip its
        // fill veil.
        for (int i = 0; i < pvis; i++) {
            // Outer petals open with p: the length is esc·p and the tilt falls from 1.3 rad
            // (nearly upright) toward 0.44 rad. Each petal gets a small wobble from sin(tempo·1.3
            // + i) and starts 0.05 off centre.
            double ang = giro + i * Math.PI * 2 / pvis + 0.04 * Math.sin(tempo * 1.3 + i), rOut = esc * p;
            petalaChao(fx, coluna[0] + Math.cos(ang) * 0.05, coluna[1] + 0.04, coluna[2] + Math.sin(ang) * 0.05, ang, FxMat.lerp(1.3, 0.44, p), rOut, rOut * 0.64, 0.32, bal,
                i % 2 == 0 ? pa : (pa == HerdeiroCores.OURO ? HerdeiroCores.OURO_CLARO : pa), pb, tonsCorpoA, 0.36, carnudo);
        }
        // petalas internas, defasadas de meia volta
        int irm = carnudo ? Math.max(3, pvis - 4) : 2;
        // Inner petal count: carnudo flowers use pvis − 4 with a minimum of 3 (8 gives 4, 6 or 7
        // give 3), others use 2. The offset π/irm is half of one petal spacing, so inner petals
        // fall between the gaps.
        for (int i = 0; i < irm; i++) {
            double ang = giro + Math.PI / irm + i * Math.PI * 2 / irm, rOut = esc * 0.55 * p;
            petalaChao(fx, coluna[0], coluna[1] + 0.06, coluna[2], ang, FxMat.lerp(1.45, 0.98, p), rOut, rOut * 0.72, 0.18, 0.78 * bal, pct, pca, tonsCorpoC, 0.30, false);
        }
        // nucleo brilhante com estames
        u4[0] = coluna[0]; u4[1] = coluna[1] + 0.14 + 0.14 * esc * p; u4[2] = coluna[2];
        // The core rises with the opening, to 0.14 + 0.14·esc·p above the column base, with a halo
        // of 0.8·esc·p.
        halo(fx, u4, esc * 0.8 * p, HerdeiroCores.OURO, 0.28 * bal);
        pt(fx, u4[0], u4[1], u4[2], QUENTE, 0.95 * bal * p, 0.10 * esc + 0.05);
        // Stamens sit around the core, spaced 1.2566 rad (a fifth of a turn): five for carnudo,
        // two otherwise.
        for (int i = 0; i < (carnudo ? 5 : 2); i++) {
            double a = giro * 1.7 + i * 1.2566;
            pt(fx, u4[0] + Math.cos(a) * 0.10 * esc, u4[1] + 0.06 + 0.03 * Math.sin(tempo * 3 + i), u4[2] + Math.sin(a) * 0.10 * esc, HerdeiroCores.OURO_CLARO, 0.75 * bal * p, 0.05);
        }
    }

    /**
     * Fixed-radius (0.85) form of curaConverge.
     */
    private void curaSobe(PincelFx fx, double[] ro, double alt, double t, double t0, double dur, int qtd, int sem, double[] pga, double[] pgb, double k) {
        curaConverge(fx, ro, alt, 0.85, t, t0, dur, qtd, sem, pga, pgb, k);
    }

    // petalas que sobem em espiral do chao e convergem no topo, terminando num clarao
    private void curaConverge(PincelFx fx, double[] ro, double alt, double raio, double t, double t0, double dur, int qtd, int sem, double[] pga, double[] pgb, double k) {
        // Petals rise in a spiral from around ro and converge at a point above it. The pass ends
        // with a flash there.
        int passo = Math.max(1, fx.passo());
        // The convergence point sits at 56% of alt above ro. Callers pass a body height (pesos,
        // alturas, escR) as alt.
        double topo = ro[1] + alt * 0.56;
        // The flight lasts 62% of dur, stretched by k; brotoFlorCura's blue variant passes aumento
        // 1.7.
        double voo = dur * 0.62 * k;
        for (int s = 0; s < qtd; s += passo) {
            // Each petal starts after a hashed delay of up to 35% of dur past t0, then q counts
            // over voo. Petals before or after their own window are skipped.
            double q = FxMat.sat((t - (t0 + dur * 0.35 * FxMat.hash1(s, sem))) / voo);
            if (q <= 0 || q >= 1) continue;
            double su = FxMat.su(q);
            double ang = FxMat.hash1(s, sem + 1) * 6.283 + su * 2.6;
            // The orbit radius shrinks from raio·(0.75 + 0.3·hash) to 0.14 as the petal rises.
            double r2 = FxMat.lerp(raio * (0.75 + 0.3 * FxMat.hash1(s, sem + 2)), 0.14, su);
            double cx = ro[0] + Math.cos(ang) * r2;
            double cy = FxMat.lerp(ro[1] + 0.08, topo, su) + 0.15 * Math.sin(Math.PI * q);
            double cz = ro[2] + Math.sin(ang) * r2;
            double dim = FxMat.ss(0, 0.12, q) * (1 - FxMat.ss(0.85, 1.0, q));
            // Every fourth index is a pt call with QUENTE instead of a petal. Even indices use pga
            // with a gold core, odd ones pgb with a green core.
            if (s % 4 == 3) {
                pt(fx, cx, cy, cz, QUENTE, 0.75 * dim, 0.08);
            } else {
                petalaSolta(fx, cx, cy, cz, q * 7.0 + s, 0.15 * (1 - 0.45 * su), 0.92 * dim,
                    s % 2 == 0 ? pga : pgb, s % 2 == 0 ? HerdeiroCores.NUC_OURO : HerdeiroCores.NUC_VERDE);
            }
        }
        // The flash is a FxMat.soco pulse at the latest possible start plus 85% of the flight.
        // Example: dur 1.25 and k 1 give voo 0.775 and a flash at t0 + 0.4375 + 0.659 ≈ t0 + 1.10.
        double rem = FxMat.soco(t, t0 + dur * 0.35 + voo * 0.85, 0.06, 0.35);
        if (rem > 0.01) {
            u4[0] = ro[0]; u4[1] = topo; u4[2] = ro[2]; paraOlho(fx, u4, 0.45);
            halo(fx, u4, 0.95, HerdeiroCores.OURO_CLARO, 0.42 * rem);
            pt(fx, u4[0], u4[1], u4[2], QUENTE, 0.55 * rem, 0.18);
        }
    }

    // Broto da flor que cura, com fios de cura convergindo para cada alvo.
    public void brotoFlorCura(PincelFx fx, double[] centro, double[][] alvos, double[] pesos, int n, double tempo, double ciclo, boolean top, boolean blue, int seed, double escala) {
        // Cycle length 2.90 or 2.10, the values of FLOR_DUR_PRIMAVERA and FLOR_DUR.
        double dur = blue ? 2.90 : 2.10;
        if (ciclo < 0.0 || ciclo > dur) return;
        // su, 0.18 (the value of FLOR_ESTALO), is the cast moment. cura is ciclo passed through
        // HerdeiroCena.pausa at su, and the stages timed after the cast read cura rather than
        // ciclo.
        double su = 0.18;
        double cura = HerdeiroCena.pausa(ciclo, su, 80.0);
        double rotacao = FxMat.hash1(seed, 3.0) * 6.283;
        double aumento = blue ? 1.70 : 1.0;
        double[] colA = blue ? HerdeiroCores.AZUL_CLARO : HerdeiroCores.OURO;
        double[] nucColA = blue ? HerdeiroCores.NUC_AZUL : HerdeiroCores.NUC_OURO;
        double sumindo = 1.0 - FxMat.ss(dur - 0.75, dur, ciclo);
        double raio = top ? 1.45 : 1.18;
        // cast combines a rise over the first su of ciclo with a fall over 0.30 of cura after su.
        double cast = FxMat.ss(0.0, su, ciclo) * (1.0 - FxMat.ss(su, su + 0.30, cura));

        // The sprout is drawn only until su + 0.25. Its bud grows by up to 45% through grau, and
        // it fades over 0.20 of cura after su.
        if (ciclo < su + 0.25) {
            broto(fx, centro, tempo, 1.0, rotacao, 0.0, 1.0 + 0.45 * FxMat.ss(0.0, su, ciclo), 1.0 - FxMat.ss(su, su + 0.20, cura), top, false, seed, escala);
        }

        // ilum drives the big flower's opening. It is at least 0.12·cast during the cast, then
        // counts over 0.36·aumento after su, which is 0.612 for the blue variant.
        double ilum = Math.max(0.12 * cast, FxMat.sat((cura - su) / (0.36 * aumento)));
        // The seal's radius (0.66 or 0.48) shrinks to 80% during the cast, then swells by up to
        // 70% as the heal opens. Its alpha carries sumindo, the fade over the last 0.75 of the
        // cycle.
        selo(fx, centro, (top ? 0.66 : 0.48) * FxMat.lerp(1.0, 0.80, cast) * (1.0 + 0.70 * FxMat.eout(FxMat.sat((cura - su) / 0.45))), tempo * 0.45 + seed, 1.0, sumindo * Math.min(1.0, 0.85 + 0.60 * cast), top, HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);

        // clarão na base pra dar peso à cura
        if (cast > 0.01) {
            u4[0] = centro[0];
            u4[1] = centro[1] + 0.15;
            u4[2] = centro[2];
            halo(fx, u4, 1.20, HerdeiroCores.OURO, 0.32 * cast);
        }
        // momento de impacto: estourão dourado quando começa a pausar
        double impacto = FxMat.soco(cura, su - 0.03, 0.03, 0.28);
        if (impacto > 0.01) {
            u4[0] = centro[0];
            u4[1] = centro[1] + 0.50;
            u4[2] = centro[2];
            paraOlho(fx, u4, 0.50);
            halo(fx, u4, top ? 1.90 : 1.50, HerdeiroCores.OURO, 0.40 * impacto);
            fx.estrela(u4[0], u4[1], u4[2], 2.6, 2.6, seed, HerdeiroCores.NUC_OURO[0], HerdeiroCores.NUC_OURO[1], HerdeiroCores.NUC_OURO[2], 0.50 * impacto);
        }
        // Big carnudo flower with eight outer petals whose radius breathes by 4%. Gold with green
        // inner petals by default, pale blue with gold inner petals for the blue variant.
        florGrande(fx, centro, raio * (1.0 + 0.04 * Math.sin(tempo * 2.0)), 8, ilum, rotacao, sumindo, colA, nucColA, blue ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO, blue ? HerdeiroCores.NUC_OURO : HerdeiroCores.NUC_VERDE, tempo);
        onda(fx, centro, 0.30, top ? 2.70 : 2.20, FxMat.sat((cura - su) / 0.55), 0.17, 1.0, HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO);

        // cada alvo recebe fios de cura convergindo
        for (int i = 0; i < n; i++) {
            // One converging stream per target: radius raio, start su + 0.08, span 1.25, a count
            // of 18·max(0.5, escala) (at least 9) and a seed offset of 31 per target.
            curaConverge(fx, alvos[i], pesos[i], raio, cura, su + 0.08, 1.25, (int) (18 * Math.max(0.5, escala)), seed + 31 * i, blue ? HerdeiroCores.AZUL_CLARO : HerdeiroCores.OURO_CLARO, blue ? HerdeiroCores.OURO : HerdeiroCores.VERDE_CLARO, aumento);
        }
        // pétalas soltas subindo em volta do centro
        for (int i = 0; i < 6; i += Math.max(1, fx.passo())) {
            // Six petals rise around the centre from su + 0.15 of cura, 0.07 apart, each over
            // 1.3·aumento. Petals outside their own window are skipped.
            double de = FxMat.sat((cura - su - 0.15 - i * 0.07) / (1.3 * aumento));
            if (de <= 0.0 || de >= 1.0) continue;
            double ang = rotacao + i * 1.05 + de * 1.2;
            double r = raio * 0.80 + 0.4 * de;
            petalaSolta(fx, centro[0] + Math.cos(ang) * r, centro[1] + 0.15 + 1.3 * FxMat.eout(de), centro[2] + Math.sin(ang) * r, de * 6.0 + i, 0.12, 0.7 * Math.sin(Math.PI * de), (i & 1) == 0 ? colA : HerdeiroCores.OURO_CLARO, nucColA);
        }
        // sopro azul: segundo impacto, onda e fios de cura
        if (blue) {
            // The blue variant fires a second burst at su + 0.95 = 1.13, timed on ciclo directly.
            // It has its own halo, a blue wave and 14·max(0.5, escala) streams per target.
            double su2 = su + 0.95;
            double impacto2 = FxMat.soco(ciclo, su2 - 0.03, 0.03, 0.30);
            if (impacto2 > 0.01) {
                u4[0] = centro[0];
                u4[1] = centro[1] + 0.45;
                u4[2] = centro[2];
                paraOlho(fx, u4, 0.50);
                halo(fx, u4, 1.50, HerdeiroCores.AZUL_CLARO, 0.45 * impacto2);
            }
            onda(fx, centro, 0.30, 2.30, FxMat.sat((ciclo - su2) / 0.6), 0.140, 0.9, HerdeiroCores.AZUL_CLARO, HerdeiroCores.NUC_AZUL);
            for (int i = 0; i < n; i++) {
                curaConverge(fx, alvos[i], pesos[i], raio, ciclo, su2 + 0.05, 1.10, (int) (14 * Math.max(0.5, escala)), seed + 77 * i, HerdeiroCores.AZUL_CLARO, HerdeiroCores.OURO_CLARO, aumento);
            }
        }
    }

    // Raiz torcida subindo em espiral a partir da base.
    private void raizSobe(PincelFx fx, double bx, double by, double bz, double raio0, double largStem, double voltas, double a, double cresc, double engrossa, double alfaAll, double[] trunkCol, double[] trunkNuc, double[] dispMed, boolean coloridas, double[] corG, double[] nucG, int seed) {
        // Twisted root rising around a target. cresc sets how much of it is drawn, and dispMed,
        // trunkCol and trunkNuc colour its three passes.
        if (alfaAll <= 0.003 || cresc <= 0.003) return;
        int n = 18;
        // tip is how far along the spiral to draw. All 18 points are always spread over 0..tip, so
        // a short spiral is drawn as finely as a full one.
        double tip = Math.min(1.0, cresc);
        for (int i = 0; i < n; i++) {
            double t = tip * i / (n - 1.0);
            // The angle winds voltas turns along the root, plus a seeded 0.3-rad wobble.
            double theta = a + t * voltas * Math.PI * 2.0 + 0.3 * Math.sin(t * 7.0 + seed);
            // The radius starts at 1.95·raio0 and blends toward 1.05·raio0 by FxMat.ss over the
            // first 0.28 of t. It then shrinks by a further 0.22·t, with a seeded ripple on top.
            double rad = raio0 * (FxMat.lerp(1.95, 1.05, FxMat.ss(0.0, 0.28, t)) - 0.22 * t + 0.1 * Math.sin(t * 11.0 + seed * 1.7));
            pts[i][0] = bx + Math.cos(theta) * rad;
            // Height follows t^1.12 up to largStem, so the root climbs slightly slower near its
            // base.
            pts[i][1] = by + 0.02 + largStem * Math.pow(t, 1.12);
            pts[i][2] = bz + Math.sin(theta) * rad;
            wb[i] = engrossa * (1.0 - 0.65 * t) + 0.014;
            ab[i] = alfaAll * (0.8 + 0.2 * (1.0 - t));
        }
        tracar(fx, pts, n, dispMed, 1.45, 0.62, trunkCol, 0.85, trunkNuc, 0.24, 0.95, false);
        pt(fx, pts[n - 1][0], pts[n - 1][1], pts[n - 1][2], QUENTE, 0.75 * alfaAll, engrossa * 0.9 + 0.035);
        // pares de folhas curtas pra parecer broto vivo
        for (int k = 1; k <= 2; k++) {
            // Leaves at t = 0.36 and 0.72, placed with the same spiral formula and only on the
            // part already grown (t ≤ tip).
            double t = k * 0.36;
            if (t > tip) break;
            double theta = a + t * voltas * Math.PI * 2.0 + 0.3 * Math.sin(t * 7.0 + seed);
            double rad = raio0 * (FxMat.lerp(1.95, 1.05, FxMat.ss(0.0, 0.28, t)) - 0.22 * t + 0.1 * Math.sin(t * 11.0 + seed * 1.7));
            folha(fx, bx + Math.cos(theta) * rad, by + 0.02 + largStem * Math.pow(t, 1.12), bz + Math.sin(theta) * rad, theta + 0.5, 0.55, 0.22, 0.13, 0.25, 0, alfaAll, HerdeiroCores.VERDE, HerdeiroCores.NUC_OURO, VEU_VERDE);
        }
        // Thorns are added only when coloridas is true.
        if (!coloridas) return;
        // espinhos curtos saindo da espiral
        for (int k = 1; k <= 3; k++) {
            // Thorns at t = 0.25, 0.5 and 0.75. Each is a two-point spike pushed outward along the
            // spiral's radial direction by a hashed trail of about 0.15 to 0.21 and raised by half
            // of it.
            double t = k / 4.0;
            if (t > tip) break;
            double theta = a + t * voltas * Math.PI * 2.0 + 0.3 * Math.sin(t * 7.0 + seed);
            double rad = raio0 * (FxMat.lerp(1.95, 1.05, FxMat.ss(0.0, 0.28, t)) - 0.22 * t + 0.1 * Math.sin(t * 11.0 + seed * 1.7));
            double cs = Math.cos(theta);
            double sn = Math.sin(theta);
            double trail = 0.15 + 0.06 * FxMat.hash1(k, seed);
            pts2[0][0] = bx + cs * rad;
            pts2[0][1] = by + 0.02 + largStem * Math.pow(t, 1.12);
            pts2[0][2] = bz + sn * rad;
            pts2[1][0] = bx + cs * (rad + trail);
            pts2[1][1] = pts2[0][1] + trail * 0.5;
            pts2[1][2] = bz + sn * (rad + trail);
            wb[0] = 0.06;
            wb[1] = 0.004;
            ab[1] = ab[0] = alfaAll;
            tracar(fx, pts2, 2, dispMed, 1.3, 0.50, corG, 0.85, nucG, 0.30, 0.90, false);
        }
    }

    // Raiz rasteira que corre pelo chão de um ponto até outro.
    private void raizChao(PincelFx fx, double[] de, double[] ate, double cresc, double engrossa, double alfaAll, double[] trunkCol, double[] trunkNuc, double[] dispMed, int seed) {
        // Ground root from de toward ate. cresc is the share of the path drawn, and a QUENTE pt
        // call marks the tip while it is below 1.
        if (alfaAll <= 0.003 || cresc <= 0.003) return;
        int n = 14;
        double dx = ate[0] - de[0];
        double dz = ate[2] - de[2];
        // The horizontal length is floored at 0.01, so a target standing on the origin does not
        // divide by zero. (px, pz) is the unit horizontal perpendicular used for the sideways
        // wave.
        double edf = Math.max(0.01, Math.hypot(dx, dz));
        double px = -dz / edf;
        double pz = dx / edf;
        for (int i = 0; i < n; i++) {
            double t = Math.min(1.0, cresc) * i / (n - 1.0);
            // A sideways wave of 1.5 cycles with amplitude up to 0.18, kept at zero at both ends
            // by sin(πt).
            double pu = Math.sin(t * Math.PI * 3.0 + seed) * 0.18 * Math.sin(Math.PI * t);
            pts[i][0] = de[0] + dx * t + px * pu;
            pts[i][1] = FxMat.lerp(de[1], ate[1], t) + 0.035;
            pts[i][2] = de[2] + dz * t + pz * pu;
            wb[i] = engrossa * (1.0 - 0.45 * t) + 0.010;
            ab[i] = alfaAll;
        }
        tracar(fx, pts, n, dispMed, 1.45, 0.62, trunkCol, 0.85, trunkNuc, 0.25, 0.95, false);
        if (cresc < 1.0) pt(fx, pts[n - 1][0], pts[n - 1][1] + 0.02, pts[n - 1][2], QUENTE, 0.80 * alfaAll, engrossa + 0.03);
    }

    // Coroa de espinhos cravada em volta de um ponto.
    private void coroaEspinhos(PincelFx fx, double[] c, double raio, double cresc, double alfaAll, int spk, double[] trunkCol, double[] trunkNuc, int seed) {
        // spk spikes spaced evenly around c at radius raio, each jittered by up to 0.2 rad of
        // hash. Each spike grows with FxMat.eout(cresc) to about 0.32 to 0.46 high times 1.15.
        if (alfaAll <= 0.003 || cresc <= 0.003) return;
        double grow = FxMat.eout(cresc);
        for (int k = 0; k < spk; k++) {
            double ang = seed + k * Math.PI * 2.0 / spk + 0.2 * FxMat.hash1(k, seed);
            double cs = Math.cos(ang);
            double sn = Math.sin(ang);
            double expo = (0.32 + 0.14 * FxMat.hash1(k, seed + 1)) * grow;
            pts2[0][0] = c[0] + cs * raio;
            pts2[0][1] = c[1] + 0.02;
            pts2[0][2] = c[2] + sn * raio;
            pts2[1][0] = c[0] + cs * (raio + expo * 0.35);
            pts2[1][1] = c[1] + expo * 0.75;
            pts2[1][2] = c[2] + sn * (raio + expo * 0.35);
            pts2[2][0] = c[0] + cs * (raio + expo * 0.50);
            pts2[2][1] = c[1] + expo * 1.15;
            pts2[2][2] = c[2] + sn * (raio + expo * 0.50);
            wb[0] = 0.10;
            wb[1] = 0.055;
            wb[2] = 0.004;
            ab[2] = ab[1] = ab[0] = alfaAll;
            tracar(fx, pts2, 3, VEU_TERRA, 1.30, 0.60, trunkCol, 0.85, trunkNuc, 0.30, 0.95, false);
        }
    }

    // Broto dos espinhos: raízes correm até cada alvo, cravam uma coroa de espinhos e sobem em espiral.
    public void brotoEspinhos(PincelFx fx, double[] c, double[][] alvos, double[] pesos, int n, double tempo, double ciclo, double dur, boolean top, boolean blue, int seed, double escala) {
        // su, 0.12 (the value of ESPINHO_ESTALO), is the impact. laco = su + dur is when the bind
        // ends, and the effect stops 0.65 after that.
        double su = 0.12;
        double laco = su + dur;
        if (ciclo < 0.0 || ciclo > laco + 0.65) return;
        double cura = HerdeiroCena.pausa(ciclo, su, 90.0);
        double a = FxMat.hash1(seed, 3.0) * 6.283;
        if (ciclo < su + 0.20) {
            broto(fx, c, tempo, 1.0, a, 0.0, 1.0 - 0.35 * FxMat.ss(0.0, su, ciclo), 1.0 - FxMat.ss(su, su + 0.20, cura), top, blue, seed, escala);
        }
        double impacto = FxMat.soco(cura, su - 0.03, 0.03, 0.22);
        if (impacto > 0.01) {
            u4[0] = c[0];
            u4[1] = c[1] + 0.35;
            u4[2] = c[2];
            paraOlho(fx, u4, 0.40);
            halo(fx, u4, 1.40, blue ? ESPINHO : HerdeiroCores.OURO, 0.5 * impacto);
        }
        double morre = FxMat.ss(laco, laco + 0.50, ciclo);
        double alfaAll = (1.0 - morre) * (0.86 + 0.14 * Math.sin(tempo * 6.0));
        double[] corA = blue ? ESPINHO : HerdeiroCores.OURO;
        double[] nucCorA = blue ? NUC_ESPINHO : HerdeiroCores.NUC_OURO;

        selo(fx, c, (top ? 0.66 : 0.48) * 1.2, tempo * 0.45 + seed, 1.0, 0.8 * (1.0 - morre), top, HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);

        for (int i = 0; i < n; i++) {
            double[] at = alvos[i];
            double dist = Math.hypot(at[0] - c[0], at[2] - c[2]);
            // Targets more than 0.6 away get a ground root first. The first target, when it is
            // close, starts binding at su with no delay.
            boolean distante = dist > 0.6;
            // Each target starts at su + 0.05 plus up to 0.10 more with distance, which stops
            // growing at 3 blocks. Example: a target 1.5 away starts at 0.12 + 0.10 = 0.22.
            double pe = su + ((i == 0 && !distante) ? 0.0 : 0.05 + 0.10 * Math.min(1.0, dist / 3.0));
            // a raiz vem rasteira do chão até o alvo
            double cresc = distante ? FxMat.sat((cura - pe) / 0.20) : 1.0;
            if (distante) {
                // Root alpha is zero until cura reaches the target's start, so no root stub shows
                // beforehand.
                raizChao(fx, c, at, cresc, top ? 0.14 : 0.12, alfaAll * (cura >= pe ? 1.0 : 0.0), HerdeiroCores.OURO, HerdeiroCores.NUC_OURO, VEU_TERRA, seed + i);
            }
            // Distant targets are bound 0.18 after their root starts, shortly after the root,
            // which grows over 0.20, has almost reached them.
            double prende = pe + (distante ? 0.18 : 0.0);
            double bind = FxMat.sat((cura - prende) / 0.24);
            if (bind <= 0.0) continue;
            // prisão: coroa de espinhos no pé e raízes subindo em espiral em volta do alvo
            coroaEspinhos(fx, at, 0.44, FxMat.sat((cura - prende) / 0.12), alfaAll * (1.0 - 0.4 * FxMat.ss(prende + 0.60, prende + 1.20, cura)), top ? 8 : 6, corA, nucCorA, seed + 13 * i);
            // Number of spirals: 2 when there are more than three targets, otherwise 4 for top and
            // 3 for the rest.
            int arcos = (n > 3) ? 2 : (top ? 4 : 3);
            // Spiral height is 64% (top) or 56% of the body height, capped at 1.35. Without pesos,
            // a height of 1.9 is assumed.
            double altura = Math.min(1.35, (pesos == null ? 1.9 : pesos[i]) * (top ? 0.64 : 0.56));
            for (int r2 = 0; r2 < arcos; r2++) {
                double ang = seed + i + r2 * Math.PI * 2.0 / arcos;
                // All spirals shrink by up to 85% as morre rises after laco.
                double prog = FxMat.eout(bind) * (1.0 - 0.85 * morre);
                raizSobe(fx, at[0], at[1], at[2], 0.36 + 0.05 * FxMat.hash1(r2, seed), altura * (0.85 + 0.15 * FxMat.hash1(r2, seed + 1)), 0.85 + 0.55 * FxMat.hash1(r2, seed + 2), ang, prog, top ? 0.16 : 0.13, alfaAll, HerdeiroCores.OURO, HerdeiroCores.NUC_OURO, VEU_TERRA, true, corA, nucCorA, seed + r2);
            }
            // pulsos de energia em volta do alvo enquanto o laço dura
            if (blue && cura > prende + 0.20 && ciclo < laco) {
                double ddr = fr((cura - prende) / 0.50);           // 0→1 repetindo
                double cv = Math.exp(-ddr * 7.0);
                for (int k = 0; k < 6; k += Math.max(1, fx.passo())) {
                    // The Math.floor term changes the set of pulse angles once per 0.50 of cura,
                    // and cv = exp(−7·ddr) sets each pulse's brightness. Pulses run only for the
                    // blue variant, 0.20 after the bind and before laco.
                    double ang = FxMat.hash1(k, seed + i) * 6.283 + Math.floor((cura - prende) / 0.50);
                    double pu = (0.25 + 0.35 * ddr);
                    double yy = at[1] + 0.45 + 0.50 * FxMat.hash1(k, seed + 3) + 0.20 * ddr;
                    pts2[0][0] = at[0] + Math.cos(ang) * pu * 0.6;
                    pts2[0][1] = yy - 0.08;
                    pts2[0][2] = at[2] + Math.sin(ang) * pu * 0.6;
                    pts2[1][0] = at[0] + Math.cos(ang) * pu;
                    pts2[1][1] = yy;
                    pts2[1][2] = at[2] + Math.sin(ang) * pu;
                    wb[0] = 0.012;
                    wb[1] = 0.060;
                    ab[1] = ab[0] = 0.95 * cv;
                    tracar(fx, pts2, 2, null, 0.0, 0.0, ESPINHO, 0.9, NUC_ESPINHO, 0.35, 0.90, false);
                    pt(fx, pts2[1][0], pts2[1][1], pts2[1][2], ESPINHO, 0.9 * cv, 0.11);
                }
            }
            // After laco, six dry petals per target fall from near the spiral top to the ground,
            // staggered 0.04, while drifting outward.
            if (morre > 0.01) {
                for (int k2 = 0; k2 < 6; k2++) {
                    double drop = FxMat.sat((ciclo - laco - k2 * 0.04) / 0.55);
                    if (drop <= 0.0 || drop >= 1.0) continue;
                    double ang = seed + k2 * 1.05 + i;
                    petalaSolta(fx, at[0] + Math.cos(ang) * (0.4 + 0.3 * drop), at[1] + altura * (0.9 - 0.8 * drop), at[2] + Math.sin(ang) * (0.4 + 0.3 * drop), drop * 6.0 + k2, 0.07, 0.8 * (1.0 - drop), SECO, NUC_SECO);
                }
            }
        }
    }

	/**
	 * Preenche {@code saida} com um anel vertical em torno de {@code centro}, no plano formado
	 * pela lateral da direção (dirX, dirZ) e pelo eixo Y. Devolve quantos pontos foram escritos
	 * (no máximo 62).
	 */
	private int anelVertical(double[] centro, double dirX, double dirZ, double raio, double fase, int pontos,
			double[][] saida) {
		// Points cover a full turn evenly without repeating the first. With pontos 3 this gives an
		// equilateral triangle, which maoDoKaioshin closes by copying point 0 into slot 3.
		int total = Math.min(pontos, 62);
		// (−dirZ, dirX) is the horizontal perpendicular of the facing, so the ring stands upright
		// across it and faces along (dirX, dirZ).
		double lateralX = -dirZ;
		double lateralZ = dirX;
		for (int i = 0; i < total; i++) {
			double ang = fase + i * Math.PI * 2.0 / total;
			double horizontal = Math.cos(ang) * raio;
			double vertical = Math.sin(ang) * raio;
			saida[i][0] = centro[0] + lateralX * horizontal;
			saida[i][1] = centro[1] + vertical;
			saida[i][2] = centro[2] + lateralZ * horizontal;
		}
		return total;
	}

	/**
	 * Mão do Kaioshin: um selo dourado se abre diante da mão, fios de luz ligam a mão aos alvos,
	 * anéis sobem pelos corpos e, no estouro, ondas, pétalas e sopros se espalham a partir dos pés.
	 * Os alvos grandes recebem um selo maior e anéis que descem sobre eles.
	 */
	public void maoDoKaioshin(PincelFx fx, double[] mao, double yaw, double[][] corpos, double[][] pes,
			double[] alturas, int n, double[][] grandes, double[] alturasGrandes, int nGrandes, double tempo,
			double t, double chegada, double duracao, double escala, int semente, double forca) {
		double fim = chegada + duracao;
		// The effect lasts until 1.1 after the burst at fim + 0.14. Those two literals have the
		// values of MAO_RASTRO and MAO_QUEDA.
		if (t < 0.0 || t > fim + 0.14 + 1.1) {
			return;
		}
		// yaw in degrees becomes the facing (−sin yaw, cos yaw): yaw 0 faces +Z and yaw 90 faces
		// −X.
		double dirX = -Math.sin(Math.toRadians(yaw));
		double dirZ = Math.cos(Math.toRadians(yaw));
		// pausa and pausaEstouro are t passed through HerdeiroCena.pausa at chegada and at the
		// burst. Stages timed after those moments read them instead of t.
		double pausa = HerdeiroCena.pausa(t, chegada, 90.0);
		double estouro = fim + 0.14;
		double pausaEstouro = HerdeiroCena.pausa(t, estouro, 110.0);
		// Hand seal alpha is the product of FxMat.ss(0, 0.8·chegada, t) and one minus
		// FxMat.ss(estouro + 0.1, estouro + 0.5, t). A null mao skips the seal and the wires.
		double vidaMao = FxMat.ss(0.0, chegada * 0.8, t) * (1.0 - FxMat.ss(estouro + 0.1, estouro + 0.5, t));
		if (vidaMao > 0.003 && mao != null) {
			// selo vertical diante da mão
			u0[0] = mao[0] + dirX * 0.28;
			u0[1] = mao[1] + 0.02;
			u0[2] = mao[2] + dirZ * 0.28;
			// The seal is centred 0.28 in front of the hand, and the wires start from the same
			// offset. Its radius opens to 0.46 and gets a 25% FxMat.soco bump at the burst.
			double raio = 0.46 * FxMat.eout(FxMat.ss(0.0, chegada * 0.8, t))
					* (1.0 + 0.25 * FxMat.soco(pausaEstouro, estouro - 0.03, 0.03, 0.25));
			double giro = tempo * 1.4;
			int nAnel = anelVertical(u0, dirX, dirZ, raio, giro, 32, pts);
			for (int k = 0; k < nAnel; k++) {
				wb[k] = 0.07;
				ab[k] = vidaMao;
			}
			tracar(fx, pts, nAnel, VEU_OURO, 1.4, 0.4 * vidaMao, HerdeiroCores.OURO, 0.85,
					HerdeiroCores.NUC_OURO, 0.3, 0.95, true);

			// triângulo interno girando ao contrário (fechado repetindo o primeiro ponto)
			anelVertical(u0, dirX, dirZ, raio * 0.62, -giro * 1.3, 3, pts2);
			// Copying point 0 into slot 3 turns the three triangle corners into an open four-point
			// curve that returns to its start.
			System.arraycopy(pts2[0], 0, pts2[3], 0, 3);
			for (int k = 0; k < 4; k++) {
				wb[k] = 0.04;
				ab[k] = 0.85 * vidaMao;
			}
			tracar(fx, pts2, 4, null, 0.0, 0.0, HerdeiroCores.OURO_CLARO, 0.8, HerdeiroCores.NUC_OURO, 0.3, 0.9,
					false);

			// raios em leque acima do selo, o do meio mais longo
			double lateralX = -dirZ;
			double lateralZ = dirX;
			for (int k = 0; k < 5; k++) {
				double ang = Math.toRadians(30 + k * 30);
				double cosAng = Math.cos(ang);
				double sinAng = Math.sin(ang);
				double dentro = raio * 1.05;
				// Fan lengths: the middle ray (k = 2) reaches 1.80·raio, its neighbours 1.70·raio
				// and the outer two 1.55·raio. Angles of 30° to 150° keep the fan above the seal's
				// centre.
				double fora = raio * (1.55 + 0.25 * (k == 2 ? 1.0 : k != 1 && k != 3 ? 0.0 : 0.6));
				pts2[0][0] = u0[0] + lateralX * cosAng * dentro;
				pts2[0][1] = u0[1] + sinAng * dentro;
				pts2[0][2] = u0[2] + lateralZ * cosAng * dentro;
				pts2[1][0] = u0[0] + lateralX * cosAng * fora;
				pts2[1][1] = u0[1] + sinAng * fora;
				pts2[1][2] = u0[2] + lateralZ * cosAng * fora;
				wb[0] = 0.07;
				wb[1] = 0.01;
				ab[0] = vidaMao;
				ab[1] = vidaMao;
				tracar(fx, pts2, 2, null, 0.0, 0.0, HerdeiroCores.OURO_CLARO, 0.8, HerdeiroCores.NUC_OURO, 0.3, 0.9,
						false);
			}
			halo(fx, u0, 0.9, HerdeiroCores.OURO, 0.35 * vidaMao);
			pt(fx, u0[0], u0[1], u0[2], QUENTE, 0.8 * vidaMao, 0.12);
		}

		// Per regular target: a seal under the feet, sparks and rings climbing the body, a wire
		// from the hand, then the burst. alturas may be null, in which case 1.9 is used.
		for (int k = 0; k < n; k++) {
			double[] pe = pes[k];
			double[] corpo = corpos[k];
			double altura = alturas == null ? 1.9 : alturas[k];
			// Seal alpha is FxMat.ss(0.02, chegada, t) times one minus FxMat.ss(estouro + 0.05,
			// estouro + 0.4, pausaEstouro).
			double vidaSelo = FxMat.ss(0.02, chegada, t) * (1.0 - FxMat.ss(estouro + 0.05, estouro + 0.4, pausaEstouro));
			double giro = tempo * 0.8 + k;
			if (vidaSelo > 0.003) {
				selo(fx, pe, 0.95, giro, FxMat.ss(0.02, chegada, t), vidaSelo * (0.8 + 0.2 * Math.sin(tempo * 5.0 + k)),
						true, HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);
			}
			double subida = FxMat.ss(chegada - 0.02, chegada + 0.15, pausa) * (1.0 - FxMat.ss(fim, fim + 0.08, t));
			if (subida > 0.003) {
				// faíscas subindo em espiral do pé até o topo do corpo
				double topoY = corpo[1];
				// Sparks spiral from the foot to 0.1 above the body point, narrowing to half the
				// radius as they rise.
				for (int j = 0; j < 10; j += Math.max(1, fx.passo())) {
					double f = fr(tempo * 0.9 + FxMat.hash1(j, semente + k));
					double ang = FxMat.hash1(j, semente + 2 + k) * 6.283 + f * 2.0;
					pt(fx, pe[0] + Math.cos(ang) * 0.45 * (1.0 - f * 0.5),
							FxMat.lerp(pe[1] + 0.05, topoY + 0.1, f),
							pe[2] + Math.sin(ang) * 0.45 * (1.0 - f * 0.5),
							j % 2 == 0 ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO,
							0.75 * subida * Math.sin(Math.PI * f), 0.06);
				}
				for (int j = 0; j < 2; j++) {
					// Two rings at 22% and 62% of the height, drawn as 82% arcs turning in
					// opposite directions, plus k so each target's rings are offset.
					double y = corpo[1] + altura * (j == 0 ? 0.22 : 0.62);
					double r = 0.58 + 0.05 * Math.sin(tempo * 3.0 + j);
					anel(fx, corpo[0], y, corpo[2], r, tempo * (j == 0 ? 1.6 : -1.3) + k, 0.82, 40, 0.07,
							0.85 * subida, VEU_OURO, 0.3 * subida, HerdeiroCores.OURO, HerdeiroCores.NUC_OURO, 0.025);
				}
				if (mao != null) {
					// fio de luz da mão até o peito do alvo
					double fio = FxMat.ss(chegada - 0.1, chegada + 0.05, pausa) * (1.0 - FxMat.ss(fim, fim + 0.15, t));
					if (fio > 0.003) {
						u1[0] = corpo[0];
						u1[1] = corpo[1] + altura * 0.55;
						u1[2] = corpo[2];
						int nFio = 12;
						for (int p = 0; p < nFio; p++) {
							double f = p / (nFio - 1.0);
							pts2[p][0] = FxMat.lerp(mao[0] + dirX * 0.28, u1[0], f);
							pts2[p][2] = FxMat.lerp(mao[2] + dirZ * 0.28, u1[2], f);
							// The wire runs from the hand offset to 55% of the body height, sags
							// up to 0.35 at its middle and carries a travelling ripple from
							// sin(f·18 − tempo·9).
							pts2[p][1] = FxMat.lerp(mao[1], u1[1], f) - 0.35 * Math.sin(Math.PI * f)
									+ 0.04 * Math.sin(f * 18.0 - tempo * 9.0);
							wb[p] = 0.03;
							ab[p] = fio * (0.45 + 0.3 * Math.sin(f * 7.0 - tempo * 6.0));
						}
						tracar(fx, pts2, nFio, null, 0.0, 0.0, HerdeiroCores.OURO_CLARO, 0.8, HerdeiroCores.NUC_OURO,
								0.35, 0.8, false);
					}
				}
			}

			// estouro: halo, ondas, pétalas, pontos quentes e sopros a partir do pé
			double flash = FxMat.sat((pausaEstouro - estouro) / 0.55);
			// flash counts 0 to 1 over 0.55 after the burst, and this block runs only while flash
			// is below 1.
			if (pausaEstouro >= estouro && flash < 1.0) {
				double soco = FxMat.soco(pausaEstouro, estouro - 0.03, 0.03, 0.22);
				u4[0] = pe[0];
				u4[1] = pe[1] + 0.25;
				u4[2] = pe[2];
				halo(fx, u4, 1.9, HerdeiroCores.OURO_CLARO, 0.5 * soco);
				onda(fx, pe, 0.3, 3.0, flash, 0.3, 1.0, HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);
				onda(fx, pe, 0.2, 1.8, FxMat.sat((pausaEstouro - estouro - 0.06) / 0.5), 0.16, 0.8,
						HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE);
				for (int j = 0; j < 10; j += Math.max(1, fx.passo())) {
					double ang = FxMat.hash1(j, semente + 40 + k) * 6.283;
					double rr = 0.6 + 0.6 * FxMat.hash1(j, semente + 41 + k);
					double r = 1.6 * rr * FxMat.eout(flash);
					double y = pe[1] + 0.1 + 1.1 * rr * 4.0 * flash * (1.0 - flash);
					petalaSolta(fx, pe[0] + Math.cos(ang) * r, y, pe[2] + Math.sin(ang) * r, flash * 8.0 + j,
							0.09, 0.9 * (1.0 - flash),
							j % 3 == 0 ? HerdeiroCores.VERDE_CLARO : HerdeiroCores.OURO_CLARO,
							j % 3 == 0 ? HerdeiroCores.NUC_VERDE : HerdeiroCores.NUC_OURO);
				}
				for (int j = 0; j < 6; j++) {
					double ang = giro + j * Math.PI / 3.0;
					double r = 0.95 + 0.6 * flash;
					pt(fx, pe[0] + Math.cos(ang) * r, pe[1] + 0.05 + 1.2 * FxMat.eout(flash),
							pe[2] + Math.sin(ang) * r, QUENTE, 0.8 * (1.0 - flash), 0.08);
				}
				// Dust puffs appear only when forca exceeds 0.4. (j + k) & 15 keeps the variant
				// index between 0 and 15.
				if (forca > 0.4) {
					for (int j = 0; j < 6; j++) {
						double ang = j * 1.047 + semente;
						double r = 0.7 + 1.0 * FxMat.eout(flash);
						fx.sopro(pe[0] + Math.cos(ang) * r, pe[1] + 0.25 + 0.4 * flash,
								pe[2] + Math.sin(ang) * r, 1.0 + 0.8 * flash, 0.55, 0.42, 0.22, 0.35 * (1.0 - flash),
								0.25 * (1.0 - flash), 0.15 * (1.0 - flash), 0.03 * (1.0 - flash), (j + k) & 15, ang, 0.3,
								0.4);
					}
				}
			}
		}

		// Large targets get a bigger 1.45 seal, visible until chegada + 1.3. alturasGrandes may be
		// null, in which case 2.6 is used.
		for (int k = 0; k < nGrandes; k++) {
			double[] grande = grandes[k];
			double altura = alturasGrandes == null ? 2.6 : alturasGrandes[k];
			double vidaSelo = FxMat.ss(0.02, chegada, t) * (1.0 - FxMat.ss(chegada + 0.8, chegada + 1.3, t));
			selo(fx, grande, 1.45, tempo * 0.6, FxMat.ss(0.02, chegada, t), vidaSelo, true, HerdeiroCores.OURO,
					HerdeiroCores.NUC_OURO);
			// anéis descem do alto e se apertam em volta do alvo grande
			double queda = FxMat.sat((pausa - chegada) / 0.14);
			// The rings drop from altura + 1.6 to 78% of the height over 0.14 after chegada, then
			// tighten from 1.35 to 0.85 over the next 0.4, and fade out by chegada + 0.9.
			double vidaAnel = (1.0 - FxMat.ss(chegada + 0.5, chegada + 0.9, pausa)) * FxMat.ss(chegada - 0.05, chegada, pausa);
			if (vidaAnel > 0.003) {
				double y = grande[1] + FxMat.lerp(altura + 1.6, altura * 0.78, FxMat.ein(queda));
				double r = FxMat.lerp(1.35, 0.85, FxMat.eout(FxMat.sat((pausa - chegada - 0.14) / 0.4)));
				anel(fx, grande[0], y, grande[2], r, tempo, 1.0, 44, 0.16, vidaAnel, VEU_OURO, 0.4 * vidaAnel,
						HerdeiroCores.OURO, HerdeiroCores.NUC_OURO, 0.05);
				anel(fx, grande[0], y - 0.12, grande[2], r * 0.9, -tempo, 1.0, 44, 0.07, 0.7 * vidaAnel, null, 0.0,
						HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO, 0.025);
			}
			onda(fx, grande, 0.5, 3.2, FxMat.sat((pausa - chegada - 0.12) / 0.6), 0.28, 1.0, HerdeiroCores.OURO,
					HerdeiroCores.NUC_OURO);
		}
	}

	/**
	 * Florada: um anel dourado desabrocha no chão com a semente da vida e folhas, pétalas sobem,
	 * brotos crescem nos alvos e, na abertura, a flor grande se firma sobre cada um.
	 *
	 * @param fachos por alvo: true = ergue também um facho de cura.
	 */
	public void florada(PincelFx fx, double[] centro, double[][] alvos, double[] alturas, boolean[] fachos, int n,
			double tempo, double t, double chegada, double duracao, double alcance, int semente, double forca) {
		// abre is when the flowers open. The whole effect ends 2.0 later.
		double abre = chegada + duracao;
		// Ending at abre + 2.0 makes vida's fade window the last 0.7 of that span.
		double fim = abre + 2.0;
		if (t < 0.0 || t > fim) {
			return;
		}
		double pausa = HerdeiroCena.pausa(t, abre, 100.0);
		double vida = 1.0 - FxMat.ss(fim - 0.7, fim, t);
		double raio = 2.6;
		// After opening, the ground ring dims to 55%, timed on pausa.
		double vidaAnel = vida * (1.0 - 0.45 * FxMat.ss(abre + 0.4, abre + 1.2, pausa));
		double desenrola = FxMat.ss(0.0, chegada * 0.9, t);
		double giro = tempo * 0.25 + semente;
		if (vidaAnel > 0.003) {
			// The 2.6 ring unrolls evenly around the spinning angle in the same way as
			// circuloKaioshin. Its core width is fixed at 0.045.
			anel(fx, centro[0], centro[1] + 0.03, centro[2], raio, giro - Math.PI * desenrola, desenrola, 56, 0.24,
					vidaAnel, VEU_OURO, 0.4 * vidaAnel, HerdeiroCores.OURO, HerdeiroCores.NUC_OURO, 0.045);
			sementeDaVida(fx, centro, raio * 0.46, -giro * 1.5, FxMat.ss(0.1, chegada * 1.05, t), 0.85 * vidaAnel,
					0.12, HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE);
			double folhas = FxMat.ss(0.35 * chegada, chegada, t);
			// Six broad leaves (tipo 1, no veil) stand on the ring at 30° offsets from the
			// seed-of-life circles.
			for (int k = 0; k < 6; k++) {
				double ang = giro + k * Math.PI / 3.0 + Math.PI / 6.0;
				folha(fx, centro[0] + Math.cos(ang) * raio, centro[1] + 0.03, centro[2] + Math.sin(ang) * raio, ang,
						0.25, 0.65 * folhas, 0.3, 0.1, 1, vidaAnel * folhas, HerdeiroCores.OURO,
						HerdeiroCores.NUC_OURO, null);
			}
		}
		// A wave runs from the ring radius out to alcance, starting at chegada.
		onda(fx, centro, raio, alcance, FxMat.sat((t - chegada) / 0.42), 0.22, 0.9, HerdeiroCores.OURO_CLARO,
				HerdeiroCores.NUC_OURO);
		// Ten petals rise over 0.8, 0.04 apart, from 0.6 to 0.95 of the ring radius.
		for (int k = 0; k < 10; k += Math.max(1, fx.passo())) {
			double sobe = FxMat.sat((t - 0.05 - k * 0.04) / 0.8);
			if (sobe <= 0.0 || sobe >= 1.0) {
				continue;
			}
			double ang = giro + k * 0.628 + sobe * 1.4;
			double r = raio * (0.6 + 0.35 * FxMat.hash1(k, semente));
			petalaSolta(fx, centro[0] + Math.cos(ang) * r, centro[1] + 0.1 + 1.6 * FxMat.eout(sobe),
					centro[2] + Math.sin(ang) * r, sobe * 6.0 + k, 0.09, 0.8 * Math.sin(Math.PI * sobe),
					k % 2 == 0 ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_OURO);
		}

		// com muitos alvos, menos partículas por alvo
		double densidade = Math.min(1.0, 3.0 / Math.max(1, n));
		// Many targets thin the particles per target. Example: 6 targets give densidade 0.5, so
		// flowers drop to 6 petals without interiors and the heal streams to 10·0.5·max(0.5,
		// forca), that is 5 at forca 1.
		for (int k = 0; k < n; k++) {
			double[] alvo = alvos[k];
			double altura = alturas == null ? 1.9 : alturas[k];
			// alvos mais distantes do anel começam um pouco depois
			double inicioAlvo = chegada + 0.42
					* FxMat.sat((Math.hypot(alvo[0] - centro[0], alvo[2] - centro[2]) - raio) / Math.max(0.1, alcance - raio));
			// Each target's start is delayed by up to 0.42, in proportion to how far past the ring
			// it stands relative to the ring-to-reach span, which is floored at 0.1. A target on
			// the ring itself starts at chegada.
			if (t < inicioAlvo) {
				continue;
			}
			double cresce = FxMat.sat((t - inicioAlvo) / 0.4);
			double giroAlvo = tempo * 0.35 + semente + k * 1.7;
			double vidaBroto = 1.0 - FxMat.ss(abre, abre + 0.25, pausa);
			if (vidaBroto > 0.003) {
				// The sprout unwinds 6 rad as it grows and its bud swells by 0.3 times
				// FxMat.ss(abre − 0.3, abre, t). It always uses the large variant without thorns
				// and fades over 0.25 after abre.
				broto(fx, alvo, tempo, cresce, giroAlvo - 6.0 * (1.0 - FxMat.eout(cresce)), 0.0,
						1.25 + 0.3 * FxMat.ss(abre - 0.3, abre, t), vidaBroto, true, false, semente + k, forca);
			}
			if (pausa >= abre) {
				// The flower is drawn at 1.35 scale: 7 carnudo petals when densidade is 1, and 6
				// without interiors otherwise.
				florGrande(fx, alvo, 1.35, densidade < 1.0 ? 6 : 7, FxMat.sat((pausa - abre) / 0.4), giroAlvo, vida,
						HerdeiroCores.OURO, HerdeiroCores.NUC_OURO, HerdeiroCores.VERDE_CLARO,
						HerdeiroCores.NUC_VERDE, tempo, densidade >= 1.0);
				onda(fx, alvo, 0.3, 2.0, FxMat.sat((pausa - abre) / 0.55), 0.14, 0.9, HerdeiroCores.OURO_CLARO,
						HerdeiroCores.NUC_OURO);
				curaSobe(fx, alvo, altura, pausa, abre + 0.04, 1.2, (int) (10.0 * densidade * Math.max(0.5, forca)),
						semente + 17 * k, HerdeiroCores.OURO_CLARO, HerdeiroCores.VERDE_CLARO, 1.0);
				double soco = FxMat.soco(pausa, abre - 0.03, 0.03, 0.3);
				if (soco > 0.01) {
					u4[0] = alvo[0];
					u4[1] = alvo[1] + 0.5;
					u4[2] = alvo[2];
					halo(fx, u4, 1.5, HerdeiroCores.OURO_CLARO, 0.45 * soco);
				}
				// A beam is raised only for targets whose fachos entry is true. A null array means
				// no beams.
				if (fachos != null && fachos[k]) {
					facho(fx, alvo, altura, pausa - abre, semente + k, forca);
				}
			}
		}
	}

    private void facho(PincelFx fx, double[] r, double idle, double t, int seed, double intensity) {
        // t is the time since the flowers opened, and the beam lasts 1.6.
        if (t < 0 || t > 1.6) return;
        final double RISE = 0.22;
        double rise = FxMat.eout(FxMat.sat(t / RISE));
        double cool = 1.0 - FxMat.ss(0.9, 1.6, t);
        // The beam hangs from 9 above the target. Its lower end drops from topY to the ground over
        // RISE = 0.22 while the top stays in place.
        double topY = r[1] + 9.0;
        double tipY = FxMat.lerp(topY, r[1], rise);
        int n = 10;
        for (int i = 0; i < n; i++) {
            double v = i / (n - 1.0);
            pts[i][0] = r[0]; pts[i][2] = r[2];
            pts[i][1] = FxMat.lerp(topY, tipY, v);
            // The beam widens toward its lower end, from 0.6 to 1.25. Its alpha is weighted by
            // FxMat.ss(0, 0.5, v), so the top part is faint.
            wb[i] = 0.6 + 0.65 * v;
            ab[i] = cool * FxMat.ss(0, 0.5, v);
        }
        tracar(fx, pts, n, VEU_OURO, 1.5, 0.22, HerdeiroCores.OURO, 0.48, NUC_FACHO, 0.11, 0.5, false);

        u4[0] = r[0]; u4[1] = r[1] + 0.3; u4[2] = r[2];
        halo(fx, u4, 1.6, HerdeiroCores.OURO_CLARO, 0.5 * cool * FxMat.ss(0.15, 0.25, t));
        for (int k = 0; k < 3; k++) {
            double st = FxMat.sat((t - k * 0.07) / 0.3);
            // Three rings fall from 6 above the target to the ground, 0.07 apart. After that they
            // rise to idle + 0.4 above the feet.
            double y = st < 1 ? FxMat.lerp(r[1] + 6.0, r[1] + 0.1, FxMat.eout(st))
                    : r[1] + 0.1 + (idle + 0.4) * FxMat.eout(FxMat.sat((t - 0.35 - k * 0.08) / 0.8));
            double a = cool * FxMat.ss(0, 0.05, t - k * 0.07) * (1.0 - FxMat.ss(1.0, 1.5, t));
            anel(fx, r[0], y, r[2], 0.62 - 0.08 * k, seed + k, 1.0, 36, 0.08, a, null, 0, HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO, 0.03);
        }
        if (intensity > 0.4) {
            for (int k = 0; k < 6; k += Math.max(1, fx.passo())) {
                double pr = fr(t * 0.8 + FxMat.hash1(k, seed));
                double ang = FxMat.hash1(k, seed + 1) * 6.283;
                pt(fx, r[0] + Math.cos(ang) * 0.4, r[1] + pr * (idle + 1.5), r[2] + Math.sin(ang) * 0.4, QUENTE,
                        0.6 * cool * Math.sin(Math.PI * pr), 0.06);
            }
        }
    }

    /**
     * Canopy tiers, lowest first: number of leaves, height offset from the crown, elevation angle,
     * length, and droop passed to folha as curva.
     */
    private static final int[] COPA_N = {9, 8, 6};
    private static final double[] COPA_Y = {-0.35, -0.05, 0.22};
    private static final double[] COPA_EL = {0.12, 0.42, 0.85};
    private static final double[] COPA_L = {1.55, 1.25, 0.82};
    private static final double[] COPA_CAI = {-0.42, -0.25, -0.08};

    public static final double VINHA_ALTO = 1.75;
    public static final double VINHA_R0 = 1.30;
    public static final double VINHA_R1 = 1.05;

    public void arvore(PincelFx fx, double[] r, double[] tela, double g, double t, double tF, double tFlor,
                              double ringR, boolean carregando, int seed, double density) {
        // tNuc is when withering starts, and the tree is gone 0.9 after it.
        double tNuc = tF + tFlor;

        if (t < 0 || t > tNuc + 0.9) return;

        // The seed flies for the first 72% of tF, then sinks and sends a wave until tF + 0.2.
        double acorn = tF * 0.72;

        if (t < acorn && tela != null) {
            u3[0] = r[0]; u3[1] = r[1] + 0.05; u3[2] = r[2];
            sementeVoo(fx, tela, u3, FxMat.eout(FxMat.sat(t / acorn)), 0.12, FxMat.ss(0.0, 0.04, t), seed);
        }
        if (t >= acorn && t < tF + 0.2) {
            double v = FxMat.sat((t - acorn) / (tF - acorn));
            semente(fx, r[0], r[1] + 0.06 - 0.12 * v, r[2], 0.12 * (1 - 0.5 * v), 1.0 - FxMat.ss(tF, tF + 0.10, t), t * 8.0);
            onda(fx, r, 0.15, 1.3, v, 0.14, 0.9, HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO);
        }
        // Nothing grows before tF.
        if (t < tF) return;

        double wither = FxMat.ss(tNuc, tNuc + 0.9, t);
        double life = 1.0 - wither;
        // carry is t passed through HerdeiroCena.pausa at tF, and growth counts over 0.7 of it.
        double carry = HerdeiroCena.pausa(t, tF, 90.0);
        double growth = FxMat.sat((carry - tF) / 0.7);

        // Trunk height 3.3, the value of ARVORE_H. Withering shrinks it to 15%.
        double stemTop = 3.3;
        double up = stemTop * FxMat.eout(growth) * (1.0 - 0.85 * wither);

        selo(fx, r, 0.95, g * 0.3 + seed, FxMat.ss(0.0, 0.5, growth), life, true, HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);

        // Six ground leaves at hashed angles. With carregando, each also gets a thorn spike at 70%
        // of its length.
        for (int k = 0; k < 6; k++) {
            double ang = seed + k * Math.PI / 3.0 + 0.3 * FxMat.hash1(k, seed);
            double flen = (0.85 + 0.4 * FxMat.hash1(k, seed + 1)) * FxMat.ss(0, 0.6, growth);
            folha(fx, r[0], r[1] + 0.03, r[2], ang, -0.02, flen, 0.2, -0.05, 0, life * 0.9,
                    HerdeiroCores.OURO, HerdeiroCores.NUC_OURO, VEU_TERRA);
            if (carregando) {
                double ca = Math.cos(ang), sa = Math.sin(ang), fl = flen * 0.7;
                pts2[0][0] = r[0] + ca * fl; pts2[0][1] = r[1] + 0.03; pts2[0][2] = r[2] + sa * fl;
                pts2[1][0] = r[0] + ca * (fl + 0.14); pts2[1][1] = r[1] + 0.34; pts2[1][2] = r[2] + sa * (fl + 0.14);
                wb[0] = 0.08; wb[1] = 0.004; ab[0] = ab[1] = life;
                tracar(fx, pts2, 2, VEU_TERRA, 1.3, 0.5, ESPINHO, 0.85, NUC_ESPINHO, 0.3, 0.9, false);
            }
        }

        double bud = FxMat.ss(0.4, 1.0, growth) * life;
        if (bud > 0.003) {
            // Twelve short arcs of 0.055 turn on ringR mark the range, and a wave runs from radius
            // 1.0 out to it.
            for (int k = 0; k < 12; k++) {
                anel(fx, r[0], r[1] + 0.03, r[2], ringR, g * 0.1 + k * Math.PI / 6.0, 0.055, 40, 0.08, 0.6 * bud, null, 0,
                        HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE, 0.02);
            }
            onda(fx, r, 1.0, ringR, fr((carry - tF) / 1.0), 0.18, 0.55 * bud, HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE);
        }

        int ln = 12;
        for (int i = 0; i < ln; i++) {
            double v = i / (ln - 1.0);
            pts[i][0] = r[0] + 0.04 * Math.sin(v * 5.0 + seed);
            pts[i][1] = r[1] + up * v;
            pts[i][2] = r[2] + 0.04 * Math.cos(v * 4.0 + seed);
            wb[i] = (0.34 * (1.0 - 0.62 * v) + 0.05) * (0.75 + 0.25 * FxMat.eout(growth));
            ab[i] = life;
        }
        tracar(fx, pts, ln, VEU_TERRA, 1.25, 0.75, HerdeiroCores.OURO, 0.5, HerdeiroCores.NUC_OURO, 0.16, 0.8, false);

        // Three vines spiral 1.3 turns up the trunk, tightening from a radius of 0.32 to 0.08. The
        // middle one is green.
        for (int s = 0; s < 3; s++) {
            final int segs = 18;
            double off = seed + s * (Math.PI * 2.0) / 3.0;
            for (int i = 0; i < segs; i++) {
                double v = i / (segs - 1.0);
                double ang = off + v * 1.3 * Math.PI * 2.0 + 0.06 * Math.sin(g * 1.1 + s);
                double rad = 0.08 + 0.24 * (1.0 - v);
                pts[i][0] = r[0] + Math.cos(ang) * rad;
                pts[i][1] = r[1] + up * v;
                pts[i][2] = r[2] + Math.sin(ang) * rad;
                wb[i] = (0.025 + 0.12 * (1.0 - 0.6 * v)) * (0.7 + 0.3 * FxMat.eout(growth));
                ab[i] = life;
            }
            tracar(fx, pts, segs, s == 1 ? VEU_VERDE : VEU_TERRA, 1.45, 0.55,
                    s == 1 ? HerdeiroCores.VERDE : (s == 2 ? HerdeiroCores.OURO_CLARO : HerdeiroCores.OURO), 0.85,
                    s == 1 ? HerdeiroCores.NUC_VERDE : HerdeiroCores.NUC_OURO, 0.22, 0.95, false);
        }

        if (growth < 1.0) pt(fx, r[0], r[1] + up, r[2], QUENTE, 0.95 * life, 0.18);

        double yC = r[1] + up;
        double reveal = FxMat.ss(0.45, 1.0, growth);
        if (reveal > 0.003) {
            for (int r2 = 0; r2 < 5; r2++) {
                // Five branches a fifth of a turn apart reach 0.95·len outward and sweep up from
                // 0.55 below the crown. Withering shortens them by up to 80%.
                double ang = seed * 1.3 + r2 * 1.2566;
                double len = FxMat.eout(FxMat.ss(0.45, 0.85, growth)) * (1.0 - 0.8 * wither);
                int segs = 7;
                for (int i = 0; i < segs; i++) {
                    double v = i / (segs - 1.0);
                    double rad = 0.95 * len * v;
                    pts2[i][0] = r[0] + Math.cos(ang + 0.4 * v) * rad;
                    pts2[i][1] = yC - 0.55 + 0.75 * len * Math.sin(v * 1.4);
                    pts2[i][2] = r[2] + Math.sin(ang + 0.4 * v) * rad;
                    wb[i] = 0.015 + 0.09 * (1.0 - 0.7 * v);
                    ab[i] = life * reveal;
                }
                tracar(fx, pts2, segs, VEU_TERRA, 1.4, 0.55, HerdeiroCores.OURO, 0.8, HerdeiroCores.NUC_OURO, 0.22, 0.9, false);
            }
            // The canopy alone uses faded leaf bases. folhaBase must return to 1.0 afterwards,
            // because the field outlives this call.
            folhaBase = 0.2;
            for (int g2 = 0; g2 < 3; g2++) {
                double gw = FxMat.ss(0.45 + 0.12 * g2, 0.85 + 0.05 * g2, growth) * life;
                if (gw <= 0.003) continue;
                for (int k = 0; k < COPA_N[g2]; k++) {
                    double ang = seed * 0.7 + g2 * 0.37 + k * (Math.PI * 2.0) / COPA_N[g2] + 0.07 * Math.sin(g * 1.2 + k + g2);
                    // Withering lowers each tier's elevation toward −1 rad, so the leaves hang
                    // down.
                    double el = FxMat.lerp(COPA_EL[g2], -1.0, wither) + 0.05 * Math.sin(g * 1.6 + k);
                    double L = COPA_L[g2] * FxMat.eout(gw);
                    folha(fx, r[0] + Math.cos(ang) * 0.22, yC + COPA_Y[g2], r[2] + Math.sin(ang) * 0.22, ang, el,
                            L, L * 0.48, COPA_CAI[g2], 0, 0.72 * gw,
                            (k + g2) % 2 == 0 ? HerdeiroCores.VERDE : HerdeiroCores.OURO, HerdeiroCores.NUC_OURO,
                            (k + g2) % 2 == 0 ? VEU_VERDE : VEU_OURO);
                }
            }
            // Restores uniform leaf alpha for every folha call made after this point.
            folhaBase = 1.0;
            for (int k = 0; k < 6; k++) {
                double ang = seed + k * 1.047 + g * 0.15;
                double rad = 0.75 + 0.20 * Math.sin(k * 2.3);
                semente(fx, r[0] + Math.cos(ang) * rad, yC - 0.4 + 0.25 * Math.sin(k * 1.7), r[2] + Math.sin(ang) * rad, 0.075, reveal * life * (0.8 + 0.2 * Math.sin(g * 3.0 + k)), g + k);
            }
            u4[0] = r[0]; u4[1] = yC - 0.1; u4[2] = r[2];
            halo(fx, u4, 2.4, HerdeiroCores.OURO, 0.14 * reveal * life);
            // A burst 0.385 after tF on the paused clock, with a large halo and ground sparks from
            // the crown height.
            double soco = FxMat.soco(carry, tF + 0.385, 0.05, 0.35);
            if (soco > 0.01) {
                halo(fx, u4, 2.8, HerdeiroCores.OURO_CLARO, 0.4 * soco);
                faiscasChao(fx, u4, FxMat.sat((carry - tF - 0.385) / 0.6), 14, 1.8, 0.6, 0.9, seed + 3,
                        HerdeiroCores.OURO, HerdeiroCores.VERDE);
            }
        }

        // Falling petals start late in growth. Through the wither term they continue into
        // withering, where FxMat.ss(0.5, 1.0, wither) reduces them.
        double rain = FxMat.ss(0.8, 1.0, growth) * life + wither * (1.0 - FxMat.ss(0.5, 1.0, wither));
        if (rain > 0.003) {
            // 12·max(0.4, density) petals (at least 4), plus up to 10 more as wither grows.
            int fallen = (int) (12 * Math.max(0.4, density)) + (int) (10 * wither);
            for (int i = 0; i < fallen; i += Math.max(1, fx.passo())) {
                double vv = fr((g + FxMat.hash1(i, seed + 50) * 3.4) / 3.4);
                double acc = FxMat.hash1(i, seed + 51) * 6.283;
                double rr = 0.5 + 1.4 * FxMat.hash1(i, seed + 52);
                double px = r[0] + Math.cos(acc) * rr + 0.35 * Math.sin(g * 1.3 + i);
                double pz = r[2] + Math.sin(acc) * rr + 0.35 * Math.cos(g * 1.1 + i);
                // Petals fall from 0.3 below the crown over stemTop − 0.2. Any petal below 0.05
                // above the ground is skipped.
                double py = yC - 0.3 - (stemTop - 0.2) * vv;
                if (py < r[1] + 0.05) continue;
                petalaSolta(fx, px, py, pz, g * 2.0 + i, 0.14, 0.85 * rain * Math.sin(Math.PI * Math.min(1.0, vv * 1.15)),
                        (i % 3 == 0) ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO,
                        (i % 3 == 0) ? HerdeiroCores.NUC_OURO : HerdeiroCores.NUC_VERDE);
            }
        }
    }

    public void arvoreTiro(PincelFx fx, double[] r, double[] tela, double t, int seed) {
        // TELA and TOT have the values of TIRO_VOO and TIRO_DUR.
        final double TELA = 0.30, TOT = 0.90;
        if (t < 0 || t > TOT) return;
        // Here the seed flies from r to tela, the opposite direction to arvore's flight.
        if (t < TELA) sementeVoo(fx, r, tela, FxMat.sat(t / TELA), 0.10, 1.0, seed);

        double carry = HerdeiroCena.pausa(t, TELA, 60.0);
        double bloom = FxMat.sat((carry - TELA) / 0.5);
        if (carry >= TELA && bloom < 1.0) {
            double tt = bloom;
            double pop = FxMat.soco(carry, TELA - 0.02, 0.02, 0.18);
            halo(fx, tela, 1.2, HerdeiroCores.OURO, 0.5 * pop);
            fx.estrela(tela[0], tela[1], tela[2], 1.4, 1.4, seed, HerdeiroCores.NUC_OURO[0],
                    HerdeiroCores.NUC_OURO[1], HerdeiroCores.NUC_OURO[2], 0.8 * pop);

            for (int k = 0; k < 8; k += Math.max(1, fx.passo())) {
                double az = FxMat.hash1(k, seed) * 6.283;
                // Each petal gets a hashed azimuth and elevation and falls by 0.5·tt² while it
                // spreads.
                double el = (FxMat.hash1(k, seed + 1) - 0.3) * 1.6;
                double rr = 0.9 * FxMat.eout(tt);
                petalaSolta(fx,
                        tela[0] + Math.cos(az) * Math.cos(el) * rr,
                        tela[1] + Math.sin(el) * rr - 0.5 * tt * tt,
                        tela[2] + Math.sin(az) * Math.cos(el) * rr,
                        tt * 9.0 + k, 0.11, 0.9 * (1.0 - tt), k % 2 == 0 ? HerdeiroCores.OURO : HerdeiroCores.VERDE,
                        k % 2 == 0 ? HerdeiroCores.NUC_OURO : HerdeiroCores.NUC_VERDE);
            }
            // anelTela fills pts. The returned count sizes the wb and ab loop and the closed
            // trace.
            int rn = anelTela(fx, tela, 0.2 + 0.6 * FxMat.eout(tt), 24);
            for (int i = 0; i < rn; i++) { wb[i] = 0.06 * (1.0 - tt) + 0.01; ab[i] = 0.8 * (1.0 - tt); }
            tracar(fx, pts, rn, null, 0, 0, HerdeiroCores.OURO_CLARO, 0.8, HerdeiroCores.NUC_OURO, 0.3, 0.9, true);
        }
    }

    public void genese(PincelFx fx, double[] tela, double t, double idle, int seed) {
        // Short form: the scale is GENESE_R, the caller's idle clock becomes time, start and span
        // are 1.2 and 8.0 (GENESE_PREPARO, GENESE_CAMPO), and energy is full.
        genese(fx, tela, GENESE_R, idle, t, 1.2, 8.0, seed, 1.0);
    }

    public void genese(PincelFx fx, double[] base, double scale, double time,
                       double t, double start, double span, int seed, double energia) {
        // Visible until fim + 0.7, which is 9.9 for the short form.
        double fim = start + span;
        if (t < 0 || t > fim + 0.7) {
            return;
        }
        int s = Math.max(1, fx.passo());
        // t2 is t passed through HerdeiroCena.pausa at start. Events after the pause read t2, and
        // pre-pause ones read t.
        double t2 = HerdeiroCena.pausa(t, start, 110.0);
        double desenho = FxMat.ss(start, start + 0.25, t2) * (1.0 - FxMat.ss(fim, fim + 0.7, t));
        double aparece = FxMat.ss(0.05, 0.30, t) * (1.0 - FxMat.ss(fim, fim + 0.7, t));
        double y = base[1] + 0.03;
        double ang = time * 0.035 + seed;
        double anel = FxMat.ss(0.08, start - 0.05, t);
        // Floor alpha combines 45% weighted by the ring build-up before start and 55% weighted by
        // FxMat.ss(start, start + 0.5, t2).
        double a = aparece * (0.45 * anel + 0.55 * FxMat.ss(start, start + 0.5, t2));
        if (a > 0.003) {
            // The floor radius grows from 20% of scale toward full scale with FxMat.eout(anel).
            double r = scale * (0.2 + 0.8 * FxMat.eout(anel));
            for (int ai = 0; ai < 7; ai++) {
                // Seven concentric rings at 0.07 to 0.97 of r, each closed by copying point 0 into
                // slot sg. The veil gets sg + 1 points, while the glow gets sg with the closed
                // flag.
                int sg = anelMundo(base[0], y - 0.012, base[2], r * (0.07 + ai * 0.15),
                        0, 0, 0, 56, pts);
                System.arraycopy(pts[0], 0, pts[sg], 0, 3);
                for (int k = 0; k <= sg; k++) {
                    wb[k] = r * 0.16;
                    // Inner rings are slightly stronger, from 0.12 down to 0.084 for the
                    // outermost.
                    ab[k] = a * (0.12 - ai * 0.006);
                }
                kw = 1;
                ka = 1;
                fx.veu(pts, sg + 1, LW, LA, TAPETE[0], TAPETE[1], TAPETE[2]);
                kw = 0.8;
                ka = 0.23;
                fx.glow(pts, sg, LW, LA, HerdeiroCores.OURO[0], HerdeiroCores.OURO[1],
                        HerdeiroCores.OURO[2], true);
            }
        }
        // círculo Kaioshin, reforçado pelo golpe da pausa
        double golpe = FxMat.soco(t2, start - 0.04, 0.04, 0.5);
        // The Kaioshin circle uses the build-up anel as its progress. Its alpha follows aparece
        // with a slow flicker, plus a quarter of the golpe pulse.
        circuloKaioshin(fx, base, scale, ang, anel,
                aparece * (0.82 + 0.18 * Math.sin(time * 1.3)) + golpe * 0.25, energia);
        // Only before start + 0.6: 24 converging motes and three climbing ribbons.
        if (t < start + 0.60) {
            for (int i = 0; i < 24; i += s) {
                double st = FxMat.sat((t - 0.02 - 0.3 * FxMat.hash1(i, seed + 70)) / 0.55);
                if (st <= 0 || st >= 1) {
                    continue;
                }
                double ia = FxMat.hash1(i, seed + 71) * 6.283 + st * 2.5;
                double irr = FxMat.lerp(scale * (0.6 + 0.4 * FxMat.hash1(i, seed + 72)), 0.3,
                        FxMat.eout(st));
                pt(fx, base[0] + Math.cos(ia) * irr,
                        y + 0.15 + 0.5 * Math.sin(Math.PI * st),
                        base[2] + Math.sin(ia) * irr,
                        (i % 2 == 0) ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO,
                        0.8 * Math.sin(Math.PI * st), 0.08);
            }
            double fitaAp = FxMat.ss(0.12, 0.35, t) * (1.0 - FxMat.ss(start + 0.02, start + 0.45, t2));
            // fitaT is how far each ribbon has climbed, and enrola opens its top after the pause.
            double fitaT = FxMat.ss(0.15, start - 0.08, t);
            double enrola = FxMat.ss(start - 0.05, start + 0.35, t2);
            if (fitaAp > 0.003) {
                for (int f = 0; f < 3; f++) {
                    int n = 22;
                    double fa = seed + f * Math.PI * 2.0 / 3.0 + 0.4;
                    for (int i = 0; i < n; i++) {
                        double u = fitaT * i / (n - 1.0);
                        double an = fa + u * 1.3 * Math.PI * 2.0;
                        // Above u 0.66 the ribbon flares outward, more so as enrola rises, and
                        // sags by 0.25·abre².
                        double abre = FxMat.ss(0.66, 1.0, u) * (0.55 + 1.6 * enrola);
                        double r = FxMat.lerp(1.3, 1.05, u) + abre;
                        pts[i][0] = base[0] + Math.cos(an) * r;
                        pts[i][1] = y + 1.75 * u - 0.25 * abre * abre;
                        pts[i][2] = base[2] + Math.sin(an) * r;
                        double q = i / (n - 1.0);
                        wb[i] = 0.15 * (1.0 - 0.6 * q) + 0.025;
                        ab[i] = fitaAp * (0.55 + 0.45 * q)
                                * (1.0 - 0.7 * FxMat.ss(0.8, 1.0, q) * (1.0 - enrola));
                    }
                    double[] cor = (f == 1) ? HerdeiroCores.VERDE : HerdeiroCores.OURO;
                    tracar(fx, pts, n, (f == 1) ? VEU_VERDE : VEU_OURO, 1.45, 0.45, cor,
                            0.85, (f == 1) ? HerdeiroCores.NUC_VERDE : HerdeiroCores.NUC_OURO,
                            0.22, 0.95, false);
                    pt(fx, pts[n - 1][0], pts[n - 1][1], pts[n - 1][2], QUENTE,
                            0.85 * fitaAp, 0.14);
                    // Four leaves per ribbon at fifths of the drawn length, alternating sides and
                    // colours. They grow only where the ribbon has already passed.
                    for (int i = 1; i <= 4; i++) {
                        double u = fitaT * i / 5.0;
                        double an = fa + u * 1.3 * Math.PI * 2.0;
                        double r = FxMat.lerp(1.3, 1.05, u)
                                + FxMat.ss(0.66, 1.0, u) * (0.55 + 1.6 * enrola);
                        folha(fx, base[0] + Math.cos(an) * r, y + 1.75 * u,
                                base[2] + Math.sin(an) * r, an + ((i % 2 == 0) ? 0.5 : -0.5),
                                0.45, 0.42 * FxMat.ss(0, 0.2, fitaT - u + 0.1), 0.26, 0.2,
                                0, fitaAp,
                                (i % 2 == 0) ? HerdeiroCores.VERDE : HerdeiroCores.OURO,
                                HerdeiroCores.NUC_OURO, (i % 2 == 0) ? VEU_VERDE : VEU_OURO);
                    }
                    for (int i = 0; i < 4; i++) {
                        double u = fr(time * 0.9 + i / 4.0 + f * 0.13) * fitaT;
                        double an = fa + u * 1.3 * Math.PI * 2.0;
                        double r = FxMat.lerp(1.3, 1.05, u);
                        pt(fx, base[0] + Math.cos(an) * r, y + 1.75 * u + 0.05,
                                base[2] + Math.sin(an) * r, QUENTE,
                                0.7 * fitaAp * Math.sin(Math.PI * Math.min(1, u
                                        / Math.max(0.05, fitaT))), 0.09);
                    }
                }
            }
        }
        // halo, ondas, colunas e pétalas que sobem logo após a pausa
        if (t2 >= start - 0.04 && t < start + 1.75) {
            u4[0] = base[0];
            u4[1] = base[1] + 0.8;
            u4[2] = base[2];
            halo(fx, u4, scale * 0.5, HerdeiroCores.OURO, 0.26 * golpe);
            fx.spriteVeu(u4[0], u4[1], u4[2], scale * 0.9, scale * 0.7, 0.55, 0.38, 0.08,
                    0.12 * golpe);
            onda(fx, base, 0.6, scale * 1.02, FxMat.sat((t2 - start) / 0.75), 0.55, 1.0,
                    HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO);
            onda(fx, base, 0.4, scale * 0.8, FxMat.sat((t2 - start - 0.10) / 0.80), 0.30, 0.8,
                    HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE);
            double sopro = FxMat.soco(t2, start - 0.02, 0.06, 0.45);
            // When the sopro pulse is above 0.06, six columns at 0.73·scale shoot up to 7.5 over
            // 0.16.
            if (sopro > 0.06) {
                int nc = 6;
                for (int i = 0; i < nc; i++) {
                    double ia = ang + i * Math.PI / 3.0;
                    u0[0] = base[0] + Math.cos(ia) * scale * 0.73;
                    u0[1] = base[1];
                    u0[2] = base[2] + Math.sin(ia) * scale * 0.73;
                    coluna(fx, u0,
                            7.5 * FxMat.eout(FxMat.sat((t2 - start + 0.02) / 0.16)), 1.25, 3.0 * sopro);
                }
            }
            for (int i = 0; i < 18; i += s) {
                double st = FxMat.sat((t2 - start - 0.03 * FxMat.hash1(i, seed + 80)) / 1.20);
                if (st <= 0 || st >= 0.97) {
                    continue;
                }
                double ia = FxMat.hash1(i, seed + 81) * 6.283;
                double r0 = scale * Math.sqrt(FxMat.hash1(i, seed + 82)) * 0.9;
                double y0 = y + (2.4 + 2.4 * FxMat.hash1(i, seed + 83)) * (1.0 - Math.pow(1.0 - st, 2.2))
                        - 0.7 * st * st;
                petalaSolta(fx, base[0] + Math.cos(ia) * (r0 + 0.6 * st), y0,
                        base[2] + Math.sin(ia) * (r0 + 0.6 * st), st * 6.0 + i, 0.17,
                        0.9 * Math.sin(Math.PI * st) * FxMat.ss(0, 0.05, st),
                        (i % 3 == 0) ? HerdeiroCores.VERDE_CLARO : HerdeiroCores.OURO_CLARO,
                        (i % 3 == 0) ? HerdeiroCores.NUC_VERDE : HerdeiroCores.NUC_OURO);
            }
        }
        double aj = FxMat.ss(start, start + 0.5, t2) * (1.0 - 0.3 * FxMat.ss(start + 0.9, start + 2.4, t2))
                * (1.0 - FxMat.ss(fim, fim + 0.7, t));
        if (aj > 0.003) {
            double abre = FxMat.eout(FxMat.sat((t2 - start) / 0.55));
            for (int i = 0; i < 8; i++) {
                double ia = -ang * 2.0 + i * Math.PI / 4.0;
                double L = scale * 0.36 * abre;
                petalaChao(fx, base[0] + Math.cos(ia) * 0.9, y + 0.02, base[2] + Math.sin(ia) * 0.9,
                        ia, 0.07 + 0.04 * Math.sin(time + i), L, L * 0.48, 0.06,
                        0.75 * aj * (0.8 + 0.2 * Math.sin(time * 1.1 + i)),
                        (i % 2 == 0) ? HerdeiroCores.OURO : HerdeiroCores.OURO_CLARO,
                        HerdeiroCores.NUC_OURO, CORPO_OURO, 0.3, false);
            }
        }
        if (desenho > 0.003) {
            // 6·max(0.5, energia) flowers (at least 3). Successive ones are turned 2.39996 rad
            // further round, and the square root spreads their distance over the disc. Flowers
            // farther out start later.
            int nFlor = (int) (6 * Math.max(0.5, energia));
            for (int i = 0; i < nFlor; i += s) {
                double ia = FxMat.hash1(i, seed + 20) * 6.283 + i * 2.39996;
                double ir = scale * Math.sqrt(0.12 + 0.8 * FxMat.hash1(i, seed + 21));
                double st = FxMat.sat((t2 - (start + 0.08 + 0.7 * (ir / scale))) / 0.50);
                if (st <= 0) {
                    continue;
                }
                u0[0] = base[0] + Math.cos(ia) * ir;
                u0[1] = base[1];
                u0[2] = base[2] + Math.sin(ia) * ir;
                int tipo = i % 3;
                double sc = 0.85 + 0.55 * FxMat.hash1(i, seed + 22);
                boolean cinco = tipo == 2;
                florGrande(fx, u0, sc, cinco ? 5 : 6, st,
                        i * 0.7 + 0.10 * Math.sin(time * 1.5 + i), desenho,
                        (tipo == 1) ? HerdeiroCores.VERDE : HerdeiroCores.OURO,
                        (tipo == 1) ? HerdeiroCores.NUC_VERDE : HerdeiroCores.NUC_OURO,
                        (tipo == 1) ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO,
                        (tipo == 1) ? HerdeiroCores.NUC_OURO : HerdeiroCores.NUC_VERDE, time, false);
            }
            // cristais na borda do círculo, cada um com sua coluna de luz
            int nCr = 6;
            for (int i = 0; i < nCr; i += s) {
                boolean borda = true;
                // With borda true, the crystals sit at 0.73·scale on the six directions of the
                // circle's orbs, each with a column of light.
                double ia = borda ? ang + i * Math.PI / 3 : FxMat.hash1(i, seed + 40) * 6.283;
                double ir = borda ? scale * 0.73 : scale * (0.82 + 0.12 * FxMat.hash1(i, seed + 41));
                double st = FxMat.sat((t2 - (start + 0.15 + 0.75 * (ir / scale))) / 0.45);
                if (st <= 0) {
                    continue;
                }
                u0[0] = base[0] + Math.cos(ia) * ir;
                u0[1] = base[1];
                u0[2] = base[2] + Math.sin(ia) * ir;
                cristais(fx, u0, (borda ? 2.1 : 1.15) * FxMat.eout(st), desenho, time, seed + i,
                        energia);
                if (borda) {
                    coluna(fx, u0, 3.4 * FxMat.eout(st), 0.55,
                            desenho * (0.75 + 0.25 * Math.sin(time * 1.3 + i)));
                }
            }
            if (energia > 0.45) {
                for (int i = 0; i < 5; i += s) {
                    double ia = FxMat.hash1(i, seed + 90) * 6.283;
                    double ir = scale * Math.sqrt(0.05 + 0.9 * FxMat.hash1(i, seed + 91));
                    double st = FxMat.sat((t2 - start - 0.15 - 0.7 * ir / scale) / 0.40);
                    if (st <= 0) {
                        continue;
                    }
                    double cx = base[0] + Math.cos(ia) * ir, cz = base[2] + Math.sin(ia) * ir;
                    double Lf = 0.38 * FxMat.eout(st);
                    for (int f = 0; f < 2; f++) {
                        folha(fx, cx, base[1] + 0.02, cz, ia + f * Math.PI + 0.3 * Math.sin(time + i),
                                0.8, Lf, Lf * 0.6, 0.30, 0, 0.9 * desenho, HerdeiroCores.VERDE,
                                HerdeiroCores.NUC_OURO, null);
                    }
                }
            }
            int nPart = (int) (12 * Math.max(0.4, energia));
            for (int i = 0; i < nPart; i += s) {
                double u = fr(time * 0.2 + FxMat.hash1(i, seed + 60));
                double ia = FxMat.hash1(i, seed + 61) * 6.283;
                double ir = scale * Math.sqrt(FxMat.hash1(i, seed + 62));
                double ox = base[0] + Math.cos(ia) * ir + 0.3 * Math.sin(time * 0.8 + i);
                double oz = base[2] + Math.sin(ia) * ir + 0.3 * Math.cos(time * 0.7 + i);
                pt(fx, ox, base[1] + 0.2 + 2.8 * u, oz,
                        (i % 2 == 0) ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO,
                        0.55 * desenho * Math.sin(Math.PI * u), 0.05);
            }
            // pétalas soltas que caem do alto sobre o círculo
            double soltas = desenho * FxMat.ss(start + 1.3, start + 2.1, t2);
            if (soltas > 0.05) {
                int ns = (int) (10 * Math.max(0.4, energia));
                for (int i = 0; i < ns; i += s) {
                    double lt = 4.2 + 1.5 * FxMat.hash1(i, seed + 100);
                    double u = fr((time + FxMat.hash1(i, seed + 101) * lt) / lt);
                    double ia = FxMat.hash1(i, seed + 102) * 6.283;
                    double ir = scale * 0.95 * Math.sqrt(FxMat.hash1(i, seed + 103));
                    double ox = base[0] + Math.cos(ia) * ir + 0.5 * Math.sin(time * 0.9 + i);
                    double oz = base[2] + Math.sin(ia) * ir + 0.5 * Math.cos(time * 0.8 + i * 1.3);
                    petalaSolta(fx, ox, base[1] + 0.1 + 4.2 * (1.0 - u), oz, time * 1.6 + i, 0.17,
                            0.8 * soltas * Math.sin(Math.PI * u),
                            (i % 3 == 0) ? HerdeiroCores.VERDE : HerdeiroCores.OURO,
                            (i % 3 == 0) ? HerdeiroCores.NUC_VERDE : HerdeiroCores.NUC_OURO);
                }
            }
            // The outer rim ring passes a null core, so only its veil-free glow is drawn.
            anel(fx, base[0], y + 0.02, base[2], scale, -ang, 1.0, 60, 0.20,
                    0.45 * desenho * (0.75 + 0.25 * Math.sin(time * 1.4)), null, 0, HerdeiroCores.OURO,
                    null, 0);
            for (int i = 0; i < 8; i += s) {
                double ia = ang + i * Math.PI / 4;
                folha(fx, base[0] + Math.cos(ia) * scale, y + 0.02, base[2] + Math.sin(ia) * scale,
                        ia + 0.4, 0.30, 0.6 * desenho, 0.32, 0.15, 0, 0.8 * desenho,
                        (i % 2 == 0) ? HerdeiroCores.VERDE : HerdeiroCores.OURO, HerdeiroCores.NUC_OURO,
                        null);
            }
        }
    }

    /** Coluna de luz dourada que se afina e some para cima. */
    private void coluna(PincelFx fx, double[] p, double h, double rT, double alfa) {
        if (alfa <= 0.003 || h <= 0.05) {
            return;
        }
        int nn = 8;
        for (int k = 0; k < nn; k++) {
            double u = k / (nn - 1.0);
            pts2[k][0] = p[0];
            pts2[k][1] = p[1] + 0.05 + h * u;
            pts2[k][2] = p[2];
            wb[k] = rT * (1.0 - 0.35 * u);
            // Alpha falls as (1 − u)², brightest just above the base and zero at the top.
            // FxMat.ss(0, 0.08, u + 0.02) weights the very first point.
            ab[k] = alfa * (1.0 - u) * (1.0 - u) * FxMat.ss(0, 0.08, u + 0.02);
        }
        tracar(fx, pts2, nn, null, 0, 0, HerdeiroCores.OURO, 0.32, HerdeiroCores.NUC_OURO, 0.10,
                0.4, false);
    }

    /**
     * Cristal que sobe do solo: 3 raios finos (o primeiro maior) saindo de uma
     * base apertada, crescendo com {@code escala}.
     */
    private void cristais(PincelFx fx, double[] centro, double escala,
                          double forca, double t, int seed, double intens) {
        if (forca <= 0.003 || escala <= 0.01) return;
        for (int k = 0; k < 3; k++) {
            double ang = FxMat.hash1(k, seed) * 6.283;
            double raio = 0.18 + 0.22 * FxMat.hash1(k, seed + 1);
            double comp = escala * (0.6 + 0.4 * FxMat.hash1(k, seed + 2))
                    * (k == 0 ? 1.25 : 1.0);
            // base (bx, bz) e ponta (px, py, pz) do raio
            double bx = centro[0] + Math.cos(ang) * 0.12 * k;
            double bz = centro[2] + Math.sin(ang) * 0.12 * k;
            // Each ray leans outward along its hashed angle. Ray 0 starts at the centre and is 25%
            // longer, and rays 1 and 2 start 0.12 and 0.24 off centre.
            double px = bx + Math.cos(ang) * raio * comp;
            double py = centro[1] + comp;
            double pz = bz + Math.sin(ang) * raio * comp;
            int n = 5;
            for (int j = 0; j < n; j++) {
                double f = j / (n - 1.0);
                pts2[j][0] = FxMat.lerp(bx, px, f);
                pts2[j][1] = FxMat.lerp(centro[1], py, f);
                pts2[j][2] = FxMat.lerp(bz, pz, f);
                // Width tapers from 0.2 to 0.15 over the first 70%, then to 0.006 at the tip. Ray
                // 0 is 20% wider.
                wb[j] = (0.2 * (f < 0.7 ? 1.0 - f * 0.25 / 0.7 : 0.75 * (1.0 - (f - 0.7) / 0.3)) + 0.006)
                        * (k == 0 ? 1.2 : 1.0);
                ab[j] = forca;
            }
            tracar(fx, pts2, n, k == 0 ? VEU_OURO : null, 1.3, 0.55,
                    k == 1 ? HerdeiroCores.VERDE_CLARO : HerdeiroCores.OURO_CLARO, 0.8,
                    HerdeiroCores.NUC_OURO, 0.2, 0.95, false);
            double f = 0.6 + 0.4 * Math.sin(t * 3.0 + k + seed);
            if (intens > 0.4 && k == 0) {
                fx.estrela(px, py, pz, 0.55 + 0.25 * escala, 0.55 + 0.25 * escala,
                        t * 0.5 + k, HerdeiroCores.NUC_OURO[0], HerdeiroCores.NUC_OURO[1],
                        HerdeiroCores.NUC_OURO[2], 0.7 * forca * f);
            }
            if (k == 0) pt(fx, px, py, pz, QUENTE, 0.6 * forca * f, 0.08);
        }
        u4[0] = centro[0]; u4[1] = centro[1] + 0.25; u4[2] = centro[2];
        halo(fx, u4, 0.7 + 0.35 * escala, HerdeiroCores.OURO, 0.22 * forca);
    }

    public void purificar(PincelFx fx, double[] centro, double escala, double forca,
                          double t, int seed) {
        // Full petal density (intens 1).
        purificar(fx, centro, escala, forca, t, seed, 1.0);
    }

    /**
     * Altura (acima do {@code centro}) onde o anel de saudação está no
     * instante {@code t}.
     */
    public static double frentePurifica(double t, double escala) {
        // Example: escala 1.9 places the front 0.05 above the centre at t 0.05, rising toward 0.05
        // + 2.15 as FxMat.eout reaches 1. The rings and petals in purificar use this height.
        return 0.05 + (escala + 0.25) * FxMat.eout(FxMat.sat((t - 0.05) / 0.95));
    }

    /**
     * Clímax da flor: onda dourada que sobe com dois anéis, pétalas de ouro e
     * verde que sobem ao céu e, por fim, a flor grande.
     *
     * @param intens densidade das pétalas (mínimo 0.4)
     */
    public void purificar(PincelFx fx, double[] centro, double escala, double forca,
                          double t, int seed, double intens) {
        if (t < 0.0 || t > 1.7) return;
        int passo = Math.max(1, fx.passo());
        // Ring radius follows forca, with a minimum of 0.45.
        double R = Math.max(0.45, forca);
        // onda de saudação subindo + anel verde atrás dela
        double frente = frentePurifica(t, escala);
        double pulso = FxMat.ss(0.0, 0.06, t) * (1.0 - FxMat.ss(1.0, 1.2, t));
        if (pulso > 0.003) {
            anel(fx, centro[0], centro[1] + frente, centro[2], R * 0.95, t * 2.0,
                    1.0, 36, 0.12, pulso, VEU_OURO, 0.35 * pulso,
                    HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO, 0.04);
            anel(fx, centro[0], centro[1] + frente - 0.12, centro[2], R * 0.8, -t * 2.5,
                    1.0, 36, 0.06, 0.6 * pulso, null, 0.0,
                    HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE, 0.02);
            u4[0] = centro[0]; u4[1] = centro[1] + frente; u4[2] = centro[2];
            halo(fx, u4, R * 1.6, HerdeiroCores.OURO, 0.3 * pulso);
        }
        // pétalas de ouro/verde que sobem ao céu
        int nPetalas = (int) (46.0 * Math.max(0.4, intens));
        for (int p = 0; p < nPetalas; p += passo) {
            double h = FxMat.hash1(p, seed + 1);
            // h sets both a petal's start time and its base height, on the same escala + 0.25
            // scale that frentePurifica uses, so later petals leave from higher up. Flights last
            // 0.55 to 0.90.
            double u = (t - (0.05 + 0.95 * h * 0.92)) / (0.55 + 0.35 * FxMat.hash1(p, seed + 5));
            if (u <= 0.0 || u >= 1.0) continue;
            double ang = FxMat.hash1(p, seed + 2) * 6.283 + u * 2.5;
            double r = R * (0.45 + 0.7 * u) * (0.5 + 0.5 * FxMat.hash1(p, seed + 3));
            double px = centro[0] + Math.cos(ang) * r;
            double py = centro[1] + 0.05 + (escala + 0.25) * h + 1.5 * FxMat.eout(u)
                    * (0.6 + 0.6 * FxMat.hash1(p, seed + 6));
            double pz = centro[2] + Math.sin(ang) * r;
            double alfa = Math.pow(1.0 - u, 1.3) * FxMat.ss(0.0, 0.08, u);
            // Every fourth index is a QUENTE pt call rather than a petal.
            if (p % 4 == 3) pt(fx, px, py, pz, QUENTE, 0.8 * alfa, 0.05);
            else petalaSolta(fx, px, py, pz, u * 8.0 + p, 0.075 + 0.03 * FxMat.hash1(p, seed + 7),
                    0.95 * alfa, p % 3 == 0 ? HerdeiroCores.VERDE_CLARO : HerdeiroCores.OURO_CLARO,
                    p % 3 == 0 ? HerdeiroCores.NUC_VERDE : HerdeiroCores.NUC_OURO);
        }
        // o nascer da flor grande, que some no fim da fase
        double s = FxMat.sat((t - 0.7) / 0.45);
        // The flower starts opening at t 0.7 and fades between 1.2 and 1.7.
        if (s > 0.0) {
            florGrande(fx, centro, 0.5, 6, s, seed, 1.0 - FxMat.ss(1.2, 1.7, t),
                    HerdeiroCores.OURO, HerdeiroCores.NUC_OURO,
                    HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE, t);
        }
    }

    // ------------------ fase: vida ------------------

    /**
     * Dois anéis de pétalas douradas que se fecham sobre o centro e giram em
     * sentidos opostos, o selo no solo e, com {@code extra} alto, faíscas
     * quentes subindo.
     */
    public void vida(PincelFx fx, double[] centro, double escala,
                     double forca, double t, double fase, double larg, int seed, double extra) {
        // fase from 0 to larg is the held phase, and larg to larg + 0.6 is the dissolve. A forca
        // of 0.001 or less draws nothing.
        if (fase < 0.0 || fase > larg + 0.6 || forca <= 0.001) return;
        double eout = FxMat.eout(FxMat.sat(fase / 0.45));
        double ss = FxMat.ss(larg, larg + 0.6, fase);          // dissolução final
        double fim = (1.0 - ss) * FxMat.ss(0.0, 0.08, fase);
        if (fim <= 0.003) return;
        double ganho = 0.6 + 0.4 * FxMat.sat(forca);
        // Petal counts follow forca: forca 1 gives 9 lower and 7 upper petals, and a very small
        // forca gives 6 and 4.
        int nA = 6 + (int) Math.round(3.0 * FxMat.sat(forca));
        int nB = 4 + (int) Math.round(3.0 * FxMat.sat(forca));
        for (int lado = 0; lado < 2; lado++) {
            int nAnel = lado == 0 ? nA : nB;
            double py = centro[1] + (lado == 0 ? 0.08 : escala * 0.4);
            double raioAnel = (lado == 0 ? 1.0 : 0.78) * ganho * Math.min(1.1, escala / 1.9);
            // The ring radius closes from 1.8 to 0.5 (0.46 for the upper ring) over VIDA_FORMA
            // (0.45) and opens again by 0.3 while dissolving.
            double raio = FxMat.lerp(1.8, (lado == 0 ? 0.5 : 0.46), eout) + 0.3 * ss;
            double angBase = t * (lado == 0 ? 0.5 : -0.65) + seed + lado * 0.7;
            double inclin = lado == 0 ? 0.32 : 0.55;
            for (int k = 0; k < nAnel; k++) {
                double ang = angBase + k * Math.PI * 2.0 / nAnel + (1.0 - eout) * 2.2;
                double cos = Math.cos(ang), sin = Math.sin(ang);
                double px = centro[0] + cos * raio;
                double pz = centro[2] + sin * raio;
                double yAnel = py + 0.05 * Math.sin(t * 2.0 + k) - 0.6 * ss;
                // The petal axis leans outward from vertical by inclin (0.32 or 0.55 rad). The
                // side vector is tangent to the ring, and the bend vector points radially outward.
                ax3[0] = cos * Math.sin(inclin); ax3[1] = Math.cos(inclin); ax3[2] = sin * Math.sin(inclin);
                sx3[0] = -sin;                   sx3[1] = 0;                sx3[2] = cos;
                db3[0] = cos;                    db3[1] = 0;                db3[2] = sin;
                petalaContorno(fx, px, yAnel, pz, ax3, sx3, db3,
                        raioAnel, raioAnel * 0.66, 0.22, fim * (0.82 + 0.12 * Math.sin(t * 1.5 + k)),
                        k % 2 == 1 ? HerdeiroCores.OURO_CLARO : HerdeiroCores.OURO, HerdeiroCores.NUC_OURO,
                        CORPO_OURO, 0.34, true);
            }
        }
        // o selo no solo
        selo(fx, centro, 0.66, t * 0.5 + seed, eout, 0.8 * fim, false,
                HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);

        // With extra above 0.4, six QUENTE pt calls climb from 0.2 to escala above the centre
        // around a 0.55 circle.
        if (extra > 0.4) {
            for (int i = 0; i < 6; i++) {
                double fr = fr(t * 0.45 + i / 6.0);
                double ang = t * 0.55 + i * 1.047;
                pt(fx, centro[0] + Math.cos(ang) * 0.55, centro[1] + 0.20 + fr * escala,
                        centro[2] + Math.sin(ang) * 0.55, QUENTE, 0.55 * fim * Math.sin(Math.PI * fr), 0.05);
            }
        }
    }

    // ------------------ fase: vida.quebra ------------------

    /**
     * Quebra de vida: clarão na partida, pétalas de ouro que se espalham e
     * descem até pouco acima do solo, e uma onda dourada. Com {@code nivel}≥2
     * vem ainda uma onda verde longa até {@code alcance} e pontos de luz que
     * sobem pelo campo.
     */
    public void vidaQuebra(PincelFx fx, double[] centro, double escala, double forca,
                           int nivel, double alcance, int seedB, double densidade) {
        // forca is the phase clock here, valid from 0 to 1.5 (VIDA_QUEBRA_DUR).
        if (forca < 0.0 || forca > 1.5) return;
        int passo = Math.max(1, fx.passo());
        double pausa = HerdeiroCena.pausa(forca, 0.02, 80.0);
        // The scatter takes 1.2 at nivel 2 and above, and 0.8 otherwise.
        double s = FxMat.sat((pausa - 0.02) / (nivel >= 2 ? 1.2 : 0.8));
        double soco = FxMat.soco(pausa, 0.0, 0.02, 0.2);
        u4[0] = centro[0]; u4[1] = centro[1] + escala * 0.5; u4[2] = centro[2];
        halo(fx, u4, 1.6, HerdeiroCores.OURO_CLARO, 0.5 * soco);
        fx.estrela(u4[0], u4[1], u4[2], 2.6, 2.6, seedB,
                HerdeiroCores.NUC_OURO[0], HerdeiroCores.NUC_OURO[1], HerdeiroCores.NUC_OURO[2], 0.7 * soco);
        // pétalas que se espalham a partir do centro e descem
        int n = (int) (16.0 * Math.max(0.5, densidade));
        for (int j = 0; j < n; j += passo) {
            double ang = FxMat.hash1(j, seedB) * 6.283;          // ângulo fixo por pétala
            double inc = (FxMat.hash1(j, seedB + 1) - 0.2) * 1.2;
            // raio de espalhamento que cresce com s
            double raio = (nivel >= 2 ? alcance * 0.55 : 1.6)
                    * (0.7 + 0.6 * FxMat.hash1(j, seedB + 2)) * FxMat.eout(s);
            // Height is a hashed base, plus a rise from the hashed incline, minus a fall of 1.2·s²
            // scaled by 1.2 or 0.6.
            double py = centro[1] + 0.3 + escala * FxMat.hash1(j, seedB + 3) * 0.8
                    + Math.sin(inc) * 0.8 * FxMat.eout(s)
                    - 1.2 * s * s * (nivel >= 2 ? 1.2 : 0.6);
            // a pétala não desce abaixo do solo do centro
            double yMin = centro[1] + 0.05;
            petalaSolta(fx, centro[0] + Math.cos(ang) * raio, Math.max(yMin, py),
                    centro[2] + Math.sin(ang) * raio, s * 9.0 + j, 0.11, 0.95 * (1.0 - FxMat.ss(0.6, 1.0, s)),
                    j % 3 == 0 ? HerdeiroCores.OURO_CLARO : HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);
        }
        // a onda dourada curta
        onda(fx, centro, 0.4, 1.8, FxMat.sat((pausa - 0.02) / 0.45), 0.2, 0.9,
                HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO);
        if (nivel >= 2) {
            // onda verde longa até o alcance
            onda(fx, centro, 0.6, alcance, FxMat.sat((pausa - 0.25) / 0.8), 0.22, 0.9,
                    HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE);
            // pontos de luz verdes e dourados que sobem pelo campo
            for (int j = 0; j < 14; j += passo) {
                double s1 = FxMat.sat((pausa - 0.35 - FxMat.hash1(j, seedB + 9) * 0.3) / 0.8);
                double ang = FxMat.hash1(j, seedB + 10) * 6.283;
                double raio = alcance * (0.3 + 0.65 * FxMat.hash1(j, seedB + 11));
                if (s1 <= 0.0 || s1 >= 1.0) continue;
                pt(fx, centro[0] + Math.cos(ang) * raio, centro[1] + 0.1 + 1.4 * FxMat.eout(s1),
                        centro[2] + Math.sin(ang) * raio,
                        j % 2 == 0 ? HerdeiroCores.VERDE_CLARO : HerdeiroCores.OURO_CLARO,
                        0.75 * Math.sin(Math.PI * s1), 0.06);
            }
        }
    }

    // ------------------ fase: espinhos.polen ------------------

    /**
     * Polinização: trilha dourada em arco da origem até o alvo, com grãos e
     * pétalas ao longo dela; no alvo nasce a flor grande com a cura
     * convergindo e um olho que se abre.
     */
    public void polen(PincelFx fx, double[] origem, double[] alvo, double duracao,
                      double forca, int seed, double densidade) {
        // forca is the phase clock, from 0 to 1.5 (POLEN_DUR). duracao is passed to curaConverge
        // as the target height.
        if (forca < 0.0 || forca > 1.5) return;
        int passo = Math.max(1, fx.passo());
        // a trilha é um arco único da origem ao alvo
        double comprimento = 1.0 + 0.12 * Math.hypot(alvo[0] - origem[0], alvo[2] - origem[2]);
        // Both ends of the trail sit 0.9 above the ground. The arc height is 1 + 0.12 times the
        // horizontal distance.
        u1[0] = origem[0];                u1[1] = origem[1] + 0.9; u1[2] = origem[2];
        u2[0] = alvo[0];                  u2[1] = alvo[1] + 0.9;    u2[2] = alvo[2];
        double s = FxMat.sat(forca / 0.55);
        double sEnd = FxMat.su(s);                               // avanço da ponta no arco
        if (s < 1.0) {
            int nArco = 16;
            for (int k = 0; k < nArco; k++) {
                // cada ponto fica um pouco atrás da ponta
                double larguraArc = Math.max(0.0, sEnd - k * 0.028);
                arco(u1, u2, comprimento, larguraArc, pts[k]);

                // mais grossa e opaca perto da ponta
                wb[k] = 0.2 * (1.0 - (double) k / nArco) + 0.015;
                ab[k] = 0.8 * (1.0 - (double) k / nArco) * (larguraArc > 0.0 ? 1 : 0);
            }
            tracar(fx, pts, nArco, VEU_OURO, 1.3, 0.35,
                    HerdeiroCores.OURO, 0.75, HerdeiroCores.NUC_OURO, 0.16, 0.8, false);
            // grãos espalhados em volta da trilha
            int n = (int) (26.0 * Math.max(0.5, densidade));
            for (int j = 0; j < n; j += passo) {
                // Grains trail up to 0.14 behind the tip and orbit the trail by giroGrao. Every
                // fifth grain is a petal.
                double s1 = FxMat.sat(sEnd - 0.14 * FxMat.hash1(j, seed));
                arco(u1, u2, comprimento, s1, u3);
                double giro = giroGrao(j, forca);
                double off = 0.3 * Math.sin(Math.PI * s1) * (0.5 + FxMat.hash1(j, seed + 1));
                double px = u3[0] + Math.cos(giro) * off;
                double py = u3[1] + Math.sin(giro * 1.3) * off;
                double pz = u3[2] + Math.sin(giro) * off;
                if (j % 5 == 4) petalaSolta(fx, px, py, pz, forca * 9.0 + j, 0.10, 0.85 * FxMat.ss(0.0, 0.05, s1),
                        HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);
                else pt(fx, px, py, pz, j % 4 == 0 ? HerdeiroCores.VERDE_CLARO : HerdeiroCores.OURO,
                        0.95 * FxMat.ss(0.0, 0.05, s1), 0.075);
            }
            // brilho na ponta da trilha
            arco(u1, u2, comprimento, sEnd, u3);
            halo(fx, u3, 0.75, HerdeiroCores.OURO, 0.42);
        }
        // chegada ao alvo: flor grande, cura convergindo e olho
        double inicio = 0.55;
        // inicio 0.55 equals POLEN_VOO, and the trail counts to full over that same 0.55. The
        // flower and heal begin 0.05 before it.
        if (forca >= inicio - 0.05) {
            florGrande(fx, alvo, 0.95, 6, FxMat.sat((forca - inicio) / 0.35), seed,
                    1.0 - FxMat.ss(1.05, 1.5, forca),
                    HerdeiroCores.OURO, HerdeiroCores.NUC_OURO, HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE, forca);
            // The converging heal uses a 0.95 radius and a span of 0.85, with 14·max(0.5,
            // densidade) petals.
            curaConverge(fx, alvo, duracao, 0.95, forca, inicio + 0.02, 0.85, (int) (14.0 * Math.max(0.5, densidade)), seed + 3,
                    HerdeiroCores.OURO_CLARO, HerdeiroCores.VERDE_CLARO, 1.0);
            double soco = FxMat.soco(forca, inicio - 0.02, 0.03, 0.25);
            if (soco > 0.01) {
                u4[0] = alvo[0]; u4[1] = alvo[1] + 0.6; u4[2] = alvo[2];
                paraOlho(fx, u4, 0.45);
                halo(fx, u4, 1.2, HerdeiroCores.OURO_CLARO, 0.45 * soco);
            }
        }
        // faíscas subindo da origem no começo do disparo
        if (forca < 0.4) {
            for (int k = 0; k < 8; k += passo) {
                double s1 = FxMat.sat(forca / 0.4);
                double ang = seed + k * 0.785;
                pt(fx, origem[0] + Math.cos(ang) * 0.4 * s1, origem[1] + 0.4 + 0.8 * s1,
                        origem[2] + Math.sin(ang) * 0.4 * s1, HerdeiroCores.OURO_CLARO, 0.7 * (1.0 - s1), 0.05);
            }
        }
    }

    /** Ângulo de giro de cada grão em volta da trilha. */
    private static double giroGrao(int i, double forca) {
        // Successive grains are 2.399 rad apart, spreading neighbours around the trail, and
        // forca·5 spins them all over time.
        return i * 2.399 + forca * 5.0;
    }

    public void transmuta(PincelFx fx, double[] forca, double[] centro, double[][] raios, double[] raioEsc,
                          int nRaios, double p, int seed, double dt) {
        // p is the phase clock, valid up to 1.7 (TRANSMUTA_DUR). Here forca is a position, the
        // point where the orb gathers.
        if (p < 0 || p > 1.7) return;
        int passo = Math.max(1, fx.passo());
        // TMO has the value of TRANSMUTA_PEGA. p2 is p passed through HerdeiroCena.pausa at TMO.
        final double TMO = 0.18;
        double p2 = HerdeiroCena.pausa(p, TMO, 80);

        // The orb fades between TMO − 0.02 and TMO + 0.03 on the paused clock while it shrinks by
        // up to 45%.
        double fadeTm = 1.0 - FxMat.ss(TMO - 0.02, TMO + 0.03, p2);
        if (fadeTm > 0.003) {
            double prog = FxMat.sat(p / TMO);
            double escala = 0.55 * (1.0 - 0.45 * prog);
            fx.sprite(forca[0], forca[1], forca[2], escala * 2.6, escala * 2.6,
                    p * 6.0, 1.0, FxMat.lerp(0.5, 0.72, prog), FxMat.lerp(0.20, 0.22, prog),
                    0.75 * fadeTm);
            fx.spriteVeu(forca[0], forca[1], forca[2], escala * 2.0, escala * 2.0,
                    0.35, 0.16, 0.04, 0.25 * fadeTm);
            pt(fx, forca[0], forca[1], forca[2], HerdeiroCores.OURO, 0.85 * fadeTm, escala * 0.6);
        }

        double fadeD = 1.0 - FxMat.ss(TMO + 0.15, TMO + 0.5, p2);
        if (centro != null && fadeD > 0.003) {
            // The vine from the centre reaches full length by 55% of TMO.
            double s = FxMat.eout(FxMat.sat(p / (TMO * 0.55)));
            u1[0] = centro[0];
            u1[1] = centro[1] + 0.55;
            u1[2] = centro[2];
            final int NP = 16;
            for (int i = 0; i < NP; i++) {
                double u = s * i / (NP - 1.0);
                pts[i][0] = FxMat.lerp(u1[0], forca[0], u)
                        + 0.30 * Math.sin(u * Math.PI * 2.0 + seed) * Math.sin(Math.PI * u);
                pts[i][1] = FxMat.lerp(u1[1], forca[1], u)
                        + 0.45 * Math.sin(Math.PI * u);
                pts[i][2] = FxMat.lerp(u1[2], forca[2], u)
                        + 0.30 * Math.cos(u * Math.PI * 2.0 + seed) * Math.sin(Math.PI * u);
                wb[i] = 0.12 * (1.0 - 0.6 * u) + 0.02;
                ab[i] = fadeD;
            }
            tracar(fx, pts, NP, VEU_VERDE, 1.4, 0.5, HerdeiroCores.VERDE, 0.85,
                    HerdeiroCores.NUC_OURO, 0.24, 0.95, false);
            pt(fx, pts[NP - 1][0], pts[NP - 1][1], pts[NP - 1][2], QUENTE, 0.8 * fadeD, 0.10);
            for (int k = 1; k <= 2; k++) {
                double u = s * k / 3.0;
                if (u <= 0.05) continue;
                // idx maps each leaf's share of the drawn length back to a point index:
                // round(u·15/s) with u = s·k/3 gives 5 and 10 whenever s is at least 0.01.
                int idx = Math.max(0, Math.min(NP - 1, (int) Math.round(u * (NP - 1) / Math.max(0.01, s))));
                folha(fx, pts[idx][0], pts[idx][1], pts[idx][2], seed + k * 2.1, 0.50, 0.28, 0.17, 0.20, 0,
                        fadeD, HerdeiroCores.VERDE, HerdeiroCores.NUC_OURO, VEU_VERDE);
            }
            // The coil around the orb starts at 40% of TMO and winds two turns (4π).
            if (p > TMO * 0.4) {
                double re = FxMat.sat((p - TMO * 0.4) / (TMO * 0.6));
                for (int i = 0; i < 14; i++) {
                    double u = re * i / 13.0;
                    double ang = seed + u * Math.PI * 4.0;
                    pts2[i][0] = forca[0] + Math.cos(ang) * 0.38 * (1.0 - 0.35 * u);
                    pts2[i][1] = forca[1] - 0.2 + 0.4 * u;
                    pts2[i][2] = forca[2] + Math.sin(ang) * 0.38 * (1.0 - 0.35 * u);
                    wb[i] = 0.07;
                    ab[i] = fadeD;
                }
                tracar(fx, pts2, 14, VEU_VERDE, 1.3, 0.4, HerdeiroCores.VERDE_CLARO, 0.8,
                        HerdeiroCores.NUC_OURO, 0.30, 0.9, false);
            }
        }

        double flash = FxMat.soco(p2, TMO - 0.03, 0.03, 0.3);
        if (flash > 0.01) {
            halo(fx, forca, 1.5, HerdeiroCores.OURO, 0.45 * flash);
            fx.estrela(forca[0], forca[1], forca[2], 2.4, 2.4, seed, HerdeiroCores.NUC_OURO[0],
                    HerdeiroCores.NUC_OURO[1], HerdeiroCores.NUC_OURO[2], 0.5 * flash);
        }

        // After TMO: 14 petals scatter from the orb, and each ray target gets a petal stream and a
        // flash.
        if (p2 >= TMO) {
            double pe = FxMat.sat((p2 - TMO) / 0.45);
            for (int i = 0; i < 14; i += passo) {
                double ang = seed + i * 0.449 + pe * 4.0;
                double rr = 0.15 + 0.7 * FxMat.eout(pe);
                petalaSolta(fx, forca[0] + Math.cos(ang) * rr, forca[1] + 0.25 * Math.sin(pe * 3.0 + i),
                        forca[2] + Math.sin(ang) * rr, pe * 8.0 + i, 0.14, 0.92 * (1.0 - FxMat.ss(0.6, 1.0, pe)),
                        (i % 2 == 0) ? HerdeiroCores.OURO_CLARO : HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);
            }
            for (int r = 0; r < nRaios; r++) {
                double[] alvo = raios[r];
                double escR = raioEsc == null ? 1.9 : raioEsc[r];
                u2[0] = alvo[0];
                u2[1] = alvo[1] + escR * 0.56;
                u2[2] = alvo[2];
                for (int i = 0; i < 7; i += passo) {
                    double u = FxMat.sat((p2 - TMO - 0.10 - i * 0.045 - r * 0.04) / 0.6);
                    if (u <= 0.0 || u >= 1.0) continue;
                    arco(forca, u2, 0.9, FxMat.eout(u), u3);
                    petalaSolta(fx, u3[0], u3[1], u3[2], u * 7.0 + i,
                            0.13 * (1.0 - 0.3 * u), 0.92 * Math.sin(Math.PI * Math.min(1.0, u * 1.15)),
                            (i % 2 == 0) ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_OURO);
                }
                // arr is when the last petal arrives: it starts TMO + 0.10 + 6·0.045 + 0.04·r and
                // flies 0.6. That gives about 1.15 for the first target.
                double arr = TMO + 0.10 + 0.6 + 0.27 + r * 0.04;
                double olho = FxMat.soco(p2, arr, 0.03, 0.3);
                if (olho > 0.01) {
                    u4[0] = u2[0];
                    u4[1] = u2[1];
                    u4[2] = u2[2];
                    paraOlho(fx, u4, 0.45);
                    halo(fx, u4, 1.0, HerdeiroCores.OURO_CLARO, 0.45 * olho);
                    pt(fx, u4[0], u4[1], u4[2], QUENTE, 0.5 * olho, 0.16);
                }
            }
        }
    }

    public void dualidade(PincelFx fx, double[] centro, double[][] ouro, double[] eo, int no,
                          double[][] roxo, double[] er, int nr, double dt, double p, int seed, double pScale) {
        // p is the phase clock up to 2.7 (DUALIDADE_DUR). DR has the value of DUALIDADE_ESTALO.
        if (p < 0 || p > 2.7) return;
        int passo = Math.max(1, fx.passo());
        final double DR = 0.32;
        double p2 = HerdeiroCena.pausa(p, DR, 90);

        double fTorPre = FxMat.ss(0.0, 0.08, p);
        double fTorPost = 1.0 - FxMat.ss(DR + 0.20, DR + 0.7, p2);
        double fTor = fTorPre * fTorPost;
        // lead sets how far up the two ribbons have climbed, full by DR + 0.1.
        double lead = FxMat.eout(FxMat.sat(p / (DR + 0.1)));
        if (fTor > 0.003) {
            // Two ribbons offset by π twist 2.2π up to 1.9 high. One is magenta on a black veil,
            // the other gold.
            for (int fita = 0; fita < 2; fita++) {
                final int NP = 18;
                for (int i = 0; i < NP; i++) {
                    double u = lead * i / (NP - 1.0);
                    double aa = seed + fita * Math.PI + u * Math.PI * 2.2 + dt * 2.0;
                    double raio = 0.55 * (1.0 - 0.6 * u) + 0.08;
                    pts[i][0] = centro[0] + Math.cos(aa) * raio;
                    pts[i][1] = centro[1] + 0.05 + 1.9 * u;
                    pts[i][2] = centro[2] + Math.sin(aa) * raio;
                    wb[i] = 0.12 * (1.0 - 0.5 * u) + 0.02;
                    ab[i] = fTor;
                }
                if (fita == 0) {
                    tracar(fx, pts, NP, HerdeiroCores.PRETO, 1.5, 0.55 * fTor, HerdeiroCores.MAGENTA, 0.80,
                            HerdeiroCores.NUC_ROXO, 0.25, 0.95, false);
                } else {
                    tracar(fx, pts, NP, VEU_OURO, 1.4, 0.45 * fTor, HerdeiroCores.OURO, 0.85,
                            HerdeiroCores.NUC_OURO, 0.22, 0.95, false);
                }
            }
        }

        // Before DR + 0.1, 14 purple points spiral down into the centre from 1.6 above.
        if (p < DR + 0.1) {
            for (int i = 0; i < 14; i += passo) {
                double u = FxMat.sat((p - 0.01 * i) / (DR + 0.05));
                double ang = seed + i * 0.45 + u * 3.0;
                double rr = 0.9 * (1.0 - u) + 0.05;
                pt(fx, centro[0] + Math.cos(ang) * rr, centro[1] + 1.6 * (1.0 - FxMat.eout(u)) + 0.05,
                        centro[2] + Math.sin(ang) * rr, (i % 3 == 0) ? HerdeiroCores.ROXO_CLARO : HerdeiroCores.ROXO,
                        0.85 * (1.0 - FxMat.ss(0.9, 1.0, u)), 0.07);
            }
        }

        double flash = FxMat.soco(p2, DR - 0.03, 0.03, 0.3);
        if (flash > 0.01) {
            u4[0] = centro[0];
            u4[1] = centro[1] + 0.5;
            u4[2] = centro[2];
            halo(fx, u4, 1.5, HerdeiroCores.OURO, 0.4 * flash);
            halo(fx, u4, 1.9, HerdeiroCores.ROXO, 0.35 * flash);
        }

        if (p2 >= DR) {
            double lu = FxMat.eout(FxMat.sat((p2 - DR) / 0.4));
            // Everything after the snap fades over the last 0.8 of the phase.
            double fadeD = 1.0 - FxMat.ss(2.7 - 0.8, 2.7, p);
            double rot = seed + dt * 0.3;
            double escalaPetala = 1.3 * (1.0 + 0.05 * Math.sin(dt * 2.0));

            for (int i = 0; i < 8; i++) {
                double ang = rot + i * Math.PI / 4.0;
                // Even outer petals are magenta with a black interior and a stronger 0.62 fill,
                // and odd ones are gold.
                boolean nd = (i % 2 == 0);
                double cs = FxMat.lerp(1.3, 0.44, lu);
                petalaChao(fx, centro[0] + Math.cos(ang) * 0.14, centro[1] + 0.04, centro[2] + Math.sin(ang) * 0.14,
                        ang, cs, escalaPetala * lu, escalaPetala * lu * 0.62, 0.30, fadeD,
                        nd ? HerdeiroCores.MAGENTA : HerdeiroCores.OURO,
                        nd ? HerdeiroCores.NUC_ROXO : HerdeiroCores.NUC_OURO,
                        nd ? HerdeiroCores.PRETO : CORPO_OURO, nd ? 0.62 : 0.36, true);
            }
            for (int i = 0; i < 5; i++) {
                petalaChao(fx, centro[0], centro[1] + 0.06, centro[2],
                        rot + 0.6 + i * 1.2566, FxMat.lerp(1.45, 0.98, lu), escalaPetala * 0.5 * lu,
                        escalaPetala * 0.5 * lu * 0.7, 0.18, 0.7 * fadeD,
                        (i % 2 == 0) ? HerdeiroCores.ROXO_CLARO : HerdeiroCores.OURO_CLARO,
                        (i % 2 == 0) ? HerdeiroCores.NUC_ROXO : HerdeiroCores.NUC_OURO,
                        (i % 2 == 0) ? HerdeiroCores.PRETO : CORPO_OURO, 0.45, false);
            }

            u0[0] = centro[0];
            u0[1] = centro[1] + 0.20 * lu + 0.06;
            u0[2] = centro[2];
            discoVeu(fx, u0, 0.20 * lu, 0.85 * fadeD, HerdeiroCores.PRETO);
            int aneluTela = anelTela(fx, u0, 0.20 * lu, 24);
            for (int i = 0; i < aneluTela; i++) {
                wb[i] = 0.05;
                ab[i] = fadeD;
            }
            tracar(fx, pts, aneluTela, null, 0.0, 0.0, HerdeiroCores.OURO, 0.85, HerdeiroCores.NUC_OURO,
                    0.40, 0.95, true);

            // Two half rings expand from 0.3 to 2.6 on opposite sides, one gold and one magenta on
            // black.
            double uAnel = FxMat.sat((p2 - DR) / 0.6);
            if (uAnel < 1.0) {
                double er2 = FxMat.lerp(0.3, 2.6, FxMat.eout(uAnel));
                double fa = 1.0 - FxMat.ss(0.35, 1.0, uAnel);
                anel(fx, centro[0], centro[1] + 0.03, centro[2], er2, rot, 0.5, 40,
                        0.20 * (1.0 - 0.5 * uAnel) + 0.03, fa, VEU_OURO, 0.3 * fa, HerdeiroCores.OURO,
                        HerdeiroCores.NUC_OURO, 0.035);
                anel(fx, centro[0], centro[1] + 0.03, centro[2], er2,
                        rot + Math.PI, 0.5, 40, 0.20 * (1.0 - 0.5 * uAnel) + 0.03, fa, HerdeiroCores.PRETO,
                        0.4 * fa, HerdeiroCores.MAGENTA, HerdeiroCores.NUC_ROXO, 0.035);
            }

            for (int r = 0; r < no; r++) {
                double[] alvo = ouro[r];
                double escR = eo == null ? 1.9 : eo[r];
                u2[0] = alvo[0];
                u2[1] = alvo[1] + escR * 0.55;
                u2[2] = alvo[2];
                u1[0] = centro[0];
                u1[1] = centro[1] + 0.6;
                u1[2] = centro[2];
                for (int i = 0; i < 5; i += passo) {
                    double u = FxMat.sat((p2 - DR - 0.10 - i * 0.05 - r * 0.05) / 0.55);
                    if (u <= 0.0 || u >= 1.0) continue;
                    arco(u1, u2, 0.9, FxMat.eout(u), u3);
                    pt(fx, u3[0], u3[1], u3[2], HerdeiroCores.OURO_CLARO,
                            0.9 * Math.sin(Math.PI * u), 0.09);
                    petalaSolta(fx, u3[0], u3[1] - 0.05, u3[2], u * 6.0 + i,
                            0.08, 0.7 * Math.sin(Math.PI * u), HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);
                }
                // The rising heal on each gold target starts at DR + 0.65 + 0.05·r.
                double cba = DR + 0.65 + r * 0.05;
                if (p2 >= cba) {
                    curaSobe(fx, alvo, escR, p2, cba, 0.7, 8, seed + 60 + r,
                            HerdeiroCores.OURO_CLARO, HerdeiroCores.VERDE_CLARO, 1.0);
                }
            }

            for (int r = 0; r < nr; r++) {
                double[] alvo = roxo[r];
                double escR = er == null ? 1.9 : er[r];
                u2[0] = alvo[0];
                u2[1] = alvo[1] + escR * 0.6;
                u2[2] = alvo[2];
                double u = FxMat.sat((p2 - DR - 0.08 - r * 0.05) / 0.35);
                if (u > 0.0 && u < 1.0) {
                    final int NP = 7;
                    double dx = u2[0] - centro[0];
                    double dz = u2[2] - centro[2];
                    double len = Math.max(0.1, Math.hypot(dx, dz));
                    double nx = -dz / len;
                    double nz = dx / len;
                    for (int i = 0; i < NP; i++) {
                        double s = FxMat.eout(u) * i / (NP - 1.0);
                        // The purple bolt alternates sides at each point, up to 0.18 from the
                        // straight line, along the horizontal perpendicular of the path.
                        double zig = (i % 2 == 0 ? 1 : -1) * 0.18 * Math.sin(Math.PI * s);
                        pts2[i][0] = FxMat.lerp(centro[0], u2[0], s) + nx * zig;
                        pts2[i][1] = FxMat.lerp(centro[1] + 0.5, u2[1], s) + 0.40 * Math.sin(Math.PI * s);
                        pts2[i][2] = FxMat.lerp(centro[2], u2[2], s) + nz * zig;
                        wb[i] = 0.07;
                        ab[i] = 0.9 * (1.0 - FxMat.ss(0.7, 1.0, u));
                    }
                    tracar(fx, pts2, NP, HerdeiroCores.PRETO, 1.6, 0.50, HerdeiroCores.MAGENTA, 0.85,
                            HerdeiroCores.NUC_ROXO, 0.30, 0.95, false);
                }
                // arr is when the bolt finishes: it starts at DR + 0.08 + 0.05·r and runs for
                // 0.35.
                double arr = DR + 0.08 + 0.35 + r * 0.05;
                double olho = FxMat.soco(p2, arr, 0.02, 0.3);
                if (olho > 0.01) {
                    halo(fx, u2, 1.0, HerdeiroCores.MAGENTA, 0.5 * olho);
                    int aneluTela1 = anelTela(fx, u2, 0.3 + 0.4 * (1.0 - olho), 24);
                    for (int i = 0; i < aneluTela1; i++) {
                        wb[i] = 0.06;
                        ab[i] = 0.85 * olho;
                    }
                    tracar(fx, pts, aneluTela1, HerdeiroCores.PRETO, 1.5, 0.50 * olho, HerdeiroCores.MAGENTA,
                            0.85, HerdeiroCores.NUC_ROXO, 0.30, 0.9, true);
                }
            }

            // During the last 1.0 of the phase, points and petals climb around the centre, 0.04
            // apart.
            double fPoder = FxMat.ss(2.7 - 1.0, 2.7, p);
            if (fPoder > 0.003) {
                for (int i = 0; i < 14; i += passo) {
                    double s = FxMat.sat((p - (2.7 - 1.0) - 0.04 * i) / 0.8);
                    if (s <= 0.0 || s >= 1.0) continue;
                    double ang = rot + i * 0.785;
                    double rr = 0.4 + 0.5 * s;
                    double xx = centro[0] + Math.cos(ang) * rr;
                    double yy = centro[1] + 0.15 + 1.4 * FxMat.eout(s);
                    double zz = centro[2] + Math.sin(ang) * rr;
                    if (i % 2 == 0) {
                        pt(fx, xx, yy, zz, HerdeiroCores.ROXO_CLARO, 0.8 * (1.0 - s), 0.07);
                    } else {
                        petalaSolta(fx, xx, yy, zz, s * 6.0 + i, 0.09, 0.8 * (1.0 - s),
                                HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO);
                    }
                }
            }
        }
    }
}
