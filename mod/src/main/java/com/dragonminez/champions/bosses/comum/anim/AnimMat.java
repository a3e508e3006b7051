package com.dragonminez.champions.bosses.comum.anim;

/**
 * Primitivas matemáticas das animações: saturação, interpolação, ângulos enrolados, rotação de
 * direções e curvas. Puro (java.lang.Math, sem classes do Minecraft).
 */
public final class AnimMat {

    /** Dois pi. */
    public static final double TAU = Math.PI * 2.0;

    private AnimMat() {}

    /** Satura um valor em [0, 1]. */
    public static double sat(double x) {
        // NaN fails both comparisons and passes through unchanged.
        return x < 0 ? 0 : (x > 1 ? 1 : x);
    }

    /** Limita um valor em [minimo, maximo]. */
    public static double limitar(double valor, double minimo, double maximo) {
        return valor < minimo ? minimo : (valor > maximo ? maximo : valor);
    }

    /** Interpolação linear de a para b pela fração t. */
    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /** Smoothstep (cúbica): 0 e 1 com velocidade zero nas pontas. */
    public static double su(double x) {
        x = sat(x);
        // Example: su(0.5) = 0.25 * 2 = 0.5.
        return x * x * (3.0 - 2.0 * x);
    }

    /** Smootherstep (quíntica): 0 e 1 com velocidade e aceleração zero nas pontas. */
    public static double su5(double x) {
        x = sat(x);
        // Example: su5(0.5) = 0.125 * 4 = 0.5. The slope 30x²(1-x)² peaks at 1.875 at x = 0.5,
        // which is the constant Inercial.duracao uses.
        return x * x * x * (x * (x * 6.0 - 15.0) + 10.0);
    }

    // ---- ângulos enrolados (delta normalizado para (-pi, pi]) ----

    /** Normaliza um ângulo em radianos para (-pi, pi]. */
    public static double enrolar(double ang) {
        // Java % keeps the sign of the dividend, so r is in (-TAU, TAU) and one correction is
        // enough. Example: 3π/2 becomes -π/2, and -π becomes π.
        double r = ang % TAU;
        if (r > Math.PI) r -= TAU;
        else if (r <= -Math.PI) r += TAU;
        return r;
    }

    /** Delta angular de a para b pelo caminho curto (rad). */
    public static double delta(double a, double b) {
        return enrolar(b - a);
    }

    /** Lerp angular pelo caminho curto (t em 0..1, curva já aplicada pelo chamador). */
    public static double lerpAngulo(double a, double b, double t) {
        return a + delta(a, b) * t;
    }

    /** Normaliza um ângulo em graus para (-180, 180]. */
    public static double enrolarGraus(double angGraus) {
        // Example: 270 becomes -90, and -180 becomes 180.
        double r = angGraus % 360.0;
        if (r > 180.0) r -= 360.0;
        else if (r <= -180.0) r += 360.0;
        return r;
    }

    /** Delta de caminho curto em graus. */
    public static double deltaGraus(double a, double b) {
        return enrolarGraus(b - a);
    }

    /** Lerp angular pelo caminho curto em graus (t aplicado de fora). */
    public static double lerpGraus(double a, double b, double t) {
        // The result is not re-wrapped. Example: lerpGraus(170, -170, 1) = 190.
        return a + deltaGraus(a, b) * t;
    }

    // ---- direções: eixo e ângulo ----

    /** Ângulo entre dois vetores (atan2 do módulo do produto vetorial, estável em 0 e pi). */
    public static double angulo(double ax, double ay, double az, double bx, double by, double bz) {
        double cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
        double sen = Math.sqrt(cx * cx + cy * cy + cz * cz);
        // atan2 of |A×B| and A·B gives [0, π] without unit inputs, and it keeps precision near 0
        // and π.
        return Math.atan2(sen, ax * bx + ay * by + az * bz);
    }

    /** Gira um vetor em torno de um eixo unitário pelo ângulo em rad (Rodrigues). saida[3]. */
    public static void girar(
            double[] v, double eixoX, double eixoY, double eixoZ, double ang, double[] saida) {
        double c = Math.cos(ang), s = Math.sin(ang);
        // All of v is read before saida is written, so v and saida may be the same array. The axis
        // must be unit length for the formula to hold.
        double vx = v[0], vy = v[1], vz = v[2];
        // saida = v*c + (eixo x v)*s + eixo*(eixo.v)*(1-c)
        double cruzX = eixoY * vz - eixoZ * vy;
        double cruzY = eixoZ * vx - eixoX * vz;
        double cruzZ = eixoX * vy - eixoY * vx;
        double dot = (eixoX * vx + eixoY * vy + eixoZ * vz) * (1.0 - c);
        saida[0] = vx * c + cruzX * s + eixoX * dot;
        saida[1] = vy * c + cruzY * s + eixoY * dot;
        saida[2] = vz * c + cruzZ * s + eixoZ * dot;
    }

    /**
     * Eixo unitário + ângulo do arco de A para B. Uso: {@code girar(A, eixo, ang*t, saida)}.
     * Com A e B paralelos ou antiparalelos, o eixo é um perpendicular fixo. eixo[3].
     */
    public static double eixoEAngulo(
            double ax, double ay, double az, double bx, double by, double bz, double[] eixo) {
        double cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
        double sen = Math.sqrt(cx * cx + cy * cy + cz * cz);
        double cos = ax * bx + ay * by + az * bz;
        // 1e-9 is an absolute bound on the unnormalized |A×B|, so it assumes roughly unit-length
        // inputs.
        if (sen < 1e-9) {
            // paralelas (mesmo sentido) ou antiparalelas: perpendicular fixo como eixo
            double px = -ay * ax, py = 1.0 - ay * ay, pz = -ay * az; // Y sem a componente ao longo de A (ou X se A ~ Y)
            double n = Math.sqrt(px * px + py * py + pz * pz);
            if (n > 1e-6) {
                eixo[0] = px / n;
                eixo[1] = py / n;
                eixo[2] = pz / n;
            } else {
                eixo[0] = 1;
                eixo[1] = 0;
                eixo[2] = 0;
            }
            // Returns 0 for the same direction and π for opposite directions. A turn of π about
            // any perpendicular axis takes A onto B.
            return cos >= 0 ? 0 : Math.PI;
        }
        eixo[0] = cx / sen;
        eixo[1] = cy / sen;
        eixo[2] = cz / sen;
        return Math.atan2(sen, cos);
    }

    /** Slerp de direção: gira A em direção a B pela fração f (0..1) seguindo o arco geodésico. */
    public static void slerpDir(double[] a, double[] b, double f, double[] eixo, double[] saida) {
        double ang = eixoEAngulo(a[0], a[1], a[2], b[0], b[1], b[2], eixo);
        // f is not clamped, so values outside 0..1 over-rotate or reverse along the same arc.
        girar(a, eixo[0], eixo[1], eixo[2], ang * f, saida);
    }

    // ---- curvas ----

    /**
     * Catmull-Rom em 1D.
     *
     * @param p0..p3 quatro pontos (a curva vai do p1 ao p2, t em 0..1)
     */
    public static double catmullRom(double p0, double p1, double p2, double p3, double t) {
        double a = -p0 + 3.0 * p1 - 3.0 * p2 + p3;
        double b = 2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3;
        double c = -p0 + p2;
        // This passes through p1 at t=0 and p2 at t=1, with tangent (p2 - p0)/2 at p1.
        return 0.5 * (2.0 * p1 + c * t + b * t * t + a * t * t * t);
    }

    /**
     * Hermite com tangentes explícitas: interpola p0→p1 saindo com velocidade m0 e chegando com
     * velocidade m1, ambas escaladas por {@code h} (duração do trecho).
     */
    public static double hermite(
            double p0, double m0, double p1, double m1, double h, double t) {
        double t2 = t * t, t3 = t2 * t;
        double h00 = 2 * t3 - 3 * t2 + 1, h10 = t3 - 2 * t2 + t;
        double h01 = -2 * t3 + 3 * t2, h11 = t3 - t2;
        // m0 and m1 are per second. Multiplying by h converts them to per unit of t.
        return h00 * p0 + h10 * h * m0 + h01 * p1 + h11 * h * m1;
    }

    // ---- vaivém ----

    /**
     * Onda triangular de período 2*meia com cantos arredondados: dentro de {@code cantos} do fundo e
     * do topo o bico é trocado por uma parábola, que encontra o trecho linear com a mesma inclinação.
     *
     * @param t tempo; meia meia-onda; cantos largura da região arredondada (0 ou menos = triângulo puro)
     * @return deslocamento entre cantos/2 e meia - cantos/2 (entre 0 e meia sem cantos)
     */
    public static double vaivem(double t, double meia, double cantos) {
        double v = t % (2.0 * meia);
        // % keeps the sign of t, so negative times are shifted into [0, 2·meia).
        if (v < 0) v += 2.0 * meia;
        // Folds the second half-period back, giving a triangle from 0 up to meia.
        v = v <= meia ? v : 2.0 * meia - v;
        if (cantos <= 0) return v;
        if (v < cantos) {
            // v²/(2c) + c/2 equals c with slope 1 at v = c, matching the line. Example: with
            // cantos = 2, v = 0 gives 1 and v = 2 gives 2.
            return v * v / (2.0 * cantos) + cantos * 0.5;
        }
        if (meia - v < cantos) {
            double s = meia - v;
            return meia - (s * s / (2.0 * cantos) + cantos * 0.5);
        }
        return v;
    }

}
