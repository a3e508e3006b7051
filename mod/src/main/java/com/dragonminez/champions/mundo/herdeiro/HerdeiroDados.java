/*
 * Holds the mutable world state for the heir arcs. That state covers seats keyed by string, a
 * second map of seats, per-account records, duels, a gallery list, day and week markers, and the
 * current hunt. Every field is public, has a default and can be changed directly. conta creates an
 * account record the first time a key is looked up.
 */
package com.dragonminez.champions.mundo.herdeiro;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Estado do mundo dos Arcos de Herdeiro.
 */
public final class HerdeiroDados {

    /**
     * Each new instance copies this into versao.
     */
    public static final int VERSAO = 1;

    public int versao = VERSAO;
    /**
     * Insertion-ordered, so iterating over the seats follows the order in which they were added.
     */
    public Map<String, Cadeira> cadeiras = new LinkedHashMap<>();
    public Map<String, Cadeira> guardadas = new LinkedHashMap<>();
    public Map<String, Conta> contas = new LinkedHashMap<>();
    public Map<String, Embate> embates = new LinkedHashMap<>();
    public List<Galeria> galeria = new ArrayList<>();

    public String dia = "";
    /**
     * Starts at -1, and semanaOrdens in Cadeira starts the same way.
     */
    public long semana = -1;
    public Caca caca = new Caca();
    public Map<String, String> destruidoPor = new LinkedHashMap<>();
    public List<String> harmonias = new ArrayList<>();
    public long ultimoTique;

    public static final class Cadeira {
        public String caminho = "";
        public int universo;
        /** Ocupante da cadeira; vazio quando a cadeira está vaga. */
        public String ocupante = "";
        public String nome = "";
        public int universoOcupante;
        public long desde;
        public long mandatoAte;
        public int mandato;
        public int favor;
        public long ultimaAtividade;
        public String ordemDia = "";
        public String ordemId = "";
        public String ordemTipo = "";
        public int ordemMeta;
        public int ordemFeito;
        public int trocas;
        public boolean ordemPaga;
        public String ordemAnterior = "";
        public int ordensTotal;
        public int ordensSemana;
        public long semanaOrdens = -1;
        public String cacaDia = "";
        public int cacaDerrotas;
        public int cacaVitorias;
        public int cacaAmostras;
        public int cacaPresente;
        public boolean cacaFechada;
        public String reservadaPara = "";
        public String reservadaNome = "";
        public long reservaAte;
        public boolean reservaSucessao;
        public List<String> sucessaoPulados = new ArrayList<>();
        public long sucessaoInicio;
        public long congeladaEm;

        /**
         * A null ocupante and an empty one both count as vacant, so callers do not need a separate
         * null check.
         */
        public boolean vaga() {
            return ocupante == null || ocupante.isEmpty();
        }
    }

    public static final class Conta {
        public String nome = "";
        public String caminho = "";
        public long convocadoEm;
        public int afinidade;
        public Map<String, Integer> encargo = new LinkedHashMap<>();
        public boolean encargoBonusDado;
        public int pretensao;
        public String pretensaoCaminho = "";
        public long recargaAte;
        public long embateRecargaAte;
        public Map<String, List<Long>> cacas = new LinkedHashMap<>();
        public int vezesHerdeiro;
        public String acessorioAnterior = "";
    }

    public static final class Embate {
        public String chave = "";
        public String caminho = "";
        public String desafiante = "";
        public String nomeDesafiante = "";
        public String herdeiro = "";
        public String nomeHerdeiro = "";
        public long criadoEm;
        public long aceitoEm;
        public long prazo;
        /**
         * Starts at PEDIDO. The three constants below are the values declared for this field.
         */
        public String estado = PEDIDO;
        public int pretensaoGasta;
        public long faltouHerdeiroMs;
        public long faltouDesafianteMs;

        public static final String PEDIDO = "pedido";
        public static final String ACEITO = "aceito";
        public static final String LUTA = "luta";
    }

    public static final class Galeria {
        public String caminho = "";
        public String chave = "";
        public String uuid = "";
        public String nome = "";
        public String motivo = "";
        public int universo;
        public int mandatos;
        public int ordens;
        public long desde;
        public long ate;
    }

    public static final class Caca {
        public String dia = "";
        public boolean aberta;
        public boolean fechada;
        public long inicio;
        public long fim;
        public boolean forcada;
        public String recusa = "";
    }

    /**
     * computeIfAbsent stores a blank Conta on the first lookup, so even a read-only call adds an
     * entry to contas. Later calls with the same key return that same object, so changes made
     * through it persist in the map.
     */
    public Conta conta(String chave) {
        return contas.computeIfAbsent(chave, k -> new Conta());
    }
}
