package com.dragonminez.champions.sagarof.lutas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Partida em ondas de pedaços que caem para os dois lados; cada pedaço que cai tira firmeza do lado,
 * cada rebatido devolve um pouco. Um lado que esgota volta a {@code voltaPara} e pode rebobinar uma onda.
 */
public final class LuaPartida {

    public static final String ID = "espirro";

    public static final int CASA = 0;
    public static final int WHIS = 1;

    public static final class Regras {
        /** Pedaços por onda. */
        public int[] ondas = {1, 2, 2, 3, 3};
        /** Quantas vezes uma onda pode ser rebobinada. */
        public int extras = 2;
        /** Aviso antes do pedaço cair (ticks). */
        public int avisoTicks = 70;
        /** Intervalo entre ondas (s). */
        public double intervaloS = 5.0;
        /** Firmeza perdida por pedaço caído. */
        public double dano = 18;
        /** Firmeza recuperada por pedaço rebatido. */
        public double cura = 5;
        /** Firmeza do lado após esgotar. */
        public double voltaPara = 60;
        /** Raio (blocos) da área de um pedaço. */
        public double raio = 3.2;
        /** Dano ao corpo dentro da área. */
        public double danoCorpo = 0.5;
        /** Firmeza abaixo da qual o lado recebe alerta. */
        public double perigo = 35;
        /** Janela (ms) para rebater. */
        public long janelaMs = 500;

        public static Regras ler(JsonObject j) {
            var r = new Regras();
            if (j == null) return r;
            JsonElement el = j.get("ondas");
            if (el != null && el.isJsonArray() && el.getAsJsonArray().size() > 0) {
                JsonArray arr = el.getAsJsonArray();
                // At most 8 waves are kept. A bad entry becomes 2, and an empty array keeps the
                // default.
                int[] ondas = new int[Math.min(8, arr.size())];
                for (int k = 0; k < ondas.length; k++) {
                    try {
                        ondas[k] = (int) RofLutas.faixa(arr.get(k).getAsInt(), 1, 6);
                    } catch (RuntimeException e) {
                        ondas[k] = 2;
                    }
                }
                r.ondas = ondas;
            }
            r.extras = (int) RofLutas.faixa(RofLutas.i(j, "extras", r.extras), 0, 5);
            r.avisoTicks = (int) RofLutas.faixa(RofLutas.i(j, "avisoTicks", r.avisoTicks), 20, 200);
            r.intervaloS = RofLutas.faixa(RofLutas.d(j, "intervaloS", r.intervaloS), 1, 60);
            r.dano = RofLutas.faixa(RofLutas.d(j, "dano", r.dano), 1, 100);
            r.cura = RofLutas.faixa(RofLutas.d(j, "cura", r.cura), 0, 100);
            r.voltaPara = RofLutas.faixa(RofLutas.d(j, "voltaPara", r.voltaPara), 1, 100);
            r.raio = RofLutas.faixa(RofLutas.d(j, "raio", r.raio), 1, 8);
            r.danoCorpo = RofLutas.faixa(RofLutas.d(j, "danoCorpo", r.danoCorpo), 0, 2);
            r.perigo = RofLutas.faixa(RofLutas.d(j, "perigo", r.perigo), 0, 90);
            r.janelaMs = (long) RofLutas.faixa(RofLutas.d(j, "janelaMs", r.janelaMs), 100, 2000);
            return r;
        }
    }

    /** O destino de um pedaço. */
    public enum Resultado {
        /**
         * Only REBATIDO and CAIU change firmness or counters. DESTRUIDO and SEGURADO just take the
         * piece out of play.
         */
        REBATIDO,
        DESTRUIDO,
        SEGURADO,
        CAIU
    }

    public enum Evento {
        NADA,
        /** A firmeza do lado ficou abaixo do {@code perigo}. */
        ALERTA,
        /** A firmeza do lado esgotou. */
        REBOBINOU
    }

    public final Regras r;
    private final double[] firmeza = {100, 100};
    private final boolean[] avisado = new boolean[2];
    private int onda = -1;       // índice da onda atual; começa antes da primeira
    private int noAr;            // pedaços ainda em jogo
    /** Quantas rebobinadas já foram usadas. */
    private int extrasUsados;
    private int rebatidos;
    private int caidos;
    private long proxima = Long.MIN_VALUE; // quando a próxima onda sai

    public LuaPartida(Regras r) {
        this.r = r;
    }

    public double firmeza(int lado) { return firmeza[lado]; }
    /**
     * This is 1-based (waves started so far), clamped to 0..ondas().
     */
    public int onda() { return Math.max(0, Math.min(onda + 1, r.ondas.length)); }
    public int ondas() { return r.ondas.length; }
    public int rebatidos() { return rebatidos; }
    public int caidos() { return caidos; }
    public int noAr() { return noAr; }
    public boolean acabou() { return noAr == 0 && proxima == Long.MAX_VALUE; }

    public static Resultado resultado(boolean naMao, boolean rebateu, boolean sumiu) {
        // A piece not in hand falls, whatever the other flags say.
        if (!naMao) return Resultado.CAIU;
        return rebateu ? Resultado.REBATIDO : (sumiu ? Resultado.DESTRUIDO : Resultado.SEGURADO);
    }

    /**
     * Devolve o lado de cada pedaço que cai agora (lista vazia se nenhuma onda sai), alternando
     * a partir de um lado sorteado.
     */
    public List<Integer> tick(long agora, Random rng) {
        // The first call only arms the timer, so the first wave comes intervaloS after it.
        if (proxima == Long.MIN_VALUE) proxima = agora + (long) (r.intervaloS * 1000);
        // No new wave starts while any piece from the current one is still in play.
        if (noAr > 0 || agora < proxima) return List.of();
        // MAX_VALUE marks the end; acabou() relies on it.
        if (onda >= r.ondas.length - 1) {
            proxima = Long.MAX_VALUE;
            return List.of();
        }
        onda++;
        int base = rng.nextInt(2);
        List<Integer> lados = new ArrayList<>();
        // Sides alternate from the drawn base. For example, 3 pieces with base 1 give 1, 0, 1.
        for (int i = 0; i < r.ondas[onda]; i++) lados.add((base + i) % 2);
        // pedaco must be called once per returned piece, or the next wave never starts.
        noAr = lados.size();
        return lados;
    }

    /**
     * Registra o destino de um pedaço do lado {@code lado} e agenda a próxima onda quando não sobra nenhum.
     */
    public Evento pedaco(int lado, Resultado res, long agora) {
        noAr = Math.max(0, noAr - 1);
        // Any side other than 1 is counted as side 0.
        int k = lado == 1 ? 1 : 0;
        Evento ev = Evento.NADA;
        if (res == Resultado.REBATIDO) {
            rebatidos++;
            firmeza[k] = Math.min(100, firmeza[k] + r.cura);
        } else if (res == Resultado.CAIU) {
            caidos++;
            firmeza[k] = Math.max(0, firmeza[k] - r.dano);
            if (firmeza[k] <= 0) {
                firmeza[k] = r.voltaPara;
                avisado[k] = false;
                // volta uma onda enquanto houver rebobinadas
                if (extrasUsados < r.extras && onda >= 0) {
                    extrasUsados++;
                    onda--;
                }
                ev = Evento.REBOBINOU;
            } else if (firmeza[k] <= r.perigo && !avisado[k]) {
                avisado[k] = true;
                ev = Evento.ALERTA;
            }
        }
        if (noAr == 0) {
            // Because a rewind lowers onda, even the last wave can be scheduled again.
            proxima = onda >= r.ondas.length - 1
                    ? Long.MAX_VALUE
                    : agora + (long) (r.intervaloS * 1000);
        }
        return ev;
    }

}
