package com.dragonminez.champions.bosses.leviata;

/**
 * As caixas das regiões do leviatã neste tick: amostra de clipe (opcionalmente misturada com um
 * segundo clipe), transformada por uma origem e uma orientação.
 */
public final class LeviataPose {

    /** Amostras dos dois clipes: a base e a que é misturada por cima. */
    private final float[] amostraA = new float[LeviataRegiao.N * 6];
    /**
     * These buffers are reused on every call. avaliar overwrites them, so values from the previous
     * tick do not survive.
     */
    private final float[] amostraB = new float[LeviataRegiao.N * 6];
    /** As caixas finais (min XYZ, max XYZ) por região. */
    private final double[] caixas = new double[LeviataRegiao.N * 6];

    // Origem da pose.
    private double ox, oy, oz;
    // Orientação como 3 vetores-coluna; começa na identidade.
    private double xx = 1, xy, xz;
    private double yx, yy = 1, yz;
    private double zx, zy, zz = 1;

    /** Cola a origem e a orientação do tick com a referência padrão de {@link LeviataBase}. */
    public void colocar(double ox, double oy, double oz, double impulsoX, double impulsoY, double impulsoZ) {
        colocar(ox, oy, oz, impulsoX, impulsoY, impulsoZ, LeviataBase.REF_X,
                LeviataBase.REF_Z);
    }

    /** Cola a origem e a orientação do tick, com os eixos calculados por {@link LeviataBase}. */
    public void colocar(double ox, double oy, double oz, double impulsoX, double impulsoY, double impulsoZ,
                        double refX, double refZ) {
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        // eixos fills the reused array with three column vectors: x axis in 0..2, y axis in 3..5,
        // z axis in 6..8.
        LeviataBase.eixos(impulsoX, impulsoY, impulsoZ, refX, refZ, eixos);
        xx = eixos[0];
        xy = eixos[1];
        xz = eixos[2];
        yx = eixos[3];
        yy = eixos[4];
        yz = eixos[5];
        zx = eixos[6];
        zy = eixos[7];
        zz = eixos[8];
    }

    private final double[] eixos = new double[9];

    /** Distância no raio dentro da qual a caixa de menor volume tem preferência. */
    private static final double FOLGA_RAIO = 3.0D;

    /** Grava as caixas a partir do clipe base, misturando o segundo clipe (0..1) por cima. */
    public void avaliar(LeviataTabela.Clipe base, double tempoBase, LeviataTabela.Clipe acento,
                        double tempoAcento, double mistura) {
        // The base is sampled into amostraA, and the accent is blended into that same array.
        base.amostrar(tempoBase, amostraA);
        if (acento != null && mistura > 0D) {
            acento.amostrar(tempoAcento, amostraB);
            // The blend is capped at 1. A null accent or a blend of 0 or less leaves the base
            // untouched. For example, f = 0.25, A = 10, B = 30 gives 15.
            final float f = (float) Math.min(1D, mistura);
            for (int i = 0; i < amostraA.length; i++) amostraA[i] += (amostraB[i] - amostraA[i]) * f;
        }
        for (int i = 0; i < LeviataRegiao.N; i++) {
            final int a = i * 6;
            // a and d are equal because the samples and the boxes both use 6 values per region.
            final int d = i * 6;
            // centro e meio-tamanho locais da região
            final double cx = amostraA[a], cy = amostraA[a + 1], cz = amostraA[a + 2];
            final double sx = amostraA[a + 3], sy = amostraA[a + 4], sz = amostraA[a + 5];
            // centro transformado
            final double mx = ox + xx * cx + yx * cy + zx * cz;
            final double my = oy + xy * cx + yy * cy + zy * cz;
            final double mz = oz + xz * cx + yz * cy + zz * cz;
            // meio-tamanho alinhado aos eixos pelo valor absoluto da matriz
            final double mhx = Math.abs(xx) * sx + Math.abs(yx) * sy + Math.abs(zx) * sz;
            final double mhy = Math.abs(xy) * sx + Math.abs(yy) * sy + Math.abs(zy) * sz;
            final double mhz = Math.abs(xz) * sx + Math.abs(yz) * sy + Math.abs(zz) * sz;
            caixas[d] = mx - mhx;
            caixas[d + 1] = my - mhy;
            caixas[d + 2] = mz - mhz;
            caixas[d + 3] = mx + mhx;
            caixas[d + 4] = my + mhy;
            caixas[d + 5] = mz + mhz;
        }
    }

    /** Substitui a caixa de uma região pelos cantos dados, em qualquer ordem. */
    public void sobrepor(int i, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // min/max keeps min ≤ max even when the corners are passed swapped.
        final int a = i * 6;
        caixas[a] = Math.min(minX, maxX);
        caixas[a + 1] = Math.min(minY, maxY);
        caixas[a + 2] = Math.min(minZ, maxZ);
        caixas[a + 3] = Math.max(minX, maxX);
        caixas[a + 4] = Math.max(minY, maxY);
        caixas[a + 5] = Math.max(minZ, maxZ);
    }

    public double minX(int i) {
        return caixas[i * 6];
    }

    public double minY(int i) {
        return caixas[i * 6 + 1];
    }

    public double minZ(int i) {
        return caixas[i * 6 + 2];
    }

    public double maxX(int i) {
        return caixas[i * 6 + 3];
    }

    public double maxY(int i) {
        return caixas[i * 6 + 4];
    }

    public double maxZ(int i) {
        return caixas[i * 6 + 5];
    }

    public double centroX(int i) {
        return 0.5D * (caixas[i * 6] + caixas[i * 6 + 3]);
    }

    public double centroY(int i) {
        return 0.5D * (caixas[i * 6 + 1] + caixas[i * 6 + 4]);
    }

    public double centroZ(int i) {
        return 0.5D * (caixas[i * 6 + 2] + caixas[i * 6 + 5]);
    }

    /** Distância ao quadrado de um ponto até a caixa (0 dentro). */
    public double distancia2(int i, double x, double y, double z) {
        final int a = i * 6;
        // Per axis, this is the gap outside the box; it is 0 between lo and hi.
        final double dx = Math.max(Math.max(caixas[a] - x, 0), x - caixas[a + 3]);
        final double dy = Math.max(Math.max(caixas[a + 1] - y, 0), y - caixas[a + 4]);
        final double dz = Math.max(Math.max(caixas[a + 2] - z, 0), z - caixas[a + 5]);
        return dx * dx + dy * dy + dz * dz;
    }

    /** A região cuja caixa está mais perto do ponto; desempate pela menor. */
    public int maisProxima(double x, double y, double z) {
        int melhor = 0;
        double melhorD2 = Double.MAX_VALUE;
        double melhorVolume = Double.MAX_VALUE;
        for (int i = 0; i < LeviataRegiao.N; i++) {
            final double d2 = distancia2(i, x, y, z);
            final double volume = volume(i);
            // && binds before ||. A clearly nearer box wins outright, while a tie within 1e-9 goes
            // to the smaller volume.
            if (d2 < melhorD2 - 1.0e-9D || d2 < melhorD2 + 1.0e-9D && volume < melhorVolume) {
                melhorD2 = d2;
                melhor = i;
                melhorVolume = volume;
            }
        }
        return melhor;
    }

    private double volume(int i) {
        final int a = i * 6;
        return (caixas[a + 3] - caixas[a]) * (caixas[a + 4] - caixas[a + 1]) * (caixas[a + 5] - caixas[a + 2]);
    }

    /** A primeira região atingida pelo raio; dentro da folga, prefere a de menor volume. -1 se nenhuma. */
    public int primeiraNoRaio(double ox, double oy, double oz, double dx, double dy, double dz, double alcance) {
        int melhor = -1;
        double melhorT = Double.MAX_VALUE;
        double melhorVolume = Double.MAX_VALUE;
        for (int i = 0; i < LeviataRegiao.N; i++) {
            final double t = raioNaCaixa(i, ox, oy, oz, dx, dy, dz, alcance);
            if (t >= 0D && t < melhorT) melhorT = t;
        }
        for (int i = 0; i < LeviataRegiao.N; i++) {
            final double t = raioNaCaixa(i, ox, oy, oz, dx, dy, dz, alcance);
            // A negative t means the ray missed this box.
            if (t < 0D) continue;
            final double volume = volume(i);
            // A hit within 3 of the nearest t wins if its volume is smaller. melhorT keeps the
            // minimum, so the window stays anchored on the nearest hit. For example, a big box at
            // t=5 and a small one at t=7 picks the small one, and melhorT stays 5.
            if (t < melhorT + FOLGA_RAIO && volume < melhorVolume) {
                melhorVolume = volume;
                melhor = i;
            }
        }
        return melhor;
    }

    /** Parâmetro de entrada do raio na caixa (método das fatias), ou -1 se não cruza até o alcance. */
    public double raioNaCaixa(int i, double ox, double oy, double oz, double dx, double dy, double dz,
                              double alcanceMax) {
        final int a = i * 6;
        // tPerto starts at 0, so hits behind the origin are ignored and a ray starting inside the
        // box returns 0.
        double tPerto = 0D;
        double tLonge = alcanceMax;
        for (int eixo = 0; eixo < 3; eixo++) {
            final double origem = eixo == 0 ? ox : eixo == 1 ? oy : oz;
            final double direcao = eixo == 0 ? dx : eixo == 1 ? dy : dz;
            final double lo = caixas[a + eixo];
            final double hi = caixas[a + 3 + eixo];
            // A ray parallel to this slab only hits if its origin lies within the slab.
            if (Math.abs(direcao) < 1.0e-9D) {
                if (origem < lo || origem > hi) return -1D;
                continue;
            }
            double t1 = (lo - origem) / direcao;
            double t2 = (hi - origem) / direcao;
            // A negative direction gives t1 > t2, so they are swapped to keep entry before exit.
            if (t1 > t2) {
                double troca = t1;
                t1 = t2;
                t2 = troca;
            }
            if (t1 > tPerto) tPerto = t1;
            if (t2 < tLonge) tLonge = t2;
            if (tPerto > tLonge) return -1D;
        }
        // t is in multiples of (dx, dy, dz); it is a distance only when the direction has length
        // 1.
        return tPerto;
    }

    /**
     * Se a caixa da região se sobrepõe à caixa orientada do golpe (centro g, eixos fa/fb/fc,
     * meias-medidas mfa/mfb/mfc), testando a separação nos três eixos do golpe.
     */
    public boolean cruzaCaixaDoGolpe(int i, double gx, double gy, double gz, double[] fa, double[] fb, double[] fc,
                                     double mfa, double mfb, double mfc) {
        final int a = i * 6;
        final double cx = 0.5D * (caixas[a] + caixas[a + 3]);
        final double cy = 0.5D * (caixas[a + 1] + caixas[a + 4]);
        final double cz = 0.5D * (caixas[a + 2] + caixas[a + 5]);
        final double mx = 0.5D * (caixas[a + 3] - caixas[a]);
        final double my = 0.5D * (caixas[a + 4] - caixas[a + 1]);
        final double mz = 0.5D * (caixas[a + 5] - caixas[a + 2]);
        final double dx = cx - gx;
        final double dy = cy - gy;
        final double dz = cz - gz;
        return sobrepoe(dx, dy, dz, fa, mfa, mx, my, mz) && sobrepoe(dx, dy, dz, fb, mfb, mx, my, mz) && sobrepoe(dx, dy, dz, fc, mfc, mx, my, mz);
    }

    private static boolean sobrepoe(double dx, double dy, double dz, double[] f, double mf, double mx, double my, double mz) {
        // This is the projected half-extent of the box on axis f. The 1e-5 slack makes boxes that
        // just touch count as overlapping.
        final double caixaNoEixo = mx * Math.abs(f[0]) + my * Math.abs(f[1]) + mz * Math.abs(f[2]);
        return Math.abs(dx * f[0] + dy * f[1] + dz * f[2]) <= mf + caixaNoEixo + 1.0e-5D;
    }
}
