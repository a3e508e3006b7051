package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Camera de trajetoria: uma lista de amostras interpoladas por uma spline
 * de catmull-rom. Cada amostra tem pelo menos oito numeros: tres do olho,
 * tres do alvo, fov (limitado entre 8 e 112) e roll.
 * Olho e alvo podem ser somados a uma ancora.
 * <p>
 * Campos do json:
 * <pre>{@code
 * { "dados":[[...8 numeros], ...],
 *   "porTick":4, "s":1, "t0":0,
 *   "ancoraOlho":"MUNDO", "ancoraAlvo":"MUNDO" }
 * }</pre>
 * dados = as amostras; porTick = amostras por tick; s = divisor dos deslocamentos;
 * t0 = deslocamento em ticks somado ao tempo;
 * ancoraOlho e ancoraAlvo = MUNDO ou "A:OLHOS", "A:CABECA", "A:PEITO", "A:CENTRO",
 * "A:MAO_DIREITA", "A:MAO_ESQUERDA", "A:PES".
 */
public final class TfAmostras {

    public static final String PLANO = "amostras";
    public static final int COLUNAS = 8;

    private TfAmostras() {
    }

    private record Dados(double porTick, double t0, double s,
                         String ancoraOlho, String ancoraAlvo, double[][] pontos) {
    }

    /**
     * Keyed by object identity, so an equal but distinct JsonObject is parsed again, and edits to
     * a cached object are not seen until limpar runs.
     */
    private static final Map<JsonObject, Dados> CACHE =
            Collections.synchronizedMap(new IdentityHashMap<>());

    public static void limpar() {
        CACHE.clear();
    }

    private static Dados dados(JsonObject cfg) {
        Dados cached = CACHE.get(cfg);
        if (cached != null) {
            return cached;
        }
        if (!(cfg.get("dados") instanceof JsonArray lista) || lista.isEmpty()) {
            throw new IllegalArgumentException("amostras: o plano não tem \"dados\"");
        }
        double[][] pontos = new double[lista.size()][];
        for (int i = 0; i < pontos.length; i++) {
            double[] linha = TfJson.vetor(lista.get(i));
            if (linha.length < COLUNAS) {
                throw new IllegalArgumentException("amostras: a amostra " + i + " tem "
                        + linha.length + " números (mínimo " + COLUNAS + ")");
            }
            // Only the first eight columns are checked. Extra columns are kept but never read.
            for (int c = 0; c < COLUNAS; c++) {
                if (!Double.isFinite(linha[c])) {
                    throw new IllegalArgumentException("amostras: número inválido na amostra " + i);
                }
            }
            pontos[i] = linha;
        }
        double porTick = TfJson.num(cfg, "porTick", 4.0);
        double s = TfJson.num(cfg, "s", 1.0);
        // The check is written negated so that NaN is also rejected.
        if (!(porTick > 0.0 && s > 0.0)) {
            throw new IllegalArgumentException("amostras: porTick e s têm de ser positivos");
        }
        Dados d = new Dados(porTick, TfJson.num(cfg, "t0", 0.0), s,
                TfJson.texto(cfg, "ancoraOlho", "MUNDO"),
                TfJson.texto(cfg, "ancoraAlvo", "MUNDO"), pontos);
        CACHE.put(cfg, d);
        return d;
    }

    /** posicao na curva. Catmull-Rom dos oito numeros, na amostra pedida. */
    static double[] linha(double[][] pontos, double quadro) {
        int n = pontos.length;
        double q = TfBase.clamp(quadro, 0.0, n - 1);
        // When q is exactly n - 1 this keeps i at the last sample with f = 0.
        int i = Math.min((int) Math.floor(q), n - 1);
        double f = q - i;
        double[] out = new double[COLUNAS];
        // On an exact sample, or with only one sample, the stored values are copied without
        // interpolating.
        if (f < 1.0e-9 || n == 1) {
            System.arraycopy(pontos[i], 0, out, 0, COLUNAS);
            return out;
        }
        // At the ends the neighbour indices are clamped, so the first or last sample stands in for
        // the missing point.
        double[] p0 = pontos[Math.max(0, i - 1)];
        double[] p1 = pontos[i];
        double[] p2 = pontos[Math.min(n - 1, i + 1)];
        double[] p3 = pontos[Math.min(n - 1, i + 2)];
        for (int c = 0; c < COLUNAS; c++) {
            out[c] = 0.5 * (2.0 * p1[c]
                    + (p2[c] - p0[c]) * f
                    + (2.0 * p0[c] - 5.0 * p1[c] + 4.0 * p2[c] - p3[c]) * f * f
                    + (3.0 * p1[c] - p0[c] - 3.0 * p2[c] + p3[c]) * f * f * f);
        }
        return out;
    }

    static TfCamera.Cam cam(JsonObject cfg, double t, TransformacaoCenas.Ctx ctx) {
        Dados d = dados(cfg);
        // t times 20 is taken as ticks. For example, t = 0.5, t0 = 0 and porTick = 4 give quadro
        // 40, which is sample 40.
        double quadro = (Math.max(0.0, t) * 20.0 + d.t0) * d.porTick;
        double[] v = linha(d.pontos, quadro);
        // s e o divisor dos deslocamentos
        double esc = TfCamera.escala(ctx) / d.s;
        // as tres primeiras colunas de cada grupo vem em ordem inversa
        double[] off = {v[2] * esc, v[1] * esc, v[0] * esc};
        double[] alvo = {v[5] * esc, v[4] * esc, v[3] * esc};
        // ancoras opcionais somadas ao olho e ao alvo
        double[] pa = ancora(d.ancoraOlho, ctx);
        double[] pb = ancora(d.ancoraAlvo, ctx);
        if (pa != null) {
            off = TfBase.V.add(off, pa);
        }
        if (pb != null) {
            alvo = TfBase.V.add(alvo, pb);
        }
        return new TfCamera.Cam(off, alvo, TfCamera.cimaDe(off, alvo, null),
                TfBase.clamp(v[6], 8.0, 112.0), v[7]);
    }

    private static double[] ancora(String nome, TransformacaoCenas.Ctx ctx) {
        // A null, blank or MUNDO anchor means world coordinates, with no offset.
        if (nome == null || nome.isBlank() || "MUNDO".equals(nome)) {
            return null;
        }
        TfCamera.Ancoras a = TfCamera.ancoras(ctx);
        return switch (nome) {
            // Cloning means the returned array never aliases the arrays held by Ancoras.
            case "A:OLHOS", "A:CABECA" -> a.olhos().clone();
            case "A:PEITO" -> a.peito().clone();
            case "A:CENTRO" -> a.centro().clone();
            case "A:MAO_DIREITA" -> a.maoD().clone();
            case "A:MAO_ESQUERDA" -> a.maoE().clone();
            case "A:PES" -> a.pes().clone();
            // Unknown names are not checked while parsing. They throw on every cam call.
            default -> throw new IllegalArgumentException("amostras: âncora desconhecida: " + nome);
        };
    }
}
