package com.dragonminez.champions.almas.prova;

import com.dragonminez.champions.treinamentomental.servidor.dados.TmDados;
import com.dragonminez.champions.treinamentomental.servidor.dados.VilaoDef;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * As definicoes das lutas da Prova, uma por alma de {@link AlmaProvaRegras#ALMAS}: o padrao
 * embutido, sobrescrito pelo arquivo de mesmo id na pasta de ajustes.
 *
 * <p>O mapa servido e imutavel, atras de referencia {@code volatile}. Os erros de montagem
 * ficam em {@link #ultimoErro()}.</p>
 */
public final class AlmaProvaDados {

    /**
     * Stays null until the first read or the first carregar; after that it only ever holds a
     * finished map.
     */
    private static volatile Map<String, VilaoDef> atual;
    private static volatile String ultimoErro = "";

    private AlmaProvaDados() {
    }

    /** Vazio quando nada deu errado. */
    public static String ultimoErro() {
        return ultimoErro;
    }

    /** A definicao da Prova pelo id, ou {@code null} se nao houver. Monta o embutido na
     *  primeira leitura. */
    public static VilaoDef vilao(String id) {
        // Read the volatile field once, so the null check and the lookup below use the same map.
        Map<String, VilaoDef> m = atual;
        if (m == null) {
            m = montar(null);
            atual = m;
        }
        // A null id returns null without touching the map.
        return id == null ? null : m.get(id);
    }

    /** As definicoes servidas, mapa imutavel. */
    public static Map<String, VilaoDef> todos() {
        // Called only to force the first build; "" is never a key, because every id starts with
        // "alma_".
        vilao("");
        return atual;
    }

    /** Recarrega, com os arquivos da pasta sobrescrevendo o embutido por id; os erros vao
     *  ao log. */
    public static void carregar(Path pastaAjustes) {
        // montar sets ultimoErro before this assignment returns, so the check below sees this
        // build's errors.
        atual = montar(pastaAjustes);
        if (!ultimoErro.isEmpty()) LogUtils.getLogger().warn("[Almas] Prova: {}", ultimoErro);
    }

    /**
     * Monta as definicoes, normalizadas e validadas. A que falha fica de fora e o motivo
     * vai para {@link #ultimoErro()}.
     */
    private static Map<String, VilaoDef> montar(Path pastaAjustes) {
        Map<String, VilaoDef> m = new LinkedHashMap<>();
        StringBuilder erros = new StringBuilder();
        for (String slug : AlmaProvaRegras.ALMAS) {
            // For slug "goku_ssj" this is "alma_goku_ssj", read from
            // "/treino_mental/padroes/alma_goku_ssj.json" or from "alma_goku_ssj.json" in the
            // folder.
            String id = "alma_" + slug;
            String json = TmDados.lerRecurso("/treino_mental/padroes/" + id + ".json");
            if (pastaAjustes != null) {
                Path ajuste = pastaAjustes.resolve(id + ".json");
                try {
                    // The folder file replaces the embedded text whole, with no merging. If the
                    // file is missing or a read fails, the embedded text is kept.
                    if (Files.isRegularFile(ajuste)) json = Files.readString(ajuste, StandardCharsets.UTF_8);
                } catch (IOException falha) {
                    erros.append(id).append(": ").append(falha.getMessage()).append("; ");
                }
            }
            if (json == null) {
                erros.append(id).append(": sem arquivo; ");
                continue;
            }
            try {
                VilaoDef d = TmDados.GSON.fromJson(json, VilaoDef.class);
                // Gson returns null for empty input, so an empty file is reported as an error
                // instead of being stored.
                if (d == null) throw new IllegalArgumentException("vazio");
                // The id always comes from the file name, and ativo is always false, whatever the
                // JSON says.
                d.id = id;
                d.ativo = false;
                // Normalize before validating, so the check sees the final values.
                d.normalizar();
                String erro = TmDados.validarEstrutura(d);
                if (!erro.isEmpty()) {
                    erros.append(id).append(": ").append(erro).append("; ");
                    continue;
                }
                m.put(id, d);
            } catch (RuntimeException falha) {
                erros.append(id).append(": ").append(falha.getMessage()).append("; ");
            }
        }
        ultimoErro = erros.toString();
        // LinkedHashMap keeps the order of AlmaProvaRegras.ALMAS.
        return Collections.unmodifiableMap(m);
    }
}
