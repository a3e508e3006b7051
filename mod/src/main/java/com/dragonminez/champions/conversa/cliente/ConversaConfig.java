package com.dragonminez.champions.conversa.cliente;

import com.dragonminez.common.config.ConfigManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Configuração local da tela de conversa, lida de um arquivo próprio, "conversa_cliente.json".
 * <p>
 * Ordem de precedência da tela nova:
 * <ol>
 *   <li>propriedade de sessão {@code -Ddragonminez.champions.conversaNova=false} força a tela antiga;</li>
 *   <li>{@code telaNova} do arquivo (padrão {@code true}).</li>
 * </ol>
 * Qualquer falha de leitura cai no padrão seguro (tela nova ligada).
 */
public final class ConversaConfig {

    public static final String ARQUIVO = "conversa_cliente.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Cached values; null means not read yet or a reload was asked for. Volatile so a reset from
     * another thread is seen.
     */
    private static volatile Valores v;

    static final class Valores {
        // Boolean e Float "envelope" para nao confiar no valor de tipo primitivo vindo do JSON.
        Boolean telaNova = Boolean.TRUE;
        Boolean digitacao = Boolean.TRUE;
        Float letrasPorSegundo = 55F;
        Boolean sons = Boolean.TRUE;
    }

    private ConversaConfig() {}

    /**
     * Reads the file at most once per reset. Two threads may both read it, and the last one to
     * store wins.
     */
    private static Valores v() {
        Valores atual = v;
        if (atual != null) return atual;
        Valores lidos = null;
        try {
            Path arquivo = caminho();
            if (Files.exists(arquivo)) {
                // Gson builds Valores with its constructor, so keys missing from the file keep
                // their defaults. A key written as null becomes null, which is why the getters
                // treat null as the default.
                lidos = GSON.fromJson(Files.readString(arquivo, StandardCharsets.UTF_8), Valores.class);
            }
        } catch (Exception ignored) {
            // arquivo corrompido: cai nos padroes e nao mexe num conteudo que nao entendeu.
        }
        // Covers a missing file, empty content and a parse failure. The defaults are cached either
        // way.
        if (lidos == null) {
            lidos = new Valores();
            // Must be stored before gravarSeNaoExiste, which serializes the cached v.
            v = lidos;
            gravarSeNaoExiste();
            return lidos;
        }
        v = lidos;
        return lidos;
    }

    private static Path caminho() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(ARQUIVO);
    }

    private static boolean ligado(Boolean b) {
        return b == null || b; // null = padrao seguro
    }

    /** Tela nova ativa? A propriedade de sessão sobrescreve o arquivo. */
    public static boolean telaNova() {
        // Only the exact word "false", in any case, turns it off. Any other value, or none, leaves
        // it to the file.
        if ("false".equalsIgnoreCase(System.getProperty("dragonminez.champions.conversaNova", ""))) return false;
        try { return ligado(v().telaNova); } catch (RuntimeException e) { return true; }
    }

    /** Efeito de digitação ligado? */
    public static boolean digitacao() {
        try { return ligado(v().digitacao); } catch (RuntimeException e) { return true; }
    }

    /** Velocidade da digitação em letras por segundo, com piso e teto pra valor editado à mão não quebrar nada. */
    public static float letrasPorSegundo() {
        try {
            Float vel = v().letrasPorSegundo;
            // NaN or infinity from a hand edit gives the default.
            if (vel == null || !Float.isFinite(vel)) return 55F;
            // Clamped to 15..240: 500 gives 240, 5 gives 15.
            return Math.max(15F, Math.min(240F, vel));
        } catch (RuntimeException e) {
            return 55F;
        }
    }

    public static boolean sons() {
        try { return ligado(v().sons); } catch (RuntimeException e) { return true; }
    }

    /** Movimento reduzido do Champions, vindo da config do usuário. */
    public static boolean reduzido() {
        // Falls back to full motion if the user config can't be read.
        try { return ConfigManager.getUserConfig().isChampionsReducedMotion(); }
        catch (RuntimeException e) { return false; }
    }

    /**
     * The next getter reads the file again.
     */
    public static void recarregar() { v = null; }

    /** Cria o arquivo com os padrões na primeira vez, pra aparecer em config/dragonminez/ pra ser editado. */
    private static void gravarSeNaoExiste() {
        try {
            Path arquivo = caminho();
            // An existing file is never overwritten, so a corrupt one stays as the user left it.
            if (Files.exists(arquivo)) return;
            Files.createDirectories(arquivo.getParent());
            // Write failures are ignored; the defaults still work from memory.
            Files.writeString(arquivo, GSON.toJson(v), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }
}
