package com.dragonminez.champions.fauna.espaco.cliente;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joml.Vector3d;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Efeitos da fauna que seguem os corpos vistos no quadro: guarda, por corpo, o que foi visto
 * (centro, frente, cima, escala, clipe e ossos rastreados), avisa as regras por espécie
 * ({@link FaunaRegrasFx}) das trocas de clipe e desenha os efeitos e os clarões soltos.
 */
final class FaunaFx {
    private FaunaFx() {
    }

    /** O que se viu de um corpo. */
    static final class Visto {
        final int id;
        String especie = "";
        String clipe = "";
        long clipeDesde;
        long vistoEm;
        boolean vivo = true;
        float escala = 1f;
        double[] centro = new double[3];
        double[] frente = {0, 0, 1};
        double[] cima = {0, 1, 0};
        final Map<String, double[]> ossos = new HashMap<>();
        /** Esteira: o ponto mais novo na frente; cada ponto é {x, y, z, ms}. */
        final ArrayDeque<double[]> esteira = new ArrayDeque<>();

        Visto(int id) {
            this.id = id;
        }
    }

    private record Clarao(double[] p, float[] cor, float tam, int duracaoMs, int faiscas, long inicio) {
    }

    /** Corpo esquecido depois de 10 s sem ser visto (a esteira dura 8 s). */
    static final long ESQUECE_MS = 10_000L;

    private static final Map<Integer, Visto> VISTOS = new HashMap<>();
    private static final List<Clarao> CLAROES = new ArrayList<>();

    static boolean temFx(String especie) {
        return especie != null && FaunaRegrasFx.temFx(especie);
    }

    static String[] ossosDe(String especie) {
        return FaunaRegrasFx.ossosDe(especie);
    }

    /** Registra o corpo visto neste quadro; o dono serve só para identificar de onde veio. */
    static void observar(Object dono, int id, String especie, String clipe, BakedGeoModel modelo,
                         double[] centro, float yaw, float pitch, float escala, boolean vivo, long ms) {
        Visto v = VISTOS.computeIfAbsent(id, Visto::new);
        if (!especie.equals(v.especie)) {
            v.especie = especie;
            v.esteira.clear();
        }
        v.centro = centro.clone();
        double yr = Math.toRadians(yaw), pr = Math.toRadians(pitch);
        v.frente = new double[]{-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr)};
        v.cima = new double[]{-Math.sin(yr) * Math.sin(pr), Math.cos(pr), Math.cos(yr) * Math.sin(pr)};
        v.escala = escala;
        v.vivo = vivo;
        v.vistoEm = ms;
        String novo = clipe == null ? "" : clipe;
        if (!novo.equals(v.clipe)) {
            String antes = v.clipe;
            v.clipe = novo;
            v.clipeDesde = ms;
            FaunaRegrasFx.aoTrocarClipe(v, antes, novo, ms);
        }
        v.ossos.clear();
        if (modelo != null) {
            for (String nome : ossosDe(especie)) {
                GeoBone b = modelo.getBone(nome).orElse(null);
                if (b == null || !b.isTrackingMatrices()) continue;
                Vector3d p = b.getWorldPosition();
                if (p != null && Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z)) {
                    v.ossos.put(nome, new double[]{p.x, p.y, p.z});
                }
            }
        }
        FaunaRegrasFx.aoObservar(v, ms);
    }

    /** Um clarão solto: núcleo que cresce e apaga e {@code faiscas} pontos que se abrem. */
    static void clarao(double[] p, float[] cor, float tam, int duracaoMs, int faiscas) {
        if (!FaunaRegrasFx.novoLiberado()) return;
        CLAROES.add(new Clarao(p, cor, tam, Math.max(1, duracaoMs), Math.max(0, faiscas), System.currentTimeMillis()));
        if (CLAROES.size() > 32) CLAROES.remove(0);
    }

    /** Desenha os efeitos dos corpos vistos, os soltos e os clarões; esquece os corpos velhos. */
    static void desenhar(FaunaFitas.Lote fitas, FaunaFitas.Lote pontos, long ms) {
        Iterator<Visto> it = VISTOS.values().iterator();
        while (it.hasNext()) {
            Visto v = it.next();
            if (ms - v.vistoEm > ESQUECE_MS) {
                it.remove();
                continue;
            }
            FaunaRegrasFx.desenhar(fitas, pontos, v, ms);
        }
        FaunaRegrasFx.desenharSoltos(fitas, pontos, ms);
        Iterator<Clarao> ic = CLAROES.iterator();
        while (ic.hasNext()) {
            Clarao c = ic.next();
            double u = (ms - c.inicio()) / (double) c.duracaoMs();
            if (u > 1.0 || u < 0) {
                if (u > 1.0) ic.remove();
                continue;
            }
            float k = (float) (1.0 - ss(0.2, 1.0, u));
            double[] p = c.p();
            pontos.ponto(p[0], p[1], p[2], c.cor(), 0.5f * k, c.tam() * (0.4 + 0.6 * eout(u)));
            for (int i = 0; i < c.faiscas(); i++) {
                long s = c.inicio() * 31 + i;
                double th = FaunaFio.hash(s, 1) * Math.PI * 2, z = FaunaFio.hash(s, 2) * 2 - 1;
                double rr = Math.sqrt(Math.max(0, 1 - z * z));
                double[] dir = {rr * Math.cos(th), z, rr * Math.sin(th)};
                double[] q = soma(p, dir, c.tam() * eout(u) * (0.6 + 0.4 * FaunaFio.hash(s, 3)));
                pontos.ponto(q[0], q[1], q[2], c.cor(), 0.6f * k, 0.5 + 0.4 * FaunaFio.hash(s, 4));
            }
        }
    }

    static void limpar() {
        VISTOS.clear();
        CLAROES.clear();
    }

    /** o + d·k. */
    static double[] soma(double[] o, double[] d, double k) {
        return new double[]{o[0] + d[0] * k, o[1] + d[1] * k, o[2] + d[2] * k};
    }

    /** smoothstep de a até b. */
    static double ss(double a, double b, double x) {
        double t = Math.max(0.0, Math.min(1.0, (x - a) / (b - a)));
        return t * t * (3.0 - 2.0 * t);
    }

    /** Saída cúbica: rápido no começo, suave no fim. */
    static double eout(double u) {
        double t = 1.0 - Math.max(0.0, Math.min(1.0, u));
        return 1.0 - t * t * t;
    }
}
