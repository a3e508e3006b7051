/*
 * Holds the divine-ultimate settings as one read-only snapshot built from a JSON tree and swapped
 * through a volatile field, so readers call get() and never see a half-built state. carregar reads
 * the file from a folder. If the file is absent it first writes the bundled text, and on any
 * failure it falls back to the jar default. definirValor edits a deep copy by dot path and swaps
 * it in only after a new snapshot has been built. Valores parses each setting with defaults and
 * clamping, keeps each ultimate's own JSON object by key, and answers per-ultimate lookups that
 * resolve names through the UltimatesDivinas registry.
 */
package com.dragonminez.champions.ultimates.divinas.familias;

import com.dragonminez.champions.divino.patamar2.Patamar2;
import com.dragonminez.champions.ultimates.divinas.FamiliaDivina;
import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ConfigUltimatesDivinas {
    private ConfigUltimatesDivinas() {
    }

    public static final String ARQUIVO = "ultimates_divinas.json";
    /**
     * Classpath location of the bundled JSON, read by both padrao and textoPadrao.
     */
    public static final String PADRAO_NO_JAR = "/data/dragonminez/ultimates/ultimates_divinas.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Fallbacks used by Valores when the matching key is absent or not a number; the fractions are
     * clamped to 0..1 there, and CHOQUE_MS to 200..5000.
     */
    public static final double ATO_PVE = 0.12;
    public static final double ATO_PVP = 0.06;
    public static final double CHOQUE_PVE = 0.15;
    public static final double CHOQUE_PVP = 0.08;
    public static final int CHOQUE_MS = 1200;
    public static final double IGNORA_DEFESA_PVE = 0.50;
    public static final double IGNORA_DEFESA_PVP = 0.25;
    /**
     * Fallback for comboInstancia whenever the configured value is missing or does not match the
     * namespace:path pattern.
     */
    public static final String COMBO_INSTANCIA = "dragonminez:ultimate";

    /**
     * Null until the first get, usar or carregar; volatile so a swap made by one thread is seen by
     * readers without locking.
     */
    private static volatile Valores atual;
    /**
     * Message from the last failed carregar, cleared by each successful one.
     */
    private static volatile String ultimoErro = "";

    /**
     * Builds the jar default lazily on first use; two threads racing here may each build one, and
     * the last write wins.
     */
    public static Valores get() {
        Valores a = atual;
        if (a == null) {
            a = padrao();
            atual = a;
        }
        return a;
    }

    public static String ultimoErro() {
        return ultimoErro;
    }

    /**
     * A null argument resets the snapshot to the jar default.
     */
    public static void usar(Valores valores) {
        atual = valores == null ? padrao() : valores;
    }

    /**
     * ler runs inside the try, so invalid JSON in the bundled resource is caught like a missing
     * resource and drops to the minimal object, whose keys all take built-in defaults.
     */
    public static Valores padrao() {
        try (InputStream in = ConfigUltimatesDivinas.class.getResourceAsStream(PADRAO_NO_JAR)) {
            if (in != null) {
                return ler(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            // cai no padrão mínimo abaixo
        }
        return ler("{\"ativa\":true,\"versao\":1}");
    }

    /**
     * Returns empty on success, or the message that is also stored in ultimoErro; a null folder
     * only resets to the jar default and leaves ultimoErro as it was.
     */
    public static synchronized String carregar(Path dir) {
        if (dir == null) {
            atual = padrao();
            return "";
        }
        Path arquivo = dir.resolve(ARQUIVO);
        try {
            Files.createDirectories(dir);
            // So grava o livro de referencia quando o arquivo nao existe; nunca regrava existente.
            if (!Files.exists(arquivo)) {
                // The raw resource text is written rather than a re-serialised tree, so the file
                // keeps the resource's exact layout.
                String livro = textoPadrao();
                Files.writeString(arquivo, livro, StandardCharsets.UTF_8);
                atual = ler(livro);
                ultimoErro = "";
                return "";
            }
            atual = ler(Files.readString(arquivo, StandardCharsets.UTF_8));
            ultimoErro = "";
            return "";
        } catch (Exception e) {
            atual = padrao();
            ultimoErro = ARQUIVO + " inválido (" + e.getClass().getSimpleName() + ": " + e.getMessage()
                    + "): a sessão roda no padrão do jar";
            return ultimoErro;
        }
    }

    /**
     * Overwrites the file with the current tree pretty-printed. Values that Valores clamps are
     * saved as written, since only the tree is serialised. Returns "sem_pasta", "nao_gravou: ..."
     * or empty on success.
     */
    public static synchronized String salvar(Path dir) {
        if (dir == null) {
            return "sem_pasta";
        }
        try {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(ARQUIVO), GSON.toJson(get().arvore), StandardCharsets.UTF_8);
            return "";
        } catch (Exception e) {
            return "nao_gravou: " + e.getMessage();
        }
    }

    static String textoPadrao() {
        try (InputStream in = ConfigUltimatesDivinas.class.getResourceAsStream(PADRAO_NO_JAR)) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
            // cai no texto minimo abaixo
        }
        return "{\n  \"ativa\": true,\n  \"versao\": 1\n}\n";
    }

    /**
     * Null is read as empty text; anything that does not parse to a JSON object throws, which
     * carregar reports as an invalid file.
     */
    public static Valores ler(String json) {
        JsonElement el = JsonParser.parseString(json == null ? "" : json);
        if (el == null || !el.isJsonObject()) {
            throw new IllegalArgumentException("o topo não é um objeto JSON");
        }
        return new Valores(el.getAsJsonObject());
    }

    /**
     * Gives the whole tree for a blank path and empty text when any step is missing or is not an
     * object.
     */
    public static String valor(String caminhoPonto) {
        JsonElement e = achar(get().arvore, caminhoPonto);
        return e == null ? "" : GSON.toJson(e);
    }

    /**
     * Example: path "choque.faixa.pve" with "0.2" creates choque and faixa if missing, sets pve,
     * and the rebuilt snapshot reads choquePve 0.2; "5" would be stored as 5 but read clamped to
     * 1.0.
     */
    public static synchronized String definirValor(String caminhoPonto, String jsonNovo) {
        if (caminhoPonto == null || caminhoPonto.isBlank()) {
            return "caminho_vazio";
        }
        JsonElement novo;
        try {
            // A null value is stored as JSON null, which obj, bool and num treat as missing, so
            // that setting returns to its default.
            novo = JsonParser.parseString(jsonNovo == null ? "null" : jsonNovo);
        } catch (RuntimeException e) {
            return "json_invalido";
        }
        // Editing a copy leaves the live snapshot untouched until the new one is built.
        JsonObject copia = get().arvore.deepCopy();
        String[] partes = caminhoPonto.trim().split("\\.");
        JsonObject no = copia;
        // An intermediate key that is absent or holds a non-object is replaced by an empty object,
        // discarding what was there.
        for (int i = 0; i < partes.length - 1; i++) {
            JsonElement filho = no.get(partes[i]);
            if (filho == null || !filho.isJsonObject()) {
                filho = new JsonObject();
                no.add(partes[i], filho);
            }
            no = filho.getAsJsonObject();
        }
        no.add(partes[partes.length - 1], novo);
        try {
            // The new tree is published only here; on failure atual keeps the previous snapshot.
            atual = new Valores(copia);
        } catch (RuntimeException e) {
            return "valor_recusado";
        }
        return "";
    }

    /**
     * A blank path returns the root; null when a step is missing or passes through a non-object.
     */
    private static JsonElement achar(JsonObject raiz, String caminhoPonto) {
        if (caminhoPonto == null || caminhoPonto.isBlank()) {
            return raiz;
        }
        JsonElement e = raiz;
        for (String parte : caminhoPonto.trim().split("\\.")) {
            if (e == null || !e.isJsonObject()) {
                return null;
            }
            e = e.getAsJsonObject().get(parte);
        }
        return e;
    }

    /**
     * Scalar settings are resolved once in the constructor, while per-ultimate objects stay as
     * references into the same tree.
     */
    public static final class Valores {

        /**
         * The tree as parsed and never clamped, used by salvar and valor.
         */
        final JsonObject arvore;

        public final boolean ativa;
        public final int versao;

        public final boolean atoAtivo;
        public final double atoPve;
        public final double atoPvp;

        public final boolean choqueAtivo;
        public final double choquePve;
        public final double choquePvp;
        public final int choqueMs;

        public final boolean cenaCurtaPvp;

        public final boolean danoDivinoAtivo;
        public final double ignoraDefesaPve;
        public final double ignoraDefesaPvp;
        public final boolean numeroDivino;

        public final boolean comboAlimentar;
        public final String comboInstancia;

        /**
         * Per-ultimate objects keyed by their top-level key, in file order.
         */
        private final Map<String, JsonObject> ultimates;

        Valores(JsonObject raiz) {
            this.arvore = raiz;
            this.ativa = bool(raiz, "ativa", true);
            // Clamped to 1..1,000,000, so 0 reads as 1, and so does a non-numeric value.
            this.versao = (int) num(raiz, "versao", 1, 1, 1_000_000);

            // obj gives null for a missing or non-object section, and bool and num then return
            // their defaults, so an absent block leaves all its settings at the built-in values.
            JsonObject ato = obj(raiz, "atoDivino");
            this.atoAtivo = bool(ato, "ativo", true);
            JsonObject atoBonus = obj(ato, "bonus");
            this.atoPve = num(atoBonus, "pve", ATO_PVE, 0, 1.0);
            this.atoPvp = num(atoBonus, "pvp", ATO_PVP, 0, 1.0);

            JsonObject choque = obj(raiz, "choque");
            this.choqueAtivo = bool(choque, "ativo", true);
            JsonObject choqueFaixa = obj(choque, "faixa");
            this.choquePve = num(choqueFaixa, "pve", CHOQUE_PVE, 0, 1.0);
            this.choquePvp = num(choqueFaixa, "pvp", CHOQUE_PVP, 0, 1.0);
            // Example: 9000 reads as 5000, 50 reads as 200, and a string reads as 1200.
            this.choqueMs = (int) num(choque, "duracaoMs", CHOQUE_MS, 200, 5000);

            JsonObject pvpRaiz = obj(raiz, "pvp");
            this.cenaCurtaPvp = bool(pvpRaiz, "cenaCurta", false);

            JsonObject danoDivino = obj(raiz, "danoDivino");
            this.danoDivinoAtivo = bool(danoDivino, "ativo", true);
            JsonObject ignora = obj(danoDivino, "ignoraDefesa");
            this.ignoraDefesaPve = num(ignora, "pve", IGNORA_DEFESA_PVE, 0, 1.0);
            this.ignoraDefesaPvp = num(ignora, "pvp", IGNORA_DEFESA_PVP, 0, 1.0);
            this.numeroDivino = bool(danoDivino, "numero", true);
            JsonObject combo = obj(danoDivino, "combo");
            this.comboAlimentar = bool(combo, "alimentar", false);
            String instancia = combo != null && combo.has("instancia") && combo.get("instancia").isJsonPrimitive()
                    ? combo.get("instancia").getAsString().trim() : "";
            // Must be lowercase namespace:path with 1..64 characters on each side;
            // "Dragonminez:ultimate" fails on the capital and becomes COMBO_INSTANCIA.
            this.comboInstancia = instancia.matches("[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,64}")
                    ? instancia : COMBO_INSTANCIA;

            Map<String, JsonObject> mapa = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : raiz.entrySet()) {
                String chave = e.getKey();
                // Reserved top-level sections are skipped, so none of them is ever taken as an
                // ultimate.
                if (Set.of("ativa", "ativo", "versao", "choque", "atoDivino", "diretor", "pvp",
                        "danoDivino", "_doc").contains(chave)) {
                    continue;
                }
                // Non-object values and keys outside lowercase [a-z0-9_] of up to 32 characters
                // are dropped.
                if (e.getValue() != null && e.getValue().isJsonObject() && chave.matches("[a-z0-9_]{1,32}")) {
                    mapa.put(chave, e.getValue().getAsJsonObject());
                }
            }
            this.ultimates = Collections.unmodifiableMap(mapa);
        }

        /**
         * Master switch: the file's ativa flag, unless Patamar2.desligadaNaJvm reports true for
         * this key.
         */
        public boolean ligada() {
            return ativa && !Patamar2.desligadaNaJvm("dragonminez.champions.ultdivinas");
        }

        /**
         * Unknown names give false; a missing per-ultimate "ativo" counts as true, and an ultimate
         * marked emBreve is never active.
         */
        public boolean ativa(String no) {
            String id = ConfigUltimatesDivinas.no(no);
            return ligada() && id != null && bool(ultimates.get(id), "ativo", true) && !emBreve(id);
        }

        public boolean emBreve(String no) {
            String id = ConfigUltimatesDivinas.no(no);
            return id != null && bool(ultimates.get(id), "emBreve", false);
        }

        /**
         * Requires ativa; the per-ultimate pvpAtivo flag overrides the registry's pvpAtivoPadrao,
         * and the default is true when the registry has no entry.
         */
        public boolean pvpAtivo(String no) {
            String id = ConfigUltimatesDivinas.no(no);
            if (id == null) return false;
            UltimatesDivinas.Ultimate u = UltimatesDivinas.porId(id);
            return ativa(id) && bool(ultimates.get(id), "pvpAtivo", u == null || u.pvpAtivoPadrao());
        }

        /**
         * Returns the registry family for the node, or empty when the node is not found.
         */
        public String familia(String no) {
            String id = ConfigUltimatesDivinas.no(no);
            UltimatesDivinas.Ultimate u = id == null ? null : UltimatesDivinas.porId(id);
            String base = u == null ? "" : u.family();
            JsonObject n = ultimates.get(id);
            String f = n != null && n.has("familia") && n.get("familia").isJsonPrimitive()
                    ? n.get("familia").getAsString() : base;
            return base.equals(f) ? f : base;
        }

        /**
         * PvP reads fall back to the pve section one field at a time: with
         * {"pve":{"dano":2},"pvp":{}} a PvP read of dano gives 2. The fallback only applies when
         * the key is absent, so a pvp value of the wrong type yields the default.
         */
        public double numero(String no, boolean pvp, String campo, double padrão, double min, double max) {
            JsonObject n = ultimates.get(ConfigUltimatesDivinas.no(no));
            JsonObject secao = obj(n, pvp ? "pvp" : "pve");
            if (pvp && (secao == null || !secao.has(campo))) {
                secao = obj(n, "pve");
            }
            return ConfigUltimatesDivinas.num(secao, campo, padrão, min, max);
        }

        /**
         * Same per-field PvP-to-PvE fallback as numero, for booleans.
         */
        public boolean sim(String no, boolean pvp, String campo, boolean padrão) {
            JsonObject n = ultimates.get(ConfigUltimatesDivinas.no(no));
            JsonObject secao = obj(n, pvp ? "pvp" : "pve");
            if (pvp && (secao == null || !secao.has(campo))) {
                secao = obj(n, "pve");
            }
            return ConfigUltimatesDivinas.bool(secao, campo, padrão);
        }

        public double efeito(String no, String campo, double padrão, double min, double max) {
            JsonObject n = ultimates.get(ConfigUltimatesDivinas.no(no));
            return ConfigUltimatesDivinas.num(obj(n, "efeito"), campo, padrão, min, max);
        }

        /**
         * The value is trimmed and lowercased; anything outside [a-z0-9_] of up to 32 characters,
         * or a non-primitive, yields the default.
         */
        public String efeitoTexto(String no, String campo, String padrão) {
            JsonObject n = ultimates.get(ConfigUltimatesDivinas.no(no));
            JsonObject ef = obj(n, "efeito");
            if (ef == null || !ef.has(campo) || !ef.get(campo).isJsonPrimitive()) return padrão;
            String valor = ef.get(campo).getAsString().trim().toLowerCase(Locale.ROOT);
            return valor.matches("[a-z0-9_]{1,32}") ? valor : padrão;
        }

        /**
         * A fresh list in file order; changing it does not affect the snapshot.
         */
        public List<String> ids() {
            return new ArrayList<>(ultimates.keySet());
        }

        /**
         * This getter and the four below return zero or false while the master switch or the
         * feature's own ativo flag is off.
         */
        public double ato(boolean pvp) {
            return ligada() && atoAtivo ? (pvp ? atoPvp : atoPve) : 0.0;
        }

        public double choque(boolean pvp) {
            return ligada() && choqueAtivo ? (pvp ? choquePvp : choquePve) : 0.0;
        }

        public double ignoraDefesa(boolean pvp) {
            return ligada() && danoDivinoAtivo ? (pvp ? ignoraDefesaPvp : ignoraDefesaPve) : 0.0;
        }

        public boolean numeroDivino() {
            return ligada() && danoDivinoAtivo && numeroDivino;
        }

        public boolean comboAlimentar() {
            return ligada() && danoDivinoAtivo && comboAlimentar;
        }
    }

    /**
     * Ignores case and surrounding spaces and resolves to the registry's node id; null for unknown
     * names, which the per-ultimate lookups treat as absent.
     */
    public static String no(String chaveOuId) {
        if (chaveOuId == null) {
            return null;
        }
        UltimatesDivinas.Ultimate u = UltimatesDivinas.porId(chaveOuId.trim().toLowerCase(Locale.ROOT));
        return u == null ? null : u.no();
    }

    public static FamiliaDivina familiaNova(String no) {
        String id = no(no);
        UltimatesDivinas.Ultimate u = id == null ? null : UltimatesDivinas.porId(id);
        return u == null ? null : u.familiaNova();
    }

    static JsonObject obj(JsonObject pai, String chave) {
        if (pai == null) {
            return null;
        }
        JsonElement e = pai.get(chave);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /**
     * Only real JSON booleans count; the string "true" or the number 1 yields the default.
     */
    static boolean bool(JsonObject gaveta, String chave, boolean padrão) {
        if (gaveta == null) {
            return padrão;
        }
        JsonElement e = gaveta.get(chave);
        if (e == null || !e.isJsonPrimitive()) {
            return padrão;
        }
        JsonPrimitive primitivo = e.getAsJsonPrimitive();
        return primitivo.isBoolean() ? primitivo.getAsBoolean() : padrão;
    }

    /**
     * Strings such as "0.5" yield the default, as do NaN and infinities; finite numbers are
     * clamped to [min, max].
     */
    static double num(JsonObject gaveta, String chave, double padrão, double min, double max) {
        if (gaveta == null) {
            return padrão;
        }
        JsonElement e = gaveta.get(chave);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            return padrão;
        }
        double valor = e.getAsDouble();
        if (!Double.isFinite(valor)) {
            return padrão;
        }
        return Math.max(min, Math.min(max, valor));
    }
}
