package com.dragonminez.champions.armas.cliente.cena;

/**
 * Matemática pura dos quadros relativos à encenação: converte entre o quadro
 * LOCAL da cena (yaw em GRAUS) e o MUNDO, a partir da âncora e do yaw da cena.
 */
public final class QuadroCena {

    /** Graus para radianos. */
    public static final double RAD = 0.017453292519943295;

    private QuadroCena() {}

    /** Local → mundo: âncora + yaw da cena + ponto local, gravado em [o] no offset [k]. */
    public static void paraMundo(double ox, double oy, double oz, double yawCena,
                                 double x, double y, double z, double[] o, int k) {
        // Local x maps to world (-s, c) and local z to (-c, -s). Example: yawCena 0 sends local
        // (1,0,0) to world +z and local +z to world -x.
        double s = Math.sin(yawCena * RAD), c = Math.cos(yawCena * RAD);
        o[k] = ox + -s * x + -c * z;
        o[k + 1] = oy + y;
        o[k + 2] = oz + c * x + -s * z;
    }

    /** Direção do quadro local pro mundo (só gira, não translada). */
    public static void dirParaMundo(double yawCena, double x, double y, double z, double[] o, int k) {
        double s = Math.sin(yawCena * RAD), c = Math.cos(yawCena * RAD);
        o[k] = -s * x + -c * z;
        o[k + 1] = y;
        o[k + 2] = c * x + -s * z;
    }

    /** Yaw local → yaw do mundo. */
    public static double yawParaMundo(double yawCena, double yc) {
        // The local yaw becomes a local direction, is rotated like dirParaMundo, and is read back
        // with atan2(-x, z). Example: yawCena 0 and yc 90 give -90.
        double dx = Math.cos(yc * RAD), dz = -Math.sin(yc * RAD);
        double s = Math.sin(yawCena * RAD), c = Math.cos(yawCena * RAD);
        double wx = -s * dx + -c * dz, wz = c * dx + -s * dz;
        return Math.atan2(-wx, wz) / RAD;
    }

    /** Mundo → local, NO PLANO, gravado em [o] no offset [k]. */
    public static void paraCena(double ox, double oz, double yawCena,
                                double wx, double wz, double[] o, int k) {
        double s = Math.sin(yawCena * RAD), c = Math.cos(yawCena * RAD);
        double dx = wx - ox, dz = wz - oz;
        // This is the inverse of the planar rotation in paraMundo. Feeding it a paraMundo result
        // returns the original x and z.
        o[k] = dx * -s + dz * c;
        o[k + 1] = dx * -c + dz * -s;
    }

    /** Diferença angular no menor arco, em graus, em [-180, 180). */
    public static double difAng(double a, double b) {
        // Java % keeps the sign of a, so d is in (-360, 360) before the adjustment. Example:
        // difAng(10, 350) = 20.
        double d = (a - b) % 360.0;
        if (d < -180) d += 360;
        if (d >= 180) d -= 360;
        return d;
    }

    /** Curva de encaixe em k∈[0,1]: 0=linear, 1=ease out, 2=ease in-out. */
    public static double curva(int tipo, double k) {
        k = Math.max(0, Math.min(1, k));
        // Type 1 is cubic ease out, 1-(1-k)^3. Type 2 is smoothstep. Any other type is linear.
        return tipo == 1 ? 1 - (1 - k) * (1 - k) * (1 - k)
                : tipo == 2 ? k * k * (3 - 2 * k) : k;
    }

    /**
     * Interpola o caminho (4 números por amostra, uma a cada 50 ms) em [t]; numa
     * amostra que é salto, não interpola até ela.
     */
    public static void caminhoEm(double[] cm, int n, double t, double[] saltos, double[] o) {
        // Sample index is t/50, clamped to the path. Example: t 125 gives i 2, j 3 and a 0.5.
        double x = Math.max(0, Math.min(n - 1, t / 50));
        int i = (int) Math.floor(x), j = i + 1 < n ? i + 1 : i;
        double a = x - i;
        if (saltos != null) for (double s : saltos)
            if (s == j * 50.0 && j != i) {
                a = 0;
                break;
            }
        for (int q = 0; q < 3; q++) o[q] = cm[i * 4 + q] + (cm[j * 4 + q] - cm[i * 4 + q]) * a;
        // Yaw blends along the shortest arc, so 350 to 10 passes through 0.
        o[3] = cm[i * 4 + 3] + difAng(cm[j * 4 + 3], cm[i * 4 + 3]) * a;
    }

    /**
     * Câmera em [t]: lerp smoothstep entre dois pontos, salvo CORTE. Escreve em [o]:
     * 0-2 posição, 3-5 alvo, 6 fov. Devolve false sem pontos.
     */
    public static boolean camera(CenaDados c, double t, double[] o) {
        int n = c.camN;
        if (n == 0) return false;
        int i = 0;
        while (i + 1 < n && c.camT[i + 1] <= t) i++;
        double u = 0;
        boolean temB = i + 1 < n;
        // If the next point is a cut, hold point i until its time arrives.
        if (temB && t > c.camT[i] && !c.camCorte[i + 1]) {
            // The 1e-6 floor avoids dividing by zero when two points share a time.
            u = Math.min(1.0, (t - c.camT[i]) / Math.max(1e-6, c.camT[i + 1] - c.camT[i]));
            u = u * u * (3 - 2 * u);
        }
        for (int q = 0; q < 3; q++) {
            double pa = c.camPos[i * 3 + q], aa = c.camAlvo[i * 3 + q];
            o[q] = temB && u > 0 ? pa + (c.camPos[(i + 1) * 3 + q] - pa) * u : pa;
            o[3 + q] = temB && u > 0 ? aa + (c.camAlvo[(i + 1) * 3 + q] - aa) * u : aa;
        }
        o[6] = temB && u > 0 ? c.camFov[i] + (c.camFov[i + 1] - c.camFov[i]) * u : c.camFov[i];
        return true;
    }

    /** Quantidade de cortes de câmera até [t]. */
    public static int corte(CenaDados c, double t) {
        int i = 0, k = 0;
        // Counts the cut points already reached, which gives a count that only grows with t.
        while (i + 1 < c.camN && c.camT[i + 1] <= t) {
            i++;
            if (c.camCorte[i]) k++;
        }
        return k;
    }

    /** Amostra a lâmina em [t] (resolução de subtique, lerp). false = sem amostras. */
    public static boolean lamina(CenaDados c, double t, double[] o) {
        if (c.lamN == 0) return false;
        // One blade sample every 25 ms (SUB), clamped to the last sample.
        double x = Math.max(0, Math.min(c.lamN - 1, t / 25));
        int i = (int) Math.floor(x), j = Math.min(c.lamN - 1, i + 1);
        double a = x - i;
        for (int q = 0; q < 6; q++) o[q] = c.lam[i * 6 + q] + (c.lam[j * 6 + q] - c.lam[i * 6 + q]) * a;
        return true;
    }
}
