package com.dragonminez.champions.natal.comum;

import java.util.Locale;

/**
 * Matemática pura do "abate flutuante" (os balões que sobem do mob abatido).
 * O estado das vagas fica no {@link Vagas} aqui de baixo.
 */
public final class NatalAbate {

    private NatalAbate() {
    }

    /** Tipo de moeda do abate. */
    public static final int LASCAS = 0;
    public static final int CRISTAIS = 1;

    /** Rank do mob abatido. */
    public static final int NORMAL = 0;
    public static final int ELITE = 1;
    public static final int MINI = 2;

    /** JSON do pacote de abate. */
    public static String json(double x, double y, double z, long n, int m, int rank, boolean elite) {
        // Locale.ROOT keeps '.' as the decimal separator so the JSON stays valid; n is clamped to
        // at least 0 and elite is written as a bare true/false.
        return String.format(Locale.ROOT,
                "{\"x\":%.2f,\"y\":%.2f,\"z\":%.2f,\"n\":%d,\"m\":%d,\"r\":%d,\"t\":%s}",
                x, y, z, Math.max(0L, n), m, rank, elite);
    }

    /** Rank nominal do pacote → constante. */
    public static int rank(String mobRank) {
        // Any other value, including null, yields NORMAL.
        return "elite".equals(mobRank) ? ELITE : "mini".equals(mobRank) ? MINI : NORMAL;
    }

    /** Quanto dura o voo do balão: os ranks acima do normal ficam mais tempo no ar. */
    public static double dura(int rank) {
        // ELITE and MINI both last 1.3 s, the unit that tempo produces from ms/1000.
        return rank == NORMAL ? 1.0 : 1.3;
    }

    /** Alfa pela idade: liga logo, segura, e apaga em direção ao fim (0 = ainda nem nasceu/já
     * morreu). */
    public static float alfa(double idade, double dura) {
        if (idade < 0.0 || idade >= dura) return 0f;
        // The balloon fades in over 0.08 s and out over the last 0.35 s. With dura 1.0, idade 0.04
        // gives 0.5 and idade 0.825 gives 0.5.
        return (float) Math.max(0.0, Math.min(Math.min(1.0, idade / 0.08),
                Math.min(1.0, (dura - idade) / 0.35)));
    }

    /** Subida do balão: desacelera até o teto de 0,9. */
    public static double sobe(double t, double dura) {
        double x = Math.max(0.0, Math.min(1.0, t / dura));
        // This is a quadratic ease-out: x = 0.5 gives 0.9*0.75 = 0.675.
        return 0.9 * (1.0 - (1.0 - x) * (1.0 - x));
    }

    /** Escala do balão na tela, já com o "pop" do nascer: o de teto fica menor, e os de
     * elite e mini-boss maiores. */
    public static float escala(int tipo, boolean max, double age) {
        // The teto flag overrides the rank size.
        float tScale = max ? 0.85f : tipo == MINI ? 1.45f : tipo == ELITE ? 1.3f : 1.0f;
        // The pop lasts 0.14 s and peaks at 1.22 at age 0.07.
        double pop = (age >= 0.0 && age < 0.14) ? 1.0 + 0.22 * Math.sin(age / 0.14 * Math.PI) : 1.0;
        return (float) (tScale * pop);
    }

    /** Fator de tamanho pela distância: perto fica inteiro, de longe vai afinando; além de 48
     * devolve -1 (não desenha). */
    public static float distancia(double dist) {
        if (dist > 48.0) return -1f;
        // At 8 or less the factor is 1.0, at 14 it is 0.85, and from 20 up to 48 it stays at 0.70.
        return (float) Math.max(0.70, Math.min(1.00, 1.2 - dist / 40.0));
    }

    /** As vagas dos balões voadores. Índice = identidade visual do balão. */
    public static final class Vagas {
        /**
         * All arrays are parallel and indexed by slot.
         */
        public static final int N = 16;
        public final double[] x = new double[N];
        public final double[] y = new double[N];
        public final double[] z = new double[N];
        public final long[] desde = new long[N];
        public final int[] valor = new int[N];
        public final int[] moeda = new int[N];
        public final int[] rank = new int[N];
        public final boolean[] teto = new boolean[N];
        public final boolean[] viva = new boolean[N];
        public final String[] texto = new String[N];
        private int vivas;

        /** Guarda um balão novo: vaga livre, senão a mais velha sai. Devolve a vaga. */
        public int por(double px, double py, double pz, int pontos, int moedas, int rank, boolean teto, long agora) {
            int slot = -1;
            long maisVelha = Long.MAX_VALUE;
            for (int i = 0; i < N; i++) {
                // The first free slot wins at once; otherwise the slot with the smallest desde
                // wins. Because N > 0, slot is never -1 here.
                if (!viva[i]) { slot = i; break; }
                if (desde[i] < maisVelha) { maisVelha = desde[i]; slot = i; }
            }
            // The count only grows when a free slot is taken; replacing a live balloon keeps it.
            if (!viva[slot]) vivas++;
            this.x[slot] = px;
            this.y[slot] = py;
            this.z[slot] = pz;
            this.valor[slot] = Math.max(0, pontos);
            this.moeda[slot] = moedas;
            this.rank[slot] = rank;
            this.teto[slot] = teto;
            this.desde[slot] = agora;
            this.viva[slot] = true;
            this.texto[slot] = "+" + this.valor[slot];
            return slot;
        }

        /** Idade do balão (−1 se a vaga já é livre) e morre sozinho passada a duração deste rank. */
        public double tempo(int slot, long agora) {
            if (!viva[slot]) return -1.0;
            double idade = (agora - desde[slot]) / 1000.0;
            // Expiry only happens when tempo is called. An age under -1 s (the clock went back)
            // also kills the balloon, while ages from -1 to 0 read as 0.
            if (idade >= dura(rank[slot]) || idade < -1.0) {
                viva[slot] = false;
                vivas--;
                return -1.0;
            }
            return Math.max(0.0, idade);
        }

        public int vivas() {
            return vivas;
        }

        public boolean zero(int slot) {
            return valor[slot] == 0;
        }

        public void limpar() {
            // Only the flags and the count are reset; the other arrays keep stale values.
            for (int i = 0; i < N; i++) viva[i] = false;
            vivas = 0;
        }
    }
}
