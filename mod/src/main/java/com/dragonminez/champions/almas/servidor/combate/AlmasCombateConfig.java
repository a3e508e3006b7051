/*
 * Keeps the soul combat settings in one volatile reference, loaded from almas_combate.json in the
 * dragonminez config folder. get installs defaults on first use, then loads the file and logs each
 * result line, while recarregar reloads on demand and hands the lines back. carregar reads the
 * file through AlmasConfigArquivo with the defaults' JSON as template, parses it, and replaces the
 * current set only when erros finds nothing. Otherwise, or on any exception, the previous values
 * stay.
 */
package com.dragonminez.champions.almas.servidor.combate;

import com.dragonminez.champions.almas.comum.AlmaCombateConfig;
import com.dragonminez.champions.almas.comum.AlmasConfigArquivo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Configuração de combate das almas: pesos do chamado, PvP e o Golpe em Dupla, lida de almas_combate.json.
 */
public final class AlmasCombateConfig {
    private AlmasCombateConfig() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static volatile AlmaCombateConfig atual;

    public static final String NOME = "almas_combate.json";

    static AlmaCombateConfig get() {
        // The volatile field is read once, so the null check and the return work on the same
        // object.
        AlmaCombateConfig c = atual;
        if (c == null) {
            /* Os padrões valem até a leitura do arquivo terminar. */
            c = new AlmaCombateConfig();
            // Defaults are stored before loading because carregar sets atual only on success, so a
            // rejected or unreadable file leaves these defaults in place.
            atual = c;
            for (String linha : carregar(net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get()
                    .resolve("dragonminez"))) {
                LogUtils.getLogger().info("[DMZ almas] {}", linha);
            }
            // Read again, since a successful carregar replaced atual with the sanitized parsed
            // set.
            c = atual;
        }
        return c;
    }

    /** Relê o almas_combate.json, valida, e devolve as linhas do resultado. */
    public static List<String> recarregar() {
        // Nothing is logged here; the caller gets the lines.
        return carregar(net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get().resolve("dragonminez"));
    }

    /** Resumo legível dos pesos do chamado e do Golpe em Dupla. */
    public static List<String> resumo() {
        AlmaCombateConfig c = get();
        // A null duplas array is reported as 0 pairs.
        return List.of(
                "Chamado: pesos " + c.pesoAssalto + " / " + c.pesoGuarda + " / " + c.pesoApoio + " / " + c.pesoCaca
                        + " (Assalto, Guarda, Apoio, Caça), PvP " + (c.pvpLigado ? "ligado" : "desligado"),
                "Golpe em Dupla: fator " + c.duplaFator + (c.duplaLigada ? "" : " (desligado)")
                        + ", " + (c.duplas == null ? 0 : c.duplas.length) + " pares de Duplas");
    }

    /** Troca o conjunto de uma vez. Os valores saneados, sempre. */
    static void usar(AlmaCombateConfig c) {
        // Passing null clears the set, so the next get loads the file again.
        atual = c == null ? null : c.saneada();
    }

    /** Lê, acrescenta chave nova, valida, promove. Recusa com o motivo, sem queimar valor antigo. */
    static List<String> carregar(Path pasta) {
        List<String> linhas = new ArrayList<>();
        try {
            // The defaults' JSON is the template the reader compares against, which is how it
            // reports keys it added and whether it created the file.
            AlmasConfigArquivo.Leitura l = AlmasConfigArquivo.ler(pasta.resolve(NOME),
                    GSON.toJsonTree(new AlmaCombateConfig()).getAsJsonObject());
            if (l.criado()) {
                linhas.add(NOME + ": criado com os padrões");
            }
            if (!l.acrescentadas().isEmpty()) {
                linhas.add(NOME + ": acrescentei " + l.acrescentadas());
            }
            AlmaCombateConfig lido = GSON.fromJson(l.json(), AlmaCombateConfig.class);
            List<String> erros = erros(lido);
            if (!erros.isEmpty()) {
                linhas.add("ERRO " + NOME + ": recusado, valores anteriores mantidos: " + String.join("; ", erros));
                return linhas;
            }
            // Only a set with zero errors is promoted, and only in its sanitized form.
            atual = lido.saneada();
            linhas.add(NOME + ": ok");
        } catch (Exception falha) {
            // Any exception, parse errors included, ends here without touching atual.
            linhas.add("ERRO " + NOME + ": ilegível, valores anteriores mantidos: " + AlmasConfigArquivo.motivo(falha));
        }
        return linhas;
    }

    /** Os erros de valor: chave, o que foi escrito, o limite; e os pares de Duplas inválidos. */
    static List<String> erros(AlmaCombateConfig c) {
        List<String> e = new ArrayList<>();
        // Round trip: serialize, deserialize, sanitize, serialize again. A key that saneada
        // changed from x to y yields "key = x, o limite é y".
        JsonObject antes = GSON.toJsonTree(c).getAsJsonObject();
        JsonObject depois = GSON
                .toJsonTree(GSON.fromJson(antes, AlmaCombateConfig.class).saneada()).getAsJsonObject();
        for (Map.Entry<String, JsonElement> x : antes.entrySet()) {
            // Keys missing after sanitizing are skipped rather than reported.
            JsonElement d = depois.get(x.getKey());
            if (d != null && !igual(x.getValue(), d)) {
                e.add(x.getKey() + " = " + x.getValue() + ", o limite é " + d);
            }
        }
        if (c.duplas != null) {
            for (String[] par : c.duplas) {
                // A pair needs exactly two non-null ids, each with a colon, and they must differ,
                // so ["a:b","a:b"] is rejected.
                if (par == null || par.length != 2 || par[0] == null || par[1] == null
                        || !par[0].contains(":") || !par[1].contains(":") || par[0].equals(par[1])) {
                    e.add("duplas: par inválido " + GSON.toJson(par));
                }
            }
        }
        return e;
    }

    private static boolean igual(JsonElement a, JsonElement b) {
        if (a.isJsonPrimitive() && b.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber()
                && b.getAsJsonPrimitive().isNumber()) {
            // Numbers match within 1e-9, so tiny floating-point differences from the round trip
            // are not reported as limit errors.
            return Math.abs(a.getAsDouble() - b.getAsDouble()) < 1e-9;
        }
        return a.equals(b);
    }
}
