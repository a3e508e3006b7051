package com.dragonminez.champions.planetabills.cenario;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Config do cenário do Planeta Bills, lida de um JSON editável.
 */
public final class CenarioBillsRegras {

    /** Propriedade do sistema; com "false" o cenário fica desligado. */
    public static final String PROPRIEDADE = "dragonminez.planetabills.cenario";

    /** Propriedade do sistema que força a fase do ciclo dia↔noite ("0" = dia,
     *  "1" = noite). Qualquer outro valor (inclui vazio) = ciclo normal. */
    public static final String PROPRIEDADE_FASE = "dragonminez.planetabills.cenario.fase";

    /** Liga/desliga o cenário inteiro. */
    public boolean ativo = true;

    /** Céu do cenário. */
    public boolean ceu = true;

    /** Astros em órbita. */
    public boolean astros = true;

    /** Nuvens. */
    public boolean nuvens = true;

    /** Névoa. */
    public boolean nevoa = true;

    /** Luz do cenário. */
    public boolean luz = true;

    /** Deixar a noite acontecer. */
    public boolean noite = true;

    /** Partículas. */
    public boolean particulas = true;

    /** Fragmentos. */
    public boolean fragmentos = true;

    /** Base do cenário. */
    public boolean base = true;

    /** Som. */
    public boolean som = true;

    /** Beirada. */
    public boolean beirada = true;

    /** Plano de chegada. */
    public boolean planoChegada = true;

    /** Minutos de um ciclo completo dia→noite→dia. */
    public float cicloMinutos = 20f;

    /** Fração do ciclo (0..0.8) que a noite ocupa. */
    public float noiteParte = 0.24f;

    /** Multiplicador da densidade das partículas (0..2, 1.0 = normal). */
    public float particulasDensidade = 1.0f;

    /** Volume do som (0..2). */
    public float somVolume = 1.0f;

    /** Qualidade: "alta" ou "baixa". */
    public String qualidade = "alta";

    public static final String ARQUIVO = "planeta_bills_cenario.json";

    /** Chaves que esta versão entende; as outras viram aviso. */
    static final Set<String> CHAVES = Set.of(
            "ativo", "ceu", "astros", "nuvens", "nevoa", "luz", "noite",
            "particulas", "fragmentos", "base", "som", "beirada", "planoChegada",
            "cicloMinutos", "noiteParte", "particulasDensidade", "somVolume",
            "qualidade");

    /**
     * Each call returns a new instance, so callers may change it without affecting others.
     */
    public static CenarioBillsRegras padrao() {
        return new CenarioBillsRegras();
    }

    /** Se a propriedade {@link #PROPRIEDADE} desliga o cenário. */
    public static boolean desligadoPorPropriedade() {
        String v = System.getProperty(PROPRIEDADE);
        // Only "false", in any case and with surrounding spaces, turns it off. A missing property
        // or any other value leaves it on.
        return v != null && v.trim().equalsIgnoreCase("false");
    }

    public boolean altaQualidade() {
        // Anything other than exactly "baixa" counts as high. ler only stores "alta" or "baixa",
        // but the field is public.
        return !"baixa".equals(qualidade);
    }

    /** Valor de {@link #PROPRIEDADE_FASE} → fase forçada 0..1 (0 = dia,
     *  1 = noite), ou {@code -1f} quando não vale (ciclo normal). */
    public static float faseForcada(String valor) {
        // Any finite number is accepted, not only 0 and 1: "2" becomes 1, "-3" becomes 0, and
        // "0.5" is mid-transition. parseFloat also reads "NaN" and "Infinity", which is why
        // finiteness is checked.
        if (valor == null || valor.isBlank()) return -1f;
        try {
            float f = Float.parseFloat(valor.trim());
            if (!Float.isFinite(f)) return -1f;
            return Math.max(0f, Math.min(1f, f));
        } catch (NumberFormatException e) {
            return -1f;
        }
    }

    /** Resultado da leitura: as regras prontas e os avisos do que não foi aproveitado. */
    public record Leitura(CenarioBillsRegras regras, List<String> avisos) {}

    /**
     * Lê o JSON e aplica o que entendeu em cima do padrão: valor de tipo errado
     * fica no padrão daquela chave, chave desconhecida vira aviso, número fora da
     * faixa é preso nela. Só lança {@link IllegalArgumentException} quando o texto
     * não é JSON ou a raiz não é um objeto.
     */
    public static Leitura ler(String json) {
        JsonElement raiz;
        try {
            // Null text takes the same path as empty text, so it ends in IllegalArgumentException
            // rather than a NullPointerException.
            raiz = JsonParser.parseString(json == null ? "" : json);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("JSON inválido: " + e.getMessage(), e);
        }
        if (raiz == null || !raiz.isJsonObject())
            throw new IllegalArgumentException("a raiz tem de ser um objeto { }");
        JsonObject o = raiz.getAsJsonObject();

        CenarioBillsRegras r = new CenarioBillsRegras();
        List<String> avisos = new ArrayList<>();

        // Chaves começando com "_" são comentários e ficam de fora.
        for (String chave : o.keySet()) {
            // These keys are not read below either, so their content is free.
            if (chave.startsWith("_")) continue;
            if (!CHAVES.contains(chave))
                avisos.add("chave desconhecida: " + chave);
        }

        // Each read starts from the field's default, so an absent key keeps it.
        r.ativo = bool(o, "ativo", r.ativo, avisos);
        r.ceu = bool(o, "ceu", r.ceu, avisos);
        r.astros = bool(o, "astros", r.astros, avisos);
        r.nuvens = bool(o, "nuvens", r.nuvens, avisos);
        r.nevoa = bool(o, "nevoa", r.nevoa, avisos);
        r.luz = bool(o, "luz", r.luz, avisos);
        r.noite = bool(o, "noite", r.noite, avisos);
        r.particulas = bool(o, "particulas", r.particulas, avisos);
        r.fragmentos = bool(o, "fragmentos", r.fragmentos, avisos);
        r.base = bool(o, "base", r.base, avisos);
        r.som = bool(o, "som", r.som, avisos);
        r.beirada = bool(o, "beirada", r.beirada, avisos);
        r.planoChegada = bool(o, "planoChegada", r.planoChegada, avisos);

        // The limits 2 and 0.8 match the floor and the cap that fase applies, so any value
        // accepted here is used unchanged there.
        r.cicloMinutos = num(o, "cicloMinutos", r.cicloMinutos, 2f, 240f, avisos);
        r.noiteParte = num(o, "noiteParte", r.noiteParte, 0f, 0.8f, avisos);
        r.particulasDensidade = num(o, "particulasDensidade", r.particulasDensidade, 0f, 2f, avisos);
        r.somVolume = num(o, "somVolume", r.somVolume, 0f, 2f, avisos);

        if (o.has("qualidade")) {
            String q = texto(o.get("qualidade"));
            // texto trims and lowercases, so " ALTA " is accepted. A non-string or JSON null warns
            // and keeps the default.
            if (q == null || (!q.equals("alta") && !q.equals("baixa")))
                avisos.add("qualidade: use \"alta\" ou \"baixa\" (fica " + r.qualidade + ")");
            else
                r.qualidade = q;
        }
        // The list holds unknown keys first, then problems in the fixed order of the reads above.
        return new Leitura(r, avisos);
    }

    /** JSON de exemplo com os valores padrão. */
    public static String exemplo() {
        return """
                {
                  "ativo": true,
                  "ceu": true,
                  "astros": true,
                  "nuvens": true,
                  "nevoa": true,
                  "luz": true,
                  "noite": true,
                  "particulas": true,
                  "fragmentos": true,
                  "base": true,
                  "som": true,
                  "beirada": true,
                  "planoChegada": true,
                  "cicloMinutos": 20,
                  "noiteParte": 0.24,
                  "particulasDensidade": 1.0,
                  "somVolume": 1.0,
                  "qualidade": "alta"
                }
                """;
    }

    static boolean bool(JsonObject o, String k, boolean def, List<String> avisos) {
        if (!o.has(k)) return def;
        JsonElement v = o.get(k);
        // JSON null and the string "true" both fail this test and keep the default.
        if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isBoolean()) {
            avisos.add(k + ": tem de ser true ou false (fica " + def + ")");
            return def;
        }
        return v.getAsBoolean();
    }

    static float num(JsonObject o, String k, float def, float min, float max, List<String> avisos) {
        if (!o.has(k)) return def;
        JsonElement v = o.get(k);
        if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) {
            avisos.add(k + ": tem de ser número (fica " + def + ")");
            return def;
        }
        float n = v.getAsFloat();
        // A number too large for a float arrives as infinity and is caught here.
        if (!Float.isFinite(n)) {
            avisos.add(k + ": número inválido (fica " + def + ")");
            return def;
        }
        if (n < min || n > max) {
            // Locale.ROOT keeps a dot as the decimal separator in the warning.
            avisos.add(String.format(java.util.Locale.ROOT, "%s: %.3f fora de %.3f..%.3f (preso na faixa)", k, n, min, max));
            // Out-of-range numbers are clamped and kept, unlike wrong types, which fall back to
            // the default.
            n = Math.max(min, Math.min(max, n));
        }
        return n;
    }

    static String texto(JsonElement v) {
        if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString()) return null;
        return v.getAsString().trim().toLowerCase(java.util.Locale.ROOT);
    }
}
