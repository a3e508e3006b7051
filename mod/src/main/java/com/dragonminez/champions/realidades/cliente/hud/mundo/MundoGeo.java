package com.dragonminez.champions.realidades.cliente.hud.mundo;

import com.dragonminez.champions.realidades.regras.cliente.RegrasGeo;
import com.dragonminez.champions.realidades.regras.cliente.RegrasGeo.Malha;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Primitivas geométricas do mundo 3D (anéis, fitas, feixes, colunas, esferas, gemas, polígonos),
 * montadas em quads e triângulos numa {@link Malha} com alfa por vértice, reutilizando
 * {@link RegrasGeo}. */
public final class MundoGeo {
    private MundoGeo() {}

    // ===== vetores =====

    static double[] p(double x, double y, double z) {
        return new double[] {x, y, z};
    }

    static double[] norm(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        // A zero-length input would divide by zero, so it falls back to straight up.
        if (l < 1.0E-9) return p(0.0D, 1.0D, 0.0D);
        return p(x / l, y / l, z / l);
    }

    static double[] cruz(double[] a, double[] b) {
        return p(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]);
    }

    /** Hash determinístico de (x, z) → valor em [0,1). */
    public static double ruido(int x, int z) {
        // The int coordinates are widened to long, and the multiplications wrap on overflow as
        // part of the mixing.
        long h = x * 0x9E3779B97F4A7C15L + z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = h ^ (h >>> 29);
        // Keeps the low 53 bits of the shifted value and divides by 2^53, so the result is below
        // 1.
        return (h >>> 11 & 0x1FFFFFFFFFFFFFL) / 9007199254740992.0D;
    }

    // ===== anéis e traços radiais =====

    /** Anel plano no plano dos eixos u/v, em torno de {@code extRaio}: alfa zero em
     * {@code extRaio - espessura}, {@code alfaPico} em {@code extRaio} e de volta a zero em
     * {@code extRaio + espessura}. */
    public static void anelPlano(Malha m, double[] centro, double[] u, double[] v,
            double extRaio, double espessura, int hex, double alfaPico) {
        if (alfaPico <= 0.003D || extRaio <= 0.0D) return;
        // About 10 segments per unit of radius, clamped to 32..128: radius 2 gives 32, radius 5
        // gives 50, radius 20 gives 128.
        final int seg = (int) Math.max(32, Math.min(128, Math.round(extRaio * 10)));
        // Clamped at zero so a thick band at a small radius does not fold through the centre.
        final double intRaio = Math.max(0.0D, extRaio - espessura);
        final double sobe = extRaio + espessura;
        for (int i = 0; i < seg; i++) {
            double a0 = 2.0 * Math.PI * i / seg;
            double a1 = 2.0 * Math.PI * (i + 1) / seg;
            double[] d0 = dir(u, v, a0);
            double[] d1 = dir(u, v, a1);
            // metade interna: alfa sobe até o pico
            m.quad(em(centro, d0, intRaio), 0D, em(centro, d1, intRaio), 0D,
                    em(centro, d1, extRaio), alfaPico, em(centro, d0, extRaio), alfaPico, hex);
            // metade externa: alfa cai do pico a zero
            m.quad(em(centro, d0, extRaio), alfaPico, em(centro, d1, extRaio), alfaPico,
                    em(centro, d1, sobe), 0D, em(centro, d0, sobe), 0D, hex);
        }
    }

    /** Cunha de anel em torno de {@code raio}, de ângulo {@code a0}→{@code a1} em graus, no chão
     * ({@code y}), desenhada por {@link RegrasGeo#setor} com a {@code largura} dada. */
    public static void arcoChao(Malha m, double cx, double y, double cz,
            double raio, double largura, double a0, double a1, int hex, double alfa) {
        if (alfa <= 0.003D || a1 - a0 <= 0.05D) return;
        // The radial band spans 0.35 of the width on each side of raio. Arcs under 0.05 degrees
        // are skipped above.
        RegrasGeo.setor(m, cx, y, cz, Math.max(0.0D, raio - largura * 0.35D),
                raio + largura * 0.35D, a0, a1, largura, hex, alfa);
    }

    /** {@code nTracos} traços radiais no chão, de {@code rInterno} a {@code rExterno}, espaçados por
     * igual a partir do ângulo {@code verteBase} em graus, como fitas de chão. */
    public static void tracosRadiais(Malha m, double cx, double y, double cz,
            double rInterno, double rExterno, int nTracos, double verteBase, double largura, int hex, double alfa) {
        for (int i = 0; i < nTracos; i++) {
            // Evenly spaced: four marks from 10 degrees land at 10, 100, 190 and 280. Zero marks
            // draw nothing.
            double a = Math.toRadians(verteBase + 360.0 * i / nTracos);
            double ca = Math.cos(a), sa = Math.sin(a);
            fitaChao(m, cx + ca * rInterno, cz + sa * rInterno, cx + ca * rExterno, cz + sa * rExterno,
                    y, largura, hex, alfa, alfa);
        }
    }

    // ===== geometria base =====

    /** Direção do plano rodada {@code ang} de u rumo a v. */
    static double[] dir(double[] u, double[] v, double ang) {
        double ca = Math.cos(ang), sa = Math.sin(ang);
        // This traces a circle only when u and v are perpendicular unit vectors.
        return p(u[0] * ca + v[0] * sa, u[1] * ca + v[1] * sa, u[2] * ca + v[2] * sa);
    }

    static double[] em(double[] centro, double[] d, double raio) {
        return p(centro[0] + d[0] * raio, centro[1] + d[1] * raio, centro[2] + d[2] * raio);
    }

    /** Fita ao longo da espinha, com meia-largura {@code meiaLarg}, alargada perpendicular à tangente
     * e a {@code planoLateral} (ou, se nulo, à direção até o ponto {@code ladoRef}). O alfa é máximo
     * no meio e zero nas bordas; com {@code corteTopo} o topo fica achatado. Trechos com alfa
     * desprezível nas duas pontas são pulados. */
    public static void fita(Malha m, double[][] espinha, double[] alfa, double meiaLarg,
            double corteTopo, int hex, double[] planoLateral, double[] ladoRef) {
        final int n = espinha.length;
        if (n < 2) return;
        final double[][] lado = new double[n][];
        for (int i = 0; i < n; i++) {
            // Central difference inside the spine, one-sided at the two ends. alfa needs at least
            // as many entries as the spine.
            double[] ant = espinha[Math.max(0, i - 1)];
            double[] pos = espinha[Math.min(n - 1, i + 1)];
            double tx = pos[0] - ant[0], ty = pos[1] - ant[1], tz = pos[2] - ant[2];
            double[] tg = norm(tx, ty, tz);
            // ladoRef must be given whenever planoLateral is null.
            double[] lat = planoLateral != null ? planoLateral : norm(ladoRef[0] - espinha[i][0],
                    ladoRef[1] - espinha[i][1], ladoRef[2] - espinha[i][2]);
            double[] c = cruz(tg, lat);
            double l = Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]);
            // When the tangent is parallel to the lateral the cross product vanishes, so the
            // previous side is reused, or the x axis at the first point.
            lado[i] = l < 1.0E-6 ? (i > 0 ? lado[i - 1] : p(1.0, 0.0, 0.0))
                    : p(c[0] / l, c[1] / l, c[2] / l);
        }
        // Keeping the flat top below 0.95 of the half-width keeps por strictly increasing. With
        // meiaLarg 1 and corteTopo 0.25, por is {-1, -0.25, 0.25, 1} and alt is {0, 1, 1, 0}.
        final double corte = Math.max(0.0D, Math.min(meiaLarg * 0.95D, corteTopo));
        final double[] por = corte > 0.0 ? new double[] {-meiaLarg, -corte, corte, meiaLarg}
                : new double[] {-meiaLarg, 0.0D, meiaLarg};
        final double[] alt = corte > 0.0 ? new double[] {0.0D, 1.0D, 1.0D, 0.0D} : new double[] {0.0D, 1.0D, 0.0D};
        for (int i = 0; i + 1 < n; i++) {
            // Segments where both ends are near invisible emit no quads.
            if (alfa[i] <= 0.003D && alfa[i + 1] <= 0.003D) continue;
            for (int j = 0; j + 1 < por.length; j++) {
                m.quad(em(espinha[i], lado[i], por[j]), alfa[i] * alt[j],
                        em(espinha[i + 1], lado[i + 1], por[j]), alfa[i + 1] * alt[j],
                        em(espinha[i + 1], lado[i + 1], por[j + 1]), alfa[i + 1] * alt[j + 1],
                        em(espinha[i], lado[i], por[j + 1]), alfa[i] * alt[j + 1], hex);

            }
        }
    }

    public static void fitaChao(Malha m, double ax, double az, double bx, double bz, double y,
            double largura, int hex, double aA, double aB) {
        double[][] e = {p(ax, y, az), p(bx, y, bz)};
        // Using up as the lateral makes a horizontal ribbon lie flat on the ground, spanning
        // largura on each side of the line.
        fita(m, e, new double[] {aA, aB}, largura, largura * 0.25D, hex, CIMA, null);
    }

    /** Feixe entre dois pontos, virado pro olho, com topo achatado e alfa que vai de {@code aA} em A
     * até {@code aB} em B. */
    public static void feixe(Malha m, double[] a, double[] b, double meiaLarg, double corteTopo,
            int hex, double aA, double aB, double[] olho) {
        // Twelve samples let the eye-facing side turn along the beam and spread the alpha ramp.
        final int n = 12;
        double[][] e = new double[n + 1][];
        double[] alf = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            double t = i / (double) n;
            e[i] = p(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t);
            alf[i] = aA + (aB - aA) * t;
        }
        fita(m, e, alf, meiaLarg, corteTopo, hex, null, olho);
    }

    /**
     * Passed by reference as the lateral and up direction, so its contents must stay {0, 1, 0}.
     */
    public static final double[] CIMA = {0.0, 1.0, 0.0};

    /** Coluna vertical de {@code y} a {@code y + altura}, virada pro olho no plano horizontal, com alfa
     * zero nas laterais e no eixo indo de {@code aBase} até {@code aTopo}. */
    public static void coluna(Malha m, double cx, double y, double cz, double altura, double meiaLarg,
            int hex, double aBase, double aTopo, double[] olho) {
        double dx = olho[0] - cx;
        double dz = olho[2] - cz;
        double l = Math.sqrt(dx * dx + dz * dz);
        // Eye straight above the axis leaves no ground direction, so the x axis is used.
        if (l < 1.0E-4) {
            dx = 1.0;
            dz = 0.0;
            l = 1.0;
        }
        // lateral perpendicular à direção do olho no chão
        double lx = -dz / l;
        double lz = dx / l;
        final int n = 8;
        for (int i = 0; i < n; i++) {
            double t0 = i / (double) n;
            double t1 = (i + 1) / (double) n;
            double y0 = y + altura * t0;
            double y1 = y + altura * t1;
            // The 0.7 power moves alpha toward the top value early. Halfway up, t = 0.5 gives
            // about 0.62 of the change.
            double a0 = aBase + (aTopo - aBase) * Math.pow(t0, 0.7);
            double a1 = aBase + (aTopo - aBase) * Math.pow(t1, 0.7);
            double[] esq0 = p(cx - lx * meiaLarg, y0, cz - lz * meiaLarg);
            double[] meio0 = p(cx, y0, cz);
            double[] dir0 = p(cx + lx * meiaLarg, y0, cz + lz * meiaLarg);
            double[] esq1 = p(cx - lx * meiaLarg, y1, cz - lz * meiaLarg);
            double[] meio1 = p(cx, y1, cz);
            double[] dir1 = p(cx + lx * meiaLarg, y1, cz + lz * meiaLarg);
            m.quad(esq0, 0.0, meio0, a0, meio1, a1, esq1, 0.0, hex);
            m.quad(meio0, a0, dir0, 0.0, dir1, 0.0, meio1, a1, hex);
        }
    }

    /** Esfera UV com alfa por bordo: {@code corDentro} onde a superfície encara o olho e
     * {@code casca} na silhueta. {@code meiaCupula} = só o domo. */
    public static void esfera(Malha m, double cx, double cy, double cz, double raio, int cor,
            double corDentro, double casca, double[] olho, boolean meiaCupula) {
        if (raio <= 0.01 || Math.max(corDentro, casca) <= 0.003D) return;
        final int nLat = meiaCupula ? 10 : 18, nLon = 40;
        // One extra longitude column repeats the seam at 2π, so quads need no index wrap.
        final double[][][] ponto = new double[nLat + 1][nLon + 1][];
        final double[][] alf = new double[nLat + 1][nLon + 1];
        for (int la = 0; la <= nLat; la++) {
            // The dome covers only the upper half, latitude 0 to π/2.
            double lat = meiaCupula ? Math.PI / 2 * la / nLat : Math.PI * la / nLat;
            double y = Math.cos(lat), rr = Math.sin(lat);
            for (int lo = 0; lo <= nLon; lo++) {
                double lon = 2.0 * Math.PI * lo / nLon;
                double nx = rr * Math.cos(lon), nz = rr * Math.sin(lon);
                double[] ponta = p(cx + nx * raio, cy + y * raio, cz + nz * raio);
                double[] vista = norm(olho[0] - ponta[0], olho[1] - ponta[1], olho[2] - ponta[2]);
                // The absolute value treats faces turned away the same as faces toward the eye.
                // Front 1 gives corDentro, front 0 gives casca, and front 0.5 gives about a third
                // of the way to casca.
                double front = Math.abs(nx * vista[0] + y * vista[1] + nz * vista[2]);
                double fact = Math.pow(1.0 - front, 1.6D);
                ponto[la][lo] = ponta;
                alf[la][lo] = corDentro + (casca - corDentro) * fact;
            }
        }
        for (int la = 0; la < nLat; la++)
            for (int lo = 0; lo < nLon; lo++)
                m.quad(ponto[la][lo], alf[la][lo], ponto[la][lo + 1], alf[la][lo + 1],
                        ponto[la + 1][lo + 1], alf[la + 1][lo + 1], ponto[la + 1][lo], alf[la + 1][lo], cor);
    }

    /** Gema em bipirâmide de base quadrada, girada por {@code spin}, com o tom de cada face misturado
     * entre {@code hex2} e {@code hexLuz} (faces de cima mais puxadas pra {@code hexLuz}). */
    public static void gema(Malha m, double cx, double cy, double cz, double raio, double alt,
            double spin, int hexLuz, int hex2, double alfa) {
        if (alfa <= 0.003D) return;
        // The lower tip sits at 0.8 of the upper height.
        final double[] cima = p(cx, cy + alt, cz), baixo = p(cx, cy - alt * 0.8, cz);
        final double[][] eq = new double[4][];
        for (int i = 0; i < 4; i++) {
            double a = spin + Math.PI / 2 * i;
            eq[i] = p(cx + Math.cos(a) * raio, cy, cz + Math.sin(a) * raio);
        }
        for (int i = 0; i < 4; i++) {
            double a0 = spin + Math.PI / 2 * i, a1 = a0 + Math.PI / 4;
            // leve variação por face pra dar gema facetada
            double tom = 0.55 + 0.45 * Math.cos(a1 - 0.7);
            int cLuz = RegrasGeo.mix(hex2, hexLuz, 0.35 + 0.65 * tom);
            int cBase = RegrasGeo.mix(hex2, hexLuz, 0.15 * tom);
            m.tri(cima, cLuz, alfa, eq[i], cLuz, alfa, eq[(i + 1) % 4], cLuz, alfa);
            // Vertex order is reversed from the top face so both halves wind the same way seen
            // from outside.
            m.tri(baixo, cBase, alfa, eq[(i + 1) % 4], cBase, alfa, eq[i], cBase, alfa);
        }
    }

    /** Contorno de losango em volta de {@code centro}, no plano perpendicular à direção até
     * {@code bico}, girado por {@code verte}; cada aresta é uma fita. */
    public static void losango(Malha m, double[] centro, double raio, double espessura, double verte,
            int hex, double alfa, double[] bico) {
        double[] util = norm(bico[0] - centro[0], bico[1] - centro[1], bico[2] - centro[2]);
        // Near-vertical directions make the cross with up degenerate, so the x axis is used
        // instead.
        double[] up = Math.abs(util[1]) > 0.98 ? p(1.0, 0.0, 0.0) : CIMA;
        double[] u = norm(cruz(up, util)[0], cruz(up, util)[1], cruz(up, util)[2]);
        double[] v = cruz(util, u);
        // The fifth corner repeats the first, at +2π, so the last edge closes without a modulo.
        double[][] quina = new double[5][];
        for (int i = 0; i <= 4; i++) {
            double a = verte + Math.PI / 2 * i;
            quina[i] = p(centro[0] + (u[0] * Math.cos(a) + v[0] * Math.sin(a)) * raio,
                    centro[1] + (u[1] * Math.cos(a) + v[1] * Math.sin(a)) * raio,
                    centro[2] + (u[2] * Math.cos(a) + v[2] * Math.sin(a)) * raio);
        }
        for (int i = 0; i < 4; i++) {
            double[][] lado = {quina[i], quina[i + 1]};
            // The edge ribbons widen within the diamond's own plane because the axis toward bico
            // is passed as the lateral.
            fita(m, lado, new double[] {alfa, alfa}, espessura, espessura * 0.3D, hex, util, null);
        }
    }

    // ===== polígonos =====

    /** Preenche o polígono {@code xs,zs} no plano local a partir de {@code centro} (x ao longo de
     * {@code olhar}, z ao longo de {@code cima}), com alfa indo de {@code aDentro} em z = 0 até
     * {@code aFora} em z = {@code zMax}. */
    public static void poligono(Malha m, double[] centro, double[] olhar, double[] cima,
            double[] xs, double[] zs, double zMax, int hex, double aDentro, double aFora) {
        final int n = xs.length;
        // ear-clipping simples: o polígono pode ser côncavo, então um leque não serve
        final List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < n; i++) rest.add(i);
        // Shoelace sum; its sign gives the winding, so convexity is tested the same way for
        // clockwise and counter-clockwise input. A zero-area polygon gets sign 0, no ear passes,
        // and only an exactly three-point input is still drawn.
        double sinal = 0.0;
        for (int i = 0; i < n; i++) sinal += xs[i] * zs[(i + 1) % n] - xs[(i + 1) % n] * zs[i];
        sinal = Math.signum(sinal);
        int lim = 0;
        // The n*n cap guarantees the loop ends even if ears keep being rejected.
        while (rest.size() > 3 && lim++ < n * n) {
            boolean cortou = false;
            for (int k = 0; k < rest.size(); k++) {
                int a = rest.get((k + rest.size() - 1) % rest.size());
                int b = rest.get(k);
                int c = rest.get((k + 1) % rest.size());
                // vértice convexo (com eps pra não cortar colineares) e triângulo SEM os
                // outros vértices dentro: aí ele é orelha, pode sair
                double cross = (xs[b] - xs[a]) * (zs[c] - zs[a]) - (zs[b] - zs[a]) * (xs[c] - xs[a]);
                if (cross * sinal <= 1.0E-9) continue;
                boolean dentro = false;
                for (int q : rest) {
                    if (q == a || q == b || q == c) continue;
                    if (dentroTri(xs[q], zs[q], xs[a], zs[a], xs[b], zs[b], xs[c], zs[c])) {
                        dentro = true;
                        break;
                    }
                }
                if (dentro) continue;
                triPlano(m, centro, olhar, cima, xs, zs, a, b, c, zMax, hex, aDentro, aFora);
                // Removing b changes the neighbours, so the scan restarts from the new list.
                rest.remove(k);
                cortou = true;
                break;
            }
            // Whatever remains with more than three points is left unfilled.
            if (!cortou) break; // polígono torto: para, não trava
        }
        if (rest.size() == 3)
            triPlano(m, centro, olhar, cima, xs, zs, rest.get(0), rest.get(1), rest.get(2),
                    zMax, hex, aDentro, aFora);
    }

    static boolean dentroTri(double px, double pz, double ax, double az, double bx, double bz,
            double cx, double cz) {
        double d1 = (px - bx) * (az - bz) - (ax - bx) * (pz - bz);
        double d2 = (px - cx) * (bz - cz) - (bx - cx) * (pz - cz);
        double d3 = (px - ax) * (cz - az) - (cx - ax) * (pz - az);
        boolean temNeg = d1 < 0 || d2 < 0 || d3 < 0, temPos = d1 > 0 || d2 > 0 || d3 > 0;
        return !(temNeg && temPos);
    }

    static void triPlano(Malha m, double[] centro, double[] olhar, double[] cima,
            double[] xs, double[] zs, int a, int b, int c, double zMax, int hex, double aDentro, double aFora) {
        // Alpha is linear in z and not clamped: with aDentro 0.8, aFora 0.2, zMax 4, z = 1 gives
        // 0.65, and z beyond zMax extrapolates. zMax must be nonzero.
        m.tri(noPlano(centro, olhar, cima, xs[a], zs[a]), hex, aDentro + (aFora - aDentro) * zs[a] / zMax,
                noPlano(centro, olhar, cima, xs[b], zs[b]), hex, aDentro + (aFora - aDentro) * zs[b] / zMax,
                noPlano(centro, olhar, cima, xs[c], zs[c]), hex, aDentro + (aFora - aDentro) * zs[c] / zMax);
    }

    public static double[] noPlano(double[] centro, double[] olhar, double[] cima, double x, double z) {
        return p(centro[0] + olhar[0] * x + cima[0] * z, centro[1] + olhar[1] * x + cima[1] * z,
                centro[2] + olhar[2] * x + cima[2] * z);
    }

    /** Valores de x, ordenados, onde as arestas do polígono cruzam a linha z = {@code fatia}. */
    public static double[] cortes(double[] xs, double[] zs, double fatia) {
        final List<Double> xss = new ArrayList<>();
        final int n = xs.length;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            double za = zs[i], zb = zs[j];
            // Half-open test: a vertex exactly on the line is counted once, and horizontal edges
            // never pass, so zb - za is never zero below. A square spanning z 0..2 sliced at 1
            // gives two x values.
            if ((za <= fatia && zb > fatia) || (zb <= fatia && za > fatia))
                xss.add(xs[i] + (xs[j] - xs[i]) * (fatia - za) / (zb - za));
        }
        Collections.sort(xss);
        final double[] out = new double[xss.size()];
        for (int k = 0; k < out.length; k++) out[k] = xss.get(k);
        return out;
    }

    /** Easing de 0 a 1: suave se {@code concentracao}, senão com passada e volta (out-back). */
    public static double mola(double p, boolean concentracao) {
        double t = Math.max(0.0D, Math.min(1.0D, p));
        if (concentracao) return RegrasGeo.suave(t);
        // Both ends are exact (t = 0 gives 0, t = 1 gives 1), but the curve overshoots in between:
        // t = 0.8 gives about 1.037.
        final double c = 1.4D, c3 = c + 1.0D, t1 = t - 1.0D;
        return 1.0D + c3 * t1 * t1 * t1 + c * t1 * t1;
    }

    /** Easing de saída cúbica pra 1. */
    public static double sai(double p) {
        double t = Math.max(0.0D, Math.min(1.0D, p));
        // t = 0.5 gives 0.875.
        return 1.0D - Math.pow(1.0D - t, 3.0D);
    }
}
