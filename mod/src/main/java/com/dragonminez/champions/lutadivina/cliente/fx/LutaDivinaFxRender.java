package com.dragonminez.champions.lutadivina.cliente.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Desenho dos efeitos da luta divina: sprites de frente para a câmera (impacto, onda, clarão,
 * brilho, faíscas), anéis no plano do golpe e fitas dos rastros. Posições em coordenadas de mundo;
 * tudo vai relativo à câmera guardada em {@link #quadro}, em cor somada e sem escrever
 * profundidade.
 */
final class LutaDivinaFxRender {

    /** Câmera do quadro atual, em coordenadas de mundo. */
    static double camX, camY, camZ;

    private static final Matrix4f POSE = new Matrix4f();
    private static final Matrix4f PROJ = new Matrix4f();
    private static boolean temQuadro;
    private static boolean desenhando;
    private static final Vector3f V = new Vector3f();

    /** Lados do polígono dos anéis e das ondas. */
    static final int LADOS = 32;

    private LutaDivinaFxRender() {}

    /** Guarda a pose (só a rotação da vista), a projeção e a câmera deste quadro. */
    static void quadro(Matrix4f pose, Matrix4f projecao, double x, double y, double z) {
        if (pose == null || projecao == null) {
            temQuadro = false;
            return;
        }
        POSE.set(pose);
        PROJ.set(projecao);
        camX = x;
        camY = y;
        camZ = z;
        temQuadro = true;
    }

    /** Se há um quadro guardado para desenhar. */
    static boolean pronto() {
        return temQuadro;
    }

    /** Estado de desenho dos efeitos: cor somada, sem profundidade escrita, sem descarte de face. */
    static void comecar() {
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(770, 1); // SRC_ALPHA, ONE
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        desenhando = true;
    }

    /** Volta o estado padrão. */
    static void terminar() {
        desenhando = false;
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /** Ângulo na tela (radianos) da direção dada, pela rotação da vista. */
    static double anguloNaTela(double dx, double dy, double dz) {
        POSE.transformDirection((float) dx, (float) dy, (float) dz, V);
        if (Math.abs(V.x) < 1e-6F && Math.abs(V.y) < 1e-6F) return 0;
        return Math.atan2(V.y, V.x);
    }

    /** Sprite de frente, sem fase. */
    static void frente(int forma, double x, double y, double z, double w, double h, double angulo, double quadro,
            float[] cor, float env, float[] borda, float param, float[] miolo) {
        frente(forma, x, y, z, w, h, angulo, quadro, 0, cor, env, borda, param, miolo);
    }

    /**
     * Sprite de frente para a câmera em (x, y, z), de meia-largura {@code w} e meia-altura
     * {@code h}, girado {@code angulo} na tela. {@code forma}: 1 impacto (cruz esticada), 3 onda
     * (anel com borda), 4 clarão, 5 brilho, 7 faíscas (raios girando com {@code quadro} e
     * {@code fase}). {@code param} é o sinal do impacto ou a vela do clarão.
     */
    static void frente(int forma, double x, double y, double z, double w, double h, double angulo, double quadro,
            double fase, float[] cor, float env, float[] borda, float param, float[] miolo) {
        if (!desenhando || env <= 0.004F || cor == null) return;
        float a = Math.min(1F, env);
        // eixos da tela no mundo: as linhas da rotação da vista
        float rx = POSE.m00(), ry = POSE.m10(), rz = POSE.m20();
        float ux = POSE.m01(), uy = POSE.m11(), uz = POSE.m21();
        double c = Math.cos(angulo), s = Math.sin(angulo);
        double ax = rx * c + ux * s, ay = ry * c + uy * s, az = rz * c + uz * s;
        double bx = -rx * s + ux * c, by = -ry * s + uy * c, bz = -rz * s + uz * c;
        double px = x - camX, py = y - camY, pz = z - camZ;
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        switch (forma) {
            case 1 -> {
                // cruz: um traço longo no ângulo e um curto atravessado
                plano(buf, px, py, pz, ax, ay, az, bx, by, bz, w, h * 0.22, cor, a);
                plano(buf, px, py, pz, ax, ay, az, bx, by, bz, w * 0.35, h * 0.35 * (0.6 + 0.4 * Math.abs(param)), cor, a);
                if (miolo != null) plano(buf, px, py, pz, ax, ay, az, bx, by, bz, w * 0.18, h * 0.18, miolo, a);
            }
            case 3 -> {
                double esp = Math.max(0.02, w * 0.08);
                aro(buf, px, py, pz, ax, ay, az, bx, by, bz, w - esp, w, borda != null ? borda : cor, a);
                aro(buf, px, py, pz, ax, ay, az, bx, by, bz, w * 0.6, w - esp, cor, a * 0.35F);
            }
            case 7 -> {
                // faíscas: raios finos girando
                int raios = 6;
                for (int i = 0; i < raios; i++) {
                    double g = (i + fase) * Math.PI * 2 / raios + quadro * 3.0;
                    double cg = Math.cos(g), sg = Math.sin(g);
                    double ex = ax * cg + bx * sg, ey = ay * cg + by * sg, ez = az * cg + bz * sg;
                    double fx = -ax * sg + bx * cg, fy = -ay * sg + by * cg, fz = -az * sg + bz * cg;
                    plano(buf, px + ex * w * 0.5, py + ey * w * 0.5, pz + ez * w * 0.5, ex, ey, ez, fx, fy, fz,
                            w * 0.5, h * 0.05, cor, a);
                }
            }
            default -> {
                // 4 clarão (vela segura o brilho), 5 brilho: disco com miolo
                float forca = forma == 4 ? a * (0.5F + 0.5F * Math.max(0F, Math.min(1F, param))) : a;
                plano(buf, px, py, pz, ax, ay, az, bx, by, bz, w, h, cor, forca * 0.6F);
                plano(buf, px, py, pz, ax, ay, az, bx, by, bz, w * 0.45, h * 0.45, miolo != null ? miolo : cor, forca);
            }
        }
        BufferUploader.m_231202_(buf.m_231175_());
    }

    /** Anel no plano perpendicular a (dx, dy, dz): faixa de espessura {@code esp} e fundo translúcido. */
    static void anel(double x, double y, double z, double dx, double dy, double dz, double r, double esp, double fundo,
            float[] cor, float corpo, float[] borda) {
        if (!desenhando || corpo <= 0.004F || cor == null || r <= 0) return;
        double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (n < 1e-9) { dx = 0; dy = 1; dz = 0; n = 1; }
        dx /= n; dy /= n; dz /= n;
        // base do plano
        double ax = 0, ay = 1, az = 0;
        if (Math.abs(dy) > 0.9) { ax = 1; ay = 0; }
        double ux = dy * az - dz * ay, uy = dz * ax - dx * az, uz = dx * ay - dy * ax;
        double un = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= un; uy /= un; uz /= un;
        double vx = dy * uz - dz * uy, vy = dz * ux - dx * uz, vz = dx * uy - dy * ux;
        double px = x - camX, py = y - camY, pz = z - camZ;
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float a = Math.min(1F, corpo);
        aro(buf, px, py, pz, ux, uy, uz, vx, vy, vz, Math.max(0, r - esp), r + esp, borda != null ? borda : cor, a);
        if (fundo > 0) aro(buf, px, py, pz, ux, uy, uz, vx, vy, vz, 0, Math.max(0, r - esp), cor, (float) (a * fundo));
        BufferUploader.m_231202_(buf.m_231175_());
    }

    /** Abre a fita de um rastro (triângulos, posição e cor); a cabeça em (x, y, z) fica na frente. */
    static BufferBuilder fita(double x, double y, double z) {
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        return buf;
    }

    /**
     * Um vértice da fita: {@code u} de 0 (cauda) a 1 (cabeça) vira o alfa; {@code v} é o lado
     * (0 ou 1) e escurece a borda.
     */
    static void v(BufferBuilder buf, double x, double y, double z, float u, int v) {
        float a = Math.max(0F, Math.min(1F, u));
        buf.m_5483_(x - camX, y - camY, z - camZ).m_85950_(1F, 1F, 1F, a * (v == 0 ? 0.85F : 1F));
        buf.m_5752_();
    }

    /** Fecha e desenha a fita na cor dada (modo 6: rastro no plano do chão, mais fraco). */
    static void desenharFita(BufferBuilder buf, int modo, float[] cor, float[] borda, float[] miolo) {
        if (buf == null) return;
        BufferBuilder.RenderedBuffer pronto = buf.m_231175_();
        if (!desenhando || cor == null) {
            pronto.m_231200_();
            return;
        }
        float k = modo == 6 ? 0.6F : 1F;
        RenderSystem.setShaderColor(cor[0], cor.length > 1 ? cor[1] : cor[0], cor.length > 2 ? cor[2] : cor[0], k);
        BufferUploader.m_231202_(pronto);
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
    }

    /** Retângulo centrado em p, de meias-medidas w (eixo a) e h (eixo b). */
    private static void plano(BufferBuilder buf, double px, double py, double pz, double ax, double ay, double az,
            double bx, double by, double bz, double w, double h, float[] cor, float a) {
        float r = cor[0], g = cor.length > 1 ? cor[1] : r, b = cor.length > 2 ? cor[2] : r;
        vert(buf, px - ax * w - bx * h, py - ay * w - by * h, pz - az * w - bz * h, r, g, b, a);
        vert(buf, px + ax * w - bx * h, py + ay * w - by * h, pz + az * w - bz * h, r, g, b, a);
        vert(buf, px + ax * w + bx * h, py + ay * w + by * h, pz + az * w + bz * h, r, g, b, a);
        vert(buf, px - ax * w + bx * h, py - ay * w + by * h, pz - az * w + bz * h, r, g, b, a);
    }

    /** Coroa circular entre os raios r0 e r1, no plano dos eixos a e b. */
    private static void aro(BufferBuilder buf, double px, double py, double pz, double ax, double ay, double az,
            double bx, double by, double bz, double r0, double r1, float[] cor, float a) {
        float r = cor[0], g = cor.length > 1 ? cor[1] : r, b = cor.length > 2 ? cor[2] : r;
        for (int i = 0; i < LADOS; i++) {
            double g0 = i * Math.PI * 2 / LADOS, g1 = (i + 1) * Math.PI * 2 / LADOS;
            double c0 = Math.cos(g0), s0 = Math.sin(g0), c1 = Math.cos(g1), s1 = Math.sin(g1);
            vert(buf, px + (ax * c0 + bx * s0) * r0, py + (ay * c0 + by * s0) * r0, pz + (az * c0 + bz * s0) * r0, r, g, b, a);
            vert(buf, px + (ax * c0 + bx * s0) * r1, py + (ay * c0 + by * s0) * r1, pz + (az * c0 + bz * s0) * r1, r, g, b, a);
            vert(buf, px + (ax * c1 + bx * s1) * r1, py + (ay * c1 + by * s1) * r1, pz + (az * c1 + bz * s1) * r1, r, g, b, a);
            vert(buf, px + (ax * c1 + bx * s1) * r0, py + (ay * c1 + by * s1) * r0, pz + (az * c1 + bz * s1) * r0, r, g, b, a);
        }
    }

    private static void vert(BufferBuilder buf, double x, double y, double z, float r, float g, float b, float a) {
        buf.m_5483_(x, y, z).m_85950_(r, g, b, a);
        buf.m_5752_();
    }
}
