/*
 * Holds the timing and behaviour parameters for an opponent's play style, with times kept in
 * seconds until tiques turns them into 20-per-second ticks. padrao builds the preset for each
 * Peso. ler lays a JSON object over that preset, clamping every numeric key to a fixed range and
 * ignoring malformed values. paraJson writes every field back under the key names ler reads, so
 * its output can be fed to ler again. copia returns an instance whose array and lists are separate
 * objects, so changing the copy leaves the source untouched.
 */
package com.dragonminez.champions.corposdivinos.logica;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parâmetros do jeito de brincar. Tempos em SEGUNDOS — convertidos pra tiques via {@link #tiques(double)}.
 */
public final class RegrasRitmo {

    // Pausas: intervalo (min,max) entre pausas, clipes usados e tempo extra.
    public double[] pausaCadaS = {0, 0};
    /**
     * padrao stores unmodifiable List.of values here; copia and ler replace the list instead of
     * adding to it, so code that needs to mutate it should work on a copia result.
     */
    public List<String> pausaClipes = new ArrayList<>();
    /**
     * No preset in padrao sets this, so every Peso starts at 0.3; ler accepts 0 to 10.
     */
    public double pausaExtraS = 0.3;

    // Clipe passivo, com recarga entre disparos.
    public double passivoS = 0.0;
    /**
     * Left empty, with passivoS at 0, by the SERIO, ANJO and TREINO presets; only BRINCANDO and
     * IRRITADO name a passive clip.
     */
    public String passivoClipe = "";
    public double passivoRecargaS = 8.0;

    // Defesa: chance base e chance após `repeticaoLimiar` golpes repetidos, recarga e clipes defensivos.
    public int repeticaoLimiar = 3;
    /**
     * ler clamps this to 0..1 but caps defesaBase at 0.95, so only the chance after repeated hits
     * can reach certainty.
     */
    public double defesaRepeticao = 1.0;
    public double defesaBase = 0.0;
    public double defesaRecargaS = 1.0;
    public List<String> defesaClipes = new ArrayList<>();

    // Punição: golpe usado após `punirAposDefesas` defesas seguidas, com recarga própria; janelas após golpe
    // e após parry.
    public String punirGolpe = "";
    /**
     * ler keeps this between 1 and 20; ANJO and TREINO use 1, so they punish after a single
     * defence.
     */
    public int punirAposDefesas = 2;
    public double punirRecargaS = 7.0;
    public double janelaAposGolpeS = 1.0;
    public double janelaAposParryS = 1.5;
    // Brecha após N defesas.
    public int defesasAteBrecha = 0;

    // Ânimo da pose: animoPausa nas pausas, animoDefesa ao defender.
    public double animoPausa = 0.0;
    public double animoDefesa = 0.0;

    // Mecânicas habilitadas e suas recargas (esquiva, combo, zanzoken).
    public boolean reacoes = false;
    public boolean combos = false;
    public boolean zanzoken = false;
    public double esquivaRecargaS = 3.0;
    public double comboRecargaS = 8.0;
    public double zanzokenRecargaS = 12.0;

    /**
     * Unitless, unlike the *S fields; ler clamps it to 0.05..0.6, and the presets range from 0.20
     * (BRINCANDO) to 0.30 (SERIO).
     */
    public double velocidade = 0.24;

    /**
     * Every field must be listed here; a field added to the class but not copied silently keeps
     * its initializer value in the copy. The array and both lists are duplicated, and the strings
     * can be shared because they are immutable.
     */
    public RegrasRitmo copia() {
        RegrasRitmo c = new RegrasRitmo();
        c.pausaCadaS = pausaCadaS.clone();
        c.pausaClipes = new ArrayList<>(pausaClipes);
        c.pausaExtraS = pausaExtraS;
        c.passivoS = passivoS;
        c.passivoClipe = passivoClipe;
        c.passivoRecargaS = passivoRecargaS;
        c.repeticaoLimiar = repeticaoLimiar;
        c.defesaRepeticao = defesaRepeticao;
        c.defesaBase = defesaBase;
        c.defesaRecargaS = defesaRecargaS;
        c.defesaClipes = new ArrayList<>(defesaClipes);
        c.punirGolpe = punirGolpe;
        c.punirAposDefesas = punirAposDefesas;
        c.punirRecargaS = punirRecargaS;
        c.janelaAposGolpeS = janelaAposGolpeS;
        c.janelaAposParryS = janelaAposParryS;
        c.defesasAteBrecha = defesasAteBrecha;
        c.animoPausa = animoPausa;
        c.animoDefesa = animoDefesa;
        c.reacoes = reacoes;
        c.combos = combos;
        c.zanzoken = zanzoken;
        c.esquivaRecargaS = esquivaRecargaS;
        c.comboRecargaS = comboRecargaS;
        c.zanzokenRecargaS = zanzokenRecargaS;
        c.velocidade = velocidade;
        return c;
    }

    /** Os defaults de cada peso. */
    public static RegrasRitmo padrao(final Peso peso) {
        // Starts from the field initializers, so anything a case does not assign keeps them: SERIO
        // has no pause or passive clips, ANJO and TREINO keep comboRecargaS 8.0, and animoPausa
        // and animoDefesa stay 0 outside BRINCANDO and IRRITADO.
        final RegrasRitmo r = new RegrasRitmo();
        // An arrow switch over the enum with no default: a null peso throws NullPointerException
        // before any case runs.
        switch (peso) {
            case BRINCANDO -> {
                r.pausaCadaS = new double[]{10, 16};
                r.pausaClipes = List.of("yawn", "ear_scratch", "stretch", "yawn");
                r.passivoS = 4.0;
                r.passivoClipe = "yawn";
                r.passivoRecargaS = 8.0;
                r.repeticaoLimiar = 3;
                r.defesaRepeticao = 1.0;
                r.defesaBase = 0.12;
                r.defesaRecargaS = 1.0;
                r.defesaClipes = List.of("block_finger", "block_finger", "dodge_sway", "dodge_sway_back");
                r.punirGolpe = "peteleco";
                r.punirAposDefesas = 2;
                r.punirRecargaS = 7.0;
                r.janelaAposGolpeS = 1.0;
                r.janelaAposParryS = 1.5;
                r.defesasAteBrecha = 0;
                r.animoPausa = 1.5;
                r.animoDefesa = 1.0;
                // BRINCANDO turns off all three mechanics, so its esquivaRecargaS only matters if
                // ler or a caller turns reactions on.
                r.reacoes = false; r.combos = false; r.zanzoken = false;
                r.esquivaRecargaS = 3.0;
                r.velocidade = 0.20;
            }
            case IRRITADO -> {
                r.pausaCadaS = new double[]{18, 28};
                r.pausaClipes = List.of("ear_scratch", "tantrum");
                r.passivoS = 5.0;
                r.passivoClipe = "tantrum";
                r.passivoRecargaS = 10.0;
                r.repeticaoLimiar = 3;
                r.defesaRepeticao = 0.85;
                r.defesaBase = 0.06;
                r.defesaRecargaS = 1.2;
                r.defesaClipes = List.of("block_finger", "dodge_sway", "dodge_sway_back");
                r.punirGolpe = "reves";
                r.punirAposDefesas = 2;
                r.punirRecargaS = 6.0;
                r.janelaAposGolpeS = 0.8;
                r.janelaAposParryS = 1.2;
                r.defesasAteBrecha = 0;
                r.animoPausa = 0.8;
                r.animoDefesa = 0.5;
                r.reacoes = false;
                r.combos = true; r.zanzoken = true;
                r.esquivaRecargaS = 4.0; r.comboRecargaS = 7.0; r.zanzokenRecargaS = 12.0;
                r.velocidade = 0.26;
            }
            case SERIO -> {
                // A {0,0} interval matches the field default; together with the empty pausaClipes,
                // SERIO has nothing configured for pauses.
                r.pausaCadaS = new double[]{0, 0};
                r.repeticaoLimiar = 4;
                r.defesaRepeticao = 0.6;
                r.defesaBase = 0.0;
                r.defesaRecargaS = 1.6;
                r.defesaClipes = List.of("block_finger", "dodge_sway_back");
                r.punirGolpe = "choque";
                r.punirAposDefesas = 2;
                r.punirRecargaS = 6.0;
                r.janelaAposGolpeS = 0.6;
                r.janelaAposParryS = 1.0;
                r.reacoes = true; r.combos = true; r.zanzoken = true;
                r.esquivaRecargaS = 3.0; r.comboRecargaS = 6.0; r.zanzokenRecargaS = 9.0;
                r.velocidade = 0.30;
            }
            case ANJO -> {
                r.pausaCadaS = new double[]{12, 18};
                r.pausaClipes = List.of("staff_tap", "look_orb", "laugh");
                r.repeticaoLimiar = 2;
                r.defesaRepeticao = 1.0;
                r.defesaBase = 0.65;
                // A zero cooldown still becomes one tick when passed through tiques, since tiques
                // never returns less than 1.
                r.defesaRecargaS = 0.0;
                r.defesaClipes = List.of("dodge_left", "dodge_right", "dodge_back", "block_finger", "block_staff");
                r.punirGolpe = "contra";
                r.punirAposDefesas = 1;
                r.punirRecargaS = 4.0;
                r.janelaAposGolpeS = 1.2;
                r.janelaAposParryS = 1.5;
                r.defesasAteBrecha = 5;
                r.reacoes = false; r.combos = false; r.zanzoken = true;
                r.esquivaRecargaS = 1.5; r.zanzokenRecargaS = 6.0;
                r.velocidade = 0.26;
            }
            case TREINO -> {
                r.pausaCadaS = new double[]{12, 18};
                r.pausaClipes = List.of("staff_tap", "look_orb");
                r.repeticaoLimiar = 2;
                r.defesaRepeticao = 1.0;
                r.defesaBase = 0.5;
                r.defesaRecargaS = 0.0;
                r.defesaClipes = List.of("dodge_left", "dodge_right", "dodge_back", "block_staff");
                r.punirGolpe = "contra";
                r.punirAposDefesas = 1;
                r.punirRecargaS = 4.0;
                r.janelaAposGolpeS = 1.4;
                r.janelaAposParryS = 1.5;
                r.defesasAteBrecha = 4;
                r.reacoes = false; r.combos = false; r.zanzoken = true;
                r.esquivaRecargaS = 2.0; r.zanzokenRecargaS = 8.0;
                r.velocidade = 0.24;
            }
        }
        return r;
    }

    /** Lê do JSON (chaves em camelCase = os nomes dos campos). Campos ausentes mantêm o default do peso. */
    public static RegrasRitmo ler(final Peso peso, final JsonObject o) {
        // Building on padrao is what lets a partial JSON override only the keys it contains; a
        // null object yields the plain preset.
        final RegrasRitmo r = padrao(peso);
        if (o == null) {
            return r;
        }
        final double[] pc = par(o, "pausaCadaS");
        if (pc != null) {
            // Sorts the pair and floors both ends at zero; for example [20, -5] gives min -5 → 0
            // and max 20, so {0, 20}. There is no upper bound here.
            r.pausaCadaS = new double[]{Math.max(0, Math.min(pc[0], pc[1])), Math.max(0, Math.max(pc[0], pc[1]))};
        }
        // lista falls back to the preset when the key is absent, not an array, or has no usable
        // entries, so an empty array in JSON cannot clear the clips.
        r.pausaClipes = lista(o, "pausaClipes", r.pausaClipes);
        r.pausaExtraS = lim(d(o, "pausaExtraS", r.pausaExtraS), 0, 10);
        r.passivoS = lim(d(o, "passivoS", r.passivoS), 0, 60);
        r.passivoClipe = s(o, "passivoClipe", r.passivoClipe);
        r.passivoRecargaS = lim(d(o, "passivoRecargaS", r.passivoRecargaS), 0, 600);
        // Clamped before the int cast, which then truncates: 3.9 becomes 3, and a non-finite value
        // becomes 2 through lim.
        r.repeticaoLimiar = (int) lim(d(o, "repeticaoLimiar", r.repeticaoLimiar), 2, 20);
        r.defesaRepeticao = lim(d(o, "defesaRepeticao", r.defesaRepeticao), 0, 1);
        r.defesaBase = lim(d(o, "defesaBase", r.defesaBase), 0, 0.95);
        r.defesaRecargaS = lim(d(o, "defesaRecargaS", r.defesaRecargaS), 0, 30);
        r.defesaClipes = lista(o, "defesaClipes", r.defesaClipes);
        r.punirGolpe = s(o, "punirGolpe", r.punirGolpe);
        r.punirAposDefesas = (int) lim(d(o, "punirAposDefesas", r.punirAposDefesas), 1, 20);
        r.punirRecargaS = lim(d(o, "punirRecargaS", r.punirRecargaS), 0, 600);
        r.janelaAposGolpeS = lim(d(o, "janelaAposGolpeS", r.janelaAposGolpeS), 0, 10);
        r.janelaAposParryS = lim(d(o, "janelaAposParryS", r.janelaAposParryS), 0, 10);
        r.defesasAteBrecha = (int) lim(d(o, "defesasAteBrecha", r.defesasAteBrecha), 0, 50);
        r.animoPausa = lim(d(o, "animoPausa", r.animoPausa), 0, 10);
        r.animoDefesa = lim(d(o, "animoDefesa", r.animoDefesa), 0, 1);
        r.reacoes = b(o, "reacoes", r.reacoes);
        r.combos = b(o, "combos", r.combos);
        r.zanzoken = b(o, "zanzoken", r.zanzoken);
        // The three mechanic cooldowns have lower bounds above zero, unlike the other cooldowns,
        // which may be 0.
        r.esquivaRecargaS = lim(d(o, "esquivaRecargaS", r.esquivaRecargaS), 0.25, 60);
        r.comboRecargaS = lim(d(o, "comboRecargaS", r.comboRecargaS), 0.5, 120);
        r.zanzokenRecargaS = lim(d(o, "zanzokenRecargaS", r.zanzokenRecargaS), 0.5, 120);
        r.velocidade = lim(d(o, "velocidade", r.velocidade), 0.05, 0.6);
        return r;
    }

    /**
     * Numbers go out as JSON numbers and the flags as booleans, so d and b read them back without
     * falling to their defaults.
     */
    public JsonObject paraJson() {
        final JsonObject o = new JsonObject();
        final JsonArray pc = new JsonArray();
        pc.add(pausaCadaS[0]);
        pc.add(pausaCadaS[1]);
        o.add("pausaCadaS", pc);
        o.add("pausaClipes", arr(pausaClipes));
        o.addProperty("pausaExtraS", pausaExtraS);
        o.addProperty("passivoS", passivoS);
        o.addProperty("passivoClipe", passivoClipe);
        o.addProperty("passivoRecargaS", passivoRecargaS);
        o.addProperty("repeticaoLimiar", repeticaoLimiar);
        o.addProperty("defesaRepeticao", defesaRepeticao);
        o.addProperty("defesaBase", defesaBase);
        o.addProperty("defesaRecargaS", defesaRecargaS);
        o.add("defesaClipes", arr(defesaClipes));
        o.addProperty("punirGolpe", punirGolpe);
        o.addProperty("punirAposDefesas", punirAposDefesas);
        o.addProperty("punirRecargaS", punirRecargaS);
        o.addProperty("janelaAposGolpeS", janelaAposGolpeS);
        o.addProperty("janelaAposParryS", janelaAposParryS);
        o.addProperty("defesasAteBrecha", defesasAteBrecha);
        o.addProperty("animoPausa", animoPausa);
        o.addProperty("animoDefesa", animoDefesa);
        o.addProperty("reacoes", reacoes);
        o.addProperty("combos", combos);
        o.addProperty("zanzoken", zanzoken);
        o.addProperty("esquivaRecargaS", esquivaRecargaS);
        o.addProperty("comboRecargaS", comboRecargaS);
        o.addProperty("zanzokenRecargaS", zanzokenRecargaS);
        o.addProperty("velocidade", velocidade);
        return o;
    }

    /** Converte segundos em tiques (1s = 20 tic), nunca menos que 1. */
    public static int tiques(final double segundos) {
        // Rounds to the nearest tick and floors at 1: 0.3 s → 6, 1.5 s → 30, 0.02 s → round(0.4) =
        // 0 → 1. Negative values and NaN, which Math.round makes 0, also give 1.
        return (int) Math.max(1, Math.round(segundos * 20.0));
    }

    /**
     * Copies the strings in list order; used only by paraJson for the two clip lists.
     */
    private static JsonArray arr(final List<String> l) {
        final JsonArray a = new JsonArray();
        for (final String s : l) {
            a.add(s);
        }
        return a;
    }

    /**
     * A non-finite value goes to min, not to the nearer bound: lim(+Infinity, 0, 10) returns 0,
     * while lim(15, 0, 10) returns 10.
     */
    private static double lim(final double v, final double min, final double max) {
        return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : min;
    }

    // ---- leitura tolerante ----
    static double d(final JsonObject o, final String k, final double def) {
        final JsonElement e = o.get(k);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsDouble() : def;
        } catch (final RuntimeException ignored) {
            return def;
        }
    }

    /**
     * Gson's getAsBoolean parses a non-boolean primitive as text, so "true" gives true while a
     * number or any other string gives false instead of def; only non-primitives and null keys
     * return def.
     */
    static boolean b(final JsonObject o, final String k, final boolean def) {
        final JsonElement e = o.get(k);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : def;
        } catch (final RuntimeException ignored) {
            return def;
        }
    }

    /**
     * Has no try block because getAsString works on any primitive: a number 5 becomes "5", and
     * only a missing key, JSON null, an array or an object returns def.
     */
    static String s(final JsonObject o, final String k, final String def) {
        final JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
    }

    /**
     * Reads only the first two elements and ignores the rest; returning null rather than a default
     * lets ler keep the preset interval unchanged.
     */
    static double[] par(final JsonObject o, final String k) {
        final JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 2) {
            return null;
        }
        try {
            return new double[]{e.getAsJsonArray().get(0).getAsDouble(), e.getAsJsonArray().get(1).getAsDouble()};
        } catch (final RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Keeps only primitive, non-blank entries, each in its text form, so 3 becomes "3" while
     * nested arrays and "  " are dropped. An empty result returns def itself, which may be an
     * unmodifiable preset list.
     */
    static List<String> lista(final JsonObject o, final String k, final List<String> def) {
        final JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray()) {
            return def;
        }
        final List<String> out = new ArrayList<>();
        for (final JsonElement el : e.getAsJsonArray()) {
            if (el.isJsonPrimitive() && !el.getAsString().isBlank()) {
                out.add(el.getAsString());
            }
        }
        return out.isEmpty() ? def : out;
    }
}
