package com.dragonminez.champions.vitrines;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Configuração paroquial do Bloco A (vitrines 1 e 4).
 * Lida de {@code config/dragonminez/vitrines.json}.
 *
 * <p>O arquivo traz o INTERRUPTOR master na raiz e uma seção por vitrine:
 *
 * <pre>{@code
 * {
 *   "ativo": true,
 *   "v1": { ... },
 *   "v4": { ... }
 * }
 * }</pre>
 *
 * O JSON é tolerante: arquivo ausente, inválido ou mal formado usa os padrões
 * silenciosamente, e um erro de classloading na leitura também cai nos padrões.
 * A propriedade de sistema {@code -Ddragonminez.champions.vitrines=false} desliga
 * todas as vitrines, ganhando do arquivo.
 */
public final class VitrinesConfig {

    /** Propriedade de sistema que desliga todas as vitrines. */
    public static final String PROPRIEDADE = "dragonminez.champions.vitrines";

    /**
     * @param ativo            interruptor master
     * @param v1GravidadeFator fator da gravidade da vitrine 1, limitado a [1, 6]
     * @param v4GatilhoVida    fração de vida do gatilho da vitrine 4, limitada a [0.15, 0.8]
     * @param v4PisoVida       fração de vida do piso, sempre ao menos 0.03 abaixo do gatilho
     * @param v4VidaMult       multiplicador de vida, limitado a [0.1, 10]
     * @param v4MeleeMult      multiplicador de dano melee, limitado a [0.1, 3]
     * @param v4KiMult         multiplicador de Ki, limitado a [0.1, 3]
     */
    public record Dados(
        boolean ativo,
        boolean v1Gravidade, double v1GravidadeFator, boolean v4Ritual,
        double v4GatilhoVida, double v4PisoVida,
        double v4VidaMult, double v4MeleeMult, double v4KiMult) {
        public static Dados padrao() {
            return new Dados(true,
                true, 2.2,
                true, 0.35, 0.12,
                1.0, 1.15, 1.15);
        }
    }

    /**
     * Volatile so a reload is published to other threads without locking.
     */
    private static volatile Dados dados = Dados.padrao();
    private static volatile boolean lido = false;

    private VitrinesConfig() {}

    public static Dados dados() {
        garantir();
        return dados;
    }

    /** Interruptor master do bloco — a propriedade de sistema falsa mata tudo. */
    public static boolean ativo() {
        garantir();
        String prop = System.getProperty("dragonminez.champions.vitrines");
        // Only "false" (trimmed, any case) disables; the property is checked per call.
        if (prop != null && "false".equalsIgnoreCase(prop.trim())) return false;
        return dados.ativo();
    }

    private static void garantir() {
        if (!lido) recarregar();
    }

    public static synchronized void recarregar() {
        // Marked read before parsing, so a failed read is not retried until recarregar is called
        // explicitly.
        lido = true;
        JsonObject json = null;
        try {
            Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("vitrines.json");
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    JsonElement raiz = JsonParser.parseReader(reader);
                    if (raiz.isJsonObject()) json = raiz.getAsJsonObject();
                }
            }
        } catch (Exception | LinkageError ignored) {
            json = null;
        }
        dados = ler(json);
    }

    /** Puro: lê o JSON (testável sem API do Forge). */
    public static Dados ler(JsonObject json) {
        Dados padrao = Dados.padrao();
        if (json == null) return padrao;
        JsonObject v1 = obj(json, "v1");
        JsonObject v4 = obj(json, "v4");
        // O piso é limitado pelo gatilho, por isso o gatilho é lido antes.
        double gatilho = lim(d(v4, "gatilhoVida", padrao.v4GatilhoVida()), 0.15, 0.80, padrao.v4GatilhoVida());
        // Example: gatilhoVida 0.9 is clamped to 0.80, so pisoVida 0.5 is capped at 0.77. With
        // gatilho at its minimum of 0.15, the piso range is [0.02, 0.12], and the fallback
        // min(0.12, 0.12) still fits.
        return new Dados(
            b(json, "ativo", padrao.ativo()),
            b(v1, "gravidade", padrao.v1Gravidade()),
            lim(d(v1, "gravidadeFator", padrao.v1GravidadeFator()), 1.0, 6.0, padrao.v1GravidadeFator()),
            b(v4, "ritual", padrao.v4Ritual()),
            gatilho,
            lim(d(v4, "pisoVida", padrao.v4PisoVida()), 0.02, gatilho - 0.03, Math.min(padrao.v4PisoVida(), gatilho - 0.03)),
            lim(d(v4, "vidaMult", padrao.v4VidaMult()), 0.10, 10.0, padrao.v4VidaMult()),
            lim(d(v4, "meleeMult", padrao.v4MeleeMult()), 0.10, 3.0, padrao.v4MeleeMult()),
            lim(d(v4, "kiMult", padrao.v4KiMult()), 0.10, 3.0, padrao.v4KiMult()));
    }

    /** Gerador com TODOS os parâmetros nos valores padrão. */
    public static JsonObject exemplo() {
        Dados d = Dados.padrao();
        JsonObject raiz = new JsonObject();
        JsonObject v1 = new JsonObject();
        JsonObject v4 = new JsonObject();
        raiz.addProperty("ativo", d.ativo());
        v1.addProperty("gravidade", d.v1Gravidade());
        v1.addProperty("gravidadeFator", d.v1GravidadeFator());
        v4.addProperty("ritual", d.v4Ritual());
        v4.addProperty("gatilhoVida", d.v4GatilhoVida());
        v4.addProperty("pisoVida", d.v4PisoVida());
        v4.addProperty("vidaMult", d.v4VidaMult());
        v4.addProperty("meleeMult", d.v4MeleeMult());
        v4.addProperty("kiMult", d.v4KiMult());
        raiz.add("v1", v1);
        raiz.add("v4", v4);
        return raiz;
    }

    private static JsonObject obj(JsonObject json, String chave) {
        JsonElement el = json.get(chave);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
    }

    private static boolean b(JsonObject json, String chave, boolean padrao) {
        JsonElement el = json.get(chave);
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean()
            ? el.getAsBoolean() : padrao;
    }

    /**
     * Numeric strings such as "2.5" are accepted because getAsDouble parses them. Booleans and
     * non-numeric strings throw and fall back to the default.
     */
    private static double d(JsonObject json, String chave, double padrao) {
        JsonElement el = json.get(chave);
        try {
            return el != null && el.isJsonPrimitive() ? el.getAsDouble() : padrao;
        } catch (RuntimeException e) {
            return padrao;
        }
    }

    private static double lim(double valor, double min, double max, double padrao) {
        // NaN or infinite input, including the strings "NaN" and "Infinity", takes the default
        // instead of being clamped. The default itself is not clamped.
        if (Double.isNaN(valor) || Double.isInfinite(valor)) return padrao;
        return Math.max(min, Math.min(max, valor));
    }
}
