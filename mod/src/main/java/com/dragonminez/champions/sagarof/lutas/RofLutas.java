/*
 * Holds the static facts that identify RoF saga fights, plus lenient JSON readers for their
 * configuration. Main fight IDs combine the legacy RofIds.LUTAS with NOVAS, each race adds a rite
 * "rof_rito_<race>", and any phase may carry a "_reprise" suffix that the checks strip first. The
 * JSON readers return the given default on a null root, a missing key or a wrong type, so calls
 * can be chained without null checks. ativas reads the system property on every call.
 */
package com.dragonminez.champions.sagarof.lutas;

import com.dragonminez.champions.sagarof.RofIds;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** Fatos estaticos das lutas principais. */
public final class RofLutas {
    public static final String JVM = "dragonminez.champions.rofLutas";
    public static final String LANG = "dmz_saga_rof_lutas";
    public static final String TXT = "rof.lutas.";

    private RofLutas() {}

    /** So desliga quando a propriedade JVM vale false; o padrao e true. */
    public static boolean ativas() {
        // A missing property counts as "true"; only "false", in any case and with spaces trimmed,
        // turns fights off, so "no" or "0" leave them on.
        return !"false".equalsIgnoreCase(System.getProperty(JVM, "true").trim());
    }

    public static final List<String> RACAS = List.of(
            "saiyan","frostdemon","namekian","human","android","bioandroid","majin","sphinxian","demon","grays");

    public static final String NOITE_VEGETA = "rof_noite_vegeta";
    public static final String KI_NAO_VAZA = "rof_ki_nao_vaza";
    public static final String ESPIRRO = "rof_espirro";
    public static final String ULTIMA_ESFERA = "rof_ultima_esfera";
    public static final String CABECADA = "rof_cabecada";
    public static final String RECADO = "rof_recado";
    public static final String SEM_PACIENCIA = "rof_sem_paciencia";
    /**
     * For example rito("saiyan") gives "rof_rito_saiyan"; with ten races there are ten rites.
     */
    public static String rito(String raca) { return "rof_rito_" + raca; }

    public static final List<String> NOVAS = List.of(NOITE_VEGETA, KI_NAO_VAZA, ESPIRRO,
            ULTIMA_ESFERA, CABECADA, RECADO, SEM_PACIENCIA);

    /** Lutas principais, sem duplicar IDs que ja constam nas lutas legadas. */
    public static List<String> principais() {
        // The legacy IDs come first, and any NOVAS entry already among them is dropped instead of
        // duplicated; List.copyOf makes the result immutable.
        LinkedHashSet<String> ids = new LinkedHashSet<>(RofIds.LUTAS);
        ids.addAll(NOVAS);
        return List.copyOf(ids);
    }

    /** Lutas principais seguidas dos ritos de cada raca. */
    public static List<String> todas() {
        ArrayList<String> out = new ArrayList<>(principais());
        for (String raca : RACAS) out.add(rito(raca));
        return Collections.unmodifiableList(out);
    }

    public static boolean ehPrincipal(String id) { return id != null && (RofIds.LUTAS.contains(id) || NOVAS.contains(id)); }
    public static int missao(String fase) { return RofMissaoDaLuta.numero(fase); }
    public static boolean ehReprise(String fase) { return fase != null && fase.endsWith("_reprise"); }
    public static String semReprise(String fase) {
        // For example "rof_espirro_reprise" becomes "rof_espirro"; only one suffix is removed, and
        // null is returned as null.
        return ehReprise(fase) ? fase.substring(0, fase.length() - "_reprise".length()) : fase;
    }
    public static boolean ehRito(String fase) { return fase != null && fase.startsWith("rof_rito_"); }
    /**
     * For example "rof_rito_human_reprise" is stripped to "rof_rito_human" and passes as a rite;
     * null fails both checks and gives false.
     */
    public static boolean ehDaSaga(String fase) { String id = semReprise(fase); return ehPrincipal(id) || ehRito(id); }
    /** Horda da RoF: toda fase da Saga (lutas, rito, reprise) com sessao RoF definida. */
    public static boolean horda(String fase, com.google.gson.JsonObject raiz) {
        // With no "rof" object or no "sessao" string, s returns "" and the result is false.
        return ativas() && ehDaSaga(fase) && !s(obj(raiz, "rof"), "sessao", "").isEmpty();
    }
    /** Indica se a flag prova do bloco rof esta ligada. */
    public static boolean prova(com.google.gson.JsonObject raiz) { return b(obj(raiz, "rof"), "prova", false); }

    public static String curto(String fase) {
        String id = semReprise(fase == null ? "" : fase);
        // For example "rof_cabecada_reprise" gives "cabecada", and null gives "".
        return id.startsWith("rof_") ? id.substring(4) : id;
    }

    public static JsonObject obj(JsonObject raiz, String chave) {
        if (raiz == null) return null;
        JsonElement e = raiz.get(chave);
        // Returning null here lets calls such as s(obj(raiz, "rof"), ...) fall back to their
        // defaults.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    public static double d(JsonObject raiz, String chave, double padrao) {
        if (raiz == null) return padrao;
        JsonElement e = raiz.get(chave);
        // Only JSON numbers count; a numeric string such as "3" yields padrao.
        try { return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : padrao; }
        catch (RuntimeException ignored) { return padrao; }
    }

    /**
     * Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
     */
    public static int i(JsonObject raiz, String chave, int padrao) { return (int) Math.round(d(raiz, chave, padrao)); }

    public static boolean b(JsonObject raiz, String chave, boolean padrao) {
        if (raiz == null) return padrao;
        JsonElement e = raiz.get(chave);
        try { return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : padrao; }
        catch (RuntimeException ignored) { return padrao; }
    }

    public static String s(JsonObject raiz, String chave, String padrao) {
        if (raiz == null) return padrao;
        JsonElement e = raiz.get(chave);
        // Any primitive is turned into a string, so 5 gives "5"; JSON null is not a primitive and
        // yields padrao.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : padrao;
    }

    public static double faixa(double valor, double min, double max) {
        // NaN maps to min; for example faixa(7, 0, 5) gives 5 and faixa(-1, 0, 5) gives 0.
        return Double.isNaN(valor) ? min : Math.max(min, Math.min(max, valor));
    }

    /**
     * Locale.ROOT keeps case mapping the same under every default locale; null gives "".
     */
    public static String minusculo(String texto) { return texto == null ? "" : texto.toLowerCase(Locale.ROOT); }
}
