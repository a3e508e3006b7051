/*
 * Holds every tunable of the ranked mode as public fields grouped into nested blocks, builds it
 * from a JSON text and answers derived questions from it. Loading goes through de: the defaults
 * are serialized to a JSON tree, the file's object is deep-merged on top, Gson rebuilds the
 * object, and normalizar then fills null blocks and clamps ranges. normalizar adds a readable note
 * to the caller's list for each value it changes. The query methods at the end (placement caps,
 * streak bonus, escape penalty, laurels, arenas, the 3v3 window) expect normalizar to have run,
 * because they rely on non-empty lists and non-null blocks. exemplo prints the defaults with the
 * same Gson setup.
 */
package com.dragonminez.champions.ranqueada.nucleo;

import com.dragonminez.champions.regras.RegrasDeCombate;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Regras do modo ranqueado. Campos omitidos no JSON herdam o padrão; os explícitos valem o do arquivo.
public final class RanqRegras {

    /** Chave-mestra do modo ranqueado. */
    public boolean ativa = true;

    // ── Filas ──
    public Filas filas = new Filas();

    // ── Portão de entrada ──
    public Portao portao = new Portao();

    // ── PDL dentro da divisão ──
    public Pdl pdl = new Pdl();

    // ── Nota/MMR ──
    public Nota nota = new Nota();

    // ── Celestial ──
    public Celestial celestial = new Celestial();

    // ── Decaimento ──
    public Decaimento decaimento = new Decaimento();

    // ── Temporada ──
    public Temporada temporada = new Temporada();

    // ── Matchmaking ──
    public Fila fila = new Fila();

    // ── Anti-abuso ──
    public AntiAbuso antiAbuso = new AntiAbuso();

    // ── Partida ──
    public Partida partida = new Partida();

    // ── Arenas por modo + ficha imposta do ranqueado ──
    public Map<String, List<String>> arenas = arenasPadrao();
    /**
     * Kept as a raw JSON object rather than a typed rules object. At load it is deep-merged into
     * the default sheet key by key, and fichaRegras later lays it over a fresh default once more
     * before converting.
     */
    public JsonObject ficha = fichaPadraoJson();
    /** Ranqueado impõe ficha "sem ensinamentos". */
    public boolean fichaSemEnsinamentos = true;

    // ── Prêmios ──
    public Premios premios = new Premios();

    // ── Avisos ──
    public Avisos avisos = new Avisos();

    // ── Espectadores ──
    public Assistir assistir = new Assistir();

    // ── Hora da virada do dia (0–23) ──
    public int viradaDiaHora = 4;

    /** Fuso horário; vazio ou inválido volta a America/Sao_Paulo. */
    public String zona = "America/Sao_Paulo";

    /**
     * Queue switches plus the 3v3 opening window, which tresAbertoNaHora reads. normalizar clamps
     * both hours to 0..24 and the 3v3 queue size to 6..1000.
     */
    public static final class Filas {
        public boolean solo = true;
        public boolean times = true;
        /** Janela do 3v3: da hora {@code tresDe} até {@code tresAte} (exclusive); horas iguais = fechado. */
        public int tresDe = 18;
        public int tresAte = 24;
        /** Tamanho de fila do 3v3 (mínimo 6). */
        public int tresComFila = 6;
    }

    public static final class Portao {
        public String saga = "frieza_saga";
        public int contaDias = 7;
        public int horasAtivas = 5;
    }

    /**
     * Points gained and lost inside a division. normalizar keeps each min/max pair ordered, so
     * vitoriaMax is never below vitoriaMin and derrotaMax never below derrotaMin. It also caps
     * quedaPdl and provaVoltaPdl at porDivisao - 1, so with the default 100 points per division
     * neither can exceed 99.
     */
    public static final class Pdl {
        /** PDL por divisão. */
        public int porDivisao = 100;
        public int vitoria = 20;
        public int derrota = 18;
        public int ajusteMax = 15;
        public int ajusteDivisor = 20;
        public int vitoriaMin = 12;
        public int vitoriaMax = 35;
        public int derrotaMin = 10;
        public int derrotaMax = 30;
        /** Bônus por vitórias seguidas (índice = seguidas, último repete). */
        public List<Integer> sequencia = new ArrayList<>(List.of(0, 0, 2, 4, 6));
        public int quebraSequencia = 5;
        public int quebraMinimo = 5;
        public int zebra = 5;
        public int zebraNota = 150;
        public int quedaPdl = 75;
        public int protecaoPartidas = 3;
        /**
         * normalizar clamps provaPartidas to 1..9 first and then provaVitorias to
         * 1..provaPartidas, so the required wins never exceed the matches in the series; for
         * example, 5 wins out of 3 becomes 3.
         */
        public int provaVitorias = 2;
        public int provaPartidas = 3;
        public int provaVoltaPdl = 70;
    }

    /**
     * normalizar clamps k, kNovato, partidasNovato and passo, and resets voltaTemporada to 0.5
     * when it is outside 0..1. inicial, base and centro are taken as written.
     */
    public static final class Nota {
        public int inicial = 1200;
        public int k = 32;
        public int kNovato = 64;
        public int partidasNovato = 10;
        public int base = 900;
        public int passo = 40;
        /** Fator de volta da nota na virada da temporada (0–1). */
        public double voltaTemporada = 0.5;
        public int centro = 1200;
    }

    /**
     * normalizar clamps vagas to 1..100, hora to 0..23 and oponentesDias and decaiDias to 1..60.
     * partidasTemporada and oponentesDistintos pass through unchanged.
     */
    public static final class Celestial {
        public int vagas = 10;
        public int corteMinimo = 300;
        public int hora = 6;
        public int partidasTemporada = 20;
        public int oponentesDistintos = 8;
        public int oponentesDias = 7;
        public int decaiDias = 3;
        public int decaiPdl = 40;
    }

    public static final class Decaimento {
        /**
         * Must be an id that Elo.de resolves; otherwise normalizar puts back "diamante".
         * degrauDecaimento then reads that elo at division 5.
         */
        public String apartirDe = "diamante";
        public int reservaMax = 10;
        public int pdlDia = 20;
    }

    public static final class Temporada {
        public int numero = 1;
        /** Data ISO do encerramento (sem zona). */
        public String fim = "2027-03-01T00:00";
        public int duracaoMeses = 3;
        public int colocacaoPartidas = 5;
        /** Tetos de colocação no formato {@code "elo:divisão"}, ex.: "ouro:1", "platina:5"; o T1 vale para índice <= 1. */
        public String colocacaoTetoT1 = "ouro:1";
        /**
         * Both caps are parsed by degrauDe, which also accepts a space or a roman numeral as the
         * division, as in "platina V". An elo it cannot resolve falls back to Elo.OURO division 1.
         */
        public String colocacaoTeto = "platina:5";
        public int premioPartidasDuasSemanas = 10;
    }

    /**
     * normalizar clamps janelaMax with the already-clamped janelaInicial as its lower bound. For
     * example, an initial window of 500 with a max of 400 raises the max to 500.
     */
    public static final class Fila {
        public int janelaInicial = 75;
        public int janelaPasso = 25;
        public int janelaSegundos = 15;
        public int janelaMax = 400;
        public int calmaSegundos = 180;
        /** Fator entre 0 e 1. */
        public double fatorDistante = 0.5;
        public int aceitarSegundos = 10;
        public int grupoBonusNota = 40;
        public int grupoMaxElos = 1;
        public int combateEsperaSegundos = 10;
        public int filaVaziaSegundos = 90;
    }

    public static final class AntiAbuso {
        public int mesmoParMax24h = 2;
        /** Multiplicador entre 0 e 1. */
        public double mesmoParFator = 0.5;
        public boolean ipBloqueio = true;
        public boolean ipSubRede = true;
        public int ipLotacao = 4;
        public int claSaidaHoras = 72;
        public int fugaPdl = 3;
        /**
         * Minutes for each escape count, read by minutosFuga with the last entry repeating.
         * normalizar replaces a null or empty list with a single 5.
         */
        public List<Integer> fugaMinutos = new ArrayList<>(List.of(5, 15, 30));
        public int woPdl = 5;
        public boolean woVencedorPdl = true;
        public boolean anularSemGolpes = true;
    }

    /**
     * normalizar clamps melhorDe to 1..9 and then adds one when it is even, so 4 becomes 5 and 8
     * becomes 9, and the value never leaves the range.
     */
    public static final class Partida {
        /** Melhor de N rounds (ímpar). */
        public int melhorDe = 3;
        public int segundosRound = 150;
        public boolean ringOut = true;
        public int presencaSegundos = 60;
        /** Tempo pra reconectar na partida em andamento. */
        public int reconexaoSegundos = 60;
        public int maxSimultaneas = 4;
    }

    /**
     * normalizar creates any missing sub-block or map here but leaves the per-elo amounts alone.
     * lourosPrimeiraVez and lourosTemporada turn a missing or negative entry into 0.
     */
    public static final class Premios {
        public Louros louros = new Louros();
        public PrimeiraVitoria primeiraVitoria = new PrimeiraVitoria();
        public Gloria gloria = new Gloria();
        public Cla cla = new Cla();
        /** Louros pela primeira conquista de cada Elo. */
        public Map<String, Integer> eloPrimeiraVez = mapa("prata", 50, "ouro", 100, "platina", 150, "diamante", 250, "astral", 400, "celestial", 600);
        /** Louros de temporada por Elo. */
        public Map<String, Integer> temporadaLouros = mapa("bronze", 50, "prata", 100, "ouro", 200, "platina", 300, "diamante", 450, "astral", 600, "celestial", 800);
        /**
         * Not checked against Elo; normalizar only replaces null with empty text.
         */
        public String temporadaTituloDe = "ouro";
        public boolean diaria = true;
        /** Só valem chaves {@code ranq_loja_} com valor positivo. */
        public Map<String, Integer> loja = mapa("ranq_loja_desafiante", 150, "ranq_loja_gladiador", 300, "ranq_loja_imparavel", 600, "ranq_loja_lenda", 1200);
    }

    public static final class Louros {
        public int vitoria = 15;
        public int derrota = 5;
        public int tetoSemana = 300;
    }

    /**
     * normalizar checks tpFixo against a pattern of one to forty digits. Anything else, null
     * included, becomes "0" with a note.
     */
    public static final class PrimeiraVitoria {
        public int tpMinutos = 30;
        /** Só dígitos (até 40). */
        public String tpFixo = "0"; public int passeXp = 5000;
        public int gloria = 15;
    }

    public static final class Gloria {
        public boolean ativa = true;
        public int porVitoria = 5;
        public int tetoSemana = 150;
    }

    public static final class Cla {
        public boolean ativo = true;
        public int porVitoria = 8;
        /** Multiplicador entre 0 e 10. */
        public double timeMesmoCla = 1.5;
        public int cotaDia = 80;
    }

    /**
     * normalizar does not validate servidorEloMin; it only gives sequencias an empty list when it
     * is null.
     */
    public static final class Avisos {
        public String servidorEloMin = "platina";
        public List<Integer> sequencias = new ArrayList<>(List.of(5, 10));
    }

    /**
     * normalizar clamps maxPorLuta to -1..1000, esperaVoltaSegundos to 1..60 and recargaSegundos
     * to 0..60.
     */
    public static final class Assistir {
        public boolean ativo = true;
        /** Espectadores por luta (-1..1000). */
        public int maxPorLuta = 10;
        public boolean acimaDoTetoTorneio = false;
        public boolean bloquearMesmoIp = true;
        /** "livre" ou "mudo". */
        public String chat = "livre"; public int esperaVoltaSegundos = 5;
        public int recargaSegundos = 3;
    }

    /**
     * Builds fresh mutable lists on each call, so the field initializer and normalizar never share
     * lists between instances. "3v3" starts with no arena, so by default arenas("3v3") returns an
     * empty list.
     */
    static Map<String, List<String>> arenasPadrao() {
        Map<String, List<String>> m = new LinkedHashMap<>();
        m.put("1v1", new ArrayList<>(List.of("budokai")));
        m.put("2v2", new ArrayList<>(List.of("budokai")));
        m.put("3v3", new ArrayList<>());
        return m;
    }

    /** Helper de montagem de mapas ordenados (prêmios): mapa("prata", 50, ...). */
    private static Map<String, Integer> mapa(Object... kv) {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], (Integer) kv[i + 1]);
        return m;
    }

    /** Ficha padrão do ranqueado. */
    public static JsonObject fichaPadraoJson() {
        // Each call builds a new object, so fichaRegras and the field initializer can change their
        // copy without touching a shared default. The positional arguments follow the order of
        // RegrasDeCombate's constructor.
        return new RegrasDeCombate(
                RegrasDeCombate.Poder.TETO, 120, RegrasDeCombate.Formas.LIVRES, 0, true,
                RegrasDeCombate.Ultimates.POR_ROUND, 1, List.of(),
                RegrasDeCombate.Tecnicas.LIVRES, List.of(), RegrasDeCombate.Voo.COMBATE,
                true, true, true, true, false, true, true, true, false, false
        ).paraJson();
    }

    /** A ficha efetiva da partida ranqueada: padrão fixo + o override (merge raso; campos omitidos herdam o padrão). */
    public RegrasDeCombate fichaRegras() {
        // Starts from a new default sheet each time. Each top-level key present in ficha replaces
        // the default entry whole, so a nested object in ficha is not merged any further at this
        // step.
        JsonObject merged = fichaPadraoJson();
        if (ficha != null) for (var e : ficha.entrySet()) merged.add(e.getKey(), e.getValue());
        return RegrasDeCombate.deJson(merged);
    }

    // ── IO ──
    private static final com.google.gson.Gson GSON = new com.google.gson.GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Null or blank input returns plain defaults, and a root that is not an object returns
     * defaults with a note; both paths skip normalizar, and the default values already lie inside
     * its clamped ranges. Otherwise the file is deep-merged over the serialized defaults, so
     * omitted fields keep their defaults, and Gson builds the object. A parse or mapping failure
     * becomes a note plus fresh defaults, and all paths past the try run normalizar.
     */
    public static RanqRegras de(String json, List<String> anotacoes) {
        RanqRegras padrao = new RanqRegras();
        if (json == null || json.isBlank()) return padrao;
        RanqRegras r;
        try {
            com.google.gson.JsonElement el = com.google.gson.JsonParser.parseString(json);
            if (!el.isJsonObject()) { if (anotacoes != null) anotacoes.add("o arquivo não é um objeto JSON"); return padrao; }
            // Serializing a new default instance lets mesclar supply each omitted key. For
            // example, a file holding only {"pdl":{"vitoria":25}} keeps the other pdl fields and
            // every other block at their defaults.
            com.google.gson.JsonObject merged = mesclar(GSON.toJsonTree(new RanqRegras()).getAsJsonObject(), el.getAsJsonObject());
            r = GSON.fromJson(merged, RanqRegras.class);
            if (r == null) r = new RanqRegras();
        } catch (RuntimeException e) {
            // Gson reports syntax errors and type mismatches, such as text where an int is
            // expected, as RuntimeException subclasses. The exception message is kept in the note.
            if (anotacoes != null) anotacoes.add("JSON inválido: " + e.getMessage());
            r = new RanqRegras();
        }
        r.normalizar(anotacoes);
        return r;
    }

    /**
     * Deep merge that changes and returns base. When both sides hold an object under the same key
     * it recurses; otherwise the extra value replaces the base one whole. Arrays are therefore
     * swapped rather than appended, and keys missing from base are added. An explicit JSON null
     * replaces the default, and normalizar later rebuilds the null blocks it checks.
     */
    static com.google.gson.JsonObject mesclar(com.google.gson.JsonObject base, com.google.gson.JsonObject extra) {
        for (var e : extra.entrySet()) {
            com.google.gson.JsonElement atual = base.get(e.getKey());
            if (atual != null && atual.isJsonObject() && e.getValue().isJsonObject())
                base.add(e.getKey(), mesclar(atual.getAsJsonObject(), e.getValue().getAsJsonObject()));
            else base.add(e.getKey(), e.getValue());
        }
        return base;
    }

    /**
     * Repairs the object in place. First each block and collection it later reads gets a default
     * when null, then the listed numbers are clamped through lim, and the doubles, strings, zone
     * and date are checked; each change is appended to anotacoes. Where one bound depends on
     * another field, that other field is clamped first.
     */
    public void normalizar(List<String> anotacoes) {
        if (filas == null) filas = new Filas();
        if (portao == null) portao = new Portao();
        if (pdl == null) pdl = new Pdl();
        if (nota == null) nota = new Nota();
        if (celestial == null) celestial = new Celestial();
        if (decaimento == null) decaimento = new Decaimento();
        if (temporada == null) temporada = new Temporada();
        if (fila == null) fila = new Fila();
        if (antiAbuso == null) antiAbuso = new AntiAbuso();
        if (partida == null) partida = new Partida();
        if (arenas == null) arenas = arenasPadrao();
        if (ficha == null) ficha = fichaPadraoJson();
        if (premios == null) premios = new Premios();
        if (premios.louros == null) premios.louros = new Louros();
        if (premios.primeiraVitoria == null) premios.primeiraVitoria = new PrimeiraVitoria();
        if (premios.gloria == null) premios.gloria = new Gloria();
        if (premios.cla == null) premios.cla = new Cla();
        if (premios.eloPrimeiraVez == null) premios.eloPrimeiraVez = new LinkedHashMap<>();
        if (premios.temporadaLouros == null) premios.temporadaLouros = new LinkedHashMap<>();
        if (premios.temporadaTituloDe == null) premios.temporadaTituloDe = "";
        if (premios.loja == null) premios.loja = new LinkedHashMap<>();
        // Remove do mapa de loja chaves fora do prefixo ranq_loja_ e valores nulos ou não positivos.
        premios.loja.entrySet().removeIf(e -> e.getKey() == null || !e.getKey().startsWith("ranq_loja_") || e.getValue() == null || e.getValue() <= 0);
        if (avisos == null) avisos = new Avisos();
        if (avisos.sequencias == null) avisos.sequencias = new ArrayList<>();
        if (assistir == null) assistir = new Assistir();
        assistir.maxPorLuta = lim(assistir.maxPorLuta, -1, 1000, "assistir.maxPorLuta", anotacoes);
        assistir.esperaVoltaSegundos = lim(assistir.esperaVoltaSegundos, 1, 60, "assistir.esperaVoltaSegundos", anotacoes);
        assistir.recargaSegundos = lim(assistir.recargaSegundos, 0, 60, "assistir.recargaSegundos", anotacoes);
        // Keeps only the two exact, case-sensitive strings. Any other text is noted and replaced
        // with "livre", while null is replaced without a note.
        if (assistir.chat == null || !(assistir.chat.equals("livre") || assistir.chat.equals("mudo"))) {
            if (assistir.chat != null) anota(anotacoes, "assistir.chat = " + assistir.chat + " (use \"livre\" ou \"mudo\")");
            assistir.chat = "livre";
        }
        // bonusSequencia indexes at min(seguidas, size) - 1, which needs at least one entry, so an
        // empty list gets a single zero. fugaMinutos gets a single 5 on the next line for
        // minutosFuga.
        if (pdl.sequencia == null || pdl.sequencia.isEmpty()) pdl.sequencia = new ArrayList<>(List.of(0));
        if (antiAbuso.fugaMinutos == null || antiAbuso.fugaMinutos.isEmpty()) antiAbuso.fugaMinutos = new ArrayList<>(List.of(5));
        filas.tresDe = lim(filas.tresDe, 0, 24, "filas.tresDe", anotacoes);
        filas.tresAte = lim(filas.tresAte, 0, 24, "filas.tresAte", anotacoes);
        filas.tresComFila = lim(filas.tresComFila, 6, 1000, "filas.tresComFila", anotacoes);
        portao.contaDias = lim(portao.contaDias, 0, 365, "portao.contaDias", anotacoes);
        portao.horasAtivas = lim(portao.horasAtivas, 0, 1000, "portao.horasAtivas", anotacoes);
        pdl.porDivisao = lim(pdl.porDivisao, 10, 10000, "pdl.porDivisao", anotacoes);
        pdl.vitoria = lim(pdl.vitoria, 1, 1000, "pdl.vitoria", anotacoes);
        pdl.derrota = lim(pdl.derrota, 0, 1000, "pdl.derrota", anotacoes);
        pdl.ajusteMax = lim(pdl.ajusteMax, 0, 1000, "pdl.ajusteMax", anotacoes);
        pdl.ajusteDivisor = lim(pdl.ajusteDivisor, 1, 100000, "pdl.ajusteDivisor", anotacoes);
        pdl.vitoriaMin = lim(pdl.vitoriaMin, 0, 1000, "pdl.vitoriaMin", anotacoes);
        // Uses the already-clamped vitoriaMin as the lower bound. With vitoriaMin 12 and
        // vitoriaMax 5, the max becomes 12 and the note reads "pdl.vitoriaMax = 5 (fora de
        // 12..1000)".
        pdl.vitoriaMax = lim(pdl.vitoriaMax, pdl.vitoriaMin, 1000, "pdl.vitoriaMax", anotacoes);
        pdl.derrotaMin = lim(pdl.derrotaMin, 0, 1000, "pdl.derrotaMin", anotacoes);
        pdl.derrotaMax = lim(pdl.derrotaMax, pdl.derrotaMin, 1000, "pdl.derrotaMax", anotacoes);
        // porDivisao was just clamped to at least 10, so the upper bound here is at least 9 and
        // lim always gets a range whose max is not below its min.
        pdl.quedaPdl = lim(pdl.quedaPdl, 0, pdl.porDivisao - 1, "pdl.quedaPdl", anotacoes);
        pdl.protecaoPartidas = lim(pdl.protecaoPartidas, 0, 100, "pdl.protecaoPartidas", anotacoes);
        pdl.provaPartidas = lim(pdl.provaPartidas, 1, 9, "pdl.provaPartidas", anotacoes);
        pdl.provaVitorias = lim(pdl.provaVitorias, 1, pdl.provaPartidas, "pdl.provaVitorias", anotacoes);
        pdl.provaVoltaPdl = lim(pdl.provaVoltaPdl, 0, pdl.porDivisao - 1, "pdl.provaVoltaPdl", anotacoes);
        nota.k = lim(nota.k, 1, 400, "nota.k", anotacoes);
        nota.kNovato = lim(nota.kNovato, 1, 800, "nota.kNovato", anotacoes);
        nota.partidasNovato = lim(nota.partidasNovato, 0, 1000, "nota.partidasNovato", anotacoes);
        nota.passo = lim(nota.passo, 1, 1000, "nota.passo", anotacoes);
        // The range test is negated, so NaN, which fails both comparisons, is also reset. The same
        // pattern guards fatorDistante, mesmoParFator and timeMesmoCla.
        if (!(nota.voltaTemporada >= 0.0 && nota.voltaTemporada <= 1.0)) { nota.voltaTemporada = 0.5; anota(anotacoes, "nota.voltaTemporada"); }
        celestial.vagas = lim(celestial.vagas, 1, 100, "celestial.vagas", anotacoes);
        celestial.corteMinimo = lim(celestial.corteMinimo, 0, 100000, "celestial.corteMinimo", anotacoes);
        celestial.hora = lim(celestial.hora, 0, 23, "celestial.hora", anotacoes);
        celestial.oponentesDias = lim(celestial.oponentesDias, 1, 60, "celestial.oponentesDias", anotacoes);
        celestial.decaiDias = lim(celestial.decaiDias, 1, 60, "celestial.decaiDias", anotacoes);
        celestial.decaiPdl = lim(celestial.decaiPdl, 0, 10000, "celestial.decaiPdl", anotacoes);
        decaimento.reservaMax = lim(decaimento.reservaMax, 0, 365, "decaimento.reservaMax", anotacoes);
        decaimento.pdlDia = lim(decaimento.pdlDia, 0, 10000, "decaimento.pdlDia", anotacoes);
        // Puts back "diamante" for any id Elo.de cannot resolve, which degrauDecaimento depends
        // on.
        if (Elo.de(decaimento.apartirDe) == null) { decaimento.apartirDe = "diamante"; anota(anotacoes, "decaimento.apartirDe"); }
        temporada.numero = lim(temporada.numero, 1, 999, "temporada.numero", anotacoes);
        temporada.duracaoMeses = lim(temporada.duracaoMeses, 1, 24, "temporada.duracaoMeses", anotacoes);
        temporada.colocacaoPartidas = lim(temporada.colocacaoPartidas, 1, 20, "temporada.colocacaoPartidas", anotacoes);
        fila.janelaInicial = lim(fila.janelaInicial, 1, 10000, "fila.janelaInicial", anotacoes);
        fila.janelaPasso = lim(fila.janelaPasso, 0, 10000, "fila.janelaPasso", anotacoes);
        fila.janelaSegundos = lim(fila.janelaSegundos, 1, 3600, "fila.janelaSegundos", anotacoes);
        // janelaInicial was clamped above, so the max is forced up to at least the initial window.
        fila.janelaMax = lim(fila.janelaMax, fila.janelaInicial, 100000, "fila.janelaMax", anotacoes);
        fila.calmaSegundos = lim(fila.calmaSegundos, 10, 7200, "fila.calmaSegundos", anotacoes);
        if (!(fila.fatorDistante >= 0.0 && fila.fatorDistante <= 1.0)) { fila.fatorDistante = 0.5; anota(anotacoes, "fila.fatorDistante"); }
        fila.aceitarSegundos = lim(fila.aceitarSegundos, 3, 120, "fila.aceitarSegundos", anotacoes);
        fila.grupoMaxElos = lim(fila.grupoMaxElos, 0, 6, "fila.grupoMaxElos", anotacoes);
        fila.combateEsperaSegundos = lim(fila.combateEsperaSegundos, 0, 120, "fila.combateEsperaSegundos", anotacoes);
        fila.filaVaziaSegundos = lim(fila.filaVaziaSegundos, 0, 3600, "fila.filaVaziaSegundos", anotacoes);
        antiAbuso.mesmoParMax24h = lim(antiAbuso.mesmoParMax24h, 0, 1000, "antiAbuso.mesmoParMax24h", anotacoes);
        if (!(antiAbuso.mesmoParFator >= 0.0 && antiAbuso.mesmoParFator <= 1.0)) { antiAbuso.mesmoParFator = 0.5; anota(anotacoes, "antiAbuso.mesmoParFator"); }
        antiAbuso.ipLotacao = lim(antiAbuso.ipLotacao, 1, 1000, "antiAbuso.ipLotacao", anotacoes);
        antiAbuso.claSaidaHoras = lim(antiAbuso.claSaidaHoras, 0, 1440, "antiAbuso.claSaidaHoras", anotacoes);
        antiAbuso.fugaPdl = lim(antiAbuso.fugaPdl, 0, 1000, "antiAbuso.fugaPdl", anotacoes);
        antiAbuso.woPdl = lim(antiAbuso.woPdl, 0, 1000, "antiAbuso.woPdl", anotacoes);
        partida.melhorDe = lim(partida.melhorDe, 1, 9, "partida.melhorDe", anotacoes);
        // After the 1..9 clamp an even value can only be 2, 4, 6 or 8, so adding one stays within
        // 9.
        if (partida.melhorDe % 2 == 0) { partida.melhorDe++; anota(anotacoes, "partida.melhorDe (par)"); }
        partida.segundosRound = lim(partida.segundosRound, 0, 3600, "partida.segundosRound", anotacoes);
        partida.presencaSegundos = lim(partida.presencaSegundos, 5, 900, "partida.presencaSegundos", anotacoes);
        partida.reconexaoSegundos = lim(partida.reconexaoSegundos, 0, 600, "partida.reconexaoSegundos", anotacoes);
        partida.maxSimultaneas = lim(partida.maxSimultaneas, 0, 64, "partida.maxSimultaneas", anotacoes);
        premios.louros.vitoria = lim(premios.louros.vitoria, 0, 100000, "premios.louros.vitoria", anotacoes);
        premios.louros.derrota = lim(premios.louros.derrota, 0, 100000, "premios.louros.derrota", anotacoes);
        premios.louros.tetoSemana = lim(premios.louros.tetoSemana, 0, 1000000, "premios.louros.tetoSemana", anotacoes);
        premios.primeiraVitoria.tpMinutos = lim(premios.primeiraVitoria.tpMinutos, 0, 1440, "premios.primeiraVitoria.tpMinutos", anotacoes);
        // Null, empty text, letters, signs and anything longer than forty digits all fall back to
        // "0".
        if (premios.primeiraVitoria.tpFixo == null || !premios.primeiraVitoria.tpFixo.matches("[0-9]{1,40}")) {
            premios.primeiraVitoria.tpFixo = "0"; anota(anotacoes, "premios.primeiraVitoria.tpFixo"); }
        premios.primeiraVitoria.passeXp = lim(premios.primeiraVitoria.passeXp, 0, 10000000, "premios.primeiraVitoria.passeXp", anotacoes);
        premios.primeiraVitoria.gloria = lim(premios.primeiraVitoria.gloria, 0, 10000, "premios.primeiraVitoria.gloria", anotacoes);
        premios.gloria.porVitoria = lim(premios.gloria.porVitoria, 0, 10000, "premios.gloria.porVitoria", anotacoes);
        premios.gloria.tetoSemana = lim(premios.gloria.tetoSemana, 0, 100000, "premios.gloria.tetoSemana", anotacoes);
        premios.cla.porVitoria = lim(premios.cla.porVitoria, 0, 100000, "premios.cla.porVitoria", anotacoes);
        if (!(premios.cla.timeMesmoCla >= 0.0 && premios.cla.timeMesmoCla <= 10.0)) { premios.cla.timeMesmoCla = 1.5; anota(anotacoes, "premios.cla.timeMesmoCla"); }
        premios.cla.cotaDia = lim(premios.cla.cotaDia, 0, 1000000, "premios.cla.cotaDia", anotacoes);
        viradaDiaHora = lim(viradaDiaHora, 0, 23, "viradaDiaHora", anotacoes);
        // A blank zone is reset without a note. A non-blank unknown id makes ZoneId.of throw and
        // is reset with a note.
        if (zona == null || zona.isBlank()) zona = "America/Sao_Paulo";
        try { java.time.ZoneId.of(zona); } catch (RuntimeException e) { zona = "America/Sao_Paulo"; anota(anotacoes, "zona"); }
        // LocalDateTime.parse expects the ISO local form used by the default. A null or
        // unparseable value throws, and the default end is put back with a note.
        try { java.time.LocalDateTime.parse(temporada.fim); } catch (RuntimeException e) { temporada.fim = "2027-03-01T00:00"; anota(anotacoes, "temporada.fim"); }
    }

    /**
     * Returns v unchanged when it lies inside mn..mx. Otherwise it notes the field, its value and
     * the allowed range, and returns the nearest bound; for example, lim(0, 1, 9, ...) returns 1.
     */
    private static int lim(int v, int mn, int mx, String campo, List<String> anotacoes) {
        if (v < mn || v > mx) { anota(anotacoes, campo + " = " + v + " (fora de " + mn + ".." + mx + ")"); return Math.max(mn, Math.min(mx, v)); }
        return v;
    }

    /**
     * A null list makes every note a no-op, so passing null gives silent normalization.
     */
    private static void anota(List<String> anotacoes, String base) { if (anotacoes != null) anotacoes.add(base); }

    // ── consultas ──

    /** Teto de colocação em degrau: índice <= 1 usa {@code colocacaoTetoT1}, os demais {@code colocacaoTeto}. */
    public int tetoColocacao(int colocacao) {
        // Index 0 or 1, and any negative index, takes colocacaoTetoT1; index 2 and above take
        // colocacaoTeto. A spec that does not parse falls back to Elo.OURO division 1.
        String spec = colocacao <= 1 ? temporada.colocacaoTetoT1 : temporada.colocacaoTeto;
        return degrauDe(spec, Elo.degrau(Elo.OURO, 1));
    }

    /** "elo" ou "elo:div" → degrau-índice; tolera separador espaço ("ouro 1"). Elo inválido → padrão. */
    public static int degrauDe(String spec, int padrao) {
        if (spec == null) return padrao;
        // Splits on runs of colons or whitespace, so "ouro:1", "ouro 1" and "ouro : 1" give the
        // same parts.
        String[] p = spec.trim().split("[:\\s]+");
        Elo elo = Elo.de(p[0]);
        if (elo == null) return padrao;
        // Elo.CELESTIAL maps to the fixed step 29, whatever division is given.
        if (elo == Elo.CELESTIAL) return 29; // celestial não tem divisão
        int div = 5;
        // A missing division, or one not among 1–4 or I–IV, gives 5, so "platina:5", "platina" and
        // "platina:7" all give division 5. The text is upper-cased first, so "ouro:ii" gives 2.
        if (p.length > 1) div = switch (p[1].toUpperCase(java.util.Locale.ROOT)) {
            case "I", "1" -> 1; case "II", "2" -> 2; case "III", "3" -> 3; case "IV", "4" -> 4;
            default -> 5;
        };
        return Elo.degrau(elo, div);
    }

    /**
     * Depends on normalizar having made apartirDe resolvable, and reads the configured elo at
     * division 5.
     */
    public int degrauDecaimento() { return Elo.degrau(Elo.de(decaimento.apartirDe), 5); }

    /**
     * Uses index min(seguidas, size) - 1, so the last entry repeats. With the default list, 3 wins
     * give index 2 and a bonus of 2, and 7 wins give index 4 and a bonus of 6. A streak of zero or
     * less gives 0, and null or negative entries count as 0.
     */
    public int bonusSequencia(int seguidas) {
        if (seguidas <= 0) return 0;
        int i = Math.min(seguidas, pdl.sequencia.size()) - 1;
        Integer v = pdl.sequencia.get(i);
        return v == null ? 0 : Math.max(0, v);
    }

    /**
     * Uses the same indexing as bonusSequencia, over fugaMinutos. With the default list, the 2nd
     * escape gives 15 minutes and the 10th gives 30.
     */
    public int minutosFuga(int vezes) {
        if (vezes <= 0) return 0;
        Integer v = antiAbuso.fugaMinutos.get(Math.min(vezes, antiAbuso.fugaMinutos.size()) - 1);
        return v == null ? 0 : Math.max(0, v);
    }

    /**
     * Looks up elo.id() in eloPrimeiraVez. A null elo, a missing key or a negative amount yields
     * 0; the default map has no "bronze" key, so that id yields 0.
     */
    public int lourosPrimeiraVez(Elo elo) {
        Integer v = elo == null ? null : premios.eloPrimeiraVez.get(elo.id());
        return v == null ? 0 : Math.max(0, v);
    }

    /**
     * Same lookup and fallbacks as lourosPrimeiraVez, but over temporadaLouros.
     */
    public int lourosTemporada(Elo elo) {
        Integer v = elo == null ? null : premios.temporadaLouros.get(elo.id());
        return v == null ? 0 : Math.max(0, v);
    }

    /**
     * Returns the list stored in the config itself, not a copy, so changes made by the caller
     * alter the rules. An unknown mode gets an immutable empty list.
     */
    public List<String> arenas(String modo) {
        List<String> a = arenas.get(modo);
        return a == null ? List.of() : a;
    }

    /** A janela "HH–HH" contém a hora (suporta virada da meia-noite). Empate = nunca abre. */
    public boolean tresAbertoNaHora(int hora) {
        // When de < ate the window is [de, ate), so 18..24 is open from hour 18 through 23. When
        // de > ate the window wraps past midnight, so 22..2 is open at 22, 23, 0 and 1. A tresAte
        // of 24 therefore keeps the window open to the end of the day.
        int de = filas.tresDe, ate = filas.tresAte;
        if (de == ate) return false;
        return de < ate ? hora >= de && hora < ate : hora >= de || hora < ate;
    }

    /** JSON de exemplo com os valores padrão. */
    public static String exemplo() {
        // Pretty-printed with HTML escaping off, so characters such as "=" or "<" in strings are
        // written literally. The output reads back through de unchanged.
        return GSON.toJson(new RanqRegras());
    }
}
