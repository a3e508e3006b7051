/*
 * Keeps the divine-body settings in volatile static fields that start at defaults and are filled
 * on first use. Every getter calls garantir, which runs recarregar once. recarregar parses the
 * json file into a JsonObject, or null, and hands it to aplicar. aplicar rewrites every field from
 * that object and uses each key's default when the key is missing, of the wrong kind or
 * unreadable. It builds the maps locally and publishes each one in a single assignment. The
 * /dmzcorpos command can call recarregar again at any time, and exemplo builds a json with the
 * same keys and their default values.
 */
package com.dragonminez.champions.corposdivinos;

import com.dragonminez.champions.corposdivinos.logica.AuraDestruicao;
import com.dragonminez.champions.corposdivinos.logica.EspelhoForca;
import com.dragonminez.champions.corposdivinos.logica.Peso;
import com.dragonminez.champions.corposdivinos.logica.RegrasRitmo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Config dos corpos divinos: lida de config/dragonminez/corpos_divinos.json e nunca gravada.
 * Valores ausentes ou invalidos caem nos padroes.
 */
public final class CorposDivinosConfig {

    /** Propriedade de JVM que, com valor "false", desliga o sistema inteiro. */
    public static final String PROPRIEDADE = "dragonminez.champions.corposdivinos";

    /**
     * Set by recarregar and aplicar; until it is true the fields below hold their declared
     * defaults.
     */
    private static volatile boolean lido;
    private static volatile boolean ativo = true;
    private static volatile boolean corposProprios = true;
    /**
     * Phase per fight name from the auraBillsLutas block, clamped to -1..9 and read-only; empty
     * until aplicar sees that block.
     */
    private static volatile Map<String, Integer> auraBillsLutas = Map.of();
    private static volatile boolean treinoSemDano = true;
    private static volatile boolean auraWhis = true;
    private static volatile int auraWhisDesdeFase = 2;
    private static volatile boolean auraBills = true;
    /**
     * Initial map from padroes; aplicar swaps in a new EnumMap instead of editing this one, so a
     * reader holding the old map never sees it half-changed.
     */
    private static volatile Map<Peso, RegrasRitmo> pesos = padroes();
    private static volatile EspelhoForca.Regras espelho = new EspelhoForca.Regras();

    private CorposDivinosConfig() {}

    /** Esta ligado? Config E propriedade de JVM (qualquer um corta). */
    public static boolean ativo() {
        garantir();
        // The property can only switch the system off: a value of " False " turns it off even when
        // the file says ativo=true, while "true" or any other text leaves the file's value in
        // charge.
        String propriedade = System.getProperty(PROPRIEDADE);
        if (propriedade != null && "false".equalsIgnoreCase(propriedade.trim())) {
            return false;
        }
        return ativo;
    }

    /** Os corpos PROPRIOS de Bills/Whis estao ligados? */
    public static boolean corposProprios() {
        // Goes through ativo(), so the JVM property or ativo=false also turns this off, whatever
        // corposProprios says.
        return ativo() && corposProprios;
    }

    public static RegrasRitmo regras(Peso peso) {
        garantir();
        RegrasRitmo regras = pesos.get(peso);
        // Falls back to the Peso's default rules if the map lacks that key.
        return regras == null ? RegrasRitmo.padrao(peso) : regras;
    }

    public static EspelhoForca.Regras espelho() {
        garantir();
        return espelho;
    }

    public static boolean treinoSemDano() {
        garantir();
        return treinoSemDano;
    }

    /** A Aura do Treinamento (Whis) pode nascer? */
    public static boolean auraWhis() {
        garantir();
        return auraWhis;
    }

    public static int auraWhisDesdeFase() {
        garantir();
        return auraWhisDesdeFase;
    }

    /** A Aura da Destruicao (Bills) pode nascer? */
    public static boolean auraBills() {
        garantir();
        return auraBills;
    }

    /** A partir de que fase a Aura da Destruicao desta luta cobre o corpo. */
    public static int auraBillsDesdeFase(String luta) {
        garantir();
        // The per-fight map is passed on exactly as read, and AuraDestruicao.desdeFase decides how
        // a fight absent from it is answered.
        return AuraDestruicao.desdeFase(luta, auraBillsLutas);
    }

    private static void garantir() {
        // Only the first call reads the file; later edits take effect only through recarregar, for
        // example via /dmzcorpos recarregar.
        if (!lido) recarregar();
    }

    public static synchronized void recarregar() {
        // Marked before reading, so a file that fails to parse is not retried by every getter; the
        // fields then get defaults through aplicar(null).
        lido = true;
        JsonObject dados = null;
        try {
            Path arquivo = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("corpos_divinos.json");
            // A missing file or a directory leaves dados null, which aplicar turns into all
            // defaults; so does a root that is not a json object, such as an array.
            if (Files.isRegularFile(arquivo)) {
                try (Reader leitor = Files.newBufferedReader(arquivo, StandardCharsets.UTF_8)) {
                    JsonElement raiz = JsonParser.parseReader(leitor);
                    if (raiz.isJsonObject()) dados = raiz.getAsJsonObject();
                }
            }
        } catch (Exception | LinkageError erro) {
            // Every failure ends in defaults, but only errors other than LinkageError and
            // IllegalStateException are logged; a json syntax error, for example, gives a warning.
            if (!(erro instanceof LinkageError) && !(erro instanceof IllegalStateException)) {
                LogUtils.getLogger().warn("[DMZ corpos divinos] corpos_divinos.json ilegivel ({}): padroes", erro.toString());
            }
        }
        aplicar(dados);
    }

    /** Aplica os valores do json (null = todos os padroes). */
    public static synchronized void aplicar(JsonObject dados) {
        lido = true;
        ativo = booleano(dados, "ativo", true);
        corposProprios = booleano(dados, "corposProprios", true);
        treinoSemDano = booleano(dados, "treinoSemDano", true);
        auraWhis = booleano(dados, "auraWhis", true);
        // Clamped to -1..9: 15 becomes 9 and -4 becomes -1; the text "5" is read as 5 and 3.7 as
        // 3, while true or "abc" cannot be read as a number and leave 2.
        auraWhisDesdeFase = inteiro(dados, "auraWhisDesdeFase", 2, -1, 9);
        auraBills = booleano(dados, "auraBills", true);

        // a fase de cada luta, limitada a -1..9.
        java.util.Map<String, Integer> lutas = new java.util.LinkedHashMap<>();
        // Keys keep the file's order; an entry that is not a readable number gets -1, and
        // out-of-range values are clamped like auraWhisDesdeFase.
        JsonObject blocoAura = dados != null && dados.has("auraBillsLutas") && dados.get("auraBillsLutas").isJsonObject()
                ? dados.getAsJsonObject("auraBillsLutas") : null;
        if (blocoAura != null) {
            for (String chave : blocoAura.keySet()) {
                lutas.put(chave, inteiro(blocoAura, chave, -1, -1, 9));
            }
        }
        auraBillsLutas = java.util.Collections.unmodifiableMap(lutas);

        Map<Peso, RegrasRitmo> nova = new EnumMap<>(Peso.class);
        JsonObject bloco = dados != null && dados.has("pesos") && dados.get("pesos").isJsonObject()
                ? dados.getAsJsonObject("pesos") : null;
        // Loops over every Peso, not over the file's keys, so unknown ids under pesos are ignored
        // and a missing or non-object entry reaches RegrasRitmo.ler as null.
        for (Peso peso : Peso.values()) {
            JsonObject entrada = bloco != null && bloco.has(peso.id) && bloco.get(peso.id).isJsonObject()
                    ? bloco.getAsJsonObject(peso.id) : null;
            nova.put(peso, RegrasRitmo.ler(peso, entrada));
        }
        pesos = nova;
        // A missing or non-object espelho block is passed as null to EspelhoForca.Regras.ler.
        espelho = EspelhoForca.Regras.ler(dados != null && dados.has("espelho")
                && dados.get("espelho").isJsonObject() ? dados.getAsJsonObject("espelho") : null);
    }

    /** Exemplo completo do arquivo, com os valores padrao. */
    public static JsonObject exemplo() {
        // Neither calls garantir nor reads the loaded fields; it always reports the defaults, with
        // the fights taken from AuraDestruicao.PADRAO.
        JsonObject raiz = new JsonObject();
        raiz.addProperty("_comentario", "[V15-G] Corpos de combate de Bills e Whis. Tempos em segundos REAIS. Lido e nunca gravado; /dmzcorpos recarregar.");
        raiz.addProperty("ativo", true);
        raiz.addProperty("corposProprios", true);
        raiz.addProperty("treinoSemDano", true);
        raiz.addProperty("auraWhis", true);
        raiz.addProperty("auraWhisDesdeFase", 2);
        raiz.addProperty("auraBills", true);
        // a fase de cada luta, em ordem alfabetica.
        JsonObject lutas = new JsonObject();
        new java.util.TreeMap<>(AuraDestruicao.PADRAO).forEach((luta, fase) -> lutas.addProperty(luta, fase));
        raiz.add("auraBillsLutas", lutas);
        JsonObject blocoPesos = new JsonObject();
        for (Peso peso : Peso.values()) blocoPesos.add(peso.id, RegrasRitmo.padrao(peso).paraJson());
        raiz.add("pesos", blocoPesos);
        raiz.add("espelho", new EspelhoForca.Regras().paraJson());
        return raiz;
    }

    private static Map<Peso, RegrasRitmo> padroes() {
        Map<Peso, RegrasRitmo> mapa = new EnumMap<>(Peso.class);
        for (Peso peso : Peso.values()) mapa.put(peso, RegrasRitmo.padrao(peso));
        return mapa;
    }

    private static int inteiro(JsonObject dados, String chave, int padrao, int min, int max) {
        // Returns padrao for null data, a missing key, or a json array, object or null; any
        // primitive is converted by Gson and then clamped into min..max.
        if (dados == null || !dados.has(chave) || !dados.get(chave).isJsonPrimitive()) return padrao;
        try {
            return Math.max(min, Math.min(max, dados.get(chave).getAsInt()));
        } catch (RuntimeException erro) {
            return padrao;
        }
    }

    private static boolean booleano(JsonObject dados, String chave, boolean padrao) {
        if (dados == null || !dados.has(chave) || !dados.get(chave).isJsonPrimitive()) return padrao;
        try {
            // Gson reads a string or number primitive as text through Boolean.parseBoolean, so
            // "TRUE" gives true, but "yes" or 1 gives false rather than padrao.
            return dados.get(chave).getAsBoolean();
        } catch (RuntimeException erro) {
            return padrao;
        }
    }
}
