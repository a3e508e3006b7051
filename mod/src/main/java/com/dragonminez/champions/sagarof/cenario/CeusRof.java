package com.dragonminez.champions.sagarof.cenario;

import com.dragonminez.champions.ceusala.comum.CeuSalaPerfil;
import com.dragonminez.champions.ceusala.comum.CeuSalaPerfis;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code data/dragonminez/sagarof/ceus_rof.json}: os perfis de c\u00e9u dos planetas do ROF,
 * num bloco {@code "perfis"} nomeado pelos ids em {@link #IDS}. Cada perfil \u00e9 lido com
 * {@link CeuSalaPerfis#lerPerfil} e pode partir de um perfil padr\u00e3o via {@code "base"}.
 */
public final class CeusRof {
    private CeusRof() {}

    public static final String RECURSO = "data/dragonminez/sagarof/ceus_rof.json";

    /** Os ids dos planetas do ROF, na ordem em que s\u00e3o lidos. */
    public static final List<String> IDS = List.of("rof_cajado", "rof_inferno", "rof_campo_invasao_crateras",
            "rof_canion_noite", "rof_planeta_noite", "rof_espirro", "rof_ultima_esfera");

    /** Cache. {@code null} = ainda nao leu; a leitura e feita sob demanda. */
    private static volatile Map<String, CeuSalaPerfil> perfis;
    private static volatile String problema = "";
    /**
     * Marks the thread that is loading. A nested perfis() call from the same thread then gets an
     * empty map; because synchronized is reentrant, it would otherwise start a second load.
     */
    private static final ThreadLocal<Boolean> LENDO = new ThreadLocal<>();

    /** Quais destes planetas estao no cache. */
    public static List<String> ids() {
        // The result keeps the order of IDS and lists only the ids that were actually read.
        List<String> ids = new ArrayList<>(IDS);
        ids.retainAll(perfis().keySet());
        return ids;
    }

    /** Copia do perfil do planeta ({@code null} se o id nao e conhecido ou nao foi lido). */
    public static CeuSalaPerfil padrao(String id) {
        // Unknown ids are turned down before anything is loaded.
        if (id == null || !IDS.contains(id)) return null;
        CeuSalaPerfil perfil = perfis().get(id);
        // A copy is returned so callers cannot change the cached profile.
        return perfil == null ? null : perfil.copia();
    }

    /** Por que o arquivo nao leu por inteiro, se houve problema ("" quando ele entrou direito). */
    public static String problema() {
        // Forces the load so problema is filled in.
        perfis();
        return problema;
    }

    private static Map<String, CeuSalaPerfil> perfis() {
        // Checking the volatile field before taking the lock keeps reads after the first load
        // lock-free.
        Map<String, CeuSalaPerfil> lidos = perfis;
        if (lidos != null) return lidos;
        if (Boolean.TRUE.equals(LENDO.get())) return Collections.emptyMap(); // leitura reentrante: mapa vazio
        synchronized (CeusRof.class) {
            if (perfis == null) {
                LENDO.set(Boolean.TRUE);
                List<String> achados = new ArrayList<>();
                Map<String, CeuSalaPerfil> lido;
                try (InputStream stream = CeusRof.class.getClassLoader().getResourceAsStream(RECURSO)) {
                    if (stream == null) achados.add("falta " + RECURSO + " no jar");
                    // A missing resource caches an empty map. This class never resets perfis, so
                    // it is not retried.
                    lido = stream == null ? Collections.emptyMap()
                            : ler(new String(stream.readAllBytes(), StandardCharsets.UTF_8), achados);
                } catch (IOException | RuntimeException e) {
                    // Any read or parse failure also caches an empty map, and the message becomes
                    // the problem text.
                    achados.add(RECURSO + ": " + e.getMessage());
                    lido = Collections.emptyMap();
                } finally {
                    LENDO.remove();
                }
                problema = String.join("; ", achados);
                perfis = lido;
            }
            return perfis;
        }
    }

    /**
     * Le o JSON de perfis.
     *
     * @throws IllegalArgumentException se a raiz nao traz um objeto {@code "perfis"}.
     */
    static Map<String, CeuSalaPerfil> ler(String json, List<String> achados) {
        // A null json is parsed as "", which is not an object and ends in the exception below.
        JsonElement raiz = JsonParser.parseString(json == null ? "" : json);
        if (!raiz.isJsonObject() || !raiz.getAsJsonObject().has("perfis")
                || !raiz.getAsJsonObject().get("perfis").isJsonObject()) {
            throw new IllegalArgumentException("precisa de { \"perfis\": { } }");
        }
        JsonObject lista = raiz.getAsJsonObject().getAsJsonObject("perfis");
        Map<String, CeuSalaPerfil> saida = new LinkedHashMap<>();
        // Only the ids in IDS are read: extra keys are ignored, and a missing one is noted and
        // left out of the map.
        for (String id : IDS) {
            JsonElement entrada = lista.get(id);
            if (entrada == null || !entrada.isJsonObject()) {
                achados.add("perfis." + id + ": falta");
                continue;
            }
            JsonObject obj = entrada.getAsJsonObject();
            // "base" opcional: o perfil parte de um perfil padrao ja existente.
            JsonElement baseEl = obj.get("base");
            String base = baseEl != null && baseEl.isJsonPrimitive() ? baseEl.getAsString() : null;
            CeuSalaPerfil pai = base == null ? null : CeuSalaPerfis.padrao(base);
            // An unknown base is noted, and the profile is then read with no parent.
            if (base != null && pai == null) {
                achados.add("perfis." + id + ".base: \"" + base + "\" nao existe");
            }
            CeuSalaPerfil perfil = CeuSalaPerfis.lerPerfil(obj, pai, achados, "perfis." + id + ".");
            // The id always comes from the key, whatever lerPerfil set.
            perfil.id = id;
            saida.put(id, perfil);
        }
        return Collections.unmodifiableMap(saida);
    }
}
