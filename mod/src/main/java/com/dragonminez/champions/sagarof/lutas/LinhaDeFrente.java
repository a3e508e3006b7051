package com.dragonminez.champions.sagarof.lutas;

import com.google.gson.JsonObject;

/**
 * Linha de frente em três setores: soldados drenam a vida de cada setor, aliados e jogadores a regeneram;
 * um setor que cai volta com {@code voltaPara} e ganha buff por {@code buffMs}.
 */
public final class LinhaDeFrente {

    public static final String[] SETORES = {"esquerda", "centro", "direita"};

    public static final class Regras {
        /** Dreno por soldado (vida/s). */
        public double drenoPorSoldadoS = 1.2;
        /** Regeneração fixa dos aliados (vida/s). */
        public double regenAliadosS = 0.8;
        /** Regeneração com jogador no setor (vida/s). */
        public double regenJogadorS = 2.5;
        /** Abaixo disto o setor entra em alerta. */
        public double perigo = 30;
        /** Duração do buff após o setor cair (ms). */
        public double buffMs = 10000;
        /** Vida com que o setor volta após cair. */
        public double voltaPara = 30;
        /** Raio da linha (blocos). */
        public double raio = 28.0;
        /** Abertura total da linha (graus), dividida em três setores. */
        public double aberturaGraus = 150.0;
        /** Multiplicador de dano do buff. */
        public double buffDano = 1.25;

        public static Regras ler(JsonObject j) {
            var r = new Regras();
            if (j == null) return r;
            r.drenoPorSoldadoS = RofLutas.faixa(RofLutas.d(j, "drenoPorSoldadoS", r.drenoPorSoldadoS), 0, 20);
            r.regenAliadosS = RofLutas.faixa(RofLutas.d(j, "regenAliadosS", r.regenAliadosS), 0, 20);
            r.regenJogadorS = RofLutas.faixa(RofLutas.d(j, "regenJogadorS", r.regenJogadorS), 0, 50);
            r.perigo = RofLutas.faixa(RofLutas.d(j, "perigo", r.perigo), 1, 90);
            r.buffMs = RofLutas.faixa(RofLutas.d(j, "buffMs", r.buffMs), 0, 60000);
            r.voltaPara = RofLutas.faixa(RofLutas.d(j, "voltaPara", r.voltaPara), 1, 100);
            r.raio = RofLutas.faixa(RofLutas.d(j, "raio", r.raio), 8, 96);
            r.aberturaGraus = RofLutas.faixa(RofLutas.d(j, "aberturaGraus", r.aberturaGraus), 60, 360);
            r.buffDano = RofLutas.faixa(RofLutas.d(j, "buffDano", r.buffDano), 1.0, 3.0);
            return r;
        }
    }

    /** O aviso do setor no último tick. */
    public enum Evento {
        /** Nada novo. */
        NADA,
        /** Setor abaixo do {@code perigo}. */
        ALERTA,
        /** Setor caiu. */
        CAIU
    }

    public final Regras r;

    private final double[] vida = {100, 100, 100};
    private final boolean[] alerta = new boolean[3];
    /** Até quando cada setor tem buff. */
    private final long[] buffAte = {Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE};
    /** O que o último {@code tick} avisou por setor. */
    private final Evento[] ultimo = {Evento.NADA, Evento.NADA, Evento.NADA};

    public LinhaDeFrente(Regras r) {
        this.r = r;
    }

    /**
     * Unlike buff(), these accessors do no bounds check; an index outside 0..2 throws.
     */
    public double vida(int flanco) { return vida[flanco]; }
    public boolean perigo(int flanco) { return vida[flanco] < r.perigo; }

    /** O setor está com buff? */
    public boolean buff(int flanco, long agora) {
        return flanco >= 0 && flanco < 3 && agora < buffAte[flanco];
    }

    public Evento evento(int flanco) { return ultimo[flanco]; }

    /**
     * Coordenada relativa (x, z) do centro do setor, a 60% do raio, girada pelo {@code yaw}.
     *
     * @return {@code double[]{x, z}}
     */
    public double[] centro(int flanco, float yaw) {
        // Flank 0, 1 and 2 sit at yaw −a/3, yaw and yaw +a/3. These are the middles of the three
        // equal sectors; with 150°, that is −50°, 0° and +50°.
        double ang = Math.toRadians(yaw + (flanco - 1) * r.aberturaGraus / 3.0);
        double dist = r.raio * 0.6;
        // Follows Minecraft's yaw convention (yaw 0 faces +z). The default distance is 28 × 0.6 =
        // 16.8 blocks.
        return new double[]{-Math.sin(ang) * dist, Math.cos(ang) * dist};
    }

    /**
     * Em qual setor o ponto (relativo ao centro da linha) cai:
     * 0 = esquerda, 1 = centro, 2 = direita, −1 = fora.
     */
    public int setorDe(double rx, double rz, float yaw) {
        double dist = Math.sqrt(rx * rx + rz * rz);
        if (dist > r.raio) return -1;
        // Points within 2.5 blocks of the middle count as centre whatever their angle, even
        // outside the opening.
        if (dist < 2.5) return 1;
        // Uses the same convention as centro, so centro's point for a flank maps back to that
        // flank.
        double ang = Math.toDegrees(Math.atan2(-rx, rz));
        // Java's % keeps the sign, and +540 makes the result positive first. The range is [−180,
        // 180); for example ang −170 and yaw 170 give rel 20.
        double rel = ((ang - yaw) % 360 + 540) % 360 - 180;
        double metade = r.aberturaGraus / 2.0;
        if (Math.abs(rel) > metade) return -1;       // fora da abertura
        double terco = r.aberturaGraus / 3.0;
        // With 150°, metade is 75 and terco is 50. Above +25° is right and below −25° is left.
        if (rel > metade - terco) return 2;
        if (rel < -metade + terco) return 0;
        return 1;
    }

    /** O setor com menos vida; empate fica com o de menor índice. */
    public int foco() {
        int f = 0;
        for (int k = 1; k < 3; k++) if (vida[k] < vida[f]) f = k;
        return f;
    }

    /**
     * Aplica dreno e regeneração. {@code soldados[s]} e {@code jogadores[s]} = quantos há no setor.
     */
    public void tick(long agora, long dtMs, int[] soldados, int[] jogadores) {
        double seg = dtMs / 1000.0;
        for (int s = 0; s < 3; s++) {
            // Events last for a single tick only. Callers must read evento() before the next tick.
            ultimo[s] = Evento.NADA;
            // Soldier drain scales with the count, negative counts are treated as zero, and player
            // regen is flat for any number of players. Both arrays need at least 3 entries.
            double delta = -r.drenoPorSoldadoS * Math.max(0, soldados[s]) * seg
                    + r.regenAliadosS * seg
                    + (jogadores[s] > 0 ? r.regenJogadorS * seg : 0);
            vida[s] = Math.max(0, Math.min(100, vida[s] + delta));
            // A fall clears the alert. If voltaPara is below perigo, ALERTA fires on a later tick.
            if (vida[s] <= 0) {
                vida[s] = r.voltaPara;
                buffAte[s] = agora + (long) r.buffMs;
                alerta[s] = false;
                ultimo[s] = Evento.CAIU;
            } else if (vida[s] < r.perigo && !alerta[s]) {
                alerta[s] = true;
                ultimo[s] = Evento.ALERTA;
            } else if (vida[s] >= r.perigo + 10) {
                alerta[s] = false;                       // o alerta rearma com folga
            }
        }
    }
}
