/*
 * Loads the Porunga summon settings, meaning music timing and scene effects, from
 * invocacao_porunga.json in the config folder. The result is kept in a static field, so later
 * calls return the same object until recarregar clears it. When the file is missing, cannot be
 * parsed or holds nothing, defaults are built and written back to disk. Null sections are then
 * filled in, so callers can read musica and efeitos without null checks.
 */
package com.dragonminez.champions.esferas.porunga;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.dragon.invocacao.InvocacaoConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Configuração da invocação do Porunga, lida de {@code invocacao_porunga.json}.
 * A linha do tempo da cena fica em {@link PorungaRoteiroGerado} e não é configurável.
 */
public final class PorungaConfig {
    private PorungaConfig() {}

    public InvocacaoConfig.Musica musica = padraoMusica();

    /** Efeitos da cena. */
    public Efeitos efeitos = new Efeitos();
    public static final class Efeitos {
        public boolean reduzido = false;
        public int tetoParticulas = 1800;
        public boolean escurecerMundo = true;
    }

    /**
     * Builds a new instance on each call, so a config's music settings never share an object with
     * another config's.
     */
    public static InvocacaoConfig.Musica padraoMusica() {
        InvocacaoConfig.Musica m = new InvocacaoConfig.Musica();
        m.evento = "dragonminez:invocacao_porunga_cena_tema";
        m.inicio = 0.0;
        m.edicaoDe = -1.0;
        m.edicaoPara = -1.0;
        m.lacoInicio = 45.787;
        m.lacoFim = 62.860;
        m.lacoCruza = 0.25;
        m.acordeFinal = 62.860;
        m.fimCruza = 0.2;
        m.fimFade = 2.8;
        m.fimEsperaMax = 0.6;
        m.bpm = 122.8;
        m.grade = 0.0992;
        m.volume = 0.8f;
        m.volumeFora = 0.7f;
        m.volumeMenu = 0.5f;
        m.rampaMenu = 1.0f;
        m.ducking = 0.62f;
        m.duckingEntra = 0.12f;
        m.duckingSai = 0.7f;
        m.marcaPilar = 12.35f;
        m.marcaSaida = 33.693f;
        m.marcaRacha = 33.8f;
        m.marcaRevelacao = 41.584f;
        return m;
    }

    private static PorungaConfig atual;

    /** Lê do disco na primeira chamada e devolve a mesma instância depois. */
    public static PorungaConfig get() {
        if (atual != null) return atual;
        // The resolved file is config/dragonminez/invocacao_porunga.json.
        Path p = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("invocacao_porunga.json");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            if (Files.exists(p))
                atual = gson.fromJson(Files.readString(p, StandardCharsets.UTF_8), PorungaConfig.class);
        } catch (Exception falha) {
            LogUtil.warn(Env.CLIENT, "Invocação do Porunga: config ilegível ({}), usando os padrões",
                    falha.toString());
        }
        // Still null when the file is absent, parsing threw, or the JSON was empty. The defaults
        // then overwrite the file on disk, including one that could not be read.
        if (atual == null) {
            atual = new PorungaConfig();
            try {
                Files.createDirectories(p.getParent());
                Files.writeString(p, gson.toJson(atual), StandardCharsets.UTF_8);
            } catch (Exception ignorada) {
                // Sem gravar, segue com os padrões em memória.
            }
        }
        // A JSON that sets a section to null explicitly is repaired here instead of leaving a null
        // for callers.
        if (atual.musica == null) atual.musica = padraoMusica();
        if (atual.efeitos == null) atual.efeitos = new Efeitos();
        return atual;
    }

    /**
     * Only drops the cache; the next get() reads the disk again.
     */
    public static void recarregar() {
        atual = null;
    }
}
