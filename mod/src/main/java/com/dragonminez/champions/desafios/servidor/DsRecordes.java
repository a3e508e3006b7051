package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.servidor.dados.DsDados;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Recordes por catálogo, guardados em {@code recordes.json}, e o registro de cada corrida em
 * {@code registros/corridas.jsonl}.
 */
public final class DsRecordes {

    private DsRecordes() {
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Loaded on first use and kept in memory. Null means it has not been read yet.
     */
    private static JsonObject dados; // catalogo -> {tempo, pontos, nomes:[], quando}
    /** Onde fica o arquivo de recordes; por padrão {@code recordes.json} na pasta de dados. */
    static java.util.function.Supplier<Path> caminho = () -> DsDados.pasta().resolve("recordes.json");

    private static Path arquivo() {
        return caminho.get();
    }

    private static synchronized JsonObject dados() {
        if (dados != null) return dados;
        try {
            Path arquivo = arquivo();
            com.dragonminez.champions.arquivos.ArquivoSeguro.conferir(arquivo);
            dados = Files.exists(arquivo)
                    ? JsonParser.parseString(Files.readString(arquivo, StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
        } catch (Exception e) {
            DsLog.warn("[Desafios] recordes.json ilegível ({}); começando vazio", e.toString());
            dados = new JsonObject();
        }
        return dados;
    }

    /** Cópia do recorde do catálogo, ou um objeto vazio se não houver. */
    public static synchronized JsonObject de(String catalogo) {
        JsonObject raiz = dados();
        // A deep copy, so callers cannot change the records held in memory.
        return raiz.has(catalogo) && raiz.get(catalogo).isJsonObject()
                ? raiz.getAsJsonObject(catalogo).deepCopy() : new JsonObject();
    }

    /**
     * Tenta registrar; devolve {@code true} só se foi recorde novo. Em rift vale o menor tempo,
     * fora dele a maior pontuação; o recorde anterior do catálogo é substituído.
     */
    public static synchronized boolean registrar(String catalogo, boolean rift, int tempo, int pontos, List<String> nomes) {
        JsonObject raiz = dados();
        JsonObject atual = raiz.has(catalogo) && raiz.get(catalogo).isJsonObject()
                ? raiz.getAsJsonObject(catalogo) : null;
        // In rift only a positive time can beat, and a tie does not. Against 1200, 1150 beats but
        // 1200 does not. A first record always counts.
        boolean bate = atual == null
                || (rift ? (tempo > 0 && tempo < atual.get("tempo").getAsInt())
                : pontos > atual.get("pontos").getAsInt());
        if (!bate) return false;

        JsonObject registro = new JsonObject();
        registro.addProperty("tempo", tempo);
        registro.addProperty("pontos", pontos);
        JsonArray n = new JsonArray();
        for (String nome : nomes) n.add(nome);
        registro.add("nomes", n);
        registro.addProperty("quando", System.currentTimeMillis());
        // The whole entry is replaced, including the previous names.
        raiz.add(catalogo, registro);

        try {
            // A failed write is only logged. The record still counts in memory and true is
            // returned.
            com.dragonminez.champions.arquivos.ArquivoSeguro.enfileirar(arquivo(), GSON.toJson(raiz));
        } catch (Exception e) {
            DsLog.warn("[Desafios] não gravou recordes.json: {}", e.toString());
        }
        return true;
    }

    /** Acrescenta uma linha por corrida em {@code registros/corridas.jsonl}. */
    public static synchronized void registrarCorrida(com.google.gson.JsonObject linha) {
        try {
            java.nio.file.Path arq = DsDados.pasta().resolve("registros").resolve("corridas.jsonl");
            java.nio.file.Files.createDirectories(arq.getParent());
            // toString is compact, so each run takes exactly one line. The folder is created when
            // missing.
            java.nio.file.Files.writeString(arq, linha.toString() + "\n", StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (Exception e) {
            DsLog.warn("[Desafios] não gravou o registro da corrida: {}", e.toString());
        }
    }

    /** Descarta os recordes em memória; a próxima leitura volta ao arquivo. */
    public static synchronized void esquecer() {
        dados = null;
    }
}
