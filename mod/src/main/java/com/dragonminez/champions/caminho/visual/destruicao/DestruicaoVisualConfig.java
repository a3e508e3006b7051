/*
 * Loads the visual toggles lazily and caches them in a volatile field. recarregar clears the
 * cache, so the next get reads the file again. Reading starts from all-true defaults, overlays any
 * JSON keys, then applies system properties, which can only turn flags off. liga combines the
 * master switch with one effect and is used by both the client and the server code.
 */
package com.dragonminez.champions.caminho.visual.destruicao;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.LoggerFactory;

/**
 * {@code config/dragonminez/caminho/visual_destruicao.json} controla os visuais.
 * Cada efeito é um booleano; o {@code ativo} mestre derruba tudo. Propriedades de sistema
 * {@code dragonminez.visual.destruicao[.efeito]=false} desligam por cima do arquivo.
 */
public final class DestruicaoVisualConfig {

    private static volatile DestruicaoVisualConfig atual;

    public static DestruicaoVisualConfig get() {
        DestruicaoVisualConfig c = atual;
        if (c == null) {
            // Nothing guards this first read, so concurrent first calls may each read the file.
            // The last one written is kept.
            c = ler(Path.of("config", "dragonminez", "caminho", "visual_destruicao.json"));
            atual = c;
        }
        return c;
    }

    public static void recarregar() {
        atual = null;
    }

    public boolean ativo = true;
    public boolean aura = true;
    public boolean hakai = true;
    public boolean esfera = true;
    public boolean eco = true;
    public boolean ecoTom = true;
    public boolean ecoHakai = true;
    public boolean promocao = true;

    public static DestruicaoVisualConfig ler(Path arquivo) {
        DestruicaoVisualConfig c = new DestruicaoVisualConfig();
        try {
            // A missing file keeps the defaults. Any read or parse failure, including a root that
            // is not an object, logs a warning and discards partial values for fresh defaults.
            if (arquivo != null && Files.isRegularFile(arquivo)) {
                try (Reader r = Files.newBufferedReader(arquivo, StandardCharsets.UTF_8)) {
                    c.aplicar(JsonParser.parseReader(r).getAsJsonObject());
                }
            }
        } catch (Exception e) {
            LoggerFactory.getLogger("DMZ/Caminho")
                    .warn("visual_destruicao.json inválido, usando o padrão: {}", e.toString());
            c = new DestruicaoVisualConfig();
        }
        // System properties apply whether or not the file was read.
        c.propriedades();
        return c;
    }

    void aplicar(JsonObject o) {
        ativo = b(o, "ativo", ativo);
        aura = b(o, "aura", aura);
        hakai = b(o, "hakai", hakai);
        esfera = b(o, "esfera", esfera);
        eco = b(o, "eco", eco);
        ecoTom = b(o, "ecoTom", ecoTom);
        ecoHakai = b(o, "ecoHakai", ecoHakai);
        promocao = b(o, "promocao", promocao);
    }

    private static boolean b(JsonObject o, String k, boolean padrao) {
        try {
            // A key holding a non-boolean value keeps the current value instead of failing the
            // whole file.
            return o.has(k) ? o.get(k).getAsBoolean() : padrao;
        } catch (RuntimeException e) {
            return padrao;
        }
    }

    void propriedades() {
        // The master switch uses the bare property name without an effect suffix. Only the text
        // "false", in any case, changes a flag, and other values leave it as is.
        if ("false".equalsIgnoreCase(System.getProperty("dragonminez.visual.destruicao"))) ativo = false;
        aura = p("aura", aura);
        hakai = p("hakai", hakai);
        esfera = p("esfera", esfera);
        eco = p("eco", eco);
        ecoTom = p("ecoTom", ecoTom);
        ecoHakai = p("ecoHakai", ecoHakai);
        promocao = p("promocao", promocao);
    }

    private static boolean p(String k, boolean v) {
        return "false".equalsIgnoreCase(System.getProperty("dragonminez.visual.destruicao." + k)) ? false : v;
    }

    /** Se o efeito nomeado está ligado e o mestre {@link #ativo}. */
    public boolean liga(String efeito) {
        if (!ativo) return false;
        // ecoTom also needs eco to be on. Names not listed here always give false.
        return switch (efeito) {
            case "aura" -> aura;
            case "hakai" -> hakai;
            case "esfera" -> esfera;
            case "eco" -> eco;
            case "ecoTom" -> eco && ecoTom;
            case "ecoHakai" -> ecoHakai;
            case "promocao" -> promocao;
            default -> false;
        };
    }
}
