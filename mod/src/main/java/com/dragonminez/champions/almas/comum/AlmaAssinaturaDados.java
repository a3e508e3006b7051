package com.dragonminez.champions.almas.comum;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Leitura + validacao saneada da assinatura (JSON). Pura (sem Minecraft/Forge), como
 * {@link AlmaCombateConfig}: normaliza e trava faixas antes de os numeros serem usados.
 * {@link #VAZIO} = sem assinatura.
 */
public final class AlmaAssinaturaDados {

    /** O feixe: tipo de render, espessuras e ate tres cores. */
    public record Feixe(int render, float fino, float cheio, int cor, int cor2, int cor3) { }

    /** Um som posicionado em {@code u}, com volume e tom. */
    public record Som(String id, float u, float vol, float tom) { }

    /** Um comando da linguagem visual. */
    public record Camada(String tipo, float de, float ate, String onde, float r0, float r1,
                         float larg, int cor, float alfa, int n, float vel, float alto) { }

    public static final Set<String> TIPOS = Set.of("anel", "coluna", "brilho", "risco", "faiscas");
    public static final Set<String> ONDES = Set.of("autor", "duplo", "maos", "alvo", "eco");

    /** Sem assinatura (cor 0 = nenhuma, clipe null = sem corpo). */
    public static final AlmaAssinaturaDados VAZIO =
            new AlmaAssinaturaDados(0, null, null, List.of(), List.of(), false, null, 7F);

    public final int cor;                // 0 = nenhuma
    public final String clipe;           // null = sem corpo
    public final Feixe feixe;            // null = sem feixe
    public final List<Som> sons;
    public final List<Camada> camadas;
    public final boolean distancia;
    public final String somChamado;      // null = sem som proprio
    public final float somU;

    private AlmaAssinaturaDados(int cor, String clipe, Feixe feixe, List<Som> sons,
                                List<Camada> camadas, boolean distancia, String somChamado, float somU) {
        this.cor = cor; this.clipe = clipe; this.feixe = feixe; this.sons = sons;
        this.camadas = camadas; this.distancia = distancia; this.somChamado = somChamado; this.somU = somU;
    }

    // -------- regras puras --------

    /** A cor so vale nos tipos 0 e 3. */
    public static boolean valeNoTipo(int tipo) {
        return tipo == 0 || tipo == 3;
    }

    /** O clipe tem que pertencer ao {id} da alma: {@code almas.<id>_*}. */
    public static boolean clipeValido(String clipe, String id) {
        // A null or empty id makes every clip invalid.
        return clipe != null && id != null && !id.isEmpty() && clipe.startsWith("almas." + id + "_");
    }

    /** {@code #rrggbb} -> ARGB opaco; lixo vira 0. */
    public static int cor(String hex) {
        // Only exactly "#" plus six hex digits is accepted. "#ff8000" gives 0xFFFF8000, always
        // with full alpha.
        if (hex == null || !hex.startsWith("#") || hex.length() != 7) return 0;
        try {
            return 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // -------- leitura do JSON --------

    /** Le a assinatura. Tolerante: o que vier fora de faixa/desconhecido e ignorado ou clampeado. */
    public static AlmaAssinaturaDados ler(String json, String id) {
        // Malformed JSON or a root that is not an object throws here; only the individual fields
        // below fall back to defaults.
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        int cor = cor(s(o, "cor", ""));
        String clipe = s(o, "clipe", null);
        // A clip outside this soul's prefix is dropped, not rejected. For id "goku",
        // "almas.goku_x" is kept and "almas.gokux" becomes null.
        if (!clipeValido(clipe, id)) clipe = null;

        Feixe fx = null;
        if (o.has("feixe") && o.get("feixe").isJsonObject()) {
            JsonObject f = o.getAsJsonObject("feixe");
            // The cast truncates, so 2.9 becomes render 2. Anything outside 1..5 leaves no beam at
            // all rather than a clamped one.
            int render = (int) n(f, "render", 1);
            if (render >= 1 && render <= 5) {
                fx = new Feixe(render,
                        faixa(n(f, "fino", 0.12f), 0.02f, 2f),
                        faixa(n(f, "cheio", 0.42f), 0.02f, 2f),
                        cor(s(f, "cor", "")), cor(s(f, "cor2", "")), cor(s(f, "cor3", "")));
            }
        }
        List<Som> sons = new ArrayList<>();
        for (JsonElement e : lista(o, "sons")) {
            if (!e.isJsonObject()) continue;
            JsonObject x = e.getAsJsonObject();
            String i = s(x, "id", "");
            if (!i.startsWith("almas.")) continue; // so sons do espaco "almas."
            // u is only floored at zero and has no upper bound.
            sons.add(new Som(i, Math.max(0f, n(x, "u", 0f)), faixa(n(x, "vol", 1f), 0f, 2f), faixa(n(x, "tom", 1f), 0.5f, 2f)));
        }
        List<Camada> cam = new ArrayList<>();
        for (JsonElement e : lista(o, "camadas")) {
            if (!e.isJsonObject()) continue;
            JsonObject x = e.getAsJsonObject();
            // Lower-casing with Locale.ROOT lets "Anel" match TIPOS. An absent "onde" counts as
            // "duplo".
            String tipo = s(x, "tipo", "").toLowerCase(java.util.Locale.ROOT);
            String onde = s(x, "onde", "duplo").toLowerCase(java.util.Locale.ROOT);
            if (!TIPOS.contains(tipo) || !ONDES.contains(onde)) continue; // lixo nao entra
            float de = Math.max(0f, n(x, "de", 0f));
            // With no "ate", the span lasts 6 units. An inverted or empty span is forced to length
            // 1, so de 4, ate 2 gives ate 5.
            float ate = n(x, "ate", de + 6f);
            if (ate <= de) ate = de + 1f;
            // r0, r1, larg and alto pass through unclamped; only non-finite values fall back to
            // their defaults.
            cam.add(new Camada(tipo, de, ate, onde,
                    n(x, "r0", 0.3f), n(x, "r1", 1.5f), n(x, "larg", 0.2f),
                    cor(s(x, "cor", "")), faixa(n(x, "alfa", 0.8f), 0f, 1f),
                    (int) faixa(n(x, "n", 12f), 0f, 48f), faixa(n(x, "vel", 0.25f), 0f, 1f),
                    n(x, "alto", 0f)));
        }
        // Gson reads a string primitive "true" as true, and a number as false.
        boolean dist = o.has("distancia") && o.get("distancia").isJsonPrimitive() && o.get("distancia").getAsBoolean();
        String som = s(o, "somChamado", null);
        // Only ids in the "dragonminez:" namespace with a lowercase path are kept; anything else
        // means no sound of its own.
        if (som != null && !som.matches("dragonminez:[a-z0-9_.]+")) som = null;
        // The lists are copied into immutable ones, so the instance cannot change after reading.
        return new AlmaAssinaturaDados(cor, clipe, fx, List.copyOf(sons), List.copyOf(cam),
                dist, som, faixa(n(o, "somU", 7f), 0f, 24f));
    }

    private static JsonArray lista(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static String s(JsonObject o, String k, String padrao) {
        // Any primitive comes back as text, so the number 5 becomes "5". Arrays, objects and JSON
        // null give the default.
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : padrao; }
        catch (RuntimeException e) { return padrao; }
    }

    private static float n(JsonObject o, String k, float padrao) {
        try {
            if (!o.has(k) || !o.get(k).isJsonPrimitive()) return padrao;
            float v = o.get(k).getAsFloat();
            // NaN and infinities become the default, so no later clamp ever sees them.
            return Float.isFinite(v) ? v : padrao;
        } catch (RuntimeException e) { return padrao; }
    }

    private static float faixa(float v, float a, float b) {
        return Math.max(a, Math.min(b, v));
    }
}
