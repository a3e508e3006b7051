/*
 * Builds a read-only table of music entries from two JSON texts, a main one and an automatic one,
 * where top-level numbers and same-named tracks or keys in the main text win. ler merges the
 * "faixas" and "chaves" objects and turns each key into an Entrada through resolver. Keys that
 * resolve to nothing are recorded as mute. ler then gives each entry its nearest ancestor entry
 * that uses a different file as a fallback. entrada answers lookups by walking MusicaChaves.cadeia
 * until it meets an entry or a mute key.
 */
package com.dragonminez.champions.musica;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class MusicaTabela {

    /**
     * Names are 1 to 64 lowercase letters, digits, underscores or hyphens; keys in CHAVE may also
     * contain dots, which nomeValido rejects.
     */
    private static final Pattern NOME = Pattern.compile("[a-z0-9_\\-]{1,64}");

    private static final Pattern CHAVE = Pattern.compile("[a-z0-9_.\\-]{1,64}");

    static final float VOLUME_PADRAO = 1.0f;

    static final float CRUZA_PADRAO = 2.0f;

    static final float SAI_PADRAO = 2.5f;

    static final float ABAFO_PADRAO = 0.30f;

    static final float EMENDA_PADRAO = 0.02f;

    static final float DESCE_PADRAO = 0.6f;

    static final float SOBE_PADRAO = 1.5f;

    static final float MARGEM_PADRAO = 16.0f;

    private final Map<String, Entrada> entradas;

    /**
     * Valid keys whose value did not resolve (null, bad track name or bad file name); entrada
     * returns null for them instead of inheriting from an ancestor.
     */
    private final Set<String> mudas;

    /**
     * Counts distinct track names after merging both texts, whether or not any key uses them.
     */
    private final int faixasDeclaradas;

    private final float saiPadrao;

    private final float zonaMargem;

    private MusicaTabela(Map<String, Entrada> entradas, Set<String> mudas, int faixasDeclaradas, float saiPadrao, float zonaMargem) {
        this.entradas = Collections.unmodifiableMap(entradas);
        this.mudas = mudas;
        this.faixasDeclaradas = faixasDeclaradas;
        this.saiPadrao = saiPadrao;
        this.zonaMargem = zonaMargem;
    }

    public static boolean nomeValido(String nome) {
        return nome != null && NOME.matcher(nome).matches();
    }

    public static boolean chaveValida(String chave) {
        return chave != null && CHAVE.matcher(chave).matches();
    }

    /**
     * The key itself, then each later element of its chain, is tried in order, and the first one
     * that has an entry or is mute decides. If the second chain element is mute and the third has
     * an entry, the result is null.
     */
    public Entrada entrada(String chave) {
        if (chave == null) return null;
        Entrada direta = entradas.get(chave);
        if (direta != null || mudas.contains(chave)) return direta;
        List<String> cadeia = MusicaChaves.cadeia(chave);
        for (int i = 1; i < cadeia.size(); i++) {
            Entrada herdada = entradas.get(cadeia.get(i));
            if (herdada != null || mudas.contains(cadeia.get(i))) return herdada;
        }
        return null;
    }

    public Entrada entradaExata(String chave) {
        return chave == null ? null : entradas.get(chave);
    }

    public Map<String, Entrada> entradas() {
        return entradas;
    }

    public int faixasDeclaradas() {
        return faixasDeclaradas;
    }

    public float saiPadrao() {
        return saiPadrao;
    }

    public float zonaMargem() {
        return zonaMargem;
    }

    /**
     * Gson throws unless each text is a JSON object; a null automatic text acts as an empty one.
     */
    public static MusicaTabela ler(String json, String automatica) {
        JsonObject raiz = JsonParser.parseString(json).getAsJsonObject();
        JsonObject auto = automatica == null ? new JsonObject() : JsonParser.parseString(automatica).getAsJsonObject();

        // Each global comes from the main text, else the automatic one, else its default, and is
        // then clamped; fade speeds keep a 0.01 floor.
        float volumeGlobal = limita(num(raiz, auto, "volume", VOLUME_PADRAO), 0.0f, 1.0f);
        float cruza = limita(num(raiz, auto, "cruzaS", CRUZA_PADRAO), 0.0f, 30.0f);
        float sai = limita(num(raiz, auto, "saiS", SAI_PADRAO), 0.0f, 30.0f);
        float abafarCena = limita(num(raiz, auto, "abafarCena", ABAFO_PADRAO), 0.0f, 1.0f);
        float abafarDesceS = limita(num(raiz, auto, "abafarDesceS", DESCE_PADRAO), 0.01f, 30.0f);
        float abafarSobeS = limita(num(raiz, auto, "abafarSobeS", SOBE_PADRAO), 0.01f, 30.0f);

        // Automatic maps are filled first so that putAll lets the main text replace any same-named
        // track or key.
        Map<String, JsonElement> faixas = mapa(auto, "faixas");
        Map<String, JsonElement> chaves = mapa(auto, "chaves");
        faixas.putAll(mapa(raiz, "faixas"));
        chaves.putAll(mapa(raiz, "chaves"));

        Map<String, Entrada> entradas = new LinkedHashMap<>();
        Set<String> mudas = new HashSet<>();
        for (Map.Entry<String, JsonElement> e : chaves.entrySet()) {
            Entrada resolvida = resolver(e.getKey(), e.getValue(), faixas,
                    volumeGlobal, cruza, sai, abafarCena, abafarDesceS, abafarSobeS);
            if (resolvida != null) {
                entradas.put(e.getKey(), resolvida);
            } else if (chaveValida(e.getKey())) {
                mudas.add(e.getKey());
            }
        }

        // Setting values through the map entry keeps the iteration valid. Only the nearest
        // ancestor that has an entry counts; the break ends the search even when that ancestor
        // shares the file, and then no fallback is attached.
        for (Map.Entry<String, Entrada> e : entradas.entrySet()) {
            List<String> cadeia = MusicaChaves.cadeia(e.getKey());
            for (int i = 1; i < cadeia.size(); i++) {
                Entrada mae = entradas.get(cadeia.get(i));
                if (mae == null) continue;
                if (!mae.arquivo().equals(e.getValue().arquivo())) {
                    // The ancestor's own fallback is stripped, so fallbacks stay one level deep.
                    e.setValue(e.getValue().comReserva(mae.comReserva(null)));
                }
                break;
            }
        }

        return new MusicaTabela(entradas, mudas, faixas.size(), sai,
                limita(num(raiz, auto, "zonaMargem", MARGEM_PADRAO), 0.0f, 256.0f));
    }

    private static Entrada resolver(String chave, JsonElement noChave,
                                    Map<String, JsonElement> faixas,
                                    float volumeGlobal, float cruza, float sai,
                                    float abafarCena, float abafarDesceS, float abafarSobeS) {
        // The key node may be a string naming the track or an object with a "faixa" field; any
        // other shape gives an empty name and returns null.
        if (!chaveValida(chave) || noChave == null || noChave.isJsonNull()) return null;

        JsonObject porChave = noChave.isJsonObject() ? noChave.getAsJsonObject() : new JsonObject();
        String nomeFaixa = noChave.isJsonPrimitive() && noChave.getAsJsonPrimitive().isString()
                ? noChave.getAsString() : texto(porChave, "faixa", "");
        if (!nomeValido(nomeFaixa)) return null;

        // A track absent from "faixas" still resolves, with default settings and its own name as
        // the file.
        JsonElement noFaixa = faixas.get(nomeFaixa);
        JsonObject objFaixa = noFaixa != null && noFaixa.isJsonObject()
                ? noFaixa.getAsJsonObject() : new JsonObject();
        String arquivo = texto(objFaixa, "arquivo", nomeFaixa);
        if (!nomeValido(arquivo)) return null;

        float inicio = Math.max(0.0f, num(objFaixa, objFaixa, "inicio", 0.0f));
        float lacoDe = num(objFaixa, objFaixa, "lacoDe", -1.0f);
        float lacoAte = num(objFaixa, objFaixa, "lacoAte", -1.0f);
        // Looping needs both the track and the key to allow it (each defaults to true), plus
        // bounds with lacoDe >= 0 and lacoAte > lacoDe. Otherwise both bounds become -1, which
        // laco() reads as no loop.
        boolean lacoPedido = logico(objFaixa, "laco", true) && logico(porChave, "laco", true);
        if (!lacoPedido || !(lacoDe >= 0.0f) || !(lacoAte > lacoDe)) {
            lacoDe = -1.0f;
            lacoAte = -1.0f;
        }
        // A start at or past the loop end jumps to the loop start: inicio 90 with a loop from 10
        // to 80 becomes 10.
        if (lacoDe >= 0.0f && inicio >= lacoAte) inicio = lacoDe;

        float emenda = limita(num(objFaixa, objFaixa, "emenda", EMENDA_PADRAO), 0.0f, 8.0f);
        float volumeFaixa = limita(num(objFaixa, objFaixa, "volume", VOLUME_PADRAO), 0.0f, 1.0f);
        float volumeChave = limita(num(porChave, porChave, "volume", VOLUME_PADRAO), 0.0f, 1.0f);
        // Volumes multiply: global 0.8, track 0.5 and key 1.0 give 0.4.
        float volume = limita(volumeGlobal * volumeFaixa * volumeChave, 0.0f, 1.0f);

        // Per-key timings default to the globals passed in, and segura defaults to 0; fade speeds
        // are always the globals.
        return new Entrada(chave, arquivo, inicio, lacoDe, lacoAte, emenda, volume,
                limita(num(porChave, porChave, "entra", cruza), 0.0f, 30.0f),
                limita(num(porChave, porChave, "sai", sai), 0.0f, 30.0f),
                limita(num(porChave, porChave, "abafo", abafarCena), 0.0f, 1.0f),
                logico(porChave, "cena", false),
                limita(num(porChave, porChave, "segura", 0.0f), 0.0f, 600.0f),
                abafarDesceS, abafarSobeS, null);
    }

    /**
     * Returns a new mutable map in the object's order, or an empty one when the field is missing
     * or not an object, so callers can putAll into it.
     */
    private static Map<String, JsonElement> mapa(JsonObject raiz, String campo) {
        Map<String, JsonElement> out = new LinkedHashMap<>();
        JsonElement el = raiz.get(campo);
        if (el == null || !el.isJsonObject()) return out;
        for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    /**
     * A missing or non-numeric primary value falls through to the fallback object. If that fails
     * too, or the number is infinite or NaN, the default is returned. Passing one object twice
     * reads just that object.
     */
    private static float num(JsonObject primario, JsonObject reserva, String campo, float padrao) {
        JsonElement el = primario.get(campo);
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) {
            el = reserva.get(campo);
        }
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) return padrao;
        float v = el.getAsFloat();
        return Float.isFinite(v) ? v : padrao;
    }

    private static String texto(JsonObject raiz, String campo, String padrao) {
        JsonElement el = raiz.get(campo);
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()
                ? el.getAsString() : padrao;
    }

    private static boolean logico(JsonObject raiz, String campo, boolean padrao) {
        JsonElement el = raiz.get(campo);
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean()
                ? el.getAsBoolean() : padrao;
    }

    private static float limita(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * One resolved key; reserva is a one-level fallback from an ancestor key with a different
     * file, or null.
     */
    public record Entrada(
            String chave,
            String arquivo,
            float inicio,
            float lacoDe,
            float lacoAte,
            float emenda,
            float volume,
            float entra,
            float sai,
            float abafo,
            boolean emCena,
            float segura,
            float desce,
            float sobe,
            Entrada reserva) {

        public boolean laco() {
            return lacoDe >= 0.0f && lacoAte > lacoDe;
        }

        Entrada comReserva(Entrada outra) {
            return new Entrada(chave, arquivo, inicio, lacoDe, lacoAte, emenda,
                    volume, entra, sai, abafo, emCena, segura, desce, sobe, outra);
        }
    }
}
