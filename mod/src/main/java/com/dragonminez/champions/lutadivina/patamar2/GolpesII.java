package com.dragonminez.champions.lutadivina.patamar2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * O catálogo do Patamar 2, lido do {@code golpes.json} do jar: golpes, nós e ajustes, com os nomes dos
 * clipes que disparam cada golpe.
 *
 * <p>O JSON do jar é a base; {@code config/dragonminez/luta_divina2.json}, se existir, é sobreposto por
 * cima (objeto a objeto, folha a folha: o que a config escreve vence, o resto fica).</p>
 */
public final class GolpesII {

    /** O arquivo dentro do jar, a base do catálogo. */
    public static final String ARQUIVO_JAR = "golpes.json";
    /** O arquivo da config, dentro da pasta {@code config/dragonminez/}. */
    public static final String ARQUIVO_CONFIG = "luta_divina2.json";

    /** Os tipos de número escalável de um golpe, chaves do bloco {@code numeros} do JSON. */
    public static final List<String> NUMEROS = List.of("dano", "postura", "empurra");

    /** Valor de {@code tiroDoMotor}: um tiro só. */
    public static final String UM_SO = "um_so";
    /** Valor de {@code tiroDoMotor}: soma (o padrão). */
    public static final String SOMA = "soma";

    /** id do golpe -> golpe, na ordem do JSON. */
    public final Map<String, Golpe> golpes;
    /** id do nó -> nó. */
    public final Map<String, Golpe> nos;
    /** Os ajustes lidos do bloco {@code ajustes}. */
    public final Ajustes ajustes;

    /** nome-de-clipe -> o golpe que o dispara. */
    private final Map<String, Golpe> porClipe;

    /** A lista ordenada dos clipes do catálogo do jar, calculada uma vez. */
    private static volatile List<String> clipesDoJar;

    /** O catálogo só do jar, lido uma vez e guardado. */
    private static volatile GolpesII jarGuardado;

    /** O catálogo ativo: o jar com a config sobreposta. */
    private static volatile GolpesII atual;

    /**
     * Moves are read in JSON order, and entries that are not objects are skipped. Only moves
     * register clips for lookup, so doClipe never returns a node.
     */
    private GolpesII(JsonObject raiz) {
        Map<String, Golpe> g = new LinkedHashMap<>();
        Map<String, Golpe> c = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : (raiz != null && raiz.has("golpes") && raiz.get("golpes").isJsonObject()
                ? raiz.getAsJsonObject("golpes") : new JsonObject()).entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            Golpe golpe = new Golpe(e.getKey(), e.getValue().getAsJsonObject());
            g.put(golpe.id, golpe);
            // When two moves list the same clip, the first one in JSON order keeps it.
            for (String clipe : golpe.clipes) c.putIfAbsent(clipe, golpe);
        }
        Map<String, Golpe> n = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : (raiz != null && raiz.has("nos") && raiz.get("nos").isJsonObject()
                ? raiz.getAsJsonObject("nos") : new JsonObject()).entrySet()) {
            if (e.getValue().isJsonObject()) n.put(e.getKey(), new Golpe(e.getKey(), e.getValue().getAsJsonObject()));
        }
        golpes = Collections.unmodifiableMap(g);
        nos = Collections.unmodifiableMap(n);
        porClipe = Collections.unmodifiableMap(c);
        ajustes = new Ajustes(raiz != null && raiz.has("ajustes") && raiz.get("ajustes").isJsonObject()
                ? raiz.getAsJsonObject("ajustes") : new JsonObject());
    }

    /** O golpe pelo id (sem diferença de maiúsculas), ou {@code null}. */
    public Golpe golpe(String id) {
        // Keys are stored exactly as written in the JSON, so only ids written in lowercase there
        // can be found.
        return id == null ? null : golpes.get(id.toLowerCase(Locale.ROOT));
    }

    /** O nó pelo id (sem diferença de maiúsculas), ou {@code null}. */
    public Golpe no(String id) {
        return id == null ? null : nos.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * O golpe que o clipe dispara. Um clipe terminado em {@code _cima} sem golpe próprio cai no clipe
     * sem o sufixo. Nulo, vazio ou desconhecido dá {@code null}.
     */
    public Golpe doClipe(String clipe) {
        if (clipe == null || clipe.isEmpty()) return null;
        Golpe g = porClipe.get(clipe);
        // Example: "x_cima" with no move of its own falls back to the move of "x". Only one suffix
        // is stripped.
        if (g == null && clipe.endsWith("_cima"))
            g = porClipe.get(clipe.substring(0, clipe.length() - "_cima".length()));
        return g;
    }

    /** Todos os golpes de uma raça, na ordem do JSON. */
    public List<Golpe> daRaca(String raca) {
        List<Golpe> out = new ArrayList<>();
        // A null raca matches nothing and gives an empty list.
        for (Golpe g : golpes.values()) if (g.raca.equalsIgnoreCase(raca)) out.add(g);
        return out;
    }

    /** O catálogo só do jar, sem a config por cima; lido na primeira chamada e guardado. */
    public static GolpesII doJarGuardado() {
        GolpesII g = jarGuardado;
        if (g == null) jarGuardado = g = doJar();
        return g;
    }

    /**
     * Os nomes dos clipes do catálogo do jar, sem repetição: primeiro os dos golpes, depois os dos nós,
     * na ordem do JSON.
     */
    public static List<String> clipesDoJar() {
        // Built from the jar catalog only, so config overrides never shift the indices. Any two
        // sides with the same jar agree on them. A repeated clip keeps its first position.
        List<String> lista = clipesDoJar;
        if (lista == null) {
            List<String> ordenados = new ArrayList<>();
            for (Golpe g : doJarGuardado().golpes.values())
                for (String clipe : g.clipes) if (!ordenados.contains(clipe)) ordenados.add(clipe);
            for (Golpe no : doJarGuardado().nos.values())
                for (String clipe : no.clipes) if (!ordenados.contains(clipe)) ordenados.add(clipe);
            clipesDoJar = lista = Collections.unmodifiableList(ordenados);
        }
        return lista;
    }

    /** O clipe do índice na lista do jar, ou nulo. */
    public static String clipeDoIndice(int indice) {
        List<String> lista = clipesDoJar();
        // A negative or out-of-range index gives null rather than throwing.
        return indice >= 0 && indice < lista.size() ? lista.get(indice) : null;
    }

    /** O índice do clipe na lista do jar, ou {@code -1}. */
    public static int indiceDoClipe(String clipe) {
        return clipe == null ? -1 : clipesDoJar().indexOf(clipe);
    }

    /** O motivo do último recarregar que errou ("" se foi limpo). */
    private static volatile String ultimoErro = "";

    /**
     * O catálogo ativo, carregado na primeira chamada. Se a recarga falhar, fica o catálogo só do jar e
     * a mensagem do erro em {@link #ultimoErro()}.
     */
    public static GolpesII atual() {
        GolpesII g = atual;
        if (g == null) {
            synchronized (GolpesII.class) {
                // Checked again inside the lock so only one thread loads. recarregar sets atual
                // only on success. If it failed, the jar-only catalog is used and the error
                // message is kept.
                if ((g = atual) == null) {
                    String erro = recarregar();
                    if ((g = atual) == null) atual = g = doJar();
                    ultimoErro = erro;
                }
            }
        }
        return g;
    }

    /** Troca o catálogo ativo. */
    public static void definir(GolpesII catalogo) {
        // Replaces the catalog without a lock and leaves ultimoErro alone. Passing null makes the
        // next atual() reload.
        atual = catalogo;
    }

    /** O catálogo só do jar, sem a config por cima. */
    public static GolpesII doJar() {
        return ler(textoDoJar(), null);
    }

    /**
     * O catálogo a partir do texto do jar e do texto da config. A config, se não for vazia, é sobreposta
     * por cima da base; texto do jar nulo vale como base vazia.
     */
    public static GolpesII ler(String jarJson, String configJson) {
        // The base is parsed fresh on every call, so the in-place overlay below never alters a
        // shared tree.
        JsonObject base = jarJson == null ? new JsonObject() : objeto(jarJson);
        // Blank config text means no overlay. Any other text must be a JSON object, or
        // IllegalArgumentException is thrown.
        if (configJson != null && !configJson.isBlank()) {
            sobrepor(base, objeto(configJson));
        }
        return new GolpesII(base);
    }

    /**
     * Recarrega o catálogo ativo do jar com {@code config/dragonminez/luta_divina2.json} por cima. Config
     * ausente = sem sobreposição; config com erro = mensagem, e o catálogo de antes continua.
     *
     * @return {@code ""} se deu certo, ou a mensagem do erro.
     */
    public static synchronized String recarregar() {
        try {
            String configJson = lerConfig();
            // Missing jar text gives an empty base, and the config alone then makes the catalog.
            GolpesII novo = ler(textoDoJar(), configJson);
            // Assigned only after parsing succeeds, so a failure leaves the previous catalog
            // active.
            atual = novo;
            ultimoErro = "";
            return "";
        } catch (RuntimeException | IOException e) {
            // Some exceptions carry no message. Their toString is used instead, so an error is
            // never the "" that means success.
            ultimoErro = e.getMessage() == null ? e.toString() : e.getMessage();
            return ultimoErro; // o catálogo anterior segue valendo
        }
    }

    /** O motivo do último recarregar que errou ("" se foi limpo). */
    public static String ultimoErro() {
        return ultimoErro;
    }

    /** O texto do {@link #ARQUIVO_JAR} no classloader do mod, em UTF-8, ou nulo. */
    static String textoDoJar() {
        // A null result becomes an empty base in ler.
        byte[] bytes = LutaDivinaII.ler(GolpesII.class.getClassLoader(), ARQUIVO_JAR);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** O caminho da config: {@code <pasta de configs>/dragonminez/luta_divina2.json}, ou
     *  {@code config/dragonminez/luta_divina2.json} sem o {@code FMLPaths}. */
    public static Path arquivo() {
        try {
            // The LinkageError catch covers FMLPaths not being loadable. In that case, as with a
            // null directory, a path relative to the working directory is used.
            Path configDir = FMLPaths.CONFIGDIR.get();
            if (configDir != null) return configDir.resolve("dragonminez").resolve(ARQUIVO_CONFIG);
        } catch (RuntimeException | LinkageError ignorada) {
            // sem FMLPaths: cai no caminho relativo
        }
        return Paths.get("config", "dragonminez", ARQUIVO_CONFIG);
    }

    /**
     * O texto da config, ou {@code null} se não existe. Arquivos acima de 1 MB são recusados.
     */
    private static String lerConfig() throws IOException {
        Path arquivo = arquivo();
        // A directory or a missing file both count as no config.
        if (!Files.isRegularFile(arquivo)) return null;
        // The limit is 1,000,000 bytes. It is thrown as IllegalArgumentException so recarregar
        // reports it the same way as a parse error.
        if (Files.size(arquivo) > 1_000_000L)
            throw new IllegalArgumentException(ARQUIVO_CONFIG + " maior que 1 MB");
        return Files.readString(arquivo, StandardCharsets.UTF_8);
    }

    /** O JSON de {@code texto} como {@link JsonObject}; texto inválido ou topo que não é objeto lança
     *  {@link IllegalArgumentException}. */
    private static JsonObject objeto(String texto) {
        JsonElement el;
        // Parser failures are rewrapped so every bad-config error reaches recarregar as one
        // exception type with a short message.
        try {
            el = JsonParser.parseString(texto);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("JSON inválido: " + e.getMessage());
        }
        if (el != null && el.isJsonObject()) return el.getAsJsonObject();
        throw new IllegalArgumentException("o topo tem de ser um objeto");
    }

    /**
     * Sobrepõe {@code sobre} em {@code base}, in-place: objeto a objeto, folha a folha. O que {@code sobre}
     * escreve vence, o resto fica como veio da base.
     */
    static void sobrepor(JsonObject base, JsonObject sobre) {
        for (Map.Entry<String, JsonElement> e : sobre.entrySet()) {
            JsonElement v = e.getValue();
            // Only an object meeting an object recurses. Arrays and scalars replace the base value
            // whole. Example: base {"a":{"x":1,"y":2}} overlaid with {"a":{"y":5},"b":3} becomes
            // {"a":{"x":1,"y":5},"b":3}.
            if (v.isJsonObject() && base.has(e.getKey()) && base.get(e.getKey()).isJsonObject()) {
                sobrepor(base.getAsJsonObject(e.getKey()), v.getAsJsonObject());
            } else {
                // Copied so later changes to base never reach the config tree. A JSON null here
                // replaces the value, and the tolerant readers then treat that key as absent.
                base.add(e.getKey(), v.deepCopy());
            }
        }
    }

    /**
     * Golpe ou nó do catálogo.
     */
    public static final class Golpe {
        public final String id;
        /** A raça do golpe, ou {@code ""}. */
        public final String raca;
        /** O estilo do golpe, ou {@code ""}. */
        public final String estilo;
        /** O tipo: {@code no}, {@code propriedade} ou outro. */
        public final String tipo;
        /** Os clipes que disparam o golpe. */
        public final List<String> clipes;
        /** Os slots do golpe. */
        public final List<String> slots;
        /** Os números do bloco {@code numeros} (ver {@link #NUMEROS}). */
        public final Map<String, Double> numeros;
        /** O bloco {@code motor} inteiro do golpe, copiado; vazio se ausente. */
        public final JsonObject motor;
        /** {@link #UM_SO} ou {@link #SOMA}. */
        public final String tiroDoMotor;

        Golpe(String id, JsonObject o) {
            this.id = id;
            this.raca = txt(o, "raca");
            this.estilo = txt(o, "estilo");
            this.tipo = txt(o, "tipo");
            this.clipes = lista(o, "clipes");
            this.slots = lista(o, "slots");
            Map<String, Double> ns = new LinkedHashMap<>();
            // Non-numeric entries are dropped. Keys are not limited to those in NUMEROS.
            JsonObject numeros = o.has("numeros") && o.get("numeros").isJsonObject()
                    ? o.getAsJsonObject("numeros") : new JsonObject();
            for (Map.Entry<String, JsonElement> e : numeros.entrySet()) {
                if (e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isNumber())
                    ns.put(e.getKey(), e.getValue().getAsDouble());
            }
            this.numeros = Collections.unmodifiableMap(ns);
            // Deep-copied so this block shares no nodes with the parsed tree.
            this.motor = o.has("motor") && o.get("motor").isJsonObject()
                    ? o.getAsJsonObject("motor").deepCopy() : new JsonObject();
            // Only "um_so", ignoring case and surrounding spaces, selects a single shot. A missing
            // or any other value means SOMA.
            this.tiroDoMotor = UM_SO.equalsIgnoreCase(txt(o, "tiroDoMotor").trim()) ? UM_SO : SOMA;
        }

        /** Se o motor dá um tiro só. */
        public boolean umTiroSo() { return UM_SO.equals(tiroDoMotor); }

        /**
         * An exact, case-sensitive match, unlike tiroDoMotor.
         */
        public boolean doNo() { return "no".equals(tipo); }

        /** Se o tipo é {@code propriedade}. */
        public boolean propriedade() { return "propriedade".equals(tipo); }

        /** Se o golpe tem algum clipe. */
        public boolean temClipe() { return !clipes.isEmpty(); }

        /** A chave de tradução: {@code patamar2.<raça>.propriedade.<id>}, {@code patamar2.<raça>.no.<id>}
         *  ou {@code patamar2.<raça>.golpe.<id>}. */
        public String chaveTexto() {
            // propriedade is checked before no. Example: raca "r", id "g" and tipo "no" give
            // patamar2.r.no.g. An empty raca leaves two dots in a row.
            return "patamar2." + raca + (propriedade() ? ".propriedade." : (doNo() ? ".no." : ".golpe.")) + id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /** Os ajustes do JSON, com padrões e limites. */
    public static final class Ajustes {
        public final int emendaJanelaMs;
        public final int tiroDeBracoMs;
        public final int poseAntesDoFimMs;
        public final int poseFaixaMin;
        public final int fechaDepoisMs;
        public final boolean avisaErro;
        public final int erroAvisaMs;
        public final int erroCorrenteMs;
        public final boolean agulhaNoElo;
        public final int poseEnsaiadaFaixaMin;
        public final boolean fortalezaQuebra;
        public final boolean semMaosEstilo;

        Ajustes(JsonObject o) {
            // Each value is clamped after reading. For example, emendaJanelaMs 500 becomes 400 and
            // -10 becomes 0.
            emendaJanelaMs = prender(inteiro(o, "emendaJanelaMs", 90), 0, 400);
            tiroDeBracoMs = prender(inteiro(o, "tiroDeBracoMs", 600), 0, 3000);
            poseAntesDoFimMs = prender(inteiro(o, "poseAntesDoFimMs", 250), 0, 2000);
            // The faixa settings stay within 1 to 4, so 0 becomes 1.
            poseFaixaMin = prender(inteiro(o, "poseFaixaMin", 3), 1, 4);
            fechaDepoisMs = prender(inteiro(o, "fechaDepoisMs", 150), 0, 2000);
            avisaErro = sim(o, "avisaErro", true);
            erroAvisaMs = prender(inteiro(o, "erroAvisaMs", 50), 0, 1000);
            erroCorrenteMs = prender(inteiro(o, "erroCorrenteMs", 900), 0, 3000);
            agulhaNoElo = sim(o, "agulhaNoElo", true);
            poseEnsaiadaFaixaMin = prender(inteiro(o, "poseEnsaiadaFaixaMin", 2), 1, 4);
            fortalezaQuebra = sim(o, "fortalezaQuebra", true);
            semMaosEstilo = sim(o, "semMaosEstilo", true);
        }
    }

    /* ── leitores tolerantes: chave ausente/malformada = padrão, nunca uma exceção ── */
    private static String txt(JsonObject o, String k) {
        // A number or boolean gives its text, so 5 gives "5". Arrays, objects and null give "".
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    private static List<String> lista(JsonObject o, String k) {
        List<String> out = new ArrayList<>();
        if (o.has(k) && o.get(k).isJsonArray())
            for (JsonElement e : o.getAsJsonArray(k)) if (e.isJsonPrimitive()) out.add(e.getAsString());
        return Collections.unmodifiableList(out);
    }

    private static int inteiro(JsonObject o, String k, int d) {
        try {
            // Text that is not a number throws inside getAsInt and falls back to the default.
            return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsInt() : d;
        } catch (RuntimeException ignorada) {
            return d; // valor inválido no JSON: vale o padrão
        }
    }

    private static boolean sim(JsonObject o, String k, boolean d) {
        try {
            // A primitive that is not a boolean does not fall back. It is parsed as text, so only
            // "true" in any case gives true, and 1 or "yes" give false.
            return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsBoolean() : d;
        } catch (RuntimeException ignorada) {
            return d;
        }
    }

    private static int prender(int valor, int min, int max) {
        return Math.max(min, Math.min(max, valor));
    }
}
