/*
 * Holds the Dawn event's tunable settings as public fields that Gson reads from and writes to
 * colheita_amanhecer.json under the config directory, with one shared static instance returned by
 * get. carregar parses the file and keeps defaults when the file is absent or unreadable, copying
 * a broken file aside with a .ruim suffix. It then runs normalizar to fill nulls and clamp values,
 * and writes a fresh file when none existed. usar installs a supplied instance after normalizing
 * it, or reloads from disk when given null, and salvar writes the current instance. usar, carregar
 * and salvar are synchronized on the class, while get reads the field without taking that lock.
 */
package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Config;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The Dawn (o Amanhecer) admin config, stored as JSON in the config directory.
 */
public final class AmanhecerConfig {

    /**
     * Pretty printing keeps the file editable by hand, and disabling HTML escaping writes
     * characters such as '<', '>' or '=' inside strings as they are instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Starts as normalized defaults so get returns a usable instance before carregar has ever run;
     * usar and carregar replace this reference with another object rather than editing it.
     */
    private static AmanhecerConfig atual = new AmanhecerConfig().normalizar();

    public boolean ativo = true;

    public boolean agendaAutomatica = true;

    public String horaPadrao = "20:30";

    public double antecedenciaHoras = 20.0;

    /**
     * normalizar drops null and non-positive entries and keeps at most the first 60 in list order;
     * avisosArr hands them out in that same order.
     */
    public List<Integer> avisos = new ArrayList<>(List.of(86400, 10800, 3600, 900, 300, 60, 10));

    public int tituloAte = 300;

    public int convocacaoSegundos = 300;

    /**
     * Clamped to 0..convocacaoSegundos only after convocacaoSegundos itself is clamped to
     * 30..3600, so swapping those two lines in normalizar could let it exceed the final
     * convocation length.
     */
    public int travaSegundos = 60;

    public int invasaoAntesMinutos = 30;

    public String arena = "amanhecer";

    public double raioArena = 24.0;

    public double arenaFrente = 32.0;

    public double pracaFrente = 24.0;

    public String arenaBosque = "circulo_dos_sussurros";

    public String arenaPantano = "circulo_da_bruxa";

    public double deslocarArena = 4.0;

    public double raioLuta = 24.0;

    public double raioLugar = 32.0;

    /**
     * Each De/Ate pair is a range: normalizar uses the already clamped De value as the lower bound
     * for Ate, so irBosqueDe 150 with irBosqueAte 100 ends as 150 and 150.
     */
    public double irBosqueDe = 148.0;
    public double irBosqueAte = 158.0;

    public double irPantanoDe = 22.0;

    public double irPantanoAte = 31.0;

    public double irPracaDe = 26.0;

    public double irPracaAte = 38.0;

    public double voltaDe = 1.5;
    public double voltaAte = 24.0;

    public double voltaSemSlotDe = 71.5;
    public double voltaSemSlotAte = 94.0;

    public int ondaTamanho = 8;

    public int ondaIntervaloMs = 250;

    public int ondasPorTique = 24;

    public int tentativasTeleporte = 20;

    public double pousoRaioMin = 3.0;
    public double pousoRaioMax = 11.0;

    public double pousoPracaMin = 4.0;
    public double pousoPracaMax = 15.0;

    public boolean ignorarEspectadores = true;

    public boolean entradaAtrasada = true;

    public boolean nomesNosPlanos = false;

    /**
     * normalizar replaces a null with defaults, turns a null mundo into "", clamps raio to 0..64
     * (non-finite gives 8) and resets a non-finite yaw to 0.
     */
    public Volta voltaSpawn = new Volta();

    public double precarregarAntesSegundos = 120.0;

    public double irPorSegundo = 3.0;
    public double irEspalhar = 6.0;

    public boolean precarregar = true;

    public int precarregarRaio = 5;

    public double revelarPremioSegundos = 86.0;

    /**
     * normalizar removes null or blank names but keeps an empty list as is.
     */
    public List<String> guardioes = new ArrayList<>(List.of("ceifador", "lorde"));

    public double golpesPorJogadorGuardiao = 35.0;
    public int guardiaoMaxSegundos = 240;

    /** Overlapping actions, keyed by phase and threshold (e.g. "luta2_50"). */
    public double sobrepostoIntervaloMin = 3.0;
    /**
     * Map.of has no defined iteration order, so the insertion order of these six defaults is not
     * the order written here; normalizar trims each value and turns a null value into "".
     */
    public Map<String, String> acoesSobrepostos = new LinkedHashMap<>(Map.of(
            "luta1_75", "golpe:marca",
            "luta1_50", "anel",
            "luta1_25", "ultimate",
            "luta2_75", "golpe:lanternas",
            "luta2_50", "mao",
            "luta2_25", "ultimate"));
    public double anelRaio = 10.0;
    public double anelAvisoSegundos = 1.4;
    public double maoRaio = 8.0;
    public double maoAvisoSegundos = 1.6;
    public double golpeEmpurrao = 1.1;

    public double raioAurora = 26.0;

    public double lumesPorSegundo = 1.0;
    public double lumesPorJogador = 90.0;
    /**
     * normalizar only enforces a lower bound of 1; there is no upper cap.
     */
    public int minimoJogadores = 3;
    /**
     * These three fractions are clamped to 0.01..0.99, so neither 0 nor 1 can be configured.
     */
    public double correnteTresEm = 0.5;
    public double aurora25Em = 0.25;
    public double aurora75Em = 0.75;

    public int auroraMaxSegundos = 420;

    public double assistenciaApos1 = 180.0;
    public double assistenciaMult1 = 1.5;
    public double assistenciaApos2 = 300.0;
    public double assistenciaMult2 = 2.5;

    public double punhoMinSegundos = 6.0;
    /**
     * Its lower bound is the clamped punhoMinSegundos, so a maximum set below the minimum becomes
     * equal to it.
     */
    public double punhoMaxSegundos = 9.0;
    public double punhoRaio = 6.0;
    public double punhoAvisoSegundos = 1.4;
    public int punhoAlvos = 3;

    public double noiteSegundos = 30.0;
    public double noiteAvisoSegundos = 2.5;


    public double soproSegundos = 3.0;
    public double soproEmpurrao = 1.1;

    public double presencaMinimaSegundos = 180.0;
    public double golpesMinimos = 10.0;
    public double lumesMinimos = 45.0;

    public double golpesCheio = 60.0;
    public double lumesCheio = 54.0;

    public long docesBase = 400L;
    public long docesTopo = 600L;
    public long almasBase = 300L;
    public double tpPacotesBase = 15.0;
    public double tpPacotesTopo = 15.0;

    /**
     * A null here becomes "" in normalizar, not this default key.
     */
    public String titulo = "colheita.titulo.amanhecer";

    public String cosmetico = "";

    /**
     * Clamped to 0..100.
     */
    public int topN = 10;

    public long docesTop = 300L;

    public boolean pagarAoVoltar = true;

    public long docesTestemunha = 100L;

    public double raioTestemunha = 30.0;

    public String comandoAto = "";

    /**
     * Each nested object is replaced with a new instance when null and then normalized by its own
     * normalizar, called from this class's normalizar.
     */
    public AmCombateConfig combate = new AmCombateConfig();
    public AmV4Config v4 = new AmV4Config();

    public static final class Volta {

        public String mundo = "";
        public double x = 0.0;
        public double y = 0.0;
        public double z = 0.0;
        public float yaw = 0.0F;
        public double raio = 8.0;
        public boolean usarPosicao = false;
        public Fecho fecho = new Fecho();
    }

    /**
     * normalizar clamps x and z to ±30,000,000 and y to -2048..4096, uses these initializer values
     * when a coordinate is not finite, and wraps giro into [0, 360).
     */
    public static final class Fecho {
        public boolean usar = true;
        public double x = 235.5;
        public double y = 108.0;
        public double z = -6144.5;
        public float giro = 0.0F;
    }

    /** Clamps v to [min, max]; a non-finite value falls back to def. */
    static double fin(double v, double def, double min, double max) {
        // fin(NaN, 8, 0, 64) gives 8 and fin(100, 8, 0, 64) gives 64; def itself is not clamped,
        // and when min exceeds max the result is min.
        return !Double.isFinite(v) ? def : Math.max(min, Math.min(max, v));
    }

    /**
     * Replaces missing values with defaults and clamps every setting into its valid range.
     */
    AmanhecerConfig normalizar() {
        // Gson stores an explicit JSON null straight into a field, so lists, strings and nested
        // objects are restored before any of them is dereferenced below.
        if (this.avisos == null) this.avisos = new ArrayList<>();
        this.avisos.removeIf(a -> a == null || a <= 0);
        // The subList is copied into a new list so the kept first 60 entries no longer depend on
        // the old list.
        if (this.avisos.size() > 60) this.avisos = new ArrayList<>(this.avisos.subList(0, 60));
        if (this.guardioes == null) this.guardioes = new ArrayList<>();
        this.guardioes.removeIf(g -> g == null || g.isBlank());
        if (this.horaPadrao == null) this.horaPadrao = "20:30";
        if (this.arena == null) this.arena = "amanhecer";
        if (this.arenaBosque == null) this.arenaBosque = "circulo_dos_sussurros";
        if (this.arenaPantano == null) this.arenaPantano = "circulo_da_bruxa";
        if (this.titulo == null) this.titulo = "";
        if (this.cosmetico == null) this.cosmetico = "";
        if (this.comandoAto == null) this.comandoAto = "";
        if (this.combate == null) this.combate = new AmCombateConfig();
        this.combate.normalizar();
        if (this.v4 == null) this.v4 = new AmV4Config();
        this.v4.normalizar();
        if (this.voltaSpawn == null) this.voltaSpawn = new Volta();
        if (this.voltaSpawn.mundo == null) this.voltaSpawn.mundo = "";
        this.voltaSpawn.raio = fin(this.voltaSpawn.raio, 8.0, 0.0, 64.0);
        if (!Float.isFinite(this.voltaSpawn.yaw)) this.voltaSpawn.yaw = 0.0F;
        if (this.voltaSpawn.fecho == null) this.voltaSpawn.fecho = new Fecho();
        Fecho fe = this.voltaSpawn.fecho;
        // A fresh Fecho supplies the fallback coordinates, so these defaults exist only in Fecho's
        // field initializers.
        Fecho fp = new Fecho();
        fe.x = fin(fe.x, fp.x, -30000000, 30000000);
        fe.y = fin(fe.y, fp.y, -2048, 4096);
        fe.z = fin(fe.z, fp.z, -30000000, 30000000);
        if (!Float.isFinite(fe.giro)) fe.giro = 0.0F;
        // Float remainder keeps the sign of the dividend, hence the add-and-repeat: -90 % 360 =
        // -90, +360 = 270, % 360 = 270; 450 gives 90.
        fe.giro = ((fe.giro % 360.0F) + 360.0F) % 360.0F;
        if (this.acoesSobrepostos == null) this.acoesSobrepostos = new LinkedHashMap<>();
        this.acoesSobrepostos.replaceAll((k, v) -> v == null ? "" : v.trim());
        this.antecedenciaHoras = fin(this.antecedenciaHoras, 20.0, 0.0, 336.0);
        // Integer fields have no non-finite case, so plain max/min clamps are enough.
        this.convocacaoSegundos = Math.max(30, Math.min(3600, this.convocacaoSegundos));
        this.travaSegundos = Math.max(0, Math.min(this.convocacaoSegundos, this.travaSegundos));
        this.raioArena = fin(this.raioArena, 24.0, 6.0, 96.0);
        this.raioLuta = fin(this.raioLuta, 24.0, 8.0, 96.0);
        this.raioLugar = fin(this.raioLugar, 32.0, 8.0, 160.0);
        this.deslocarArena = fin(this.deslocarArena, 4.0, 0.0, 16.0);
        this.golpesPorJogadorGuardiao = fin(this.golpesPorJogadorGuardiao, 35.0, 1.0, 1000.0);
        this.arenaFrente = fin(this.arenaFrente, 32.0, 0.0, 200.0);
        this.pracaFrente = fin(this.pracaFrente, 24.0, 0.0, 200.0);
        this.irBosqueDe = fin(this.irBosqueDe, 148.0, 0.0, 600.0);
        this.irBosqueAte = fin(this.irBosqueAte, 158.0, this.irBosqueDe, 600.0);
        this.irPantanoDe = fin(this.irPantanoDe, 22.0, 0.0, 600.0);
        this.irPantanoAte = fin(this.irPantanoAte, 31.0, this.irPantanoDe, 600.0);
        this.irPracaDe = fin(this.irPracaDe, 26.0, 0.0, 600.0);
        this.irPracaAte = fin(this.irPracaAte, 38.0, this.irPracaDe, 600.0);
        this.voltaDe = fin(this.voltaDe, 1.5, 0.0, 120.0);
        this.voltaAte = fin(this.voltaAte, 24.0, this.voltaDe, 120.0);
        this.voltaSemSlotDe = fin(this.voltaSemSlotDe, 71.5, 0.0, 600.0);
        this.voltaSemSlotAte = fin(this.voltaSemSlotAte, 94.0, this.voltaSemSlotDe, 600.0);
        this.ondaTamanho = Math.max(1, Math.min(64, this.ondaTamanho));
        this.ondaIntervaloMs = Math.max(50, Math.min(5000, this.ondaIntervaloMs));
        this.ondasPorTique = Math.max(1, Math.min(200, this.ondasPorTique));
        this.tentativasTeleporte = Math.max(1, Math.min(200, this.tentativasTeleporte));
        this.pousoRaioMin = fin(this.pousoRaioMin, 3.0, 0.0, 40.0);
        this.pousoRaioMax = fin(this.pousoRaioMax, 11.0, this.pousoRaioMin, 60.0);
        this.pousoPracaMin = fin(this.pousoPracaMin, 4.0, 0.0, 40.0);
        this.pousoPracaMax = fin(this.pousoPracaMax, 15.0, this.pousoPracaMin, 60.0);
        this.precarregarAntesSegundos = fin(this.precarregarAntesSegundos, 120.0, 0.0, 1800.0);
        this.irPorSegundo = fin(this.irPorSegundo, 3.0, 0.2, 40.0);
        this.irEspalhar = fin(this.irEspalhar, 6.0, 0.0, 30.0);
        this.precarregarRaio = Math.max(1, Math.min(12, this.precarregarRaio));
        this.revelarPremioSegundos = fin(this.revelarPremioSegundos, 86.0, 0.0, 600.0);
        this.guardiaoMaxSegundos = Math.max(30, Math.min(3600, this.guardiaoMaxSegundos));
        this.sobrepostoIntervaloMin = fin(this.sobrepostoIntervaloMin, 3.0, 0.0, 60.0);
        this.anelRaio = fin(this.anelRaio, 10.0, 2.0, 40.0);
        this.anelAvisoSegundos = fin(this.anelAvisoSegundos, 1.4, 0.3, 10.0);
        this.maoRaio = fin(this.maoRaio, 8.0, 2.0, 40.0);
        this.maoAvisoSegundos = fin(this.maoAvisoSegundos, 1.6, 0.3, 10.0);
        this.golpeEmpurrao = fin(this.golpeEmpurrao, 1.1, 0.0, 5.0);
        this.raioAurora = fin(this.raioAurora, 26.0, 4.0, 96.0);
        this.lumesPorSegundo = fin(this.lumesPorSegundo, 1.0, 0.01, 100.0);
        this.lumesPorJogador = fin(this.lumesPorJogador, 90.0, 1.0, 100000.0);
        this.minimoJogadores = Math.max(1, this.minimoJogadores);
        this.correnteTresEm = fin(this.correnteTresEm, 0.5, 0.01, 0.99);
        this.aurora25Em = fin(this.aurora25Em, 0.25, 0.01, 0.99);
        this.aurora75Em = fin(this.aurora75Em, 0.75, 0.01, 0.99);
        this.auroraMaxSegundos = Math.max(30, Math.min(3600, this.auroraMaxSegundos));
        this.punhoMinSegundos = fin(this.punhoMinSegundos, 6.0, 1.0, 120.0);
        this.punhoMaxSegundos = fin(this.punhoMaxSegundos, 9.0, this.punhoMinSegundos, 240.0);
        this.punhoRaio = fin(this.punhoRaio, 6.0, 1.0, 30.0);
        this.punhoAvisoSegundos = fin(this.punhoAvisoSegundos, 1.4, 0.3, 10.0);
        this.punhoAlvos = Math.max(0, Math.min(20, this.punhoAlvos));
        this.noiteSegundos = fin(this.noiteSegundos, 30.0, 5.0, 600.0);
        this.noiteAvisoSegundos = fin(this.noiteAvisoSegundos, 2.5, 0.5, 10.0);
        this.soproSegundos = fin(this.soproSegundos, 3.0, 0.0, 30.0);
        this.soproEmpurrao = fin(this.soproEmpurrao, 1.1, 0.0, 5.0);
        this.topN = Math.max(0, Math.min(100, this.topN));
        this.raioTestemunha = fin(this.raioTestemunha, 30.0, 4.0, 200.0);
        // Returns this so callers can normalize and assign in one expression, as the static
        // initializer, usar and carregar do.
        return this;
    }

    public static AmanhecerConfig get() {
        // Returns the shared object itself, so field changes made through it are what the next
        // salvar writes.
        return atual;
    }

    public static Path arquivo() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez")
                .resolve("colheita_amanhecer.json");
    }

    /**
     * Both the flag and the JVM system property must allow the event: the property disables it
     * only when it equals "false" ignoring case, and any other value or no property leaves the
     * decision to ativo.
     */
    public boolean ligado() {
        return this.ativo
                && !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.amanhecer", "true"));
    }

    public int[] avisosArr() {
        // Builds a new array on each call; a null element would fail during unboxing, which is why
        // normalizar removes them.
        return this.avisos.stream().mapToInt(Integer::intValue).toArray();
    }


    public static synchronized void usar(AmanhecerConfig c) {
        // A null argument reloads from disk instead of installing defaults.
        atual = c == null ? carregar() : c.normalizar();
    }

    public static synchronized AmanhecerConfig carregar() {
        Path p = arquivo();
        AmanhecerConfig c = null;
        try {
            // A missing file leaves c null, which falls through to defaults and then to creating
            // the file below.
            if (Files.exists(p)) {
                // Gson returns null for empty input, so an empty file also ends in defaults.
                c = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), AmanhecerConfig.class);
            }
        } catch (RuntimeException | IOException e) {
            ColheitaConfig.LOG.error("[Amanhecer] {} is unreadable: defaults kept, the file goes to .ruim", p, e);
            try {
                // The bad file is copied rather than moved, so it stays in place; salvar below
                // writes only when no file exists, so defaults do not overwrite it.
                Files.copy(p, p.resolveSibling(p.getFileName() + ".ruim"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
        }
        if (c == null) c = new AmanhecerConfig();
        atual = c.normalizar();
        // salvar serializes atual, so this must come after atual has been assigned.
        if (!Files.exists(p)) salvar();
        return atual;
    }

    /** Writes through a temporary file; falls back to a direct write if the move fails. */
    public static synchronized void salvar() {
        Path p = arquivo();
        try {
            // Creates the dragonminez folder on first save.
            Files.createDirectories(p.getParent());
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(atual), StandardCharsets.UTF_8);
            // ATOMIC_MOVE swaps the file in one step where the file system supports it; if the
            // move throws, the fallback writes p directly and the .tmp file may be left behind.
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            try {
                Files.writeString(p, GSON.toJson(atual), StandardCharsets.UTF_8);
            } catch (IOException e2) {
                ColheitaConfig.LOG.error("[Amanhecer] cannot write {}", p, e2);
            }
        }
    }
}
