package com.dragonminez.champions.natal.cliente.cofre;

import java.util.ArrayList;
import java.util.List;

/**
 * Malha do cofre: lotes de triângulos, um por textura, brilho e modo (0 opaco, 1 misturado,
 * 2 aditivo). Cada vértice tem 9 floats: posição, uv, cor e névoa.
 */
public final class CofreMalha {

    public final List<Lote> lotes = new ArrayList<>();

    /** O lote desta textura, brilho e modo; cria um no fim se ainda não há. */
    public Lote lote(String textura, String brilho, int modo) {
        for (Lote l : lotes) {
            if (l.modo == modo && java.util.Objects.equals(l.textura, textura) && java.util.Objects.equals(l.brilho, brilho)) return l;
        }
        Lote l = new Lote(textura, brilho, modo);
        lotes.add(l);
        return l;
    }

    public void limpar() {
        lotes.clear();
    }

    public static final class Lote {
        public final String textura;
        public final String brilho;
        public final int modo;
        public float brilhoGanho = 1f;
        public float[] v = new float[9 * 96];
        /** Vértices usados. */
        public int n;

        Lote(String textura, String brilho, int modo) {
            this.textura = textura;
            this.brilho = brilho;
            this.modo = modo;
        }

        /** Um quad (a, b, c, d) como dois triângulos; cada vértice tem 9 valores. */
        public void quad(double[] a, double[] b, double[] c, double[] d) {
            tri(a, b, c);
            tri(a, c, d);
        }

        public void tri(double[] a, double[] b, double[] c) {
            vert(a);
            vert(b);
            vert(c);
        }

        private void vert(double[] p) {
            if ((n + 1) * 9 > v.length) v = java.util.Arrays.copyOf(v, v.length * 2);
            int o = n * 9;
            for (int k = 0; k < 9; k++) v[o + k] = (float) p[k];
            n++;
        }
    }
}
