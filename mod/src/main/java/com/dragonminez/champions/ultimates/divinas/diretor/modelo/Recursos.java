/*
 * Loads JSON assets from the classpath under /assets/dragonminez/ and caches the parsed models,
 * clip sets and paint descriptors, plus meshes derived from them, in concurrent maps. Every public
 * lookup first normalizes its path with limpo, so "dragonminez:x", "assets/dragonminez/x" and "x"
 * share one cache entry. Failed or absent loads are recorded in FALTAM or SEM_PINTURA, so a
 * missing asset is read and logged once rather than on every call. Derived meshes are cached under
 * the path plus a "#" suffix, which lets trocar evict everything built from a replaced asset;
 * limpar empties every cache.
 */
package com.dragonminez.champions.ultimates.divinas.diretor.modelo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** O armazenamento onde o Diretor lê os modelos, malhas, pinturas e clipes. */
public final class Recursos {

    private Recursos() {}

    private static final Logger LOG = LoggerFactory.getLogger("DiretorDivino");

    private static final Map<String, ModeloGeo> GEO = new ConcurrentHashMap<>();
    private static final Map<String, MalhaLisa> MALHAS = new ConcurrentHashMap<>();
    private static final Map<String, ClipesGeo> CLIPES = new ConcurrentHashMap<>();
    /**
     * Paths whose model or clip load failed; geo and clipes share this set.
     */
    private static final Set<String> FALTAM = ConcurrentHashMap.newKeySet();

    /** Os arquivos de animação do corpo, na ordem em que foram registrados. */
    private static final Set<String> ARQUIVOS_DO_CORPO = new LinkedHashSet<>();

    /** O modelo do corpo humano. */
    public static final String CORPO = "geo/entity/races/human.geo.json";

    static {
        // Registered at class load, so these two files come before any later registration in
        // lookup order.
        arquivoDoCorpo("animations/entity/races/ultimates_divinas.animation.json");
        arquivoDoCorpo("animations/entity/races/ultimate_next.animation.json");
    }

    /** Registra um arquivo de animação do corpo. */
    public static void arquivoDoCorpo(String caminho) {
        // LinkedHashSet is not thread-safe, so both registration and copying take this lock;
        // re-adding a known path keeps its original position.
        synchronized (ARQUIVOS_DO_CORPO) {
            ARQUIVOS_DO_CORPO.add(limpo(caminho));
        }
    }

    /** Os arquivos de animação do corpo conhecidos — do mais antigo para o mais novo. */
    public static Set<String> arquivosDoCorpo() {
        synchronized (ARQUIVOS_DO_CORPO) {
            // Returns a copy so callers can iterate without holding the lock while other threads
            // register files.
            return new LinkedHashSet<>(ARQUIVOS_DO_CORPO);
        }
    }

    /** Acha um clipe pelo nome, em qualquer arquivo de animação do corpo conhecido. */
    public static ClipesGeo.Clipe clipeDoCorpo(String nome) {
        if (nome == null || nome.isBlank()) return null;
        // The first file in registration order that has the clip wins, so an older file shadows a
        // newer one that uses the same clip name.
        for (String arquivo : arquivosDoCorpo()) {
            ClipesGeo.Clipe clipe = clipes(arquivo).de(nome);
            if (clipe != null) return clipe;
        }
        return null;
    }

    /**
     * Trims, then strips the namespace prefix, then the assets prefix, in that order: "
     * dragonminez:assets/dragonminez/geo/a.geo.json" becomes "geo/a.geo.json".
     */
    private static String limpo(String caminho) {
        String resultado = caminho.trim();
        if (resultado.startsWith("dragonminez:")) resultado = resultado.substring("dragonminez:".length());
        if (resultado.startsWith("assets/dragonminez/")) {
            resultado = resultado.substring("assets/dragonminez/".length());
        }
        return resultado;
    }

    public static ModeloGeo geo(String caminho) {
        String chave = limpo(caminho);
        ModeloGeo modelo = GEO.get(chave);
        // Once a key is in FALTAM, later calls return null without reading the jar again. Nothing
        // locks here, so two threads missing together may both parse, and the last put wins.
        if (modelo == null && !FALTAM.contains(chave)) {
            try {
                modelo = ModeloGeo.ler(json(chave));
                GEO.put(chave, modelo);
            } catch (Exception erro) {
                FALTAM.add(chave);
                LOG.warn("modelo {} nao carregou: {}", chave, erro.toString());
            }
        }
        return modelo;
    }

    /**
     * Largest model extent in blocks, cached per normalized path.
     */
    private static final Map<String, Double> TAMANHOS = new ConcurrentHashMap<>();

    /** A maior extensão do modelo, em blocos, pela malha lisa; 1 quando não há malha. */
    public static double tamanho(String caminho) {
        // pos holds flat x,y,z triples, so i % 3 selects the axis. For vertices (0,0,0) and
        // (8,32,4), the extents are 8, 32 and 4; the largest is 32, and 32 / 16 gives 2.0 blocks.
        return TAMANHOS.computeIfAbsent(limpo(caminho), chave -> {
            MalhaLisa lisa = malha(chave);
            if (lisa == null || lisa.pos.length < 3) return 1.0;
            float[] mn = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
            float[] mx = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (int i = 0; i < lisa.pos.length; i++) {
                mn[i % 3] = Math.min(mn[i % 3], lisa.pos[i]);
                mx[i % 3] = Math.max(mx[i % 3], lisa.pos[i]);
            }
            float extensao = Math.max(mx[0] - mn[0], Math.max(mx[1] - mn[1], mx[2] - mn[2]));
            // Model units are divided by 16 per block, and the result is floored at 0.05, so a
            // flat or single-point mesh never yields zero.
            return Math.max(0.05, extensao / 16.0);
        }).doubleValue();
    }

    public static MalhaLisa malha(String caminho) {
        ModeloGeo modelo = geo(caminho);
        // When the model names a different model in lisa, that model's smooth mesh is rebound to
        // this model's bones and cached under "#lisa". The self-reference check stops malha from
        // recursing on its own path.
        if (modelo != null && modelo.lisa != null && !limpo(modelo.lisa).equals(limpo(caminho))) {
            ModeloGeo modeloEscala = geo(modelo.lisa);
            MalhaLisa escala = modeloEscala == null ? null : malha(modelo.lisa);
            if (escala != null) {
                return MALHAS.computeIfAbsent(limpo(caminho) + "#lisa", chave -> escala.nosOssosDe(modelo, modeloEscala));
            }
        }
        // Fallback when there is no lisa source, or when that source does not load: a smooth mesh
        // built from the model's own data.
        return modelo == null ? null : MALHAS.computeIfAbsent(limpo(caminho), chave -> MalhaLisa.de(modelo));
    }

    /** A malha desenhada a partir das caixas do próprio modelo. */
    public static MalhaLisa cubos(String caminho) {
        ModeloGeo modelo = geo(caminho);
        // The "#cubos" suffix keeps the box mesh separate from the smooth mesh of the same path.
        return modelo == null ? null : MALHAS.computeIfAbsent(limpo(caminho) + "#cubos", chave -> MalhaLisa.cubos(modelo, null, true));
    }

    public static MalhaLisa malhaDoHalo(String caminho) {
        ModeloGeo modelo = geo(caminho);
        // The shell covers every group except "camada" and "manga".
        return modelo == null ? null : MALHAS.computeIfAbsent(limpo(caminho) + "#halo",
                chave -> MalhaLisa.casca(modelo, grupo -> !"camada".equals(grupo) && !"manga".equals(grupo)));
    }

    public static MalhaLisa cubosDaPele(String caminho, boolean roupa) {
        ModeloGeo modelo = geo(caminho);
        // With roupa true, only the "manga" group is kept; with false, every other group is kept.
        // Each flag value has its own cache key.
        return modelo == null ? null : MALHAS.computeIfAbsent(limpo(caminho) + (roupa ? "#roupa" : "#pele"),
                chave -> MalhaLisa.cubos(modelo, grupo -> roupa == "manga".equals(grupo), true));
    }

    private static final java.util.Set<String> PARTES =
            java.util.Set.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg");

    /** O corpo de luz — só as seis partes do corpo humano. */
    public static MalhaLisa corpoDeLuz() {
        // Built only from the groups named in PARTES, under its own "#luz" key on the body model.
        ModeloGeo modelo = geo(CORPO);
        return modelo == null ? null : MALHAS.computeIfAbsent(CORPO + "#luz",
                chave -> MalhaLisa.cubos(modelo, PARTES::contains, false));
    }

    public static ClipesGeo clipes(String caminho) {
        String chave = limpo(caminho);
        // Unlike geo, a failed load is cached as an empty clip set, so the file is read only once.
        // FALTAM.add returning true limits the warning to the first failure.
        ClipesGeo emCache = CLIPES.get(chave);
        if (emCache != null) return emCache;
        ClipesGeo clipes;
        try {
            clipes = ClipesGeo.ler(json(chave));
        } catch (Exception erro) {
            clipes = ClipesGeo.vazio();
            if (FALTAM.add(chave)) LOG.warn("clipes {} nao carregaram: {}", chave, erro.toString());
        }
        CLIPES.put(chave, clipes);
        return clipes;
    }

    /** O texto de um recurso; lança se ele falta. */
    public static String texto(String caminho) {
        String chave = limpo(caminho);
        // Not cached. Both a missing resource and an I/O failure surface as
        // IllegalArgumentException.
        try (InputStream fluxo = Recursos.class.getResourceAsStream("/assets/dragonminez/" + chave)) {
            if (fluxo == null) throw new IllegalArgumentException(chave + ": fora do jar");
            return new String(fluxo.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException erro) {
            throw new IllegalArgumentException(chave + ": " + erro, erro);
        }
    }

    private static JsonObject json(String caminho) throws Exception {
        try (InputStream fluxo = Recursos.class.getResourceAsStream("/assets/dragonminez/" + caminho)) {
            // Callers catch this along with parse errors, including the exception Gson's
            // getAsJsonObject throws when the JSON is not an object.
            if (fluxo == null) throw new FileNotFoundException("fora do jar");
            return JsonParser.parseString(new String(fluxo.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    // ── As pinturas ──────────────────────────────────────────────────────────

    private static final Map<String, Pintura> PINTURAS = new ConcurrentHashMap<>();
    /**
     * Keyed by model path, "#", then the paint descriptor path.
     */
    private static final Map<String, MalhaPintada> PINTADAS = new ConcurrentHashMap<>();
    private static final Set<String> SEM_PINTURA = ConcurrentHashMap.newKeySet();

    /** O descritor de uma pintura — a PNG troca de extensão, não de nome. */
    private static String descritor(String caminho) {
        String chave = limpo(caminho);
        // "textures/x.png" and "textures/x" both map to "textures/x.pintura.json".
        return (chave.endsWith(".png") ? chave.substring(0, chave.length() - 4) : chave) + ".pintura.json";
    }

    /** A pintura de uma chave; nula quando não existe — a peça fica lisa, não cai. */
    public static Pintura pintura(String caminho) {
        String chave = descritor(caminho);
        Pintura pintura = PINTURAS.get(chave);
        if (pintura == null && !SEM_PINTURA.contains(chave)) {
            // Checking existence first keeps an absent descriptor from being logged. A descriptor
            // that fails to parse is logged once and then joins SEM_PINTURA as well.
            if (Recursos.class.getResource("/assets/dragonminez/" + chave) != null) {
                try {
                    PINTURAS.put(chave, pintura = Pintura.ler(json(chave)));
                } catch (Exception erro) {
                    LOG.warn("pintura {} nao carregou (a peça fica lisa): {}", chave, erro.toString());
                }
            }
            if (pintura == null) SEM_PINTURA.add(chave);
        }
        return pintura;
    }

    /**
     * A malha de um modelo vestida pela sua pintura. Nula quando o modelo falta
     * ou a chave não tem pintura.
     */
    public static MalhaPintada pintada(String caminho, String caminhoPintura) {
        // The paint is resolved first, so the model is never loaded when there is no paint.
        Pintura pintura = pintura(caminhoPintura);
        ModeloGeo modelo = pintura == null ? null : geo(caminho);
        return modelo == null ? null : PINTADAS.computeIfAbsent(limpo(caminho) + "#" + descritor(caminhoPintura),
                chave -> MalhaPintada.de(modelo, pintura));
    }

    /** Troca o conteúdo de um recurso ao vivo; aceita {@code null} para remover. */
    public static void trocar(String caminho, JsonObject conteudo) {
        String chave = limpo(caminho);
        FALTAM.remove(chave);
        GEO.remove(chave);
        TAMANHOS.remove(chave);
        // Every "#lisa" entry is dropped because such a mesh is built from another model's file,
        // and that file's path does not appear in the key.
        MALHAS.keySet().removeIf(item -> item.equals(chave) || item.startsWith(chave + "#") || item.endsWith("#lisa"));
        CLIPES.remove(chave);
        // Entries match by prefix when a model is replaced and by suffix when a descriptor path is
        // replaced.
        PINTADAS.keySet().removeIf(item -> item.startsWith(chave + "#") || item.endsWith("#" + chave));
        PINTURAS.remove(chave);
        SEM_PINTURA.remove(chave);
        // With null, the entries are only evicted, and the next lookup reloads from the jar.
        if (conteudo == null) return;
        // The suffix picks the parser. Parse exceptions propagate to the caller here, unlike in
        // the loading methods.
        if (chave.endsWith(".pintura.json")) PINTURAS.put(chave, Pintura.ler(conteudo));
        else if (chave.endsWith(".geo.json")) GEO.put(chave, ModeloGeo.ler(conteudo));
        else CLIPES.put(chave, ClipesGeo.ler(conteudo));
    }

    /**
     * ARQUIVOS_DO_CORPO is left alone, so registered animation files persist across a reset.
     */
    public static void limpar() {
        GEO.clear();
        MALHAS.clear();
        TAMANHOS.clear();
        CLIPES.clear();
        PINTURAS.clear();
        PINTADAS.clear();
        SEM_PINTURA.clear();
        FALTAM.clear();
    }
}
