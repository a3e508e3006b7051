package com.dragonminez.champions.codigos.servidor;

import com.dragonminez.champions.arquivos.ArquivoSeguro;
import com.dragonminez.champions.codigos.comum.CodigosCripto;
import com.dragonminez.champions.codigos.comum.CodigosLivro;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Os arquivos dos codigos. No mundo ({@code dados}): o livro, os resgates, o diario, os vistos, a
 * auditoria e as exportacoes. Na pasta de config ({@code config}): codigos.json (a config do dono)
 * e codigos-segredo.json (as chaves).
 */
public final class CodigosArquivos implements CodigosLivro.Armazem {

    public static final Gson BONITO = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static final String ARQ_CONFIG = "codigos.json";
    static final String ARQ_SEGREDO = "codigos-segredo.json";
    static final String ARQ_AUDITORIA = "auditoria.jsonl";
    static final String PASTA_EXPORTACOES = "exportacoes";

    final Path dados;
    final Path config;

    public CodigosArquivos(Path dados, Path config) {
        this.dados = dados;
        this.config = config;
    }

    /** codigos.json do dono, na pasta de config. */
    Path arquivoConfig() {
        return config.resolve(ARQ_CONFIG);
    }

    Path arquivoSegredo() {
        return config.resolve(ARQ_SEGREDO);
    }

    /** Conteudo do arquivo de dados, ou null se nao existe. */
    @Override
    public String ler(String arquivo) throws IOException {
        Path f = dados.resolve(arquivo);
        if (!Files.exists(f)) return null;
        return Files.readString(f, StandardCharsets.UTF_8);
    }

    @Override
    public void gravar(String arquivo, String conteudo) throws IOException {
        Files.createDirectories(dados);
        ArquivoSeguro.gravar(dados.resolve(arquivo), conteudo == null ? "" : conteudo);
    }

    @Override
    public void acrescentar(String arquivo, String linha) throws IOException {
        Files.createDirectories(dados);
        Files.writeString(dados.resolve(arquivo), linha + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * As chaves. Sem arquivo: segredos novos (vazios). Arquivo ilegivel: null, para que ninguem
     * recrie chaves por cima dos codigos ja distribuidos.
     */
    CodigosCripto.Segredos lerSegredos() {
        Path f = arquivoSegredo();
        if (!Files.exists(f)) return new CodigosCripto.Segredos();
        try {
            CodigosCripto.Segredos s = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8),
                    CodigosCripto.Segredos.class);
            return s;
        } catch (IOException | JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    void gravarSegredos(CodigosCripto.Segredos segredos) throws IOException {
        Files.createDirectories(config);
        ArquivoSeguro.gravar(arquivoSegredo(), BONITO.toJson(segredos));
    }

    /** Uma linha de auditoria com a hora no fuso do servidor; falhas nao travam o resgate. */
    void auditar(JsonObject linha, ZoneId fuso) {
        if (linha == null) return;
        try {
            JsonObject copia = linha.deepCopy();
            if (!copia.has("hora")) {
                copia.addProperty("hora", DateTimeFormatter.ISO_OFFSET_DATE_TIME
                        .format(Instant.now().atZone(fuso == null ? ZoneId.systemDefault() : fuso)));
            }
            acrescentar(ARQ_AUDITORIA, GSON.toJson(copia));
        } catch (IOException | RuntimeException e) {
            CodigosServico.LOG.warn("[Codigos] auditoria nao gravou: {}", e.toString());
        }
    }

    /**
     * Grava os codigos de um lote num arquivo de texto em exportacoes/, um por linha, depois de um
     * cabecalho; devolve o arquivo.
     */
    Path exportar(String id, String campanha, List<String> codigos, String nota, ZoneId fuso) throws IOException {
        Path pasta = dados.resolve(PASTA_EXPORTACOES);
        Files.createDirectories(pasta);
        String dia = LocalDate.now(fuso == null ? ZoneId.systemDefault() : fuso).toString();
        String nome = (id == null ? "lote" : id.replaceAll("[^A-Za-z0-9_\\-]", "_")) + "-" + dia;
        Path arquivo = pasta.resolve(nome + ".txt");
        for (int n = 2; Files.exists(arquivo); n++) arquivo = pasta.resolve(nome + "-" + n + ".txt");
        StringBuilder sb = new StringBuilder();
        sb.append("# ").append(id == null ? "" : id);
        if (campanha != null && !campanha.isEmpty()) sb.append(" (").append(campanha).append(')');
        sb.append('\n');
        if (nota != null && !nota.isEmpty()) sb.append("# ").append(nota).append('\n');
        for (String c : codigos) sb.append(c).append('\n');
        ArquivoSeguro.gravar(arquivo, sb.toString());
        return arquivo;
    }
}
