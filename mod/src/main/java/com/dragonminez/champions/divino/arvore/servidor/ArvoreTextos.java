package com.dragonminez.champions.divino.arvore.servidor;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.dragonminez.champions.divino.arvore.NoDivino;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Os textos da Árvore na língua do jogador: um leitor pequeno das chaves {@code arvore.*} dos
 * {@code lang} em {@code dmz_arvore_divina(_a|_b)}, com {@code pt_br} de reserva.
 */
public final class ArvoreTextos {

    private static final String PREFIXO = "arvore.";

    /** As pastas do lang da árvore (lidas em ordem; a primeira que traz a chave ganha). */
    static final String[] PASTAS = {"dmz_arvore_divina", "dmz_arvore_divina_a", "dmz_arvore_divina_b"};

    /** Mapas já lidos por idioma. */
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    private ArvoreTextos() {}

    /** A língua de quem pede ({@code pt_br} se a preferência falhar). */
    public static String lingua(ServerPlayer player) {
        try {
            return ChampionsLanguagePreference.get(player);
        } catch (RuntimeException | LinkageError ignorado) {
            return "pt_br";
        }
    }

    /**
     * Traduz uma chave: args substituem os placeholders no estilo do Java ({@code %s}); sem args,
     * {@code %%} vira {@code %} único; chave desconhecida devolve a própria chave; formato ruim
     * devolve o template cru.
     */
    public static String t(ServerPlayer player, String chave, Object... args) {
        return t(lingua(player), chave, args);
    }

    public static String t(String lang, String chave, Object... args) {
        String modelo = mapa(lang == null ? "pt_br" : lang).get(chave);
        // The fallback is per key: a key missing in the player's language is looked up in pt_br.
        if (modelo == null) modelo = mapa("pt_br").get(chave);
        if (modelo == null) return chave;
        try {
            // String.format already turns %% into %, so the no-args path does the same by hand.
            // Example: "50%%" becomes "50%".
            return args == null || args.length == 0 ? modelo.replace("%%", "%") : String.format(modelo, args);
        } catch (RuntimeException ignorado) {
            return modelo;
        }
    }

    /** Existe a chave nesta língua ou em {@code pt_br}? */
    public static boolean tem(String lang, String chave) {
        return mapa(lang == null ? "pt_br" : lang).containsKey(chave) || mapa("pt_br").containsKey(chave);
    }

    /** O nome de exibição do nó (o id cru quando falta a chave). */
    public static String nome(String lang, NoDivino no) {
        if (no == null) return "";
        String chave = no.chaveNome();
        return tem(lang, chave) ? t(lang, chave) : no.id();
    }

    /** O motivo de exibição de uma recusa (o id cru só vaza se faltar a linha). */
    public static String motivo(String lang, String id) {
        if (id == null || id.isEmpty()) return "";
        String chave = "arvore.recusa." + id;
        return tem(lang, chave) ? t(lang, chave) : id;
    }

    /**
     * Os ids do "falta" traduzidos um por um ({@code pd:N} e {@code anel:N} têm forma própria; o
     * resto é chave direta), separados por "; ".
     */
    public static String falta(String lang, List<String> ids) {
        if (ids == null || ids.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String f : ids) {
            String rotulo;
            // Example: "pd:120" uses arvore.falta.pd with "120" as its argument, and "anel:2" uses
            // the key arvore.falta.anel.2.
            if (f.startsWith("pd:")) rotulo = t(lang, "arvore.falta.pd", f.substring(3));
            else if (f.startsWith("anel:")) rotulo = t(lang, "arvore.falta.anel." + f.substring(5));
            else rotulo = t(lang, "arvore.falta." + f);
            if (sb.length() > 0) sb.append("; ");
            sb.append(rotulo);
        }
        return sb.toString();
    }

    /** Solta os mapas lidos. */
    public static void esquecer() {
        CACHE.clear();
    }

    private static Map<String, String> mapa(String lang) {
        // Every language is cached after its first read, including unknown ones that yield an
        // empty map. esquecer forces a reread.
        return CACHE.computeIfAbsent(lang, ArvoreTextos::ler);
    }

    private static Map<String, String> ler(String lang) {
        // A rejected name caches an empty map, so every key for it falls back to pt_br.
        if (!lang.matches("[a-z]{2}_[a-z]{2}")) return Map.of(); // só nomes de língua válidos: o caminho nunca escapa do assets
        Map<String, String> fundo = new HashMap<>();
        for (String pasta : PASTAS) {
            try (InputStream in = ArvoreTextos.class.getResourceAsStream("/assets/" + pasta + "/lang/" + lang + ".json")) {
                // A missing file in one folder just moves on to the next folder.
                if (in == null) continue;
                try (JsonReader r = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    r.beginObject();
                    while (r.hasNext()) {
                        String chave = r.nextName();
                        // Keys outside "arvore." and non-string values are skipped without being
                        // read.
                        if (!chave.startsWith(PREFIXO) || r.peek() != JsonToken.STRING) {
                            r.skipValue();
                            continue;
                        }
                        // putIfAbsent lets the first folder in PASTAS win over later ones.
                        fundo.putIfAbsent(chave, r.nextString());
                    }
                }
            } catch (IOException | RuntimeException ignorado) {
                // Uma pasta rasgada não apaga as outras.
            }
        }
        // The cached map is immutable.
        return Map.copyOf(fundo);
    }
}
