package com.dragonminez.champions.arenas.comum;

/**
 * Caixa de blocos com mínimos e máximos <b>inclusivos</b>: {@code (0,0,0)-(9,4,7)} cobre 10×5×8 blocos.
 * Pura (sem Minecraft); guardada em json como {@code [minX, minY, minZ, maxX, maxY, maxZ]}.
 */
public record Caixa(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /** A caixa entre dois cantos {x, y, z}, em qualquer ordem. */
    public static Caixa entre(int[] a, int[] b) {
        return new Caixa(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2]));
    }

    /** Lê {@code [minX, minY, minZ, maxX, maxY, maxZ]}; {@code null} se o array não tiver 6 valores. */
    public static Caixa deArray(int[] v) {
        if (v == null || v.length != 6) return null;
        return entre(new int[]{v[0], v[1], v[2]}, new int[]{v[3], v[4], v[5]});
    }

    /** O inverso de {@link #deArray}. */
    public int[] paraArray() {
        return new int[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    public int tamX() { return maxX - minX + 1; }
    public int tamY() { return maxY - minY + 1; }
    public int tamZ() { return maxZ - minZ + 1; }

    /** A mesma caixa deslocada. */
    public Caixa deslocar(int dx, int dy, int dz) {
        return new Caixa(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    /** Cresce {@code h} blocos em x/z e {@code v} em y, para cada lado. */
    public Caixa inflar(int h, int v) {
        return new Caixa(minX - h, minY - v, minZ - h, maxX + h, maxY + v, maxZ + h);
    }

    /** A menor caixa que contém esta e a outra. */
    public Caixa uniao(Caixa o) {
        if (o == null) return this;
        return new Caixa(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    /** A outra caixa cabe inteira nesta. */
    public boolean contemCaixa(Caixa o) {
        return o != null && o.minX >= minX && o.minY >= minY && o.minZ >= minZ
                && o.maxX <= maxX && o.maxY <= maxY && o.maxZ <= maxZ;
    }

    /** As duas caixas têm algum bloco em comum. */
    public boolean cruza(Caixa o) {
        return o != null && o.minX <= maxX && o.maxX >= minX && o.minY <= maxY && o.maxY >= minY
                && o.minZ <= maxZ && o.maxZ >= minZ;
    }

    /**
     * Um ponto (coordenadas do mundo, não de bloco) está dentro dos blocos da caixa, contando a face de
     * cima do bloco mais alto: {@code x ∈ [minX, maxX + 1]}, idem z, {@code y ∈ [minY, maxY + 1]}.
     */
    public boolean contemComTopo(double x, double y, double z) {
        return x >= minX && x <= maxX + 1 && z >= minZ && z <= maxZ + 1 && y >= minY && y <= maxY + 1;
    }
}
