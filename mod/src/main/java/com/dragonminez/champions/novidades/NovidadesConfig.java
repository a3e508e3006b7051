/*
 * Turns a JSON text into an immutable config for a trailer and its end-screen card, then answers
 * time-based questions from it. `ler` calls `tentarLer`, which reads each field through
 * type-checked helpers; a field that is missing or malformed gets a default, and only an
 * unreadable root falls back to the whole built-in `PADRAO_JSON`. A file still holding both the
 * 1.5 id and the 1.5 video is moved to the 1.6 trailer, and its old cards are dropped. At runtime
 * `bloqueado`, `cartaoFinal` and `pedido` check the parsed windows against an epoch-millisecond
 * time. No mutable state is shared between calls.
 */
package com.dragonminez.champions.novidades;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Config das Novidades DMZ: id e ligações do trailer e o cartão da tela final. */
public record NovidadesConfig(boolean ativo, boolean esc, Trailer trailer, List<Cartao> telaFinal) {

    /**
     * These are parse-time caps: cards kept by `tentarLer`, characters per locale text in
     * `lingua`, and id length in `limpaId`.
     */
    public static final int MAX_CARTOES = 12;
    public static final int MAX_TEXTO = 160;
    public static final int MAX_ID = 32;

    /** Id e vídeo do arquivo da 1.5; os dois juntos passam para os da 1.6. */
    public static final String ID_V15 = "v15";
    /**
     * Migration needs both the id and this video to match; a 1.5 id paired with a custom video is
     * left as it is.
     */
    public static final String VIDEO_V15 = "dmz_novidades:video/trailer_v15.dmzv";

    /** Intervalo [de, ate) em ms epoch; sem de/ate = sem limite. */
    public record Janela(long de, long ate) {
        /**
         * The interval is half-open. With de=1000 and ate=2000, 1999 is inside and 2000 is not.
         */
        public boolean contem(long agora) { return agora >= de && agora < ate; }
    }

    /** bloquear: janelas sem autoplay. */
    public record Trailer(String id, boolean autoplay, String video, String som, List<Janela> bloquear) {}

    /** tag/titulo: {locale: texto}; linhas: até 3 desses. contagem: ms epoch ou 0. imagem: PNG do jar (vazia = cartão sem imagem). */
    public record Cartao(String id, Janela janela, JsonObject tag, JsonObject titulo,
                         JsonArray linhas, long contagem, String imagem) {}

    // Cartões da 1.5, pulados quando o arquivo da 1.5 é migrado.
    public static final java.util.Set<String> CARTOES_V15 = java.util.Set.of(
            "natal-antes-do-show", "natal-show-agora", "natal-evento");

    /** Valores padrão (1.6). */
    public static final String ID_PADRAO = "v16";
    /**
     * These are the fallbacks when a trailer field is absent, and also the targets when a 1.5 file
     * is migrated.
     */
    public static final String VIDEO_PADRAO = "dmz_novidades:video/trailer_v16.dmzv";
    public static final String SOM_PADRAO = "dmz_novidades:trailer_v16";

    /**
     * The "_leia" key is never read by the parser. `ler` and `tentarLer` detect this constant by
     * reference, so an equal string passed from elsewhere does not count as the default.
     */
    public static final String PADRAO_JSON = """
    {
      "_leia": "Novidades da 1.6 (DMZ). ativo=false desliga tudo. trailer.id: o registro de quem já viu é por este id (trocar o id = todos veem de novo; a 1.6 usa v16, a 1.5 usava v15). trailer.bloquear: janelas sem o automático (toca no login seguinte). telaFinal: o cartão na tela final do trailer, o 1º válido no horário; imagem (opcional) = PNG 320x180 do jar. Horários com fuso (-03:00 = Brasília). /novidades recarregar relê este arquivo.",
      "ativo": true,
      "esc": true,
      "trailer": {
        "id": "v16",
        "autoplay": true,
        "video": "dmz_novidades:video/trailer_v16.dmzv",
        "som": "dmz_novidades:trailer_v16",
        "bloquear": []
      },
      "telaFinal": [
        {
          "id": "torneio-super",
          "ate": "2026-12-06T00:00:00-03:00",
          "imagem": "dmz_novidades:textures/novidades/final_torneio.png",
          "tag": { "pt_br": "TORNEIO", "en_us": "TOURNAMENT", "es_es": "TORNEO", "fr_fr": "TOURNOI" },
          "titulo": { "pt_br": "Torneio Champions Super", "en_us": "Champions Super Tournament", "es_es": "Torneo Champions Super", "fr_fr": "Tournoi Champions Super" },
          "linhas": [
            { "pt_br": "1v1, sábado, 05/12, às 20:00", "en_us": "1v1, Saturday, Dec 5, 8 PM (BRT)", "es_es": "1v1, sábado 05/12, 20:00 (BRT)", "fr_fr": "1v1, samedi 05/12, 20h (BRT)" },
            { "pt_br": "inscrição na aba TORNEIOS do V", "en_us": "sign up in the TOURNAMENTS tab of V", "es_es": "inscripción en la pestaña TORNEOS de la V", "fr_fr": "inscription dans l'onglet TOURNOIS du V" }
          ],
          "contagem": "2026-12-05T20:00:00-03:00"
        },
        {
          "id": "ressurreicao-f",
          "imagem": "dmz_novidades:textures/novidades/final_v16.png",
          "tag": { "pt_br": "SAGA NOVA", "en_us": "NEW SAGA", "es_es": "SAGA NUEVA", "fr_fr": "NOUVELLE SAGA" },
          "titulo": { "pt_br": "A Ressurreição de F", "en_us": "Resurrection of F", "es_es": "La Resurrección de F", "fr_fr": "La Résurrection de F" },
          "linhas": [
            { "pt_br": "40 missões e 10 Segundos Ritos", "en_us": "40 missions and 10 Second Rites", "es_es": "40 misiones y 10 Segundos Ritos", "fr_fr": "40 missions et 10 Seconds Rites" },
            { "pt_br": "a segunda forma divina das 10 raças", "en_us": "the second divine form for all 10 races", "es_es": "la segunda forma divina de las 10 razas", "fr_fr": "la seconde forme divine des 10 races" }
          ]
        }
      ]
    }
    """;

    /**
     * The default text is parsed again on every call; nothing is cached.
     */
    public static NovidadesConfig padrao() {
        return ler(PADRAO_JSON);
    }

    /** parse do json; ilegível = padrão (ou config desligada se o próprio padrão falhar). */
    public static NovidadesConfig ler(String json) {
        NovidadesConfig parsed = tentarLer(json);
        if (parsed != null) return parsed;
        // The reference check stops `padrao()` from calling `ler(PADRAO_JSON)` again without end
        // if the default itself fails to parse.
        if (json == PADRAO_JSON) {
            // O próprio padrão não leu: config desligada, sem recursão.
            return new NovidadesConfig(false, false,
                    new Trailer(ID_PADRAO, false, "", "", List.of()), List.of());
        }
        // An unreadable user file yields the whole default config; nothing from the user file is
        // kept.
        return padrao();
    }

    /** null = ilegível. */
    public static NovidadesConfig tentarLer(String json) {
        JsonObject root;
        // Null input becomes "", which does not parse to an object, so it throws and returns null.
        // A top-level array or primitive is rejected the same way.
        try { root = JsonParser.parseString(json == null ? "" : json).getAsJsonObject(); }
        catch (RuntimeException e) { return null; }

        JsonObject trailerJson = obj(root, "trailer");
        List<Janela> bloqueios = new ArrayList<>();
        // An entry in `bloquear` is dropped without notice if it is not an object or its window is
        // invalid.
        if (trailerJson != null && trailerJson.get("bloquear") instanceof JsonArray bloqueando) {
            for (JsonElement el : bloqueando) {
                if (el instanceof JsonObject j) {
                    Janela janela = janela(j);
                    if (janela != null) bloqueios.add(janela);
                }
            }
        }
        // Only the id is cleaned here; `video` and `som` pass through unchecked.
        String id = limpaId(texto(trailerJson, "id", ID_PADRAO));
        String video = texto(trailerJson, "video", VIDEO_PADRAO);
        String som = texto(trailerJson, "som", SOM_PADRAO);
        // The test runs on the cleaned id, so "V15" in the file also triggers migration.
        boolean idV15Builtin = ID_V15.equals(id) && VIDEO_V15.equals(video);
        if (idV15Builtin) {
            // Arquivo da 1.5 intacto (id e vídeo v15): passa para o trailer da 1.6.
            // Um id próprio fica como está.
            id = ID_PADRAO;
            video = VIDEO_PADRAO;
            som = SOM_PADRAO;
        }
        Trailer trailer = new Trailer(id, bool(trailerJson, "autoplay", true),
                video, som, List.copyOf(bloqueios));

        List<Cartao> cartoes = new ArrayList<>();
        if (root.get("telaFinal") instanceof JsonArray card) {
            for (JsonElement el : card) {
                // Once the cap is reached, every later entry is skipped. Non-object entries are
                // skipped without counting toward the cap.
                if (!(el instanceof JsonObject j) || cartoes.size() >= MAX_CARTOES) continue;
                // These card ids are removed only during migration; in any other file they are
                // ordinary cards.
                if (idV15Builtin && CARTOES_V15.contains(texto(j, "id", ""))) continue;
                Janela janela = janela(j);
                // A card with a time that fails to parse, or with `de` not before `ate`, is left
                // out entirely.
                if (janela == null) continue;
                JsonArray linhas = new JsonArray();
                if (j.get("linhas") instanceof JsonArray l) {
                    for (JsonElement le : l) {
                        // Only the first three object lines are kept. Non-object entries do not
                        // use up one of the three slots.
                        if (le instanceof JsonObject lj && linhas.size() < 3) linhas.add(lingua(lj));
                    }
                }
                // A missing id becomes "cartao", and duplicate ids are allowed. A missing or bad
                // `contagem` becomes 0.
                cartoes.add(new Cartao(texto(j, "id", "cartao"), janela,
                        lingua(obj(j, "tag")), lingua(obj(j, "titulo")), linhas,
                        quando(texto(j, "contagem", ""), 0L), imagem(texto(j, "imagem", ""))));
            }
        }
        // When the migrated file has no valid cards, the default's cards are used instead. The
        // reference check skips this branch while the default itself is being read.
        if (idV15Builtin && cartoes.isEmpty() && json != PADRAO_JSON) {
            // Arquivo da 1.5 sem cartão válido: usa os cartões do padrão.
            cartoes.addAll(padrao().telaFinal());
        }
        // `ativo` and `esc` default to true when they are missing or not booleans.
        return new NovidadesConfig(bool(root, "ativo", true), bool(root, "esc", true), trailer,
                List.copyOf(cartoes));
    }

    /**
     * The trailer is blocked if any window contains `agora`; an empty list never blocks.
     */
    public boolean bloqueado(long agora) {
        for (Janela janela : trailer.bloquear()) if (janela.contem(agora)) return true;
        return false;
    }

    /** Primeiro cartão válido no horário. null = nenhum cartão. */
    public Cartao cartaoFinal(long agora) {
        // File order decides the winner. In the default file the first card has only an end time
        // and the second has no limits, so the second card shows once the first expires.
        for (Cartao cartao : telaFinal) if (cartao.janela().contem(agora)) return cartao;
        return null;
    }

    /** json do pedido: {id, video, som, final?}; final leva tag, titulo, linhas, contagem e imagem. */
    public String pedido(long agora, String alvo) {
        JsonObject obj = new JsonObject();
        // A null or blank target falls back to the configured id; any other target is cleaned
        // first.
        String id = alvo != null && !alvo.isBlank() ? limpaId(alvo) : trailer.id();
        // The video path is built from the target unless the raw target equals the configured id.
        // With id "v16" and target "v15", the video becomes
        // "dmz_novidades:video/trailer_v15.dmzv". A target of "V16" also builds a path, because
        // the comparison is case-sensitive.
        String video = alvo != null && !alvo.isBlank() && !alvo.equals(trailer.id())
                ? "dmz_novidades:video/trailer_" + limpaId(alvo) + ".dmzv" : trailer.video();
        obj.addProperty("id", id);
        obj.addProperty("video", video);
        // The sound always comes from the config, whatever the target is.
        obj.addProperty("som", trailer.som());
        Cartao cartao = cartaoFinal(agora);
        if (cartao != null) {
            JsonObject fin = new JsonObject();
            if (cartao.tag() != null) fin.add("tag", cartao.tag());
            if (cartao.titulo() != null) fin.add("titulo", cartao.titulo());
            // `linhas` is always sent, even as an empty array.
            fin.add("linhas", cartao.linhas());
            // The countdown is sent only while it lies in the future; the 0 used when it is absent
            // is never sent.
            if (cartao.contagem() > agora) fin.addProperty("contagem", cartao.contagem());
            if (!cartao.imagem().isEmpty()) fin.addProperty("imagem", cartao.imagem());
            obj.add("final", fin);
        }
        return obj.toString();
    }

    static Janela janela(JsonObject json) {
        String de = texto(json, "de", "");
        String ate = texto(json, "ate", "");
        // The min and max values stand for open ends, so a window with neither bound contains
        // every time except `Long.MAX_VALUE`. The result is boxed so that null can signal a parse
        // failure.
        Long inicio = de.isBlank() ? Long.valueOf(Long.MIN_VALUE) : ms(de);
        Long fim = ate.isBlank() ? Long.valueOf(Long.MAX_VALUE) : ms(ate);
        // Windows that are empty or reversed are rejected.
        if (inicio == null || fim == null || inicio >= fim) return null;
        return new Janela(inicio, fim);
    }

    /** OffsetDateTime aceita 2026-12-05T20:00:00-03:00 e o Z; horário torto = null. */
    static Long ms(String horario) {
        // A time with no offset fails to parse. The resulting parse exception is a
        // RuntimeException and becomes null.
        try { return OffsetDateTime.parse(horario.trim()).toInstant().toEpochMilli(); }
        catch (RuntimeException e) { return null; }
    }

    /** horário em ms; vazio ou inválido = padrão. */
    static long quando(String horario, long padrao) {
        // Only card countdowns are read through this method.
        if (horario == null || horario.isBlank()) return padrao;
        Long parsed = ms(horario);
        return parsed == null ? padrao : parsed;
    }

    /** imagem: "dominio:caminho.png" curto, minúsculas; torto = vazia. */
    static String imagem(String imagem) {
        // The path is lowercased before the check, so an upper-case path is accepted in its
        // lower-case form.
        String img = imagem == null ? "" : imagem.strip().toLowerCase(java.util.Locale.ROOT);
        // The value must be at most 128 characters, contain no ".." or "//", and be a
        // namespace:path ending in .png. "dmz_novidades:textures/novidades/final_v16.png" passes;
        // "textures/a.png" fails because it has no namespace.
        if (img.length() > 128 || img.contains("..") || img.contains("//")
                || !img.matches("[a-z0-9_.-]+:[a-z0-9_][a-z0-9_./-]*\\.png")) return "";
        return img;
    }

    /** Copia só os textos {locale: texto}, cortados em MAX_TEXTO; nenhum = null. */
    private static JsonObject lingua(JsonObject json) {
        if (json == null) return null;
        JsonObject limpo = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (entry.getValue() instanceof JsonPrimitive prim && prim.isString()) {
                String txt = prim.getAsString();
                // Values that are not strings are dropped, and strings longer than 160 characters
                // are cut to the first 160.
                limpo.addProperty(entry.getKey(), txt.length() > MAX_TEXTO ? txt.substring(0, MAX_TEXTO) : txt);
            }
        }
        // Returning null instead of an empty object lets `pedido` leave out `tag` or `titulo`.
        return limpo.size() == 0 ? null : limpo;
    }

    static String limpaId(String id) {
        // The id is lowercased, then characters outside the allowed set are removed. For example,
        // "Natal 2!" becomes "natal2", and an id left empty becomes `ID_PADRAO`.
        String limpa = id == null ? "" : id.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_.-]", "");
        if (limpa.length() > MAX_ID) limpa = limpa.substring(0, MAX_ID);
        return limpa.isEmpty() ? ID_PADRAO : limpa;
    }

    private static JsonObject obj(JsonObject json, String chave) {
        // A key whose value is the wrong type is treated as missing.
        return json != null && json.get(chave) instanceof JsonObject inner ? inner : null;
    }

    private static String texto(JsonObject json, String chave, String padrao) {
        // A number or boolean under the key is not converted; the default is returned.
        return json != null && json.get(chave) instanceof JsonPrimitive prim && prim.isString()
                ? prim.getAsString() : padrao;
    }

    /**
     * The string "true" is not converted and yields the default.
     */
    private static boolean bool(JsonObject json, String chave, boolean padrao) {
        return json != null && json.get(chave) instanceof JsonPrimitive prim && prim.isBoolean()
                ? prim.getAsBoolean() : padrao;
    }
}
