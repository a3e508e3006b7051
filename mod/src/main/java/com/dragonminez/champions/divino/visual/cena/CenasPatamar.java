package com.dragonminez.champions.divino.visual.cena;

import com.dragonminez.champions.divino.visual.logica.GramaticaDivina;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Funde no {@code cenas.json} as cenas de patamar de cada raça, lidas de
 * arquivos próprios: a cena base, a anterior e a completa.
 */
public final class CenasPatamar {

    /** Formato aceito destes arquivos. */
    public static final int FORMATO = 1;

    /** Diretório dos JSONs de cena. */
    public static final String PASTA = "cinematic/transformacoes/patamar";

    /** Prefixo de toda chave deste arquivo. */
    public static final String PREFIXO = "patamar_";

    /** Sufixo da chave da cena completa. */
    public static final String SUFIXO_COMPLETA = "_completa";

    /** Sufixo da chave da cena anterior. */
    public static final String SUFIXO_ANTERIOR = "_anterior";

    private CenasPatamar() {
    }

    /** Caminho do arquivo de cada raça. */
    public static String caminho(String raca) {
        return PASTA + "/" + raca + ".json";
    }

    /** Chave da cena dentro do catálogo. */
    public static String chave(String raca) {
        return PREFIXO + raca;
    }

    /** Caminho do arquivo da cena anterior. */
    public static String caminhoAnterior(String raca) {
        return PASTA + "/" + raca + ".anterior.json";
    }

    /** Chave da cena anterior dentro do catálogo. */
    public static String chaveAnterior(String raca) {
        return PREFIXO + raca + SUFIXO_ANTERIOR;
    }

    /** Caminho do arquivo da cena completa. */
    public static String caminhoCompleta(String raca) {
        return PASTA + "/" + raca + ".completa.json";
    }

    /** Chave da sequência combinada dentro do catálogo. */
    public static String chaveCompleta(String raca) {
        return PREFIXO + raca + SUFIXO_COMPLETA;
    }

    /**
     * The list is replaced as a whole by an immutable copy, so readers see the full result of one
     * fusion. It is empty before the first fusion.
     */
    private static volatile List<String> ultimasRecusas = List.of();

    /** Os arquivos recusados na última fusão, cada um com o seu motivo. */
    public static List<String> recusas() {
        return ultimasRecusas;
    }

    /**
     * Funde cada arquivo existente, ADICIONANDO a chave em {@code cenas} sem tocar
     * nas outras, e lista as chaves fundidas em {@code patamar}. Recusa arquivo cuja
     * chave já existe.
     */
    public static JsonObject fundir(JsonObject base, Function<String, Reader> abrir) {
        // Without a "cenas" object, base is returned untouched and the last refusals are kept.
        if (base == null || abrir == null || !(base.get("cenas") instanceof JsonObject cenas)) return base;
        List<String> recusas = new ArrayList<>();
        JsonArray chaves = new JsonArray();
        for (String raca : GramaticaDivina.RACAS) {
            // For each race the order is base, anterior, completa. "patamar" lists the merged keys
            // in that order.
            ler(base, cenas, abrir, caminho(raca), chave(raca), raca, chaves, recusas);
            ler(base, cenas, abrir, caminhoAnterior(raca), chaveAnterior(raca),
                    raca + " (anterior)", chaves, recusas);
            ler(base, cenas, abrir, caminhoCompleta(raca), chaveCompleta(raca),
                    raca + " (completa)", chaves, recusas);
        }
        // "patamar" is written only when at least one key was merged. Otherwise any existing value
        // stays.
        if (chaves.size() > 0) base.add("patamar", chaves);
        ultimasRecusas = List.copyOf(recusas);
        return base;
    }

    private static void ler(JsonObject base, JsonObject cenas, Function<String, Reader> abrir,
                            String caminho, String chave, String rotulo, JsonArray chaves, List<String> recusas) {
        String motivo = null;
        try (Reader leitor = abrir.apply(caminho)) {
            // An absent file is not a refusal, so optional files can simply be left out.
            if (leitor == null) return; // arquivo ausente: nenhuma cena, sem recusa
            motivo = recusa(base, cenas, chave, JsonParser.parseReader(leitor));
            if (motivo == null) chaves.add(chave);
        } catch (Exception e) {
            // Parse and read errors, including a non-numeric "formato" or "id", become the refusal
            // reason. They do not abort the other files.
            motivo = e.toString();
        }
        if (motivo != null) recusas.add(rotulo + ": " + motivo);
    }

    private static String recusa(JsonObject base, JsonObject cenas, String chave, JsonElement brut) {
        // Cada guarda devolve o seu motivo; null quando a cena foi fundida.
        if (brut == null || !brut.isJsonObject()) return "não é um objeto";
        JsonObject raiz = brut.getAsJsonObject();
        // The check is numeric, so a file with 1.0 is accepted.
        if (!raiz.has("formato") || raiz.get("formato").getAsDouble() != FORMATO) return "formato diferente de " + FORMATO;
        if (!(raiz.get("cena") instanceof JsonObject megui)) return "sem o objeto \"cena\"";
        // The inner id must equal the catalog key exactly, for example "patamar_x_anterior" for
        // the anterior file of race x.
        if (!megui.has("id") || !chave.equals(megui.get("id").getAsString())) return "o id da cena tem de ser " + chave;
        // A key already in cenas.json is never overwritten. The existing scene wins.
        if (cenas.has(chave)) return "o cenas.json já tem a chave " + chave;
        cenas.add(chave, megui);
        // Registra a chave em "exclusivas", criando a lista quando falta.
        JsonArray exclusivas = base.get("exclusivas") instanceof JsonArray a ? a : new JsonArray();
        // A "exclusivas" value that is not an array is replaced by the new one.
        if (!base.has("exclusivas") || !(base.get("exclusivas") instanceof JsonArray)) base.add("exclusivas", exclusivas);
        exclusivas.add(new JsonPrimitive(chave));
        return null;
    }
}
