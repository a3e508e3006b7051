/*
 * Builds and places the meshes of a forearm piece. cortar trims a body mesh to the part below the
 * elbow and recentres it, while metal, friso and tampa assemble fixed sets of textured boxes.
 * escrever streams any of these meshes through a frame from quadro or eixosRetos to an Escritor.
 * Box positions are given in sixteenths of a block and texture rectangles in pixels of a 64-pixel
 * texture. caixa and caixaK turn each box into faces through face, and every builder clears its
 * output mesh first.
 */
package com.dragonminez.champions.divino.visual.patamar2.malha;

import com.dragonminez.champions.divino.visual.patamar2.logica.CorpoMalha;

import java.util.Arrays;

public final class AntebracoII {

    /**
     * The elbow sits at 1.5 times the tip height, 1.125, and MEIO is their midpoint, 0.9375, which
     * cortar subtracts so the kept piece is centred.
     */
    public static final float PONTA = 0.75f;
    public static final float COTOVELO = PONTA * 1.5f;
    public static final float MEIO = (PONTA + COTOVELO) * 0.5f;

    public static final String METAL = "textures/entity/races/forms/materiais/metal_hd.png";
    public static final String BRILHO = "textures/entity/races/forms/materiais/brilho_hd.png";
    public static final int ACO = 15397112;

    public static final float TAMANHO = 1.15f;

    public static final float TRAS = 0.75f * 0.3125f;

    public static final float FRENTE = 0.209375f;

    /**
     * Texture rectangles are stored as u0, v0, u1, v1 in pixels of a 64-pixel texture; face
     * divides them by 64.
     */
    private static final float[] PLACA = { 8.22f, 0.12f, 15.72f, 11.5f };

    private static final float[] LISA = { 9.7f, 0.12f, 14.2f, 8f };

    private static final float[] CHAPA = { 10f, 2.5f, 14f, 6.5f };

    private static final float[] VENTOS = { 27.2f, 16f, 36.8f, 20f };

    private static final float[] PARAFUSO = { 3f, 51f, 13f, 61f };

    private static final float[] BOCAL = { 16.4f, 48.4f, 31.6f, 63.6f };

    private static final float[] FAIXA = { 0f, 8f, 16f, 14f };

    /**
     * Texture pixels per model pixel for tiled materials, which face uses to cap UV spans.
     */
    private static final float PASSO = 1.6f;

    /**
     * Scratch corners (four xyz) and UVs (four uv) shared by cortar and face, refilled before each
     * quad is handed to the mesh.
     */
    private static final float[] P = new float[12];
    private static final float[] UV = new float[8];

    // Keeps only the part of each quad below the elbow, clipping vertices above it
    // along an edge towards a vertex below, and recentres the result on the forearm middle.
    public static CorpoMalha cortar(CorpoMalha malha, float dx, float dz, CorpoMalha saida) {
        saida.limpar();
        for (int q = 0; q < malha.quads; q++) {
            // Quads with no vertex clearly below the elbow are dropped whole; the 1e-4 margin
            // keeps vertices sitting on the elbow from counting as below.
            int abaixo = 0;
            for (int k = 0; k < 4; k++) {
                if (malha.v[(q * 4 + k) * 5 + 1] < COTOVELO - 1e-4f) abaixo++;
            }
            if (abaixo == 0) continue;
            for (int k = 0; k < 4; k++) {
                int base = (q * 4 + k) * 5;
                float px = malha.v[base], py = malha.v[base + 1], pz = malha.v[base + 2];
                float pu = malha.v[base + 3], pv = malha.v[base + 4];
                // A vertex above the elbow slides along an edge toward the next corner if that
                // corner is below, otherwise toward the previous one. t is the fraction of the way
                // down to the elbow, clamped and with a guarded divisor: py 1.5 moving toward a
                // corner at 0.5 gives t = 0.375, which lands at y 1.125. The UV moves by the same
                // t so the texture stays aligned.
                if (py > COTOVELO) {
                    int prox = (q * 4 + ((k + 1) & 3)) * 5;
                    int outro = (malha.v[prox + 1] < COTOVELO - 1e-4f) ? prox
                            : (q * 4 + ((k + 3) & 3)) * 5;
                    float t = Math.max(0f, Math.min(1f,
                            (py - COTOVELO) / Math.max(1.0e-5f, py - malha.v[outro + 1])));
                    px += (malha.v[outro] - px) * t;
                    py += (malha.v[outro + 1] - py) * t;
                    pz += (malha.v[outro + 2] - pz) * t;
                    pu += (malha.v[outro + 3] - pu) * t;
                    pv += (malha.v[outro + 4] - pv) * t;
                }
                // Recentres x and z by the caller's offsets and y by MEIO.
                P[k * 3] = px - dx;
                P[k * 3 + 1] = py - MEIO;
                P[k * 3 + 2] = pz - dz;
                UV[k * 2] = pu;
                UV[k * 2 + 1] = pv;
            }
            // Keeps the source quad's normal, since clipping within the quad's plane does not turn
            // it.
            saida.quad(P, UV, malha.n[q * 3], malha.n[q * 3 + 1], malha.n[q * 3 + 2], 0);
        }
        return saida;
    }

    public static CorpoMalha metal(float larg, float prof, CorpoMalha malha) {
        malha.limpar();
        // Heights go through ajuste, which lowers them by 3 pixels; caixa takes the upper height
        // before the lower one.
        final float topo = 2.1f, base = -prof + 0.35f;
        caixa(malha, larg - 0.05f, ajuste(topo), base, larg + 0.42f, ajuste(0.15f),
                prof - 0.35f, VENTOS, LISA);
        // Spreads four ribs along z: the span 2*prof-0.32 is split in four, and each rib is 0.14
        // shorter than its slot, leaving 0.14 gaps. With prof 2, the slot is 0.92 and the rib is
        // 0.78.
        final int detalhes = 4;
        for (int i = 0; i < detalhes; i++) {
            float z = -prof + 0.16f + i * (2f * prof - 0.32f) / detalhes;
            caixa(malha, larg - 1.75f, ajuste(0.55f), z + 0.07f, larg + 0.3f, ajuste(-0.38f),
                    z + 0.07f + ((2f * prof - 0.32f) / detalhes - 0.14f), LISA, LISA);
        }
        // These rings wrap the full width and depth, outset by their margin, with CHAPA or BOCAL
        // on their top and bottom faces.
        caixa(malha, -larg - 0.36f, ajuste(4f), -prof - 0.36f, larg + 0.36f, ajuste(1.95f),
                prof + 0.36f, PLACA, CHAPA);
        caixa(malha, -larg - 0.54f, ajuste(3.72f), -prof - 0.54f, larg + 0.54f, ajuste(3.18f),
                prof + 0.54f, LISA, CHAPA);
        caixa(malha, -larg - 0.30f, ajuste(5.30f), -prof - 0.30f, larg + 0.30f, ajuste(4.85f),
                prof + 0.30f, LISA, CHAPA);
        caixa(malha, -larg - 0.62f, ajuste(6.00f), -prof - 0.62f, larg + 0.62f, ajuste(5.25f),
                prof + 0.62f, PLACA, CHAPA);
        caixa(malha, -larg + 0.25f, ajuste(6.75f), -prof + 0.25f, larg - 0.25f, ajuste(5.95f),
                prof - 0.25f, LISA, BOCAL);
        return malha;
    }

    public static CorpoMalha friso(float larg, float prof, CorpoMalha malha) {
        malha.limpar();
        // Builds one band with no top or bottom faces, because borda is null.
        caixa(malha, -larg - 0.42f, ajuste(2.92f), -prof - 0.42f, larg + 0.42f, ajuste(2.46f),
                prof + 0.42f, FAIXA, null);
        return malha;
    }

    public static CorpoMalha tampa(float larg, float prof, float escala, CorpoMalha malha) {
        malha.limpar();
        // A non-finite scale falls back to 1, and other values are clamped to 0.2..8; caixaK
        // applies it only to heights.
        float e = Float.isFinite(escala) ? Math.max(0.2f, Math.min(8f, escala)) : 1f;
        caixaK(malha, -larg - 0.40f, -0.55f, -prof - 0.40f, larg + 0.40f, 0.75f,
                prof + 0.40f, PLACA, PARAFUSO, e);
        caixaK(malha, -larg + 0.55f, -1.00f, -prof + 0.55f, larg - 0.55f, -0.50f,
                prof - 0.55f, LISA, BOCAL, e);
        return malha;
    }

    private static float ajuste(float v) { return v - 3f; }

    /**
     * Reorders the arguments, since callers pass the top height first but caixaK wants the bottom
     * first, and uses a height scale of 1.
     */
    private static void caixa(CorpoMalha malha, float x0, float yAlto, float z0, float x1,
                              float yBaixo, float z1, float[] texFace, float[] texBorda) {
        caixaK(malha, x0, yBaixo, z0, x1, yAlto, z1, texFace, texBorda, 1f);
    }

    private static void caixaK(CorpoMalha malha, float x0, float y0, float z0, float x1, float y1,
                               float z1, float[] tex, float[] borda, float escala) {
        // Converts pixels to block units, multiplying only y by escala.
        float a0 = x0 / 16f, a1 = x1 / 16f, c0 = z0 / 16f, c1 = z1 / 16f;
        float b0 = y0 * escala / 16f, b1 = y1 * escala / 16f;
        // The four side faces, with normals -z, +z, +x and -x, use tex. The top and bottom use
        // borda at scale 1 and are left out when borda is null.
        face(malha, a0, b1, c0, a1, b1, c0, a1, b0, c0, a0, b0, c0, tex, escala, 0, 0, -1);
        face(malha, a1, b1, c1, a0, b1, c1, a0, b0, c1, a1, b0, c1, tex, escala, 0, 0, 1);
        face(malha, a1, b1, c0, a1, b1, c1, a1, b0, c1, a1, b0, c0, tex, escala, 1, 0, 0);
        face(malha, a0, b1, c1, a0, b1, c0, a0, b0, c0, a0, b0, c1, tex, escala, -1, 0, 0);
        if (borda == null) return;
        face(malha, a0, b1, c1, a1, b1, c1, a1, b1, c0, a0, b1, c0, borda, 1, 0, 1, 0);
        face(malha, a0, b0, c0, a1, b0, c0, a1, b0, c1, a0, b0, c1, borda, 1, 0, -1, 0);
    }

    private static void face(CorpoMalha malha, float x0, float y0, float z0, float x1, float y1,
                             float z1, float x2, float y2, float z2, float x3, float y3, float z3,
                             float[] tex, float escala, float nx, float ny, float nz) {
        P[0] = x0; P[1] = y0; P[2] = z0;
        P[3] = x1; P[4] = y1; P[5] = z1;
        P[6] = x2; P[7] = y2; P[8] = z2;
        P[9] = x3; P[10] = y3; P[11] = z3;
        float u0 = tex[0] / 64f, v0 = tex[1] / 64f, u1 = tex[2] / 64f, v1 = tex[3] / 64f;
        // Tiled materials: limit the UV span to the face size instead of stretching.
        if (tex == PLACA || tex == LISA || tex == CHAPA) {
            // du is the face's horizontal edge length in model pixels times PASSO, in 64ths. A
            // 3-pixel edge gives 3*1.6/64 = 0.075, which trims PLACA's 0.117 span.
            float du = Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0)) * 16f * PASSO / 64f;
            // Top and bottom faces have y0 equal to y3, so their second edge runs along z. Side
            // faces divide the height back by escala so scaled boxes tile at the unscaled rate.
            float dv = (y0 == y3) ? Math.abs(z3 - z0) : Math.abs(y3 - y0) / escala;
            dv = dv * 16f * PASSO / 64f;
            u1 = Math.min(u1, u0 + du);
            v1 = Math.min(v1, v0 + dv);
        }
        // Corners get UVs in the same order as P, so the texture runs from x0 toward x1 and down
        // toward x3.
        UV[0] = u0; UV[1] = v0; UV[2] = u1; UV[3] = v0;
        UV[4] = u1; UV[5] = v1; UV[6] = u0; UV[7] = v1;
        malha.quad(P, UV, nx, ny, nz, 0);
    }

    public static boolean quadro(float x, float y, float z, float[] out) {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        // A zero-length or non-finite direction returns false and leaves out untouched.
        if (len <= 1.0e-4f || !Float.isFinite(len)) return false;
        float nx = x / len, ny = y / len, nz = z / len;
        float ax = 0, ay = 1, az = 0;
        // The helper axis is world up unless the direction is within about 16 degrees of vertical,
        // where the cross product would shrink; then z is used instead.
        if (Math.abs(ny) > 0.96f) { ay = 0; az = 1; }
        float cx = ny * az - nz * ay, cy = nz * ax - nx * az, cz = nx * ay - ny * ax;
        float cl = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        float ex = cx / cl, ey = cy / cl, ez = cz / cl;
        // out holds three columns: local x maps to e, perpendicular to the direction; local y maps
        // to the reversed direction; and local z maps to n × e. Together they form a right-handed
        // orthonormal frame.
        out[0] = ex;  out[1] = ey;  out[2] = ez;
        out[3] = -nx; out[4] = -ny; out[5] = -nz;
        out[6] = ny * ez - nz * ey; out[7] = nz * ex - nx * ez; out[8] = nx * ey - ny * ex;
        return true;
    }

    /**
     * Identity frame, which leaves the mesh axes as they are.
     */
    public static void eixosRetos(float[] eixos) {
        Arrays.fill(eixos, 0, 9, 0f);
        eixos[8] = 1f;
        eixos[4] = 1f;
        eixos[0] = 1f;
    }

    public static void escrever(CorpoMalha malha, float ox, float oy, float oz, float[] eixos,
                                float escala, Escritor escritor) {
        for (int q = 0; q < malha.quads; q++) {
            float nx = malha.n[q * 3], ny = malha.n[q * 3 + 1], nz = malha.n[q * 3 + 2];
            // Normals are rotated by the frame but not scaled or translated.
            float tnx = eixos[0] * nx + eixos[3] * ny + eixos[6] * nz;
            float tny = eixos[1] * nx + eixos[4] * ny + eixos[7] * nz;
            float tnz = eixos[2] * nx + eixos[5] * ny + eixos[8] * nz;
            for (int k = 0; k < 4; k++) {
                int base = (q * 4 + k) * 5;
                // Each vertex is scaled, rotated by the columns of eixos and moved to the origin
                // ox, oy, oz. UVs pass through unchanged, giving four calls per quad.
                float px = malha.v[base] * escala;
                float py = malha.v[base + 1] * escala;
                float pz = malha.v[base + 2] * escala;
                escritor.v(
                        ox + eixos[0] * px + eixos[3] * py + eixos[6] * pz,
                        oy + eixos[1] * px + eixos[4] * py + eixos[7] * pz,
                        oz + eixos[2] * px + eixos[5] * py + eixos[8] * pz,
                        malha.v[base + 3], malha.v[base + 4], tnx, tny, tnz);
            }
        }
    }

    /**
     * Receives one transformed vertex: its position, UV and normal.
     */
    public interface Escritor {
        void v(float x, float y, float z, float u, float v, float nx, float ny, float nz);
    }

    private AntebracoII() { }
}
