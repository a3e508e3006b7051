package com.dragonminez.champions.mundo.patrulha;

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
 * Textos das mensagens da Patrulha. Lê as chaves direto de
 * assets/.../lang/&lt;locale&gt;.json via getResourceAsStream, no locale escolhido pelo jogador,
 * com cache por locale.
 */
final class PatrulhaTextos {

    private static final String PREFIXO = "mundo.patrulha.";
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    private PatrulhaTextos() {}

    /** Locale ativo do jogador ou pt-br em erro. */
    static String lingua(ServerPlayer p) {
        try {
            return ChampionsLanguagePreference.get(p);
        } catch (RuntimeException | LinkageError e) {
            // LinkageError is caught too, so a missing preference class still yields pt_br.
            return "pt_br";
        }
    }

    /** Text + parameters in the player's active language. */
    static String t(ServerPlayer p, String chave, Object... args) {
        return t(lingua(p), chave, args);
    }

    /** Traduz só o nome (ou id) de um ponto de patrulha. Nomes que não são chaves de ponto
     *  passam inalterados. */
    static String nomePonto(ServerPlayer p, String nome) {
        return nomePonto(lingua(p), nome);
    }

    static String nomePonto(String lingua, String nome) {
        if (nome == null || nome.isBlank()) {
            return "";
        }
        // Only ids under "mundo.patrulha.ponto." are translated; any other name is returned as is.
        return nome.startsWith(PREFIXO + "ponto.") ? t(lingua, nome) : nome;
    }

    /** Traduz uma chave no {@code lingua} dado (fallback pt-br, depois a chave). */
    static String t(String lingua, String chave, Object... args) {
        // A null locale counts as pt_br. Each locale is parsed once and its map is cached,
        // including the empty map from a missing or unreadable file.
        String v = CACHE.computeIfAbsent(lingua == null ? "pt_br" : lingua, PatrulhaTextos::ler).get(chave);
        if (v == null) {
            v = CACHE.computeIfAbsent("pt_br", PatrulhaTextos::ler).get(chave);
        }
        if (v == null) {
            return chave;
        }
        try {
            // With no args the text skips String.format and only "%%" collapses to "%". A bad
            // pattern or mismatched args returns the raw text instead of throwing.
            return args.length == 0 ? v.replace("%%", "%") : String.format(v, args);
        } catch (RuntimeException e) {
            return v;
        }
    }

    /** Extrai SÓ as chaves {@code mundo.patrulha.*} do JSON do locale (streaming, barato). */
    private static Map<String, String> ler(String lingua) {
        // Only names like "pt_br" (two lowercase letters, underscore, two letters) reach the
        // resource path. Any other value caches an empty map, so t falls back to pt_br.
        if (!lingua.matches("[a-z]{2}_[a-z]{2}")) {
            return Map.of();
        }
        try (InputStream in = PatrulhaTextos.class.getResourceAsStream(
                "/assets/dragonminez/lang/" + lingua + ".json")) {
            if (in == null) {
                return Map.of();
            }
            Map<String, String> m = new HashMap<>();
            try (JsonReader r = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                r.beginObject();
                while (r.hasNext()) {
                    String k = r.nextName();
                    // Values under the prefix that are not strings are skipped like unrelated
                    // keys.
                    if (k.startsWith(PREFIXO) && r.peek() == JsonToken.STRING) {
                        m.put(k, r.nextString());
                    } else {
                        r.skipValue();
                    }
                }
            }
            return Map.copyOf(m);
        } catch (IOException | RuntimeException e) {
            return Map.of();
        }
    }
}
