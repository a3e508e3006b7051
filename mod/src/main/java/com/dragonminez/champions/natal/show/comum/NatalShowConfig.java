/*
 * Holds every tunable number of the Christmas show as public fields that Gson maps to and from a
 * JSON file, with nested classes for each group of settings. carregar reads the file, or writes a
 * default one when it is absent, and falls back to in-memory defaults when reading fails. On every
 * path it finishes with normalizar, which replaces null sub-objects and lists, merges the two
 * switch maps over their defaults and clamps numbers through fin. gravar writes through a sibling
 * .tmp file and then moves it over the target. NsFases.Pesos and NsCombateConfig clean their own
 * values through their own normalizar.
 */
package com.dragonminez.champions.natal.show.comum;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Os números do show de Natal: tempos, quantidades, efeitos, ganchos e comandos.
 *
 * <p>Regras de vida:
 * <ul>
 *   <li>O arquivo nunca é reescrito no boot ({@link #carregar} só cria o arquivo com
 * os padrões quando ele não existe; a gravação passa por uma cópia .tmp + ATOMIC_MOVE).</li>
 *   <li>Se o arquivo existe mas não lê, valem os padrões em memória e o arquivo
 * não é tocado.</li>
 *   <li>{@link #normalizar} fecha todo valor em faixa segura - config torta não impede o
 * boot, vira o mais perto do sensato.</li>
 * </ul>
 */
public final class NatalShowConfig {

    static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * A plain public field, so Gson writes this note into the JSON file and reads it back like any
     * other setting.
     */
    public String _comentario = "Show de Natal (abertura 28/11 e encerramento). ligado=false desliga tudo. "
            + "Nada aqui é reescrito no boot. Recarregue com /natalshow recarregar.";

    /** Chave geral: ligado=false desliga tudo. */
    public boolean ligado = true;

    /** Show agendado: abertura | encerramento. */
    public String show = "abertura";

    /** Fuso do agendamento (TZ id). Vazio = fuso do servidor. */
    public String zona = "America/Sao_Paulo";

    /** Contagem padrão, em segundos. */
    public int contagemSegundos = 600;

    /** Antecedência mínima, em segundos. */
    public int antecedenciaMinSegundos = 15;

    /** Planos B do roteiro: chave "q1".."q6" = true. Ausente = desligado. */
    public Map<String, Boolean> planoB = planoBPadrao();

    public boolean estrelaFraca = false;

    /** A luta: tempo, quantidade e dificuldade. */
    public Luta luta = new Luta();

    /**
     * normalizar clamps minSegundos to 5..1800 before maxSegundos, and uses that clamped min as
     * max's floor, so min 300 with max 120 ends as max 300.
     */
    public static final class Luta {
        public int minSegundos = 90;
        public int maxSegundos = 180;
        public double acertosPorJogador = 60D;
        public double tetoPorSegundo = 2D;
        public int participantesMin = 8;
        /**
         * A JSON null here is replaced by a new Pesos, and the result always passes through
         * Pesos.normalizar.
         */
        public NsFases.Pesos pesos = new NsFases.Pesos();
    }

    /** Pacote de carga: ritmo das ondas. */
    public int ondaTamanho = 4;
    /**
     * Only the three integers below are clamped (size 1..64, interval 50..5000 ms, waves per tick
     * 1..200); this flag keeps whatever the file says.
     */
    public boolean ondaEspalhar = true;
    public int ondaIntervaloMs = 250;
    public int ondasPorTique = 24;
    /**
     * Clamped to 1..200 by normalizar.
     */
    public int tentativasTeleporte = 20;

    public boolean encerrarAoLevar = true;
    /**
     * Clamped to 0..3600 seconds; encerrarAoLevar above is taken as read.
     */
    public int presencaMinSegundos = 180;

    /** Casa do show: dim, xyz e giro. */
    public Casa casa = new Casa();

    /**
     * normalizar turns a null dim into "" and clamps raio to 8..2000, raioPouso to 2..64 and giro
     * to -360..360; x, y, z and confirmaOverworld are kept as read.
     */
    public static final class Casa {
        public String dim = "";
        public double x = 0D;
        public double y = 0D;
        public double z = 0D;
        /** Giro do cenário (graus). */
        public double giro = 0D;
        public double raio = 160D;
        public double raioPouso = 10D;
        public boolean confirmaOverworld = false;
    }

    /** Lugar do mapa. */
    public Mapa mapa = new Mapa();

    /**
     * Only the two strings are cleaned by normalizar (null becomes ""); the integer coordinates
     * and rotation pass unchanged.
     */
    public static final class Mapa {
        public String dim = "";
        public int x = 0;
        public int y = 0;
        public int z = 0;
        public int rotacao = 0;
        public String marcadores = "";
    }

    public boolean nomesNosPlanos = false;

    // ======================================== tabela de estado ========================================
    /** Intervalo de estado do participante, em ms. */
    public int estadoParticipanteMs = 1000;
    /** Intervalo de estado dos demais, em ms. */
    public int estadoOutrosMs = 10000;

    // ======================================== a prova ========================================
    public Prova prova = new Prova();

    /**
     * normalizar turns a blank tipo into "lasca" and clamps quantos 1..100, tetoPorSegundo
     * 0.1..20, pontosOuro 1..100, tetoOuroPorSegundo 0.01..5 and placar 0..20.
     */
    public static final class Prova {
        public String tipo = "lasca";
        public int quantos = 10;
        public double tetoPorSegundo = 3D;
        public double pontosOuro = 5D;
        public double tetoOuroPorSegundo = 0.34D; // 1 peça de ouro a cada 3s no máximo
        public int placar = 10;
    }

    // ======================================== efeitos de show ========================================
    /** Liga de cada efeito; ausente = ligado (exceto horizonte.sempre). */
    public Map<String, Boolean> efeitos = efeitosPadrao();

    /** Variante do horizonte: [a-z0-9]{1,8}, padrão "a". */
    public String horizonteVariante = "a";

    /** Qualidade: 0..2; qualquer outro valor vira -1. */
    public int qualidade = -1;

    /**
     * Builds a LinkedHashMap, so keys keep insertion order: every id of EFEITOS switched on, then
     * horizonte.sempre as the one default that is off.
     */
    static Map<String, Boolean> efeitosPadrao() {
        Map<String, Boolean> mapa = new LinkedHashMap<>();
        for (String id : EFEITOS) {
            mapa.put(id, Boolean.TRUE);
        }
        mapa.put("horizonte.sempre", Boolean.FALSE);
        return mapa;
    }

    /**
     * Yields q1 through q6, all false, in that order; normalizar lays the file's entries on top of
     * this map.
     */
    static Map<String, Boolean> planoBPadrao() {
        Map<String, Boolean> mapa = new LinkedHashMap<>();
        for (int i = 1; i <= 6; i++) {
            mapa.put("q" + i, Boolean.FALSE);
        }
        return mapa;
    }

    /**
     * Each id here becomes a default key in efeitosPadrao.
     */
    public static final String[] EFEITOS = {
            "hud", "atores", "ceu", "gelo", "tunel", "horizonte", "tempo", "lascas", "coroas", "luz", "musica"
    };
    public static final String[] EFEITOS_E5 = {
            "relampago", "clima", "halito", "coroa", "mapa", "micro", "tunelcurva"
    };

    // ======================================== fogueira ========================================
    public Fogueira fogueira = new Fogueira();

    /**
     * normalizar puts the default anchor back when ancora is null or blank, and clamps raio to
     * 2..64.
     */
    public static final class Fogueira {
        public String ancora = "alt_circulo_fogueira";
        public double raio = 12D;
    }

    // ======================================== ganchos ========================================
    public Ganchos ganchos = new Ganchos();

    /**
     * normalizar restores the default api class name when it is blank and drops null entries from
     * trocasDesligadas; the boolean flags are kept as read.
     */
    public static final class Ganchos {
        public boolean ligado = true;
        /** Classe da API dos ganchos. */
        public String api = "com.dragonminez.champions.natal.api.ChampionsNatalApi";
        public boolean lagoParteNoShow = false;
        public boolean trocasNoShow = true;
        public List<String> trocasDesligadas = new ArrayList<>();
    }

    // ======================================== comandos ========================================
    public Comandos comandos = new Comandos();

    public static final class Comandos {
        public boolean ligado = true;
        /**
         * Wrapped in an ArrayList because normalizar calls removeIf on this list, and a List.of
         * list throws UnsupportedOperationException from removeIf.
         */
        public List<String> antesDoShow = new ArrayList<>(List.of("ccnataltroca preparar lago"));
        public String lagoPartido = "ccnataltroca rodar lago";
        /** {@code {nome}} = nome da troca. */
        public String troca = "ccnataltroca rodar {nome}";
        /** Desfaz a troca {@code {nome}}. */
        public String trocaDesfaz = "ccnataltroca desfazer {nome}";
        public List<String> aposShow = new ArrayList<>();
        public List<String> premioPresenca = new ArrayList<>();
        public List<String> premioMarcados = new ArrayList<>();
        /**
         * The default text is identical to PREMIO_ATO_N7.
         */
        public List<String> premioAto = new ArrayList<>(List.of("ccnatalshowpremio {show} {ato} {jogador} {uuid}"));
        /**
         * Clamped to 0..9999.
         */
        public int premioAtoMostra = 0;
        /**
         * Must match [A-Za-z0-9_]{1,16}; anything else, such as "v 2" or null, becomes "1".
         */
        public String premioEdicao = "1";
        /**
         * Clamped to 1..100.
         */
        public int porPasso = 8;
    }

    /**
     * Sample lines kept apart from the defaults: premioPresenca and premioMarcados start empty,
     * and nothing in this class copies these arrays into them.
     */
    public static final String[] EXEMPLO_PREMIO_PRESENCA = {
            "ccnatalpremio {jogador} {uuid} titulo natal_titulo_testemunha 1 natal_show_ab_tit_{uuid}",
            "ccnatalpremio {jogador} {uuid} cosmetico champions:natal_floco_eterno 1 natal_show_ab_floco_{uuid}"
    };
    public static final String[] EXEMPLO_PREMIO_MARCADOS = {
            "ccnatalpremio {jogador} {uuid} titulo natal_titulo_marcado 1 natal_show_marcado_tit_{uuid}",
            "ccnatalpremio {jogador} {uuid} cosmetico champions:natal_coroa_marcados 1 natal_show_marcado_coroa_{uuid}"
    };
    public static final String[] EXEMPLO_PREMIO_ATO = {
            "ccnatalpremio {jogador} {uuid} moeda lascas 5 natal_show_ato_{ato}_{uuid}"
    };
    /**
     * Same text as the default premioAto entry.
     */
    public static final String PREMIO_ATO_N7 = "ccnatalshowpremio {show} {ato} {jogador} {uuid}";

    // ======================================== combate ========================================
    public NsCombateConfig combate = new NsCombateConfig();

    // ======================================== chunks ========================================
    public Chunks chunks = new Chunks();

    /**
     * normalizar clamps raio 0..32, raioMax 2..32, antecedenciaS 5..300, porPasso 1..512 and
     * depoisS 0..300; raio is not bounded by raioMax.
     */
    public static final class Chunks {
        public boolean ligado = true;
        public int raio = 0;
        public int raioMax = 12;
        public int antecedenciaS = 30;
        public int porPasso = 16;
        public int depoisS = 20;
    }

    // ======================================== construção ========================================
    /** Sigla do show: "en" para encerramento, senão "ab". */
    public static String siglaShow(String show) {
        // The check is case-sensitive: "encerramento" gives "en", while "Encerramento", "abertura"
        // and null all give "ab".
        return show != null && show.contains("encerra") ? "en" : "ab";
    }

    /** Vazio = fuso do servidor; valor ruim cai no fuso do servidor (nunca quebra). */
    public ZoneId zona() {
        try {
            // The id is trimmed first, so " America/Sao_Paulo " resolves; null or blank means the
            // server zone.
            return zona == null || zona.isBlank() ? ZoneId.systemDefault() : ZoneId.of(zona.trim());
        } catch (DateTimeException ignorado) {
            // DateTimeException covers both a malformed id and an unknown region, since
            // ZoneRulesException extends it.
            return ZoneId.systemDefault();
        }
    }

    /** Plano B ligado? Chave desconhecida = desligado. */
    public boolean planoB(String chave) {
        // Boolean.TRUE.equals makes a missing key and a null value both read as off.
        return chave != null && planoB != null && Boolean.TRUE.equals(planoB.get(chave));
    }

    /** Onde mora o JSON do show escolhido. */
    public String recurso() {
        return recursoDe(show);
    }

    public static String recursoDe(String nomeShow) {
        // Keeps only a-z, 0-9 and '_' after lowercasing, so " Encerramento! " becomes
        // "encerramento" and "../x" becomes "x"; accented letters are dropped.
        String nome = nomeShow == null ? "" : nomeShow.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        // Happens for null, blank or all-symbol input such as "!!!".
        if (nome.isEmpty()) {
            nome = "abertura";
        }
        return "/assets/dragonminez/natal/show/" + nome + ".json";
    }

    // ======================================== normalização ========================================
    static double fin(double valor, double reserva, double min, double max) {
        // Non-finite input (NaN or infinity) returns reserva unclamped; otherwise it clamps, e.g.
        // fin(9000, 600, 0, 7200) is 7200. Int fields widen to double and are always finite, so
        // for them only the clamp applies.
        return !Double.isFinite(valor) ? reserva : Math.max(min, Math.min(max, valor));
    }

    /**
     * Edits this object in place and returns it, so the call can be chained after construction or
     * parsing.
     */
    public NatalShowConfig normalizar() {
        if (show == null || show.isBlank()) {
            show = "abertura";
        }
        if (zona == null) {
            zona = "";
        }
        // Clamped to 0..7200 seconds; antecedenciaMinSegundos below to 5..3600.
        contagemSegundos = (int) fin(contagemSegundos, 600, 0, 7200);
        antecedenciaMinSegundos = (int) fin(antecedenciaMinSegundos, 15, 5, 3600);
        // O padrão vira a base e o que veio do disco sobrepõe.
        Map<String, Boolean> plano = planoBPadrao();
        if (planoB != null) {
            for (Map.Entry<String, Boolean> sobreposta : planoB.entrySet()) {
                if (sobreposta.getKey() != null) {
                    plano.put(sobreposta.getKey(), Boolean.TRUE.equals(sobreposta.getValue()));
                }
            }
        }
        planoB = plano;
        if (luta == null) {
            luta = new Luta();
        }
        luta.minSegundos = (int) fin(luta.minSegundos, 90, 5, 1800);
        // Must run after the minSegundos line, since its lower bound is the freshly clamped
        // minimum.
        luta.maxSegundos = (int) fin(luta.maxSegundos, 180, luta.minSegundos, 3600);
        luta.acertosPorJogador = fin(luta.acertosPorJogador, 60, 1, 10000);
        luta.tetoPorSegundo = fin(luta.tetoPorSegundo, 2, 0.1, 20);
        luta.participantesMin = (int) fin(luta.participantesMin, 8, 1, 500);
        luta.pesos = (luta.pesos == null ? new NsFases.Pesos() : luta.pesos).normalizar();
        // Any value outside 0..2, such as 5 or -3, collapses to -1.
        qualidade = qualidade >= 0 && qualidade <= 2 ? qualidade : -1;
        ondaTamanho = (int) fin(ondaTamanho, 4, 1, 64);
        ondaIntervaloMs = (int) fin(ondaIntervaloMs, 250, 50, 5000);
        ondasPorTique = (int) fin(ondasPorTique, 24, 1, 200);
        tentativasTeleporte = (int) fin(tentativasTeleporte, 20, 1, 200);
        presencaMinSegundos = (int) fin(presencaMinSegundos, 180, 0, 3600);
        if (casa == null) {
            casa = new Casa();
        }
        // Null strings become "" so later code can read dim without a null check.
        casa.dim = casa.dim == null ? "" : casa.dim;
        casa.raio = fin(casa.raio, 160, 8, 2000);
        casa.raioPouso = fin(casa.raioPouso, 10, 2, 64);
        casa.giro = fin(casa.giro, 0, -360, 360);
        if (mapa == null) {
            mapa = new Mapa();
        }
        mapa.dim = mapa.dim == null ? "" : mapa.dim;
        mapa.marcadores = mapa.marcadores == null ? "" : mapa.marcadores;
        estadoParticipanteMs = (int) fin(estadoParticipanteMs, 1000, 250, 10000);
        estadoOutrosMs = (int) fin(estadoOutrosMs, 10000, 1000, 120000);
        if (prova == null) {
            prova = new Prova();
        }
        prova.tipo = prova.tipo == null || prova.tipo.isBlank() ? "lasca" : prova.tipo;
        prova.quantos = (int) fin(prova.quantos, 10, 1, 100);
        prova.tetoPorSegundo = fin(prova.tetoPorSegundo, 3, 0.1, 20);
        prova.pontosOuro = fin(prova.pontosOuro, 5, 1, 100);
        prova.tetoOuroPorSegundo = fin(prova.tetoOuroPorSegundo, 0.34, 0.01, 5);
        prova.placar = (int) fin(prova.placar, 10, 0, 20);
        // Ao contrário do planoB, todo valor que não seja false vira ligado;
        // só horizonte.sempre precisa de true explícito.
        Map<String, Boolean> fx = efeitosPadrao();
        if (efeitos != null) {
            for (Map.Entry<String, Boolean> sobreposta : efeitos.entrySet()) {
                if (sobreposta.getKey() != null) {
                    fx.put(sobreposta.getKey(), "horizonte.sempre".equals(sobreposta.getKey())
                            ? Boolean.TRUE.equals(sobreposta.getValue())
                            : !Boolean.FALSE.equals(sobreposta.getValue()));
                }
            }
        }
        // Case matters: "A" or "abcdefghi" (nine chars) fall back to "a".
        horizonteVariante = horizonteVariante != null && horizonteVariante.matches("[a-z0-9]{1,8}")
                ? horizonteVariante : "a";
        efeitos = fx;
        if (fogueira == null) {
            fogueira = new Fogueira();
        }
        fogueira.ancora = fogueira.ancora == null || fogueira.ancora.isBlank() ? "alt_circulo_fogueira" : fogueira.ancora;
        fogueira.raio = fin(fogueira.raio, 12, 2, 64);
        if (ganchos == null) {
            ganchos = new Ganchos();
        }
        ganchos.api = ganchos.api == null || ganchos.api.isBlank()
                ? "com.dragonminez.champions.natal.api.ChampionsNatalApi" : ganchos.api;
        if (ganchos.trocasDesligadas == null) {
            ganchos.trocasDesligadas = new ArrayList<>();
        }
        // Drops null entries, which a JSON array such as [null, "x"] would otherwise put into the
        // list.
        ganchos.trocasDesligadas.removeIf(Objects::isNull);
        if (comandos == null) {
            comandos = new Comandos();
        }
        if (comandos.antesDoShow == null) {
            comandos.antesDoShow = new ArrayList<>();
        }
        if (comandos.aposShow == null) {
            comandos.aposShow = new ArrayList<>();
        }
        if (comandos.premioPresenca == null) {
            comandos.premioPresenca = new ArrayList<>();
        }
        if (comandos.premioMarcados == null) {
            comandos.premioMarcados = new ArrayList<>();
        }
        if (comandos.premioAto == null) {
            comandos.premioAto = new ArrayList<>();
        }
        comandos.antesDoShow.removeIf(Objects::isNull);
        comandos.aposShow.removeIf(Objects::isNull);
        comandos.premioPresenca.removeIf(Objects::isNull);
        comandos.premioMarcados.removeIf(Objects::isNull);
        comandos.premioAto.removeIf(Objects::isNull);
        comandos.premioAtoMostra = (int) fin(comandos.premioAtoMostra, 0, 0, 9999);
        // Any value that fails the pattern, or null, becomes "1".
        comandos.premioEdicao = comandos.premioEdicao == null || !comandos.premioEdicao.matches("[A-Za-z0-9_]{1,16}")
                ? "1" : comandos.premioEdicao;
        // Only lagoPartido gets a null-to-"" replacement among the single command strings.
        comandos.lagoPartido = comandos.lagoPartido == null ? "" : comandos.lagoPartido;
        comandos.porPasso = (int) fin(comandos.porPasso, 8, 1, 100);
        // A null section is replaced by a new NsCombateConfig, and either way its own normalizar
        // result is stored.
        combate = (combate == null ? new NsCombateConfig() : combate).normalizar();
        if (chunks == null) {
            chunks = new Chunks();
        }
        chunks.raio = (int) fin(chunks.raio, 0, 0, 32);
        chunks.raioMax = (int) fin(chunks.raioMax, 12, 2, 32);
        chunks.antecedenciaS = (int) fin(chunks.antecedenciaS, 30, 5, 300);
        chunks.porPasso = (int) fin(chunks.porPasso, 16, 1, 512);
        chunks.depoisS = (int) fin(chunks.depoisS, 20, 0, 300);
        return this;
    }

    // ======================================== leitura/escrita ========================================
    /** A leitura com status: se o arquivo foi criado e o aviso, quando houver. */
    public record Lida(NatalShowConfig config, boolean criado, String aviso) {}

    /**
     * Returns a normalized config on every path: parsed from an existing file, freshly created and
     * written when the file is missing, or built from defaults when reading or writing throws. A
     * failed write of a new file is reported like an unreadable one, with criado left false.
     */
    public static Lida carregar(Path arquivo) {
        NatalShowConfig lida = null;
        String aviso = null;
        boolean criado = false;
        try {
            if (Files.exists(arquivo)) {
                // Gson builds the object through the implicit no-arg constructor, so keys absent
                // from the JSON keep their field defaults; an explicit null does replace them and
                // is fixed by normalizar. Empty content makes fromJson return null.
                lida = GSON.fromJson(Files.readString(arquivo, StandardCharsets.UTF_8), NatalShowConfig.class);
                if (lida == null) {
                    aviso = "arquivo vazio: valem os padrões";
                }
            } else {
                lida = new NatalShowConfig().normalizar();
                gravar(arquivo, lida);
                criado = true;
            }
        } catch (RuntimeException | IOException erro) {
            // Reset because gravar can throw after lida was already assigned, and that half-done
            // state must not be returned.
            lida = null;
            aviso = "arquivo ilegível (" + erro.getClass().getSimpleName()
                    + "): valem os padrões e o arquivo NÃO foi tocado";
        }
        if (lida == null) {
            lida = new NatalShowConfig();
        }
        // Also covers the parsed file, whose values were not yet normalized.
        return new Lida(lida.normalizar(), criado, aviso);
    }

    /**
     * Creates missing parent folders, writes the whole JSON to name.tmp beside the target, then
     * moves it over the target so a reader never sees a half-written file while the atomic move is
     * supported.
     */
    public static void gravar(Path arquivo, NatalShowConfig config) throws IOException {
        if (arquivo.getParent() != null) {
            Files.createDirectories(arquivo.getParent());
        }
        // For settings.json this is settings.json.tmp in the same folder, which keeps the move
        // within one file system.
        Path temporario = arquivo.resolveSibling(arquivo.getFileName() + ".tmp");
        Files.writeString(temporario, GSON.toJson(config), StandardCharsets.UTF_8);
        try {
            Files.move(temporario, arquivo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException semAtomico) {
            Files.move(temporario, arquivo, StandardCopyOption.REPLACE_EXISTING);
        }
    }

}
