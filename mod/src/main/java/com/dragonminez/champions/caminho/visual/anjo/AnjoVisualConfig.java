package com.dragonminez.champions.caminho.visual.anjo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.LoggerFactory;

/**
 * Config da Frente Visual do Anjo — o INTERRUPTOR MESTRE + um por efeito,
 * em {@code config/dragonminez/caminho/visual_anjo.json}. Tudo ligado por padrão.
 *
 * <p>VISUAL PURO: cada chave só liga ou desliga efeitos. As propriedades de sistema
 * {@code -Ddragonminez.visual.anjo[.chave]=false} desligam por cima do JSON.</p>
 */
public final class AnjoVisualConfig {

    /** Interruptor mestre: false desliga todo o visual do Anjo. */
    public boolean ativo = true;

    // ── chaves por efeito ───
    /** O efeito do passo. */
    public boolean passo = true;
    /** O deslize do instinto. */
    public boolean instinto = true;
    /** A trilha do rebobinar. */
    public boolean rebobinar = true;
    /** A guarda + a sentença. */
    public boolean julgamento = true;
    /** A entrada e a vitória da prova. */
    public boolean provacao = true;
    /** A promoção. */
    public boolean promocao = true;
    /** A tela de seleção. */
    public boolean tela = true;
    /** As auras de silhueta. */
    public boolean aura = true;

    /**
     * Replaced whole by carregar and volatile, so readers see either the old or the new object.
     */
    private static volatile AnjoVisualConfig atual = new AnjoVisualConfig();

    public static AnjoVisualConfig get() { return atual; }

    /**
     * GATE único de cada chave: o mestre, a propriedade {@code -D} da chave e o
     * campo do JSON. {@code -Dnome=false} desliga a chave.
     */
    public static boolean liga(String chave) {
        // Read once into c so every check in this call uses the same config.
        AnjoVisualConfig c = atual;
        // The master needs both the ativo field and the dragonminez.visual.anjo property on.
        if (!c.ativo || !prop("dragonminez.visual.anjo")) return false;
        if (!prop("dragonminez.visual.anjo." + chave)) return false;
        return switch (chave) {
            case "passo" -> c.passo;
            case "instinto" -> c.instinto;
            case "rebobinar" -> c.rebobinar;
            case "julgamento" -> c.julgamento;
            case "provacao" -> c.provacao;
            case "promocao" -> c.promocao;
            case "tela" -> c.tela;
            case "aura" -> c.aura;
            default -> true; // chaves sem campo próprio seguem só o mestre
        };
    }

    private static boolean prop(String k) {
        // An absent property means on. Only the text false, in any case, turns a key off; a value
        // like 0 or no leaves it on.
        return !"false".equalsIgnoreCase(System.getProperty(k, "true"));
    }

    /** Lê o JSON dentro de {@code pasta}; se ainda não existir, grava o padrão. */
    public static void carregar(Path pasta) {
        Gson g = new GsonBuilder().setPrettyPrinting().create();
        Path f = pasta.resolve("dragonminez").resolve("caminho").resolve("visual_anjo.json");
        try {
            if (Files.exists(f)) {
                try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                    // Gson builds through the no-arg constructor, so fields missing from the file
                    // stay true. An empty file yields null, and the current config is kept.
                    AnjoVisualConfig c = g.fromJson(r, AnjoVisualConfig.class);
                    if (c != null) atual = c;
                }
            } else {
                Files.createDirectories(f.getParent());
                try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
                    // atual is not replaced here. It still holds the defaults unless an earlier
                    // load changed it.
                    g.toJson(new AnjoVisualConfig(), w); // grava o padrão para edição
                }
            }
        } catch (Exception e) {
            LoggerFactory.getLogger("DMZ/VisualAnjo")
                    .warn("config visual_anjo.json: {} (usando o padrão)", e.toString());
        }
    }
}
