package com.dragonminez.champions.aura.silhueta;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Ids de paleta conhecidos, lidos do {@code paletas.json} dos assets, com apelidos e validação do texto digitado
 * (paleta, cor {@code #rrggbb} e formato).
 */
public final class AuraSilhuetaPaletaIds {

    private AuraSilhuetaPaletaIds() {}

    /** Fallback declarado — usado só se o {@code paletas.json} não der nenhum id. */
    private static final String[] RESERVA = {
            "instinto_sinal", "instinto_dominado", "deus", "blue", "divina",
            "blue_evolucao", "rose", "ego", "destruicao", "forma"
    };

    /** id pedido (minúsculas) → paleta real. */
    private static final Map<String, String> APELIDOS = Map.ofEntries(
            Map.entry("god", "deus"), Map.entry("ssj_god", "deus"), Map.entry("ssjgod", "deus"),
            Map.entry("super_saiyan_god", "deus"),
            Map.entry("ssj_blue", "blue"), Map.entry("ssjblue", "blue"), Map.entry("azul", "blue"),
            Map.entry("rosa", "rose"), Map.entry("rosé", "rose"), Map.entry("ssj_rose", "rose"),
            Map.entry("generic", "divina"), Map.entry("generica", "divina"), Map.entry("genérica", "divina"),
            Map.entry("divine", "divina"),
            Map.entry("blue_evolution", "blue_evolucao"), Map.entry("evolution", "blue_evolucao"),
            Map.entry("evolucao", "blue_evolucao"),
            Map.entry("ultra_ego", "ego"), Map.entry("ultraego", "ego"),
            Map.entry("destruction", "destruicao"), Map.entry("destruição", "destruicao"),
            Map.entry("hakai", "destruicao"),
            Map.entry("ui", "instinto_sinal"), Map.entry("sign", "instinto_sinal"),
            Map.entry("sinal", "instinto_sinal"), Map.entry("ultra_instinct", "instinto_sinal"),
            Map.entry("instinto", "instinto_sinal"),
            Map.entry("mastered", "instinto_dominado"), Map.entry("dominado", "instinto_dominado"),
            Map.entry("mui", "instinto_dominado"),
            Map.entry("form", "forma"));

    /** Formatos aceites. */
    public static final String[] FORMATOS = { "envelope", "ponta", "coluna" };

    /**
     * Filled once by conhecidas(). Volatile so another thread sees the whole array. Two threads
     * racing may each build the list, and the last write wins.
     */
    private static volatile String[] ids;

    /** Todos os ids de paleta aceites — para listagens e autocomplete. */
    public static String[] ids() {
        // A copy, so callers cannot alter the cached array.
        return conhecidas().clone();
    }

    /**
     * Resolve o que o jogador digitou: aceita o id exacto, o apelido traduzido, e um {@code #rrggbb} junto
     * ({@code divina#7aa7ff}). Devolve {@code null} se não for reconhecível — o motivo está em {@link #motivo}.
     */
    @Nullable
    public static String paleta(@Nullable String texto) {
        if (texto == null || texto.isBlank()) return null;
        // Normalised before any lookup, so "Ultra Ego" and "ultra-ego" both become "ultra_ego" and
        // match the alias keys. Locale.ROOT keeps the lowercasing independent of the default
        // locale.
        String s = texto.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        String sufixo = "";
        // The colour is cut at the first '#': "Divina#7AA7FF" gives suffix "#7aa7ff" and id
        // "divina". A bad colour rejects the whole text, not just the suffix.
        int corte = s.indexOf('#');
        if (corte >= 0) {
            int rgb = hex(s.substring(corte));
            if (rgb < 0) return null;
            // %06x keeps leading zeros, e.g. 0x00ff00 becomes "#00ff00".
            sufixo = String.format(Locale.ROOT, "#%06x", rgb);
            s = s.substring(0, corte);
        }
        // A bare "#rrggbb" with no id means "divina".
        if (s.isEmpty()) s = "divina";
        s = APELIDOS.getOrDefault(s, s);
        // An alias target must still be a known id. If paletas.json lacks "deus", then "god" is
        // rejected too.
        for (String k : conhecidas()) {
            if (k.equals(s)) return s + sufixo;
        }
        return null;
    }

    /** Porque é que {@link #paleta} recusou o texto — para a mensagem do comando. */
    public static String motivo(@Nullable String texto) {
        // Re-runs paleta so the reason never disagrees with the result; "" means the text was
        // accepted.
        if (paleta(texto) != null) return "";
        if (texto == null || texto.isBlank()) return "empty palette (known: " + String.join(", ", conhecidas()) + ")";
        int corte = texto.indexOf('#');
        // The colour is checked before the id, so "xyz#zz" reports the colour, not the unknown
        // palette.
        if (corte >= 0 && hex(texto.substring(corte)) < 0) {
            return "invalid colour in '" + texto + "' (use id#rrggbb)";
        }
        return "unknown palette '" + texto + "' (known: " + String.join(", ", conhecidas()) + ")";
    }

    /** Traduz o formato: {@code ""} para texto vazio, {@code null} se desconhecido. */
    @Nullable
    public static String formato(@Nullable String texto) {
        // Blank gives "" (no choice), which differs from null (unknown text).
        if (texto == null || texto.isBlank()) return "";
        return switch (texto.trim().toLowerCase(Locale.ROOT)) {
            case "envelope", "default", "padrao", "padrão" -> "envelope";
            case "ponta", "tip", "spike", "fan", "leque" -> "ponta";
            case "coluna", "column", "pillar" -> "coluna";
            default -> null;
        };
    }

    /** Lê um RGB {@code rrggbb} (com ou sem {@code #}/{@code 0x}); devolve {@code -1} se inválido. */
    public static int hex(@Nullable String texto) {
        if (texto == null) return -1;
        String h = texto.trim();
        if (h.startsWith("#")) h = h.substring(1);
        else if (h.startsWith("0x") || h.startsWith("0X")) h = h.substring(2);
        // Exactly six digits, so the short "#fff" is rejected. The result is 0..0xFFFFFF, never
        // negative, so -1 cannot be a real colour.
        if (!h.matches("[0-9a-fA-F]{6}")) return -1;
        return Integer.parseInt(h, 16);
    }

    /** O id-base de um pedido ({@code divina#7aa7ff} → {@code divina}). */
    public static String base(String paleta) {
        // Null comes back as null.
        int corte = paleta == null ? -1 : paleta.indexOf('#');
        return corte < 0 ? paleta : paleta.substring(0, corte);
    }

    /** Lista dinâmica do {@code paletas.json} (assets do mod), lida uma vez e guardada em cache. */
    private static String[] conhecidas() {
        String[] cache = ids;
        if (cache != null) return cache;
        Set<String> out = new LinkedHashSet<>();
        try (InputStream in = AuraSilhuetaPaletaIds.class.getResourceAsStream(
                "/assets/dragonminez/aura_silhueta/paletas.json")) {
            if (in != null) {
                JsonObject json = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                    // Keys starting with "_" and entries that are not objects are skipped.
                    if (!e.getKey().startsWith("_") && e.getValue().isJsonObject()) {
                        out.add(e.getKey().toLowerCase(Locale.ROOT));
                    }
                }
            }
        } catch (Exception ignored) {
            // Sem ficheiro legível — usa o fallback declarado.
        }
        // "forma" is always accepted, even if the file omits it. The LinkedHashSet keeps file
        // order and drops a duplicate.
        if (out.isEmpty()) Collections.addAll(out, RESERVA);
        out.add("forma");
        // Cached even when the fallback was used, so the file is read at most once per run.
        ids = cache = out.toArray(new String[0]);
        return cache;
    }
}
