/*
 * Draws the counter's band as a vertical gradient of stacked quads clipped to the counter's edges.
 * Unless reduced mode is on, it then adds six animated glow strokes on top. cor turns a
 * top-to-bottom position into a colour using the stops in NOITE, dimmed by light. Each draw batch
 * is opened and closed with fim before the next one starts.
 */
package com.dragonminez.champions.ambiente.cliente;

import com.mojang.blaze3d.vertex.VertexFormat;

import org.joml.Matrix4f;

/** Faixa do contador: gradiente vertical por paradas de cor, com brilhos animados por cima. */
final class ContadorAuroraFaixa {
    private ContadorAuroraFaixa() {}

    // Paradas do gradiente: {posição, r, g, b}, do topo (0) à base (1).
    static final float[][] NOITE = {
            {0.00f, 1.00f, 0.72f, 0.34f}, {0.14f, 0.92f, 0.42f, 0.38f}, {0.34f, 0.52f, 0.18f, 0.46f},
            {0.62f, 0.18f, 0.08f, 0.32f}, {1.00f, 0.05f, 0.022f, 0.10f},
    };

    static float[] cor(float u, float luz) {
        // The last stop is the default, used when u is above 1 and no stop matches.
        float[] r = NOITE[NOITE.length - 1];
        float[] c = {r[1], r[2], r[3]};
        for (int i = 1; i < NOITE.length; i++) {
            if (u <= NOITE[i][0]) {
                float k = (u - NOITE[i - 1][0]) / (NOITE[i][0] - NOITE[i - 1][0]);
                // Smoothstep easing; u=0.07 between stops 0 and 0.14 gives k=0.5, which stays 0.5.
                k = k * k * (3f - 2f * k);
                for (int j = 0; j < 3; j++) c[j] = mix(NOITE[i - 1][j + 1], NOITE[i][j + 1], k);
                break;
            }
        }
        // Com pouca luz, a cor tende a um tom escuro azulado.
        c[0] = mix(0.06f, c[0], luz);
        c[1] = mix(0.03f, c[1], luz);
        c[2] = mix(0.16f, c[2], luz);
        return c;
    }

    static void desenhar(Matrix4f m, ContadorRender.Quadro q, float H, float hl, float ha, float z,
                         float yH, float luz, double tc, float alfa, float nascer) {
        float corte = Math.min(hl, ha) * 0.32f;
        float al = alfa * 0.97f;
        int n = 18;
        // Faixa em n fatias horizontais, recortada pelas bordas do contador.
        AmbienteDraw.comecarCor(false, VertexFormat.Mode.QUADS);
        for (int i = 0; i < n; i++) {
            float u0 = (float) i / n, u1 = (float) (i + 1) / n;
            // Slice edges run from yH at u=0 down to -ha at u=1.
            float y0 = yH - (yH + ha) * u0;
            float y1 = yH - (yH + ha) * u1;
            float[] borda0 = ContadorAurora.bordaX(y0, hl, ha, corte);
            float[] borda1 = ContadorAurora.bordaX(y1, hl, ha, corte);
            float[] c0 = cor(u0, luz), c1 = cor(u1, luz);
            // Bottom edge first, then top edge reversed, so the four corners go around the quad in
            // order.
            AmbienteDraw.vc(m, q.px(borda1[0], y1, z), q.py(borda1[0], y1, z), q.pz(borda1[0], y1, z), c1[0], c1[1], c1[2], al);
            AmbienteDraw.vc(m, q.px(borda1[1], y1, z), q.py(borda1[1], y1, z), q.pz(borda1[1], y1, z), c1[0], c1[1], c1[2], al);
            AmbienteDraw.vc(m, q.px(borda0[1], y0, z), q.py(borda0[1], y0, z), q.pz(borda0[1], y0, z), c0[0], c0[1], c0[2], al);
            AmbienteDraw.vc(m, q.px(borda0[0], y0, z), q.py(borda0[0], y0, z), q.pz(borda0[0], y0, z), c0[0], c0[1], c0[2], al);
        }
        AmbienteDraw.fim();
        if (AmbienteCliente.reduzido()) return;
        // Traços de brilho horizontais que oscilam com o tempo.
        AmbienteDraw.comecarTex(AmbienteArte.BRILHO, true);
        for (int i = 0; i < 6; i++) {
            // u ranges from about 0.086 to 0.8, so the strokes stay in the top 62% of the band.
            float u = (i + 0.6f) / 7f;
            float y = yH - (yH + ha) * u * 0.62f;
            // Width shrinks toward the bottom and pulses between 80% and 100%.
            float w = H * (1.5f - 1.1f * u) * (0.8f + 0.2f * (float) Math.sin(tc * 0.9 + i * 1.9));
            float xo = 0.25f * (float) Math.sin(tc * 0.5 + i * 2.7);
            // The small z offset draws the strokes just in front of the band.
            float zz = z + 0.004f;
            AmbienteDraw.quad(m, q.px(xo, y, zz), q.py(xo, y, zz), q.pz(xo, y, zz), q.rx(), q.ry(), q.rz(), q.ux(),
                    q.uy(), q.uz(), w, H * 0.022f, 0, 0, 1, 1, 1, 0.72f, 0.40f, (0.3f + 0.45f * nascer) * (1f - u) * luz * alfa);
        }
        AmbienteDraw.fim();
    }

    /**
     * Linear blend: u=0 gives a and u=1 gives b.
     */
    static float mix(float a, float b, float u) { return a + (b - a) * u; }
}
