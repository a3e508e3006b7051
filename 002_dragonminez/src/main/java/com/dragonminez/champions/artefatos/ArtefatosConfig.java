/*
 * Loads, completes and sanitizes the numeric model for artifacts from a JSON file in the game's
 * config folder, with a default model bundled in the jar as the fallback for every section. `load`
 * reads the file, `merge` fills in whatever is missing from the default, and `normalizar` clamps,
 * validates, migrates and indexes the result, collecting one message per problem. The model is
 * held in static volatile fields: `get` loads it on first use, and `reload` and `use` replace it.
 * Each replacement bumps `revision`, so callers can tell a new model apart from a cached one.
 */
package com.dragonminez.champions.artefatos;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * {@code config/dragonminez/artefatos.json}: modelo numérico dos artefatos (slots, raridades,
 * stats, pools, conjuntos, custos, limites, fontes). Na 1ª carga o padrão do jar vira o
 * arquivo, com o README ao lado; o que faltar no arquivo é preenchido com o padrão e o
 * arquivo é regravado.
 */
public final class ArtefatosConfig {

    /** Versão de schema atual; todo modelo normalizado sai nela. */
    public static final int SCHEMA = 2;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Resolved inside the "dragonminez" subfolder of the Forge config directory; see `load`.
     */
    public static final String FILE = "artefatos.json";
    /** Cópia do README do jar gravada ao lado do arquivo de config. */
    public static final String README = "artefatos.README.md";
    /** Padrão dentro do jar; o arquivo de config é mesclado com ele. */
    public static final String DEFAULT = "/assets/dragonminez/artefatos/artefatos_default.json";
    /** README dentro do jar. */
    public static final String README_DEFAULT = "/assets/dragonminez/artefatos/artefatos.README.md";

    /** Efeitos aceitos em {@link Stat#efeito}. */
    public static final Set<String> EFEITOS = Set.of("atributo", "chance_critica", "dano_critico", "dano_ki",
            "dano_corpo", "reducao_dano", "regen_ki", "regen_vigor", "regen_vida");
    /**
     * Attribute codes accepted in `Stat.atributo` once `validarStat` has upper-cased it; the code
     * is checked only when the effect is "atributo".
     */
    public static final Set<String> ATRIBUTOS = Set.of("STR", "SKP", "RES", "VIT", "PWR", "ENE");
    /**
     * A slot with any other family, after trimming and lower-casing, is kept and switched to
     * "fundamental" by `slots`.
     */
    public static final Set<String> FAMILIAS_SLOT = Set.of("fundamental", "ornamental");
    /**
     * Unlike slots, a conjunto with any other family fails `validarConjunto` and then falls back
     * to its default or is disabled.
     */
    public static final Set<String> FAMILIAS_CONJUNTO = Set.of("escola", "reliquia");
    /**
     * Both `merge` and `normalizar` iterate these names; each one must match a case in
     * `Custos.de`, and normalizar's write-back switch sends any name other than evoluir or revelar
     * to `rerrolar`.
     */
    public static final List<String> ACOES_CUSTO = List.of("evoluir", "revelar", "rerrolar");

    // ===== Estado =====
    private static volatile Values values;
    /**
     * Checked without the lock by `get`; cleared by `reload` to force the next `load`, and set to
     * true by `load` and `use` only after `values` holds a model.
     */
    private static volatile boolean loaded;
    /** false = a última carga falhou ao ler ou gravar o arquivo; a sessão usa o padrão do jar. */
    private static volatile boolean fileOk = true;
    /** Sobe a cada load e a cada use. */
    private static volatile int revision;
    /**
     * Immutable snapshot of the messages from the last `load` or `use`; replaced as a whole, never
     * appended to.
     */
    private static volatile List<String> erros = List.of();

    /**
     * Only static members; no instances.
     */
    private ArtefatosConfig() {}

    /* ===================================================================
       MODELO. Campos públicos, montados pelo Gson. Slots/raridades/conjuntos
       são listas com teto (≤12/≤16/≤64).
       =================================================================== */

    public static final class Slot {
        /**
         * Passed through `ArtefatosIds.id` by `slots`; a null result or an id already seen drops
         * the slot.
         */
        public String id;
        /** "fundamental" | "ornamental". */
        public String familia = "fundamental";
    }

    /**
     * A rarity's rank is its position in `Values.raridades`, so the order in the JSON matters; see
     * `indiceRaridade`.
     */
    public static final class Raridade {
        public String id;
        public boolean ativo = true;
        public String cor = "#FFFFFF";
        /** Nível máximo (1..100). */
        public int nivelMax = 5;
        /** Secundárias com que nasce (0..{@link Secundarias#max}). */
        public int secundariasIniciais = 0;
        /**
         * Together with `principalPorNivel`, must be finite and at least 0, or `validarRaridade`
         * rejects the rarity.
         */
        public double principalBase = 1.0;
        public double principalPorNivel = 0.2;
        /** Deve ser > 0. */
        public double fatorSecundaria = 1.0;
        /** Fragmentos desta raridade ao desmontar. */
        public int fragmentosAoDesmontar = 2;
    }

    /**
     * Stored in `Values.estatisticas` under its id; `validarStat` trims and lower-cases `efeito`
     * and normalizes the other fields in place.
     */
    public static final class Stat {
        /** Um de {@link #EFEITOS}; "atributo" pede {@code atributo} (um de {@link #ATRIBUTOS}). */
        public String efeito;
        /**
         * Only checked when `efeito` is "atributo"; otherwise it is still upper-cased but may hold
         * anything.
         */
        public String atributo = "";
        /** Finita, > 0 e ≤ 100. */
        public double escala = 1.0;
        /** "%" ou "pp"; outro valor vira "%". */
        public String unidade = "%";
        /** Casas decimais (0-3). */
        public int casas = 1;
        /** Teto do stat; nunca negativo. */
        public double teto = 0.0;
    }

    /**
     * All four numbers are clamped in `normalizar`; the pool only keeps stats that exist and have
     * a positive weight.
     */
    public static final class Secundarias {
        /** 0..8. */
        public int max = 4;
        /** 1..50. */
        public int niveisPorRevelacao = 5;
        /** Faixa de rolagem (0..100; max ≥ min). */
        public double rolagemMin = 0.80;
        /**
         * Clamped to at least `rolagemMin`: with min 1.2 and max 0.9, max becomes 1.2 and every
         * roll gets the same factor.
         */
        public double rolagemMax = 1.60;
        /** Pool de secundárias: stat → peso. */
        public Map<String, Integer> pool = new LinkedHashMap<>();
    }

    /**
     * A bonus whose stat is unknown or whose value is not finite is dropped from its conjunto;
     * valid values are clamped to -1000..1000.
     */
    public static final class Bonus {
        /** Id de um stat de {@link Values#estatisticas}. */
        public String stat;
        public double valor;
    }

    /** Passiva de um conjunto: tipo de {@link TiposPassiva} com parâmetros para PvE e PvP. */
    public static final class Passiva {
        /**
         * Resolved through `TiposPassiva.tipo` after trimming and lower-casing; an unknown type
         * removes the whole passive but keeps the conjunto.
         */
        public String tipo;
        /**
         * Clamped to 1..the conjunto's piece count once the type is known.
         */
        public int pecas = 4;
        /**
         * Rebuilt by `params` with exactly the type's keys; missing or non-finite entries take the
         * type's PvE default, extra keys are reported and dropped.
         */
        public Map<String, Double> pve = new LinkedHashMap<>();
        public Map<String, Double> pvp = new LinkedHashMap<>();
    }

    /**
     * Kept even when invalid and without a usable default: it is then disabled, so its id still
     * resolves and fontes can still name it.
     */
    public static final class Conjunto {
        public String id;
        public boolean ativo = true;
        /** "escola" | "reliquia". */
        public String familia = "escola";
        public String cor = "#FFFFFF";
        /** Segunda cor opcional; vazio = só {@link #cor}. */
        public String cor2 = "";
        /** IDs de slots, sem repetição. */
        public List<String> pecas = new ArrayList<>();
        /** Peças equipadas que o bônus exige (1..pecas.size()). */
        public int pecasBonus = 2;
        public List<Bonus> bonus = new ArrayList<>();
        /** {@code null} = sem passiva. */
        public Passiva passiva;
    }

    /** Custos por ação: raridade → chave → [base, porNivel]. */
    public static final class Custos {
        /**
         * Each leaf array holds [base] or [base, porNivel]; `normalizar` keeps only non-negative
         * finite values and rewrites every accepted entry as a two-element array.
         */
        public Map<String, Map<String, double[]>> evoluir = new LinkedHashMap<>();
        public Map<String, Map<String, double[]>> revelar = new LinkedHashMap<>();
        public Map<String, Map<String, double[]>> rerrolar = new LinkedHashMap<>();

        /**
         * Returns the live field, so `putIfAbsent` in `merge` writes into this object; it is null
         * when the JSON set that action to null, and an unknown action yields an immutable empty
         * map.
         */
        public Map<String, Map<String, double[]>> de(String acao) {
            return switch (acao) {
                case "evoluir" -> evoluir;
                case "revelar" -> revelar;
                case "rerrolar" -> rerrolar;
                default -> Map.of();
            };
        }
    }

    /**
     * The fraction is clamped to 0..1 in `normalizar`; a non-finite value becomes 0.
     */
    public static final class Desmontar {
        /** Fração do investido devolvida ao desmontar (0..1). */
        public double devolucaoInvestido = 0.5;
    }

    /** Limites globais, recortados na normalização. */
    public static final class Limites {
        /**
         * Every field here is clamped by `limites`; for example the damage caps stay in 1..5, so
         * 0.8 becomes 1 and NaN becomes 1.
         */
        public double danoMaxPve = 1.5;
        public double danoMaxPvp = 1.3;
        public double reducaoMaxPve = 0.3;
        public double reducaoMaxPvp = 0.2;
        public double penetracaoMaxPve = 0.3;
        public double penetracaoMaxPvp = 0.15;
        public double atributoMax = 60.0;
        /**
         * Clamped to 6..2000; the surplus below is clamped to 0..2000.
         */
        public int bolsaCapacidade = 200;
        public int bolsaExcedente = 100;
        public boolean bloquearEmCombate = true;
        /**
         * Only forced to be finite and non-negative; there is no upper bound.
         */
        public double chefeVidaMinima = 0.0;
        /** 1..50. */
        public int acoesPorSegundo = 8;
        /** Segundos, 0..600. */
        public int janelaPvp = 15;
    }

    /** Conjunto temático de uma fonte; {@code bonusRaridade} em 0..10. */
    public static final class Tematico {
        /**
         * Trimmed and lower-cased in `normalizar`; a name that is not a kept conjunto id is
         * reported and cleared to empty.
         */
        public String conjunto = "";
        public double bonusRaridade = 0.0;
    }

    /**
     * Fontes are sorted by `ordem` and indexed by both id and aliases, so `Values.fonte` accepts
     * any of them.
     */
    public static final class Fonte {
        public String id;
        public boolean ativo = true;
        /** Id livre; inválido vira "evento". */
        public String tipo = "evento";
        /** Chave de lang do nome ([a-z0-9_.]); vazio = sem nome. */
        public String nome = "";
        /**
         * Clamped to 0..9999; it is the sort key for the fonte list, and ties keep their JSON
         * order.
         */
        public int ordem = 0;
        /** Âncoras livres (chave → valor). */
        public Map<String, String> detalhes = new LinkedHashMap<>();
        /** Ids alternativos aceitos por {@link Values#fonte}. */
        public List<String> aliases = new ArrayList<>();
        /** Peso de drop por raridade (> 0). */
        public Map<String, Integer> raridades = new LinkedHashMap<>();
        public boolean preferencia = true;
        public Tematico tematico = new Tematico();
    }

    /** Arena do schema 1, migrada para {@link Fonte} tipo duelo. */
    public static final class Arena {
        /**
         * Only read from a schema 1 file; `migrarArenas` turns each one into a Fonte, and the
         * `duelos` section is then dropped.
         */
        public String id;
        public boolean ativo = true;
        public int ordem = 1;
        /** Vira o detalhe "chefe" da fonte migrada. */
        public String chefe = "";
        public Map<String, Integer> raridades = new LinkedHashMap<>();
        public Tematico tematico = new Tematico();
    }

    /**
     * Wrapper matching the old JSON shape, where the arenas sat under "duelos".
     */
    public static final class Duelos {
        public List<Arena> arenas = new ArrayList<>();
    }

    /** Migração do schema 1: cada arena vira uma fonte tipo duelo (id {@code duelo_<id>},
     *  detalhe {@code arena}, aliases id, {@code pvp_N} e {@code N}). */
    static List<Fonte> migrarArenas(List<Arena> arenas) {
        // Returns an empty list rather than null, so the caller can always store the result as
        // `fontes`.
        List<Fonte> l = new ArrayList<>();
        if (arenas == null) return l;
        for (Arena a : arenas) {
            // Entries without a usable id are skipped without a message.
            if (a == null || a.id == null || a.id.isBlank()) continue;
            Fonte f = new Fonte();
            // Example: arena id " Namek " with ordem 3 becomes fonte "duelo_namek", with aliases "
            // Namek ", "pvp_3" and "3".
            f.id = "duelo_" + a.id.trim().toLowerCase(Locale.ROOT);
            f.ativo = a.ativo;
            f.tipo = "duelo";
            f.ordem = a.ordem;
            if (a.chefe != null && !a.chefe.isBlank()) f.detalhes.put("chefe", a.chefe);
            // The raw arena id is stored untrimmed here and in the aliases; `normalizar` trims,
            // lower-cases and validates both later.
            f.detalhes.put("arena", a.id);
            f.aliases = new ArrayList<>(List.of(a.id, "pvp_" + a.ordem, String.valueOf(a.ordem)));
            // The same map and Tematico objects as the arena, not copies; the arena list is
            // discarded afterwards, so nothing else holds them.
            f.raridades = a.raridades;
            f.tematico = a.tematico;
            l.add(f);
        }
        return l;
    }

    /** Comandos de cobrança/reembolso, com {player}, {op} e {custos}. */
    public static final class Economia {
        public String comandoCobrar = "artefatoscobrar {player} {op} {custos}";
        public String comandoReembolsar = "artefatosreembolsar {player} {op} {custos}";
        public boolean exigir = true;
    }

    /**
     * Root of the JSON; the sections can be null straight from Gson, and `merge` plus `normalizar`
     * fill them before lookups are used.
     */
    public static final class Values {
        /**
         * `merge` treats any value other than SCHEMA as missing data, forcing a rewrite;
         * `normalizar` always sets SCHEMA.
         */
        public int schemaVersion = 2;
        public boolean ativo = true;
        public List<Slot> slots;
        public List<Raridade> raridades;
        /** id → Stat. */
        public Map<String, Stat> estatisticas;
        /** slot → stat → peso. */
        public Map<String, Map<String, Integer>> principais;
        public Secundarias secundarias;
        public List<Conjunto> conjuntos;
        public Custos custos;
        public Desmontar desmontar;
        public Limites limites;
        /** Catálogo de fontes; um json antigo com {@code duelos} gera fontes tipo duelo. */
        public List<Fonte> fontes;
        /** Legado do schema 1: lido só para migrar as arenas e zerado na normalização. */
        public Duelos duelos;
        public Economia economia;

        /* Índices recalculados na normalização; transient para não irem ao json. */
        transient Map<String, Integer> idxRaridade = Map.of();
        /**
         * These start as empty immutable maps, so lookups on a model that has not been through
         * `normalizar` find nothing.
         */
        transient Map<String, Conjunto> conjuntoPorId = Map.of();
        transient Map<String, Slot> slotPorId = Map.of();
        transient Map<String, Fonte> fontePorId = Map.of();

        /**
         * The id must match the sanitized form exactly; unlike `fonte`, it neither trims nor
         * changes case.
         */
        public Raridade raridade(String id) {
            Integer i = idxRaridade.get(id);
            return i == null ? null : raridades.get(i);
        }

        /** Posição na lista de raridades (0 = primeira); -1 se não existe. */
        public int indiceRaridade(String id) {
            Integer i = idxRaridade.get(id);
            return i == null ? -1 : i;
        }

        /**
         * Returns null for null before touching the index.
         */
        public Conjunto conjunto(String id) {
            return id == null ? null : conjuntoPorId.get(id);
        }

        public Slot slot(String id) {
            return id == null ? null : slotPorId.get(id);
        }

        /**
         * Reads `estatisticas` directly, which is null on a Values that has not been normalized.
         */
        public Stat stat(String id) {
            return id == null ? null : estatisticas.get(id);
        }

        /** Busca por id ou alias, ignorando caixa e espaços nas pontas. */
        public Fonte fonte(String id) {
            // Keys in `fontePorId` are canonical ids plus surviving aliases, all already
            // lower-case, so " PVP_3 " finds the fonte migrated from arena ordem 3.
            return id == null ? null : fontePorId.get(id.trim().toLowerCase(Locale.ROOT));
        }

        /** IDs na ordem do json. */
        public List<String> idsSlots() {
            // A new list on every call; changing it does not change the model.
            List<String> l = new ArrayList<>();
            for (Slot s : slots) l.add(s.id);
            return l;
        }

        /** IDs na ordem do json. */
        public List<String> idsConjuntos() {
            // Includes disabled conjuntos, since `normalizar` keeps them in the list.
            List<String> l = new ArrayList<>();
            for (Conjunto c : conjuntos) l.add(c.id);
            return l;
        }
    }

    // ===================================================================
    //  API PÚBLICA
    // ===================================================================

    public static Values get() {
        // The first call reads the disk through `load`; after that the cached model is returned
        // until `reload` or `use` replaces it.
        if (!loaded) load();
        return values;
    }

    /**
     * Bumped by each `load` and `use`; callers can store it and reload their own data when it
     * changes.
     */
    public static int revision() {
        return revision;
    }

    /**
     * Reports on the last disk load; `use` leaves it as it was.
     */
    public static boolean fileOk() {
        return fileOk;
    }

    /**
     * Each entry is a readable reason for something the last load or `use` ignored, clamped or
     * replaced.
     */
    public static List<String> erros() {
        return erros;
    }

    /** Instala um modelo (ou o padrão do jar, se null) sem tocar o disco. */
    public static synchronized void use(Values v) {
        // The default is parsed twice, so model and fallback are separate objects; `normalizar`
        // can move objects from the fallback into the model and rewrite their ids.
        List<String> e = new ArrayList<>();
        values = normalizar(v == null ? defaults() : v, defaults(), e);
        erros = List.copyOf(e);
        loaded = true;
        // Bumped only after `values` and `erros` are in place.
        revision++;
    }

    /** Relê o arquivo do disco. */
    public static synchronized boolean reload() {
        // Clearing the flag first makes any concurrent `get` call `load` as well; both paths are
        // synchronized on the class.
        loaded = false;
        return load();
    }

    /** Lê o arquivo (semeando o padrão na 1ª vez), mescla com o padrão, normaliza e loga os
     *  erros. JSON quebrado não é sobrescrito: a sessão usa o padrão do jar. */
    public static synchronized boolean load() {
        // The default is parsed fresh each call, so the objects `merge` copies into the file's
        // model are never shared with a previous model.
        List<String> e = new ArrayList<>();
        Values def = defaults();
        // Bumped before the work, so even a load that fails changes the revision.
        revision++;
        Path dir;
        try {
            // Outside a running Forge loader this lookup throws, and the catch installs the
            // default in memory with no files read or written.
            dir = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
        } catch (RuntimeException | LinkageError semFml) {
            // FML indisponível: padrão em memória, sem disco.
            values = normalizar(def, def, e);
            erros = List.copyOf(e);
            loaded = true;
            fileOk = true;
            return true;
        }
        // Only this file is merged; the README is handled separately by `copiarReadme`.
        Path path = dir.resolve(FILE);
        boolean ok = true;
        try {
            Files.createDirectories(dir);
            // Copied before the config is read; it swallows its own errors, so a failed README
            // copy cannot fail the load.
            copiarReadme(dir);
            if (Files.exists(path)) {
                // Malformed JSON reaches the catch below as an IllegalArgumentException from
                // `fromJson`.
                Values lido = fromJson(Files.readString(path, StandardCharsets.UTF_8));
                // Must run before `normalizar`: it fills missing sections and appends default
                // entries, and its result decides whether the file is rewritten.
                boolean faltou = merge(def, lido);
                // The same default is used for fallbacks, so objects already appended by `merge`
                // can be the very ones found in the default; `normalizar` checks identity for
                // that.
                values = normalizar(lido, def, e);
                if (faltou) {
                    // The written JSON is the normalized model, so entries dropped or clamped
                    // during normalization go to the file that way; when nothing was missing the
                    // file keeps what the user wrote.
                    Files.writeString(path, GSON.toJson(values), StandardCharsets.UTF_8);
                }
            } else {
                values = normalizar(def, def, e);
                // First run: the normalized default becomes the file, so the user starts from a
                // full, valid model.
                Files.writeString(path, GSON.toJson(values), StandardCharsets.UTF_8);
            }
        } catch (Exception quebrado) {
            // JSON inválido ou erro de disco: padrão para a sessão, arquivo intocado.
            e.add(FILE + " é um JSON inválido (" + quebrado.getMessage() + "): a sessão usa o padrão do jar e o arquivo não foi tocado");
            // Fresh default copies and a discarded message list; messages already added to `e`
            // before the failure stay and are logged together with the failure.
            values = normalizar(defaults(), defaults(), new ArrayList<>());
            ok = false;
        }
        // Every message is logged as a warning and also kept in `erros` for callers.
        for (String x : e) LOG.warn("[Artefatos] {}", x);
        erros = List.copyOf(e);
        // False only when reading, parsing or writing threw; validation messages alone leave it
        // true.
        fileOk = ok;
        loaded = true;
        return ok;
    }

    /** O README ao lado do arquivo de config é sempre o do jar. */
    private static void copiarReadme(Path dir) {
        // The jar's README replaces any different file on disk, so local edits to it do not
        // survive a load.
        try (InputStream in = ArtefatosConfig.class.getResourceAsStream(README_DEFAULT)) {
            // A jar without the README skips the copy entirely.
            if (in == null) return;
            byte[] novo = in.readAllBytes();
            Path alvo = dir.resolve(README);
            // Bytes are compared first, so an identical README is not written again.
            if (!Files.exists(alvo) || !Arrays.equals(Files.readAllBytes(alvo), novo)) {
                Files.write(alvo, novo);
            }
        } catch (Exception ignorado) {
            // falha ao copiar o README não impede a carga.
        }
    }

    /** Padrão do jar; se ausente ou ilegível, um {@link Values} vazio. */
    public static Values defaults() {
        // Parsed from the jar on every call, so each caller gets its own objects to change.
        try (InputStream in = ArtefatosConfig.class.getResourceAsStream(DEFAULT)) {
            if (in != null) {
                // Gson returns null for an empty resource; that case falls through to an empty
                // Values.
                Values v = GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Values.class);
                if (v != null) return v;
            }
        } catch (Exception e) {
            LOG.warn("[Artefatos] padrão {} ilegível: {}", DEFAULT, e.toString());
        }
        // An empty Values has every section null; `normalizar` then builds default limits,
        // economy, disassembly, secondaries and costs and leaves the lists empty.
        return new Values();
    }

    /** JSON inválido vira {@link IllegalArgumentException}; vazio vira um {@link Values} novo. */
    public static Values fromJson(String json) {
        // Gson returns null for empty or whitespace-only input, which becomes a new Values.
        try {
            Values v = GSON.fromJson(json, Values.class);
            return v == null ? new Values() : v;
        } catch (JsonParseException e) {
            // The Gson exception is kept as the cause, and its message becomes the one `load`
            // reports.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Uses the pretty-printing Gson; the transient indexes are not written.
     */
    public static String toJson(Values v) {
        return GSON.toJson(v);
    }

    /* ===================================================================
       MERGE
       =================================================================== */

    /** Só preenche com o padrão o que falta no arquivo (e migra {@code duelos}); nunca
     *  sobrescreve valor do usuário. Retorna true se mudou algo (→ regravar). */
    public static boolean merge(Values def, Values file) {
        // A schema mismatch alone is enough to rewrite, even when no section is missing.
        boolean faltou = file.schemaVersion != SCHEMA;
        // An empty slot list counts as missing, unlike raridades and conjuntos, where only null is
        // replaced.
        if (file.slots == null || file.slots.isEmpty()) {
            // A new list that holds the same Slot objects as the default.
            file.slots = def.slots == null ? null : new ArrayList<>(def.slots);
            faltou = true;
        }
        // An explicit null list becomes empty here so that `anexar` below fills it with every
        // default rarity.
        if (file.raridades == null) {
            file.raridades = new ArrayList<>();
            faltou = true;
        }
        // Missing rarities are appended at the end: file [comum] with default [comum, rara, epica]
        // gives [comum, rara, epica], but file [epica] gives [epica, comum, rara], and rank
        // follows that order.
        faltou |= anexar(file.raridades, def.raridades, r -> r.id);
        if (file.estatisticas == null) {
            file.estatisticas = new LinkedHashMap<>();
            faltou = true;
        }
        if (def.estatisticas != null) {
            for (Map.Entry<String, Stat> e : def.estatisticas.entrySet()) {
                // `putIfAbsent` also replaces a key the file mapped to null and returns null for
                // it, so that key is counted as filled in.
                if (file.estatisticas.putIfAbsent(e.getKey(), e.getValue()) == null) faltou = true;
            }
        }
        if (file.principais == null) {
            file.principais = new LinkedHashMap<>();
            faltou = true;
        }
        if (def.principais != null) {
            for (Map.Entry<String, Map<String, Integer>> e : def.principais.entrySet()) {
                // Merged per slot as a whole; a slot already present keeps its own map, and
                // default stats are not added inside it.
                if (file.principais.putIfAbsent(e.getKey(), e.getValue()) == null) faltou = true;
            }
        }
        // A missing section takes the whole default; an existing section without a pool gets only
        // the default pool, keeping the user's numbers.
        if (file.secundarias == null) {
            file.secundarias = def.secundarias;
            faltou = true;
        } else if ((file.secundarias.pool == null || file.secundarias.pool.isEmpty()) && def.secundarias != null) {
            file.secundarias.pool = def.secundarias.pool;
            faltou = true;
        }
        if (file.conjuntos == null) {
            file.conjuntos = new ArrayList<>();
            faltou = true;
        }
        // Same appending as rarities, with ids compared trimmed and without case.
        faltou |= anexar(file.conjuntos, def.conjuntos, c -> c.id);
        // Custos: cada ação recebe as raridades do padrão que o arquivo não tem.
        if (file.custos == null) {
            // Whole default when the section is missing; otherwise each action gets only the
            // rarities it lacks.
            file.custos = def.custos;
            faltou = true;
        } else if (def.custos != null) {
            for (String acao : ACOES_CUSTO) {
                Map<String, Map<String, double[]>> fm = file.custos.de(acao);
                Map<String, Map<String, double[]>> dm = def.custos.de(acao);
                // A null action map in the file is left null, and `normalizar` later treats it as
                // having no costs.
                if (fm == null || dm == null) continue;
                for (Map.Entry<String, Map<String, double[]>> e : dm.entrySet()) {
                    // Per rarity as a whole; an existing rarity keeps its own cost entries, and
                    // default entries are not added inside it.
                    if (fm.putIfAbsent(e.getKey(), e.getValue()) == null) faltou = true;
                }
            }
        }
        if (file.desmontar == null) {
            file.desmontar = def.desmontar;
            faltou = true;
        }
        if (file.limites == null) {
            file.limites = def.limites;
            faltou = true;
        }
        // Migration happens only when the file has no `fontes`; if both sections exist, `duelos`
        // is simply dropped.
        if (file.fontes == null && file.duelos != null && file.duelos.arenas != null) {
            file.fontes = migrarArenas(file.duelos.arenas);
            faltou = true;
        }
        // Dropping the legacy section counts as a change, so the rewritten file no longer has
        // "duelos".
        if (file.duelos != null) {
            file.duelos = null;
            faltou = true;
        }
        if (file.fontes == null) {
            file.fontes = def.fontes;
            faltou = true;
        } else if (def.fontes != null) {
            // Existing fontes gain only the default ones whose ids are missing; migrated fontes
            // count here, so "duelo_*" entries already present are not duplicated.
            faltou |= anexar(file.fontes, def.fontes, f -> f.id);
        }
        if (file.economia == null) {
            file.economia = def.economia;
            faltou = true;
        }
        // True means the caller should write the model back.
        return faltou;
    }

    /** Anexa ao alvo os itens do padrão cujo id (sem caixa nem espaços) ainda não existe. */
    private static <T> boolean anexar(List<T> alvo, List<T> padrao, Function<T, String> id) {
        // A null default adds nothing; the target must be a mutable list, as the lists from Gson
        // and from `merge` are.
        if (padrao == null) return false;
        Set<String> tem = new HashSet<>();
        // Ids are compared trimmed and lower-cased, so " Rara " in the file blocks "rara" from the
        // default.
        for (T t : alvo) if (t != null && id.apply(t) != null) tem.add(id.apply(t).trim().toLowerCase(Locale.ROOT));
        boolean faltou = false;
        for (T t : padrao) {
            if (t != null && id.apply(t) != null
                    && tem.add(id.apply(t).trim().toLowerCase(Locale.ROOT))) {
                // The default's own object is appended, not a copy.
                alvo.add(t);
                faltou = true;
            }
        }
        return faltou;
    }

    /* ===================================================================
       SANEAMENTO. Entrada inválida volta ao padrão, é recortada ou ignorada,
       e o motivo vai para a lista de erros.
       =================================================================== */

    public static Values normalizar(Values v, Values def, List<String> e) {
        // Null inputs are replaced by empty models, so every later section can read `def` without
        // null checks.
        if (v == null) v = new Values();
        if (def == null) def = new Values();
        v.schemaVersion = SCHEMA;
        // Limits, economy and disassembly fall back to the default section first, then to a new
        // instance with field defaults.
        if (v.limites == null) v.limites = def.limites != null ? def.limites : new Limites();
        if (v.economia == null) v.economia = def.economia != null ? def.economia : new Economia();

        if (v.desmontar == null) v.desmontar = def.desmontar != null ? def.desmontar : new Desmontar();

        // Clamped in place; these objects can be the default's, which then changes too.
        limites(v.limites);
        v.desmontar.devolucaoInvestido = clamp(v.desmontar.devolucaoInvestido, 0, 1);
        // Null commands become empty strings, so later string handling never meets null.
        if (v.economia.comandoCobrar == null) v.economia.comandoCobrar = "";
        if (v.economia.comandoReembolsar == null) v.economia.comandoReembolsar = "";

        // One set reused for each section and cleared before each, to find repeated ids.
        Set<String> vistos = new HashSet<>();

        // ---- Slots ----
        List<Slot> slots = slots(v.slots, e);
        // With no valid slot, the default's slots are sanitized instead, and their messages are
        // discarded so only this summary is reported.
        if (slots.isEmpty() && def.slots != null) {
            e.add("nenhum slot válido: usando os slots do padrão");
            slots = slots(def.slots, new ArrayList<>());
        }
        v.slots = slots;
        // Built from the final list; `validarConjunto` checks pieces against it.
        Map<String, Slot> slotPorId = new LinkedHashMap<>();
        for (Slot s : slots) slotPorId.put(s.id, s);

        // ---- Stats: cada um se saneia sozinho e cai para o do padrão ----
        Map<String, Stat> stats = new LinkedHashMap<>();
        if (v.estatisticas != null) {
            for (Map.Entry<String, Stat> en : v.estatisticas.entrySet()) {
                // `validarStat` already ran above even for an invalid id, so the entry has been
                // normalized in place before it is skipped.
                String id = ArtefatosIds.id(en.getKey());
                Stat s = en.getValue();
                String erro = s == null ? "vazio" : validarStat(s);
                if (id == null) {
                    e.add("stat '" + en.getKey() + "': id inválido; ignorado");
                    continue;
                }
                if (erro != null) {
                    // The fallback is looked up by the sanitized id, so key " Forca " can fall
                    // back to default "forca" only if `ArtefatosIds.id` maps them alike.
                    Stat d = def.estatisticas == null ? null : def.estatisticas.get(id);
                    // `validarStat` is run again on the default for the decision below; it only
                    // normalizes fields, so a second run gives the same answer.
                    e.add("stat '" + id + "': " + erro + (d != null && validarStat(d) == null ? "; usando o padrão" : "; ignorado"));
                    if (d == null || validarStat(d) != null) continue;
                    s = d;
                }
                // Two keys that sanitize to the same id keep the later value, in the position of
                // the first.
                stats.put(id, s);
            }
        }
        v.estatisticas = stats;

        // ---- Raridades: inválida cai para a do padrão com o mesmo id ----
        List<Raridade> rars = new ArrayList<>();
        vistos.clear();
        // Default rarities keyed trimmed and lower-cased, as the fallback for a file rarity with
        // the same id.
        Map<String, Raridade> rdef = new HashMap<>();
        if (def.raridades != null) {
            for (Raridade r : def.raridades) {
                if (r != null && r.id != null) rdef.put(r.id.trim().toLowerCase(Locale.ROOT), r);
            }
        }
        if (v.raridades != null) {
            for (Raridade r : v.raridades) {
                if (r == null) continue;
                String id = ArtefatosIds.id(r.id);
                // A repeated id keeps the first rarity and reports each later one.
                if (id == null || !vistos.add(id)) {
                    e.add("raridade '" + r.id + "': id inválido ou repetido; ignorada");
                    continue;
                }
                r.id = id;
                String erro = validarRaridade(r);
                if (erro != null) {
                    Raridade d = rdef.get(id);
                    e.add("raridade '" + id + "': " + erro + (d != null ? "; usando o padrão" : "; ignorada"));
                    if (d == null) continue;
                    // The default object replaces the file's, but a rarity the file turned off
                    // stays off; one the file left on takes the default's flag.
                    boolean ativoArquivo = r.ativo;
                    r = d;
                    r.id = id;
                    if (!ativoArquivo) r.ativo = false;
                }
                // Rarities after the 16th are not added and produce no message.
                if (rars.size() < 16) rars.add(r);
            }
        }
        v.raridades = rars;
        // Rank = índice na lista.
        Map<String, Integer> idx = new LinkedHashMap<>();
        // This map is the rank index: with [comum, rara, epica], "epica" has index 2.
        for (int i = 0; i < rars.size(); i++) idx.put(rars.get(i).id, i);
        // Só avisa (sem corrigir) quando uma raridade não supera a anterior.
        for (int i = 1; i < rars.size(); i++) {
            Raridade a = rars.get(i - 1), b = rars.get(i);
            // Example: base 1.0 then 0.9 triggers the warning for the second rarity, but both are
            // kept as written.
            if (b.principalBase < a.principalBase || b.principalPorNivel < a.principalPorNivel || b.fatorSecundaria < a.fatorSecundaria || b.nivelMax < a.nivelMax) {
                e.add("raridade '" + b.id + "' não é melhor que '" + a.id + "' em tudo (base, por nível, fator, nível máx.): a regra é \"raridade maior é sempre melhor\"");
            }
        }

        // ---- Principais por slot ----
        Map<String, Map<String, Integer>> principais = new LinkedHashMap<>();
        for (Slot s : slots) {
            // Looked up by sanitized slot id; a file key that only differs in case or spaces is
            // not found here.
            Map<String, Integer> pool = v.principais == null ? null : v.principais.get(s.id);
            Map<String, Integer> limpo = pesos(pool, stats, "principais." + s.id, e);
            if (limpo.isEmpty()) {
                Map<String, Integer> d = def.principais == null ? null : def.principais.get(s.id);
                // The default pool is checked against the stats kept from the file; its messages
                // are discarded.
                limpo = pesos(d, stats, "principais." + s.id + " (padrão)", new ArrayList<>());
                if (limpo.isEmpty()) {
                    // Pior caso: todo stat de atributo com peso 1.
                    for (Map.Entry<String, Stat> st : stats.entrySet()) {
                        // Stats here passed `validarStat`, so `efeito` is never null; if no stat
                        // has effect "atributo" the pool stays empty and the message lists [].
                        if ("atributo".equals(st.getValue().efeito)) limpo.put(st.getKey(), 1);
                    }
                }
                e.add("principais." + s.id + ": nenhum stat válido; usando " + limpo.keySet());
            }
            principais.put(s.id, limpo);
        }
        v.principais = principais;

        // ---- Secundárias ----
        if (v.secundarias == null) v.secundarias = def.secundarias != null ? def.secundarias : new Secundarias();
        // This object may be the default's, so clamping it also changes the default.
        Secundarias sec = v.secundarias;
        // Clamped before rarities use it: with max 3 a rarity asking for 5 initial secondaries
        // gets 3.
        sec.max = (int) clamp(sec.max, 0, 8);
        sec.niveisPorRevelacao = (int) clamp(sec.niveisPorRevelacao, 1, 50);
        sec.rolagemMin = clamp(sec.rolagemMin, 0, 100);
        sec.rolagemMax = clamp(sec.rolagemMax, sec.rolagemMin, 100);
        // Runs after the stats section, so the pool only keeps ids that survived it.
        sec.pool = pesos(sec.pool, stats, "secundarias.pool", e);
        for (Raridade r : rars) {
            r.secundariasIniciais = (int) clamp(r.secundariasIniciais, 0, sec.max);
        }

        // ---- Conjuntos: inválido cai para o do padrão (se este for válido) ou é desativado ----
        Map<String, Conjunto> cdef = new HashMap<>();
        // Default conjuntos keyed trimmed and lower-cased; used for both fallback cases below.
        if (def.conjuntos != null) {
            for (Conjunto c : def.conjuntos) if (c != null && c.id != null) cdef.put(c.id.trim().toLowerCase(Locale.ROOT), c);
        }
        List<Conjunto> cons = new ArrayList<>();
        vistos.clear();
        if (v.conjuntos != null) {
            for (Conjunto c : v.conjuntos) {
                if (c == null) continue;
                String id = ArtefatosIds.id(c.id);
                // A repeated id keeps the first conjunto and reports each later one.
                if (id == null || !vistos.add(id)) {
                    e.add("conjunto '" + c.id + "': id inválido ou repetido; ignorado");
                    continue;
                }
                c.id = id;
                Conjunto padraoDoId = cdef.get(id);
                // Identity check: after `merge` the file list can hold the default's own object,
                // which must not be treated as its own replacement.
                if (!c.ativo && (c.pecas == null || c.pecas.isEmpty())
                        && padraoDoId != null && padraoDoId != c
                        && validarConjunto(padraoDoId, slotPorId, stats, new ArrayList<>()) == null) {
                    // Desativado e sem peças: adota o do padrão, mantendo-o desativado.
                    padraoDoId.id = id;
                    padraoDoId.ativo = false;
                    if (cons.size() < 64) cons.add(padraoDoId);
                    continue;
                }
                // Validation changes `c` in place and adds messages about bonuses and passives it
                // drops; the returned text is only the reason for rejecting the whole conjunto.
                String erro = validarConjunto(c, slotPorId, stats, e);
                if (erro != null) {
                    Conjunto d = cdef.get(id);
                    // Same identity check: a failing object that is itself the default cannot fall
                    // back to itself.
                    boolean usa = d != null && d != c && validarConjunto(d, slotPorId, stats, new ArrayList<>()) == null;
                    e.add("conjunto '" + id + "': " + erro + (usa ? "; usando o padrão" : "; desativado"));
                    if (usa) {
                        boolean ativoArquivo = c.ativo;
                        d.id = id;
                        c = d;
                        if (!ativoArquivo) c.ativo = false;
                    } else {
                        // Without a usable fallback the conjunto is kept but disabled, with a
                        // non-null piece list, so code reading `pecas` never meets null.
                        c.ativo = false;
                        if (c.pecas == null) c.pecas = new ArrayList<>();
                    }
                }
                // Conjuntos after the 64th are not added and produce no message.
                if (cons.size() < 64) cons.add(c);
            }
        }
        v.conjuntos = cons;
        Map<String, Conjunto> conjuntoPorId = new LinkedHashMap<>();
        // Built from the kept list, so fontes can only name kept conjuntos, disabled ones
        // included.
        for (Conjunto c : cons) conjuntoPorId.put(c.id, c);

        // ---- Custos: só raridades válidas e entradas [base] ou [base, porNivel] não negativas ----
        if (v.custos == null) v.custos = def.custos != null ? def.custos : new Custos();
        for (String acao : ACOES_CUSTO) {
            Map<String, Map<String, double[]>> m = v.custos.de(acao);
            Map<String, Map<String, double[]>> limpo = new LinkedHashMap<>();
            // Only kept rarities get costs; entries for other rarities are dropped without a
            // message, and a rarity with no entries gets an empty map.
            for (Raridade r : rars) {
                Map<String, double[]> porAfixo = m == null ? null : m.get(r.id);
                Map<String, double[]> ok = new LinkedHashMap<>();
                if (porAfixo != null) {
                    for (Map.Entry<String, double[]> en : porAfixo.entrySet()) {
                        String afixo = ArtefatosIds.id(en.getKey());
                        double[] f = en.getValue();
                        // Accepted: [10] or [10, 2]. Rejected: [], [5, -1], [1, 2, 3] and any NaN
                        // or infinite value.
                        if (afixo == null || f == null || f.length < 1 || f.length > 2
                                || !Double.isFinite(f[0]) || f[0] < 0
                                || (f.length == 2 && (!Double.isFinite(f[1]) || f[1] < 0))) {
                            e.add("custos." + acao + "." + r.id + "." + en.getKey() + ": use [base, porNivel] não negativos; ignorado");
                            continue;
                        }
                        // Always a new two-element array; a missing porNivel becomes 0, so [10] is
                        // stored as [10, 0].
                        ok.put(afixo, new double[]{f[0], f.length == 2 ? f[1] : 0});
                    }
                }
                limpo.put(r.id, ok);
            }
            // The cleaned map replaces the old one, so keys that are not kept rarities are gone.
            switch (acao) {
                case "evoluir" -> v.custos.evoluir = limpo;
                case "revelar" -> v.custos.revelar = limpo;
                default -> v.custos.rerrolar = limpo;
            }
        }

        // ---- Fontes; sem `fontes`, as arenas de `duelos` são migradas ----
        if (v.fontes == null && v.duelos != null && v.duelos.arenas != null) {
            // Same migration as in `merge`, for models passed straight to `use` without merging.
            v.fontes = migrarArenas(v.duelos.arenas);
        }
        // Cleared in every case, so a normalized model never carries the legacy section.
        v.duelos = null;
        // The default list can be adopted as is, and its objects are then changed in place below.
        if (v.fontes == null) v.fontes = def.fontes != null ? def.fontes : new ArrayList<>();
        List<Fonte> fontes = new ArrayList<>();
        vistos.clear();
        for (Fonte f : v.fontes) {
            if (f == null) continue;
            // Unlike slots and rarities, fonte ids are trimmed and lower-cased before
            // `ArtefatosIds.id`, matching how `Values.fonte` normalizes a lookup.
            String id = ArtefatosIds.id(f.id == null ? null : f.id.trim().toLowerCase(Locale.ROOT));
            if (id == null || !vistos.add(id)) {
                e.add("fonte '" + f.id + "': id inválido ou repetido; ignorada");
                continue;
            }
            f.id = id;
            String tipo = ArtefatosIds.id(f.tipo == null ? null : f.tipo.trim().toLowerCase(Locale.ROOT));
            if (tipo == null) {
                // An invalid type does not reject the fonte; it is kept with the type "evento".
                e.add("fonte '" + id + "': tipo '" + f.tipo + "' inválido; vira 'evento'");
                tipo = "evento";
            }
            f.tipo = tipo;
            f.nome = f.nome == null ? "" : f.nome.trim();
            // Example: "duel.namek" is kept; "Duel Namek" fails the pattern and becomes empty,
            // meaning no name.
            if (!f.nome.isEmpty() && !f.nome.matches("[a-z0-9_.]{1,128}")) {
                e.add("fonte '" + id + "': nome (chave de lang) '" + f.nome + "' inválido");
                f.nome = "";
            }
            Map<String, String> det = new LinkedHashMap<>();
            if (f.detalhes != null) {
                for (Map.Entry<String, String> en : f.detalhes.entrySet()) {
                    String k = ArtefatosIds.id(en.getKey() == null ? null : en.getKey().trim().toLowerCase(Locale.ROOT));
                    // Values pass the same check as keys, so a detail such as a migrated arena id
                    // is stored trimmed and lower-cased, and an invalid pair is dropped.
                    String val = ArtefatosIds.id(en.getValue() == null ? null : en.getValue().trim().toLowerCase(Locale.ROOT));
                    if (k == null || val == null) {
                        e.add("fonte '" + id + "': detalhe '" + en.getKey() + "' = '" + en.getValue() + "' inválido; ignorado");
                        continue;
                    }
                    det.put(k, val);
                }
            }
            f.detalhes = det;
            List<String> aliases = new ArrayList<>();
            if (f.aliases != null) {
                for (String a : f.aliases) {
                    String x = ArtefatosIds.id(a == null ? null : a.trim().toLowerCase(Locale.ROOT));
                    if (x == null) {
                        e.add("fonte '" + id + "': alias '" + a + "' inválido; ignorado");
                        continue;
                    }
                    // Repeats are dropped silently, as is an alias equal to the fonte's own id.
                    if (!aliases.contains(x) && !x.equals(id)) aliases.add(x);
                }
            }
            f.aliases = aliases;
            Map<String, Integer> pesos = new LinkedHashMap<>();
            if (f.raridades != null) {
                for (Map.Entry<String, Integer> en : f.raridades.entrySet()) {
                    String r = ArtefatosIds.id(en.getKey());
                    // Weights only count for kept rarities; a null, zero or negative weight is
                    // reported and dropped.
                    if (r == null || !idx.containsKey(r) || en.getValue() == null || en.getValue() <= 0) {
                        e.add("fonte '" + id + "': raridade '" + en.getKey() + "' desconhecida ou peso ≤ 0; ignorada");
                        continue;
                    }
                    // Weights above 1,000,000 are cut down to 1,000,000.
                    pesos.put(r, (int) Math.min(1_000_000, en.getValue()));
                }
            }
            f.raridades = pesos;
            // A fonte with no usable weight is kept but turned off, so its id and aliases still
            // resolve.
            if (pesos.isEmpty()) {
                e.add("fonte '" + id + "': sem raridades válidas; desativada");
                f.ativo = false;
            }
            if (f.tematico == null) f.tematico = new Tematico();
            f.tematico.conjunto = f.tematico.conjunto == null ? "" : f.tematico.conjunto.trim().toLowerCase(Locale.ROOT);
            // Any kept conjunto counts, including disabled ones.
            if (!f.tematico.conjunto.isEmpty() && !conjuntoPorId.containsKey(f.tematico.conjunto)) {
                e.add("fonte '" + id + "': conjunto temático '" + f.tematico.conjunto + "' não existe; ignorado");
                f.tematico.conjunto = "";
            }
            // Non-finite values become 0 through `clamp`; the rest are held to 0..10.
            f.tematico.bonusRaridade = clamp(f.tematico.bonusRaridade, 0, 10);
            f.ordem = (int) clamp(f.ordem, 0, 9999);
            fontes.add(f);
        }
        // The sort is stable, so fontes with equal `ordem` keep their JSON order.
        fontes.sort(Comparator.comparingInt(f -> f.ordem));
        v.fontes = fontes;

        // Índice com aliases: ids canônicos primeiro; alias já ocupado é avisado e removido.
        Map<String, Fonte> fontePorId = new LinkedHashMap<>();
        // Canonical ids go in first, so no alias can take another fonte's id.
        for (Fonte f : fontes) fontePorId.put(f.id, f);
        for (Fonte f : fontes) {
            // Iterates over a copy because rejected aliases are removed from the live list inside
            // the loop.
            for (String a : List.copyOf(f.aliases)) {
                // First come wins in sorted order: if fonte A (ordem 1) and fonte B (ordem 2) both
                // list alias "x", B loses it and the removal is reported.
                Fonte dono = fontePorId.putIfAbsent(a, f);
                if (dono != null && dono != f) {
                    e.add("fonte '" + f.id + "': alias '" + a + "' já é de '" + dono.id + "'; ignorado");
                    f.aliases.remove(a);
                }
            }
        }

        // The indexes are installed last and wrapped read-only, so callers cannot change them
        // through the lookup methods.
        v.idxRaridade = Collections.unmodifiableMap(idx);
        v.conjuntoPorId = Collections.unmodifiableMap(conjuntoPorId);
        v.slotPorId = Collections.unmodifiableMap(slotPorId);
        v.fontePorId = Collections.unmodifiableMap(fontePorId);
        return v;
    }

    /** Slots: saneia, descarta nulos, inválidos e repetidos. */
    private static List<Slot> slots(List<Slot> in, List<String> e) {
        // Each kept slot has its id rewritten in place and its family normalized; the input
        // objects are reused, not copied.
        List<Slot> slots = new ArrayList<>();
        Set<String> vistos = new HashSet<>();
        if (in != null) for (Slot s : in) {
            if (s == null) continue;
            String id = ArtefatosIds.id(s.id);
            if (id == null || !vistos.add(id)) {
                e.add("slot '" + s.id + "': id inválido ou repetido; ignorado");
                continue;
            }
            s.id = id;
            s.familia = s.familia == null ? "" : s.familia.trim().toLowerCase(Locale.ROOT);
            if (!FAMILIAS_SLOT.contains(s.familia)) {
                e.add("slot '" + id + "': familia '" + s.familia + "' inválida; usando fundamental");
                s.familia = "fundamental";
            }
            // Slots after the 12th are not added and produce no message, but their ids still count
            // as seen.
            if (slots.size() < 12) slots.add(s);
        }
        return slots;
    }

    private static void limites(Limites l) {
        // Each limit goes through `clamp`, which also turns NaN or infinity into the lower bound:
        // danoMaxPve NaN becomes 1.
        l.danoMaxPve = clamp(l.danoMaxPve, 1, 5);
        l.danoMaxPvp = clamp(l.danoMaxPvp, 1, 5);
        l.reducaoMaxPve = clamp(l.reducaoMaxPve, 0, 0.9);
        l.reducaoMaxPvp = clamp(l.reducaoMaxPvp, 0, 0.9);
        l.penetracaoMaxPve = clamp(l.penetracaoMaxPve, 0, 0.9);
        l.penetracaoMaxPvp = clamp(l.penetracaoMaxPvp, 0, 0.9);
        l.atributoMax = clamp(l.atributoMax, 0, 1000);
        l.bolsaCapacidade = (int) clamp(l.bolsaCapacidade, 6, 2000);
        l.bolsaExcedente = (int) clamp(l.bolsaExcedente, 0, 2000);
        // Only this limit has no upper bound: non-finite becomes 0, negative becomes 0, anything
        // else stays.
        l.chefeVidaMinima = Math.max(0, Double.isFinite(l.chefeVidaMinima) ? l.chefeVidaMinima : 0);
        l.acoesPorSegundo = (int) clamp(l.acoesPorSegundo, 1, 50);
        l.janelaPvp = (int) clamp(l.janelaPvp, 0, 600);
    }

    /** Um stat: efeito/atributo válidos e escala finita em (0, 100]. Saneia unidade/casas/teto
     *  no lugar. Retorna o erro ou null. */
    private static String validarStat(Stat s) {
        // Returns at the first failed check, so later fields are only normalized when everything
        // before them passed.
        s.efeito = s.efeito == null ? "" : s.efeito.trim().toLowerCase(Locale.ROOT);
        if (!EFEITOS.contains(s.efeito)) return "efeito '" + s.efeito + "' desconhecido (use " + EFEITOS + ")";
        s.atributo = s.atributo == null ? "" : s.atributo.trim().toUpperCase(Locale.ROOT);
        if ("atributo".equals(s.efeito) && !ATRIBUTOS.contains(s.atributo)) {
            return "atributo '" + s.atributo + "' inválido (use " + ATRIBUTOS + ")";
        }
        // The same message covers non-finite values, values at or below 0, and values above 100.
        if (!Double.isFinite(s.escala) || s.escala <= 0 || s.escala > 100) return "escala deve ser > 0";
        // Only the exact lower-case "pp" survives; "PP" or null becomes "%".
        s.unidade = "pp".equals(s.unidade) ? "pp" : "%";
        s.casas = (int) clamp(s.casas, 0, 3);
        // Non-finite or negative caps become 0.
        s.teto = Double.isFinite(s.teto) ? Math.max(0, s.teto) : 0;
        return null;
    }

    /** Uma raridade (id já saneado): cor inválida vira branco. Retorna o erro ou null. */
    private static String validarRaridade(Raridade r) {
        // Rejected rarities fall back to the default in `normalizar`; 0 or 101 here means no level
        // range is accepted.
        if (r.nivelMax < 1 || r.nivelMax > 100) return "nivelMax fora de 1..100";
        if (!Double.isFinite(r.principalBase) || r.principalBase < 0
                || !Double.isFinite(r.principalPorNivel) || r.principalPorNivel < 0) {
            return "principalBase/principalPorNivel devem ser ≥ 0";
        }
        // Must be strictly positive; 0 is rejected, not clamped.
        if (!Double.isFinite(r.fatorSecundaria) || r.fatorSecundaria <= 0) return "fatorSecundaria deve ser > 0";
        // A bad color is repaired rather than rejected, so it never makes a rarity fall back.
        if (r.cor == null || cor(r.cor) < 0) r.cor = "#FFFFFF";
        // Clamped to 0..1,000,000; NaN cannot occur for an int, so only the range applies.
        r.fragmentosAoDesmontar = (int) clamp(r.fragmentosAoDesmontar, 0, 1_000_000);
        return null;
    }

    /** Um conjunto: família conhecida, ≥1 peça válida e distinta. Bônus com stat desconhecido
     *  e passiva de tipo desconhecido são descartados com aviso. */
    private static String validarConjunto(Conjunto c, Map<String, Slot> slots, Map<String, Stat> stats, List<String> e) {
        // Trimmed and lower-cased in place before the check, so " Escola " passes.
        c.familia = c.familia == null ? "" : c.familia.trim().toLowerCase(Locale.ROOT);
        if (!FAMILIAS_CONJUNTO.contains(c.familia)) return "familia '" + c.familia + "' inválida (escola|reliquia)";
        if (c.cor == null || cor(c.cor) < 0) c.cor = "#FFFFFF";
        // An empty secondary color is valid; only a non-empty invalid one is cleared.
        if (c.cor2 == null || (!c.cor2.isEmpty() && cor(c.cor2) < 0)) c.cor2 = "";
        List<String> pecas = new ArrayList<>();
        if (c.pecas != null) for (String p : c.pecas) {
            String s = ArtefatosIds.id(p);
            // The first bad or repeated piece rejects the whole conjunto; no invalid piece is
            // simply skipped.
            if (s == null || !slots.containsKey(s) || pecas.contains(s)) return "peça '" + p + "' não é um slot válido (ou repetida)";
            pecas.add(s);
        }
        if (pecas.isEmpty()) return "sem peças";
        c.pecas = pecas;
        // Example: 4 valid pieces and pecasBonus 6 gives 4; pecasBonus 0 gives 1.
        c.pecasBonus = (int) clamp(c.pecasBonus, 1, pecas.size());
        List<Bonus> bonus = new ArrayList<>();
        if (c.bonus != null) for (Bonus b : c.bonus) {
            if (b == null) continue;
            String s = ArtefatosIds.id(b.stat);
            // Unlike pieces, a bad bonus is dropped alone and the conjunto stays valid.
            if (s == null || !stats.containsKey(s) || !Double.isFinite(b.valor)) {
                e.add("conjunto '" + c.id + "': bônus de stat '" + b.stat + "' inválido; ignorado");
                continue;
            }
            b.stat = s;
            // Values are clamped to -1000..1000, so negative bonuses are allowed.
            b.valor = clamp(b.valor, -1000, 1000);
            bonus.add(b);
        }
        c.bonus = bonus;
        if (c.passiva != null) {
            Passiva p = c.passiva;
            p.tipo = p.tipo == null ? "" : p.tipo.trim().toLowerCase(Locale.ROOT);
            // `TiposPassiva.tipo` returning null is the only case that removes the passive.
            TiposPassiva.Tipo tipo = TiposPassiva.tipo(p.tipo);
            if (tipo == null) {
                // Tipo desconhecido: o conjunto segue valendo, sem passiva.
                e.add("conjunto '" + c.id + "': passiva de tipo '" + p.tipo + "' desconhecido (tipos: " + TiposPassiva.todos().keySet() + "); sem passiva");
                c.passiva = null;
            } else {
                // Uses the count of valid pieces, so a passive can never ask for more pieces than
                // the conjunto has.
                p.pecas = (int) clamp(p.pecas, 1, pecas.size());
                p.pve = params(tipo, p.pve, true, c.id + ".pve", e);
                p.pvp = params(tipo, p.pvp, false, c.id + ".pvp", e);
            }
        }
        return null;
    }

    /** Parâmetros de uma passiva conforme o tipo: ausente ou não finito usa o padrão do tipo,
     *  e todos passam por {@link TiposPassiva#recortar}. Chaves que o tipo não tem são avisadas. */
    private static Map<String, Double> params(TiposPassiva.Tipo tipo, Map<String, Double> in, boolean pve, String onde, List<String> e) {
        Map<String, Double> out = new LinkedHashMap<>();
        // The output has exactly the type's keys in the type's order, whatever the input held.
        for (TiposPassiva.Param p : tipo.params()) {
            Double v = in == null ? null : in.get(p.chave());
            // A missing or non-finite value takes the type's default for the side being built: PvE
            // or PvP.
            double x = v != null && Double.isFinite(v) ? v : (pve ? p.pve() : p.pvp());
            // Defaults also pass through `TiposPassiva.recortar`, so every stored value has been
            // through it.
            out.put(p.chave(), TiposPassiva.recortar(p.chave(), x));
        }
        if (in != null) {
            for (String k : in.keySet()) {
                // Unknown keys are only reported; they never reach the output map.
                if (tipo.param(k) == null) {
                    e.add("conjunto " + onde + ": parâmetro '" + k + "' não existe no tipo '" + tipo.id() + "'; ignorado");
                }
            }
        }
        return out;
    }

    /** Saneia um mapa de pesos {@code stat → peso > 0} (peso limitado a 1.000.000). */
    private static Map<String, Integer> pesos(Map<String, Integer> in, Map<String, Stat> stats, String onde, List<String> e) {
        Map<String, Integer> out = new LinkedHashMap<>();
        // A null map yields an empty one, which callers such as the principal pool read as "no
        // valid stat".
        if (in != null) for (Map.Entry<String, Integer> en : in.entrySet()) {
            String id = ArtefatosIds.id(en.getKey());
            // Null, zero and negative weights are all reported the same way as an unknown stat.
            if (id == null || !stats.containsKey(id) || en.getValue() == null || en.getValue() <= 0) {
                e.add(onde + ": stat '" + en.getKey() + "' desconhecido ou peso ≤ 0; ignorado");
                continue;
            }
            // Weights above 1,000,000 are cut down to 1,000,000; two keys that sanitize to the
            // same id keep the later weight.
            out.put(id, (int) Math.min(1_000_000, en.getValue()));
        }
        return out;
    }

    static double clamp(double v, double min, double max) {
        // Any non-finite input, including positive infinity, returns the lower bound: clamp(NaN,
        // 1, 5) and clamp(+inf, 1, 5) both give 1.
        if (!Double.isFinite(v)) return min;
        // Assumes min ≤ max; when min is larger, the result is min.
        return Math.max(min, Math.min(max, v));
    }

    /** Cor em hex de 6 dígitos (com ou sem #); -1 se inválida. */
    public static int cor(String s) {
        // Callers treat a negative result as "invalid" and replace the color.
        if (s == null) return -1;
        String t = s.trim();
        // A single leading '#' is optional; surrounding spaces were removed just before.
        if (t.startsWith("#")) t = t.substring(1);
        // Exactly six hex digits: "#abc" or "12345G" returns -1.
        if (!t.matches("[0-9a-fA-F]{6}")) return -1;
        // Six hex digits never exceed 24 bits, so the parse cannot overflow and a valid color is
        // never negative.
        return Integer.parseInt(t, 16);
    }
}
