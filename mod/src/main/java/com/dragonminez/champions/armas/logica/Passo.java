package com.dragonminez.champions.armas.logica;

/**
 * Um passo do grafo (clipe + tabela + flags), em ticks.
 */
public final class Passo {
    /** Índice no grafo. */
    public int indice = -1;
    public String id;
    public int tipo;
    public String clipe = "";
    public Tabela tab;
    /** Tabela própria de cada arma. */
    public final Tabela[] tabArma = new Tabela[K.N_ARMAS];

    // ---- animação (ticks) ----
    public double duracao, contato, contatoFinal;
    /**
     * contatos and ativos start empty, not null, so they can be iterated without a null check.
     */
    public double[] contatos = new double[0];
    /** Pares (início, fim) das janelas ativas. */
    public double[] ativos = new double[0];
    public int nJan = 1;
    /** Primeira janela ativa. */
    public double ativo0;
    public double ativo1;
    /** Emenda em ticks e o clipe seguinte. */
    public double emenda = -1;
    public String proximoClipe;
    public double proximo;
    /** Próximo ataque pela ficha da arte, em ms; -1 sem ele. */
    public double proximoArte = -1;
    /** Liberação do movimento, em ticks. */
    public double libera;
    public double dano = 1, postura = 6;
    public int parada;
    /** Parada por peso em ms, -1 sem ela. */
    public double paradaMs = -1;
    public double empurra = 0.15;
    public int reacao;
    /** Avanço: distância, início, fim e curva. */
    public double avDist, avDe, avAte;
    public int avCurva;
    /** Órbita: graus, início e fim. */
    public double orbGraus, orbDe, orbAte;
    public boolean atravessa;
    public double alcance = 1.6, folga;
    /** Folga por arma. */
    public final double[] folgaArma = new double[K.N_ARMAS];
    /** Ângulo do cone de acerto e limite de alvos. */
    public double angulo = 160;
    public int alvosMax = 3;
    /**
     * NaN marks the per-step cleave values as unset; every comparison with NaN is false.
     */
    public double cleaveFracao = Double.NaN, cleaveArco = Double.NaN;
    public boolean inaparavel;
    public double segurar = -1;
    public double vel = 1, gravidade = 1;
    public boolean quebraGuarda;
    /** Brilho: início e fim. */
    public double brilho0 = -1, brilho1 = -1;
    public boolean ehCima;
    /** Variante de cima deste passo. */
    public Passo cima;
    /** Passo de baixo de uma variante de cima. */
    public Passo base;
    public boolean lanca, salto;
    public double custoKi;
    public double ondaRaio, ondaT = -1;
    public double[] ondaPonto;
    /**
     * In these start/end fields, -1 marks a window the step does not use.
     */
    public double impacto = -1, arrasto0 = -1, arrasto1 = -1;
    public double salto0 = -1, salto1 = -1;
    public double arcoDe = -1, arcoAte = -1, arcoVida;
    public double carga0 = -1, carga1 = -1;
    public double armadura0 = -1, armadura1 = -1;
    public double ritmo0 = -1, ritmo1 = -1;
    public double atraso;
    public double estica0 = -1, estica1 = -1, esticaFator = 1;
    public ProjetilDef proj;
    public double puxa;
    public Passo projPasso;

    /**
     * The step's id, which may be null.
     */
    @Override
    public String toString() { return id; }
}
