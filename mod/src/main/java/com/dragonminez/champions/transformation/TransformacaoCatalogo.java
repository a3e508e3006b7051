package com.dragonminez.champions.transformation;

import com.dragonminez.common.config.FormConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Catalogo da identidade visual das transformacoes para a GUI Champions.
 *
 * <p>Cada forma recebe um alvo: uma cena exclusiva, uma assinatura reservada, ou uma familia de heroi
 * quando nao tem cena propria.
 */
public final class TransformacaoCatalogo {

    /** Sem cena propria: devolvido por {@link Tabela#conhecida} para uma forma sem arte. */
    public static final String SEM_CENA = "";

    private TransformacaoCatalogo() {}

    /** Tabela de dados consultada pelo catalogo; registrada por {@link #registrarTabela}. */
    public interface Tabela {

        /**
         * A exclusiva da forma, ou {@code null}. Recebe os dados brutos da chamada, nao a chave
         * normalizada.
         */
        String exclusiva(String raca, String grupo, String forma, boolean pilha);

        /**
         * Cena que a forma conhece pela identidade (chave normalizada), ou {@code null} quando a
         * identidade nao decide. {@link #SEM_CENA} marca uma forma sem arte.
         * {@code primeiraVez} diz se e a primeira vez do jogador nesta forma.
         */
        default String conhecida(String chaveNormalizada, boolean primeiraVez) {
            // Null lets the resolver decide. Only a non-null value, including SEM_CENA,
            // short-circuits cena.
            return null;
        }

        /** Se a cena existe; {@code true} por padrao. */
        default boolean temCena(String cena) {
            // Returning true by default means exclusive and reserved ids are accepted unless a
            // table says otherwise.
            return true;
        }

        /**
         * Refina a cena de uma familia pelo tier, ja limitado a 0..7. Padrao: a propria familia.
         */
        default String porTier(String familia, String raca, int tier) {
            // The tier passed in is already clamped by chaveDaCena.
            return familia;
        }

        /** Valor {@code chave} da forma na tabela D19, ou {@code null}. Padrao: nenhum. */
        default String d19(String forma, String chave) {
            return null;
        }
    }

    /** Tabela que nao conhece forma nenhuma e nao tem exclusivas. */
    public static final Tabela PROVISORIA = (raca, grupo, forma, pilha) -> null;

    /**
     * The field is volatile so a table registered on one thread is seen by readers on other
     * threads.
     */
    private static volatile Tabela tabela = PROVISORIA;

    /** Registra a tabela real; {@code null} volta para a {@link #PROVISORIA}. */
    public static void registrarTabela(Tabela nova) {
        // The field is never null, so the lookups below need no null check.
        tabela = nova == null ? PROVISORIA : nova;
    }

    /** Cena exclusiva por chave {@code raca/grupo/forma}; vence a familia de heroi. */
    public static final Map<String, String> EXCLUSIVAS = Map.ofEntries(
            Map.entry("saiyan/ssgrades/supersaiyan", "ssj1"),
            Map.entry("saiyan/ssgrades/supersaiyangrade2", "ssj_grau2"),
            Map.entry("saiyan/ssgrades/supersaiyangrade3", "ssj_grau3"),
            Map.entry("saiyan/supersaiyan/supersaiyanmastered", "ssj_dominado"),
            Map.entry("saiyan/supersaiyan/supersaiyan2", "ssj2"),
            Map.entry("saiyan/supersaiyan/supersaiyan3", "ssj3"),
            Map.entry("saiyan/legendaryforms/ikari", "ikari"),
            Map.entry("saiyan/legendaryforms/ssjfullpower", "lssj"),
            Map.entry("frostdemon/evolutionforms/second", "freeza_segunda"),
            Map.entry("frostdemon/evolutionforms/third", "freeza_terceira"),
            Map.entry("frostdemon/evolutionforms/final", "freeza_final"),
            Map.entry("frostdemon/evolutionforms/fullpower", "freeza_100"),
            Map.entry("frostdemon/evolutionforms/fifth", "freeza_quinta"),
            Map.entry("namekian/superforms/giant", "namek_gigante"),
            Map.entry("namekian/superforms/fullpower", "namek_poder_total"),
            Map.entry("namekian/superforms/supernamekian", "super_namek"),
            Map.entry("namekian/legendaryforms/evilnamek", "namek_maligno"),
            Map.entry("majin/pureforms/evil", "majin_mau"),
            Map.entry("majin/pureforms/super", "majin_super"),
            Map.entry("majin/pureforms/kid", "majin_kid"),
            Map.entry("majin/legendaryforms/innocencedemon", "demonio_inocente"),
            Map.entry("majin/legendaryforms/superdemon", "super_demonio"),
            Map.entry("bioandroid/bioevolution/semiperfect", "cell_semi"),
            Map.entry("bioandroid/bioevolution/perfect", "cell_perfeito"),
            Map.entry("bioandroid/bioevolution/superperfect", "cell_super_perfeito"),
            Map.entry("human/superforms/buffed", "humano_melhorado"),
            Map.entry("human/legendaryforms/chou_shiyoken", "quatro_bruxas"),
            Map.entry("human/androidforms/fusedandroid", "androide_fundido"),
            /* So vale na primeira vez: ver SO_PRIMEIRA_VEZ. */
            Map.entry("stack/kaioken/x2", "kaioken"),
            Map.entry("stack/ultimate/ultimate", "ultimate"),
            Map.entry("sphinxian/sphinxianforms/primalpeak", "apice_primal"),
            Map.entry("demon/demonforms/demonpeak", "apice_demoniaco"),
            Map.entry("grays/graysforms/unyielding", "inabalavel"));

    /**
     * Assinatura reservada: cena propria, ou o destino em {@code senao} quando ela nao existe.
     *
     * @param senao {@code null} = sem cena, {@code "regras"} = segue para as regras, qualquer outro
     *              valor = essa familia
     */
    public record Reservada(String id, String senao) {
    }

    /**
     * A reserved id is checked against the existence predicate before senao is used.
     */
    public static final Map<String, Reservada> RESERVADAS = Map.of(
            "saiyan/oozaru/oozaru", new Reservada("oozaru", null),
            "saiyan/oozaru/goldenoozaru", new Reservada("oozaru_dourado", null),
            // Sem a cena propria, o SSJ4 segue pelas regras.
            "saiyan/oozaru/supersaiyan4", new Reservada("ssj4_gt", "regras"),
            "saiyan/supersaiyan/supersaiyan4", new Reservada("ssj4_daima", "regras"),
            "stack/ultrainstinct/sign", new Reservada("instinto_superior_sinal", "divina"),
            "stack/ultrainstinct/mastered", new Reservada("instinto_superior", "divina"),
            "stack/ultraego/sign", new Reservada("ultra_ego_sinal", "divina"),
            "stack/ultraego/mastered", new Reservada("ultra_ego", "divina"));

    /** Exclusivas que so valem na primeira vez do jogador na forma. */
    public static final Set<String> SO_PRIMEIRA_VEZ = Set.of("stack/kaioken/x2");

    /** Todo id de assinatura reservada. */
    public static final Set<String> IDS_RESERVADOS;

    static {
        Set<String> ids = new HashSet<>();
        for (Reservada r : RESERVADAS.values())
            ids.add(r.id());
        // The copy is immutable. Reserved records that share an id collapse into one entry.
        IDS_RESERVADOS = Set.copyOf(ids);
    }

    // -----------------------------------------------------------------------------------------
    //  FAMILIAS DE HEROI
    // -----------------------------------------------------------------------------------------

    /**
     * Conjunto fechado de familias. {@code generica} e a ultima: e a rede de seguranca.
     */
    public static final List<String> FAMILIAS = List.of(
            "ouro_saiyajin",
            "musculo",
            "casca",
            "gigante",
            "apice_champions",
            "namek",
            "majin_vapor",
            "bio",
            "infernal",
            "cacador",
            "disciplina",
            "reator",
            "marcial",
            "lendario",
            "maligno",
            "divina",
            "divina_blue",
            "stack",
            "generica");

    /** Familia das formas conhecidas, por chave {@code raca/grupo/forma}. */
    public static final Map<String, String> FAMILIA_DA_FORMA;

    static {
        Map<String, String> m = new HashMap<>();
        poe(m, "lendario", "saiyan", "legendaryforms", "ssjhybrid");
        poe(m, "marcial", "human", "superforms", "fullpower", "overdrive", "solaris");
        poe(m, "apice_champions", "human", "superforms", "focused", "limitbreak", "martialpeak");
        poe(m, "marcial", "human", "legendaryforms", "shiyoken");
        poe(m, "musculo", "human", "legendaryforms", "shin_shiyoken");
        poe(m, "reator", "human", "androidforms",
                "androidbase", "superandroid", "reactoroverdrive", "perfectreactor", "limitlessreactor", "androidpeak");
        poe(m, "namek", "namekian", "superforms", "warriorwill");
        poe(m, "apice_champions", "namekian", "superforms", "harmony", "awakening", "namekianpeak");
        poe(m, "gigante", "namekian", "legendaryforms", "evilgiantnamek");
        poe(m, "maligno", "namekian", "legendaryforms", "buffednamek");
        poe(m, "apice_champions", "frostdemon", "evolutionforms", "controlledpower", "evolutionpeak");
        poe(m, "casca", "frostdemon", "legendaryforms", "mecha", "metal");
        poe(m, "gigante", "frostdemon", "legendaryforms", "metalcore");
        poe(m, "musculo", "majin", "pureforms", "ultra");
        poe(m, "apice_champions", "majin", "pureforms", "purified", "unbound", "majinpeak");
        poe(m, "gigante", "majin", "legendaryforms", "giantinnocencedemon");
        poe(m, "musculo", "bioandroid", "bioevolution", "ultraperfect");
        poe(m, "apice_champions", "bioandroid", "bioevolution", "adapted", "synchronized", "biopeak");
        poe(m, "casca", "bioandroid", "legendaryforms", "xeno", "xenofp", "xenomax");
        poe(m, "cacador", "sphinxian", "sphinxianforms", "alert", "huntinginstinct", "feral", "apex", "focusedapex", "primordial");
        poe(m, "infernal", "demon", "demonforms", "embers", "awakened", "darkmight", "archdemon", "controlledmight", "sovereign");
        poe(m, "disciplina", "grays", "graysforms", "composure", "resolve", "powerburst", "fullforce", "perfectfocus", "limitbreak");
        // The same three legendary forms are mapped for each of these races.
        for (String r : new String[]{"sphinxian", "demon", "grays"}) {
            poe(m, "lendario", r, "legendaryforms", "legendary1", "legendary2", "legendary3");
        }
        poe(m, "stack", "stack", "kaioken", "x2", "x3", "x4", "x10", "x20");
        // The result is immutable. A later poe call with the same key overwrites the earlier
        // family.
        FAMILIA_DA_FORMA = Map.copyOf(m);
    }

    /**
     * Each form becomes a key "raca/grupo/forma". The parts are used as given, so they must
     * already be lowercase and normalised.
     */
    private static void poe(Map<String, String> m, String familia, String raca, String grupo, String... formas) {
        for (String f : formas)
            m.put(raca + "/" + grupo + "/" + f, familia);
    }

    /** Familia padrao de cada raca. */
    public static final Map<String, String> FAMILIA_DA_RACA = Map.of(
            "saiyan", "ouro_saiyajin",
            "human", "marcial",
            "namekian", "namek",
            "frostdemon", "casca",
            "majin", "majin_vapor",
            "bioandroid", "bio",
            "demon", "infernal",
            "sphinxian", "cacador",
            "grays", "disciplina");

    // -----------------------------------------------------------------------------------------
    //  REGRAS POR PROPRIEDADE (quando a forma nao e conhecida)
    // -----------------------------------------------------------------------------------------

    /** O que cada regra olha. Montado por {@link #dados}. */
    record Dados(String formType, String customModel, double escalaMax, String formCombo,
                 String hairType, String hairColor, String auraColor, String nome) {
    }

    @FunctionalInterface
    interface Teste {
        boolean testa(Dados dados, String raca, String grupo);
    }

    /** Regra de familia; {@code doModelo} marca as regras que olham o modelo ou a escala. */
    record Regra(String nome, Teste teste, String familia, boolean doModelo) {
    }

    /**
     * Only exactly six hex digits match, so three-digit shorthand such as "fd0" is rejected.
     */
    private static final java.util.regex.Pattern HEX6 = java.util.regex.Pattern.compile("^[0-9a-f]{6}$", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern AZUL = java.util.regex.Pattern.compile("blue|azul", java.util.regex.Pattern.CASE_INSENSITIVE);

    /** Modelo musculoso. */
    private static final java.util.regex.Pattern MUSCULO = java.util.regex.Pattern.compile("buffed|_fp|_ultra|_power|4arms", java.util.regex.Pattern.CASE_INSENSITIVE);

    /** Modelo de silhueta propria. */
    private static final java.util.regex.Pattern SILHUETA = java.util.regex.Pattern.compile("^(frostdemon_|bioandroid_|majin_|janemba)", java.util.regex.Pattern.CASE_INSENSITIVE);

    /** Combo terminado em {@code giant}. */
    private static final java.util.regex.Pattern GIGANTE = java.util.regex.Pattern.compile("(^|:)giant$", java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * The pattern is anchored at the start, so "ssj" must be a prefix of the hair type.
     */
    private static final java.util.regex.Pattern SSJ = java.util.regex.Pattern.compile("^ssj", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * "god" may appear anywhere in formType, in any case.
     */
    private static final java.util.regex.Pattern DIVINO = java.util.regex.Pattern.compile("god", java.util.regex.Pattern.CASE_INSENSITIVE);

    /** Regras em ordem: a primeira que casa define a familia. */
    public static final List<Regra> REGRAS = List.of(
            new Regra("formType divino azul", (d, raca, grupo) -> DIVINO.matcher(d.formType()).find() && azulado(d), "divina_blue", false),
            new Regra("formType divino", (d, raca, grupo) -> DIVINO.matcher(d.formType()).find(), "divina", false),
            /* O grupo lendario vem antes das regras de modelo. */
            new Regra("grupo lendário", (d, raca, grupo) -> grupo.equals("legendaryforms"), "lendario", false),
            new Regra("modelo musculoso", (d, raca, grupo) -> MUSCULO.matcher(d.customModel()).find(), "musculo", true),
            new Regra("modelo de silhueta", (d, raca, grupo) -> SILHUETA.matcher(d.customModel()).find(), "casca", true),
            new Regra("gigante", (d, raca, grupo) -> d.escalaMax() >= 2.5 || GIGANTE.matcher(d.formCombo()).find(), "gigante", true),
            new Regra("cabelo SSJ dourado",
                    (d, raca, grupo) -> SSJ.matcher(d.hairType()).find() && amarelado(d.hairColor()), "ouro_saiyajin", false),
            new Regra("kaioken", (d, raca, grupo) -> d.formType().toLowerCase(Locale.ROOT).equals("kaioken"), "stack", false)
    );

    // -----------------------------------------------------------------------------------------
    //  Helpers
    // -----------------------------------------------------------------------------------------

    /**
     * Cor amarela/dourada: hex de 6 digitos, claro e saturado o bastante, com matiz entre 35 e 70 graus.
     */
    public static boolean amarelado(String hexCor) {
        // A null colour becomes "", which fails the pattern and returns false.
        String h = hexCor == null ? "" : hexCor.strip();
        if (h.startsWith("#")) h = h.substring(1);
        if (!HEX6.matcher(h).matches()) return false;
        // Six hex digits are at most 0xFFFFFF, so parseInt never overflows.
        int n = Integer.parseInt(h, 16);
        double r = ((n >> 16) & 0xFF) / 255.0;
        double g = ((n >> 8) & 0xFF) / 255.0;
        double b = (n & 0xFF) / 255.0;
        double mx = Math.max(r, Math.max(g, b));
        double mn = Math.min(r, Math.min(g, b));
        double d = mx - mn;
        // The check on mx comes first, so by the time d / mx is computed mx is at least 0.6 and
        // never zero. A grey (d == 0) stops here too, so the hue formula never divides by zero.
        if (mx < 0.6 || d / mx < 0.2) return false; /* escuro ou acinzentado nao tem matiz confiavel */
        // Java's % keeps the sign of the dividend, so a red-dominant colour with b > g gives a
        // negative hue here. For #FFD700 it is r=1, g≈0.843, b=0, d=1, so 60 * 0.843 ≈ 50.6
        // degrees, which falls inside the yellow band.
        double mat = (mx == r) ? (60 * (((g - b) / d) % 6)) : (mx == g) ? (60 * ((b - r) / d + 2)) : (60 * ((r - g) / d + 4));
        if (mat < 0) mat += 360;
        return mat >= 35 && mat <= 70;

    }

    /**
     * Matiz do hex em graus, ou {@link Double#NaN} quando o hex e invalido, escuro ou acinzentado.
     */
    static double matiz(String hexCor) {
        String h = hexCor == null ? "" : hexCor.strip();
        if (h.startsWith("#")) h = h.substring(1);
        if (!HEX6.matcher(h).matches()) return Double.NaN;
        int n = Integer.parseInt(h, 16);
        double r = ((n >> 16) & 0xFF) / 255.0;
        double g = ((n >> 8) & 0xFF) / 255.0;
        double b = (n & 0xFF) / 255.0;
        double mx = Math.max(r, Math.max(g, b));
        double mn = Math.min(r, Math.min(g, b));
        double d = mx - mn;
        // This cut-off is much lower than the 0.6 in amarelado, so darker colours still get a hue
        // for the blue test. Pure black (mx == 0) leaves early, before 0/0 can turn into NaN.
        if (mx < 0.15 || d / mx < 0.2) return Double.NaN;
        // Same hue formula as amarelado. The sign fix-up on the next line maps -10 to 350.
        double m = (mx == r) ? (60 * (((g - b) / d) % 6)) : (mx == g) ? (60 * ((b - r) / d + 2)) : (60 * ((r - g) / d + 4));
        return m < 0 ? m + 360 : m;
    }

    /**
     * Azulado pela primeira cor com matiz (cabelo, depois aura); sem nenhuma, pelo nome da forma.
     */
    static boolean azulado(Dados d) {
        for (String c : new String[]{d.hairColor(), d.auraColor()}) {
            double m = matiz(c);
            // The first colour that has a hue decides the answer even when it is not blue. The
            // aura is read only when the hair colour is invalid, dark or greyish.
            if (!Double.isNaN(m)) return m >= 160 && m <= 250;
        }
        return AZUL.matcher(d.nome()).find();
    }

    /** Maior escala do modelo; {@code 0.0} quando nao ha escalas. */
    static double escalaMax(FormConfig.FormData d) {
        Float[] m = d == null ? null : d.getModelScaling();
        if (m == null) return 0.0;
        // The loop starts at negative infinity so that any finite scale, including a negative one,
        // replaces it.
        double max = Double.NEGATIVE_INFINITY;
        for (Float v : m) {
            // Null and non-finite entries are skipped, because a single NaN passed to Math.max
            // would make the whole result NaN.
            if (v != null && Float.isFinite(v)) max = Math.max(max, v);
        }
        return max;
    }

    static Dados dados(FormConfig.FormData d, String formType) {
        // With no form data every field is empty and the scale is 0.0. Only the formType-based
        // rules can match then.
        if (d == null) return new Dados(s(formType), "", 0.0, "", "", "", "", "");
        return new Dados(s(formType), s(d.getCustomModel()), escalaMax(d), s(d.getFormCombo()),
                s(d.getHairType()), s(d.getHairColor()), s(d.getAuraColor()), s(d.getName()));
    }

    private static String s(String v) {
        return v == null ? "" : v;
    }

    // -----------------------------------------------------------------------------------------
    //  Normalizacao e identidade
    // -----------------------------------------------------------------------------------------

    /**
     * Normalizacao do catalogo: sem espaco de borda, minusculas e sem o namespace {@code dragonminez:}.
     */
    public static String norm(String v) {
        // A null value normalises to "", so chave never sees null.
        String x = v == null ? "" : v.strip().toLowerCase(Locale.ROOT);
        // The namespace is stripped after lowercasing, so "DragonMineZ:" is removed as well.
        return x.startsWith("dragonminez:") ? x.substring("dragonminez:".length()) : x;
    }

    public static String chave(String raca, String grupo, String forma) {
        // Each part is normalised on its own. A null part becomes an empty segment, as in
        // "saiyan//x".
        return norm(raca) + "/" + norm(grupo) + "/" + norm(forma);
    }

    /** Chave da forma; formas empilhadas usam a raca {@code stack}. */
    public static String identidade(String raca, String grupo, String forma, boolean pilha) {
        // A stacked form ignores its race, so the same stack form has the same key for every race.
        return chave(pilha ? "stack" : raca, grupo, forma);
    }

    // -----------------------------------------------------------------------------------------
    //  Resolucao
    // -----------------------------------------------------------------------------------------

    /** Parametros da forma resolvida. */
    public record Params(
            /** Raca da chave, normalizada. */
            String raca,
            /** Grupo da chave, normalizado. */
            String grupo,
            /** Forma da chave, normalizada. */
            String forma,
            /** Tier da forma, ou o da trilha quando a forma nao declara. */
            int tier,
            /** Exclusiva que valeria mas nao tem cena, ou {@code null}. */
            String exclusiva) {
    }

    /**
     * Resultado do resolver.
     *
     * @param id      id da cena; {@code null} quando nao ha cena
     * @param tipo    {@code exclusiva}, {@code reservada} ou {@code familia}
     * @param familia a familia, ou {@code null} quando o id nao e familia
     * @param regra   de onde saiu o resultado
     */
    public record Resolucao(String id, String tipo, String familia, String regra, Params params) {
    }

    /**
     * Resolve o alvo da forma.
     *
     * @param raca        raca da forma
     * @param grupo       grupo da forma
     * @param forma       forma
     * @param pilha       {@code true} para forma empilhada, que usa a raca {@code stack}
     * @param dados       dados da forma, ou {@code null}
     * @param formType    {@code formType} cru, ou {@code null}
     * @param existe      se uma cena existe; {@code null} trata como existente tudo que nao e
     *                    assinatura reservada
     * @param primeiraVez se e a primeira vez do jogador nesta forma; so as exclusivas de
     *                    {@link #SO_PRIMEIRA_VEZ} olham
     */
    public static Resolucao resolver(String raca, String grupo, String forma, boolean pilha,
                                     FormConfig.FormData dados, String formType, Predicate<String> existe, boolean primeiraVez) {
        // The table lookup below gets the raw arguments, while every catalogue key uses this race.
        String racaId = pilha ? "stack" : raca;
        String k = chave(racaId, grupo, forma);
        // With no predicate, every id counts as existing except the reserved ids. A reserved
        // signature therefore always takes its senao path by default.
        Predicate<String> ex = existe != null ? existe : id -> !IDS_RESERVADOS.contains(id);
        // A tier of 0 means the form declares none. The trail tier is then used, and 0 again when
        // the key is not on any trail.
        int tierForma = dados == null ? 0 : dados.getChampionsTier();
        Params params = new Params(norm(racaId), norm(grupo), norm(forma),
                tierForma != 0 ? tierForma : TIER_DA_TRILHA.getOrDefault(k, 0), null);

        /* 1) EXCLUSIVA: a da tabela registrada, senao a do catalogo. */
        String registrada = tabela.exclusiva(raca, grupo, forma, pilha);
        // An exclusive from the registered table overrides the catalogue entry. An empty string
        // counts as no exclusive.
        String exc = registrada != null && !registrada.isEmpty() ? registrada : EXCLUSIVAS.get(k);
        // Outside the first time, stack/kaioken/x2 skips its exclusive and falls through to
        // FAMILIA_DA_FORMA, which gives the "stack" family.
        boolean valeExc = exc != null && !exc.isEmpty() && (!SO_PRIMEIRA_VEZ.contains(k) || primeiraVez);
        if (valeExc && ex.test(exc))
            return new Resolucao(exc, "exclusiva", null, "exclusiva", params);

        String racaFam = FAMILIA_DA_RACA.get(norm(racaId));
        // This only applies to a real race. A stacked form uses the race "stack", which has no
        // entry in FAMILIA_DA_RACA, so racaFam is null and this stays false.
        boolean semExclusiva = valeExc && racaFam != null && ex.test(racaFam);
        // The exclusive that applied but had no scene is kept in params so callers can report it.
        if (valeExc)
            params = new Params(params.raca(), params.grupo(), params.forma(), params.tier(), exc);

        /* 2) ASSINATURA reservada. */
        Reservada res = RESERVADAS.get(k);
        if (res != null) {
            if (ex.test(res.id))
                return new Resolucao(res.id, "reservada", null, "reservada", params);
            // A null senao gives a null id, which chaveDaCena turns into no scene.
            if (res.senao == null)
                return new Resolucao(null, "reservada", null, "reservada sem cena", params);
            /* "regras" segue para as regras; qualquer outro valor e a familia. */
            if (!res.senao.equals("regras"))
                return familia(res.senao, "reservada", params, ex);
        }

        /* 3) FORMA CONHECIDA. */
        String conhecida = FAMILIA_DA_FORMA.get(k);
        if (conhecida != null)
            return familia(conhecida, "forma conhecida", params, ex);

        /* 4) REGRAS, na ordem. */
        Dados d = dados(dados, formType);
        // The order of REGRAS matters. Both divine rules and the legendary-group rule come before
        // the first doModelo rule, so they still win over the race family when an exclusive is
        // missing.
        for (Regra r : REGRAS) {
            /* Exclusiva sem cena: a partir da primeira regra de modelo, vale a familia da raca. */
            if (r.doModelo && semExclusiva)
                return familia(racaFam, "exclusiva ausente: família da raça", params, ex);
            // The race and group are passed normalised because the rules compare against lowercase
            // literals such as "legendaryforms".
            if (r.teste.testa(d, norm(racaId), norm(grupo)))
                return familia(r.familia, r.nome, params, ex);
        }

        /* 5) FAMILIA DA RACA, e sem ela a generica. */
        if (racaFam != null)
            return familia(racaFam, semExclusiva ? "exclusiva ausente: família da raça" : "família da raça", params, ex);
        return familia("generica", "genérica", params, ex);
    }

    /** A familia, se ela existe; senao a generica. */
    private static Resolucao familia(String fam, String regra, Params params, Predicate<String> existe) {
        // The "generica" family is not tested against the predicate; it is the last fallback.
        String id = existe.test(fam) ? fam : "generica";
        return new Resolucao(id, "familia", id, regra, params);
    }

    /** Trilha de evolucao de cada raca; a posicao na lista define o tier. */
    public static final Map<String, List<String>> TRILHA = Map.of(
            "saiyan", List.of(
                    "oozaru/oozaru",
                    "ssgrades/supersaiyan",
                    "ssgrades/supersaiyangrade2",
                    "ssgrades/supersaiyangrade3",
                    "supersaiyan/supersaiyanmastered",
                    "supersaiyan/supersaiyan2",
                    "supersaiyan/supersaiyan3"),
            "human", prefixo("superforms/", "buffed", "fullpower", "overdrive", "solaris", "focused", "limitbreak", "martialpeak"),
            "namekian", prefixo("superforms/", "giant", "fullpower", "supernamekian", "warriorwill", "harmony", "awakening", "namekianpeak"),
            "frostdemon", prefixo("evolutionforms/", "second", "third", "final", "fullpower", "fifth",
                    "controlledpower", "evolutionpeak"),
            "majin", prefixo("pureforms/", "kid", "evil", "super", "ultra", "purified", "unbound", "majinpeak"),
            "bioandroid", prefixo("bioevolution/", "semiperfect", "perfect", "superperfect", "ultraperfect", "adapted", "synchronized", "biopeak"),
            "sphinxian", prefixo("sphinxianforms/", "alert", "huntinginstinct", "feral", "apex", "focusedapex", "primordial", "primalpeak"),
            "demon", prefixo("demonforms/", "embers", "awakened", "darkmight", "archdemon", "controlledmight", "sovereign", "demonpeak"),
            "grays", prefixo("graysforms/", "composure", "resolve", "powerburst", "fullforce", "perfectfocus", "limitbreak", "unyielding"));

    private static List<String> prefixo(String p, String... formas) {
        // Each form is prefixed with its group, so TRILHA keys join with the race into the same
        // "raca/grupo/forma" shape.
        String[] out = new String[formas.length];
        for (int i = 0; i < formas.length; i++)
            out[i] = p + formas[i];
        return List.of(out);
    }

    /** Tier de cada forma da {@link #TRILHA}, 1 = a primeira. */
    public static final Map<String, Integer> TIER_DA_TRILHA;

    static {
        Map<String, Integer> m = new HashMap<>();
        // Tier is position + 1, so "saiyan/oozaru/oozaru" is tier 1 and
        // "saiyan/supersaiyan/supersaiyan3" is tier 7.
        for (Map.Entry<String, List<String>> e : TRILHA.entrySet()) {
            for (int i = 0; i < e.getValue().size(); i++)
                m.put(e.getKey() + "/" + e.getValue().get(i), i + 1);
        }
        TIER_DA_TRILHA = Map.copyOf(m);
    }

    /**
     * Chave de cena de uma resolucao: familias passam pelo refinamento por tier; exclusivas e
     * reservadas so valem se a tabela tem a cena.
     */
    public static String chaveDaCena(Resolucao r) {
        // A reserved form without a scene resolves with a null id and ends here as no scene.
        if (r == null || r.id == null) return null;
        if ("familia".equals(r.tipo)) {
            // The tier is clamped to 0..7 before porTier, so 9 becomes 7 and -1 becomes 0.
            // Rounding an int is a no-op.
            int tier = (int) Math.max(0L, Math.min(7L, Math.round((double) r.params.tier)));
            return tabela.porTier(r.id, r.params.raca, tier);
        }
        // Exclusive and reserved ids need the table to confirm the scene. The PROVISORIA table
        // accepts every id.
        return tabela.temCena(r.id) ? r.id : null;
    }

    /** Chave de cena sem predicado de existencia e sem ser a primeira vez. */
    public static String cena(String raca, String grupo, String forma, boolean pilha,
                              FormConfig.FormData dados, String formType) {
        // This is the same as passing no predicate and not the first time, so reserved ids take
        // their senao path.
        return cena(raca, grupo, forma, pilha, dados, formType, null, false);
    }

    /** Chave de cena sem ser a primeira vez. */
    public static String cena(String raca, String grupo, String forma, boolean pilha,
                              FormConfig.FormData dados, String formType, Predicate<String> existe) {
        return cena(raca, grupo, forma, pilha, dados, formType, existe, false);
    }

    /**
     * Chave de cena de uma forma, ou {@code null} quando nao ha cena.
     */
    public static String cena(String raca, String grupo, String forma, boolean pilha,
                              FormConfig.FormData dados, String formType, Predicate<String> existe, boolean primeiraVez) {
        /* A tabela decide primeiro pela identidade; SEM_CENA vira null. */
        String arte = tabela.conhecida(identidade(raca, grupo, forma, pilha), primeiraVez);
        // A non-null answer from the table bypasses both the delivery check and the resolver. An
        // empty string (SEM_CENA) means the form has no art.
        if (arte != null)
            return arte.isEmpty() ? null : arte;
        // This runs after the table lookup, so the table can still give art to a coming-soon or
        // oozaru-model form.
        if (foraDaEntrega(dados))
            return null;
        return chaveDaCena(resolver(raca, grupo, forma, pilha, dados, formType, existe, primeiraVez));
    }

    /**
     * Forma sem cena: marcada como em breve ou com modelo de oozaru.
     */
    static boolean foraDaEntrega(FormConfig.FormData dados) {
        if (dados == null) return false;
        // norm turns a null model into "", so a missing custom model never matches "oozaru".
        return dados.isChampionsComingSoon() || norm(dados.getCustomModel()).contains("oozaru");
    }
}
