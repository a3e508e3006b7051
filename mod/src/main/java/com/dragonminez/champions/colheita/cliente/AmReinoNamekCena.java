/*
 * Builds a landscape of mesas and rounded islands, with trees, a village of domed houses, grass,
 * clouds, sparks and drops, from one fixed random seed and an optional show block, and turns it
 * into vertex streams. montar runs montarTudo, which fills the lists and packed double arrays in a
 * fixed order because each stage reads what earlier stages left: path and camera samples, then
 * landforms, then trees that need altura, then houses. The mesh builders (mesa, ilha, casa,
 * abertura) collect vertices in an Idx, gather face normals with tri, and only then push
 * four-vertex quads to an Emissor. Trunks and crown lobes are built once as Unidade templates, and
 * giroArvore, instTronco and instLobo give each tree its 3x4 matrices for a given time tau and
 * wind strength.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AmReinoNamekCena {

    static final String BLOCO = "reino_namek";
    /**
     * Upper bound of the time sampling loops in montarTudo: the crowd path is read every 0.25 and
     * the camera every 0.1, from 0 up to this value.
     */
    static final double DUR = 27.272;
    static final double BD = 2.72721;
    static final double C8 = 21.81768;
    static final double C9 = 24.54489;
    /**
     * Seed for the single random sequence R; every random draw in montarTudo comes from it, so
     * each build yields the same scene.
     */
    static final long SEMENTE = 8011339L;
    /**
     * Steps of the dome arc in the house profile; CASA_PERFIL holds 4 skirt points plus CASA_N + 1
     * dome points, 21 in all.
     */
    static final int CASA_N = 16;
    /**
     * Columns around the house when the profile is revolved; torno, casa and the base fan all use
     * this count, and they must agree.
     */
    static final int CASA_SEG = 40;
    static final double[][] CASA_PERFIL;
    /**
     * Positions around the house as fractions of a full turn (u times 2π in matAbertura); the _T
     * values are dome angles in radians passed to casaDomo.
     */
    static final double[] JANELAS_U;
    static final double[] ALTAS_U;
    static final double JANELAS_T = 0.52;
    static final double ALTAS_T = 0.95;
    /**
     * u = 0 is the local +z side of the revolved profile, since torno places points at (r sin φ,
     * y, r cos φ).
     */
    static final double PORTA_U = 0.0;
    static final double PORTA_T = 0.3;
    static final int LO = 5;

    static int i32(double x) { return AmPalcoRuido.i32(x); }

    static double h2(double ix, double iy, double s) {
        return AmPalcoRuido.hash(i32(ix), i32(iy), i32(s));
    }

    static double vr(double x, double y, double s) {
        double ix = Math.floor(x), iy = Math.floor(y);
        double fx = x - ix, fy = y - iy;
        double ux = fx * fx * (3 - 2 * fx), uy = fy * fy * (3 - 2 * fy);
        double a = h2(ix, iy, s), b = h2(ix + 1, iy, s);
        double c = h2(ix, iy + 1, s), d = h2(ix + 1, iy + 1, s);
        return a + (b - a) * ux + (c - a) * uy + (a - b - c + d) * ux * uy;
    }

    static double fbm(double x, double y, double s, int oct) {
        double v = 0, a = 0.5, f = 1.0, n = 0;
        for (int o = 0; o < oct; o++) {
            v += a * vr(x * f, y * f, s + o * 17);
            n += a;
            a *= 0.5;
            f *= 2.0;
        }
        return v / n;
    }

    static double vr3(double x, double y, double z, double s) {
        double ix = Math.floor(x), iy = Math.floor(y), iz = Math.floor(z);
        double fx = x - ix, fy = y - iy, fz = z - iz;
        double u = fx * fx * (3 - 2 * fx), v = fy * fy * (3 - 2 * fy), w = fz * fz * (3 - 2 * fz);
        int S = i32(s);
        double g000 = corner(ix, iy, iz, 0, 0, 0, S), g100 = corner(ix, iy, iz, 1, 0, 0, S);
        double g010 = corner(ix, iy, iz, 0, 1, 0, S), g110 = corner(ix, iy, iz, 1, 1, 0, S);
        double g001 = corner(ix, iy, iz, 0, 0, 1, S), g101 = corner(ix, iy, iz, 1, 0, 1, S);
        double g011 = corner(ix, iy, iz, 0, 1, 1, S), g111 = corner(ix, iy, iz, 1, 1, 1, S);
        return L(L(L(g000, g100, u), L(g010, g110, u), v),
                L(L(g001, g101, u), L(g011, g111, u), v), w);
    }

    private static double corner(double ix, double iy, double iz, int i, int j, int k, int s) {
        return AmPalcoRuido.hash(i32(ix + i) * 73856093 ^ i32(iz + k) * 19349663, i32(iy + j), s);
    }

    static double L(double a, double b, double k) { return a + (b - a) * k; }

    static double cl(double v, double a, double b) { return v < a ? a : v > b ? b : v; }

    static double ss(double u) { u = cl(u, 0, 1); return u * u * (3.0 - 2.0 * u); }

    static double sss(double a, double b, double x) { return ss((x - a) / (b - a)); }

    /**
     * One landform. mesa selects the pillar mesh (mesa, raio) or the dome mesh (ilha, alturaIlha);
     * x, z is the centre, r the radius, h the top height, sem the noise seed. base, inc, topo and
     * ruido only shape mesas: base flares the foot, inc leans the column, topo raises the cap
     * centre and ruido roughens the cap.
     */
    static final class Ilha {
        final boolean mesa;
        final double x, z, r, h, sem, base, inc, topo, ruido;

        Ilha(boolean mesa, double x, double z, double r, double h, double sem, double base, double inc,
             double topo, double ruido) {
            this.mesa = mesa;
            this.x = x;
            this.z = z;
            this.r = r;
            this.h = h;
            this.sem = sem;
            this.base = base;
            this.inc = inc;
            this.topo = topo;
            this.ruido = ruido;
        }
    }

    /**
     * A planted tree: x, y, z is the base point, h the trunk height, rc the crown size, fase and
     * giro a phase and a fixed turn, tom a colour factor and inc0, inc1 constant leans; all are
     * read by giroArvore, instTronco and instLobo.
     */
    static final class Arvore {
        double x, z, y, h, rc, fase, tom, giro, inc0, inc1;
        // 5 valores por lobo: deslocamento (x, y, z), raio e tom
        double[] lobos = new double[35];
        int nLobos;

        /**
         * Appends one lobe, doubling the array when five more slots would not fit. The initial 35
         * slots hold 7 lobes, which is the most plantar adds (1 centre, 3 to 5 ring lobes, 1
         * optional low lobe), so no growth happens there.
         */
        void lobo(double ox, double oy, double oz, double r, double k) {
            if ((nLobos + 1) * 5 > lobos.length) lobos = Arrays.copyOf(lobos, lobos.length * 2);
            int j = nLobos++ * 5;
            lobos[j] = ox;
            lobos[j + 1] = oy;
            lobos[j + 2] = oz;
            lobos[j + 3] = r;
            lobos[j + 4] = k;
        }
    }

    /**
     * A house: centre x, z, floor height y0, scale r, turn rot about the vertical axis, and
     * whether it carries the upper row of windows.
     */
    record Casa(double x, double y0, double z, double r, double rot, boolean altas) {}

    /**
     * A door or window on the house at list index casa, at turn fraction u and dome angle t,
     * scaled sx by sy; acesa marks a lit opening.
     */
    record Abertura(int casa, double u, double t, double sx, double sy, boolean porta, boolean acesa) {}

    final List<Ilha> ilhas = new ArrayList<>();
    final List<Arvore> arvores = new ArrayList<>();
    final List<Casa> casas = new ArrayList<>();
    final List<Abertura> aberturas = new ArrayList<>();
    /**
     * Packed arrays: grass uses 6 doubles per tuft, clouds NU, sparks FA and drops GO per item;
     * each n counter is the number of items written, not the array length.
     */
    double[] grama = new double[0];
    int nGrama;
    double[] nuvens = new double[0];
    int nNuvens;
    double[] faiscas = new double[0];
    int nFaiscas;
    double[] gotas = new double[0];
    int nGotas;
    /**
     * Landmark points read from the show block or defaults; set at the start of montarTudo and
     * read by later stages such as plantar's avoid circles and livreVila.
     */
    double[] morro, vila, guru, mesaE, mesaD, casaG, patriarca;
    /**
     * Crowd path samples and non-player camera positions; livre keeps new landforms clear of both,
     * and plantar keeps trees out of the camera's way.
     */
    final List<double[]> caminho = new ArrayList<>();
    final List<double[]> camAm = new ArrayList<>();
    static final int G = 8;
    /**
     * Strides of the packed cloud, drop and spark arrays; they must match how many values nuvem
     * and the drop and spark loops write per item.
     */
    static final int NU = 7;
    static final int GO = 14;
    static final int FA = 6;
    static final int N_FAISCAS = 260;
    static final int ROCHA = 0;
    static final int CHAO = 1;
    /**
     * FI is the golden ratio; ICO_V lists the 12 icosahedron corners as cyclic arrangements of
     * (±1, ±FI, 0), and ICO_I its 20 faces as index triples, read by lobo.
     */
    static final double FI;
    static final double[] ICO_V;
    static final int[] ICO_I;
    /**
     * instLobo adds this offset, turned by the tree's rotation, so the lobes follow the bent trunk
     * top instead of sitting over the base.
     */
    static final double TOPO_X;

    static {
        // perfil da casa: saia de base e, acima dela, o domo
        double[][] p = new double[21][];
        // Four skirt points come first: a foot sunk to y = -0.3, a slight outward bulge, then a
        // step in, before the dome starts at index 4 with y = 0.16.
        p[0] = new double[]{1.07, -0.3};
        p[1] = new double[]{1.085, 0.0};
        p[2] = new double[]{1.085, 0.12};
        p[3] = new double[]{1.055, 0.148};
        // Dome points from angle 0 to π/2; the radius is floored at 0.0001, so the last ring is a
        // tiny circle rather than a point.
        for (int i = 0; i <= CASA_N; i++) {
            double[] d = casaDomo(i / (double) CASA_N * Math.PI / 2.0);
            p[4 + i] = new double[]{Math.max(0.0001, d[0]), d[1]};
        }
        CASA_PERFIL = p;
        JANELAS_U = new double[]{0.2, 0.4, 0.6, 0.8};
        ALTAS_U = new double[]{0.1, 0.3, 0.5, 0.7, 0.9};
        FI = (1.0 + Math.sqrt(5.0)) / 2.0;
        ICO_V = new double[]{-1, FI, 0, 1, FI, 0, -1, -FI, 0, 1, -FI, 0, 0, -1, FI, 0, 1, FI,
                0, -1, -FI, 0, 1, -FI, FI, 0, -1, FI, 0, 1, -FI, 0, -1, -FI, 0, 1};
        ICO_I = new int[]{0, 11, 5, 0, 5, 1, 0, 1, 7, 0, 7, 10, 0, 10, 11, 1, 5, 9, 5, 11, 4, 11, 10, 2, 10, 7, 6, 7, 1,
                8, 3, 9, 4, 3, 4, 2, 3, 2, 6, 3, 6, 8, 3, 8, 9, 4, 9, 5, 2, 4, 11, 6, 2, 10, 8, 6, 7, 9, 8, 1};
        // deslocamento lateral do topo do tronco curvado (Y = 1), na escala 1.6
        TOPO_X = 0.22 * Math.sin(2.827433388230814) * 1.6;
    }

    // ---------- concha das casas ----------

    static double[] casaDomo(double t) {
        // Dome profile at angle t: radius cos t with a slight bulge (at most 4%, at t = π/4) and
        // height rising from 0.16 to 0.96. Used to build the profile and, in matAbertura, to find
        // where an opening sits.
        return new double[]{Math.cos(t) * (1.0 + 0.04 * Math.sin(2.0 * t)), 0.16 + 0.8 * Math.sin(t)};
    }

    static double casaV(double t) {
        // Maps a dome angle t to the profile's v texture coordinate j / (np - 1): t = 0 gives 4 /
        // 20 = 0.2, the first dome point, and t = π/2 gives 1.
        return (4.0 + t / (Math.PI / 2.0) * CASA_N) / (CASA_PERFIL.length - 1);
    }

    /**
     * Takes the first key of the named vector curve in the block; a null block, missing curve or
     * empty curve returns the default array itself.
     */
    static double[] marco(AmShow.Bloco B, String n, double[] padrao) {
        AmShow.VCurva k = B == null ? null : B.vetores.get(n);
        return k != null && k.n() > 0 ? new double[]{k.x[0], k.y[0], k.z[0]} : padrao;
    }

    /**
     * Anchor points handed to AmMotor.camera; both names map to the origin.
     */
    static Map<String, double[]> ancoras() {
        Map<String, double[]> a = new HashMap<>();
        a.put("o", new double[3]);
        a.put("reino", new double[3]);
        return a;
    }

    // ---------- construção ----------

    static AmReinoNamekCena montar(AmShow.Bloco B) {
        AmReinoNamekCena c = new AmReinoNamekCena();
        c.montarTudo(B);
        return c;
    }

    /**
     * Stage order matters: livre needs caminho and camAm, sobrepoe and altura need the landforms,
     * plantar needs altura and the landmarks, house placement needs casaG, and the tree removal
     * needs the house plan. All randomness comes from R in call order, so adding, removing or
     * reordering a draw shifts every later value and changes the whole scene.
     */
    void montarTudo(AmShow.Bloco B) {
        AmMotor.Mulberry R = AmPalcoRuido.semente(SEMENTE);
        morro = marco(B, "namek.morro", new double[]{-8, 24, 138});
        vila = marco(B, "namek.vila", new double[]{-44, 12, 90});
        guru = marco(B, "namek.guru", new double[]{-300, 170, 600});
        mesaE = marco(B, "namek.mesa_e", new double[]{-56, 36, 50});
        mesaD = marco(B, "namek.mesa_d", new double[]{60, 42, 82});

        Map<String, double[]> anc = ancoras();
        // Without a crowd curve caminho stays empty and every drop gets flag 0.
        AmShow.VCurva kc = B == null ? null : B.vetores.get("multidao.centro");
        if (kc != null) {
            // Samples the crowd centre every 0.25; samples the engine cannot evaluate are skipped.
            for (double t = 0; t <= DUR; t += 0.25) {
                double[] o = new double[3];
                if (AmMotor.vetor(kc, t, Map.of(), o)) caminho.add(o);
            }
        }
        if (B != null) {
            // Records camera positions every 0.1, but only for shots that are not on the player
            // and have a position.
            for (double t = 0; t <= DUR; t += 0.1) {
                AmMotor.Cam cam = AmMotor.camera(B, t, anc, null);
                if (cam != null && !cam.jogador && cam.temPos) camAm.add(cam.pos.clone());
            }
        }
        // Fixed landforms go in first and in this order: left mesa, right mesa, village plateau,
        // hill island, guru mesa. The hill island therefore sits at index 3, which the tree pass
        // below relies on.
        pMesa(mesaE[0], mesaE[2], 8.5, mesaE[1], 3.1, 1.9);
        pMesa(mesaD[0], mesaD[2], 10.0, mesaD[1], 5.7, 1.8);
        // The village is a mesa-type landform with a flat cap (topo 0.5, ruido 0.3), no lean and a
        // 1.16 foot flare; its top is the village landmark's height.
        ilhas.add(new Ilha(true, vila[0], vila[2], 24.0, vila[1], 1.3, 1.16, 0.0, 0.5, 0.3));
        pIlha(morro[0], morro[2], 40.0, morro[1], 7.7);
        pMesa(guru[0], guru[2], 7.0, guru[1], 2.2, 2.4);

        // Random landforms: up to 400 tries, stopping after 30 are placed. About 60% are mesas,
        // radius 6 to 15 and height 40 to 100 with a one in five chance of 45 more; the rest are
        // islands, radius 22 to 62 and height 5 to 19. A try is dropped when it would crowd the
        // path or camera (with 22 extra radius) or come within 14 of an existing landform.
        int k = 0;
        for (int i = 0; i < 400 && k < 30; i++) {
            double x = (R.proximo() - 0.5) * 1500.0, z = -150.0 + R.proximo() * 1250.0;
            boolean mesa = R.proximo() < 0.6;
            double r = mesa ? 6.0 + 9.0 * R.proximo() : 22.0 + 40.0 * R.proximo();
            double h = mesa ? 40.0 + 60.0 * R.proximo() + (R.proximo() < 0.2 ? 45 : 0)
                    : 5.0 + 14.0 * R.proximo();
            if (!livre(x, z, r + 22.0, h) || sobrepoe(x, z, r)) continue;
            if (mesa) {
                // The try index goes into the seed, so each landform gets its own noise pattern.
                pMesa(x, z, r, h, 10 + i, 1.6 + 0.7 * R.proximo());
                // A mesa may get a smaller companion offset by (1.6r, 0.8r); the companion skips
                // livre and sobrepoe and does not count toward the 30.
                if (R.proximo() < 0.35)
                    pMesa(x + r * 1.6, z + r * 0.8, r * 0.6, h * (0.5 + 0.3 * R.proximo()), 50 + i, 1.8);
            } else pIlha(x, z, r, h, 10 + i);
            k++;
        }

        // Trees: 28 on the hill, kept 11 from its centre, and 10 in the village, kept 15 from its
        // centre and only where the ground is at least the village height minus 1.
        plantar(R, morro[0], morro[2], 36.0, 28.0, 1.5, 0, 11.0);
        plantar(R, vila[0], vila[2], 22.0, 10.0, vila[1] - 1.0, 1, 15.0);
        // Index 3 is the hill island planted above, so it does not get a second planting in the
        // loop below.
        Ilha doMorro = ilhas.size() > 3 ? ilhas.get(3) : null;
        for (int i = 0; i < ilhas.size(); i++) {
            Ilha o = ilhas.get(i);
            // Other islands get about one tree per 7 units of radius (radius 35 gives 5), within
            // 80% of the radius and above height 1.2.
            if (!o.mesa && o != doMorro)
                plantar(R, o.x, o.z, o.r * 0.8, Math.round(o.r / 7.0), 1.2, -1, 0.0);
        }
        for (int i = 0; i < ilhas.size(); i++) {
            Ilha o = ilhas.get(i);
            // Mesas wider than 12 and lower than 90 get about one tree per 6 units of radius on
            // their cap; since altura gives h + 0.6 there, the h - 1 floor accepts the whole inner
            // cap.
            if (o.mesa && o.r > 12.0 && o.h < 90.0)
                plantar(R, o.x, o.z, o.r * 0.7, Math.round(o.r / 6.0), o.h - 1.0, -1, 0.0);
        }

        // casas da vila
        casaG = marco(B, "namek.casa_grande", new double[]{vila[0] + 2.5, vila[1], vila[2] + 2.0});
        patriarca = marco(B, "namek.patriarca", new double[]{vila[0] + 8.9, vila[1] + 0.45, vila[2] + 2.6});

        // Plan entries: x, y, z, radius, the x and z the house turns to face, and 1 for the tall
        // kind with an upper window row.
        List<double[]> planta = new ArrayList<>();
        // First pass: nine candidates spread around the village centre at radius 7 to 15, each
        // nudged by up to 0.4 rad; cabe rejects those that overlap or break the village layout.
        for (int i = 0; i < 9; i++) {
            double a = i / 9.0 * Math.PI * 2 + 0.4 * R.proximo();
            double r = 7.0 + 8.0 * R.proximo();
            double x = vila[0] + Math.cos(a) * r, z = vila[2] + Math.sin(a) * r;
            double rc = 2.3 + 1.3 * R.proximo();
            R.proximo(); // descarta um valor da sequência
            if (!cabe(planta, x, z, rc)) continue;
            planta.add(new double[]{x, vila[1] + 0.6, z, rc, casaG[0], casaG[2], 0});
        }
        // Second pass, without R: fills up to 8 houses in up to 40 fixed tries. The angle steps 47
        // degrees inside a 170 degree window from 100 degrees: i = 0 gives 100, i = 1 gives 147, i
        // = 4 gives 100 + 188 mod 170 = 118.
        for (int i = 0; planta.size() < 8 && i < 40; i++) {
            double a = (100 + (i * 47) % 170) * Math.PI / 180.0;
            double r = 9.0 + 6.0 * h2(i, 3, 93);
            double rc = 2.2 + 0.9 * h2(i, 5, 91);
            double x = vila[0] + Math.cos(a) * r, z = vila[2] + Math.sin(a) * r;
            if (!cabe(planta, x, z, rc)) continue;
            planta.add(new double[]{x, vila[1] + 0.6, z, rc, casaG[0], casaG[2], 0});
        }
        // The big house faces the patriarch point and the guru house stands on the guru mesa
        // facing the origin; both skip cabe and are tall.
        planta.add(new double[]{casaG[0], vila[1] + 0.6, casaG[2], 4.6, patriarca[0], patriarca[2], 1});
        planta.add(new double[]{guru[0], guru[1] + 0.8, guru[2], 5.2, 0, 0, 1});

        // árvores que ficariam dentro de uma casa saem
        for (int i = arvores.size() - 1; i >= 0; i--) {
            // The loop runs backwards so remove(i) does not skip the next tree. A tree within 27
            // of the village centre leaves when it lies on the x > 3 side or within 1.1 radii plus
            // 1.6 of any planned house.
            Arvore a = arvores.get(i);
            double dx = a.x - vila[0], dz = a.z - vila[2];
            if (Math.hypot(dx, dz) > 27.0) continue;       // longe da vila: fica
            boolean sai = dx > 3.0;                          // o lado x>3 da vila fica sem árvores
            for (double[] p : planta)
                if (Math.hypot(a.x - p[0], a.z - p[2]) < p[3] * 1.1 + 1.6) {
                    sai = true;
                    break;
                }
            if (sai) arvores.remove(i);
        }

        // Each plan entry becomes a Casa sunk 0.2 below the plan height and turned toward its
        // target by atan2 with z negated, matching the negated z used when emitting. Each house
        // gets a door at u = 0, four windows and, if tall, five upper windows; Abertura.casa
        // stores the house's list index, so casas and aberturas must stay in step.
        for (int ci = 0, _k = planta.size(); ci < _k; ci++) {
            double[] p = planta.get(ci);
            double x = p[0], z = p[2];
            boolean altas = p[6] > 0.5;
            casas.add(new Casa(x, p[1] - 0.2, z, p[3], Math.atan2(p[4] - x, -(p[5] - z)), altas));
            int casa = casas.size() - 1;
            aberturas.add(new Abertura(casa, 0.0, PORTA_T, 1.2, 1.55, true, false));
            for (double u : JANELAS_U)
                aberturas.add(new Abertura(casa, u, JANELAS_T, 1.0, 1.0, false, acesa(x, z, u, JANELAS_T)));
            if (altas)
                for (double u : ALTAS_U)
                    aberturas.add(new Abertura(casa, u, ALTAS_T, 0.8, 0.8, false, acesa(x, z, u, ALTAS_T)));
        }

        // grama em volta do morro (6 valores por tufo)
        grama = new double[4200];
        // Tufts fall in a ring 3 to 29 from the hill centre, with the square root keeping them
        // even per area. A spot below height 1.5 is redrawn through i--, so the loop ends only
        // after 700 tufts are written, filling all 4200 slots.
        for (int i = 0; i < 700; i++) {
            double a = R.proximo() * Math.PI * 2.0, r = 3.0 + Math.sqrt(R.proximo()) * 26.0;
            double x = morro[0] + Math.cos(a) * r, z = morro[2] + Math.sin(a) * r;
            double y = altura(x, z);
            if (y < 1.5) {
                i--;
                continue;
            }
            int j = nGrama++ * 6;
            grama[j] = x;
            grama[j + 1] = y + 0.35;
            grama[j + 2] = z;
            grama[j + 3] = 0.9 + 0.9 * R.proximo();
            grama[j + 4] = R.proximo() * 9.0;
            grama[j + 5] = 0.75 + 0.35 * R.proximo();
        }

        // nuvens: dois bancos e cúmulos no horizonte
        nuvens = new double[NU * 344];
        // Capacity NU * 344 covers 90 and 110 puffs from the two banks plus 12 horizon clusters of
        // 12.
        banco(R, 0, 34, -18, 46, 14, 26, 90, 22.0, 0);
        banco(R, 0, 100, 326, 110, 26, 22, 110, 38.0, 1);
        for (int i = 0; i < 12; i++) {
            // Horizon clusters sit 1000 to 1500 away around a centre at z = 300, mostly within
            // ±0.8π of the +z direction and with a one in four chance of being turned half a
            // circle. Each is a row of 12 puffs where hh = 1 - u² makes middle puffs higher and
            // larger and, as 2hh - 1, sets the shade from -1 at the ends to near 1 in the middle.
            double a = (R.proximo() - 0.5) * Math.PI * 1.6 + (R.proximo() < 0.25 ? Math.PI : 0.0);
            double d = 1000.0 + 500.0 * R.proximo();
            double cx = Math.sin(a) * d, cz = 300 + Math.cos(a) * d, cy = 70 + 50.0 * R.proximo();
            double Lg = 70 + 60.0 * R.proximo();
            for (int j = 0; j < 12; j++) {
                double u = (j / 11.0 - 0.5) * 2.0, hh = 1 - u * u;
                double px = cx + u * Lg + (R.proximo() - 0.5) * 20;
                double py = cy + hh * 26.0 * R.proximo();
                double pz = cz + (R.proximo() - 0.5) * 30;
                double tam = (50 + 50 * hh) * (0.7 + 0.5 * R.proximo());
                double fase = R.proximo() * 6.0;
                nuvem(px, py, pz, tam, fase, 2, hh * 2 - 1);
            }
        }

        // faíscas
        faiscas = new double[N_FAISCAS * FA];
        // Each spark gets six random values: a phase up to 6.28, then values in 1 to 10, 8 to 34,
        // 0 to 8, 0.3 to 1 and 0 to 1.
        for (int i = 0; i < N_FAISCAS; i++) {
            int j = nFaiscas++ * FA;
            faiscas[j] = R.proximo() * 6.28;
            faiscas[j + 1] = 1.0 + 9.0 * R.proximo();
            faiscas[j + 2] = 8.0 + 26.0 * R.proximo();
            faiscas[j + 3] = R.proximo() * 8.0;
            faiscas[j + 4] = 0.3 + 0.7 * R.proximo();
            faiscas[j + 5] = R.proximo();
        }

        // gotas: cada uma guarda o ponto e a direção da multidão no seu instante
        gotas = new double[GO * 420];
        // Each drop stores a time from 5.2 to 9.5 and six more random values, then the crowd
        // centre at that time and its horizontal heading over the next 0.3. Slot 13 is 1 only when
        // both curve reads succeed and the centre is no higher than 9.
        for (int i = 0; i < 420; i++) {
            int j = nGotas++ * GO;
            gotas[j] = 5.2 + R.proximo() * 4.3;
            gotas[j + 1] = (R.proximo() - 0.5) * 2.0;
            gotas[j + 2] = R.proximo();
            gotas[j + 3] = 3.0 + 5.0 * R.proximo();
            gotas[j + 4] = (R.proximo() - 0.5) * 4.0;
            gotas[j + 5] = 2.0 + 4.0 * R.proximo();
            gotas[j + 6] = 0.7 + 0.9 * R.proximo();
            gotas[j + 7] = 0.25 + 0.5 * R.proximo();
            double[] c0 = new double[3], c1 = new double[3];
            boolean ok = kc != null && AmMotor.vetor(kc, gotas[j], Map.of(), c0)
                    && AmMotor.vetor(kc, gotas[j] + 0.3, Map.of(), c1) && c0[1] <= 9.0;
            double hx = c1[0] - c0[0], hz = c1[2] - c0[2], hl = Math.hypot(hx, hz);
            // When both points coincide, as when the curve is missing and both stay at zero, hl
            // becomes 1 so the heading is (0, 0) instead of NaN.
            if (hl == 0) hl = 1;
            gotas[j + 8] = c0[0];
            gotas[j + 9] = c0[1];
            gotas[j + 10] = c0[2];
            gotas[j + 11] = hx / hl;
            gotas[j + 12] = hz / hl;
            gotas[j + 13] = ok ? 1 : 0;
        }
    }

    /**
     * Registers a mesa whose lean is (hash of the seed - 0.5) * 0.16, with cap rise and roughness
     * fixed at 1.2.
     */
    void pMesa(double x, double z, double r, double h, double sem, double base) {
        double inc = (h2(i32(sem * 100), 3, 9) - 0.5) * 0.16;
        ilhas.add(new Ilha(true, x, z, r, h, sem, base, inc, 1.2, 1.2));
    }

    /**
     * Registers a dome island; the mesa-only fields are zeroed.
     */
    void pIlha(double x, double z, double r, double alt, double sem) {
        ilhas.add(new Ilha(false, x, z, r, alt, sem, 0, 0.0, 0.0, 0.0));
    }

    /**
     * False when any crowd sample is within r + 16 horizontally and below h + 10, or any camera
     * sample is within r + 5 and below h + 6; samples high above the landform do not block it.
     * With no samples every spot is free.
     */
    boolean livre(double x, double z, double r, double h) {
        for (double[] c : caminho)
            if (Math.hypot(c[0] - x, c[2] - z) < r + 16.0 && c[1] < h + 10.0) return false;
        for (double[] c : camAm)
            if (Math.hypot(c[0] - x, c[2] - z) < r + 5.0 && c[1] < h + 6.0) return false;
        return true;
    }

    /**
     * True when the new circle comes within 14 of any landform added so far, companions and fixed
     * ones included.
     */
    boolean sobrepoe(double x, double z, double r) {
        for (Ilha o : ilhas)
            if (Math.hypot(o.x - x, o.z - z) < o.r + r + 14.0) return true;
        return false;
    }

    /**
     * Ground height as the highest landform at (x, z): dome islands use alturaIlha with z negated
     * into mesh space, and mesas count only inside 78% of their radius, giving h + 0.6 regardless
     * of noise. Outside all of them it stays -99, which fails every minY test in plantar and the
     * 1.5 test for grass.
     */
    double altura(double x, double z) {
        double y = -99.0;
        for (Ilha o : ilhas) {
            double dx = x - o.x, dz = z - o.z, d = Math.hypot(dx, dz);
            if (!o.mesa && d < o.r) y = Math.max(y, alturaIlha(o, dx, -dz));
            if (o.mesa && d < o.r * 0.78) y = Math.max(y, o.h + 0.6);
        }
        return y;
    }

    /**
     * Tries up to 8n random spots, uniform over the disc, and keeps up to n trees. A spot is
     * skipped when its ground is below minY, inside the avoid circle (evita 0 for the hill, 1 for
     * the village, -1 for none), within 7 horizontally of a camera sample less than 18 above the
     * ground, or within 3.2 of an existing tree. Skipped tries still draw two values from R.
     */
    void plantar(AmMotor.Mulberry R, double cx, double cz, double raio, double n, double minY,
                 int evita, double rEvita) {
        int k = 0;
        for (int i = 0; i < n * 8 && k < n; i++) {
            double a = R.proximo() * Math.PI * 2, r = Math.sqrt(R.proximo()) * raio;
            double x = cx + Math.cos(a) * r, z = cz + Math.sin(a) * r;
            double y = altura(x, z);
            if (y < minY) continue;
            if (evita == 0 && Math.hypot(x - morro[0], z - morro[2]) < rEvita) continue;
            if (evita == 1 && Math.hypot(x - vila[0], z - vila[2]) < rEvita) continue;
            boolean naCamera = false;
            for (double[] c : camAm)
                if (Math.hypot(c[0] - x, c[2] - z) < 7.0 && c[1] < y + 18.0) {
                    naCamera = true;
                    break;
                }
            if (naCamera) continue;
            boolean perto = false;
            for (Arvore t : arvores)
                if (Math.hypot(t.x - x, t.z - z) < 3.2) {
                    perto = true;
                    break;
                }
            if (perto) continue;
            // The tree sinks 0.3 into the ground. Its crown is a centre lobe raised 0.55 rc, three
            // to five ring lobes at 0.66 rc from the axis, and with chance 0.4 a smaller, darker
            // low lobe.
            Arvore t = new Arvore();
            t.x = x;
            t.z = z;
            t.y = y - 0.3;
            double rc = 2.0 + 1.6 * R.proximo();
            int nl = 3 + (int) Math.floor(R.proximo() * 3.0);
            t.rc = rc;
            t.lobo(0, rc * 0.55, 0, rc * 0.78, 1.08);
            for (int j = 0; j < nl; j++) {
                double b = (double) j / nl * Math.PI * 2 + R.proximo() * 0.8;
                double oy = rc * (0.05 + 0.3 * R.proximo());
                double lr = rc * (0.5 + 0.18 * R.proximo());
                double lk = 0.88 + 0.12 * R.proximo();
                t.lobo(Math.cos(b) * rc * 0.66, oy, Math.sin(b) * rc * 0.66, lr, lk);
            }
            if (R.proximo() < 0.4) {
                double b = R.proximo() * 6.28;
                t.lobo(Math.cos(b) * rc * 0.5, -rc * 0.35, Math.sin(b) * rc * 0.5, rc * 0.42, 0.78);
            }
            // Trunk height 6 to 14, tone 0.85 to 1.15 and constant leans of at most 0.06 rad each;
            // these draws come after the lobes, so their order fixes every later tree.
            t.h = 6.0 + 8.0 * R.proximo();
            t.fase = R.proximo() * 9.0;
            t.tom = 0.85 + 0.3 * R.proximo();
            t.giro = R.proximo() * 6.28;
            t.inc0 = (R.proximo() - 0.5) * 0.12;
            t.inc1 = (R.proximo() - 0.5) * 0.12;
            arvores.add(t);
            k++;
        }
    }

    /**
     * A house circle fits when livreVila accepts it and it keeps (rc + other radius) * 1.09 + 0.9
     * from every planned house. Example: two houses of radius 3 need 6 * 1.09 + 0.9 = 7.44 between
     * centres.
     */
    boolean cabe(List<double[]> planta, double x, double z, double rc) {
        if (!livreVila(x - vila[0], z - vila[2], rc)) return false;
        for (double[] p : planta)
            if (Math.hypot(x - p[0], z - p[2]) < (rc + p[3]) * 1.09 + 0.9) return false;
        return true;
    }

    /**
     * Checks a house circle, given relative to the village centre and grown by 9%, against the
     * village layout: it must keep 5.8 clear of the big house, keep its edge below dx = 4.5, stay
     * off a band at distance 6.4 from the big house where gx < 1, keep 1.2 clear of the line from
     * (-7, -7) to (8, -6.5), and lie fully within 17 of the centre.
     */
    boolean livreVila(double dx, double dz, double rc) {
        double rr = rc * 1.09;
        double gx = dx - (casaG[0] - vila[0]), gz = dz - (casaG[2] - vila[2]);
        double dg = Math.hypot(gx, gz);
        if (dg < rr + 5.8) return false;
        if (dx + rr > 4.5) return false;
        if (gx < 1.0 && Math.abs(dg - 6.4) < rr + 1.2) return false;
        // The line is tested at its point with the same dx, clamped to its ends, rather than at
        // the nearest point; with a rise of 0.5 over 15 the two differ little.
        double k = cl((dx + 7.0) / 15.0, 0, 1);
        if (Math.hypot(dx - (-7.0 + 15.0 * k), dz - (-7.0 + 0.5 * k)) < rr + 1.2) return false;
        return Math.hypot(dx, dz) + rr < 17.0;
    }

    /**
     * Lit when a hash of the house position (rounded to 1/7 units) and the opening's u and t falls
     * below 0.3, so the state is fixed per opening and the same on every build.
     */
    static boolean acesa(double x, double z, double u, double t) {
        return h2(Math.round(x * 7), Math.round(z * 7) + Math.round(u * 10) + Math.round(t * 10), 81.0) < 0.3;
    }

    /**
     * Adds n puffs uniform in a box of half-sizes rx, ry, rz around the centre, sized 0.6 to 1.4
     * times tam; the shade value runs from -1 at the box bottom to 1 at the top, with ry below 1
     * treated as 1.
     */
    void banco(AmMotor.Mulberry R, double cx, double cy, double cz, double rx, double ry, double rz,
               int n, double tam, int tipo) {
        for (int i = 0; i < n; i++) {
            double px = cx + (R.proximo() - 0.5) * 2 * rx;
            double py = cy + (R.proximo() - 0.5) * 2 * ry;
            double pz = cz + (R.proximo() - 0.5) * 2 * rz;
            double t = tam * (0.6 + 0.8 * R.proximo());
            double fase = R.proximo() * 6.0;
            R.proximo(); // descarta um valor da sequência
            nuvem(px, py, pz, t, fase, tipo, (py - cy) / Math.max(1, ry));
        }
    }

    /**
     * Writes one cloud of NU values at the next slot; the array does not grow, so a call past the
     * capacity set in montarTudo throws ArrayIndexOutOfBoundsException.
     */
    void nuvem(double x, double y, double z, double tam, double fase, int tipo, double sombra) {
        int j = nNuvens++ * NU;
        nuvens[j] = x;
        nuvens[j + 1] = y;
        nuvens[j + 2] = z;
        nuvens[j + 3] = tam;
        nuvens[j + 4] = fase;
        nuvens[j + 5] = tipo;
        nuvens[j + 6] = sombra;
    }

    // ---------- modelo da ilha ----------

    static double alturaIlha(Ilha o, double x, double z) {
        // Height of a dome island at local (x, z): a dome h(1 - r²)^1.4 in normalized radius r,
        // scaled by 1 + (0.36n - 0.18) with the noise fading in over the first third of the
        // radius, minus a slope from 0 at the centre to 1.6 at the rim, and falling 9 per unit of
        // r beyond the rim. At r = 0 it is exactly h; at r = 1.18, the outermost ring in ilha, it
        // is 1.6 * (-0.18) - 1.6 - 1.62 ≈ -3.51.
        double r = Math.hypot(x, z) / o.r, a = Math.atan2(z, x);
        double n = vr3(Math.cos(a) * 2.0 + 3.0, r * 2.0, Math.sin(a) * 2.0, o.sem);
        return o.h * Math.pow(cl(1 - r * r, 0, 1), 1.4) * (1 + (0.36 * n - 0.18) * Math.min(1.0, r * 3.0))
                + 1.6 * (1 - r) - 1.6 + (r > 1 ? -(r - 1.0) * 9.0 : 0.0);
    }

    /**
     * Position inside the current rock stratum as a fraction 0 to 1: strata are 6.3 tall counted
     * from y = -50, with the boundaries shifted by 0.35 times a noise value.
     */
    static double camada(Ilha o, double y) {
        double yy = (y + 50) / 6.3 + 0.35 * vr3(0.5, y * 0.05, 2.0, o.sem + 21.0);
        return yy - Math.floor(yy);
    }

    /**
     * Mesa radius at angle a and height y: the base radius flared at the foot by (base - 1)(1 -
     * v)^2.2, with v the height fraction from -3 to h, times angular lobes, fine vertical ridges,
     * a small step at each stratum (inward past fraction 0.62, partly back near the top) and a
     * waist narrowest at mid-height. Example: with base 1.8 the foot is 1.8 times the upper width
     * before the other factors.
     */
    static double raio(Ilha o, double a, double y) {
        double sem = o.sem;
        double v = cl((y + 3.0) / (o.h + 3.0), 0, 1);
        double lob = vr3(Math.cos(a) * 1.6 + 9.0, 0.3, Math.sin(a) * 1.6, sem);
        double sul = vr3(Math.cos(a) * 9.0 + 2.0, y * 0.045, Math.sin(a) * 9.0, sem + 5.0);
        double fx = camada(o, y);
        double est = 1 - 0.07 * sss(0.62, 0.9, fx) + 0.03 * sss(0.9, 1.0, fx);
        double cint = 1 - 0.1 * Math.sin(Math.PI * v)
                * (0.5 + vr3(3.0, y * 0.02, 1.0, sem + 1.0));
        return o.r * (1 + (o.base - 1) * Math.pow(1 - v, 2.2)) * (0.78 + 0.34 * lob)
                * (0.955 + 0.09 * sul) * est * cint;
    }

    /**
     * Vertex buffer of parallel arrays for position, colour, normal and uv; add never grows them,
     * so each builder sizes cap exactly for the vertices it adds. Normals start at zero and gather
     * face normals through tri.
     */
    static final class Idx {
        double[] p, c, n, uv;
        int nv;

        Idx(int cap) {
            p = new double[cap * 3];
            c = new double[cap * 3];
            n = new double[cap * 3];
            uv = new double[cap * 2];
        }

        int add(double x, double y, double z, double r, double g, double b, double u, double v) {
            int i = nv * 3, k = nv * 2;
            p[i] = x;
            p[i + 1] = y;
            p[i + 2] = z;
            c[i] = r;
            c[i + 1] = g;
            c[i + 2] = b;
            uv[k] = u;
            uv[k + 1] = v;
            return nv++;
        }

        /**
         * Adds the cross product (c - b) × (a - b) to all three corners without normalizing, so
         * larger triangles weigh more in the smooth normal. Every tri call must come before the
         * emitir calls that read these normals.
         */
        void tri(int a, int b, int c) {
            double ax = p[a * 3], ay = p[a * 3 + 1], az = p[a * 3 + 2];
            double bx = p[b * 3], by = p[b * 3 + 1], bz = p[b * 3 + 2];
            double cx = p[c * 3], cy = p[c * 3 + 1], cz = p[c * 3 + 2];
            double ux = cx - bx, uy = cy - by, uz = cz - bz;
            double vx = ax - bx, vy = ay - by, vz = az - bz;
            double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            n[a * 3] += nx;
            n[a * 3 + 1] += ny;
            n[a * 3 + 2] += nz;
            n[b * 3] += nx;
            n[b * 3 + 1] += ny;
            n[b * 3 + 2] += nz;
            n[c * 3] += nx;
            n[c * 3 + 1] += ny;
            n[c * 3 + 2] += nz;
        }

        /**
         * Normalizes the summed normal (pointing it up when it is zero), turns position and normal
         * by giro about the vertical axis, then moves x by ox and z by -oz, matching the scene's
         * negated z, and flips v.
         */
        void emitir(Emissor e, int k, double giro, double ox, double oz, int modo) {
            double cg = Math.cos(giro), sg = Math.sin(giro);
            double x = p[k * 3], y = p[k * 3 + 1], z = p[k * 3 + 2];
            double nx = n[k * 3], ny = n[k * 3 + 1], nz = n[k * 3 + 2];
            double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (l < 1e-12) {
                nx = 0;
                ny = 1;
                nz = 0;
                l = 1;
            }
            e.v(cg * x + sg * z + ox, y, -sg * x + cg * z - oz, (cg * nx + sg * nz) / l,
                    ny / l, (-sg * nx + cg * nz) / l, c[k * 3], c[k * 3 + 1], c[k * 3 + 2],
                    uv[k * 2], 1 - uv[k * 2 + 1], modo, 0);
        }
    }

    /**
     * Emits four vertices as one quad; callers repeat the last index to send a triangle, as in the
     * cap fans.
     */
    static void quad(Idx m, Emissor e, int a, int b, int c, int d, double giro, double ox,
                     double oz, int modo) {
        m.emitir(e, a, giro, ox, oz, modo);
        m.emitir(e, b, giro, ox, oz, modo);
        m.emitir(e, c, giro, ox, oz, modo);
        m.emitir(e, d, giro, ox, oz, modo);
    }

    // ---------- malhas ----------

    static void mesa(Ilha o, Emissor e) {
        // One vertex buffer in three blocks: a wall grid of NY + 1 rows by S + 1 columns (the last
        // column repeats angle 2π), then the cap centre c0, then NR cap rings of S + 1. The last
        // ring (lab) is 7% wider and sits 0.9 plus up to 0.7 times noise below h, forming a lip,
        // and a strip joins it to the wall's top row. Capacity: 49 * 35 + 1 + 6 * 49 = 2010.
        int S = 48, NY = 34, NR = 6;
        double sem = o.sem, h = o.h;
        // Texture repeats around the wall, one per about 18 units of circumference and at least 2:
        // radius 10 gives round(3.49) = 3.
        int urep = (int) Math.max(2, Math.round(o.r * 2.0 * Math.PI / 18.0));
        Idx m = new Idx((S + 1) * (NY + 1) + 1 + NR * (S + 1));
        for (int j = 0; j <= NY; j++) {
            double q = j / (double) NY;
            // Wall rows run from -3 to h; the 0.92 power spaces them slightly wider near the
            // bottom and tighter near the top.
            double y = -3.0 + (h + 3.0) * Math.pow(q, 0.92);
            double fx = camada(o, y);
            double faixa = sss(0.8, 0.95, fx);
            // One tint per stratum, hashed from the stratum index, so colour changes in bands;
            // faixa brightens the top of each stratum.
            double tomCam = h2(Math.floor((y + 50) / 6.3), 7.0, i32(sem));
            for (int i = 0; i <= S; i++) {
                double a = i / (double) S * Math.PI * 2;
                double R = raio(o, a, y);
                // Lean grows with height as ((y + 3)/(h + 3))^1.5, reaching o.inc * h at the top;
                // x takes the full lean and z 0.4 of it, the same split the cap uses, so the wall
                // top meets the cap.
                double inc = o.inc * Math.pow(cl((y + 3.0) / (h + 3.0), 0, 1), 1.5) * h;
                double sul = vr3(Math.cos(a) * 9.0 + 2.0, y * 0.045, Math.sin(a) * 9.0, sem + 5.0);
                double n = vr3(Math.cos(a) * 3.0, y * 0.2, Math.sin(a) * 3.0, sem + 11.0);
                double k = 0.8 + 0.3 * sul;
                double r = (0.15 + 0.05 * n + 0.04 * tomCam) * k + 0.06 * faixa;
                double g = (0.2 + 0.05 * n + 0.02 * tomCam) * k + 0.06 * faixa;
                double b = (0.215 + 0.04 * n - 0.01 * tomCam) * k + 0.05 * faixa;
                if (y < 1.4) {
                    r *= 0.55;
                    g *= 0.55;
                    b *= 0.55;
                }
                // Moss blends the colour toward green over a band that starts 7 plus a noisy
                // amount below h and ends at h - 1, reaching 90% there.
                double musgo = sss(h - 7 - 5 * vr3(Math.cos(a) * 6.0, 1.0, Math.sin(a) * 6.0,
                        sem + 8.0), h - 1.0, y) * 0.9;
                m.add(Math.cos(a) * R + inc, y, Math.sin(a) * R + inc * 0.4, L(r, 0.07, musgo),
                        L(g, 0.25, musgo), L(b, 0.17, musgo), i / (double) S * urep, y / 20.0);
            }
        }
        double inc = o.inc * h;
        // The cap centre sits topo above h; inner rings drop by 1 - f² toward the edge, and fbm
        // noise scaled by ruido fades to zero at the lip.
        int c0 = m.add(inc, h + o.topo, inc * 0.4, 0.15, 0.4, 0.28, 0, 0);
        for (int k = 1; k <= NR; k++) {
            for (int i = 0; i <= S; i++) {
                double a = i / (double) S * Math.PI * 2, f = k / (double) NR;
                boolean lab = k == NR;
                double R = raio(o, a, h) * f * (lab ? 1.07 : 1.0);
                double y = lab ? h - 0.9 - 0.7 * vr3(Math.cos(a) * 5.0, 2.0, Math.sin(a) * 5.0,
                        sem + 31.0)
                        : h + o.topo * (1 - f * f) + (fbm(Math.cos(a) * f * 3.0 + 7.0,
                        Math.sin(a) * f * 3.0, sem + 2.0, 3) - 0.5) * o.ruido * (1 - f);
                double x = Math.cos(a) * R + inc, z = Math.sin(a) * R + inc * 0.4;
                double g = fbm(Math.cos(a) * f * 5.0, Math.sin(a) * f * 5.0, sem + 3.0, 3);
                m.add(x, y, z, 0.09 + 0.08 * g, (0.3 + 0.12 * g) * (lab ? 0.8 : 1.0), 0.22 + 0.06 * g, x / 9.0,
                        z / 9.0);
            }
        }
        // First vertex of the wall's top row, NY * (S + 1) = 34 * 49 = 1666; it must change
        // whenever S or NY change.
        int topoParede = 1666;
        // First vertex of the lip ring, the last cap ring.
        int ultimoAnel = c0 + 1 + (NR - 1) * (S + 1);
        // All faces go through tri first, so every normal is complete before any vertex is emitted
        // below.
        for (int j = 0; j < NY; j++)
            for (int i = 0; i < S; i++) {
                int a = j * (S + 1) + i, b = a + S + 1;
                m.tri(a, b, a + 1);
                m.tri(a + 1, b, b + 1);
            }
        for (int i = 0; i < S; i++) m.tri(c0, c0 + 1 + i + 1, c0 + 1 + i);
        for (int k = 1; k < NR; k++)
            for (int i = 0; i < S; i++) {
                int a = c0 + 1 + (k - 1) * (S + 1) + i, b = a + S + 1;
                m.tri(a, a + 1, b);
                m.tri(a + 1, b + 1, b);
            }
        for (int i = 0; i < S; i++) {
            m.tri(ultimoAnel + i, ultimoAnel + i + 1, topoParede + i);
            m.tri(ultimoAnel + i + 1, topoParede + i + 1, topoParede + i);
        }
        // Wall quads use mode 0 and cap, ring and lip quads mode 1; every quad is turned by sem
        // radians about the vertical axis and moved to the mesa's position.
        for (int j = 0; j < NY; j++)
            for (int i = 0; i < S; i++) {
                int a = j * (S + 1) + i, b = a + S + 1;
                quad(m, e, b, b + 1, a + 1, a, sem, o.x, o.z, 0);
            }
        for (int i = 0; i < S; i++)
            quad(m, e, c0, c0 + 1 + i + 1, c0 + 1 + i, c0 + 1 + i, sem, o.x, o.z, 1);
        for (int k = 1; k < NR; k++)
            for (int i = 0; i < S; i++) {
                int a = c0 + 1 + (k - 1) * (S + 1) + i, b = a + S + 1;
                quad(m, e, a + 1, b + 1, b, a, sem, o.x, o.z, 1);
            }
        for (int i = 0; i < S; i++)
            quad(m, e, topoParede + i, ultimoAnel + i, ultimoAnel + i + 1, topoParede + i + 1, sem,
                    o.x, o.z, 1);
    }

    /**
     * Builds a dome island as a centre vertex and 22 rings of 65 points (the last repeats angle
     * 2π) reaching 1.18 radii, so the outer rings follow alturaIlha below zero. Ring radii wobble
     * by 0.9 + 0.2 times noise, and heights come from alturaIlha at the mesh's own x, z.
     */
    static void ilha(Ilha o, Emissor e) {
        int S = 64, NR = 22;
        Idx m = new Idx(1 + NR * (S + 1));
        m.add(0, alturaIlha(o, 0.0, 0.0), 0, 0.13, 0.36, 0.26, 0, 0);
        for (int k = 1; k <= NR; k++)
            for (int i = 0; i <= S; i++) {
                double a = i / (double) S * Math.PI * 2, f = k / (double) NR * 1.18;
                double R = o.r * f * (0.9 + 0.2 * vr3(Math.cos(a) * 2.0, 0.0, Math.sin(a) * 2.0,
                        o.sem + 4.0));
                double x = Math.cos(a) * R, z = Math.sin(a) * R, y = alturaIlha(o, x, z);
                double g = fbm(x * 0.08, z * 0.08, o.sem + 6.0, 3);
                double r = 0.08 + 0.07 * g, gg = 0.29 + 0.12 * g, b = 0.21 + 0.06 * g;
                // Below 1.4 the green fades toward a pale colour, fully by 0.2; below -0.3 it is
                // also darkened to 55%.
                if (y < 1.4) {
                    double k2 = sss(1.4, 0.2, y);
                    r = L(r, 0.42, k2);
                    gg = L(gg, 0.44, k2);
                    b = L(b, 0.34, k2);
                }
                if (y < -0.3) {
                    r *= 0.55;
                    gg *= 0.55;
                    b *= 0.55;
                }
                m.add(x, y, z, r, gg, b, x / 9.0, z / 9.0);
            }
        // Emitted without a turn (giro 0), so the mesh keeps the frame in which altura samples
        // alturaIlha for trees and grass.
        for (int i = 0; i < S; i++) m.tri(0, 1 + i + 1, 1 + i);
        for (int k = 1; k < NR; k++)
            for (int i = 0; i < S; i++) {
                int a = 1 + (k - 1) * (S + 1) + i, b = a + S + 1;
                m.tri(a, a + 1, b);
                m.tri(a + 1, b + 1, b);
            }
        for (int i = 0; i < S; i++) quad(m, e, 0, 1 + i + 1, 1 + i, 1 + i, 0, o.x, o.z, 1);
        for (int k = 1; k < NR; k++)
            for (int i = 0; i < S; i++) {
                int a = 1 + (k - 1) * (S + 1) + i, b = a + S + 1;
                quad(m, e, a + 1, b + 1, b, a, 0, o.x, o.z, 1);
            }
    }

    /**
     * Revolves CASA_PERFIL into CASA_SEG + 1 columns of np points, vertex j + i * np, shaded grey:
     * 0.88 below y 0.16, then 0.8 rising to 1.0 by y 0.55. This one template is placed per house
     * by casa through matCasa.
     */
    static Idx torno() {
        int np = CASA_PERFIL.length, seg = CASA_SEG;
        Idx m = new Idx((seg + 1) * np);
        for (int i = 0; i <= seg; i++) {
            double phi = i / (double) seg * Math.PI * 2;
            double s = Math.sin(phi), c = Math.cos(phi);
            for (int j = 0; j < np; j++) {
                double y = CASA_PERFIL[j][1];
                // The float cast rounds the first dome point's 0.16 down to 0.15999999, so that
                // point takes the skirt shade 0.88 instead of 0.8.
                double yf = (float) y;
                double k = yf < 0.16 ? 0.88 : 0.8 + 0.2 * sss(0.16, 0.55, yf);
                m.add(CASA_PERFIL[j][0] * s, y, CASA_PERFIL[j][0] * c, k, k, k, i / (double) seg,
                        j / (double) (np - 1));
            }
        }
        for (int i = 0; i < seg; i++)
            for (int j = 0; j < np - 1; j++) {
                int a = j + i * np, b = a + np, c = a + np + 1, d = a + 1;
                m.tri(a, b, d);
                m.tri(b, c, d);
            }
        // costura: a primeira e a última coluna dividem a mesma normal
        for (int j = 0; j < np; j++) {
            // j * 3 is column 0 and (seg * np + j) * 3 the last column at the same point; each
            // alone has one-sided normals, so averaging them hides the shading seam.
            int a = j * 3, b = (seg * np + j) * 3;
            double[] n1 = unit(m.n[a], m.n[a + 1], m.n[a + 2]);
            double[] n2 = unit(m.n[b], m.n[b + 1], m.n[b + 2]);
            double[] s = unit(n1[0] + n2[0], n1[1] + n2[1], n1[2] + n2[2]);
            m.n[a] = m.n[b] = s[0];
            m.n[a + 1] = m.n[b + 1] = s[1];
            m.n[a + 2] = m.n[b + 2] = s[2];
        }
        return m;
    }

    /**
     * Normalizes; vectors shorter than 1e-12 give (0, 0, 0).
     */
    static double[] unit(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        return l < 1e-12 ? new double[]{0, 0, 0} : new double[]{x / l, y / l, z / l};
    }

    /**
     * Row-major 3x4 transform: turn by rot about the vertical axis, uniform scale r, then
     * translation to (x, y0, -z) with the scene's z negated. ponto, vMat, normalMat and mul34 all
     * read this layout.
     */
    static double[] matCasa(Casa c) {
        double cg = Math.cos(c.rot()), sg = Math.sin(c.rot());
        double r = c.r();
        return new double[]{cg * r, 0, sg * r, c.x(), 0, r, 0, c.y0(), -sg * r, 0, cg * r, -c.z()};
    }

    /**
     * Emits the template's quads with corners (d, a, b, cc) per cell, then closes the bottom with
     * a fan at the first profile ring (y = -0.3), each triangle sent as a quad with its last
     * corner repeated and a downward normal carried through the house transform.
     */
    static void casa(Casa c, Idx torno, Emissor e) {
        double[] M = matCasa(c);
        int np = CASA_PERFIL.length;
        for (int i = 0; i < CASA_SEG; i++)
            for (int j = 0; j < np - 1; j++) {
                int a = j + i * np, b = a + np, cc = a + np + 1, d = a + 1;
                for (int k : new int[]{d, a, b, cc}) vMat(e, torno, k, M, 0, 0);
            }
        // base: leque do centro até o primeiro anel do perfil
        double r0 = CASA_PERFIL[0][0], y0 = CASA_PERFIL[0][1];
        double[] nb = normalMat(M, 0, -1, 0);
        // Centre of the base: the transform applied to (0, y0, 0).
        double[] cx = {M[1] * y0 + M[3], M[5] * y0 + M[7], M[9] * y0 + M[11]};
        for (int i = 0; i < CASA_SEG; i++) {
            double a0 = i / (double) CASA_SEG * Math.PI * 2, a1 = (i + 1) / (double) CASA_SEG * Math.PI * 2;
            double[][] P = {cx, ponto(M, r0 * Math.sin(a1), y0, r0 * Math.cos(a1)),
                    ponto(M, r0 * Math.sin(a0), y0, r0 * Math.cos(a0))};
            for (int k : new int[]{0, 1, 2, 2})
                e.v(P[k][0], P[k][1], P[k][2], nb[0], nb[1], nb[2], 0.88, 0.88, 0.88, 0.5, 0.5,
                        0, 0);
        }
    }

    static double[] ponto(double[] M, double x, double y, double z) {
        return new double[]{M[0] * x + M[1] * y + M[2] * z + M[3], M[4] * x + M[5] * y + M[6] * z + M[7],
                M[8] * x + M[9] * y + M[10] * z + M[11]};
    }

    /**
     * Transforms vertex k of m by M and its normal through normalMat, flips v, and tags the vertex
     * with modo and inst.
     */
    static void vMat(Emissor e, Idx m, int k, double[] M, int modo, int inst) {
        double x = m.p[k * 3], y = m.p[k * 3 + 1], z = m.p[k * 3 + 2];
        double[] n = normalMat(M, m.n[k * 3], m.n[k * 3 + 1], m.n[k * 3 + 2]);
        e.v(M[0] * x + M[1] * y + M[2] * z + M[3], M[4] * x + M[5] * y + M[6] * z + M[7],
                M[8] * x + M[9] * y + M[10] * z + M[11], n[0], n[1], n[2], m.c[k * 3], m.c[k * 3 + 1],
                m.c[k * 3 + 2], m.uv[k * 2], 1 - m.uv[k * 2 + 1], modo, inst);
    }

    /**
     * Multiplies the normal by the cofactor matrix of M's 3x3 part, the inverse transpose scaled
     * by the determinant; the determinant's sign is undone and the result normalized, so normals
     * stay perpendicular under non-uniform scale. A zero result falls back to straight up.
     */
    static double[] normalMat(double[] M, double nx, double ny, double nz) {
        double a = M[0], b = M[1], c = M[2], d = M[4], e = M[5], f = M[6], g = M[8], h = M[9],
                i = M[10];
        double A = e * i - f * h, B = -(d * i - f * g), C = d * h - e * g;
        double D1 = -(b * i - c * h), E = a * i - c * g, F = -(a * h - b * g);
        double G = b * f - c * e, H = -(a * f - c * d), I = a * e - b * d;
        double det = a * A + b * B + c * C;
        double s = det < 0 ? -1.0 : 1.0;
        double x = (A * nx + B * ny + C * nz) * s, y = (D1 * nx + E * ny + F * nz) * s,
                z = (G * nx + H * ny + I * nz) * s;
        double l = Math.sqrt(x * x + y * y + z * z);
        return l < 1e-12 ? new double[]{0, 1, 0} : new double[]{x / l, y / l, z / l};
    }

    /**
     * Ring of radius 0.15 and tube 0.03, 7 by 23 vertices indexed i + 23 j, with exact normals
     * pointing away from the tube's centre line; abertura hard-codes these 6 and 22 counts.
     */
    static Idx toro() {
        double raio = 0.150, tubo = 0.030;
        int radial = 6, tubular = 22;
        Idx m = new Idx((radial + 1) * (tubular + 1));
        for (int j = 0; j <= radial; j++)
            for (int i = 0; i <= tubular; i++) {
                double u = i / (double) tubular * Math.PI * 2, v = j / (double) radial * Math.PI * 2;
                double x = (raio + tubo * Math.cos(v)) * Math.cos(u);
                double y = (raio + tubo * Math.cos(v)) * Math.sin(u);
                double z = tubo * Math.sin(v);
                int k = m.add(x, y, z, 0.74, 0.74, 0.64, i / (double) tubular, j / (double) radial);
                double[] n = unit(x - raio * Math.cos(u), y - raio * Math.sin(u), z);
                m.n[k * 3] = n[0];
                m.n[k * 3 + 1] = n[1];
                m.n[k * 3 + 2] = n[2];
            }
        return m;
    }

    /**
     * Flat disc of radius 0.15 facing +z: vertex 0 is the centre and 1 to 23 the rim, the last rim
     * point repeating the first; abertura's fan relies on this order.
     */
    static Idx disco() {
        double raio = 0.150;
        int seg = 22;
        Idx m = new Idx(1 + seg + 1);
        int c = m.add(0, 0, 0, 1, 1, 1, 0.5, 0.5);
        m.n[c * 3 + 2] = 1;
        for (int s = 0; s <= seg; s++) {
            double a = s / (double) seg * Math.PI * 2;
            double x = raio * Math.cos(a), y = raio * Math.sin(a);
            int k = m.add(x, y, 0, 1, 1, 1, (x / raio + 1) / 2, (y / raio + 1) / 2);
            m.n[k * 3 + 2] = 1;
        }
        return m;
    }

    /**
     * Places an opening on the dome: the profile slope at t comes from a finite difference with
     * step 0.001, its outward normal turned by the opening's angle becomes ez, ex is the
     * horizontal tangent and ey = ez × ex runs up the dome. The origin is the dome point pushed
     * fora along ez, the axes are scaled by sx and sy, and matCasa then puts the result in world
     * space.
     */
    static double[] matAbertura(Casa c, Abertura ab, double fora) {
        double fi = ab.u() * Math.PI * 2;
        double e = 0.001;
        double[] p = casaDomo(ab.t()), p2 = casaDomo(ab.t() + e);
        double dr = (p2[0] - p[0]) / e, dy = (p2[1] - p[1]) / e;
        double ln = Math.hypot(dr, dy);
        double[] ez = {dy / ln * Math.sin(fi), -dr / ln, dy / ln * Math.cos(fi)};
        double[] ex = unit(ez[2], 0, -ez[0]);
        double[] ey = {ez[1] * ex[2] - ez[2] * ex[1], ez[2] * ex[0] - ez[0] * ex[2],
                ez[0] * ex[1] - ez[1] * ex[0]};
        double tx = p[0] * Math.sin(fi) + ez[0] * fora, ty = p[1] + ez[1] * fora,
                tz = p[0] * Math.cos(fi) + ez[2] * fora;
        double sx = ab.sx(), sy = ab.sy();
        double[] Lm = {ex[0] * sx, ey[0] * sy, ez[0], tx, ex[1] * sx, ey[1] * sy, ez[1], ty,
                ex[2] * sx, ey[2] * sy, ez[2], tz};
        return mul34(matCasa(c), Lm);
    }

    /**
     * Composes two row-major 3x4 affine transforms as if each had a fourth row 0 0 0 1; the result
     * applies B first, then A.
     */
    static double[] mul34(double[] A, double[] B) {
        double[] o = new double[12];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++)
                o[r * 4 + c] = A[r * 4] * B[c] + A[r * 4 + 1] * B[4 + c] + A[r * 4 + 2] * B[8 + c];
            o[r * 4 + 3] = A[r * 4] * B[3] + A[r * 4 + 1] * B[7] + A[r * 4 + 2] * B[11] + A[r * 4 + 3];
        }
        return o;
    }

    /**
     * The pane sits 0.004 off the dome and the frame 0.012, so the frame lies outside the pane.
     * The pane is a fan of 22 triangles from the disc centre, each sent as a quad with the centre
     * twice and tagged with the lit flag; the frame is the 6 by 22 torus grid, indexed i + 23 j as
     * in toro.
     */
    static void abertura(Casa c, Abertura ab, Idx aro, Idx disco, Emissor eAro, Emissor eVao) {
        double[] Mv = matAbertura(c, ab, 0.004), Ma = matAbertura(c, ab, 0.012);
        int acesa = ab.acesa() ? 1 : 0;
        for (int i = 1; i <= 22; i++)
            for (int k : new int[]{i, i + 1, 0, 0}) vMat(eVao, disco, k, Mv, 0, acesa);
        for (int j = 1; j <= 6; j++)
            for (int i = 1; i <= 22; i++) {
                int a = (22 + 1) * j + i - 1, b = (22 + 1) * (j - 1) + i - 1;
                int cc = (22 + 1) * (j - 1) + i, d = (22 + 1) * j + i;
                for (int k : new int[]{d, a, b, cc}) vMat(eAro, aro, k, Ma, 0, 0);
            }
    }

    // ---------- unidades instanciadas: tronco e lobos ----------

    static final class Unidade {
        /**
         * Unindexed corner list for instanced drawing: every four corners form one quad, with unit
         * normals and v already flipped.
         */
        double[] p, n, c, uv;
        int cantos;

        Unidade(int cantos) {
            this.cantos = cantos;
            p = new double[cantos * 3];
            n = new double[cantos * 3];
            c = new double[cantos * 3];
            uv = new double[cantos * 2];
        }

        /**
         * Copies vertex k of m into corner slot w, normalizing its summed normal and flipping v.
         */
        void de(Idx m, int w, int k) {
            System.arraycopy(m.p, k * 3, p, w * 3, 3);
            double[] nn = unit(m.n[k * 3], m.n[k * 3 + 1], m.n[k * 3 + 2]);
            System.arraycopy(nn, 0, n, w * 3, 3);
            System.arraycopy(m.c, k * 3, c, w * 3, 3);
            uv[w * 2] = m.uv[k * 2];
            uv[w * 2 + 1] = 1 - m.uv[k * 2 + 1];
        }
    }

    /**
     * Unit trunk of height 1 with 11 rings of 10 points, the last column repeating the first. Rows
     * run top-down: v = 0 is Y = 1 with radius 0.11 and v = 1 is Y = 0 with radius 0.24. The axis
     * bends sideways by 0.22 sin(0.9πY) Y, a ridge term widens narrow rings by up to 12% toward
     * the base, and the result is 9 * 10 = 90 quads, 360 corners.
     */
    static Unidade tronco() {
        int rad = 9, alt = 10;
        Idx m = new Idx((alt + 1) * (rad + 1));
        int[][] idx = new int[alt + 1][rad + 1];
        for (int y = 0; y <= alt; y++) {
            double v = y / (double) alt;
            double radius = 0.11 + v * 0.13;
            for (int x = 0; x <= rad; x++) {
                double u = x / (double) rad;
                double th = u * Math.PI * 2;
                double px = radius * Math.sin(th), py = -v + 0.5, pz = radius * Math.cos(th);
                double Y = py + 0.5;
                double curva = 0.22 * Math.sin(Y * Math.PI * 0.9) * Y;
                double no = 1 + 0.12 * Math.max(0, Math.sin(Y * 23)) * (1 - Y);
                idx[y][x] = m.add(px * no + curva, Y, pz * no, 1, 1, 1, u * 2, (1 - v) * 6);
            }
        }
        for (int x = 0; x < rad; x++)
            for (int y = 0; y < alt; y++) {
                int a = idx[y][x], b = idx[y + 1][x], c = idx[y + 1][x + 1], d = idx[y][x + 1];
                m.tri(a, b, d);
                m.tri(b, c, d);
            }
        Unidade u = new Unidade(rad * alt * 4);
        int w = 0;
        for (int x = 0; x < rad; x++)
            for (int y = 0; y < alt; y++) {
                int a = idx[y][x], b = idx[y + 1][x], c = idx[y + 1][x + 1], d = idx[y][x + 1];
                for (int k : new int[]{d, a, b, c}) u.de(m, w++, k);
            }
        return u;
    }

    /**
     * Noisy sphere for crown lobes: each of the 20 icosahedron faces is split into 4 rows, 16
     * triangles per face and 320 in all. Points go onto the unit sphere, are scaled by three noise
     * octaves around 0.8, flattened to 0.88 in y and dropped by 0.08 below the equator, then
     * triangles are paired into 10 quads per face, 800 corners.
     */
    static Unidade lobo(int sem) {
        int cols = 4;
        List<double[]> tris = new ArrayList<>();
        List<int[]> quads = new ArrayList<>();
        for (int f = 0; f < 20; f++) {
            double[] A = icoV(ICO_I[f * 3]), B = icoV(ICO_I[f * 3 + 1]), C = icoV(ICO_I[f * 3 + 2]);
            double[][][] v = new double[cols + 1][][];
            for (int i = 0; i <= cols; i++) {
                double[] aj = lerp3(A, C, i / (double) cols), bj = lerp3(B, C, i / (double) cols);
                int rows = cols - i;
                v[i] = new double[rows + 1][];
                // The apex row holds a single point; using aj, which equals C there, avoids the 0
                // / 0 that j / rows gives when rows is 0.
                for (int j = 0; j <= rows; j++)
                    v[i][j] = j == 0 && i == cols ? aj : lerp3(aj, bj, j / (double) rows);
            }
            // Row i holds 2(cols - i) - 1 triangles alternating in direction; each odd one pairs
            // with the even one before it, and the last even one of a row stands alone, stored
            // with -1. Rows of 7, 5, 3 and 1 give 4 + 3 + 2 + 1 = 10 quads per face.
            for (int i = 0; i < cols; i++)
                for (int j = 0; j < 2 * (cols - i) - 1; j++) {
                    int k = j / 2;
                    double[] t = j % 2 == 0 ? cat(v[i][k + 1], v[i + 1][k], v[i][k]) :
                            cat(v[i][k + 1], v[i + 1][k + 1], v[i + 1][k]);
                    tris.add(t);
                    if (j % 2 == 1) quads.add(new int[]{tris.size() - 2, tris.size() - 1});
                    else if (j == 2 * (cols - i) - 2) quads.add(new int[]{tris.size() - 1, -1});
                }
        }
        int nt = tris.size();
        double[] P = new double[nt * 9], Cc = new double[nt * 9], U = new double[nt * 6],
                N = new double[nt * 9];
        for (int t = 0; t < nt; t++)
            for (int q = 0; q < 3; q++) {
                double[] s = tris.get(t);
                double x = s[q * 3], y = s[q * 3 + 1], z = s[q * 3 + 2];
                double l = Math.sqrt(x * x + y * y + z * z);
                // Float rounding here brings a point reached from two neighbouring faces to closer
                // agreement before the position keys below are rounded.
                x = (float) (x / l);
                y = (float) (y / l);
                z = (float) (z / l);
                double k = 0.8 + 0.22 * vr3(x * 2.4 + 1.0, y * 2.4, z * 2.4, sem)
                        + 0.13 * vr3(x * 6.5, y * 6.5, z * 6.5, sem + 3.0)
                        + 0.05 * vr3(x * 14.0, y * 14.0, z * 14.0, sem + 5.0);
                int i = (t * 3 + q) * 3;
                P[i] = (float) (x * k);
                P[i + 1] = (float) (y * k * 0.88 - (y < 0 ? 0.08 : 0.0));
                P[i + 2] = (float) (z * k);
                // Shade darkens underneath, from 0.45 at the bottom up to 1 from y ≈ 0.75, and a
                // little more where noise pushes the surface in.
                double ao = 0.45 + 0.55 * cl(y * 0.6 + 0.55, 0, 1);
                double dentro = cl((k - 0.82) / 0.3, 0, 1);
                double lu = ao * (0.75 + 0.25 * dentro);
                Cc[i] = lu;
                Cc[i + 1] = lu;
                Cc[i + 2] = lu;
                int iu = (t * 3 + q) * 2;
                // Spherical UV: u wraps the longitude three times, and v runs from -0.5 at the
                // bottom to 1.5 at the top.
                U[iu] = Math.atan2(z, x) / (Math.PI * 2) * 3.0 + 0.5;
                U[iu + 1] = Math.asin(cl(y, -1, 1)) / Math.PI * 2 + 0.5;
            }
        // normais suaves: soma por posição quantizada
        Map<Long, double[]> acc = new HashMap<>();
        long[] chave = new long[nt * 3];
        for (int t = 0; t < nt; t++) {
            int a = t * 9, b = a + 3, c = a + 6;
            double ux = P[c] - P[b], uy = P[c + 1] - P[b + 1], uz = P[c + 2] - P[b + 2];
            double vx = P[a] - P[b], vy = P[a + 1] - P[b + 1], vz = P[a + 2] - P[b + 2];
            // Face normals are normalized here, so unlike Idx.tri every face weighs the same in
            // the shared sum.
            double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (nl > 0) {
                nx /= nl;
                ny /= nl;
                nz /= nl;
            }
            for (int q = 0; q < 3; q++) {
                int i = t * 9 + q * 3;
                // Each coordinate is rounded to units of 0.0001 and kept to its low 21 bits,
                // packed into three fields of one long; corners with equal keys share one summed
                // normal.
                long key = ((Math.round(P[i] * 10000) & 0x1FFFFFL) << 42)
                        | ((Math.round(P[i + 1] * 10000) & 0x1FFFFFL) << 21)
                        | (Math.round(P[i + 2] * 10000) & 0x1FFFFFL);
                chave[t * 3 + q] = key;
                double[] s = acc.computeIfAbsent(key, x -> new double[3]);
                s[0] += nx;
                s[1] += ny;
                s[2] += nz;
            }
        }
        for (int i = 0; i < nt * 3; i++) {
            double[] s = acc.get(chave[i]);
            double l = Math.sqrt(s[0] * s[0] + s[1] * s[1] + s[2] * s[2]);
            if (l == 0) l = 1;
            N[i * 3] = s[0] / l;
            N[i * 3 + 1] = s[1] / l;
            N[i * 3 + 2] = s[2] / l;
        }
        Unidade u = new Unidade(quads.size() * 4);
        int w = 0;
        for (int[] q : quads) {
            // A paired quad takes the odd triangle's three corners plus the even triangle's third
            // corner; a lone triangle repeats its last corner.
            int[] cantos = q[1] >= 0 ? new int[]{q[1] * 3, q[1] * 3 + 1, q[1] * 3 + 2, q[0] * 3 + 2} :
                    new int[]{q[0] * 3, q[0] * 3 + 1, q[0] * 3 + 2, q[0] * 3 + 2};
            for (int k : cantos) {
                System.arraycopy(P, k * 3, u.p, w * 3, 3);
                System.arraycopy(N, k * 3, u.n, w * 3, 3);
                System.arraycopy(Cc, k * 3, u.c, w * 3, 3);
                u.uv[w * 2] = U[k * 2];
                u.uv[w * 2 + 1] = 1 - U[k * 2 + 1];
                w++;
            }
        }
        return u;
    }

    private static double[] icoV(int i) {
        return new double[]{ICO_V[i * 3], ICO_V[i * 3 + 1], ICO_V[i * 3 + 2]};
    }

    private static double[] lerp3(double[] a, double[] b, double k) {
        return new double[]{a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
    }

    private static double[] cat(double[] a, double[] b, double[] c) {
        return new double[]{a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2]};
    }

    // rotação da árvore: giro próprio mais o balanço do vento
    static void giroArvore(Arvore a, double vento, double tau, double[] R) {
        // Fills R as a row-major 3x3 rotation combining the tree's fixed turn giro with two sway
        // angles. bal swings with amplitude vento * (0.035 + 0.02 sin fase) at a per-tree rate,
        // bal2 with vento * 0.03, and each adds the tree's constant lean; with vento = 0 only giro
        // and the leans remain.
        double bal = vento * (0.035 + 0.020 * Math.sin(a.fase))
                * Math.sin(tau * (1.1 + 0.2 * Math.sin(a.fase)) + a.fase) + a.inc0;
        double bal2 = vento * 0.030 * Math.sin(tau * 0.83 + a.fase * 1.7) + a.inc1;
        double ca = Math.cos(bal2), sa = Math.sin(bal2);
        double cb = Math.cos(a.giro), sb = Math.sin(a.giro);
        double cc = Math.cos(bal), sc = Math.sin(bal);
        R[0] = cb * cc;
        R[1] = -cb * sc;
        R[2] = sb;
        R[3] = ca * sc + sa * cc * sb;
        R[4] = ca * cc - sa * sc * sb;
        R[5] = -sa * cb;
        R[6] = sa * sc - ca * cc * sb;
        R[7] = sa * cc + ca * sc * sb;
        R[8] = ca * cb;
    }

    /**
     * Writes a 12-float row-major 3x4 instance matrix for the trunk unit: R with columns scaled by
     * 1.6 across and a.h up, placed at the tree base with z negated. Example: h = 10 stretches the
     * unit trunk's height of 1 to 10.
     */
    static void instTronco(Arvore a, double[] R, float[] out, int off) {
        double bx = a.x, by = a.y, bz = -a.z;
        out[off] = (float) (R[0] * 1.6); out[off + 1] = (float) (R[1] * a.h); out[off + 2] = (float) (R[2] * 1.6); out[off + 3] = (float) bx;
        out[off + 4] = (float) (R[3] * 1.6); out[off + 5] = (float) (R[4] * a.h); out[off + 6] = (float) (R[5] * 1.6); out[off + 7] = (float) by;
        out[off + 8] = (float) (R[6] * 1.6); out[off + 9] = (float) (R[7] * a.h); out[off + 10] = (float) (R[8] * 1.6); out[off + 11] = (float) bz;
    }

    /**
     * Writes 16 floats for lobe j: a 3x4 matrix, then colour and a zero. The centre is the tree
     * base plus R applied to the bent trunk top (TOPO_X, h, 0) and the lobe offset, which wind
     * jitters by vento * 0.06 * rc on all three axes. Scale is r across and 0.92 to 0.96 of r up,
     * and colour is the lobe tone times the tree tone.
     */
    static void instLobo(Arvore a, int j, double[] R, double vento, double tau, float[] out, int off) {
        int o = j * 5;
        double ox = a.lobos[o], oy = a.lobos[o + 1], oz = a.lobos[o + 2], r = a.lobos[o + 3], k = a.tom * a.lobos[o + 4];
        double tre = vento * 0.06 * a.rc;
        double lx = ox + tre * Math.sin(tau * 2.3 + a.fase + j * 1.7);
        double ly = oy + tre * 0.5 * Math.sin(tau * 1.9 + j);
        double lz = oz + tre * Math.cos(tau * 2.1 + a.fase * 0.7 + j);
        double tx = a.x + R[0] * TOPO_X + R[1] * a.h + R[0] * lx + R[1] * ly + R[2] * lz;
        double ty = a.y + R[3] * TOPO_X + R[4] * a.h + R[3] * lx + R[4] * ly + R[5] * lz;
        double tz = -a.z + R[6] * TOPO_X + R[7] * a.h + R[6] * lx + R[7] * ly + R[8] * lz;
        double sy = r * (0.92 + 0.04 * Math.sin(tau * 1.3 + j));
        out[off] = (float) (R[0] * r); out[off + 1] = (float) (R[1] * sy); out[off + 2] = (float) (R[2] * r); out[off + 3] = (float) tx;
        out[off + 4] = (float) (R[3] * r); out[off + 5] = (float) (R[4] * sy); out[off + 6] = (float) (R[5] * r); out[off + 7] = (float) ty;
        out[off + 8] = (float) (R[6] * r); out[off + 9] = (float) (R[7] * sy); out[off + 10] = (float) (R[8] * r); out[off + 11] = (float) tz;
        out[off + 12] = (float) (0.16 * k); out[off + 13] = (float) (0.50 * k * (1.02 - 0.05 * Math.sin(a.fase))); out[off + 14] = (float) (0.38 * k); out[off + 15] = 0;
    }

    /**
     * Receives one vertex at a time; callers send four per quad, repeating the last for triangles,
     * with modo choosing the surface kind and inst an extra tag, the lit flag for window panes.
     */
    interface Emissor {
        void v(double x, double y, double z, double nx, double ny, double nz, double r, double g,
               double b, double u, double vv, int modo, int inst);
    }
}
