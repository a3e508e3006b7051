package com.dragonminez.champions.quest.beerus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraftforge.fml.loading.FMLPaths;

/** Configuração `beerus_saga.json`. */
public final class BeerusSagaConfig {

    /**
     * False disables the rite, login, tick and startup handlers of the saga.
     */
    public boolean ativa = true;

    /** null/"auto" = detecta o motor F pela presença da classe; "sim"/"true" e "nao"/"false" fixam. */
    public String motorF = "auto";

    public Numeros numeros = new Numeros();
    public Portao portao = new Portao();

    /** Marcos numéricos da saga, ajustáveis pelo arquivo. */
    public static final class Numeros {
        public double vidaMin = 6.93e14;
        public double vidaMax = 1.73e15;
        public double vidaSerio = 8.66e14;
        public double vidaRefGt = 4.95e14;
        public double meleeRefGt = 4.77e9;
        public double kiRefGt = 8.688e9;
        public double expoenteDano = 1.0;
        public double fatorVidaPosDivina = 1.25;
        public double fatorDanoPosDivina = 1.15;
        public int missaoPosDivina = 32;
        public long tpPrimeira = 14_100_000_000_000L;
        public long tpUltima = 17_700_000_000_000L;
        public int metaFator = 2;
        public double fatorRito = 0.6;
        public double fatorSecundaria = 0.35;
    }

    /** Portão da Forma Divina. */
    public static final class Portao {
        /** Estratégia do portão: "skill", "aberto" ou "fechado". */
        public String modo = "skill";
        public String skillForma = "formadivina";
        public String skillProva = "sintonia_prova";
        /** Intervalo, em tiques, da reconciliação do nível de skill. */
        public int sincroniaTiques = 20;
    }

    // ── carga ───────────────────────────────────────────────────────

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Replaced whole, never mutated in place, so a reader sees either the old or the new
     * configuration.
     */
    private static volatile BeerusSagaConfig atual = new BeerusSagaConfig();
    /** Override de caminho; null = `config/dragonminez/missoes/beerus_saga.json`. */
    private static volatile Path arquivo;

    public static BeerusSagaConfig get() { return atual; }

    /** O motor F está ativo? "auto" = detecta pela classe, sem inicializá-la. */
    public static boolean motorFAtivo() {
        // Null and unrecognised values both fall through to class detection.
        String v = atual.motorF == null ? "auto" : atual.motorF.trim().toLowerCase(Locale.ROOT);
        if (v.equals("sim") || v.equals("true")) return true;
        if (v.equals("nao") || v.equals("false")) return false;
        // initialize=false loads the class without running its static initialisers. LinkageError
        // is caught too, so a class that fails to link counts as absent.
        try {
            Class.forName("com.dragonminez.common.quest.objectives.ChannelObjective", false,
                    BeerusSagaConfig.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Null restores the default path.
     */
    public static void usarArquivo(Path caminho) { arquivo = caminho; }

    /** Injeta a configuração sem tocar o disco. */
    public static void definir(BeerusSagaConfig cfg) { atual = cfg == null ? new BeerusSagaConfig() : cfg; }

    static Path arquivo() {
        Path p = arquivo;
        if (p != null) return p;
        return net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get()
                .resolve("dragonminez").resolve("missoes").resolve("beerus_saga.json");
    }

    /** Lê do arquivo (criando com os defaults se ausente). Retorna "" se ok, ou a nota de erro. */
    public static String carregar() {
        try {
            Path p = arquivo();
            // A missing file is created with the defaults, including parent directories, and those
            // defaults become active.
            if (!Files.exists(p)) {
                Files.createDirectories(p.getParent());
                try (Writer w = Files.newBufferedWriter(p, StandardCharsets.UTF_8)) {
                    GSON.toJson(new BeerusSagaConfig(), w);
                }
                atual = new BeerusSagaConfig();
                return "";
            }
            try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                BeerusSagaConfig cfg = GSON.fromJson(r, BeerusSagaConfig.class);
                // An empty file makes Gson return null; the previous configuration stays active.
                if (cfg == null) return "vazio";
                // Sections missing from the JSON get defaults, so callers can read numeros and
                // portao without null checks.
                if (cfg.numeros == null) cfg.numeros = new Numeros();
                if (cfg.portao == null) cfg.portao = new Portao();
                atual = cfg;
                return "";
            }
        } catch (Throwable t) {
            // Any failure, including malformed JSON, keeps the previous configuration. A throwable
            // without a message yields "null", so any non-empty result means an error.
            return String.valueOf(t.getMessage());
        }
    }

    /** Serializa a configuração. */
    public static String json(BeerusSagaConfig cfg) { return GSON.toJson(cfg); }
}
