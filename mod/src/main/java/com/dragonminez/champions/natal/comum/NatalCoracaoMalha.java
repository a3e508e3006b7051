/*
 * Builds vertex arrays for a procedural heart centrepiece, a floor platform that follows the
 * terrain, and instanced effect quads. The heart mesh joins a gem extruded from a parametric heart
 * outline, nine hexagonal spikes and a torus ring. Each heart vertex keeps model-space coordinates
 * plus a part id, and montar places those vertices every frame according to that id. malhaChao
 * samples a Terreno callback and emits floor tops, step walls and an outer curtain, all relative
 * to the given centre. Every mesh is written through the growable Buf, and the three fixed meshes
 * are built lazily under synchronization and cached, so later calls return the same array.
 */
package com.dragonminez.champions.natal.comum;

import java.util.Arrays;

/**
 * Geometria procedural da batalha. O coração usa um sólido real em profundidade limitada
 * com dobra de normal; a segunda malha cobre efeitos secundários: halo, estilhaços
 * interiores, ondas verticais, filamentos e poeira espacial.
 */
public final class NatalCoracaoMalha {

    /**
     * Heart vertex layout, matching the ten values written by triGema, triPonta and triAro:
     * position (3), normal (3), part id, vertical gradient, colour seed and material flag.
     */
    public static final int FLOATS_CORACAO = 10;
    /**
     * Floor vertex layout: position relative to the centre (3), role, edge flag, ring parameter
     * and curtain height. Tops and steps write zeros in the last three.
     */
    public static final int FLOATS_CHAO = 7;
    /**
     * Role codes go in the fourth float of floor vertices; the curtain writes the literal 2.0,
     * which equals CHAO_CORTINA.
     */
    public static final int CHAO_TOPO = 0;
    public static final int CHAO_DEGRAU = 1;
    public static final int CHAO_CORTINA = 2;
    /**
     * Effect vertex layout: quad corner x and y, effect type, then three per-instance values.
     */
    public static final int FLOATS_EFEITO = 6;

    /**
     * Effect type codes are stored as the third float of every vertex of a quad. EF_FIO, EF_PE and
     * EF_CRISTAL appear only in the player mesh.
     */
    public static final int EF_NUCLEO = 0;
    public static final int EF_FEIXE = 1;
    public static final int EF_HALO = 2;
    public static final int EF_FAISCA = 3;
    public static final int EF_ESTILHACO = 4;
    public static final int EF_ONDA = 5;
    public static final int EF_MARCADOR = 6;
    public static final int EF_POEIRA = 7;
    public static final int EF_CLARAO = 8;
    public static final int EF_FIO = 9;
    public static final int EF_PE = 10;
    public static final int EF_CRISTAL = 11;
    /**
     * Instance counts drive the loops in malhaEfeitos and malhaJogador; each instance adds one
     * six-vertex quad.
     */
    public static final int N_FAISCAS = 56;
    public static final int N_ESTILHACO = 60;
    public static final int N_POEIRA = 28;
    public static final int N_CRISTAIS = 24;

    /**
     * Spikes use ids 1 to PONTAS, so montar can take id 0 as the gem and 10 as the ring. Odd ids
     * are the long spikes.
     */
    public static final int PONTAS = 9;

    public static final double GEMA_ALTURA = 2.3;

    /**
     * Every position returned by montar is multiplied by this factor.
     */
    public static final double ESCALA = 1.35;

    /**
     * Caches start null and are filled on the first call to the matching synchronized builder.
     */
    private static float[] coracaoCache;
    /**
     * Only floor columns within this horizontal distance of the centre feed the peak height in
     * malhaChao.
     */
    public static final double RAIO_CENTRO = 3.2;
    private static float[] efeitosCache;
    private static float[] jogadorCache;

    private NatalCoracaoMalha() {
    }

    /**
     * Synchronized, so concurrent first calls build the mesh once. The array is shared, and
     * changing it changes what every later caller gets. Its size is 288 gem, 216 spike and 432
     * ring triangles: 936 triangles, or 2808 vertices of 10 floats.
     */
    public static synchronized float[] malhaCoracao() {
        if (coracaoCache != null) {
            return coracaoCache;
        }
        Buf b = new Buf(FLOATS_CORACAO);
        gema(b);
        // Spike ids start at 1 because the gem writes id 0.
        for (int i = 1; i <= PONTAS; i++) {
            ponta(b, i);
        }
        aro(b);
        coracaoCache = b.array();
        return coracaoCache;
    }

    /**
     * Returns segmentos points evenly spaced in the curve parameter, on the z = 0 plane. For
     * example t = π gives y = -17, and (-17 + 2.5) × 0.0793 ≈ -1.15, the minY that gema uses for
     * its gradient. Segmentos of zero gives an empty array.
     */
    public static double[][] contorno(int segmentos) {
        double[][] ponto = new double[segmentos][2];
        final double escala = 0.0793103448275862;
        for (int i = 0; i < segmentos; i++) {
            double t = Math.PI * 2.0 * i / segmentos;
            // Curva paramétrica clássica do coração.
            double x = 16.0 * Math.pow(Math.sin(t), 3);
            double y = 13.0 * Math.cos(t) - 5.0 * Math.cos(2.0 * t) - 2.0 * Math.cos(3.0 * t) - Math.cos(4.0 * t);
            ponto[i][0] = x * escala;
            // Desloca a curva verticalmente antes de escalar.
            ponto[i][1] = (y + 2.5) * escala;
        }
        return ponto;
    }

    /**
     * For each outline edge and for each face (z sign ±1), a quad rises from the outline at z =
     * ±0.10 to a shrunken copy at z = ±0.47. A triangle then closes that quad's inner edge onto an
     * apex at (0, baseY + 0.05, ±0.60). A final band joins the two faces along the rim.
     */
    static void gema(Buf b) {
        int segmentos = 36;
        double[][] contorno = contorno(segmentos);
        double semi = 0.10, topo = 0.47, bico = 0.60, largura = 0.56, minY = -1.15, maxY = 1.15, baseY = -0.18;
        for (int i = 0; i < segmentos; i++) {
            double[] a = contorno[i], c = contorno[(i + 1) % segmentos];
            // Shrinks toward the point (0, baseY) by the factor largura. For example (1.0, 0.5)
            // becomes (0.56, -0.18 + 0.68 × 0.56 ≈ 0.20).
            double[] aRaso = {a[0] * largura, baseY + (a[1] - baseY) * largura};
            double[] cRaso = {c[0] * largura, baseY + (c[1] - baseY) * largura};
            // The colour seed is deterministic per edge; the offsets below separate the front,
            // back and rim shades.
            double cor = hash(17L, i, 3L, 1L);
            for (int face = -1; face <= 1; face += 2) {
                double z = semi * face, zCol = topo * face, zBico = bico * face;
                quadGema(b, new double[]{a[0], a[1], z}, new double[]{c[0], c[1], z}, new double[]{cRaso[0], cRaso[1], zCol}, new double[]{aRaso[0], aRaso[1], zCol}, face, minY, maxY, cor + face * 0.31);
                triGema(b, new double[]{aRaso[0], aRaso[1], zCol}, new double[]{cRaso[0], cRaso[1], zCol}, new double[]{0, baseY + 0.05, zBico}, face, minY, maxY, cor * 0.7 + face * 0.13);
            }
            quadGema(b, new double[]{a[0], a[1], semi}, new double[]{a[0], a[1], -semi}, new double[]{c[0], c[1], -semi}, new double[]{c[0], c[1], semi}, 0, minY, maxY, cor * 0.5);
        }
    }

    /**
     * Splits quad a, c, d, e into triangles (a, c, d) and (a, d, e); triGema then fixes each
     * triangle's winding on its own.
     */
    static void quadGema(Buf b, double[] a, double[] c, double[] d, double[] e, int lado, double minY, double maxY, double cor) {
        triGema(b, a, c, d, lado, minY, maxY, cor);
        triGema(b, a, d, e, lado, minY, maxY, cor);
    }

    /**
     * Orients each triangle outward from the reference point (0, -0.18, 0). Adding 0.18 to the
     * centroid's y measures it from baseY. If the normal points back toward that point, p1 and p2
     * are swapped and the normal is negated, so the winding and the normal stay consistent.
     */
    static void triGema(Buf b, double[] p0, double[] p1, double[] p2, int face, double minY, double maxY, double cor) {
        double[] n = normal(p0, p1, p2);
        double mx = (p0[0] + p1[0] + p2[0]) / 3.0, my = (p0[1] + p1[1] + p2[1]) / 3.0 + 0.18, mz = (p0[2] + p1[2] + p2[2]) / 3.0;
        int inverte = n[0] * mx + n[1] * my + n[2] * mz < 0.0 ? 1 : 0;
        double[][] ordem = inverte != 0 ? new double[][]{p0, p2, p1} : new double[][]{p0, p1, p2};
        if (inverte != 0) {
            n[0] = -n[0];
            n[1] = -n[1];
            n[2] = -n[2];
        }
        for (double[] p : ordem) {
            // The gradient maps y onto [minY, maxY], so y = 0 gives 0.5. The flag is 0 for
            // vertices with |z| > 0.25 (the raised facets at 0.47 and 0.60) and 1 otherwise, so it
            // can change within one triangle.
            b.add(p[0], p[1], p[2], n[0], n[1], n[2], 0.0, (p[1] - minY) / (maxY - minY), cor, Math.abs(p[2]) > 0.25 ? 0.0 : 1.0);
        }
    }

    /**
     * Builds a hexagonal prism from a ring of 0.85 × radius at y = 0 to a wider ring of 1.12 ×
     * radius at 72% of the length. A pyramid runs from there to the tip at (0, length, 0), and a
     * fan closes the base at the origin. For id 1 the length is 2.15 and the upper ring sits at y
     * ≈ 1.55. The twist is a deterministic random rotation per id.
     */
    static void ponta(Buf b, int id) {
        boolean grande = id % 2 == 1;
        double comprimento = grande ? 2.15 : 1.50;
        double raio = grande ? 0.20 : 0.16;
        double torcao = hash(31L, id, 7L, 2L) * Math.PI;
        int lados = 6;
        double poly = 0.72;
        double[][] baseAnel = new double[lados][], poliAnel = new double[lados][];
        for (int i = 0; i < lados; i++) {
            double ang = torcao + 2.0 * Math.PI * i / lados;
            baseAnel[i] = new double[]{Math.cos(ang) * raio * 0.85, 0.0, Math.sin(ang) * raio * 0.85};
            poliAnel[i] = new double[]{Math.cos(ang) * raio * 1.12, comprimento * poly, Math.sin(ang) * raio * 1.12};
        }
        double[] ponta = {0, comprimento, 0};
        for (int i = 0; i < lados; i++) {
            int j = (i + 1) % lados;
            double cor = hash(id, i, 5L, 4L);
            quadPonta(b, baseAnel[i], baseAnel[j], poliAnel[j], poliAnel[i], id, comprimento, cor);
            triPonta(b, poliAnel[i], poliAnel[j], ponta, id, comprimento, cor * 0.6 + 0.2);
            // Base cap triangles all get the fixed colour 0.05.
            triPonta(b, baseAnel[j], baseAnel[i], new double[]{0, 0, 0}, id, comprimento, 0.05);
        }
    }

    static void quadPonta(Buf b, double[] a, double[] c, double[] d, double[] e, int id, double altura, double cor) {
        triPonta(b, a, c, d, id, altura, cor);
        triPonta(b, a, d, e, id, altura, cor);
    }

    /**
     * Orients triangles outward from the point (0, altura/2, 0) on the spike axis. The gradient
     * y/altura runs from 0 at the base to 1 at the tip, and the id is stored so montar can place
     * the spike.
     */
    static void triPonta(Buf b, double[] p0, double[] p1, double[] p2, int id, double altura, double cor) {
        double[] n = normal(p0, p1, p2);
        double mx = (p0[0] + p1[0] + p2[0]) / 3.0, mz = (p0[2] + p1[2] + p2[2]) / 3.0, my = (p0[1] + p1[1] + p2[1]) / 3.0 - altura * 0.5;
        boolean canal = n[0] * mx + n[1] * my + n[2] * mz < 0.0;
        double[][] ordem = canal ? new double[][]{p0, p2, p1} : new double[][]{p0, p1, p2};
        if (canal) {
            n[0] = -n[0];
            n[1] = -n[1];
            n[2] = -n[2];
        }
        for (double[] p : ordem) {
            b.add(p[0], p[1], p[2], n[0], n[1], n[2], id, p[1] / altura, cor, 1.0);
        }
    }

    /**
     * Torus with major radius 1 in the XZ plane. Its cross-section is six points offset by π/6,
     * with horizontal reach 0.075 and vertical reach 0.11. Each cell becomes two triangles.
     */
    static void aro(Buf b) {
        int anaus = 36, seccoes = 6;
        double menor = 0.075, maior = 0.11;
        for (int i = 0; i < anaus; i++) {
            double a0 = Math.PI * 2.0 * i / anaus, a1 = Math.PI * 2.0 * (i + 1) / anaus;
            for (int j = 0; j < seccoes; j++) {
                double s0 = Math.PI * 2.0 * j / seccoes + Math.PI / 6.0, s1 = Math.PI * 2.0 * (j + 1) / seccoes + Math.PI / 6.0;
                double[] p00 = aroPonto(a0, s0, menor, maior), p01 = aroPonto(a0, s1, menor, maior), p10 = aroPonto(a1, s0, menor, maior), p11 = aroPonto(a1, s1, menor, maior);
                double cor = hash(i, j, 11L, 6L);
                triAro(b, p00, p10, p11, a0, a1, cor);
                triAro(b, p00, p11, p01, a0, a1, cor);
            }
        }
    }

    /**
     * The section angle moves the point in and out radially through cos and up and down through
     * sin, using separate horizontal and vertical extents.
     */
    static double[] aroPonto(double anel, double secao, double espessura, double comprimentoY) {
        double raio = 1.0 + Math.cos(secao) * espessura;
        return new double[]{Math.cos(anel) * raio, Math.sin(secao) * comprimentoY, Math.sin(anel) * raio};
    }

    /**
     * The reference point is the tube centre (cos a, 0, sin a) at the segment's mid-angle, so
     * normals point away from the tube axis. Ring vertices carry id 10, gradient 0.5 and flag 2.
     */
    static void triAro(Buf b, double[] p0, double[] p1, double[] p2, double a0, double a1, double cor) {
        double[] n = normal(p0, p1, p2);
        double a = (a0 + a1) / 2.0;
        double mx = (p0[0] + p1[0] + p2[0]) / 3.0 - Math.cos(a), my = (p0[1] + p1[1] + p2[1]) / 3.0, mz = (p0[2] + p1[2] + p2[2]) / 3.0 - Math.sin(a);
        boolean canal = n[0] * mx + n[1] * my + n[2] * mz < 0.0;
        double[][] ordem = canal ? new double[][]{p0, p2, p1} : new double[][]{p0, p1, p2};
        if (canal) {
            n[0] = -n[0];
            n[1] = -n[1];
            n[2] = -n[2];
        }
        for (double[] p : ordem) {
            b.add(p[0], p[1], p[2], n[0], n[1], n[2], 10.0, 0.5, cor, 2.0);
        }
    }

    /** Posiciona um vértice da malha do coração (gema, pontas ou aro) e gira a sua normal
     *  no próprio array. A saída já vem multiplicada por ESCALA. */
    public static double[] montar(int tipo, double[] t, double[] n, double pulso, double rodarCoracao,
            double flutuar, double calor, double tempo) {
        // The id float selects the transform: 0 is the gem, 10 is the ring, and any other value is
        // a spike. The gem turns about Y by flutuar and grows with calor; calor 2 gives a factor
        // of 1.07.
        if (tipo == 0) {
            // Gema: gira em torno de Y e cresce levemente com o calor.
            double fw = 1.0 + 0.035 * calor, ca = Math.cos(flutuar), sa = Math.sin(flutuar);
            double x = t[0] * ca - t[2] * sa, z = t[0] * sa + t[2] * ca;
            double nx = n[0] * ca - n[2] * sa, nz = n[0] * sa + n[2] * ca;
            n[0] = nx;
            n[2] = nz;
            return new double[]{x * fw * ESCALA, t[1] * fw * ESCALA, z * fw * ESCALA};
        }
        // Both ring and spikes follow pulso. At pulso 0 the radius is 1.78 and the height -0.55;
        // at pulso 1 they are 2.15 and -0.80.
        double r = 1.78 + 0.37 * pulso, y = -0.55 - 0.25 * pulso;
        if (tipo == 10) {
            // Keeps each ring point's offset from the unit circle (ondulacao) but replaces the
            // major radius with r, so the ring widens with pulso. Model ring points lie between
            // about 0.93 and 1.07 from the axis, so raio is never zero.
            double raio = Math.sqrt(t[0] * t[0] + t[2] * t[2]), ux = t[0] / raio, uz = t[2] / raio, ondulacao = raio - 1.0;
            double ca = Math.cos(rodarCoracao), sa = Math.sin(rodarCoracao);
            double tx = ux * ca - uz * sa, tz = ux * sa + uz * ca;
            double nx = n[0] * ca - n[2] * sa, nz = n[0] * sa + n[2] * ca;
            n[0] = nx;
            n[2] = nz;
            return new double[]{tx * (r + ondulacao) * ESCALA, (y + t[1]) * ESCALA, tz * (r + ondulacao) * ESCALA};
        }
        // Spike k sits at angle (k-1) × 40° plus rodarCoracao. Its tilt is -0.16 rad at pulso 0
        // and 0.32 rad at pulso 1, plus a wobble of up to 0.035 rad that scales with pulso.
        double a = (tipo - 1) * 2.0 * Math.PI / PONTAS + rodarCoracao;
        double tombar = -0.16 + 0.48 * pulso + 0.035 * Math.sin(tempo * 0.9 + tipo * 1.7) * pulso;
        // c, b and z form an orthonormal basis: c is tangent to the circle, b is the spike axis,
        // and z points inward when the tilt is zero. Model x, y and z map onto c, b and z around
        // the origin (r cos a, y, r sin a). Normals use the same rotation, so they need no
        // renormalizing.
        double ca = Math.cos(a), sa = Math.sin(a), cx = -sa, cz = ca;
        double bx = Math.sin(tombar) * ca, by = Math.cos(tombar), bz = Math.sin(tombar) * sa;
        double zx = -Math.cos(tombar) * ca, zy = Math.sin(tombar), zz = -Math.cos(tombar) * sa;
        double ox = ca * r, oy = y, oz = sa * r;
        double nx = cx * n[0] + bx * n[1] + zx * n[2], ny = by * n[1] + zy * n[2], nz = cz * n[0] + bz * n[1] + zz * n[2];
        n[0] = nx;
        n[1] = ny;
        n[2] = nz;
        return new double[]{(ox + cx * t[0] + bx * t[1] + zx * t[2]) * ESCALA, (oy + by * t[1] + zy * t[2]) * ESCALA, (oz + cz * t[0] + bz * t[1] + zz * t[2]) * ESCALA};
    }

    /**
     * Fill height of the block at integer coordinates; the code treats values ≤ 0 as empty and ≥
     * 0.999 as a full block.
     */
    public interface Terreno {
        double altura(int x, int y, int z);
    }

    /**
     * chaoCentro is the peak surface near the centre, chaoMedio the mean surface within the
     * radius, and colunas the number of top quads emitted.
     */
    public record Chao(float[] malha, double chaoCentro, double chaoMedio, int colunas) {
    }

    /** Procura de cima para baixo a primeira superfície sólida exposta, pulando blocos cheios
     *  que têm outro bloco cheio logo acima (exceto no topo da busca). */
    public static double superficie(Terreno terreno, int x, int z, int yMin, int yMax) {
        // Returns the block's y plus its fill height. For example, a half-filled block at y = 64
        // gives 64.5. Returns NaN when the window has no solid block.
        for (int y = yMax; y >= yMin; y--) {
            double h = terreno.altura(x, y, z);
            if (h <= 0.0) {
                continue;
            }
            if (h >= 0.999 && terreno.altura(x, y + 1, z) >= 0.999 && y < yMax) {
                continue;
            }
            return y + h;
        }
        return Double.NaN;
    }

    /** Malha da plataforma: um quadrado no topo de cada coluna de terreno dentro do raio,
     *  degraus nas bordas com vizinhos mais baixos e uma cortina circular na borda exterior. */
    public static Chao malhaChao(double cx, double cy, double cz, double raio, double brilho, Terreno terreno) {
        // The vertical search spans floor(cy - brilho - 5) to floor(cy + brilho + 1), and the grid
        // reaches 2 blocks beyond the radius.
        Buf b = new Buf(FLOATS_CHAO);
        int yMin = (int) Math.floor(cy - brilho - 5.0), yMax = (int) Math.floor(cy + brilho + 1.0);
        int x0 = (int) Math.floor(cx - raio - 2.0), x1 = (int) Math.floor(cx + raio + 2.0);
        int z0 = (int) Math.floor(cz - raio - 2.0), z1 = (int) Math.floor(cz + raio + 2.0);
        int largura = x1 - x0 + 1;
        double[] alturas = new double[largura * (z1 - z0 + 1)];
        // Tops are drawn for cell centres within limite, but heights are sampled up to 1.5 further
        // so that edge cells have real neighbours. For example, radius 8 gives limite 9.3 and
        // sampling up to 10.8.
        double limite = raio + 1.3;
        double somaMedia = 0.0, pico = Double.NaN;
        int celulas = 0, medias = 0;
        for (int z = z0; z <= z1; z++) {
            for (int x = x0; x <= x1; x++) {
                double distancia = Math.hypot(x + 0.5 - cx, z + 0.5 - cz);
                double h = distancia <= limite + 1.5 ? superficie(terreno, x, z, yMin, yMax) : Double.NaN;
                alturas[(z - z0) * largura + (x - x0)] = h;
                if (!Double.isNaN(h) && distancia <= raio) {
                    somaMedia += h;
                    medias++;
                }
                if (!Double.isNaN(h) && distancia <= RAIO_CENTRO) {
                    pico = Double.isNaN(pico) ? h : Math.max(pico, h);
                }
            }
        }
        // If no column was found, the mean falls back to cy, and a missing peak falls back to the
        // mean.
        double superficieMedia = medias > 0 ? somaMedia / medias : cy;
        if (Double.isNaN(pico)) {
            pico = superficieMedia;
        }
        for (int z = z0; z <= z1; z++) {
            for (int x = x0; x <= x1; x++) {
                double h = alturas[(z - z0) * largura + (x - x0)];
                if (Double.isNaN(h) || Math.hypot(x + 0.5 - cx, z + 0.5 - cz) > limite) {
                    continue;
                }
                celulas++;
                // Lifts the top 0.02 above the block face.
                double topo = h + 0.02;
                quadChao(b, cx, cy, cz, new double[]{x, topo, z}, new double[]{x + 1, topo, z}, new double[]{x + 1, topo, z + 1}, new double[]{x, topo, z + 1}, CHAO_TOPO);
                for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int px = x + d[0], pz = z + d[1];
                    // A neighbour outside the grid or with no surface counts as 1.2 lower, so
                    // outer edges still get a step wall.
                    double vizinho = px < x0 || px > x1 || pz < z0 || pz > z1 ? Double.NaN : alturas[(pz - z0) * largura + (px - x0)];
                    if (Double.isNaN(vizinho)) {
                        vizinho = h - 1.2;
                    }
                    // A wall is built only where the neighbour is more than 0.01 lower.
                    if (vizinho >= h - 0.01) {
                        continue;
                    }
                    // Clamps the wall to at most 6 deep. For example, h = 70 with a neighbour at
                    // 60 ends the wall at 64.
                    double borda = Math.max(vizinho, h - 6.0);
                    // Pushes the wall 0.02 outward on the side it faces; for walls facing z the x
                    // offset is not used.
                    double ex = d[0] == 1 ? x + 1 + 0.02 : d[0] == -1 ? x - 0.02 : 0;
                    double ez = d[1] == 1 ? z + 1 + 0.02 : d[1] == -1 ? z - 0.02 : 0;
                    double[] p0, p1, p2, p3;
                    if (d[0] != 0) {
                        p0 = new double[]{ex, topo, z};
                        p1 = new double[]{ex, topo, z + 1};
                        p2 = new double[]{ex, borda, z + 1};
                        p3 = new double[]{ex, borda, z};
                    } else {
                        p0 = new double[]{x, topo, ez};
                        p1 = new double[]{x + 1, topo, ez};
                        p2 = new double[]{x + 1, borda, ez};
                        p3 = new double[]{x, borda, ez};
                    }
                    quadChao(b, cx, cy, cz, p0, p1, p2, p3, CHAO_DEGRAU);
                }
            }
        }
        // The curtain has 96 segments on a circle of radius raio. Each point's height is the
        // ground there, capped 0.5 below cy + brilho, minus 0.05. The array has anel + 1 entries,
        // so the last segment closes at angle 2π. For example, cy = 64, brilho = 3 and ground at
        // 65 give 64.95 and a curtain height of 2.05.
        int anel = 96;
        double topoCampo = cy + brilho, baseExterna = topoCampo;
        double[] exterior = new double[anel + 1];
        for (int i = 0; i <= anel; i++) {
            double a = Math.PI * 2.0 * i / anel;
            double px = cx + Math.sin(a) * raio, pz = cz - Math.cos(a) * raio;
            double h = superficie(terreno, (int) Math.floor(px), (int) Math.floor(pz), yMin, yMax);
            exterior[i] = Math.min(topoCampo - 0.5, Double.isNaN(h) ? superficieMedia : h) - 0.05;
        }
        for (int i = 0; i < anel; i++) {
            double a0 = Math.PI * 2.0 * i / anel, a1 = Math.PI * 2.0 * (i + 1) / anel;
            double x0g = cx + Math.sin(a0) * raio, z0g = cz - Math.cos(a0) * raio, x1g = cx + Math.sin(a1) * raio, z1g = cz - Math.cos(a1) * raio;
            double ta = i / (double) anel, tb = (i + 1) / (double) anel;
            // Each curtain vertex stores its role, 0 at the ground edge or 1 at the cy + brilho
            // edge, its fraction around the ring, and the curtain height at that column.
            b.add(x0g - cx, exterior[i] - cy, z0g - cz, 2.0, 0.0, ta, topoCampo - exterior[i]);
            b.add(x1g - cx, exterior[i + 1] - cy, z1g - cz, 2.0, 0.0, tb, topoCampo - exterior[i + 1]);
            b.add(x1g - cx, baseExterna - cy, z1g - cz, 2.0, 1.0, tb, topoCampo - exterior[i + 1]);
            b.add(x0g - cx, exterior[i] - cy, z0g - cz, 2.0, 0.0, ta, topoCampo - exterior[i]);
            b.add(x1g - cx, baseExterna - cy, z1g - cz, 2.0, 1.0, tb, topoCampo - exterior[i + 1]);
            b.add(x0g - cx, baseExterna - cy, z0g - cz, 2.0, 1.0, ta, topoCampo - exterior[i]);
        }
        // Every position in the mesh is relative to (cx, cy, cz).
        return new Chao(b.array(), pico, superficieMedia, celulas);
    }

    /**
     * Emits triangles (a, c, d) and (a, d, e) as given, with no winding correction, and zeros for
     * the last three floats.
     */
    static void quadChao(Buf b, double cx, double cy, double cz, double[] a, double[] c, double[] d, double[] e, int papel) {
        for (double[] p : new double[][]{a, c, d, a, d, e}) {
            b.add(p[0] - cx, p[1] - cy, p[2] - cz, papel, 0.0, 0.0, 0.0);
        }
    }

    /** Quads dos efeitos secundários do campo; cada vértice leva o canto, o tipo e três
     *  valores por instância. */
    public static synchronized float[] malhaEfeitos() {
        // Quad order is the nucleus, two beams, two halos, 56 sparks, 60 shards, two waves, the
        // marker, 28 dust motes and the flash: 153 quads. For each paired effect, the first value
        // 0 or 1 tells the two quads apart.
        if (efeitosCache != null) {
            return efeitosCache;
        }
        Buf b = new Buf(FLOATS_EFEITO);
        quad(b, EF_NUCLEO, 0.5, 0.5, 0.5);
        quad(b, EF_FEIXE, 0.0, 0.0, 0.0);
        quad(b, EF_FEIXE, 1.0, 0.0, 0.0);
        quad(b, EF_HALO, 0.0, 0.0, 0.0);
        quad(b, EF_HALO, 1.0, 0.0, 0.0);
        for (int i = 0; i < N_FAISCAS; i++) {
            // The three per-instance values lie in [0, 1). Each effect uses its own hash seeds, so
            // sparks, shards and dust get different sequences.
            quad(b, EF_FAISCA, hash(i, 1, 13, 7), hash(i, 2, 13, 7), hash(i, 3, 13, 7));
        }
        for (int i = 0; i < N_ESTILHACO; i++) {
            quad(b, EF_ESTILHACO, hash(i, 1, 19, 8), hash(i, 2, 19, 8), hash(i, 3, 19, 8));
        }
        quad(b, EF_ONDA, 0.0, 0.0, 0.0);
        quad(b, EF_ONDA, 1.0, 0.0, 0.0);
        quad(b, EF_MARCADOR, 0.0, 0.0, 0.0);
        for (int i = 0; i < N_POEIRA; i++) {
            quad(b, EF_POEIRA, hash(i, 1, 23, 9), hash(i, 2, 23, 9), hash(i, 3, 23, 9));
        }
        quad(b, EF_CLARAO, 0.0, 0.0, 0.0);
        efeitosCache = b.array();
        return efeitosCache;
    }

    /**
     * The player mesh holds one thread quad, one foot quad and 24 crystals: 26 quads, cached like
     * the others.
     */
    public static synchronized float[] malhaJogador() {
        if (jogadorCache != null) {
            return jogadorCache;
        }
        Buf b = new Buf(FLOATS_EFEITO);
        quad(b, EF_FIO, 0.0, 0.0, 0.0);
        quad(b, EF_PE, 0.0, 0.0, 0.0);
        for (int i = 0; i < N_CRISTAIS; i++) {
            quad(b, EF_CRISTAL, hash(i, 1, 29, 10), hash(i, 2, 29, 10), hash(i, 3, 29, 10));
        }
        jogadorCache = b.array();
        return jogadorCache;
    }

    /**
     * Two triangles cover the square [-1, 1]², and all six vertices share the type and the three
     * values.
     */
    static void quad(Buf b, int tipo, double r, double g, double bl) {
        for (double[] p : new double[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, -1}, {1, 1}, {-1, 1}}) {
            b.add(p[0], p[1], tipo, r, g, bl);
        }
    }

    /**
     * Normalized cross product of (b − a) and (c − a). A degenerate triangle, with length below
     * 1e-12, gets (0, 1, 0).
     */
    static double[] normal(double[] a, double[] b, double[] c) {
        double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2], vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
        double x = uy * vz - uz * vy, y = uz * vx - ux * vz, z = ux * vy - uy * vx, l = Math.sqrt(x * x + y * y + z * z);
        return l < 1.0e-12 ? new double[]{0, 1, 0} : new double[]{x / l, y / l, z / l};
    }

    /**
     * Multiplies each input by an odd constant and XORs the results, then mixes with two
     * shift-and-multiply rounds and a final shift. The top 53 bits divided by 2^53 give a value in
     * [0, 1), and equal inputs always give equal output, so rebuilt meshes are identical.
     */
    public static double hash(long seed, long a, long b, long c) {
        long z = seed * -7046029254386353131L ^ a * -4417276706812531889L ^ b * 1609587929392839161L ^ c * 2870177450012600261L;
        z = (z ^ (z >>> 31)) * 9202493588570546565L;
        z = (z ^ (z >>> 27)) * -9089707755183418291L;
        z ^= z >>> 33;
        return (z >>> 11) / (double) (1L << 53);
    }

    /**
     * Growable float buffer that starts at 4096 floats and holds vertices appended one call at a
     * time.
     */
    static final class Buf {
        final int floatsPorVertice;
        float[] dados = new float[4096];
        int tamanho;

        Buf(int floatsPorVertice) {
            this.floatsPorVertice = floatsPorVertice;
        }

        /**
         * Grows to twice the size or to the exact need, whichever is larger; values are narrowed
         * to float.
         */
        void add(double... valores) {
            if (tamanho + valores.length > dados.length) {
                dados = Arrays.copyOf(dados, Math.max(dados.length * 2, tamanho + valores.length));
            }
            for (double v : valores) {
                dados[tamanho++] = (float) v;
            }
        }

        /**
         * Returns a copy trimmed to the written length.
         */
        float[] array() {
            return Arrays.copyOf(dados, tamanho);
        }
    }
}
