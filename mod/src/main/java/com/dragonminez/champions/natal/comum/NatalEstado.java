/*
 * Mutable state for the natal event, kept entirely in public fields with no methods beyond
 * per-entry helpers. Event-wide values sit at the top level: seed, sequence, timestamps, community
 * counters, the agenda, and the PvP and PvE ranking lists. Per-key player records live in fichas
 * and are created lazily through ficha. Each record holds lifetime totals alongside daily and
 * weekly windows, which rolar clears as time advances. The state also holds account lists keyed by
 * string, a map of pair counts, and a queue of pending deliveries.
 */
package com.dragonminez.champions.natal.comum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NatalEstado {
    public int versao = 1;
    public long seq = 0;
    public long semente = 0;
    public String faseForcada = "";
    public long abertoEm = 0;
    public long primeiraNoiteEm = 0;
    public long maiorDia = 0;

    public long comunidadeLascas = 0;
    public long comunidadeMarcos = 0;
    public long coracaoUltimo = 0;
    /**
     * A LinkedHashMap, so iteration follows insertion order rather than key order; the same holds
     * for fichas, ipContas, presentes and conteudos.
     */
    public Map<String, String> agenda = new LinkedHashMap<>();
    public long degeladoEm = 0;
    public long rankingCongeladoEm = 0;
    public List<Posicao> rankingPvp = new ArrayList<>();
    public List<Posicao> rankingPve = new ArrayList<>();

    /**
     * One row of rankingPvp or rankingPve, whose fields start as empty strings and zeros.
     */
    public static final class Posicao {
        public String uuid = "";
        public String nome = "";
        public long pontos;
        public long cristais;
        public long abates;
        public long lascas;
    }

    public Map<String, Ficha> fichas = new LinkedHashMap<>();

    public Map<String, List<String>> ipContas = new LinkedHashMap<>();

    /**
     * A plain HashMap, unlike the other maps, so its iteration order is unspecified.
     */
    public Map<String, Long> pares = new HashMap<>();

    public List<Entrega> entregas = new ArrayList<>();

    public static final class Ficha {
        public String nome = "";

        public long lascas = 0;
        public long lascasGanhas = 0;
        public long cristais = 0;
        public long cristaisDepositados = 0;

        public long carga = 0;

        public long dia = 0;
        public int semana = 0;
        public long farmBrutoDia = 0;
        public long farmPagoDia = 0;
        public long farmSemana = 0;
        public long lascasDia = 0;
        public long cristaisDia = 0;
        public long cristaisSemana = 0;
        public int abatesDia = 0;
        public int elitesDia = 0;
        public int generaisDia = 0;

        public int diariasPagas = 0;
        public long abatesTotal = 0;
        public int desdeMiniChefe = 0;
        public long abatesValidos = 0;

        public long mortesVermelha = 0;
        public long desonradoAte = 0;
        public List<Long> perdasPagas = new ArrayList<>();
        public boolean vermelhaAceita = false;

        public boolean marcaDesafio = false;

        public Map<Integer, Aberto> presentes = new LinkedHashMap<>();
        public int semRaro = 0;

        public long atrasadosDia = 0;
        public int atrasadosQtd = 0;

        public Map<String, Integer> conteudos = new LinkedHashMap<>();

        public long marcosPresentes = 0;
        public Set<String> bazar = new LinkedHashSet<>();
        public Set<String> marcosPessoais = new LinkedHashSet<>();
        public Set<String> lutas = new LinkedHashSet<>();

        // Resets the daily counters when a newer day arrives and the weekly ones when a newer week arrives.
        public void rolar(long dia, int semana) {
            // The comparison is strict, so repeating the same day does not reset anything. For
            // example, with dia at 5, rolar(5, w) leaves the counters alone and rolar(6, w) clears
            // them. An older day changes nothing either, and this.dia is never moved backwards.
            if (dia > this.dia) {
                this.dia = dia;
                this.cristaisDia = 0;
                this.lascasDia = 0;
                this.farmPagoDia = 0;
                this.farmBrutoDia = 0;
                this.diariasPagas = 0;
                this.generaisDia = 0;
                this.elitesDia = 0;
                this.abatesDia = 0;
            }
            // Checked independently of the day, so a newer week clears the weekly totals even when
            // the day did not advance. Lifetime fields such as lascasGanhas, abatesTotal and
            // desdeMiniChefe are never touched here.
            if (semana > this.semana) {
                this.semana = semana;
                this.cristaisSemana = 0;
                this.farmSemana = 0;
            }
        }
    }

    /**
     * Always returns a record, creating and storing an empty Ficha on the first lookup of a key.
     * Even a read-only query therefore adds an entry to fichas.
     */
    public Ficha ficha(String chave) {
        return fichas.computeIfAbsent(chave, k -> new Ficha());
    }

    public static final class Aberto {
        public int d;
        public String base = "";
        public String raridade = "";
        public boolean brilho;
        public boolean protecao;

        public String itemId = "";
        public String itemTipo = "";
        public String itemRef = "";
        public String itemNome = "";
        public long itemQtd = 0;

        public long convertido = 0;

        public int marco = 0;
        public String marcoId = "";
        public String marcoTipo = "";
        public String marcoRef = "";
        public String marcoNome = "";
        public long marcoQtd = 0;

        public long em = 0;
        public int abertos = 0;
    }

    public static final class Entrega {
        public String id = "";
        public String uuid = "";
        public String nome = "";
        public String tipo = "";
        public String ref = "";
        public long qtd = 0;
        public long criada = 0;

        public int tentativas = 0;

        /**
         * Leaves every field at its default of empty strings and zeros.
         */
        public Entrega() {}

        /**
         * tentativas is not a parameter, so every delivery built here starts at 0 attempts.
         */
        public Entrega(String id, String uuid, String nome, String tipo, String ref, long qtd, long criada) {
            this.id = id;
            this.uuid = uuid;
            this.nome = nome;
            this.tipo = tipo;
            this.ref = ref;
            this.qtd = qtd;
            this.criada = criada;
        }
    }
}
