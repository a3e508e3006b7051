package com.dragonminez.champions.colheita.cliente;

import java.util.ArrayList;
import java.util.List;

/**
 * Sólidos de contorno para as peças do relógio da noite: um contorno plano (com furos) extrudado
 * ao longo de z, de 0 à altura, com chanfro opcional nas duas faces. A saída são triângulos, nove
 * números cada (três vértices x, y, z), com a face de cada um para fora.
 */
final class AmNoiteForma {

    private AmNoiteForma() {
    }

    /** Um contorno fechado no plano xy (o último ponto liga ao primeiro). */
    static final class Contorno {
        final List<double[]> pts = new ArrayList<>();

        Contorno ponto(double x, double y) {
            // pontos repetidos em seguida não acrescentam nada ao contorno
            if (!pts.isEmpty()) {
                double[] u = pts.get(pts.size() - 1);
                if (Math.abs(u[0] - x) < 1e-9 && Math.abs(u[1] - y) < 1e-9) return this;
            }
            pts.add(new double[]{x, y});
            return this;
        }

        /** Os pontos sem o último repetido do primeiro. */
        List<double[]> limpo() {
            List<double[]> p = new ArrayList<>(pts);
            while (p.size() > 1) {
                double[] a = p.get(0), b = p.get(p.size() - 1);
                if (Math.abs(a[0] - b[0]) < 1e-9 && Math.abs(a[1] - b[1]) < 1e-9) p.remove(p.size() - 1);
                else break;
            }
            return p;
        }
    }

    /** Chanfro: quanto a face recua (largura), em que altura da parede começa e em quantos passos. */
    record Chanfro(double largura, double altura, int passos) {
    }

    /** Extruda o contorno (menos os furos) de z = 0 a z = alt, com o chanfro nas duas faces. */
    static List<double[]> extrudar(Contorno contorno, List<Contorno> furos, double alt, Chanfro chanfro) {
        List<double[]> out = new ArrayList<>();
        List<double[]> ext = orientar(contorno.limpo(), true);
        if (ext.size() < 3) return out;
        List<List<double[]>> fs = new ArrayList<>();
        if (furos != null) for (Contorno f : furos) {
            List<double[]> p = orientar(f.limpo(), false);
            if (p.size() >= 3 && Math.abs(area(p)) > 1e-9) fs.add(p);
        }
        // anéis da parede, de baixo para cima: {recuo, z}
        List<double[]> aneis = new ArrayList<>();
        if (chanfro == null || chanfro.passos() < 1 || chanfro.largura() <= 0) {
            aneis.add(new double[]{0, 0});
            aneis.add(new double[]{0, alt});
        } else {
            int n = chanfro.passos();
            double h = Math.min(chanfro.altura(), alt / 2);
            for (int s = n; s >= 0; s--) {
                double k = s / (double) n;
                aneis.add(new double[]{chanfro.largura() * (1 - Math.cos(k * Math.PI / 2)), h - h * Math.sin(k * Math.PI / 2)});
            }
            for (int s = 0; s <= n; s++) {
                double k = s / (double) n;
                aneis.add(new double[]{chanfro.largura() * (1 - Math.cos(k * Math.PI / 2)), alt - h + h * Math.sin(k * Math.PI / 2)});
            }
        }
        // paredes: do contorno e de cada furo
        List<List<double[]>> todos = new ArrayList<>();
        todos.add(ext);
        todos.addAll(fs);
        for (List<double[]> anel : todos) {
            for (int r = 0; r + 1 < aneis.size(); r++) {
                List<double[]> A = recuar(anel, aneis.get(r)[0]), B = recuar(anel, aneis.get(r + 1)[0]);
                double za = aneis.get(r)[1], zb = aneis.get(r + 1)[1];
                if (Math.abs(zb - za) < 1e-12 && aneis.get(r)[0] == aneis.get(r + 1)[0]) continue;
                int n = anel.size();
                for (int i = 0; i < n; i++) {
                    int j = (i + 1) % n;
                    double[] a0 = A.get(i), a1 = A.get(j), b0 = B.get(i), b1 = B.get(j);
                    out.add(tri(a0, za, a1, za, b1, zb));
                    out.add(tri(a0, za, b1, zb, b0, zb));
                }
            }
        }
        // tampas: embaixo (virada para -z) e em cima
        double recuoCap = aneis.get(0)[0];
        List<double[]> baixo = triangular(recuar(ext, recuoCap), recuarTodos(fs, recuoCap));
        double recuoTopo = aneis.get(aneis.size() - 1)[0];
        List<double[]> cima = triangular(recuar(ext, recuoTopo), recuarTodos(fs, recuoTopo));
        for (double[] t : baixo) out.add(new double[]{t[0], t[1], 0, t[4], t[5], 0, t[2], t[3], 0});
        for (double[] t : cima) out.add(new double[]{t[0], t[1], alt, t[2], t[3], alt, t[4], t[5], alt});
        return out;
    }

    static double[] tri(double[] a, double za, double[] b, double zb, double[] c, double zc) {
        return new double[]{a[0], a[1], za, b[0], b[1], zb, c[0], c[1], zc};
    }

    static double area(List<double[]> p) {
        double s = 0;
        for (int i = 0, n = p.size(); i < n; i++) {
            double[] a = p.get(i), b = p.get((i + 1) % n);
            s += a[0] * b[1] - b[0] * a[1];
        }
        return s / 2;
    }

    /** Anti-horário para o contorno externo, horário para os furos: o material fica à esquerda. */
    static List<double[]> orientar(List<double[]> p, boolean antiHorario) {
        List<double[]> q = new ArrayList<>(p);
        if ((area(q) > 0) != antiHorario) java.util.Collections.reverse(q);
        return q;
    }

    static List<List<double[]>> recuarTodos(List<List<double[]>> fs, double d) {
        List<List<double[]>> o = new ArrayList<>();
        for (List<double[]> f : fs) o.add(recuar(f, d));
        return o;
    }

    /** Move cada ponto d para dentro do material (à esquerda das arestas), pela bissetriz. */
    static List<double[]> recuar(List<double[]> p, double d) {
        if (d == 0) return p;
        int n = p.size();
        List<double[]> o = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            double[] a = p.get((i + n - 1) % n), b = p.get(i), c = p.get((i + 1) % n);
            double[] n1 = esquerda(a, b), n2 = esquerda(b, c);
            double bx = n1[0] + n2[0], by = n1[1] + n2[1], l = Math.hypot(bx, by);
            if (l < 1e-9) { bx = n1[0]; by = n1[1]; l = 1; }
            bx /= l; by /= l;
            double cosMeio = Math.max(0.3, bx * n1[0] + by * n1[1]);
            o.add(new double[]{b[0] + bx * d / cosMeio, b[1] + by * d / cosMeio});
        }
        return o;
    }

    static double[] esquerda(double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1], l = Math.hypot(dx, dy);
        return l < 1e-12 ? new double[]{0, 0} : new double[]{-dy / l, dx / l};
    }

    // ── triangulação: furos ligados ao contorno por pontes, depois orelhas ──

    /** Triângulos (x,y ×3, anti-horários) da região do contorno menos os furos. */
    static List<double[]> triangular(List<double[]> ext, List<List<double[]>> furos) {
        List<double[]> poly = new ArrayList<>(ext);
        List<List<double[]>> fs = new ArrayList<>(furos);
        // os furos mais à direita primeiro
        fs.sort((a, b) -> Double.compare(maxX(b), maxX(a)));
        for (List<double[]> f : fs) poly = ponte(poly, f);
        return orelhas(poly);
    }

    static double maxX(List<double[]> p) {
        double m = -Double.MAX_VALUE;
        for (double[] v : p) m = Math.max(m, v[0]);
        return m;
    }

    /** Liga o furo ao polígono pelo par de vértices mais próximo cuja ponte não cruza aresta nenhuma. */
    static List<double[]> ponte(List<double[]> poly, List<double[]> furo) {
        int hi = 0;
        for (int i = 1; i < furo.size(); i++) if (furo.get(i)[0] > furo.get(hi)[0]) hi = i;
        double[] h = furo.get(hi);
        int melhor = -1;
        double dMelhor = Double.MAX_VALUE;
        for (int i = 0; i < poly.size(); i++) {
            double[] p = poly.get(i);
            double d = Math.hypot(p[0] - h[0], p[1] - h[1]);
            if (d >= dMelhor) continue;
            if (cruza(h, p, poly) || cruza(h, p, furo)) continue;
            melhor = i;
            dMelhor = d;
        }
        if (melhor < 0) {
            for (int i = 0; i < poly.size(); i++) {
                double d = Math.hypot(poly.get(i)[0] - h[0], poly.get(i)[1] - h[1]);
                if (d < dMelhor) { dMelhor = d; melhor = i; }
            }
        }
        List<double[]> o = new ArrayList<>(poly.size() + furo.size() + 2);
        for (int i = 0; i <= melhor; i++) o.add(poly.get(i));
        for (int k = 0; k <= furo.size(); k++) o.add(furo.get((hi + k) % furo.size()));
        for (int i = melhor; i < poly.size(); i++) o.add(poly.get(i));
        return o;
    }

    /** O segmento ab cruza alguma aresta de p (sem contar as que tocam a ou b). */
    static boolean cruza(double[] a, double[] b, List<double[]> p) {
        for (int i = 0, n = p.size(); i < n; i++) {
            double[] c = p.get(i), d = p.get((i + 1) % n);
            if (c == a || c == b || d == a || d == b) continue;
            if (igual(c, a) || igual(c, b) || igual(d, a) || igual(d, b)) continue;
            if (lado(a, b, c) * lado(a, b, d) < 0 && lado(c, d, a) * lado(c, d, b) < 0) return true;
        }
        return false;
    }

    static boolean igual(double[] a, double[] b) {
        return Math.abs(a[0] - b[0]) < 1e-12 && Math.abs(a[1] - b[1]) < 1e-12;
    }

    static double lado(double[] a, double[] b, double[] c) {
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }

    static List<double[]> orelhas(List<double[]> p) {
        List<double[]> out = new ArrayList<>();
        List<double[]> v = new ArrayList<>(p);
        int guarda = v.size() * v.size() + 10;
        int i = 0;
        while (v.size() > 3 && guarda-- > 0) {
            int n = v.size();
            double[] a = v.get((i + n - 1) % n), b = v.get(i % n), c = v.get((i + 1) % n);
            if (lado(a, b, c) > 1e-14 && vazio(a, b, c, v)) {
                out.add(new double[]{a[0], a[1], b[0], b[1], c[0], c[1]});
                v.remove(i % n);
                i = Math.max(0, (i % n) - 1);
            } else if (Math.abs(lado(a, b, c)) <= 1e-14) {
                // colineares: o vértice do meio sai sem triângulo
                v.remove(i % n);
            } else {
                i++;
            }
        }
        if (v.size() == 3 && lado(v.get(0), v.get(1), v.get(2)) > 0)
            out.add(new double[]{v.get(0)[0], v.get(0)[1], v.get(1)[0], v.get(1)[1], v.get(2)[0], v.get(2)[1]});
        return out;
    }

    /** Nenhum outro vértice dentro do triângulo abc. */
    static boolean vazio(double[] a, double[] b, double[] c, List<double[]> v) {
        for (double[] p : v) {
            if (p == a || p == b || p == c || igual(p, a) || igual(p, b) || igual(p, c)) continue;
            if (lado(a, b, p) >= 0 && lado(b, c, p) >= 0 && lado(c, a, p) >= 0) return false;
        }
        return true;
    }
}
