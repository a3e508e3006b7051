package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.logica.Lutador;

/**
 * O estado de combate de um lutador na cena, visto pelo cliente: o {@link Lutador} previsto ou
 * retratado, os valores do ultimo retrato e o estado visivel usado pelo renderer.
 *
 * <p>Mutavel: os campos sao atualizados no lugar, sem trocar a referencia.
 */
public final class ArmasCorpo {

    public final int entidade;
    public final boolean local;

    /** Estado de combate deste lutador. */
    public Lutador L;
    /** Bits de estado do ultimo retrato. */
    public int flags;
    /** Instante do ultimo retrato. */
    public long ultimoRetrato;

    /** Relogio de visual (animacao) deste corpo, em ms. */
    public double tVis;
    /** O clipe da ultima fase vista. */
    public String clipeVis = "";

    /** Sequencia visual do clipe. */
    public int seqVis;
    /** Sequencia de entrada; -1 enquanto nenhuma foi vista. */
    public int seqEntrada = -1;
    /** Instante (nanoTime) em que a parada de hit stop termina. */
    long paradaAteNs;
    /** Intensidade do tremor enquanto parado. */
    float tremor;
    /** Posicao X/Y/Z, yaw de corpo e segmento da lamina {@code [x,y,z,x2,y2,z2]}. */
    public double x, y, z, yaw;
    /**
     * This is a fixed six-slot array overwritten in place. laminaValida says whether its contents
     * hold a segment.
     */
    public final double[] lamina = new double[6];
    public boolean laminaValida;
    /** Fator de ki do corpo. */
    public double kiFator = 1.0;

    /** Relogio do corpo em ms. */
    public double relogioMs;

    public boolean previsto;

    /** Postura 0..1 do retrato. */
    public float posturaPct;
    /** Ki 0..1 do retrato. */
    public float kiPct;

    /**
     * @param entidade id da entidade
     * @param local    se e o proprio jogador
     */
    public ArmasCorpo(int entidade, boolean local) {
        this.entidade = entidade;
        this.local = local;
    }

    /**
     * Freeze frame: ainda esta no hit stop (pela parada agendada ou pelo estado previsto).
     *
     * @return se o corpo deve ficar parado
     */
    public boolean parado() {
        // There are two sources of a stop. One is a scheduled deadline on the nanoTime clock. The
        // other is the predicted state's parada, which counts only when the body is predicted and
        // L is set.
        return System.nanoTime() < paradaAteNs
                || (previsto && L != null && L.parada > 0);
    }

    /**
     * Tremor de hit stop; zero fora da parada.
     *
     * @return o tremor atual
     */
    public float tremor() {
        // The tremor field keeps its last value after the stop ends. This masks it to zero instead
        // of clearing it.
        return parado() ? tremor : 0f;
    }
}
