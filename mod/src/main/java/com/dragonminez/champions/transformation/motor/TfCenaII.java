/*
 * Static helpers that read one field of a named target in a scene JSON root and evaluate it at
 * progress p, plus small conversions for piece arrays, palette names and colour blending. canal
 * and degrau share a preamble: they compute the phases with TfCena.fases, give up once p reaches
 * the total, clamp p at zero (and just below R while the peak is held), then locate the phase.
 */
package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.champions.transformation.TransformacaoModo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;

/** Avaliadores restantes do motor das cenas (helpers de progresso e conversões). */
public final class TfCenaII {

    private TfCenaII() {
    }

    // Avaliadores continuos por progresso.
    public static double canal(JsonObject raiz, String chave, String campo, double p, TransformacaoCenas.Ctx ctx, double def) {
        if (raiz == null || ctx == null) return def;
        JsonElement el = raiz.get(chave);
        if (!(el instanceof JsonObject alvo) || !alvo.has(campo)) return def;
        TfCena.Fz fz = TfCena.fases(raiz, ctx.R(), TfCena.modoDe(ctx));
        // Progress at or past the total falls back to the default.
        if (p >= fz.total()) return def;
        double pl = Math.max(0, p);
        // While the peak is held, progress is pinned just before R so evaluation stays in the
        // phase ending there; R=2, p=3 gives pl≈1.999999.
        if (ctx.segurandoPico() && fz.R() > 0 && p >= fz.R() - 1.0e-6) pl = fz.R() - 1.0e-6;
        return TfCena.canais(el, TfCena.local(raiz, fz, pl), raiz, fz, ctx, new String[]{campo}, new double[]{def})[0];
    }

    public static double degrau(JsonObject raiz, String chave, String campo, double p, TransformacaoCenas.Ctx ctx) {
        // Step values exist only in COMPLETA mode; NaN tells callers there is none.
        if (raiz == null || ctx == null || TfCena.modoDe(ctx) != TransformacaoModo.COMPLETA) return Double.NaN;
        if (!(raiz.get(chave) instanceof JsonObject alvo) || !(alvo.get(campo) instanceof JsonObject tab)) return Double.NaN;
        TfCena.Fz fz = TfCena.fases(raiz, ctx.R(), TfCena.modoDe(ctx));
        if (p >= fz.total()) return Double.NaN;
        double pl = Math.max(0, p);
        if (ctx.segurandoPico() && fz.R() > 0 && p >= fz.R() - 1.0e-6) pl = fz.R() - 1.0e-6;
        TfCena.Loc loc = TfCena.local(raiz, fz, pl);
        if (!(tab.get(loc.fase()) instanceof JsonArray pares) || pares.size() < 2) return Double.NaN;
        // Pares [tempo, valor]: vale o ultimo cujo tempo ja foi alcancado na fase.
        double val = pares.get(1).getAsDouble();
        // The first value applies before any time is reached; with [0,5,1,7] and tl=0.5 the result
        // is 5, with tl=1 it is 7.
        for (int i = 0; i + 1 < pares.size(); i += 2) if (pares.get(i).getAsDouble() <= loc.tl() + 1.0e-6) val = pares.get(i + 1).getAsDouble();
        return val;
    }

    public static int[] pecas(int[] base, int i, int pi, int mi) {
        // The result is padded to at least 8 slots so indices 0 to 7 are writable.
        int[] out = base == null ? new int[8] : base.clone();
        if (out.length < 8) out = Arrays.copyOf(out, 8);
        int ii = Math.max(0, i);
        out[0] = ii;
        out[1] = Math.max(ii, pi);
        // Mascara com os ii bits mais baixos ligados.
        int mask = ii >= 31 ? -1 : ((1 << ii) - 1);
        out[3] = mask;
        // A negative mi leaves slot 7 as it was.
        if (mi >= 0) out[7] = mi;
        return out;
    }

    public static String paletaNoDegrau(String paletaBase, String clan, int grau) {
        if (paletaBase == null || clan == null || grau <= 0) return paletaBase;
        if (!paletaBase.equals("divino2_" + clan)) return paletaBase;
        // Grau 1 gives "_1", 2 gives "_2", 3 or more gives "_lapidada".
        return paletaBase + (grau >= 3 ? "_lapidada" : "_" + grau);
    }

    public static double[] cor(JsonObject raiz, String chave, String campo, double p, TransformacaoCenas.Ctx ctx) {
        if (raiz == null || ctx == null || !(raiz.get(chave) instanceof JsonObject alvo) || !alvo.has(campo)) return null;
        JsonElement val = alvo.get(campo);
        if (val instanceof JsonArray arr && !arr.isEmpty() && arr.get(0) instanceof JsonArray) {
            JsonElement usado = null;
            // The first pair is always taken, then any later pair whose time is at most p replaces
            // it.
            for (JsonElement e : arr) if (e instanceof JsonArray tr && tr.size() >= 2 && (usado == null || tr.get(0).getAsDouble() <= p)) usado = tr.get(1);
            val = usado;
        }
        return val == null ? null : TfBase.cor(val, ctx, null);
    }

    public static float[] paraCor(float[] de, float[] para, float dur, float dec) {
        if (de == null || para == null) return para;
        // Durations under 0.02 divide by 0.02 instead; dur=1, dec=0.25 gives f=0.25.
        float f = Math.min(1f, dur < 0.02f ? dec / 0.02f : dec / dur);
        float[] out = new float[Math.min(de.length, para.length)];
        // The output has the shorter array's length, each component clamped to 0..1.
        for (int i = 0; i < out.length; i++) out[i] = Math.max(0f, Math.min(1f, de[i] + (para[i] - de[i]) * f));
        return out;
    }

}
