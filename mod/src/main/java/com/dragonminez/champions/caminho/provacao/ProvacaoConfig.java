/*
 * Holds the trial settings as public fields with defaults, with one nested group per path, and
 * loads them from a JSON file with Gson. get() returns the current snapshot, and carregar()
 * replaces it only when a load succeeds. On first run carregar writes a default file and uses the
 * defaults. On an empty file or any error it keeps the previous snapshot and returns a message. An
 * empty string means success, and any other text describes the problem. usarArquivo redirects the
 * file and must be called before carregar for the new path to be used.
 */
package com.dragonminez.champions.caminho.provacao;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

public final class ProvacaoConfig {

    public boolean ativa = true;

    public int degrauMinimo = 1;
    public int recargaFalhaMinutos = 20;
    public boolean logoutContaFalha = true;

    public int entradaTicks = 100;
    public int vitoriaTicks = 110;
    public int falhaTicks = 50;
    public boolean cenasPulaveis = true;
    public double distPatrono = 9.0;

    public Destruicao destruicao = new Destruicao();
    public Anjo anjo = new Anjo();
    public Kaioshin kaioshin = new Kaioshin();

    public static final class Destruicao {
        public int limiteSegundos = 240;
        public int fases = 3;
        public double vidaGolpes = 150.0;
        public int janelaGolpeTicks = 4;
        public String entidade = "dragonminez:master_beerus";
        /**
         * When passed to ProvacaoRegras.intervaloPorFase, entry i serves phase i+1, later phases
         * reuse the last entry, and values under 4 become 4.
         */
        public int[] tiroIntervaloPorFase = {40, 28, 18};
        public double danoFracao = 0.06;
        public float velocidadeTiro = 1.1f;
        public int corTiro = 0x8A2BE2;
        public int corBorda = 0x2A0A3A;
        public int[] saltoPorFase = {140, 100, 70};
    }

    public static final class Anjo {
        public int limiteSegundos = 60;
        /**
         * Five waves of 12 seconds exactly fill the 60-second limit, and ProvacaoRegras.onda
         * clamps to ondas so later ticks stay on wave 5.
         */
        public int ondas = 5;
        public int segundosPorOnda = 12;
        public int maxAcertos = 5;
        public int janelaAcertoTicks = 10;
        public String entidade = "dragonminez:master_whis";
        /**
         * Through ProvacaoRegras.intervaloOnda these defaults give shot intervals of 26, 22, 18,
         * 14 and 10 ticks over waves 1 to 5, never below 8, and strike intervals of 70, 60, 50, 40
         * and 30, where the floor of 26 is not reached.
         */
        public int tiroBase = 26;
        public int tiroPasso = 4;
        public int tiroMinimo = 8;
        public int golpeBase = 70;
        public int golpePasso = 10;
        public int golpeMinimo = 26;
        public int avisoGolpeTicks = 18;
        public double raioGolpe = 2.5;
        public float velocidadeTiro = 0.9f;
        public int corTiro = 0xBFE8FF;
        public int corBorda = 0x6FA8DC;

    }

    public static final class Kaioshin {
        public int limiteSegundos = 180;

        /**
         * As passed to Criacao.corromper, this is lost per nearby focus per second, so two foci
         * drain 0.2 per tick and empty 100 integrity in 25 seconds.
         */
        public double perdaPorSegundo = 2.0;
        public double raioCorrupcao = 4.0;

        public int pilares = 3;
        public int segundosPilar = 8;
        public double raioPilar = 3.0;
        public double distPilar = 9.0;

        public int ondaSegundos = 25;
        /**
         * Through focosDaOnda, wave n gets 3 + (n - 1) foci, so the cap of 8 is reached at wave 6,
         * which begins at 125 seconds with 25-second waves.
         */
        public int focosBase = 3;
        public int focosPasso = 1;
        public int focosTeto = 8;
        public double velocidadeFoco = 0.05;
        public double raioPurificar = 2.0;
        public double distNascerFoco = 16.0;

        public double paradoTolerancia = 0.04;

        public String entidade = "dragonminez:master_kaiosama";
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Replaced as a whole object by carregar and never mutated there, so other threads see either
     * the old snapshot or the new one.
     */
    private static volatile ProvacaoConfig atual = new ProvacaoConfig();

    private static volatile Path arquivo;

    public static ProvacaoConfig get() {
        return atual;
    }

    public static void usarArquivo(Path p) {
        arquivo = p;
    }

    static Path arquivo() {
        Path p = arquivo;
        return p != null ? p
                : FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("caminho").resolve("provacao.json");
    }

    public static String carregar() {
        Path p = arquivo();
        try {
            if (!Files.exists(p)) {
                Files.createDirectories(p.getParent());
                try (Writer w = Files.newBufferedWriter(p, StandardCharsets.UTF_8)) {
                    GSON.toJson(new ProvacaoConfig(), w);
                }
                // Uses a fresh default object instead of reading back the file that was just
                // written.
                atual = new ProvacaoConfig();
                return "";
            }
            try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                ProvacaoConfig c = GSON.fromJson(r, ProvacaoConfig.class);
                // Gson yields null for an empty file, so the previous snapshot stays in place.
                if (c == null) {
                    return "vazio";
                }

                // A group written as null in the file gets its defaults back, so the loaded
                // snapshot has no null groups.
                if (c.destruicao == null) c.destruicao = new Destruicao();
                if (c.anjo == null) c.anjo = new Anjo();
                if (c.kaioshin == null) c.kaioshin = new Kaioshin();
                atual = c;
                return "";
            }
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null", which is still non-empty
            // and so still reads as an error.
            return String.valueOf(e.getMessage());
        }
    }

    public static String json(ProvacaoConfig c) {
        return GSON.toJson(c);
    }
}
