/*
 * Holds every tunable value of the Colheita event and keeps a single live instance in the static
 * field atual, which get() returns. carregar() reads the JSON file with Gson, falls back to a
 * fresh default instance when the file is missing, empty or unparseable, runs normalizar() and
 * only then publishes the result. normalizar() replaces null sections, clamps numbers, sorts and
 * trims lists, and parses the ISO timestamps into transient millisecond caches. inicioMs(),
 * fimMs(), finalAlvoMs() and portoesMs() read those caches, so they only hold parsed values on an
 * instance that has been through normalizar(). salvar() writes atual back through a temporary
 * file, and it shares a lock with carregar() because both are static synchronized.
 */
package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.colheita.comum.ColheitaCalc;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Every number in the Colheita event, read from {@code config/dragonminez/evento_colheita.json}.
 *
 * <h3>Time format</h3>
 * ISO-8601 with offset: {@code "2026-10-31T21:00:00-03:00"}.
 */
public final class ColheitaConfig {

    /**
     * Shared by carregar(), salvar() and ms() for their error and warning messages.
     */
    static final Logger LOG = LogUtils.getLogger();
    /**
     * Pretty printing keeps the saved file readable for hand edits, and disabling HTML escaping
     * writes characters such as < and & literally instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Starts as normalized defaults, so get() already returns parsed timestamps before any
     * carregar(). carregar() swaps in a whole new instance, so a caller that kept the old
     * reference keeps reading the old values.
     */
    @SuppressWarnings("FieldMayBeFinal")
    private static ColheitaConfig atual = new ColheitaConfig().normalizar();

    /**
     * Goes into the JSON as an in-file note. Nothing in this class reads it back.
     */
    public String _comentario =
            "Halloween 2026 - A Colheita das Almas. Todos os numeros sao VALORES SUGERIDOS "
                    + "(aprovar com o dono). /noiteadm recarregar";

    public int versao = 1;
    public boolean ativo = true;
    public boolean segueReino = true;
    /** The Colheita window: {@link #inicio} opens it, {@link #fim} ends it, and
     * {@link #finalAlvo} is the target time of the finale. */
    public String inicio = "2026-11-01T18:30:00-03:00";
    /**
     * Parsed into cFim by normalizar() through ms(). A blank or malformed value becomes 0.
     */
    public String fim = "2026-11-10T23:59:00-03:00";
    /**
     * Parsed into cFinal the same way, and exposed through finalAlvoMs().
     */
    public String finalAlvo = "2026-11-10T18:00:00-03:00";
    /** IANA zone used for the daily reset. */
    public String fuso = "America/Sao_Paulo";
    /** Hour (in {@link #fuso}) at which a new day begins. */
    public int resetHora = 6;

    /**
     * normalizar() replaces a null value, fills in a blank dimensao and snaps rotacao to a quarter
     * turn.
     */
    public Mapa mapa = new Mapa();

    /** Mob multipliers per tier. Tier 1 is neutral. */
    public List<Tier> tiers = new ArrayList<>(List.of(
            new Tier(1, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0),
            new Tier(2, 1.6, 1.3, 1.4, 1.4, 1.5, 2.0),
            new Tier(3, 2.5, 1.6, 2.0, 2.0, 2.0, 3.0)));

    /** The field where the event mobs spawn. */
    public static final class Campo {
        /**
         * Dimension id stored as a string. It is not validated here.
         */
        public String dimensao = "dragonminez:evento";
        public double x = 0.5;
        public double y = 64.0;
        public double z = 1730.5;
        /** Radius of the field around the centre, in blocks. */
        public int raio = 46;
        // return position
        public double voltaX = 0.5;
        /**
         * The return point sits a tenth of a block above the field's y.
         */
        public double voltaY = 64.1;
        public double voltaZ = 1679.5;
        /**
         * Neither this flag nor the return coordinates are clamped by normalizar().
         */
        public boolean gerar = true;
    }

    /**
     * normalizar() keeps campo.raio within 12..96 blocks.
     */
    public Campo campo = new Campo();

    /** Where the portal stands and where it sends the player. */
    public static final class Portal {
        public double x = 0.5;
        public double y = 84.0;
        public double z = 1588.5;
        /**
         * Clamped to 0.2..6.0 by normalizar(). A non-finite value falls back to 1.0.
         */
        public double escala = 1.0;
        public double yaw = 0.0;
        /**
         * The rei offsets and scale pass through normalizar() unchanged.
         */
        public double reiAtras = 24.0;
        public double reiAcima = -15.0;
        public double reiEscala = 3.6;

        /** Exit destination. */
        public String saidaDimensao = "minecraft:overworld";
        /**
         * The exit coordinates are not range-checked. Only the Portal section itself is replaced
         * when it is null.
         */
        public double saidaX = 0.5;
        public double saidaY = 100;
        public double saidaZ = 0.5;
    }

    /**
     * Replaced with defaults when the JSON sets it to null.
     */
    public Portal portal = new Portal();

    /**
     * normalizar() clamps maxVivos to 1..8, renasceSegundos to 0.25..60 and afkSegundos to
     * 10..3600.
     */
    public static final class Mobs {
        /** How many non-boss mobs are kept alive at once. */
        public int maxVivos = 3;
        /** Seconds between respawn attempts. */
        public double renasceSegundos = 2.5;
        /** Spawn ring around the player, in blocks. */
        public double distanciaMin = 10.0;
        /**
         * Its lower bound is distanciaMin + 1, taken after distanciaMin is clamped to 2..40, so
         * the spawn ring always has a width. For example, min 30 and max 25 normalize to min 30
         * and max 31.
         */
        public double distanciaMax = 22.0;

        /**
         * Clamped to 1..1000, so it can serve as a divisor without reaching zero.
         */
        public double golpesAlvo = 14.0;
        /**
         * Clamped to 0..100. A non-finite value falls back to 0.6.
         */
        public double danoFator = 0.6;

        /** Chance a regular mob spawns as an elite. */
        public double eliteChance = 0.06;
        /**
         * The elite and ceifador multipliers are not clamped. Only eliteChance is kept within
         * 0..1.
         */
        public double eliteVida = 3.0;
        public double eliteDano = 1.30;

        /** Ceifador every N kills on the field. 0 disables it. */
        public int ceifadorACada = 40;
        /**
         * Passes through normalizar() unchanged.
         */
        public double ceifadorVida = 12.0;
        public double ceifadorDano = 1.6;
        public double ceifadorEscala = 1.6;
        /**
         * A null or empty list is replaced by a fresh default Mobs list.
         */
        public List<String> especies = new ArrayList<>(List.of("morcego_dragao", "aracnideo", "olho_vigia", "espreitador", "insetoide", "medusa"));
        public String ceifadorEspecie = "brutamontes";

        /**
         * Passes through normalizar() unchanged.
         */
        public boolean criaturas = true;
        /** Models per area; {@code "*"} is the fallback for any area not listed. */
        public Map<String, List<String>> modelos = new LinkedHashMap<>(Map.of(
                "campo", List.of("abobora", "abobora", "espantalho"),
                "bosque", List.of("espantalho", "abobora"),
                "pantano", List.of("doce", "abobora"),
                "cemiterio", List.of("tumulo", "espantalho"),
                "ruinas", List.of("oco", "tumulo"),
                "*", List.of("abobora", "espantalho", "doce", "tumulo", "oco")));
        /**
         * A null value is reset to "tumulo". A blank string is kept.
         */
        public String ceifadorModelo = "tumulo";
        /**
         * Like especies, a null or empty list falls back to the defaults.
         */
        public List<String> paletas = new ArrayList<>(List.of("VOLCANIC", "ALIEN", "LUNAR", "CRYSTALLINE", "ROCKY"));

        /**
         * Clamped to 10..3600 seconds by normalizar().
         */
        public double afkSegundos = 90.0;
        public double sumirDistancia = 48.0;

        /**
         * Neither return value is clamped here.
         */
        public double voltaVida = 0.3;
        public double voltaProtecaoSegundos = 3.0;
    }

    /**
     * A null section from the JSON is replaced by defaults.
     */
    public Mobs mobs = new Mobs();

    /**
     * Only a null section is replaced. None of these rates or counts is range-checked.
     */
    public static final class Ganhos {
        public double tpFator = 0.6;
        public double tpElite = 4.0;
        public double tpCeifador = 20.0;
        /** Doces per kill. */
        public long docesNormal = 3;
        public long docesElite = 10;
        public long docesCeifador = 40;
        /** Almas per kill. */
        public long almasNormal = 1;
        public long almasElite = 4;
        public long almasCeifador = 20;
        /**
         * streakCada and streakMax pass through normalizar() as written.
         */
        public int streakCada = 10;
        public int streakMax = 3;
        /** Seconds between kills before the streak resets. */
        public double streakSaidaSegundos = 60.0;
    }

    /**
     * Replaced with defaults when it is null.
     */
    public Ganhos ganhos = new Ganhos();

    /** Daily diminishing bands, sorted ascending by {@code ate}. */
    public record Faixa(int ate, double tp, double doces, double almas) {
        /**
         * Copies the four components into the ColheitaCalc record. faixas() applies it to the
         * whole sorted list.
         */
        ColheitaCalc.Faixa calc() { return new ColheitaCalc.Faixa(ate, tp, doces, almas); }
    }

    /**
     * normalizar() drops null bands and sorts the rest by ate. A null or empty list becomes one
     * band whose three factors are all 1.
     */
    public List<Faixa> faixasDiarias = new ArrayList<>(List.of(
            new Faixa(250, 1.0, 1.0, 1.0),
            new Faixa(500, 0.5, 0.6, 1.0),
            new Faixa(800, 0.2, 0.3, 1.0),
            new Faixa(1_000_000, 0.05, 0.1, 0.5)));

    /**
     * Only a null section is replaced. Neither limit is clamped.
     */
    public static final class AntiBot {
        public double danoMinimo = 0.6;
        public int abatesPorMinutoMax = 10;
    }

    /**
     * Replaced with defaults when it is null.
     */
    public AntiBot antiBot = new AntiBot();

    // ====================================================================================
    //  THE COMMUNITY BAR
    // ====================================================================================
    public static final class Barra {
        /** Total the community must reach. */
        public long meta = 120_000;
        /**
         * Clamped to 0..100. A non-finite value falls back to 1.0.
         */
        public double multiplicador = 1.0;
        public boolean ritmo = true;
        /**
         * Clamped to 1..10, so it never goes below a neutral multiplier.
         */
        public double ritmoMax = 2.0;
        /**
         * Each entry is parsed to millis into cPortoes at the same index. An invalid entry becomes
         * 0 but stays in place, so the indexes stay aligned.
         */
        public List<String> portoes = new ArrayList<>(List.of("2026-11-03T20:00:00-03:00", "2026-11-06T20:00:00-03:00", "2026-11-08T20:00:00-03:00", "2026-11-10T18:00:00-03:00"));
        /** Test knob (-1 = live). */
        public int estagioForcado = -1;
        /**
         * Passes through normalizar() unchanged.
         */
        public int ranking = 10;
    }

    /**
     * normalizar() keeps meta at 1 or more, and estagioForcado within -1..4.
     */
    public Barra barra = new Barra();

    /**
     * The meaning of valor depends on tipo: a count for doces, tp and zeni, and 1 for cosmetico
     * and titulo, where id carries the key instead.
     */
    public static final class Premio {
        /** "doces" | "tp" | "zeni" | "cosmetico" | "titulo". */
        public String tipo = "doces";
        /** quantity for doces / TP / zeni */
        public long valor = 0;
        /** cosmetic id (namespace:id) or title key */
        public String id = "";
        /**
         * With this public no-arg constructor, Gson builds from it and keeps the field defaults
         * for keys absent from the JSON.
         */
        public Premio() {}
        /**
         * Used only by the static factories below.
         */
        Premio(String t, long v, String i) { tipo = t; valor = v; id = i; }
        static Premio doces(long v) { return new Premio("doces", v, ""); }
        /**
         * The count is stored in valor just as the other factories store theirs.
         */
        static Premio tp(long abates) { return new Premio("tp", abates, ""); }
        static Premio zeni(long v) { return new Premio("zeni", v, ""); }
        /**
         * Sets valor to 1 and puts the cosmetic id in id.
         */
        static Premio cosmetico(String i) { return new Premio("cosmetico", 1, i); }
        static Premio titulo(String k) { return new Premio("titulo", 1, k); }
    }

    /** Personal milestone. */
    public static final class Marco {
        /**
         * The almas threshold. normalizar() sorts the milestones ascending by this value.
         */
        public long almas;
        public List<Premio> premios = new ArrayList<>();
        public Marco() {}
        /**
         * Copies into an ArrayList, so the list stays mutable even when given an immutable
         * List.of.
         */
        Marco(long a, List<Premio> p) { almas = a; premios = new ArrayList<>(p); }
    }

    /**
     * Entries that are null or have null premios are dropped, and the rest are sorted by almas and
     * cut to 63.
     */
    public List<Marco> marcosPessoais = new ArrayList<>(List.of(
            new Marco(40, List.of(Premio.doces(60))),
            new Marco(120, List.of(Premio.tp(10))),
            new Marco(250, List.of(Premio.doces(120))),
            new Marco(450, List.of(Premio.cosmetico("champions:hw_rei_morcego"))),
            new Marco(700, List.of(Premio.tp(30))),
            new Marco(1000, List.of(Premio.doces(250))),
            new Marco(1500, List.of(Premio.cosmetico("champions:hw_rei_rastro"))),
            new Marco(2200, List.of(Premio.tp(60), Premio.titulo("colheita.titulo.ceifeiro")))));

    /** Community milestone: a fraction of the bar plus a personal minimum of almas. */
    public static final class MarcoComunidade {
        /**
         * The sort key for marcosComunidade. It is not clamped to 0..1.
         */
        public double fracao;
        public long minimoAlmas = 30;
        public List<Premio> premios = new ArrayList<>();
        public MarcoComunidade() {}
        MarcoComunidade(double f, long m, List<Premio> p) { fracao = f; minimoAlmas = m; premios = new ArrayList<>(p); }
    }

    /**
     * Filtered, sorted by fracao and capped at 63 entries by normalizar().
     */
    public List<MarcoComunidade> marcosComunidade = new ArrayList<>(List.of(
            new MarcoComunidade(0.10, 30, List.of(Premio.doces(50))),
            new MarcoComunidade(0.25, 30, List.of(Premio.doces(100), Premio.tp(15))),
            new MarcoComunidade(0.50, 30, List.of(Premio.cosmetico("champions:hw_rei_lanternas"))),
            new MarcoComunidade(0.75, 30, List.of(Premio.doces(200), Premio.tp(40))),
            new MarcoComunidade(1.00, 30, List.of(Premio.cosmetico("champions:hw_rei_coroa"), Premio.titulo("colheita.titulo.aurora")))));

    // ====================================================================================
    //  DAILY TASKS
    // ====================================================================================
    public static final class Diaria {
        /** "almas" | "elites" | "ceifador" | "chefe". */
        public String tipo = "almas";
        /**
         * The goal count for tipo. It is not range-checked.
         */
        public int alvo = 1;
        public List<Premio> premios = new ArrayList<>();
        public Diaria() {}
        /**
         * Copies the prize list so later edits do not touch the caller's list.
         */
        Diaria(String t, int a, List<Premio> p) { tipo = t; alvo = a; premios = new ArrayList<>(p); }
    }

    /**
     * Not sorted, so when there are more than 8, the trim removes the last entries in file order.
     */
    public List<Diaria> diarias = new ArrayList<>(List.of(
            new Diaria("almas", 60, List.of(Premio.doces(40))),
            new Diaria("elites", 3, List.of(Premio.doces(40))),
            new Diaria("ceifador", 1, List.of(Premio.doces(60))),
            new Diaria("chefe", 1, List.of(Premio.doces(80), Premio.tp(4)))));

    /** Roulette rarity. */
    public static final class Raridade {
        /**
         * Its id, chance, contaRara and lendaria are copied into ColheitaCalc.Raridade by
         * raridadesCalc().
         */
        public String id = "comum";
        /**
         * The default weights add up to 62 + 25 + 9.5 + 3 + 0.5 = 100. normalizar() does not check
         * the sum.
         */
        public double chance = 1.0;
        /**
         * Passed on as-is to ColheitaCalc.Raridade.
         */
        public boolean contaRara = false;
        public boolean lendaria = false;
        public String cor = "#9FB3C2";
        public List<Premio> premios = new ArrayList<>();
        public Raridade() {}
        Raridade(String i, double c, boolean r, boolean l, String cor, List<Premio> p) {
            // The parameter cor shadows the field, hence the explicit this.cor.
            id = i; chance = c; contaRara = r; lendaria = l; this.cor = cor; premios = new ArrayList<>(p);
        }
    }

    /**
     * normalizar() keeps both costs at 1 or more.
     */
    public static final class Roleta {
        public boolean ativa = true;
        /**
         * A value of 0 or below becomes 1.
         */
        public long custo = 30;
        /**
         * Clamped separately from custo, so the two are not tied to each other.
         */
        public long custo10 = 270;
        /**
         * Neither guarantee interval is clamped.
         */
        public int garantiaRaraCada = 10;
        public int garantiaLendariaCada = 70;
        /**
         * normalizar() drops rarities that are null or have no prizes. If none remain, it restores
         * this default list.
         */
        public List<Raridade> raridades = new ArrayList<>(List.of(
                new Raridade("comum", 62.0, false, false, "#A9BCC9", List.of(Premio.doces(15), Premio.tp(4), Premio.zeni(2000))),
                new Raridade("incomum", 25.0, false, false, "#7FD68A", List.of(Premio.tp(12), Premio.doces(40), Premio.zeni(6000))),
                new Raridade("raro", 9.5, true, false, "#6FB8FF", List.of(Premio.tp(30), Premio.doces(100))),
                new Raridade("epico", 3.0, true, false, "#C98BFF", List.of(Premio.cosmetico("champions:chapeu_abobora"), Premio.cosmetico("champions:hw_rei_lanternas"), Premio.tp(80))),
                new Raridade("lendario", 0.5, true, true, "#FFC857", List.of(Premio.cosmetico("champions:hw_rei_asas")))));
        /** Value of a duplicate cosmetic. */
        public long repetidoEpico = 90;
        /**
         * Passes through normalizar() unchanged.
         */
        public long repetidoLendario = 300;
    }

    /**
     * Replaced with defaults when it is null.
     */
    public Roleta roleta = new Roleta();

    /** Label shown on a cosmetic. */
    public static final class Etiqueta {
        /**
         * A text key, not display text.
         */
        public String texto = "colheita.etiqueta.halloween";
        public String cor = "#FF8A2B";
        /** ISO-8601 expiry; "" = none. */
        public String ate = "";
        /**
         * The no-arg constructor keeps Gson-built labels on the defaults for missing keys.
         */
        public Etiqueta() {}
        /**
         * Used only by etiquetasPadrao().
         */
        Etiqueta(String t, String c, String a) { texto = t; cor = c; ate = a; }
    }

    /**
     * Each instance builds its own default map. A JSON value replaces it entirely, and null
     * becomes an empty map.
     */
    public Map<String, List<Etiqueta>> etiquetas = etiquetasPadrao();

    /**
     * Never null-checked inside. Only the section itself is restored when it is null.
     */
    public static final class Teaser {
        public String titulo = "colheita.teaser.titulo";
        public String subtitulo = "colheita.teaser.subtitulo";
        public String cor = "#9FD8FF";
        public String tema = "inverno";
    }

    /**
     * A null section is replaced by defaults.
     */
    public Teaser teaser = new Teaser();

    // ====================================================================================
    //  THE COLHEITA'S MUSIC: each value is a sound key.
    // ====================================================================================
    public static final class Musica {
        /**
         * Only the maps and the volume and timing numbers are checked by normalizar().
         */
        public boolean ativa = true;
        /** Plaza theme. */
        public String praca = "praca";
        /** Theme per tier. */
        public Map<String, String> tiers = new LinkedHashMap<>(Map.of(
                "1", "abobora", "2", "cemiterio", "3", "caos"));
        /**
         * Null maps become empty, not defaults, so a null grupos ends up with no entries.
         */
        public Map<String, String> grupos = new LinkedHashMap<>(Map.of(
                "praca", "praca",
                "plantacao", "abobora",
                "farm_alto", "caos",
                "cemiterio", "cemiterio",
                "cripta", "cemiterio"));
        /**
         * Empty by default. A null value becomes an empty map.
         */
        public Map<String, String> zonas = new LinkedHashMap<>();
        /** Milestone sting. */
        public String marco = "marco";
        /**
         * Clamped to 0..600 seconds. A non-finite value falls back to 75.
         */
        public double marcoSegundos = 75.0;
        /**
         * Passes through normalizar() unchanged.
         */
        public boolean preEvento = false;
        public String preEventoFaixa = "praca";
        /** Pre-event volume 0..1. */
        public double volumePreEvento = 0.6;
        /** Volume 0..1. */
        public double volume = 0.55;
    }

    /**
     * Replaced with defaults when it is null.
     */
    public Musica musica = new Musica();

    /** The scheduled bosses: Ceifador and Lorde. */
    public static final class Chefes {
        /**
         * normalizar() clamps the fight numbers below and fills in missing defs.
         */
        public boolean ativo = true;
        /** Fixed schedule ("HH:mm" and boss id). */
        public List<Horario> horarios = new ArrayList<>(List.of(
                new Horario("19:00", "ceifador"),
                new Horario("20:30", "lorde"),
                new Horario("22:00", "ceifador"),
                new Horario("23:30", "lorde")));
        /** Warnings before the scheduled hour. */
        public List<Integer> avisos = new ArrayList<>(List.of(300, 60, 10));

        /**
         * Clamped to 5..5000. A non-finite value falls back to 70.
         */
        public double golpesPorJogador = 70.0;
        /**
         * Clamped to 0.05..10.
         */
        public double danoFator = 0.9;
        /** Floor of the hit goal. */
        public double golpesMinimos = 10.0;
        /**
         * presencaMinimaSegundos and almasComunidade are not clamped.
         */
        public int presencaMinimaSegundos = 45;
        /** Fight radius around the summon point. */
        public double raioLuta = 40.0;
        /** Hard ceiling on a fight, in seconds. */
        public int duracaoMaxSegundos = 600;
        /**
         * Passes through normalizar() unchanged.
         */
        public long almasComunidade = 2500;

        /**
         * The protection caps are not range-checked here.
         */
        public boolean protecao = true;
        public double tetoGolpe = 0.05;
        public double tetoTick = 0.25;

        /** Keys: "ceifador", "lorde". */
        public java.util.Map<String, ChefeDef> defs = new java.util.LinkedHashMap<>(java.util.Map.of(
                "ceifador", ChefeDef.padrao("ceifador"),
                "lorde", ChefeDef.padrao("lorde")));
    }

    /**
     * Replaced with defaults when it is null.
     */
    public Chefes chefes = new Chefes();

    /**
     * Entries with a null hora or chefe are removed by normalizar(). The "HH:mm" format itself is
     * not checked here.
     */
    public static final class Horario {
        /** "HH:mm". */
        public String hora = "20:00";
        /** "ceifador" | "lorde". */
        public String chefe = "ceifador";
        /**
         * Needed by Gson for entries read from JSON.
         */
        public Horario() {}
        Horario(String h, String c) { hora = h; chefe = c; }
    }

    /** Arena and rewards of one boss. */
    public static final class ChefeDef {
        /**
         * padrao() overwrites this default for the "lorde" id.
         */
        public String arena = "clareira_do_ceifador";
        /**
         * Two fields share one declaration. They are not clamped or ordered.
         */
        public long almasBase = 150, almasTopo = 450;
        public long docesBase = 120, docesTopo = 280;
        /**
         * Passes through normalizar() unchanged.
         */
        public double tpPacotes = 12.0;
        /** Podium rewards. */
        public List<Premio> top3 = new ArrayList<>();

        /**
         * Only the arena depends on id: "lorde" gets pista_do_baile and any other id gets
         * clareira_do_ceifador. Both get a single doces(150) podium prize.
         */
        static ChefeDef padrao(String id) {
            ChefeDef d = new ChefeDef();
            d.arena = "lorde".equals(id) ? "pista_do_baile" : "clareira_do_ceifador";
            d.top3 = new ArrayList<>(List.of(Premio.doces(150)));
            return d;
        }
    }

    /**
     * Passes through normalizar() unchanged.
     */
    public boolean npcs = true;

    /** Jump scares. */
    public static final class Sustos {
        /**
         * normalizar() forces minSegundos to at least 30 and maxSegundos above it.
         */
        public boolean ativo = true;
        /** Interval bounds in seconds. */
        public int minSegundos = 240;
        public int maxSegundos = 540;
        /**
         * Not clamped.
         */
        public long docesAbobora = 3;
    }

    /**
     * Replaced with defaults when it is null.
     */
    public Sustos sustos = new Sustos();

    /**
     * Neither conversion value is clamped.
     */
    public long conversaoFinalZeni = 50;
    public long cosmeticoRepetidoDoces = 300;

    // Parsed ISO timestamps, refreshed by normalizar().
    private transient long cInicio, cFim, cFinal;

    /**
     * usar defaults to false, so the marker file stays off unless the JSON enables it.
     */
    public static final class Mapa {
        public boolean usar = false;
        public String arquivo = "colheita/MARKERS.json";
        public String dimensao = "dragonminez:evento";

        /**
         * The origin coordinates are not clamped.
         */
        public int x = 0;
        public int y = 64;
        public int z = 0;
        /** Rotation in quarter turns (0/90/180/270). */
        public int rotacao = 0;
        public boolean desenharPortal = true;
        public boolean desenharRei = true;
        public boolean desenharMonumento = true;
        /**
         * Passes through normalizar() unchanged.
         */
        public double resgateAbaixo = 45.0;
    }

    /** Multipliers per tier: HP, damage, TP, doces, almas and elite. */
    public record Tier(int tier, double vida, double dano, double tp, double doces, double almas, double elite) {}

    /**
     * A linear scan that returns the first entry whose tier matches, so with duplicates the
     * earlier one wins.
     */
    public Tier tier(int t) {
        for (Tier x : tiers) {
            if (x.tier() == t) {
                return x;
            }
        }
        // An unknown tier gets all-neutral multipliers in a new record that is not added to tiers.
        // With the defaults, tier(4) returns 1.0 for each of the six fields.
        return new Tier(t, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0);
    }

    // ====================================================================================
    //  ACCESS
    // ====================================================================================
    public long inicioMs() {
        // A cached value from normalizar(). It is 0 for a blank or invalid timestamp.
        return cInicio;
    }

    public long fimMs() {
        // Also 0 when fim is blank or invalid.
        return cFim;
    }

    /**
     * Same caching rule as inicioMs().
     */
    public long finalAlvoMs() {
        return cFinal;
    }

    /** The configured IANA zone; falls back to "America/Sao_Paulo" if the string is malformed. */
    public ZoneId zona() {
        // ZoneId.of throws on an unknown or malformed id. normalizar() only replaces null or blank
        // fuso, so this catch covers everything else.
        try {
            return ZoneId.of(fuso);
        } catch (RuntimeException e) {
            return ZoneId.of("America/Sao_Paulo");
        }
    }

    /**
     * Follows the sorted order set by normalizar(). The returned list is unmodifiable.
     */
    public List<ColheitaCalc.Faixa> faixas() {
        return faixasDiarias.stream().map(Faixa::calc).toList();
    }

    /**
     * The list order is the order of roleta.raridades, which normalizar() does not sort.
     */
    public List<ColheitaCalc.Raridade> raridadesCalc() {
        return roleta.raridades.stream()
                .map(r -> new ColheitaCalc.Raridade(r.id, r.chance, r.contaRara, r.lendaria))
                .toList();
    }

    /**
     * Returns the cached array itself, so a caller writing into it changes what later callers see
     * until the next normalizar().
     */
    public long[] portoesMs() {
        return cPortoes;
    }

    /**
     * Transient, so Gson neither writes nor reads it. It starts empty and normalizar() rebuilds
     * it.
     */
    private transient long[] cPortoes = new long[0];

    /** The live in-memory config; replaced by {@link #carregar()}. */
    public static ColheitaConfig get() {
        // Unsynchronized read of the static field.
        return atual;
    }

    /**
     * Resolves under Forge's config directory each time it is called.
     */
    public static Path arquivo() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("evento_colheita.json");
    }

    /**
     * Synchronized with salvar(), so a load and a save never interleave.
     */
    public static synchronized ColheitaConfig carregar() {
        Path p = arquivo();
        ColheitaConfig c = null;
        try {
            if (Files.exists(p)) {
                // Gson returns null for an empty or whitespace-only file, which then falls through
                // to defaults.
                c = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), ColheitaConfig.class);
            }
        } catch (RuntimeException | IOException e) {
            // Malformed JSON surfaces as a RuntimeException from Gson. The bad file is copied, not
            // moved, and because it still exists it is not overwritten by salvar() below.
            LOG.error("[Colheita] {} is unreadable: defaults kept, the file goes to .ruim", p, e);
            try {
                // Replaces any earlier .ruim copy. A failed copy is ignored.
                Files.copy(p, p.resolveSibling(p.getFileName() + ".ruim"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {}
        }
        // Covers a missing file, an empty file and a parse failure alike.
        if (c == null) {
            c = new ColheitaConfig();
        }
        // Normalized before assignment, so get() never sees unparsed timestamps or null sections.
        atual = c.normalizar();
        // Only a missing file gets written, so hand edits to an existing file are not rewritten on
        // load.
        if (!Files.exists(p)) {
            salvar();
        }
        return atual;
    }

    /**
     * Always writes the static atual, not a given instance.
     */
    public static synchronized void salvar() {
        Path p = arquivo();
        try {
            Files.createDirectories(p.getParent());
            // The data is written to .tmp first and then moved over the real file, so the real
            // file is replaced in one step.
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(atual), StandardCharsets.UTF_8);
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            try {
                // Used when the temporary write or the atomic move fails, for example on a file
                // system without atomic moves. It writes the real file directly.
                Files.writeString(p, GSON.toJson(atual), StandardCharsets.UTF_8);
            } catch (IOException e2) {
                LOG.error("[Colheita] cannot write {}", p, e2);
            }
        }
    }

    /** Clamps {@code v} to [min, max]; a non-finite value becomes {@code def}. */
    static double fin(double v, double def, double min, double max) {
        // def is returned as is, without clamping. For example, fin(NaN, 1, 0, 2) gives 1, fin(5,
        // 1, 0, 2) gives 2, and fin(-3, 1, 0, 2) gives 0.
        return !Double.isFinite(v) ? def : Math.max(min, Math.min(max, v));
    }

    /** Defensive normalization against a hand-edited JSON. */
    ColheitaConfig normalizar() {
        // Mutates this instance in place and returns it, so it can be chained after construction
        // or parsing.
        if (mapa == null) {
            mapa = new Mapa();
        }
        if (mapa.dimensao == null || mapa.dimensao.isBlank()) {
            mapa.dimensao = "dragonminez:evento";
        }
        // Rounds to the nearest quarter turn and wraps into 0..270. For example, 100 gives 1.11,
        // rounded to 1, so 90, and -90 gives -1, then -90, and floorMod makes 270.
        mapa.rotacao = Math.floorMod(Math.round(mapa.rotacao / 90f) * 90, 360);
        // A null or empty list becomes a single neutral tier 1. The nulls are removed afterwards.
        if (tiers == null || tiers.isEmpty()) {
            tiers = new ArrayList<>(List.of(new Tier(1, 1, 1, 1, 1, 1, 1)));
        }
        tiers.removeIf(Objects::isNull);
        if (campo == null) {
            campo = new Campo();
        }
        if (portal == null) {
            portal = new Portal();
        }
        if (mobs == null) {
            mobs = new Mobs();
        }
        if (ganhos == null) {
            ganhos = new Ganhos();
        }
        if (antiBot == null) {
            antiBot = new AntiBot();
        }
        if (barra == null) {
            barra = new Barra();
        }
        if (roleta == null) {
            roleta = new Roleta();
        }
        if (teaser == null) {
            teaser = new Teaser();
        }
        if (musica == null) {
            musica = new Musica();
        }
        if (mobs.modelos == null) {
            mobs.modelos = new LinkedHashMap<>();
        }
        if (mobs.ceifadorModelo == null) {
            mobs.ceifadorModelo = "tumulo";
        }
        if (sustos == null) {
            sustos = new Sustos();
        }
        // With min 10 and max 20, the two lines yield min 30 and max 31.
        sustos.minSegundos = Math.max(30, sustos.minSegundos);
        sustos.maxSegundos = Math.max(sustos.minSegundos + 1, sustos.maxSegundos);
        if (chefes == null) {
            chefes = new Chefes();
        }
        if (chefes.horarios == null) {
            chefes.horarios = new ArrayList<>();
        }
        // Drops incomplete schedule entries so later readers can use hora and chefe without null
        // checks.
        chefes.horarios.removeIf(h -> h == null || h.hora == null || h.chefe == null);
        if (chefes.avisos == null) {
            chefes.avisos = new ArrayList<>(List.of(300, 60, 10));
        }
        if (chefes.defs == null) {
            chefes.defs = new LinkedHashMap<>();
        }
        // putIfAbsent keeps user-defined bosses, adds only the missing default keys, and leaves
        // any extra keys in place.
        for (String k : List.of("ceifador", "lorde")) {
            chefes.defs.putIfAbsent(k, ChefeDef.padrao(k));
        }
        // Each fin() call falls back to the same number that is the field's default.
        chefes.golpesPorJogador = fin(chefes.golpesPorJogador, 70.0, 5.0, 5000.0);
        chefes.danoFator = fin(chefes.danoFator, 0.9, 0.05, 10.0);
        chefes.golpesMinimos = fin(chefes.golpesMinimos, 10.0, 0.0, 1000.0);
        chefes.raioLuta = fin(chefes.raioLuta, 40.0, 12.0, 160.0);
        // An int, so there is no NaN case, just a clamp to 60..3600 seconds.
        chefes.duracaoMaxSegundos = Math.max(60, Math.min(3600, chefes.duracaoMaxSegundos));
        if (musica.tiers == null) {
            musica.tiers = new LinkedHashMap<>();
        }
        if (musica.zonas == null) {
            musica.zonas = new LinkedHashMap<>();
        }
        if (musica.grupos == null) {
            musica.grupos = new LinkedHashMap<>();
        }
        // Both volumes are kept within 0..1.
        musica.volume = fin(musica.volume, 0.55, 0.0, 1.0);
        musica.volumePreEvento = fin(musica.volumePreEvento, 0.6, 0.0, 1.0);
        musica.marcoSegundos = fin(musica.marcoSegundos, 75.0, 0.0, 600.0);
        // Checked before nulls are removed, so the fallback band only applies to a null or empty
        // list.
        if (faixasDiarias == null || faixasDiarias.isEmpty()) {
            faixasDiarias = new ArrayList<>(List.of(new Faixa(1_000_000, 1, 1, 1)));
        }
        faixasDiarias.removeIf(Objects::isNull);
        // Sorted by ate, the order faixas() hands on to ColheitaCalc.
        faixasDiarias.sort(Comparator.comparingInt(Faixa::ate));
        if (marcosPessoais == null) {
            marcosPessoais = new ArrayList<>();
        }
        marcosPessoais.removeIf(m -> m == null || m.premios == null);
        // Sorting before the trim means that, past 63 entries, the milestones with the highest
        // almas are the ones dropped.
        marcosPessoais.sort(Comparator.comparingLong(m -> m.almas));
        // at most 63 milestones
        while (marcosPessoais.size() > 63) {
            marcosPessoais.remove(marcosPessoais.size() - 1);
        }
        if (marcosComunidade == null) {
            marcosComunidade = new ArrayList<>();
        }
        marcosComunidade.removeIf(m -> m == null || m.premios == null);
        // Sorted by fracao, so the trim below drops the largest fractions.
        marcosComunidade.sort(Comparator.comparingDouble(m -> m.fracao));
        while (marcosComunidade.size() > 63) {
            marcosComunidade.remove(marcosComunidade.size() - 1);
        }
        if (diarias == null) {
            diarias = new ArrayList<>();
        }
        diarias.removeIf(d -> d == null || d.premios == null);
        // Not sorted first, so the trim keeps the first eight in file order.
        while (diarias.size() > 8) { // at most 8 daily tasks
            diarias.remove(diarias.size() - 1);
        }
        // Checked twice: once for a null or empty list, and again after filtering in case every
        // entry was dropped.
        if (roleta.raridades == null || roleta.raridades.isEmpty()) {
            roleta.raridades = new Roleta().raridades;
        }
        roleta.raridades.removeIf(r -> r == null || r.premios == null || r.premios.isEmpty());
        if (roleta.raridades.isEmpty()) {
            roleta.raridades = new Roleta().raridades;
        }
        // Both costs are kept at 1 or more.
        roleta.custo = Math.max(1, roleta.custo);
        roleta.custo10 = Math.max(1, roleta.custo10);
        if (etiquetas == null) {
            etiquetas = new LinkedHashMap<>();
        }
        // Restored from a fresh Mobs so the defaults are not shared between instances.
        if (mobs.especies == null || mobs.especies.isEmpty()) {
            mobs.especies = new Mobs().especies;
        }
        if (mobs.paletas == null || mobs.paletas.isEmpty()) {
            mobs.paletas = new Mobs().paletas;
        }
        // Made non-null so the cPortoes loop below can size its array.
        if (barra.portoes == null) {
            barra.portoes = new ArrayList<>();
        }
        // numeric invariants (no divide-by-zero, no empty spawn ring)
        mobs.maxVivos = Math.max(1, Math.min(8, mobs.maxVivos));
        // renasceSegundos is kept above zero by its 0.25 minimum.
        mobs.renasceSegundos = fin(mobs.renasceSegundos, 2.5, 0.25, 60.0);
        mobs.distanciaMin = fin(mobs.distanciaMin, 10.0, 2.0, 40.0);
        // Must come after the distanciaMin clamp above, since its floor reads the clamped value.
        mobs.distanciaMax = fin(mobs.distanciaMax, 22.0, mobs.distanciaMin + 1.0, 64.0);
        mobs.golpesAlvo = fin(mobs.golpesAlvo, 14.0, 1.0, 1000.0);
        mobs.danoFator = fin(mobs.danoFator, 0.6, 0.0, 100.0);
        mobs.eliteChance = fin(mobs.eliteChance, 0.06, 0.0, 1.0);
        // Negative values become 0, which the field comment defines as disabled.
        mobs.ceifadorACada = Math.max(0, mobs.ceifadorACada);
        mobs.afkSegundos = fin(mobs.afkSegundos, 90.0, 10.0, 3600.0);
        // Integer clamp to 12..96 blocks.
        campo.raio = Math.max(12, Math.min(96, campo.raio));
        barra.meta = Math.max(1, barra.meta);
        barra.multiplicador = fin(barra.multiplicador, 1.0, 0.0, 100.0);
        barra.ritmoMax = fin(barra.ritmoMax, 2.0, 1.0, 10.0);
        // The range is -1..4, and -1 stays allowed.
        barra.estagioForcado = Math.max(-1, Math.min(4, barra.estagioForcado));
        portal.escala = fin(portal.escala, 1.0, 0.2, 6.0);
        resetHora = Math.max(0, Math.min(23, resetHora));
        // Only blank values are replaced here. A non-blank but invalid zone is handled in zona().
        if (fuso == null || fuso.isBlank()) {
            fuso = "America/Sao_Paulo";
        }
        // Null timestamps become empty strings, which ms() turns into 0.
        if (inicio == null) {
            inicio = "";
        }
        if (fim == null) {
            fim = "";
        }
        if (finalAlvo == null) {
            finalAlvo = "";
        }
        // Recomputed on every normalizar(), since these transient caches are never read from JSON.
        cInicio = ms(inicio);
        cFim = ms(fim);
        cFinal = ms(finalAlvo);
        // Rebuilt at the current portoes size, so its indexes line up with barra.portoes.
        cPortoes = new long[barra.portoes.size()];
        for (int i = 0; i < cPortoes.length; i++) {
            cPortoes[i] = ms(barra.portoes.get(i));
        }
        return this;
    }

    /** Parses an ISO-8601 timestamp with offset to epoch millis; 0 if blank or invalid. */
    public static long ms(String iso) {
        // A null or blank input returns 0 without logging.
        if (iso == null || iso.isBlank()) {
            return 0L;
        }
        try {
            // The input is trimmed first. OffsetDateTime.parse needs an offset, so a timestamp
            // without one fails and returns 0.
            return OffsetDateTime.parse(iso.trim()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            // Logs the bad value with the expected format and returns 0.
            LOG.warn("[Colheita] invalid date '{}' (use 2026-10-31T21:00:00-03:00)", iso);
            return 0L;
        }
    }

    /** Default etiquetas for the event cosmetics. */
    static Map<String, java.util.List<Etiqueta>> etiquetasPadrao() {
        // The same Etiqueta objects are placed in several lists. A separate ArrayList per id keeps
        // the lists themselves independent.
        Map<String, java.util.List<Etiqueta>> m = new LinkedHashMap<>();
        // The expiry shared by the gratis and roleta labels. The hw and exclusivo labels have
        // none.
        String fim = "2026-11-10T23:59:00-03:00";
        Etiqueta hw = new Etiqueta("colheita.etiqueta.halloween", "#FF8A2B", "");
        Etiqueta gratis = new Etiqueta("colheita.etiqueta.gratis", "#7FE08A", fim);
        Etiqueta roleta = new Etiqueta("colheita.etiqueta.roleta", "#C98BFF", fim);
        for (String id : List.of("champions:hw_rei_morcego", "champions:hw_rei_rastro",
                "champions:hw_rei_lanternas", "champions:hw_rei_coroa")) {
            // Builds a fresh list per id, so editing one cosmetic's labels does not change the
            // others'.
            m.put(id, new java.util.ArrayList<>(List.of(hw, gratis)));
        }
        // roulette cosmetics
        m.put("champions:hw_rei_asas", new java.util.ArrayList<>(List.of(hw, roleta)));
        m.put("champions:chapeu_abobora", new java.util.ArrayList<>(List.of(hw, roleta)));
        // This cosmetic pairs the hw label with an exclusivo label that has no expiry.
        m.put("champions:noite_eterna_lanterna", new java.util.ArrayList<>(List.of(hw,
                new Etiqueta("colheita.etiqueta.exclusivo", "#FFD36B", ""))));
        // The map keeps insertion order, so the saved JSON lists the cosmetics in the order they
        // were added here.
        return m;
    }
}
