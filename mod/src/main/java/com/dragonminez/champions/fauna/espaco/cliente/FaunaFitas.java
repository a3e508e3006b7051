package com.dragonminez.champions.fauna.espaco.cliente;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Lotes de quadriláteros dos efeitos da fauna: fitas viradas para a câmera, pontos, setas
 * orientadas e quadriláteros soltos. Cada lote monta os vértices (posição relativa à câmera,
 * uv, cor e alfa) entre {@code comecar} e {@code desenhar}.
 */
final class FaunaFitas {
    private FaunaFitas() {
    }

    /** Perfil das fitas: meia textura de cima é o miolo, a de baixo a borda macia. */
    static final ResourceLocation PERFIL = new ResourceLocation("dragonminez", "textures/fauna_espaco/fx/perfil.png");
    static final ResourceLocation SETA = new ResourceLocation("dragonminez", "textures/fauna_espaco/fx/seta.png");
    static final ResourceLocation PONTO = new ResourceLocation("dragonminez", "textures/fauna_espaco/fx/ponto.png");

    /** Floats por vértice: x, y, z, u, v, r, g, b, a. */
    static final int POR_VERTICE = 9;

    static final class Lote {
        private float[] dados;
        private int floats;
        private Matrix4f vista = new Matrix4f();
        private double cx, cy, cz;
        private double porPx;
        private final Vector3f direita = new Vector3f(1, 0, 0);
        private final Vector3f cima = new Vector3f(0, 1, 0);

        Lote(int bytes) {
            this.dados = new float[Math.max(POR_VERTICE * 4, bytes / 4)];
        }

        /** Abre o lote com a vista, a câmera, o tamanho de um pixel à distância 1 e os eixos da tela. */
        void comecar(Matrix4f vista, Vec3 cam, double porPx, Vector3f direita, Vector3f cima) {
            this.vista = new Matrix4f(vista);
            this.cx = cam.f_82479_;
            this.cy = cam.f_82480_;
            this.cz = cam.f_82481_;
            this.porPx = porPx;
            this.direita.set(direita);
            this.cima.set(cima);
            this.floats = 0;
        }

        /** Quantos quadriláteros o lote tem. */
        int quads() {
            return floats / (POR_VERTICE * 4);
        }

        /** Descarta o que foi montado. */
        void descartar() {
            floats = 0;
        }

        /** Desenha com a textura dada e esvazia o lote. */
        void desenhar(ResourceLocation textura, boolean aditivo) {
            if (floats > 0) {
                if (textura != null) RenderSystem.setShaderTexture(0, textura);
                enviar(aditivo);
            }
            floats = 0;
        }

        /** Desenha com uma textura de GL já pronta (o atlas das imagens) e esvazia o lote. */
        void desenhar(ResourceLocation textura, int texturaGl, boolean aditivo) {
            if (floats > 0) {
                if (textura != null) RenderSystem.setShaderTexture(0, textura);
                else RenderSystem.setShaderTexture(0, texturaGl);
                enviar(aditivo);
            }
            floats = 0;
        }

        private void enviar(boolean aditivo) {
            RenderSystem.enableBlend();
            if (aditivo) RenderSystem.blendFunc(com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                    com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);
            else RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
        }

        /**
         * Fita pelos pontos, virada para a câmera: largura {@code lg}, alfa {@code al} por ponto.
         * {@code miolo} usa a faixa de cima do perfil; {@code k} multiplica o alfa.
         */
        void fita(double[][] pts, float[] lg, float[] al, float[] cor, boolean miolo, float k) {
            if (pts == null || pts.length < 2) return;
            float v0 = miolo ? 0f : 0.5f, v1 = miolo ? 0.5f : 1f;
            double[][] lado = new double[pts.length][];
            for (int i = 0; i < pts.length; i++) {
                double[] a = pts[Math.max(0, i - 1)], b = pts[Math.min(pts.length - 1, i + 1)];
                double[] t = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
                double[] olho = {pts[i][0] - cx, pts[i][1] - cy, pts[i][2] - cz};
                double[] s = FaunaFio.cross(t, olho);
                double l = Math.sqrt(s[0] * s[0] + s[1] * s[1] + s[2] * s[2]);
                if (l < 1e-9 || !Double.isFinite(l)) s = new double[]{direita.x, direita.y, direita.z};
                else s = new double[]{s[0] / l, s[1] / l, s[2] / l};
                double dist = Math.sqrt(olho[0] * olho[0] + olho[1] * olho[1] + olho[2] * olho[2]);
                // nunca mais fina que um pixel
                double meia = Math.max(lg[Math.min(i, lg.length - 1)], porPx * dist) * 0.5;
                lado[i] = new double[]{s[0] * meia, s[1] * meia, s[2] * meia};
            }
            for (int i = 0; i + 1 < pts.length; i++) {
                float a0 = al[Math.min(i, al.length - 1)] * k, a1 = al[Math.min(i + 1, al.length - 1)] * k;
                if (a0 <= 0f && a1 <= 0f) continue;
                double[] p0 = pts[i], p1 = pts[i + 1], s0 = lado[i], s1 = lado[i + 1];
                float u0 = i / (float) (pts.length - 1), u1 = (i + 1) / (float) (pts.length - 1);
                vertice(p0[0] - s0[0], p0[1] - s0[1], p0[2] - s0[2], u0, v1, cor, a0);
                vertice(p1[0] - s1[0], p1[1] - s1[1], p1[2] - s1[2], u1, v1, cor, a1);
                vertice(p1[0] + s1[0], p1[1] + s1[1], p1[2] + s1[2], u1, v0, cor, a1);
                vertice(p0[0] + s0[0], p0[1] + s0[1], p0[2] + s0[2], u0, v0, cor, a0);
            }
        }

        /** Ponto redondo virado para a tela, de diâmetro {@code tam}. */
        void ponto(double x, double y, double z, float[] cor, float a, double tam) {
            if (a <= 0f) return;
            double dx = x - cx, dy = y - cy, dz = z - cz;
            double h = Math.max(tam, porPx * Math.sqrt(dx * dx + dy * dy + dz * dz)) * 0.5;
            double rx = direita.x * h, ry = direita.y * h, rz = direita.z * h;
            double ux = cima.x * h, uy = cima.y * h, uz = cima.z * h;
            vertice(x - rx - ux, y - ry - uy, z - rz - uz, 0, 1, cor, a);
            vertice(x + rx - ux, y + ry - uy, z + rz - uz, 1, 1, cor, a);
            vertice(x + rx + ux, y + ry + uy, z + rz + uz, 1, 0, cor, a);
            vertice(x - rx + ux, y - ry + uy, z - rz + uz, 0, 0, cor, a);
        }

        /** Seta de comprimento {@code comp} e largura {@code larg} na direção (dx, dy, dz), centrada no ponto. */
        void orientado(double x, double y, double z, double dx, double dy, double dz,
                       double comp, double larg, float[] cor, float a) {
            if (a <= 0f) return;
            double[] d = {dx, dy, dz};
            double[] s = FaunaFio.cross(d, new double[]{x - cx, y - cy, z - cz});
            double l = Math.sqrt(s[0] * s[0] + s[1] * s[1] + s[2] * s[2]);
            if (l < 1e-9) s = new double[]{direita.x, direita.y, direita.z};
            else s = new double[]{s[0] / l, s[1] / l, s[2] / l};
            double h = comp * 0.5, w = larg * 0.5;
            double[] t = {x - dx * h, y - dy * h, z - dz * h}, f = {x + dx * h, y + dy * h, z + dz * h};
            vertice(t[0] - s[0] * w, t[1] - s[1] * w, t[2] - s[2] * w, 0, 1, cor, a);
            vertice(f[0] - s[0] * w, f[1] - s[1] * w, f[2] - s[2] * w, 1, 1, cor, a);
            vertice(f[0] + s[0] * w, f[1] + s[1] * w, f[2] + s[2] * w, 1, 0, cor, a);
            vertice(t[0] + s[0] * w, t[1] + s[1] * w, t[2] + s[2] * w, 0, 0, cor, a);
        }

        /** Quadrilátero de quatro cantos: (ua, va), (ub, va), (ub, vb), (ua, vb). */
        void quad(double[][] cantos, float ua, float va, float ub, float vb, float[] cor, float a) {
            if (a <= 0f || cantos == null || cantos.length < 4) return;
            vertice(cantos[0][0], cantos[0][1], cantos[0][2], ua, va, cor, a);
            vertice(cantos[1][0], cantos[1][1], cantos[1][2], ub, va, cor, a);
            vertice(cantos[2][0], cantos[2][1], cantos[2][2], ub, vb, cor, a);
            vertice(cantos[3][0], cantos[3][1], cantos[3][2], ua, vb, cor, a);
        }

        private void vertice(double x, double y, double z, float u, float v, float[] cor, float a) {
            if (floats + POR_VERTICE > dados.length) dados = Arrays.copyOf(dados, dados.length * 2);
            dados[floats++] = (float) (x - cx);
            dados[floats++] = (float) (y - cy);
            dados[floats++] = (float) (z - cz);
            dados[floats++] = u;
            dados[floats++] = v;
            dados[floats++] = cor[0];
            dados[floats++] = cor[1];
            dados[floats++] = cor[2];
            dados[floats++] = Math.max(0f, Math.min(1f, a));
        }
    }
}
