/*
 * Loads the invisible-player diagnostic settings from a UTF-8 JSON file. ler creates the file with
 * defaults when it is absent; otherwise it passes the text to deTexto, which starts from a default
 * instance and replaces each field only when the bool or inteiro helper accepts the value,
 * recording a warning for every rejected key. json writes the same keys back, plus a help entry,
 * and resumo gives a one-line summary. Read and parse failures still produce a usable object
 * holding defaults.
 */
package com.dragonminez.champions.invisivel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuração do diagnóstico de jogador invisível, lida do JSON com os valores validados campo a campo
 * (o que for inválido fica no padrão e vira aviso).
 */
public final class InvisivelConfig {

    /** Arquivo de configuração deste recurso. */
    public static final String ARQUIVO = "dragonminez/invisivel.json";

    /**
     * Pretty printing keeps the generated file readable, and turning off HTML escaping keeps
     * characters such as the apostrophes and '=' in the help text literal instead of writing them
     * as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * These initial values are the fallbacks, because deTexto passes each field's current value as
     * the default for its key.
     */
    public boolean ligado = true;
    public boolean logConsole = true;
    public int logPorMinuto = 120;
    public int janelaPiscadaSegundos = 10;
    public boolean registrarLonge = false;
    public boolean varrer = true;
    public int presoSegundos = 3;
    public int margemAlcance = 8;
    public boolean corrigirPreso = true;
    public boolean respeitarBukkitHide = false;
    public boolean amostrarInvisivel = true;
    public int maxEventos = 4000;

    /** Leitura resultante: o objeto (sempre utilizavel, padrões no lugar do inválido) e os erros vistos. */
    public record Leitura(InvisivelConfig config, List<String> avisos) {}

    public static Leitura ler(Path caminho) {
        List<String> avisos = new ArrayList<>();
        InvisivelConfig padrao = new InvisivelConfig();
        // A null path returns defaults plus a warning, so callers never receive a null config.
        if (caminho == null) return new Leitura(padrao, List.of("sem caminho"));
        try {
            // A missing file is created with the defaults, and that run reports it as a warning
            // rather than reading it back.
            if (!Files.exists(caminho)) {
                Files.createDirectories(caminho.getParent());
                Files.writeString(caminho, padrao.json(), StandardCharsets.UTF_8);
                return new Leitura(padrao, List.of("criado com os padrões: " + caminho));
            }
            String cru = Files.readString(caminho, StandardCharsets.UTF_8);
            return new Leitura(deTexto(cru, avisos), avisos);
        } catch (IOException | RuntimeException e) {
            // Catching RuntimeException as well makes any unexpected failure return a fresh
            // default instance.
            avisos.add("falha ao ler " + caminho + ": " + e.getMessage() + " (valem os padrões)");
            return new Leitura(new InvisivelConfig(), avisos);
        }
    }

    /** Sanitiza a partir do texto JSON (campo a campo: um erro não derruba o resto). */
    public static InvisivelConfig deTexto(String cru, List<String> avisos) {
        InvisivelConfig c = new InvisivelConfig();
        JsonObject iv;
        try {
            // Null text is parsed as empty. That text, or any top-level value that is not an
            // object, such as an array, makes getAsJsonObject throw, so the whole config falls
            // back to defaults.
            iv = JsonParser.parseString(cru == null ? "" : cru).getAsJsonObject();
        } catch (RuntimeException e) {
            if (avisos != null) avisos.add("JSON inválido (valem os padrões): " + e.getMessage());
            return c;
        }
        // Keys are checked independently. For example, "preso_segundos": 0 is below its minimum of
        // 1, so that key keeps 3 and adds a warning while the other keys still apply.
        c.ligado = bool(iv, "ligado", c.ligado, avisos);
        c.logConsole = bool(iv, "log_console", c.logConsole, avisos);
        c.logPorMinuto = inteiro(iv, "log_por_minuto", c.logPorMinuto, 0, 100000, avisos);
        c.janelaPiscadaSegundos = inteiro(iv, "janela_piscada_segundos", c.janelaPiscadaSegundos, 1, 600, avisos);
        c.registrarLonge = bool(iv, "registrar_longe", c.registrarLonge, avisos);
        c.varrer = bool(iv, "varrer", c.varrer, avisos);
        c.presoSegundos = inteiro(iv, "preso_segundos", c.presoSegundos, 1, 600, avisos);
        c.margemAlcance = inteiro(iv, "margem_alcance", c.margemAlcance, 0, 64, avisos);
        c.corrigirPreso = bool(iv, "corrigir_preso", c.corrigirPreso, avisos);
        c.respeitarBukkitHide = bool(iv, "respeitar_bukkit_hide", c.respeitarBukkitHide, avisos);
        c.amostrarInvisivel = bool(iv, "amostrar_invisivel", c.amostrarInvisivel, avisos);
        c.maxEventos = inteiro(iv, "max_eventos", c.maxEventos, 100, 100000, avisos);
        return c;
    }

    /** A configuração como JSON formatado, com o texto de ajuda. */
    public String json() {
        JsonObject iv = new JsonObject();
        // The help entry is written for people only; deTexto never looks up "_ajuda" and skips any
        // key it does not ask for.
        iv.addProperty("_ajuda", "Diagnóstico de jogador invisível (iv1). /dmzinvisivel estado|ver <jogador>|piscadas|presos|recarregar. corrigir_preso refaz a conta do rastreio do par preso (a regra do jogo; nada aparece à força). respeitar_bukkit_hide=true faz o 'hide player' do Bukkit/Skript segurar no Arclight, mas reenvia e desfaz o corpo a cada reavaliação do par (custo): só para poucos pares.");
        iv.addProperty("ligado", ligado);
        iv.addProperty("log_console", logConsole);
        iv.addProperty("log_por_minuto", logPorMinuto);
        iv.addProperty("janela_piscada_segundos", janelaPiscadaSegundos);
        iv.addProperty("registrar_longe", registrarLonge);
        iv.addProperty("varrer", varrer);
        iv.addProperty("preso_segundos", presoSegundos);
        iv.addProperty("margem_alcance", margemAlcance);
        iv.addProperty("corrigir_preso", corrigirPreso);
        iv.addProperty("respeitar_bukkit_hide", respeitarBukkitHide);
        iv.addProperty("amostrar_invisivel", amostrarInvisivel);
        iv.addProperty("max_eventos", maxEventos);
        return GSON.toJson(iv) + "\n";
    }

    public String resumo() {
        return ("ligado=" + ligado + " log=" + logConsole + "(" + logPorMinuto + "/min)"
                + " janela=" + janelaPiscadaSegundos + "s varrer=" + varrer + " preso=" + presoSegundos + "s"
                + " margem=" + margemAlcance + " corrigir=" + corrigirPreso + " bukkit=" + respeitarBukkitHide
                + " invisivel=" + amostrarInvisivel + " longe=" + registrarLonge + " max=" + maxEventos);
    }

    private static boolean bool(JsonObject iv, String chave, boolean padrao, List<String> avisos) {
        // A missing key silently keeps the default; only a key that is present but wrong produces
        // a warning.
        if (!iv.has(chave)) return padrao;
        try {
            // Only a real JSON boolean is accepted, so the string "true" is rejected and keeps the
            // default.
            if (iv.get(chave).isJsonPrimitive() && iv.get(chave).getAsJsonPrimitive().isBoolean()) {
                return iv.get(chave).getAsBoolean();
            }
        } catch (RuntimeException ignorado) {
            // cai no aviso abaixo
        }
        if (avisos != null) avisos.add(chave + ": esperado true/false (vale " + padrao + ")");
        return padrao;
    }

    private static int inteiro(JsonObject iv, String chave, int padrao, int min, int max, List<String> avisos) {
        if (!iv.has(chave)) return padrao;
        try {
            // Strings such as "7" are rejected because only JSON numbers pass this check.
            if (iv.get(chave).isJsonPrimitive() && iv.get(chave).getAsJsonPrimitive().isNumber()) {
                double v = iv.get(chave).getAsDouble();
                // The range check runs on the double before the cast, so huge values cannot wrap
                // around as an int. Integral doubles pass: 7.0 becomes 7, while 7.5 is rejected.
                // For max_eventos, 1e6 is above 100000 and falls back to 4000.
                if (v >= min && v <= max && v == Math.rint(v)) return (int) v;
            }
        } catch (RuntimeException ignorado) {
            // cai no aviso abaixo
        }
        if (avisos != null) avisos.add(chave + ": esperado inteiro entre " + min + " e " + max + " (vale " + padrao + ")");
        return padrao;
    }
}
