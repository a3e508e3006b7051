package com.dragonminez.champions.cenario.comum;

/** Matematica pura do giro Y do cenario: mapeia coordenadas e vetores entre local e mundo. */
public final class CenarioGiro {

    public final double ox, oy, oz;
    public final int giro;

    public CenarioGiro(double ox, double oy, double oz, int giro) {
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        // Keeps quarter turns in 0..3. For example, 5 becomes 1 and -1 becomes 3.
        this.giro = giro & 3;
    }

    /** Ancora do cenario: centro do bloco da origem (+0.5 em XZ) e quartos de volta. null = nada marcado. */
    public static CenarioGiro de(CenarioDef d) {
        if (d == null || !d.marcado()) return null;
        // The origin snaps to its block: XZ go to the block centre, Y to the block floor. Degrees
        // become quarter turns, so 270 gives 3.
        return new CenarioGiro(Math.floor(d.origem[0]) + 0.5, Math.floor(d.origem[1]),
                Math.floor(d.origem[2]) + 0.5, CenarioDef.giroValido(d.giro) / 90);
    }

    /**
     * Rotates (x, z) by k quarter turns. With k = 1, local +X (1,0) maps to +Z (0,1), and local +Z
     * maps to -X.
     */
    public static double rx(int k, double x, double z) {
        return switch (k & 3) {
            case 1 -> -z;
            case 2 -> -x;
            case 3 -> z;
            default -> x;
        };
    }

    public static double rz(int k, double x, double z) {
        return switch (k & 3) {
            case 1 -> x;
            case 2 -> -z;
            case 3 -> -x;
            default -> z;
        };
    }

    /** Local relativo a origem -> mundo absoluto. */
    public double[] paraMundo(double x, double y, double z) {
        return new double[]{ox + rx(giro, x, z), oy + y, oz + rz(giro, x, z)};
    }

    /** Mundo absoluto -> local relativo a origem. */
    public double[] paraLocal(double x, double y, double z) {
        // The inverse of giro quarter turns is 4 - giro of them. For example, 1 undoes with 3, and
        // 0 stays 0.
        int inv = (4 - giro) & 3;
        double dx = x - ox;
        double dz = z - oz;
        return new double[]{rx(inv, dx, dz), y - oy, rz(inv, dx, dz)};
    }

    /** Vetor local -> mundo. Sem giro = identidade. */
    public double[] vetorParaMundo(double x, double y, double z) {
        return new double[]{rx(giro, x, z), y, rz(giro, x, z)};
    }

    /** Vetor mundo -> local. */
    public double[] vetorParaLocal(double x, double y, double z) {
        int inv = (4 - giro) & 3;
        return new double[]{rx(inv, x, z), y, rz(inv, x, z)};
    }

    /** Matriz 4x4 do giro (local -> mundo), em ordem de colunas. */
    public float[] colunas() {
        // The columns are the world images of local X, Y and Z. Translation is zero, so the origin
        // offset must be applied separately.
        return new float[]{
                (float) rx(giro, 1, 0), 0, (float) rz(giro, 1, 0), 0,
                0, 1, 0, 0,
                (float) rx(giro, 0, 1), 0, (float) rz(giro, 0, 1), 0,
                0, 0, 0, 1
        };
    }

    /** Ponto local levado ao mundo, menos a base (bx,by,bz), devolvido em eixos locais. */
    public double[] relLocal(double mx, double my, double mz, double bx, double by, double bz) {
        // For example, with giro 0 and origin (10,64,10), local (1,0,0) minus base (10,64,10)
        // gives (1,0,0).
        double[] m = paraMundo(mx, my, mz);
        return vetorParaLocal(m[0] - bx, m[1] - by, m[2] - bz);
    }
}
