package com.dragonminez.champions.trilhasaga;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lê {@code config/dragonminez/trilha_saga.json}: o arquivo é relido quando a data de modificação muda
 * (confere no máximo a cada 5 s no {@link #agora()}). Se estiver ilegível, mantém a última tabela boa e avisa uma vez
 * no log; se estiver ausente, usa o padrão embutido no JAR ({@code padrao.json}). O arquivo do usuário só
 * sobrescreve por cima do padrão. A propriedade de sistema {@value #PROPRIEDADE}={@code false} desliga a trilha.
 */
public final class TrilhaSagaConfig {
    private TrilhaSagaConfig() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/TrilhaSaga");
    public static final String PROPRIEDADE = "dragonminez.champions.trilhaSaga";
    static final String PADRAO_NO_JAR = "/assets/dragonminez/trilha_saga/padrao.json";
    static final long CONFERIR_MS = 5_000L;

    private static TrilhaSagaRegras tabela;
    private static long conferidoEm = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE means nothing has been read yet and forces a reread. Long.MIN_VALUE + 1 marks
     * that the file was absent and the default is loaded.
     */
    private static long dataLida = Long.MIN_VALUE;
    private static String padrao;
    private static boolean avisou;

    public static Path arquivo() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("trilha_saga.json");
    }

    /**
     * A trilha está ligada: a propriedade {@value #PROPRIEDADE} não é {@code false} e a tabela vigente está ativa.
     */
    public static boolean ativa() {
        // An unset property reads as "" and leaves the trail on. Only "false", in any case and
        // with spaces trimmed, turns it off.
        return !"false".equalsIgnoreCase(System.getProperty(PROPRIEDADE, "").trim()) && agora().ativo();
    }

    /** Tabela vigente: reconfere o arquivo no máximo a cada {@value #CONFERIR_MS} ms (a data de modificação decide a releitura). */
    public static synchronized TrilhaSagaRegras agora() {
        long agora = System.currentTimeMillis();
        // The first call loads because tabela == null, not because of the time check.
        if (tabela == null || agora - conferidoEm >= CONFERIR_MS) {
            conferidoEm = agora;
            conferir();
        }
        return tabela;
    }

    /** Força a releitura agora (ignora a data de modificação). */
    public static synchronized TrilhaSagaRegras recarregar() {
        // Clearing the marker makes conferir reread the file, or reload the default if the file is
        // absent.
        dataLida = Long.MIN_VALUE;
        conferidoEm = System.currentTimeMillis();
        conferir();
        return tabela;
    }

    /** O padrão embutido no JAR (lido uma vez; {@code "{}"} se ausente ou ilegível). */
    static String padraoDoJar() {
        if (padrao != null) return padrao;
        try (InputStream entrada = TrilhaSagaConfig.class.getResourceAsStream(PADRAO_NO_JAR)) {
            padrao = entrada == null ? "{}" : new String(entrada.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException erro) {
            padrao = "{}";
        }
        return padrao;
    }

    private static void conferir() {
        Path arq;
        try {
            arq = arquivo();
        } catch (RuntimeException erro) { // FMLPaths indisponível: usa o padrão
            if (tabela == null) tabela = TrilhaSagaRegras.ler(padraoDoJar(), null);
            return;
        }
        try {
            if (!Files.isRegularFile(arq)) {
                if (tabela != null && dataLida == Long.MIN_VALUE + 1) return; // arquivo ausente de novo: nada a fazer
                tabela = TrilhaSagaRegras.ler(padraoDoJar(), null);
                dataLida = Long.MIN_VALUE + 1;
                return;
            }
            long data = Files.getLastModifiedTime(arq).toMillis();
            if (data == dataLida && tabela != null) return;
            // Parsing happens before any field changes. A failure leaves tabela and dataLida as
            // they were, so the same file is tried again at the next check.
            TrilhaSagaRegras nova = TrilhaSagaRegras.ler(padraoDoJar(), Files.readString(arq, StandardCharsets.UTF_8));
            dataLida = data;
            tabela = nova;
            // A later bad file logs a new warning.
            avisou = false;
            LOG.info("[TrilhaSaga] {} lida: ativo={} cantadas={} {} missões", arq.getFileName(), nova.ativo(), nova.cantadas(), nova.missoes().size());
        } catch (IOException | RuntimeException erro) {
            if (!avisou) { // 1 aviso por episódio de arquivo ruim; mantém a última tabela boa
                avisou = true;
                LOG.warn("[TrilhaSaga] {} ilegível: segue a última tabela boa ({})", arq.getFileName(), erro.toString());
            }
            if (tabela == null) tabela = TrilhaSagaRegras.ler(padraoDoJar(), null); // 1ª leitura falhou: usa o padrão
        }
    }
}
