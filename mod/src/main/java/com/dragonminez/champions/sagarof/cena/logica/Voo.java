package com.dragonminez.champions.sagarof.cena.logica;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.phys.Vec3;

/**
 * O voo da câmera como trilho liso no tempo: olho, alvo, FOV e rolo são interpolados por
 * spline cúbica sobre tempos não-uniformes, passando por cada chave.
 */
public final class Voo {

    /** Uma posição em função do tempo. */
    public interface Onde {
        Vec3 em(double t);

        static Onde fixo(double x, double y, double z) {
            Vec3 p = new Vec3(x, y, z);
            return t -> p;
        }

        default Onde mais(double dx, double dy, double dz) {
            return t -> em(t).m_82520_(dx, dy, dz);
        }

        /** Média gaussiana de 9 amostras em [t - janela, t + janela]. */
        default Onde macio(double janela) {
            return t -> {
                Vec3 soma = Vec3.f_82478_;
                double peso = 0;
                for (int k = -4; k <= 4; k++) {
                    // The weights are exp(-k²/6), with samples spaced janela/4 apart. The outer
                    // weight at k = ±4 is about 0.07.
                    double w = Math.exp(-k * k / 6.0);
                    soma = soma.m_82549_(em(t + janela * k / 4.0).m_82490_(w));
                    peso += w;
                }
                return soma.m_82490_(1.0 / peso);
            };
        }
    }

    private record Chave(double t, Onde olho, Onde alvo, double fov, double rolo) {}

    private final List<Chave> chaves = new ArrayList<>();
    private boolean repousoNoComeco;
    private boolean repousoNoFim;

    private double[][] segundas;   // [i][j]: segunda derivada no nó j da base que vale 1 na chave i
    private double[] ts;

    private Voo() {}

    public static Voo de() {
        return new Voo();
    }

    /** Chave livre: olho e alvo como funções do tempo. Os tempos devem ser crescentes. */
    public Voo chave(double t, Onde olho, Onde alvo, double fov, double rolo) {
        // Equal times are rejected, and so is NaN, because the comparison is false. The first key
        // is accepted without a check.
        if (!chaves.isEmpty() && !(t > chaves.get(chaves.size() - 1).t)) {
            throw new IllegalArgumentException("voo: chaves em ordem crescente (" + t + ")");
        }
        chaves.add(new Chave(t, olho, alvo, fov, rolo));
        // Changing the keys invalidates the cached bases.
        segundas = null;
        return this;
    }

    /** Chave com olho e alvo fixos. */
    public Voo chave(double t, double x1, double y1, double z1, double x2, double y2, double z2, double fov, double rolo) {
        return chave(t, Onde.fixo(x1, y1, z1), Onde.fixo(x2, y2, z2), fov, rolo);
    }

    /** Órbita em torno de um centro: fatiada em chaves igualmente espaçadas no tempo, com
     *  raio, altura, ângulo, FOV e rolo variando pela curva dada. */
    public Voo orbita(double t0, double t1, int chaves, java.util.function.DoubleUnaryOperator curva,
                      Onde centro, double raio0, double raio1, double alt0, double alt1,
                      double ang0, double ang1, Onde alvo,
                      double fov0, double fov1, double rolo0, double rolo1) {
        for (int k = 0; k < chaves; k++) {
            // Key k sits at u = k/(chaves-1). Times are spread linearly in u, while the curve
            // shapes only the interpolated parameters.
            double u = k / (double) (chaves - 1);
            double s = curva.applyAsDouble(u);
            double ang = Math.toRadians(ang0 + (ang1 - ang0) * s);
            double raio = raio0 + (raio1 - raio0) * s;
            double alt = alt0 + (alt1 - alt0) * s;
            // An angle of 0 points along +x and 90 along +z. The height is added on y.
            double dx = Math.cos(ang) * raio, dz = Math.sin(ang) * raio;
            chave(t0 + (t1 - t0) * u,
                  t -> centro.em(t).m_82520_(dx, alt, dz),
                  alvo,
                  fov0 + (fov1 - fov0) * s, rolo0 + (rolo1 - rolo0) * s);
        }
        return this;
    }

    /** Cópia do voo com todas as chaves deslocadas no tempo. */
    public Voo desloca(double dt) {
        // The cached bases are not copied, so the new flight recomputes them on first use. The
        // Onde functions are shared, not copied.
        Voo nova = new Voo();
        for (Chave k : chaves) {
            nova.chaves.add(new Chave(k.t + dt, k.olho, k.alvo, k.fov, k.rolo));
        }
        nova.repousoNoComeco = this.repousoNoComeco;
        nova.repousoNoFim = this.repousoNoFim;
        return nova;
    }

    /** Velocidade zero na primeira chave. */
    public Voo parte() {
        this.repousoNoComeco = true;
        this.segundas = null;
        return this;
    }

    /** Velocidade zero na última chave. */
    public Voo assenta() {
        this.repousoNoFim = true;
        this.segundas = null;
        return this;
    }

    public double comeco() {
        return chaves.get(0).t;
    }

    public double fim() {
        return chaves.get(chaves.size() - 1).t;
    }

    /** Calcula, uma vez por conjunto de chaves, as segundas derivadas de cada base. */
    private void preparar() {
        if (segundas != null) {
            return;
        }
        int n = chaves.size();
        if (n == 0) {
            throw new IllegalStateException("voo sem chaves");
        }
        ts = new double[n];
        for (int i = 0; i < n; i++) {
            ts[i] = chaves.get(i).t;
        }
        double[][] seg = new double[n][];
        for (int i = 0; i < n; i++) {
            double[] y = new double[n];
            y[i] = 1.0;
            // The spline is linear in the key values, so it is solved once per unit vector.
            // Interpolating any quantity then becomes a weighted sum of its keys, costing n
            // tridiagonal solves per key change.
            seg[i] = segunda(ts, y, repousoNoComeco, repousoNoFim);
        }
        segundas = seg;
    }

    /**
     * Segundas derivadas da spline cúbica pelos valores y nos tempos ts, resolvendo o sistema
     * tridiagonal por Thomas. Pontas naturais, ou de derivada zero quando há repouso.
     */
    private static double[] segunda(double[] ts, double[] y, boolean parte, boolean assenta) {
        int n = ts.length;
        double[] m = new double[n];
        // With two keys and free ends, natural end conditions make every second derivative zero,
        // which is plain linear interpolation.
        if (n < 2 || (n == 2 && !parte && !assenta)) {
            return m;
        }
        double[] sub = new double[n];
        double[] dia = new double[n];
        double[] sob = new double[n];
        for (int j = 0; j < n; j++) {
            double intx = j > 0 ? ts[j] - ts[j - 1] : 0;
            double intx1 = j < n - 1 ? ts[j + 1] - ts[j] : 0;
            if (j == 0) {
                if (parte) {
                    // Clamped start row: h/3·m0 + h/6·m1 = (y1 - y0)/h, which forces zero slope at
                    // the first key.
                    dia[0] = intx1 / 3.0;
                    sob[0] = intx1 / 6.0;
                    m[0] = (y[1] - y[0]) / intx1;
                } else {
                    // Natural end: a diagonal of 1 with a right-hand side of 0 forces m = 0.
                    dia[0] = 1.0;
                }
            } else if (j == n - 1) {
                if (assenta) {
                    sub[n - 1] = intx / 6.0;
                    dia[n - 1] = intx / 3.0;
                    m[n - 1] = -(y[n - 1] - y[n - 2]) / intx;
                } else {
                    dia[n - 1] = 1.0;
                }
            } else {
                sub[j] = intx / 6.0;
                dia[j] = (intx + intx1) / 3.0;
                sob[j] = intx1 / 6.0;
                m[j] = (y[j + 1] - y[j]) / intx1 - (y[j] - y[j - 1]) / intx;
            }
        }
        // Eliminação para a frente do Thomas.
        for (int j = 1; j < n; j++) {
            double w = sub[j] / dia[j - 1];
            dia[j] -= w * sob[j - 1];
            m[j] -= w * m[j - 1];
        }
        m[n - 1] /= dia[n - 1];
        for (int j = n - 2; j >= 0; j--) {
            m[j] = (m[j] - sob[j] * m[j + 1]) / dia[j];
        }
        return m;
    }

    /** Pesos de cada chave no valor interpolado em t (t preso ao intervalo das chaves). */
    private double[] pesos(double t) {
        preparar();
        int n = ts.length;
        double[] pesos = new double[n];
        if (n == 1) {
            pesos[0] = 1.0;
            return pesos;
        }
        // Times outside the keys are held at the first or last key.
        double tt = Math.max(ts[0], Math.min(ts[n - 1], t));
        int s = 0;
        // At t equal to the last key, s stays at n - 2 with b = 1, so the last key's value is
        // returned exactly.
        while (s < n - 2 && tt >= ts[s + 1]) {
            s++;
        }
        double intx = ts[s + 1] - ts[s];
        double a = (ts[s + 1] - tt) / intx;
        double b = (tt - ts[s]) / intx;
        // At the middle of a segment a = b = 0.5, so ca = cb = -0.0625·h².
        double ca = (a * a * a - a) * intx * intx / 6.0;
        double cb = (b * b * b - b) * intx * intx / 6.0;
        // Bases sum to the spline through all ones, which is the constant 1. So the weights always
        // add up to 1, and equal keys give a constant result.
        for (int i = 0; i < n; i++) {
            pesos[i] = ca * segundas[i][s] + cb * segundas[i][s + 1];
        }
        pesos[s] += a;
        pesos[s + 1] += b;
        return pesos;
    }

    public Vec3 olho(double t) {
        double[] p = pesos(t);
        Vec3 soma = Vec3.f_82478_;
        for (int i = 0; i < p.length; i++) {
            // Near-zero weights skip the call to em(t), so that position is never evaluated.
            if (Math.abs(p[i]) > 1e-9) {
                // Each key's position is evaluated at the current t, so moving key positions keep
                // their own motion while blended.
                soma = soma.m_82549_(chaves.get(i).olho.em(t).m_82490_(p[i]));
            }
        }
        return soma;
    }

    public Vec3 alvo(double t) {
        double[] p = pesos(t);
        Vec3 soma = Vec3.f_82478_;
        for (int i = 0; i < p.length; i++) {
            if (Math.abs(p[i]) > 1e-9) {
                soma = soma.m_82549_(chaves.get(i).alvo.em(t).m_82490_(p[i]));
            }
        }
        return soma;
    }

    /** FOV interpolado, preso a [10, 110]. */
    public double fov(double t) {
        double[] p = pesos(t);
        double soma = 0;
        for (int i = 0; i < p.length; i++) {
            soma += chaves.get(i).fov * p[i];
        }
        // The spline can overshoot the keys, so the clamp is applied after blending.
        return Math.max(10, Math.min(110, soma));
    }

    public double rolo(double t) {
        double[] p = pesos(t);
        double soma = 0;
        for (int i = 0; i < p.length; i++) {
            soma += chaves.get(i).rolo * p[i];
        }
        return soma;
    }
}
