/*
 * Turns harvest texts on the server into plain strings in a player's language, reading each
 * language's JSON from the classpath once and caching it. t tries the requested language, then
 * pt_br, then the built-in RESERVA strings, and finally returns the key itself. When arguments are
 * given, it formats them with String.format.
 */
package com.dragonminez.champions.garimpo.servidor;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

final class GarimpoTextosServidor {
    private GarimpoTextosServidor() {}

    static final String RECURSO = "/data/dragonminez/garimpo/textos/";
    static final String CHAVE_LIVRE = "gui.dragonminez.planet_boss_bar";
    static final String[] LINGUAS = { "pt_br", "en_us", "es_es", "fr_fr" };
    static final Map<String, String> RESERVA = new LinkedHashMap<>();
    /**
     * A ConcurrentHashMap lets parallel lookups load each language once; failed loads are cached
     * as empty maps, so a missing file is not read again.
     */
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    static {
        // Textos reserva, usados quando a chave falta nos arquivos de idioma.
        RESERVA.put("coleta.srv.doca_combate", "Em combate: a Doca abre em %s s");
        RESERVA.put("coleta.srv.doca_dica", "Doca: aqui ningu\u00e9m ataca. Segure agachar (Shift) %s s para sair da Coleta");
        RESERVA.put("coleta.srv.saida_segurando", "Saindo da Coleta: fique agachado %s s");
        RESERVA.put("coleta.srv.saida_cancelada", "Sa\u00edda cancelada");
        RESERVA.put("coleta.srv.saida_combate", "Em combate: a sa\u00edda libera em %s s");
        RESERVA.put("coleta.srv.saida_capsula", "Entregue ou solte a C\u00e1psula antes de sair");
        RESERVA.put("coleta.srv.barra_saida", "Saindo da Coleta");
        RESERVA.put("coleta.srv.sair_combate", "Em combate: espere %s s na Doca para sair");
    }

    /** Idioma preferido do jogador; pt_br se a preferência não puder ser lida. */
    static String lingua(ServerPlayer player) {
        try {
            return ChampionsLanguagePreference.get(player);
        } catch (RuntimeException | LinkageError sem_rede) {
            return "pt_br";
        }
    }

    /** Texto no idioma pedido, caindo para pt_br, depois para a reserva e por fim para a própria chave. */
    static String t(String idioma, String chave, Object... args) {
        // A null language is read as pt_br.
        Map<String, String> textos = CACHE.computeIfAbsent(
                idioma == null ? "pt_br" : idioma, GarimpoTextosServidor::ler);
        String formato = textos.get(chave);
        if (formato == null) {
            formato = CACHE.computeIfAbsent("pt_br", GarimpoTextosServidor::ler).get(chave);
        }
        if (formato == null) {
            formato = RESERVA.getOrDefault(chave, chave);
        }
        // With no arguments the pattern is returned untouched, so any % sign in it is not
        // processed.
        if (args == null || args.length == 0) {
            return formato;
        }
        try {
            // Locale.ROOT keeps number formatting independent of the server's default locale, and
            // a pattern that does not fit the arguments returns the raw pattern instead of
            // throwing.
            return String.format(Locale.ROOT, formato, args);
        } catch (RuntimeException argumento_invalido) {
            return formato;
        }
    }

    static String t(ServerPlayer player, String chave, Object... args) {
        return t(lingua(player), chave, args);
    }

    /** Lê o JSON de textos do idioma; só valores string entram, o resto é ignorado. Em erro, devolve mapa vazio. */
    static Map<String, String> ler(String idioma) {
        // Only lowercase xx_yy names are accepted, which also keeps path characters out of the
        // resource name; en_us passes, while EN_US or ../x return an empty map.
        if (idioma == null || !idioma.matches("[a-z]{2}_[a-z]{2}")) {
            return Map.of();
        }
        try (InputStream fluxo = GarimpoTextosServidor.class.getResourceAsStream(RECURSO + idioma + ".json")) {
            if (fluxo == null) {
                return Map.of();
            }
            Map<String, String> textos = new HashMap<>();
            try (JsonReader leitor = new JsonReader(new InputStreamReader(fluxo, StandardCharsets.UTF_8))) {
                // The top level must be a JSON object; anything else throws here and ends in an
                // empty map, and nested values are skipped.
                leitor.beginObject();
                while (leitor.hasNext()) {
                    String nome = leitor.nextName();
                    if (leitor.peek() == JsonToken.STRING) {
                        textos.put(nome, leitor.nextString());
                    } else {
                        leitor.skipValue();
                    }
                }
            }
            return textos;
        } catch (IOException | RuntimeException arquivo_ausente) {
            return Map.of();
        }
    }
}
