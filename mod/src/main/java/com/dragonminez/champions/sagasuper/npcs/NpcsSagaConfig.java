package com.dragonminez.champions.sagasuper.npcs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraftforge.fml.loading.FMLPaths;

// Estado instalado desta frente. NADA aqui e editado a mao: a config e GRAVADA SO pelos
// comandos /dmzsaga npcs instalar|remover. Desligar a frente (ativo=false) tira os
// NPCs dos placements SEM perder o registro.
public final class NpcsSagaConfig {

    public String _comentario = "[V15-S1] NPCs de missao da saga Super. Gravado SO pelos"
            + " comandos /dmzsaga npcs instalar|remover. ativo:false = sem NPCs desta frente"
            + " e sem rede; rede.ativa:false = sem rede. /dmzsaga npcs recarregar.";

    public boolean ativo = true;
    // Navegacao guiada (seta de bussola); false = sem seta.
    public boolean guiar = true;
    public Rede rede = new Rede();
    // chave do PONTO -> onde ficou instalado.
    public Map<String, LugarInstalado> lugares = new LinkedHashMap<>();

    public static final class Rede {
        public boolean ativa = true;
        public int esperaS = 45;
    }

    public static final class LugarInstalado {
        // Dimensao VIVA do lugar.
        public String dimensao;
        // Ancora do lugar; os NPCs ficam em offsets ao redor dela.
        public double[] ancora;
        // Modo da ultima instalacao ("anel" | "planeta_bills"). Metadado.
        public String modo = "anel";
        // Metadados de auditoria (quem/quando) - so informativos.
        public String instaladoPor = "";
        public long instaladoEm;
        public List<NpcInstalado> npcs = new ArrayList<>();
    }

    public static final class NpcInstalado {
        // id de placement gerado; REGRAVADO por instalacao, nunca editado.
        public String id;
        // Qual spec do plano esta aqui (NpcsSagaTabela.spec) - define entidade/npc_id/modelo.
        public String chave;
        // Denormalizados a partir da spec NO MOMENTO da instalacao.
        public String entidade;
        public String npcId;
        public String modelo;
        public String textura;
        // Pose gravada (bloco + 0.5, Y de superficie).
        public double x;
        public double y;
        public double z;
        public float yaw;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Cached registry; null means the next get() reloads it from disk.
     */
    private static volatile NpcsSagaConfig atual;
    private static volatile Path arquivo;

    /**
     * Switches the file and drops the cache, so the next get() reads the new path.
     */
    public static void usarArquivo(Path caminho) {
        arquivo = caminho;
        atual = null;
    }

    static Path arquivo() {
        Path caminho = arquivo;
        if (caminho == null) {
            caminho = FMLPaths.CONFIGDIR.get()
                    .resolve("dragonminez").resolve("missoes").resolve("beerus_npcs.json");
        }
        return caminho;
    }

    /**
     * Fast path without a lock. On a miss, carregar() sets atual on every one of its paths before
     * get() reads it again.
     */
    public static NpcsSagaConfig get() {
        NpcsSagaConfig cfg = atual;
        if (cfg == null) {
            carregar();
            cfg = atual;
        }
        return cfg;
    }

    // Carrega o registro. Arquivo ausente = nada instalado ainda (sem aviso). Devolve ""
    // ou o erro; em falha mantem a ultima boa (ou o vazio).
    public static synchronized String carregar() {
        try {
            Path caminho = arquivo();
            if (!Files.isRegularFile(caminho)) {
                atual = new NpcsSagaConfig();
                return "";
            }
            try (Reader reader = Files.newBufferedReader(caminho, StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file; normalizar turns that into an empty
                // registry.
                atual = normalizar(GSON.fromJson(reader, NpcsSagaConfig.class));
            }
            return "";
        } catch (Throwable t) {
            if (atual == null) atual = new NpcsSagaConfig();
            return String.valueOf(t.getMessage());
        }
    }

    /**
     * Fills null fields in place and returns the same object, so callers can iterate lugares and
     * npcs without null checks.
     */
    static NpcsSagaConfig normalizar(NpcsSagaConfig cfg) {
        if (cfg == null) cfg = new NpcsSagaConfig();
        if (cfg.rede == null) cfg.rede = new Rede();
        if (cfg.lugares == null) cfg.lugares = new LinkedHashMap<>();
        for (LugarInstalado lugar : cfg.lugares.values()) {
            if (lugar == null) continue;
            if (lugar.npcs == null) lugar.npcs = new ArrayList<>();
        }
        // Null places are dropped after the loop, which skipped them.
        cfg.lugares.values().removeIf(Objects::isNull);
        return cfg;
    }

    // Grava o registro (copia .antes + escrita atomica .tmp->move, 1 nivel de historico).
    // A memoria so troca em sucesso.
    public static synchronized void gravar(NpcsSagaConfig cfg) throws IOException {
        Path caminho = arquivo();
        Files.createDirectories(caminho.getParent());
        if (Files.isRegularFile(caminho)) {
            // Only one backup level: each write overwrites the previous .antes.
            Files.copy(caminho, caminho.resolveSibling(caminho.getFileName() + ".antes"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        Path tmp = caminho.resolveSibling(caminho.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            GSON.toJson(cfg, writer);
        }
        // The target is replaced only after the .tmp has been fully written. A failure in toJson
        // leaves the old file untouched.
        Files.move(tmp, caminho, StandardCopyOption.REPLACE_EXISTING);
        // Reached only after the move succeeds. The caller's object becomes the cached one, so
        // later edits to it show up in memory.
        atual = normalizar(cfg);
    }

    /**
     * Deep copy through a JSON round trip, so edits don't touch the cached instance until
     * gravar().
     */
    public static NpcsSagaConfig copia(NpcsSagaConfig original) {
        return normalizar(GSON.fromJson(GSON.toJson(original), NpcsSagaConfig.class));
    }

    /**
     * Null clears the cache and forces a reload from disk on the next get().
     */
    public static void definir(NpcsSagaConfig cfg) {
        atual = cfg == null ? null : normalizar(cfg);
    }
}
