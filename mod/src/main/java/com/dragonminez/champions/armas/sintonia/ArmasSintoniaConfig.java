/*
 * Reads, validates and writes the weapon sintonia JSON file and holds the active
 * ArmasSintonia.Config as one volatile snapshot that readers take through atual() without locking.
 * carregar and gravarAtivo are synchronized, so their file access and snapshot swaps do not
 * interleave with each other. Each swap replaces the whole reference, so a reader sees either the
 * old config or the new one, never a mix. deJson builds a Config from text, falling back to
 * Config.padrao() for absent keys and throwing on bad values. paraJson goes the other way and also
 * seeds a missing file. On failure the message goes to ultimoErro and the snapshot is left as it
 * was.
 */
package com.dragonminez.champions.armas.sintonia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arquivo {@code <config>/dragonminez/armas_sintonia.json}, ajustável sem tocar no código.
 * Snapshot ATÔMICO (troca de referência volátil): a leitura é feita sem trava. Arquivo
 * ausente ⇒ criado com os padrões; arquivo inválido ⇒ mantém a config atual.
 */
public final class ArmasSintoniaConfig {

    public static final String ARQUIVO = "armas_sintonia.json";

    private static final Logger LOG = LoggerFactory.getLogger("DMZ ArmasSintonia");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Starts as the defaults, so atual() returns a usable config before any load. It is only ever
     * replaced whole, never mutated.
     */
    private static volatile ArmasSintonia.Config atual = ArmasSintonia.Config.padrao();
    /**
     * Cleared by each successful carregar. gravarAtivo only sets it on failure, so after a
     * successful gravarAtivo it can still hold an older message.
     */
    private static volatile String ultimoErro = "";

    private ArmasSintoniaConfig() {
    }

    public static ArmasSintonia.Config atual() {
        return atual;
    }

    public static String ultimoErro() {
        return ultimoErro;
    }

    /** Injeção direta da config; {@code null} ⇒ padrão. */
    public static void definir(ArmasSintonia.Config c) {
        // Swaps the snapshot without touching the file and without the class lock. A later
        // carregar replaces it with whatever the file says.
        atual = c == null ? ArmasSintonia.Config.padrao() : c;
    }

    public static Path caminho() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(ARQUIVO);
    }

    /** Carrega (criando com os padrões), aplica; inválido ⇒ mantém a atual (1ª vez: padrão). */
    public static synchronized boolean carregar() {
        try {
            Path p = caminho();
            // A missing file is created with the defaults plus the _comentario text, and the
            // defaults are applied.
            if (!Files.exists(p)) {
                Files.createDirectories(p.getParent());
                Files.writeString(p, paraJson(ArmasSintonia.Config.padrao(), true), StandardCharsets.UTF_8);
                atual = ArmasSintonia.Config.padrao();
                ultimoErro = "";
                return true;
            }
            // deJson either returns a complete Config or throws, so atual only receives validated
            // data. I/O, JSON syntax and validation errors all land in the catch and keep the
            // previous snapshot.
            atual = deJson(Files.readString(p, StandardCharsets.UTF_8));
            ultimoErro = "";
            return true;
        } catch (Exception e) {
            ultimoErro = e.toString();
            LOG.error("[ArmasSintonia] {} inválido; mantida a config anterior: {}", ARQUIVO, e.toString());
            return false;
        }
    }

    /** Grava só o flag {@code ativo} no arquivo (preserva o resto, via JsonObject) e aplica. */
    public static synchronized boolean gravarAtivo(boolean valor) {
        try {
            Path p = caminho();
            // The raw JsonObject is edited instead of serializing atual. This keeps keys that
            // deJson ignores, and values not yet loaded, exactly as they are in the file.
            JsonObject o = Files.exists(p)
                    ? JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject()
                    : JsonParser.parseString(paraJson(ArmasSintonia.Config.padrao(), true)).getAsJsonObject();
            o.addProperty("ativo", valor);
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(o), StandardCharsets.UTF_8);
            // Only the flag is applied on top of the in-memory config. Other edits waiting in the
            // file take effect only on the next carregar. If the write throws, atual is unchanged.
            atual = atual.comAtivo(valor);
            return true;
        } catch (Exception e) {
            ultimoErro = e.toString();
            LOG.error("[ArmasSintonia] não gravei {}: {}", ARQUIVO, e.toString());
            return false;
        }
    }

    /** Parse tolerante a campos ausentes (defaults) e validação dura (lança em lixo). */
    public static ArmasSintonia.Config deJson(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        ArmasSintonia.Config d = ArmasSintonia.Config.padrao();
        boolean ativo = bool(o, "ativo", d.ativo());
        boolean dominio = bool(o, "dominioPorMaestria", d.dominioPorMaestria());
        double rb = num(o, "razaoBase", d.razaoBase());
        double rt = num(o, "razaoPorTier", d.razaoPorTier());
        double rr = num(o, "razaoPorRaridade", d.razaoPorRaridade());
        // The sum catches NaN or infinity in any term, because NaN fails every < 0 test. Example:
        // rb=0.5, rt=NaN gives a NaN sum and the call throws. Finite values whose sum overflows to
        // infinity are rejected too.
        if (rb < 0 || rt < 0 || rr < 0 || !Double.isFinite(rb + rt + rr)) {
            throw new IllegalArgumentException("razões negativas ou inválidas");
        }
        // A missing or non-object "ressonancia" becomes an empty object, so all three inner reads
        // fall back to the defaults.
        JsonObject res = o.has("ressonancia") && o.get("ressonancia").isJsonObject()
                ? o.getAsJsonObject("ressonancia") : new JsonObject();
        boolean resAtiva = bool(res, "ativo", d.ressonanciaAtiva());
        double[] porTier = nums(res, "porTier", d.ressonanciaPorTier());
        double[] multR = nums(res, "multRaridade", d.ressonanciaRaridade());
        BigDecimal[] limites = d.limitesTier();
        // Elements are read as strings, so large limits keep their exact digits. The order is kept
        // as written, and inferir takes the first limit that is at least the nominal.
        if (o.has("limitesTierPorValor") && o.get("limitesTierPorValor").isJsonArray()) {
            JsonArray a = o.getAsJsonArray("limitesTierPorValor");
            // An empty array gives no limits, so inferir puts every nominal outside the preset in
            // tier 0+1 = 1.
            limites = new BigDecimal[a.size()];
            for (int i = 0; i < a.size(); i++) {
                limites[i] = new BigDecimal(a.get(i).getAsString());
            }
        }
        Map<String, int[]> preset = d.preset();
        if (o.has("preset") && o.get("preset").isJsonObject()) {
            Map<String, int[]> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("preset").entrySet()) {
                JsonArray tr = e.getValue().getAsJsonArray();
                // Each value must be an array of at least two numbers. Otherwise Gson throws and
                // carregar keeps the old config.
                int t = tr.get(0).getAsInt();
                int r = tr.get(1).getAsInt();
                if (t < 1 || t > 5 || r < 0 || r > 5) {
                    throw new IllegalArgumentException("preset " + e.getKey() + ": tier 1..5, raridade 0..5");
                }
                // Keys are normalized through chave, so "2199.00" and "2199" become the same
                // entry. A later key that normalizes to an existing one overwrites it.
                m.put(ArmasSintonia.chave(new BigDecimal(e.getKey().trim())), new int[]{t, r});
            }
            preset = Collections.unmodifiableMap(m);
        }
        // The value is case- and space-insensitive, so " isenta " counts as ISENTA. When the key
        // is absent, FAIXA is used.
        String semTier = o.has("armasSemTier") ? o.get("armasSemTier").getAsString().trim().toUpperCase(Locale.ROOT) : "FAIXA";
        if (!semTier.equals("FAIXA") && !semTier.equals("ISENTA")) {
            throw new IllegalArgumentException("armasSemTier: FAIXA ou ISENTA");
        }
        return new ArmasSintonia.Config(ativo, dominio, rb, rt, rr, resAtiva, porTier, multR, limites, preset, semTier.equals("ISENTA"));
    }

    /** Serializa o arquivo, opcionalmente com a explicação embutida. */
    public static String paraJson(ArmasSintonia.Config c, boolean comComentario) {
        JsonObject o = new JsonObject();
        if (comComentario) {
            o.addProperty("_comentario",
                    "Sintonia das armas (1.4). ativo=false = exatamente como antes. "
                            + "Tier 1..5 e raridade 0..4 (comum..lendária; 5 = exótica). "
                            + "Maestria >= tier: DOMINADA (100%) e, contra criaturas, a Ressonância: soma pelo "
                            + "menos porTier[tier] x multRaridade[raridade] x poder. "
                            + "Abaixo do tier: soma no máximo R x poder, "
                            + "R = razaoBase + razaoPorTier x (tier-1) + razaoPorRaridade x raridade. "
                            + "Tier da arma: etiqueta ChampionsArma (/setarmatier) > W exato do 'preset' > "
                            + "faixa limitesTierPorValor (armasSemTier=ISENTA: fora do preset fica como antes). "
                            + "Aplicar: /armassintonia recarregar.");
        }
        o.addProperty("ativo", c.ativo());
        o.addProperty("dominioPorMaestria", c.dominioPorMaestria());
        o.addProperty("razaoBase", c.razaoBase());
        o.addProperty("razaoPorTier", c.razaoPorTier());
        o.addProperty("razaoPorRaridade", c.razaoPorRaridade());
        // deJson never reads "poder" or "apenasPve", so editing either in the file has no effect
        // on the loaded config.
        o.addProperty("poder", "MELHOR_CANAL");
        JsonObject res = new JsonObject();
        res.addProperty("ativo", c.ressonanciaAtiva());
        res.addProperty("apenasPve", true);
        res.add("porTier", arr(c.ressonanciaPorTier()));
        res.add("multRaridade", arr(c.ressonanciaRaridade()));
        o.add("ressonancia", res);
        JsonArray lim = new JsonArray();
        // toPlainString avoids exponent notation, so the limits show every digit and read back
        // exactly through new BigDecimal.
        for (BigDecimal b : c.limitesTier()) lim.add(b.toPlainString());
        o.add("limitesTierPorValor", lim);
        o.addProperty("armasSemTier", c.semTierIsentas() ? "ISENTA" : "FAIXA");
        JsonObject pre = new JsonObject();
        // Entries are written in map order, which for PRESET_PADRAO is tier by tier and rarity by
        // rarity.
        for (Map.Entry<String, int[]> e : c.preset().entrySet()) {
            JsonArray tr = new JsonArray();
            tr.add(e.getValue()[0]);
            tr.add(e.getValue()[1]);
            pre.add(e.getKey(), tr);
        }
        o.add("preset", pre);
        return GSON.toJson(o);
    }

    private static JsonArray arr(double[] v) {
        JsonArray a = new JsonArray();
        for (double d : v) a.add(d);
        return a;
    }

    private static boolean bool(JsonObject o, String k, boolean d) {
        return o.has(k) ? o.get(k).getAsBoolean() : d;
    }

    private static double num(JsonObject o, String k, double d) {
        return o.has(k) ? o.get(k).getAsDouble() : d;
    }

    /**
     * Unlike num, this checks every element. A value that is not an array silently falls back to
     * the default. An empty array is accepted, and then Config.ressonancia returns 0.0.
     */
    private static double[] nums(JsonObject o, String k, double[] d) {
        if (o.has(k) && o.get(k).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(k);
            double[] v = new double[a.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = a.get(i).getAsDouble();
                // !(v >= 0) rejects NaN as well as negatives, and isFinite rejects infinity.
                // Either one makes deJson throw.
                if (!(v[i] >= 0) || !Double.isFinite(v[i])) {
                    throw new IllegalArgumentException(k + " inválido");
                }
            }
            return v;
        }
        return d;
    }
}
