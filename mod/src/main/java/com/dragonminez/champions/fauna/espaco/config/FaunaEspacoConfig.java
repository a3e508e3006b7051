package com.dragonminez.champions.fauna.espaco.config;

import com.dragonminez.champions.fauna.espaco.Especies;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuração central da fauna por espaço, carregada de <b>um único</b> arquivo:
 * {@code fauna_espaco.json}.
 *
 * <p>O arquivo padrão é {@code <ConfigDir>/dragonminez/fauna_espaco.json} e se autocria com os defaults
 * se ausente. O {@code ativo} dele propaga por {@link FaunaEspacoChave}.
 *
 * <p>Estrutura:
 * <pre>
 * {
 *   "ativo": true,
 *   "habilitadas": { "especie": true, ... },
 *   "pop":       { ...parâmetros do ciclo/nascimento/raios + densidade por espécie e região... },
 *   "orcamento": { ...tetos por tipo, por jogador e globais, modo reduzido por jogadores/TPS... },
 *   "nivel":     { "teto": ..., "profundezas_bonus": ... },
 *   "rede":      { "lista_ms": ..., ... }
 * }
 * </pre>
 */
public final class FaunaEspacoConfig {

    private FaunaEspacoConfig() {}

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/FaunaEspaco");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** O único arquivo da fauna por espaço. */
    public static final String ARQUIVO = "fauna_espaco.json";
    /** Padrão do mestre: a fauna começa LIGADA. */
    public static final boolean ATIVO_PADRAO = true;

    /**
     * Volatile so unsynchronized readers see a whole replaced root. Loads swap the reference and
     * do not mutate the old object.
     */
    private static volatile JsonObject raiz = new JsonObject();
    private static volatile Path arquivo;
    private static volatile String ultimoErro = "";
    private static volatile String ultimosAvisos = "";

    /** Quem precisa re-derivar o próprio estado DEPOIS de uma carga ou recarga válida. */
    private static final List<Runnable> AO_RECARREGAR = new CopyOnWriteArrayList<>();

    /** Um validador POR seção: recebe a seção e acrescenta as mensagens de erro na lista. */
    public interface Validador {
        /**
         * Implementations append messages to erros. Any message added refuses the file.
         */
        void validar(JsonObject secao, List<String> erros);
    }

    /** Resultado da validação: erros recusam o arquivo, avisos não. */
    public record Validacao(List<String> erros, List<String> avisos) {}

    private static final Map<String, Supplier<JsonObject>> PADROES = new ConcurrentHashMap<>();
    private static final Map<String, Validador> VALIDADORES = new ConcurrentHashMap<>();

    /** @return a raiz do arquivo principal (nunca nula). */
    public static JsonObject raiz() { return raiz; }

    /** Substitui a raiz; nula vira um objeto vazio. */
    public static void definirRaiz(JsonObject j) { raiz = j == null ? new JsonObject() : j; }

    // =====================================================================================
    // Helpers de leitura lenientes (default quando a chave falta/está errada)
    // =====================================================================================

    public static JsonObject secao(String nome) {
        JsonElement e = raiz.get(nome);
        // A missing or non-object section reads as an empty object, so every helper below falls
        // back to its default.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    public static double numero(String secao, String campo, double padrao) {
        JsonElement e = secao(secao).get(campo);
        // Non-finite values fall back to padrao, so callers never receive NaN or infinity from
        // this helper.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                && Double.isFinite(e.getAsDouble()) ? e.getAsDouble() : padrao;
    }

    public static long inteiro(String secao, String campo, long padrao) {
        JsonElement e = secao(secao).get(campo);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsLong() : padrao;
    }

    public static boolean logico(String secao, String campo, boolean padrao) {
        JsonElement e = secao(secao).get(campo);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : padrao;
    }

    public static String texto(String secao, String campo, String padrao) {
        JsonElement e = secao(secao).get(campo);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : padrao;
    }

    /** Lista de strings; leniente (entradas não-string ignoradas, vazio cai no {@code padrao}). */
    public static List<String> lista(String secao, String campo, List<String> padrao) {
        JsonElement e = secao(secao).get(campo);
        if (e == null || !e.isJsonArray()) return padrao;
        List<String> saida = new ArrayList<>();
        for (JsonElement x : e.getAsJsonArray()) {
            if (x.isJsonPrimitive() && x.getAsJsonPrimitive().isString()) saida.add(x.getAsString());
        }
        // An empty array, or one with no strings in it, returns padrao. The file therefore cannot
        // express an empty list.
        return saida.isEmpty() ? padrao : saida;
    }

    public static JsonObject objeto(String secao, String campo) {
        JsonElement e = secao(secao).get(campo);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    // =====================================================================================
    // Ativo / habilitadas (mestres do recurso)
    // =====================================================================================

    /** Liga/desliga POR ESPÉCIE. Sem entrada (ou entrada não booleana) → habilitada. */
    public static boolean habilitada(String especieId) {
        JsonElement h = raiz.get("habilitadas");
        if (h == null || !h.isJsonObject()) return true;
        JsonElement e = h.getAsJsonObject().get(especieId);
        // Only an explicit false disables a species. A missing entry, or any non-boolean value,
        // leaves it enabled.
        return e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean() || e.getAsBoolean();
    }

    /** O {@code ativo} declarado no arquivo (o mestre global); ausente → ligado. */
    public static boolean ativoNoArquivo() {
        JsonElement e = raiz.get("ativo");
        // validar() refuses a non-boolean ativo, so in an applied raiz this default applies only
        // when the key is missing.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : true;
    }

    // =====================================================================================
    // Localização e carga
    // =====================================================================================

    public static Path arquivoPadrao() { return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(ARQUIVO); }
    public static Path arquivo() { return arquivo; }
    public static String ultimoErro() { return ultimoErro; }
    /** Inconsistências NÃO fatais do último carregamento, juntas por "; ". */
    public static String ultimosAvisos() { return ultimosAvisos; }

    /** Carga no BOOT a partir do {@code caminho}: cria o arquivo com os padrões se faltar, VALIDA antes de
     *  aplicar e, com qualquer defeito, desliga a fauna. Retorna "" se carregou, mensagem se recusou. */
    public static synchronized String carregar(Path caminho) {
        // This is kept even when the boot load is refused, so that recarregar() can retry the same
        // path after the file is edited.
        arquivo = caminho;
        JsonObject lido;
        try {
            if (!Files.exists(caminho)) {
                // getParent() is null for a bare file name, and then there is no directory to
                // create.
                if (caminho.getParent() != null) Files.createDirectories(caminho.getParent());
                try {
                    // CREATE_NEW never overwrites a file. If another writer created it after the
                    // exists() check, the exception is swallowed and that file is read instead.
                    Files.writeString(caminho, GSON.toJson(padrao()), StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE_NEW);
                    LOG.info("[FaunaEspaco] criado {} com os padrões", caminho);
                } catch (FileAlreadyExistsException ignorada) {
                    // criado por outro entre o exists() e a gravação: vale o que já existe
                }
            }
            lido = ler(caminho);
        } catch (IOException | RuntimeException x) {
            return recusouNoBoot(ARQUIVO + " ilegível: " + x);
        }
        Validacao v = validar(lido);
        if (!v.erros().isEmpty()) return recusouNoBoot(String.join("\n", v.erros()));
        // The order matters. raiz is replaced only after validation passes, so readers never see a
        // refused file. The switch is set next, because ativoNoArquivo() reads the new raiz.
        // Listeners run last, so they see both.
        raiz = lido;
        ultimoErro = "";
        ultimosAvisos = String.join("; ", v.avisos());
        if (!ultimosAvisos.isEmpty())
            LOG.warn("[FaunaEspaco] {}: {}", ARQUIVO, ultimosAvisos);
        FaunaEspacoChave.definir(ativoNoArquivo());
        avisarRecarga();
        return "";
    }

    /** Resposta ao defeito no boot: a raiz fica vazia e a fauna DESLIGADA; o arquivo não é tocado. */
    private static String recusouNoBoot(String erro) {
        LOG.error("[FaunaEspaco] {} recusado; fauna DESLIGADA, o arquivo fica como está:\n{}", ARQUIVO, erro);
        raiz = new JsonObject();
        ultimoErro = erro;
        ultimosAvisos = "";
        // The fauna is forced off whatever the file says, because with an empty raiz
        // ativoNoArquivo() would report on.
        FaunaEspacoChave.definir(false);
        return erro;
    }

    /** Recarga a quente: VALIDA tudo antes e, recusada, mantém o último válido.
     *  Devolve "" se aplicou, mensagem se recusou. */
    public static synchronized String recarregar() {
        // Until carregar() has run there is no path to reread, so the reload is refused with a
        // message.
        if (arquivo == null) return "sem arquivo: o servidor ainda não subiu";
        JsonObject lido;
        try {
            lido = ler(arquivo);
        } catch (IOException | RuntimeException x) {
            return recusou(ARQUIVO + " ilegível: " + x);
        }
        Validacao v = validar(lido);
        // On refusal raiz, the switch and ultimosAvisos keep the last valid state. Only ultimoErro
        // changes.
        if (!v.erros().isEmpty()) return recusou(String.join("\n", v.erros()));
        raiz = lido;
        ultimoErro = "";
        ultimosAvisos = String.join("; ", v.avisos());
        FaunaEspacoChave.definir(ativoNoArquivo());
        avisarRecarga();
        return "";
    }

    private static String recusou(String erro) {
        LOG.error("[FaunaEspaco] {} recusado; segue o último válido:\n{}", ARQUIVO, erro);
        ultimoErro = erro;
        return erro;
    }

    private static void avisarRecarga() {
        for (Runnable r : AO_RECARREGAR) {
            // LinkageError is caught too, so one broken listener cannot stop the remaining ones
            // from re-deriving their state.
            try { r.run(); } catch (RuntimeException | LinkageError x) {
                LOG.error("[FaunaEspaco] quem recarrega depois de {} falhou", ARQUIVO, x); }
        }
    }

    private static JsonObject ler(Path caminho) throws IOException {
        String txt = Files.readString(caminho, StandardCharsets.UTF_8);
        // Editors may prepend a UTF-8 BOM, so it is stripped before parsing. Without this the text
        // would not begin with the JSON object.
        if (!txt.isEmpty() && txt.charAt(0) == '\ufeff') txt = txt.substring(1); // BOM de editor
        JsonElement e = JsonParser.parseString(txt);
        if (e == null || !e.isJsonObject()) throw new IllegalArgumentException("o arquivo não é um objeto JSON");
        return e.getAsJsonObject();
    }

    /**
     * One range rule: section, field, and inclusive minimum and maximum.
     */
    private record N(String secao, String campo, double min, double max) {}
    private static N n(String s, String c, double min, double max) { return new N(s, c, min, max); }

    /** Faixas de TODO numérico conhecido. Campo fora da lista passa sem checagem de faixa. */
    private static final List<N> NUMEROS = List.of(
            n("pop", "ciclo_ms", 100, 60_000),
            n("pop", "renasce_min", 0, 10_080),
            n("pop", "y_sem_vida", -30_000, 0),
            n("pop", "profundezas_topo", -30_000, 0),
            n("pop", "ver_raio", 0, 512),
            n("pop", "nascer_por_ciclo", 0, 200),
            n("pop", "ate_ms", 0.1, 50.0),
            n("pop", "raio_nascer_pequena", 8, 512),
            n("pop", "raio_sumir_pequena", 16, 768),
            n("pop", "raio_nascer_passivo", 8, 768),
            n("pop", "raio_sumir_passivo", 16, 1024),
            n("pop", "raio_nascer_media", 8, 768),
            n("pop", "raio_sumir_media", 16, 1024),
            n("orcamento", "pequena_jogador", 0, 200),
            n("orcamento", "pequena_global", 0, 5000),
            n("orcamento", "media_jogador", 0, 50),
            n("orcamento", "media_global", 0, 1000),
            n("orcamento", "passivo_jogador", 0, 50),
            n("orcamento", "passivo_global", 0, 200),
            n("orcamento", "grande_regiao", 0, 20),
            n("orcamento", "grande_global", 0, 50),
            n("orcamento", "reduzido_jogadores", 1, 10_000),
            n("orcamento", "reduzido_tps", 0, 20),
            n("orcamento", "reduzido_sai_jogadores", 0, 10_000),
            n("orcamento", "reduzido_sai_tps", 0, 20),
            n("orcamento", "tps_janela_seg", 1, 600),
            n("nivel", "teto", 1, 1000),
            n("nivel", "profundezas_bonus", 0, 100),
            n("rede", "lista_ms", 250, 60_000),
            n("rede", "lista_bytes", 128, 32_768),
            n("rede", "lista_alcance_max", 64, 65_536));

    public static Validacao validar(JsonObject j) {
        List<String> erros = new ArrayList<>();
        List<String> avisos = new ArrayList<>();

        JsonElement ativo = j.get("ativo");
        if (ativo != null && (!ativo.isJsonPrimitive() || !ativo.getAsJsonPrimitive().isBoolean()))
            erros.add("ativo: precisa ser true ou false");

        JsonElement hab = j.get("habilitadas");
        if (hab != null) {
            if (!hab.isJsonObject()) erros.add("habilitadas: precisa ser um objeto { especie: true|false }");
            else for (var e : hab.getAsJsonObject().entrySet()) {
                // Only a non-boolean value is an error. A boolean for an unknown species is just a
                // warning, so the file still loads.
                if (!e.getValue().isJsonPrimitive() || !e.getValue().getAsJsonPrimitive().isBoolean())
                    erros.add("habilitadas." + e.getKey() + ": precisa ser true ou false");
                else if (!Especies.chaves().contains(e.getKey()))
                    avisos.add("habilitadas." + e.getKey() + ": espécie desconhecida (ignorada)");
            }
        }

        for (N n : NUMEROS) {
            JsonElement s = j.get(n.secao());
            // A section that is missing or not an object is skipped here. A registered validator
            // for that section reports "precisa ser um objeto" later.
            if (s == null || !s.isJsonObject()) continue;
            JsonElement e = s.getAsJsonObject().get(n.campo());
            if (e == null) continue;
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
                erros.add(n.secao() + "." + n.campo() + ": precisa ser número");
                continue;
            }
            double d = e.getAsDouble();
            // no nível, teto 0 também é aceito
            boolean tetoOpcional = n.secao().equals("nivel") && n.campo().equals("teto");
            // Written as a negated range so that a NaN also counts as out of range. The only
            // exception is nivel.teto = 0, which is accepted: teto 0.5 fails with "esperado 0 ou
            // de 1.0 a 1000.0", while teto 0 passes.
            if (!(d >= n.min() && d <= n.max()) && !(tetoOpcional && d == 0)) {
                String faixa = tetoOpcional ? "esperado 0 ou de " : "fora de ";
                erros.add(n.secao() + "." + n.campo() + " = " + d + ": " + faixa + n.min() + " a " + n.max());
            }
        }

        JsonElement pop = j.get("pop");
        if (pop != null && pop.isJsonObject()) {
            JsonObject p = pop.getAsJsonObject();
            for (String porte : List.of("pequena", "passivo", "media")) {
                JsonElement a = p.get("raio_nascer_" + porte), b = p.get("raio_sumir_" + porte);
                // Checked only when both radii are numbers, because type errors are already
                // reported above. For example, raio_nascer_media 300 with raio_sumir_media 200 is
                // refused.
                if (a != null && b != null && a.isJsonPrimitive() && b.isJsonPrimitive()
                        && a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()
                        && b.getAsDouble() < a.getAsDouble())
                    erros.add("pop.raio_sumir_" + porte + " precisa ser ≥ raio_nascer_" + porte);
            }
            JsonElement den = p.get("densidade");
            if (den != null) {
                if (!den.isJsonObject()) erros.add("pop.densidade: precisa ser { especie: { regiao: grupos_por_celula } }");
                else for (var e : den.getAsJsonObject().entrySet()) {
                    if (!e.getValue().isJsonObject()) {
                        erros.add("pop.densidade." + e.getKey() + ": precisa ser objeto");
                        continue;
                    }
                    for (var r : e.getValue().getAsJsonObject().entrySet()) {
                        JsonElement v = r.getValue();
                        // Each region value must be a number from 0 to 64 inclusive. Each bad
                        // entry adds its own error.
                        if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()
                                || v.getAsDouble() < 0 || v.getAsDouble() > 64)
                            erros.add("pop.densidade." + e.getKey() + "." + r.getKey() + ": precisa ser número de 0 a 64");
                    }
                }
            }
        }

        // Registered validators run only for sections present in the file. They append to the same
        // erros list, so any message they add refuses the whole file.
        for (var e : VALIDADORES.entrySet()) {
            JsonElement s = j.get(e.getKey());
            if (s == null) continue;
            if (!s.isJsonObject()) {
                erros.add(e.getKey() + ": precisa ser um objeto");
                continue;
            }
            // An exception from a validator becomes an error instead of escaping validar(), so a
            // broken validator refuses the load rather than crashing it.
            try { e.getValue().validar(s.getAsJsonObject(), erros); }
            catch (RuntimeException x) { erros.add(e.getKey() + ": validador falhou: " + x); }
        }
        return new Validacao(erros, avisos);
    }

    /** Registra o default da seção {@code chave}, usado por {@link #padrao()}. */
    public static void padraoDaSecao(String chave, Supplier<JsonObject> padrao) {
        if (chave == null || padrao == null) return;
        PADROES.put(chave, padrao);
    }

    /** Registra o validador da seção {@code secao}, chamado por {@link #validar} quando ela existe. */
    public static void validador(String secao, Validador v) {
        if (secao == null || v == null) return;
        VALIDADORES.put(secao, v);
    }

    /** Registra algo pra re-rodar depois de uma carga ou recarga aplicada. */
    public static void aoRecarregar(Runnable r) { if (r != null && !AO_RECARREGAR.contains(r)) AO_RECARREGAR.add(r); }

    // =====================================================================================
    // Defaults embutidos
    // =====================================================================================

    /** O arquivo padrão: {@code ativo}, todas as espécies habilitadas e as seções registradas, com
     *  pop, orcamento, nivel e rede primeiro e as demais em ordem alfabética. */
    public static JsonObject padrao() {
        JsonObject j = new JsonObject();
        j.addProperty("ativo", ATIVO_PADRAO);
        JsonObject hab = new JsonObject();
        for (String id : Especies.chaves()) hab.addProperty(id, true);
        j.add("habilitadas", hab);
        Map<String, JsonObject> ordenado = new LinkedHashMap<>();
        // The fixed sections come first, but only the registered ones. The rest follow
        // alphabetically, and computeIfAbsent keeps the fixed ones from moving. For example,
        // registered rede, abc and pop give pop, rede, abc.
        for (String nome : List.of("pop", "orcamento", "nivel", "rede")) {
            Supplier<JsonObject> p = PADROES.get(nome);
            // Each supplier is called again on every padrao(), so each call builds its own
            // objects.
            if (p != null) ordenado.put(nome, p.get());
        }
        PADROES.keySet().stream().sorted()
                .forEach(nome -> ordenado.computeIfAbsent(nome, k -> PADROES.get(k).get()));
        ordenado.forEach(j::add);
        return j;
    }

}
