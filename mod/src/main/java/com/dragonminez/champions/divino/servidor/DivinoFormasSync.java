package com.dragonminez.champions.divino.servidor;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.forms.ChampionsFormsRegistry;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.SyncServerConfigS2C;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/** Sincroniza com o cliente os grupos de formas divinas que não existem entre os arquivos de config. */
public final class DivinoFormasSync {
    private DivinoFormasSync() {
    }

    private static final Gson GSON = new Gson();

    /** Envia o documento efetivo de cada grupo divino ausente dos arquivos de config. */
    public static void enviar(ServerPlayer jogador) {
        // The config file list is copied once into a set, so each race's path is looked up against
        // the same snapshot.
        if (jogador == null) return;
        Set<String> arquivos = new HashSet<>(ConfigManager.getAvailableConfigFiles());
        for (RacaDivina raca : RacaDivina.values()) {
            String caminho = raca.caminhoGrupo();
            // A group that exists as a config file is left alone here; only groups with no file
            // are sent.
            if (arquivos.contains(caminho)) continue; // já existe como arquivo de config
            String documento = ChampionsFormsRegistry.effectiveDocument(caminho);
            if (documento == null || documento.isBlank()) continue; // nada a enviar
            NetworkHandler.sendToPlayer(new SyncServerConfigS2C(caminho, documento, false), jogador);
        }
    }

    /** Apaga no cliente cada grupo divino ausente dos arquivos de config, enviando-o sem formas. */
    public static void apagar(ServerPlayer jogador) {
        if (jogador == null) return;
        Set<String> arquivos = new HashSet<>(ConfigManager.getAvailableConfigFiles());
        for (RacaDivina raca : RacaDivina.values()) {
            String caminho = raca.caminhoGrupo();
            if (arquivos.contains(caminho)) continue;
            // The empty group keeps its name and form type, so the client replaces the group under
            // the same path with one that has no forms.
            FormConfig vazio = new FormConfig();
            vazio.setGroupName(raca.grupo);
            vazio.setFormType(raca.tipoGrupo);
            vazio.setForms(new LinkedHashMap<>());
            NetworkHandler.sendToPlayer(new SyncServerConfigS2C(caminho, GSON.toJson(vazio), false), jogador);
        }
    }
}
