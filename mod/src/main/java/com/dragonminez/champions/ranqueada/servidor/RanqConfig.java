package com.dragonminez.champions.ranqueada.servidor;

import com.dragonminez.champions.ranqueada.nucleo.RanqRegras;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * A config da ranqueada: {@code <pasta config>/dragonminez/ranqueada.json}. Sem
 * arquivo, valem os padrões de {@link RanqRegras}.
 */
public final class RanqConfig {

    private RanqConfig() {}

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * The fields are volatile so get() and the other readers see a new value without locking,
     * while only the loaders synchronize.
     */
    private static volatile RanqRegras atual = new RanqRegras();
    private static volatile String ultimoAviso = "";
    private static volatile boolean temArquivo;

    /** As regras em uso. */
    public static RanqRegras get() { return atual; }

    /** O corretivo da última leitura, vazio quando limpo. */
    public static String ultimoAviso() { return ultimoAviso; }

    /** A config veio de um arquivo (e não dos padrões). */
    public static boolean temArquivo() { return temArquivo; }

    static Path arquivo() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("ranqueada.json");
    }

    /**
     * Lê o arquivo na pasta de config. Sem arquivo: os padrões (ligada). Erro de leitura
     * ou JSON inválido: a config anterior fica. Devolve o corretivo, vazio quando limpo.
     */
    public static synchronized String carregar() {
        Path f;
        try {
            f = arquivo();
        } catch (RuntimeException | LinkageError e) {
            return "sem pasta de config";
        }
        return carregar(f);
    }

    /** Lê a config de um arquivo explícito. */
    public static synchronized String carregar(Path f) {
        List<String> aviso = new ArrayList<>();
        // A missing file resets to the defaults. A file that exists but cannot be read keeps the
        // previous rules instead.
        if (!Files.exists(f)) {
            temArquivo = false;
            atual = new RanqRegras();
            ultimoAviso = "";
            LOG.info("[Ranqueada] {} não existe: os padrões da proposta valem (ligada). "
                    + "Para desligar: {{\"ativa\": false}}", f);
            return "";
        }
        String json;
        try {
            json = Files.readString(f, StandardCharsets.UTF_8);
        } catch (IOException e) {
            ultimoAviso = "não consegui ler " + f + ": " + e.getMessage()
                    + " (a config anterior continua)";
            LOG.error("[Ranqueada] {}", ultimoAviso);
            return ultimoAviso;
        }
        RanqRegras lido = RanqRegras.de(json, aviso);
        // Only a first message starting with "JSON inválido" rejects the file. Any other messages
        // are in-memory corrections, and the read rules still apply.
        if (!aviso.isEmpty() && aviso.get(0).startsWith("JSON inválido")) {
            ultimoAviso = aviso.get(0) + " (a config anterior continua)";
            LOG.error("[Ranqueada] {}: {}", f, ultimoAviso);
            return ultimoAviso;
        }
        // These are three separate volatile writes, so a reader may briefly see the new flag
        // together with the old rules.
        temArquivo = true;
        atual = lido;
        ultimoAviso = aviso.isEmpty() ? "" : "corrigido em memória (o arquivo não foi tocado): "
                + String.join("; ", aviso);
        if (!ultimoAviso.isEmpty()) LOG.warn("[Ranqueada] {}: {}", f, ultimoAviso);
        LOG.info("[Ranqueada] config lida: {}", lido.ativa ? "LIGADA" : "DESLIGADA (o jogo fica como antes)");
        return ultimoAviso;
    }

    /** Troca as regras em uso sem tocar no disco; nulo volta aos padrões. */
    public static void usar(RanqRegras r) {
        // This does not touch temArquivo or ultimoAviso and is not synchronized with carregar, so
        // a reload running at the same time may overwrite it.
        atual = r == null ? new RanqRegras() : r;
    }
}
