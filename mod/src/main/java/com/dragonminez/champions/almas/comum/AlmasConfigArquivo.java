package com.dragonminez.champions.almas.comum;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Leitura tolerante das configs JSON das almas: campos que faltam no arquivo são
 * preenchidos a partir do padrão e o arquivo é regravado. Valores já presentes
 * nunca são alterados.
 */
public final class AlmasConfigArquivo {

    private AlmasConfigArquivo() { }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** O resultado da leitura: o documento completo e os campos que foram preenchidos.
     * {@code criado} — o arquivo não existia e foi gravado com o padrão. */
    public record Leitura(JsonObject json, List<String> acrescentadas, boolean criado) { }

    /** Lê {@code arquivo}; preenche os faltantes a partir de {@code padrao}
     * regravando o arquivo. Se o arquivo não existe, é criado com o padrão. */
    public static Leitura ler(Path arquivo, JsonObject padrao) throws IOException {
        if (!Files.exists(arquivo)) {
            escrever(arquivo, padrao);
            // Returns a copy, so the caller can change it without touching padrao.
            return new Leitura(padrao.deepCopy(), List.of(), true);
        }
        // BOM tolerado: alguns editores salvam UTF-8 com assinatura
        String texto = Files.readString(arquivo, StandardCharsets.UTF_8);
        if (!texto.isEmpty() && texto.charAt(0) == '\ufeff') texto = texto.substring(1);
        // Malformed JSON throws from the parser. A valid top-level value that is not an object is
        // rejected below.
        JsonElement lido = JsonParser.parseString(texto);
        if (!lido.isJsonObject()) {
            throw new IllegalArgumentException("não é um objeto JSON");
        }
        JsonObject doc = lido.getAsJsonObject();
        List<String> faltam = new ArrayList<>();
        completar(doc, padrao, "", faltam);
        // The file is only rewritten when something was added, so a complete file keeps its own
        // formatting.
        if (!faltam.isEmpty()) escrever(arquivo, doc);
        return new Leitura(doc, List.copyOf(faltam), false);
    }

    /** Preenche em {@code doc} o que {@code padrao} tem e ele não, descendo nos objetos
     * aninhados; os caminhos acrescentados vão para {@code faltam}. */
    public static void completar(JsonObject doc, JsonObject padrao, String prefixo, List<String> faltam) {
        for (Map.Entry<String, JsonElement> e : padrao.entrySet()) {
            JsonElement atual = doc.get(e.getKey());
            // Only absent keys are filled. A present value of another type, such as a number where
            // the default has an object, is left as is and not descended into.
            if (atual == null) {
                // A deep copy keeps later edits of doc from reaching padrao.
                doc.add(e.getKey(), e.getValue().deepCopy());
                // Paths are dotted, for example "a.b" for key b inside object a.
                faltam.add(prefixo + e.getKey());
                continue;
            }
            if (atual.isJsonObject() && e.getValue().isJsonObject()) {
                completar(atual.getAsJsonObject(), e.getValue().getAsJsonObject(), prefixo + e.getKey() + ".", faltam);
            }
        }
    }

    /** Regrava o documento por um {@code .tmp} ao lado, movido depois por cima do arquivo;
     * sem suporte a {@code ATOMIC_MOVE}, faz um movimento simples. */
    private static void escrever(Path arquivo, JsonObject doc) throws IOException {
        Files.createDirectories(arquivo.getParent());
        // The temporary file sits beside the target so the move stays on the same file system.
        // With an atomic move, readers see either the old file or the new one.
        Path tmp = arquivo.resolveSibling(arquivo.getFileName() + ".tmp");
        Files.writeString(tmp, GSON.toJson(doc), StandardCharsets.UTF_8);
        try {
            Files.move(tmp, arquivo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException sem) {
            Files.move(tmp, arquivo, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Motivo para o log: a mensagem da causa (ou da própria falha), limitada a 160
     * caracteres; sem mensagem, o nome da classe. */
    public static String motivo(Exception falha) {
        // Only the direct cause is used, one level deep.
        Throwable c = falha.getCause() != null ? falha.getCause() : falha;
        String m = c.getMessage();
        return m == null ? c.getClass().getSimpleName() : m.length() > 160 ? m.substring(0, 160) : m;
    }
}
