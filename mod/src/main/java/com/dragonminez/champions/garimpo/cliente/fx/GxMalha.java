/*
 * Builds the procedural geometry of the mining installations as flat float arrays of unindexed
 * triangles, with three consecutive vertices per triangle. A GxMalha instance is a growable buffer
 * with a fixed stride: solida() meshes take twelve floats per vertex through v, efeito() meshes
 * take eight through ve, and pronto() hands back a trimmed copy. Each static builder opens a
 * buffer, emits triangles through tri, quad or shared shape helpers such as cilindro, viga,
 * prisma, arco and rochaEm, and returns pronto(). Randomized builders take all their randomness
 * from a SplittableRandom made from their seed argument, so the order of draws fixes the shape.
 * katchinCelulas and cascaPlaneta split a sphere into cells by bisecting along dirPolar rays
 * against competing plane directions.
 */
package com.dragonminez.champions.garimpo.cliente.fx;

import java.util.Arrays;
import java.util.SplittableRandom;

/**
 * Geometria procedural das instalações de garimpo, gerada em torno da origem.
 */
public final class GxMalha {

    /**
     * Twelve floats per vertex, the count v writes; normalizado steps through solid meshes by this
     * stride to reach each position. pedrinhas also passes this value as a material id.
     */
    public static final int SOL = 12;
    /**
     * Eight floats per vertex, the count ve writes for effect meshes.
     */
    public static final int VFX = 8;
    /**
     * Material ids from here on reach the vertex's tipo slot, either directly or as the first
     * float of a cor array; GEMA shares the value 12 with SOL.
     */
    public static final int ESMALTE = 0;
    public static final int GRAFITE = 1;
    public static final int FAIXA = 2;
    public static final int ROCHA = 3;
    public static final int CRISTAL = 4;
    public static final int ACO = 5;
    public static final int NUCLEO = 6;
    public static final int VIDRO = 7;
    public static final int AZUL = 8;
    public static final int BROCA = 9;
    public static final int ROCHA_FISSURA = 10;
    public static final int CASCA = 11;
    public static final int GEMA = 12;

    /**
     * Backing buffer; only the first tamanho floats hold data, and the rest is spare capacity.
     */
    private float[] dados;
    /**
     * Number of floats written so far; only v and ve advance it, always by a whole vertex.
     */
    private int tamanho;
    /**
     * Floats per vertex; vertices() divides by it, so a buffer filled by the writer of the other
     * stride reports a wrong count.
     */
    private final int passo;
    /**
     * Same value as the 1.1 radius that normalizado scales the Katchin meshes to.
     */
    public static final double KATCHIN_MAX = 1.1;

    /**
     * Capacity is at least three vertices; for solida() the size is max(36, 4096), which gives
     * 4096 floats.
     */
    public GxMalha(int passo, int capacidadeInicialMedida) {
        this.passo = passo;
        this.dados = new float[Math.max(passo * 3, capacidadeInicialMedida)];
    }

    public static GxMalha solida() {
        return new GxMalha(12, 4096);
    }

    public static GxMalha efeito() {
        return new GxMalha(8, 4096);
    }

    /**
     * Arrays.copyOf trims to tamanho and copies, so the returned array is independent of later
     * writes to this buffer.
     */
    public float[] pronto() {
        return Arrays.copyOf(this.dados, this.tamanho);
    }

    /**
     * Example: 36 floats on a stride-12 mesh give 3 vertices, which is one triangle.
     */
    public int vertices() {
        return this.tamanho / this.passo;
    }

    /**
     * Grows to double the length or to the exact need, whichever is larger, so a long run of
     * appends costs linear time overall.
     */
    private void garantir(int extra) {
        if (this.tamanho + extra <= this.dados.length) return;
        // Example: with length 4096, tamanho 4092 and extra 12, 4104 exceeds 4096, so the buffer
        // becomes max(8192, 4104) = 8192 floats.
        this.dados = Arrays.copyOf(this.dados, Math.max(this.dados.length * 2, this.tamanho + extra));
    }

    /**
     * Writes one solid vertex in the order position, normal, uv, tipo, then the three slots named
     * red, green and blue; callers reuse those slots for material flags, indices and heights. Use
     * it only on stride-12 meshes.
     */
    public void v(double x, double y, double z,
                  double nx, double ny, double nz,
                  double u, double v, double tipo,
                  double red, double green, double blue) {
        // Reserves room for all twelve floats first, so the unchecked writes below cannot run past
        // the array.
        this.garantir(12);
        this.dados[this.tamanho++] = (float) x;
        this.dados[this.tamanho++] = (float) y;
        this.dados[this.tamanho++] = (float) z;
        this.dados[this.tamanho++] = (float) nx;
        this.dados[this.tamanho++] = (float) ny;
        this.dados[this.tamanho++] = (float) nz;
        this.dados[this.tamanho++] = (float) u;
        this.dados[this.tamanho++] = (float) v;
        this.dados[this.tamanho++] = (float) tipo;
        this.dados[this.tamanho++] = (float) red;
        this.dados[this.tamanho++] = (float) green;
        this.dados[this.tamanho++] = (float) blue;
    }

    /**
     * Effect vertex with only position, normal and uv, eight floats in all; meant for the stride-8
     * meshes from efeito().
     */
    public void ve(double x, double y, double z,
                   double nx, double ny, double nz,
                   double u, double v) {
        this.garantir(8);
        this.dados[this.tamanho++] = (float) x;
        this.dados[this.tamanho++] = (float) y;
        this.dados[this.tamanho++] = (float) z;
        this.dados[this.tamanho++] = (float) nx;
        this.dados[this.tamanho++] = (float) ny;
        this.dados[this.tamanho++] = (float) nz;
        this.dados[this.tamanho++] = (float) u;
        this.dados[this.tamanho++] = (float) v;
    }

    /**
     * Emits one flat-shaded triangle. The normal is the normalized cross product (b - a) x (c -
     * a), so a, b, c counterclockwise seen from outside gives an outward normal. The four cor
     * floats fill tipo and the three slots after it.
     */
    public void tri(double[] a, double[] b, double[] c, float[] cor,
                    double ua, double va, double ub, double vb, double uc, double vc) {
        double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
        // Example: a = (0,0,0), b = (1,0,0), c = (0,1,0) gives the normal (0,0,1).
        double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        double comprimento = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Collinear or repeated corners give a near-zero normal, and then the whole triangle is
        // dropped; doca and broca rely on this when a quad collapses to one triangle.
        if (comprimento < 1.0e-12) return;
        nx /= comprimento; ny /= comprimento; nz /= comprimento;
        v(a[0], a[1], a[2], nx, ny, nz, ua, va, cor[0], cor[1], cor[2], cor[3]);
        v(b[0], b[1], b[2], nx, ny, nz, ub, vb, cor[0], cor[1], cor[2], cor[3]);
        v(c[0], c[1], c[2], nx, ny, nz, uc, vc, cor[0], cor[1], cor[2], cor[3]);
    }

    /**
     * Same triangle with every uv set to zero.
     */
    public void tri(double[] a, double[] b, double[] c, float[] cor) {
        tri(a, b, c, cor, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Splits along the a–c diagonal into (a, b, c) and (a, c, d). Each half gets its own flat
     * normal, and if one half is degenerate only the other is emitted.
     */
    public void quad(double[] a, double[] b, double[] c, double[] d, float[] cor) {
        tri(a, b, c, cor);
        tri(a, c, d, cor);
    }

    /**
     * Four-slot material record with the three extra slots set to zero.
     */
    static float[] cor(int material) {
        return new float[] {material, 0f, 0f, 0f};
    }

    /**
     * Material record whose three extra slots carry caller values, narrowed to float.
     */
    static float[] cor(int material, double galvanica, double slotX, double slotZ) {
        return new float[] {material, (float) galvanica, (float) slotX, (float) slotZ};
    }

    static double[] vetor(double x, double y, double z) {
        return new double[] {x, y, z};
    }

    /**
     * Hexagonal plate centred on the origin with its top face toward +Z. It is built as concentric
     * hexagonal rings from a central hole outward, then a bevelled and tapered side down to a flat
     * bottom, plus a pin in the hole and a short shaft below. Hex corners sit at 30°, 90° and so
     * on, because the loop angles start at 30 and step by 60.
     */
    public static float[] placaCapsula() {
        GxMalha malha = solida();
        double espessura = 0.20;
        double base = -espessura;
        double respaldo = 0.11;
        double centro = 0.0;
        double raioArandela = 0.86;
        double raioFuro = 0.30;
        double centroHex = 0.74;
        double sextavoFlat = 0.80;
        for (int i = 0; i < 6; i++) {
            double angulo1 = Math.toRadians(30 + i * 60), angulo2 = Math.toRadians(30 + (i + 1) * 60);
            double cx1 = Math.cos(angulo1), cy1 = Math.sin(angulo1);
            double cx2 = Math.cos(angulo2), cy2 = Math.sin(angulo2);
            // Top face, all at z = 0.2: enamel from the hole radius 0.30 to 0.74, a blue band to
            // 0.80, and enamel again to 0.86. The winding gives +Z, since the cross product
            // reduces to (R - r)·R·sin(60°) along Z.
            malha.quad(vetor(cx1 * raioFuro, cy1 * raioFuro, 0.2), vetor(cx1 * centroHex, cy1 * centroHex, 0.2), vetor(cx2 * centroHex, cy2 * centroHex, 0.2), vetor(cx2 * raioFuro, cy2 * raioFuro, 0.2), cor(ESMALTE));
            malha.quad(vetor(cx1 * centroHex, cy1 * centroHex, 0.2), vetor(cx1 * sextavoFlat, cy1 * sextavoFlat, 0.2), vetor(cx2 * sextavoFlat, cy2 * sextavoFlat, 0.2), vetor(cx2 * centroHex, cy2 * centroHex, 0.2), cor(AZUL));
            malha.quad(vetor(cx1 * sextavoFlat, cy1 * sextavoFlat, 0.2), vetor(cx1 * raioArandela, cy1 * raioArandela, 0.2), vetor(cx2 * raioArandela, cy2 * raioArandela, 0.2), vetor(cx2 * sextavoFlat, cy2 * sextavoFlat, 0.2), cor(ESMALTE));
            // Side profile: a bevel from 0.86 at the top to 0.95 at z 0.11 and out to the full
            // hexagon at z 0, then a vertical wall down to -0.05.
            malha.quad(vetor(cx1 * raioArandela, cy1 * raioArandela, 0.2), vetor(cx1 * 0.95, cy1 * 0.95, respaldo), vetor(cx2 * 0.95, cy2 * 0.95, respaldo), vetor(cx2 * raioArandela, cy2 * raioArandela, 0.2), cor(GRAFITE));
            malha.quad(vetor(cx1 * 0.95, cy1 * 0.95, respaldo), vetor(cx1, cy1, centro), vetor(cx2, cy2, centro), vetor(cx2 * 0.95, cy2 * 0.95, respaldo), cor(GRAFITE));
            malha.quad(vetor(cx1, cy1, centro), vetor(cx1, cy1, -0.05), vetor(cx2, cy2, -0.05), vetor(cx2, cy2, centro), cor(GRAFITE));
            // Blue stripe from -0.05 to -0.09, pushed out to 1.002 times the wall radius so it
            // lies just outside the graphite surface.
            malha.quad(vetor(cx1 * 1.002, cy1 * 1.002, -0.05), vetor(cx1 * 1.002, cy1 * 1.002, -0.09), vetor(cx2 * 1.002, cy2 * 1.002, -0.09), vetor(cx2 * 1.002, cy2 * 1.002, -0.05), cor(AZUL));
            malha.quad(vetor(cx1, cy1, -0.09), vetor(cx1 * 0.94, cy1 * 0.94, base), vetor(cx2 * 0.94, cy2 * 0.94, base), vetor(cx2, cy2, -0.09), cor(GRAFITE));
            // Bottom fan at z = -0.20. Passing the later corner before the earlier one makes
            // sin(angulo1 - angulo2) negative, so the normal points to -Z.
            malha.tri(vetor(0.0, 0.0, base), vetor(cx2 * 0.94, cy2 * 0.94, base), vetor(cx1 * 0.94, cy1 * 0.94, base), cor(GRAFITE));
        }
        // Round pin in the hole: a 16-segment graphite ring from radius 0.26 to 0.30 at the top
        // face, a wall rising 0.05 to topoPino = 0.25, and a cap whose blue cone peaks 0.015
        // higher inside an enamel rim at 0.92 of the pin radius.
        int segmentos = 16;
        double raioFuroLocal = 0.26;
        double folgaPino = 0.05;
        double topoPino = espessura + folgaPino;
        for (int i = 0; i < segmentos; i++) {
            double angulo1 = i * Math.PI * 2.0 / segmentos, angulo2 = (i + 1) * Math.PI * 2.0 / segmentos;
            double cx1 = Math.cos(angulo1), cy1 = Math.sin(angulo1);
            double cx2 = Math.cos(angulo2), cy2 = Math.sin(angulo2);
            malha.quad(vetor(cx1 * raioFuroLocal, cy1 * raioFuroLocal, espessura), vetor(cx1 * raioFuro, cy1 * raioFuro, espessura), vetor(cx2 * raioFuro, cy2 * raioFuro, espessura), vetor(cx2 * raioFuroLocal, cy2 * raioFuroLocal, espessura), cor(GRAFITE));
            malha.quad(vetor(cx1 * raioFuroLocal, cy1 * raioFuroLocal, topoPino), vetor(cx1 * raioFuroLocal, cy1 * raioFuroLocal, espessura), vetor(cx2 * raioFuroLocal, cy2 * raioFuroLocal, espessura), vetor(cx2 * raioFuroLocal, cy2 * raioFuroLocal, topoPino), cor(GRAFITE));
            malha.tri(vetor(0.0, 0.0, topoPino + 0.015), vetor(cx1 * raioFuroLocal * 0.92, cy1 * raioFuroLocal * 0.92, topoPino), vetor(cx2 * raioFuroLocal * 0.92, cy2 * raioFuroLocal * 0.92, topoPino), cor(AZUL));
            malha.quad(vetor(cx1 * raioFuroLocal * 0.92, cy1 * raioFuroLocal * 0.92, topoPino), vetor(cx1 * raioFuroLocal, cy1 * raioFuroLocal, topoPino), vetor(cx2 * raioFuroLocal, cy2 * raioFuroLocal, topoPino), vetor(cx2 * raioFuroLocal * 0.92, cy2 * raioFuroLocal * 0.92, topoPino), cor(ESMALTE));
        }
        // Six graphite spokes at 0°, 60° and so on, pointing at the flat sides of the hexagon.
        // Each is 0.036 wide (twice the offset 0.018), runs from radius 0.36 to 0.7 and is raised
        // 0.002 above the top face.
        for (int i = 0; i < 6; i++) {
            double angulo = Math.toRadians(i * 60);
            double cx = Math.cos(angulo), cy = Math.sin(angulo);
            // (dx, dy) is the spoke direction turned 90° in XY and scaled to half the spoke width.
            double dx = -cy * 0.018;
            double dy = cx * 0.018;
            malha.quad(vetor(cx * 0.36 + dx, cy * 0.36 + dy, 0.2 + 0.002), vetor(cx * 0.7 + dx, cy * 0.7 + dy, 0.2 + 0.002), vetor(cx * 0.7 - dx, cy * 0.7 - dy, 0.2 + 0.002), vetor(cx * 0.36 - dx, cy * 0.36 - dy, 0.2 + 0.002), cor(GRAFITE));
        }
        // Shaft starts at z = -0.36 with length 0.17, so its top at -0.19 overlaps the plate
        // bottom at -0.20 by 0.01.
        cilindro(malha, vetor(0.0, 0.0, base - 0.16), vetor(0.0, 0.0, 1.0), 0.20, 0.17, 12, GRAFITE, BROCA);
        return malha.pronto();
    }

    /**
     * Moldura tubular do portal com um suporte, dois tirantes e um pino por placa.
     */
    public static float[] armacaoPortal(int quantidade, double placaRaio) {
        // Everything lies around the Z axis: the tube is a 96-segment ring of radius 0.985 at
        // height y = -0.055 along Z, and the fittings are spaced by 2π / quantidade.
        GxMalha malha = solida();
        int segmentos = 96;
        double y = -0.055;
        double raioInterno = 0.985;
        double tubo = 0.032;
        for (int i = 0; i < segmentos; i++) {
            double a0 = i * Math.PI * 2.0 / segmentos, a1 = (i + 1) * Math.PI * 2.0 / segmentos;
            for (int j = 0; j < 4; j++) {
                // Cross-section corners sit at 45°, 135°, 225° and 315°, so the tube is a square
                // with half side tubo·cos45° ≈ 0.0226 and faces aligned to the radial and Z
                // directions.
                double b0 = Math.PI * 0.25 + j * Math.PI / 2.0, b1 = Math.PI * 0.25 + (j + 1) * Math.PI / 2.0;
                malha.quad(anelPt(a0, raioInterno + Math.cos(b0) * tubo, y + Math.sin(b0) * tubo), anelPt(a1, raioInterno + Math.cos(b0) * tubo, y + Math.sin(b0) * tubo), anelPt(a1, raioInterno + Math.cos(b1) * tubo, y + Math.sin(b1) * tubo), anelPt(a0, raioInterno + Math.cos(b1) * tubo, y + Math.sin(b1) * tubo), cor(GRAFITE));
            }
        }
        double passo = Math.PI * 2.0 / quantidade;
        for (int i = 0; i < quantidade; i++) {
            // Fittings sit halfway between consecutive multiples of passo. With quantidade 4 they
            // land at 45°, 135°, 225° and 315°, the midpoints of the spans faixasPortal lays from
            // i·passo to (i+1)·passo.
            double angulo = (i + 0.5) * passo, cx = Math.cos(angulo), cy = Math.sin(angulo);
            double tx = -cy, ty = cx;
            double[] suporte = vetor(cx * raioInterno, cy * raioInterno, y);
            // Box with half extents 0.05 along the radial axis, 0.035 along the tangent and 0.05
            // along Z, the cross product of the radial and tangent axes.
            caixaRot(malha, suporte, vetor(cx, cy, 0.0), vetor(tx, ty, 0.0), 0.05, 0.035, 0.05, GRAFITE);
            for (int lado = -1; lado <= 1; lado += 2) {
                // The target point lies placaRaio·0.55 to either side along the tangent and 0.02
                // lower. Each strut starts 0.03 off the support on its own side but follows the
                // support-to-target direction, with length placaRaio·0.5.
                double[] base = vetor(suporte[0] + tx * lado * placaRaio * 0.55, suporte[1] + ty * lado * placaRaio * 0.55, y - 0.02);
                cilindro(malha, vetor(suporte[0] + tx * lado * 0.03, suporte[1] + ty * lado * 0.03, y), norm(sub(base, suporte)), 0.012, placaRaio * 0.5, 8, BROCA, BROCA);
            }
            // Short blue pin standing on top of the support box.
            cilindro(malha, vetor(suporte[0], suporte[1], y + 0.05), vetor(0, 0, 1), 0.016, 0.012, 8, AZUL, AZUL);
        }
        return malha.pronto();
    }

    /**
     * Point at the given angle and distance from the Z axis, with z passed straight through.
     */
    private static double[] anelPt(double angulo, double raio, double z) {
        return vetor(Math.cos(angulo) * raio, Math.sin(angulo) * raio, z);
    }

    /**
     * Oriented box: bits 0, 1 and 2 of the corner index pick the sign of the half extent along
     * eixoX, eixoY and eixoZ = eixoX x eixoY. eixoX and eixoY are expected to be unit length and
     * perpendicular; otherwise the box shears.
     */
    static void caixaRot(GxMalha malha, double[] centro, double[] eixoX, double[] eixoY, double dx,
                         double dy, double dz, int material) {
        double[] eixoZ = cruz(eixoX, eixoY);
        double[][] vertices = new double[8][];
        for (int mascara = 0; mascara < 8; mascara++) {
            double x = (mascara & 1) == 0 ? -dx : dx;
            double y = (mascara & 2) == 0 ? -dy : dy;
            double z = (mascara & 4) == 0 ? -dz : dz;
            vertices[mascara] = soma(centro, soma(escala(eixoX, x), soma(escala(eixoY, y), escala(eixoZ, z))));
        }
        // The face lists are -Z, +Z, -Y, +Y, -X and +X in local axes, each wound so tri's normal
        // points outward; for example {0,2,3,1} yields -4·dx·dy along local Z.
        for (int[] face : new int[][] {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}}) {
            malha.quad(vertices[face[0]], vertices[face[1]], vertices[face[2]], vertices[face[3]], cor(material));
        }
    }

    /**
     * Funnel on the effect stride. Ring i narrows the radius as 1 - 0.7·t^0.8 with t = i / aneis
     * and drops Z by 1.3·t, ending at radius 0.3 and z -1.3. Example: aneis 10 and i 5 give t 0.5,
     * radius ≈ 0.598 and z -0.65.
     */
    public static float[] tunel(int raios, int aneis) {
        GxMalha malha = efeito();
        for (int i = 0; i < aneis; i++) {
            for (int j = 0; j < raios; j++) {
                double raio0 = i / (double) aneis, raio1 = (i + 1) / (double) aneis;
                double a0 = j * Math.PI * 2.0 / raios, a1 = (j + 1) * Math.PI * 2.0 / raios;
                double r0 = 1.0 - 0.7 * Math.pow(raio0, 0.8), r1 = 1.0 - 0.7 * Math.pow(raio1, 0.8);
                double z0 = -1.3 * raio0, z1 = -1.3 * raio1;
                double[][] pontos = {
                    {Math.cos(a0) * r0, Math.sin(a0) * r0, z0, j / (double) raios, raio0},
                    {Math.cos(a1) * r0, Math.sin(a1) * r0, z0, (j + 1) / (double) raios, raio0},
                    {Math.cos(a1) * r1, Math.sin(a1) * r1, z1, (j + 1) / (double) raios, raio1},
                    {Math.cos(a0) * r1, Math.sin(a0) * r1, z1, j / (double) raios, raio1},
                };
                // Quad corners 0,1,2 and 0,2,3 form two triangles; u is the fraction around the
                // funnel and v the fraction along its depth.
                for (int idx : new int[] {0, 1, 2, 0, 2, 3}) {
                    double[] p = pontos[idx];
                    double comprimento = Math.hypot(p[0], p[1]);
                    // Normals point toward the axis with an unnormalized +0.3 tilt along Z. The
                    // radius never falls below 0.3, so the division by comprimento is always
                    // defined.
                    malha.ve(p[0], p[1], p[2], -p[0] / comprimento, -p[1] / comprimento, 0.3, p[3], p[4]);
                }
            }
        }
        return malha.pronto();
    }

    /**
     * Sweeps the octagonal secao profile along a circle in the XY plane from angle a0 to a1. u is
     * v0 plus the arc length already travelled, so arcs given matching v0 values continue one
     * texture run; v is 0 or 1 across each tube face.
     */
    public static void arco(GxMalha malha, double raio, double a0, double a1, int segmentos, double tubo, int material, double v0) {
        for (int i = 0; i < segmentos; i++) {
            // Example: raio 1, a0 0, a1 π/2 and segmentos 6 give steps of π/12 ≈ 0.262 rad, and u
            // climbs from v0 to v0 + 1.571.
            double ang0 = a0 + (a1 - a0) * i / segmentos;
            double ang1 = a0 + (a1 - a0) * (i + 1) / segmentos;
            double argumento0 = v0 + raio * Math.abs(ang0 - a0);
            double argumento1 = v0 + raio * Math.abs(ang1 - a0);
            double[][] anel0 = secao(raio, ang0, tubo);
            double[][] anel1 = secao(raio, ang1, tubo);
            // k wraps the last profile point back to the first, which closes the tube.
            for (int j = 0; j < anel0.length; j++) {
                int k = (j + 1) % anel0.length;
                double[] a = anel0[j], b = anel1[j], c = anel1[k], d = anel0[k];
                double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
                double vx = d[0] - a[0], vy = d[1] - a[1], vz = d[2] - a[2];
                // One flat normal per quad from (b - a) x (d - a), shared by both triangles. There
                // is no degenerate guard here, so arcs need a nonzero span and tube.
                double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
                double comprimento = Math.sqrt(nx * nx + ny * ny + nz * nz);
                nx /= comprimento; ny /= comprimento; nz /= comprimento;
                // The material goes straight into the tipo slot, and the three slots after it stay
                // zero.
                malha.v(a[0], a[1], a[2], nx, ny, nz, argumento0, 0, material, 0, 0, 0);
                malha.v(b[0], b[1], b[2], nx, ny, nz, argumento1, 0, material, 0, 0, 0);
                malha.v(c[0], c[1], c[2], nx, ny, nz, argumento1, 1, material, 0, 0, 0);
                malha.v(a[0], a[1], a[2], nx, ny, nz, argumento0, 0, material, 0, 0, 0);
                malha.v(c[0], c[1], c[2], nx, ny, nz, argumento1, 1, material, 0, 0, 0);
                malha.v(d[0], d[1], d[2], nx, ny, nz, argumento0, 1, material, 0, 0, 0);
            }
        }
    }

    /**
     * Eight profile points around the tube's centre line, which lies at distance raio from the Z
     * axis in direction angulo. The cosine moves each point radially and the sine gives its Z
     * offset.
     */
    private static double[][] secao(double raio, double angulo, double tubo) {
        double cx = Math.cos(angulo), cz = Math.sin(angulo);
        double[][] anel = new double[8][];
        for (int i = 0; i < anel.length; i++) {
            // Starting at π/8 puts the points at 22.5°, 67.5° and so on, so flat faces rather than
            // corners face outward and upward.
            double ang = i * Math.PI * 2.0 / anel.length + Math.PI / 8.0;
            double r = raio + Math.cos(ang) * tubo;
            anel[i] = vetor(cx * r, cz * r, Math.sin(ang) * tubo);
        }
        return anel;
    }

    /**
     * Per plate, two arcs span the gap between neighbouring plates, and one full enamel ring at
     * 0.89·placaRaio runs under all of them.
     */
    public static float[] faixasPortal(int quantidade, double placaRaio, double centroRaio) {
        GxMalha malha = solida();
        double passo = Math.PI * 2.0 / quantidade;
        // Angular clearance kept free at each end of a gap: the asin of the radius ratio, capped
        // at 0.95, times 0.92. Example: centroRaio 0.2 and placaRaio 1 give asin(0.2) ≈ 0.2014, so
        // 0.1853 rad.
        double folgaAngular = Math.asin(Math.min(0.95, centroRaio / placaRaio)) * 0.92;
        for (int i = 0; i < quantidade; i++) {
            double base = i * passo;
            // u starts at i·3.0 for each plate and 1.5 later for the thinner outer arc, so
            // neighbouring arcs carry different texture offsets.
            arco(malha, placaRaio, base + folgaAngular, base + passo - folgaAngular, 6, 0.045, FAIXA, i * 3.0);
            arco(malha, placaRaio * 1.06, base + folgaAngular * 1.1, base + passo - folgaAngular * 1.1, 6, 0.022, FAIXA, i * 3.0 + 1.5);
        }
        arco(malha, placaRaio * 0.89, 0, Math.PI * 2.0, 96, 0.030, ESMALTE, 0);
        return malha.pronto();
    }

    /**
     * Upright capsule along Y: a cylindrical body from -meia to meia split into five bands, a
     * lower hemisphere, and the capped top hemisphere when selada. The bands stay in order only
     * when meia exceeds 0.18.
     */
    public static float[] capsula(double meia, boolean selada) {
        GxMalha malha = solida();
        int raios = 28;
        int graus = 10;
        double[] cintura = {-meia, -0.18, -0.08, 0.08, 0.18, meia};
        int[] materiais = {ESMALTE, GRAFITE, FAIXA, GRAFITE, ESMALTE};
        for (int i = 0; i < cintura.length - 1; i++) {
            // Non-enamel bands use radius 1.015, so they stand slightly proud of the enamel.
            double raio = materiais[i] == ESMALTE ? 1.0 : 1.015;
            for (int j = 0; j < raios; j++) {
                double a0 = j * Math.PI * 2.0 / raios, a1 = (j + 1) * Math.PI * 2.0 / raios;
                double cx0 = Math.cos(a0), cz0 = Math.sin(a0), cx1 = Math.cos(a1), cz1 = Math.sin(a1);
                // Normals are radial (cos, 0, sin). u is the integer segment index j, and v is 0
                // at the band's lower edge and 1 at its upper edge.
                malha.v(cx0 * raio, cintura[i], cz0 * raio, cx0, 0, cz0, j, 0, materiais[i], 0, 0, 0);
                malha.v(cx1 * raio, cintura[i], cz1 * raio, cx1, 0, cz1, j + 1, 0, materiais[i], 0, 0, 0);
                malha.v(cx1 * raio, cintura[i + 1], cz1 * raio, cx1, 0, cz1, j + 1, 1, materiais[i], 0, 0, 0);
                malha.v(cx0 * raio, cintura[i], cz0 * raio, cx0, 0, cz0, j, 0, materiais[i], 0, 0, 0);
                malha.v(cx1 * raio, cintura[i + 1], cz1 * raio, cx1, 0, cz1, j + 1, 1, materiais[i], 0, 0, 0);
                malha.v(cx0 * raio, cintura[i + 1], cz0 * raio, cx0, 0, cz0, j, 1, materiais[i], 0, 0, 0);
            }
        }
        // The bottom hemisphere opens downward from y = -meia.
        hemisferio(malha, -meia, -1, raios, graus, ESMALTE);
        if (selada) hemisferioTampa(malha, meia, raios, graus);
        return malha.pronto();
    }

    /**
     * Only the top cap, built around y = 0; it is the same cap that capsula adds at +meia when
     * selada.
     */
    public static float[] capsulaTampa() {
        GxMalha malha = solida();
        hemisferioTampa(malha, 0, 28, 10);
        return malha.pronto();
    }

    /**
     * Upper hemisphere plus a small blue cone on its crown.
     */
    private static void hemisferioTampa(GxMalha malha, double y, int raios, int graus) {
        hemisferio(malha, y, 1, raios, graus, ESMALTE);
        double raioCalota = 0.22;
        for (int j = 0; j < raios; j++) {
            double a0 = j * Math.PI * 2.0 / raios, a1 = (j + 1) * Math.PI * 2.0 / raios;
            // Height at which the unit sphere's radius equals raioCalota, lifted by 0.02: sqrt(1 -
            // 0.0484) ≈ 0.9755, so cy ≈ y + 0.9955 and the apex sits 0.06 above that.
            double cy = y + Math.sqrt(1.0 - raioCalota * raioCalota) + 0.020;
            // Every cone vertex takes the flat normal +Y.
            malha.v(0, cy + 0.060, 0, 0, 1, 0, 0, 0, AZUL, 0, 0, 0);
            malha.v(Math.cos(a1) * raioCalota, cy, Math.sin(a1) * raioCalota, 0, 1, 0, 0, 0, AZUL, 0, 0, 0);
            malha.v(Math.cos(a0) * raioCalota, cy, Math.sin(a0) * raioCalota, 0, 1, 0, 0, 0, AZUL, 0, 0, 0);
        }
    }

    /**
     * Quarter-circle sweep on a unit sphere shifted by y: graus steps run from the equator to the
     * pole and raios steps run around. sentido +1 builds the upper half and -1 the lower one.
     */
    private static void hemisferio(GxMalha malha, double y, int sentido, int raios, int graus, int material) {
        for (int i = 0; i < graus; i++) {
            double inclinacao0 = i * Math.PI / 2.0 / graus;
            double inclinacao1 = (i + 1) * Math.PI / 2.0 / graus;
            for (int j = 0; j < raios; j++) {
                double alcance0 = j * Math.PI * 2.0 / raios, alcance1 = (j + 1) * Math.PI * 2.0 / raios;
                double[][] corte = new double[4][], norma = new double[4][];
                double[] inclinacao = {inclinacao0, inclinacao0, inclinacao1, inclinacao1};
                double[] curso = {alcance0, alcance1, alcance1, alcance0};
                for (int k = 0; k < 4; k++) {
                    double cosInc = Math.cos(inclinacao[k]), sinInc = Math.sin(inclinacao[k]);
                    // The normal is the unit direction itself; the position adds y only to the
                    // vertical component.
                    norma[k] = vetor(Math.cos(curso[k]) * cosInc, sentido * sinInc, Math.sin(curso[k]) * cosInc);
                    corte[k] = vetor(norma[k][0], y + norma[k][1], norma[k][2]);
                }
                // Mirroring in Y flips handedness, so each half uses the opposite index order to
                // keep its faces wound the same way relative to the outward normal.
                int[] ordem = sentido > 0 ? new int[] {0, 2, 1, 0, 3, 2} : new int[] {0, 1, 2, 0, 2, 3};
                for (int idx : ordem) malha.v(corte[idx][0], corte[idx][1], corte[idx][2], norma[idx][0], norma[idx][1], norma[idx][2], 0, 0, material, 0, 0, 0);
            }
        }
    }

    /**
     * Hexagonal crystal along eixo: a base ring at 0.92 of the radius, a top ring at distance
     * comprimento and a tip at comprimento + ponta, with alternate faces at radius 1.0 and 0.86.
     * The base ring is left open.
     */
    static void prisma(GxMalha malha, double[] base, double[] eixo, double raio, double comprimento,
                       double ponta, double rotacao, int material) {
        double[] ez = norm(eixo);
        // The helper axis switches from Y to X when eixo lies within about 26° of ±Y (|ez.y| ≥
        // 0.9), which keeps the cross product away from zero.
        double[] tx = norm(cruz(ez, Math.abs(ez[1]) < 0.9 ? vetor(0, 1, 0) : vetor(1, 0, 0)));
        double[] ty = cruz(ez, tx);
        int faces = 6;
        double[][] baseAnel = new double[faces][], topoAnel = new double[faces][];
        for (int i = 0; i < faces; i++) {
            double angulo = rotacao + i * Math.PI * 2.0 / faces;
            double cx = Math.cos(angulo), cy = Math.sin(angulo);
            double raioFace = raio * (i % 2 == 0 ? 1.0 : 0.86);
            baseAnel[i] = soma(base, soma(escala(tx, cx * raioFace * 0.92), escala(ty, cy * raioFace * 0.92)));
            topoAnel[i] = soma(soma(base, escala(ez, comprimento)), soma(escala(tx, cx * raioFace), escala(ty, cy * raioFace)));
        }
        double[] topo = soma(base, escala(ez, comprimento + ponta));
        for (int i = 0; i < faces; i++) {
            int j = (i + 1) % faces;
            // The last triAlt arguments are per-vertex heights: 0.05 at the base ring, 0.80 at the
            // top ring and 1.0 at the tip.
            triAlt(malha, baseAnel[i], baseAnel[j], topoAnel[j], 0.05, 0.05, 0.80, material);
            triAlt(malha, baseAnel[i], topoAnel[j], topoAnel[i], 0.05, 0.80, 0.80, material);
            triAlt(malha, topoAnel[i], topoAnel[j], topo, 0.80, 0.80, 1.0, material);
        }
    }

    /**
     * Flat-normal triangle like tri, but tipo is the literal 4, red is 0, green carries material
     * and blue carries the given per-vertex value; uv stays zero.
     */
    private static void triAlt(GxMalha malha, double[] a, double[] b, double[] c, double vb, double vc, double vd, int material) {
        double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
        double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        double comprimento = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (comprimento < 1.0e-12) return;
        nx /= comprimento; ny /= comprimento; nz /= comprimento;
        malha.v(a[0], a[1], a[2], nx, ny, nz, 0, 0, 4, 0, material, vb);
        malha.v(b[0], b[1], b[2], nx, ny, nz, 0, 0, 4, 0, material, vc);
        malha.v(c[0], c[1], c[2], nx, ny, nz, 0, 0, 4, 0, material, vd);
    }

    /**
     * Result of veio: the mesh, the fracture points as xyz triples, and a height.
     */
    public static final class Veio {
        public final float[] malha;
        public final double[][] fraturas;
        public final double altura;

        Veio(float[] malha, double[][] fraturas, double altura) {
            this.malha = malha;
            this.fraturas = fraturas;
            this.altura = altura;
        }
    }

    /**
     * Rocha irregular com cristais prismáticos; escalaGrande gera um veio maior e com mais cristais.
     * Os pontos de fratura ficam ao longo do cristal central e dos cristais mais longos.
     */
    public static Veio veio(long semente, boolean escalaGrande) {
        // Crystal cluster on a flattened rock. Every shape choice comes from one random stream, so
        // inserting or reordering a draw changes every later crystal for the same seed.
        GxMalha malha = solida();
        // Each scale mixes a different additive constant into the seed, so the small and large
        // variants draw from separate streams.
        SplittableRandom random = new SplittableRandom(semente * 0x9E3779B97F4A7C15L + (escalaGrande ? 77 : 13));
        double[] raiz = vetor(0, -0.05, 0);
        // Rock of radius 0.95 or 0.75, squashed to 0.45 in height, with one subdivision; its own
        // seed is the first draw.
        rochaEm(
            malha,
            raiz,
            escalaGrande ? 0.95 : 0.75,
            0.45,
            random.nextLong(),
            1,
            ROCHA
        );
        // The large variant gets 9 to 12 crystals and the small one 5 to 7.
        int fontes = escalaGrande ? 9 + random.nextInt(4) : 5 + random.nextInt(3);
        double escala = escalaGrande ? 1.45 : 1.0;
        java.util.List<double[]> pontas = new java.util.ArrayList<>();
        for (int i = 0; i < fontes; i++) {
            double azimute = random.nextDouble() * Math.PI * 2.0;
            // Crystal 0 is the central one: no offset, tilt under 0.15 rad, length 1.05 and radius
            // 0.24 times escala. The others sit 0.10 to 0.52 out, tilt 0.25 to 0.80 rad outward
            // along their azimuth, and measure 0.45 to 1.0 long with radius 0.11 to 0.20, all
            // times escala.
            double deslocamento = i == 0 ? 0 : 0.10 + random.nextDouble() * 0.42;
            double[] base = vetor(Math.cos(azimute) * deslocamento * escala, 0.05, Math.sin(azimute) * deslocamento * escala);
            double inclinacao = i == 0 ? random.nextDouble() * 0.15 : 0.25 + random.nextDouble() * 0.55;
            double[] eixo = norm(vetor(
                Math.cos(azimute) * Math.sin(inclinacao),
                Math.cos(inclinacao),
                Math.sin(azimute) * Math.sin(inclinacao)
            ));
            double comprimento = (i == 0 ? 1.05 : 0.45 + random.nextDouble() * 0.55) * escala;
            double raio = (i == 0 ? 0.24 : 0.11 + random.nextDouble() * 0.09) * escala;
            // The tip is 1.4 to 2.4 times the radius long. The loop index i is passed as the
            // material argument, so it reaches the green slot through triAlt.
            prisma(malha, base, eixo, raio, comprimento, raio * (1.4 + random.nextDouble()), random.nextDouble(), i);
            // Fracture points: six around the central crystal and three around each crystal longer
            // than half the scale, placed on the side at 0.98 of its radius. The frame is built
            // the same way as in prisma.
            if (i == 0 || comprimento > 0.5 * escala) {
                double[] ez = norm(eixo), ex = norm(cruz(ez, Math.abs(ez[1]) < 0.9 ? vetor(0,1,0) : vetor(1,0,0))), ey = cruz(ez, ex);
                int prong = i == 0 ? 6 : 3;
                for (int p = 0; p < prong; p++) {
                    // Adding i to the angle turns each crystal's points relative to those of the
                    // other crystals.
                    double a = p * Math.PI * 2 / prong + i;
                    double[] lat = soma(escala(ex, Math.cos(a) * raio * 0.98), escala(ey, Math.sin(a) * raio * 0.98));
                    // Heights alternate between 0.45 and 0.57 of the crystal length with the
                    // parity of p.
                    pontas.add(soma(soma(base, escala(ez, comprimento * (0.45 + 0.12 * (p % 2)))), lat));
                }
            }
        }
        while (pontas.size() < 3) pontas.add(vetor(0, 0.6 * escala, 0.20 * escala));
        // The reported height scales with escala, like the crystal offsets, lengths and radii.
        return new Veio(malha.pronto(), pontas.toArray(new double[0][]), 1.4500000000000002 * escala);
    }

    /**
     * Octahedral pebbles, all built around the origin. They differ only in their half extents and
     * in the per-vertex slots that carry i % faces and i + 1; faces must be nonzero or the modulo
     * throws.
     */
    public static float[] pedrinhas(int quantidade, int faces, long semente) {
        GxMalha malha = solida();
        SplittableRandom random = new SplittableRandom(semente);
        for (int i = 0; i < quantidade; i++) {
            // Half extents: x and z from 0.6 to 1.2 and upward from 0.8 to 1.6, while the downward
            // extent is only 0.7 of the upward one.
            double x = 0.6 + random.nextDouble() * 0.6, y = 0.8 + random.nextDouble() * 0.8, z = 0.6 + random.nextDouble() * 0.6;
            double[][] p = {vetor(x,0,0), vetor(-x,0,0), vetor(0,y,0), vetor(0,-y*0.7,0), vetor(0,0,z), vetor(0,0,-z)};
            // Eight triangles join the four side points (+x, +z, -x, -z) to the top point 2 and
            // the bottom point 3.
            int[][] f = {{0,2,4},{4,2,1},{1,2,5},{5,2,0},{4,3,0},{1,3,4},{5,3,1},{0,3,5}};
            float[] cor = cor(SOL, i % faces, i + 1, 0);
            for (int[] q : f) malha.tri(p[q[0]], p[q[1]], p[q[2]], cor);
        }
        return malha.pronto();
    }

    /**
     * Fixed octahedron, 0.9 high and 0.6 deep with side points at 0.55. It is written through
     * triAlt with material 3 and blue 1.0 at the top vertex, the only one with y > 0.5, and 0.5
     * elsewhere.
     */
    public static float[] gema() {
        GxMalha malha = solida();
        double[][] p = {vetor(0.55,0,0), vetor(-0.55,0,0), vetor(0,0.9,0), vetor(0,-0.6,0), vetor(0,0,0.55), vetor(0,0,-0.55)};
        int[][] f = {{0,2,4},{4,2,1},{1,2,5},{5,2,0},{4,3,0},{1,3,4},{5,3,1},{0,3,5}};
        for (int[] q : f) triAlt(malha, p[q[0]], p[q[1]], p[q[2]], p[q[0]][1] > 0.5 ? 1.0 : 0.5,
            p[q[1]][1] > 0.5 ? 1.0 : 0.5, p[q[2]][1] > 0.5 ? 1.0 : 0.5, 3);
        return malha.pronto();
    }

    /**
     * Noisy blob: every icosphere vertex is pushed along its direction by 1 plus two octaves of
     * value noise, then Y is multiplied by altura. The icosphere repeats shared positions exactly
     * and the push depends only on position, so coincident vertices move together and the surface
     * stays closed.
     */
    public static void rochaEm(GxMalha malha, double[] origem, double raio, double altura, long semente, int subdivisoes, int material) {
        double[][] base = icosfera(subdivisoes);
        SplittableRandom random = new SplittableRandom(semente);
        // Random offsets into the noise field make each seed sample a different region.
        double ox = random.nextDouble() * 10, oy = random.nextDouble() * 10, oz = random.nextDouble() * 10;
        double[][] pontos = new double[base.length][];
        for (int i = 0; i < base.length; i++) {
            double[] p = base[i];
            double ruidoA = ruido(p[0] * 1.7 + ox, p[1] * 1.7 + oy, p[2] * 1.7 + oz);
            double ruidoB = ruido(p[0] * 4.1 + oy, p[1] * 4.1 + oz, p[2] * 4.1 + ox);
            // ruido lies between 0 and 1, so dobra ranges over roughly 0.60 to 1.40: ±0.28 from
            // the coarse octave and ±0.12 from the fine one.
            double dobra = 1.0 + 0.28 * (ruidoA - 0.5) * 2 + 0.12 * (ruidoB - 0.5) * 2;
            pontos[i] = vetor(origem[0] + p[0] * raio * dobra, origem[1] + p[1] * raio * dobra * altura,
                origem[2] + p[2] * raio * dobra);
        }
        float[] cor = cor(material);
        // Consecutive triples of the icosphere list are triangles, so the winding follows
        // icosfera's face order.
        for (int i = 0; i < pontos.length; i += 3) malha.tri(pontos[i], pontos[i + 1], pontos[i + 2], cor);
    }

    /**
     * Standalone rock at the origin with radius 1 and height factor 0.8.
     */
    public static float[] rocha(long semente, int subdivisoes, int material) {
        GxMalha malha = solida();
        rochaEm(malha, vetor(0,0,0), 1.00, 0.80, semente, subdivisoes, material);
        return malha.pronto();
    }

    /**
     * Unit icosphere as a list of points where each consecutive three form a triangle; shared
     * corners are repeated rather than indexed.
     */
    public static double[][] icosfera(int subdivisoes) {
        double phi = (1 + Math.sqrt(5)) / 2;
        // The twelve corners of three orthogonal golden rectangles, normalized below onto the unit
        // sphere.
        double[][] v = {{-1,phi,0},{1,phi,0},{-1,-phi,0},{1,-phi,0},{0,-1,phi},{0,1,phi},{0,-1,-phi},{0,1,-phi},{phi,0,-1},{phi,0,1},{-phi,0,-1},{-phi,0,1}};
        int[][] faces = {{0,11,5},{0,5,1},{0,1,7},{0,7,10},{0,10,11},{1,5,9},{5,11,4},{11,10,2},{10,7,6},{7,1,8},
            {3,9,4},{3,4,2},{3,2,6},{3,6,8},{3,8,9},{4,9,5},{2,4,11},{6,2,10},{8,6,7},{9,8,1}};
        java.util.List<double[]> malha = new java.util.ArrayList<>();
        for (int[] f : faces) { malha.add(norm(v[f[0]])); malha.add(norm(v[f[1]])); malha.add(norm(v[f[2]])); }
        // Each pass splits every triangle into four and pushes the edge midpoints onto the sphere,
        // so point counts go 60, 240, 960 and 3840 for 0 to 3 passes. The midpoint of a shared
        // edge comes out bit-identical from both neighbours, because meio and norm give the same
        // result whatever the order of their inputs.
        for (int s = 0; s < subdivisoes; s++) {
            java.util.List<double[]> nova = new java.util.ArrayList<>();
            for (int i = 0; i < malha.size(); i += 3) {
                double[] a = malha.get(i), b = malha.get(i + 1), c = malha.get(i + 2);
                double[] ab = norm(meio(a, b)), bc = norm(meio(b, c)), ca = norm(meio(c, a));
                nova.add(a); nova.add(ab); nova.add(ca);
                nova.add(ab); nova.add(b); nova.add(bc);
                nova.add(ca); nova.add(bc); nova.add(c);
                // The centre triangle reuses the three midpoints, and every child keeps the
                // parent's winding.
                nova.add(ab); nova.add(bc); nova.add(ca);
            }
            malha = nova;
        }
        return malha.toArray(new double[0][]);
    }

    /**
     * Result of katchinCelulas after normalizado: the outer plates, the core and the crystals as
     * solid meshes, plus per-plate apexes and fissure points.
     */
    public static final class Katchin {
        public final float[] placas;
        public final float[] nucleo;
        public final float[] cristais;
        /** xyz = ápice de cada placa; w = fase de pulso da placa. */
        public final float[] direcoes;
        /** xyz de cada ponto de fenda, três floats por ponto. */
        public final float[] fendas;

        Katchin(float[] placas, float[] nucleo, float[] cristais,
                float[] direcoes, float[] fendas) {
            this.placas = placas;
            this.nucleo = nucleo;
            this.cristais = cristais;
            this.direcoes = direcoes;
            this.fendas = fendas;
        }
    }

    /** Katchin padrão, gerado por células. */
    public static Katchin katchin() {
        // Fixed seed and parameters: 26 planes, offset spread 0.11, shape noise 0.15, silhouette
        // inset 0.03, fibre opening 0.12, facetas 5 (written as the outer-face tipo), 9 crystal
        // clusters, plate clearance 0.30 and depth 1.0.
        return katchinCelulas(0x1267L, 26, 0.11, 0.15, 0.03, 0.12, 5, 9, 0.30, 1.0);
    }

    /** Raio direcional do córtex bruto procedural. */
    static double raioForma(double[] direcao, double ruidoForma, long semente) {
        // Two noise octaves are sampled at the direction, shifted by f from the seed modulo 97,
        // which is negative for negative seeds; the default seed gives 4711 % 97 = 55 and f =
        // 20.35. The bracket spans -1.7 to 1.7, so with ruidoForma 0.15 the radius stays between
        // about 0.745 and 1.255.
        double f = (semente % 97) * 0.37;
        double r = 1.0 + ruidoForma * (
            (ruido(direcao[0] * 1.1 + f, direcao[1] * 1.1, direcao[2] * 1.1) - 0.5) * 2.4
            + (ruido(direcao[0] * 2.7, direcao[1] * 2.7 + f, direcao[2] * 2.7) - 0.5) * 1.0);
        return r;
    }

    /** Deformação não uniforme (mais alta) e leve rotação aplicadas à direção escalada. */
    static double[] forma(double[] direcao, double raio) {
        // puxao widens X and Z by up to 15% toward +Y and narrows them toward -Y, while Y is
        // stretched by 1.13.
        double puxao = 1.0 + 0.15 * direcao[1];
        double lx = direcao[0] * raio * 0.92 * puxao;
        double ly = direcao[1] * raio * 1.13;
        double lz = direcao[2] * raio * puxao * 0.97;
        // co² + si² ≈ 1, so the last step is a length-preserving rotation about Z.
        double co = 0.9703, si = 0.2419;
        return vetor(lx * co - ly * si, lx * si + ly * co, lz);
    }

    /**
     * Katchin por células de Voronoi esféricas: cada placa ocupa a região em que seu plano,
     * somado ao próprio offset, domina os demais.
     */
    public static Katchin katchinCelulas(long semente, int planos, double desvio, double ruidoForma,
                                         double raioSilhueta, double aberturaFibra, int facetas, int fibras,
                                         double folgaPlaca, double profundidade) {
        // Capped at 48 because apices holds four floats per plane in a fixed 192-float array.
        planos = Math.min(planos, 48);
        SplittableRandom random = new SplittableRandom(semente);
        double[][] direcao = new double[planos][];
        double[] offset = new double[planos];
        // Golden-angle step for a Fibonacci spread of plane directions; each direction is then
        // jittered by up to ±0.2 per component before normalizing.
        double ouro = Math.PI * (3.0 - Math.sqrt(5));
        for (int i = 0; i < planos; i++) {
            double y = 1.0 - ((i + 0.5) * 2.0 / planos);
            double raio = Math.sqrt(1.0 - y * y);
            double angulo = i * ouro;
            direcao[i] = norm(vetor(
                Math.cos(angulo) * raio + (random.nextDouble() - 0.5) * 0.40,
                y + (random.nextDouble() - 0.5) * 0.40,
                Math.sin(angulo) * raio + (random.nextDouble() - 0.5) * 0.40
            ));
            // Offsets raise or lower each cell's claim: a plane wins a direction when its dot
            // product plus its offset is the largest.
            offset[i] = (random.nextDouble() - 0.5) * desvio;
        }
        // Limita a diferença de offsets entre pares de planos conforme o ângulo entre eles.
        for (int rodada = 0; rodada < 8; rodada++) {
            for (int i = 0; i < planos; i++) {
                for (int j = i + 1; j < planos; j++) {
                    // The allowed gap shrinks as planes get closer. Example: planes 60° apart have
                    // dot 0.5 and limit 0.35; offsets 0.3 and -0.2 differ by 0.5, so both move to
                    // 0.05 ± 0.175, giving 0.225 and -0.125. Eight sweeps let the pairwise clamps
                    // settle against each other.
                    double limite = (1.0 - dot(direcao[i], direcao[j])) * 0.70;
                    double diferenca = offset[i] - offset[j];
                    if (Math.abs(diferenca) > limite) {
                        double media = (offset[i] + offset[j]) / 2.0;
                        double metade = Math.signum(diferenca) * limite / 2.0;
                        offset[i] = media + metade;
                        offset[j] = media - metade;
                    }
                }
            }
        }

        // Base escultórica: polo externo abaulado e fronteira irregular.
        GxMalha bruto = solida();
        // Four floats per plane: the apex xyz and a phase hash between 0 and 1. Slots beyond
        // planos·4 stay zero.
        float[] apices = new float[192];
        int aneis = 32;
        int grade = 5;
        for (int p = 0; p < planos; p++) {
            double[] eixo = direcao[p];
            // un and uu complete an orthonormal frame around the plane axis for dirPolar.
            double[] un = norm(cruz(eixo, Math.abs(eixo[1]) < 0.95 ? vetor(0, 1, 0) : vetor(1, 0, 0)));
            double[] uu = cruz(eixo, un);
            double abaulamento = raioForma(eixo, ruidoForma, semente);
            // Per-plate draws continue the stream used for the directions, in plate order, with
            // fase drawn just after. proeminenciaB is 0.02 plus up to 0.06·profundidade and fades
            // from the plate centre to its edge below.
            double proeminenciaA = profundidade * 0.045 * random.nextDouble();
            double proeminenciaB = 0.02 + profundidade * 0.06 * random.nextDouble();
            double[] apex = forma(eixo, abaulamento * (1.0 + proeminenciaA + proeminenciaB));
            apices[p * 4] = (float) apex[0];
            apices[p * 4 + 1] = (float) apex[1];
            apices[p * 4 + 2] = (float) apex[2];
            // frac keeps the phase between 0 and 1.
            apices[p * 4 + 3] = (float) frac(Math.sin(p * 12.9898 + (semente % 1000) * 0.071) * 43758.5453);

            double[] coroa = new double[aneis];
            double fase = random.nextDouble() * 9.0;
            for (int i = 0; i < aneis; i++) {
                double inf = 0.0, sup = 1.6;
                // Bisection over the angular distance from the axis, between 0 and 1.6 rad, to
                // find the edge of this plate's cell along ray i. Twenty-two halvings narrow it to
                // about 1.6 / 2^22 ≈ 3.8e-7 rad.
                for (int iter = 0; iter < 22; iter++) {
                    double meio = (inf + sup) * 0.5;
                    double[] sondagem = dirPolar(eixo, un, uu, i, aneis, meio);
                    double offsetPlano = dot(sondagem, eixo) + offset[p];
                    boolean dentro = true;
                    for (int o = 0; o < planos; o++) {
                        if (o == p) continue;
                        // The probe leaves the cell as soon as any other plane scores higher than
                        // this one.
                        if (dot(sondagem, direcao[o]) + offset[o] > offsetPlano) {
                            dentro = false;
                            break;
                        }
                    }
                    if (dentro) inf = meio; else sup = meio;
                }
                double angulo = i * Math.PI * 2.0 / aneis;
                double cx = Math.cos(angulo), cy = Math.sin(angulo);
                // The edge is pulled in by raioSilhueta times 0.30 to 1.80 of noise and never goes
                // below 0.02 rad; with raioSilhueta 0.03 the pull is 0.009 to 0.054 rad.
                coroa[i] = Math.max(0.02, inf
                    - raioSilhueta * (0.55 + ruido(cx * 2.3 + fase, cy * 2.3, fase))
                    - raioSilhueta * 0.5 * (ruido(cx * 6.0 + fase, cy * 6.0, fase * 2.0) - 0.5));
            }

            // Grade de níveis da placa: face externa e face interna recuada.
            double[][][] rawTopo = new double[grade + 1][aneis][];
            double[][][] rawBase = new double[grade + 1][aneis][];
            for (int lvl = 0; lvl <= grade; lvl++) {
                for (int i = 0; i < aneis; i++) {
                    // t runs from 0 at the plate axis to 1 at its inset edge. Level 0 collapses to
                    // the single axis point for every i.
                    double t = lvl / (double) grade;
                    double[] dir = dirPolar(eixo, un, uu, i, aneis, coroa[i] * t);
                    // The bulge term proeminenciaB·(1 - t²) is full at the centre and gone at the
                    // edge, so each plate domes outward.
                    double raio = raioForma(dir, ruidoForma, semente) * (1.0 + proeminenciaA + proeminenciaB * (1 - t * t));
                    rawTopo[lvl][i] = forma(dir, raio);
                    // The inner surface follows the same directions at (1 - aberturaFibra) of the
                    // outer radius.
                    rawBase[lvl][i] = forma(dir, raio * (1.0 - aberturaFibra));
                }
            }
            // Normais suaves a partir da vizinhança na grade.
            double[][][] normTopo = normaisGrade(rawTopo, grade, aneis, 1);
            double[][][] normBase = normaisGrade(rawBase, grade, aneis, -1);
            // cor slots: tipo is facetas or ACO; red 0, 1 or 2 tells the outer face, inner face
            // and rim apart; green carries the plate index p.
            float[] corFaces = cor(facetas, 0, p, 0);
            float[] corInterno = cor(ACO, 1, p, 0);
            float[] corAberto = cor(ACO, 2, p, 0);
            for (int lvl = 0; lvl < grade; lvl++) {
                for (int i = 0; i < aneis; i++) {
                    int n = (i + 1) % aneis;
                    double t0 = lvl / (double) grade, t1 = (lvl + 1) / (double) grade;
                    // Face externa.
                    triLisa(bruto, rawTopo[lvl][i], rawTopo[lvl + 1][i], rawTopo[lvl + 1][n], normTopo[lvl][i], normTopo[lvl + 1][i], normTopo[lvl + 1][n], t0, t1, t1, corFaces);
                    triLisa(bruto, rawTopo[lvl][i], rawTopo[lvl + 1][n], rawTopo[lvl][n], normTopo[lvl][i], normTopo[lvl + 1][n], normTopo[lvl][n], t0, t1, t0, corFaces);
                    // Face interna: mesma topologia, mas radialmente deslocada para dentro.
                    triLisa(bruto, rawBase[lvl][i], rawBase[lvl + 1][i], rawBase[lvl + 1][n], normBase[lvl][i], normBase[lvl + 1][i], normBase[lvl + 1][n], 0, 0, 0, corInterno);
                    triLisa(bruto, rawBase[lvl][i], rawBase[lvl + 1][n], rawBase[lvl][n], normBase[lvl][i], normBase[lvl + 1][n], normBase[lvl][n], 0, 0, 0, corInterno);
                }
            }
            // Borda que une a face externa à interna no último nível.
            for (int i = 0; i < aneis; i++) {
                int n = (i + 1) % aneis;
                // Rim uvs put v = 1 on the outer edge and 0 on the inner one.
                bruto.tri(rawTopo[grade][i], rawBase[grade][i], rawBase[grade][n], corAberto, 0, 1, 0, 0, 0, 0);
                bruto.tri(rawTopo[grade][i], rawBase[grade][n], rawTopo[grade][n], corAberto, 0, 1, 0, 0, 0, 1);
            }
        }

        // Núcleo: icosfera deformada pela mesma forma, abaixo das placas.
        GxMalha vivo = solida();
        double[][] esferaViva = icosfera(3);
        for (int i = 0; i < esferaViva.length; i++) {
            double[] u = esferaViva[i];
            // The core sits at 1 - 1.15·aberturaFibra of the shape radius, deeper than the plate
            // undersides. Its normals are the undeformed sphere directions.
            double[] p = forma(u, raioForma(u, ruidoForma, semente) * (1.0 - aberturaFibra * 1.15));
            // Core vertices go out in icosfera's triangle order, three per triangle.
            vivo.v(p[0], p[1], p[2], u[0], u[1], u[2], 0, 0, NUCLEO, 0, 0, 0);
        }

        // Amostragem Fibonacci: direções perto de junções de três placas vêm primeiro.
        int amostras = 6000;
        double[][] direcoes = new double[amostras][];
        double[] prioridade = new double[amostras];
        for (int i = 0; i < amostras; i++) {
            double y = 1.0 - ((i + 0.5) * 2.0 / amostras);
            double raioPlano = Math.sqrt(1.0 - y * y);
            double angulo = i * ouro;
            double[] u = vetor(Math.cos(angulo) * raioPlano, y, Math.sin(angulo) * raioPlano);
            // Tracks the three highest plane scores for this direction.
            double melhor = -9, segundo = -9, terceiro = -9;
            for (int p = 0; p < planos; p++) {
                double v = dot(u, direcao[p]) + offset[p];
                if (v > melhor) { terceiro = segundo; segundo = melhor; melhor = v; }
                else if (v > segundo) { terceiro = segundo; segundo = v; }
                else if (v > terceiro) terceiro = v;
            }
            direcoes[i] = u;
            // Best minus third best is small only where three cells meet, so ascending order
            // visits triple junctions first.
            prioridade[i] = melhor - terceiro;
        }
        Integer[] ordem = new Integer[amostras];
        for (int i = 0; i < amostras; i++) ordem[i] = i;
        // Sorting boxed indices uses a stable sort, so equal priorities keep their Fibonacci
        // order.
        java.util.Arrays.sort(ordem, (a, b) -> Double.compare(prioridade[a], prioridade[b]));
        java.util.List<double[]> escolhidas = new java.util.ArrayList<>();
        for (int idx : ordem) {
            // Takes up to fibras + 10 directions, each at least 0.42 rad from every earlier pick
            // (dot ≤ cos 0.42 ≈ 0.913).
            if (escolhidas.size() >= fibras + 10) break;
            double[] u = direcoes[idx];
            boolean espaco = true;
            for (double[] outra : escolhidas) {
                if (dot(outra, u) > Math.cos(0.42)) { espaco = false; break; }
            }
            if (espaco) escolhidas.add(u);
        }
        GxMalha placas = solida();
        int instancias = 0;
        // The first fibras picks become crystal clusters and the rest become fissure points; if
        // fewer than fibras are found, fendas is empty.
        float[] fendas = new float[Math.max(0, escolhidas.size() - fibras) * 3];
        for (int i = 0; i < escolhidas.size(); i++) {
            double[] eixo = escolhidas.get(i);
            if (i >= fibras) {
                // The fissure point lies on the deformed outer shape at its full, unshrunk radius.
                double[] a = forma(eixo, raioForma(eixo, ruidoForma, semente));
                int k = (i - fibras) * 3;
                fendas[k] = (float) a[0];
                fendas[k + 1] = (float) a[1];
                fendas[k + 2] = (float) a[2];
                continue;
            }
            // The cluster root sits inside the shell at 1 - 1.4·aberturaFibra of the shape radius,
            // and its direction is jittered by up to ±0.15 per axis.
            double[] base = forma(eixo, raioForma(eixo, ruidoForma, semente) * (1.0 - aberturaFibra * 1.4));
            double[] dir = norm(soma(eixo, vetor((random.nextDouble() - 0.5) * 0.30,
                (random.nextDouble() - 0.5) * 0.30, (random.nextDouble() - 0.5) * 0.30)));
            // Length is 0.70 to 1.00 of folgaPlaca, half width is 0.055 to 0.085, and the tip is
            // 2.2 times the half width.
            double comprimento = folgaPlaca * (0.70 + 0.30 * random.nextDouble());
            double metade = 0.055 + 0.030 * random.nextDouble();
            // instancias numbers every prism in emission order, three per cluster, and prisma
            // passes it to triAlt's green slot; nine clusters give 0 to 26.
            prisma(placas, base, dir, metade, comprimento, metade * 2.2, random.nextDouble(),
                instancias++);
            double[] un = norm(cruz(dir, Math.abs(dir[1]) < 0.9 ? vetor(0, 1, 0) : vetor(1, 0, 0)));
            for (int ramo = 0; ramo < 2; ramo++) {
                // Two side branches: one tilted toward un by 0.55 and the other tilted away from
                // dir x un by 0.50. They have 0.62 of the width and 0.50 and 0.65 of the length.
                double[] ramoDir = norm(soma(dir, escala(ramo == 0 ? un : cruz(dir, un), ramo == 0 ? 0.55 : -0.50)));
                prisma(placas, base, ramoDir, metade * 0.62, comprimento * (0.50 + ramo * 0.15),
                    metade * 1.4, random.nextDouble(), instancias++);
            }
        }
        // The cluster draws come after all plate draws, so the plate geometry does not depend on
        // fibras.
        return normalizado(bruto.pronto(), vivo.pronto(), placas.pronto(), apices, planos, fendas);
    }

    /**
     * Smooth per-vertex normals for a polar grid. At level 0, where the whole ring is one point,
     * the normal sums the cross products of the fan around it. Elsewhere it crosses the central
     * difference along the ring with the difference across levels, and the last level reuses
     * itself as the upper neighbour.
     */
    private static double[][][] normaisGrade(double[][][] malha, int aneis, int vertex, int sinal) {
        double[][][] normais = new double[aneis + 1][vertex][];
        for (int lvl = 0; lvl <= aneis; lvl++) {
            for (int i = 0; i < vertex; i++) {
                double[] normal;
                if (lvl == 0) {
                    normal = vetor(0, 0, 0);
                    for (int v = 0; v < vertex; v++) {
                        normal = soma(normal, cruz(sub(malha[1][v], malha[0][v]),
                            sub(malha[1][(v + 1) % vertex], malha[0][v])));
                    }
                } else {
                    normal = cruz(
                        sub(malha[lvl][(i + 1) % vertex], malha[lvl][(i + vertex - 1) % vertex]),
                        sub(malha[Math.min(aneis, lvl + 1)][i], malha[lvl - 1][i]));
                }
                double[] n = norm(normal);
                // Flips the normal so that its dot product with the position has the sign of
                // sinal.
                if (dot(n, malha[lvl][i]) * sinal < 0) n = escala(n, -1);
                normais[lvl][i] = n;
            }
        }
        return normais;
    }

    /**
     * Smooth-shaded triangle. If the geometric normal disagrees with the sum of the given normals,
     * b and c swap along with their normals and v values, so the winding always matches the
     * shading. Triangles whose squared normal length is under 1e-20 are skipped, and u is written
     * as 0.
     */
    private static void triLisa(GxMalha malha, double[] a, double[] b, double[] c,
                                double[] na, double[] nb, double[] nc, double va, double vb, double vc,
                                float[] cor) {
        double[] normalGeom = cruz(sub(b, a), sub(c, a));
        if (dot(normalGeom, normalGeom) < 1.0e-20) return;
        boolean mesmoSentido = dot(normalGeom, soma(na, soma(nb, nc))) > 0;
        double[][] p = mesmoSentido ? new double[][] {a, b, c} : new double[][] {a, c, b};
        double[][] n = mesmoSentido ? new double[][] {na, nb, nc} : new double[][] {na, nc, nb};
        double[] vcoord = mesmoSentido ? new double[] {va, vb, vc} : new double[] {va, vc, vb};
        for (int i = 0; i < 3; i++) {
            malha.v(p[i][0], p[i][1], p[i][2], n[i][0], n[i][1], n[i][2], 0, vcoord[i],
                cor[0], cor[1], cor[2], cor[3]);
        }
    }

    /** Escala o conjunto para que o vértice mais distante da origem fique a 1.1. */
    static Katchin normalizado(float[] primeiro, float[] nucleo, float[] depois,
                               float[] apices, int placas, float[] fendas) {
        // Starting at 1e-6 keeps the divisor positive when all three meshes are empty.
        double maxRaio = 1.0e-6;
        for (float[] malha : new float[][] {primeiro, nucleo, depois}) {
            // Reads only the position of each vertex by stepping over the 12-float stride.
            for (int i = 0; i < malha.length; i += GxMalha.SOL) {
                maxRaio = Math.max(maxRaio, Math.sqrt(malha[i] * malha[i] + malha[i + 1] * malha[i + 1]
                        + malha[i + 2] * malha[i + 2]));
            }
        }
        // Example: a farthest vertex at 1.375 gives fator 0.8. A uniform scale leaves the normals
        // valid, so only positions change, in place.
        float fator = (float) (1.1 / maxRaio);
        for (float[] malha : new float[][] {primeiro, nucleo, depois}) {
            for (int i = 0; i < malha.length; i += GxMalha.SOL) {
                malha[i] *= fator; malha[i + 1] *= fator; malha[i + 2] *= fator;
            }
        }
        // Only the planes actually built are scaled, and the phase in every fourth slot is left
        // alone.
        for (int i = 0; i < placas; i++) {
            apices[i * 4] *= fator;
            apices[i * 4 + 1] *= fator;
            apices[i * 4 + 2] *= fator;
        }
        for (int i = 0; i < fendas.length; i++) fendas[i] *= fator;
        return new Katchin(primeiro, nucleo, depois, apices, fendas);
    }

    /** Torre de três pernas com plataforma no topo. */
    public static float[] torre() {
        // Legs stand at 30°, 150° and 270°. Each runs from a foot at radius 3.4 and height 0.4 out
        // to a waist at radius 4.0 and height 2.772 (0.42 of the top), then in to radius 1.25 at
        // the top, 6.6.
        GxMalha malha = solida();
        double topo = 6.60;
        double raio = 3.40;
        double plataforma = 1.25;
        for (int i = 0; i < 3; i++) {
            double a = i * Math.PI * 2.0 / 3.0 + Math.PI / 6.0;
            double ox = Math.cos(a), oz = Math.sin(a);
            double[] interna = vetor(ox * raio, 0.40, oz * raio);
            double[] cintura = vetor(ox * (raio + 0.60), topo * 0.42, oz * (raio + 0.60));
            double[] aro = vetor(ox * plataforma, topo, oz * plataforma);
            viga(malha, interna, cintura, 0.62, 0.50, ESMALTE, GRAFITE);
            viga(malha, cintura, aro, 0.50, 0.40, ESMALTE, GRAFITE);
            double[] radial = norm(vetor(ox, 0, oz));
            // Thinner stripe beams, shifted outward along the leg's radial direction, run beside
            // the two main beams.
            viga(malha, soma(interna, escala(radial, 0.58)), soma(cintura, escala(radial, 0.50)), 0.12, 0.10, FAIXA, FAIXA);
            viga(malha, soma(cintura, escala(radial, 0.48)), soma(aro, escala(radial, 0.38)), 0.10, 0.08, FAIXA, FAIXA);
            // The foot cylinder starts 0.75 below the leg root, at y -0.35, and rises 0.9.
            cilindro(malha, soma(interna, vetor(0, -0.75, 0)), vetor(0, 1, 0), 0.70, 0.90, 16, GRAFITE, AZUL);
        }
        // Platform stack: a drum from 5.90 to 7.30, a stripe ring from 6.55 to 6.77 slightly wider
        // than the drum, a top block from 7.30 to 8.20, and a collar below from 5.15 to 5.90.
        cilindro(malha, vetor(0, topo - 0.70, 0), vetor(0, 1, 0), 2.00, 1.40, 24, ESMALTE, GRAFITE);
        cilindro(malha, vetor(0, topo - 0.05, 0), vetor(0, 1, 0), 2.08, 0.22, 24, FAIXA, FAIXA);
        cilindro(malha, vetor(0, topo + 0.70, 0), vetor(0, 1, 0), 1.30, 0.90, 24, GRAFITE, AZUL);
        cilindro(malha, vetor(0, topo - 1.45, 0), vetor(0, 1, 0), 1.20, 0.75, 24, GRAFITE, GRAFITE);
        return malha.pronto();
    }

    /** Broca cônica com três lóbulos torcidos ao longo do comprimento, apontando para -Y. */
    public static float[] broca(double diametro, double comprimento) {
        // The radius falls linearly from diametro at y = 0 to zero at y = -comprimento over 24
        // rings.
        GxMalha malha = solida();
        int lados = 24;
        int aneis = 24;
        for (int i = 0; i < aneis; i++) {
            double horizonteA = -comprimento * i / aneis;
            double horizonteB = -comprimento * (i + 1) / aneis;
            double raioA = diametro * (1.0 - i / (double) aneis);
            double raioB = diametro * (1.0 - (i + 1) / (double) aneis);
            for (int j = 0; j < lados; j++) {
                double a0 = j * Math.PI * 2.0 / lados, a1 = (j + 1) * Math.PI * 2.0 / lados;
                // Three lobes of ±12% radius, twisted 0.45 rad further on each ring; at ring 0 and
                // angle 0, s = 1.12.
                double d0 = i * 0.45, d1 = (i + 1) * 0.45;
                double s00 = 1.0 + 0.12 * Math.cos(3 * (a0 + d0));
                double s10 = 1.0 + 0.12 * Math.cos(3 * (a1 + d0));
                double s11 = 1.0 + 0.12 * Math.cos(3 * (a1 + d1));
                double s01 = 1.0 + 0.12 * Math.cos(3 * (a0 + d1));
                double[] a = vetor(Math.cos(a0) * raioA * s00, horizonteA, Math.sin(a0) * raioA * s00);
                double[] b = vetor(Math.cos(a1) * raioA * s10, horizonteA, Math.sin(a1) * raioA * s10);
                double[] c = vetor(Math.cos(a1) * raioB * s11, horizonteB, Math.sin(a1) * raioB * s11);
                double[] d = vetor(Math.cos(a0) * raioB * s01, horizonteB, Math.sin(a0) * raioB * s01);
                // v carries the ring index, so it runs from 0 to 24 along the length. On the last
                // ring both lower corners sit on the axis, so the second triangle collapses and
                // tri drops it.
                malha.tri(a, c, b, cor(BROCA), 0, i, 0, i + 1, 0, i);
                malha.tri(a, d, c, cor(BROCA), 0, i, 0, i + 1, 0, i + 1);
            }
        }
        return malha.pronto();
    }

    /**
     * Square-section beam from raiz to ponta with corners at 45°, 135° and so on; the half
     * diagonal is rz at the root and rw at the tip. Sides 0 and 1 take materialFundo, while sides
     * 2 and 3 and both end caps take materialArestas.
     */
    static void viga(GxMalha malha, double[] raiz, double[] ponta, double rz, double rw, int materialFundo, int materialArestas) {
        double[] ez = norm(sub(ponta, raiz));
        // The helper axis switches to X when the beam lies within about 18° of vertical (|ez.y| ≥
        // 0.95).
        double[] ex = norm(cruz(ez, Math.abs(ez[1]) < 0.95 ? vetor(0, 1, 0) : vetor(1, 0, 0)));
        double[] ey = cruz(ez, ex);
        double[][] baseZ = new double[4][], baseW = new double[4][];
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2.0 + Math.PI / 4.0;
            double cz = Math.cos(a), cw = Math.sin(a);
            baseZ[i] = soma(raiz, soma(escala(ex, cz * rz), escala(ey, cw * rz)));
            baseW[i] = soma(ponta, soma(escala(ex, cz * rw), escala(ey, cw * rw)));
        }
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            malha.quad(baseZ[i], baseZ[j], baseW[j], baseW[i], cor(i == 0 || i == 1 ? materialFundo : materialArestas));
        }
        malha.quad(baseZ[3], baseZ[2], baseZ[1], baseZ[0], cor(materialArestas));
        malha.quad(baseW[0], baseW[1], baseW[2], baseW[3], cor(materialArestas));
    }

    /**
     * Capped cylinder along eixo. The sides use smooth radial normals, with u the angle in radians
     * and v 0 at raiz and 1 at the far end. Both caps are flat fans built through tri, and the
     * raiz fan is wound the other way so it faces back.
     */
    static void cilindro(GxMalha malha, double[] raiz, double[] eixo, double raio, double comprimento, int fatias, int laterais, int topo) {
        double[] ez = norm(eixo);
        double[] ex = norm(cruz(ez, Math.abs(ez[1]) < 0.95 ? vetor(0, 1, 0) : vetor(1, 0, 0)));
        double[] ey = cruz(ez, ex);
        double[] ponta = soma(raiz, escala(ez, comprimento));
        for (int i = 0; i < fatias; i++) {
            double a0 = i * Math.PI * 2.0 / fatias, a1 = (i + 1) * Math.PI * 2.0 / fatias;
            double[] r0 = soma(escala(ex, Math.cos(a0)), escala(ey, Math.sin(a0)));
            double[] r1 = soma(escala(ex, Math.cos(a1)), escala(ey, Math.sin(a1)));
            double[] z0 = soma(raiz, escala(r0, raio)), z1 = soma(raiz, escala(r1, raio));
            double[] w0 = soma(ponta, escala(r0, raio)), w1 = soma(ponta, escala(r1, raio));
            // Side vertices are written directly rather than through tri, so each keeps its own
            // radial normal.
            malha.v(z0[0], z0[1], z0[2], r0[0], r0[1], r0[2], a0, 0, laterais, 0, 0, 0);
            malha.v(w1[0], w1[1], w1[2], r1[0], r1[1], r1[2], a1, 1, laterais, 0, 0, 0);
            malha.v(z1[0], z1[1], z1[2], r1[0], r1[1], r1[2], a1, 0, laterais, 0, 0, 0);
            malha.v(z0[0], z0[1], z0[2], r0[0], r0[1], r0[2], a0, 0, laterais, 0, 0, 0);
            malha.v(w0[0], w0[1], w0[2], r0[0], r0[1], r0[2], a0, 1, laterais, 0, 0, 0);
            malha.v(w1[0], w1[1], w1[2], r1[0], r1[1], r1[2], a1, 1, laterais, 0, 0, 0);
            malha.tri(ponta, w0, w1, cor(topo));
            malha.tri(raiz, z1, z0, cor(topo));
        }
    }

    /** Doca hexagonal com base afunilada, coluna central e quatro anéis. */
    public static float[] doca() {
        // Hexagonal dock centred on the origin: an enamel deck at y 0 out to radius 4.5, a stripe
        // to 4.7, a slope to the quay edge at radius 5.0 and y -0.25, a graphite wall in to 4.6 at
        // y -0.9, and a funnel to a point at y -1.5.
        GxMalha malha = solida();
        double aguaRaio = 5.0;
        double caisTopo = -0.25;
        double aguaBase = -0.9;
        for (int i = 0; i < 6; i++) {
            double a0 = Math.toRadians(i * 60), a1 = Math.toRadians((i + 1) * 60);
            double ox0 = Math.cos(a0), oz0 = Math.sin(a0), ox1 = Math.cos(a1), oz1 = Math.sin(a1);
            // The first and last corners are both the origin, so the second half of this quad is
            // degenerate and tri drops it, leaving one deck triangle per sector.
            malha.quad(vetor(0, 0, 0), vetor(ox1 * aguaRaio * 0.9, 0, oz1 * aguaRaio * 0.9), vetor(ox0 * aguaRaio * 0.9, 0, oz0 * aguaRaio * 0.9), vetor(0, 0, 0), cor(ESMALTE));
            malha.quad(vetor(ox0 * aguaRaio * 0.9, 0, oz0 * aguaRaio * 0.9), vetor(ox1 * aguaRaio * 0.9, 0, oz1 * aguaRaio * 0.9), vetor(ox1 * aguaRaio * 0.94, 0, oz1 * aguaRaio * 0.94), vetor(ox0 * aguaRaio * 0.94, 0, oz0 * aguaRaio * 0.94), cor(FAIXA));
            malha.quad(vetor(ox0 * aguaRaio * 0.94, 0, oz0 * aguaRaio * 0.94), vetor(ox1 * aguaRaio * 0.94, 0, oz1 * aguaRaio * 0.94), vetor(ox1 * aguaRaio, caisTopo, oz1 * aguaRaio), vetor(ox0 * aguaRaio, caisTopo, oz0 * aguaRaio), cor(ESMALTE));
            malha.quad(vetor(ox0 * aguaRaio, caisTopo, oz0 * aguaRaio), vetor(ox1 * aguaRaio, caisTopo, oz1 * aguaRaio), vetor(ox1 * aguaRaio * 0.92, aguaBase, oz1 * aguaRaio * 0.92), vetor(ox0 * aguaRaio * 0.92, aguaBase, oz0 * aguaRaio * 0.92), cor(GRAFITE));
            // Here the last two corners meet at the funnel tip, so again only one triangle per
            // sector is emitted.
            malha.quad(vetor(ox0 * aguaRaio * 0.92, aguaBase, oz0 * aguaRaio * 0.92), vetor(ox1 * aguaRaio * 0.92, aguaBase, oz1 * aguaRaio * 0.92), vetor(0, aguaBase - 0.6, 0), vetor(0, aguaBase - 0.6, 0), cor(GRAFITE));
            double raioA = aguaRaio * 0.55, raioB = aguaRaio * 0.60;
            // Blue ring between radius 2.75 and 3.0, lifted 0.01 above the deck.
            malha.quad(vetor(ox0 * raioA, 0.01, oz0 * raioA), vetor(ox0 * raioB, 0.01, oz0 * raioB), vetor(ox1 * raioB, 0.01, oz1 * raioB), vetor(ox1 * raioA, 0.01, oz1 * raioA), cor(AZUL));
        }
        cilindro(malha, vetor(0, 0, 0), vetor(0, 1, 0), 1.15, 0.35, 20, GRAFITE, GRAFITE);
        // Glass column from 0.35 to 6.55, with four stripe rings starting at 1.20, 2.70, 4.20 and
        // 5.70 and a cap from 6.50 to 6.90.
        cilindro(malha, vetor(0, 0.35, 0), vetor(0, 1, 0), 0.95, 6.20, 20, VIDRO, GRAFITE);
        for (int i = 0; i < 4; i++) {
            cilindro(malha, vetor(0, 1.20 + 1.50 * i, 0), vetor(0, 1, 0), 1.0, 0.12, 20, FAIXA, FAIXA);
        }
        cilindro(malha, vetor(0, 6.50, 0), vetor(0, 1, 0), 1.20, 0.40, 20, ESMALTE, GRAFITE);
        return malha.pronto();
    }

    /**
     * Placas de casca esférica por Voronoi: cada placa fora da calota de 58° em torno de +Z vira
     * uma malha com face externa, face interna e borda.
     */
    public static float[][] cascaPlaneta(int placas, long semente) {
        // All random plate centres are drawn first, then one fase per kept plate, so which plates
        // fall inside the cap changes the fase values of the later plates.
        SplittableRandom random = new SplittableRandom(semente);
        java.util.List<double[]> centros = new java.util.ArrayList<>();
        double ouro = Math.PI * (3 - Math.sqrt(5));
        for (int i = 0; i < placas; i++) {
            double y = 1 - ((i + 0.5) * 2 / placas);
            double raio = Math.sqrt(1 - y * y), angulo = i * ouro;
            centros.add(norm(vetor(Math.cos(angulo) * raio + (random.nextDouble() - 0.5) * 0.25,
                y + (random.nextDouble() - 0.5) * 0.25,
                Math.sin(angulo) * raio + (random.nextDouble() - 0.5) * 0.25)));
        }
        // Centres with Z above cos 58° ≈ 0.530, that is within 58° of +Z, are skipped, so the
        // result holds at most placas meshes, in centre order.
        double limite = Math.cos(Math.toRadians(58));
        java.util.List<float[]> modelos = new java.util.ArrayList<>();
        for (int selecionada = 0; selecionada < centros.size(); selecionada++) {
            double[] u = centros.get(selecionada);
            if (u[2] > limite) continue;
            GxMalha malha = solida();
            double[] un = norm(cruz(u, Math.abs(u[1]) < 0.95 ? vetor(0, 1, 0) : vetor(1, 0, 0)));
            double[] uu = cruz(u, un);
            int aneis = 56, corte = 9;
            double[] coroa = new double[aneis];
            double fase = random.nextDouble() * 9.0;
            for (int i = 0; i < aneis; i++) {
                // Same bisection as in katchinCelulas, but with equal weights: a probe stays
                // inside while no other centre is closer in angle. The range is 0 to 1.30 rad with
                // 22 halvings.
                double inf = 0, sup = 1.30;
                for (int iter = 0; iter < 22; iter++) {
                    double meio = (inf + sup) * 0.5;
                    double[] sondagem = dirPolar(u, un, uu, i, aneis, meio);
                    double plano = dot(sondagem, u);
                    boolean dentro = true;
                    for (int j = 0; j < centros.size(); j++) {
                        if (j == selecionada) continue;
                        if (dot(sondagem, centros.get(j)) > plano) { dentro = false; break; }
                    }
                    if (dentro) inf = meio; else sup = meio;
                }
                double cx = Math.cos(i * Math.PI * 2 / aneis), cy = Math.sin(i * Math.PI * 2 / aneis);
                // Inset of 0.018 to 0.050 rad from two noise octaves, floored at 0.020.
                coroa[i] = Math.max(0.020, inf
                    - (0.018 + 0.012 * ruido(cx * 3.0 + fase, cy * 3.0, fase))
                    - 0.020 * ruido(cx * 9.0 + fase, cy * 9.0, fase * 2));
            }
            // The inner surface sits at 0.972 of the unit radius. Outer faces use lisa with face 1
            // and material 1, and inner faces use face -1 and material 0.
            double espessura = 0.028;
            for (int lvl = 0; lvl < corte; lvl++) {
                for (int i = 0; i < aneis; i++) {
                    int n = (i + 1) % aneis;
                    double t0 = lvl / (double) corte, t1 = (lvl + 1) / (double) corte;
                    double[] a0 = dirPolar(u, un, uu, i, aneis, coroa[i] * t0);
                    double[] b0 = dirPolar(u, un, uu, n, aneis, coroa[n] * t0);
                    double[] c0 = dirPolar(u, un, uu, n, aneis, coroa[n] * t1);
                    double[] d0 = dirPolar(u, un, uu, i, aneis, coroa[i] * t1);
                    double[] a1 = escala(a0, 1 - espessura), b1 = escala(b0, 1 - espessura);
                    double[] c1 = escala(c0, 1 - espessura), d1 = escala(d0, 1 - espessura);
                    lisa(malha, a0, d0, c0, t0, t1, t1, 1, 1);
                    lisa(malha, a0, c0, b0, t0, t1, t0, 1, 1);
                    lisa(malha, a1, b1, c1, t0, t0, t1, -1, 0);
                    lisa(malha, a1, c1, d1, t0, t1, t1, -1, 0);
                    // The rim joining the outer and inner edges is built only on the outermost
                    // level, marked with 2 in the red slot and v = 1.
                    if (lvl == corte - 1) {
                        malha.tri(d0, d1, c1, cor(CASCA, 2, 0, 0), 0, 1, 0, 1, 0, 1);
                        malha.tri(d0, c1, c0, cor(CASCA, 2, 0, 0), 0, 1, 0, 1, 0, 1);
                    }
                }
            }
            modelos.add(malha.pronto());
        }
        return modelos.toArray(new float[0][]);
    }

    private static double dot(double[] a, double[] b) { return a[0]*b[0]+a[1]*b[1]+a[2]*b[2]; }

    /**
     * Point at angular distance raio from u, toward the direction at angle i / aneis of a turn in
     * the (un, uu) plane; raio 0 returns u for every i. u, un and uu must be orthonormal for raio
     * to be a true angle.
     */
    private static double[] dirPolar(double[] u, double[] un, double[] uu, int i, int aneis, double raio) {
        double a = i * Math.PI * 2 / aneis;
        double ca = Math.cos(a), sa = Math.sin(a), cr = Math.cos(raio), sr = Math.sin(raio);
        return norm(vetor(u[0] * cr + (un[0] * ca + uu[0] * sa) * sr,
            u[1] * cr + (un[1] * ca + uu[1] * sa) * sr,
            u[2] * cr + (un[2] * ca + uu[2] * sa) * sr));
    }

    /**
     * Chooses the winding so that the geometric normal points along a for face 1 and against it
     * for face -1. Normals are the radial direction times face, tipo is CASCA and red carries
     * material.
     */
    private static void lisa(GxMalha malha, double[] a, double[] b, double[] c,
                             double va, double vb, double vc, int face, int material) {
        double[][] vertices = {a, b, c};
        double[] vv = {va, vb, vc};
        int[] ordem = dot(cruz(sub(b, a), sub(c, a)), a) * face > 0
            ? new int[] {0, 1, 2} : new int[] {0, 2, 1};
        for (int i : ordem) {
            double[] n = norm(vertices[i]);
            malha.v(vertices[i][0], vertices[i][1], vertices[i][2], n[0] * face, n[1] * face,
                n[2] * face, 0, vv[i], CASCA, material, 0, 0);
        }
    }

    /**
     * Offsetting u by tan(raio) in the tangent plane and normalizing lands raio radians away, for
     * raio under π/2. The result is then scaled by 0.97 to 1.03 with a ripple over i and raio.
     */
    private static double[] ponto(double[] u, double[] un, double[] uu,
                                  int i, int aneis, double raio) {
        double a = i * Math.PI * 2 / aneis;
        double amplitude = Math.tan(raio);
        double[] s = norm(soma(u, soma(escala(un, Math.cos(a) * amplitude),
            escala(uu, Math.sin(a) * amplitude))));
        double deriva = 1.0 + 0.03 * Math.sin(i * 2.3 + raio * 7.0);
        return escala(s, deriva);
    }

    /** Disco unitário no plano XY. */
    public static float[] disco(int facetas, int aneis) {
        // Built from rings facing +Z, with uv equal to the XY position, so it spans -1 to 1. On
        // the innermost ring both inner corners sit at the centre, so one of its two triangles has
        // zero area.
        GxMalha malha = efeito();
        for (int lvl = 0; lvl < aneis; lvl++) {
            for (int i = 0; i < facetas; i++) {
                double r0 = lvl / (double) aneis, r1 = (lvl + 1) / (double) aneis;
                double a0 = i * Math.PI * 2.0 / facetas, a1 = (i + 1) * Math.PI * 2.0 / facetas;
                double[][] ponto = {
                    {Math.cos(a0) * r0, Math.sin(a0) * r0},
                    {Math.cos(a1) * r0, Math.sin(a1) * r0},
                    {Math.cos(a1) * r1, Math.sin(a1) * r1},
                    {Math.cos(a0) * r1, Math.sin(a0) * r1},
                };
                for (int k : new int[] {0, 1, 2, 0, 2, 3}) {
                    malha.ve(ponto[k][0], ponto[k][1], 0, 0, 0, 1, ponto[k][0], ponto[k][1]);
                }
            }
        }
        return malha.pronto();
    }

    /** Anel plano em XZ; a coordenada u vale 0 na borda do primeiro raio e 1 na do segundo. */
    public static float[] anelPlano(double externoRaio, double internoRaio, int segmentos) {
        // Normal is +Y, and v runs from 0 to 1 around the ring with the segment fraction.
        GxMalha malha = efeito();
        for (int i = 0; i < segmentos; i++) {
            double a0 = i * Math.PI * 2.0 / segmentos, a1 = (i + 1) * Math.PI * 2.0 / segmentos;
            double u0 = i / (double) segmentos, u1 = (i + 1) / (double) segmentos;
            double[][] ponto = {
                {Math.cos(a0) * externoRaio, Math.sin(a0) * externoRaio, 0, u0},
                {Math.cos(a1) * externoRaio, Math.sin(a1) * externoRaio, 0, u1},
                {Math.cos(a1) * internoRaio, Math.sin(a1) * internoRaio, 1, u1},
                {Math.cos(a0) * internoRaio, Math.sin(a0) * internoRaio, 1, u0},
            };
            for (int k : new int[] {0, 2, 1, 0, 3, 2}) {
                malha.ve(ponto[k][0], 0, ponto[k][1], 0, 1, 0, ponto[k][2], ponto[k][3]);
            }
        }
        return malha.pronto();
    }

    /** Esfera unitária, ou apenas o hemisfério superior quando copa. */
    public static float[] esfera(int meridianos, int paralelos, boolean copa) {
        // Latitudes run from baixo (0 for copa, -π/2 otherwise) up to the pole, and the normal
        // equals the position on the unit sphere. u is the longitude index over meridianos, using
        // lon + 1 for the far column so the seam gets 1.0 instead of wrapping to 0; v is the
        // latitude fraction, 0 at the lower edge and 1 at the pole.
        GxMalha malha = efeito();
        double baixo = copa ? 0 : -Math.PI / 2.0;
        for (int lat = 0; lat < paralelos; lat++) {
            for (int lon = 0; lon < meridianos; lon++) {
                double p0 = baixo + (Math.PI / 2.0 - baixo) * lat / paralelos;
                double p1 = baixo + (Math.PI / 2.0 - baixo) * (lat + 1) / paralelos;
                double t0 = lon * Math.PI * 2.0 / meridianos, t1 = (lon + 1) * Math.PI * 2.0 / meridianos;
                double[][] ponto = new double[4][];
                double[] pa = {p0, p0, p1, p1}, pt = {t0, t1, t1, t0};
                for (int i = 0; i < 4; i++) {
                    ponto[i] = vetor(Math.cos(pt[i]) * Math.cos(pa[i]), Math.sin(pa[i]), Math.sin(pt[i]) * Math.cos(pa[i]));
                }
                for (int k : new int[] {0, 2, 1, 0, 3, 2}) {
                    int indice = k == 0 || k == 3 ? lon : lon + 1;
                    double pulso = (pa[k] - baixo) / (Math.PI / 2.0 - baixo);
                    malha.ve(ponto[k][0], ponto[k][1], ponto[k][2],
                        ponto[k][0], ponto[k][1], ponto[k][2], indice / (double) meridianos, pulso);
                }
            }
        }
        return malha.pronto();
    }

    /** Quadrado de -1 a 1 no plano XY. */
    public static float[] quadrado() {
        // The normal is +Z and uv equals XY, so it also spans -1 to 1.
        GxMalha malha = efeito();
        double[][] ponto = {{-1,-1},{1,-1},{1,1},{-1,1}};
        for (int k : new int[] {0, 1, 2, 0, 2, 3}) {
            malha.ve(ponto[k][0], ponto[k][1], 0, 0, 0, 1, ponto[k][0], ponto[k][1]);
        }
        return malha.pronto();
    }

    /** Instâncias de grãos, por vértice: x,y,z,fase,cantoX,cantoY. */
    public static float[] graos(int quantidade, long semente) {
        // Six vertices per grain, forming two triangles from corner signs. Each vertex carries the
        // grain's random x, y, z and phase between 0 and 1 plus its corner, which makes 36 floats
        // per grain, written without a GxMalha buffer.
        float[] dados = new float[quantidade * 6 * 6];
        SplittableRandom random = new SplittableRandom(semente);
        float[][] corte = {{-1,-1},{1,-1},{1,1},{-1,-1},{1,1},{-1,1}};
        int i = 0;
        for (int escolhido = 0; escolhido < quantidade; escolhido++) {
            float x = (float) random.nextDouble(), y = (float) random.nextDouble();
            float z = (float) random.nextDouble(), fase = (float) random.nextDouble();
            for (float[] c : corte) {
                dados[i++] = x; dados[i++] = y; dados[i++] = z;
                dados[i++] = fase; dados[i++] = c[0]; dados[i++] = c[1];
            }
        }
        return dados;
    }

    static double[] soma(double[] a, double[] b) { return vetor(a[0] + b[0], a[1] + b[1], a[2] + b[2]); }

    static double[] sub(double[] a, double[] b) { return vetor(a[0] - b[0], a[1] - b[1], a[2] - b[2]); }

    static double[] escala(double[] a, double amount) { return vetor(a[0] * amount, a[1] * amount, a[2] * amount); }

    static double[] meio(double[] a, double[] b) { return vetor((a[0] + b[0]) / 2, (a[1] + b[1]) / 2, (a[2] + b[2]) / 2); }

    /**
     * Right-handed cross product, which fixes the winding-to-normal rule in tri and the frames
     * built elsewhere.
     */
    static double[] cruz(double[] a, double[] b) {
        return vetor(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]);
    }

    /**
     * Vectors shorter than 1e-12 come back as +Y instead of being divided by a near-zero length.
     */
    static double[] norm(double[] a) {
        double comprimento = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        if (comprimento < 1.0e-12) return vetor(0,1,0);
        return vetor(a[0] / comprimento, a[1] / comprimento, a[2] / comprimento);
    }

    /**
     * Fractional part taken toward negative infinity: frac(-0.25) = 0.75.
     */
    static double frac(double value) { return value - Math.floor(value); }

    /** Ruído de valor 3D com interpolação suave entre os cantos da célula inteira. */
    static double ruido(double x, double y, double z) {
        // Each of the eight lattice corners gets a hash between 0 and 1 from frac of a scaled
        // sine. The corners are blended with smoothstep weights 3t² - 2t³ that are non-negative
        // and sum to 1, so the result stays between 0 and 1 and is continuous across cell borders.
        double fx = Math.floor(x), fy = Math.floor(y), fz = Math.floor(z);
        double dx = x - fx, dy = y - fy, dz = z - fz;
        double sx = dx * dx * (3 - 2 * dx), sy = dy * dy * (3 - 2 * dy), sz = dz * dz * (3 - 2 * dz);
        double total = 0.0;
        for (int k = 0; k < 2; k++) {
            for (int j = 0; j < 2; j++) {
                for (int i = 0; i < 2; i++) {
                    double h = frac(Math.sin((fx + i) * 127.1 + (fy + j) * 311.7 + (fz + k) * 74.7) * 43758.5453);
                    total += h * (i == 1 ? sx : 1 - sx) * (j == 1 ? sy : 1 - sy) * (k == 1 ? sz : 1 - sz);
                }
            }
        }
        return total;
    }
}
