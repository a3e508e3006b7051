/*
 * Holds every tunable number of the Sintonia system as public fields grouped into nested sections,
 * and converts them to and from JSON with a shared Gson instance. `ler` rejects text that is not a
 * JSON object, lets Gson fill the fields, then runs `normalizar`. `normalizar` replaces null
 * sections, merges the built-in action, lesson and branch tables by adding only missing keys, and
 * clamps each checked number into its range. The accessors `valor`, `licao` and `repeticaoPesa`
 * read the normalized data, and the first two fall back to built-in defaults when an entry is
 * absent.
 */
package com.dragonminez.champions.sintonia.logica;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Todos os números da Sintonia, lidos de um JSON. Campo ausente vira o padrão embutido;
 * valor fora da faixa é preso na faixa pela {@code normalizar()}.
 */
public final class SintoniaConfig {

    /**
     * Master switch; `ler` keeps whatever the JSON says, and only the shared `DESLIGADO` instance
     * forces it to false.
     */
    public boolean ativo = true;
    /** Se a configuração veio de um arquivo (não vai pro JSON). */
    public transient boolean presente;

    /**
     * A section may arrive as JSON null; `normalizar` swaps any null section for a fresh one with
     * its declared defaults.
     */
    public Dominio dominio = new Dominio();
    public Alvos alvos = new Alvos();
    public Afk afk = new Afk();
    public Licoes licoes = new Licoes();
    public Prova prova = new Prova();
    public Linhagem linhagem = new Linhagem();
    public Saga saga = new Saga();
    public Guia guia = new Guia();

    /** Domínio: pontos por ação, repetição, revanche, lutas e pulso. */
    public static final class Dominio {
        /** Pontos de domínio para subir uma marca de um selo. */
        public double pontosPorMarca = 100.0;
        /** Teto de ganho numa luta, em marcas (0.3 = 30%). */
        public double tetoPorLutaMarcas = 0.30;
        /** Pontos por ação, por id (preenchidos pelo {@code normalizar} com o padrão). */
        public Map<String, Double> acoes = new LinkedHashMap<>();

        /**
         * Both are clamped to 0..1 by `normalizar`; a non-finite value falls back to 0.85 or 0.40.
         */
        public double repeticaoFator = 0.85;
        public double repeticaoPiso = 0.40;
        /** Janela de repetição (s). */
        public int repeticaoJanelaS = 8;
        /** Selos cujas ações sofrem redução por repetição. */
        public String[] repeticaoSelos = {"sentir", "conter"};

        /**
         * Also clamped to 0..1, with 0.60 and 0.20 used when the value is not finite.
         */
        public double revancheFator = 0.60;
        public double revanchePiso = 0.20;
        /** Janela da revanche (min). */
        public int revancheJanelaMin = 60;

        /**
         * Clamped to 3..600 seconds.
         */
        public int lutaFimSemTrocaS = 20;
        /** Duração máxima de uma luta (s). */
        public int lutaMaxS = 300;
        /**
         * Clamped to 0..100.
         */
        public int conterLiberacaoMax = 50;

        /** Intervalo do pulso (s). */
        public int pulsoS = 5;
        /**
         * Clamped to 0..5.
         */
        public int pulsoBarrasMin = 3;
        /** Ki mínimo (fração do máximo). */
        public double pulsoKiFormaMin = 0.5;

        /**
         * Clamped to 2..1000.
         */
        public int serieAcoes = 10;

        /** Janela da contra-ação (ms). */
        public int contraJanelaMs = 1500;

        /**
         * Clamped to 0.001..1, so it is never zero; a non-finite value becomes 0.06.
         */
        public double golpeForteFracao = 0.06;
    }

    /**
     * `normalizar` leaves the booleans here as read and only checks the two ratios, the level
     * minimum and `sagaId`.
     */
    public static final class Alvos {
        public boolean chefe = true;
        public boolean sagaSuper = true;
        public boolean fenda = true;
        public boolean treinoMental = true;
        public boolean forteGenerico = false;
        /** Id da saga-alvo. */
        public String sagaId = "beerus_saga";
        /**
         * Clamped to 0..2.
         */
        public int treinoMentalNivelMin = 1;
        /**
         * Both ratios are clamped to 0..100 and fall back to their defaults when not finite.
         */
        public double razaoPoderMin = 0.25;
        public double forteRazaoMin = 0.8;
        public boolean pvp = false;
        public boolean pvpTorneio = false;
    }

    /**
     * Clamped by `normalizar`: `segundos` to 5..3600, `moverMin` to 0..10, `girarMinGraus` to
     * 0..90.
     */
    public static final class Afk {
        public int segundos = 45;
        /** Deslocamento mínimo no período (blocos). */
        public double moverMin = 0.35;
        /** Giro mínimo no período (graus). */
        public double girarMinGraus = 4.0;
    }

    public static final class Licoes {
        /** Espera depois de uma falha (s). */
        public int esperaFalhaS = 180;
        /**
         * The two counts are clamped to 1..1000, so neither can be zero.
         */
        public int ajudaAposFalhas = 3;
        public int ajudaACada = 3;
        /**
         * Step and cap are both clamped to 0..0.9.
         */
        public double ajudaPasso = 0.15;
        public double ajudaMax = 0.30;
        /**
         * Clamped to 0..60000 ms.
         */
        public int preparoMs = 3_000;
        public double golpeForteFracao = 0.08;
        /**
         * Clamped to 250..60000 ms.
         */
        public int paradoMs = 2_500;
        public boolean abrirSemSaga = false;
        /**
         * Clamped to 0..10, and `vidaWhisFator` to 1..20.
         */
        public double posturaWhis = 0.05;
        public double vidaWhisFator = 10.0;

        /**
         * Maps a lesson id to its numbers. Entries from JSON are kept, built-in ids that are
         * missing are added, and null values are dropped by `normalizar`.
         */
        public Map<String, LicaoNumeros> def = new LinkedHashMap<>();
    }

    /** Os números de uma lição. */
    public static final class LicaoNumeros {
        /**
         * Each field is clamped in place by `normalizar`; `meta` has a floor of 1, while the
         * others may be 0 (except `duracaoS`, whose floor is 10).
         */
        public int duracaoS;
        public int meta;
        public int metaB;
        public int limite;
        public int limiteB;
        public int janelaMs;
        public int intervaloS;
        public int abreMissao;

        /**
         * Used when JSON creates an entry, so omitted fields start at 0 and get raised to their
         * floors. For example, `{}` ends up with `duracaoS` 10 and `meta` 1.
         */
        public LicaoNumeros() {}

        /**
         * Argument order matches field order and the columns of `licoesPadrao`.
         */
        LicaoNumeros(int duracaoS, int meta, int metaB, int limite, int limiteB, int janelaMs,
                     int intervaloS, int abreMissao) {
            this.duracaoS = duracaoS;
            this.meta = meta;
            this.metaB = metaB;
            this.limite = limite;
            this.limiteB = limiteB;
            this.janelaMs = janelaMs;
            this.intervaloS = intervaloS;
            this.abreMissao = abreMissao;
        }
    }

    /**
     * Every int here is clamped by `normalizar`: counts get a floor of 1, time limits a floor of
     * 10 s, and `janelaEsquivaMs` stays within 50..2000.
     */
    public static final class Prova {
        /** Espera depois de uma falha (s). */
        public int esperaFalhaS = 180;
        public int rachadurasToleradas = 3;
        public int preparoMs = 4_000;
        public int m1Defesas = 8;
        public int m1TempoMaxS = 150;
        public int m2Quebras = 2;
        public int m2TempoMaxS = 180;
        public int m3SustentarS = 45;
        public int m3TempoMaxS = 120;
        public int m3PressaoACadaS = 15;
        public int graciaPosDefesaMs = 400;
        public int janelaEsquivaMs = 350;
        public double golpeForteFracao = 0.08;
    }

    public static final class Linhagem {
        public boolean ativo = true;
        /** Bônus (0.10 = 10%). */
        public double bonus = 0.10;
        public int nosMin = 3;
        public String empate = "todos";
        /** "raça.índice" -> id do selo. */
        public Map<String, String> ramos = new LinkedHashMap<>();
    }

    /**
     * A null or blank value in either field is reset to its default by `normalizar`.
     */
    public static final class Saga {
        public String id = "beerus_saga";
        public String skillProva = "sintonia_prova";
    }

    /**
     * `normalizar` does not touch these flags.
     */
    public static final class Guia {
        public boolean primeiraFalhaSemEspera = true;
        public boolean primeiraFalhaSemEsperaProva = true;
        public boolean semAcaoNaoConta = true;
        public boolean ensaio = false;
    }

    // ========================= padrões =========================

    /** Ids das lições ("selo_numero"). */
    public static final String[] LICOES = {
            "sentir_1", "sentir_2", "sentir_3",
            "conter_1", "conter_2", "conter_3",
            "sustentar_1", "sustentar_2", "sustentar_3",
    };

    /**
     * Builds a new map on each call, so callers can add to it freely. Columns: duracaoS, meta,
     * metaB, limite, limiteB, janelaMs, intervaloS, abreMissao. For example, sentir_3 means 270 s,
     * meta 8, metaB 3, limite 6, limiteB 2 and a 1500 ms window.
     */
    static Map<String, LicaoNumeros> licoesPadrao() {
        Map<String, LicaoNumeros> m = new LinkedHashMap<>();
        m.put("sentir_1",      new LicaoNumeros(180,   6,  0,     5, 0,    0,     0,   8));
        m.put("sentir_2",      new LicaoNumeros(240,   8,  3,     6, 0,    0,     0,  15));
        m.put("sentir_3",      new LicaoNumeros(270,   8,  3,     6, 2,    1500,  0,  27));
        m.put("conter_1",      new LicaoNumeros(180,   2,  0,     0, 0,    0,     0,  16));
        m.put("conter_2",      new LicaoNumeros(240,   1,  0,     0, 0,    0,     0,  19));
        m.put("conter_3",      new LicaoNumeros(240,   3,  0,     1, 0,    4000, 35,  25));
        m.put("sustentar_1",   new LicaoNumeros(180,  20,  0,     0, 0,    0,     0,  11));
        m.put("sustentar_2",   new LicaoNumeros(240,  45,  0,     3, 0,    0,    15,  22));
        m.put("sustentar_3",   new LicaoNumeros(300,  30,  0,     3, 0,    0,     0,  28));
        return m;
    }

    /**
     * Each row is a race name followed by four seal ids, which become keys "race.0" to "race.3".
     * For example, "humano.0" maps to "sentir" and "humano.3" to "sustentar", giving 40 entries
     * from 10 rows.
     */
    static Map<String, String> ramosPadrao() {
        Map<String, String> m = new LinkedHashMap<>();
        String[][] tabela = {
                {"humano",     "sentir", "conter", "sentir", "sustentar"},
                {"androide",   "conter", "sustentar", "sentir", "sustentar"},
                {"bioandroide","sentir", "sustentar", "conter", "sustentar"},
                {"arcosiano",  "sustentar", "conter", "sentir", "sustentar"},
                {"namek",      "sustentar", "conter", "sustentar", "sentir"},
                {"majin",      "sentir", "sustentar", "conter", "sentir"},
                {"saiyajin",   "sentir", "sustentar", "sustentar", "conter"},
                {"jiren",      "sustentar", "conter", "sustentar", "sustentar"},
                {"bills",      "sentir", "sentir", "sustentar", "conter"},
                {"demonio",    "sustentar", "conter", "conter", "sentir"},
        };
        // The inner loop reads l[1]..l[4], so every row must hold exactly five strings.
        for (String[] l : tabela) {
            for (int n = 0; n < 4; n++) {
                m.put(l[0] + "." + n, l[n + 1]);
            }
        }
        return m;
    }

    // ========================= leitura/escrita =========================

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Padrão normalizado com o jogo desligado. */
    public static final SintoniaConfig DESLIGADO = desligado();

    /** Padrão normalizado, marcado como não vindo de arquivo ({@code presente=false}). */
    public static SintoniaConfig semArquivo() {
        // Returns a new instance on each call, with `ativo` still true.
        SintoniaConfig c = new SintoniaConfig().normalizar();
        c.presente = false;
        return c;
    }

    /** Padrão normalizado com {@code ativo=false} e {@code presente=false}. */
    private static SintoniaConfig desligado() {
        // Runs once during class initialization to build the single shared `DESLIGADO` object.
        // `GSON` is declared above it and so is already set.
        SintoniaConfig c = new SintoniaConfig().normalizar();
        c.ativo = false;
        c.presente = false;
        return c;
    }

    /** O padrão embutido normalizado, marcado como presente. */
    public static SintoniaConfig padrao() {
        // Same as `semArquivo` except that `presente` is true, even though no file was read.
        SintoniaConfig c = new SintoniaConfig().normalizar();
        c.presente = true;
        return c;
    }

    /**
     * Lê o JSON; vazio vira {@link #semArquivo()}; JSON que não é objeto lança exceção;
     * resultado nulo vira {@link #DESLIGADO}. Campo ausente vira padrão embutido.
     */
    public static SintoniaConfig ler(String json) {
        // Null or whitespace-only text counts as "no file" and is not treated as an error.
        if (json == null || json.isBlank()) {
            return semArquivo();
        }
        // The parsed tree is thrown away; the call exists only so that malformed JSON, or JSON
        // that is not an object (an array, a number, null), throws. The exception reaches the
        // caller.
        JsonParser.parseString(json).getAsJsonObject();
        // Gson skips the transient `presente`, so it is set explicitly below.
        SintoniaConfig c = GSON.fromJson(json, SintoniaConfig.class);
        if (c == null) {
            return DESLIGADO;
        }
        // Normalizes in place; the returned reference is the same object.
        c.normalizar();
        c.presente = true;
        return c;
    }

    /**
     * Output is pretty-printed with HTML escaping off, and `presente` is left out because it is
     * transient.
     */
    public String paraJson() {
        return GSON.toJson(this);
    }

    // ========================= normalização =========================

    /** Preenche o que falta com o padrão e prende os valores nas faixas válidas. */
    public SintoniaConfig normalizar() {
        // These checks must come first, because every step below dereferences the sections.
        if (dominio == null) dominio = new Dominio();
        if (alvos == null) alvos = new Alvos();
        if (afk == null) afk = new Afk();
        if (licoes == null) licoes = new Licoes();
        if (prova == null) prova = new Prova();
        if (linhagem == null) linhagem = new Linhagem();
        if (saga == null) saga = new Saga();
        if (guia == null) guia = new Guia();

        // Tabela de ações: padrão por id, ausentes entram, e os pontos ficam em faixa.
        if (dominio.acoes == null) dominio.acoes = new LinkedHashMap<>();
        // Adds each action id with its enum default only when absent; keys that match no action
        // are kept as they are.
        for (TipoAcao a : TipoAcao.values()) {
            dominio.acoes.putIfAbsent(a.id(), a.padrao);
        }
        // Null, negative and NaN values become 0 (NaN fails `v >= 0`), and anything above 1000 is
        // capped. For example, -2 becomes 0, 5000 becomes 1000, and positive infinity becomes
        // 1000.
        dominio.acoes.replaceAll((k, v) -> v != null && v >= 0 ? Math.min(v, 1000.0) : 0.0);

        // The double overload falls back to its last argument only for NaN or infinity; finite
        // values are clamped, so 0 becomes 1 and 250000 becomes 100000.
        dominio.pontosPorMarca = faixa(dominio.pontosPorMarca, 1, 100_000, 100);
        dominio.tetoPorLutaMarcas = faixa(dominio.tetoPorLutaMarcas, 0.01, 3, 0.30);
        dominio.repeticaoFator = faixa(dominio.repeticaoFator, 0, 1, 0.85);
        dominio.repeticaoPiso = faixa(dominio.repeticaoPiso, 0, 1, 0.40);
        dominio.repeticaoJanelaS = faixa(dominio.repeticaoJanelaS, 1, 600);
        // An empty array makes `repeticaoPesa` return false instead of failing on null.
        if (dominio.repeticaoSelos == null) dominio.repeticaoSelos = new String[0];
        dominio.revancheFator = faixa(dominio.revancheFator, 0, 1, 0.60);
        dominio.revanchePiso = faixa(dominio.revanchePiso, 0, 1, 0.20);
        dominio.revancheJanelaMin = faixa(dominio.revancheJanelaMin, 0, 1440);
        dominio.lutaFimSemTrocaS = faixa(dominio.lutaFimSemTrocaS, 3, 600);
        dominio.lutaMaxS = faixa(dominio.lutaMaxS, 30, 3600);
        dominio.conterLiberacaoMax = faixa(dominio.conterLiberacaoMax, 0, 100);
        dominio.pulsoS = faixa(dominio.pulsoS, 1, 120);
        dominio.pulsoBarrasMin = faixa(dominio.pulsoBarrasMin, 0, 5);
        dominio.pulsoKiFormaMin = faixa(dominio.pulsoKiFormaMin, 0, 1, 0.5);
        dominio.serieAcoes = faixa(dominio.serieAcoes, 2, 1000);
        dominio.contraJanelaMs = faixa(dominio.contraJanelaMs, 100, 10_000);
        dominio.golpeForteFracao = faixa(dominio.golpeForteFracao, 0.001, 1, 0.06);

        alvos.razaoPoderMin = faixa(alvos.razaoPoderMin, 0, 100, 0.25);
        alvos.forteRazaoMin = faixa(alvos.forteRazaoMin, 0, 100, 0.8);
        alvos.treinoMentalNivelMin = faixa(alvos.treinoMentalNivelMin, 0, 2);
        // Only null is replaced here; a blank `sagaId` passes, unlike `saga.id` below.
        if (alvos.sagaId == null) alvos.sagaId = "beerus_saga";

        afk.segundos = faixa(afk.segundos, 5, 3600);
        afk.moverMin = faixa(afk.moverMin, 0, 10, 0.35);
        afk.girarMinGraus = faixa(afk.girarMinGraus, 0, 90, 4.0);

        if (licoes.def == null) licoes.def = new LinkedHashMap<>();
        // `putIfAbsent` also replaces a null value, so a built-in id written as null in the JSON
        // gets its default back. Nulls under other ids are removed on the next line.
        licoesPadrao().forEach(licoes.def::putIfAbsent);
        licoes.def.values().removeIf(Objects::isNull);
        // Entries are modified in place, including ids that the built-in table does not know.
        for (LicaoNumeros n : licoes.def.values()) {
            n.duracaoS = faixa(n.duracaoS, 10, 3600);
            n.meta = faixa(n.meta, 1, 10_000);
            n.metaB = faixa(n.metaB, 0, 10_000);
            n.limite = faixa(n.limite, 0, 10_000);
            n.limiteB = faixa(n.limiteB, 0, 10_000);
            n.janelaMs = faixa(n.janelaMs, 0, 60_000);
            n.intervaloS = faixa(n.intervaloS, 0, 3600);
            n.abreMissao = faixa(n.abreMissao, 0, 1000);
        }
        licoes.esperaFalhaS = faixa(licoes.esperaFalhaS, 0, 86_400);
        licoes.ajudaAposFalhas = faixa(licoes.ajudaAposFalhas, 1, 1000);
        licoes.ajudaACada = faixa(licoes.ajudaACada, 1, 1000);
        licoes.ajudaPasso = faixa(licoes.ajudaPasso, 0, 0.9, 0.15);
        licoes.ajudaMax = faixa(licoes.ajudaMax, 0, 0.9, 0.30);
        licoes.preparoMs = faixa(licoes.preparoMs, 0, 60_000);
        licoes.golpeForteFracao = faixa(licoes.golpeForteFracao, 0.001, 1, 0.08);
        licoes.paradoMs = faixa(licoes.paradoMs, 250, 60_000);
        licoes.posturaWhis = faixa(licoes.posturaWhis, 0, 10, 0.05);
        licoes.vidaWhisFator = faixa(licoes.vidaWhisFator, 1, 20, 10.0);

        // Mirrors the lesson wait: 0..86400 seconds.
        prova.esperaFalhaS = faixa(prova.esperaFalhaS, 0, 86_400);
        prova.rachadurasToleradas = faixa(prova.rachadurasToleradas, 0, 20);
        prova.preparoMs = faixa(prova.preparoMs, 0, 60_000);
        prova.m1Defesas = faixa(prova.m1Defesas, 1, 1000);
        prova.m1TempoMaxS = faixa(prova.m1TempoMaxS, 10, 3600);
        prova.m2Quebras = faixa(prova.m2Quebras, 1, 1000);
        prova.m2TempoMaxS = faixa(prova.m2TempoMaxS, 10, 3600);
        prova.m3SustentarS = faixa(prova.m3SustentarS, 1, 3600);
        prova.m3TempoMaxS = faixa(prova.m3TempoMaxS, 10, 3600);
        prova.m3PressaoACadaS = faixa(prova.m3PressaoACadaS, 1, 3600);
        prova.graciaPosDefesaMs = faixa(prova.graciaPosDefesaMs, 0, 5000);
        prova.janelaEsquivaMs = faixa(prova.janelaEsquivaMs, 50, 2000);
        prova.golpeForteFracao = faixa(prova.golpeForteFracao, 0.001, 1, 0.08);

        linhagem.bonus = faixa(linhagem.bonus, 0, 0.5, 0.10);
        linhagem.nosMin = faixa(linhagem.nosMin, 1, 5);
        if (linhagem.empate == null) linhagem.empate = "todos";
        if (linhagem.ramos == null) linhagem.ramos = new LinkedHashMap<>();
        // Only missing or null branch keys get defaults; existing values are not checked against
        // known seal ids.
        ramosPadrao().forEach(linhagem.ramos::putIfAbsent);

        // A null or blank value falls back.
        if (saga.id == null || saga.id.isBlank()) saga.id = "beerus_saga";
        if (saga.skillProva == null || saga.skillProva.isBlank()) saga.skillProva = "sintonia_prova";
        return this;
    }

    // ========================= acesso =========================

    /** Valor de uma ação (o normalizar já preencheu todos os ids). */
    public double valor(TipoAcao t) {
        // The fallback to `t.padrao` covers a map that has not been normalized or an entry removed
        // afterwards.
        Double v = dominio.acoes.get(t.id());
        return v == null ? t.padrao : v;
    }

    /** Números de uma lição (id {@code selo_numero}); cai no padrão se faltar. */
    public LicaoNumeros licao(String id) {
        // An id found neither in `def` nor in the built-in table yields null.
        LicaoNumeros n = licoes.def.get(id);
        return n != null ? n : licoesPadrao().get(id);
    }

    /** O selo está entre os que sofrem redução por repetição? */
    public boolean repeticaoPesa(Selo s) {
        // Comparison ignores case, so "Sentir" in the JSON matches; a null array element just
        // never matches.
        for (String selo : dominio.repeticaoSelos) {
            if (s.id.equalsIgnoreCase(selo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plain clamp with no fallback, since an int cannot be non-finite. For example, faixa(0, 1,
     * 600) gives 1.
     */
    private static int faixa(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * NaN and infinities return `padrao`, because clamping NaN with Math.max/min would keep it
     * NaN.
     */
    private static double faixa(double v, double min, double max, double padrao) {
        if (!Double.isFinite(v)) {
            return padrao;
        }
        return Math.max(min, Math.min(max, v));
    }
}
