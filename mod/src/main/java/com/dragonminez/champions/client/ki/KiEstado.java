package com.dragonminez.champions.client.ki;

import java.util.Arrays;

/**
 * Tudo o que a timeline produz no instante avaliado. O mesmo objeto é reutilizado
 * entre avaliações para não gerar lixo por frame.
 */
public final class KiEstado {
    /** Tick avaliado, sem descontar pausas. */
    public double tick;

    /** Tempo em segundos, descontadas as pausas. */
    public double s;

    public double pausa;
    public double tremor;
    public double fov;
    public double clarao;
    public double impacto;
    public double impactoFase;
    public double linhas;
    public double dentro;

    /**
     * Defaults match avaliar's resets: surtoX −1000 means no surge, and a T0 of −1 means no
     * explosion or pillar has started.
     */
    public double surtoX = -1000.0;
    public double surtoAmp;
    public double surtoLarg = 1.0;

    public double explosaoT0 = -1.0;
    public double explosaoEscala = 1.0;
    public double explosaoVida = 2.0;

    public double pilarT0 = -1.0;
    public double pilarDur = 1.0;
    public double pilarAltura = 10.0;

    /** Um anel/onda ativo no instante avaliado. */
    public static final class Anel {
        public boolean ativo;
        public boolean explosao;
        public boolean surto;
        public double idade;
        public double vida = 1.0;

        /** Semente derivada do tick do evento que gerou a onda. */
        public double semente;
    }

    /**
     * Maximum rings per evaluation. Extra ring events are dropped.
     */
    public final Anel[] aneis;

    /** As trilhas interpoladas no tick. */
    public final double[] v = new double[KiDados.N_TRILHAS];

    public KiEstado(int nAneis) {
        this.aneis = new Anel[nAneis];
        for (int i = 0; i < nAneis; i++) {
            this.aneis[i] = new Anel();
        }
    }

    public KiEstado() {
        // Eight rings by default.
        this(8);
    }

    /**
     * Resets the same markers avaliar resets. Widths, scales, lives and heights keep their values.
     */
    public void zerar() {
        this.tick = 0;
        this.s = 0;
        this.pausa = 0;
        this.tremor = 0;
        this.fov = 0;
        this.clarao = 0;
        this.impacto = 0;
        this.impactoFase = 0;
        this.linhas = 0;
        this.dentro = 0;
        this.surtoX = -1000.0;
        this.surtoAmp = 0;
        this.explosaoT0 = -1.0;
        this.pilarT0 = -1.0;
        Arrays.fill(this.v, 0.0);
        for (Anel a : this.aneis) {
            a.ativo = false;
        }
    }
}
