/*
 * Turns the "animations" object of an animation JSON into immutable clips and samples them. ler
 * walks each clip, and clipe walks each bone and builds its channels through canal, which reads
 * each key's outgoing and incoming values through vetor and num. Clipe.tempo maps a raw time onto
 * the clip, then Canal.em interpolates a channel at that time into a caller's three-float array.
 * Entries that are not objects and key times that are not numbers are skipped, and unreadable
 * numbers become 0.
 */
package com.dragonminez.champions.ultimates.divinas.diretor.modelo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Os clipes de um {@code .animation.json}, prontos pra amostrar: rotação, posição e escala por osso, com
 * chaves soltas, vetores, chaves com {@code pre}/{@code post} e interpolação catmullrom.
 */
public final class ClipesGeo {

    private final Map<String, Clipe> clipes;

    private ClipesGeo(Map<String, Clipe> clipes) {
        this.clipes = clipes;
    }

    public Clipe de(String nome) {
        return nome == null ? null : clipes.get(nome);
    }

    /** Todos os clipes, na ordem em que apareciam no JSON. */
    public java.util.Map<String, Clipe> todos() { return clipes; }

    public static ClipesGeo vazio() {
        return new ClipesGeo(java.util.Map.of());
    }

    /**
     * A missing "animations" key yields no clips, while a non-object there makes Gson's
     * getAsJsonObject throw ClassCastException.
     */
    public static ClipesGeo ler(JsonObject geo) {
        Map<String, Clipe> mapa = new LinkedHashMap<>();
        JsonObject anims = geo.getAsJsonObject("animations");
        if (anims != null) {
            for (Map.Entry<String, ?> e : anims.entrySet()) {
                if (!(e.getValue() instanceof JsonElement el) || !el.isJsonObject()) continue;
                mapa.put(e.getKey(), clipe(e.getKey(), el.getAsJsonObject()));
            }
        }
        return new ClipesGeo(Collections.unmodifiableMap(mapa));
    }

    /**
     * The length is the largest last key time over all channels of all bones, unless
     * animation_length is given. For example, rotation keys at 0 and 0.5 plus a position key at
     * 1.25 infer 1.25.
     */
    private static Clipe clipe(String nome, JsonObject json) {
        Map<String, Canais> ossos = new LinkedHashMap<>();
        double duracao = 0.0;
        JsonObject bones = json.getAsJsonObject("bones");
        if (bones != null) {
            for (Map.Entry<String, ?> e : bones.entrySet()) {
                if (!(e.getValue() instanceof JsonElement el) || !el.isJsonObject()) continue;
                JsonObject osso = el.getAsJsonObject();
                Canais canais = new Canais(
                        canal(osso.get("rotation"), 0f),     // graus
                        canal(osso.get("position"), 0f),     // pixels
                        canal(osso.get("scale"), 1f));
                ossos.put(e.getKey(), canais);
                for (Canal c : new Canal[]{canais.rotacao, canais.posicao, canais.escala}) {
                    if (c != null) duracao = Math.max(duracao, c.tempos[c.tempos.length - 1]);
                }
            }
        }
        // Looping is on only for a JSON boolean true; a string or a number leaves it off.
        JsonElement dur = json.get("loop");
        boolean repete = dur != null && dur.isJsonPrimitive() && dur.getAsJsonPrimitive().isBoolean()
                && dur.getAsBoolean();
        // Duração escrita ganha da inferida.
        return new Clipe(nome,
                json.has("animation_length") ? json.get("animation_length").getAsDouble() : duracao,
                repete, Collections.unmodifiableMap(ossos));
    }

    /**
     * An object without "vector" is a map of time to keyframe; anything else becomes a constant
     * channel with a single key at 0. Each key stores its position in valores as a float, so the
     * value is still found after sorting. The sort is numeric, so "10" comes after "2".
     */
    private static Canal canal(JsonElement el, float base) {
        if (el == null) return null;
        if (el.isJsonObject() && !el.getAsJsonObject().has("vector")) {
            List<float[]> chaves = new ArrayList<>();
            List<JsonElement> valores = new ArrayList<>();
            for (Map.Entry<String, ?> e : el.getAsJsonObject().entrySet()) {
                try {
                    chaves.add(new float[]{Float.parseFloat(e.getKey()), valores.size()});
                    valores.add((JsonElement) e.getValue());
                } catch (NumberFormatException ignorada) { }
            }
            if (chaves.isEmpty()) return null;
            chaves.sort((a, b) -> Float.compare(a[0], b[0]));
            int n = chaves.size();
            float[] tempos = new float[n];
            float[][] valor = new float[n][];
            float[][] antes = new float[n][];
            boolean[] suave = new boolean[n];
            for (int i = 0; i < n; i++) {
                JsonElement v = valores.get((int) chaves.get(i)[1]);
                tempos[i] = chaves.get(i)[0];
                valor[i] = vetor(v, false, base);
                antes[i] = vetor(v, true, base);
                suave[i] = v.isJsonObject()
                        && v.getAsJsonObject().has("lerp_mode")
                        && "catmullrom".equals(v.getAsJsonObject().get("lerp_mode").getAsString());
            }
            return new Canal(tempos, valor, antes, suave);
        }
        float[] v = vetor(el, false, base);
        return new Canal(new float[]{0f}, new float[][]{v}, new float[][]{v}, new boolean[]{false});
    }

    /**
     * The lookup order is vector, then pre (only for the incoming side), then post, then pre, else
     * base on all axes. A short array is padded with base, so [2] for scale gives [2, 1, 1], and a
     * bare 5 gives [5, 5, 5].
     */
    private static float[] vetor(JsonElement el, boolean tangenteEntrada, float base) {
        if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            if (o.has("vector")) return vetor(o.get("vector"), tangenteEntrada, base);
            if (tangenteEntrada && o.has("pre")) return vetor(o.get("pre"), tangenteEntrada, base);
            if (o.has("post")) return vetor(o.get("post"), tangenteEntrada, base);
            if (o.has("pre")) return vetor(o.get("pre"), tangenteEntrada, base);
            return new float[]{base, base, base};
        }
        if (el.isJsonArray()) {
            JsonArray a = el.getAsJsonArray();
            float[] v = new float[3];
            for (int i = 0; i < 3; i++) v[i] = i < a.size() ? num(a.get(i)) : base;
            return v;
        }
        float n = num(el);
        return new float[]{n, n, n};
    }

    /**
     * Any Gson failure, such as a string expression, gives 0f regardless of base, so an unreadable
     * scale is 0, not 1.
     */
    private static float num(JsonElement el) {
        try { return el.getAsFloat(); } catch (RuntimeException e) { return 0f; }
    }

    /** Os três canais de um osso; um canal ausente fica {@code null}. */
    public record Canais(Canal rotacao, Canal posicao, Canal escala) { }

    /** Um clipe e os canais de cada osso. */
    public record Clipe(String nome, double comprimento, boolean repete, Map<String, Canais> ossos) {

        /** Tempo cru → tempo do clipe (com laço dá a volta; sem laço segura no último frame). */
        double tempo(double possuido) {
            // The negated test sends NaN, zero and negatives to 0. With comprimento 2.0 and
            // possuido 5.0, looping gives 1.0 and holding gives 2.0.
            if (!(possuido > 0.0)) return 0.0;
            if (comprimento <= 0.0) return possuido;
            return repete ? possuido % comprimento : Math.min(possuido, comprimento);
        }
    }

    /** Uma trilha de keyframes: reta entre as chaves, ou catmullrom quando a chave pede. */
    public static final class Canal {
        /**
         * Parallel arrays in key time order: valores holds each key's post side, antes its pre
         * side, and suave whether the segment ending at that key is catmullrom.
         */
        private final float[] tempos;
        private final float[][] valores;
        private final float[][] antes;
        private final boolean[] suave;

        private Canal(float[] tempos, float[][] valores, float[][] antes, boolean[] suave) {
            this.tempos = tempos;
            this.valores = valores;
            this.antes = antes;
            this.suave = suave;
        }

        /**
         * saida needs at least three slots. Times outside the keys hold the end value. The scan
         * stops where tempos[j] < t ≤ tempos[j+1], so two keys at equal time (say "0" and "0.0")
         * never give a zero-width division.
         */
        public void em(double t, float[] saida) {
            int n = tempos.length;
            if (n == 1 || t <= tempos[0]) { System.arraycopy(valores[0], 0, saida, 0, 3); return; }
            if (t >= tempos[n - 1]) { System.arraycopy(valores[n - 1], 0, saida, 0, 3); return; }
            int j = 0;
            while (t > tempos[j + 1]) j++;
            // Example: keys at 1.0 and 3.0 with t = 1.5 give u = 0.25.
            float u = (float) ((t - tempos[j]) / (tempos[j + 1] - tempos[j]));
            float[] a = valores[j];
            // A segment leaves key j by its post value and arrives at key j+1 by its pre value, so
            // a key with different pre and post jumps there.
            float[] b = antes[j + 1];
            if (!suave[j + 1]) {
                for (int e = 0; e < 3; e++) saida[e] = a[e] + (b[e] - a[e]) * u;
                return;
            }
            // catmullrom entre a e b, com as chaves vizinhas c e d
            float[] c = j > 0 ? valores[j - 1] : a;
            float[] d = valores[Math.min(n - 1, j + 2)];
            float u2 = u * u;
            float u3 = u2 * u;
            for (int e = 0; e < 3; e++) {
                // At u = 0 the sum is 0.5 * 2a = a, and at u = 1 the c and d terms cancel, leaving
                // b, so the curve meets both keys.
                saida[e] = 0.5f * ((2f * a[e])
                        + (-c[e] + b[e]) * u
                        + (2f * c[e] - 5f * a[e] + 4f * b[e] - d[e]) * u2
                        + (-c[e] + 3f * a[e] - 3f * b[e] + d[e]) * u3);
            }
        }
    }
}
