package com.dragonminez.champions.torneio.cliente.hud;

/**
 * Distancia horizontal, em blocos, ate a borda de um piso feito de caixas horizontais. So a
 * horizontal entra; a altura fica de fora.
 */
public final class BordaRingue {

    /** Distancia onde a borda desaparece por completo, em blocos. */
    public static final double AVISO = 3D;

    /**
     * Rays every 22.5°. Taking the minimum over them can exceed the true nearest distance when the
     * closest edge lies between two rays.
     */
    private static final int DIRECOES = 16;
    /**
     * Tolerance so that a point exactly on an edge, or on a seam between boxes, counts as inside.
     */
    private static final double EPS = 1e-4;

    private BordaRingue() {
    }

    public static boolean dentro(double[][] caixas, double x, double z) {
        if (caixas == null) return false;
        for (double[] c : caixas) {
            if (x >= c[0] - EPS && x <= c[2] + EPS && z >= c[1] - EPS && z <= c[3] + EPS) return true;
        }
        return false;
    }

    /** A saida mais proxima: {@code [dist, dirX, dirZ]}. Fora do piso retorna zeros. */
    public static double[] saida(double[][] caixas, double px, double pz) {
        if (!dentro(caixas, px, pz)) return new double[]{0D, 0D, 0D};
        double melhor = Double.MAX_VALUE;
        double bx = 0D;
        double bz = 0D;
        for (int k = 0; k < DIRECOES; k++) {
            double a = k * Math.PI * 2D / DIRECOES;
            double dx = Math.cos(a);
            double dz = Math.sin(a);
            double d = raio(caixas, px, pz, dx, dz);
            if (d < melhor) {
                melhor = d;
                bx = dx;
                bz = dz;
            }
        }
        return new double[]{melhor, bx, bz};
    }

    /** Anda na direcao, atravessando caixas encostadas, ate sair do piso. */
    static double raio(double[][] caixas, double px, double pz, double dx, double dz) {
        double t = 0D;
        // At most 64 hops across adjoining boxes.
        for (int passo = 0; passo < 64; passo++) {
            double x = px + dx * t;
            double z = pz + dz * t;
            double sai = -1D;
            for (double[] c : caixas) {
                if (x < c[0] - EPS || x > c[2] + EPS || z < c[1] - EPS || z > c[3] + EPS) continue;
                // Distance to leave this box along each axis. A near-zero component never exits on
                // that axis.
                double tx = dx > EPS ? (c[2] - x) / dx : dx < -EPS ? (c[0] - x) / dx : Double.MAX_VALUE;
                double tz = dz > EPS ? (c[3] - z) / dz : dz < -EPS ? (c[1] - z) / dz : Double.MAX_VALUE;
                // Among the overlapping boxes, the one reaching farthest decides the hop.
                sai = Math.max(sai, Math.min(tx, tz));
            }
            // No box contains the point, so the ray has left the floor and t is the distance.
            if (sai < 0D) return t;
            // A 1e-3 nudge past the edge, so the next hop starts in the neighbouring box or
            // outside.
            t += sai + 1e-3;
            if (t > 10000D) return t; // piso sem saida nenhuma
        }
        return t;
    }

    /**
     * Intensidade {@code [esq, dir, cima, baixo]} da borda, 1 na parede e 0 ja em {@code AVISO},
     * repartida pela direcao da saida em relacao ao olhar do jogador.
     */
    public static float[] lados(double dist, double dirX, double dirZ, float yaw) {
        float[] r = new float[4];
        // Zero outside the floor and from AVISO onward. Otherwise the strength is linear, so dist
        // 1.5 gives k=0.5.
        if (dist <= 0D || dist >= AVISO) return r;
        double k = 1D - dist / AVISO;
        double a = Math.toRadians(yaw);
        // Horizontal facing from yaw, with yaw 0 looking toward +Z. The right vector is the facing
        // turned a quarter turn, so a positive lado means the exit is to the player's right.
        double fx = -Math.sin(a);
        double fz = Math.cos(a);
        double rx = -fz;
        double rz = fx;
        double lado = dirX * rx + dirZ * rz;
        double frente = dirX * fx + dirZ * fz;
        r[0] = (float) (Math.max(0D, -lado) * k);
        r[1] = (float) (Math.max(0D, lado) * k);
        // An exit straight ahead lights the top band, and one behind lights the bottom band.
        r[2] = (float) (Math.max(0D, frente) * k);
        r[3] = (float) (Math.max(0D, -frente) * k);
        return r;
    }
}
