package com.dragonminez.champions.arenas.servidor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Poda a lixeira das arenas: apaga de vez os itens mais velhos que o prazo da config.
 *
 * <p>A varredura roda em segundo plano (ver {@link ArenasArquivos#async}).
 */
public final class ArenasLixeira {

    private ArenasLixeira() {}

    /**
     * A name ending in a dash and 12-14 digits. The digits are compared directly as milliseconds
     * against the limit.
     */
    private static final Pattern CARIMBO = Pattern.compile(".*-(\\d{12,14})$");
    private static final long DIA_MS = 86_400_000L;

    /**
     * Agenda a poda conforme a config. Nada faz sem raiz de arquivos ou com a retenção zerada.
     */
    public static void agendar() {
        if (ArenasArquivos.raiz() == null) {
            return;
        }
        int dias = ArenasComunidadeConfig.get().lixeira().diasGuardar();
        // Zero or negative retention turns pruning off.
        if (dias <= 0) {
            return;
        }
        // The path is resolved on the calling thread, before the background task starts.
        Path lixeira = ArenasArquivos.lixeira();
        ArenasArquivos.async("podar a lixeira", () -> {
            int removidos = podar(lixeira, dias, System.currentTimeMillis());
            if (removidos > 0) {
                ArenasArquivos.LOG.info("[Arenas] lixeira: {} item(ns) com mais de {} dias apagado(s) de vez",
                        removidos, dias);
            }
        });
    }

    /**
     * Apaga de vez o que estourou o prazo. Devolve quantos itens foram embora.
     *
     * <p>O instante atual vem por parâmetro.
     */
    public static int podar(Path lixeira, int diasGuardar, long agora) throws IOException {
        if (lixeira == null || diasGuardar <= 0 || !Files.isDirectory(lixeira)) {
            return 0;
        }
        // int * long is done in long, so it cannot overflow. For example, 30 days gives agora - 2
        // 592 000 000.
        long limite = agora - diasGuardar * DIA_MS;
        List<Path> itens;
        try (Stream<Path> fluxo = Files.list(lixeira)) {
            itens = fluxo.toList();
        }
        int removidos = 0;
        for (Path item : itens) {
            long quando = quando(item);
            // 0 marks an unreadable time, and such items are never deleted. An item stamped
            // exactly at the limit is kept.
            if (quando <= 0L || quando >= limite) {
                continue;
            }
            apagarTudo(item);
            removidos++;
        }
        return removidos;
    }

    /**
     * Itens com carimbo numérico no fim do nome ({@code <nome>-<dígitos>}) usam esse número; o resto
     * cai na data de modificação.
     */
    static long quando(Path item) {
        Matcher casador = CARIMBO.matcher(item.getFileName().toString());
        if (casador.matches()) {
            try {
                return Long.parseLong(casador.group(1));
            } catch (NumberFormatException ignorado) {
                // cai na data de modificação abaixo
            }
        }
        try {
            // NOFOLLOW_LINKS reads the link's own time, not its target's.
            return Files.getLastModifiedTime(item, LinkOption.NOFOLLOW_LINKS).toMillis();
        } catch (IOException quebrou) {
            return 0L;
        }
    }

    private static void apagarTudo(Path caminho) throws IOException {
        // A link to a directory is deleted as a link and never walked.
        if (!Files.isDirectory(caminho, LinkOption.NOFOLLOW_LINKS)) {
            Files.deleteIfExists(caminho);
            return;
        }
        List<Path> tudo;
        try (Stream<Path> fluxo = Files.walk(caminho)) {
            // Reverse order puts children before their parents, so each directory is empty when
            // its turn comes. An IOException stops the whole prune.
            tudo = fluxo.sorted(Comparator.reverseOrder()).toList();
        }
        for (Path arquivo : tudo) {
            Files.deleteIfExists(arquivo);
        }
    }
}
