/*
 * Reads a fixed classpath resource into an immutable snapshot: a three-number vector from
 * blocos.amanhecer.corrida.dentro.coracao, the numeric entries of
 * blocos.abertura.participa.badaladas, a flag for whether any block has a "participa" entry, and
 * the primitive entries of the top-level "textos" object. de(show) keeps one snapshot keyed by the
 * identity of the last AmShow passed, using double-checked locking over two volatile fields. The
 * show is only the cache key; the resource path never changes. usar replaces the cached pair
 * directly. Any read or parse failure leaves the empty snapshot VAZIO in place.
 */
package com.dragonminez.champions.colheita.amanhecer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

public final class AmParticipaDados {

    public final double[] coracao;

    public final double[] badaladas;

    public final boolean temPacote;

    final Map<String, String> textos;

    /**
     * Returns null both for a null key and for a key absent from textos.
     */
    public String texto(String chave) { return chave == null ? null : textos.get(chave); }

    /**
     * Fallback snapshot: coracao is null, badaladas is empty, temPacote is false and there are no
     * texts.
     */
    public static final AmParticipaDados VAZIO =
            new AmParticipaDados(null, new double[0], false, Map.of());

    AmParticipaDados(double[] coracao, double[] badaladas, boolean temPacote,
                     Map<String, String> textos) {
        this.coracao = coracao;
        this.badaladas = badaladas;
        this.temPacote = temPacote;
        this.textos = textos;
    }

    private static volatile AmShow cacheDe;
    private static volatile AmParticipaDados cache = VAZIO;

    /**
     * Identity comparison, not equals, decides a cache hit, so a different AmShow instance forces
     * a fresh read even if it holds the same content.
     */
    public static AmParticipaDados de(AmShow show) {
        if (show == null) return VAZIO;
        if (cacheDe == show) return cache;
        synchronized (AmParticipaDados.class) {
            if (cacheDe == show) return cache;
            AmParticipaDados dados = VAZIO;
            try (InputStream in = AmShow.class.getResourceAsStream("/assets/dragonminez/colheita/amanhecer/show.json")) {
                // A missing resource keeps VAZIO without logging; only exceptions are logged.
                if (in != null) dados = ler(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (Exception e) {
                LoggerFactory.getLogger("DMZ/Amanhecer")
                        .warn("[Amanhecer/participa] show.json unreadable: {}", e.toString());
            }
            // cache is written before cacheDe, so an unsynchronized reader at the first check that
            // sees the new show also sees its snapshot.
            cache = dados;
            cacheDe = show;
            return dados;
        }
    }

    /**
     * A null snapshot is stored as VAZIO, so de never hands out null for a non-null show.
     */
    public static synchronized void usar(AmShow show, AmParticipaDados dados) {
        cacheDe = show;
        cache = dados == null ? VAZIO : dados;
    }

    /**
     * Throws if the root is not a JSON object; the reader is not closed here, which is left to the
     * caller.
     */
    public static AmParticipaDados ler(Reader leitor) {
        return ler(JsonParser.parseReader(leitor).getAsJsonObject());
    }

    public static AmParticipaDados ler(JsonObject raiz) {
        JsonObject blocos = obj(raiz, "blocos");
        if (blocos == null) return VAZIO;

        double[] coracao = null;
        // Each obj step returns null on a missing or non-object level, so one null check covers
        // the whole path.
        JsonObject contagem = obj(obj(obj(blocos, "amanhecer"), "corrida"), "dentro");
        if (contagem != null) coracao = vec(contagem.get("coracao"));

        double[] badaladas = new double[0];
        JsonObject participa = obj(obj(blocos, "abertura"), "participa");
        if (participa != null && participa.has("badaladas") && participa.get("badaladas").isJsonArray()) {
            JsonArray arr = participa.getAsJsonArray("badaladas");
            double[] tmp = new double[arr.size()];
            int n = 0;
            for (JsonElement e : arr) {
                // Non-numbers are dropped rather than failing, e.g. [1, "x", 2.5] yields {1.0,
                // 2.5}.
                if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
                    tmp[n++] = e.getAsDouble();
                }
            }
            badaladas = Arrays.copyOf(tmp, n);
        }

        boolean temPacote = false;
        // Any block counts, not only abertura, so temPacote can be true while badaladas is empty.
        for (Map.Entry<String, JsonElement> e : blocos.entrySet()) {
            if (e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has("participa")) {
                temPacote = true;
                break;
            }
        }

        Map<String, String> textos = new HashMap<>();
        JsonObject jt = obj(raiz, "textos");
        if (jt != null) {
            for (Map.Entry<String, JsonElement> e : jt.entrySet()) {
                // Numbers and booleans are kept as their string form (5 becomes "5"); objects,
                // arrays and JSON null are skipped.
                if (e.getValue().isJsonPrimitive()) textos.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return new AmParticipaDados(coracao, badaladas, temPacote, Collections.unmodifiableMap(textos));
    }

    static JsonObject obj(JsonObject o, String chave) {
        return o != null && o.has(chave) && o.get(chave).isJsonObject() ? o.getAsJsonObject(chave) : null;
    }

    /**
     * Needs at least three elements and ignores extras; if any of the first three cannot be read
     * as a double, the whole vector is null.
     */
    static double[] vec(JsonElement e) {
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 3) return null;
        JsonArray a = e.getAsJsonArray();
        try {
            return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
        } catch (RuntimeException ex) {
            return null;
        }
    }
}
