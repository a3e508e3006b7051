/*
 * Holds the tunable rules for one scoring setup: a mode, per-action rate values, time windows,
 * penalty and bonus factors, tier cut points and an optional pressure sub-configuration. ler
 * starts from the field defaults and overlays a base JSON object. It then forces pressure off,
 * overlays a user object and finally clamps everything with sanear. aplicar only overwrites fields
 * whose keys are present and readable, so missing or malformed keys keep the earlier value.
 * paraJson writes every field under the same keys aplicar reads, which lets copia clone an
 * instance by a round trip.
 */
package com.dragonminez.champions.sagamotor.logica;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class InteresseRegras {

    /**
     * Chosen by the "tipo" key, case-insensitively; an unrecognised value leaves the current mode
     * in place.
     */
    public enum Modo { INTERESSE, TOQUES, TEMPO }

    public Modo modo = Modo.INTERESSE;
    public double inicio = 0.10;
    public double combo = 0.004, forte = 0.012, ki = 0.006, strike = 0.009,
            contra = 0.020, finalizacao = 0.040, agarrao = 0.010, outro = 0.001;
    public double defesaPerfeita = 0.025, quebra = 0.040, esquivaGolpe = 0.015;
    public double limpoBonus = 1.5, limpoJanelaS = 2.5;
    public int repeticaoJanela = 6;
    public double repeticaoPeso = 0.30, repeticaoPiso = 0.15;
    public int variedadeTipos = 4, variedadeJanela = 8;
    public double variedadeBonus = 0.025, variedadeRecargaS = 10.0;
    public double golpeLevado = 0.02, golpeChefe = 0.04;
    public double tedioS = 4.0, tedioPorS = 0.02;
    public double longeBlocos = 20.0, longeFator = 1.5;
    public double bocejoRecargaS = 8.0;
    public double tetoPorS = 0.03;
    public double grupoExpoente = 0.5;
    /**
     * After sanear this holds only values strictly between 0 and 1, sorted ascending.
     */
    public List<Double> travas = new ArrayList<>();
    /**
     * After sanear these are three strictly increasing values inside (0, 1); otherwise they are
     * reset to these defaults.
     */
    public double[] tiers = {0.25, 0.5, 0.75};

    /**
     * Four names, one more than the three cut points in tiers.
     */
    public static final String[] NOMES_TIER = {"entediado", "curioso", "animado", "encantado"};

    public int alvoToques = 3;

    public double segundos = 90.0;
    public double tempoPorGolpeS = 0.5;

    public boolean pressaoAtiva = false;
    public int pressaoLimiar = 20;
    public int pressaoPorGolpe = 1;
    public int pressaoApanhar = 3;
    /**
     * -1 is written as "zera" and read back from "zera", "zerar" or "-1"; sanear keeps it within
     * -1..500.
     */
    public int pressaoRepetir = -1;
    public int pressaoRepetidoJanela = 1;
    public boolean pressaoContaDesvio = true;

    /**
     * Clones through paraJson and aplicar without calling sanear, so the copy keeps exactly the
     * source values, including an unsanitised one. The travas list is rebuilt, not shared.
     */
    public InteresseRegras copia() {
        InteresseRegras r = new InteresseRegras();
        r.aplicar(paraJson());
        return r;
    }

    public static InteresseRegras ler(JsonObject base, JsonObject usuario) {
        InteresseRegras r = new InteresseRegras();
        if (base != null) r.aplicar(base);
        // a pressão só fica ativa se o segundo objeto a ligar
        r.pressaoAtiva = false;
        if (usuario != null) r.aplicar(usuario);
        // Clamping runs once, after both overlays, so a user value that is out of range is
        // corrected, not rejected.
        r.sanear();
        return r;
    }

    /**
     * Each numeric key goes through d with the current field as fallback, so calling this twice
     * layers the second object over the first.
     */
    void aplicar(JsonObject j) {
        String t = s(j, "tipo", null);
        if (t != null) switch (t.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "interesse" -> modo = Modo.INTERESSE;
            case "toques" -> modo = Modo.TOQUES;
            case "tempo" -> modo = Modo.TEMPO;
            default -> {}
        }
        inicio = d(j, "inicio", inicio);
        combo = d(j, "combo", combo);
        forte = d(j, "forte", forte);
        ki = d(j, "ki", ki);
        strike = d(j, "strike", strike);
        contra = d(j, "contra", contra);
        finalizacao = d(j, "finalizacao", finalizacao);
        agarrao = d(j, "agarrao", agarrao);
        outro = d(j, "outro", outro);
        defesaPerfeita = d(j, "defesaPerfeita", defesaPerfeita);
        quebra = d(j, "quebra", quebra);
        esquivaGolpe = d(j, "esquivaGolpe", esquivaGolpe);
        limpoBonus = d(j, "limpoBonus", limpoBonus);
        limpoJanelaS = d(j, "limpoJanelaS", limpoJanelaS);
        // Integer settings are read as doubles and rounded, e.g. 6.5 becomes 7.
        repeticaoJanela = (int) Math.round(d(j, "repeticaoJanela", repeticaoJanela));
        repeticaoPeso = d(j, "repeticaoPeso", repeticaoPeso);
        repeticaoPiso = d(j, "repeticaoPiso", repeticaoPiso);
        variedadeTipos = (int) Math.round(d(j, "variedadeTipos", variedadeTipos));
        variedadeJanela = (int) Math.round(d(j, "variedadeJanela", variedadeJanela));
        variedadeBonus = d(j, "variedadeBonus", variedadeBonus);
        variedadeRecargaS = d(j, "variedadeRecargaS", variedadeRecargaS);
        golpeLevado = d(j, "golpeLevado", golpeLevado);
        golpeChefe = d(j, "golpeChefe", golpeChefe);
        tedioS = d(j, "tedioS", tedioS);
        tedioPorS = d(j, "tedioPorS", tedioPorS);
        longeBlocos = d(j, "longeBlocos", longeBlocos);
        longeFator = d(j, "longeFator", longeFator);
        bocejoRecargaS = d(j, "bocejoRecargaS", bocejoRecargaS);
        tetoPorS = d(j, "tetoPorS", tetoPorS);
        grupoExpoente = d(j, "grupoExpoente", grupoExpoente);
        // The JSON key is "alvo", not the field name.
        alvoToques = (int) Math.round(d(j, "alvo", alvoToques));
        segundos = d(j, "segundos", segundos);
        tempoPorGolpeS = d(j, "tempoPorGolpeS", tempoPorGolpeS);
        // Pressure may be given as a boolean, a number or an object; see aplicarPressao.
        aplicarPressao(j.get("pressao"));

        com.google.gson.JsonElement trs = j.get("travas");
        if (trs != null && trs.isJsonArray()) {
            List<Double> novas = new ArrayList<>();
            for (com.google.gson.JsonElement e : trs.getAsJsonArray()) {
                // Non-numeric entries such as "abc" throw on conversion and are skipped. A present
                // array always replaces the whole list, so an empty array clears it.
                if (e.isJsonPrimitive()) try { novas.add(e.getAsDouble()); } catch (RuntimeException ignored) {}
            }
            travas = novas;
        }
        com.google.gson.JsonElement ti = j.get("tiers");
        // nt is assigned to tiers only after all three reads succeed, so one bad element leaves
        // the old tiers untouched.
        if (ti != null && ti.isJsonArray() && ti.getAsJsonArray().size() == 3) {
            double[] nt = new double[3];
            try { for (int i = 0; i < 3; i++) nt[i] = ti.getAsJsonArray().get(i).getAsDouble(); tiers = nt; }
            catch (RuntimeException ignored) {}
        }
    }

    private void aplicarPressao(com.google.gson.JsonElement el) {
        if (el == null || el.isJsonNull()) return;
        if (el.isJsonPrimitive()) {
            try {
                if (el.getAsJsonPrimitive().isBoolean()) {
                    pressaoAtiva = el.getAsBoolean();
                } else {
                    // A number both switches pressure and sets the limit: 25 turns it on with
                    // limit 25, while 0 or a negative turns it off and keeps the old limit.
                    int lim = (int) Math.round(el.getAsDouble());
                    pressaoAtiva = lim > 0;
                    if (lim > 0) pressaoLimiar = lim;
                }
            } catch (RuntimeException ignored) {}
            return;
        }
        if (!el.isJsonObject()) return;
        JsonObject p = el.getAsJsonObject();
        com.google.gson.JsonElement ativ = p.get("ativo");
        // An object without "ativo", or with a non-primitive "ativo", counts as switched on; a
        // primitive that is not boolean true reads as false.
        try { pressaoAtiva = ativ == null || !ativ.isJsonPrimitive() || ativ.getAsBoolean(); }
        catch (RuntimeException ignored) { pressaoAtiva = false; }
        pressaoLimiar = (int) Math.round(d(p, "limiar", pressaoLimiar));
        pressaoPorGolpe = (int) Math.round(d(p, "porGolpe", pressaoPorGolpe));
        pressaoApanhar = (int) Math.round(d(p, "apanhar", pressaoApanhar));
        com.google.gson.JsonElement rep = p.get("repetir");
        if (rep != null && rep.isJsonPrimitive()) {
            // getAsString also works for numeric primitives, so both "3" and 3 are accepted.
            String rs = rep.getAsString().trim().toLowerCase(java.util.Locale.ROOT);
            if (rs.equals("zera") || rs.equals("zerar") || rs.equals("-1")) pressaoRepetir = -1;
            else try { pressaoRepetir = (int) Math.round(Double.parseDouble(rs)); } catch (RuntimeException ignored) {}
        }
        pressaoRepetidoJanela = (int) Math.round(d(p, "repetidoJanela", pressaoRepetidoJanela));
        com.google.gson.JsonElement cd = p.get("contaDesvio");
        // A non-boolean primitive here reads as false rather than being skipped.
        try { if (cd != null && cd.isJsonPrimitive()) pressaoContaDesvio = cd.getAsBoolean(); } catch (RuntimeException ignored) {}
    }

    /**
     * Applies every range limit. NaN or infinite doubles fall back to a fixed default instead of
     * being clamped.
     */
    void sanear() {
        inicio = lim(inicio, 0.0, 0.95, 0.10);
        // The rates are gathered into an array to clamp them in one loop and then written back by
        // index, so the two orders must match.
        double[] taxas = {combo, forte, ki, strike, contra, finalizacao, agarrao, outro,
                defesaPerfeita, quebra, esquivaGolpe, variedadeBonus};
        for (int i = 0; i < taxas.length; i++) taxas[i] = lim(taxas[i], 0.0, 1.0, 0.0);
        combo = taxas[0]; forte = taxas[1]; ki = taxas[2]; strike = taxas[3];
        contra = taxas[4]; finalizacao = taxas[5]; agarrao = taxas[6]; outro = taxas[7];
        defesaPerfeita = taxas[8]; quebra = taxas[9]; esquivaGolpe = taxas[10];
        variedadeBonus = taxas[11];

        limpoBonus = lim(limpoBonus, 1.0, 5.0, 1.5);
        limpoJanelaS = lim(limpoJanelaS, 0.0, 30.0, 2.5);
        repeticaoJanela = Math.max(1, Math.min(32, repeticaoJanela));
        repeticaoPeso = lim(repeticaoPeso, 0.0, 1.0, 0.30);
        repeticaoPiso = lim(repeticaoPiso, 0.0, 1.0, 0.15);
        variedadeJanela = Math.max(2, Math.min(32, variedadeJanela));
        // The window is clamped first because it bounds the type count, e.g. window 40 and types
        // 50 both end as 32.
        variedadeTipos = Math.max(2, Math.min(variedadeJanela, variedadeTipos));
        variedadeRecargaS = lim(variedadeRecargaS, 0.0, 600.0, 10.0);
        golpeLevado = lim(golpeLevado, 0.0, 1.0, 0.02);
        golpeChefe = lim(golpeChefe, 0.0, 1.0, 0.04);
        tedioS = lim(tedioS, 0.5, 120.0, 4.0);
        tedioPorS = lim(tedioPorS, 0.0, 1.0, 0.02);
        longeBlocos = lim(longeBlocos, 1.0, 512.0, 20.0);
        longeFator = lim(longeFator, 1.0, 10.0, 1.5);
        bocejoRecargaS = lim(bocejoRecargaS, 0.0, 600.0, 8.0);
        tetoPorS = lim(tetoPorS, 0.001, 1.0, 0.03);
        grupoExpoente = lim(grupoExpoente, 0.0, 1.0, 0.5);

        alvoToques = Math.max(1, Math.min(20, alvoToques));
        segundos = lim(segundos, 5.0, 3600.0, 90.0);
        tempoPorGolpeS = lim(tempoPorGolpeS, 0.0, 60.0, 0.5);
        pressaoLimiar = Math.max(1, Math.min(500, pressaoLimiar));
        pressaoPorGolpe = Math.max(1, Math.min(100, pressaoPorGolpe));
        pressaoApanhar = Math.max(0, Math.min(500, pressaoApanhar));
        pressaoRepetir = Math.max(-1, Math.min(500, pressaoRepetir));
        pressaoRepetidoJanela = Math.max(1, Math.min(16, pressaoRepetidoJanela));
        List<Double> ok = new ArrayList<>();
        // Null and out-of-range entries such as 0, 1 or 1.2 are dropped before sorting.
        for (Double v : travas) if (v != null && v > 0.0 && v < 1.0) ok.add(v);
        ok.sort(Double::compare);
        travas = ok;
        // A descending set such as {0.3, 0.2, 0.8}, or any NaN, fails the chain and resets all
        // three.
        if (!(tiers[0] > 0 && tiers[0] < tiers[1] && tiers[1] < tiers[2] && tiers[2] < 1.0))
            tiers = new double[]{0.25, 0.5, 0.75};
    }

    /**
     * Emits every field, including the pressure object with an explicit "ativo", so aplicar can
     * rebuild the same state.
     */
    public JsonObject paraJson() {
        JsonObject j = new JsonObject();
        j.addProperty("tipo", modo.name().toLowerCase(java.util.Locale.ROOT));
        j.addProperty("inicio", inicio);
        j.addProperty("combo", combo);
        j.addProperty("forte", forte);
        j.addProperty("ki", ki);
        j.addProperty("strike", strike);
        j.addProperty("contra", contra);
        j.addProperty("finalizacao", finalizacao);
        j.addProperty("agarrao", agarrao);
        j.addProperty("outro", outro);
        j.addProperty("defesaPerfeita", defesaPerfeita);
        j.addProperty("quebra", quebra);
        j.addProperty("esquivaGolpe", esquivaGolpe);
        j.addProperty("limpoBonus", limpoBonus);
        j.addProperty("limpoJanelaS", limpoJanelaS);
        j.addProperty("repeticaoJanela", repeticaoJanela);
        j.addProperty("repeticaoPeso", repeticaoPeso);
        j.addProperty("repeticaoPiso", repeticaoPiso);
        j.addProperty("variedadeTipos", variedadeTipos);
        j.addProperty("variedadeJanela", variedadeJanela);
        j.addProperty("variedadeBonus", variedadeBonus);
        j.addProperty("variedadeRecargaS", variedadeRecargaS);
        j.addProperty("golpeLevado", golpeLevado);
        j.addProperty("golpeChefe", golpeChefe);
        j.addProperty("tedioS", tedioS);
        j.addProperty("tedioPorS", tedioPorS);
        j.addProperty("longeBlocos", longeBlocos);
        j.addProperty("longeFator", longeFator);
        j.addProperty("bocejoRecargaS", bocejoRecargaS);
        j.addProperty("tetoPorS", tetoPorS);
        j.addProperty("grupoExpoente", grupoExpoente);
        j.addProperty("alvo", alvoToques);
        j.addProperty("segundos", segundos);
        j.addProperty("tempoPorGolpeS", tempoPorGolpeS);
        com.google.gson.JsonArray ts = new com.google.gson.JsonArray();
        for (Double v : travas) ts.add(v.doubleValue());
        j.add("travas", ts);
        com.google.gson.JsonArray tt = new com.google.gson.JsonArray();
        for (double v : tiers) tt.add(v);
        j.add("tiers", tt);
        JsonObject ps = new JsonObject();
        ps.addProperty("ativo", pressaoAtiva);
        ps.addProperty("limiar", pressaoLimiar);
        ps.addProperty("porGolpe", pressaoPorGolpe);
        ps.addProperty("apanhar", pressaoApanhar);
        // Any negative value is written as "zera", which aplicarPressao maps back to -1.
        ps.addProperty("repetir", pressaoRepetir < 0 ? "zera" : String.valueOf(pressaoRepetir));
        ps.addProperty("repetidoJanela", pressaoRepetidoJanela);
        ps.addProperty("contaDesvio", pressaoContaDesvio);
        j.add("pressao", ps);
        return j;
    }

    /**
     * Replaces NaN or infinite input with fb; otherwise it clamps into [lo, hi], e.g. lim(7, 1, 5,
     * 1.5) gives 5.
     */
    private static double lim(double v, double lo, double hi, double fb) {
        return Double.isNaN(v) || Double.isInfinite(v) ? fb : Math.max(lo, Math.min(hi, v));
    }

    /**
     * Returns fb for a missing key, an array or object, or a primitive that does not convert, such
     * as "abc" or true.
     */
    private static double d(JsonObject j, String k, double fb) {
        com.google.gson.JsonElement e = j.get(k);
        if (e == null || !e.isJsonPrimitive()) return fb;
        try { return e.getAsDouble(); } catch (RuntimeException ignored) { return fb; }
    }

    /**
     * Only primitives are read, and numbers come back as their text.
     */
    private static String s(JsonObject j, String k, String fb) {
        com.google.gson.JsonElement e = j.get(k);
        return e == null || !e.isJsonPrimitive() ? fb : e.getAsString();
    }
}
