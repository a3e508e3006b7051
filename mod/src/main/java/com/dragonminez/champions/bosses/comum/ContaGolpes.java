/*
 * Keeps per-account hit tallies in first-seen order. golpe is the entry point: each hit passes a
 * token bucket that refills at baldePorSeg up to baldeRajada, so sustained hitting is capped while
 * short bursts pass. Boss hits and other hits are kept apart, and role credit accrues per type.
 * transferir moves boss hits between accounts, and medalha and top read the tallies. The counter's
 * settings are copied into a Parte only when it is created, so set them before the first hit.
 */
package com.dragonminez.champions.bosses.comum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Contagem de golpes por participante, com balde de rajada que limita quanto entra por vez. */
public final class ContaGolpes {

    /**
     * State of one account, keyed by the unchanging conta.
     */
    public static final class Parte {
        public final String conta;

        public String nome = "";
        public double golpesNoBoss;
        public double golpesOutros;
        /**
         * Starts at the class default capacity; parte then overwrites it with the counter's
         * baldeRajada.
         */
        public double baldeDisponivel = BossesRegras.BALDE_RAJADA;
        public long ativoMs;
        public long primeiroMs;
        public long ultimoMs;
        /**
         * Time of the last bucket update; 0 means none yet, so the first hit adds no refill.
         */
        public long baldeMs;
        public int quedas;

        public int levantou;

        public int frente;

        /**
         * Role hits summed per type through merge, in insertion order.
         */
        public final Map<String, Double> papeis = new LinkedHashMap<>();

        /**
         * Weighted side, read by total and papeisPonderados only when ponderada is set.
         */
        public double ponderado;
        public double outrosPond;
        public double escalaPapeis = 1d;
        public boolean ponderada;

        public Parte(String conta) {
            this.conta = conta;
        }

        /**
         * Unweighted sum of non-boss hits plus every role amount.
         */
        public double golpesDePapel() {
            double s = golpesOutros;
            for (double v : papeis.values()) {
                s += v;
            }
            return s;
        }

        /**
         * Weighted counterpart: outrosPond plus each role amount times escalaPapeis.
         */
        public double papeisPonderados() {
            double s = outrosPond;
            for (double v : papeis.values()) {
                s += v * escalaPapeis;
            }
            return s;
        }

        /**
         * Ranking score. Example (unweighted): 20 boss hits, 5 other hits and 3 role hits give 28.
         */
        public double total() {
            return ponderada ? ponderado + papeisPonderados()
                    : golpesNoBoss + golpesDePapel();
        }
    }

    /**
     * Insertion-ordered, so todas yields accounts in first-seen order.
     */
    private final Map<String, Parte> partes = new LinkedHashMap<>();

    /**
     * Copied into each new Parte; changing these later leaves existing parts as they were.
     */
    public boolean ponderada;
    public double escalaPapeis = 1d;

    public double baldePorSeg = BossesRegras.BALDE_POR_SEG;
    public double baldeRajada = BossesRegras.BALDE_RAJADA;

    public double minimoNoBoss = BossesRegras.MINIMO_NO_BOSS;
    public double tetoPapeis = BossesRegras.TETO_PAPEIS;

    public long minimoAtivoMs = BossesRegras.MINIMO_ATIVO_MS;

    /**
     * Creates the part on first use, with a full bucket and the counter's weighting settings.
     */
    public Parte parte(String conta) {
        Parte p = partes.get(conta);
        if (p == null) {
            p = new Parte(conta);
            p.baldeDisponivel = baldeRajada;
            p.ponderada = ponderada;
            p.escalaPapeis = escalaPapeis;
            partes.put(conta, p);
        }
        return p;
    }

    /**
     * Looks up without creating, and returns null for an unknown account.
     */
    public Parte existente(String conta) {
        return partes.get(conta);
    }

    public Iterable<Parte> todas() {
        return partes.values();
    }

    public int tamanho() {
        return partes.size();
    }

    /**
     * Records one hit and returns how much of it counted after the bucket limit.
     */
    public double golpe(String conta, String alvo, double quantia, long agoraMs) {
        Parte p = parte(conta);
        // primeiroMs of 0 marks that no hit has been seen yet.
        if (p.primeiroMs == 0L) {
            p.primeiroMs = agoraMs;
        }
        // Refills by elapsed seconds times baldePorSeg, capped at baldeRajada; a clock that goes
        // backwards adds nothing. Example: 8 left and 2 s later at 5/s gives 18.
        if (p.baldeMs > 0L) {
            p.baldeDisponivel = Math.min(baldeRajada, p.baldeDisponivel
                    + Math.max(0L, agoraMs - p.baldeMs) / 1000d * baldePorSeg);
        }
        p.baldeMs = agoraMs;
        // Takes no more than the bucket holds, and a negative quantia counts as 0. Example: with
        // 18 available, a hit of 25 records 18 and empties the bucket.
        double q = Math.max(0d, Math.min(quantia, p.baldeDisponivel));
        p.baldeDisponivel -= q;
        p.ultimoMs = agoraMs;
        // Only the exact alvo "boss" counts toward golpesNoBoss. Any other value, null included,
        // goes to golpesOutros.
        if ("boss".equals(alvo)) {
            p.golpesNoBoss += q;
        } else {
            p.golpesOutros += q;
        }
        return q;
    }

    /**
     * Clamps negative amounts to 0, adds to the type's running sum, and creates the part if
     * needed.
     */
    public void papel(String conta, String tipo, double quantia) {
        parte(conta).papeis.merge(tipo, Math.max(0d, quantia), Double::sum);
    }

    /** Move uma fracao dos golpes no boss de &lt;origem&gt; pra &lt;destino&gt;.
     *  Retorna o quanto andou. */
    public double transferir(String origem, String destino, double fracao, String motivo) {
        // An unknown origin moves nothing and creates no destination.
        Parte o = existente(origem);
        if (o == null) {
            return 0d;
        }
        // fracao is clamped to [0, 1]. Example: 40 boss hits with 0.25 move 10.
        double q = o.golpesNoBoss * Math.max(0d, Math.min(1d, fracao));
        o.golpesNoBoss -= q;
        parte(destino).golpesNoBoss += q;
        return q;
    }

    /**
     * Unknown accounts get NENHUMA; known ones are judged with this counter's minimums and role
     * cap.
     */
    public Medalha medalha(String conta, double bronze, double prata, double ouro) {
        Parte p = existente(conta);
        if (p == null) {
            return Medalha.NENHUMA;
        }
        return BossesRegras.medalha(p.golpesNoBoss, p.golpesDePapel(), p.ativoMs,
                minimoNoBoss, minimoAtivoMs, tetoPapeis, bronze, prata, ouro);
    }

    /**
     * Sorts a copy by total descending, breaking ties by account key ascending. When there are
     * more parts than quantos, a subList view of that copy is returned.
     */
    public List<Parte> top(int quantos) {
        List<Parte> ordenada = new ArrayList<>(partes.values());
        ordenada.sort(Comparator.comparingDouble(Parte::total).reversed()
                .thenComparing(p -> p.conta));
        return ordenada.size() > quantos ? ordenada.subList(0, quantos) : ordenada;
    }
}
