/*
 * Draws a ring-shaped portal each frame as textured quads in a vertical plane that faces against
 * the world direction (fx, fz). The portal has a halo, a dark opening, an iris, core spirals, ice,
 * radial rays, a stone frame, lit border segments, 24 ring runes, 12 clock runes and frost.
 * desenhar calls quadro first, which fills the shared static frame (origin, axis, normal, scale).
 * Every helper then places geometry through plano, px and pz relative to that frame, so quadro
 * must run before them in each frame. runasPasso carries per-rune change times across frames so
 * that relogioRunas can animate a flash for one second after a rune lights or goes out.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.rede.ColheitaBarraS2C;

/** Portal desenhado num plano vertical cuja normal aponta contra a direcao (fx, fz) do mundo. */
final class AmMundoPortal {
    private AmMundoPortal() {}

    static final float[] VIOLETA = ColheitaMundo.VIOLETA;
    static final float[] ROSA = ColheitaMundo.ROSA;
    static final float[] OURO = ColheitaMundo.OURO;
    static final float[] BRANCO = ColheitaMundo.BRANCO;
    /**
     * GELO is the ice tint that colours are pulled toward as the freeze value rises; frio and
     * geada repeat the same RGB as literals.
     */
    static final float[] GELO = {0.75f, 0.91f, 1.0f};

    /**
     * Frame written by quadro. The origin comes from AmMundo.rx/ry/rz, the normal is -(fx, fz),
     * and eixo is the in-plane horizontal axis. escala starts at 1 until quadro reads a usable bar
     * scale.
     */
    static float origemX, origemY, origemZ, eixoX, eixoZ, normalX, normalZ, escala = 1f;
    /**
     * Accumulated ring rotation in radians. Each frame adds cv("portal.giro") * dtau * 2π, so giro
     * acts as turns per unit of dtau.
     */
    static double anguloGiro = 0;
    /**
     * -1 means no previous count, so the next runasPasso adopts the current count without
     * recording any change and no flash appears.
     */
    static int runasAnterior = -1;
    /**
     * An entry of 0 means the rune never changed; relogioRunas skips it.
     */
    static final double[] mudouEm = new double[12]; // instante da ultima mudanca de cada runa
    static final boolean[] acendeu = new boolean[12]; // true se acendeu, false se apagou

    /**
     * Only the rotation and the previous count are reset; mudouEm and acendeu keep their values.
     */
    static void limpar() { anguloGiro = 0; runasAnterior = -1; }
    private static final double[] ponto = new double[3];
    static final float R_RUNA = 15.6F;
    static final float R_RUNA_Y = 14.8F;
    static final float R_IRIS = 11.2F;

    /**
     * Asks AmMundo for the point named "portal" with zero offsets and writes it into out[0..2].
     */
    static void centro(double[] out) { AmMundo.ponto("portal", 0, 0, 0, out); }

    static void quadro() {
        centro(ponto);
        origemX = AmMundo.rx(ponto[0]); origemY = AmMundo.ry(ponto[1]); origemZ = AmMundo.rz(ponto[2]);
        // eixo = (normalZ, -normalX) is the normal turned 90° in the XZ plane. For example, fx=1,
        // fz=0 gives normal (-1, 0) and eixo (0, 1).
        normalX = (float) -AmMundo.fx(); normalZ = (float) -AmMundo.fz();
        eixoX = normalZ; eixoZ = -normalX;
        escala = 1f;
        // Any runtime or linkage error while reading the bar leaves escala at 1, and a bar scale
        // of 0.2 or less is ignored, so drawing still goes on.
        try {
            ColheitaBarraS2C barra = ColheitaCliente.barra();
            if (barra != null && barra.escala() > 0.2f) escala = barra.escala();
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * Maps in-plane horizontal coordinate v plus offset up along the normal to world X (pz does
     * the same for Z). Callers add the vertical coordinate to origemY themselves.
     */
    static float px(float v, float up) { return origemX + eixoX * v + normalX * up; }
    static float pz(float v, float up) { return origemZ + eixoZ * v + normalZ * up; }

    /**
     * Emits one quad centred at in-plane (v, up), where up here is vertical, at depth nj along the
     * normal. The quad is rotated by angulo within the plane; with angulo 0 its axes are (eixo, 0)
     * and world up.
     */
    static void plano(AmMundoLote.Camada camada, float v, float up, float nj, float larg, float alt,
                      float angulo, float u0, float v0, float u1, float v1,
                      float r, float g, float b, float a) {
        float ca = (float) Math.cos(angulo), sa = (float) Math.sin(angulo);
        // The two edge directions are the plane's horizontal axis and world up, rotated together
        // by angulo so that they stay perpendicular and inside the plane.
        float upx = eixoX * ca, upy = sa, upz = eixoZ * ca;
        float rux = -eixoX * sa, ruy = ca, ruz = -eixoZ * sa;
        camada.quad(px(v, nj), origemY + up, pz(v, nj), upx, upy, upz, rux, ruy, ruz,
                larg, alt, u0, v0, u1, v1, r, g, b, a);
    }

    /**
     * Narrows t to float for ColheitaMundo.mix.
     */
    static float[] mix(float[] a, float[] b, double t) { return ColheitaMundo.mix(a, b, (float) t); }

    static void desenhar() {
        quadro();
        final double tAbs = AmMundo.relogio;
        // Each control is clamped: runes 0..12, iris 0..1, light 0..2, ice 0..1. Most light terms
        // below use min(1, luz), so luz above 1 only raises the corLuz stage and the iris
        // strength.
        final double runas = AmMundo.clamp(AmMundo.cv("portal.runas"), 0, 12);
        final double aber = AmMundo.clamp(AmMundo.cv("portal.iris"), 0, 1);
        final double luz = AmMundo.clamp(AmMundo.cv("portal.luz"), 0, 2);
        final double congela = AmMundo.clamp(AmMundo.cv("portal.gelo"), 0, 1);
        final double totalRunas = 12;
        anguloGiro += AmMundo.cv("portal.giro") * AmMundo.dtau * Math.PI * 2.0;
        // The +0.001 lets a count such as 2.9999 from float error register as 3.
        runasPasso((int) Math.floor(runas + 0.001), tAbs);

        final float aro = 9.0f * escala, ionico = 7.0f * escala, raioRuna = 8.0f * escala;
        // The stage input is capped at 3.6. For example, luz 1 and aber 1 give 0.6 + 1.2 + 1.6 =
        // 3.4.
        float[] corLuz = ColheitaMundo.corEstagio(Math.min(3.6, 0.6 + luz * 1.2 + aber * 1.6));
        float[] tom = mix(corLuz, GELO, congela);
        float distancia = (float) Math.sqrt(origemX * origemX + origemY * origemY + origemZ * origemZ);
        // distancia is the length of the relative origin, and perto (ss over 6..28) scales the
        // strength of the core and iris.
        float perto = (float) AmMundo.ss(6.0, 28.0, distancia);

        /* halo do portal */
        float coronaA = (float) ((0.18 + 0.35 * Math.min(1.0, luz) + 0.08 * Math.sin(tAbs * 1.3)) * 0.55);
        // The halo sits furthest back at depth -0.40. With luz ≥ 1 its alpha is (0.53 ± 0.08) *
        // 0.55, roughly 0.29 ± 0.04.
        plano(AmMundoFx.L_BRILHO, 0, 0, -0.40f, aro * 2.2f, aro * 2.2f, 0, 0, 0, 1, 1,
                tom[0], tom[1], tom[2], coronaA);

        /* silhueta, quando ativa */
        double sil = AmMundo.clamp(AmMundo.cv("gelo.silhueta"), 0, 1);
        // The silhouette (depth -0.15) is drawn before the dark backdrop (-0.05), which becomes
        // half as opaque at full silhouette.
        if (sil > 0.01) silhueta(sil, tAbs);

        /* fundo escuro da abertura: clareia conforme a iris abre e a silhueta aparece */
        plano(AmMundoFx.L_BRILHO_T, 0, 0, -0.05f, ionico * 1.05f, ionico * 1.05f, 0, 0, 0, 1, 1,
                0.05f, 0.02f, 0.10f, (float) (0.92 * (1.0 - aber * 0.85) * (1.0 - 0.5 * sil)));
        // The iris is skipped when the opening or the light is near zero. Backdrop alpha example:
        // aber 1, sil 0 gives 0.92 * 0.15 ≈ 0.14.
        if (aber > 0.01 && luz > 0.01) iris(aber, luz, congela, perto, tAbs);

        /* nucleo: espirais violeta/cor do estagio e brilho central puxado para o branco */
        float rNucleo = (float) (ionico * (0.18 + 0.86 * aber));
        // The core radius runs from 0.18 * ionico when closed to 1.04 * ionico when open; at
        // escala 1 that is 1.26 to 7.28. Two spirals turn in opposite directions under a centre
        // glow.
        float[] nucA = mix(VIOLETA, tom, 0.6f);
        float[] nucB = mix(tom, BRANCO, 0.25f);
        float alfaNuc = (float) ((0.25 + 0.55 * aber) * Math.min(1.0, 0.4 + luz) * perto);
        plano(AmMundoFx.L_ESPIRAL, 0, 0, 0.02f, rNucleo, rNucleo,
                (float) (tAbs * 0.55 + anguloGiro * 0.3), 0, 0, 1, 1, nucA[0], nucA[1], nucA[2], alfaNuc);
        plano(AmMundoFx.L_ESPIRAL, 0, 0, 0.04f, rNucleo * 0.82f, rNucleo * 0.82f,
                (float) (-tAbs * 0.90 + 1.3), 0, 0, 1, 1, nucB[0], nucB[1], nucB[2], alfaNuc * 0.8f);
        plano(AmMundoFx.L_BRILHO, 0, 0, 0.08f, rNucleo * 0.6f, rNucleo * 0.6f, 0, 0, 0, 1, 1,
                nucB[0], nucB[1], nucB[2], (float) ((0.20 + 0.55 * aber + 0.10 * Math.sin(tAbs * 3.0)) * Math.min(1.0, luz + 0.2) * perto));

        /* gelo dentro da abertura */
        if (congela > 0.01) frio(Math.max(rNucleo, (float) (11.2 * escala * aber * 0.9)), (float) congela, tAbs);

        /* raios radiais: a quantidade cresce com a luz */
        int lados = 6 + (int) Math.round(Math.min(1.0, luz) * 6.0);
        // The ray count goes from 6 to 12; luz 0.5 gives 6 + 3 = 9. Rays are evenly spaced, with a
        // slow drift and a fixed jitter of sin(i * 7.3) * 0.2. Each starts at 30% of ionico at
        // depth 0.10 and extends by comp to depth 0.30.
        for (int i = 0; i < lados; i++) {
            double ang = i * Math.PI * 2 / lados + tAbs * 0.05 + Math.sin(i * 7.3) * 0.2;
            float comp = (float) (aro * (0.9 + 0.9 * Math.min(1.0, luz)) * (0.7 + 0.3 * Math.sin(tAbs * 0.8 + i * 1.7)));
            float cx = (float) Math.cos(ang), sy = (float) Math.sin(ang);
            float forca = (float) ((0.08 + 0.16 * Math.min(1.0, luz)) * (0.6 + 0.4 * Math.sin(tAbs * 1.1 + i)));
            float origem = ionico * 0.30f;
            AmMundoFx.L_RAIO.faixa(
                    px(cx * origem, 0.10f), origemY + sy * origem, pz(cx * origem, 0.10f),
                    px(cx * (origem + comp), 0.30f), origemY + sy * (origem + comp), pz(cx * (origem + comp), 0.30f),
                    escala * (0.9f + 0.6f * (float) Math.min(1.0, luz)), tom[0], tom[1], tom[2], forca);
        }

        /* moldura de pedra, esfriando com o gelo */
        float quente = (float) (0.55 + 0.25 * Math.min(1.0, luz));
        // Warm grey brightens with light and is pulled up to 70% toward pale blue when congela is
        // 1.
        float[] borda = mix(new float[]{quente * 0.9f, quente * 0.82f, quente}, new float[]{0.72f, 0.82f, 0.95f}, congela * 0.7);
        plano(AmMundoFx.L_ANEL, 0, 0, 0, aro, aro, 0, 0, 0, 1, 1, borda[0], borda[1], borda[2], 1.0f);

        /* segmentos da borda acendem conforme as runas, violeta -> ouro, puxados para o gelo */
        double total = totalRunas;
        // 96 border segments and 12 runes make 8 segments per rune, so runas 3.5 lights
        // floor(0.2917 * 96) = 28. They start at the top (π/2), step with decreasing angle and
        // follow the ring rotation.
        int seg = 96;
        double fracao = runas / total;
        int consumido = (int) Math.floor(fracao * seg);
        for (int j = 0; j < consumido; j++) {
            double ang = Math.PI / 2 - (j + 0.5) * Math.PI * 2 / seg - anguloGiro;
            // Colour runs from violet to gold along the segment index, then toward ice.
            float[] c = mix(mix(VIOLETA, OURO, (double) j / seg), GELO, congela);
            float cintila = (float) (0.55 + 0.25 * Math.sin(tAbs * 4.0 - j * 0.25));
            plano(AmMundoFx.L_BRILHO, (float) Math.cos(ang) * ionico * 1.03f, (float) Math.sin(ang) * ionico * 1.03f,
                    0.12f, 0.42f * escala, 0.42f * escala, 0, 0, 0, 1, 1, c[0], c[1], c[2], cintila);
        }

        /* 24 runas no anel: cada runa do contador acende duas */
        int nRunas = 24;
        for (int j = 0; j < nRunas; j++) {
            double ang = Math.PI / 2 - (j + 0.5) * Math.PI * 2 / nRunas - anguloGiro;
            float x = (float) Math.cos(ang) * raioRuna, y = (float) Math.sin(ang) * raioRuna;
            // Each counted rune covers two of the 24 ring runes. With runas 1.25, j 0 and 1 are
            // full, j 2 gets 0.5 and j 3 stays off.
            float fPar = (float) AmMundo.clamp(runas * 2 - j, 0, 1);
            float[] c = fPar > 0 ? mix(OURO, GELO, congela) : new float[]{0.40f, 0.25f, 0.70f};
            float cintila = fPar > 0 ? (float) (0.65 + 0.35 * fPar * (0.75 + 0.25 * Math.sin(tAbs * 2.0 + j))) : 0.22f;
            // j % 8 selects one of eight equal columns of the rune texture through u0..u1.
            int cel = j % 8;
            float u0 = cel / 8f, u1 = (cel + 1) / 8f;
            plano(AmMundoFx.L_RUNAS, x, y, 0.16f, 0.62f * escala, 0.62f * escala,
                    (float) (ang - Math.PI / 2), u0, 0, u1, 1, c[0], c[1], c[2], cintila);
            if (fPar > 0) {
                plano(AmMundoFx.L_BRILHO, x, y, 0.18f, 1.10f * escala, 1.10f * escala, 0,
                        0, 0, 1, 1, c[0], c[1], c[2], 0.28f * fPar);
            }
        }

        relogioRunas(runas, luz, congela, tAbs);
        if (congela > 0.01) geada(congela, tAbs);
    }

    /** Registra o instante em que cada runa acendeu ou apagou desde o quadro anterior. */
    static void runasPasso(int atual, double tempo) {
        // Clamped to 0..12 to match the 12-entry arrays.
        int hoje = Math.max(0, Math.min(12, atual));
        if (runasAnterior < 0) runasAnterior = hoje;
        // A drop from 5 to 3 stamps runes 3 and 4 as gone out at tempo. A rise from 3 to 5 stamps
        // the same two as lit.
        if (hoje < runasAnterior) {
            for (int k = hoje; k < runasAnterior; k++) { mudouEm[k] = tempo; acendeu[k] = false; }
        }
        if (hoje > runasAnterior) {
            for (int k = runasAnterior; k < hoje; k++) { mudouEm[k] = tempo; acendeu[k] = true; }
        }
        runasAnterior = hoje;
    }

    /* Relogio: 12 runas fixas em volta do portal. Ao acender, clarao e faisca;
       ao apagar, estilhacos roxos. */
    static void relogioRunas(double runas, double luz, double gelo, double tempo) {
        for (int k = 0; k < 12; k++) {
            // Clock placement: angle (k+1)π/6 with x from sine and y from cosine, so k=11 (2π)
            // sits at the top and k=2 (π/2) on the positive axis. The ellipse is 15.6 by 14.8
            // times escala, and depths of 1.6 and up put these runes in front of the ring.
            double angulo = (k + 1) * Math.PI / 6.0 - anguloGiro;
            float x = (float) Math.sin(angulo) * 15.6f * escala;
            float y = (float) Math.cos(angulo) * 14.8f * escala;
            // A rune counts as lit when its fill exceeds 0.02; below that it uses dim purple and
            // fixed alphas.
            float fPar = (float) AmMundo.clamp(runas - k, 0, 1);
            float cintilar = (float) (0.85 + 0.15 * Math.sin(tempo * 3.0 + k));
            float[] c = fPar > 0.02f ? mix(new float[]{1.0f, 0.60f, 0.20f}, GELO, gelo) : new float[]{0.35f, 0.12f, 0.60f};
            int cel = k % 8;
            float u0 = cel / 8f, u1 = (cel + 1) / 8f;
            float cor = fPar > 0.02f ? (0.55f + 0.45f * fPar) * cintilar : 0.35f;
            plano(AmMundoFx.L_RUNAS, x, y, 1.6f, 1.50f * escala, 1.50f * escala, (float) -angulo, u0, 0, u1, 1, c[0], c[1], c[2], cor);
            plano(AmMundoFx.L_BRILHO, x, y, 1.7f, (fPar > 0.02f ? 3.0f : 2.0f) * escala, (fPar > 0.02f ? 3.0f : 2.0f) * escala,
                    0, 0, 0, 1, 1, c[0], c[1], c[2], fPar > 0.02f ? 0.50f * fPar * cintilar : 0.18f);
            double ha = tempo - mudouEm[k];
            // Effects last one second of the clock after a change. ha ≥ 0 drops stamps that lie in
            // the future, and mudouEm > 0 drops runes that never changed.
            if (ha >= 0.0 && ha < 1.0 && mudouEm[k] > 0.0) {
                float fn = (float) (1.0 - ha);
                // Lighting shows a glow growing from 2.5 to 8.5 (times escala) plus a shrinking
                // spark, both fading with fn.
                if (acendeu[k]) {
                    plano(AmMundoFx.L_BRILHO, x, y, 1.8f, (2.5f + 6.0f * (float) ha) * escala, (2.5f + 6.0f * (float) ha) * escala,
                            0, 0, 0, 1, 1, 1.0f, 0.72f, 0.30f, 0.90f * fn * AmMundo.kFlash);
                    plano(AmMundoFx.L_FAISCA, x, y, 1.9f, 3.5f * escala * fn, 3.5f * escala * fn,
                            (float) (tempo * 2.0), 0, 0, 1, 1, 1.0f, 0.85f, 0.50f, fn);
                } else {
                    plano(AmMundoFx.L_BRILHO, x, y, 1.8f, (2.0f + 4.0f * (float) ha) * escala, (2.0f + 4.0f * (float) ha) * escala,
                            0, 0, 0, 1, 1, 0.55f, 0.22f, 0.95f, 0.60f * fn);
                    // Going out scatters six shards about 60° apart. Each travels to a hashed
                    // distance of 2..5 (times escala) as ha reaches 1.
                    for (int j = 0; j < 6; j++) {
                        double da = j * 1.047 + k;
                        double dist = (2.0 + 3.0 * ColheitaDraw.hash(k * 6 + j, 601)) * escala;
                        plano(AmMundoFx.L_BRILHO, x + (float) (Math.cos(da) * dist * ha), y + (float) (Math.sin(da) * dist * ha), 2.0f,
                                0.50f * escala, 0.50f * escala, 0, 0, 0, 1, 1, 0.70f, 0.40f, 1.0f, 0.70f * fn);
                    }
                }
            }
        }
    }

    /** Iris: halo rosa, espirais em sentidos opostos, brilho dourado e onda pulsante. */
    static void iris(double aber, double luz, double gelo, float perto, double tempo) {
        // The iris radius follows the opening. Strength is min(luz, 2) * 0.5 * (0.35 + 0.65 *
        // perto): luz 2 with perto 1 gives 1.0, and with perto 0 gives 0.35.
        float raio = (float) (11.2f * escala * aber);
        float forca = (float) (Math.min(2.0, luz) * 0.5 * (0.35 + 0.65 * perto));
        float[] ouro = mix(new float[]{1.0f, 0.66f, 0.26f}, GELO, gelo * 0.85);
        float[] rosa = mix(new float[]{1.0f, 0.42f, 0.66f}, new float[]{0.45f, 0.62f, 0.9f}, gelo * 0.85);
        plano(AmMundoFx.L_BRILHO, 0, 0, -0.30f, raio * 1.05f, raio * 1.05f, 0, 0, 0, 1, 1, rosa[0], rosa[1], rosa[2], 0.45f * forca);
        /* duas espirais em sentidos opostos + brilho dourado */
        plano(AmMundoFx.L_ESPIRAL, 0, 0, -0.28f, raio, raio, (float) (tempo * 0.60 + anguloGiro), 0, 0, 1, 1, rosa[0], rosa[1], rosa[2], 0.70f * forca);
        plano(AmMundoFx.L_ESPIRAL, 0, 0, -0.26f, raio * 0.85f, raio * 0.85f, (float) (-tempo * 0.45 + 2.1), 0, 0, 1, 1, ouro[0], ouro[1], ouro[2], 0.60f * forca);
        plano(AmMundoFx.L_BRILHO, 0, 0, -0.24f, raio * 0.7f, raio * 0.7f, 0, 0, 0, 1, 1, ouro[0], ouro[1], ouro[2], 0.55f * forca);
        /* onda que pulsa levemente */
        float pulso = (float) (0.90 + 0.10 * Math.sin(tempo * 2.2));
        // The wave radius pulses within ±10% at 2.2 rad per clock unit.
        plano(AmMundoFx.L_ONDA, 0, 0, -0.22f, raio * 1.08f * pulso, raio * 1.08f * pulso, 0, 0, 0, 1, 1,
                0.62f, 0.30f, 1.0f, 0.75f * forca);
    }

    /** Brilho gelido, faixas de luz e flocos descendo dentro da abertura. */
    static void frio(float raio, float forca, double tempo) {
        // raio comes from desenhar as the larger of the core radius and 90% of the iris radius.
        plano(AmMundoFx.L_BRILHO, 0, 0, 0.05f, raio * 0.95f, raio * 0.95f, 0, 0, 0, 1, 1, 0.75f, 0.91f, 1.0f, 0.45f * forca);
        for (int k = 0; k < 4; k++) {
            // Four bands sit at 0.35, 0.13, -0.09 and -0.31 of raio. The ends move in opposite
            // directions by ondulacao, so each band tilts.
            float vertical = raio * (0.35f - k * 0.22f);
            float largura = raio * 1.4f;
            float ondulacao = (float) Math.sin(tempo * 0.7 + k) * raio * 0.10f;
            AmMundoFx.L_RAIO.faixa(
                    px(-largura / 2, 0.07f), origemY + vertical + ondulacao, pz(-largura / 2, 0.07f),
                    px(largura / 2, 0.07f), origemY + vertical - ondulacao, pz(largura / 2, 0.07f),
                    raio * 0.35f, 0.60f, 0.95f, 1.0f, 0.16f * forca);
        }
        /* flocos descem dentro do circulo da abertura */
        int cristais = AmMundo.pedir((int) (60 * forca));
        // The flake count is whatever AmMundo.pedir grants for 60 * forca.
        for (int i = 0; i < cristais; i++) {
            double ph = (tempo * (0.05 + 0.04 * ColheitaDraw.hash(i, 611)) + ColheitaDraw.hash(i, 612)) % 1.0;
            float x = (float) ((ColheitaDraw.hash(i, 613) * 2 - 1) * raio * 0.85 + Math.sin(tempo * 0.9 + i) * 0.3 * escala);
            // As the phase rises toward 1, a flake falls from +0.9 raio to -0.9 raio at a hashed
            // speed.
            float y = (float) (raio * 0.9 - ph * raio * 1.8);
            double borda = Math.hypot(x, y) / (raio * 0.92);
            // Flakes outside 0.92 raio are skipped; alpha fades as 1 - borda² toward that edge.
            if (borda > 1) continue;
            float tamanho = (float) ((0.18 + 0.22 * ColheitaDraw.hash(i, 614)) * escala);
            plano(AmMundoFx.L_FLOCO, x, y, 0.09f, tamanho, tamanho, (float) (tempo * 0.6 + i), 0, 0, 1, 1,
                    0.90f, 0.97f, 1.0f, (float) ((1 - borda * borda) * 0.9 * forca));
        }
    }

    /** Geada: cristais em volta do portal que surgem e crescem conforme o gelo aumenta. */
    static void geada(double gelo, double tempo) {
        int cristais = 260;
        for (int i = 0; i < cristais; i++) {
            double ordem = ColheitaDraw.hash(i, 621); // limiar fixo de surgimento por cristal
            // A crystal appears once gelo exceeds ordem * 0.85 and grows over the next 0.15. For
            // ordem 0.5 it starts at 0.425 and is full at 0.575.
            double k = AmMundo.clamp((gelo - ordem * 0.85) / 0.15, 0, 1);
            if (k <= 0) continue;
            double angulo = ColheitaDraw.hash(i, 622) * Math.PI * 2;
            /* um terco dos cristais fica no anel interno, o resto mais afastado */
            double distRel = (i % 3 == 0) ? 7.6 + ColheitaDraw.hash(i, 623) * 2.2
                                          : 11.5 + ColheitaDraw.hash(i, 623) * 5.5;
            // Positions use sine for x and cosine for y, stretched slightly into an ellipse. Depth
            // is 0.8 ± 0.8, and rot = -angulo + π plus a hashed tilt turns each crystal's length
            // roughly radially.
            double dist = distRel * escala;
            double comprimento = (0.6 + ColheitaDraw.hash(i, 624) * 1.8) * escala * AmMundo.eout(k);
            double inclinacao = (ColheitaDraw.hash(i, 625) - 0.5) * 0.9;
            float x = (float) (Math.sin(angulo) * dist * 1.04);
            float y = (float) (Math.cos(angulo) * dist * 0.98);
            float z = (float) (0.8 + (ColheitaDraw.hash(i, 626) - 0.5) * 1.6);
            float rot = (float) (-angulo + inclinacao + Math.PI);
            plano(AmMundoFx.L_CRISTAL, x, y, z, (float) (0.25 * escala), (float) comprimento,
                    rot, 0, 0, 1, 1, 1, 1, 1, (float) (0.85 * k));
            /* brilho frio em alguns cristais */
            if (i % 5 == 0) {
                // Every fifth crystal gets a cold glow sized from its current length and pulsing
                // with time.
                plano(AmMundoFx.L_BRILHO, x, y, z + 0.1f, (float) comprimento * 0.8f, (float) comprimento * 0.8f,
                        0, 0, 0, 1, 1, 0.75f, 0.91f, 1.0f, (float) (0.25 * k * (0.6 + 0.4 * Math.sin(tempo * 2.0 + i))));
            }
        }
    }

    /** Silhueta dentro do portal, com aura fria e olhos que surgem no fim da transicao. */
    static void silhueta(double sombra, double tempo) {
        float altura = 12.0f * escala;
        float larg = altura * 0.25f;
        float yBase = -1.5f * escala;
        /* leve respiracao */
        float respira = (float) (1.0 + 0.006 * Math.sin(tempo * 0.8));
        // Breathing changes width and height by ±0.6%. Body alpha reaches 0.92 over the first 35%
        // of sombra.
        float larguraAtual = larg * respira;
        float alturaAtual = altura * 0.5f * respira;
        plano(AmMundoFx.L_SILHUETA, 0, yBase, -0.15f, larguraAtual, alturaAtual, 0, 0, 0, 1, 1,
                1f, 1f, 1f, (float) (0.92 * AmMundo.ss(0.0, 0.35, sombra)));
        /* aura fria */
        plano(AmMundoFx.L_BRILHO, 0, yBase, -0.12f, larg * 2.2f, altura * 0.6f, 0, 0, 0, 1, 1,
                0.55f, 0.80f, 1.0f, (float) (0.18 * sombra));
        /* olhos: surgem entre 55% e 100% da silhueta */
        double pousa = AmMundo.ss(0.55, 1.0, sombra);
        if (pousa > 0.01) {
            // At escala 1 the eyes sit at y = -1.5 + 3.72 = 2.22 and x = ±0.54. Each eye is a thin
            // core that grows taller with pousa inside a wider halo, flickering ±10% at 13 rad per
            // clock unit.
            float ey = yBase + altura * 0.5f - altura * 0.19f;
            float dx = larg * 2.0f * 0.09f;
            float piscar = (float) (0.90 + 0.10 * Math.sin(tempo * 13.0));
            for (int lado = -1; lado <= 1; lado += 2) {
                plano(AmMundoFx.L_BRILHO, lado * dx, ey, -0.05f, 0.55f * escala, (float) (0.08 + 0.32 * pousa) * escala,
                        0, 0, 0, 1, 1, 0.82f, 0.95f, 1.0f, (float) (0.95 * pousa) * piscar);
                plano(AmMundoFx.L_BRILHO, lado * dx, ey, -0.04f, 2.4f * escala, (float) (0.6 + 1.4 * pousa) * escala,
                        0, 0, 0, 1, 1, 0.55f, 0.82f, 1.0f, (float) (0.35 * pousa));
            }
        }
    }
}
