/*
 * Works out health and damage multipliers for a boss fight at a given mission step (degrau). alvo
 * gives the wanted multipliers from the P2 saga block, and jaAplicado gives the ones already
 * recorded in the saga config's numeros.lutas block. razao divides the two, so only the difference
 * is applied. agora ties these together from live config and falls back to 1 on any error. blocoP2
 * reads the config value first and the bundled JSON resource second.
 */
package com.dragonminez.champions.sagarof.lutas;

import com.dragonminez.champions.divino.patamar2.Patamar2Portas;
import com.dragonminez.champions.sagarof.missoes.RofSagaConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class RofDegrau {

    private RofDegrau() {}

    public record Fatores(double vida, double dano) {
        public static final Fatores UM = new Fatores(1, 1);
    }

    /**
     * Below the start step both factors are 1. From that step on, vida defaults to 1.2 and dano to
     * 1.1, each clamped to 1..10.
     */
    public static Fatores alvo(JsonObject cfg, JsonObject infra, int degrau) {
        if (degrau < desde(cfg, infra)) return Fatores.UM;
        return new Fatores(
                RofLutas.faixa(RofLutas.d(cfg, "vida", 1.2), 1, 10),
                RofLutas.faixa(RofLutas.d(cfg, "dano", 1.1), 1, 10));
    }

    /**
     * infra's degrauDaMissao wins over cfg's chefesDesdeMissao. With neither present,
     * Integer.MAX_VALUE means the factors never start.
     */
    public static int desde(JsonObject cfg, JsonObject infra) {
        return RofLutas.i(infra, "degrauDaMissao", RofLutas.i(cfg, "chefesDesdeMissao", Integer.MAX_VALUE));
    }

    public static Fatores jaAplicado(JsonObject infra, int degrau) {
        if (infra == null) return Fatores.UM;
        if (degrau < RofLutas.i(infra, "degrauDaMissao", Integer.MAX_VALUE)) return Fatores.UM;
        // Floored at 1e-6, so razao never divides by zero or by a negative.
        return new Fatores(
                Math.max(1e-6, RofLutas.d(infra, "fatorVida", 1.0)),
                Math.max(1e-6, RofLutas.d(infra, "fatorDano", 1.0)));
    }

    public static Fatores razao(JsonObject cfg, JsonObject infra, int degrau) {
        Fatores alvo = alvo(cfg, infra, degrau);
        Fatores agora = jaAplicado(infra, degrau);
        // Example: wanted health 1.2 over an applied 1.5 gives 0.8, which scales the applied value
        // back down.
        return new Fatores(alvo.vida() / agora.vida(), alvo.dano() / agora.dano());
    }

    public static Fatores agora(int degrau) {
        // Steps of zero or below, and any runtime or linkage error while reading config, give
        // factor 1.
        if (degrau <= 0) return Fatores.UM;
        try {
            JsonObject lutas = RofLutas.obj(RofLutas.obj(RofSagaConfig.get(), "numeros"), "lutas");
            return razao(blocoP2(), lutas, degrau);
        } catch (RuntimeException | LinkageError ignorada) {
            return Fatores.UM;
        }
    }

    static JsonObject blocoP2() {
        try {
            String raw = Patamar2Portas.config().valor("saga");
            if (raw != null && !raw.isBlank()) {
                JsonElement el = JsonParser.parseString(raw);
                if (el.isJsonObject()) return el.getAsJsonObject();
            }
        } catch (RuntimeException ignorada) {
            // cai no fallback do jar
        }
        JsonObject jar = jarP2();
        // Falls back to the jar's saga block, or to an empty object when the resource cannot be
        // read.
        return jar == null ? new JsonObject() : RofLutas.obj(jar, "saga");
    }

    private static JsonObject jarP2() {
        try (InputStream in = RofDegrau.class.getResourceAsStream(
                "/data/dragonminez/divino/divino_patamar2.json")) {
            // A missing resource, non-object JSON or any read error all return null.
            if (in == null) return null;
            JsonElement el = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
