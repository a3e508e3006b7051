/*
 * Loads a scene file and answers cutscene queries from it. The file holds transformation scenes as
 * JSON, together with lookup tables that map races, forms and tiers to scene ids. The constructor
 * checks the format, converts numbers in place, and pulls out the sections and the exclusive-form
 * registry once. The static instalar methods clear TfCena's cache and then register an instance
 * with TransformacaoCenas and its table with TransformacaoCatalogo. Each query reads the scene
 * object and delegates to TfCena. Any runtime failure is recorded per scene, and the query falls
 * back to CenasProvisorias or a neutral value.
 */
package com.dragonminez.champions.transformation.motor;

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

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

public final class TransformacaoInterprete implements TransformacaoCenas {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Classpath path that doClasspath reads. It points at the same file as LOCAL, which is read
     * through the resource manager.
     */
    public static final String RECURSO = "/assets/dragonminez/cinematic/transformacoes/cenas.json";

    public static final ResourceLocation LOCAL =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "cinematic/transformacoes/cenas.json");

    /**
     * The only "formato" value the constructor accepts. A missing or non-numeric value reads as
     * NaN and is rejected too.
     */
    public static final int FORMATO = 1;


    /**
     * The whole parsed root, already converted by TfJson.numerosProntos. The sections below are
     * views into it.
     */
    private final JsonObject dados;
    private final JsonObject cenas;
    /**
     * Optional sections default to an empty object, so lookups on them return null instead of
     * throwing.
     */
    private final JsonObject formas;
    private final JsonObject primeiraVez;
    private final JsonObject semCena;
    private final JsonObject porTier;
    /**
     * Stays null when the file has no "clipes" object. doMotor(Ctx) then leaves the context's
     * clips untouched.
     */
    private final JsonObject clipes;
    private final String versao;
    /**
     * Both sets come from textos: insertion-ordered, duplicates dropped, unmodifiable.
     */
    private final Set<String> familias;
    private final Set<String> exclusivas;
    /**
     * Maps a catalog key built from "raca/grupo/forma" to the id of the exclusive scene that owns
     * it.
     */
    private final Map<String, String> registro;

    /**
     * Scenes that have thrown once. It is concurrent because queries may arrive from several
     * threads. It is kept per instance, so installing a new interpreter starts it empty.
     */
    private final Set<String> falhas = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public TransformacaoInterprete(JsonObject dados) {
        if (dados == null || !(dados.get("cenas") instanceof JsonObject)) {
            throw new IllegalArgumentException("cenas.json sem o objeto \"cenas\"");
        }
        // A missing key gives NaN, and NaN != FORMATO, so files without a version are rejected.
        double formato = TfJson.num(dados, "formato");
        if (formato != FORMATO) {
            throw new IllegalArgumentException(
                    "cenas.json no formato " + TfJson.get(dados, "formato") + " (este Java lê o " + FORMATO + ")");
        }
        // Mutates dados in place. It must run before the sections are taken so that every scene
        // sees converted numbers.
        TfJson.numerosProntos(dados);
        this.dados = dados;
        this.cenas = dados.getAsJsonObject("cenas");
        this.formas = objeto(dados, "formas");
        this.primeiraVez = objeto(dados, "primeiraVez");
        this.semCena = objeto(dados, "semCena");
        this.porTier = objeto(dados, "porTier");
        this.clipes = (dados.get("clipes") instanceof JsonObject c) ? c : null;
        this.versao = TfJson.texto(dados, "versao", "");
        this.familias = textos(dados, "familias");
        this.exclusivas = textos(dados, "exclusivas");

        // Each "formas" entry is split on "/" with limit -1, so trailing empty parts are kept, and
        // absent parts become null. For example, "saiyajin/ssj" gives raca "saiyajin", grupo "ssj"
        // and forma null. When two scenes claim the same key, the later one overwrites the
        // earlier. A scene's own "id" takes precedence over its key in "exclusivas".
        Map<String, String> reg = new HashMap<>();
        for (String id : this.exclusivas) {
            JsonObject c = cena(id);
            if (c == null || !TfJson.ehLista(TfJson.get(c, "formas"))) continue;
            for (JsonElement f : TfJson.lista(c, "formas")) {
                if (!TfJson.ehTexto(f)) continue;
                String[] p = f.getAsString().split("/", -1);
                reg.put(TransformacaoCatalogo.chave(p[0], p.length > 1 ? p[1] : null, p.length > 2 ? p[2] : null),
                        TfJson.texto(c, "id", id));
            }
        }
        this.registro = Collections.unmodifiableMap(reg);
    }

    private static JsonObject objeto(JsonObject o, String k) {
        return (o.get(k) instanceof JsonObject x) ? x : new JsonObject();
    }

    /**
     * Accepts a single string or an array. Non-string entries are skipped.
     */
    private static Set<String> textos(JsonObject o, String k) {
        Set<String> out = new LinkedHashSet<>();
        for (JsonElement e : TfJson.concat(TfJson.get(o, k))) if (TfJson.ehTexto(e)) out.add(e.getAsString());
        return Collections.unmodifiableSet(out);
    }


    /**
     * Throws IllegalArgumentException for a non-object root or a rejected file. Parser errors
     * propagate as runtime exceptions.
     */
    public static TransformacaoInterprete ler(Reader r) {
        JsonElement j = JsonParser.parseReader(r);
        if (!j.isJsonObject()) throw new IllegalArgumentException("cenas.json não é um objeto");
        return new TransformacaoInterprete(j.getAsJsonObject());
    }

    /**
     * Returns null when the resource is absent. IOException propagates to the caller.
     */
    public static TransformacaoInterprete doClasspath() throws IOException {
        try (InputStream in = TransformacaoInterprete.class.getResourceAsStream(RECURSO)) {
            if (in == null) return null;
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return ler(r);
            }
        }
    }

    /**
     * Returns false when the file is missing or cannot be read. In that case nothing is
     * registered, so whatever was installed before stays in place.
     */
    public static boolean instalar() {
        try {
            TransformacaoInterprete i = doClasspath();
            if (i == null) {
                LOGGER.warn("Transformation cutscenes: {} not found, using the provisional scene", RECURSO);
                return false;
            }
            return instalar(i);
        } catch (IOException | RuntimeException falha) {
            LOGGER.error("Transformation cutscenes: failed to read {}, using the provisional scene", RECURSO, falha);
            return false;
        }
    }

    /**
     * If the manager has no resource for LOCAL, this falls back to the classpath copy. If reading
     * or parsing fails, no registration happens and the currently installed scenes keep serving.
     */
    public static boolean instalar(ResourceManager recursos) {
        try {
            Optional<Resource> res = recursos.m_213713_(LOCAL);
            if (res.isEmpty()) return instalar();
            try (Reader r = res.get().m_215508_()) {
                return instalar(ler(r));
            }
        } catch (IOException | RuntimeException falha) {
            LOGGER.error("Transformation cutscenes: failed to read {}, keeping the current scenes", LOCAL, falha);
            return false;
        }
    }

    /**
     * Clears TfCena's cache before registering, so nothing computed from the previous file
     * survives the swap. A null argument unregisters both the scenes and the catalog table and
     * returns false.
     */
    public static boolean instalar(TransformacaoInterprete i) {
        TfCena.limparCache();
        TransformacaoCenas.registrar(i);
        TransformacaoCatalogo.registrarTabela(i == null ? null : i.tabela());
        if (i != null) {
            LOGGER.info("Transformation cutscenes: {} scenes ({} exclusive, {} families), cenas.json {}",
                    i.cenas.size(), i.exclusivas.size(), i.familias.size(), i.versao);
        }
        return i != null;
    }


    public JsonObject cena(String chave) {
        if (chave == null) return null;
        return (cenas.get(chave) instanceof JsonObject o) ? o : null;
    }

    public JsonObject dados() {
        return dados;
    }

    public String versao() {
        return versao;
    }

    /**
     * Returns a snapshot copy, so later changes to the JSON do not show through.
     */
    public Set<String> chaves() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(cenas.keySet()));
    }

    public boolean existeId(String id) {
        return id != null && (exclusivas.contains(id) || familias.contains(id));
    }

    /**
     * Each call builds a new view. All of them read the same sections of this instance.
     */
    public TransformacaoCatalogo.Tabela tabela() {
        return new TransformacaoCatalogo.Tabela() {
            public String exclusiva(String raca, String grupo, String forma, boolean pilha) {
                return registro.get(TransformacaoCatalogo.identidade(raca, grupo, forma, pilha));
            }

            // Resolution order: the "primeiraVez" entry when primeiraVez is set and the value is
            // truthy, then "formas". A "semCena" key yields "" (known, but no scene). Anything
            // else yields null (unknown).
            public String conhecida(String k, boolean primeiraVez) {
                JsonElement pv = TransformacaoInterprete.this.primeiraVez.get(k);
                if (primeiraVez && TfJson.verdade(pv)) return pv.getAsString();
                JsonElement f = TransformacaoInterprete.this.formas.get(k);
                if (TfJson.verdade(f)) return f.getAsString();
                return TransformacaoInterprete.this.semCena.has(k) ? "" : null;
            }

            public boolean temCena(String id) {
                return TransformacaoInterprete.this.cena(id) != null;
            }

            // Tries the exact race first and then the "*" wildcard. For familia "ssj", raca
            // "saiyajin" and tier 2, the keys are "ssj@saiyajin@2" and then "ssj@*@2".
            public String porTier(String familia, String raca, int tier) {
                JsonElement a = TransformacaoInterprete.this.porTier.get(familia + "@" + raca + "@" + tier);
                if (TfJson.verdade(a)) return a.getAsString();
                JsonElement b = TransformacaoInterprete.this.porTier.get(familia + "@*@" + tier);
                return TfJson.verdade(b) ? b.getAsString() : null;
            }
        };
    }

    /**
     * True for a scene object, and also for an id declared only in "exclusivas" or "familias" that
     * has no scene body.
     */
    @Override
    public boolean existe(String cena) {
        return cena(cena) != null || existeId(cena);
    }

    @Override
    public String chaveVista(String cena) {
        JsonObject c = cena(cena);
        if (c == null) return CenasProvisorias.INSTANCIA.chaveVista(cena);
        String v = TfJson.texto(c, "chaveVista");
        // The default key carries the file version, so a new "versao" makes every scene count as
        // unseen. For example, "ssj" with versao "3" becomes "ssj@3".
        return (v == null || v.isEmpty()) ? cena + "@" + versao : v;
    }

    @Override
    public Fases fases(String cena, double R, TransformacaoModo modo) {
        // This query does not consult falhas, so a scene that failed elsewhere is still retried
        // here.
        JsonObject c = cena(cena);
        if (c == null) return CenasProvisorias.INSTANCIA.fases(cena, R, modo);
        try {
            return TfCena.paraFases(TfCena.fases(c, R, doMotor(modo)));
        } catch (RuntimeException falha) {
            avisar(cena, falha);
            return CenasProvisorias.INSTANCIA.fases(cena, R, modo);
        }
    }

    @Override
    public Amostra amostrar(String cena, double t, Ctx ctx) {
        JsonObject c = cena(cena);
        if (c == null || falhas.contains(cena)) {
            return CenasProvisorias.INSTANCIA.amostrar(cena, t, ctx);
        }
        try {
            return TfCena.amostrar(c, t, doMotor(ctx));
        } catch (RuntimeException falha) {
            avisar(cena, falha);
            return CenasProvisorias.INSTANCIA.amostrar(cena, t, ctx);
        }
    }

    @Override
    public List<Som> sonsEntre(String cena, double t0, double t1, Ctx ctx) {
        JsonObject c = cena(cena);
        if (c == null || falhas.contains(cena)) {
            return CenasProvisorias.INSTANCIA.sonsEntre(cena, t0, t1, ctx);
        }
        try {
            return TfCena.sonsEntre(c, t0, t1, doMotor(ctx));
        } catch (RuntimeException falha) {
            avisar(cena, falha);
            return CenasProvisorias.INSTANCIA.sonsEntre(cena, t0, t1, ctx);
        }
    }

    /**
     * Returns null, meaning no music, when the scene exists but its "musica" has no truthy
     * "evento". With "recorte", the time is shifted by "inicio" and the gain is forced to 0. For
     * example, marca 4 and inicio 1.5 give 2.5.
     */
    @Override
    public Musica musica(String cena) {
        JsonObject c = cena(cena);
        if (c == null) return CenasProvisorias.INSTANCIA.musica(cena);
        JsonObject M = TfJson.obj(c, "musica");
        if (M == null || !TfJson.verdade(M, "evento")) return null;
        boolean recorte = TfJson.verdade(M, "recorte");
        double marca = TfJson.numOu(M, "marca", 0.0);
        double inicio = TfJson.numOu(M, "inicio", 0.0);
        return new Musica(TfJson.textoOu(M, "evento", null), marca - (recorte ? inicio : 0.0),
                recorte ? 0.0 : TfJson.numOu(M, "ganho", 0.0));
    }

    @Override
    public Musica musica(String cena, double R, TransformacaoModo modo) {
        JsonObject c = cena(cena);
        if (c == null) return CenasProvisorias.INSTANCIA.musica(cena, R, modo);
        try {
            return TfCena.musica(c, R, doMotor(modo));
        } catch (RuntimeException falha) {
            avisar(cena, falha);
            return null;
        }
    }

    /**
     * Without a usable scene there are no backgrounds. This falls back to an empty list, not to
     * the provisional scene.
     */
    @Override
    public List<Fundo> fundos(String cena, Ctx ctx) {
        JsonObject c = cena(cena);
        if (c == null || falhas.contains(cena)) return List.of();
        try {
            return TfCena.fundosDaCena(c, doMotor(ctx));
        } catch (RuntimeException falha) {
            avisar(cena, falha);
            return List.of();
        }
    }

    /**
     * 1.0 is the neutral sky value returned for missing or failed scenes.
     */
    @Override
    public double ceu(String cena, double t, Ctx ctx) {
        JsonObject c = cena(cena);
        if (c == null || falhas.contains(cena)) return 1.0;
        try {
            return TfCena.ceuEm(c, t, doMotor(ctx));
        } catch (RuntimeException falha) {
            avisar(cena, falha);
            return 1.0;
        }
    }

    @Override
    public double atenuacaoAura(String cena, double[] camPES, Ctx ctx) {
        JsonObject c = cena(cena);
        if (c == null || camPES == null || falhas.contains(cena)) return 1.0;
        try {
            return TfCena.atenuacaoAura(c, camPES, doMotor(ctx));
        } catch (RuntimeException falha) {
            avisar(cena, falha);
            return 1.0;
        }
    }

    /**
     * Read straight from the JSON without failure handling. The returned object is the live
     * section, not a copy.
     */
    @Override
    public JsonObject degraus(String cena) {
        JsonObject c = cena(cena);
        return c == null ? null : TfJson.obj(c, "degraus");
    }

    @Override
    public double[][] coresPadrao(String cena, String papel) {
        JsonObject c = cena(cena);
        if (c == null || falhas.contains(cena)) return null;
        try {
            return TfCena.coresPadrao(c, papel);
        } catch (RuntimeException falha) {
            avisar(cena, falha);
            return null;
        }
    }


    /**
     * Null means COMPLETA. PRIMEIRA_VEZ is replaced by modo.doMundo() before reaching TfCena.
     * Every other mode passes through unchanged.
     */
    private static TransformacaoModo doMotor(TransformacaoModo modo) {
        if (modo == null) return TransformacaoModo.COMPLETA;
        return modo == TransformacaoModo.PRIMEIRA_VEZ ? modo.doMundo() : modo;
    }

    /**
     * The context is copied only when the mode must change, so unchanged contexts are passed
     * through as-is. Clips from the file fill in only when the context carries none.
     */
    private Ctx doMotor(Ctx ctx) {
        Ctx c = ctx;
        if (c.modo() != doMotor(c.modo())) {
            c = new Ctx(c.R(), doMotor(c.modo()), c.s(), c.h(), c.sem(),
                    c.origem(), c.alvo(), c.chao(), c.noChao(), c.ancoras(), c.segurandoPico(), c.cadeia(),
                    c.raca(), c.grupo(), c.forma(), c.pilha(), c.segurou(), c.observador(), c.degraus(), c.clipes(),
                    c.pitch(), c.distanciaTerceira(), c.fovJogo(), c.fx(), c.t(), c.fase(), c.ciclo());
        }
        if (c.clipes() == null && clipes != null) c = c.comClipes(clipes);
        return c;
    }

    /**
     * The error is logged only the first time a scene fails. Set.add returns false after that.
     * String.valueOf turns a null name into "null" so the set can still hold it.
     */
    private void avisar(String cena, RuntimeException falha) {
        if (falhas.add(String.valueOf(cena))) {
            LOGGER.error("Transformation cutscene '{}' failed in the scene interpreter, using the provisional scene",
                    cena, falha);
        }
    }
}
