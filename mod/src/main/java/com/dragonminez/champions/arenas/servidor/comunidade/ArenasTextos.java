package com.dragonminez.champions.arenas.servidor.comunidade;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.dragonminez.champions.api.mission.ChampionsMissionRegistry;
import com.dragonminez.champions.api.mission.MissionDefinition;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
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
 * Caches saga names per language, read from the dmz language files, and builds readable names for
 * sagas and missions. Every lookup falls back to something printable.
 */
final class ArenasTextos {

    private ArenasTextos() {
    }

    /** Idioma do jogador; se a preferência falhar, português. */
    static String lingua(final ServerPlayer p) {
        try {
            return ChampionsLanguagePreference.get(p);
        } catch (final RuntimeException | LinkageError ignorada) {
            return "pt_br";
        }
    }

    /** Nome da saga, traduzido para o idioma do jogador pela chave do próprio `QuestRegistry`. */
    static String saga(final ServerPlayer p, final String id) {
        String chave = null;
        try {
            final Saga s = QuestRegistry.getSaga(id);
            if (s != null) chave = s.getName();
        } catch (final RuntimeException | LinkageError ignorada) {
        }
        // With no registered name, the key is the prefix plus the id. It has dots and, for an id
        // without spaces, goes through translation below.
        if (chave == null || chave.isBlank()) chave = PREFIXO_SAGA + id;
        // Chave de tradução bruta resolve pelos arquivos de idioma do dmz.
        if (!chave.contains(" ") && chave.contains(".")) {
            final String t = traduzir(lingua(p), chave);
            return t != null ? t : bonito(id);
        }
        return chave;
    }

    /** Nome de missão já resolvido para o idioma do jogador. */
    static String missao(final ServerPlayer p, final String id) {
        try {
            final MissionDefinition d = ChampionsMissionRegistry.get(id);
            if (d != null) {
                final String t = d.title().resolve(lingua(p));
                if (t != null && !t.isBlank()) return t;
            }
        } catch (final RuntimeException | LinkageError ignorada) {
        }
        return bonito(id);
    }

    /** Tradução de uma chave de saga, com o português como reserva, ou `null`. */
    static String traduzir(final String lingua, final String chave) {
        if (chave == null || !chave.startsWith(PREFIXO_SAGA)) return null;
        // A null language is treated as pt_br.
        final Map<String, String> dados = SAGAS.computeIfAbsent(
                lingua == null ? "pt_br" : lingua, ArenasTextos::ler);
        final String v = dados.get(chave);
        // A key missing in the player's language is looked up again in pt_br. The result is null
        // only if both lack it.
        return v != null ? v : SAGAS.computeIfAbsent("pt_br", ArenasTextos::ler).get(chave);
    }

    private static Map<String, String> ler(final String lingua) {
        // A chave de idioma entra em caminho de recurso: só servem códigos do jeito de um idioma.
        if (!lingua.matches("[a-z]{2}_[a-z]{2}")) return Map.of();
        try (InputStream in = ArenasTextos.class.getResourceAsStream(
                "/assets/dragonminez/lang/" + lingua + ".json")) {
            if (in == null) return Map.of();
            final Map<String, String> m = new HashMap<>();
            // Só os nomes de saga são guardados.
            try (JsonReader r = new JsonReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                r.beginObject();
                while (r.hasNext()) {
                    final String k = r.nextName();
                    // Non-string values are skipped. For a repeated key, the last value wins.
                    if (k.startsWith(PREFIXO_SAGA) && r.peek() == JsonToken.STRING) {
                        m.put(k, r.nextString());
                    } else {
                        r.skipValue();
                    }
                }
            }
            return Map.copyOf(m);
        } catch (final IOException | RuntimeException falha) {
            return Map.of();
        }
    }

    /** Id legível: sublinhados viram espaços. */
    static String bonito(final String id) {
        // For example, "frieza_saga" becomes "frieza saga". Null becomes "".
        return id == null ? "" : id.replace('_', ' ');
    }

    /**
     * Concurrent map, so computeIfAbsent loads each language at most once even with parallel
     * callers. Empty maps are cached too, so a missing or unreadable file is not read again.
     */
    private static final Map<String, Map<String, String>> SAGAS = new ConcurrentHashMap<>();
    private static final String PREFIXO_SAGA = "dmz.saga.";
}
