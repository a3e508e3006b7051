package com.dragonminez.champions.colheita.cliente;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Malhas opacas do mundo. Cada vértice é transformado e iluminado na CPU (Lambert com a luz da lua e uma luz
 * fixa sobre o ambiente noturno) e guardado com posição e cor; {@link #subir()} desenha tudo de uma vez com
 * teste e escrita de profundidade.
 */
final class AmMundoOpaco {
    private AmMundoOpaco(){}

    /* Malhas base em três níveis de detalhe; cada vértice tem 6 floats (x,y,z, nx,ny,nz). */
    /** Elo: toro de raio 0.62, esticado 1.5x em x. */
    static final float[][] ELO = {toro(0.62, 0.20, 14, 8, Math.PI * 2, 1.5),
            toro(0.62, 0.20, 10, 6, Math.PI * 2, 1.5),
            toro(0.62, 0.20, 6, 4, Math.PI * 2, 1.5)};
    /** Argola: toro completo de raio 1. */
    static final float[][] ARGOLA = {toro(1.0, 0.24, 22, 10, Math.PI * 2, 1.0),
            toro(1.0, 0.24, 14, 6, Math.PI * 2, 1.0),
            toro(1.0, 0.24, 8, 4, Math.PI * 2, 1.0)};
    /** Meia-argola: arco parcial do toro de raio 1. */
    static final float[][] MEIA = {toro(1.0, 0.24, 12, 10, 3.6128315516282616, 1.0),
            toro(1.0, 0.24, 8, 6, 3.6128315516282616, 1.0),
            toro(1.0, 0.24, 5, 4, 3.6128315516282616, 1.0)};
    /** Cubo unitário centrado na origem. */
    static final float[] CAIXA = caixa();
    /** Tronco de pirâmide de quatro lados: base de raio 0.95, topo de raio 0.62 a 4.2 de altura. */
    static final float[] ESTACA = estaca();

    static float[] toro(double R, double r, int tub, int rad, double arco, double sx) {
        // tub steps along the arc times rad steps around the tube, each a quad of 4 vertices of 6
        // floats. For example, 14 * 8 gives 2688 floats.
        float[] o = new float[tub * rad * 4 * 6];
        int k = 0;
        for(int j = 0; j < rad; j++) {
            for(int i = 0; i < tub; i++) {
                int[][] c = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                for(int[] q : c) {
                    // u spans only 0..arco, so a partial arc stays open with no end caps.
                    double u = q[0] / (double) tub * arco;
                    double v = (q[1] / (double) rad) * Math.PI * 2;
                    double x = (R + r * Math.cos(v)) * Math.cos(u),
                            y = (R + r * Math.cos(v)) * Math.sin(u), z = r * Math.sin(v);
                    // The stretch multiplies x by sx, so the normal's x is divided by sx and then
                    // renormalized.
                    double nx = Math.cos(v) * Math.cos(u) / sx, ny = Math.cos(v) * Math.sin(u),
                            nz = Math.sin(v);
                    double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                    o[k++] = (float) (x * sx);
                    o[k++] = (float) y;
                    o[k++] = (float) z;
                    o[k++] = (float) (nx / nl);
                    o[k++] = (float) (ny / nl);
                    o[k++] = (float) (nz / nl);
                }
            }
        }
        return o;
    }

    static float[] caixa() {
        float[][] n = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        float[] o = new float[6 * 4 * 6];
        int k = 0;
        for(float[] f : n) {
            // u is picked so it is never parallel to the face normal, and v = f × u. For +x, u =
            // (0,1,0) and v = (0,0,1), giving corners (.5, ±.5, ±.5).
            float[] u = Math.abs(f[1]) > .5f ? new float[]{1, 0, 0} : new float[]{0, 1, 0};
            float[] v = {f[1] * u[2] - f[2] * u[1], f[2] * u[0] - f[0] * u[2],
                    f[0] * u[1] - f[1] * u[0]};
            float[][] c = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
            for(float[] q : c) {
                o[k++] = .5f * (f[0] + u[0] * q[0] + v[0] * q[1]);
                o[k++] = .5f * (f[1] + u[1] * q[0] + v[1] * q[1]);
                o[k++] = .5f * (f[2] + u[2] * q[0] + v[2] * q[1]);
                o[k++] = f[0];
                o[k++] = f[1];
                o[k++] = f[2];
            }
        }
        return o;
    }

    static float[] estaca() {
        double rt = .62, rb = .95, h = 4.2;
        double slope = (rb - rt) / h, giro = Math.PI / 4;
        float[] o = new float[24 * 6];
        int k = 0;
        for(int x = 0; x < 4; x++) {
            double[] th = {x * Math.PI / 2, (x + 1) * Math.PI / 2};
            double[][] c = {{th[0], rt, h}, {th[0], rb, 0}, {th[1], rb, 0}, {th[1], rt, h}};
            for(double[] q : c) {
                double t = q[0], rr = q[1];
                double px = rr * Math.sin(t), pz = rr * Math.cos(t);
                // ny = (rb - rt) / h tilts the side normals upward because the top is narrower.
                // Normals are taken at the corner angles, and flat shading in malha sums them into
                // the face normal.
                double nx = Math.sin(t), ny = slope, nz = Math.cos(t);
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // The whole shape, caps included, is turned by 45 degrees about y.
                double cg = Math.cos(giro), sg = Math.sin(giro);
                o[k++] = (float) (px * cg + pz * sg);
                o[k++] = (float) q[2];
                o[k++] = (float) (-px * sg + pz * cg);
                o[k++] = (float) ((nx * cg + nz * sg) / nl);
                o[k++] = (float) (ny / nl);
                o[k++] = (float) ((-nx * sg + nz * cg) / nl);
            }
        }
        /* Tampas de cima e de baixo. */
        for(int cap = 0; cap < 2; cap++) {
            double rr = cap == 0 ? rt : rb, y = cap == 0 ? h : 0,
                    ny = cap == 0 ? 1 : -1;
            for(int x = 0; x < 4; x++) {
                // The bottom cap walks the corners in reverse so its winding opposes the top.
                int xi = cap == 0 ? x : 3 - x;
                double t = xi * Math.PI / 2 + giro;
                o[k++] = (float) (rr * Math.sin(t));
                o[k++] = (float) y;
                o[k++] = (float) (rr * Math.cos(t));
                o[k++] = 0;
                o[k++] = (float) ny;
                o[k++] = 0;
            }
        }
        return o;
    }

    /** Vértices já transformados: x,y,z na vista + r,g,b iluminados. Cresce sob demanda. */
    private static float[] V = new float[6 * 16384];
    private static int nv;
    private static final Vector4f V4 = new Vector4f();
    private static final float[] TELA = new float[3];

    /* Estado do quadro: direções e cores de luz, posição da câmera e matriz de vista. */
    private static double[] lua, fixa, amb;
    private static double[] cl, cf;
    private static double cx, cy, cz;
    private static Matrix4f vista;

    /**
     * Must run each frame before malha. It captures the lights, camera position and view matrix,
     * and empties the buffer.
     */
    static void comecar() {
        double fx = AmCliente.fx(), fz = AmCliente.fz();
        lua = AmMundoCorrentes.dirMundo(AmMultidaoDesenho.DIR_LUA, fx, fz);
        fixa = AmMundoCorrentes.dirMundo(AmMultidaoDesenho.DIR_FIXA, fx, fz);
        amb = AmMultidaoDesenho.AMB_NOITE;
        cl = AmMultidaoDesenho.LUA_NOITE;
        cf = AmMultidaoDesenho.FIXA;
        cx = AmMundo.camX;
        cy = AmMundo.camY;
        cz = AmMundo.camZ;
        vista = ColheitaDraw.vista;
        nv = 0;
    }

    /**
     * Acrescenta a malha {@code G} na posição (px0,py0,pz0), rodada pela matriz 3x3 em {@code R} a partir de
     * {@code r0} e escalada por (sx,sy,sz). Sem {@code gouraud} a luz vem de uma normal por quad; com
     * {@code gouraud}, de uma por vértice.
     */
    static void malha(float[] G, double px0, double py0, double pz0, double[] R, int r0, double sx,
                      double sy, double sz, double cr, double cg, double cb, double[] em, boolean gouraud) {
        // A mesh with all three scales zero adds nothing.
        if(sx == 0 && sy == 0 && sz == 0) return;
        // Position is made camera-relative before the rotation and the view matrix.
        double px = px0 - cx, py = py0 - cy, pz = pz0 - cz;
        int quads = G.length / 24; /* 4 vértices de 6 floats (x,y,z, nx,ny,nz) = 24 */
        // Grows to double the size or to exactly what is needed, whichever is larger.
        if((nv + quads * 4) * 6 > V.length) V = Arrays.copyOf(V, Math.max(V.length * 2, (nv + quads * 4) * 6));
        /* As normais escalam pelo inverso da escala local. */
        double isx = sx == 0 ? 0 : 1 / sx, isy = sy == 0 ? 0 : 1 / sy, isz = sz == 0 ? 0 : 1 / sz;
        for(int q = 0; q < G.length; q += 24) {
            if(!gouraud) {
                // This is the sum of the four normals, left unnormalized, because luz normalizes
                // after rotating.
                double nx = G[q + 3] + G[q + 9] + G[q + 15] + G[q + 21];
                double ny = G[q + 4] + G[q + 10] + G[q + 16] + G[q + 22];
                double nz = G[q + 5] + G[q + 11] + G[q + 17] + G[q + 23];
                // TELA is shared scratch. In flat mode luz fills it once per quad and all four
                // corners read it, so luz must run before the vertex writes below.
                luz(nx * isx, ny * isy, nz * isz, R, r0, cr, cg, cb, em);
            }
            for(int c = 0; c < 4; c++) {
                int i = q + c * 6;
                if(gouraud) luz(G[i + 3] * isx, G[i + 4] * isy, G[i + 5] * isz, R, r0, cr, cg, cb, em);
                double lx = G[i] * sx, ly = G[i + 1] * sy, lz = G[i + 2] * sz;
                // R is row-major, with rows at r0, r0 + 3 and r0 + 6.
                V4.set((float) (px + R[r0] * lx + R[r0 + 1] * ly + R[r0 + 2] * lz),
                        (float) (py + R[r0 + 3] * lx + R[r0 + 4] * ly + R[r0 + 5] * lz),
                        (float) (pz + R[r0 + 6] * lx + R[r0 + 7] * ly + R[r0 + 8] * lz), 1f);
                // Stored in view space. The w component is not kept.
                vista.transform(V4);
                int k = nv * 6;
                V[k] = V4.x();
                V[k + 1] = V4.y();
                V[k + 2] = V4.z();
                V[k + 3] = TELA[0];
                V[k + 4] = TELA[1];
                V[k + 5] = TELA[2];
                nv++;
            }
        }
    }

    /**
     * Ilumina uma normal local: roda-a para o mundo, aplica Lambert com a lua e a luz fixa e grava a cor
     * resultante em {@code TELA}.
     */
    static void luz(double nx, double ny, double nz, double[] R, int r0, double cr, double cg, double cb,
                    double[] em) {
        double wx = R[r0] * nx + R[r0 + 1] * ny + R[r0 + 2] * nz;
        double wy = R[r0 + 3] * nx + R[r0 + 4] * ny + R[r0 + 5] * nz;
        double wz = R[r0 + 6] * nx + R[r0 + 7] * ny + R[r0 + 8] * nz;
        double l = Math.sqrt(wx * wx + wy * wy + wz * wz);
        // A zero normal skips the division and leaves both Lambert terms zero, so only ambient
        // plus em remains.
        if(l > 0) {
            wx /= l;
            wy /= l;
            wz /= l;
        }
        double k1 = Math.max(0, wx * lua[0] + wy * lua[1] + wz * lua[2]);
        double k2 = Math.max(0, wx * fixa[0] + wy * fixa[1] + wz * fixa[2]);
        // em is added after the light product, so emission is not tinted by cr, cg, cb.
        AmPalcoRuido.tela(
                cr * (amb[0] + cl[0] * k1 + cf[0] * k2) + em[0],
                cg * (amb[1] + cl[1] * k1 + cf[1] * k2) + em[1],
                cb * (amb[2] + cl[2] * k1 + cf[2] * k2) + em[2],
                1.45, TELA);
    }


    /**
     * Measured from the camera position captured in comecar.
     */
    static double distancia(double x, double y, double z) {
        double dx = x - cx, dy = y - cy, dz = z - cz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** {@code true} se o ponto está atrás da câmera por mais que {@code folga}. */
    static boolean atras(double x, double y, double z, double folga) {
        double dx = x - cx, dy = y - cy, dz = z - cz;
        // True only when the point is more than folga behind along the view direction and also
        // farther than folga from the camera.
        return dx * ColheitaDraw.frente.x + dy * ColheitaDraw.frente.y + dz * ColheitaDraw.frente.z < -folga
                && dx * dx + dy * dy + dz * dz > folga * folga;
    }

    /** Desenha os vértices acumulados como quads opacos e esvazia o buffer. */
    static void subir() {
        // Fewer than 4 vertices form no quad, but the buffer is still emptied.
        if(nv < 4) {
            nv = 0;
            return;
        }
        ColheitaDraw.fim();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        /* Os vértices já estão na vista: zera a model-view durante o desenho. */
        PoseStack mvs = RenderSystem.getModelViewStack();
        mvs.m_85836_();
        mvs.m_166856_();
        RenderSystem.applyModelViewMatrix();
        // The finally block runs even if the upload throws, so the model-view change is undone and
        // nv is reset.
        try {
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            /* Só quads completos. */
            int q = nv - nv % 4;
            for(int k = 0; k < q; k++) {
                int i = k * 6;
                // Alpha is fixed at 1.
                b.m_5483_(V[i], V[i+1], V[i+2]).m_85950_(V[i+3], V[i+4], V[i+5], 1f).m_5752_();
            }
            BufferUploader.m_231202_(b.m_231175_());
        } finally {
            mvs.m_85849_();
            RenderSystem.applyModelViewMatrix();
            // Ends with depth writes off and blending on, whatever the state on entry.
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.disableCull();
            nv = 0;
        }
    }
}
