package com.dragonminez.champions.bosses.fenda;

import com.dragonminez.champions.galactic.cinematic.client.GalacticRift;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Regras puras da jornada da Fenda Dimensional.
 *
 * <p>Sem classes do Minecraft: tudo aqui recebe e devolve posicoes em
 * {@code double[3]}.
 * <ul>
 *   <li>matematica vetorial e o {@link Quadro} do corredor</li>
 *   <li>a escolha e a nota do lugar de destino (ceu, estrelas, planetas)</li>
 *   <li>os assentos ordenados e as ancoras em volta do anel</li>
 *   <li>o desvio de colisoes passo a passo e o ponto intermediario de contorno</li>
 * </ul>
 *
 * <p>{@code dir = norm(cross(forward, UP))} e {@code cima = cross(dir, forward)}.
 * O {@link Quadro} inclina o eixo {@code x} entre {@code dir} e {@code cima}
 * pelo angulo {@link #INCLINACAO}, e {@code y = cross(z, x)}.
 */
public final class FendaRegras {
    public static final double L = 118.0;

    private FendaRegras() {}

    public static final double INCLINACAO = Math.toRadians(57.0);
    public static final int SEMENTE = 31;

    public static double[] v(double x, double y, double z) {
        return new double[]{x, y, z};
    }

    public static double[] sub(double[] a, double[] b) {
        return v(a[0] - b[0], a[1] - b[1], a[2] - b[2]);
    }

    public static double[] add(double[] a, double[] b) {
        return v(a[0] + b[0], a[1] + b[1], a[2] + b[2]);
    }

    public static double[] mul(double[] a, double k) {
        return v(a[0] * k, a[1] * k, a[2] * k);
    }

    public static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    public static double[] cross(double[] a, double[] b) {
        return v(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]);
    }

    public static double len(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    public static double[] norm(double[] a) {
        double l = len(a);
        // A zero-length vector comes back as the zero vector rather than NaN, so callers must
        // handle a zero result.
        if (l == 0) {
            l = 1;
        }
        return v(a[0] / l, a[1] / l, a[2] / l);
    }

    // ===================== O corredor: quadro orientado pela frente =====================

    /** Referencial do corredor: centro, frente e os eixos derivados (com o x inclinado). */
    public static final class Quadro {
        public final double[] c;    // centro
        public final double[] f;    // frente (unitario)
        public final double[] dir;  // lado direito
        public final double[] cima; // acima, perpendicular a frente
        public final double[] z;    // -frente
        public final double[] x;    // eixo inclinado entre dir e cima
        public final double[] y;    // cross(z, x)

        public Quadro(double[] c, double[] f) {
            this.c = c;
            this.f = norm(f);
            double[] up = v(0, 1, 0);
            double[] d = cross(this.f, up);
            // Below this length the frente is nearly parallel to UP and the cross product has no
            // usable direction.
            if (len(d) < 1e-4) {
                d = v(1, 0, 0); // a frente e vertical de fato: lado fixo
            }
            this.dir = norm(d);
            this.cima = norm(cross(dir, this.f));
            this.z = mul(this.f, -1);
            // With 57 degrees, x is about 0.545 dir + 0.839 cima.
            this.x = norm(add(mul(dir, Math.cos(INCLINACAO)), mul(cima, Math.sin(INCLINACAO))));
            this.y = norm(cross(z, x));
        }

        public Quadro(double[] c, double[] f, double[] dir, double[] cima,
                      double[] z, double[] x, double[] y) {
            this.c = c;
            this.f = f;
            this.dir = dir;
            this.cima = cima;
            this.z = z;
            this.x = x;
            this.y = y;
        }

        /**
         * Builds from dir, cima and z, not from the tilted x and y that local uses. Positive pz
         * moves against the frente, because z is -f.
         */
        public double[] pt(double px, double py, double pz) {
            return v(c[0] + dir[0] * px + cima[0] * py + z[0] * pz,
                    c[1] + dir[1] * px + cima[1] * py + z[1] * pz,
                    c[2] + dir[2] * px + cima[2] * py + z[2] * pz);
        }

        /** Coordenadas de um ponto do mundo nos eixos x, y, z do quadro. */
        public double[] local(double wx, double wy, double wz) {
            double[] d = v(wx - c[0], wy - c[1], wz - c[2]);
            return v(dot(d, x), dot(d, y), dot(d, z));
        }
    }

    /** Quadro em {@code c} com a frente apontando para longe de {@code origem}. */
    public static Quadro quadro(double[] c, double[] origem) {
        // If c equals origem the frente is zero, so Quadro falls back to the fixed side axis.
        return new Quadro(c, sub(c, origem));
    }

    public record Corpo(String id, double x, double y, double z, double raio, double solido,
                        boolean estrela, boolean terra) {
    }

    /** Limpeza do ceu por azimute, em passos de 10 graus (36 amostras). */
    static final double[] CEU = {0.44, 0.44, 0.5, 0.53, 0.59, 0.68, 0.75, 0.81, 0.81, 0.73, 0.67, 0.58, 0.46, 0.32,
            0.18, 0.05, 0.0, 0.01, 0.06, 0.19, 0.33, 0.49, 0.64, 0.78, 0.89, 0.95, 0.96, 1.0, 1.0, 0.99, 0.96, 0.87,
            0.78, 0.71, 0.6, 0.51};
    private static double[][] ASSENTOS;

    /** Limpeza do ceu no azimute dado, interpolada entre as amostras vizinhas. */
    public static double ceu(double azimuteRad) {
        double g = Math.toDegrees(azimuteRad) / 10.0;
        // Wraps negative and large angles into 0..36; for example -10 degrees gives 35, which
        // blends CEU[35] toward CEU[0].
        g = (g % 36.0 + 36.0) % 36.0;
        int i = (int) g;
        double f = g - i;
        return CEU[i] + (CEU[(i + 1) % 36] - CEU[i]) * f;
    }

    public record Lugar(double[] c, double nota, int rochas) {}

    public record Limites(double distMin, double distMax, double altMin, double yMin, double yMax) {}

    public interface Colide {
        boolean em(double[] p0);
    }

    /** Sobe o yMin acima do piso mais o raio da zona; null se nao sobra faixa. */
    public static Limites comPiso(Limites l, double piso, double raioZona) {
        if (l != null && Double.isFinite(piso)) {
            double y = Math.max(l.yMin, piso + raioZona);
            if (y > l.yMax) {
                return null;
            }
            // Returns the same instance when the floor does not raise yMin.
            return y == l.yMin ? l : new Limites(l.distMin, l.distMax, l.altMin, y, l.yMax);
        }
        return l;
    }

    /** Sorteia um centro em volta da saida dentro dos limites, fora do alcance da terra; null apos 64 tentativas. */
    public static double[] sortear(Random r, double[] saida, double[] terra, double raioTerra, Limites l) {
        for (int i = 0; i < 64; i++) {
            double an = r.nextDouble() * Math.PI * 2.0;
            // Taking the square root of a uniform value between distMin squared and distMax
            // squared spreads centers evenly by area. For 100..200 that is uniform over
            // 10000..40000.
            double d = Math.sqrt(l.distMin * l.distMin
                    + r.nextDouble() * (l.distMax * l.distMax - l.distMin * l.distMin));
            // Keeps y in the middle 35%-65% band of yMin..yMax.
            double y = l.yMin + (l.yMax - l.yMin) * (0.35 + 0.3 * r.nextDouble());
            double dy = y - saida[1];
            // d is a 3D distance, so the horizontal radius is what remains after dy. Samples with
            // |dy| >= d are dropped.
            double plano = d * d - dy * dy;
            if (!(plano <= 0.0)) {
                double h = Math.sqrt(plano);
                double[] c = v(saida[0] + Math.cos(an) * h, y, saida[2] + Math.sin(an) * h);
                if (!(len(sub(c, terra)) < raioTerra + l.altMin)) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Nota da vista a partir de {@code c}: ceu limpo na frente, estrelas longe,
     * a terra perto mas fora do limbo, corpos grandes no campo; rochas descontam.
     */
    public static double nota(double[] c, double[] saida, List<Corpo> corpos, int rochas) {
        Quadro q = quadro(c, saida);
        // z is -frente, so the eye sits 70 units behind the center.
        double[] olho = q.pt(0.0, 0.0, 70.0);
        double nota = 2.0 * ceu(Math.atan2(q.f[2], q.f[0]));
        for (Corpo b : corpos) {
            double[] d = sub(v(b.x, b.y, b.z), olho);
            double dist = len(d);
            double ang = Math.acos(Math.max(-1.0, Math.min(1.0, dot(norm(d), q.f))));
            // When the eye is inside the radius the ratio caps at 1 and aparente becomes 90
            // degrees.
            double aparente = Math.asin(Math.min(1.0, b.raio / Math.max(b.raio, dist)));
            if (b.estrela) {
                if (ang - aparente < Math.toRadians(45.0)) {
                    // The penalty grows from 0 at a 45 degree gap to 3 at the edge. Past the edge
                    // (negative gap) it exceeds 3; a 22.5 degree gap costs 1.5.
                    nota -= 3.0 * (1.0 - (ang - aparente) / Math.toRadians(45.0));
                }
                continue;
            }
            if (b.terra) {
                double limbo = ang - aparente;
                if (limbo < Math.toRadians(8.0)) {
                    nota -= 2.0;
                    continue;
                }
                if (limbo < Math.toRadians(40.0)) {
                    nota += 1.5;
                }
                continue;
            }
            if (!(ang > Math.toRadians(35.0)) && !(aparente < Math.toRadians(0.4))) {
                // Size saturates at 1.2 once aparente reaches 4.8 degrees. It fades linearly to 0
                // at 35 degrees off the frente.
                nota += Math.min(1.2, aparente / Math.toRadians(4.0)) * (1.0 - ang / Math.toRadians(35.0));
            }
        }
        // Each rock costs 1.5.
        return nota - 1.5 * rochas;
    }

    /** Ate 140 assentos fixos (nucleo e anel externo), ordenados pela distancia ao eixo. */
    public static synchronized double[][] assentos() {
        // Cached after the first call; every caller gets this same array.
        if (ASSENTOS != null) {
            return ASSENTOS;
        }
        // A fixed seed makes the layout identical on every run.
        GalacticRift.Sorteio r = new GalacticRift.Sorteio(31249);
        List<double[]> a = new ArrayList<>();
        a.add(new double[]{-18.0, -8.0, 60.0});
        // Core seats fill an ellipse of 42 x 30 at depth 58..94, kept at least 3.8 apart. The
        // 6000-try cap can leave fewer than 62.
        for (int n = 0; a.size() < 62 && n < 6000; n++) {
            double an = r.next() * Math.PI * 2.0;
            double rr = Math.sqrt(r.next());
            double x = Math.cos(an) * rr * 42.0;
            double y = Math.sin(an) * rr * 30.0 - 4.0;
            double z = 58.0 + r.next() * 36.0;
            if (!perto(a, x, y, z, 3.8)) {
                a.add(new double[]{x, y, z});
            }
        }
        for (int n = 0; a.size() < 140 && n < 6000; n++) {
            double an = r.next() * Math.PI * 2.0;
            // rr runs 0.4..1, leaving a hole inside the outer ring; depth grows with rr squared.
            double rr = 0.4 + 0.6 * Math.sqrt(r.next());
            double x = Math.cos(an) * rr * 96.0;
            double y = Math.sin(an) * rr * 64.0;
            double z = 46.0 + rr * rr * 22.0 + r.next() * 30.0;
            if (!perto(a, x, y, z, 5.0)) {
                a.add(new double[]{x, y, z});
            }
        }
        // Sorting by distance from the axis puts low indices near the center, so the fixed first
        // seat need not stay at index 0.
        a.sort((p, q) -> Double.compare(Math.hypot(p[0], p[1]), Math.hypot(q[0], q[1])));
        return ASSENTOS = a.toArray(new double[0][]);
    }

    private static boolean perto(List<double[]> a, double x, double y, double z, double min) {
        for (double[] q : a) {
            if (Math.sqrt((q[0] - x) * (q[0] - x) + (q[1] - y) * (q[1] - y) + (q[2] - z) * (q[2] - z)) < min) {
                return true;
            }
        }
        return false;
    }

    /** Assento {@code n} escalado ao anel; alem da lista, repete em camadas mais fundas. */
    public static double[] assento(int n, double raioAnel) {
        double[][] a = assentos();
        // Seats are laid out for a ring radius of 92; raioAnel 46 halves them.
        double k = raioAnel / 92.0;
        // n must be non-negative. Past the list, seats repeat 9 units deeper per full pass, and
        // that depth is not scaled.
        double[] s = a[n % a.length];
        int camada = n / a.length;
        return v(s[0] * k, s[1] * k, s[2] * k + camada * 9);
    }

    private static final double[] ANG_ANCORA = {150.0, 30.0, 270.0};

    public static double[] ancora(int i, int total, double raioAnel) {
        // Three anchors use fixed angles. Any other count spreads evenly from 90 degrees, so total
        // 4 gives 90, 180, 270 and 360. Math.max avoids dividing by zero.
        double g = total == 3 ? ANG_ANCORA[i % 3] : 90.0 + i * 360.0 / Math.max(1, total);
        double a = Math.toRadians(g);
        double r = raioAnel * 1.3;
        return v(Math.cos(a) * r, Math.sin(a) * r, 1.5);
    }

    /** Quanto a carga avanca no passo; cada presente extra (ate a multidao) soma 50%. */
    public static double cargaPasso(double dtSeg, int presentes, double segundos, int multidao) {
        if (presentes > 0 && !(segundos <= 0.0)) {
            // With dt 0.05, 10 s, 3 present and multidao 5 this gives 0.005 * 2 = 0.01. A multidao
            // below 1 gives no bonus.
            return dtSeg / segundos * (1.0 + 0.5 * (Math.min(presentes, Math.max(1, multidao)) - 1));
        }
        return 0.0;
    }

    /** Ponto (x, y) onde o segmento cruza o plano z = 0 do quadro, ou null. */
    public static double[] cruzou(Quadro q, double[] de, double[] para) {
        double[] a = q.local(de[0], de[1], de[2]);
        double[] b = q.local(para[0], para[1], para[2]);
        // Equal depths would divide by zero. A point exactly on z = 0 counts as the non-positive
        // side.
        if (a[2] != b[2] && (a[2] > 0.0 ? 1 : 0) != (b[2] > 0.0 ? 1 : 0)) {
            double u = a[2] / (a[2] - b[2]);
            return new double[]{a[0] + (b[0] - a[0]) * u, a[1] + (b[1] - a[1]) * u};
        }
        return null;
    }

    /** Quantos ticks de 50 ms cabem em {@code dtMs}, entre 1 e o teto. */
    public static double fatorReal(long dtMs, double teto) {
        // 120 ms gives 2.4; zero or negative dt still gives 1.
        return Math.max(1.0, Math.min(teto, dtMs / 50.0));
    }

    public static final double[] DESVIOS = {25.0, -25.0, 50.0, -50.0, 80.0, -80.0, 105.0, -105.0, 135.0, -135.0};
    private static final double[] SUBIDAS = {30.0, -30.0, 60.0, -60.0, 90.0, -90.0};
    public static final double OLHAR = 16.0;

    /**
     * Desvia o passo de colisoes: testa mais a frente, depois gira no plano
     * horizontal e por fim sobe/desce; null se nao houver saida.
     */
    public static double[] desviar(double[] passo, double alcance, Colide c) {
        double l = len(passo);
        if (l < 1e-08) {
            return c.em(passo) ? null : passo;
        }
        // The look distance is never below the step. For l 2 and alcance 40 it is max(2, min(40,
        // max(6, 16))) = 16.
        double olhar = Math.max(l, Math.min(alcance, Math.max(3.0 * l, OLHAR)));
        if (!c.em(mul(passo, olhar / l))) {
            return passo;
        }
        double[] p = girar(passo, l, olhar / l, c);
        if (p != null) {
            return p;
        }
        // If no turn clears the far probe, the plain step is kept when it is itself clear. Only
        // then are turns tried at step length.
        if (!c.em(passo)) {
            return passo;
        }
        return girar(passo, l, 1.0, c);
    }

    private static double[] girar(double[] passo, double l, double esc, Colide c) {
        for (double g : DESVIOS) {
            double[] p = girarY(passo, Math.toRadians(g));
            // Only the probe is scaled; the returned step keeps its own length.
            if (!c.em(mul(p, esc))) {
                return p;
            }
        }
        double h = Math.hypot(passo[0], passo[2]);
        // A purely vertical step has no horizontal heading, so +x is used.
        double kx = h < 1e-08 ? 1.0 : passo[0] / h;
        double kz = h < 1e-08 ? 0.0 : passo[2] / h;
        for (double g : SUBIDAS) {
            double a = Math.toRadians(g);
            // Pitched steps keep length l but drop the original vertical component.
            double[] p = v(kx * l * Math.cos(a), l * Math.sin(a), kz * l * Math.cos(a));
            if (!c.em(mul(p, esc))) {
                return p;
            }
        }
        return null;
    }

    private static double[] girarY(double[] p, double a) {
        double co = Math.cos(a);
        double si = Math.sin(a);
        return v(p[0] * co - p[2] * si, p[1], p[0] * si + p[2] * co);
    }

    /** Ponto de contorno quando o segmento a-b passa perto demais de um corpo; null se o caminho esta livre. */
    public static double[] intermediario(double[] a, double[] b, List<Corpo> corpos) {
        double[] ab = sub(b, a);
        double l2 = dot(ab, ab);
        // Segments shorter than 1 block are never detoured.
        if (l2 < 1.0) {
            return null;
        }
        for (Corpo k : corpos) {
            double[] s = v(k.x, k.y, k.z);
            double R = k.solido + 64.0;
            // A body is skipped when either end is already inside its margin. Only the first
            // blocking body in list order is handled.
            if (!(len(sub(a, s)) <= R) && !(len(sub(b, s)) <= R)) {
                double t = Math.max(0.0, Math.min(1.0, dot(sub(s, a), ab) / l2));
                double[] p = add(a, mul(ab, t));
                double[] d = sub(p, s);
                if (len(d) >= R) {
                    continue;
                }
                // When the segment hits the center there is no offset direction. A horizontal
                // perpendicular is used, or +x for a vertical segment.
                if (len(d) < 1.0) {
                    d = cross(ab, v(0.0, 1.0, 0.0));
                }
                if (len(d) < 1.0) {
                    d = v(1.0, 0.0, 0.0);
                }
                return add(s, mul(norm(d), R * 1.15));
            }
        }
        return null;
    }

    /** Tempo em segundos para a distancia, a 20 ticks por segundo. */
    public static double eta(double dist, double blocosPorTick) {
        // 100 blocks at 0.5 per tick is 200 ticks, so 10 s.
        return blocosPorTick <= 0.0 ? Double.POSITIVE_INFINITY : dist / blocosPorTick / 20.0;
    }
}
