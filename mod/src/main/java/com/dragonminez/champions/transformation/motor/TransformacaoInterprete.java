package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.divino.visual.cena.CenasPatamar;
import com.dragonminez.champions.divino.visual.cena.CenasPatamar2;
import com.dragonminez.champions.transformation.CenasProvisorias;
import com.dragonminez.champions.transformation.TransformacaoCatalogo;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.champions.transformation.TransformacaoModo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

/**
 * Injetor do recurso {@code dragonminez:cinematic/transformacoes/cenas.json} no Motor
 * passivo de cenas.
 * <p>
 * Os {@code clipes} do recurso sobem para o contexto, e a tabela de identificacao
 * alimenta o {@link TransformacaoCatalogo}. Ids que o recurso nao declara caem em
 * {@link CenasProvisorias}.
 * <p>
 * Toda amostragem de cena passa por uma rede dentro da propria classe: uma cena que
 * falha e registrada uma vez no log, entra no conjunto de falhas e dali em diante
 * usa a cena provisoria.
 */
public final class TransformacaoInterprete implements TransformacaoCenas {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Recurso no classpath via {@link Class#getResourceAsStream(String)}. */
    public static final String RECURSO = "/assets/dragonminez/cinematic/transformacoes/cenas.json";

    /** Recurso via {@link ResourceManager}; sem ele, vale o classpath. */
    public static final ResourceLocation LOCAL =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "cinematic/transformacoes/cenas.json");

    /** Formato do esquema que esta versao do Java entende. */
    public static final int FORMATO = 1;

    private final JsonObject dados;
    private final JsonObject cenas;
    private final JsonObject formas;
    private final JsonObject primeiraVez;
    private final JsonObject semCena;
    private final JsonObject porTier;
    private final JsonObject clipes;
    private final JsonObject formasD19;
    private final String versao;
    private final Set<String> familias;
    private final Set<String> exclusivas;

    /**
     * Registro automatico: identidade ({@link TransformacaoCatalogo#identidade}) ->
     * id da cena. Montado lendo o {@code formas} de cada cena exclusiva.
     */
    private final Map<String, String> registro;

    /** Cenas cuja amostragem ja falhou; pula para a provisoria daqui em diante. */
    private final Set<String> falhas = ConcurrentHashMap.newKeySet();

    public TransformacaoInterprete(JsonObject dados) {
        // The object check comes first, so null data or a missing "cenas" fails before the format
        // is read.
        if (dados == null || !(dados.get("cenas") instanceof JsonObject))
            throw new IllegalArgumentException("cenas.json sem o objeto \"cenas\"");
        // Any "formato" other than FORMATO is rejected, whether older or newer.
        if (TfJson.num(dados, "formato") != FORMATO)
            throw new IllegalArgumentException(
                    "cenas.json no formato " + TfJson.get(dados, "formato")
                            + " (este Java l\u00ea o " + FORMATO + ")");
        // This runs on the whole root before any section is cached in fields.
        TfJson.numerosProntos(dados);
        this.dados = dados;
        this.cenas = dados.getAsJsonObject("cenas");
        this.formas = objeto(dados, "formas");
        this.primeiraVez = objeto(dados, "primeiraVez");
        this.semCena = objeto(dados, "semCena");
        this.porTier = objeto(dados, "porTier");
        this.formasD19 = objeto(dados, "formasD19");
        // Unlike the other sections, a missing or non-object "clipes" stays null rather than
        // becoming an empty object. doMotor(Ctx) relies on that null to leave the context's clips
        // alone.
        this.clipes = dados.get("clipes") instanceof JsonObject o ? o : null;
        this.versao = TfJson.texto(dados, "versao", "");
        this.familias = textos(dados, "familias");
        this.exclusivas = textos(dados, "exclusivas");

        Map<String, String> registro = new HashMap<>();
        for (String id : exclusivas) {
            JsonObject cena = cena(id);
            if (cena == null || !TfJson.ehLista(TfJson.get(cena, "formas"))) continue;
            for (JsonElement e : TfJson.lista(cena, "formas")) {
                if (!TfJson.ehTexto(e)) continue;
                // The -1 limit keeps trailing empty parts, so "raca/grupo/" yields three parts
                // with "" as the form, while "raca/grupo" yields two and the form passes as null.
                // These build different keys.
                String[] g = e.getAsString().split("/", -1);
                // A later entry with the same key overwrites an earlier one, so the last exclusive
                // scene in declared order wins. The value is the scene's own "id", or its key in
                // "cenas" when "id" is missing.
                registro.put(TransformacaoCatalogo.chave(g[0], g.length > 1 ? g[1] : null,
                        g.length > 2 ? g[2] : null), TfJson.texto(cena, "id", id));
            }
        }
        this.registro = Collections.unmodifiableMap(registro);
    }

    /**
     * A missing or non-object section becomes an empty object, so lookups never need a null check.
     */
    private static JsonObject objeto(JsonObject dados, String chave) {
        return dados.get(chave) instanceof JsonObject o ? o : new JsonObject();
    }

    /**
     * Non-text entries are skipped and duplicates collapse. The file order is kept.
     */
    private static Set<String> textos(JsonObject dados, String chave) {
        Set<String> out = new LinkedHashSet<>();
        for (JsonElement e : TfJson.concat(TfJson.get(dados, chave)))
            if (TfJson.ehTexto(e)) out.add(e.getAsString());
        return Collections.unmodifiableSet(out);
    }

    /**
     * Prepara um interprete a partir do JSON. Lanca {@link RuntimeException} se o
     * formato for desconhecido.
     */
    public static TransformacaoInterprete ler(Reader r) {
        JsonElement raiz = JsonParser.parseReader(r);
        if (!raiz.isJsonObject()) throw new IllegalArgumentException("cenas.json n\u00e3o \u00e9 um objeto");
        return new TransformacaoInterprete(raiz.getAsJsonObject());
    }

    /**
     * Le a raiz e funde as cenas de patamar divino no corpo, resolvendo as refs com
     * {@code resolver}. Recusas viram linha no log.
     */
    private static TransformacaoInterprete ler(Reader r, Function<String, Reader> resolver) {
        JsonElement raiz = JsonParser.parseReader(r);
        if (!raiz.isJsonObject()) throw new IllegalArgumentException("cenas.json não é um objeto");
        // Divine tier scenes are merged first, and the form II merge then runs on the already
        // merged body. Each merge's refusals are logged right after it runs.
        JsonObject corpo = CenasPatamar.fundir(raiz.getAsJsonObject(), resolver);
        for (String recusa : CenasPatamar.recusas())
            LOGGER.warn("Transformation cutscenes: divine tier scene refused ({})", recusa);
        corpo = CenasPatamar2.fundir(corpo, resolver);
        for (String recusa : CenasPatamar2.recusas())
            LOGGER.warn("Transformation cutscenes: divine form II scene refused ({})", recusa);
        return new TransformacaoInterprete(corpo);
    }

    /** Leitor sobre um recurso do classpath sob {@code /assets/dragonminez/}. */
    private static Reader recursoDoClasspath(String ref) {
        InputStream is = TransformacaoInterprete.class.getResourceAsStream("/assets/dragonminez/" + ref);
        return is == null ? null : new InputStreamReader(is, StandardCharsets.UTF_8);
    }

    /**
     * Le o recurso do classpath. {@code null} quando ele nao existe;
     * {@link IOException} quando existe mas nao le.
     */
    public static TransformacaoInterprete doClasspath() throws IOException {
        try (InputStream is = TransformacaoInterprete.class.getResourceAsStream(RECURSO)) {
            if (is == null) return null;
            try (Reader r = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                return ler(r, TransformacaoInterprete::recursoDoClasspath);
            }
        }
    }

    /**
     * Injeta o recurso do classpath (fallback). Nunca propaga: um arquivo ausente,
     * corrompido ou de formato novo deixa o que ja estiver registrado no lugar.
     *
     * @return {@code true} se um interprete foi instalado
     */
    public static boolean instalar() {
        try {
            TransformacaoInterprete t = doClasspath();
            if (t == null) {
                LOGGER.warn("Transformation cutscenes: {} not found, using the provisional scene", RECURSO);
                return false;
            }
            return instalar(t);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Transformation cutscenes: failed to read {}, using the provisional scene", RECURSO, e);
            return false;
        }
    }

    /**
     * Injeta o recurso descoberto pelo {@link ResourceManager}, com fallback para o
     * classpath quando ele nao o traz. O mesmo {@link ResourceManager} resolve as refs
     * de patamar (namespace {@code dragonminez}), caindo no classpath se faltarem.
     */
    public static boolean instalar(ResourceManager manager) {
        try {
            Optional<Resource> m = manager.m_213713_(LOCAL);
            // Without the file in the resource manager, the classpath copy is installed instead.
            if (m.isEmpty()) return instalar();
            // Only the root reader is closed here. Readers returned by the resolver for refs are
            // not closed in this method.
            try (Reader r = m.get().m_215508_()) {
                return instalar(ler(r, ref -> {
                    try {
                        Optional<Resource> irmao = manager.m_213713_(
                                ResourceLocation.fromNamespaceAndPath("dragonminez", ref));
                        // If the resource manager lacks the ref or fails to open it, the classpath
                        // copy is used. A ref found in neither place yields null.
                        return irmao.isPresent() ? irmao.get().m_215508_() : recursoDoClasspath(ref);
                    } catch (IOException ex) {
                        return recursoDoClasspath(ref);
                    }
                }));
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Transformation cutscenes: failed to read {}, keeping the current scenes", LOCAL, e);
            return false;
        }
    }

    /** Registra (ou remove) no Motor passivo. Derruba as amostras em cache. */
    public static boolean instalar(TransformacaoInterprete t) {
        // Caches are cleared before the new interpreter is registered, so no sample computed from
        // the previous file survives. Passing null unregisters both the scenes and the
        // identification table.
        TfCena.limparCache();
        TfAmostras.limpar();
        TransformacaoCenas.registrar(t);
        TransformacaoCatalogo.registrarTabela(t == null ? null : t.tabela());
        if (t != null)
            LOGGER.info("Transformation cutscenes: {} scenes ({} exclusive, {} families), cenas.json {}",
                    t.cenas.size(), t.exclusivas.size(), t.familias.size(), t.versao);
        return t != null;
    }

    /** A cena do id, ou {@code null} se ausente. */
    public JsonObject cena(String id) {
        if (id == null) return null;
        return cenas.get(id) instanceof JsonObject o ? o : null;
    }

    /** O recurso inteiro, como foi lido. */
    public JsonObject dados() {
        return dados;
    }

    /** A {@code versao} declarada na raiz; alimenta o fallback da chave vista. */
    public String versao() {
        return versao;
    }

    /** Todos os ids de cena do arquivo, na ordem em que vieram. */
    public Set<String> chaves() {
        // This is a snapshot copy, so later changes to the JSON do not show up in it.
        return Collections.unmodifiableSet(new LinkedHashSet<>(cenas.keySet()));
    }

    /** Se o id esta declarado entre as exclusivas ou as familias. */
    public boolean existeId(String id) {
        return id != null && (exclusivas.contains(id) || familias.contains(id));
    }

    /** A tabela de identificacao, para {@link TransformacaoCatalogo#registrarTabela}. */
    public TransformacaoCatalogo.Tabela tabela() {
        return new TransformacaoCatalogo.Tabela() {
            @Override
            public String exclusiva(String raca, String grupo, String forma, boolean primeiraVez) {
                return registro.get(TransformacaoCatalogo.identidade(raca, grupo, forma, primeiraVez));
            }

            @Override
            public String conhecida(String id, boolean primeiraVez) {
                JsonElement pv = TransformacaoInterprete.this.primeiraVez.get(id);
                // The first-time override applies only when the flag is set and the entry is
                // truthy. Otherwise the regular "formas" entry is used.
                if (primeiraVez && TfJson.verdade(pv)) return pv.getAsString();
                JsonElement g = formas.get(id);
                if (TfJson.verdade(g)) return g.getAsString();
                // Ids listed under "semCena" return "", meaning declared to have no scene. Unknown
                // ids return null.
                return semCena.has(id) ? "" : null;
            }

            @Override
            public boolean temCena(String id) {
                return cena(id) != null;
            }

            @Override
            public String d19(String forma, String chave) {
                JsonElement f = forma == null ? null : formasD19.get(forma);
                if (!(f instanceof JsonObject fo)) return null;
                JsonElement v = fo.get(chave);
                return TfJson.verdade(v) ? v.getAsString() : null;
            }

            @Override
            public String porTier(String raca, String eixo, int tier) {
                // The key has the form raca@eixo@tier, for example "saiyan@poder@2". If that is
                // not found, the next lookup tries "saiyan@*@2".
                JsonElement cav = TransformacaoInterprete.this.porTier.get(raca + "@" + eixo + "@" + tier);
                if (TfJson.verdade(cav)) return cav.getAsString();

                // Sem entrada para o eixo, vale a geral da raca ("raca@*@tier").
                JsonElement geral = TransformacaoInterprete.this.porTier.get(raca + "@*@" + tier);
                return TfJson.verdade(geral) ? geral.getAsString() : null;
            }
        };
    }

    @Override
    public boolean existe(String id) {
        // True also for ids declared in "exclusivas" or "familias" that have no entry in "cenas".
        return cena(id) != null || existeId(id);
    }

    @Override
    public String chaveVista(String id) {
        JsonObject cena = cena(id);
        if (cena == null) return CenasProvisorias.INSTANCIA.chaveVista(id);
        String base = TfJson.texto(cena, "chaveVista");
        return base == null || base.isEmpty() ? id + "@" + versao : base;
    }

    @Override
    public Fases fases(String id, double t, TransformacaoModo modo) {
        JsonObject cena = cena(id);
        if (cena == null) return CenasProvisorias.INSTANCIA.fases(id, t, modo);
        try {
            return TfCena.paraFases(TfCena.fases(cena, t, doMotor(modo)));
        } catch (RuntimeException e) {
            avisar(id, e);
            return CenasProvisorias.INSTANCIA.fases(id, t, modo);
        }
    }

    @Override
    public Amostra amostrar(String id, double t, Ctx ctx) {
        JsonObject cena = cena(id);
        // Cena ausente ou que ja falhou vai direto para a provisoria.
        if (cena == null || falhas.contains(id)) return CenasProvisorias.INSTANCIA.amostrar(id, t, ctx);
        try {
            return TfCena.amostrar(cena, t, doMotor(ctx));
        } catch (RuntimeException e) {
            avisar(id, e);
            return CenasProvisorias.INSTANCIA.amostrar(id, t, ctx);
        }
    }

    @Override
    public List<Som> sonsEntre(String id, double tAnt, double tAtual, Ctx ctx) {
        JsonObject cena = cena(id);
        if (cena == null || falhas.contains(id)) return CenasProvisorias.INSTANCIA.sonsEntre(id, tAnt, tAtual, ctx);
        try {
            return TfCena.sonsEntre(cena, tAnt, tAtual, doMotor(ctx));
        } catch (RuntimeException e) {
            avisar(id, e);
            return CenasProvisorias.INSTANCIA.sonsEntre(id, tAnt, tAtual, ctx);
        }
    }

    @Override
    public Musica musica(String id) {
        JsonObject cena = cena(id);
        if (cena == null) return CenasProvisorias.INSTANCIA.musica(id);
        JsonObject m = TfJson.obj(cena, "musica");
        // A scene without a truthy "evento" has no music. This returns null and does not fall back
        // to the provisional scene.
        if (m == null || !TfJson.verdade(m, "evento")) return null;
        // Com recorte, a marca e contada a partir do inicio e o ganho fica zerado.
        boolean recorte = TfJson.verdade(m, "recorte");
        double marca = TfJson.numOu(m, "marca", 0.0);
        double inicio = TfJson.numOu(m, "inicio", 0.0);
        return new Musica(TfJson.textoOu(m, "evento", null),
                marca - (recorte ? inicio : 0.0),
                recorte ? 0.0 : TfJson.numOu(m, "ganho", 0.0));
    }

    @Override
    public Musica musica(String id, double t, TransformacaoModo modo) {
        JsonObject cena = cena(id);
        if (cena == null) return CenasProvisorias.INSTANCIA.musica(id, t, modo);
        try {
            return TfCena.musica(cena, t, doMotor(modo));
        } catch (RuntimeException e) {
            avisar(id, e);
            // On failure this returns null, meaning no music, instead of the provisional scene's
            // music.
            return null;
        }
    }

    @Override
    public List<Fundo> fundos(String id, Ctx ctx) {
        JsonObject cena = cena(id);
        if (cena == null || falhas.contains(id)) return List.of();
        try {
            return TfCena.fundosDaCena(cena, doMotor(ctx));
        } catch (RuntimeException e) {
            avisar(id, e);
            return List.of();
        }
    }

    @Override
    public double ceu(String id, double t, Ctx ctx) {
        JsonObject cena = cena(id);
        // 1.0 is the neutral value returned when the scene is absent or has failed.
        if (cena == null || falhas.contains(id)) return 1.0;
        try {
            return TfCena.ceuEm(cena, t, doMotor(ctx));
        } catch (RuntimeException e) {
            avisar(id, e);
            return 1.0;
        }
    }

    @Override
    public double atenuacaoAura(String id, double[] partes, Ctx ctx) {
        JsonObject cena = cena(id);
        if (cena == null || partes == null || falhas.contains(id)) return 1.0;
        try {
            return TfCena.atenuacaoAura(cena, partes, doMotor(ctx));
        } catch (RuntimeException e) {
            avisar(id, e);
            return 1.0;
        }
    }

    @Override
    public JsonObject degraus(String id) {
        JsonObject cena = cena(id);
        return cena == null ? null : TfJson.obj(cena, "degraus");
    }

    /** Cores padrao da cena; {@code null} se ausente ou se a leitura falhar. */
    @Override
    public double[][] coresPadrao(String id, String padrao) {
        JsonObject cena = cena(id);
        if (cena == null || falhas.contains(id)) return null;
        try {
            return TfCena.coresPadrao(cena, padrao);
        } catch (RuntimeException e) {
            avisar(id, e);
            return null;
        }
    }

    /** Modo que o {@link TfCena} recebe: nulo vira COMPLETA e PRIMEIRA_VEZ vira o do mundo. */
    private static TransformacaoModo doMotor(TransformacaoModo modo) {
        // A null mode becomes COMPLETA, and PRIMEIRA_VEZ is replaced by its doMundo() mode.
        return modo == null ? TransformacaoModo.COMPLETA
                : modo == TransformacaoModo.PRIMEIRA_VEZ ? modo.doMundo() : modo;
    }

    /**
     * Ajusta o modo do contexto e, se ele nao trouxer clipes, coloca os clipes do
     * recurso.
     */
    private Ctx doMotor(Ctx ctx) {
        Ctx c = ctx;
        // The context is rebuilt only when the mode actually changes. The constructor lists every
        // component in order, so any new component on Ctx has to be added here too.
        if (c.modo() != doMotor(c.modo()))
            c = new Ctx(c.R(), doMotor(c.modo()), c.s(), c.h(), c.sem(), c.origem(), c.alvo(),
                    c.chao(), c.noChao(), c.ancoras(), c.segurandoPico(), c.cadeia(),
                    c.raca(), c.grupo(), c.forma(), c.pilha(), c.segurou(), c.observador(),
                    c.degraus(), c.clipes(), c.pitch(), c.distanciaTerceira(), c.fovJogo(), c.fx(),
                    c.t(), c.fase(), c.ciclo());
        // Clips already present in the context take precedence over the resource's clips.
        if (c.clipes() == null && clipes != null) c = c.comClipes(clipes);
        return c;
    }

    private void avisar(String id, RuntimeException e) {
        // Registra cada cena uma unica vez.
        if (falhas.add(String.valueOf(id)))
            LOGGER.error("Transformation cutscene '{}' failed in the scene interpreter, using the provisional scene", id, e);
    }

}
