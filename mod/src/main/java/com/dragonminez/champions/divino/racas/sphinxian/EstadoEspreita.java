package com.dragonminez.champions.divino.racas.sphinxian;

import com.dragonminez.champions.divino.LadoGolpe;

import java.util.UUID;

/**
 * Estado, por combate, do padrão caçador da Sphinxian.
 */
public final class EstadoEspreita {
    /** Acesso ao mundo usado para medir distância e aparecer atrás do alvo. */
    public MundoPredador mundo = MundoPredador.VAZIO;

    /** Instinto predatório. */
    public int instinto;
    public long proximoEscorreMs;
    public long pausaDesdeMs;

    // Alvo acompanhado e o arco atual em torno dele.
    public UUID alvo;
    public boolean alvoJogador;
    /**
     * Null means no arc, and codigoArco then reports 0.
     */
    public LadoGolpe arco;
    public long arcoDesdeMs;
    public long alvoVistoMs;
    public long proximaVerificacaoMs;
    public boolean certeiraPendente;

    // Folga, raspão, bote, eco e exposição.
    public long microFolgaAte;
    public long raspaoProntoMs;
    public boolean raspaoArmado;
    public long boteConfirmaAte;
    public boolean boteAcertou;
    public long ecoEm;
    public double ecoMult;
    public UUID ecoAlvo;
    public long expostoAte;
    public int instintoPerdido;

    /**
     * Clears only the tracked target and its arc. Instinct, graze, pounce, echo and exposure
     * fields keep their values.
     */
    public void soltarAlvo() {
        alvo = null;
        alvoJogador = false;
        arco = null;
        arcoDesdeMs = 0L;
        alvoVistoMs = 0L;
        proximaVerificacaoMs = 0L;
        certeiraPendente = false;
    }

    /** 0 sem arco; senão a posição do lado do golpe a partir de 1. */
    public int codigoArco() { return arco == null ? 0 : arco.ordinal() + 1; }
}
