package com.dragonminez.champions.armas.cliente.fx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Malhas estáticas dos efeitos GL, montadas uma vez e subidas como VBO por {@link FxGl#montar()}.
 * As posições carregam, além da forma, os parâmetros que os shaders leem por vértice: nas malhas
 * em série (tiras, quadros, cones, bolhas) o índice do elemento vai numa coordenada, para o
 * shader dar a cada um o seu lugar e a sua fase.
 */
public final class FxMalhas {

    private FxMalhas() {}

    /** Uma malha: posições xyz, cores RGBA 0–255 opcionais, UV opcional e índices opcionais. */
    public static final class Malha {
        public final float[] pos;
        public final int[] cor;
        public final float[] uv;
        public final int[] idx;

        Malha(float[] pos, int[] cor, float[] uv, int[] idx) {
            this.pos = pos;
            this.cor = cor;
            this.uv = uv;
            this.idx = idx;
        }

        /** Vértices a emitir: os índices, ou todos os vértices em ordem sem lista de índices. */
        public int indices() {
            return idx == null ? pos.length / 3 : idx.length;
        }
    }

    /** Cubo de -1 a 1 (a caixa da lâmina), 8 vértices e 12 triângulos. */
    public static Malha caixa() {
        float[] p = new float[24];
        for (int i = 0; i < 8; i++) {
            p[i * 3] = (i & 1) == 0 ? -1 : 1;
            p[i * 3 + 1] = (i & 2) == 0 ? -1 : 1;
            p[i * 3 + 2] = (i & 4) == 0 ? -1 : 1;
        }
        int[] idx = {0, 2, 1, 1, 2, 3, 4, 5, 6, 5, 7, 6, 0, 1, 4, 1, 5, 4,
                2, 6, 3, 3, 6, 7, 0, 4, 2, 2, 4, 6, 1, 3, 5, 3, 7, 5};
        return new Malha(p, null, null, idx);
    }

    /**
     * {@code n} fitas de {@code seg} segmentos: x é a posição ao longo da fita (0–1), y o lado
     * (-1 ou 1) e z o índice da fita.
     */
    public static Malha tiras(int n, int seg) {
        n = Math.max(1, n);
        seg = Math.max(1, seg);
        float[] p = new float[n * (seg + 1) * 2 * 3];
        int[] idx = new int[n * seg * 6];
        int v = 0, k = 0;
        for (int f = 0; f < n; f++) {
            int base = v;
            for (int s = 0; s <= seg; s++) {
                for (int lado = -1; lado <= 1; lado += 2) {
                    p[v * 3] = (float) s / seg;
                    p[v * 3 + 1] = lado;
                    p[v * 3 + 2] = f;
                    v++;
                }
            }
            for (int s = 0; s < seg; s++) {
                int a = base + s * 2;
                idx[k++] = a; idx[k++] = a + 1; idx[k++] = a + 2;
                idx[k++] = a + 1; idx[k++] = a + 3; idx[k++] = a + 2;
            }
        }
        return new Malha(p, null, null, idx);
    }

    /** Esfera unitária: icosaedro subdividido {@code nivel} vezes. */
    public static Malha esfera(int nivel) {
        double f = (1 + Math.sqrt(5)) / 2;
        List<double[]> v = new ArrayList<>();
        double[][] ico = {{-1, f, 0}, {1, f, 0}, {-1, -f, 0}, {1, -f, 0}, {0, -1, f}, {0, 1, f},
                {0, -1, -f}, {0, 1, -f}, {f, 0, -1}, {f, 0, 1}, {-f, 0, -1}, {-f, 0, 1}};
        for (double[] q : ico) v.add(unit(q[0], q[1], q[2]));
        List<int[]> tris = new ArrayList<>(List.of(new int[]{0, 11, 5}, new int[]{0, 5, 1}, new int[]{0, 1, 7},
                new int[]{0, 7, 10}, new int[]{0, 10, 11}, new int[]{1, 5, 9}, new int[]{5, 11, 4}, new int[]{11, 10, 2},
                new int[]{10, 7, 6}, new int[]{7, 1, 8}, new int[]{3, 9, 4}, new int[]{3, 4, 2}, new int[]{3, 2, 6},
                new int[]{3, 6, 8}, new int[]{3, 8, 9}, new int[]{4, 9, 5}, new int[]{2, 4, 11}, new int[]{6, 2, 10},
                new int[]{8, 6, 7}, new int[]{9, 8, 1}));
        for (int s = 0; s < Math.max(0, nivel); s++) {
            Map<Long, Integer> meio = new HashMap<>();
            List<int[]> novos = new ArrayList<>(tris.size() * 4);
            for (int[] t : tris) {
                int a = meio(v, meio, t[0], t[1]), b = meio(v, meio, t[1], t[2]), c = meio(v, meio, t[2], t[0]);
                novos.add(new int[]{t[0], a, c});
                novos.add(new int[]{t[1], b, a});
                novos.add(new int[]{t[2], c, b});
                novos.add(new int[]{a, b, c});
            }
            tris = novos;
        }
        float[] p = new float[v.size() * 3];
        for (int i = 0; i < v.size(); i++) {
            p[i * 3] = (float) v.get(i)[0];
            p[i * 3 + 1] = (float) v.get(i)[1];
            p[i * 3 + 2] = (float) v.get(i)[2];
        }
        int[] idx = new int[tris.size() * 3];
        for (int i = 0; i < tris.size(); i++) System.arraycopy(tris.get(i), 0, idx, i * 3, 3);
        return new Malha(p, null, null, idx);
    }

    /** {@code n} quadrados (os cacos): x e y são o canto (-1 ou 1) e z o índice do caco. */
    public static Malha quadros(int n) {
        n = Math.max(1, n);
        float[] p = new float[n * 4 * 3];
        int[] idx = new int[n * 6];
        for (int q = 0; q < n; q++) {
            for (int c = 0; c < 4; c++) {
                int v = q * 4 + c;
                p[v * 3] = (c & 1) == 0 ? -1 : 1;
                p[v * 3 + 1] = (c & 2) == 0 ? -1 : 1;
                p[v * 3 + 2] = q;
            }
            int b = q * 4;
            idx[q * 6] = b; idx[q * 6 + 1] = b + 1; idx[q * 6 + 2] = b + 2;
            idx[q * 6 + 3] = b + 1; idx[q * 6 + 4] = b + 3; idx[q * 6 + 5] = b + 2;
        }
        return new Malha(p, null, null, idx);
    }

    /** Anel de {@code n} segmentos no plano XZ: y 0 na borda de dentro e 1 na de fora. */
    public static Malha anel(int n) {
        n = Math.max(3, n);
        float[] p = new float[(n + 1) * 2 * 3];
        int[] idx = new int[n * 6];
        for (int s = 0; s <= n; s++) {
            double a = 2 * Math.PI * s / n;
            for (int r = 0; r < 2; r++) {
                int v = s * 2 + r;
                p[v * 3] = (float) Math.cos(a);
                p[v * 3 + 1] = r;
                p[v * 3 + 2] = (float) Math.sin(a);
            }
        }
        for (int s = 0; s < n; s++) {
            int a = s * 2;
            idx[s * 6] = a; idx[s * 6 + 1] = a + 1; idx[s * 6 + 2] = a + 2;
            idx[s * 6 + 3] = a + 1; idx[s * 6 + 4] = a + 3; idx[s * 6 + 5] = a + 2;
        }
        return new Malha(p, null, null, idx);
    }

    /**
     * {@code n} cones de {@code lados} lados e {@code aneis} anéis da base (y 0) à ponta (y 1):
     * x é o índice do cone mais a fração da volta, z o raio relativo (1 na base, 0 na ponta).
     */
    public static Malha cones(int n, int lados, int aneis) {
        n = Math.max(1, n);
        lados = Math.max(3, lados);
        aneis = Math.max(1, aneis);
        int porCone = (lados + 1) * (aneis + 1);
        float[] p = new float[n * porCone * 3];
        int[] idx = new int[n * lados * aneis * 6];
        int k = 0;
        for (int c = 0; c < n; c++) {
            for (int a = 0; a <= aneis; a++) {
                for (int l = 0; l <= lados; l++) {
                    int v = c * porCone + a * (lados + 1) + l;
                    // The turn fraction stays below 1 so the cone index survives a floor().
                    p[v * 3] = c + (float) l / (lados + 1);
                    p[v * 3 + 1] = (float) a / aneis;
                    p[v * 3 + 2] = 1f - (float) a / aneis;
                }
            }
            for (int a = 0; a < aneis; a++) {
                for (int l = 0; l < lados; l++) {
                    int v0 = c * porCone + a * (lados + 1) + l, v1 = v0 + lados + 1;
                    idx[k++] = v0; idx[k++] = v1; idx[k++] = v0 + 1;
                    idx[k++] = v0 + 1; idx[k++] = v1; idx[k++] = v1 + 1;
                }
            }
        }
        return new Malha(p, null, null, idx);
    }

    /**
     * {@code n} bolhas, cada uma um quadrado (canto em x e y, índice em z) com a cor carregando a
     * sorte da bolha (tamanho, atraso, deriva e brilho), fixa pela {@code semente}.
     */
    public static Malha bolhas(int n, long semente) {
        Malha q = quadros(n);
        Random r = new Random(semente);
        int[] cor = new int[q.pos.length / 3 * 4];
        for (int b = 0; b < Math.max(1, n); b++) {
            int[] s = {r.nextInt(256), r.nextInt(256), r.nextInt(256), 128 + r.nextInt(128)};
            for (int c = 0; c < 4; c++) System.arraycopy(s, 0, cor, (b * 4 + c) * 4, 4);
        }
        return new Malha(q.pos, cor, null, q.idx);
    }

    private static int meio(List<double[]> v, Map<Long, Integer> meio, int a, int b) {
        long chave = (long) Math.min(a, b) << 32 | Math.max(a, b);
        Integer ja = meio.get(chave);
        if (ja != null) return ja;
        double[] p = v.get(a), q = v.get(b);
        v.add(unit(p[0] + q[0], p[1] + q[1], p[2] + q[2]));
        meio.put(chave, v.size() - 1);
        return v.size() - 1;
    }

    private static double[] unit(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        return new double[]{x / l, y / l, z / l};
    }
}
