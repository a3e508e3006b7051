package com.dragonminez.champions.musica;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A tabela que manda na música, lida de um arquivo editável à mão e relida sempre que o
 * arquivo tem data nova.
 *
 * <p>A data é conferida no máximo a cada 5 s, não a cada chamada.
 *
 * <p>Um arquivo ilegível ou um reload falho nunca zera a música de ninguém: segue a
 * última tabela usável. A primeira leitura, sem tabela nenhuma na mão, cai no padrão
 * recebido. E se o arquivo não existe, ele é criado uma vez a partir desse padrão.
 */
final class MusicaArquivo {

    /**
     * Every read, fallback and write below logs through this one logger, so a broken file shows up
     * as a warning and never as an exception to the caller.
     */
    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Musica");

    /** O padrão que semeia a tabela, no jar do mod. */
    static final String PADRAO_NO_JAR = "/assets/dragonminez/musica_combate/tabela_padrao.json";

    /** Intervalo entre conferências de data. */
    static final long CONFERIR_MS = 5000L;

    private final Path arquivo;
    private final String padrao;
    private final LongSupplier relogioMs;

    private MusicaTabela tabela;
    /** Quando a data foi conferida pela última vez. */
    private long conferidoEm = Long.MIN_VALUE;
    /** Data lida pela última vez. {@link Long#MIN_VALUE} = nunca leu. */
    private long dataLida = Long.MIN_VALUE;
    /** Já se tentou criar o arquivo nesta sessão (a escrita pode falhar: disco cheio, pasta read-only). */
    private boolean criou;

    MusicaArquivo(Path arquivo, String padrao, LongSupplier relogioMs) {
        this.arquivo = arquivo;
        this.padrao = padrao;
        this.relogioMs = relogioMs;
    }

    /** O padrão embutido no jar, como texto cru; "{}" se não houver ou não der para ler. */
    static String padraoDoJar() {
        try (InputStream in = MusicaArquivo.class.getResourceAsStream(PADRAO_NO_JAR)) {
            if (in == null) {
                return "{}";
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "{}";
        }
    }

    /** A tabela de agora. Confere a data no máximo a cada {@link #CONFERIR_MS}. */
    synchronized MusicaTabela agora() {
        long agoraMs = relogioMs.getAsLong();
        // The null check makes the very first call read at once, whatever the clock says.
        if (tabela == null || agoraMs - conferidoEm >= CONFERIR_MS) {
            conferidoEm = agoraMs;
            conferir();
        }
        return tabela;
    }

    /** O {@code /admmusica recarregar}: relê na hora, sem esperar a conferência de 5 s. */
    synchronized MusicaTabela recarregar() {
        // Clearing the date forces a reread even when the file's date is unchanged.
        dataLida = Long.MIN_VALUE;
        // This restarts the 5 s window, so the next agora() does not read the file a second time
        // straight away.
        conferidoEm = relogioMs.getAsLong();
        conferir();
        return tabela;
    }

    private void conferir() {
        try {
            if (!Files.exists(arquivo)) {
                // A missing file keeps whatever table is in memory. Only with no table at all does
                // it fall back to the default.
                if (tabela == null) {
                    tabela = MusicaTabela.ler(padrao, null);
                }
                // Creation is tried once per instance. A failed write is not retried until a new
                // instance exists.
                if (!criou) {
                    criou = true;
                    criar();
                }
                return;
            }
            long data = Files.getLastModifiedTime(arquivo).toMillis();
            // If the date has not changed, the file is not read again. This holds even if the last
            // read fell back on error.
            if (data == dataLida && tabela != null) {
                return;
            }
            // A data avança mesmo se o conteúdo for lixo: não repete a leitura até o arquivo mudar.
            dataLida = data;
            tabela = MusicaTabela.ler(Files.readString(arquivo, StandardCharsets.UTF_8), padrao);
            LOG.info("[Musica] tabela lida: {} chaves", tabela.entradas().size());
        } catch (IOException | RuntimeException e) {
            LOG.warn("[Musica] {} ilegível: segue a última tabela boa ({})",
                    arquivo.getFileName(), e.toString());
            if (tabela == null) {
                tabela = MusicaTabela.ler(padrao, null);
            }
        }
    }

    /** Cria o arquivo com a saída bonita do Gson e escrita atômica. Um arquivo que já existe
     * nunca entra aqui. */
    private void criar() {
        try {
            Files.createDirectories(arquivo.getParent());
            String bonito = new GsonBuilder()
                    .setPrettyPrinting()
                    .disableHtmlEscaping()
                    .create()
                    .toJson(JsonParser.parseString(padrao));
            // The temp file sits next to the target so the move stays on one filesystem. Where
            // ATOMIC_MOVE is unsupported, the move throws and the handler below catches it.
            Path tmp = arquivo.resolveSibling(arquivo.getFileName() + ".tmp");
            Files.writeString(tmp, bonito + System.lineSeparator(), StandardCharsets.UTF_8);
            Files.move(tmp, arquivo, StandardCopyOption.ATOMIC_MOVE);
            // Recording the new file's date keeps the next check from rereading the file just
            // written from the default.
            dataLida = Files.getLastModifiedTime(arquivo).toMillis();
        } catch (IOException | RuntimeException e) {
            // Não fatal: a tabela do padrão já está em memória.
            LOG.warn("[Musica] não consegui criar {}: segue a tabela do jar ({})",
                    arquivo.getFileName(), e.toString());
        }
    }
}
