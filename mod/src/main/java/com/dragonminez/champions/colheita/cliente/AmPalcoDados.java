package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Os {@code cenario} de cada bloco do show.json, lidos do jar e relidos
 * quando a geracao do show ({@link AmShow#get()}) muda.
 */
public final class AmPalcoDados {

    private AmPalcoDados() {}

    /** Geracao do show que alimentou o cache; {@code null} = ainda nao leu. */
    private static AmShow visto;
    /** Com um json injetado por {@link #ler(String)}, a recarga por geracao fica
     *  trancada ate {@link #ler(String)} voltar a receber {@code null}. */
    private static boolean fixo;
    // Cenario de cada bloco, pela chave do bloco no show.json.
    private static final Map<String, JsonObject> CENARIOS = new HashMap<>();

    /**
     * O cenario do bloco, ou {@code null} se o JSON nao tem.
     */
    public static synchronized JsonObject cenario(String bloco) {
        if (bloco == null) return null;
        AmShow s = AmShow.get();
        // Recarrega quando a GERACAO do show muda.
        if (!fixo && s != visto) {
            visto = s;
            lerJar();
        }
        return CENARIOS.get(bloco);
    }

    /**
     * Le os cenarios de um texto json e tranca a recarga por geracao; com
     * {@code null} le do jar e destranca.
     */
    public static synchronized void ler(String json) {
        fixo = json != null;
        // visto is reset, so the next cenario() compares against null and reads the jar again for
        // the current generation.
        if (json == null) visto = null; // a proxima consulta volta a recarregar por geracao
        lerDe(json);
    }

    /** Le do show.json embutido no jar. */
    private static void lerJar() { lerDe(null); }

    private static void lerDe(String json) {
        // The map is cleared first, so a missing file or bad JSON leaves no old scenarios behind.
        // An error midway keeps the entries stored before it.
        CENARIOS.clear();
        try {
            JsonObject raiz;
            if (json == null) {
                try (InputStream in = AmPalcoDados.class
                        .getResourceAsStream("/assets/dragonminez/colheita/amanhecer/show.json")) {
                    if (in == null) return; // sem arquivo, sem cenarios
                    raiz = JsonParser.parseReader(
                            new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                }
            } else {
                raiz = JsonParser.parseString(json).getAsJsonObject();
            }
            if (!raiz.has("blocos") || !raiz.get("blocos").isJsonObject()) return;
            for (Map.Entry<String, JsonElement> e : raiz.getAsJsonObject("blocos").entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                JsonObject b = e.getValue().getAsJsonObject();
                if (b.has("cenario") && b.get("cenario").isJsonObject())
                    CENARIOS.put(e.getKey(), b.getAsJsonObject("cenario"));
            }
        } catch (Exception f) {
            AmCliente.LOG.warn("[Amanhecer] palco: os cenários do show.json não leram: {}", f.toString());
        }
    }

    // === Leitura tolerante: canal ausente ou de outro tipo cai no padrao do chamador.
    public static double num(JsonObject o, String k, double padrao) {
        // A string, boolean or null value falls back to padrao, just like a missing key.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive()
                && o.get(k).getAsJsonPrimitive().isNumber() ? o.get(k).getAsDouble() : padrao;
    }
    public static double[] vet(JsonObject o, String k, double[] padrao) {
        if (o != null && o.has(k) && o.get(k).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(k);
            // The length follows the JSON array, so callers must check the size before indexing.
            double[] v = new double[a.size()];
            for (int i = 0; i < a.size(); i++)
                v[i] = a.get(i).isJsonPrimitive() ? a.get(i).getAsDouble() : 0.0;
            return v;
        }
        return padrao;
    }
    /** A lista de numeros do canal — {@code []} se o canal nao existir. */
    public static double[] nums(JsonObject o, String k) { return vet(o, k, new double[0]); }

}
