/*
 * Turns a JSON sheet of floating stones into read-only stone records and turns each stone into a
 * shaded, spinning triangle mesh that sits around a body. The constructor reads the stones and the
 * optional "vontade" ring and orbit block. It records every reading problem in invalidos, and
 * validar later reports these together with the sheet checks. Everything that depends only on a
 * stone's seed is computed once at read time: its convex-hull mesh, taken from a static cache
 * shared by all instances, its starting rotation and its spin axis. montar is called once per
 * stone per frame and writes world positions, normals, rim intensities and colours into a
 * caller-owned Montada, where both the sway and the orbit-to-ring motion are worked out from the
 * time arguments.
 */
package com.dragonminez.champions.divino.visual.grays;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class PedrasGrays {
    public static final String RACA = "grays";
    public static final int PEDRAS_MAX = 12;
    public static final int TRIANGULOS_MAX = 160;
    public static final int TRIANGULOS_POR_PEDRA_MAX = 20;
    public static final float X_MAX = 1.05F;
    public static final float Y_MAX = 0.85F;
    public static final float Z_MAX = 1.05F;
    public static final int LUZ_DO_KI = 9;
    public static final float BORDA_ALFA = 0.85F;
    public static final float BORDA_CORTE = 0.08F;
    public static final float BORDA_INFLA = 1.03F;
    /** Altura da fonte de luz usada no montar. */
    static final float FONTE_Y = 0.1F;

    public enum Estilo {
        ROCHA(9),
        LASCA(6),
        LAJE(12);

        /**
         * Number of random points fed to the hull builder; for LAJE this is the two rings of six
         * built in gerar.
         */
        final int pontos;

        Estilo(int pontos) {
            this.pontos = pontos;
        }

        /**
         * A null name gives the default ROCHA, but an unknown name gives null so that the caller
         * can record the problem before falling back. Case and surrounding spaces are ignored, so
         * " laje " maps to LAJE.
         */
        public static Estilo de(String nome) {
            if (nome == null) {
                return ROCHA;
            }
            try {
                return Estilo.valueOf(nome.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /**
     * Uma pedra lida da folha.
     */
    public record Pedra(
            String id,
            Estilo estilo,
            float x,
            float y,
            float z,
            float tam,
            int semente,
            int tom,
            int segmento,
            float flutua,
            float tomba,
            float periodo,
            float fase
    ) {
    }

    /**
     * <pre>
     * anel     raio, altura, giro (graus): onde as pedras grandes repousam
     * lascas   raio, altura: onde as lascas repousam
     * orbita   raio na Firmeza 1 e 5, velocidade na Firmeza 1 e 5, altura
     * fissuras comprimento, largura, luz, abreMs e substitui (ids trocados)
     * </pre>
     */
    public record Vontade(
            float anelRaio,
            float anelAltura,
            float anelGiro,
            float lascaRaio,
            float lascaAltura,
            float orbitaRaio1,
            float orbitaRaio5,
            float orbitaVel1,
            float orbitaVel5,
            float orbitaAltura,
            Fissuras fissuras
    ) {
        /** Interpola o raio da órbita entre a Firmeza 1 e a 5. */
        public float orbitaRaio(int firmeza) {
            // Firmeza 1 maps to t = 0 and Firmeza 5 to t = 1, and values outside that range are
            // clamped. With the default radii 0.98 and 0.70, Firmeza 3 gives t = 0.5 and a radius
            // of 0.84.
            float t = Math.max(0.0F, Math.min(1.0F, (firmeza - 1) / 4.0F));
            return orbitaRaio1 + (orbitaRaio5 - orbitaRaio1) * t;
        }

        /**
         * Interpolates like orbitaRaio, except that a Firmeza of zero or below returns 0 outright.
         * With the defaults 1.6 and 0.5, Firmeza 3 gives 1.6 − 1.1 × 0.5 = 1.05.
         */
        public float orbitaVel(int firmeza) {
            if (firmeza <= 0) {
                return 0.0F;
            }
            float t = Math.max(0.0F, Math.min(1.0F, (firmeza - 1) / 4.0F));
            return orbitaVel1 + (orbitaVel5 - orbitaVel1) * t;
        }

        /**
         * A vaga da pedra no anel, em radianos: 72 graus por segmento, a lasca
         * meio passo (36 graus) à frente da grande de seu segmento.
         */
        public double vaga(Pedra pedra) {
            // Example: with anelGiro 18, a LASCA in segment 2 lands at 18 + 72 + 36 = 126 degrees
            // and a big stone of that segment at 90 degrees. Segment 0 would give a negative
            // offset, because nothing here checks the range.
            return Math.toRadians(
                    anelGiro + 72.0 * (pedra.segmento - 1) + (pedra.estilo == Estilo.LASCA ? 36.0 : 0.0)
            );
        }
    }

    /**
     * As fissuras da faixa; substitui lista os ids que elas trocam.
     */
    public record Fissuras(
            float comprimento,
            float largura,
            float luz,
            int abreMs,
            List<String> substitui
    ) {
    }

    /** Malha de uma pedra, centrada na origem. */
    public static final class Malha {

        /** x, y, z por vértice: 3 por facete. */
        public final float[] v;

        /** Um normal por facete. */
        public final float[] n;

        /** Fator de sombreado por facete. */
        public final float[] face;

        /** Direção unitária de cada vértice a partir da origem. */
        public final float[] dir;

        /**
         * One normal of three floats per facet, so the normal array length divided by three is the
         * facet count.
         */
        public final int tris;

        /** Quantos pontos entram na envoltória. */
        public final int vertices;

        /**
         * Takes ownership of the arrays without copying them, and they are later read by every
         * montar of a stone with this seed and style.
         */
        Malha(float[] v, float[] n, float[] face, float[] dir, int vertices) {
            this.v = v;
            this.n = n;
            this.face = face;
            this.dir = dir;
            this.tris = n.length / 3;
            this.vertices = vertices;
        }
    }

    /**
     * Buffers reusados pelo montar: até 20 triângulos por pedra.
     */
    public static final class Montada {

        /**
         * Sized for 20 triangles, the per-stone limit that validar checks. Each triangle takes
         * nine position floats, three normal floats, three rim values and three colours.
         */
        public final float[] pos = new float[20 * 9];
        public final float[] normal = new float[20 * 3];
        public final float[] borda = new float[20 * 3];
        public final int[] cor = new int[20 * 3];

        /** Triângulos que o montar escreveu nos buffers acima (0 = nenhum). */
        public int tris;

        /**
         * Rim colour mixed from ignicao on each montar call.
         */
        public int corBorda;

        /** Centro e raio da pedra montada. */
        public float cx;
        /**
         * Written only after a successful montar, so after an early return they still hold the
         * previous stone's values.
         */
        public float cy;
        public float cz;
        public float raio;

        /**
         * Buffers de trabalho das rotações: matrizes 3x3 em nove doubles, para o
         * montar não alocar a cada pedra.
         */
        final double[] giro = new double[9];
        /**
         * Result of giro times the starting rotation. Both scratch matrices are overwritten on
         * every call, so one Montada must not serve two montar calls at once.
         */
        final double[] rot = new double[9];
    }

    /** Sem pedras: o que ler devolve para uma raiz vazia. */
    public static final PedrasGrays NENHUMA = new PedrasGrays(new JsonObject());

    /**
     * Read from the sheet key "pronto" with default true, and desenhavel requires it.
     */
    public final boolean pronto;
    /**
     * Name of the bone the stones hang from, with "root" as the default value; validar reports it
     * when blank.
     */
    public final String osso;
    public final List<Pedra> pedras;
    public final Vontade vontade;
    /**
     * Filled by the constructor and lerVontade, then prefixed and returned by validar. The field
     * initializer runs before the constructor body, so the list already exists when reading
     * starts.
     */
    private final List<String> invalidos = new ArrayList<>();

    /**
     * Tudo o que depende da SEMENTE: a forma de cada pedra, a rotação de
     * partida e o eixo de giro. Calculado na leitura.
     */
    private final Malha[] malhas;
    /**
     * Starting rotation matrix per stone, row-major, indexed like pedras.
     */
    private final double[][] partida;
    /**
     * Unit spin axis per stone, indexed like pedras.
     */
    private final double[][] eixos;

    /**
     * Elements of "pedras" that are not objects are skipped and do not advance lista.size(), so
     * default ids and seeds count only accepted stones. Bad style or tone values are recorded and
     * replaced rather than failing the whole read.
     */
    private PedrasGrays(JsonObject raiz) {
        this.pronto = VisualArquivos.bool(raiz, "pronto", true);
        this.osso = VisualArquivos.texto(raiz, "osso", "root");

        List<Pedra> lista = new ArrayList<>();
        if (raiz.has("pedras") && raiz.get("pedras").isJsonArray()) {
            for (JsonElement e : raiz.getAsJsonArray("pedras")) {
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonObject p = e.getAsJsonObject();
                // The default id uses the stone's position in the list: the third accepted stone
                // without an id becomes "pedra2".
                String id = VisualArquivos.texto(p, "id", "pedra" + lista.size());
                Estilo estilo = Estilo.de(VisualArquivos.texto(p, "estilo", null));
                if (estilo == null) {
                    invalidos.add("pedra '" + id + "': estilo desconhecido (rocha, lasca, laje)");
                    estilo = Estilo.ROCHA;
                }
                // With no "em", the stone defaults to x 0.7, y 0.3, z 0.
                float[] pos = VisualArquivos.vetor(p, "em", 3, new float[]{0.7F, 0.3F, 0.0F});
                int tom;
                try {
                    tom = Cor.hex(VisualArquivos.texto(p, "tom", "#857E72"));
                } catch (IllegalArgumentException e2) {
                    invalidos.add("pedra '" + id + "': tom inválido");
                    tom = 0x857E72;
                }
                lista.add(new Pedra(
                        id,
                        estilo,
                        pos[0],
                        pos[1],
                        pos[2],
                        (float) VisualArquivos.num(p, "tam", 0.2),
                        (int) VisualArquivos.num(p, "semente", lista.size() + 1),
                        tom,
                        (int) VisualArquivos.num(p, "segmento", 1),
                        (float) VisualArquivos.num(p, "flutua", 0.0, -1.0, 1.0),
                        (float) VisualArquivos.num(p, "tomba", 0.0, -90.0, 90.0),
                        (float) VisualArquivos.num(p, "periodo", 3.6, 0.5, 60.0),
                        (float) VisualArquivos.num(p, "fase", 0.0)
                ));
            }
        }
        // pedras, malhas, partida and eixos are parallel arrays: index i in any of them refers to
        // the same stone.
        this.pedras = Collections.unmodifiableList(lista);
        this.vontade = lerVontade(raiz);

        this.malhas = new Malha[lista.size()];
        this.partida = new double[lista.size()][];
        this.eixos = new double[lista.size()][];
        for (int i = 0; i < malhas.length; i++) {
            // Goes through the shared cache, so stones with equal seed and style share one Malha
            // instance.
            malhas[i] = malha(pedras.get(i).semente, pedras.get(i).estilo);

            // A Random separate from the mesh generator, so the starting pose and spin axis vary
            // by seed independently of the shape. It draws three Euler angles in 0..2π.
            Random r = new Random(pedras.get(i).semente * 31L + 17L);
            partida[i] = euler(
                    r.nextDouble() * Math.PI * 2.0,
                    r.nextDouble() * Math.PI * 2.0,
                    r.nextDouble() * Math.PI * 2.0
            );
            double ex = r.nextDouble() * 2.0 - 1.0;
            // The y component is scaled by 0.6 before normalising, which tilts spin axes toward
            // the horizontal plane. The 1e-6 floor keeps the division finite if all three draws
            // are near zero.
            double ey = (r.nextDouble() * 2.0 - 1.0) * 0.6;
            double ez = r.nextDouble() * 2.0 - 1.0;
            double len = Math.max(1.0e-6, Math.sqrt(ex * ex + ey * ey + ez * ez));
            eixos[i] = new double[]{ex / len, ey / len, ez / len};
        }
    }

    /**
     * A null or empty root returns the shared NENHUMA instead of a new object. NENHUMA has no
     * stones and a null vontade, so desenhavel is false for it.
     */
    public static PedrasGrays ler(JsonObject raiz) {
        if (raiz == null || raiz.size() == 0) {
            return NENHUMA;
        }
        return new PedrasGrays(raiz);
    }

    private Vontade lerVontade(JsonObject raiz) {
        // Without a "vontade" object, montar always uses the static placement and substitui always
        // returns false.
        if (!raiz.has("vontade") || !raiz.get("vontade").isJsonObject()) {
            return null;
        }
        JsonObject v = raiz.getAsJsonObject("vontade");
        JsonObject anel = VisualArquivos.obj(v, "anel");
        JsonObject lascas = VisualArquivos.obj(v, "lascas");
        JsonObject orbita = VisualArquivos.obj(v, "orbita");

        /* raio e velocidade como [na Firmeza 1, na Firmeza 5]. */
        float[] raioOrbita = VisualArquivos.vetor(orbita, "raio", 2, new float[]{0.98F, 0.70F});
        // Both vectors hold two values, [Firmeza 1, Firmeza 5]. The radius defaults to 0.98 and
        // 0.70 and the speed to 1.6 and 0.5, so by default the orbit tightens and slows as Firmeza
        // rises.
        float[] velOrbita = VisualArquivos.vetor(orbita, "velocidade", 2, new float[]{1.6F, 0.5F});

        Fissuras fissuras = null;
        if (v.has("fissuras") && v.get("fissuras").isJsonObject()) {
            JsonObject f = v.getAsJsonObject("fissuras");
            List<String> substitui = new ArrayList<>();
            // Entries that Gson cannot read as a string throw a RuntimeException. Each such entry
            // is recorded and skipped, and the rest of the list is kept.
            if (f.has("substitui") && f.get("substitui").isJsonArray()) {
                for (JsonElement e : f.getAsJsonArray("substitui")) {
                    try {
                        substitui.add(e.getAsString());
                    } catch (RuntimeException ex) {
                        invalidos.add("vontade.fissuras.substitui: item inválido");
                    }
                }
            }
            // Fissuras exists only when the "fissuras" object is present; otherwise the field
            // stays null, which substitui and validar both check.
            fissuras = new Fissuras(
                    (float) VisualArquivos.num(f, "comprimento", 0.95, 0.30, 1.60),
                    (float) VisualArquivos.num(f, "largura", 0.05, 0.01, 0.20),
                    (float) VisualArquivos.num(f, "luz", 0.16, 0.0, 0.6),
                    (int) VisualArquivos.num(f, "abreMs", 420.0, 60.0, 3000.0),
                    Collections.unmodifiableList(substitui)
            );
        }

        return new Vontade(
                (float) VisualArquivos.num(anel, "raio", 0.80, 0.30, 1.05),
                (float) VisualArquivos.num(anel, "altura", 0.17, 0.0, 0.85),
                (float) VisualArquivos.num(anel, "giro", 18.0, -360.0, 360.0),
                (float) VisualArquivos.num(lascas, "raio", 0.56, 0.30, 1.05),
                (float) VisualArquivos.num(lascas, "altura", 0.06, 0.0, 0.85),
                raioOrbita[0],
                raioOrbita[1],
                velOrbita[0],
                velOrbita[1],
                (float) VisualArquivos.num(orbita, "altura", 1.0, 0.2, 2.0),
                fissuras
        );
    }

    /** Se o id está na lista substitui das fissuras. */
    public boolean substitui(String id) {
        // False when there is no vontade, no fissuras or a null id. Otherwise it is an exact,
        // case-sensitive match against the ids listed under substitui.
        return vontade != null && vontade.fissuras() != null
                && id != null && vontade.fissuras().substitui().contains(id);
    }

    /**
     * Both the "pronto" flag and at least one accepted stone are required.
     */
    public boolean desenhavel() {
        return pronto && !pedras.isEmpty();
    }

    /** A malha da pedra de índice dado. */
    public Malha malhaDe(int indice) {
        // No range check is made here, so an index outside 0..pedras.size()−1 throws
        // ArrayIndexOutOfBoundsException.
        return malhas[indice];
    }

    /** Soma dos triângulos de todas as pedras. */
    public int triangulos() {
        // Used by validar against the 160 limit.
        int soma = 0;
        for (Malha m : malhas) {
            soma += m.tris;
        }
        return soma;
    }

    /**
     * Quantas pedras que não são lasca estão nos segmentos até o dado.
     */
    public int grandes(int segmentosRegistrados) {
        // Example: with big stones in segments 1, 2 and 3 and a LASCA in segment 2, grandes(2)
        // returns 2.
        int n = 0;
        for (Pedra p : pedras) {
            if (p.estilo != Estilo.LASCA && p.segmento <= segmentosRegistrados) {
                n++;
            }
        }
        return n;
    }

    /**
     * Static cache shared by every instance and keyed by style and seed. Entries are never
     * removed.
     */
    private static final Map<Long, Malha> MALHAS = new HashMap<>();

    /** Limites do raio da órbita. */
    public static final float ORBITA_RAIO_MIN = 0.66F;
    /**
     * Clamp applied in montar to the orbit radius before the LASCA factor of 0.90, so a lasca can
     * sit as close as 0.594.
     */
    public static final float ORBITA_RAIO_MAX = 1.02F;

    public static synchronized Malha malha(int semente, Estilo estilo) {
        // The style ordinal goes in the high 32 bits and the seed in the low 32. The mask stops a
        // negative seed from sign-extending into the style bits and colliding with another key.
        // The method is synchronized because the HashMap is shared between threads.
        long chave = ((long) estilo.ordinal() << 32) | (semente & 0xFFFFFFFFL);
        Malha m = MALHAS.get(chave);
        if (m == null) {
            m = gerar(semente, estilo);
            MALHAS.put(chave, m);
        }
        return m;
    }

    /**
     * Poliedro por envoltória convexa: gera os pontos, mantém as facetas que
     * deixam todos os outros pontos de um lado só, centra na origem e
     * normaliza pelo maior diâmetro.
     */
    private static Malha gerar(int semente, Estilo estilo) {
        // Seed and style both feed the generator, so equal seeds give different shapes for
        // different styles while each pair always rebuilds the same mesh.
        Random r = new Random(semente * 0x9E3779B97F4A7C15L + estilo.ordinal() * 7919L);

        int n = estilo.pontos;
        double[][] p = new double[n][3];

        // LAJE always uses exactly 12 points, matching its pontos. Points 0..5 form a top ring at
        // about y 0.16. Points 6..11 sit 0.35 rad further round, at 50–72% of the top radius and
        // between y −0.20 and −0.32, so the slab narrows toward the bottom.
        if (estilo == Estilo.LAJE) {
            /* Laje: seis pontos em cima e seis mais estreitos embaixo,
             * achatada em z. */
            double base = r.nextDouble() * Math.PI * 2.0;
            for (int i = 0; i < 6; i++) {
                double ang = base + (i + (r.nextDouble() - 0.5) * 0.55) * Math.PI / 3.0;
                double raio = 0.72 + r.nextDouble() * 0.42;
                p[i] = new double[]{Math.cos(ang) * raio, 0.16 + (r.nextDouble() - 0.5) * 0.07, Math.sin(ang) * raio * 0.82};

                double a2 = ang + 0.35 + (r.nextDouble() - 0.5) * 0.30;
                double r2 = raio * (0.50 + r.nextDouble() * 0.22);
                p[6 + i] = new double[]{Math.cos(a2) * r2, -0.20 - r.nextDouble() * 0.12, Math.sin(a2) * r2 * 0.82};
            }
        } else {
            /* Pontos numa espiral áurea com ruído, achatados por eixo; um
             * deles (o pico) vai mais longe. */
            double sx = 1.0;
            // The sheet x axis keeps full scale, while y and z are squashed, and LASCA is squashed
            // more: y is 0.42–0.54 for LASCA against 0.60–0.80 for ROCHA.
            double sy = estilo == Estilo.LASCA ? 0.42 + r.nextDouble() * 0.12 : 0.60 + r.nextDouble() * 0.20;
            double sz = estilo == Estilo.LASCA ? 0.55 + r.nextDouble() * 0.15 : 0.68 + r.nextDouble() * 0.22;

            double fase = r.nextDouble() * Math.PI * 2.0;
            int pico = r.nextInt(n);
            for (int i = 0; i < n; i++) {
                // The heights step evenly from near +1 to near −1; for n = 6 the first is 1 − 1/6
                // ≈ 0.833. Each point advances by the golden-spiral azimuth step, plus noise of
                // ±0.22 on each coordinate.
                double y = 1.0 - 2.0 * (i + 0.5) / n;
                double k = Math.sqrt(Math.max(0.0, 1.0 - y * y));
                double az = fase + i * 2.399963229728653;
                double x = Math.cos(az) * k + (r.nextDouble() - 0.5) * 0.44;
                double y2 = y + (r.nextDouble() - 0.5) * 0.44;
                double z = Math.sin(az) * k + (r.nextDouble() - 0.5) * 0.44;
                double len = Math.max(1.0e-6, Math.sqrt(x * x + y2 * y2 + z * z));
                double alc = (0.80 + r.nextDouble() * 0.30) * (i == pico ? 1.32 : 1.0);
                // Each point is normalised to a unit direction, then scaled by a reach of
                // 0.80–1.10, with the peak point ×1.32. The spiral's pole axis is written into x,
                // so stones stretch along x, which has the largest scale.
                p[i] = new double[]{y2 / len * alc * sx, x / len * alc * sy, z / len * alc * sz};
            }
        }

        /* Facetas da envoltória convexa: todos os outros pontos devem estar do
         * mesmo lado do plano do trio. */
        List<int[]> facetas = new ArrayList<>();
        // Marks points that end up on the hull. Points strictly inside are left out of the centre,
        // the diameter and the vertex count.
        boolean[] usado = new boolean[n];
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                for (int k = j + 1; k < n; k++) {
                    // Every unordered triple is tested, with each test scanning the other points;
                    // for 12 points that is 220 triples.
                    double[] nrm = cruz(p[i], p[j], p[k]);
                    double mag = Math.sqrt(nrm[0] * nrm[0] + nrm[1] * nrm[1] + nrm[2] * nrm[2]);
                    /* Descarta trios quase colineares. */
                    if (mag < 1.0e-7) {
                        continue;
                    }
                    int acima = 0;
                    int abaixo = 0;
                    for (int m = 0; m < n; m++) {
                        if (m == i || m == j || m == k) {
                            continue;
                        }
                        // Signed distance of point m from the triple's plane along the
                        // unnormalised cross product. Values within ±1e-6 count as on the plane
                        // and do not decide a side.
                        double d = (nrm[0] * (p[m][0] - p[i][0]) + nrm[1] * (p[m][1] - p[i][1]) + nrm[2] * (p[m][2] - p[i][2])) / mag;
                        if (d > 1.0e-6) {
                            acima++;
                        } else if (d < -1.0e-6) {
                            abaixo++;
                        }
                    }
                    // A triple with points strictly on both sides cuts through the cloud and is
                    // not a face.
                    if (acima > 0 && abaixo > 0) {
                        continue;
                    }
                    /* Enrolamento com a normal para fora da nuvem. */
                    facetas.add(acima == 0 ? new int[]{i, j, k} : new int[]{i, k, j});
                    usado[i] = usado[j] = usado[k] = true;
                }
            }
        }

        /* Centra a envoltória na origem e normaliza o tamanho. */
        double cx = 0.0;
        double cy = 0.0;
        double cz = 0.0;
        int vivos = 0;
        for (int i = 0; i < n; i++) {
            if (!usado[i]) {
                continue;
            }
            cx += p[i][0];
            cy += p[i][1];
            cz += p[i][2];
            vivos++;
        }
        // Centroid of the hull points, not of the solid volume. The max with 1 avoids dividing by
        // zero when no facet was found.
        cx /= Math.max(1, vivos);
        cy /= Math.max(1, vivos);
        cz /= Math.max(1, vivos);

        // Largest distance between two hull points, the diameter. Dividing by it makes the widest
        // span 1, which is why montar reports a radius of tam × 0.5.
        double raioMax = 1.0e-6;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (!usado[i] || !usado[j]) {
                    continue;
                }
                raioMax = Math.max(raioMax, Math.sqrt(q2(p[i][0] - p[j][0]) + q2(p[i][1] - p[j][1]) + q2(p[i][2] - p[j][2])));
            }
        }
        // All points are shifted and scaled, including unused ones, but only hull points are
        // referenced by facets.
        for (int i = 0; i < n; i++) {
            p[i][0] = (p[i][0] - cx) / raioMax;
            p[i][1] = (p[i][1] - cy) / raioMax;
            p[i][2] = (p[i][2] - cz) / raioMax;
        }

        int tris = facetas.size();
        float[] v = new float[tris * 9];
        float[] nrm = new float[tris * 3];
        float[] face = new float[tris];
        float[] dir = new float[tris * 9];
        for (int t = 0; t < tris; t++) {
            int[] f = facetas.get(t);
            double[] nn = cruz(p[f[0]], p[f[1]], p[f[2]]);
            double len = Math.sqrt(nn[0] * nn[0] + nn[1] * nn[1] + nn[2] * nn[2]);
            nrm[t * 3] = (float) (nn[0] / len);
            nrm[t * 3 + 1] = (float) (nn[1] / len);
            nrm[t * 3 + 2] = (float) (nn[2] / len);
            // A per-facet brightness of 0.84–1.10, drawn from the same generator after the points,
            // so it is fixed per seed and style.
            face[t] = 0.84F + r.nextFloat() * 0.26F;

            for (int i = 0; i < 3; i++) {
                double[] q = p[f[i]];
                double l2 = Math.max(1.0e-6, Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2]));
                for (int c = 0; c < 3; c++) {
                    v[t * 9 + i * 3 + c] = (float) q[c];
                    // The unit direction from the centre to the vertex. montar rotates it to judge
                    // how much this corner faces the light for the rim and the vertical shading.
                    dir[t * 9 + i * 3 + c] = (float) (q[c] / l2);
                }
            }
        }
        return new Malha(v, nrm, face, dir, vivos);
    }

    private static double q2(double x) {
        return x * x;
    }

    private static double[] cruz(double[] a, double[] b, double[] c) {
        double ux = b[0] - a[0];
        double uy = b[1] - a[1];
        double uz = b[2] - a[2];
        double vx = c[0] - a[0];
        double vy = c[1] - a[1];
        double vz = c[2] - a[2];
        return new double[]{uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx};
    }

    /**
     * Balanço: seno fundamental com harmônico, em voltas do período (1.0 é um
     * balanço), dividido pela soma das amplitudes.
     */
    public static double balanco(double voltas) {
        // The division by 1.22, the sum of the amplitudes, keeps the result within −1..1. Example:
        // at 0.25 turns, sin(π/2) = 1 and 0.22 sin(π + 1.3) ≈ −0.212, giving about 0.646.
        return (Math.sin(2.0 * Math.PI * voltas) + 0.22 * Math.sin(4.0 * Math.PI * voltas + 1.3)) / 1.22;
    }

    /**
     * A altura parada: do repouso (0,3 do tamanho) rumo ao y declarado,
     * conforme o sopro e a vontade.
     */
    public static double altura(Pedra pedra, double sopro, double vontade) {
        // Example: tam 0.2 gives a rest of 0.06. With y 0.5 and sopro 1, vontade 0 gives 0.06 +
        // 0.44 × 0.52 ≈ 0.289 and vontade 1 gives 0.5. With sopro 0 the stone stays at the rest
        // height.
        double repouso = pedra.tam * 0.30;
        return repouso + (pedra.y - repouso) * sopro * (0.52 + 0.48 * vontade);
    }

    /**
     * Monta a pedra parada, sem a órbita da Vontade.
     */
    public int montar(int indice, double tempoSeg, double relogioBruto, float sopro, float escala, float vontade, float ignicao, Montada out) {
        // Passing segmento 0, no offset and animada false always takes the static branch of the
        // full montar.
        return montar(indice, tempoSeg, relogioBruto, sopro, escala, vontade, ignicao, 0, 0.0, false, out);
    }

    /**
     * Monta a pedra em out. Com animada e uma Vontade lida, a pedra vai da
     * órbita até a sua vaga no anel conforme a vontade; senão fica no "em".
     *
     * @return os triângulos montados, 0 se o índice é inválido ou a escala quase nula
     */
    public int montar(int indice, double tempoSeg, double relogioBruto, float sopro, float escala, float vontade, float ignicao, int segmento, double deslocamento, boolean animada,
            Montada out) {
        // Cleared first so that a caller reading out.tris after an early return sees 0, not the
        // previous stone's count.
        out.tris = 0;
        if (indice < 0 || indice >= pedras.size() || escala <= 0.01F) {
            return 0;
        }
        Pedra p = pedras.get(indice);
        Malha m = malhas[indice];

        // s is the stone's phase in cycles. It combines the time over the period, the stone's own
        // offset and a slow share of the raw clock, and a non-positive period falls back to 3.6 s.
        double s = tempoSeg / (p.periodo > 0 ? p.periodo : 3.6) + p.fase + relogioBruto * 0.173;
        double tam = p.tam * escala;

        double px;
        double py;
        double pz;
        if (animada && this.vontade != null) {
            /* Suavização da vontade: 0 na órbita, 1 na vaga do anel. */
            double v = vontade * vontade * (3.0F - 2.0F * vontade);
            boolean lasca = p.estilo == Estilo.LASCA;

            // Uses the same angle convention as the output below (x = r sin a, z = −r cos a), so
            // angle 0 points toward −z and aEm is the declared position's own angle.
            double aEm = Math.atan2(p.x, -p.z);
            double eixoAr = Math.hypot(p.x, p.z);
            // The orbit radius for this segment's Firmeza (at least 1) plus half of how far the
            // declared radius sits from 0.78. Example: segment 3 with defaults gives 0.84; a
            // declared radius of 0.9 adds 0.06 for 0.90, and a LASCA then gets 0.81.
            double raioAr = Math.max(ORBITA_RAIO_MIN,
                    Math.min(ORBITA_RAIO_MAX, this.vontade.orbitaRaio(Math.max(1, segmento)) + (eixoAr - 0.78) * 0.5))
                    * (lasca ? 0.90 : 1.0);
            // The caller's orbit offset is applied 12% faster for lascas, so they drift against
            // the big stones.
            double aAr = aEm + deslocamento * (lasca ? 1.12 : 1.0);
            double hAr = p.y * this.vontade.orbitaAltura();
            double alvo = this.vontade.vaga(p);
            double raioFim = lasca ? (double) this.vontade.lascaRaio() : this.vontade.anelRaio();
            double alturaFim = lasca ? (double) this.vontade.lascaAltura() : this.vontade.anelAltura();

            /* Da órbita à vaga pelo caminho angular mais curto. */
            double ang = aAr + Math.IEEEremainder(alvo - aAr, 2.0 * Math.PI) * v;
            double raio = raioAr + (raioFim - raioAr) * v;
            double h = hAr + (alturaFim - hAr) * v;
            double repouso = p.tam * 0.30;
            double solto = 1.0 - v;

            // The horizontal sway is scaled by solto and fades to nothing once the stone reaches
            // its slot.
            px = raio * Math.sin(ang) + 0.012 * sopro * solto * Math.sin(2.0 * Math.PI * (s * 0.37 + 0.2));
            pz = -raio * Math.cos(ang) + 0.012 * sopro * solto * Math.cos(2.0 * Math.PI * (s * 0.29 + 0.6));
            // Height is kept at or above rest by the max, and the bob keeps 35% of its strength
            // even at full vontade.
            py = repouso + (Math.max(repouso, h) - repouso) * sopro
                    + p.flutua * sopro * balanco(s) * (0.35 + 0.65 * solto);
        } else {
            px = p.x + 0.012 * sopro * Math.sin(2.0 * Math.PI * (s * 0.37 + 0.2));
            py = altura(p, sopro, vontade) + p.flutua * sopro * balanco(s);
            pz = p.z + 0.012 * sopro * Math.cos(2.0 * Math.PI * (s * 0.29 + 0.6));
        }

        /* Giro em torno do eixo da pedra, aplicado sobre a rotação de partida. */
        double grau = (p.tomba * tempoSeg + relogioBruto * 41.0 + p.fase * 360.0) % 360.0;
        double a = Math.toRadians(grau);

        double[] rm = out.rot;
        eixo(eixos[indice][0], eixos[indice][1], eixos[indice][2], a, out.giro);
        // rm = giro · partida, so a vertex first takes the starting pose and then the spin about
        // the stone's axis.
        mult(out.giro, partida[indice], rm);

        /* Vetor de luz por pedra: rumo à fonte, inclinado para baixo. */
        double lvx = -px;
        double lvy = FONTE_Y - py;
        double lvz = -pz;
        double lnm = Math.max(1.0e-6, Math.sqrt(lvx * lvx + lvy * lvy + lvz * lvz));
        // The unit vector toward the point (0, FONTE_Y, 0) is weighted 0.62 and then 0.78 is
        // subtracted from its y before it is renormalised.
        lvx = lvx / lnm * 0.62;
        lvy = lvy / lnm * 0.62 - 0.78;
        lvz = lvz / lnm * 0.62;
        lnm = Math.max(1.0e-6, Math.sqrt(lvx * lvx + lvy * lvy + lvz * lvz));
        lvx /= lnm;
        lvy /= lnm;
        lvz /= lnm;

        int c0 = p.tom;
        // Capped at 1. Example: with vontade 0, sopro 1 and the sine at zero, 0.4 × 0.85 = 0.34,
        // and ignicao 1 adds 0.9 for 1.24, which is clamped to 1.
        float agitacao = Math.min(1.0F, (0.4F + 0.6F * vontade)
                * (0.85F + 0.15F * (float) Math.sin(2.0 * Math.PI * (tempoSeg / 2.9 + p.fase)))
                * Math.min(1.0F, sopro * 1.6F) + 0.9F * ignicao);
        // corBorda follows ignicao, while marcar is a fixed half-way mix of the same base colour,
        // used below to tint lit vertex colours.
        out.corBorda = Cor.mix(0xFF7C34, 0xFFF0B0, ignicao);
        int marcar = Cor.mix(0xFF7C34, 0xFFB070, 0.5);

        for (int t = 0; t < m.tris; t++) {
            /* A normal gira com a pedra. */
            float nx = m.n[t * 3];
            float ny = m.n[t * 3 + 1];
            float nz = m.n[t * 3 + 2];
            out.normal[t * 3] = (float) (rm[0] * nx + rm[1] * ny + rm[2] * nz);
            out.normal[t * 3 + 1] = (float) (rm[3] * nx + rm[4] * ny + rm[5] * nz);
            out.normal[t * 3 + 2] = (float) (rm[6] * nx + rm[7] * ny + rm[8] * nz);

            for (int i = 0; i < 3; i++) {
                int q = t * 9 + i * 3;
                float lx = m.v[q];
                float ly = m.v[q + 1];
                float lz = m.v[q + 2];
                out.pos[q] = (float) (px + tam * (rm[0] * lx + rm[1] * ly + rm[2] * lz));
                out.pos[q + 1] = (float) (py + tam * (rm[3] * lx + rm[4] * ly + rm[5] * lz));
                out.pos[q + 2] = (float) (pz + tam * (rm[6] * lx + rm[7] * ly + rm[8] * lz));

                /* O sombreado é por vértice e por faceta. */
                float dx = m.dir[q];
                float dy = m.dir[q + 1];
                float dz = m.dir[q + 2];
                double rx = rm[0] * dx + rm[1] * dy + rm[2] * dz;
                double ry = rm[3] * dx + rm[4] * dy + rm[5] * dz;
                double rz = rm[6] * dx + rm[7] * dy + rm[8] * dz;

                // Vertical shading goes from 0.74 for vertices facing down to 1.0 for vertices
                // facing up, times the facet factor of 0.84–1.10, so neighbouring facets differ
                // even with the same vertex direction.
                double d = (0.74 + 0.26 * (0.5 + 0.5 * ry)) * m.face[t];
                /* Borda acesa onde a direção do vértice encara a luz. */
                double borda = Math.pow(Math.max(0.0, (rx * lvx + ry * lvy + rz * lvz + 0.08) / 1.08), 2.3) * agitacao;
                out.borda[t * 3 + i] = (float) Math.min(1.0, borda);
                int cor = Cor.rgb(
                        (int) Math.round(Cor.r(c0) * d),
                        (int) Math.round(Cor.g(c0) * d),
                        (int) Math.round(Cor.b(c0) * d)
                );
                // The tint toward marcar never exceeds 20%, even when the rim is at full strength.
                out.cor[t * 3 + i] = Cor.mix(cor, marcar, Math.min(0.2, borda * 0.2));
            }
        }
        // The triangle count and centre are published only after all buffers are filled.
        out.tris = m.tris;
        out.cx = (float) px;
        out.cy = (float) py;
        out.cz = (float) pz;
        // The mesh spans 1 unit across its widest pair, so half of the scaled size is its radius.
        out.raio = (float) (tam * 0.5);
        return m.tris;
    }

    private static double[] euler(double yaw, double pitch, double roll) {
        double cy = Math.cos(yaw);
        double sy = Math.sin(yaw);
        double cp = Math.cos(pitch);
        double sp = Math.sin(pitch);
        double cr = Math.cos(roll);
        double sr = Math.sin(roll);
        double[] ry = new double[]{cy, -sy, 0, sy, cy, 0, 0, 0, 1};
        double[] rx = new double[]{1, 0, 0, 0, cp, -sp, 0, sp, cp};
        double[] rz = new double[]{cr, 0, sr, 0, 1, 0, -sr, 0, cr};
        // The product is rz · rx · ry, so ry acts first on a column vector. Fresh arrays are used
        // because mult must not write into one of its inputs.
        return mult(rz, mult(rx, ry, new double[9]), new double[9]);
    }

    /**
     * Rodrigues rotation by angle a about the axis (ux, uy, uz), written row-major into out. The
     * axis must be unit length, as the axes built in the constructor are.
     */
    private static void eixo(double ux, double uy, double uz, double a, double[] out) {
        double c = Math.cos(a);
        double s = Math.sin(a);
        double t = 1.0 - c;
        out[0] = c + ux * ux * t;
        out[1] = ux * uy * t - uz * s;
        out[2] = ux * uz * t + uy * s;
        out[3] = uy * ux * t + uz * s;
        out[4] = c + uy * uy * t;
        out[5] = uy * uz * t - ux * s;
        out[6] = uz * ux * t - uy * s;
        out[7] = uz * uy * t + ux * s;
        out[8] = c + uz * uz * t;
    }

    /**
     * Row-major 3×3 product out = A · B. out must be a different array from A and B, since earlier
     * entries would otherwise be read after being overwritten.
     */
    private static double[] mult(double[] A, double[] B, double[] out) {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                out[i * 3 + j] = A[i * 3] * B[j] + A[i * 3 + 1] * B[3 + j] + A[i * 3 + 2] * B[6 + j];
            }
        }
        return out;
    }

    /**
     * Lista os problemas da folha das pedras.
     */
    public List<String> validar() {
        // Reading problems come first, followed by sheet limits, per-stone checks, segment
        // coverage and the vontade checks. An empty list means no check fired.
        List<String> msgs = new ArrayList<>();
        String onde = "grays/pedras";

        for (String i : invalidos) {
            msgs.add(onde + ": " + i);
        }
        // Uses the same limits as PEDRAS_MAX and TRIANGULOS_MAX.
        if (pedras.size() > 12) {
            msgs.add(onde + ": " + pedras.size() + " pedras (o teto é 12)");
        }
        if (triangulos() > 160) {
            msgs.add(onde + ": " + triangulos() + " triângulos (o teto é 160)");
        }
        if (osso == null || osso.isBlank()) {
            msgs.add(onde + ": sem osso");
        }

        /* Uma pedra grande por segmento (a lasca não conta). */
        boolean[] grande = new boolean[6];

        // grande is indexed by segment number 1..5, so slot 0 is never used. Stones outside that
        // range are reported and kept out of the array.
        for (int i = 0; i < pedras.size(); i++) {
            Pedra p = pedras.get(i);
            String onde2 = onde + ": pedra '" + p.id + "'";

            // Written with negations so that a NaN tam also counts as out of range.
            if (!(p.tam >= 0.03F) || !(p.tam <= 0.40F)) {
                msgs.add(onde2 + " com tamanho fora de 0,03..0,40 bloco");
            }
            if (Math.abs(p.x) > 1.05F || p.y < 0 || p.y > 0.85F || Math.abs(p.z) > 1.05F) {
                msgs.add(onde2 + " fora da caixa do sinal (folha: 1,9 x 0,7 bloco)");
            }
            if (Math.sqrt(p.x * p.x + p.z * p.z) < 0.42F) {
                msgs.add(onde2 + " dentro do corpo (a menos de 0,42 bloco do eixo)");
            }
            if (p.flutua == 0 || p.tomba == 0) {
                msgs.add(onde2 + ": pedra parada no ar parece marcador de teste: declare \"flutua\" e \"tomba\"");
            }
            if (Math.abs(p.tomba) > 45) {
                msgs.add(onde2 + " gira a " + p.tomba + " graus/s (a pedra é pesada: até 45)");
            }
            if (p.segmento < 1 || p.segmento > 5) {
                msgs.add(onde2 + " com segmento fora de 1..5");
            } else if (p.estilo != Estilo.LASCA) {
                if (grande[p.segmento]) {
                    msgs.add(onde2 + ": o segmento " + p.segmento
                            + " já tem uma pedra grande (uma por segmento: é o que o adversário conta)");
                }
                grande[p.segmento] = true;
            }
            if (Cor.azulCiano(p.tom)) {
                msgs.add(onde2 + ": " + Cor.hex(p.tom) + " é AZUL-CIANO (reservado à 2ª forma divina)");
            }
            if (malhas[i].tris > 20) {
                msgs.add(onde2 + " com " + malhas[i].tris + " triângulos");
            }
            // Each earlier stone with the same id adds one message, so a third copy of an id is
            // reported twice.
            for (int j = 0; j < i; j++) {
                if (pedras.get(j).id.equals(p.id)) {
                    msgs.add(onde2 + " repetida");
                }
            }
        }
        // Missing segments are reported only when at least one stone exists, so an empty sheet
        // stays silent here.
        if (!pedras.isEmpty()) {
            for (int s = 1; s <= 5; s++) {
                if (!grande[s]) {
                    msgs.add(onde + ": falta a pedra grande do segmento " + s);
                }
            }
        }

        if (vontade != null) {
            String o = onde + ".vontade";
            if (vontade.anelRaio() < 0.50F || vontade.anelRaio() > 1.05F) {
                msgs.add(o + ": o anel com raio " + vontade.anelRaio()
                        + " (0,5..1,05: fora dos pés, dentro da caixa)");
            }
            if (vontade.lascaRaio() < 0.42F || vontade.lascaRaio() > vontade.anelRaio()) {
                msgs.add(o + ": as lascas entre o corpo (0,42) e o anel");
            }
            if (vontade.anelAltura() > 0.85F || vontade.lascaAltura() > vontade.anelAltura()) {
                msgs.add(o + ": a altura do anel/das lascas");
            }
            // The negated comparison also reports NaN radii, and equal radii pass.
            if (!(vontade.orbitaRaio1() >= vontade.orbitaRaio5())) {
                msgs.add(o + ": a órbita APERTA com a Firmeza (raio da 1 ≥ raio da 5)");
            }
            // Speed must fall strictly from Firmeza 1 to Firmeza 5 and stay above zero at Firmeza
            // 5; the defaults 1.6 and 0.5 pass.
            if (!(vontade.orbitaVel1() > vontade.orbitaVel5()) || !(vontade.orbitaVel5() > 0)) {
                msgs.add(o + ": a órbita DESACELERA com a Firmeza (velocidade da 1 > da 5 > 0)");
            }
            if (vontade.orbitaVel1() > 3.0F) {
                msgs.add(o + ": a órbita a " + vontade.orbitaVel1() + " rad/s (a pedra é pesada: até 3)");
            }
            if (vontade.orbitaRaio5() < 0.66F || vontade.orbitaRaio1() > 1.02F) {
                msgs.add(o + ": a órbita fora de 0.66..1.02 bloco");
            }
            Fissuras f = vontade.fissuras();
            if (f != null) {
                if (f.comprimento() > 1.15F) {
                    msgs.add(o + ".fissuras: comprimento " + f.comprimento()
                            + " (até a borda da caixa do sinal)");
                }
                for (String id : f.substitui()) {
                    if (id == null || id.isBlank()) {
                        msgs.add(o + ".fissuras.substitui: id vazio");
                    }
                }
            }
        }
        return msgs;
    }
}
