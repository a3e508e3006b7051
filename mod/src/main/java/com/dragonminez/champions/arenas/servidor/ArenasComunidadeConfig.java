/*
 * Holds the community-arena settings read from comunidade.json as a tree of immutable records,
 * plus a separate list of blocked name words, and publishes the current values through static
 * volatile fields. carregar creates any missing files from the defaults, parses the JSON, builds a
 * new record with deJson and reads the word file with lerBloqueados; it swaps in atual,
 * nomesBloqueados and avisos only after all of that succeeds. An IOException or RuntimeException
 * leaves those values as they were and sets only ultimoErro. deJson never rejects a value: through
 * Leitor, each wrong, missing or out-of-range field falls back to a default or is clamped into
 * range, and a warning is added to a shared list. paraJson writes the same shape in reverse, and
 * carregar uses it to seed a missing file.
 */
package com.dragonminez.champions.arenas.servidor;

import com.dragonminez.champions.arenas.comum.ArenasIds;
import com.dragonminez.champions.arenas.comum.ArenasNomes;
import com.dragonminez.champions.arenas.comum.ArenasValidacao;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * {@code comunidade.json}: envio, nome, validação, saneamento, teste, revisão e lixeira das arenas
 * da comunidade, mais a lista de nomes bloqueados (num arquivo à parte).
 * Erro ao carregar mantém o valor anterior; recarregar é manual ({@code /arenas recarregar}).
 */
public record ArenasComunidadeConfig(boolean ativo, Enviar enviar, Nome nome, Validacao validacao,
                                     Saneamento saneamento, Teste teste, Revisao revisao, Lixeira lixeira) {

    /** Sem lixeira: usa {@link Lixeira#PADRAO}. */
    public ArenasComunidadeConfig(boolean ativo, Enviar enviar, Nome nome, Validacao validacao,
                                  Saneamento saneamento, Teste teste, Revisao revisao) {
        // Delegates with Lixeira.PADRAO, so callers that pass only seven parts get a trash that
        // keeps 30 days.
        this(ativo, enviar, nome, validacao, saneamento, teste, revisao, Lixeira.PADRAO);
    }

    /** Palavras que não podem aparecer em nomes. */
    private static volatile List<String> nomesBloqueados = List.of();
    /** Avisos da última leitura bem-sucedida. */
    private static volatile List<String> avisos = List.of();
    /**
     * Empty after a successful carregar. After a failure it holds the message of the exception
     * that stopped the load.
     */
    private static volatile String ultimoErro = "";
    /** Pasta definida por {@link #usarPasta}; null usa a de {@link ArenasConfig}. */
    private static volatile Path pasta;

    /**
     * Returns whatever carregar or usar last installed; before either of them runs it is PADRAO.
     */
    public static ArenasComunidadeConfig get() {
        return atual;
    }

    /**
     * Warnings from the last successful carregar only; a failed load keeps the previous list.
     */
    public static List<String> avisos() {
        return avisos;
    }

    /** Lista carregada do arquivo configurado no {@code comunidade.json}. */
    public static List<String> nomesBloqueados() {
        return nomesBloqueados;
    }

    public static String ultimoErro() {
        return ultimoErro;
    }

    public static Path pasta() {
        // Reads the volatile once into a local, so the null check and the returned path see the
        // same value even if usarPasta runs in between.
        Path p = pasta;
        return p != null ? p : ArenasConfig.pasta();
    }

    /** Aponta a leitura para outra pasta. */
    public static void usarPasta(Path p) {
        // Only changes where the next carregar reads; the values already loaded stay in place
        // until then.
        pasta = p;
    }

    /** Instala valores sem tocar em arquivos; config nula mantém a atual. */
    public static void usar(ArenasComunidadeConfig c, List<String> bloqueados) {
        // A null config keeps the current one, but the blocked list is always replaced. Null
        // becomes an empty list, and anything else becomes an unmodifiable copy, so later edits to
        // the caller's list don't reach it. avisos and ultimoErro are left untouched.
        if (c != null) atual = c;
        nomesBloqueados = bloqueados == null ? List.of() : List.copyOf(bloqueados);
    }

    /**
     * Must stay above atual: static fields initialize in text order, so atual = PADRAO would pick
     * up null if this came after it.
     */
    public static final ArenasComunidadeConfig PADRAO = new ArenasComunidadeConfig(
            true,
            Enviar.PADRAO,
            Nome.PADRAO,
            Validacao.PADRAO,
            Saneamento.PADRAO,
            Teste.PADRAO,
            Revisao.PADRAO,
            Lixeira.PADRAO);
    /** Config vigente. */
    private static volatile ArenasComunidadeConfig atual = PADRAO;

    /** Sem o campo no {@code comunidade.json}, fica o padrão, sem aviso. */
    public record Lixeira(int diasGuardar) {
        /**
         * Used when the lixeira section or its diasGuardar key is missing; deJson accepts 0..3650.
         */
        public static final Lixeira PADRAO = new Lixeira(30);
    }

    public record Enviar(List<String> sagas, List<String> missoes, int tempoMinimoDeJogoMinutos,
                         String permissao, int maxPendentes, int maxTotal, int cooldownMinutos,
                         int maxNaFila, List<String> dimensoes,
                         int tentativaSegundos, int capturasPorMinuto) {
        /** Sem {@code tentativaSegundos}/{@code capturasPorMinuto}: usa os padrões (20 e 12). */
        public Enviar(List<String> sagas, List<String> missoes, int tempoMinimoDeJogoMinutos,
                      String permissao, int maxPendentes, int maxTotal, int cooldownMinutos,
                      int maxNaFila, List<String> dimensoes) {
            this(sagas, missoes, tempoMinimoDeJogoMinutos, permissao, maxPendentes, maxTotal, cooldownMinutos,
                    maxNaFila, dimensoes, 20, 12);
        }
        /**
         * Defaults. deJson clamps each number to its own range, for example maxPendentes 1..20,
         * maxTotal 1..50 and tempoMinimoDeJogoMinutos 0..1_000_000. It also keeps maxPendentes no
         * greater than maxTotal.
         */
        public static final Enviar PADRAO = new Enviar(List.of("frieza_saga"), List.of(), 600, "", 2, 5, 10, 40,
                List.of("minecraft:overworld"), 20, 12);
    }

    public record Nome(int minimo, int maximo, String caracteres, String arquivoBloqueados) {
        /**
         * caracteres is a regex with a single character class (letters, digits, space and the
         * listed punctuation), and deJson only checks that it compiles. lerBloqueados resolves
         * arquivoBloqueados against the config folder, so this default steps up into a sibling
         * folder that still lies under the allowed parent.
         */
        public static final Nome PADRAO = new Nome(3, 32, "[\\p{L}\\p{N} '!?.,:#&()+\\-]",
                "../torneios/comunidade_nomes_bloqueados.txt");
    }

    public record Validacao(boolean exigirPiso, boolean exigirIntro, boolean exigirEspectador,
                            int blocosMinimos, int blocosMaximos, Map<String, List<String>> marcadoresExtras,
                            int espectadoresMaximos, int pisosMaximos) {
        public static final Validacao PADRAO = new Validacao(true, false, false, 64, 150_000, Map.of(), 8, 16);
        /** Sem {@code espectadoresMaximos}/{@code pisosMaximos}: usa os padrões (8 e 16). */
        public Validacao(boolean exigirPiso, boolean exigirIntro, boolean exigirEspectador,
                         int blocosMinimos, int blocosMaximos, Map<String, List<String>> marcadoresExtras) {
            // The six-argument form fills espectadoresMaximos with 8 and pisosMaximos with 16, the
            // same values PADRAO uses.
            this(exigirPiso, exigirIntro, exigirEspectador, blocosMinimos, blocosMaximos, marcadoresExtras, 8, 16);
        }

        /** A forma que o {@link ArenasValidacao} pede. */
        public ArenasValidacao.ExigenciasComunidade exigencias() {
            // Copies every field, in the same order, into the shape ArenasValidacao takes,
            // including the two limits that the shorter constructor fills in.
            return new ArenasValidacao.ExigenciasComunidade(exigirPiso, exigirIntro, exigirEspectador,
                    blocosMinimos, blocosMaximos, marcadoresExtras, espectadoresMaximos, pisosMaximos);
        }
    }

    /** {@code limparNbt} aceita id exato ({@code minecraft:lectern}) ou tag ({@code #minecraft:banners}). */
    public record Saneamento(boolean tirarAgua, List<String> limparNbt) {
        /**
         * deJson reads limparNbt as at most 128 entries of up to 128 characters each, only
         * trimmed, without checking that the ids or tags exist.
         */
        public static final Saneamento PADRAO = new Saneamento(true,
                List.of("minecraft:player_head", "minecraft:player_wall_head", "#minecraft:banners",
                "minecraft:lectern", "minecraft:chiseled_bookshelf"));
    }

    public record Teste(boolean autorPodeTestar, int cooldownMinutos, int minutosMaximos) {
        /**
         * deJson keeps cooldownMinutos within 0..1440 and minutosMaximos within 1..120.
         */
        public static final Teste PADRAO = new Teste(true, 5, 10);
    }

    public record Revisao(String permissao, int nivelOp, boolean avisarStaffOnline, List<String> motivosRapidos) {
        /**
         * nivelOp is accepted in 0..4; motivosRapidos keeps at most 16 reasons of up to 256
         * characters each.
         */
        public static final Revisao PADRAO = new Revisao("champions.arenas.revisar", 2, true, List.of(
                "Parece cópia da construção de outro jogador.",
                "Tem conteúdo impróprio.",
                "A arena está quebrada ou injusta para lutar.",
                "Falta piso ou espaço para a luta."));
    }

    public static final String CHAVE_ERRO_MANTIDA = "arenas.cmd.config_erro.mantida";

    /**
     * Every line is a # comment, so a freshly created file yields an empty blocked list until
     * words are added. The trailing empty element plus the extra separator end the text with a
     * blank line, which lerBloqueados also skips.
     */
    public static final String NOMES_BLOQUEADOS_PADRAO = String.join(System.lineSeparator(),
            "# Palavras e trechos que não podem aparecer no nome de um torneio ou de uma arena da comunidade.",
            "# Uma por linha. Maiúsculas, acentos e números no lugar de letras (4 = a, 3 = e, 1 = i, 0 = o) não driblam o filtro.",
            "# As linhas que começam com # são comentários. Depois de editar: /torneio recarregar e /arenas recarregar.",
            "# Os nomes reservados aos oficiais (oficial, staff...) ficam no comunidade.json (nome.reservados).",
            "") + System.lineSeparator();

    /** Lê o {@code comunidade.json} (criando-o com o padrão se faltar); devolve {@code ""} se leu, ou a mensagem do erro. */
    public static synchronized String carregar() {
        try {
            Path dir = pasta();
            // createDirectories does nothing when the folder already exists, and it lets the
            // default file be written on a fresh install.
            Files.createDirectories(dir);
            Path arq = dir.resolve("comunidade.json");
            // A missing file is written from the defaults and then read back like any other file,
            // so a fresh install goes through the same parsing path. The file stays on disk even
            // if a later step fails.
            if (!Files.exists(arq)) {
                Files.writeString(arq, ArenasConfig.GSON.toJson(PADRAO.paraJson()) + "\n", StandardCharsets.UTF_8);
            }

            // JsonParser throws JsonSyntaxException, a RuntimeException, on malformed text, and
            // the catch below handles it like any other failure.
            JsonElement e = JsonParser.parseString(Files.readString(arq, StandardCharsets.UTF_8));
            if (!e.isJsonObject())
                throw new IllegalArgumentException("comunidade.json não é um objeto JSON");

            List<String> av = new ArrayList<>();
            // deJson and lerBloqueados append to the same list, so avisos ends up with the
            // warnings from both.
            ArenasComunidadeConfig c = deJson(e.getAsJsonObject(), av);
            List<String> bloq = lerBloqueados(dir, c.nome().arquivoBloqueados(), av);

            // Nothing is published until both the config and the blocked list are built, so a
            // failure inside lerBloqueados keeps the old config as well.
            atual = c;
            nomesBloqueados = bloq;
            avisos = List.copyOf(av);
            ultimoErro = "";
            return "";
        } catch (IOException | RuntimeException falha) {
            // String.valueOf turns a null message into the text "null", so a failure never returns
            // null. The old atual, nomesBloqueados and avisos remain.
            ultimoErro = String.valueOf(falha.getMessage());
            return ultimoErro;
        }
    }

    /** Lê o arquivo de palavras bloqueadas, relativo à pasta e restrito à pasta-mãe dela; cria com o
     * padrão se faltar. Linhas em branco e {@code #...} são comentário; o resto vira palavra
     * bloqueada, minúscula. */
    static List<String> lerBloqueados(Path dir, String relativo, List<String> av) throws IOException {
        // Normaliza antes do startsWith para que ".." não escape da raiz.
        Path base = dir.toAbsolutePath().normalize();
        // The allowed root is the parent of the config folder: with base B whose parent is R, any
        // file under R passes. For a folder with no parent, base itself is the limit.
        Path raiz = base.getParent() == null ? base : base.getParent();
        // A null relativo resolves to base itself. That is a directory, so it fails the
        // regular-file check below and produces a warning.
        Path arq = base.resolve(relativo == null ? "" : relativo).normalize();

        // Because both sides are normalized, "../../x.txt" from B ends up outside R and is
        // refused, while the default "../torneios/..." lands in R/torneios and passes. An absolute
        // relativo replaces base in resolve and passes only if it lies under R.
        if (!arq.startsWith(raiz)) {
            av.add("nome.arquivoBloqueados '" + relativo + "' sai de config/dragonminez: usando nenhum");
            return List.of();
        }
        if (!Files.exists(arq)) {
            // Creating the parent folders first lets the path point into a sibling folder that
            // doesn't exist yet.
            Files.createDirectories(arq.getParent());
            Files.writeString(arq, NOMES_BLOQUEADOS_PADRAO, StandardCharsets.UTF_8);
        }
        // Reached, for example, when the path names an existing directory, which exists but is not
        // a file.
        if (!Files.isRegularFile(arq)) {
            av.add("nome.arquivoBloqueados '" + relativo + "' não é um arquivo: nenhuma palavra bloqueada");
            return List.of();
        }

        List<String> r = new ArrayList<>();
        for (String l : Files.readAllLines(arq, StandardCharsets.UTF_8)) {
            // Locale.ROOT keeps lowercasing independent of the server locale (the Turkish dotted
            // i, for one). Since trim runs before the # check, an indented "  # note" is still a
            // comment.
            String t = l.trim().toLowerCase(Locale.ROOT);
            if (!t.isEmpty() && !t.startsWith("#")) r.add(t);
        }
        return List.copyOf(r);
    }

    public JsonObject paraJson() {
        JsonObject o = new JsonObject();
        // deJson never reads _ajuda back; it only documents the file for whoever edits it.
        o.addProperty("_ajuda", "Arenas da comunidade (F3): veja design/ESPEC_F3.md, seção Configuração. "
                + "O tamanho máximo e os blocos removidos estão no geral.json (tamanhoMaxComunidade, removerComunidade). "
                + "Depois de editar: /arenas recarregar.");
        // The order of the calls here sets the key order in the written file. Every key written
        // has a matching read in deJson.
        o.addProperty("ativo", ativo);

        JsonObject en = new JsonObject();
        en.add("sagas", lista(enviar.sagas()));
        en.add("missoes", lista(enviar.missoes()));
        en.addProperty("tempoMinimoDeJogoMinutos", enviar.tempoMinimoDeJogoMinutos());
        en.addProperty("permissao", enviar.permissao());
        en.addProperty("maxPendentes", enviar.maxPendentes());
        en.addProperty("maxTotal", enviar.maxTotal());
        en.addProperty("cooldownMinutos", enviar.cooldownMinutos());
        en.addProperty("maxNaFila", enviar.maxNaFila());
        en.add("dimensoes", lista(enviar.dimensoes()));
        en.addProperty("tentativaSegundos", enviar.tentativaSegundos());
        en.addProperty("capturasPorMinuto", enviar.capturasPorMinuto());
        o.add("enviar", en);

        JsonObject no = new JsonObject();
        no.addProperty("minimo", nome.minimo());
        no.addProperty("maximo", nome.maximo());
        no.addProperty("caracteres", nome.caracteres());
        no.addProperty("arquivoBloqueados", nome.arquivoBloqueados());
        o.add("nome", no);

        JsonObject va = new JsonObject();
        va.addProperty("exigirPiso", validacao.exigirPiso());
        va.addProperty("exigirIntro", validacao.exigirIntro());
        va.addProperty("exigirEspectador", validacao.exigirEspectador());
        va.addProperty("blocosMinimos", validacao.blocosMinimos());
        va.addProperty("blocosMaximos", validacao.blocosMaximos());
        JsonObject ex = new JsonObject();
        // marcadoresExtras becomes an object that maps each format to a list of names, the shape
        // extras expects when reading it back.
        for (Map.Entry<String, List<String>> e : validacao.marcadoresExtras().entrySet()) ex.add(e.getKey(), lista(e.getValue()));
        va.add("marcadoresExtras", ex);
        va.addProperty("espectadoresMaximos", validacao.espectadoresMaximos());
        va.addProperty("pisosMaximos", validacao.pisosMaximos());
        o.add("validacao", va);

        JsonObject sa = new JsonObject();
        sa.addProperty("tirarAgua", saneamento.tirarAgua());
        sa.add("limparNbt", lista(saneamento.limparNbt()));
        o.add("saneamento", sa);

        JsonObject te = new JsonObject();
        te.addProperty("autorPodeTestar", teste.autorPodeTestar());
        te.addProperty("cooldownMinutos", teste.cooldownMinutos());
        te.addProperty("minutosMaximos", teste.minutosMaximos());
        o.add("teste", te);

        JsonObject re = new JsonObject();
        re.addProperty("permissao", revisao.permissao());
        re.addProperty("nivelOp", revisao.nivelOp());
        re.addProperty("avisarStaffOnline", revisao.avisarStaffOnline());
        re.add("motivosRapidos", lista(revisao.motivosRapidos()));
        o.add("revisao", re);

        JsonObject li = new JsonObject();
        li.addProperty("diasGuardar", lixeira.diasGuardar());
        o.add("lixeira", li);
        return o;
    }

    public static ArenasComunidadeConfig deJson(JsonObject o, List<String> avisos) {
        // A null object means every field takes its PADRAO value, with no warnings.
        if (o == null) return PADRAO;
        // With null avisos, warnings go to a throwaway list, so callers that don't want them can
        // pass null.
        List<String> av = avisos == null ? new ArrayList<>() : avisos;
        // One Leitor shares av across all sections, so warnings come out in the order the fields
        // are read.
        Leitor l = new Leitor(av);

        boolean ativo = l.bool(o, "", "ativo", PADRAO.ativo);

        // A missing or non-object section gives null, and the Leitor methods treat null as absent.
        // Every field in it then takes its default, silently when the section is missing, or after
        // one warning when it has the wrong type.
        JsonObject en = l.obj(o, "enviar");
        Enviar pe = Enviar.PADRAO;
        Enviar enviar = new Enviar(
                l.textos(en, "enviar.", "sagas", pe.sagas(), 16, 64),
                l.textos(en, "enviar.", "missoes", pe.missoes(), 16, 64),
                l.faixa(en, "enviar.", "tempoMinimoDeJogoMinutos", pe.tempoMinimoDeJogoMinutos(), 0, 1_000_000),
                l.texto(en, "enviar.", "permissao", pe.permissao(), 128),
                l.faixa(en, "enviar.", "maxPendentes", pe.maxPendentes(), 1, 20),
                l.faixa(en, "enviar.", "maxTotal", pe.maxTotal(), 1, 50),
                l.faixa(en, "enviar.", "cooldownMinutos", pe.cooldownMinutos(), 0, 1440),
                l.faixa(en, "enviar.", "maxNaFila", pe.maxNaFila(), 1, 500),
                dimensoes(l.textos(en, "enviar.", "dimensoes", pe.dimensoes(), 16, 96), av),
                l.faixa(en, "enviar.", "tentativaSegundos", pe.tentativaSegundos(), 0, 3600),
                l.faixa(en, "enviar.", "capturasPorMinuto", pe.capturasPorMinuto(), 1, 600));
        // Checked after clamping. For example, maxPendentes 8 with maxTotal 5 warns and rebuilds
        // Enviar with both set to 5, copying the other fields unchanged.
        if (enviar.maxPendentes() > enviar.maxTotal()) {
            av.add("enviar.maxPendentes (" + enviar.maxPendentes() + ") maior que enviar.maxTotal ("
                    + enviar.maxTotal() + "): usando " + enviar.maxTotal());
            enviar = new Enviar(enviar.sagas(), enviar.missoes(), enviar.tempoMinimoDeJogoMinutos(), enviar.permissao(),
                    enviar.maxTotal(), enviar.maxTotal(), enviar.cooldownMinutos(), enviar.maxNaFila(),
                    enviar.dimensoes(), enviar.tentativaSegundos(), enviar.capturasPorMinuto());
        }

        JsonObject no = l.obj(o, "nome");
        Nome pn = Nome.PADRAO;
        int nMin = l.faixa(no, "nome.", "minimo", pn.minimo(), 1, 48);
        int nMax = l.faixa(no, "nome.", "maximo", pn.maximo(), 1, 48);
        // For example, minimo 40 and maximo 10 are each within 1..48 but inverted, so both return
        // to 3 and 32 instead of one being adjusted.
        if (nMin > nMax) {
            av.add("nome.minimo maior que nome.maximo: usando os padrões");
            nMin = pn.minimo();
            nMax = pn.maximo();
        }
        Nome nome = new Nome(nMin, nMax,
                regex(l.texto(no, "nome.", "caracteres", pn.caracteres(), 256), pn.caracteres(), av),
                l.texto(no, "nome.", "arquivoBloqueados", pn.arquivoBloqueados(), 256));

        JsonObject va = l.obj(o, "validacao");
        Validacao pv = Validacao.PADRAO;
        int bMin = l.faixa(va, "validacao.", "blocosMinimos", pv.blocosMinimos(), 0, 1_000_000);
        int bMax = l.faixa(va, "validacao.", "blocosMaximos", pv.blocosMaximos(), 1, 10_000_000);
        // Block counts follow the same rule: blocosMinimos 200000 with blocosMaximos 1000 sends
        // both back to 64 and 150_000.
        if (bMin > bMax) {
            av.add("validacao.blocosMinimos maior que validacao.blocosMaximos: usando os padrões");
            bMin = pv.blocosMinimos();
            bMax = pv.blocosMaximos();
        }
        // extras receives null when marcadoresExtras is missing or not an object, and then returns
        // an empty map.
        Validacao validacao = new Validacao(
                l.bool(va, "validacao.", "exigirPiso", pv.exigirPiso()),
                l.bool(va, "validacao.", "exigirIntro", pv.exigirIntro()),
                l.bool(va, "validacao.", "exigirEspectador", pv.exigirEspectador()),
                bMin, bMax,
                extras(l.obj(va, "marcadoresExtras"), av),
                l.faixa(va, "validacao.", "espectadoresMaximos", pv.espectadoresMaximos(), 0, 32),
                l.faixa(va, "validacao.", "pisosMaximos", pv.pisosMaximos(), 1, 64));

        JsonObject sa = l.obj(o, "saneamento");
        Saneamento ps = Saneamento.PADRAO;
        Saneamento saneamento = new Saneamento(
                l.bool(sa, "saneamento.", "tirarAgua", ps.tirarAgua()),
                l.textos(sa, "saneamento.", "limparNbt", ps.limparNbt(), 128, 128));

        JsonObject te = l.obj(o, "teste");
        Teste pt = Teste.PADRAO;
        Teste teste = new Teste(
                l.bool(te, "teste.", "autorPodeTestar", pt.autorPodeTestar()),
                l.faixa(te, "teste.", "cooldownMinutos", pt.cooldownMinutos(), 0, 1440),
                l.faixa(te, "teste.", "minutosMaximos", pt.minutosMaximos(), 1, 120));

        JsonObject re = l.obj(o, "revisao");
        Revisao pr = Revisao.PADRAO;
        Revisao revisao = new Revisao(
                l.texto(re, "revisao.", "permissao", pr.permissao(), 128),
                l.faixa(re, "revisao.", "nivelOp", pr.nivelOp(), 0, 4),
                l.bool(re, "revisao.", "avisarStaffOnline", pr.avisarStaffOnline()),
                l.textos(re, "revisao.", "motivosRapidos", pr.motivosRapidos(), 16, 256));

        JsonObject li = l.obj(o, "lixeira");
        Lixeira lixeira = new Lixeira(l.faixa(li, "lixeira.", "diasGuardar", Lixeira.PADRAO.diasGuardar(), 0, 3650));

        return new ArenasComunidadeConfig(ativo, enviar, nome, validacao, saneamento, teste, revisao, lixeira);
    }

    /** Mantém só ids de dimensão válidos, em minúsculas; se nenhum sobra, volta ao padrão. */
    private static List<String> dimensoes(List<String> l, List<String> av) {
        List<String> r = new ArrayList<>();
        for (String s : l) {
            String d = s.trim().toLowerCase(Locale.ROOT);
            // For example, " Minecraft:The_Nether " becomes "minecraft:the_nether" and is kept,
            // while "overworld" has no namespace and is dropped with a warning.
            if (d.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) r.add(d);
            else av.add("enviar.dimensoes: '" + s + "' não é uma dimensão (ex.: minecraft:overworld); ignorada");
        }
        // This also covers an explicit [] coming from textos, so Enviar never ends up with zero
        // dimensions.
        if (r.isEmpty()) {
            av.add("enviar.dimensoes vazia: usando o padrão " + Enviar.PADRAO.dimensoes());
            return Enviar.PADRAO.dimensoes();
        }
        return List.copyOf(r);
    }

    private static String regex(String s, String padrao, List<String> av) {
        try {
            // Compiled only to check the syntax: the string is returned, not the Pattern, and the
            // warning carries the parser's own description of the error.
            Pattern.compile(s);
            return s;
        } catch (PatternSyntaxException e) {
            av.add("nome.caracteres não é uma expressão válida (" + e.getDescription() + "): usando o padrão");
            return padrao;
        }
    }

    /** Formato desconhecido e nome de marcador inválido são ignorados com aviso. */
    private static Map<String, List<String>> extras(JsonObject o, List<String> av) {
        if (o == null) return Map.of();
        Map<String, List<String>> r = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            // Keys are compared after trimming and lowercasing, so keys that differ only in case
            // or spaces name the same format, and a later one with valid names replaces the
            // earlier one in r.
            String f = e.getKey().trim().toLowerCase(Locale.ROOT);
            if (!ArenasIds.FORMATOS.contains(f)) {
                av.add("validacao.marcadoresExtras: formato '" + e.getKey() + "' desconhecido; ignorado");
                continue;
            }
            List<String> nomes = new ArrayList<>();
            if (!e.getValue().isJsonArray()) {
                av.add("validacao.marcadoresExtras." + f + ": precisa ser uma lista; ignorado");
            } else {
                for (JsonElement x : e.getValue().getAsJsonArray()) {
                    // Primitive items, numbers included, are read as text, trimmed and lowercased
                    // before ArenasNomes.nomeValido decides whether to keep them.
                    String n = x.isJsonPrimitive() ? x.getAsString().trim().toLowerCase(Locale.ROOT) : "";
                    if (ArenasNomes.nomeValido(n)) nomes.add(n);
                    else av.add("validacao.marcadoresExtras." + f + ": '" + x + "' não é um nome de marcador; ignorado");
                }
            }
            // A format whose value is not an array, or has no valid names, is left out entirely
            // rather than mapped to an empty list.
            if (!nomes.isEmpty()) r.put(f, List.copyOf(nomes));
        }
        return Map.copyOf(r);
    }

    private static JsonArray lista(List<String> l) {
        JsonArray a = new JsonArray();
        for (String s : l) a.add(s);
        return a;
    }

    /** Lê campos tolerando valor errado: usa o padrão e avisa. */
    private record Leitor(List<String> av) {
        /** Objeto, ou null se ausente ou inválido. */
        JsonObject obj(JsonObject o, String k) {
            // Every Leitor reader starts this way: a null object, or a missing or JSON-null key,
            // counts as absent and gives the default without a warning.
            JsonElement e = o == null ? null : o.get(k);
            if (e == null || e.isJsonNull()) return null;
            if (!e.isJsonObject()) {
                av.add(k + " precisa ser um objeto {...}: usando os padrões");
                return null;
            }
            return e.getAsJsonObject();
        }

        boolean bool(JsonObject o, String c, String k, boolean padrao) {
            JsonElement e = o == null ? null : o.get(k);
            if (e == null || e.isJsonNull()) return padrao;
            // Only a real JSON boolean is accepted; the string "true" or the number 1 adds a
            // warning and returns the default.
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) {
                av.add(c + k + " = " + e + " não é true/false: usando " + padrao);
                return padrao;
            }
            return e.getAsBoolean();
        }

        /** Inteiro dentro da faixa; fora entalha no limite, não descarta. */
        int faixa(JsonObject o, String c, String k, int padrao, int min, int max) {
            JsonElement e = o == null ? null : o.get(k);
            if (e == null || e.isJsonNull()) return padrao;
            long v;
            try {
                // Non-numbers go through the same catch as failed conversions, so "10" written as
                // a string warns and keeps the default instead of being parsed.
                if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new NumberFormatException();
                // Reading as long lets values past the int range be compared and clamped:
                // 3000000000 for maxNaFila (1..500) gives 500.
                v = e.getAsLong();
            } catch (RuntimeException naoNumero) {
                av.add(c + k + " = " + e + " não é um número inteiro: usando " + padrao);
                return padrao;
            }
            if (v < min || v > max) {
                // For example, maxPendentes 30 in 1..20 gives max(1, min(20, 30)) = 20, and -5
                // gives 1. The cast comes after clamping, so the result fits in an int.
                int x = (int) Math.max(min, Math.min(max, v));
                av.add(c + k + " = " + v + " fora de " + min + ".." + max + ": usando " + x);
                return x;
            }
            return (int) v;
        }

        String texto(JsonObject o, String c, String k, String padrao, int max) {
            JsonElement e = o == null ? null : o.get(k);
            if (e == null || e.isJsonNull()) return padrao;
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
                av.add(c + k + " precisa ser um texto: usando o padrão");
                return padrao;
            }
            // Trimming happens before the length check, so leading and trailing spaces don't count
            // toward max.
            String s = e.getAsString().trim();
            if (s.length() > max) {
                av.add(c + k + " passa de " + max + " caracteres: cortado");
                // For example, a 300-character caracteres is cut to its first 256 characters. The
                // cut regex may then fail to compile, and regex() falls back to the default.
                s = s.substring(0, max);
            }
            return s;
        }

        List<String> textos(JsonObject o, String c, String k, List<String> padrao, int maxItens, int maxLen) {
            JsonElement e = o == null ? null : o.get(k);
            if (e == null || e.isJsonNull()) return padrao;
            if (!e.isJsonArray()) {
                av.add(c + k + " precisa ser uma lista [...]: usando o padrão");
                return padrao;
            }
            List<String> r = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) {
                // The check runs before each item is added, so at most maxItens items survive:
                // with a limit of 16, the 17th item triggers the warning and ends the loop.
                if (r.size() >= maxItens) {
                    av.add(c + k + ": mais de " + maxItens + " itens; o resto foi ignorado");
                    break;
                }
                if (!x.isJsonPrimitive()) {
                    av.add(c + k + ": item " + x + " ignorado (não é texto)");
                    continue;
                }
                String s = x.getAsString().trim();
                // Empty or blank items are dropped without a warning and don't count toward
                // maxItens.
                if (s.isEmpty()) continue;
                // Items longer than maxLen are cut to that length with no warning, unlike in
                // texto.
                r.add(s.length() > maxLen ? s.substring(0, maxLen) : s);
            }
            return List.copyOf(r);
        }
    }
}
