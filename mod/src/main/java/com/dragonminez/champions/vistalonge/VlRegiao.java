package com.dragonminez.champions.vistalonge;

/**
 * Retângulo de chunks de uma vista de longe, numa dimensão.
 */
public record VlRegiao(String dim, int minX, int minZ, int maxX, int maxZ) {

    /**
     * Teto da margem em chunks aplicada em {@link #deBlocos}.
     */
    public static final int FOLGA_MAX = 16;

    public VlRegiao {
        if (dim == null || dim.isBlank()) throw new IllegalArgumentException("dimensão vazia");
        // Bounds are inclusive; a single chunk has min equal to max.
        if (maxX < minX || maxZ < minZ) throw new IllegalArgumentException("região invertida");
    }

    // Construção

    /**
     * Retângulo de chunks a partir de dois cantos em blocos, com margem em chunks.
     */
    public static VlRegiao deBlocos(String dim, double x1, double z1, double x2, double z2, int margemChunks) {
        // The margin is clamped to 0..FOLGA_MAX; negatives become 0.
        int folga = Math.max(0, Math.min(FOLGA_MAX, margemChunks));
        // Floor before the shift keeps negative blocks in the right chunk: x = -0.5 floors to -1,
        // giving chunk -1, while a plain cast would give chunk 0.
        int minCx = (int) Math.floor(Math.min(x1, x2)) >> 4, maxCx = (int) Math.floor(Math.max(x1, x2)) >> 4;
        int minCz = (int) Math.floor(Math.min(z1, z2)) >> 4, maxCz = (int) Math.floor(Math.max(z1, z2)) >> 4;
        return new VlRegiao(dim, minCx - folga, minCz - folga, maxCx + folga, maxCz + folga);
    }

    /**
     * Retângulo quadrado de chunks em volta de um ponto e raio em blocos.
     */
    public static VlRegiao deRaio(String dim, double x, double z, double raioBlocos, int margemChunks) {
        // A negative radius counts as 0, giving just the point's chunk plus the margin.
        double raio = Math.max(0, raioBlocos);
        return deBlocos(dim, x - raio, z - raio, x + raio, z + raio, margemChunks);
    }

    // Geometria

    public int largura() {
        return maxX - minX + 1;
    }

    public int altura() {
        return maxZ - minZ + 1;
    }

    public long chunks() {
        // Multiplying as long keeps very wide regions from overflowing int.
        return (long) largura() * altura();
    }

    public boolean contem(int cx, int cz) {
        return cx >= minX && cx <= maxX && cz >= minZ && cz <= maxZ;
    }

    /**
     * Distância em chunks de (cx,cz) até o retângulo. 0 se já está dentro.
     */
    public int distancia(int cx, int cz) {
        // Distance is the larger axis gap: region x 0..3, point (6,1) gives dx 3, dz 0, result 3.
        int dx = cx < minX ? minX - cx : (cx > maxX ? cx - maxX : 0);
        int dz = cz < minZ ? minZ - cz : (cz > maxZ ? cz - maxZ : 0);
        return Math.max(dx, dz);
    }

    /**
     * Ponto do retângulo mais próximo de (cx,cz).
     */
    public int[] maisPerto(int cx, int cz) {
        return new int[]{Math.max(minX, Math.min(maxX, cx)), Math.max(minZ, Math.min(maxZ, cz))};
    }

    public boolean igual(VlRegiao outra) {
        return outra != null && outra.dim.equals(dim)
                && outra.minX == minX && outra.minZ == minZ && outra.maxX == maxX && outra.maxZ == maxZ;
    }

    public String texto() {
        return dim + " chunks " + minX + "," + minZ + ".." + maxX + "," + maxZ + " (" + chunks() + ")";
    }
}
