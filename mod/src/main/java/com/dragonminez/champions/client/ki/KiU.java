/*
 * Defines the catalogue of per-frame ki uniforms: NOMES gives each shader-side name, the int
 * constants give its index, and TAMANHO gives its component count. novos builds one value array
 * per uniform with those lengths and starting values, and the renderer later sends them by length.
 * Every constant must equal its name's position in NOMES, since lookups by index and by name both
 * depend on it.
 */
package com.dragonminez.champions.client.ki;

import java.util.Arrays;

public final class KiU {
    private KiU() {}

    public static final String[] NOMES = {
            "KiAlfas", "KiAmbiente", "KiAnelCores", "KiAnelP0", "KiAnelP1", "KiAnelQ0", "KiAnelQ1",
            "KiBolaA", "KiBolaB", "KiBolhaCores", "KiBolhaFumaca", "KiBrasaCores", "KiBrilho", "KiCamLocal", "KiCamPos",
            "KiChaoA", "KiChaoB", "KiChaoC", "KiChaoCores",
            "KiCores", "KiCoresB", "KiDentro", "KiDentroCores",
            "KiDetA", "KiDetB", "KiDetCores",
            "KiEmA", "KiEmB", "KiEmC", "KiEnergiaF",
            "KiErupcao", "KiErupcaoB", "KiErupcaoCores", "KiErupcaoN",
            "KiEstA", "KiEstB", "KiEstC", "KiEstCores", "KiEstCores2", "KiEstPaleta", "KiEstilo",
            "KiExpA", "KiExpB",
            "KiFeixe", "KiFita", "KiFitaB", "KiFitaCores", "KiFluxo", "KiFluxoB", "KiForma", "KiLuzDir", "KiMaterial", "KiPilar", "KiPilarB",
            "KiPoA", "KiPoB", "KiPoC", "KiPoD", "KiPoeiraCores",
            "KiRaio", "KiRaioCentro", "KiRaioCores", "KiRaioHost", "KiRaioPar", "KiRaioParB", "KiRampa",
            "KiRiscoA", "KiRiscoB", "KiRiscoCores",
            "KiSurto", "KiTela", "KiTempo",
            "KiVolume", "KiVolumeB",
            "KiCasca"
    };

    /**
     * Adding or reordering a name in NOMES means renumbering these constants and the size lists
     * below.
     */
    public static final int KiAlfas = 0, KiAmbiente = 1, KiAnelCores = 2, KiAnelP0 = 3, KiAnelP1 = 4, KiAnelQ0 = 5, KiAnelQ1 = 6,
            KiBolaA = 7, KiBolaB = 8, KiBolhaCores = 9, KiBolhaFumaca = 10, KiBrasaCores = 11, KiBrilho = 12, KiCamLocal = 13, KiCamPos = 14,
            KiChaoA = 15, KiChaoB = 16, KiChaoC = 17, KiChaoCores = 18,
            KiCores = 19, KiCoresB = 20, KiDentro = 21, KiDentroCores = 22,
            KiDetA = 23, KiDetB = 24, KiDetCores = 25,
            KiEmA = 26, KiEmB = 27, KiEmC = 28, KiEnergiaF = 29,
            KiErupcao = 30, KiErupcaoB = 31, KiErupcaoCores = 32, KiErupcaoN = 33,
            KiEstA = 34, KiEstB = 35, KiEstC = 36, KiEstCores = 37, KiEstCores2 = 38, KiEstPaleta = 39, KiEstilo = 40,
            KiExpA = 41, KiExpB = 42,
            KiFeixe = 43, KiFita = 44, KiFitaB = 45, KiFitaCores = 46, KiFluxo = 47, KiFluxoB = 48, KiForma = 49, KiLuzDir = 50, KiMaterial = 51, KiPilar = 52, KiPilarB = 53,
            KiPoA = 54, KiPoB = 55, KiPoC = 56, KiPoD = 57, KiPoeiraCores = 58,
            KiRaio = 59, KiRaioCentro = 60, KiRaioCores = 61, KiRaioHost = 62, KiRaioPar = 63, KiRaioParB = 64, KiRampa = 65,
            KiRiscoA = 66, KiRiscoB = 67, KiRiscoCores = 68,
            KiSurto = 69, KiTela = 70, KiTempo = 71,
            KiVolume = 72, KiVolumeB = 73,
            KiCasca = 74;

    /**
     * 75 with the current names.
     */
    public static final int N = NOMES.length;

    /**
     * Ids of the 16-component matrix uniforms; for example, 2 is KiAnelCores.
     */
    private static final int[] MAT4 = {
            2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 15, 18, 19, 20, 22, 25, 26, 27, 28, 32, 34, 35, 36, 37, 38, 46, 58, 61, 65, 68
    };

    /**
     * KiCamLocal, KiCamPos and KiLuzDir, the three-component uniforms.
     */
    private static final int[] VEC3 = {13, 14, 50};

    /**
     * KiMaterial and KiTempo, the single-float uniforms.
     */
    private static final int[] FLOAT = {51, 71};

    // Component count per uniform; vec4 unless listed above
    public static final int[] TAMANHO = new int[N];

    static {
        // Every id starts at 4 and the lists override it; an id in more than one list would take
        // the size from the last loop.
        Arrays.fill(TAMANHO, 4);
        for (int i : MAT4) TAMANHO[i] = 16;
        for (int i : VEC3) TAMANHO[i] = 3;
        for (int i : FLOAT) TAMANHO[i] = 1;
    }

    /**
     * Linear search by exact name, returning -1 when no uniform matches.
     */
    public static int id(String nome) {
        for (int i = 0; i < N; i++) if (NOMES[i].equals(nome)) return i;
        return -1;
    }

    /**
     * Builds fresh arrays on each call. Matrices start as identity (slots 0, 5, 10 and 15), vec4s
     * as (0, 0, 0, 1), and vec3s and floats as zeros; then some uniforms get specific defaults.
     * escalaVolume becomes KiCasca's y component.
     */
    public static double[][] novos(double escalaVolume) {
        double[][] u = new double[N][];
        for (int i = 0; i < N; i++) {
            u[i] = new double[TAMANHO[i]];
            if (TAMANHO[i] == 16) {
                u[i][0] = 1; u[i][5] = 1; u[i][10] = 1; u[i][15] = 1;
            } else if (TAMANHO[i] == 4) {
                u[i][3] = 1;
            }
        }

        set(u[KiLuzDir], -0.40, 0.85, 0.35);
        set(u[KiAmbiente], 1.0, 1.0, 1.0, 0.55);
        set(u[KiExpA], 0, 0, 0, -1);
        set(u[KiPoA], 0, 0, 0, -1);
        set(u[KiDetA], 0, 0, 0, -1);
        set(u[KiEstPaleta], 0, 0, 0, 1);
        u[KiMaterial][0] = 1;
        set(u[KiErupcaoB], 0, 1.0, 0.40, 0);
        set(u[KiVolume], 8.0, 9.0, 0.0, 0.35);
        set(u[KiVolumeB], 1.32, 0.25, 1.0, 0.9);
        set(u[KiCasca], 3.0, escalaVolume, 0.0, 1.0);
        return u;
    }
    /**
     * The three-value form leaves any fourth component as it was, so a vec4 keeps its w.
     */
    static void set(double[] a, double x, double y, double z) { a[0] = x; a[1] = y; a[2] = z; }
    static void set(double[] a, double x, double y, double z, double w) { a[0] = x; a[1] = y; a[2] = z; a[3] = w; }
}
