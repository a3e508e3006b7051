/*
 * Loads an owner-edited JSON config into a Carga that carries the value, an error message (empty
 * on success) and what was created or missing. Parse and bind failures all go through falhou, with
 * messages built from onde, resumo and, for bind errors, campoCulpado. After a good bind, a copy
 * of the file's tree is completed from the default's tree. When fields were missing, that copy is
 * written beside the file. gravarAtomico writes both the new default file and that copy.
 */
package com.dragonminez.champions.arquivos;

import com.google.gson.Gson;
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
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Carregamento de config editado pelo dono:
//  1. arquivo inexistente -> gera do padrao;
//  2. ilegivel ou corrompido -> devolve o erro (com a localizacao quando
//     possivel) e nao altera o arquivo;
//  3. campos que este jar conhece e o arquivo ainda nao tem -> valem os
//     padroes em memoria, o arquivo nunca e alterado; a versao completa
//     sai ao lado como {nome}.novo.
// Mapas livres (objetos com chaves que o padrao nao conhece) ficam de fora
// da varredura.
public final class ConfigDoDono {
    private ConfigDoDono() {}

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Config");

    /**
     * Pulls "line N column M" out of parser messages; CAMPO takes the following JSON path starting
     * with $.
     */
    private static final Pattern LINHA = Pattern.compile("line (\\d+) column (\\d+)");
    private static final Pattern CAMPO = Pattern.compile("path (\\$[^\\s]*)");

    /**
     * valor is null whenever erro is non-empty. criado is only set when the file was missing,
     * novoGravado only when this call rewrote the .novo file, and faltando holds dotted paths such
     * as "a.y".
     */
    public record Carga<T>(T valor, String erro, boolean criado, boolean novoGravado,
            List<String> faltando) {
        public boolean ok() {
            return erro.isEmpty();
        }
    }

    public static <T> Carga<T> carregar(Path f, Class<T> tipo, Supplier<T> padrao, Gson gson) {
        String nome = f.getFileName().toString();
        if (!Files.exists(f)) {
            T p = padrao.get();
            try {
                // A failed write is only logged: the default is still returned with an empty
                // error, so ok() is true.
                gravarAtomico(f, gson.toJson(p));
                LOG.info("[Config] {} não existia: criado com o padrão", f);
            } catch (IOException | RuntimeException falha) {
                LOG.warn("[Config] não consegui criar {} ({}): vale o padrão em memória",
                        f, falha.toString());
            }
            return new Carga<>(p, "", true, false, List.of());
        }

        String texto;
        try {
            texto = Files.readString(f, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException falha) {
            return falhou(f, nome + " não pôde ser lido (" + falha.getClass().getSimpleName() + ")");
        }

        JsonObject lido;
        try {
            var el = JsonParser.parseString(texto);
            // A root such as an array or a bare number is turned down before binding; blank text
            // gets its own message.
            if (el == null || !el.isJsonObject())
                return falhou(f, nome + " inválido: "
                        + (texto.isBlank() ? "arquivo vazio" : "a raiz não é um objeto { }"));
            lido = el.getAsJsonObject();
        } catch (RuntimeException e) {
            return falhou(f, nome + " inválido" + onde(e) + ": " + resumo(e));
        }

        T valor;
        try {
            // Syntax errors were caught above, so failures here come from values that don't fit
            // the target type.
            valor = gson.fromJson(lido, tipo);
            if (valor == null)
                return falhou(f, nome + " inválido: vazio");
        } catch (RuntimeException e) {
            // Names the field when one alone breaks the bind, else falls back to the line and
            // column from the exception.
            String campo = campoCulpado(lido, tipo, gson);
            return falhou(f, nome + " inválido"
                    + (campo.isEmpty() ? onde(e) : " no campo \"" + campo + "\" (tipo errado)")
                    + ": " + resumo(e));
        }

        List<String> faltando = new ArrayList<>();
        boolean novo = false;
        // A fresh default is serialized as the reference tree; completing is skipped if it isn't
        // an object.
        JsonElement padraoArvore = gson.toJsonTree(padrao.get());
        if (padraoArvore != null && padraoArvore.isJsonObject()) {
            // The completed copy only feeds the .novo file; valor stays bound from the file as it
            // is.
            JsonObject completo = lido.deepCopy();
            completar(completo, padraoArvore.getAsJsonObject(), "", faltando);
            if (!faltando.isEmpty()) {
                Path ao = f.resolveSibling(nome + ".novo");
                String conteudo = gson.toJson(completo);
                try {
                    // Rewritten only when the content differs, so repeated loads with the same gap
                    // don't set novo; the warning is still logged each time.
                    if (!Files.exists(ao)
                            || !conteudo.equals(Files.readString(ao, StandardCharsets.UTF_8))) {
                        gravarAtomico(ao, conteudo);
                        novo = true;
                    }
                } catch (IOException | RuntimeException falha) {
                    LOG.warn("[Config] não consegui gravar {} ({})", ao, falha.toString());
                }
                LOG.warn("[Config] {} não tem {} campo(s) que este jar conhece ({}): valem os"
                                + " padrões em memória e o arquivo não foi alterado. A versão"
                                + " completa está em {}.novo; para usar, troque os arquivos e"
                                + " recarregue.",
                        f, faltando.size(), String.join(", ", faltando), nome);
            }
        }
        return new Carga<>(valor, "", false, novo, List.copyOf(faltando));
    }

    // Qual campo derruba o bind sozinho? Caro, mas so roda quando o
    // carregamento ja falhou. "" = nenhum campo isolado falha.
    static String campoCulpado(JsonObject lido, Class<?> tipo, Gson gson) {
        // Binds each top-level field on its own and returns the first that throws. Only top-level
        // keys are tried, so a bad nested value is reported by its top-level name.
        for (Map.Entry<String, JsonElement> e : lido.entrySet()) {
            JsonObject so = new JsonObject();
            so.add(e.getKey(), e.getValue());
            try {
                gson.fromJson(so, tipo);
            } catch (RuntimeException ruim) {
                return e.getKey();
            }
        }
        return "";
    }

    /**
     * Callers must check ok() before using valor, which is null here.
     */
    private static <T> Carga<T> falhou(Path f, String erro) {
        String linha = erro + ". Segue a última config boa; o arquivo não foi alterado.";
        LOG.error("[Config] {} ({})", linha, f);
        return new Carga<>(null, linha, false, false, List.of());
    }

    // Preenche no arquivo o que o padrao traz e ele nao tem, anotando o
    // caminho de cada campo acrescentado.
    static void completar(JsonObject arquivo, JsonObject padrao, String prefixo,
            List<String> faltando) {
        // Walks only the default's keys, adding missing ones as deep copies and recording their
        // paths. It recurses only where both sides are objects and the file's object is not a free
        // map. With default {"a":{"x":1,"y":2}} and file {"a":{"x":5}}, it adds a.y and records
        // "a.y".
        for (Map.Entry<String, JsonElement> e : padrao.entrySet()) {
            String k = e.getKey();
            JsonElement no = arquivo.get(k);
            if (no == null) {
                arquivo.add(k, e.getValue().deepCopy());
                faltando.add(prefixo + k);
                continue;
            }
            if (no.isJsonObject() && e.getValue().isJsonObject()
                    && !mapaLivre(no.getAsJsonObject(), e.getValue().getAsJsonObject()))
                completar(no.getAsJsonObject(), e.getValue().getAsJsonObject(),
                        prefixo + k + ".", faltando);
        }
    }

    // O arquivo tem chaves que o padrao nao conhece: e um catalogo editado a
    // gosto, nao uma lacuna, e nao deve ser completado.
    private static boolean mapaLivre(JsonObject arquivo, JsonObject padrao) {
        // One unknown key marks the whole object as free; with file {"a":{"x":5,"z":0}}, a.y is
        // not added. An empty object has no unknown keys, so it is still completed.
        for (String k : arquivo.keySet())
            if (!padrao.has(k))
                return true;
        return false;
    }

    // Procura "line x column y" (e o caminho do campo) nas causas encadeadas.
    public static String onde(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause())
            if (t.getMessage() != null) {
                Matcher l = LINHA.matcher(t.getMessage());
                if (l.find()) {
                    Matcher c = CAMPO.matcher(t.getMessage());
                    return " na linha " + l.group(1) + ", coluna " + l.group(2)
                            + (c.find() ? " (" + c.group(1) + ")" : "");
                }
            }
        for (Throwable t = e; t != null; t = t.getCause())
            if (t.getMessage() != null) {
                Matcher c = CAMPO.matcher(t.getMessage());
                if (c.find())
                    return " no campo " + c.group(1);
            }
        return "";
    }

    private static String resumo(Throwable toda) {
        // Uses the deepest cause's message, drops a trailing "See http..." hint, and cuts it to
        // 160 characters plus an ellipsis.
        Throwable e = toda;
        while (e.getCause() != null)
            e = e.getCause();
        String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        m = m.replaceAll("\\s*See https?://\\S+", "").trim();
        return m.length() > 160 ? m.substring(0, 160) + "…" : m;
    }

    static void gravarAtomico(Path f, String conteudo) throws IOException {
        if (f.getParent() != null)
            Files.createDirectories(f.getParent());
        // The temp file sits in the same directory as the target, so the move is a rename within
        // one directory. Where atomic moves aren't supported it falls back to a plain replace, and
        // the finally removes a temp file left behind by a failed move.
        Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
        Files.writeString(tmp, conteudo, StandardCharsets.UTF_8);
        try {
            Files.move(tmp, f, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException semAtomico) {
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }
}
