package com.dragonminez.champions.sagarof.cenario;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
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
 * <b>Onde a Corporacao Capsula foi colada neste mundo.</b> [sf8]
 *
 * <p>Lida de {@code config/dragonminez/sagarof/rof_corporacao.json} e relida sozinha quando a data do arquivo
 * muda. Sem {@link #ancora} a Corporacao fica desligada.</p>
 */
public final class CorporacaoConfig {

    /**
     * Being public, Gson writes this into the file, so the note reaches whoever edits it by hand.
     */
    public String _comentario = "[sf8] Onde a Corporacao Capsula (rof_corporacao.schem) foi colada. Sem ancora = desligado. "
            + "Gravado SO por /dmzsaga rof corporacao instalar|remover; relido sozinho ao mudar; /dmzsaga rof corporacao conferir.";

    /** Desligado, {@link #resolver()} devolve {@code null}. */
    public boolean ativo = true;

    /** Canto minimo da colagem, {@code [X, Y, Z]}; {@code null} = nao instalada. */
    public double[] ancora = null;
    /** Dimensao da colagem; vazia = {@link #mundoExigido}. */
    public String dimensao = "";
    /** Quem instalou. */
    public String instaladoPor = "";
    /** {@code System.currentTimeMillis()} da instalacao. */
    public long instaladoEm;

    /** O mundo em que a Corporacao pode ficar; vazio volta ao padrao. */
    public String mundoExigido = "minecraft:survival_smp";

    /**
     * Pontos editados a mao, {@code [x, y, z]} ou {@code [x, y, z, yaw]}, relativos a {@link #ancora}. Cada um
     * sobrescreve ou acrescenta o da colagem ({@link CorporacaoMarcadores#ponto}).
     */
    public Map<String, double[]> pontos = new LinkedHashMap<>();

    /** A ancora resolvida: {@code X Y Z} do canto minimo da colagem, na dimensao efetiva. */
    public record Ancora(String dimensao, double x, double y, double z) {
        public double[] vetor() {
            return new double[]{ x, y, z };
        }

        /** O ponto da colagem no mundo, somado a esta ancora ({@code null} sem ponto). */
        public double[] ponto(CorporacaoMarcadores.Ponto ponto) {
            return ponto == null ? null : ponto.somar(vetor());
        }
    }

    /** A ancora resolvida — {@code null} desligada, sem ancora ou com ancora invalida. */
    public Ancora resolver() {
        if (!ativo || ancora == null) return null;
        // A fourth value such as a yaw makes the anchor invalid. Y must lie between -64 and 320
        // inclusive, the same range problemas reports.
        if (ancora.length != 3 || !CorporacaoMarcadores.finitos(ancora) || ancora[1] < -64 || ancora[1] > 320) return null;
        return new Ancora(dimensaoEfetiva(), ancora[0], ancora[1], ancora[2]);
    }

    /** A dimensao da colagem, completa; vazia cai no {@link #mundoExigidoEfetivo()}. */
    public String dimensaoEfetiva() {
        String dim = RofCenarios.dimensaoCompleta(dimensao);
        return dim.isEmpty() ? mundoExigidoEfetivo() : dim;
    }

    /** O {@link #mundoExigido}, completo; vazio cai no padrao. */
    public String mundoExigidoEfetivo() {
        String mundo = RofCenarios.dimensaoCompleta(mundoExigido);
        return mundo.isEmpty() ? "minecraft:survival_smp" : mundo;
    }

    /** Um ponto nomeado: o de {@link #pontos} manda, senao o da colagem do jar. */
    public CorporacaoMarcadores.Ponto ponto(String nome) {
        return ponto(nome, CorporacaoMarcadores.doJar());
    }

    /** {@link #ponto(String)} sobre uma colagem ja lida. */
    public CorporacaoMarcadores.Ponto ponto(String nome, CorporacaoMarcadores.Colagem colagem) {
        return CorporacaoMarcadores.ponto(nome, colagem, pontos);
    }

    /** Erros e avisos (prefixo {@code aviso:}) desta config frente a colagem dada. */
    public List<String> problemas(CorporacaoMarcadores.Colagem colagem) {
        List<String> problemas = new ArrayList<>();
        // The Y test sits in the else, so it only runs on exactly three finite numbers and never
        // indexes a short array.
        if (ancora != null && (ancora.length != 3 || !CorporacaoMarcadores.finitos(ancora))) {
            problemas.add("ancora: precisa de 3 numeros [X, Y, Z] (o canto minimo da colagem)");
        } else if (ancora != null && (ancora[1] < -64 || ancora[1] > 320)) {
            problemas.add("ancora: Y fora do mundo (" + ancora[1] + ")");
        }
        if (!blank(dimensao) && !dimensao.contains(":")) {
            problemas.add("aviso: dimensao sem namespace ('" + dimensao + "'): lida como " + dimensaoEfetiva());
        }
        // The dimension is checked against the required world only once an anchor is set.
        String motivo = ancora == null ? null : RofCenarios.motivoRecusa(dimensaoEfetiva(), mundoExigidoEfetivo());
        if (motivo != null) problemas.add("dimensao: " + motivo);
        if (!"minecraft:survival_smp".equals(mundoExigidoEfetivo())) {
            problemas.add("aviso: mundoExigido trocado para " + mundoExigidoEfetivo()
                    + " (o padrao e minecraft:survival_smp, o mundo principal do live)");
        }
        for (Map.Entry<String, double[]> entry : pontos.entrySet()) {
            double[] x = entry.getValue();
            if (x == null || x.length < 3 || x.length > 4 || !CorporacaoMarcadores.finitos(x)) {
                problemas.add("pontos." + entry.getKey() + ": precisa de [x, y, z] ou [x, y, z, yaw]");
            } else if (colagem != null && colagem.ponto(entry.getKey()) == null) {
                problemas.add("aviso: pontos." + entry.getKey() + " nao e um ponto da colagem (fica sem efeito na saga)");
            }
        }
        return problemas;
    }

    /** {@link #problemas(CorporacaoMarcadores.Colagem)} sobre a colagem do jar. */
    public List<String> problemas() {
        return problemas(CorporacaoMarcadores.doJar());
    }

    /** Preenche campos ausentes e tira pontos sem nome; nunca devolve {@code null}. */
    static CorporacaoConfig normalizar(CorporacaoConfig x) {
        if (x == null) x = new CorporacaoConfig();
        if (x.dimensao == null) x.dimensao = "";
        if (x.instaladoPor == null) x.instaladoPor = "";
        if (blank(x.mundoExigido)) x.mundoExigido = "minecraft:survival_smp";
        if (x.pontos == null) x.pontos = new LinkedHashMap<>();
        // Values are not checked here. Bad arrays stay in the map and are reported by problemas.
        x.pontos.entrySet().removeIf(entry -> entry.getKey() == null);
        return x;
    }

    static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * Without HTML escaping, characters such as = and < stay readable in the hand-edited file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static volatile CorporacaoConfig atual;
    private static volatile Path arquivo;
    /**
     * data() only returns -2, -1 or a file time, so this start value never matches and the first
     * check always loads.
     */
    private static volatile long dataVista = Long.MIN_VALUE;
    private static volatile long conferidoEm;
    private static volatile String ultimoErro = "";
    private static volatile int versao;

    /** Troca o arquivo lido e esquece a config vigente. */
    public static void usarArquivo(Path novo) {
        // Clearing atual and the seen date makes the next get() read the new file.
        arquivo = novo;
        atual = null;
        dataVista = Long.MIN_VALUE;
        conferidoEm = 0;
    }

    public static Path arquivo() {
        Path x = arquivo;
        if (x != null) return x;
        Path dir;
        try {
            dir = FMLPaths.CONFIGDIR.get();
        } catch (RuntimeException | LinkageError semContexto) {
            dir = null;
        }
        if (dir == null) dir = Path.of("config");
        return dir.resolve("dragonminez").resolve("sagarof").resolve("rof_corporacao.json");
    }

    /** A config vigente, nunca {@code null}; confere a data do arquivo no maximo a cada 2s. */
    public static CorporacaoConfig get() {
        CorporacaoConfig x = atual;
        long agora = System.currentTimeMillis();
        // The disk is checked at most once per 2000 ms. Between checks, a changed file goes
        // unseen.
        if (x == null || agora - conferidoEm > 2000) {
            conferidoEm = agora;
            long data = data();
            // Any change of value counts, including going from missing (-1) or unreadable (-2) to
            // a real file time.
            if (x == null || data != dataVista) {
                carregar();
                x = atual;
            }
        }
        return x;
    }

    /** Incrementa a cada (re)leitura ou troca da config. */
    public static int versao() {
        return versao;
    }

    public static String ultimoErro() {
        return ultimoErro;
    }

    /** Data do arquivo; -1 sem arquivo, -2 quando nao deu pra ler. */
    private static long data() {
        try {
            Path x = arquivo();
            return Files.isRegularFile(x) ? Files.getLastModifiedTime(x).toMillis() : -1;
        } catch (Throwable semDisco) {
            return -2;
        }
    }

    /** @return a mensagem de erro da leitura, ou {@code ""} quando leu. */
    public static synchronized String carregar() {
        // The date is taken before reading. If the file changes mid-read, a later check sees a
        // newer date and reads it again.
        dataVista = data();
        try {
            Path x = arquivo();
            // A missing file yields defaults, which resolver reports as off because ancora is
            // null.
            if (!Files.isRegularFile(x)) {
                atual = new CorporacaoConfig();
                versao++;
                ultimoErro = "";
                return "";
            }
            try (Reader in = Files.newBufferedReader(x, StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file, and normalizar turns that into defaults.
                atual = normalizar(GSON.fromJson(in, CorporacaoConfig.class));
            }
            versao++;
            ultimoErro = "";
            return "";
        } catch (Throwable arquivoRuim) {
            // com erro, fica a config anterior (ou uma vazia, se nao havia)
            if (atual == null) {
                // After a failed first read the defaults are used, which leave the Corporacao off
                // because ancora is null.
                atual = new CorporacaoConfig();
                versao++;
            }
            // A null message is recorded as the text "null".
            ultimoErro = String.valueOf(arquivoRuim.getMessage());
            return ultimoErro;
        }
    }

    /** Grava por um {@code .tmp}, guardando o arquivo anterior em {@code .antes}. */
    public static synchronized void gravar(CorporacaoConfig novo) throws IOException {
        Path x = arquivo();
        Files.createDirectories(x.getParent());
        // Only one backup is kept: each save overwrites the last .antes.
        if (Files.isRegularFile(x))
            Files.copy(x, x.resolveSibling(x.getFileName() + ".antes"), StandardCopyOption.REPLACE_EXISTING);
        Path tmp = x.resolveSibling(x.getFileName() + ".tmp");
        try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            GSON.toJson(novo, out);
            out.write("\n");
        }
        // The new JSON is fully written to the .tmp before it replaces the file, so a half-written
        // file is never left under the real name.
        Files.move(tmp, x, StandardCopyOption.REPLACE_EXISTING);
        // Keeps a JSON copy, so later changes to the caller's object do not alter the active
        // config.
        atual = normalizar(copia(novo));
        // a data nova ja vista: o proximo get() nao rele o que acabou de ser gravado
        dataVista = data();
        versao++;
        ultimoErro = "";
    }

    /** Copia por JSON. */
    public static CorporacaoConfig copia(CorporacaoConfig x) {
        // The round trip through JSON means the arrays and the map are not shared with the source.
        return normalizar(GSON.fromJson(GSON.toJson(x), CorporacaoConfig.class));
    }

    /** O JSON de uma config nova, com os valores padrao. */
    public static String exemplo() {
        return GSON.toJson(new CorporacaoConfig()) + "\n";
    }

    /**
     * Fixa uma config na memoria sem tocar o disco; o {@code get()} deixa de conferir o arquivo.
     * {@code null} volta a ler o arquivo.
     */
    public static void definir(CorporacaoConfig config) {
        // The object passed in becomes the current config once normalizar fills its gaps. It is
        // not copied.
        atual = config == null ? null : normalizar(config);
        // conferidoEm at 2^62 - 1 keeps agora - conferidoEm negative without overflowing, so get()
        // never reaches the file check while a config is fixed here.
        conferidoEm = config == null ? 0 : 4611686018427387903L;
        versao++;
    }

    /** Le uma config de um JSON, sem mexer na vigente. */
    public static CorporacaoConfig ler(String json) {
        return normalizar(GSON.fromJson(json, CorporacaoConfig.class));
    }
}
