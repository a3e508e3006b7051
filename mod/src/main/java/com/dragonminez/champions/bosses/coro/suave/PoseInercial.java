package com.dragonminez.champions.bosses.coro.suave;

import com.dragonminez.champions.bosses.comum.anim.AnimMat;
import com.dragonminez.champions.bosses.comum.anim.Inercial;

/**
 * O monitor inercial de uma pose inteira: uma mola por canal, do mesmo jeito do {@link Inercial},
 * so que o alvo chega por vetor.
 */
public final class PoseInercial {
    /** Tipos de canal; cada tipo tem o seu piso e o seu limite minimo. */
    public static final byte ROT = 0;
    public static final byte POS = 1;
    public static final byte ESC = 2;

    private final int n;
    private final Inercial sobra;
    private final double[] alvoAnt;
    private final double[] mostrado;
    private final double[] velMostrada;
    private final double[] inicio;
    private final double[] limite;
    private final byte[] tipo;

    /** Tempo acumulado desde o ultimo recomeco, soma dos dt. */
    private double agora;
    private boolean tem;
    private boolean cortar;
    private int trocas;

    /** Multiplicador do limite para decidir se um salto do alvo e uma quebra. */
    public double folga = 2.5;
    /** O mesmo, quando dentro da janela. */
    public double folgaJanela = 1.15;

    /** Folga fixa somada ao limite, por tipo de canal. */
    public double pisoRot = Math.toRadians(1);
    public double pisoPos = 0.5;
    public double pisoEsc = 0.02;

    /** Limites minimos por tipo de canal. */
    public double minRot = Math.toRadians(45);
    public double minPos = 40;
    public double minEsc = 1.5;

    /** dt acima do qual o monitor recomeca sem suavizar. */
    public double dtCorte = 0.4;

    public PoseInercial(int n) {
        this.n = n;
        sobra = new Inercial(this.n);
        alvoAnt = new double[this.n];
        mostrado = new double[this.n];
        velMostrada = new double[this.n];
        inicio = new double[this.n];
        limite = new double[this.n];
        tipo = new byte[this.n];
    }

    public int canais() {
        return n;
    }

    /** Configura o tipo e o limite de um canal; o limite nunca fica abaixo do minimo do tipo. */
    public void canal(int c, byte t, double limiteRad) {
        tipo[c] = t;
        // The minimum applies after the measured limit: a POS limit of 10 becomes 40.
        limite[c] = Math.max(limiteRad, t == ROT ? minRot : t == POS ? minPos : minEsc);
    }

    public double limite(int c) {
        return limite[c];
    }

    /** O proximo quadro recomeca sem suavizar. */
    public void corte() {
        cortar = true;
    }

    /** Quantos canais iniciaram uma nova sobra no ultimo quadro. */
    public int trocas() {
        return trocas;
    }

    /** Desvio atual entre o valor mostrado e o alvo de um canal. */
    public double sobra(int c) {
        return tem ? sobra.em(c, agora - inicio[c]) : 0;
    }

    /**
     * Suaviza um quadro no lugar: {@code valores} entra com o alvo e sai com o valor mostrado.
     * Sem quadro anterior, depois de um corte ou com dt grande demais ou invalido, o monitor
     * recomeca e deixa os valores como vieram.
     */
    public void quadro(double[] valores, double dt, double durMundoRef, double cap, boolean naJanela) {
        // !(dt <= dtCorte) also catches NaN. A restart drops every running offset.
        if (!tem || cortar || !(dt <= dtCorte)) {
            sobra.zerar();
            for (int c = 0; c < n; c++) {
                alvoAnt[c] = mostrado[c] = valores[c];
                velMostrada[c] = 0;
                inicio[c] = 0;
            }
            agora = 0;
            tem = true;
            cortar = false;
            trocas = 0;
            return;
        }

        // A near-zero dt repeats the last shown values without advancing agora. That avoids
        // dividing by dt when computing velocity.
        if (dt < 1e-4) {
            System.arraycopy(mostrado, 0, valores, 0, n);
            return;
        }
        agora += dt;
        double folga = naJanela ? folgaJanela : this.folga;
        int trocas = 0;

        for (int c = 0; c < n; c++) {
            double alvo = valores[c];
            double salto = alvo - alvoAnt[c];
            double lim = limite[c];
            boolean rot = tipo[c] == ROT;
            if (rot) salto = AnimMat.enrolar(salto);

            // With lim 3, dt 1/60, folga 2.5 and a rotation channel, the cut is 0.125 + 0.01745,
            // about 0.142 rad. A larger jump is treated as a break.
            double corte = lim * dt * folga + (rot ? pisoRot : tipo[c] == POS ? pisoPos : pisoEsc);
            if (salto > corte || salto < -corte) {
                // The offset starts at the old shown value minus the new target, with the current
                // velocity, so the display continues from where it was.
                double gap = mostrado[c] - alvo;
                if (rot) gap = AnimMat.enrolar(gap);
                double vel = velMostrada[c];

                double dur = Inercial.duracao(gap, lim, durMundoRef);
                // No offset lasts longer than cap.
                sobra.iniciar(c, gap, vel, dur > cap ? cap : dur);
                // Starting at agora - dt means this frame already reads the offset at dt elapsed.
                inicio[c] = agora - dt;
                trocas++;
            }

            double valor = alvo + sobra.em(c, agora - inicio[c]);
            double veloc = (rot ? AnimMat.enrolar(valor - mostrado[c]) : valor - mostrado[c]) / dt;

            // The stored velocity is clamped to 1.5 times the limit. It seeds the next offset
            // start.
            double vlim = lim * 1.5;
            velMostrada[c] = veloc > vlim ? vlim : (veloc < -vlim ? -vlim : veloc);
            alvoAnt[c] = alvo;
            mostrado[c] = valor;
            valores[c] = valor;
        }
        // Counts only this frame's breaks. Restarts and near-zero-dt frames leave the previous
        // count in place.
        this.trocas = trocas;
    }
}
