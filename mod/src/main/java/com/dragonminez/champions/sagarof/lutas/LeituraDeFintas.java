package com.dragonminez.champions.sagarof.lutas;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Lê golpes repetidos: o mesmo golpe seguido pelo mesmo jogador dentro da janela acaba lido.
 */
public final class LeituraDeFintas {

    public static final class Regras {
        /** Repetições toleradas antes de o golpe ser lido. */
        public int repeticoes = 3;
        /** Janela (ms) em que o mesmo golpe ainda conta como repetição. */
        public double janelaMs = 6000;
        /** Fração do efeito que um golpe lido perde. */
        public double reducao = 0.3;
        /** Recarga do contra-ataque (ms). */
        public double recargaMs = 8000;

        public static Regras ler(JsonObject j) {
            var r = new Regras();
            if (j == null) return r;
            r.repeticoes = (int) RofLutas.faixa(RofLutas.i(j, "repeticoes", r.repeticoes), 2, 10);
            r.janelaMs = RofLutas.faixa(RofLutas.d(j, "janelaMs", r.janelaMs), 1000, 30000);
            r.reducao = RofLutas.faixa(RofLutas.d(j, "reducao", r.reducao), 0, 1);
            r.recargaMs = RofLutas.faixa(RofLutas.d(j, "recargaMs", r.recargaMs), 0, 60000);
            return r;
        }

        public Regras comRegra(String regra) {
            // Changes this object in place and never goes below 2.
            if ("contra_mais_cedo".equals(regra)) repeticoes = Math.max(2, repeticoes - 1);
            return this;
        }
    }

    private static final class Jog {
        String ultima = "";
        int vezes;
        long desde;
    }

    public final Regras r;
    private final Map<UUID, Jog> jogs = new HashMap<>();
    private long contraAte = Long.MIN_VALUE;

    public LeituraDeFintas(Regras r) {
        this.r = r;
    }

    /**
     * Registra o golpe e diz se ele foi lido (repetido além de {@code repeticoes} dentro da janela).
     */
    public boolean golpe(UUID quem, String golpe, long agora) {
        if (quem == null || golpe == null || golpe.isEmpty()) return false;
        var jog = jogs.computeIfAbsent(quem, k -> new Jog());
        // The window is measured from the first hit of the streak, not the latest one. Repeats
        // therefore do not extend it.
        if (!golpe.equals(jog.ultima) || agora - jog.desde > r.janelaMs) {
            jog.ultima = golpe;
            jog.vezes = 1;
            jog.desde = agora;
            return false;
        }
        jog.vezes++;
        // With repeticoes = 3, the 4th identical hit inside the window is the one that is read.
        if (jog.vezes <= r.repeticoes) return false;
        jog.vezes = 0;        // a leitura zera a conta
        // The move can never be empty here, so the next hit of the same move starts a fresh streak
        // at 1.
        jog.ultima = "";
        return true;
    }

    /** Fator aplicado a um golpe lido. */
    public double fatorLido() {
        return 1.0 - r.reducao;
    }

    /** Libera o contra-ataque se a recarga passou, e a reinicia. */
    public boolean contraPronto(long agora) {
        if (agora < contraAte) return false;
        // With recargaMs = 0, the counter is ready on every call.
        contraAte = agora + (long) r.recargaMs;
        return true;
    }
}
