/*
 * Holds the night geography for the Fury block and rebuilds it for each new AmShow. get() spots a
 * show change, starts an asynchronous read of show.json's "furia" block with lerFuria(), and on a
 * later call, once that read has finished, builds a fresh instance through ler(). Until then,
 * get() returns null. ler() overrides a default only when the field is present and has the right
 * type, using obj/num/vet, which fall back quietly. The fendas and the noite_salva events come
 * from the parsed AmShow block, not from the raw JSON.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmPuxaoCalc;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

/**
 * A geografia da noite: lida do objeto {@code "noite"} do bloco da Fúria no {@code show.json},
 * mais as fendas e os eventos {@code noite_salva} do bloco. Sem o arquivo, ficam os padrões desta
 * classe. Refeita a cada novo {@link AmShow}.
 */
final class AmNoiteDados {
    double raioDisco = 22.4;
    double[] palmaRei = {-47.74, -240.03, 225.81};
    double[] olhoPx = {0, 395, -72};
    double[] tapa = null;        // só entra se o JSON trouxer ao menos dois valores
    double palmaK = 1.085, espelhoY = -183.61;

    double[] relCentro = {-10.9, -623.61, 283.1}, relXii = {-10.9, -623.61, 13.1};
    double relRaioXii = 270, relRaio = 332, relReiEsc = 0.372, relEixoAlt = 34;
    double[] solCentro = {29.1, -1943.61, 223.1}, solReiPouso = {-10.9, -1301.61, 19.1};
    double[] solRasgo = {23.1, -853.61, 105.1}, solGancho = {-10.9, -1183.61, 13.1};
    double solRaio = 470, solReiEsc = 0.2325;

    // os tempos de chegada dos eventos noite_salva (NaN → ausente)
    double hitPalma = Double.NaN;
    double chegaMeia = Double.NaN, chegaElo = Double.NaN;

    // as fendas p_palma/p_meianoite/p_sol/p_casa (NaN → ausente) + o destino do tapa
    double garraAbre = Double.NaN, garraT = Double.NaN, tapaAbre = Double.NaN, tapaT = Double.NaN,
            cedeAbre = Double.NaN, cedeT = Double.NaN, casaAbre = Double.NaN, casaPuxa = Double.NaN,
            casaT = Double.NaN;
    String tapaDestino = "meianoite";
    /**
     * True only when the Fury block carried a "noite" object. The fendas and the arrival times can
     * still be filled in when it is false.
     */
    boolean temNoite;

    /**
     * These three statics are read and written only inside get(). The background task runs
     * lerFuria() alone and touches none of them.
     */
    private static AmShow ultimo;
    private static CompletableFuture<JsonObject> futuro;
    private static AmNoiteDados atual;

    static AmNoiteDados get() {
        AmShow show = AmShow.get();
        if (show == null) return null;
        // The show is compared by identity, so any new AmShow object drops the current data and
        // starts a new read, even when its content is the same. get() then returns null until the
        // future completes.
        if (show != ultimo) { ultimo = show; atual = null; futuro = CompletableFuture.supplyAsync(AmNoiteDados::lerFuria); }
        if (atual == null && futuro != null && futuro.isDone()) {
            JsonObject furia = null;
            // A future that finished with an exception makes join() throw. In that case furia
            // stays null, and the new instance keeps every geography default.
            try { furia = futuro.join(); } catch (RuntimeException ignored) { }
            futuro = null;
            AmNoiteDados novo = new AmNoiteDados();
            // show.bloco("furia") may be null. ler() then stops right after the geography, leaving
            // the fendas and the arrival times at NaN.
            novo.ler(furia, show.bloco("furia"));
            atual = novo;
            if (novo.temNoite) AmCliente.LOG.info("[Amanhecer] noite: a ponte da fúria (longa) — tapa {} → {}, casa {}",
                    novo.tapaAbre, novo.tapaDestino, novo.casaT);
        }
        return atual;
    }

    /** Lê o {@code show.json} dos recursos e devolve o bloco da Fúria, ou null. */
    static JsonObject lerFuria() {
        try (InputStream in = AmShow.class.getResourceAsStream("/assets/dragonminez/colheita/amanhecer/show.json")) {
            // A missing resource gives null, which ler() treats as no "noite" object.
            if (in == null) return null;
            JsonObject raiz = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject blocos = raiz.has("blocos") ? raiz.getAsJsonObject("blocos") : null;
            // A "blocos" value that is not an object makes getAsJsonObject throw. The catch below
            // handles it, so it also ends in null.
            return blocos != null && blocos.has("furia") && blocos.get("furia").isJsonObject()
                    ? blocos.getAsJsonObject("furia") : null;
        } catch (Exception ex) {
            AmCliente.LOG.warn("[Amanhecer] noite: o show.json não leu (a ponte usa a geografia padrão): {}", ex.toString());
            return null;
        }
    }

    /** Extrai a noite do bloco da Fúria e as fendas/eventos do bloco; o que faltar fica no padrão. */
    void ler(JsonObject furia, AmShow.Bloco bloco) {
        JsonObject noite = furia != null && furia.has("noite") && furia.get("noite").isJsonObject()
                ? furia.getAsJsonObject("noite") : null;
        temNoite = noite != null;
        if (noite != null) {
            JsonObject disco = obj(noite, "disco"), palma = obj(noite, "palma"),
                    relog = obj(noite, "relogio"), sol = obj(noite, "sol");
            raioDisco = num(disco, "raio", raioDisco);
            palmaRei = vet(palma, "rei", palmaRei);
            olhoPx = vet(palma, "olhoPx", olhoPx);
            palmaK = num(palma, "k", palmaK);
            espelhoY = num(palma, "espelhoY", espelhoY);
            double[] tp = vet(palma, "tapa", null);
            // tapa is kept only with two or more numbers. For example, [5] leaves it null, and a
            // missing key keeps any earlier value.
            if (tp != null && tp.length >= 2) tapa = tp;
            relCentro = vet(relog, "centro", relCentro);
            relXii = vet(relog, "xii", relXii);
            relRaioXii = num(relog, "raioXII", relRaioXii);
            relRaio = num(relog, "raio", relRaio);
            relReiEsc = num(relog, "reiEsc", relReiEsc);
            relEixoAlt = num(relog, "eixoAlt", relEixoAlt);
            solCentro = vet(sol, "centro", solCentro);
            solReiPouso = vet(sol, "reiPouso", solReiPouso);
            solRasgo = vet(sol, "rasgo", solRasgo);
            solGancho = vet(sol, "gancho", solGancho);
            solRaio = num(sol, "raio", solRaio);
            solReiEsc = num(sol, "reiEsc", solReiEsc);
        }
        if (bloco == null) return;
        // When two fendas share an id, the later one overwrites the earlier, in the order of
        // bloco.fendas.
        for (AmPuxaoCalc.Fenda f : bloco.fendas) {
            switch (f.id) {
                case "p_palma" -> { garraAbre = f.abre; garraT = f.t; }
                // tapaDestino changes only when the fenda names a destination. Otherwise it keeps
                // "meianoite".
                case "p_meianoite" -> { tapaAbre = f.abre; tapaT = f.t; if (f.destino != null) tapaDestino = f.destino; }
                case "p_sol" -> { cedeAbre = f.abre; cedeT = f.t; }
                case "p_casa" -> { casaAbre = f.abre; casaPuxa = f.puxa; casaT = f.t; }
                default -> { }
            }
        }
        for (AmShow.Evento evento : bloco.eventos) {
            if (!"noite_salva".equals(evento.tipo)) continue;
            String id = evento.str("id", "");
            // A missing "chega" yields NaN, so a matching id still counts as absent.
            double chega = evento.num("chega", Double.NaN);
            switch (id) {
                case "palma" -> hitPalma = chega;
                case "meianoite" -> chegaMeia = chega;
                case "elo" -> chegaElo = chega;
                default -> { }
            }
        }
    }

    static JsonObject obj(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null;
    }

    static double num(JsonObject o, String k, double padrao) {
        // A primitive that is not numeric, such as "abc", throws in getAsDouble and falls back to
        // padrao.
        try { return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : padrao; }
        catch (RuntimeException ex) { return padrao; }
    }

    static double[] vet(JsonObject o, String k, double[] padrao) {
        if (o == null || !o.has(k) || !o.get(k).isJsonArray()) return padrao;
        JsonArray arr = o.getAsJsonArray(k);
        double[] vet = new double[arr.size()];
        try {
            for (int i = 0; i < vet.length; i++) {
                JsonElement el = arr.get(i);
                // One element that is not a number, such as null or an object, throws here. The
                // whole array then falls back to padrao, not just that entry.
                vet[i] = el.getAsDouble();
            }
        } catch (RuntimeException ex) { return padrao; }
        // An empty array keeps the default, so [] cannot clear a vector. The length is not
        // otherwise checked against the default's length.
        return vet.length == 0 ? padrao : vet;
    }
}
