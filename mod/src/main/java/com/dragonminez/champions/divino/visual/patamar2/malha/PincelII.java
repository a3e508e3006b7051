package com.dragonminez.champions.divino.visual.patamar2.malha;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.peca.LuzMalha;

/**
 * Pincel das malhas da forma II: monta triângulos (posição, cor, alfa, normal) numa
 * {@link LuzMalha.Saida}, no espaço local do osso. O olho (ox, oy, oz) é a câmera nesse espaço;
 * as peças voltadas para a câmera (brilho, estrela, disco, anel, fita) usam a base (r, u, n)
 * que {@link #base(float, float, float)} calcula: n aponta do ponto para o olho, r para a
 * direita de quem olha e u para cima.
 * O passe corrente (matéria, luz ou soma) marca cada triângulo emitido.
 */
public final class PincelII {

    /** Saída corrente; os triângulos vão para ela. */
    public LuzMalha.Saida s;

    /** Olho (câmera) no espaço local. */
    public float ox, oy, oz;

    /** Base da última chamada a base(): direita, cima e normal (rumo ao olho). */
    public float rx = 1f, ry, rz;
    public float ux, uy = 1f, uz;
    public float nx, ny, nz = 1f;

    /**
     * Two scratch rows the meshes fill with 5 floats per vertex (x, y, z, alpha, colour bits)
     * and swap ring by ring; 256 floats hold rings of up to 50 sides.
     */
    public final float[] linhaA = new float[256];
    public final float[] linhaB = new float[256];

    private byte passe = LuzMalha.LUZ;

    // rascunhos próprios de placa() e esfera(), para não pisar em linhaA/linhaB de quem chama
    private final float[] cantos = new float[24];
    private final float[] esferaA = new float[49 * 5];
    private final float[] esferaB = new float[49 * 5];

    // fita em montagem: pontos guardados até fim()
    private float[] fx = new float[64], fy = new float[64], fz = new float[64];
    private float[] fm = new float[64], fa = new float[64];
    private int[] fc = new int[64];
    private int fn;

    /** Aponta o pincel para a saída, com o olho em (x, y, z); volta ao passe de luz. */
    public void em(LuzMalha.Saida saida, float x, float y, float z) {
        this.s = saida;
        this.ox = x;
        this.oy = y;
        this.oz = z;
        this.passe = LuzMalha.LUZ;
        this.fn = 0;
        base(0f, 0f, 0f);
    }

    // ---------------- passes ----------------

    /** Passe opaco, com a luz da cena. */
    public void materia() { passe = LuzMalha.MATERIA; }

    /** Passe de luz, na ordem, sem luz da cena. */
    public void luz() { passe = LuzMalha.LUZ; }

    /** Passe aditivo. */
    public void soma() { passe = LuzMalha.SOMA; }

    // ---------------- contas ----------------

    /** Limita a [0, 1]. */
    public static float sat(float x) {
        return x < 0f ? 0f : (x > 1f ? 1f : x);
    }

    /** Transição suave (smoothstep) de 0 em a até 1 em b. */
    public static float suave(float a, float b, float x) {
        if (b == a) return x < a ? 0f : 1f;
        float t = sat((x - a) / (b - a));
        return t * t * (3f - 2f * t);
    }

    /** Acaso determinístico em [0, 1) para o par (a, b). */
    public static float acaso2(int a, int b) {
        int h = a * 0x27D4EB2D + b * 0x165667B1 + 0x9E3779B9;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        return (h >>> 8) / 16777216f;
    }

    /**
     * Base voltada para o olho no ponto (x, y, z): n do ponto ao olho, r = Y x n (direita de
     * quem olha), u = n x r. Olhando quase na vertical, r passa a ser o eixo X.
     */
    public void base(float x, float y, float z) {
        float dx = ox - x, dy = oy - y, dz = oz - z;
        float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d < 1.0e-6f) {
            dx = 0f; dy = 0f; dz = 1f;
        } else {
            dx /= d; dy /= d; dz /= d;
        }
        nx = dx; ny = dy; nz = dz;
        // r = Y x n = (nz, 0, -nx)
        float ax = nz, ay = 0f, az = -nx;
        float al = (float) Math.sqrt(ax * ax + az * az);
        if (al < 1.0e-4f) {
            ax = 1f; ay = 0f; az = 0f;
        } else {
            ax /= al; az /= al;
        }
        rx = ax; ry = ay; rz = az;
        // u = n x r
        ux = ny * rz - nz * ry;
        uy = nz * rx - nx * rz;
        uz = nx * ry - ny * rx;
    }

    // ---------------- primitivas ----------------

    public void tri(float ax, float ay, float az, int ca, float aa,
                    float bx, float by, float bz, int cb, float ba,
                    float cx, float cy, float cz, int cc, float ac) {
        if (s == null) return;
        LuzMalha.tri3(s, passe, ax, ay, az, ca, aa, bx, by, bz, cb, ba, cx, cy, cz, cc, ac);
    }

    /** Quadrilátero a, b, c, d em ordem, partido na diagonal a-c. */
    public void quad(float ax, float ay, float az, int ca, float aa,
                     float bx, float by, float bz, int cb, float ba,
                     float cx, float cy, float cz, int cc, float ac,
                     float dx, float dy, float dz, int cd, float ad) {
        if (s == null) return;
        LuzMalha.quad4(s, passe, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, ca, cb, cc, cd, aa, ba, ac, ad);
    }

    // ---------------- fita ----------------

    /** Começa uma fita voltada para o olho; cada ponto() acrescenta um nó. */
    public PincelII fita() {
        fn = 0;
        return this;
    }

    /** Nó da fita: posição, meia largura, cor e alfa. */
    public PincelII ponto(float x, float y, float z, float meia, int cor, float alfa) {
        if (fn == fx.length) {
            int n = fn * 2;
            fx = java.util.Arrays.copyOf(fx, n);
            fy = java.util.Arrays.copyOf(fy, n);
            fz = java.util.Arrays.copyOf(fz, n);
            fm = java.util.Arrays.copyOf(fm, n);
            fa = java.util.Arrays.copyOf(fa, n);
            fc = java.util.Arrays.copyOf(fc, n);
        }
        fx[fn] = x; fy[fn] = y; fz[fn] = z;
        fm[fn] = meia; fc[fn] = cor; fa[fn] = alfa;
        fn++;
        return this;
    }

    /** Fecha a fita com bordas macias (o alfa cai a 0 nas bordas). */
    public void fim() {
        fim(true);
    }

    /**
     * Fecha a fita. Macia: cada lado vai do alfa do nó, no eixo, a 0 na borda. Dura: a faixa
     * inteira tem o alfa do nó.
     */
    public void fim(boolean macia) {
        int n = fn;
        fn = 0;
        if (n < 2 || s == null) return;
        float pwx = 0f, pwy = 0f, pwz = 0f;
        for (int i = 0; i < n; i++) {
            int a = Math.max(0, i - 1), b = Math.min(n - 1, i + 1);
            float tx = fx[b] - fx[a], ty = fy[b] - fy[a], tz = fz[b] - fz[a];
            float ex = ox - fx[i], ey = oy - fy[i], ez = oz - fz[i];
            // lado = t x e, perpendicular ao eixo e ao olhar
            float wx = ty * ez - tz * ey, wy = tz * ex - tx * ez, wz = tx * ey - ty * ex;
            float wl = (float) Math.sqrt(wx * wx + wy * wy + wz * wz);
            if (wl < 1.0e-9f) {
                // eixo apontado para o olho: repete o lado anterior
                wx = pwx; wy = pwy; wz = pwz;
            } else {
                wx /= wl; wy /= wl; wz /= wl;
            }
            if (i > 0) {
                int j = i - 1;
                float mj = fm[j], mi = fm[i];
                if (macia) {
                    for (int lado = -1; lado <= 1; lado += 2) {
                        LuzMalha.quad4(s, passe,
                                fx[j], fy[j], fz[j],
                                fx[i], fy[i], fz[i],
                                fx[i] + wx * mi * lado, fy[i] + wy * mi * lado, fz[i] + wz * mi * lado,
                                fx[j] + pwx * mj * lado, fy[j] + pwy * mj * lado, fz[j] + pwz * mj * lado,
                                fc[j], fc[i], fc[i], fc[j], fa[j], fa[i], 0f, 0f);
                    }
                } else {
                    LuzMalha.quad4(s, passe,
                            fx[j] - pwx * mj, fy[j] - pwy * mj, fz[j] - pwz * mj,
                            fx[i] - wx * mi, fy[i] - wy * mi, fz[i] - wz * mi,
                            fx[i] + wx * mi, fy[i] + wy * mi, fz[i] + wz * mi,
                            fx[j] + pwx * mj, fy[j] + pwy * mj, fz[j] + pwz * mj,
                            fc[j], fc[i], fc[i], fc[j], fa[j], fa[i], fa[i], fa[j]);
                }
            }
            pwx = wx; pwy = wy; pwz = wz;
        }
    }

    // ---------------- linhas ----------------

    /** Traço voltado para o olho de a até b, com meia largura {@code larg}. */
    public void linha(float ax, float ay, float az, float bx, float by, float bz, float larg, int cor, float alfa) {
        linha(ax, ay, az, bx, by, bz, larg, cor, cor, alfa, alfa);
    }

    /** Traço de a (cor ca, alfa aa) até b (cor cb, alfa ba). */
    public void linha(float ax, float ay, float az, float bx, float by, float bz, float larg,
                      int ca, int cb, float aa, float ba) {
        if (aa <= 0.001f && ba <= 0.001f) return;
        fita();
        ponto(ax, ay, az, larg, ca, aa);
        ponto(bx, by, bz, larg, cb, ba);
        fim(true);
    }

    /**
     * Fio brilhante de a até b: corpo em {@code cor} e núcleo fino em {@code nucleo}; {@code queda}
     * faz o meio do fio cair.
     */
    public void fio(float ax, float ay, float az, float bx, float by, float bz, float larg,
                    int cor, int nucleo, float alfa, float queda) {
        if (alfa <= 0.001f) return;
        int segs = 8;
        for (int camada = 0; camada < 2; camada++) {
            fita();
            for (int k = 0; k <= segs; k++) {
                float u = k / (float) segs;
                float cai = queda * 4f * u * (1f - u);
                ponto(ax + (bx - ax) * u, ay + (by - ay) * u - cai, az + (bz - az) * u,
                        camada == 0 ? larg : larg * 0.35f, camada == 0 ? cor : nucleo,
                        camada == 0 ? alfa * 0.8f : alfa);
            }
            fim(true);
        }
    }

    /**
     * Raio em zigue-zague de a até b, com {@code degraus} trechos; cada vértice interno se desvia
     * até {@code desvio} para os lados, pelo acaso da {@code semente}. Corpo em {@code cor},
     * núcleo em {@code nucleo}.
     */
    public void raio(float ax, float ay, float az, float bx, float by, float bz, float larg, float desvio,
                     int cor, int nucleo, float alfa, double semente, int degraus) {
        if (alfa <= 0.001f || degraus <= 0) return;
        float tx = bx - ax, ty = by - ay, tz = bz - az;
        float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (tl < 1.0e-6f) return;
        tx /= tl; ty /= tl; tz /= tl;
        // p e q perpendiculares ao eixo
        float hx = Math.abs(ty) < 0.9f ? 0f : 1f, hy = Math.abs(ty) < 0.9f ? 1f : 0f;
        float px = ty * 0f - tz * hy, py = tz * hx - tx * 0f, pz = tx * hy - ty * hx;
        float pl = (float) Math.max(1.0e-9, Math.sqrt(px * px + py * py + pz * pz));
        px /= pl; py /= pl; pz /= pl;
        float qx = ty * pz - tz * py, qy = tz * px - tx * pz, qz = tx * py - ty * px;
        for (int camada = 0; camada < 2; camada++) {
            fita();
            for (int k = 0; k <= degraus; k++) {
                float u = k / (float) degraus;
                float dp = 0f, dq = 0f;
                if (k > 0 && k < degraus) {
                    dp = (float) (LuzMalha.acaso(semente, k * 2.0) * 2.0 - 1.0) * desvio;
                    dq = (float) (LuzMalha.acaso(semente + 7.31, k * 2.0 + 1.0) * 2.0 - 1.0) * desvio;
                }
                ponto(ax + (bx - ax) * u + px * dp + qx * dq,
                        ay + (by - ay) * u + py * dp + qy * dq,
                        az + (bz - az) * u + pz * dp + qz * dq,
                        camada == 0 ? larg : larg * 0.4f, camada == 0 ? cor : nucleo,
                        camada == 0 ? alfa * 0.85f : alfa);
            }
            fim(true);
        }
    }

    // ---------------- voltados para o olho ----------------

    /** Brilho redondo: centro em alfa, borda em 0. */
    public void brilho(float x, float y, float z, float raio, int cor, float alfa, int passos) {
        disco(x, y, z, raio, cor, alfa, cor, 0f, passos);
    }

    /** Disco voltado para o olho: centro (cor, alfa) até a borda (bordo, alfaBorda). */
    public void disco(float x, float y, float z, float raio, int cor, float alfa, int bordo, float alfaBorda, int passos) {
        if (raio <= 1.0e-5f || (alfa <= 0.002f && alfaBorda <= 0.002f)) return;
        base(x, y, z);
        leque(x, y, z, rx, ry, rz, ux, uy, uz, 0f, raio, cor, alfa, bordo, alfaBorda, 0.0, 2 * Math.PI, passos);
    }

    /** Anel voltado para o olho, de meia largura {@code meia}, macio nas bordas. */
    public void anel(float x, float y, float z, float raio, float meia, int cor, float alfa, int passos) {
        if (alfa <= 0.002f) return;
        base(x, y, z);
        anelPlano(x, y, z, rx, ry, rz, ux, uy, uz, raio, meia, cor, cor, alfa, 0.0, 2 * Math.PI, passos);
    }

    /**
     * Estrela de quatro pontas voltada para o olho, girada por {@code giro}: centro em
     * {@code nucleo} com alfa, pontas em {@code cor} apagando.
     */
    public void estrela(float x, float y, float z, float r, int cor, int nucleo, float alfa, float giro) {
        if (r <= 1.0e-4f || alfa <= 0.005f) return;
        base(x, y, z);
        float a = Math.min(1f, alfa);
        float larg = r * 0.16f;
        for (int k = 0; k < 4; k++) {
            double ang = giro + k * Math.PI / 2.0;
            float c = (float) Math.cos(ang), sn = (float) Math.sin(ang);
            // ponta ao longo de d, lados ao longo de e (d girado 90 graus)
            float dx = rx * c + ux * sn, dy = ry * c + uy * sn, dz = rz * c + uz * sn;
            float ex = -rx * sn + ux * c, ey = -ry * sn + uy * c, ez = -rz * sn + uz * c;
            float px = x + dx * r, py = y + dy * r, pz = z + dz * r;
            tri(x, y, z, nucleo, a, x + ex * larg, y + ey * larg, z + ez * larg, cor, 0f, px, py, pz, cor, 0f);
            tri(x, y, z, nucleo, a, px, py, pz, cor, 0f, x - ex * larg, y - ey * larg, z - ez * larg, cor, 0f);
        }
        disco(x, y, z, r * 0.22f, nucleo, a, cor, 0f, 10);
    }

    /** Polígono regular cheio no plano (r, u): centro (corCentro, alfaCentro) até a borda. */
    public void poligono(float x, float y, float z, float rx, float ry, float rz, float ux, float uy, float uz,
                         float raio, int lados, double giro, int corCentro, float alfaCentro, int corBorda, float alfaBorda) {
        if (lados < 3) return;
        leque(x, y, z, rx, ry, rz, ux, uy, uz, 0f, raio, corCentro, alfaCentro, corBorda, alfaBorda,
                giro, giro + 2 * Math.PI, lados);
    }

    /** Contorno de polígono regular no plano (r, u), com meia largura {@code larg}. */
    public void poligonoLinha(float x, float y, float z, float rx, float ry, float rz, float ux, float uy, float uz,
                              float raio, int lados, double giro, float larg, int cor, float alfa) {
        if (lados < 3) return;
        anelPlano(x, y, z, rx, ry, rz, ux, uy, uz, raio, larg, cor, cor, alfa, giro, giro + 2 * Math.PI, lados);
    }

    // ---------------- no plano ----------------

    /**
     * Arco de anel no plano (u, v), do ângulo a0 a a1: cor ca no raio, cb nas bordas (raio ±
     * meia), que apagam.
     */
    public void anelPlano(float x, float y, float z, float ux, float uy, float uz, float vx, float vy, float vz,
                          float raio, float meia, int ca, int cb, float alfa, double a0, double a1, int passos) {
        if (s == null || passos <= 0 || alfa <= 0.002f) return;
        for (int i = 0; i < passos; i++) {
            double t0 = a0 + (a1 - a0) * i / passos;
            double t1 = a0 + (a1 - a0) * (i + 1) / passos;
            float c0 = (float) Math.cos(t0), s0 = (float) Math.sin(t0);
            float c1 = (float) Math.cos(t1), s1 = (float) Math.sin(t1);
            float dx0 = ux * c0 + vx * s0, dy0 = uy * c0 + vy * s0, dz0 = uz * c0 + vz * s0;
            float dx1 = ux * c1 + vx * s1, dy1 = uy * c1 + vy * s1, dz1 = uz * c1 + vz * s1;
            for (int lado = -1; lado <= 1; lado += 2) {
                float ro = raio + meia * lado;
                LuzMalha.quad4(s, passe,
                        x + dx0 * raio, y + dy0 * raio, z + dz0 * raio,
                        x + dx1 * raio, y + dy1 * raio, z + dz1 * raio,
                        x + dx1 * ro, y + dy1 * ro, z + dz1 * ro,
                        x + dx0 * ro, y + dy0 * ro, z + dz0 * ro,
                        ca, ca, cb, cb, alfa, alfa, 0f, 0f);
            }
        }
    }

    /** Anel deitado no chão (plano XZ). */
    public void anelChao(float x, float y, float z, float raio, float meia, int ca, int cb, float alfa, int passos) {
        anelPlano(x, y, z, 1f, 0f, 0f, 0f, 0f, 1f, raio, meia, ca, cb, alfa, 0.0, 2 * Math.PI, passos);
    }

    /** Disco no plano (u, v), de raioDentro a raio: cor do centro até a cor da borda. */
    public void discoPlano(float x, float y, float z, float ux, float uy, float uz, float vx, float vy, float vz,
                           float raioDentro, float raio, int cor, float alfa, int bordo, float alfaBorda, int passos) {
        leque(x, y, z, ux, uy, uz, vx, vy, vz, raioDentro, raio, cor, alfa, bordo, alfaBorda, 0.0, 2 * Math.PI, passos);
    }

    /** Disco deitado no chão (plano XZ). */
    public void discoChao(float x, float y, float z, float raioDentro, float raio, int cor, float alfa,
                          int bordo, float alfaBorda, int passos) {
        leque(x, y, z, 1f, 0f, 0f, 0f, 0f, 1f, raioDentro, raio, cor, alfa, bordo, alfaBorda, 0.0, 2 * Math.PI, passos);
    }

    /** Coroa deitada no chão, de raioDentro a raio e do ângulo a0 a a1. */
    public void coroa(float x, float y, float z, float raioDentro, float raio, int cor, float alfa,
                      int bordo, float alfaBorda, double a0, double a1, int passos) {
        leque(x, y, z, 1f, 0f, 0f, 0f, 0f, 1f, raioDentro, raio, cor, alfa, bordo, alfaBorda, a0, a1, passos);
    }

    // Leque (raioDentro <= 0) ou coroa no plano (u, v).
    private void leque(float x, float y, float z, float ux, float uy, float uz, float vx, float vy, float vz,
                       float r0, float r1, int c0, float a0, int c1, float a1, double ang0, double ang1, int passos) {
        if (s == null || passos <= 0 || r1 <= 1.0e-6f || (a0 <= 0.002f && a1 <= 0.002f)) return;
        for (int i = 0; i < passos; i++) {
            double t0 = ang0 + (ang1 - ang0) * i / passos;
            double t1 = ang0 + (ang1 - ang0) * (i + 1) / passos;
            float cs0 = (float) Math.cos(t0), sn0 = (float) Math.sin(t0);
            float cs1 = (float) Math.cos(t1), sn1 = (float) Math.sin(t1);
            float dx0 = ux * cs0 + vx * sn0, dy0 = uy * cs0 + vy * sn0, dz0 = uz * cs0 + vz * sn0;
            float dx1 = ux * cs1 + vx * sn1, dy1 = uy * cs1 + vy * sn1, dz1 = uz * cs1 + vz * sn1;
            if (r0 <= 1.0e-6f) {
                LuzMalha.tri3(s, passe, x, y, z, c0, a0,
                        x + dx0 * r1, y + dy0 * r1, z + dz0 * r1, c1, a1,
                        x + dx1 * r1, y + dy1 * r1, z + dz1 * r1, c1, a1);
            } else {
                LuzMalha.quad4(s, passe,
                        x + dx0 * r0, y + dy0 * r0, z + dz0 * r0,
                        x + dx1 * r0, y + dy1 * r0, z + dz1 * r0,
                        x + dx1 * r1, y + dy1 * r1, z + dz1 * r1,
                        x + dx0 * r1, y + dy0 * r1, z + dz0 * r1,
                        c0, c0, c1, c1, a0, a0, a1, a1);
            }
        }
    }

    // ---------------- sólidos ----------------

    /**
     * Placa (caixa fina) centrada em (x, y, z): meia extensão {@code meiaU} ao longo de u,
     * {@code meiaV} ao longo de v e espessura {@code esp} ao longo de u x v. As faces laterais
     * saem um pouco mais escuras.
     */
    public void placa(float x, float y, float z, float ux, float uy, float uz, float vx, float vy, float vz,
                      float meiaU, float meiaV, float esp, int cor, float alfa) {
        if (s == null || alfa <= 0.002f) return;
        float wx = uy * vz - uz * vy, wy = uz * vx - ux * vz, wz = ux * vy - uy * vx;
        float wl = (float) Math.sqrt(wx * wx + wy * wy + wz * wz);
        if (wl < 1.0e-9f) return;
        float h = esp * 0.5f / wl;
        wx *= h; wy *= h; wz *= h;
        float ax = ux * meiaU, ay = uy * meiaU, az = uz * meiaU;
        float bx = vx * meiaV, by = vy * meiaV, bz = vz * meiaV;
        int lado = LuzMalha.mul(cor, 0.78f);
        float[] c = cantos;
        // oito cantos: (±a ±b ±w)
        int k = 0;
        for (int sw = -1; sw <= 1; sw += 2) {
            for (int q = 0; q < 4; q++) {
                int sa = (q == 0 || q == 3) ? -1 : 1;
                int sb = q < 2 ? -1 : 1;
                c[k++] = x + ax * sa + bx * sb + wx * sw;
                c[k++] = y + ay * sa + by * sb + wy * sw;
                c[k++] = z + az * sa + bz * sb + wz * sw;
            }
        }
        // frente (+w) e verso (-w)
        quadDe(c, 12, 15, 18, 21, cor, alfa);
        quadDe(c, 9, 6, 3, 0, cor, alfa);
        // quatro paredes
        for (int q = 0; q < 4; q++) {
            int a = q * 3, b = ((q + 1) % 4) * 3;
            quadDe(c, a, b, 12 + b, 12 + a, lado, alfa);
        }
    }

    private void quadDe(float[] c, int a, int b, int d, int e, int cor, float alfa) {
        LuzMalha.quad4(s, passe, c[a], c[a + 1], c[a + 2], c[b], c[b + 1], c[b + 2],
                c[d], c[d + 1], c[d + 2], c[e], c[e + 1], c[e + 2], cor, cor, cor, cor, alfa, alfa, alfa, alfa);
    }

    /**
     * Tronco de cone de a (raio r0) até b (raio r1), sem tampas: a cor vai de {@code corBase} a
     * {@code corTopo} ao longo do eixo e puxa para {@code corAresta} onde a superfície foge do
     * olho.
     */
    public void cone(float ax, float ay, float az, float bx, float by, float bz, float r0, float r1,
                     int corBase, int corTopo, int corAresta, float alfa, int lados) {
        if (s == null || lados < 3 || alfa <= 0.002f) return;
        float tx = bx - ax, ty = by - ay, tz = bz - az;
        float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (tl < 1.0e-6f) return;
        tx /= tl; ty /= tl; tz /= tl;
        float hx = Math.abs(ty) < 0.9f ? 0f : 1f, hy = Math.abs(ty) < 0.9f ? 1f : 0f;
        float px = -tz * hy, py = tz * hx, pz = tx * hy - ty * hx;
        float pl = (float) Math.max(1.0e-9, Math.sqrt(px * px + py * py + pz * pz));
        px /= pl; py /= pl; pz /= pl;
        float qx = ty * pz - tz * py, qy = tz * px - tx * pz, qz = tx * py - ty * px;
        float mx = (ax + bx) * 0.5f, my = (ay + by) * 0.5f, mz = (az + bz) * 0.5f;
        float ex = ox - mx, ey = oy - my, ez = oz - mz;
        float el = (float) Math.max(1.0e-6, Math.sqrt(ex * ex + ey * ey + ez * ez));
        ex /= el; ey /= el; ez /= el;
        for (int i = 0; i < lados; i++) {
            double t0 = 2 * Math.PI * i / lados, t1 = 2 * Math.PI * (i + 1) / lados;
            float c0 = (float) Math.cos(t0), s0 = (float) Math.sin(t0);
            float c1 = (float) Math.cos(t1), s1 = (float) Math.sin(t1);
            float d0x = px * c0 + qx * s0, d0y = py * c0 + qy * s0, d0z = pz * c0 + qz * s0;
            float d1x = px * c1 + qx * s1, d1y = py * c1 + qy * s1, d1z = pz * c1 + qz * s1;
            float aresta0 = 1f - Math.abs(d0x * ex + d0y * ey + d0z * ez);
            float aresta1 = 1f - Math.abs(d1x * ex + d1y * ey + d1z * ez);
            int cb0 = Cor.mix(corBase, corAresta, aresta0 * aresta0);
            int cb1 = Cor.mix(corBase, corAresta, aresta1 * aresta1);
            int ct0 = Cor.mix(corTopo, corAresta, aresta0 * aresta0);
            int ct1 = Cor.mix(corTopo, corAresta, aresta1 * aresta1);
            LuzMalha.quad4(s, passe,
                    ax + d0x * r0, ay + d0y * r0, az + d0z * r0,
                    ax + d1x * r0, ay + d1y * r0, az + d1z * r0,
                    bx + d1x * r1, by + d1y * r1, bz + d1z * r1,
                    bx + d0x * r1, by + d0y * r1, bz + d0z * r1,
                    cb0, cb1, ct1, ct0, alfa, alfa, alfa, alfa);
        }
    }

    /**
     * Esfera sombreada com luz de cima: o lado aceso vai a {@code corLuz}, o meio fica em
     * {@code corMeio}, o lado de baixo em {@code corSombra}, e a borda vista pelo olho puxa para
     * {@code corBorda}. {@code passos} divide a volta; as faixas de altura são a metade.
     */
    public void esfera(float x, float y, float z, float raio, int corLuz, int corMeio, int corSombra, int corBorda,
                       float alfa, int passos) {
        if (s == null || raio <= 1.0e-5f || alfa <= 0.002f) return;
        int voltas = Math.max(6, Math.min(48, passos));
        int faixas = Math.max(3, voltas / 2);
        float[] a = esferaA;
        float[] b = esferaB;
        for (int f = 0; f <= faixas; f++) {
            double lat = Math.PI * f / faixas;
            float sy = (float) Math.cos(lat), sr = (float) Math.sin(lat);
            for (int i = 0; i <= voltas; i++) {
                double lon = 2 * Math.PI * (i % voltas) / voltas;
                float dx = (float) Math.cos(lon) * sr, dz = (float) Math.sin(lon) * sr;
                float px = x + dx * raio, py = y + sy * raio, pz = z + dz * raio;
                float luz = 0.5f + 0.5f * sy;
                int cor = luz >= 0.5f ? Cor.mix(corMeio, corLuz, (luz - 0.5f) * 2f)
                        : Cor.mix(corSombra, corMeio, luz * 2f);
                float ex = ox - px, ey = oy - py, ez = oz - pz;
                float el = (float) Math.max(1.0e-6, Math.sqrt(ex * ex + ey * ey + ez * ez));
                float borda = 1f - Math.abs((dx * ex + sy * ey + dz * ez) / el);
                cor = Cor.mix(cor, corBorda, borda * borda);
                int k = i * 5;
                b[k] = px; b[k + 1] = py; b[k + 2] = pz; b[k + 3] = alfa;
                b[k + 4] = Float.intBitsToFloat(cor & 0xFFFFFF);
            }
            if (f > 0) {
                for (int i = 0; i < voltas; i++) {
                    int p = i * 5, q = (i + 1) * 5;
                    LuzMalha.quad4(s, passe, a[p], a[p + 1], a[p + 2], a[q], a[q + 1], a[q + 2],
                            b[q], b[q + 1], b[q + 2], b[p], b[p + 1], b[p + 2],
                            Float.floatToRawIntBits(a[p + 4]), Float.floatToRawIntBits(a[q + 4]),
                            Float.floatToRawIntBits(b[q + 4]), Float.floatToRawIntBits(b[p + 4]),
                            a[p + 3], a[q + 3], b[q + 3], b[p + 3]);
                }
            }
            float[] t = a;
            a = b;
            b = t;
        }
    }
}
