package com.dragonminez.champions.desafios.visual.musica;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uma entrada de estado da música: qual faixa tocar e a janela dela, em
 * segundos do arquivo. {@code ate <= 0} = a faixa toda.
 *
 * <p>{@code lacoDe/lacoAte} definem um laço dentro do arquivo;
 * {@code compasso/faseGrade} definem o grid em que as trocas entram
 * ({@code compasso} pequeno desliga o grid). {@code volume} é o ganho da faixa
 * e {@code mix} a fração usada para abafar. {@code abafa} não vazio indica um
 * estado que não toca faixa própria, só abafa o estado base indicado.
 */
public record DsMusicaDef(String estado, String faixa, float de, float ate,
                      float lacoDe, float lacoAte, float emenda, float volume,
                      float mix, float bpm, float compasso, float faseGrade,
                      float saida, String abafa) {

    /** Há laço válido dentro do arquivo. */
    public boolean temLaco() { return lacoAte > lacoDe && lacoDe >= 0; }

    /** Estado que só abafa outro estado, sem faixa própria. */
    public boolean soAbafa() { return !abafa.isEmpty(); }

    /** Próximo tempo-1 do grid a partir do momento {@code t}. */
    public float proximoUm(float t) {
        // A bar of 0.05 s or less disables the grid, and the entry happens immediately.
        if (compasso <= 0.05f) return t;
        // The 1e-4 slack keeps a t that sits on a grid point, or slightly past it by float error,
        // on that point. With faseGrade 0.5, compasso 2 and t = 3, k = 2, giving 4.5.
        double k = java.lang.Math.ceil((t - faseGrade) / compasso - 1e-4);
        return (float) (faseGrade + k * compasso);
    }

    /** Prazo (s) até o próximo tempo-1 a partir da posição {@code p} do arquivo.
     *  Dentro do laço, o laço é dividido em compassos inteiros; o prazo nunca
     *  passa de um compasso. */
    public float esperaProximoUm(float p) {
        if (compasso <= 0.05f) return 0f;
        float um;
        if (temLaco() && p >= lacoDe) {
            float len = lacoAte - lacoDe;
            // The loop is split into whole bars so that entries line up with the loop seam. With a
            // 20 s loop and compasso 2.1, n = 10 and each bar is 2.0 s. The minimum of one bar
            // covers loops shorter than a bar.
            int n = java.lang.Math.max(1, java.lang.Math.round(len / compasso));
            float bar = len / n;
            float k = (float) java.lang.Math.ceil((p - lacoDe) / bar - 1e-4);
            // This is capped at lacoAte, so the wait never points past the seam.
            um = java.lang.Math.min(lacoAte, lacoDe + k * bar);
        } else {
            um = proximoUm(p);
        }
        // The wait is clamped to [0, compasso]. Before faseGrade, the raw gap can exceed a bar.
        return java.lang.Math.max(0f, java.lang.Math.min(compasso, um - p));
    }

    /** Posição real no arquivo (segundos) após {@code decorrido} segundos a
     *  partir de {@code inicio}, dobrando no laço. */
    public float posArquivo(float inicio, float decorrido) {
        float p = inicio + decorrido;
        // With a loop of 10–30 and p = 35, the position folds to 10 + 25 % 20 = 15.
        if (temLaco() && p >= lacoAte) p = lacoDe + (p - lacoDe) % (lacoAte - lacoDe);
        return p;
    }

    public static DsMusicaDef de(String id, JsonObject o) {
        return new DsMusicaDef(id, s(o, "faixa", ""),
                f(o, "de", 0f), f(o, "ate", -1f), f(o, "lacoDe", -1f), f(o, "lacoAte", -1f),
                f(o, "emenda", 0.02f), f(o, "volume", f(o, "mix", 0.5f)), f(o, "mix", 0.5f),
                f(o, "bpm", 0f), f(o, "compasso", 0f), f(o, "faseGrade", 0f),
                f(o, "saida", 0f), s(o, "abafa", ""));
    }

    public static Map<String, DsMusicaDef> todos(JsonObject raiz) {
        Map<String, DsMusicaDef> m = new LinkedHashMap<>();
        if (raiz == null || !raiz.has("estados") || !raiz.get("estados").isJsonObject()) return m;
        for (Map.Entry<String, JsonElement> e : raiz.getAsJsonObject("estados").entrySet()) {
            if (e.getValue().isJsonObject()) m.put(e.getKey(), de(e.getKey(), e.getValue().getAsJsonObject()));
        }
        // Map.copyOf returns an immutable map whose iteration order is unspecified, so the JSON
        // order is not kept.
        return Map.copyOf(m);
    }

    private static float f(JsonObject o, String k, float padrao) {
        // A missing key or a value of the wrong type yields the default instead of failing the
        // whole load.
        try { return o.has(k) ? o.get(k).getAsFloat() : padrao; } catch (RuntimeException e) { return padrao; }
    }
    private static String s(JsonObject o, String k, String padrao) {
        try { return o.has(k) ? o.get(k).getAsString() : padrao; } catch (RuntimeException e) { return padrao; }
    }
}
