package com.dragonminez.champions.linhagem.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Toggles visuais da Árvore Racial, guardados só neste cliente, em `linhagem_cliente.json`. Campo Boolean, e
 * `null` vale como o padrão `true`.
 */
public final class LinhagemClienteConfig {

    public static final String FAIXA = "faixa";
    public static final String MARCAS = "marcas";
    public static final String SELO = "selo";
    public static final String BRILHO = "brilho";
    public static final String DESSATURACAO = "dessaturacao";

    /** Nomes válidos pra `ligado`/`ligar`; fora disso o item é ignorado (default ligado). */
    public static final String[] ITENS = {FAIXA, MARCAS, SELO, BRILHO, DESSATURACAO};

    public static final String ARQUIVO = "linhagem_cliente.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Loaded lazily on first read. valores() is not synchronized, so two threads may both read the
     * file; either result is a usable instance.
     */
    private static volatile Valores valores;

    /** Estrutura serializada. `null` em campo = padrão aceso. */
    static final class Valores {
        Boolean faixa = true;
        Boolean marcas = true;
        Boolean selo = true;
        Boolean brilho = true;
        Boolean dessaturacao = true;
    }

    private LinhagemClienteConfig() {
        // camada estática
    }

    private static Valores valores() {
        Valores atual = valores;
        if (atual != null) {
            return atual;
        }
        try {
            Path p = caminho();
            // A missing file gives the defaults, and so does any read or parse error caught below.
            atual = Files.exists(p)
                    ? GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), Valores.class)
                    : null;
        } catch (Exception quebrado) {
            atual = null;
        }
        // The default instance is cached as well, so a broken or missing file is read only once
        // per session.
        return valores = atual == null ? new Valores() : atual;
    }

    private static Path caminho() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(ARQUIVO);
    }

    private static boolean padrao(Boolean valor) {
        // Null counts as on, which matches the defaults in Valores.
        return valor == null || valor;
    }

    public static boolean faixa() {
        return padrao(valores().faixa);
    }

    public static boolean marcas() {
        return padrao(valores().marcas);
    }

    public static boolean selo() {
        return padrao(valores().selo);
    }

    public static boolean brilho() {
        return padrao(valores().brilho);
    }

    public static boolean dessaturacao() {
        return padrao(valores().dessaturacao);
    }

    /** Item desconhecido = ligado (não some efeito por typo). */
    public static boolean ligado(String item) {
        Valores v = valores();
        // A null item maps to "", which falls to the default and counts as on.
        return switch (item == null ? "" : item) {
            case FAIXA -> padrao(v.faixa);
            case MARCAS -> padrao(v.marcas);
            case SELO -> padrao(v.selo);
            case BRILHO -> padrao(v.brilho);
            case DESSATURACAO -> padrao(v.dessaturacao);
            default -> true;
        };
    }

    /** Liga/desliga o item e grava na hora. Retorna false se o nome não existe. */
    public static synchronized boolean ligar(String item, boolean ligado) {
        // The cached instance is changed before writing, so the toggle takes effect even if saving
        // fails.
        Valores atual = valores();
        switch (item == null ? "" : item) {
            case FAIXA -> atual.faixa = ligado;
            case MARCAS -> atual.marcas = ligado;
            case SELO -> atual.selo = ligado;
            case BRILHO -> atual.brilho = ligado;
            case DESSATURACAO -> atual.dessaturacao = ligado;
            default -> {
                return false;
            }
        }
        try {
            Path p = caminho();
            // Creates config/dragonminez if it is not there yet.
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(atual), StandardCharsets.UTF_8);
        } catch (Exception defeito) {
            // falha ao gravar: o toggle vale só pra sessão.
        }
        return true;
    }
}
