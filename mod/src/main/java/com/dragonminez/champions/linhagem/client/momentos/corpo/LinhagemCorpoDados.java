/*
 * Loads the body kit's configuration from two JSON resources into immutable records and caches the
 * result for client code. get() reads lazily through carregar, which opens both resources and
 * hands them to ler. ler walks each required section, and the per-entry helpers camada, aura and
 * canais fill in documented defaults for absent keys. When loading fails, carregar returns an
 * empty Dados with the same defaults, and that result is cached too. The nested Recarga subscriber
 * clears the cache on every client resource reload, and the static curva, hex, rgb and clamp01
 * helpers turn the loaded numbers into colours and curve values.
 */
package com.dragonminez.champions.linhagem.client.momentos.corpo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Leitura dos contratos JSON ({@code corpo.json} = camadas, auras, posimagem, rostos; {@code
 * corpo_clipes.json} = clipes). Chave ausente vira o valor padrão; arquivo ausente ou ilegível
 * deixa o kit parado, sem crash.
 */
public final class LinhagemCorpoDados {

    /**
     * carregar reads only when both resources exist; if either one is absent, the whole kit gets
     * the empty fallback.
     */
    public static final ResourceLocation CORPO = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "racial_tree/corpo.json");
    public static final ResourceLocation CLIPES = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "racial_tree/corpo_clipes.json");

    /**
     * Each of r, p and s is null when its key is missing from that channel object (see canais).
     */
    public record Canais(float[] r, float[] p, float[] s) {}

    public record Clipe(String id, int dur, Map<String, Canais> aditivo,
                        Map<String, Canais> sobrepor, float[] peso) {}

    /**
     * i is the pass's position in the "passes" array, padrao holds the already parsed 0xRRGGBB
     * int, and trocaFenda comes from the nested troca.fenda or is null.
     */
    public record Passe(int i, String tipo, String tex, String cor, int padrao, float forca,
                        float clareia, String se, float escala, String trocaFenda) {}

    /**
     * chaves rows are [time, value, ...] arrays read by pares; laco is null when absent, and
     * porTempo defaults to 16.
     */
    public record Tempo(float[][] chaves, int[] laco, boolean progresso, float porTempo) {}

    public record Pulso(int passe, float base, float amp, float hz) {}

    /**
     * ossosModo is set only when "ossos" is a string, and ossos stays empty in that case;
     * saidaDesce and saida both come from the single "saida" key.
     */
    public record Camada(String id, String ossosModo, List<String> ossos, int quadros,
                         boolean saidaDesce, float saida, float entrada, List<Passe> passes,
                         Tempo tempo, Pulso pulso, Map<String, Integer> ate, String inversoDe,
                         String so, boolean sprites, boolean partes, float[][] acende,
                         float piscarPeriodo, float piscarFecha, float diametroMax) {

        /**
         * Rounds the last key row's time up and adds 8, so a last key at 31.2 gives 32 + 8 = 40; a
         * layer without tempo or chaves also gets 40.
         */
        public int duracao() {
            return tempo != null && tempo.chaves() != null
                    ? (int) Math.ceil(tempo.chaves()[tempo.chaves().length - 1][0]) + 8 : 40;
        }
    }

    public record OpRampa(String op, int[] cores, float k, String cor, String padrao,
                          String padraoA, String padraoB, float hz, float mistura) {}

    /**
     * rampa is an empty list when the JSON has none, while estilo, tamanho, largura, carga, golpe
     * and alfa stay null when absent.
     */
    public record Aura(String id, float entrada, float saida, boolean golpeNaSaida,
                       float[][] tamanho, float tremorAmp, float tremorHz, float[][] largura,
                       float potencia, boolean raios, String corRaio, int[] contagem,
                       float[] raiosPorNivel, float[] carga, float[] golpe, float[][] alfa,
                       List<OpRampa> rampa, Map<String, float[]> estilo) {}

    public record PosImagem(float alfa, float clareia, int ticks, float chegaDistancia,
                            int chegaTicks, Map<String, float[]> chega) {}

    public record Olho(float u, float v, float r) {}

    public record Dados(float passo, Map<String, Clipe> clipes, Map<String, Camada> camadas,
                        Map<String, Aura> aura, PosImagem posimagem, int someTicks,
                        Map<String, List<Olho>> rostos) {}

    private LinhagemCorpoDados() {}

    /**
     * Shared cache: null means the next get() reads the resources again; the empty fallback is
     * cached like real data, so a failed load is not retried until a reload clears this field.
     */
    private static Dados atual;

    /**
     * Returns the cached Dados, reading it on first use or after Recarga has set the cache to
     * null.
     */
    public static Dados get() {
        Dados d = atual;
        if (d == null) {
            atual = d = carregar();
        }
        return d;
    }

    /** Substitui o cache na mão. */
    static void usar(Dados d) {
        atual = d;
    }

    private static Dados carregar() {
        try {
            ResourceManager gerenciador = Minecraft.m_91087_().m_91098_();
            Optional<Resource> recCorpo = gerenciador.m_213713_(CORPO);
            Optional<Resource> recClipes = gerenciador.m_213713_(CLIPES);
            // Both resources are opened together in one try-with-resources, so both readers are
            // closed even if ler throws.
            if (recCorpo.isPresent() && recClipes.isPresent()) {
                try (InputStreamReader leitorCorpo = new InputStreamReader(
                        recCorpo.get().m_215507_(), StandardCharsets.UTF_8);
                     InputStreamReader leitorClipes = new InputStreamReader(
                             recClipes.get().m_215507_(), StandardCharsets.UTF_8)) {
                    return ler(leitorCorpo, leitorClipes);
                }
            }
            LogUtils.getLogger().warn(
                    "[Linhagem] corpo.json/corpo_clipes.json não existem: o kit CORPO fica parado");
        } catch (Exception e) {
            // Catches anything thrown while reading, including malformed JSON and the exception
            // raised when a required section is missing, then falls through to the defaults.
            LogUtils.getLogger().warn("[Linhagem] dados do CORPO ilegíveis: {}", e.toString());
        }
        // Dados vazios com os mesmos padrões usados na leitura.
        return new Dados(0.5f, Map.of(), Map.of(), Map.of(),
                new PosImagem(0.42f, 0.2f, 10, 1.5f, 6, Map.of()), 2, Map.of());
    }

    /**
     * Requires "clipes" in the clips file, and "camadas", "aura", "posimagem" and "rostos" in the
     * body file; a missing one throws and is handled by carregar. LinkedHashMap keeps the JSON key
     * order in every map.
     */
    public static Dados ler(Reader corpo, Reader clipes) {
        JsonObject jsonCorpo = JsonParser.parseReader(corpo).getAsJsonObject();
        JsonObject jsonClipes = JsonParser.parseReader(clipes).getAsJsonObject();
        // The clips file's top-level "passo" falls back to 0.5 when it is absent or not a number.
        float passo = f(jsonClipes, "passo", 0.5f);

        Map<String, Clipe> mapaClipes = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : jsonClipes.getAsJsonObject("clipes").entrySet()) {
            JsonObject clipeObj = e.getValue().getAsJsonObject();
            // "dur" is required and must be an integer. "peso" stays null when absent, while
            // aditivo and sobrepor become empty maps.
            mapaClipes.put(e.getKey(), new Clipe(e.getKey(),
                    clipeObj.get("dur").getAsInt(),
                    canais(clipeObj, "aditivo"),
                    canais(clipeObj, "sobrepor"),
                    clipeObj.has("peso") ? fs(clipeObj.getAsJsonArray("peso")) : null));
        }

        Map<String, Camada> mapaCamadas = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : jsonCorpo.getAsJsonObject("camadas").entrySet()) {
            mapaCamadas.put(e.getKey(), camada(e.getKey(), e.getValue().getAsJsonObject()));
        }

        Map<String, Aura> mapaAura = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : jsonCorpo.getAsJsonObject("aura").entrySet()) {
            mapaAura.put(e.getKey(), aura(e.getKey(), e.getValue().getAsJsonObject()));
        }

        JsonObject posObj = jsonCorpo.getAsJsonObject("posimagem");
        Map<String, float[]> chega = new LinkedHashMap<>();
        if (posObj.has("chega")) {
            for (Map.Entry<String, JsonElement> e : posObj.getAsJsonObject("chega").entrySet()) {
                chega.put(e.getKey(), fs(e.getValue().getAsJsonArray()));
            }
        }
        // ticks and chegaTicks are read as floats and truncated, so 10.9 gives 10.
        PosImagem posImagem = new PosImagem(f(posObj, "alfa", 0.42f), f(posObj, "clareia", 0.2f),
                (int) f(posObj, "ticks", 10), f(posObj, "chegaDistancia", 1.5f),
                (int) f(posObj, "chegaTicks", 6), chega);

        Map<String, List<Olho>> rostos = new LinkedHashMap<>();
        // Each face entry must be an object with an "olhos" array. Each eye defaults to u 0.5, v
        // 0.5 and r 0.05.
        for (Map.Entry<String, JsonElement> e : jsonCorpo.getAsJsonObject("rostos").entrySet()) {
            List<Olho> olhos = new ArrayList<>();
            for (JsonElement olhoEl : e.getValue().getAsJsonObject().getAsJsonArray("olhos")) {
                JsonObject olhoObj = olhoEl.getAsJsonObject();
                olhos.add(new Olho(f(olhoObj, "u", 0.5f), f(olhoObj, "v", 0.5f), f(olhoObj, "r", 0.05f)));
            }
            rostos.put(e.getKey(), olhos);
        }
        // The hide time comes from esconder.some, with 2 ticks when either the object or the key
        // is missing.
        int some = jsonCorpo.has("esconder")
                ? (int) f(jsonCorpo.getAsJsonObject("esconder"), "some", 2) : 2;

        return new Dados(passo, mapaClipes, mapaCamadas, mapaAura, posImagem, some, rostos);
    }

    /**
     * Returns an empty map, not null, when the key is absent, so callers can iterate without
     * checks.
     */
    private static Map<String, Canais> canais(JsonObject obj, String chave) {
        Map<String, Canais> m = new LinkedHashMap<>();
        if (!obj.has(chave)) {
            return m;
        }
        for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject(chave).entrySet()) {
            JsonObject x = e.getValue().getAsJsonObject();
            m.put(e.getKey(), new Canais(
                    x.has("r") ? fs(x.getAsJsonArray("r")) : null,
                    x.has("p") ? fs(x.getAsJsonArray("p")) : null,
                    x.has("s") ? fs(x.getAsJsonArray("s")) : null));
        }
        return m;
    }

    /**
     * Builds one layer from its JSON object. Only a non-object "passes", "tempo" or "pulso" value,
     * or a non-numeric array element, throws here.
     */
    private static Camada camada(String id, JsonObject obj) {
        String modo = null;
        List<String> ossos = new ArrayList<>();
        if (obj.has("ossos")) {
            JsonElement x = obj.get("ossos");
            // "ossos" is either an array of bone names or a single string mode, never both.
            if (x.isJsonArray()) {
                for (JsonElement b : x.getAsJsonArray()) {
                    ossos.add(b.getAsString());
                }
            } else {
                modo = x.getAsString();
            }
        }
        List<Passe> ps = new ArrayList<>();
        if (obj.has("passes")) {
            JsonArray arr = obj.getAsJsonArray("passes");
            for (int i = 0; i < arr.size(); i++) {
                JsonObject passe = arr.get(i).getAsJsonObject();
                // troca counts only when it is an object with a "fenda" key; otherwise trocaFenda
                // is null.
                String troca = passe.has("troca") && passe.getAsJsonObject("troca").has("fenda")
                        ? passe.getAsJsonObject("troca").get("fenda").getAsString() : null;
                ps.add(new Passe(i,
                        s(passe, "tipo", "materia"),
                        s(passe, "tex", ""),
                        s(passe, "cor", "cor"),
                        hex(s(passe, "padrao", "#FFFFFF")),
                        f(passe, "forca", 1.0f),
                        f(passe, "clareia", 0.0f),
                        s(passe, "se", null),
                        f(passe, "escala", 1.0f),
                        troca));
            }
        }
        Tempo tp = null;
        if (obj.has("tempo")) {
            JsonObject tempoObj = obj.getAsJsonObject("tempo");
            tp = new Tempo(
                    tempoObj.has("chaves") ? pares(tempoObj.getAsJsonArray("chaves")) : null,
                    tempoObj.has("laco") ? is(tempoObj.getAsJsonArray("laco")) : null,
                    tempoObj.has("progresso") && tempoObj.get("progresso").getAsBoolean(),
                    f(tempoObj, "porTempo", 16.0f));
        }
        Pulso pu = null;
        if (obj.has("pulso")) {
            JsonObject pulsoObj = obj.getAsJsonObject("pulso");
            pu = new Pulso(
                    pulsoObj.has("passe") ? pulsoObj.get("passe").getAsInt() : -1,
                    f(pulsoObj, "base", 1.0f),
                    f(pulsoObj, "amp", 0.0f),
                    f(pulsoObj, "hz", 1.0f));
        }
        Map<String, Integer> ate = new LinkedHashMap<>();
        if (obj.has("ate")) {
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("ate").entrySet()) {
                ate.put(e.getKey(), e.getValue().getAsInt());
            }
        }
        // A string "desce" sets the flag and leaves saida at 0, a number sets saida, and any other
        // value yields false and 0.
        JsonElement sd = obj.get("saida");
        boolean desce = sd != null && sd.isJsonPrimitive()
                && sd.getAsJsonPrimitive().isString() && "desce".equals(sd.getAsString());
        float saida = sd != null && sd.isJsonPrimitive()
                && sd.getAsJsonPrimitive().isNumber() ? sd.getAsFloat() : 0.0f;
        // With "piscar" present, periodo defaults to 3 and fecha to 1. Without it, periodo is 0
        // and fecha is 1.
        JsonObject pis = obj.has("piscar") ? obj.getAsJsonObject("piscar") : null;
        return new Camada(id, modo, ossos, (int) f(obj, "quadros", 1),
                desce, saida, f(obj, "entrada", 0.0f),
                ps, tp, pu, ate,
                obj.has("inverso") ? s(obj.getAsJsonObject("inverso"), "de", null) : null,
                s(obj, "so", null),
                obj.has("sprites") && obj.get("sprites").getAsBoolean(),
                obj.has("partes") && obj.get("partes").getAsBoolean(),
                obj.has("acende") ? pares(obj.getAsJsonArray("acende")) : null,
                pis != null ? f(pis, "periodo", 3.0f) : 0.0f,
                pis != null ? f(pis, "fecha", 1.0f) : 1.0f,
                f(obj, "diametroMax", 1.6f));
    }

    /**
     * "envelope" is required: when it is absent, env is null and the f calls below throw.
     */
    private static Aura aura(String id, JsonObject obj) {
        JsonObject env = obj.getAsJsonObject("envelope");
        List<OpRampa> ops = new ArrayList<>();
        if (obj.has("rampa")) {
            for (JsonElement rampaEl : obj.getAsJsonArray("rampa")) {
                JsonObject rampaObj = rampaEl.getAsJsonObject();
                // Each ramp entry must have a "cores" array, because is() is called without a
                // has() check.
                ops.add(new OpRampa(s(rampaObj, "op", ""),
                        is(rampaObj.getAsJsonArray("cores")),
                        f(rampaObj, "k", 0.0f),
                        s(rampaObj, "cor", "cor"),
                        s(rampaObj, "padrao", "#FFFFFF"),
                        s(rampaObj, "padraoA", "#FFFFFF"),
                        s(rampaObj, "padraoB", "#FFFFFF"),
                        f(rampaObj, "hz", 1.0f),
                        f(rampaObj, "mistura", 0.0f)));
            }
        }
        Map<String, float[]> est = null;
        if (obj.has("estilo")) {
            est = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("estilo").entrySet()) {
                // A scalar style value is wrapped as a one-element array, so "x": 2 becomes {2}.
                est.put(e.getKey(), e.getValue().isJsonArray()
                        ? fs(e.getValue().getAsJsonArray()) : new float[]{e.getValue().getAsFloat()});
            }
        }
        JsonObject tr = obj.has("tremor") ? obj.getAsJsonObject("tremor") : null;
        return new Aura(id,
                f(env, "entrada", 0.0f), f(env, "saida", 0.0f),
                env.has("golpeNaSaida") && env.get("golpeNaSaida").getAsBoolean(),
                obj.has("tamanho") ? pares(obj.getAsJsonArray("tamanho")) : null,
                tr != null ? f(tr, "amp", 0.0f) : 0.0f,
                tr != null ? f(tr, "hz", 0.0f) : 0.0f,
                obj.has("largura") ? pares(obj.getAsJsonArray("largura")) : null,
                f(obj, "potencia", 0.0f),
                obj.has("raios") && obj.get("raios").getAsFloat() != 0f,
                s(obj, "corRaio", "#FFE45C"),
                obj.has("contagem") ? is(obj.getAsJsonArray("contagem")) : new int[]{0, 0, 0},
                obj.has("raiosPorNivel") ? fs(obj.getAsJsonArray("raiosPorNivel")) : new float[]{0f, 0f, 0f},
                obj.has("carga") ? fs(obj.getAsJsonArray("carga")) : null,
                obj.has("golpe") ? fs(obj.getAsJsonArray("golpe")) : null,
                obj.has("alfa") ? pares(obj.getAsJsonArray("alfa")) : null,
                ops, est);
    }

    /**
     * Accepts only numeric primitives; a string like "3" or a boolean falls back to padrao.
     */
    static float f(JsonObject obj, String chave, float padrao) {
        return obj.has(chave) && obj.get(chave).isJsonPrimitive()
                && obj.get(chave).getAsJsonPrimitive().isNumber()
                ? obj.get(chave).getAsFloat() : padrao;
    }

    /**
     * Any primitive is taken as text, so the number 5 gives "5"; objects, arrays and JSON null
     * give padrao.
     */
    static String s(JsonObject obj, String chave, String padrao) {
        return obj.has(chave) && obj.get(chave).isJsonPrimitive()
                ? obj.get(chave).getAsString() : padrao;
    }

    /**
     * A non-numeric element throws, which carregar turns into the empty fallback.
     */
    static float[] fs(JsonArray arr) {
        float[] out = new float[arr.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = arr.get(i).getAsFloat();
        }
        return out;
    }

    static int[] is(JsonArray arr) {
        int[] out = new int[arr.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = arr.get(i).getAsInt();
        }
        return out;
    }

    /**
     * Rows keep their own lengths, so rows of different sizes are allowed.
     */
    static float[][] pares(JsonArray arr) {
        float[][] out = new float[arr.size()][];
        for (int i = 0; i < out.length; i++) {
            out[i] = fs(arr.get(i).getAsJsonArray());
        }
        return out;
    }

    /**
     * #RRGGBB → 0xRRGGBB. Cor mal formada cai em branco.
     */
    public static int hex(String texto) {
        // Only characters 1 to 6 are parsed: "#FF8800AA" gives 0xFF8800, while "#FF88" or
        // "#GG0000" give white.
        if (texto == null || !texto.startsWith("#") || texto.length() < 7) {
            return 0xFFFFFF;
        }
        try {
            return Integer.parseInt(texto.substring(1, 7), 16);
        } catch (NumberFormatException e) {
            return 0xFFFFFF;
        }
    }

    /** Interpolação linear sobre chaves {@code [t,v]} com t crescente. */
    public static float curva(float[][] pontos, float tempo) {
        if (pontos == null || pontos.length == 0) {
            return 0f;
        }
        // Times before the first key clamp to its value, and times after the last key clamp to the
        // last value (see the final return).
        if (tempo <= pontos[0][0]) {
            return pontos[0][1];
        }
        for (int i = 1; i < pontos.length; i++) {
            if (tempo <= pontos[i][0]) {
                // Example: for [[0,0],[10,1]] at time 2.5, this gives 0 + 1 * 2.5 / 10 = 0.25. A
                // repeated time cannot divide by zero, because the earlier check has already
                // passed that key.
                return pontos[i - 1][1] + (pontos[i][1] - pontos[i - 1][1])
                        * (tempo - pontos[i - 1][0]) / (pontos[i][0] - pontos[i - 1][0]);
            }
        }
        return pontos[pontos.length - 1][1];
    }

    public static float clamp01(float x) {
        return x < 0f ? 0f : (x > 1f ? 1f : x);
    }

    /** Mistura a cor pura com branco pela "clareia". */
    public static float[] rgb(int cor, float clareia) {
        // Example: 0xFF8000 with clareia 0.5 gives r = 1, g about 0.502 + 0.498 * 0.5 = 0.751, and
        // b = 0.5; clareia 1 gives pure white.
        float[] out = {((cor >> 16) & 0xFF) / 255f, ((cor >> 8) & 0xFF) / 255f, (cor & 0xFF) / 255f};
        for (int i = 0; i < 3; i++) {
            out[i] += (1f - out[i]) * clareia;
        }
        return out;
    }

    /**
     * Registered on the mod event bus, where the client reload listener event is fired.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Recarga {
        private Recarga() {}

        // Ao recarregar os recursos, o cache é descartado e relido no próximo get().
        @SubscribeEvent
        public static void registrar(RegisterClientReloadListenersEvent event) {
            // Every client resource reload sets the cache to null, so the next get() calls
            // carregar on the new resources.
            event.registerReloadListener((ResourceManagerReloadListener) gerenciador -> atual = null);
        }
    }
}
