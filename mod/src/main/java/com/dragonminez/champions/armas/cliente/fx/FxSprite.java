package com.dragonminez.champions.armas.cliente.fx;

import com.mojang.blaze3d.vertex.BufferBuilder;

import org.joml.Matrix4f;

/**
 * Sprites soltos desenhados com o shader {@code FX}: brilho, anel, estrela,
 * corte, risco e as demais formas. Cada sprite é um quad de dois triângulos; a
 * forma e a mistura vão como uniformes ao fechar a fita.
 */
public final class FxSprite {
    private FxSprite() {
    }

    public static final int BRILHO = 0;
    public static final int ANEL = 1;
    public static final int ESTRELA = 2;
    public static final int CORTE = 3;
    public static final int RISCO = 4;

    public static final int DISCO = 5;
    public static final int BOLA = 6;
    public static final int CHEIO = 7;

    public static final int CIRCULO = 8;

    /**
     * Função de mistura da próxima fita.
     */
    public static final boolean SOMA = false;
    public static final boolean PINTA = true;
    /**
     * Non-null only between comecar and terminar; every drawing method returns early while it is
     * null, so calls outside an open strip write nothing.
     */
    private static BufferBuilder b;
    private static int forma;
    private static boolean mistura;
    private static double ax;
    private static double ay;
    private static double az;
    /**
     * Six per quad, reset to zero by comecar.
     */
    private static int n;

    /**
     * Abre uma fita de sprites. Retorna {@code false} se o {@code FX} não está
     * pronto. A âncora é a posição da câmera arredondada para baixo.
     */
    public static boolean comecar(int f, boolean m) {
        if (!FxGl.pronto(FxShaders.FX)) {
            return false;
        }
        forma = f;
        mistura = m;
        n = 0;
        // Vertices are stored as floats relative to this anchor, so their values stay small far
        // from the origin; a camera at x = 1000.7 gives anchor 1000 and offsets near zero.
        ax = Math.floor(FxGl.camX);
        ay = Math.floor(FxGl.camY);
        az = Math.floor(FxGl.camZ);
        b = FxGl.fita(FxShaders.FX);
        return true;
    }

    /**
     * Passa forma e mistura como uniformes (índices 34 e 35) e desenha a fita
     * relativa à âncora.
     */
    public static void terminar() {
        if (b == null) {
            return;
        }
        int p = FxShaders.FX;
        FxGl.u1(p, 34, forma);
        FxGl.u1(p, 35, mistura ? 1.0F : 0.0F);
        FxGl.desenharFita(b, p, FxGl.vistaAncora(ax, ay, az, MV), 0, false);
        // Clearing b closes the strip, so a second terminar without comecar stops at the null
        // check.
        b = null;
    }

    private static final Matrix4f MV = new Matrix4f();

    /**
     * Um vértice, gravado relativo à âncora.
     */
    private static void v(double x, double y, double z,
            float r, float g, float bl, float a, float u, float w) {
        b.m_5483_((float) (x - ax), (float) (y - ay), (float) (z - az))
                .m_85950_(r, g, bl, a).m_7421_(u, w).m_5752_();
        n++;
    }

    /** Quadrilátero por dois triângulos. */
    public static void quad(double x0, double y0, double z0,
            double x1, double y1, double z1,
            double x2, double y2, double z2,
            double x3, double y3, double z3,
            float r, float g, float bl, float a) {
        if (b == null) {
            return;
        }
        // Two triangles share the 0–2 diagonal, (0,1,2) and (0,2,3). UVs run from 0,0 to 1,1
        // across the quad.
        v(x0, y0, z0, r, g, bl, a, 0, 0);
        v(x1, y1, z1, r, g, bl, a, 1, 0);
        v(x2, y2, z2, r, g, bl, a, 1, 1);
        v(x0, y0, z0, r, g, bl, a, 0, 0);
        v(x2, y2, z2, r, g, bl, a, 1, 1);
        v(x3, y3, z3, r, g, bl, a, 0, 1);
    }

    /**
     * Sprite de FRENTE: sempre voltado para a câmera, girado por {@code rot} no
     * plano da vista, com meia largura {@code meio}.
     */
    public static void frente(double x, double y, double z,
            double meio, double rot,
            float r, float g, float bl, float a) {
        // Alpha at or below 0.002, or a half-width of zero or less, writes no vertices.
        if (b == null || a <= 0.002F || meio <= 0) {
            return;
        }
        Matrix4f inv = FxGl.VISTA_INV;
        // The first and second columns of the inverse view give the camera's right and up axes in
        // world space.
        double rx = inv.m00();
        double ry = inv.m01();
        double rz = inv.m02();
        double ux = inv.m10();
        double uy = inv.m11();
        double uz = inv.m12();
        double c = Math.cos(rot);
        double s = Math.sin(rot);
        // Both axes are rotated by rot within their own plane. With rot = 0, R is right·meio and U
        // is up·meio, giving a square of side 2·meio that faces the camera.
        double Rx = (rx * c + ux * s) * meio;
        double Ry = (ry * c + uy * s) * meio;
        double Rz = (rz * c + uz * s) * meio;
        double Ux = (ux * c - rx * s) * meio;
        double Uy = (uy * c - ry * s) * meio;
        double Uz = (uz * c - rz * s) * meio;

        quad(x - Rx - Ux, y - Ry - Uy, z - Rz - Uz,
                x + Rx - Ux, y + Ry - Uy, z + Rz - Uz,
                x + Rx + Ux, y + Ry + Uy, z + Rz + Uz,
                x - Rx + Ux, y - Ry + Uy, z - Rz + Uz,
                r, g, bl, a);
    }

    /**
     * Sprite no CHÃO: quad horizontal de meia largura {@code raio}.
     */
    public static void chao(double x, double y, double z,
            double raio, float r, float g, float bl, float a) {
        if (b == null || a <= 0.002F || raio <= 0) {
            return;
        }
        quad(x - raio, y, z - raio,
                x + raio, y, z - raio,
                x + raio, y, z + raio,
                x - raio, y, z + raio,
                r, g, bl, a);
    }

    /**
     * Faixa entre dois pontos, com meia largura {@code w} ao longo da direção
     * {@code lx,ly,lz}.
     */
    public static void faixa(double x0, double y0, double z0,
            double x1, double y1, double z1,
            double lx, double ly, double lz,
            double w, float r, float g, float bl, float a) {
        if (b == null || a <= 0.002F) {
            return;
        }
        // The direction is scaled without being normalized, so the half-width is w times its
        // length. A unit vector gives exactly w.
        double hx = lx * w;
        double hy = ly * w;
        double hz = lz * w;
        quad(x0 - hx, y0 - hy, z0 - hz,
                x1 - hx, y1 - hy, z1 - hz,
                x1 + hx, y1 + hy, z1 + hz,
                x0 + hx, y0 + hy, z0 + hz,
                r, g, bl, a);
    }

    /**
     * Vértices gravados na fita aberta.
     */
    public static int vertices() {
        return n;
    }

    // Canais de uma cor RGB em float 0..1.

    public static float r(int cor) {
        // Bits 16–23 hold red, and the mask drops any higher bits. For example, 0xFF8000 gives r =
        // 1, g ≈ 0.502, bl = 0.
        return ((cor >> 16) & 0xFF) / 255f;
    }

    public static float g(int cor) {
        return ((cor >> 8) & 0xFF) / 255f;
    }

    public static float bl(int cor) {
        return (cor & 0xFF) / 255f;
    }
}
