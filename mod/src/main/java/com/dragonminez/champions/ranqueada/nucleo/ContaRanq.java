/*
 * Holds one player's persistent ranked record: identity, clan, daily and weekly counters, one
 * EstadoFila each for the solo queue and the team queue, and pending debts. Fields are public and
 * mutable with defaults, and normalizar repairs null and invalid values, so it belongs before any
 * use of a loaded record. Debts follow an attempt cycle: valorDaTentativa fixes an amount, the
 * outcome is passed to resposta, and chaveDebito changes after each success.
 */
package com.dragonminez.champions.ranqueada.nucleo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContaRanq {

    public String uuid = "";
    public String nome = "";

    public int universo;

    public String cla = "";
    public String claTag = "";

    public long diaPrimeiraVitoria = -1L;

    public long semanaLouros = -1L;
    public int lourosSemana;

    public long diaFuga = -1L;
    public int fugasDia;

    public long semFilaAte;

    public boolean liberada;

    public String celebracaoPendente = "";

    public EstadoFila solo = new EstadoFila();
    public EstadoFila times = new EstadoFila();

    public List<Divida> dividas = new ArrayList<>();

    /**
     * Queue code 1 selects the team state and every other value falls back to solo, matching the
     * codes Casamenteiro uses.
     */
    public EstadoFila fila(int fila) {
        return fila == 1 ? times : solo;
    }

    /**
     * Replaces null fields with empty values or with fresh states seeded from regras, then drops
     * debts that are null, settled, or have no key.
     */
    public void normalizar(RanqRegras regras) {
        if (uuid == null) uuid = "";
        if (nome == null) nome = "";
        if (cla == null) cla = "";
        if (claTag == null) claTag = "";
        if (celebracaoPendente == null) celebracaoPendente = "";
        if (solo == null) solo = EstadoFila.nova(regras);
        if (times == null) times = EstadoFila.nova(regras);
        solo.normalizar();
        times.normalizar();
        if (dividas == null) dividas = new ArrayList<>();
        dividas.removeIf(d -> d == null || d.resta <= 0 || d.chave == null || d.chave.isEmpty());
    }

    /**
     * Total of the remaining debt amounts, with negatives counted as zero.
     */
    public long devendo() {
        long total = 0L;
        for (Divida d : dividas) total += Math.max(0, d.resta);
        return total;
    }

    /**
     * n is the debt id used for duplicate checks, resta the amount still owed, valor the amount of
     * the attempt in progress (0 when there is none) and k the count of successful attempts.
     */
    public static final class Divida {
        public long n;
        public String chave = "";
        public int resta;
        public int k;
        public int valor;
        public boolean avisar;

        /**
         * Marked transient, so serializers that honour the modifier leave it out of the stored
         * record.
         */
        public transient String ultimoErro = "";

        public Divida() {}

        public Divida(long id, String chave, int resta, boolean avisar) {
            this.n = id;
            this.chave = chave == null ? "" : chave;
            this.resta = Math.max(0, resta);
            this.avisar = avisar;
        }

        /**
         * The key includes k, so each successful attempt gets a new key while retries of the same
         * attempt reuse the old one.
         */
        public String chaveDebito() {
            return "rqa" + k + "_" + chave;
        }

        /**
         * Picks the amount once per attempt as resta capped by teto, then returns that same value
         * on later calls until resposta clears it. E.g. resta 500 and teto 200 give 200; after
         * "ok", resta becomes 300 and k becomes 1.
         */
        public int valorDaTentativa(long teto) {
            if (valor <= 0) {
                valor = (int) Math.max(0L, Math.min(resta, teto));
            }
            return valor;
        }

        /**
         * "ok" deducts the attempt amount and advances k, "nada" writes off the rest, and "saldo"
         * only drops the attempt amount so the next try recomputes it; any other kind leaves the
         * state unchanged. Returns true once nothing is owed.
         */
        public boolean resposta(String kind) {
            if ("ok".equals(kind)) {
                resta = Math.max(0, resta - Math.max(0, valor));
                k++;
                valor = 0;
            } else if ("nada".equals(kind)) {
                resta = 0;
                valor = 0;
            } else if ("saldo".equals(kind)) {
                valor = 0;
            }
            return resta <= 0;
        }
    }

    /**
     * Rejects a non-positive amount, an empty key, or an id already present, so registering the
     * same id a second time is ignored.
     */
    public boolean registrarDivida(long id, String chave, int valor, boolean avisar) {
        if (valor <= 0 || chave == null || chave.isEmpty()) return false;
        for (Divida d : dividas) {
            if (d.n == id) return false;
        }
        dividas.add(new Divida(id, chave, valor, avisar));
        return true;
    }

    /**
     * Both queue states start at the initial rating from regras; uuid is stored as given, without
     * the null check applied to nome.
     */
    public static ContaRanq nova(String uuid, String nome, RanqRegras regras) {
        ContaRanq conta = new ContaRanq();
        conta.uuid = uuid;
        conta.nome = nome == null ? "" : nome;
        conta.solo = EstadoFila.nova(regras);
        conta.times = EstadoFila.nova(regras);
        return conta;
    }

    public static final class EstadoFila {
        public double nota = 1200.0;
        public int partidasConta;

        public int degrau;
        public int pdl;
        public boolean celestial;
        public int colocacao;
        public boolean colocado;
        public int sequencia;
        public boolean provaAtiva;
        public int provaV;
        public int provaD;

        public int protecao;

        public int partidas;
        public int vitorias;
        public int derrotas;
        public int zebras;
        public int quebras;
        public int maiorSequencia;

        public int maiorDegrau = -1;
        public boolean celestialAlcancado;

        public int elosPagos;
        public int reserva;

        public long ultimaPartidaMs;

        public List<Encontro> encontros = new ArrayList<>();
        public List<Long> partidasMs = new ArrayList<>();

        public List<Linha> historico = new ArrayList<>();

        public Map<String, long[]> confrontos = new LinkedHashMap<>();

        public long colocadoEm;

        /**
         * Falls back to 1200 when regras is null, the same value as the field default.
         */
        public static EstadoFila nova(RanqRegras regras) {
            EstadoFila e = new EstadoFila();
            e.nota = regras == null ? 1200.0 : regras.nota.inicial;
            return e;
        }

        /**
         * Restores null lists and the map, resets a non-finite rating to 1200, clamps degrau to
         * 0..29 and keeps pdl at 0 or above.
         */
        void normalizar() {
            if (encontros == null) encontros = new ArrayList<>();
            if (partidasMs == null) partidasMs = new ArrayList<>();
            if (historico == null) historico = new ArrayList<>();
            if (confrontos == null) confrontos = new LinkedHashMap<>();
            if (!Double.isFinite(nota)) nota = 1200.0;
            degrau = Math.max(0, Math.min(29, degrau));
            pdl = Math.max(0, pdl);
        }

        /**
         * The celestial flag overrides degrau here, just as divisao reports 0 for a celestial
         * state.
         */
        public Elo elo() {
            return celestial ? Elo.CELESTIAL : Elo.doDegrau(degrau);
        }

        public int divisao() {
            return celestial ? 0 : Elo.divisaoDoDegrau(degrau);
        }

        public int encontrosDesde(String alvo, long depois) {
            int n = 0;
            for (Encontro e : encontros) if (e.t >= depois && e.u.equals(alvo)) n++;
            return n;
        }

        /**
         * Counts distinct opponents met at or after the given time, whereas encontrosDesde counts
         * meetings with one given opponent.
         */
        public int distintosDesde(long depois) {
            Set<String> s = new HashSet<>();
            for (Encontro e : encontros) if (e.t >= depois) s.add(e.u);
            return s.size();
        }

        public int partidasDesde(long depois) {
            int n = 0;
            // Null timestamps are skipped rather than counted.
            for (Long l : partidasMs) if (l != null && l >= depois) n++;
            return n;
        }

        /**
         * Returns a new two-element array built from the stored counts, or zeros for an unknown
         * opponent; the values are narrowed to int.
         */
        public int[] placarContra(String alvo) {
            long[] p = confrontos.get(alvo);
            return p == null ? new int[]{0, 0} : new int[]{(int) p[0], (int) p[1]};
        }
    }

    public static final class Encontro {
        public String u = "";
        public long t;

        public Encontro() {}

        public Encontro(String uuid, long instante) {
            this.u = uuid;
            this.t = instante;
        }
    }

    public static final class Linha {
        public long t;
        public long partida;
        public String r = "v";
        public int delta;

        public String parcelas = "";
        public String oponente = "";
        public String oponenteUuid = "";
        public int oponenteDegrau;
        public boolean oponenteCelestial;
        public boolean rival;
        public boolean zebra;
        public String formato = "1v1";
        public String motivo = "";
        public int degrauDepois;
        public int pdlDepois;
    }
}
