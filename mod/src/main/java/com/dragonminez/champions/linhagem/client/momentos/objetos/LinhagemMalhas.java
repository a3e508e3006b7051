/*
 * Loads named FX meshes and an object catalog from JSON client resources in the dragonminez
 * namespace, checks them and caches them. A call to malha opens the file with abrir, decodes it
 * with ler, and checks each geometry block with parte; any failure yields null and a warning
 * through falhou. CACHE, objetos and logou are static state shared by every call, and limpar
 * resets all three. Recarga registers limpar as a client reload listener, so a resource reload
 * rebuilds everything on next use.
 */
package com.dragonminez.champions.linhagem.client.momentos.objetos;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lê as malhas custom do FX e o catálogo {@code objetos.json} do resource do cliente. Se faltar algo ou vier
 * mal-formado, as chamadas caem para {@code null} e um aviso vai, uma vez, ao log.
 */
public final class LinhagemMalhas {

    private LinhagemMalhas() {
    }

    /**
     * Flat per-vertex arrays: pos and nor hold three floats per vertex, uv two, tom one, and idx
     * holds triangle corners; for example 12 position floats give vertices() = 4.
     */
    public record Parte(float[] pos, float[] nor, float[] uv, float[] tom, int[] idx, float[] extra) {
        public int vertices() {
            return pos.length / 3;
        }
    }

    /** Fragmento: centro, plano de corte (normal+eixo), velocidade e giro. */
    public record Pedaco(float[] centro, float[] normal, float[] eixo, float vel, float giro) {
    }

    /** Painel: tipo, lado, ponto da dobradiça e eixo de rotação. */
    public record Painel(String tipo, int lado, float[] ponto, float[] eixo) {

    }

    /** Célula: posição, velocidade, giro e eixo próprio. */
    public record Celula(float[] c, float vel, float giro, float[] eixo) {
    }

    /** Rachadura: pontos da linha e os limiares de disparo. */
    public record Rachadura(float[][] pontos, float[] limiar) {
    }

    /**
     * Mutable holder filled by ler. Keys in partes are "" for top-level geometry, the named
     * sub-objects, and indexed ones such as fora_0, dentro_0 and painel_0; LinkedHashMap keeps
     * them in insertion order.
     */
    public static final class Malha {
        public final String nome;
        public final String textura;
        public final String luz;
        public final float raio;
        public final Map<String, Parte> partes = new LinkedHashMap<>();
        /** Metadados opcionais: direção e pontos de impacto. */
        public float[] direcao;
        public float[] impacto;
        /**
         * Optional sections default to empty arrays, so callers can loop over them without null
         * checks when the JSON omits them.
         */
        public Pedaco[] pedacos = new Pedaco[0];
        public Painel[] paineis = new Painel[0];
        public Celula[] celulas = new Celula[0];
        /** Listas de pontos por fase e chave ({@code fase.chave}). */
        public final Map<String, float[][]> anim = new HashMap<>();
        /**
         * Stays 0 unless some anim phase has a numeric dur; if several phases have one, the last
         * phase iterated wins.
         */
        public float abreDur;
        public Rachadura[] rachaduras = new Rachadura[0];

        Malha(String nome, String textura, String luz, float raio) {
            this.nome = nome;
            this.textura = textura;
            this.luz = luz;
            this.raio = raio;
        }

        public Parte parte(String k) {
            return this.partes.get(k);
        }

        public ResourceLocation tex() {
            return textura(this.textura);
        }

        public ResourceLocation texLuz() {
            return this.luz == null ? null : textura(this.luz);
        }
    }

    /** Nomes das malhas, lidas de {@code racial_tree/malhas/*.json}. */
    public static final String[] NOMES = {
            "ovo_namek", "massa_majin", "gota", "pedaco", "casulo_bio",
            "barreira_hex", "esfera_hakai", "doce",
    };

    /**
     * Failed or missing names are stored as Optional.empty, so computeIfAbsent does not retry them
     * until limpar clears the map.
     */
    private static final Map<String, Optional<Malha>> CACHE = new HashMap<>();
    private static JsonObject objetos;
    /**
     * Once set, falhou stays silent, so only the first failure since the last limpar reaches the
     * log.
     */
    private static boolean logou;

    /**
     * For example, textura("gota") gives dragonminez:textures/entity/fx/gota.png.
     */
    public static ResourceLocation textura(String nome) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/fx/" + nome + ".png");
    }

    /** Decodifica e valida — malha quebrada é rejeitada inteira, não meio desenhada. */
    public static Malha ler(JsonObject j) {
        // A missing nome makes get return null and getAsString throw, which malha catches; raio
        // defaults to 1.0 when absent.
        Malha m = new Malha(j.get("nome").getAsString(), str(j, "textura"), str(j, "luz"),
                j.has("raio") ? j.get("raio").getAsFloat() : 1.0f);
        // Top-level geometry is stored under the empty-string key.
        if (j.has("posicoes")) m.partes.put("", parte(j, null));
        if (j.has("direcao")) m.direcao = floats(j.getAsJsonArray("direcao"));
        if (j.has("impacto")) m.impacto = floats(j.getAsJsonArray("impacto"));
        for (String k : new String[]{"nucleo", "casca", "fundo"}) {
            if (j.has(k)) m.partes.put(k, parte(j.getAsJsonObject(k), null));
        }
        for (String k : new String[]{"moldura", "miolo"}) {
            // Only these parts carry the optional celula array as their extra data.
            if (j.has(k)) m.partes.put(k, parte(j.getAsJsonObject(k), "celula"));
        }
        if (j.has("pedacos")) {
            JsonArray a = j.getAsJsonArray("pedacos");
            m.pedacos = new Pedaco[a.size()];
            for (int i = 0; i < a.size(); i++) {
                JsonObject p = a.get(i).getAsJsonObject();
                m.pedacos[i] = new Pedaco(
                        floats(p.getAsJsonArray("centro")), floats(p.getAsJsonArray("normal")),
                        floats(p.getAsJsonArray("eixo")), p.get("vel").getAsFloat(), p.get("giro").getAsFloat());
                // Each fragment adds two parts keyed by its index, so fragment 2 yields fora_2 and
                // dentro_2.
                m.partes.put("fora_" + i, parte(p.getAsJsonObject("fora"), null));
                m.partes.put("dentro_" + i, parte(p.getAsJsonObject("dentro"), null));
            }
        }
        if (j.has("paineis")) {
            JsonArray a = j.getAsJsonArray("paineis");
            m.paineis = new Painel[a.size()];
            for (int i = 0; i < a.size(); i++) {
                JsonObject p = a.get(i).getAsJsonObject();
                JsonObject d = p.getAsJsonObject("dobradica");
                m.paineis[i] = new Painel(p.get("tipo").getAsString(), p.get("lado").getAsInt(),
                        floats(d.getAsJsonArray("ponto")), floats(d.getAsJsonArray("eixo")));
                // Panel geometry is read from the panel object itself, next to tipo, lado and
                // dobradica.
                m.partes.put("painel_" + i, parte(p, null));
            }
        }
        if (j.has("anim")) {
            JsonObject an = j.getAsJsonObject("anim");
            for (String fase : an.keySet()) {
                JsonObject f = an.getAsJsonObject(fase);
                for (String k : f.keySet()) {
                    // Array entries are stored as phase.key, so phase abre with key trilha becomes
                    // abre.trilha; non-array entries other than dur are ignored.
                    if (f.get(k).isJsonArray()) m.anim.put(fase + "." + k, pares(f.getAsJsonArray(k)));
                    else if (k.equals("dur")) m.abreDur = f.get(k).getAsFloat();
                }
            }
        }
        if (j.has("celulas")) {
            JsonArray a = j.getAsJsonArray("celulas");
            m.celulas = new Celula[a.size()];
            for (int i = 0; i < a.size(); i++) {
                JsonObject c = a.get(i).getAsJsonObject();
                m.celulas[i] = new Celula(floats(c.getAsJsonArray("c")), c.get("vel").getAsFloat(),
                        c.get("giro").getAsFloat(), floats(c.getAsJsonArray("eixo")));
            }
        }
        if (j.has("rachaduras")) {
            JsonArray a = j.getAsJsonArray("rachaduras");
            m.rachaduras = new Rachadura[a.size()];
            for (int i = 0; i < a.size(); i++) {
                JsonObject r = a.get(i).getAsJsonObject();
                m.rachaduras[i] = new Rachadura(pares(r.getAsJsonArray("pontos")),
                        floats(r.getAsJsonArray("limiar")));
            }
        }
        return m;
    }

    private static Parte parte(JsonObject o, String extra) {
        float[] pos = floats(o.getAsJsonArray("posicoes"));
        float[] nor = floats(o.getAsJsonArray("normais"));
        float[] uv = floats(o.getAsJsonArray("uvs"));
        float[] tom = floats(o.getAsJsonArray("tons"));
        JsonArray ia = o.getAsJsonArray("indices");
        int[] idx = new int[ia.size()];
        for (int i = 0; i < idx.length; i++) idx[i] = ia.get(i).getAsInt();
        int n = pos.length / 3;
        // Every vertex needs matching data: with 4 vertices, pos and nor must hold 12 floats, uv 8
        // and tom 4, and idx must be a multiple of 3. Any mismatch rejects the whole mesh.
        if (nor.length != pos.length || uv.length != n * 2 || tom.length != n || idx.length % 3 != 0) {
            throw new IllegalArgumentException("malha incoerente");
        }
        // Each index must point at an existing vertex in [0, n), so a bad triangle fails here
        // rather than at draw time.
        for (int i : idx) if (i < 0 || i >= n) throw new IllegalArgumentException("índice fora: " + i);
        // extra is null when no key was requested or the object lacks that key.
        return new Parte(pos, nor, uv, tom, idx, extra == null || !o.has(extra) ? null
                : floats(o.getAsJsonArray(extra)));
    }

    private static String str(JsonObject j, String k) {
        // Returns null both for an absent key and for an explicit JSON null.
        return j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsString() : null;
    }

    static float[] floats(JsonArray a) {
        float[] f = new float[a.size()];
        for (int i = 0; i < f.length; i++) f[i] = a.get(i).getAsFloat();
        return f;
    }

    private static float[][] pares(JsonArray a) {
        float[][] f = new float[a.size()][];
        for (int i = 0; i < f.length; i++) f[i] = floats(a.get(i).getAsJsonArray());
        return f;
    }

    public static Malha malha(String nome) {
        // abrir returning null gives an empty Optional; a RuntimeException from ler is logged and
        // mapped to empty. Either way the empty result is cached and orElse returns null.
        return CACHE.computeIfAbsent(nome, n -> Optional.ofNullable(abrir("racial_tree/malhas/" + n + ".json"))
                .map(j -> {
                    try {
                        return ler(j);
                    } catch (RuntimeException e) {
                        falhou(n, e);
                        return null;
                    }
                })).orElse(null);
    }

    public static JsonObject objetos() {
        // A missing or unreadable catalog becomes an empty object, so it is not reopened on every
        // call and lookups fall back to defaults.
        if (objetos == null) {
            JsonObject j = abrir("racial_tree/objetos.json");
            objetos = j == null ? new JsonObject() : j;
        }
        return objetos;
    }

    /** Duração de uma animação de um set no catálogo; 10 se faltar ou vier ruim. */
    public static float duracao(String set, String anim) {
        try {
            // A missing level makes getAsJsonObject return null and the next call throw, and a
            // member of the wrong type throws too. The catch below turns both into 10.
            JsonElement e = objetos().getAsJsonObject("sets").getAsJsonObject(set)
                    .getAsJsonObject("animacoes").get(anim);
            // A set that exists but lacks this animation also gives 10.
            return e == null ? 10f : e.getAsFloat();
        } catch (RuntimeException e) {
            return 10f;
        }
    }

    private static JsonObject abrir(String caminho) {
        try {
            Optional<Resource> r = Minecraft.m_91087_().m_91098_()
                    .m_213713_(ResourceLocation.fromNamespaceAndPath("dragonminez", caminho));
            // An absent resource is logged with the marker faltando instead of an exception.
            if (r.isEmpty()) {
                falhou(caminho, null);
                return null;
            }
            // The reader is closed by try-with-resources. JSON whose root is not an object throws
            // here and is caught below.
            try (Reader in = r.get().m_215508_()) {
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (Exception e) {
            falhou(caminho, e);
            return null;
        }
    }

    private static void falhou(String o, Exception e) {
        if (logou) return;
        logou = true;
        LogUtils.getLogger().warn("[Linhagem] malha/objetos ausente ou ruim: {} ({})", o,
                e == null ? "faltando" : e.toString());
    }

    /** Recarga do resource manager (F3+T) descarta malhas e catálogo. */
    public static void limpar() {
        // Clearing all three makes the next malha or objetos call reopen files and lets a new
        // failure be logged again.
        CACHE.clear();
        objetos = null;
        logou = false;
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Recarga {
        private Recarga() {
        }

        @SubscribeEvent
        public static void registrar(RegisterClientReloadListenersEvent event) {
            // The listener ignores the resource manager it receives and only drops the cached data
            // on each reload.
            event.registerReloadListener((ResourceManagerReloadListener) g -> limpar());
        }
    }
}
