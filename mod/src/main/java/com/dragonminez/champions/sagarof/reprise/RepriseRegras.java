/*
 * Reads and holds the reprise tuning from a JSON object: the on switch, health and damage
 * multipliers, per-player group scaling, the staff star prize, per-boss time limits and the boss
 * table. ler clamps every number to a fixed range and silently skips malformed entries, so an
 * instance is always within range. Lookups that take an entity fight id pass it through
 * RofLutas.semReprise before using it as a key. The boss and time maps are wrapped unmodifiable,
 * and chefes returns a copy of the keys.
 */
package com.dragonminez.champions.sagarof.reprise;

import com.dragonminez.champions.sagarof.lutas.RofLutas;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parâmetros da reprise, lidos de um objeto JSON. Lógica pura.
 */
public final class RepriseRegras {

    /**
     * Time limit in seconds used for any boss without an entry under estrelas.tempoS.
     */
    public static final int TEMPO_PADRAO_S = 300;

    public final boolean ativo;
    public final double vida;
    public final double dano;
    public final double grupoPorJogador;
    public final int premioEstrelasCajado;
    private final Map<String, Integer> tempoS;
    private final Map<String, Chefe> chefes;

    /**
     * One boss entry: the fight key, its rule name and a private copy of its JSON block.
     */
    public record Chefe(String luta, String regra, JsonObject bloco) {

        /**
         * Fraction read from the block, defaulting to 0.0 when absent.
         */
        public double fracao() {
            return RofLutas.d(bloco, "fracao", 0.0);
        }

        /**
         * Accepts only a lowercase "namespace:path" style id; anything else, including an absent
         * value, becomes an empty string.
         */
        public String rosto() {
            String raw = RofLutas.s(bloco, "rosto", "");
            return raw.matches("^[a-z0-9_.-]+:[a-z0-9_/.-]+$") ? raw : "";
        }
    }

    private RepriseRegras(boolean ativo, double vida, double dano, double grupo, int premio,
                          Map<String, Integer> tempoS, Map<String, Chefe> chefes) {
        this.ativo = ativo;
        this.vida = vida;
        this.dano = dano;
        this.grupoPorJogador = grupo;
        this.premioEstrelasCajado = premio;
        this.tempoS = Collections.unmodifiableMap(tempoS);
        this.chefes = Collections.unmodifiableMap(chefes);
    }

    /**
     * Defaults and ranges: vida 1.6 in 1..5, dano 1.3 in 1..5, grupoPorJogador 0.5 in 0..2, and
     * premioEstrelasCajado 1 in 0..3.
     */
    public static RepriseRegras ler(JsonObject j) {
        boolean ativo = RofLutas.b(j, "ativo", true);
        double vida = RofLutas.faixa(RofLutas.d(j, "vida", 1.6), 1.0, 5.0);
        double dano = RofLutas.faixa(RofLutas.d(j, "dano", 1.3), 1.0, 5.0);
        double grupo = RofLutas.faixa(RofLutas.d(j, "grupoPorJogador", 0.5), 0.0, 2.0);
        JsonObject estrelas = RofLutas.obj(j, "estrelas");
        int premio = (int) RofLutas.faixa(RofLutas.i(estrelas, "premioEstrelasCajado", 1), 0, 3);
        Map<String, Integer> tempo = new LinkedHashMap<>();
        JsonObject tempos = RofLutas.obj(estrelas, "tempoS");
        if (tempos != null) {
            for (Map.Entry<String, JsonElement> e : tempos.entrySet()) {
                // A time that cannot be read as an int is skipped, and readable ones are clamped
                // to 10..3600 seconds.
                try {
                    tempo.put(e.getKey(), (int) RofLutas.faixa(e.getValue().getAsInt(), 10, 3600));
                } catch (RuntimeException ignored) {
                }
            }
        }
        Map<String, Chefe> chefes = new LinkedHashMap<>();
        JsonObject baseChefes = RofLutas.obj(j, "chefes");
        if (baseChefes != null) {
            for (Map.Entry<String, JsonElement> e : baseChefes.entrySet()) {
                // Only keys that RofLutas.ehPrincipal accepts with an object value are kept, and
                // only if regra is 1 to 32 lowercase letters, digits or underscores.
                if (!RofLutas.ehPrincipal(e.getKey()) || !e.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject bloco = e.getValue().getAsJsonObject();
                String regra = RofLutas.s(bloco, "regra", "");
                if (!regra.matches("^[a-z0-9_]{1,32}$")) {
                    continue;
                }
                // deepCopy keeps later edits to the source JSON from reaching the stored block.
                chefes.put(e.getKey(), new Chefe(e.getKey(), regra, bloco.deepCopy()));
            }
        }
        return new RepriseRegras(ativo, vida, dano, grupo, premio, tempo, chefes);
    }

    public List<String> chefes() {
        return new ArrayList<>(chefes.keySet());
    }

    public Chefe chefe(String lutaEntidade) {
        return lutaEntidade == null ? null : chefes.get(RofLutas.semReprise(lutaEntidade));
    }

    public boolean temChefe(String lutaEntidade) {
        return chefe(lutaEntidade) != null;
    }

    public double vidaPara(int jogadores) {
        // Scales health by the players beyond the first: vida 1.6 and grupo 0.5 with 3 players
        // gives 1.6 × (1 + 0.5 × 2) = 3.2, while 0 or 1 player gives 1.6.
        return vida * (1.0 + grupoPorJogador * Math.max(0, jogadores - 1));
    }

    public int tempoS(String lutaEntidade) {
        return tempoS.getOrDefault(RofLutas.semReprise(lutaEntidade), TEMPO_PADRAO_S);
    }

    public String regra(String lutaEntidade) {
        Chefe chefe = chefe(lutaEntidade);
        // Returns an empty string for an unknown or null fight id.
        return chefe == null ? "" : chefe.regra();
    }
}
