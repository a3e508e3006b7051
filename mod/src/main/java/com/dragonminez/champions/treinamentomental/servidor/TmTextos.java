package com.dragonminez.champions.treinamentomental.servidor;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Textos do modo servidor: lemos as chaves
 * {@code treinamento_mental.motivo.vilao_trancado*} do arquivo de idioma do
 * proprio jar, no idioma do jogador escolhido pela
 * {@link ChampionsLanguagePreference}.
 */
public final class TmTextos {
    /** Prefixo das chaves de "vilao trancado" no arquivo de idioma. */
    static final String PREFIXO = "treinamento_mental.motivo.vilao_trancado";

    /** idioma -> (chave -> texto) lido uma vez do jar. */
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    private TmTextos() {}

    /** Idioma do jogador; pt_br se a preferencia nao puder ser lida. */
    static String lingua(ServerPlayer p) {
        try {
            // Any runtime or linkage failure while reading the preference falls back to pt_br, so
            // text lookup never throws here.
            return ChampionsLanguagePreference.get(p);
        } catch (RuntimeException | LinkageError e) {
            return "pt_br";
        }
    }

    /** Texto numa chave do idioma (fallback pt_br; sem %; ou o {@code reserva}). */
    public static String texto(String lingua, String chave, String reserva) {
        // A null language is read as pt_br. The map for each language is built once and cached,
        // including an empty one, so a missing or unreadable file is not retried.
        String v = CACHE.computeIfAbsent(lingua == null ? "pt_br" : lingua, TmTextos::ler).get(chave);
        // A key missing from the player's language is looked up in pt_br before using the
        // fallback.
        if (v == null) v = CACHE.computeIfAbsent("pt_br", TmTextos::ler).get(chave);
        // Blank texts and any text containing '%' are replaced by the caller's fallback.
        return v == null || v.isBlank() || v.indexOf('%') >= 0 ? reserva : v;
    }

    static String texto(ServerPlayer p, String chave, String reserva) {
        return texto(lingua(p), chave, reserva);
    }

    /** Le do jar o trecho {@code {chaves com o prefixo: texto}} do idioma. */
    private static Map<String, String> ler(String lingua) {
        // Only names shaped like "pt_br" are turned into a resource path. Anything else yields an
        // empty map.
        if (!lingua.matches("[a-z]{2}_[a-z]{2}")) return Map.of();
        try (InputStream in = TmTextos.class.getResourceAsStream(
                "/assets/dragonminez/lang/" + lingua + ".json")) {
            if (in == null) return Map.of();
            Map<String, String> m = new HashMap<>();
            try (JsonReader r = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                r.beginObject();
                while (r.hasNext()) {
                    String k = r.nextName();
                    // Only string values whose keys have the prefix are kept. Every other value is
                    // skipped whole so the reader stays at the next key.
                    if (k.startsWith(PREFIXO) && r.peek() == JsonToken.STRING) {
                        m.put(k, r.nextString());
                    } else {
                        r.skipValue();
                    }
                }
            }
            return m;
        } catch (IOException | RuntimeException e) {
            return Map.of();
        }
    }
}
