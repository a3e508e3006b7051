/*
 * Holds the mutable state of the Majin stretch and lasso ability as public fields, which other
 * code such as PortaMajinII reads and changes.
 */
package com.dragonminez.champions.divino.racas2.majin;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.racas2.comum.Contagens;

import java.util.ArrayDeque;
import java.util.UUID;

public final class EstadoEsticao {

    public double esticao;
    public UUID lacoAlvo;
    public ContextoDivino.Posicao lacoPonto;
    public long lacoAte;
    public long lacoDesde;
    public long balancoAte;
    public double x1, y1, z1, x2, y2, z2;
    public int lacoRede;
    /**
     * Starts as NaN instead of 0, so an unset distance stays distinct from a real zero.
     */
    public double distancia = Double.NaN;
    public long travaAte;
    public long soltoAte;
    public long gracaProntaEm;
    public int ricochetesNoLaco;
    public UUID plenoAlvo;
    public long plenoAte;
    public long correnteEm;
    public final ArrayDeque<double[]> viagens = new ArrayDeque<>();
    public UUID abracoPendente;
    public long tempoLacadoMs;
    public int degrau;
    public final Contagens contagens = new Contagens();

    /**
     * A lasso is active exactly when lacoAlvo is set.
     */
    public boolean lacado() { return lacoAlvo != null; }

    public EstadoEsticao() {
    }
}
