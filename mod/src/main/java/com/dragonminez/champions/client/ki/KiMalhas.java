package com.dragonminez.champions.client.ki;

/**
 * Geração das malhas usadas pelos efeitos do Ki: tubo, quadros, riscos, esferas, cubos, tiras e brasas.
 * {@link #montar(KiDados.Qualidade)} monta o conjunto completo para uma qualidade.
 */
public final class KiMalhas {

    private KiMalhas() {
    }

    /** Uma malha: posições, cor e normal opcionais e índices. */
    public static final class Malha {
        public final float[] pos;   // x,y,z por vértice
        public final int[] cor;    // 4 canais por vértice, opcional
        public final float[] nor;   // x,y,z por vértice, opcional
        /**
         * When idx is null, vertices are drawn in order and the index count equals the vertex
         * count.
         */
        public final int[] idx;     // null → sequencial

        Malha(float[] pos, int[] cor, float[] nor, int[] idx) {
            this.pos = pos;
            this.cor = cor;
            this.nor = nor;
            this.idx = idx;
        }

        public int vertices() {
            return pos.length / 3;
        }

        public int indices() {
            return idx == null ? vertices() : idx.length;
        }
    }

    /** mulberry32, retorno em [0,1). */
    public static final class Prng {
        private int a;

        public Prng(int semente) {
            a = semente;
        }

        public double proximo() {
            // 32-bit int arithmetic wraps on overflow, and the steps depend on that.
            a += 0x6D2B79F5;
            int t = a;
            t = (t ^ (t >>> 15)) * (t | 1);
            t ^= t + (t ^ (t >>> 7)) * (t | 61);
            // Masking reads t as unsigned, and dividing by 2^32 keeps the result in [0,1). The
            // same seed always yields the same sequence.
            return (((t ^ (t >>> 14)) & 0xFFFFFFFFL)) / 4294967296.0;
        }
    }

    /**
     * O tubo: anéis de {@code q.lados} lados com tampa de base, corpo e tampa de topo. Cada vértice guarda
     * {@code (s, ângulo, z)}.
     */
    public static Malha tubo(KiDados.Qualidade q) {
        int L = q.lados;
        // E.g. aneis 8 and tampa 2 give 3 + 9 + 2 = 14 rings. q.aneis must be at least 1, or the
        // first body ring's s becomes 0/0.0 = NaN.
        int nAneis = (3 + q.aneis + 1 + q.tampa); // 3 da base + aneis+1 do corpo + tampa
        double[][] aneis = new double[nAneis][];  // {s, z}
        int o = 0;
        for (int k = 3; k >= 1; k--) aneis[o++] = new double[]{0.0, -k / 3.0};   // tampa da base
        for (int i = 0; i <= q.aneis; i++) aneis[o++] = new double[]{i / (double) q.aneis, 0.0};  // corpo
        for (int k = 1; k <= q.tampa; k++) aneis[o++] = new double[]{1.0, k / (double) q.tampa};   // tampa do topo
        // Each ring has L + 1 vertices, so the seam has distinct vertices at angle 0 and 2π.
        float[] pos = new float[nAneis * (L + 1) * 3];
        o = 0;
        for (double[] a : aneis) {
            for (int j = 0; j <= L; j++) {
                pos[o++] = (float) a[0];                       // s
                pos[o++] = (float) ((j / (double) L) * Math.PI * 2); // ângulo
                pos[o++] = (float) a[1];                       // z
            }
        }
        int[] idx = new int[(nAneis - 1) * L * 6];
        o = 0;
        for (int i = 0; i < nAneis - 1; i++) {
            for (int j = 0; j < L; j++) {
                // b is the same column on the next ring, c is the next column on the same ring,
                // and d is diagonal. Each cell becomes two triangles with the same winding.
                int a = i * (L + 1) + j, b = a + L + 1, c = a + 1, d = b + 1;
                idx[o++] = a;
                idx[o++] = c;
                idx[o++] = b;
                idx[o++] = c;
                idx[o++] = d;
                idx[o++] = b;
            }
        }
        return new Malha(pos, null, null, idx);
    }

    // cantos do quad (-1..1)
    private static final float[][] CANTOS = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
    // meio quad (0..1 em x) para os riscos
    private static final float[][] CANTOS_RISCO = {{0, -1}, {1, -1}, {1, 1}, {0, 1}};

    /** N quads; {@code z} de cada vértice guarda o id da instância. */
    public static Malha quadros(int n) {
        return quadrados(n, CANTOS);
    }

    /** N meios quads para os riscos. */
    public static Malha riscos(int n) {
        return quadrados(n, CANTOS_RISCO);
    }

    private static Malha quadrados(int n, float[][] cantos) {
        float[] pos = new float[n * 4 * 3];
        int[] idx = new int[n * 6];
        int o = 0, oi = 0;
        for (int id = 0; id < n; id++) {
            for (float[] c : cantos) {
                pos[o++] = c[0];
                pos[o++] = c[1];
                // Stored as float, so ids stay exact up to 2^24.
                pos[o++] = id; // id da instância
            }
            int b = id * 4;
            idx[oi++] = b;
            idx[oi++] = b + 1;
            idx[oi++] = b + 2;
            idx[oi++] = b;
            idx[oi++] = b + 2;
            idx[oi++] = b + 3;
        }
        return new Malha(pos, null, null, idx);
    }

    /** Icosaedro subdividido. Retorna posições soltas (3 floats por vértice, 3 vértices por triângulo)
     *  normalizadas na esfera unitária. */
    public static float[] icosaedro(int detalhe) {
        double t = (1 + Math.sqrt(5)) / 2;
        double[] V = {-1, t, 0, 1, t, 0, -1, -t, 0, 1, -t, 0, 0, -1, t, 0, 1, t, 0, -1, -t, 0, 1, -t,
                t, 0, -1, t, 0, 1, -t, 0, -1, -t, 0, 1};
        int[] I = {0, 11, 5, 0, 5, 1, 0, 1, 7, 0, 7, 10, 0, 10, 11, 1, 5, 9, 5, 11, 4, 11, 10, 2, 10, 7,
                6, 7, 1, 8, 3, 9, 4, 3, 4, 2, 3, 2, 6, 3, 6, 8, 3, 8, 9, 4, 9, 5, 2, 4, 11, 6, 2, 10, 8,
                6, 7, 9, 8, 1};
        // Each face is cut into cols² triangles. Detail 0 gives 20 triangles and 60 vertices;
        // detail 1 gives 80 triangles.
        int cols = detalhe + 1;
        // 20 faces × cols² triângulos × 9 floats
        double[] buf = new double[20 * cols * cols * 9];
        int o = 0;
        for (int f = 0; f < I.length; f += 3) {
            double[] a = {V[I[f] * 3], V[I[f] * 3 + 1], V[I[f] * 3 + 2]};
            double[] b = {V[I[f + 1] * 3], V[I[f + 1] * 3 + 1], V[I[f + 1] * 3 + 2]};
            double[] c = {V[I[f + 2] * 3], V[I[f + 2] * 3 + 1], V[I[f + 2] * 3 + 2]};
            // grade de pontos da face subdividida
            double[][][] v = new double[cols + 1][][];
            for (int i = 0; i <= cols; i++) {
                int rows = cols - i;
                v[i] = new double[rows + 1][];
                double[] aj = lerp(a, c, i / (double) cols);
                double[] bj = lerp(b, c, i / (double) cols);
                for (int j = 0; j <= rows; j++) {
                    // At the apex rows is 0, so j/rows would be 0/0; the point aj, which equals c
                    // there, is taken directly.
                    v[i][j] = (j == 0 && i == cols) ? aj : lerp(aj, bj, j / (double) rows);
                }
            }
            // triângulos de cada faixa da grade
            for (int i = 0; i < cols; i++) {
                // Row i alternates upward and downward triangles: 2(cols − i) − 1 of them, summing
                // to cols² per face.
                for (int j = 0; j < 2 * (cols - i) - 1; j++) {
                    int k = j / 2;
                    double[][] tri = (j % 2 == 0)
                            ? new double[][]{v[i][k + 1], v[i + 1][k], v[i][k]}
                            : new double[][]{v[i][k + 1], v[i + 1][k + 1], v[i + 1][k]};
                    for (double[] p : tri) {
                        buf[o++] = p[0];
                        buf[o++] = p[1];
                        buf[o++] = p[2];
                    }
                }
            }
        }
        // projeta cada vértice na esfera unitária
        float[] pos = new float[o];
        for (int i = 0; i < o; i += 3) {
            double x = buf[i], y = buf[i + 1], z = buf[i + 2];
            double len = Math.sqrt(x * x + y * y + z * z);
            // A zero-length point stays at the origin instead of producing NaN.
            double s = 1 / (len == 0 ? 1 : len);
            pos[i] = (float) (x * s);
            pos[i + 1] = (float) (y * s);
            pos[i + 2] = (float) (z * s);
        }
        return pos;
    }

    private static double[] lerp(double[] a, double[] b, double k) {
        return new double[]{a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
    }

    /** {@code n} esferas de {@code detalhe} seguidas de {@code poeira} esferas de {@code pDetalhe}; cada
     *  vértice recebe (id, três valores aleatórios da esfera). */
    public static Malha esferas(int n, int detalhe, int semente, int poeira, int pDetalhe) {
        float[] pA = icosaedro(detalhe);
        float[] pB = icosaedro(pDetalhe);
        int nvA = pA.length / 3, nvB = pB.length / 3;
        int total = n * nvA + poeira * nvB;
        float[] pos = new float[total * 3];
        int[] cor = new int[total * 4];
        Prng r = new Prng(semente);
        int base = 0;
        for (int i = 0; i < n + poeira; i++) {
            // Values lie in 0..254. Every sphere, dust included, draws three values in order, so
            // changing n shifts the dust values.
            int s1 = (int) Math.floor(r.proximo() * 255);
            int s2 = (int) Math.floor(r.proximo() * 255);
            int s3 = (int) Math.floor(r.proximo() * 255);
            float[] p = i < n ? pA : pB;
            int nv = i < n ? nvA : nvB;
            // All instances share one unit sphere; they differ only in their per-vertex
            // attributes.
            System.arraycopy(p, 0, pos, base * 3, p.length);
            for (int v = 0; v < nv; v++) {
                int oc = (base + v) * 4;
                // The id keeps only the low 8 bits, so it repeats after 256 spheres, and dust ids
                // continue after n.
                cor[oc] = i & 0xFF;          // id da esfera
                cor[oc + 1] = s1;
                cor[oc + 2] = s2;
                cor[oc + 3] = s3;
            }
            base += nv;
        }
        return new Malha(pos, cor, null, null);
    }

    // por face do cubo: normal, eixo u e eixo w
    private static final int[][][] FACES = {{{1, 0, 0}, {0, 0, -1}, {0, 1, 0}}, {{-1, 0, 0}, {0, 0, 1}, {0, 1, 0}},
            {{0, 1, 0}, {1, 0, 0}, {0, 0, -1}}, {{0, -1, 0}, {1, 0, 0}, {0, 0, 1}}, {{0, 0, 1}, {1, 0, 0}, {0, 1, 0}},
            {{0, 0, -1}, {-1, 0, 0}, {0, 1, 0}}};

    /** {@code n} cubos unitários centrados na origem, 24 vértices cada; cada vértice recebe (id, três
     *  valores aleatórios do cubo). */
    public static Malha cubos(int n, int semente) {
        float[] pos = new float[n * 24 * 3];
        float[] nor = new float[n * 24 * 3];
        int[] cor = new int[n * 24 * 4];
        int[] idx = new int[n * 36];
        Prng r = new Prng(semente);
        int oi = 0;
        for (int i = 0; i < n; i++) {
            int s0 = (int) Math.floor(r.proximo() * 255);
            int s1 = (int) Math.floor(r.proximo() * 255);
            int s2 = (int) Math.floor(r.proximo() * 255);
            for (int f = 0; f < 6; f++) {
                int[] normal = FACES[f][0];
                int[] eixoU = FACES[f][1];
                int[] eixoW = FACES[f][2];
                // Four vertices per face give each face its own flat normal, hence 24 per cube.
                int base = i * 24 + f * 4;
                for (int k = 0; k < 4; k++) {
                    float ca = CANTOS[k][0];
                    float cb = CANTOS[k][1];
                    int o = (base + k) * 3;
                    for (int j = 0; j < 3; j++) {
                        // Half the normal plus ±half of each face axis lands on the corners of a
                        // cube with side 1.
                        pos[o + j] = (float) (0.5 * normal[j] + 0.5 * ca * eixoU[j] + 0.5 * cb * eixoW[j]);
                        nor[o + j] = normal[j];
                    }
                    int oc = (base + k) * 4;
                    cor[oc] = i & 0xFF;
                    cor[oc + 1] = s0;
                    cor[oc + 2] = s1;
                    cor[oc + 3] = s2;
                }
                idx[oi++] = base;
                idx[oi++] = base + 1;
                idx[oi++] = base + 2;
                idx[oi++] = base;
                idx[oi++] = base + 2;
                idx[oi++] = base + 3;
            }
        }
        return new Malha(pos, cor, nor, idx);
    }

    /** Uma esfera (detalhe 2) seguida das tiras de fitas, raios e erupção numa única malha; o primeiro
     *  canal de cor guarda o tipo (0 esfera, 1 fita, 2 raio, 3 erupção). */
    public static Malha tirasUnico(KiDados.Qualidade q) {
        float[] ps = icosaedro(2);
        int nvS = ps.length / 3;
        // {tipo, quantidade, segmentos, comprimento normalizado}
        int[][] blocos = {{1, q.fitas, q.segFita, 1}, {2, q.raios, q.segRaio, 0},
                {3, q.erupcao[0] + q.erupcao[1] + q.erupcao[2], 12, 1}};
        // Sphere vertices keep colour 0, which is what marks them as type 0.
        int nv = nvS;
        int ni = nvS;
        for (int[] b : blocos) {
            // Each strip adds (seg + 1) × 2 vertices and seg × 6 indices. E.g. 4 ribbons of 10
            // segments add 88 vertices and 240 indices.
            nv += b[1] * (b[2] + 1) * 2;
            ni += b[1] * b[2] * 6;
        }
        float[] pos = new float[nv * 3];
        int[] cor = new int[nv * 4];
        int[] idx = new int[ni];
        System.arraycopy(ps, 0, pos, 0, ps.length);
        int oi = 0;
        for (int v = 0; v < nvS; v++) {
            idx[oi++] = v;
        }
        int base = nvS;
        for (int[] b : blocos) {
            int tipo = b[0];
            int n = b[1];
            int seg = b[2];
            boolean norm = b[3] == 1;
            int o = base;
            for (int id = 0; id < n; id++) {
                for (int k = 0; k <= seg; k++) {
                    for (int lado = -1; lado <= 1; lado += 2) {
                        // Ribbons and eruption use length k/seg in [0,1], while rays keep the raw
                        // segment index k. A normalised block with seg 0 would divide 0 by 0.
                        pos[o * 3] = norm ? (float) ((double) k / seg) : k;
                        pos[o * 3 + 1] = lado;
                        pos[o * 3 + 2] = id;
                        cor[o * 4] = tipo;
                        o++;
                    }
                }
            }
            for (int id = 0; id < n; id++) {
                for (int k = 0; k < seg; k++) {
                    int a = base + (id * (seg + 1) + k) * 2;
                    idx[oi++] = a;
                    idx[oi++] = a + 1;
                    idx[oi++] = a + 2;
                    idx[oi++] = a + 1;
                    idx[oi++] = a + 3;
                    idx[oi++] = a + 2;
                }
            }
            base = o;
        }
        return new Malha(pos, cor, null, idx);
    }

    // fração das brasas em cada estágio
    private static final double[] PARTES = {0.2, 0.36, 0.3, 0.14};
    // índices das malhas em montar()
    public static final int BOLHA = 0;
    public static final int DETRITO = 1;
    public static final int CHAO = 2;
    public static final int DENTRO = 3;
    public static final int BOLA = 4;
    public static final int VOLUME = 5;
    public static final int TIRAS = 6;
    public static final int RISCO = 7;
    public static final int CHOQUE = 8;
    public static final int ESTRELA = 9;
    public static final int BRASA = 10;
    public static final int N = 11;

    /** {@code n} quads de brasa; cada vértice recebe (estágio, três valores aleatórios da brasa). */
    public static Malha brasas(int n, int semente) {
        float[] pos = new float[n * 4 * 3];
        int[] cor = new int[n * 4 * 4];
        int[] idx = new int[n * 6];
        Prng r = new Prng(semente);
        int e = 0;
        // lim is the cumulative rounded boundary. For n = 100, stages begin at brasas 0, 20, 56
        // and 86.
        long lim = Math.round(n * PARTES[0]);
        int oi = 0;
        for (int i = 0; i < n; i++) {
            // avança o estágio conforme as frações de PARTES
            for (; i >= lim && e < 3; e++, lim += Math.round(n * PARTES[e])) {}
            int s0 = (int) Math.floor(r.proximo() * 255);
            int s1 = (int) Math.floor(r.proximo() * 255);
            int s2 = (int) Math.floor(r.proximo() * 255);
            for (int k = 0; k < 4; k++) {
                int o = (i * 4 + k) * 3;
                pos[o] = CANTOS[k][0];
                pos[o + 1] = CANTOS[k][1];
                pos[o + 2] = 0.0F;
                int oc = (i * 4 + k) * 4;
                cor[oc] = e;
                cor[oc + 1] = s0;
                cor[oc + 2] = s1;
                cor[oc + 3] = s2;
            }
            int b = i * 4;
            idx[oi++] = b;
            idx[oi++] = b + 1;
            idx[oi++] = b + 2;
            idx[oi++] = b;
            idx[oi++] = b + 2;
            idx[oi++] = b + 3;
        }
        return new Malha(pos, cor, null, idx);
    }

    /**
     * Names follow the same order as the index constants, with N = 11 entries.
     */
    public static final String[] NOMES = {"bolha", "detrito", "chao", "dentro", "bola", "volume", "tiras", "risco",
            "choque", "estrela", "brasa"};

    /** Monta todas as malhas de uma qualidade, na ordem dos índices acima. */
    public static Malha[] montar(KiDados.Qualidade q) {
        // The literal slots must match BOLHA..BRASA. Fixed seeds make each quality's meshes
        // identical on every build.
        Malha[] m = new Malha[11];
        m[0] = esferas(q.bolhas, q.esfera, 7, q.poeira, 1);
        m[1] = cubos(q.detritos, 11);
        m[2] = quadros(4);
        m[3] = quadros(2);
        // Three spheres, one detail level finer than the bubbles, with no dust.
        m[4] = esferas(3, q.esfera + 1, 3, 0, 1);
        m[5] = tubo(q);
        m[6] = tirasUnico(q);
        m[7] = riscos(q.riscos);
        m[8] = quadros(9);
        m[9] = quadros(4);
        m[10] = brasas(q.brasas, 5);
        return m;
    }
}
