package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.fight.client.ParryEffects;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Partículas do sistema de armas: faíscas (riscos com gravidade e arrasto do ar) e sprites (clarões, anéis,
 * anéis de chão, marcas de corte e riscos entre dois pontos). Ambos vivem em pools fixos; quando cheios, o
 * registro mais antigo é sobrescrito.
 */
public final class ArmasFaiscas {
    private ArmasFaiscas() {}
    public static final ArmasFaiscas INSTANCIA = new ArmasFaiscas();

    private static final int NF = 256;            // faíscas simultâneas
    private static final int NS = 40;             // sprites simultâneos
    private static final int FS = 9;              // por faísca: x y z vx vy vz idade vida tipo
    private final Random rng = new Random();
    private final double[] f = new double[NF * FS];
    private int prox;

    // Tipos de sprite
    private static final int CLARAO = 0, ANEL = 1, CHAO = 2, CORTE = 3, RISCO = 4;
    // por sprite: tipo x y z idade vida e0 e1 cor op rot x1 y1 z1 (os três últimos só no RISCO)
    private final double[] s = new double[NS * 14];
    private int proxS;

    private long ultimoNs;     // instante do último quadro, para o dt real

    public void limpar() {
        // Only the life is zeroed, because the age >= life test then skips the slot until it is
        // reused.
        for (int i = 0; i < NF; i++) f[i * FS + 7] = 0; // vida=0 → morta
        for (int i = 0; i < NS; i++) s[i * 14 + 5] = 0; // vida=0 → morto
    }

    // ===== Faíscas =====

    /**
     * Lança {@code n} faíscas a partir de (x, y, z). A direção mistura o eixo {@code ladoX/ladoY/ladoZ} com uma
     * direção aleatória conforme {@code abertura} (0 = só o eixo, 1 = qualquer direção); a velocidade fica entre
     * 0,45 e 1,20 × {@code vel}. {@code tipoFaisca} escolhe a paleta (1 e 2 têm cores próprias, o resto é a
     * faísca comum). Com partículas reduzidas, lança um terço.
     */
    public void faiscas(double x, double y, double z, int n, double vel,
                        double ladoX, double ladoY, double ladoZ, double abertura, int tipoFaisca) {
        // Rounds down, but never below one: 14 becomes 4, and 2 or even 0 becomes 1.
        if (reduzidas()) n = Math.max(1, n / 3);
        double al = Math.sqrt(ladoX * ladoX + ladoY * ladoY + ladoZ * ladoZ);
        if (al < 1.0e-9) { al = 1.0; } // eixo nulo: só a parte aleatória conta
        for (int i = 0; i < n; i++) {
            // Ring buffer. The 257th spark overwrites the oldest slot.
            int o = prox * FS; prox = (prox + 1) % NF;
            double rx = rng.nextDouble() * 2 - 1, ry = rng.nextDouble() * 2 - 1, rz = rng.nextDouble() * 2 - 1;
            // The random vector is scaled to unit length, with the same zero guard as the axis.
            double ar = Math.sqrt(rx * rx + ry * ry + rz * rz); if (ar < 1.0e-9) { ar = 1.0; }
            rx /= ar; ry /= ar; rz /= ar;
            double vmat = vel * (0.45 + rng.nextDouble() * 0.75);
            f[o]     = x;  f[o + 1] = y;  f[o + 2] = z;
            // With abertura between 0 and 1 the mix is not renormalized, so speed can fall below
            // vmat when the axis and the random part disagree.
            f[o + 3] = (ladoX / al * (1 - abertura) + rx * abertura) * vmat;
            f[o + 4] = (ladoY / al * (1 - abertura) + ry * abertura) * vmat + 1.5; // sobe um pouco
            f[o + 5] = (ladoZ / al * (1 - abertura) + rz * abertura) * vmat;
            f[o + 6] = 0;
            // Life is in ms because desenhar adds dt in ms to the age.
            f[o + 7] = 140 + rng.nextDouble() * 260; // vida de 140 a 400 ms
            f[o + 8] = tipoFaisca;
        }
    }

    /** Reserva um sprite no pool (sobrescrevendo o mais antigo) e devolve o seu índice base. */
    private int sprite(int id, double x, double y, double z, double vida, double e0, double e1, int cor, double op, double rot) {
        int o = proxS * 14; proxS = (proxS + 1) % NS;
        s[o] = id; s[o + 1] = x; s[o + 2] = y; s[o + 3] = z; s[o + 4] = 0; s[o + 5] = vida;
        s[o + 6] = e0; s[o + 7] = e1; s[o + 8] = cor; s[o + 9] = op; s[o + 10] = rot;
        return o;
    }

    /** Clarão voltado para a câmera: cresce de {@code e0} a {@code e1} e desbota em {@code vida} ms. */
    public void clarao(double x, double y, double z, double vida, double e0, double e1, int cor, double op) {
        sprite(CLARAO, x, y, z, vida, e0, e1, cor, op, 0);
    }

    /** Anel voltado para a câmera, crescendo até {@code eN}. */
    public void anel(double x, double y, double z, int cor, double vida, double eN) {
        sprite(ANEL, x, y, z, vida, 0.15, eN, cor, 1.0, 0);
    }

    /** Anel deitado no chão, crescendo de zero até {@code eN}; {@code y+0,04} o afasta do piso. */
    public void anelChao(double x, double y, double z, int cor, double vida, double eN) {
        sprite(CHAO, x, y + 0.04, z, vida, 0.0, eN, cor, 1.0, 0);
    }

    /**
     * Marca de corte em crescente, girada na tela conforme a direção {@code nx/ny/nz} projetada nos eixos da
     * câmera.
     */
    public void marcaCorte(double x, double y, double z, double nx, double ny, double nz, double escala, int cor) {
        // Projects the direction onto the camera axes at spawn time. The angle is fixed, so the
        // mark keeps it as the camera turns. A direction along DIREITA gives angle 0.
        double gx = ArmasDesenho.DIREITA.x() * nx + ArmasDesenho.DIREITA.y() * ny + ArmasDesenho.DIREITA.z() * nz;
        double gy = ArmasDesenho.CIMA.x() * nx + ArmasDesenho.CIMA.y() * ny + ArmasDesenho.CIMA.z() * nz;
        sprite(CORTE, x, y, z, 170, 0.50 * escala, 1.35 * escala, cor, 1.0, Math.atan2(gy, gx));
    }

    // ===== Efeitos compostos =====

    /** Onda no chão: dois anéis deitados, faíscas de chão e, se {@code forte}, mais longa e com clarão. */
    public void onda(double x, double y, double z, double mw, boolean forte) {
        anelChao(x, y, z, 0xE8D0A0, forte ? 520 : 420, mw);
        anelChao(x, y, z, 0xFFFFFF, 260, mw * 0.6);
        faiscas(x, y + 0.1, z, forte ? 26 : 14, forte ? 7.0 : 5.0, 0, 1, 0, 1.0, 2);
        if (forte) clarao(x, y + 0.3, z, 220, 0.6, mw * 0.8, 0xFFE0A0, 0.7);
    }

    /** Salto: risco da origem ao destino, com um clarão em cada ponta. */
    public void salto(double fx, double fy, double fz, double tx, double ty, double tz) {
        int o = sprite(RISCO, fx, fy, fz, 260, 0.35, 0.05, 0xBFE6FF, 0.9, 0);
        // sprite fills only the first 11 slots, so the end point is written here. Only RISCO reads
        // it.
        s[o + 11] = tx; s[o + 12] = ty; s[o + 13] = tz;    // ponto final do risco
        clarao(fx, fy, fz, 180, 0.4, 1.4, 0xBFE6FF, 0.8);
        clarao(tx, ty, tz, 160, 0.3, 1.1, 0xFFFFFF, 0.7);
    }

    /**
     * Acerto: marca de corte, clarão e faíscas na direção {@code nx/ny/nz}. Tudo cresce com o peso
     * ({@code classe}, mais um se {@code perfeito}, no máximo 3).
     */
    public void acerto(double x, double y, double z, double nx, double ny, double nz, int classe, boolean perfeito) {
        // Example: classe 2 and perfeito give 3; classe 3 and perfeito stay at 3.
        int niv = Math.min(3, classe + (perfeito ? 1 : 0));
        marcaCorte(x, y, z, nx, ny, nz, 0.90 + niv * 0.30, perfeito ? 0xFFE9B0 : 0xFFFFFF);
        // At level 3 the flash lasts 150 ms and grows to 1.95.
        clarao(x, y, z, 90 + niv * 20, 0.35, 0.90 + niv * 0.35, 0xFFF1D0, 0.9);
        faiscas(x, y, z, 6 + niv * 4, 5.0 + niv * 1.5, nx, ny, nz, 0.75, 0);
    }

    /** Choque de metal: clarão e faíscas lançadas no sentido oposto a {@code contraX/contraY/contraZ}. */
    public void metal(double x, double y, double z, double contraX, double contraY, double contraZ, int teto) {
        clarao(x, y, z, 80, 0.25, 0.70 + teto * 0.30, 0xFFC070, 0.9);
        // teto 2 gives 26 sparks at speed 10.
        faiscas(x, y, z, 10 + teto * 8, 6 + teto * 2, -contraX, -contraY, -contraZ, 0.85, 0);
    }

    /** Parry: o desenho fica a cargo de {@link ParryEffects}, com a direção invertida. */
    public void parry(double x, double y, double z, double contraX, double contraY, double contraZ, boolean perfeito) {
        Vec3 pos = new Vec3(x, y, z);
        Vec3 reacao = new Vec3(-contraX, -contraY, -contraZ);
        ParryEffects.spawn(pos, reacao, perfeito);
    }

    /** Quebra: anel, clarão e faíscas em todas as direções. */
    public void quebra(double x, double y, double z) {
        anel(x, y, z, 0xFFCF60, 380, 3.2);
        clarao(x, y, z, 240, 0.5, 2.2, 0xFFE08A, 1.0);
        faiscas(x, y, z, 30, 6.0, 0, 1, 0, 1.0, 2);
    }

    /** Estilhaço: faíscas em todas as direções e um clarão frio. */
    public void estilhaca(double x, double y, double z) {
        faiscas(x, y, z, 36, 7.0, 0, 1, 0, 1.0, 1);
        clarao(x, y, z, 180, 0.3, 1.4, 0x9FE0FF, 1.0);
    }

    /** Invocação: clarão frio, anel pequeno e poucas faíscas. */
    public void invocar(double x, double y, double z) {
        clarao(x, y, z, 200, 0.15, 0.7, 0x9FE0FF, 0.8);
        anel(x, y, z, 0x9FE0FF, 240, 0.6);
        faiscas(x, y, z, 12, 3.5, 0, 1, 0, 1.0, 1);
    }

    // ===== Render =====

    /** Partículas reduzidas, segundo o {@code FightEffects}; em caso de erro, não. */
    private static boolean reduzidas() {
        // LinkageError is caught too, so a class that fails to load means particles are not
        // reduced.
        try { return FightEffects.reducedParticles(); }
        catch (RuntimeException | LinkageError e) { return false; }
    }

    void desenhar() {
        long agora = System.nanoTime();
        // The first frame ages nothing. The cap keeps a long pause from moving particles in one
        // jump; a 250 ms gap counts as 100 ms.
        double dt = ultimoNs == 0 ? 0 : Math.min(100.0, (agora - ultimoNs) / 1_000_000.0); // ms, limitado a 100
        ultimoNs = agora;
        double dts = dt / 1000.0;
        // arrasto do ar: a velocidade cai para 4% por segundo, qualquer que seja o frame rate
        double ar = Math.pow(0.04, dts);
        // eixos da câmera para os billboards
        float ax = ArmasDesenho.DIREITA.x(), ay = ArmasDesenho.DIREITA.y(), az = ArmasDesenho.DIREITA.z();
        float cx = ArmasDesenho.CIMA.x(),    cy = ArmasDesenho.CIMA.y(),    cz = ArmasDesenho.CIMA.z();

        // --- Faíscas ---
        for (int k = 0; k < NF; k++) {
            int o = k * FS;
            // A particle is dead once its age reaches its life. This covers limpar's zero life,
            // where 0 >= 0.
            if (f[o + 6] >= f[o + 7]) continue;
            f[o + 6] += dt;
            // Gravity and drag change the velocity before the position moves, so the step uses the
            // new velocity.
            f[o + 4] -= 14 * dts; // gravidade
            f[o + 3] *= ar; f[o + 4] *= ar; f[o + 5] *= ar;
            f[o] += f[o + 3] * dts; f[o + 1] += f[o + 4] * dts; f[o + 2] += f[o + 5] * dts;
            // Aging can push age past life on the dying frame; that frame draws nothing.
            double v = 1.0 - f[o + 6] / f[o + 7]; // 1 ao nascer, 0 ao morrer
            if (v <= 0) continue;
            int ton = (int) f[o + 8];
            float r, gg, bb;
            if (ton == 1) {
                r = 1.0f; gg = (float) (0.95 * v + 0.05); bb = (float) (0.85 * v);
            } else if (ton == 2) {
                r = 1.0f; gg = (float) (0.85 * v + 0.1); bb = (float) (0.30 * v);
            } else { // faísca comum: esfria de branco-amarelado para laranja avermelhado
                r = 1.0f; gg = (float) (0.35 + 0.6 * v * v); bb = (float) (0.12 + 0.5 * v * v * v);
            }
            // Type 1 stays fully opaque until v drops below 1/1.2 ≈ 0.83.
            float a = (float) Math.min(1.0, v * (ton == 1 ? 1.2 : 1.0));
            // cauda atrás da faísca, no sentido oposto à velocidade
            double x0 = f[o], y0 = f[o + 1], z0 = f[o + 2];
            // The tail spans the distance covered in 22 ms; at speed 10 it is 0.22 long.
            double x1 = x0 - f[o + 3] * 0.022, y1 = y0 - f[o + 4] * 0.022, z1 = z0 - f[o + 5] * 0.022;
            risco(x0, y0, z0, x1, y1, z1, 0.022, r, gg, bb, a, a * 0.35f);
        }

        // --- Sprites (crescem e desbotam) ---
        for (int k = 0; k < NS; k++) {
            int o = k * 14;
            if (s[o + 4] >= s[o + 5]) continue;
            s[o + 4] += dt;
            double t = Math.min(1.0, s[o + 4] / s[o + 5]);
            int id = (int) s[o];
            int cd = (int) s[o + 8];
            float r = ArmasDesenho.r(cd), gg = ArmasDesenho.g(cd), bb = ArmasDesenho.b(cd);
            // tamanho em ease-out cúbico; opacidade cai com o quadrado
            double cur = s[o + 6] + (s[o + 7] - s[o + 6]) * (1 - Math.pow(1 - t, 3));
            // At t = 0.5 opacity is 25% of op.
            float ab = (float) (s[o + 9] * (1 - t) * (1 - t));
            double x = s[o + 1], y = s[o + 2], z = s[o + 3];
            switch (id) {
                // Size values are halved before being used as the radius.
                case CLARAO -> leque(x, y, z, cur * 0.5, r, gg, bb, ab, ax, ay, az, cx, cy, cz);
                case ANEL -> anelTela(x, y, z, cur * 0.5, r, gg, bb, ab, ax, ay, az, cx, cy, cz);
                // The ground ring eases quadratically toward e1 and fades linearly, not with the
                // shared curve above.
                case CHAO -> anelDeitado(x, y, z, s[o + 7] * (1 - Math.pow(1 - t, 2)), r, gg, bb, (float) (s[o + 9] * (1 - t)));
                case CORTE -> crescente(x, y, z, cur * 0.5, s[o + 10], r, gg, bb, ab, ax, ay, az, cx, cy, cz);
                case RISCO -> {
                    // Width shrinks from e0 + 0.02 down to 0.02; e1 is not read for RISCO.
                    double afina = s[o + 6] * (1 - t) + 0.02; // afina com o tempo
                    risco(x, y, z, s[o + 11], s[o + 12], s[o + 13], afina, r, gg, bb, ab, ab);
                }
                default -> {}
            }
        }
    }

    // ===== Formas =====

    /**
     * Quad de largura {@code w} entre dois pontos, virado para a câmera; {@code a0}/{@code a1} são as
     * opacidades em cada ponta.
     */
    static void risco(double ax, double ay, double az, double bx, double by, double bz, double w,
                              float r, float gg, float b, float a0, float a1) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double viewX = (ax + bx) * 0.5 - ArmasDesenho.camX;
        double viewY = (ay + by) * 0.5 - ArmasDesenho.camY;
        double viewZ = (az + bz) * 0.5 - ArmasDesenho.camZ;
        // The cross product of the segment with the camera-to-midpoint vector is perpendicular to
        // both, so the quad faces the camera.
        double nx = dy * viewZ - dz * viewY, ny = dz * viewX - dx * viewZ, nz = dx * viewY - dy * viewX;
        double mn = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (mn < 1.0e-9) return; // segmento alinhado ao olhar (ou nulo): nada a desenhar
        // Scaled to half the width on each side of the segment.
        nx *= w / mn * 0.5; ny *= w / mn * 0.5; nz *= w / mn * 0.5;
        ArmasDesenho.quad(ax - nx, ay - ny, az - nz, a0, ax + nx, ay + ny, az + nz, a0,
                bx + nx, by + ny, bz + nz, a1, bx - nx, by - ny, bz - nz, a1, r, gg, b);
    }

    /** Disco radial voltado para a câmera: opaco no centro, transparente na borda, com um núcleo mais forte. */
    static void leque(double x, double y, double z, double raio, float r, float gg, float b, float a,
                              float ax, float ay, float az, float cx, float cy, float cz) {
        final int n = 14;
        for (int i = 0; i < n; i++) {
            double t0 = (Math.PI * 2) * i / n, t1 = (Math.PI * 2) * (i + 1) / n;
            double c0 = Math.cos(t0) * raio, s0 = Math.sin(t0) * raio;
            double c1 = Math.cos(t1) * raio, s1 = Math.sin(t1) * raio;
            ArmasDesenho.tri(x, y, z, a, x + ax * c0 + cx * s0, y + ay * c0 + cy * s0, z + az * c0 + cz * s0, 0,
                    x + ax * c1 + cx * s1, y + ay * c1 + cy * s1, z + az * c1 + cz * s1, 0, r, gg, b);
            // Inner fan at 35% of the radius and 60% alpha, drawn over the outer one for a
            // brighter core.
            ArmasDesenho.tri(x, y, z, a, x + ax * c0 * 0.35 + cx * s0 * 0.35, y + ay * c0 * 0.35 + cy * s0 * 0.35,
                    z + az * c0 * 0.35 + cz * s0 * 0.35, a * 0.6f,
                    x + ax * c1 * 0.35 + cx * s1 * 0.35, y + ay * c1 * 0.35 + cy * s1 * 0.35,
                    z + az * c1 * 0.35 + cz * s1 * 0.35, a * 0.6f, r, gg, b);
        }
    }

    /** Anel voltado para a câmera, opaco no raio e esmaecendo para dentro e para fora. */
    static void anelTela(double x, double y, double z, double raio, float r, float gg, float b, float a,
                                 float ax, float ay, float az, float cx, float cy, float cz) {
        final int n = 28;
        // Rim width is 12% of the radius, never under 0.03; a radius of 1 gives 0.12.
        double aro = Math.max(0.03, raio * 0.12);
        for (int i = 0; i < n; i++) {
            double t0 = (Math.PI * 2) * i / n, t1 = (Math.PI * 2) * (i + 1) / n;
            double c0 = Math.cos(t0), s0 = Math.sin(t0), c1 = Math.cos(t1), s1 = Math.sin(t1);
            // lado −1 draws the inner band and +1 the outer; each fades to zero away from the
            // radius.
            for (int lado = -1; lado <= 1; lado += 2) {
                double inner = raio, outer = raio + lado * aro;
                double ix0 = (ax * c0 + cx * s0) * inner, iy0 = (ay * c0 + cy * s0) * inner, iz0 = (az * c0 + cz * s0) * inner;
                double ix1 = (ax * c1 + cx * s1) * inner, iy1 = (ay * c1 + cy * s1) * inner, iz1 = (az * c1 + cz * s1) * inner;
                double ox0 = (ax * c0 + cx * s0) * outer, oy0 = (ay * c0 + cy * s0) * outer, oz0 = (az * c0 + cz * s0) * outer;
                double ox1 = (ax * c1 + cx * s1) * outer, oy1 = (ay * c1 + cy * s1) * outer, oz1 = (az * c1 + cz * s1) * outer;
                ArmasDesenho.quad(x + ix0, y + iy0, z + iz0, a, x + ix1, y + iy1, z + iz1, a,
                        x + ox1, y + oy1, z + oz1, 0, x + ox0, y + oy0, z + oz0, 0, r, gg, b);
            }
        }
    }

    /** Anel deitado no plano horizontal, opaco no raio e esmaecendo para dentro e para fora. */
    static void anelDeitado(double x, double y, double z, double raio, float r, float gg, float b, float a) {
        final int n = 32;
        double aro = Math.max(0.06, raio * 0.18);
        for (int i = 0; i < n; i++) {
            double t0 = (Math.PI * 2) * i / n, t1 = (Math.PI * 2) * (i + 1) / n;
            double c0 = Math.cos(t0), s0 = Math.sin(t0), c1 = Math.cos(t1), s1 = Math.sin(t1);
            for (int lado = -1; lado <= 1; lado += 2) {
                // The clamp stops the inner band from crossing the center while the ring is
                // smaller than its rim, as at the start of the growth.
                double inner = raio, outer = Math.max(0, raio + lado * aro);
                ArmasDesenho.quad(x + c0 * inner, y, z + s0 * inner, a, x + c1 * inner, y, z + s1 * inner, a,
                        x + c1 * outer, y, z + s1 * outer, 0, x + c0 * outer, y, z + s0 * outer, 0, r, gg, b);
            }
        }
    }

    /** Crescente voltado para a câmera, girado pelo ângulo {@code ang}: largo no meio, fino nas pontas. */
    static void crescente(double x, double y, double z, double raio, double ang, float r, float gg, float b, float a,
                                  float ax, float ay, float az, float cx, float cy, float cz) {
        final int n = 12;
        double ca = Math.cos(ang), sa = Math.sin(ang);
        // h is DIREITA turned by ang inside the camera plane, and k is perpendicular to it in the
        // same plane.
        double hx = ax * ca + cx * sa, hy = ay * ca + cy * sa, hz = az * ca + cz * sa;
        double kx = -ax * sa + cx * ca, ky = -ay * sa + cy * ca, kz = -az * sa + cz * ca;
        for (int i = 0; i < n; i++) {
            double u0 = -1 + 2.0 * i / n, u1 = -1 + 2.0 * (i + 1) / n;
            // Width peaks at 16% of the radius at u = 0 and is zero at the tips u = ±1.
            double w0 = (1 - u0 * u0) * raio * 0.16, w1 = (1 - u1 * u1) * raio * 0.16;
            // curvatura do arco: deslocamento parabólico de até 30% do raio
            double b0 = (1 - u0 * u0) * raio * 0.30, b1 = (1 - u1 * u1) * raio * 0.30;
            double px0 = x + hx * u0 * raio + kx * b0, py0 = y + hy * u0 * raio + ky * b0, pz0 = z + hz * u0 * raio + kz * b0;
            double px1 = x + hx * u1 * raio + kx * b1, py1 = y + hy * u1 * raio + ky * b1, pz1 = z + hz * u1 * raio + kz * b1;
            // The inner edge (−k) is drawn at 20% alpha and the outer edge at full alpha.
            ArmasDesenho.quad(px0 - kx * w0, py0 - ky * w0, pz0 - kz * w0, a * 0.20f,
                    px1 - kx * w1, py1 - ky * w1, pz1 - kz * w1, a * 0.20f,
                    px1 + kx * w1, py1 + ky * w1, pz1 + kz * w1, a,
                    px0 + kx * w0, py0 + ky * w0, pz0 + kz * w0, a, r, gg, b);
        }
    }
}
