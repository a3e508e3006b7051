/*
 * Holds one player's saved daily-mission state as plain public fields with default values, and
 * nests the per-mission progress record and a pending-entry record. Fields set to -1 mean that
 * nothing has happened yet.
 */
package com.dragonminez.champions.diarias;

import java.util.ArrayList;
import java.util.List;

/** Estado salvo das diárias de um jogador. */
public final class DiariasEstado {
    public int versao = 1;
    public int trilha;
    public int ciclo = 1;
    public int sequencia;
    public int melhorSequencia;
    public int gracasUsadas;
    public boolean cicloQuebrado;
    /**
     * The value -1 means the player has never claimed.
     */
    public long ultimoResgate = -1L;
    /**
     * DiariasRelogio.monotonico takes the larger of the computed day and this value, so -1 never
     * holds a day back.
     */
    public long maiorDiaVisto = -1L;
    public long diaAtual = -1L;
    /**
     * The dev tempo command writes this as minutes times 60.
     */
    public int segundosHoje;
    public int trocasUsadas;
    /**
     * The list holds the missions built by DiariasMissoes.sortear, and trocar replaces entries at
     * their index.
     */
    public List<Missao> missoes = new ArrayList<>();
    public long resgatesTotal;
    public int semanaId;
    public int diasSemana;
    public int bausSemana;
    public int mesId;
    public int diasMes;
    public int bausMes;
    public List<Integer> marcosPagos = new ArrayList<>();
    public int piedade;
    public List<Long> diasGraca = new ArrayList<>();
    public int gracaCasas;
    public List<String> etiquetas = new ArrayList<>();
    public long ultimaQuest = -1L;
    public long primeiroVisto;
    public List<Pendente> pendentes = new ArrayList<>();

    /** Missão sorteada do dia, com o progresso acumulado. */
    public static final class Missao {
        public String id = "";
        public String tipo = "";
        public String categoria = "";
        public String dificuldade = "";
        public int alvo = 1;
        public int progresso;
        public double resto;

        /** Completa = progresso >= alvo. */
        public boolean feita() {
            // With the defaults, progresso 0 and alvo 1, a new mission is not done;
            // DiariasMissoes.progredir caps progresso at alvo.
            return progresso >= alvo;
        }
    }

    public static final class Pendente {
        public String evento = "";
        public String casa = "";
        public String premios = "";
        public long dia;
        public int tentativas;
    }
}
