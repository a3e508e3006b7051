/*
 * Maps arena slots onto world coordinates and chunk ranges. Slot i has its origin at x =
 * 2048·(i+1), y = 64, z = 0, and vagaDe turns a position back into a slot. Faixa holds an
 * inclusive chunk rectangle, Ticket a square around its centre, and cobre tests membership by the
 * larger axis distance. pegada and sujeira build a slot's block box and its clamped margin box.
 */
package com.dragonminez.champions.arenas.comum;

import java.util.ArrayList;
import java.util.List;

/** Grade das arenas: posicao de cada vaga no mundo e faixas de chunks de 16 blocos. */
public final class ArenasGrade {

    public static final int ESPACO = 2048;
    public static final int BASE_Y = 64;
    public static final int ALTURA_MUNDO = 256;

    private ArenasGrade() {
    }

    public static int origemX(int vaga) {
        // Slot 0 starts at x 2048 and slot 3 at 8192. No slot uses the strip around x 0.
        return ESPACO * (vaga + 1);
    }

    public static int origemY(int vaga) {
        return BASE_Y;
    }

    public static int origemZ(int vaga) {
        return 0;
    }

    /**
     * Inverse of origemX. Slot i owns x in [2048i + 1024, 2048i + 3072) with |z| < 1024. For
     * example, x 3072 gives floor(1.0) = 1, and x 1000 gives floor(-0.01) = -1, which is returned
     * as -1.
     */
    public static int vagaDe(double x, double z) {
        // NaN or infinite coordinates give -1 rather than a slot.
        if (!Double.isFinite(x) || !Double.isFinite(z)) return -1;
        if (Math.abs(z) >= ESPACO / 2.0) return -1;
        double i = Math.floor((x - ESPACO / 2.0) / ESPACO);
        return i < 0 || i > Integer.MAX_VALUE - 1 ? -1 : (int) i;
    }

    public static int chunk(int bloco) {
        // floorDiv keeps negative blocks in the right chunk: -1 gives -1, where plain division
        // would give 0.
        return Math.floorDiv(bloco, 16);
    }

    /** Faixa de chunks de uma area. */
    public record Faixa(int cx0, int cz0, int cx1, int cz1) {

        public static Faixa de(Caixa c) {
            return new Faixa(chunk(c.minX()), chunk(c.minZ()), chunk(c.maxX()), chunk(c.maxZ()));
        }

        /**
         * Both ends are inclusive, so a one-chunk range has width 1.
         */
        public int largura() {
            return cx1 - cx0 + 1;
        }

        public int profundidade() {
            return cz1 - cz0 + 1;
        }

        public int total() {
            return largura() * profundidade();
        }

        public boolean contem(int cx, int cz) {
            return cx >= cx0 && cx <= cx1 && cz >= cz0 && cz <= cz1;
        }

        public Faixa uniao(Faixa o) {
            if (o == null) return this;
            return new Faixa(Math.min(cx0, o.cx0), Math.min(cz0, o.cz0), Math.max(cx1, o.cx1), Math.max(cz1, o.cz1));
        }

        /** Chunks da faixa, percorridos por x e depois por z. */
        public List<int[]> chunks() {
            // Negative totals from an inverted range are clamped to 0 for the initial capacity.
            // The loops then add nothing.
            List<int[]> l = new ArrayList<>(Math.max(0, total()));
            for (int cx = cx0; cx <= cx1; cx++) {
                for (int cz = cz0; cz <= cz1; cz++) l.add(new int[]{cx, cz});
            }
            return l;
        }
    }

    /** Ticket de chunks: centro e raio de um quadrado de chunks contiguos. */
    public record Ticket(int cx, int cz, int raio) {
    }

    public static Ticket ticket(Faixa f, int extra) {
        int cx = Math.floorDiv(f.cx0() + f.cx1(), 2);
        int cz = Math.floorDiv(f.cz0() + f.cz1(), 2);
        // The radius is the largest distance from the floored centre to any edge. For example, cx
        // 2..5 gives a centre of 3 and a radius of 2, so the square covers the whole range.
        int r = Math.max(Math.max(cx - f.cx0(), f.cx1() - cx), Math.max(cz - f.cz0(), f.cz1() - cz));
        // Negative extra is ignored, so the ticket is never smaller than the range.
        return new Ticket(cx, cz, Math.max(0, r) + Math.max(0, extra));
    }

    public static boolean cobre(Ticket t, int cx, int cz) {
        return t != null && Math.max(Math.abs(cx - t.cx()), Math.abs(cz - t.cz())) <= t.raio();
    }

    public static Caixa pegada(int vaga, int tamX, int tamY, int tamZ) {
        int x = origemX(vaga), y = origemY(vaga), z = origemZ(vaga);
        // Sizes below 1 are raised to 1, and the maximum corner is inclusive.
        return new Caixa(x, y, z, x + Math.max(1, tamX) - 1, y + Math.max(1, tamY) - 1, z + Math.max(1, tamZ) - 1);
    }

    /** Pegada inflada pela margem, com Y limitado entre 0 e 255. */
    public static Caixa sujeira(Caixa pegada, int margem) {
        Caixa c = pegada.inflar(Math.max(0, margem), Math.max(0, margem));
        // Y is clamped to 0..255 after inflating. X and Z keep the full margin.
        return new Caixa(c.minX(), Math.max(0, c.minY()), c.minZ(), c.maxX(), Math.min(255, c.maxY()), c.maxZ());
    }
}
