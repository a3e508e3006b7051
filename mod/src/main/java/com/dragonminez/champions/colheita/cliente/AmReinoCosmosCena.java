/*
 * Builds the fixed content of a cosmic scene and the procedural textures it draws with. montar
 * creates one generator from SEMENTE and passes it, in a fixed order, through the stars, nebula,
 * rocks, grains, dust and gas builders; the sparks use their own seed. Any added, removed or
 * reordered draw therefore shifts every later value. Before placing rocks, amostrar samples camera
 * positions, camera-to-target sight lines and a path from the show engine, or falls back to the
 * spline C, and livre rejects rocks that come too close. Pixel painter lambdas are registered by
 * pedirTexturas, and pedirCeu fills an equirectangular sky in four parallel row bands.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Cena do Reino do Cosmos: geometria (estrelas, nebulosa, rochas, grãos, poeira, gás, faíscas, nave),
 * texturas procedurais e o mapa do céu. Toda a geometria nasce de uma semente fixa.
 */
final class AmReinoCosmosCena {

    /**
     * Equals the last key time in CHAVES_C and bounds every sampling loop over the block's time.
     */
    static final double DUR = 27.272;

    /**
     * Key used both to fetch the show block and to query engine state for it.
     */
    static final String BLOCO = "reino_cosmos";

    /**
     * Reference point (x, y, z) around which the rock band and the grains are spread.
     */
    static final double[] CENTRO = {10, -2, 205};

    /**
     * Seeds the generator used by montar for all random geometry except the sparks.
     */
    static final long SEMENTE = 12605957L;

    /**
     * Number of instanced copies in each rock mesh and in the pod mesh; copy c carries inst = c.
     */
    static final int COPIAS_ROCHA = 64, COPIAS_POD = 40;

    /**
     * Nebula palette; each puff picks one row from its own draw.
     */
    static final double[][] CORES_NEB = {
            {0.36, 0.14, 0.72}, {0.13, 0.25, 0.78}, {0.07, 0.34, 0.46},
            {0.52, 0.12, 0.44}, {0.22, 0.16, 0.6},
    };

    /**
     * Gas palette; several channels exceed 1 and are stored as is, without clamping.
     */
    static final double[][] CORES_GAS = {
            {1.60, 0.78, 0.28}, {1.25, 0.38, 0.52}, {0.62, 0.30, 1.25},
            {1.50, 1.05, 0.62}, {1.40, 0.60, 0.25},
    };

    /** Perfil meridional da nave: pares (raio, altura) de baixo para cima. */
    static final double[][] PERFIL_NAVE = {
            {0.0, -0.28}, {0.250, -0.27}, {0.500, -0.22}, {0.720, -0.14}, {0.880, -0.06},
            {0.970, -0.025}, {1.045, -0.020}, {1.045, 0.065}, {0.980, 0.075}, {0.950, 0.150},
            {0.880, 0.260}, {0.760, 0.370}, {0.600, 0.460}, {0.420, 0.520}, {0.220, 0.555},
            {0.000, 0.565},
    };

    // ── estado ───────────────────────────────────────────────────────────────

    double[][] nebulosa, gas, faiscas;

    /**
     * Per-rock parameters. p is the position, s the size, f the shape family (0..2) that selects
     * the mesh, q0 the start orientation quaternion, eixo a unit spin axis, giro the signed spin
     * rate, deriva a drift vector, esc per-axis scale, raioMax 1.7 times the largest scale, and
     * tinta an index into TINTAS.
     */
    static final class Rocha {
        final double[] p = new double[3], eixo = new double[3], deriva = new double[3], esc = new double[3], q0 = new double[4];
        double s, giro, fase, tom, raioMax; int f, tinta;
    }

    /**
     * One list per shape family; tentar appends each accepted rock to the list at its f.
     */
    final List<List<Rocha>> rochas = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

    /** true quando as amostras de câmera e caminho vieram do motor */
    boolean doMotor;
    /**
     * Meshes filled once by montar and then only read.
     */
    AmPalcoGl.MalhaB mEstrelas, mGraos, mPoeira, mQuad, mEsfera, mLua, mNave, mPods;
    /**
     * One near and one far rock mesh per family; both use the same deformation seed, so they show
     * the same shape at 22×15 and 11×8 segments.
     */
    final AmPalcoGl.MalhaB[] mRochas = new AmPalcoGl.MalhaB[3];
    final AmPalcoGl.MalhaB[] mRochasLonge = new AmPalcoGl.MalhaB[3];

    private AmReinoCosmosCena() {
    }

    /**
     * The order of the builder calls below is part of the result, because each one consumes draws
     * from the shared generator r.
     */
    static AmReinoCosmosCena montar() {
        var c = new AmReinoCosmosCena();
        var r = AmPalcoRuido.semente(SEMENTE);
        c.estrelas(r);
        c.nebulosa(r);
        c.rochas(r);
        c.graos(r);
        c.poeira(r);
        c.gas(r);
        c.faiscas();
        c.mEsfera = new AmPalcoGl.MalhaB().esfera(0, 0, 0, 1, 96, 64);
        c.mLua = new AmPalcoGl.MalhaB().esfera(0, 0, 0, 1, 128, 96);
        c.mNave = nave();
        // sem = -1 keeps the pods as undeformed spheres.
        c.mPods = esferasThree(1, 14, 10, COPIAS_POD, -1);
        c.mQuad = new AmPalcoGl.MalhaB().quad(
                AmPalcoGl.p(-1, -1, 0), AmPalcoGl.p(1, -1, 0), AmPalcoGl.p(1, 1, 0), AmPalcoGl.p(-1, 1, 0),
                null, AmPalcoGl.p(0, 0, 1));
        // Deformation seed per family; index f here matches Rocha.f.
        var sem = new int[]{11, 23, 37};
        for (int f = 0; f < 3; f++) {
            c.mRochas[f] = esferasThree(1, 22, 15, COPIAS_ROCHA, sem[f]);
            c.mRochasLonge[f] = esferasThree(1, 11, 8, COPIAS_ROCHA, sem[f]);
        }
        return c;
    }

    /** próximo valor pseudoaleatório do gerador */
    static double sorte(AmMotor.Mulberry r) {
        return r.proximo();
    }

    /**
     * Places 1700 star quads on a sphere of radius 1600. (0.42, 0.8, 0.43) has squared length
     * 0.1764 + 0.64 + 0.1849 = 1.0013, so dividing by sqrt(1.0013) makes n a unit vector.
     */
    void estrelas(AmMotor.Mulberry r) {
        var nl = Math.sqrt(1.0013);
        var nx = 0.42 * (1 / nl);
        var ny = 0.8 * (1 / nl);
        var nz = 0.43 * (1 / nl);
        var tipos = new double[][]{{0.75, 0.86, 1.25}, {1.0, 0.98, 0.96}, {1.2, 1.0, 0.72}, {1.25, 0.72, 0.45}};
        var b = new AmPalcoGl.MalhaB();
        for (int i = 0; i < 1700; i++) {
            double x, y, z, l2;
            // Rejection sampling: points in the cube are kept only inside the unit ball, so the
            // normalized direction is uniform; l2 < 1e-4 is rejected to avoid dividing by a
            // near-zero length.
            do {
                x = sorte(r) * 2 - 1;
                y = sorte(r) * 2 - 1;
                z = sorte(r) * 2 - 1;
                l2 = x * x + y * y + z * z;
            } while (l2 > 1 || l2 < 1e-4);
            double il = 1 / Math.sqrt(l2);
            x *= il;
            y *= il;
            z *= il;
            // Every third star removes 80–100% of its component along n, which pulls it toward the
            // plane perpendicular to n, and is then pushed back onto the sphere. Example: d·n =
            // 0.5 with factor 0.9 leaves 0.05 along n.
            if (i % 3 == 0) {
                double k = -(x * nx + y * ny + z * nz) * (0.8 + 0.2 * sorte(r));
                x += nx * k;
                y += ny * k;
                z += nz * k;
                il = 1 / Math.sqrt(x * x + y * y + z * z);
                x *= il;
                y *= il;
                z *= il;
            }
            // The first 70 stars are bright, with intensity 2.2–4.7 and size 9–16, against
            // 0.35–1.25 and 2.6–5.8 for the rest.
            boolean bri = i < 70;
            double tipo = sorte(r);
            // Tint shares by the thresholds: 30% type 0, 40% type 1, 20% type 2, 10% type 3.
            double[] cor = tipo < 0.3 ? tipos[0] : tipo < 0.7 ? tipos[1] : tipo < 0.9 ? tipos[2] : tipos[3];
            double k = bri ? 2.2 + 2.5 * sorte(r) : 0.35 + 0.9 * Math.pow(sorte(r), 2.2);
            double tam = bri ? 9 + 7 * sorte(r) : 2.6 + 3.2 * sorte(r);
            double fase = sorte(r) * 40, vel = 0.7 + 2.6 * sorte(r);
            // RGB carries tint times k/6, and the fourth slot carries the size divided by 16.
            b.cor(cor[0] * k / 6, cor[1] * k / 6, cor[2] * k / 6, tam / 16);
            // Phase and speed are packed as integers: fase 12.3456 becomes 9876 and vel 1.5
            // becomes 1500, so finer detail is lost to rounding.
            b.modo = (int) Math.round(fase * 800);
            b.inst = (int) Math.round(vel * 1000);
            // The normal slot carries a flag rather than a direction: (1,0,0) for bright stars and
            // (0,1,0) for faint ones.
            quadPonto(b, x * 1600, y * 1600, z * 1600, bri ? 1 : 0, bri ? 0 : 1, 0);
        }
        mEstrelas = b;
    }

    /** um quadrilátero de instância = 4 vértices com o mesmo atributo e a mesma normal */
    static void quadPonto(AmPalcoGl.MalhaB b, double x, double y, double z, double nx, double ny, double nz) {
        // The four vertices share position, attribute and normal, and differ only in the corner UV
        // (0,0), (1,0), (1,1), (0,1).
        b.v(x, y, z, 0, 0, nx, ny, nz);
        b.v(x, y, z, 1, 0, nx, ny, nz);
        b.v(x, y, z, 1, 1, nx, ny, nz);
        b.v(x, y, z, 0, 1, nx, ny, nz);
    }

    /**
     * Stores 170 rows of 12 values: x, y, z, radius rr, angle a, size, r, g, b, intensity k, giro,
     * fase. Positions lie on an ellipse stretched 1.35 in x and 0.8 in y. pow(u, 0.7) ≥ u biases
     * rr toward the outer end of 7..41.
     */
    void nebulosa(AmMotor.Mulberry r) {
        nebulosa = new double[170][];
        for (int i = 0; i < 170; i++) {
            double a = sorte(r) * Math.PI * 2, rr = 7 + 34 * Math.pow(sorte(r), 0.7), z = -26 + sorte(r) * 50;
            double tam = 12 + 26 * sorte(r);
            var cor = CORES_NEB[(int) Math.floor(sorte(r) * CORES_NEB.length)];
            double k = 0.30 + 0.45 * sorte(r), giro = (sorte(r) - 0.5) * 0.4, fase = sorte(r) * 6;
            nebulosa[i] = new double[]{Math.cos(a) * rr * 1.35, Math.sin(a) * rr * 0.80, z, rr, a, tam,
                    cor[0], cor[1], cor[2], k, giro, fase};
        }
    }

    /** espalha as rochas (faixa central, antes e depois) longe das câmeras, das visadas e do caminho */
    void rochas(AmMotor.Mulberry r) {
        // Clearance data must exist before any candidate is tested. The band asks for 420 rocks,
        // then 60 before it and 30 after it, in that order, since all three share r.
        var camAm = new ArrayList<double[]>();
        var caminho = new ArrayList<double[]>();
        var visadas = new ArrayList<double[][]>();
        amostrar(camAm, visadas, caminho);
        var centro = CENTRO;
        // 60% of band rocks spread ±90 in x and the rest ±320. z tilts by 0.06·x, so x = 100
        // shifts z by +6. A sum of three uniforms gives a bell-shaped y within ±27 of centro[1].
        Gera faixa = () -> {
            double x = (sorte(r) - 0.5) * (sorte(r) < 0.6 ? 180 : 640);
            double z = centro[2] + (sorte(r) - 0.5) * 70 + x * 0.060;
            double y = centro[1] + (sorte(r) + sorte(r) + sorte(r) - 1.5) * 18;
            double px = centro[0] + x;
            return nova(r, px, y, z, tamanho(r));
        };
        Gera antes = () -> {
            // Rocks in z 95..170, in front of the band centred at z 205.
            double z = 95 + sorte(r) * 75, x = (sorte(r) - 0.5) * 260, y = (sorte(r) - 0.5) * 80;
            return nova(r, x, y, z, 0.4 + 2.5 * sorte(r));
        };
        Gera depois = () -> {
            // Rocks in z 245..305, centred 20 below y = 0.
            double z = 245 + sorte(r) * 60, x = (sorte(r) - 0.5) * 220, y = -20 + (sorte(r) - 0.5) * 60;
            return nova(r, x, y, z, 0.4 + 2.2 * sorte(r));
        };
        tentar(faixa, 420, camAm, visadas, caminho);
        tentar(antes, 60, camAm, visadas, caminho);
        tentar(depois, 30, camAm, visadas, caminho);
    }

    /**
     * Supplies one candidate rock per call, consuming draws even when the candidate is rejected.
     */
    interface Gera {
        Rocha gerar();
    }

    /**
     * Accepts up to n rocks within at most 6n attempts, so fewer than n can result. Clearance uses
     * 1.2 times the rock size.
     */
    void tentar(Gera g, int n, List<double[]> camAm, List<double[][]> visadas, List<double[]> caminho) {
        int k = 0;
        for (int i = 0; i < n * 6 && k < n; i++) {
            var r = g.gerar();
            if (livre(r.p, r.s * 1.2, camAm, visadas, caminho)) {
                rochas.get(r.f).add(r);
                k++;
            }
        }
    }

    /**
     * Size mix: 70% in 0.35–1.65, 25% in 1.8–5.4, 5% in 6–18.
     */
    static double tamanho(AmMotor.Mulberry r) {
        double u = sorte(r);
        return u < 0.70 ? 0.35 + 1.3 * sorte(r) : u < 0.95 ? 1.8 + 3.6 * sorte(r) : 6 + 12 * sorte(r);
    }

    /**
     * Row 0 is neutral; the others tint the rock's tone.
     */
    static final double[][] TINTAS = {{1.0, 1.0, 1.0}, {1.08, 0.92, 0.78}, {0.86, 0.92, 1.06}, {1.05, 0.86, 0.80}};

    /**
     * Fills a rock from a fixed sequence of draws; reordering the draws changes every later rock.
     */
    static Rocha nova(AmMotor.Mulberry r, double x, double y, double z, double s) {
        var o = new Rocha();
        o.p[0] = x;
        o.p[1] = y;
        o.p[2] = z;
        o.s = s;
        o.f = (int) Math.floor(sorte(r) * 3);
        double ex = sorte(r) - 0.5, ey = sorte(r) - 0.5, ez = sorte(r) - 0.5;
        double el = Math.sqrt(ex * ex + ey * ey + ez * ez);
        // A zero-length axis is left as (0,0,0) instead of dividing by zero.
        if (el == 0) el = 1;
        o.eixo[0] = ex * (1 / el);
        o.eixo[1] = ey * (1 / el);
        o.eixo[2] = ez * (1 / el);
        double g = 0.15 + 0.9 * sorte(r);
        // Rate 0.15–1.05 with a random sign, divided by sqrt(s) floored at 0.6: s = 9 divides by
        // 3, while s = 0.25 divides by 0.6 rather than 0.5.
        o.giro = g * (sorte(r) < 0.5 ? -1 : 1) / Math.max(0.6, Math.sqrt(s));
        o.fase = sorte(r) * 6.28;
        o.deriva[0] = (sorte(r) - 0.5) * 0.6;
        o.deriva[1] = (sorte(r) - 0.5) * 0.3;
        o.deriva[2] = (sorte(r) - 0.5) * 0.6;
        o.tom = 0.60 + 0.5 * sorte(r);
        // For a product of two uniforms, P(uv < 0.25) = 0.25 − 0.25·ln 0.25 ≈ 0.60, so about 60%
        // of rocks get tint 0.
        o.tinta = (int) Math.floor(sorte(r) * sorte(r) * TINTAS.length); // viés: a pedra é esmagadoramente CINZA
        double a = sorte(r) * 6, b = sorte(r) * 6, c = sorte(r) * 6;
        euler(a, b, c, o.q0);
        o.esc[0] = 0.8 + 0.5 * sorte(r);
        o.esc[1] = 0.7 + 0.4 * sorte(r);
        o.esc[2] = 0.8 + 0.5 * sorte(r);
        o.raioMax = Math.max(o.esc[0], Math.max(o.esc[1], o.esc[2])) * 1.7;
        return o;
    }

    /** quaternião (x, y, z, w) a partir de ângulos de Euler */
    static void euler(double x, double y, double z, double[] q) {
        // Half-angle products in the sign pattern of the XYZ rotation order; changing a sign
        // changes the order.
        var c1 = Math.cos(x / 2);
        var c2 = Math.cos(y / 2);
        var c3 = Math.cos(z / 2);
        var s1 = Math.sin(x / 2);
        var s2 = Math.sin(y / 2);
        var s3 = Math.sin(z / 2);
        q[0] = s1 * c2 * c3 + c1 * s2 * s3;
        q[1] = c1 * s2 * c3 - s1 * c2 * s3;
        q[2] = c1 * c2 * s3 + s1 * s2 * c3;
        q[3] = c1 * c2 * c3 - s1 * s2 * s3;
    }

    /** nenhum corpo encosta no caminho, nas posições de câmera nem nas visadas câmera–alvo */
    static boolean livre(double[] p, double raio, List<double[]> camAm, List<double[][]> visadas, List<double[]> caminho) {
        // Path test: a box along z centred 5 behind each path sample (half length raio + 12),
        // combined with a circle in xy of radius raio + 11. Example: sample z = 100, rock z = 90,
        // raio 2 gives |−5| < 14, so the xy distance decides.
        for (var c : caminho) {
            double dx = p[0] - c[0], dy = p[1] - c[1], dz = p[2] - c[2];
            if (Math.abs(dz + 5) < raio + 12 && Math.sqrt(dx * dx + dy * dy) < raio + 11) return false;
        }
        // Cameras need a spherical clearance of raio + 3.5.
        var rc = raio + 3.5;
        for (var c : camAm) {
            double dx = p[0] - c[0], dy = p[1] - c[1], dz = p[2] - c[2];
            if (dx * dx + dy * dy + dz * dz < rc * rc) return false;
        }
        // Distance to each camera-to-target segment uses the projection clamped to [0,1]; a
        // zero-length segment uses its start point. Clearance is raio + 9.
        var rv = raio + 9.0;
        for (var ab : visadas) {
            var a = ab[0];
            var b = ab[1];
            var bx = b[0] - a[0];
            var by = b[1] - a[1];
            var bz = b[2] - a[2];
            var px = p[0] - a[0];
            var py = p[1] - a[1];
            var pz = p[2] - a[2];
            var L2 = bx * bx + by * by + bz * bz;
            var u = L2 > 0 ? Math.max(0, Math.min(1, (px * bx + py * by + pz * bz) / L2)) : 0;
            double qx = px - bx * u, qy = py - by * u, qz = pz - bz * u;
            if (qx * qx + qy * qy + qz * qz < rv * rv) return false;
        }
        return true;
    }

    /** amostra câmeras, visadas e caminho do bloco do show (fallback do caminho: a rota fixa {@link #C}) */
    void amostrar(List<double[]> camAm, List<double[][]> visadas, List<double[]> caminho) {
        // An exception or linkage error from get is treated as having no show, so only the
        // fallback path is used.
        AmShow show = null;
        try {
            show = AmShow.get();
        } catch (RuntimeException | LinkageError ignorado) {
        }
        var bloco = show == null ? null : show.bloco(BLOCO);
        if (bloco != null) {
            try {
                var anc = new HashMap<String, double[]>();
                // Every state query receives an anchor map with "reino" at the origin.
                anc.put("reino", new double[3]);
                // Cameras are sampled every 0.1 over the block, skipping player cameras and
                // cameras without a position.
                for (double t = 0; t <= DUR; t += 0.1) {
                    var est = AmMotor.estado(show, BLOCO, t, anc);
                    if (est == null || est.camera == null || est.camera.jogador || !est.camera.temPos) continue;
                    camAm.add(est.camera.pos.clone());
                }
                // Sight lines only for 15.6–20.4, and only where actor "leviata" has vis above
                // 0.05.
                for (double t = 15.6; t <= 20.4; t += 0.2) {
                    var est = AmMotor.estado(show, BLOCO, t, anc);
                    var ator = est == null ? null : est.atores.get("leviata");
                    if (ator == null || !(ator.vis > 0.05) || est.camera == null || est.camera.jogador || !est.camera.temPos) continue;
                    visadas.add(new double[][]{est.camera.pos.clone(), ator.pos.clone()});
                }
                // The path is sampled every 0.25, keeping only samples for which vetor returns
                // true.
                var curva = bloco.vetores.get("multidao.centro");
                if (curva != null)
                    for (double t = 0; t <= DUR; t += 0.25) {
                        var o1 = new double[3];
                        if (AmMotor.vetor(curva, t, Map.of(), o1)) caminho.add(o1);
                    }
                // Set even when the curve is absent; the path then still comes from C below.
                doMotor = true;
            } catch (RuntimeException f) {
                // amostragem falhou: descarta o parcial e usa a rota fixa
                camAm.clear();
                visadas.clear();
                caminho.clear();
                doMotor = false;
            }
        }
        if (caminho.isEmpty()) for (double t = 0; t <= DUR; t += 0.25) caminho.add(C(t));
    }

    // ── rota de referência: chaves (t, x, y, z) interpoladas por Hermite cúbica ─────────────────

    static final double[][] CHAVES_C = {
            {0, 0, 0, 0}, {3, -3, 2, 30}, {6, -12, -4, 61}, {9, -6, -5, 92}, {12, 9, -7, 122},
            {14.4, 18, -11, 146}, {18, 14, -5, 182}, {21, 3, 0, 213}, {24, -3, -4, 244},
            {26, -5, -9, 264}, {27.272, -6, -12, 277},
    };

    /**
     * Size of the hull textures; casco and cascoEmis repeat 1024 and 512 as literals.
     */
    static final int CASCO_W = 1024;
    static final int CASCO_H = 512;
    static final String TEX_CASCO = "cosmos_casco";
    static final String TEX_CASCO_EMIS = "cosmos_casco_emis";

    /**
     * Cubic Hermite through CHAVES_C, clamped to the end keys outside their times. Example t =
     * 1.5: segment 0, u = 0.5, tangents −1 and −2 in x, d = 3, so x = 0.125·3·(−1) + 0.5·(−3) −
     * 0.125·3·(−2) = −1.125.
     */
    static double[] C(double t) {
        var k = CHAVES_C;
        int n = k.length;
        if (t <= k[0][0]) return new double[]{k[0][1], k[0][2], k[0][3]};
        if (t >= k[n - 1][0]) return new double[]{k[n - 1][1], k[n - 1][2], k[n - 1][3]};
        int i = 0;
        while (t > k[i + 1][0]) i++;
        var a = k[i];
        var b = k[i + 1];
        var d = b[0] - a[0];
        var u = (t - a[0]) / d;
        var u2 = u * u;
        var u3 = u2 * u;
        var ma = tg(k, i);
        var mb = tg(k, i + 1);
        var o = new double[3];
        for (int c = 0; c < 3; c++)
            o[c] = (2 * u3 - 3 * u2 + 1) * a[c + 1] + (u3 - 2 * u2 + u) * d * ma[c]
                    + (-2 * u3 + 3 * u2) * b[c + 1] + (u3 - u2) * d * mb[c];
        return o;
    }

    /**
     * Slope between the neighbours of key j; at the ends the clamped index gives a one-sided
     * slope. Times that are not increasing yield a zero tangent.
     */
    static double[] tg(double[][] k, int j) {
        var p = k[Math.max(0, j - 1)];
        var q = k[Math.min(k.length - 1, j + 1)];
        if (!(q[0] > p[0])) return new double[3];
        return new double[]{(q[1] - p[1]) / (q[0] - p[0]), (q[2] - p[2]) / (q[0] - p[0]), (q[3] - p[3]) / (q[0] - p[0])};
    }

    /**
     * 900 grain quads along the rock band's 0.06 tilt, spread ±850 in x with extra z jitter and a
     * triangular y within ±24. Red holds intensity k, modo holds phase·800 and inst holds
     * size·1000.
     */
    void graos(AmMotor.Mulberry r) {
        var b = new AmPalcoGl.MalhaB();
        var centro = CENTRO;
        for (int i = 0; i < 900; i++) {
            double x = (sorte(r) - 0.5) * 1700, z = centro[2] + (sorte(r) - 0.5) * 120 + x * 0.060 + (sorte(r) - 0.5) * 60;
            double y = centro[1] + (sorte(r) + sorte(r) - 1) * 24;
            double k = 0.30 + 0.7 * sorte(r), fase = sorte(r) * 30, tam = 0.6 + 1.6 * sorte(r);
            b.cor(k, 0, 0, 1);
            b.modo = (int) Math.round(fase * 800);
            b.inst = (int) Math.round(tam * 1000);
            quadPonto(b, centro[0] + x, y, z, 0, 1, 0);
        }
        mGraos = b;
    }

    /**
     * 260 dust quads in a 120×70×140 box around the origin; size is scaled by 10000, so 0.05
     * becomes 500.
     */
    void poeira(AmMotor.Mulberry r) {
        var b = new AmPalcoGl.MalhaB();
        b.cor(1, 1, 1, 1);
        for (int i = 0; i < 260; i++) {
            double x = sorte(r) * 120 - 60, y = sorte(r) * 70 - 35, z = sorte(r) * 140 - 70;
            double tam = 0.05 + 0.12 * sorte(r), fase = sorte(r) * 9;
            b.modo = (int) Math.round(fase * 800);
            b.inst = (int) Math.round(tam * 10000);
            quadPonto(b, x, y, z, 0, 1, 0);
        }
        mPoeira = b;
    }

    /**
     * Stores 460 rows of 10 values: x, y on an ellipse (1.5, 0.85, shifted −2), vel, fase, comp,
     * larg, k, r, g, b. sqrt spreads radii more evenly by area than a linear draw.
     */
    void gas(AmMotor.Mulberry r) {
        gas = new double[460][];
        for (int i = 0; i < 460; i++) {
            double a = sorte(r) * Math.PI * 2, rr = 5 + 24 * Math.sqrt(sorte(r));
            double vel = 34 + 36 * sorte(r), fase = sorte(r) * 68, comp = 7 + 12 * sorte(r), larg = 0.18 + 0.4 * sorte(r);
            double k = 0.35 + 0.65 * sorte(r);
            var cor = CORES_GAS[(int) Math.floor(sorte(r) * CORES_GAS.length)];
            gas[i] = new double[]{Math.cos(a) * rr * 1.50, Math.sin(a) * rr * 0.85 - 2, vel, fase, comp, larg, k, cor[0], cor[1], cor[2]};
        }
    }

    void faiscas() {
        // Seed 77 keeps the sparks independent of the main sequence, so changes elsewhere do not
        // move them. kR and tamR are stored as raw draws.
        var r = AmPalcoRuido.semente(77L);
        faiscas = new double[240][];
        for (int i = 0; i < 240; i++) {
            double x = (sorte(r) - 0.5) * 120, y = (sorte(r) - 0.5) * 70, z = -22 + sorte(r) * 24, a = sorte(r) * 6.28;
            double sai0 = 8 + 26 * sorte(r), kR = sorte(r), tamR = sorte(r);
            faiscas[i] = new double[]{x, y, z, a, sai0, kR, tamR};
        }
    }

    /**
     * esfera UV (seg × aneis) repetida em {@code copias} cópias, cada uma com {@code inst = c};
     * com {@code sem >= 0} os vértices são deformados em rocha.
     */
    static AmPalcoGl.MalhaB esferasThree(double raio, int seg, int aneis, int copias, int sem) {
        // A (seg+1)×(aneis+1) vertex grid; the seam column is duplicated so u reaches 1. v = 0 is
        // the +y pole.
        var nu = seg + 1;
        var nv = aneis + 1;
        var P = new double[nu * nv][];
        var N = new double[nu * nv][];
        var o = new double[3];
        for (int j = 0; j < nv; j++)
            for (int i = 0; i < nu; i++) {
                var u = (double) i / seg;
                var v = (double) j / aneis;
                var x = -Math.cos(u * Math.PI * 2) * Math.sin(v * Math.PI);
                var y = Math.cos(v * Math.PI);
                var z = Math.sin(u * Math.PI * 2) * Math.sin(v * Math.PI);
                // A negative sem gives a plain sphere. Otherwise each point is deformed, and its
                // normal is oriented toward the deformed point itself.
                if (sem < 0) {
                    P[j * nu + i] = new double[]{x * raio, y * raio, z * raio};
                    N[j * nu + i] = new double[]{x, y, z};
                } else {
                    rocha(x, y, z, sem, o);
                    // o is reused on every iteration, so it is cloned.
                    P[j * nu + i] = o.clone();
                    N[j * nu + i] = normalRocha(x, y, z, sem, o);
                }
            }
        var b = new AmPalcoGl.MalhaB();
        b.cor(1, 1, 1, 1);
        // Each copy repeats all quads with its own inst. Near rock meshes hold 64·22·15·4 = 84480
        // vertices.
        for (int c = 0; c < copias; c++) {
            b.inst = c;
            for (int j = 0; j < aneis; j++)
                for (int i = 0; i < seg; i++) {
                    // Four corners per cell; UVs are recovered from the index as (kk % nu)/seg and
                    // (kk / nu)/aneis.
                    var k = new int[]{j * nu + i, j * nu + i + 1, (j + 1) * nu + i + 1, (j + 1) * nu + i};
                    for (var kk : k) {
                        var p = P[kk];
                        var n = N[kk];
                        b.v(p[0], p[1], p[2], (double) (kk % nu) / seg, (double) (kk / nu) / aneis, n[0], n[1], n[2]);
                    }
                }
        }
        return b;
    }

    /** deforma um ponto da esfera unitária em rocha com ruído de valor 3D */
    static void rocha(double x, double y, double z, int sem, double[] o) {
        // Scale = base 0.72 plus coarse and fine noise, minus dents where the third noise exceeds
        // 0.6. Then sem stretches the axes: for sem = 11, sin ≈ −1 gives x about 0.75, and cos 22
        // ≈ −1 gives y about 0.72.
        var k = 0.72 + 0.42 * vr3(x * 1.6 + 5, y * 1.6, z * 1.6, sem)
                + 0.16 * vr3(x * 4 + 1, y * 4, z * 4, sem + 3)
                - 0.08 * Math.max(0, vr3(x * 2.4, y * 2.4 + 7, z * 2.4, sem + 9) - 0.6) * 5;
        o[0] = x * k * (1 + 0.25 * Math.sin(sem));
        o[1] = y * k * (0.82 + 0.1 * Math.cos(sem * 2));
        o[2] = z * k;
    }

    /** normal por diferenças finitas sobre a superfície deformada, orientada para o lado de {@code centro} */
    static double[] normalRocha(double x, double y, double z, int sem, double[] centro) {
        // t1 is perpendicular to (x, y, z): the dot product of (z, 0, −x) is xz − zx = 0. Near the
        // poles, where |y| ≥ 0.9, (0, −z, y) is used instead to avoid a near-zero vector. t2 = p ×
        // t1 completes the tangent frame.
        var t1 = Math.abs(y) < 0.9 ? new double[]{z, 0.0, -x} : new double[]{0.0, -z, y};
        var l = Math.sqrt(t1[0] * t1[0] + t1[1] * t1[1] + t1[2] * t1[2]);
        t1[0] /= l;
        t1[1] /= l;
        t1[2] /= l;
        var t2 = new double[]{y * t1[2] - z * t1[1], z * t1[0] - x * t1[2], x * t1[1] - y * t1[0]};
        var e = 0.004;
        var a = new double[3];
        var b = new double[3];
        var c = new double[3];
        var d = new double[3];
        desloc(x + t1[0] * e, y + t1[1] * e, z + t1[2] * e, sem, a);
        desloc(x - t1[0] * e, y - t1[1] * e, z - t1[2] * e, sem, b);
        desloc(x + t2[0] * e, y + t2[1] * e, z + t2[2] * e, sem, c);
        desloc(x - t2[0] * e, y - t2[1] * e, z - t2[2] * e, sem, d);
        double ux = a[0] - b[0], uy = a[1] - b[1], uz = a[2] - b[2];
        double vx = c[0] - d[0], vy = c[1] - d[1], vz = c[2] - d[2];
        double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A degenerate cross product falls back to the undeformed sphere normal.
        if (nl < 1e-12) return new double[]{x, y, z};
        if (nx * centro[0] + ny * centro[1] + nz * centro[2] < 0) nl = -nl;
        return new double[]{nx / nl, ny / nl, nz / nl};
    }

    /**
     * Offsets along the tangents leave the unit sphere, so the point is renormalized before
     * deforming.
     */
    static void desloc(double x, double y, double z, int sem, double[] o) {
        var l = Math.sqrt(x * x + y * y + z * z);
        rocha(x / l, y / l, z / l, sem, o);
    }

    /** sólido de revolução do {@link #PERFIL_NAVE} com 96 segmentos */
    static AmPalcoGl.MalhaB nave() {
        var pf = PERFIL_NAVE;
        int np = pf.length;
        // grade calls back per grid point; vv snaps to profile row j. The output is 12 values:
        // position (0–2), direction (sa·dh, −dr, ca·dh), which is perpendicular to the profile
        // tangent (dr, dh) and not normalized (3–5), colour (6–9), and UV with v flipped (10–11).
        // The radius is floored at 0.0001.
        return new AmPalcoGl.MalhaB().grade(96, np - 1, (u, vv, o) -> {
            int j = (int) Math.round(vv * (np - 1));
            var rr = Math.max(0.0001, pf[j][0]);
            var hh = pf[j][1];
            int j0 = Math.max(0, j - 1), j1 = Math.min(np - 1, j + 1);
            double dr = pf[j1][0] - pf[j0][0], dh = pf[j1][1] - pf[j0][1];
            var a = u * Math.PI * 2;
            var ca = Math.cos(a);
            var sa = Math.sin(a);
            o[0] = sa * rr;
            o[1] = hh;
            o[2] = ca * rr;
            o[3] = sa * dh;
            o[4] = -dr;
            o[5] = ca * dh;
            // cor por faixa de altura do perfil
            var c = rr > 1 && hh > -0.03 && hh < 0.07 ? new double[]{0.20, 0.07, 0.24}
                    : hh > 0.24 && hh < 0.29 ? new double[]{0.26, 0.10, 0.34}
                    : hh < -0.20 ? new double[]{0.045, 0.035, 0.06}
                    : hh < 0.0 ? new double[]{0.060, 0.050, 0.080}
                    : new double[]{0.075, 0.062, 0.095};
            // Colours are scaled by 2 in red and green and by 2.2 in blue.
            o[6] = c[0] * 0.50 * 4.0;
            o[7] = c[1] * 0.50 * 4.0;
            o[8] = c[2] * 0.55 * 4.0;
            o[9] = 1;
            o[10] = u;
            o[11] = 1 - (double) j / (np - 1);
        });
    }

    // ── texturas do casco da nave: cor e emissão ──

    static final AmPalcoGl.Pintura CASCO = (x, y, uu, vv, o) -> casco(x, y, o);
    /**
     * Both painters ignore uu and vv and work from pixel coordinates.
     */
    static final AmPalcoGl.Pintura CASCO_EMIS = (x, y, uu, vv, o) -> cascoEmis(x, y, o);

    /**
     * Maps each row to one of 15 profile bands (512/15 ≈ 34 px tall) and each column to plates.
     * Bands up to 4 have 24 plates of about 42.7 px. Seams within 1.2 px of a plate edge, or 1.1
     * px of a band edge, are darkened; lines every 9 rows or 11 columns near edges are brightened.
     */
    static void casco(int x, int y, double[] o) {
        final int W2 = 1024, H2 = 512, NB = PERFIL_NAVE.length - 1;
        // y = 0 gives v ≈ 0.999 and fb ≈ 14.99, so b = 14, the top band, matching nave's flipped
        // V.
        double v = 1 - (y + 0.5) / H2, fb = v * NB;
        int b = Math.min(NB - 1, (int) Math.floor(fb));
        double fv = fb - b;
        int nPlacas = b <= 4 ? 24 : b <= 8 ? 48 : b <= 11 ? 40 : 28;
        double u = (x + 0.5) / W2, fu = u * nPlacas;
        int ip = (int) Math.floor(fu);
        double pu = fu - ip;
        double tomP = AmPalcoRuido.hash(ip, b, 7),
                k = 0.82 + 0.30 * tomP + 0.08 * (vr(x / 9.0, y / 9.0, 3, 0) - 0.5);
        double r = 0.13 * k, g = 0.11 * k, bl = 0.16 * k;
        double ju = Math.min(pu, 1 - pu) * ((double) W2 / nPlacas), jv = Math.min(fv, 1 - fv) * ((double) H2 / NB);
        if (ju < 1.2 || jv < 1.1) {
            r *= 0.45;
            g *= 0.45;
            bl *= 0.45;
        } else if ((ju < 4.5 && Math.abs(y % 9 - 4.5) < 0.9) || (jv < 4.5 && Math.abs(x % 11 - 5.5) < 0.9)) {
            r = r * 1.5 + 0.02;
            g = g * 1.5 + 0.02;
            bl = bl * 1.5 + 0.02;
        }
        // Plates with hash above 0.6 scale their inner area by 1.25 or 0.72.
        if (AmPalcoRuido.hash(ip, b, 11) > 0.6 && pu > 0.2 && pu < 0.8 && fv > 0.25 && fv < 0.75) {
            double m = AmPalcoRuido.hash(ip, b, 13) > 0.5 ? 1.25 : 0.72;
            r *= m;
            g *= m;
            bl *= m;
        }
        // Bands 1–4, every third plate: the centre is darkened on alternating 2-row stripes.
        if (b >= 1 && b <= 4 && ip % 3 == 1 && pu > 0.3 && pu < 0.7 && fv > 0.3 && fv < 0.7 && y % 4 < 2) {
            r *= 0.35;
            g *= 0.35;
            bl *= 0.35;
        }
        // Band 10 replaces the colour outright, so the tints before it are discarded there.
        if (b == 10 && fv > 0.15 && fv < 0.55) {
            r = 0.24 * k;
            g = 0.07 * k;
            bl = 0.32 * k;
        }
        if (b == 7 || b == 5) {
            r = r * 0.8 + 0.05;
            g *= 0.8;
            bl = bl * 0.8 + 0.07;
        }
        o[0] = r;
        o[1] = g;
        o[2] = bl;
        o[3] = 1;
    }

    /**
     * Emission is black except in bands 6, 11–13 and 2, which do not overlap. Band 6 lies between
     * profile rows 6 and 7, the vertical rim at radius 1.045.
     */
    static void cascoEmis(int x, int y, double[] o) {
        final int W2 = 1024, H2 = 512, NB = PERFIL_NAVE.length - 1;
        double v = 1 - (y + 0.5) / H2, fb = v * NB;
        int b = Math.min(NB - 1, (int) Math.floor(fb));
        double fv = fb - b;
        int nPlacas = b <= 4 ? 24 : b <= 8 ? 48 : b <= 11 ? 40 : 28;
        double u = (x + 0.5) / W2;
        double er = 0, eg = 0, eb = 0;
        if (b == 6) {
            // Fractional position inside 96 cells; the lit part spans 0.25–0.7 of each cell. Cells
            // with hash ≤ 0.12 glow dimly.
            double wu = u * 96 % 1;
            if (wu > 0.25 && wu < 0.7 && fv > 0.3 && fv < 0.62) {
                if (AmPalcoRuido.hash((int) Math.floor(u * 96), 3, 5) > 0.12) {
                    er = 1.0;
                    eg = 0.48;
                    eb = 0.20;
                } else {
                    er = 0.25;
                    eg = 0.10;
                    eb = 0.05;
                }
            }
        }
        if (b >= 11 && b <= 13) {
            double wu = u * nPlacas * 2 % 1;
            if (wu > 0.35 && wu < 0.6 && fv > 0.45 && fv < 0.58
                    && AmPalcoRuido.hash((int) Math.floor(u * nPlacas * 2), b, 9) > 0.55) {
                er = 0.9;
                eg = 0.55;
                eb = 0.30;
            }
        }
        if (b == 2 && fv > 0.4 && fv < 0.6) {
            double s = 0.7 + 0.3 * Math.sin(u * 60);
            er = 0.55 * s;
            eg = 0.30 * s;
            eb = 0.90 * s;
        }
        o[0] = er;
        o[1] = eg;
        o[2] = eb;
        o[3] = 1;
    }

    // ── ruído de valor ─────

    static double vr(double x, double y, int s, double px) {
        // ruído de valor 2D; periódico em x quando px != 0
        double fx0 = Math.floor(x), fy0 = Math.floor(y), fx = x - fx0, fy = y - fy0;
        double ux = fx * fx * (3 - 2 * fx), uy = fy * fy * (3 - 2 * fy);
        int iy = (int) fy0;
        // Lattice x indices wrap by px, so the noise tiles horizontally.
        int i0 = (int) w(fx0, px), i1 = (int) w(fx0 + 1, px);
        double a = AmPalcoRuido.hash(i0, iy, s), b = AmPalcoRuido.hash(i1, iy, s),
                c = AmPalcoRuido.hash(i0, iy + 1, s), d = AmPalcoRuido.hash(i1, iy + 1, s);
        return a + (b - a) * ux + (c - a) * uy + (a - b - c + d) * ux * uy;
    }

    /**
     * Double modulo keeps negatives in range: i = −1, px = 5 gives 4.
     */
    static double w(double i, double px) {
        return px != 0 ? ((i % px) + px) % px : i;
    }

    /**
     * Each octave halves the amplitude, doubles the frequency, adds 17 to the seed and scales the
     * period, so tiling holds. The sum is divided by the total amplitude (0.9375 for four
     * octaves).
     */
    static double fbm(double x, double y, int s, int oct, double px) {
        double v = 0, a = 0.5, f = 1, n = 0;
        for (int o = 0; o < oct; o++) {
            v += a * vr(x * f, y * f, s + o * 17, px != 0 ? px * f : 0);
            n += a;
            a *= 0.5;
            f *= 2;
        }
        return v / n;
    }

    /**
     * Folds x and z into one integer and passes y separately to the 2D hash.
     */
    static double h3(int x, int y, int z, int s) {
        return AmPalcoRuido.hash(x * 73856093 ^ (int) (z * 19349663L), y, s);
    }

    /**
     * Trilinear blend of the eight corner hashes, with smoothstep weights.
     */
    static double vr3(double x, double y, double z, int s) {
        // ruído de valor 3D
        double fx0 = Math.floor(x), fy0 = Math.floor(y), fz0 = Math.floor(z);
        double fx = x - fx0, fy = y - fy0, fz = z - fz0;
        double u = fx * fx * (3 - 2 * fx), v = fy * fy * (3 - 2 * fy), ww = fz * fz * (3 - 2 * fz);
        int ix = (int) fx0, iy = (int) fy0, iz = (int) fz0;
        double a = lerp(lerp(h3(ix, iy, iz, s), h3(ix + 1, iy, iz, s), u),
                lerp(h3(ix, iy + 1, iz, s), h3(ix + 1, iy + 1, iz, s), u), v);
        double b = lerp(lerp(h3(ix, iy, iz + 1, s), h3(ix + 1, iy, iz + 1, s), u),
                lerp(h3(ix, iy + 1, iz + 1, s), h3(ix + 1, iy + 1, iz + 1, s), u), v);
        return lerp(a, b, ww);
    }

    static double lerp(double a, double b, double k) {
        return a + (b - a) * k;
    }

    /**
     * Clamps to [0,1].
     */
    static double cl(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    static double sss(double a, double b, double x) {
        return AmPalcoRuido.sss(a, b, x);
    }

    // ── as texturas GL (pintores em coordenadas de pixel) ──────────

    static final AmPalcoGl.Pintura ESTRELA = (x, y, u, v, o) -> {
        // Pixels map to [−1,1] over 64 px. Alpha = Gaussian core + exponential halo + axis spikes
        // fading by 1 − r; colour stays white.
        double uu = (x + 0.5) / 32 - 1, vv = (y + 0.5) / 32 - 1, r = Math.hypot(uu, vv),
                a = Math.exp(-r * r * 22) + 0.22 * Math.exp(-r * 6.5)
                        + 0.12 * (Math.exp(-Math.abs(uu) * 40) + Math.exp(-Math.abs(vv) * 40)) * Math.max(0, 1 - r);
        o[2] = 1;
        o[1] = 1;
        o[0] = 1;
        o[3] = AmPalcoLote.sr(cl(a));
    };
    static final AmPalcoGl.Pintura BRILHO = (x, y, u, v, o) -> {
        // Over 128 px, both terms are faded to zero as r approaches 1.
        double r = Math.hypot((x + 0.5) / 64 - 1, (y + 0.5) / 64 - 1),
                a = Math.exp(-r * r * 5) * (1 - sss(0.82, 1, r)) + 0.35 * Math.exp(-r * 2.4) * (1 - sss(0.70, 1, r));
        o[2] = 1;
        o[1] = 1;
        o[0] = 1;
        o[3] = AmPalcoLote.sr(cl(a));
    };
    static final AmPalcoGl.Pintura RAIO = (x, y, u, v, o) -> {
        // 32×256: a narrow Gaussian across the width, tapering along the length.
        double uu = (x + 0.5) / 16 - 1, vv = (y + 0.5) / 128 - 1,
                a = Math.exp(-uu * uu * 14) * Math.pow(1 - Math.abs(vv), 2.2);
        o[2] = 1;
        o[1] = 1;
        o[0] = 1;
        o[3] = AmPalcoLote.sr(cl(a));
    };
    static final AmPalcoGl.Pintura TUFO = (x, y, u, v, o) -> {
        // The radius is modulated by fbm; period 5 matches the scale of 5 per 128 px, so the noise
        // tiles.
        double uu = (x + 0.5) / 64 - 1, vv = (y + 0.5) / 64 - 1, r = Math.hypot(uu, vv),
                n = fbm(x / 128.0 * 5, y / 128.0 * 5, 13, 4, 5), a = cl(1 - r / (0.55 + 0.45 * n));
        o[2] = 1;
        o[1] = 1;
        o[0] = 1;
        o[3] = AmPalcoLote.sr(cl(Math.pow(a, 1.6) * (0.6 + 0.4 * n)));
    };
    static final AmPalcoGl.Pintura POD = (x, y, u, v, o) -> {
        // The window is a circle at (0.25, 0.42) stretched 2.2 horizontally; the hull is grey
        // around 205, darkening by up to 40 with vv.
        double uu = x / 128.0, vv = y / 64.0;
        boolean jan = Math.hypot((uu - 0.25) * 2.2, vv - 0.42) < 0.17;
        double s = 205 + 20 * vr(x / 9.0, y / 9.0, 3, 0) - 40 * vv;
        if (jan) {
            o[0] = 0x46 / 255.0;
            o[1] = 0x08 / 255.0;
            o[2] = 0x0E / 255.0;
        } else {
            o[0] = cl(Math.round(s) / 255.0);
            o[1] = cl(Math.round(s * 0.98) / 255.0);
            o[2] = cl(Math.round(s * 0.96) / 255.0);
        }
        o[3] = 1;
    };
    static final AmPalcoGl.Pintura NUVENS = (x, y, u, v, o) -> {
        // Latitude runs from −π/2 to π/2. Periods 24 and 6 equal the x scales, so the map wraps in
        // longitude. Alpha is quantized to 8 bits and cut by up to 60% for |lat| above 1.25.
        double lat = (y + 0.5) / 512 * Math.PI - Math.PI / 2, faixa = 0.55 + 0.45 * Math.abs(Math.sin(lat * 3.1)),
                n = fbm(x / 1024.0 * 24, y / 512.0 * 13, 71, 6, 24), m = fbm(x / 1024.0 * 6, y / 512.0 * 3.5, 91, 3, 6),
                a = sss(0.56, 0.76, n * 0.78 + m * 0.3 * faixa) * (1 - sss(1.25, 1.5, Math.abs(lat)) * 0.6);
        o[2] = 1;
        o[1] = 1;
        o[0] = 1;
        o[3] = Math.round(255 * cl(a)) / 255.0;
    };
    static final AmPalcoGl.Pintura ESCURO = (x, y, u, v, o) -> {
        // Periods 10 and 24 match the x scales, so the map wraps horizontally; channels are
        // quantized to 8 bits.
        double n = fbm(x / 512.0 * 10, y / 256.0 * 5, 33, 5, 10), vv = fbm(x / 512.0 * 24, y / 256.0 * 12, 57, 3, 24),
                k = 0.5 + 0.5 * sss(0.45, 0.62, n);
        o[0] = Math.round(16 * k + 10 * vv) / 255.0;
        o[1] = Math.round(12 * k + 6 * vv) / 255.0;
        o[2] = Math.round(26 * k + 14 * vv) / 255.0;
        o[3] = 1;
    };

    /** tamanho do mapa equirretangular do céu */
    static final int CEU_W = 1024, CEU_H = 512;

    /**
     * Texture sizes must match the painters' pixel maths; for example, ESTRELA divides by 32,
     * which is half of 64.
     */
    static void pedirTexturas() {
        AmPalcoGl.pedir("cosmos_estrela", 64, 64, ESTRELA);
        AmPalcoGl.pedir("cosmos_brilho", 128, 128, BRILHO);
        AmPalcoGl.pedir("cosmos_raio", 32, 256, RAIO);
        AmPalcoGl.pedir("cosmos_tufo", 128, 128, TUFO);
        AmPalcoGl.pedir("cosmos_pod", 128, 64, POD);
        AmPalcoGl.pedir("cosmos_escuro", 512, 256, ESCURO);
        AmPalcoGl.pedir("cosmos_nuvens", 1024, 512, NUVENS);
        AmPalcoGl.pedir("cosmos_casco", 1024, 512, CASCO);
        AmPalcoGl.pedir("cosmos_casco_emis", 1024, 512, CASCO_EMIS);
    }

    /** pinta o céu em 4 faixas de linhas em paralelo; cada pixel empacota 4 canais de ruído */
    static CompletableFuture<int[]> pedirCeu(Executor ex) {
        var W = CEU_W;
        var H = CEU_H;
        var F = 4;
        var px = new int[W * H];
        CompletableFuture<?>[] fs = new CompletableFuture[F];
        for (int f = 0; f < F; f++) {
            // Integer bounds give 128 disjoint rows per band, so the tasks write separate parts of
            // px. allOf completes exceptionally if any band fails.
            int y0 = f * H / F, y1 = (f + 1) * H / F;
            fs[f] = CompletableFuture.runAsync(() -> pintarCeu(px, W, H, y0, y1), ex);
        }
        return CompletableFuture.allOf(fs).thenApply(v -> px);
    }

    /**
     * θ runs from 0 at the top row to π; longitude runs from −π to π. Noise is sampled on the unit
     * direction, so the map has no seam. Four scales and offsets fill four bytes, n1 lowest; n1 =
     * 0.5 stores 128.
     */
    static void pintarCeu(int[] px, int W, int H, int y0, int y1) {
        for (int y = y0; y < y1; y++) {
            var th = (y + 0.5) / H * Math.PI;
            var st = Math.sin(th);
            var ct = Math.cos(th);
            for (int x = 0; x < W; x++) {
                var lon = ((x + 0.5) / W - 0.5) * Math.PI * 2;
                var dx = Math.cos(lon) * st;
                var dy = ct;
                var dz = Math.sin(lon) * st;
                var n1 = fbm5(dx * 2.6, dy * 2.6, dz * 2.6);
                var n2 = fbm5(dx * 6.5 + 3.1, dy * 6.5 + 3.1, dz * 6.5 + 3.1);
                var n3 = fbm5(dx * 1.4 + 7.7, dy * 1.4 + 7.7, dz * 1.4 + 7.7);
                var n4 = fbm5(dx * 5.5 + 11, dy * 5.5 + 11, dz * 5.5 + 11);
                px[y * W + x] = b8(n1) | b8(n2) << 8 | b8(n3) << 16 | b8(n4) << 24;
            }
        }
    }

    /** soma de 5 oitavas de {@code d2n} */
    static double fbm5(double x, double y, double z) {
        // Each octave scales by 2.03 and offsets the coordinates. The result is not normalized:
        // amplitudes sum to 0.96875, and b8 clamps the total.
        double s = 0, a = 0.5;
        for (int i = 0; i < 5; i++) {
            s += a * AmPalcoRuido.d2n(x, y, z);
            x = x * 2.03 + 1.7;
            y = y * 2.03 + 9.2;
            z = z * 2.03 + 3.1;
            a *= 0.5;
        }
        return s;
    }

    /**
     * Clamps to [0,1], then rounds to 0..255.
     */
    static int b8(double v) {
        return (int) Math.round(cl(v) * 255);
    }
}
