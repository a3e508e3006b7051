package com.dragonminez.champions.armas.cliente.fx;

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
 * Carrega a afinação dos efeitos das armas a partir de fx_clipes.json: os parâmetros por clipe, o bloco 'ki'
 * (osso e geometria das variantes ceifa/lança) e o bloco 'iai' (saya, matriz relCintura e cores). Sem o arquivo
 * (ou com campo ausente), cada parâmetro mantém o próprio default.
 */
public final class FxDados {
    public static final String CAMINHO = "/assets/dragonminez/armas/fx_clipes.json";
    /**
     * Volatile so the accessors can test it without the lock; ler() itself is synchronized.
     */
    private static volatile boolean lido;

    private FxDados() {}

    // afinação por nome de clipe (campos ausentes mantêm o default)
    private static final Map<String, FxKiCalc.Info> INFOS = new HashMap<>();
    // afinação da arma iai; os valores iniciais são os de fábrica
    private static final float[] SAYA = {-2.5f, 22.2f, 23.4f, 1.6f, 1.0f};
    private static final float[] REL = {0.67403f, -0.07722f, 0.73465f, 0.0f, -0.18425f, 0.94552f, 0.26843f, 0.0f,
            -0.71535f, -0.31629f, 0.62308f, 0.0f, -6.60135f, 6.28164f, -5.06894f, 1.0f};
    private static final int[] CORES = {0x2b1719, 0xc9a23a, 0xc9a23a};
    // a direção do disparo: vem do clipe 'armas.ki.disparo'. Inicia no valor de fábrica.
    private static double[] normalDisparo = {-0.286, 0.411, -0.866};

    /** Lê o arquivo do resources (uma vez). Sem ele, a classe segue com os valores de fábrica acima. */
    public static synchronized void ler() {
        // The flag is raised before the read, so a missing or unreadable file is never retried and
        // the factory values stay.
        if (lido) return;
        lido = true;
        try (InputStream in = FxDados.class.getResourceAsStream(CAMINHO)) {
            if (in == null) return; // sem arquivo = constantes de fábrica
            ler(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (Exception ignorado) {
            // arquivo inválido não pode quebrar o cliente: mantém as constantes de fábrica
        }
    }

    /** Aplica o JSON exportado. Aceita clipes parciais ou só os blocos 'ki'/'iai'. */
    public static synchronized void ler(JsonObject raiz) {
        // Marking it read here keeps the lazy accessors from loading the resource later and
        // overwriting what this call applied.
        lido = true;
        // Clips absent from this JSON disappear, but the 'ki' and 'iai' values and the shot
        // direction keep whatever an earlier call left when their block or key is missing.
        INFOS.clear();
        JsonObject clipes = raiz.has("clipes") ? raiz.getAsJsonObject("clipes") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : clipes.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            FxKiCalc.Info i = new FxKiCalc.Info();
            JsonObject x;
            if ((x = obj(o, "nasce")) != null) { i.nasceDe = num(x, "de", 0); i.nasceAte = num(x, "ate", 0); }
            if ((x = obj(o, "desfaz")) != null) { i.desfazDe = num(x, "de", 0); i.desfazAte = num(x, "ate", 0); }
            if ((x = obj(o, "estica")) != null) {
                i.esticaDe = num(x, "de", 0); i.esticaAte = num(x, "ate", 0); i.esticaFator = num(x, "fator", 1);
            }
            // The eruption is taken only when 't' is present; the radius then defaults to 2.4.
            if ((x = obj(o, "erupcao")) != null && x.has("t")) { i.erupcaoT = num(x, "t", 0); i.erupcaoRaio = num(x, "raio", 2.4); }
            if ((x = obj(o, "carga")) != null) { i.cargaDe = num(x, "de", 0); i.cargaAte = num(x, "ate", 0); }
            if ((x = obj(o, "projetil")) != null) {
                if (x.has("normal")) i.normal = vetor(x.get("normal"));
                String f = x.has("forma") ? x.get("forma").getAsString() : "";
                // Only "ceifa" (2) and "dardo" (3) are recognised; any other or missing shape
                // gives 0.
                i.projForma = "ceifa".equals(f) ? 2 : "dardo".equals(f) ? 3 : 0;
                // Missing, null or boolean false give false; true, and any non-boolean value such
                // as a number or an object, give true.
                i.volta = x.has("volta") && !x.get("volta").isJsonNull()
                        && (!x.get("volta").isJsonPrimitive() || !x.get("volta").getAsJsonPrimitive().isBoolean() || x.get("volta").getAsBoolean());
                // perfura aceita bool (true=999) ou número direto
                if (x.has("perfura")) i.perfura = x.get("perfura").isJsonPrimitive() && x.get("perfura").getAsJsonPrimitive().isBoolean()
                        ? (x.get("perfura").getAsBoolean() ? 999 : 0) : x.get("perfura").getAsInt();
                i.projComp = num(x, "comprimento", 2.2);
                i.projNivel2 = num(x, "nivel2", 1.4);
            }
            if ((x = obj(o, "renasce")) != null) { i.renasceDe = num(x, "de", 0); i.renasceAte = num(x, "ate", 0); }
            if (o.has("arrasto") && o.get("arrasto").isJsonArray()) {
                double[] a = vetor(o.get("arrasto"));
                // Only the first two entries are used; a shorter array leaves the drag window
                // untouched.
                if (a != null && a.length >= 2) { i.arrastoDe = a[0]; i.arrastoAte = a[1]; }
            }
            INFOS.put(e.getKey(), i);
            // The stored direction is the same array as the clip's normal, not a copy.
            if ("armas.ki.disparo".equals(e.getKey()) && i.normal != null) normalDisparo = i.normal;
        }
        // bloco 'ki': o osso (osso.s/b/h) e a geometria das variantes (varGeo.ceifa / .lanca).
        JsonObject ki = obj(raiz, "ki");
        if (ki != null) {
            JsonObject os = obj(ki, "osso");
            if (os != null) {
                double[] s = vetor(os.get("s")), b = vetor(os.get("b")), h = vetor(os.get("h"));
                // The bone is replaced only when all three arrays are present; their lengths are
                // not checked.
                if (s != null && b != null && h != null) {
                    FxKiCalc.OSSO_S = s; FxKiCalc.OSSO_B = b; FxKiCalc.OSSO_H = h;
                }
            }
            JsonObject vg = obj(ki, "varGeo");
            JsonObject c = vg == null ? null : obj(vg, "ceifa");
            JsonObject l = vg == null ? null : obj(vg, "lanca");
            if (c != null) {
                double[] p = vetor(c.get("ponta"));
                JsonObject f = obj(c, "foice");
                // 'ponta' needs at least two entries, x then y. The five trailing zeros are the
                // lance-only fields.
                FxKiCalc.CEIFA = new FxKiCalc.Geo(num(c, "tras", -7), num(c, "cabeca", 26), p == null ? 31 : p[0],
                        p == null ? -18 : p[1], num(c, "haste", 0.85),
                        f == null ? 5.6 : num(f, "largura", 5.6), f == null ? 0.82 : num(f, "abertura", 0.82),
                        f == null ? 0.4 : num(f, "espessura", 0.4), 0, 0, 0, 0, 0);
            }
            if (l != null) {
                JsonObject pt = obj(l, "ponteira"), ga = obj(l, "garras");
                // The zeros fill the scythe-only fields: ponta y and the foice width, opening and
                // thickness.
                FxKiCalc.LANCA = new FxKiCalc.Geo(num(l, "tras", -6), num(l, "cabeca", 19), num(l, "ponta", 28), 0,
                        num(l, "haste", 0.8), 0, 0, 0,
                        pt == null ? 11 : num(pt, "comp", 11), pt == null ? 2.6 : num(pt, "largura", 2.6),
                        ga == null ? 7.6 : num(ga, "comp", 7.6), ga == null ? 1.15 : num(ga, "largura", 1.15),
                        ga == null ? 36 : num(ga, "angulo", 36));
            }
        }

        // bloco 'iai': saya, matriz relCintura e cores da arma iai.
        JsonObject iai = obj(raiz, "iai");
        if (iai != null) {
            JsonObject s = obj(iai, "saya");
            if (s != null) {
                // Each default is the slot's current value, so a missing key keeps the factory
                // value or the one from the previous call.
                SAYA[0] = (float) num(s, "boca", SAYA[0]);     SAYA[1] = (float) num(s, "fundo", SAYA[1]);
                SAYA[2] = (float) num(s, "ponteira", SAYA[2]); SAYA[3] = (float) num(s, "meiaLarg", SAYA[3]);
                SAYA[4] = (float) num(s, "meiaEsp", SAYA[4]);
            }
            double[] r = vetor(iai.get("relCintura"));
            // Any other length leaves the whole matrix as it was, never half-written.
            if (r != null && r.length == 16) for (int k = 0; k < 16; k++) REL[k] = (float) r[k];
            JsonObject c = obj(iai, "cores");
            if (c != null) {
                // JSON has no hex literal, so colours arrive as decimal integers; 0xc9a23a is
                // written as 13214266.
                CORES[0] = (int) num(c, "corpo", CORES[0]);
                CORES[1] = (int) num(c, "anel", CORES[1]);
                CORES[2] = (int) num(c, "ponteira", CORES[2]);
            }
        }
    }

    private static JsonObject obj(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null;
    }

    private static double num(JsonObject o, String k, double p) {
        // Non-primitive values fall back to the default; a primitive string is parsed, so "1.5"
        // works and "abc" throws.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : p;
    }

    private static double[] vetor(JsonElement e) {
        if (e == null || !e.isJsonArray()) return null;
        JsonArray a = e.getAsJsonArray();
        double[] v = new double[a.size()];
        // Every element must be numeric; a nested array or object throws.
        for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsDouble();
        return v;
    }

    /** Afinação editada do clipe; null para o clipe inexistente ou arquivo ausente. */
    public static FxKiCalc.Info info(String clipe) {
        // The first use of any accessor triggers the one-time load.
        if (!lido) ler();
        return clipe == null ? null : INFOS.get(clipe);
    }

    /** Direção do disparo (clipe 'armas.ki.disparo'); default = a normal de fábrica. */
    public static double[] normalDisparo() {
        if (!lido) ler();
        // Returns the live array; writing to it changes the direction every later caller sees.
        return normalDisparo;
    }

    // ---- accessors da arma iai ----

    /** Saya: [boca, fundo, ponteira, meiaLarg, meiaEsp]. */
    public static float[] saya() { if (!lido) ler(); return SAYA; }

    /** Copia a matriz 4×4 relCintura em out. */
    public static void relCintura(float[] out) { if (!lido) ler(); System.arraycopy(REL, 0, out, 0, 16); }

    /** Cor da arma: 0=corpo, 1=anel, 2=ponteira. */
    public static int corIai(int i) { if (!lido) ler(); return CORES[i]; }

    /** Quantos clipes a afinação cobre. */
    public static int nClipes() { if (!lido) ler(); return INFOS.size(); }
}
