/*
 * Builds the immutable stage rules used by `TrocaPalcoPlano` from Gson JSON, and separately checks
 * that JSON and returns readable problem messages. Two shapes are read. One is an object whose
 * `lista` holds full stage entries with positions, triggers and transitions. The other is a short
 * array of markers ordered by a progress threshold. `ler` quietly skips bad entries, clamps
 * numbers into fixed ranges and returns null when fewer than two stages remain. `problemas` checks
 * the same ranges on the raw values without clamping, so a config can load but still be reported.
 * The static helpers read a key and fall back to a default on any missing or unreadable value.
 */
package com.dragonminez.champions.sagamotor.logica;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class TrocaPalcoRegras {
    /**
     * Default transition: a 1.2 s warning, a 3.0 s move with the teleport at half, and a muffle
     * value of 0.45. This gives `avisoMs` 1200, `durMs` 3000 and `trocaMs` 1500. Its values serve
     * as the fallbacks in `transicao`, and every stage from the short array form uses it
     * unchanged.
     */
    public static final TrocaPalcoRegras.Transicao PADRAO = new TrocaPalcoRegras.Transicao(TrocaPalcoRegras.Tipo.VOO, 1.2, 3.0, 0.5, "", "",
            "dragonminez:saga_motor.palco_aviso", "dragonminez:saga_motor.palco_troca",
            "dragonminez:saga_motor.palco_chegada", 0.45);
    public final boolean ativo;
    /**
     * Clamped to 4..96, default 24; `precisaRecolocar` treats any entity within this distance as
     * already on the stage.
     */
    public final double raio;
    /**
     * Seconds, clamped to 2..120 with default 20; the longest an ultimate can delay a stage
     * change.
     */
    public final double esperaMaxS;
    public final List<TrocaPalcoRegras.Palco> palcos;

    private TrocaPalcoRegras(boolean ativo, double raio, double espera, List<TrocaPalcoRegras.Palco> palcos) {
        this.ativo = ativo;
        this.raio = raio;
        this.esperaMaxS = espera;
        // An unmodifiable view over the list passed in.
        this.palcos = Collections.unmodifiableList(palcos);
    }

    /**
     * Returns null for null, JSON null, any other primitive, or fewer than two usable stages. An
     * object without an array `lista` reads as an empty list and therefore also gives null.
     */
    public static TrocaPalcoRegras ler(JsonElement el) {
        if (el != null && !el.isJsonNull()) {
            if (el.isJsonArray()) {
                return deLista(el.getAsJsonArray());
            } else if (!el.isJsonObject()) {
                return null;
            } else {
                JsonObject o = el.getAsJsonObject();
                JsonArray arr = o.has("lista") && o.get("lista").isJsonArray() ? o.getAsJsonArray("lista") : new JsonArray();
                List<TrocaPalcoRegras.Palco> palcos = new ArrayList();

                for (JsonElement je : arr) {
                    // The index passed is the count of stages accepted so far, so skipped entries
                    // shift neither default ids nor which stage counts as first. The first
                    // accepted stage never gets a trigger.
                    TrocaPalcoRegras.Palco palco = palco(je, palcos.size());
                    if (palco != null) {
                        palcos.add(palco);
                    }
                }

                if (palcos.size() < 2) {
                    return null;
                } else {
                    // `ativo` defaults to true.
                    return new TrocaPalcoRegras(logico(o, "ativo", true), faixa(numero(o, "raio", 24.0), 4.0, 96.0), faixa(numero(o, "esperaMaxS", 20.0), 2.0, 120.0), palcos);
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Only objects with a non-empty `marcador` become stages; anything else in the array is
     * ignored.
     */
    private static TrocaPalcoRegras deLista(JsonArray arr) {
        List<TrocaPalcoRegras.Palco> palcos = new ArrayList();

        for (JsonElement je : arr) {
            if (je.isJsonObject()) {
                JsonObject o = je.getAsJsonObject();
                String marca = texto(o, "marcador", "");
                if (!marca.isEmpty()) {
                    double interesse;
                    if (o.has("interesse")) {
                        interesse = numero(o, "interesse", 0.0);
                    } else {
                        // `interesse` wins; otherwise `vida` is inverted, so 0.3 becomes 0.7, and
                        // with neither the threshold is 0. The result is clamped to 0..1.
                        interesse = o.has("vida") ? 1.0 - numero(o, "vida", 1.0) : 0.0;
                    }

                    // The trigger is set after sorting, below.
                    palcos.add(new TrocaPalcoRegras.Palco(marca, marca, null, null, false, TrocaPalcoRegras.Gatilho.NENHUM, -1, faixa(interesse, 0.0, 1.0), 0.0, "", TrocaPalcoRegras.PADRAO));
                }
            }
        }

        // Sorting by threshold makes the thresholds non-decreasing along the list. `List.sort` is
        // stable, so equal thresholds keep their input order.
        palcos.sort(Comparator.comparingDouble(TrocaPalcoRegras.Palco::progresso));
        // Only the first stage gets no trigger. Each later one advances when progress reaches its
        // threshold.
        for (int i = 0; i < palcos.size(); i++) {
            TrocaPalcoRegras.Palco p = palcos.get(i);
            TrocaPalcoRegras.Gatilho g = i == 0 ? TrocaPalcoRegras.Gatilho.NENHUM : TrocaPalcoRegras.Gatilho.PROGRESSO;
            palcos.set(i, new TrocaPalcoRegras.Palco(p.id(), p.marcador(), p.rel(), p.relChefe(), p.ar(), g, p.fase(), p.progresso(), p.tempoS(), p.cena(), p.transicao()));
        }
        // The fixed settings equal the object form's defaults: active, `raio` 24 and `esperaMaxS`
        // 20.
        return palcos.size() < 2 ? null : new TrocaPalcoRegras(true, 24.0, 20.0, palcos);
    }

    /**
     * Returns null for a non-object, or for an entry with neither a marker nor a valid 3-number
     * `rel`. The id defaults to `palco` plus the index.
     */
    private static TrocaPalcoRegras.Palco palco(JsonElement el, int indice) {
        if (el != null && el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            String id = texto(o, "id", "palco" + indice);
            String marca = texto(o, "marcador", "");
            double[] rel = vetor(o, "rel");
            double[] relChefe = vetor(o, "relChefe");
            if (marca.isEmpty() && rel == null) {
                return null;
            } else {
                TrocaPalcoRegras.Gatilho g = TrocaPalcoRegras.Gatilho.NENHUM;
                int fase = -1;
                double prog = 0.0;
                double tempo = 0.0;
                String cena = "";
                JsonObject gat = o.has("gatilho") && o.get("gatilho").isJsonObject() ? o.getAsJsonObject("gatilho") : null;
                // The first present key wins, in the order `fase`, `interesse`, `vida`, `tempoS`,
                // `cena`. With none of them, or at index 0, the trigger stays `NENHUM`.
                if (indice > 0 && gat != null) {
                    if (gat.has("fase")) {
                        g = TrocaPalcoRegras.Gatilho.FASE;
                        // Negative phases become 0, and fractions are cut toward zero by the cast.
                        fase = (int)Math.max(0.0, numero(gat, "fase", 0.0));
                    } else if (gat.has("interesse")) {
                        g = TrocaPalcoRegras.Gatilho.PROGRESSO;
                        prog = faixa(numero(gat, "interesse", 0.0), 0.0, 1.0);
                    } else if (gat.has("vida")) {
                        g = TrocaPalcoRegras.Gatilho.PROGRESSO;
                        // `vida` 0.25 gives a progress threshold of 0.75.
                        prog = faixa(1.0 - numero(gat, "vida", 1.0), 0.0, 1.0);
                    } else if (gat.has("tempoS")) {
                        g = TrocaPalcoRegras.Gatilho.TEMPO;
                        // `tempoS` is clamped to 0..3600 seconds.
                        tempo = faixa(numero(gat, "tempoS", 0.0), 0.0, 3600.0);
                    } else if (gat.has("cena")) {
                        g = TrocaPalcoRegras.Gatilho.CENA;
                        cena = texto(gat, "cena", "");
                    }
                }

                return new TrocaPalcoRegras.Palco(id, marca, rel, relChefe, logico(o, "ar", false), g, fase, prog, tempo, cena, transicao(o));
            }
        } else {
            return null;
        }
    }

    private static TrocaPalcoRegras.Transicao transicao(JsonObject o) {
        // A missing or non-object `transicao` reads as an empty object, so every field takes its
        // default.
        JsonObject t = o.has("transicao") && o.get("transicao").isJsonObject() ? o.getAsJsonObject("transicao") : new JsonObject();
        TrocaPalcoRegras.Tipo tipo = TrocaPalcoRegras.Tipo.VOO;

        try {
            // An unknown `tipo` leaves `VOO`.
            tipo = TrocaPalcoRegras.Tipo.valueOf(texto(t, "tipo", "voo").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignorado) {
        }

        // Clamps `avisoS` to 0..5, `durS` to 0.6..8, `trocaEm` to 0.1..0.9 and `abafar` to 0..1;
        // for example `durS` 10 becomes 8.
        return new TrocaPalcoRegras.Transicao(tipo, faixa(numero(t, "avisoS", TrocaPalcoRegras.PADRAO.avisoS()), 0.0, 5.0), faixa(numero(t, "durS", TrocaPalcoRegras.PADRAO.durS()), 0.6, 8.0), faixa(numero(t, "trocaEm", TrocaPalcoRegras.PADRAO.trocaEm()), 0.1, 0.9), texto(t, "texto", ""), texto(t, "golpe", ""), texto(t, "somAviso", TrocaPalcoRegras.PADRAO.somAviso()), texto(t, "somTroca", TrocaPalcoRegras.PADRAO.somTroca()), texto(t, "somChegada", TrocaPalcoRegras.PADRAO.somChegada()), faixa(numero(t, "abafar", TrocaPalcoRegras.PADRAO.abafar()), 0.0, 1.0));
    }

    /**
     * An empty result means no problem was found, and null or JSON null means no stage config at
     * all. For the short array form only the outcome of `ler` is checked. For the object form,
     * unlike `ler`, the index `i` counts every entry, invalid ones included.
     */
    public static List<String> problemas(JsonElement el, int totalFases, Set<String> cenasExistem) {
        List<String> r = new ArrayList();
        if (el == null) {
            return r;
        } else if (el.isJsonNull()) {
            return r;
        } else if (el.isJsonArray()) {
            if (ler(el) == null) {
                r.add("palcos: a lista curta precisa de 2 palcos com marcador");
            }

            return r;
        } else if (!el.isJsonObject()) {
            r.add("palcos: nem objeto nem lista");
            return r;
        } else {
            JsonObject o = el.getAsJsonObject();
            JsonArray arr = o.has("lista") && o.get("lista").isJsonArray() ? o.getAsJsonArray("lista") : null;
            // Fewer than two entries yields this single message and no per-entry checks.
            if (arr != null && arr.size() >= 2) {
                Set<String> vistos = new HashSet();
                int ultimaFase = -1;

                for (int i = 0; i < arr.size(); i++) {
                    JsonElement je = arr.get(i);
                    if (!je.isJsonObject()) {
                        r.add("palcos[" + i + "]: nao e objeto");
                    } else {
                        JsonObject p = je.getAsJsonObject();
                        String id = texto(p, "id", "");
                        if (id.isEmpty()) {
                            r.add("palcos[" + i + "]: sem id");
                        } else if (!vistos.add(id)) {
                            r.add("palcos: id repetido " + id);
                        }

                        if (texto(p, "marcador", "").isEmpty() && vetor(p, "rel") == null) {
                            r.add("palcos." + id + ": sem marcador e sem rel");
                        }

                        // `rel` is present but is not exactly three finite numbers.
                        if (p.has("rel") && vetor(p, "rel") == null) {
                            r.add("palcos." + id + ": rel precisa de 3 numeros");
                        }

                        if (p.has("relChefe") && vetor(p, "relChefe") == null) {
                            r.add("palcos." + id + ": relChefe precisa de 3 numeros");
                        }

                        for (String chave : new String[]{"rel", "relChefe"}) {
                            double[] v = vetor(p, chave);
                            // Each coordinate's absolute value must be at most 96.
                            if (v != null && (Math.abs(v[0]) > 96.0 || Math.abs(v[1]) > 96.0 || Math.abs(v[2]) > 96.0)) {
                                r.add("palcos." + id + ": " + chave + " longe demais (max 96)");
                            }
                        }

                        JsonObject gat = p.has("gatilho") && p.get("gatilho").isJsonObject() ? p.getAsJsonObject("gatilho") : null;
                        if (i == 0 && gat != null) {
                            r.add("palcos." + id + ": o primeiro palco e onde a luta comeca (sem gatilho)");
                        }

                        if (i > 0) {
                            if (gat == null) {
                                r.add("palcos." + id + ": sem gatilho");
                            } else if (gat.has("fase")) {
                                // Defaulting to -1 makes a non-numeric phase report as out of
                                // range.
                                int f = (int)numero(gat, "fase", -1.0);
                                if (f < 0 || f >= totalFases) {
                                    r.add("palcos." + id + ": fase " + f + " nao existe (a luta tem " + totalFases + ")");
                                }

                                if (f <= ultimaFase) {
                                    r.add("palcos." + id + ": gatilhos por fase precisam crescer");
                                }

                                ultimaFase = f;
                            } else if (!gat.has("interesse") && !gat.has("vida")) {
                                if (gat.has("tempoS")) {
                                    if (numero(gat, "tempoS", -1.0) < 0.0) {
                                        r.add("palcos." + id + ": tempoS negativo");
                                    }
                                } else if (gat.has("cena")) {
                                    // `cenasExistem` is used only when a scene trigger is present.
                                    if (!cenasExistem.contains(texto(gat, "cena", ""))) {
                                        r.add("palcos." + id + ": cena do gatilho nao existe " + texto(gat, "cena", ""));
                                    }
                                } else {
                                    r.add("palcos." + id + ": gatilho desconhecido " + String.valueOf(gat.keySet()));
                                }
                            } else {
                                // `interesse` takes precedence over `vida`, and a non-numeric
                                // value reads as -1 and is reported.
                                double v = numero(gat, gat.has("interesse") ? "interesse" : "vida", -1.0);
                                if (v < 0.0 || v > 1.0) {
                                    r.add("palcos." + id + ": limiar fora de 0..1");
                                }
                            }
                        }

                        if (p.has("transicao")) {
                            if (!p.get("transicao").isJsonObject()) {
                                r.add("palcos." + id + ": transicao nao e objeto");
                            } else {
                                JsonObject t = p.getAsJsonObject("transicao");
                                String tipo = texto(t, "tipo", "voo");

                                try {
                                    TrocaPalcoRegras.Tipo.valueOf(tipo.toUpperCase(Locale.ROOT));
                                } catch (IllegalArgumentException e) {
                                    r.add("palcos." + id + ": tipo de transicao desconhecido " + tipo);
                                }

                                // Each range is checked only when its key is present; the ranges
                                // match the clamps in `transicao`.
                                if (t.has("durS") && (numero(t, "durS", 0.0) < 0.6 || numero(t, "durS", 0.0) > 8.0)) {
                                    r.add("palcos." + id + ": durS fora de 0,6..8");
                                }

                                if (t.has("avisoS") && (numero(t, "avisoS", 0.0) < 0.0 || numero(t, "avisoS", 0.0) > 5.0)) {
                                    r.add("palcos." + id + ": avisoS fora de 0..5");
                                }

                                if (t.has("trocaEm") && (numero(t, "trocaEm", 0.0) < 0.1 || numero(t, "trocaEm", 0.0) > 0.9)) {
                                    r.add("palcos." + id + ": trocaEm fora de 0,1..0,9");
                                }
                            }
                        }
                    }
                }

                return r;
            } else {
                r.add("palcos: lista com menos de 2 palcos");
                return r;
            }
        }
    }

    /**
     * A NaN or infinite value becomes `lo`. For example `faixa(150, 2, 120)` is 120 and
     * `faixa(NaN, 4, 96)` is 4.
     */
    static double faixa(double v, double lo, double hi) {
        return !Double.isFinite(v) ? lo : Math.max(lo, Math.min(hi, v));
    }

    /**
     * A missing key, a non-primitive value, or one Gson cannot turn into a number yields `padrao`.
     */
    static double numero(JsonObject o, String chave, double padrao) {
        JsonElement el = o == null ? null : o.get(chave);

        try {
            return el != null && el.isJsonPrimitive() ? el.getAsDouble() : padrao;
        } catch (RuntimeException e) {
            return padrao;
        }
    }

    /**
     * A missing key or a non-primitive value yields `padrao`, as does any exception during
     * conversion.
     */
    static boolean logico(JsonObject o, String chave, boolean padrao) {
        JsonElement el = o == null ? null : o.get(chave);

        try {
            return el != null && el.isJsonPrimitive() ? el.getAsBoolean() : padrao;
        } catch (RuntimeException e) {
            return padrao;
        }
    }

    /**
     * A numeric primitive comes back in its string form; arrays and objects yield `padrao`.
     */
    static String texto(JsonObject o, String chave, String padrao) {
        JsonElement el = o == null ? null : o.get(chave);

        try {
            return el != null && el.isJsonPrimitive() ? el.getAsString() : padrao;
        } catch (RuntimeException e) {
            return padrao;
        }
    }

    /** O mesmo que {@link #numero}, com nome curto. */
    static double d(JsonObject o, String chave, double padrao) {
        return numero(o, chave, padrao);
    }

    /** O mesmo que {@link #logico}, com nome curto. */
    static boolean b(JsonObject o, String chave, boolean padrao) {
        return logico(o, chave, padrao);
    }

    /** O mesmo que {@link #texto}, com nome curto. */
    static String s(JsonObject o, String chave, String padrao) {
        return texto(o, chave, padrao);
    }

    /**
     * Returns null unless the value is an array of exactly three elements, each convertible to a
     * finite number.
     */
    static double[] vetor(JsonObject o, String chave) {
        JsonElement e = o == null ? null : o.get(chave);
        if (e != null && e.isJsonArray() && e.getAsJsonArray().size() == 3) {
            double[] v = new double[3];

            try {
                for (int i = 0; i < 3; i++) {
                    v[i] = e.getAsJsonArray().get(i).getAsDouble();
                    if (!Double.isFinite(v[i])) {
                        return null;
                    }
                }

                return v;
            } catch (RuntimeException ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * `NENHUM` never fires in `gatilhoVale`.
     */
    public static enum Gatilho {
        NENHUM,
        FASE,
        PROGRESSO,
        TEMPO,
        CENA;

        private Gatilho() {
        }
    }

    public static enum Tipo {
        VOO,
        INVESTIDA,
        ARREMESSO,
        ESTOURO;

        private Tipo() {
        }

        /**
         * Lowercase name, e.g. `ESTOURO` becomes `estouro`, the form `transicao` accepts back
         * through `toUpperCase`.
         */
        public String nome() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Durations are in seconds; `trocaEm` is the fraction of `durS` at which the teleport happens.
     */
    public static record Transicao(TrocaPalcoRegras.Tipo tipo, double avisoS, double durS, double trocaEm,
                                   String texto, String golpe, String somAviso, String somTroca, String somChegada,
                                   double abafar) {
        public long avisoMs() {
            return Math.round(this.avisoS * 1000.0);
        }

        public long durMs() {
            return Math.round(this.durS * 1000.0);
        }

        /**
         * `durS` 3 with `trocaEm` 0.5 gives 1500 ms.
         */
        public long trocaMs() {
            return Math.round(this.durS * 1000.0 * this.trocaEm);
        }
    }

    /**
     * `rel` and `relChefe` are null when absent or invalid. Of `fase`, `progresso`, `tempoS` and
     * `cena`, only the one matching `gatilho` is read by the plan.
     */
    public static record Palco(String id, String marcador, double[] rel, double[] relChefe, boolean ar,
                               TrocaPalcoRegras.Gatilho gatilho, int fase, double progresso, double tempoS,
                               String cena, TrocaPalcoRegras.Transicao transicao) {
        public boolean temRel() {
            return this.rel != null;
        }
    }
}
