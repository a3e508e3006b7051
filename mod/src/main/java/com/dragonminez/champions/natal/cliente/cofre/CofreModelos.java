package com.dragonminez.champions.natal.cliente.cofre;

import com.dragonminez.champions.ultimates.divinas.diretor.modelo.ClipesGeo;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.ModeloGeo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.joml.Matrix4f;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Modelos .geo do cofre (ídolo, presentes, itens do bazar): lidos uma vez pelo caminho, com os clipes de
 * animação, e assados nos lotes da {@link CofreMalha} com a luz do cofre. Um slug "a/b" usa
 * {@code geo/a/b.geo.json}, {@code textures/a/b.png} e {@code animations/a/b.animation.json}.
 */
public final class CofreModelos {

    /** Pasta dos modelos dos presentes. */
    static final String PRESENTES = "natal/presentes/";

    private final Function<String, Reader> abrir;
    private final Map<String, Modelo> cache = new HashMap<>();

    /** @param abrir abre um recurso do mod pelo caminho; null quando não existe */
    public CofreModelos(Function<String, Reader> abrir) {
        this.abrir = abrir;
    }

    /** Um modelo carregado: a geometria, a textura, a máscara de brilho e a tinta base. */
    public static final class Modelo {
        public final Geo geo;
        public final String textura;
        public final String brilho;
        public final double[] tinta;

        Modelo(Geo geo, String textura, String brilho, double[] tinta) {
            this.geo = geo;
            this.textura = textura;
            this.brilho = brilho;
            this.tinta = tinta;
        }
    }

    /** O modelo do slug, ou null quando não há .geo (a falta também fica guardada). */
    public Modelo modelo(String slug) {
        if (slug == null) return null;
        if (cache.containsKey(slug)) return cache.get(slug);
        Modelo m = carregar(slug);
        cache.put(slug, m);
        return m;
    }

    /** O modelo do embrulho de presente {@code id}. */
    public Modelo presente(String id) {
        return id == null ? null : modelo(PRESENTES + id);
    }

    /**
     * O embrulho de um presente pela raridade ({@link CofreEstado#RARIDADES}) e pelo dia: os comuns
     * alternam gelo azul e xadrez verde, raro e épico a aurora roxa, lendário a coroa, e o especial
     * é o do rei.
     */
    public static String embrulho(int raridade, int dia) {
        return switch (raridade) {
            case 0, 1 -> (dia & 1) == 0 ? "verde_xadrez" : "gelo_azul";
            case 2, 3 -> "roxo_aurora";
            case 4 -> "rei";
            case 5 -> "do_rei";
            default -> "gelo_azul";
        };
    }

    private Modelo carregar(String slug) {
        JsonObject geoJson = json("geo/" + slug + ".geo.json");
        if (geoJson == null) return null;
        ModeloGeo geo;
        try {
            geo = ModeloGeo.ler(geoJson);
        } catch (RuntimeException e) {
            return null;
        }
        if (geo == null) return null;
        JsonObject animJson = json("animations/" + slug + ".animation.json");
        ClipesGeo clipes;
        try {
            clipes = animJson == null ? ClipesGeo.vazio() : ClipesGeo.ler(animJson);
        } catch (RuntimeException e) {
            clipes = ClipesGeo.vazio();
        }
        return new Modelo(new Geo(geo, clipes), "textures/" + slug + ".png", "textures/" + slug + "_brilho.png",
                new double[]{1, 1, 1});
    }

    private JsonObject json(String caminho) {
        try (Reader r = abrir.apply(caminho)) {
            if (r == null) return null;
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /** A geometria com os clipes: matrizes dos ossos num instante e o assado em triângulos. */
    public static final class Geo {
        private final ModeloGeo modelo;
        private final ClipesGeo clipes;
        /** Caixa do modelo em repouso, em pixels: x0, y0, z0, x1, y1, z1. */
        public final double[] caixa;

        Geo(ModeloGeo modelo, ClipesGeo clipes) {
            this.modelo = modelo;
            this.clipes = clipes;
            this.caixa = caixa(modelo);
        }

        private static double[] caixa(ModeloGeo modelo) {
            double[] c = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            Matrix4f[] mats = modelo.matrizes(null, 0);
            org.joml.Vector3f p = new org.joml.Vector3f();
            boolean algum = false;
            for (ModeloGeo.Osso osso : modelo.ossos()) {
                for (ModeloGeo.Cubo cubo : osso.cubos) {
                    for (int k = 0; k < 8; k++) {
                        float[] q = cubo.canto(k & 1, k >> 1 & 1, k >> 2 & 1);
                        mats[osso.indice].transformPosition(p.set(q[0], q[1], q[2]));
                        c[0] = Math.min(c[0], p.x); c[1] = Math.min(c[1], p.y); c[2] = Math.min(c[2], p.z);
                        c[3] = Math.max(c[3], p.x); c[4] = Math.max(c[4], p.y); c[5] = Math.max(c[5], p.z);
                        algum = true;
                    }
                }
            }
            return algum ? c : new double[6];
        }

        /** O clipe pelo nome exato, ou o que termina em "." + nome (ex.: "animation.presente.idle"). */
        private ClipesGeo.Clipe clipe(String nome) {
            if (nome == null) return null;
            ClipesGeo.Clipe c = clipes.de(nome);
            if (c != null) return c;
            for (Map.Entry<String, ClipesGeo.Clipe> e : clipes.todos().entrySet()) {
                if (e.getKey().endsWith("." + nome)) return e.getValue();
            }
            return null;
        }

        /** Duração do clipe em segundos; 0 sem o clipe. */
        public double duracao(String anim) {
            ClipesGeo.Clipe c = clipe(anim);
            return c == null ? 0 : c.comprimento();
        }

        /** A matriz de cada osso (por índice) no instante {@code t} do clipe, já posta por {@code base}. */
        public double[][] matrizes(String anim, double t, double[] base) {
            Matrix4f[] ms = modelo.matrizes(clipe(anim), t);
            double[][] saida = new double[ms.length][];
            float[] col = new float[16];
            for (int i = 0; i < ms.length; i++) {
                ms[i].get(col);
                // JOML guarda por colunas; CofreMat usa linhas.
                double[] m = new double[16];
                for (int l = 0; l < 4; l++) for (int c = 0; c < 4; c++) m[l * 4 + c] = col[c * 4 + l];
                saida[i] = CofreMat.mul(base, m);
            }
            return saida;
        }

        // Cantos de cada face (N, -x, S, +x, cima, baixo), de cima-esquerda no sentido horário visto de fora.
        private static final int[][][] FACES = {
                {{1, 1, 0}, {0, 1, 0}, {0, 0, 0}, {1, 0, 0}},
                {{0, 1, 0}, {0, 1, 1}, {0, 0, 1}, {0, 0, 0}},
                {{0, 1, 1}, {1, 1, 1}, {1, 0, 1}, {0, 0, 1}},
                {{1, 1, 1}, {1, 1, 0}, {1, 0, 0}, {1, 0, 1}},
                {{0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}},
                {{0, 0, 1}, {1, 0, 1}, {1, 0, 0}, {0, 0, 0}}};
        private static final double[][] NORMAIS = {{0, 0, -1}, {-1, 0, 0}, {0, 0, 1}, {1, 0, 0}, {0, 1, 0}, {0, -1, 0}};

        /**
         * Assa os cubos no lote com as matrizes dos ossos: os ossos em {@code ocultar} (e os filhos) ficam
         * de fora; os em {@code brilham} (e os filhos) acendem por conta própria. Cor = (luz + brilho) ·
         * tinta / 2, como nas peças do cofre.
         */
        public void assar(CofreMalha.Lote lote, double[][] mats, CofreLuz luz, double[] tinta,
                          Set<String> ocultar, Set<String> brilham) {
            List<ModeloGeo.Osso> ossos = modelo.ossos();
            boolean[] fora = new boolean[ossos.size()];
            boolean[] aceso = new boolean[ossos.size()];
            for (ModeloGeo.Osso osso : ossos) {
                // Os pais vêm antes dos filhos, então já têm a marca herdada.
                fora[osso.indice] = (ocultar != null && ocultar.contains(osso.nome)) || (osso.pai >= 0 && fora[osso.pai]);
                aceso[osso.indice] = (brilham != null && brilham.contains(osso.nome)) || (osso.pai >= 0 && aceso[osso.pai]);
            }
            for (ModeloGeo.Osso osso : ossos) {
                if (fora[osso.indice] || osso.indice >= mats.length) continue;
                double[] m = mats[osso.indice];
                double emis = aceso[osso.indice] ? 1.0 : 0.0;
                for (ModeloGeo.Cubo cubo : osso.cubos) {
                    float[][] uv = cubo.uv();
                    for (int f = 0; f < 6; f++) {
                        if (uv == null || f >= uv.length || uv[f] == null) continue;
                        float[] u = uv[f];
                        double[] n = CofreMat.norm(CofreMat.dir(m, NORMAIS[f][0], NORMAIS[f][1], NORMAIS[f][2]));
                        double[][] q = new double[4][];
                        for (int k = 0; k < 4; k++) {
                            int[] c = FACES[f][k];
                            float[] p = cubo.canto(c[0], c[1], c[2]);
                            double[] w = CofreMat.ap(m, p[0], p[1], p[2]);
                            double cu = (k == 1 || k == 2) ? u[2] : u[0];
                            double cv = k >= 2 ? u[3] : u[1];
                            double[] lu = luz.luz(w[0], w[1], w[2], n[0], n[1], n[2]);
                            q[k] = new double[]{w[0], w[1], w[2], cu, cv,
                                    Math.min(1, (lu[0] + emis) * tinta[0] / 2),
                                    Math.min(1, (lu[1] + emis) * tinta[1] / 2),
                                    Math.min(1, (lu[2] + emis) * tinta[2] / 2),
                                    luz.nevoa(w[0], w[1], w[2])};
                        }
                        lote.quad(q[0], q[1], q[2], q[3]);
                    }
                }
            }
        }
    }
}
