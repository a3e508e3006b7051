/*
 * Reads a fight's "choque" JSON block into immutable rule records and checks it. ler takes the
 * top-level settings, then passes each entry of "etapas" to etapa. Every number is clamped with fx
 * to a fixed range, and absent values fall back to the static defaults. Stages with an unknown
 * mode, no phase, or an intercept with no moves are dropped, and ler returns null when no stage
 * survives. longaDaFase and interceptaDe then look stages up by phase. problemas is a separate,
 * stricter pass over the same JSON that reports problems as text instead of clamping or dropping
 * them.
 */
package com.dragonminez.champions.sagamotor.logica;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Regras do choque lidas do JSON da luta: cada valor lido e limitado a sua faixa,
// com os defaults abaixo quando ausente ou invalido.
public final class ChoqueRegras {

    public enum Modo { INTERCEPTA, SEGURA, ROMPE;
        /**
         * Lower-case form of the constant, for example "segura"; etapa uses it as the default
         * stage id.
         */
        public String nome() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    public record Ritmo(double periodoS, double verdeDe, double verdeAte, double burst,
                        double meiaVidaS, double tropeco, double fora) {
        /**
         * ler already clamps periodoS to 0.5..3.0, so the 300 ms floor only affects records built
         * directly; 1.25 s gives 1250 ms.
         */
        public long periodoMs() { return Math.max(300L, Math.round(periodoS * 1000)); }
    }

    public record Carga(double sobeS, double caiS) {}

    public record Mira(double graus, double limite, double piso) {}

    public record Alivio(double aposS, double ateS, double piso) {
        // 1.0 ate aposS, cai linearmente ate piso em ateS.
        public double fator(double distancia) {
            if (distancia <= aposS) return 1.0;
            if (distancia >= ateS) return piso;
            // Worked example with aposS 40, ateS 100 and piso 0.4: a distance of 70 gives 1 - 0.6
            // * 30 / 60 = 0.7. The 1e-6 floor keeps the division finite if ateS equals aposS.
            return 1.0 - (1.0 - piso) * (distancia - aposS) / Math.max(1.0e-6, ateS - aposS);
        }
    }
    public record Falha(String modo, double caidoS, double recuperaS, double reinicio,
                        double alivio, double dano, double vidaMinima, double semNinguemS) {
        /**
         * "caido" makes caido true and morte false, and "dano" makes both false. Any other string,
         * including a misspelled one, counts as morte.
         */
        public boolean caido() { return "caido".equals(modo); }
        // Qualquer modo que nao seja "caido" nem "dano" conta como morte.
        public boolean morte() { return !"caido".equals(modo) && !"dano".equals(modo); }
    }

    public record Ondas(double cadaDeS, double cadaAteS, double avisoS, double durS, double fator, double firme) {}

    /**
     * ler reads the de array without clamping, so it may have any length.
     */
    public record Goku(String fala, double duraS, double forca, double[] de) {}

    public record Dom(double impulso, double recargaS, int max) {}

    public record Geometria(double rPerto, double rLonge, double alturaPerto, double alturaLonge, double folga) {}

    public record Etapa(String id, Modo modo, Set<Integer> fases, List<String> golpes,
                        double limiar, double ganho, double barraDe, double barraAte,
                        double inicio, double[] pressao, double[] faixas, double k,
                        double entradaS, Ondas ondas,
                        Map<String, Double> vozes, Goku goku, Dom dom, Geometria geo,
                        String texto, String pose, double tempoMaxS) {
        /**
         * With the default 120 s this gives 120000 ms.
         */
        public long tempoMaxMs() { return Math.round(tempoMaxS * 1000); }
        /**
         * SEGURA and ROMPE count as long stages; only INTERCEPTA does not.
         */
        public boolean longa() { return modo != Modo.INTERCEPTA; }

        // Indice da faixa alcancada, limitado ao numero de pressoes.
        public int faixaDe(double count) {
            int f = 0;
            // Keeps the highest index whose threshold is reached, so unsorted faixas still work.
            // With faixas {0.4, 0.75}, a count of 0.5 gives 1 and a count of 0.8 gives 2.
            for (int i = 0; i < faixas.length; i++) if (count >= faixas[i]) f = i + 1;
            // The cap keeps the result a valid pressao index; with a single pressure the result is
            // always 0. etapa never leaves pressao empty, so the cap is never negative.
            return Math.min(f, pressao.length - 1);
        }
    }

    public static final Ritmo RITMO = new Ritmo(1.25, 0.72, 0.94, 0.55, 1.1, 0.30, 0.15);
    public static final Carga CARGA = new Carga(0.6, 1.0);
    public static final Mira MIRA = new Mira(20.0, 60.0, 0.35);
    /**
     * With piso 1.0 the default fator is 1.0 at every distance, so the default applies no
     * reduction.
     */
    public static final Alivio ALIVIO = new Alivio(40.0, 100.0, 1.0);
    public static final Falha FALHA = new Falha("morte", 12.0, 6.0, 0.30, 1.0, 1.2, 0.15, 20.0);
    public static final double TEMPO_MAX_S = 120.0;
    /**
     * arr hands out a clone of this array, so each instance gets its own copy of the defaults.
     */
    public static final double[] GRUPO = { 1.0, 0.5, 0.35, 0.25, 0.2, 0.15 };
    public static final Geometria GEO = new Geometria(6.0, 3.5, 1.4, 3.0, 1.0);
    public static final Ondas ONDAS = new Ondas(9.0, 12.0, 1.2, 2.0, 2.0, 1.5);

    public final boolean ativo;
    public final Ritmo ritmo;
    public final Carga carga;
    public final Mira mira;
    public final Alivio alivio;
    public final Falha falha;
    public final double base;
    public final double alcance;
    public final double escalaGrupo;
    public final double[] grupo;
    /**
     * Stored in milliseconds after ler clamps it to 100..2000.
     */
    public final long envioMs;
    public final List<Etapa> etapas;

    private ChoqueRegras(boolean ativo, Ritmo ritmo, Carga carga, Mira mira, Alivio alivio, Falha falha,
                         double base, double alcance, double[] grupo, double escalaGrupo, long envioMs, List<Etapa> etapas) {
        this.ativo = ativo;
        this.ritmo = ritmo;
        this.carga = carga;
        this.mira = mira;
        this.alivio = alivio;
        this.falha = falha;
        this.base = base;
        this.alcance = alcance;
        this.grupo = grupo;
        this.escalaGrupo = escalaGrupo;
        this.envioMs = envioMs;
        // The stage list is wrapped in a read-only view; ler does not keep its ArrayList anywhere
        // else.
        this.etapas = Collections.unmodifiableList(etapas);
    }

    public Etapa longaDaFase(int fase) {
        // Scans in JSON order, so if two long stages share a phase the first one wins. ler does
        // not reject that case; only problemas reports it. Returns null when no long stage covers
        // the phase.
        for (Etapa e : etapas) if (e.longa() && e.fases().contains(fase)) return e;
        return null;
    }

    public Etapa interceptaDe(int fase, String ataque) {
        // A null or empty attack returns null before scanning. A match needs an INTERCEPTA stage,
        // the phase, and the exact move string.
        if (ataque == null || ataque.isEmpty()) return null;
        for (Etapa e : etapas) {
            if (e.modo() == Modo.INTERCEPTA && e.fases().contains(fase) && e.golpes().contains(ataque)) return e;
        }
        return null;
    }

    public static ChoqueRegras ler(JsonElement el) {
        // Returns null for a missing or non-object block, and also, further down, when no stage is
        // valid.
        if (el == null || !el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();
        JsonObject ri = obj(o, "ritmo");
        JsonObject cg = obj(o, "carga");
        JsonObject mr = obj(o, "mira");
        JsonObject av = obj(o, "alivio");
        JsonObject fa = obj(o, "falha");
        Ritmo r = new Ritmo(fx(d(ri, "periodoS", RITMO.periodoS()), 0.5, 3.0),
                fx(d(ri, "verdeDe", RITMO.verdeDe()), 0.05, 0.95),
                fx(d(ri, "verdeAte", RITMO.verdeAte()), 0.10, 0.99),
                fx(d(ri, "burst", RITMO.burst()), 0.05, 3.0),
                fx(d(ri, "meiaVidaS", RITMO.meiaVidaS()), 0.2, 10.0),
                fx(d(ri, "tropeco", RITMO.tropeco()), 0.0, 1.0),
                fx(d(ri, "fora", RITMO.fora()), 0.0, 1.0));
        // A green window that is inverted or narrower than 0.02 resets both of its ends to the
        // defaults and keeps the other fields. For example, 0.90..0.91 becomes 0.72..0.94.
        if (r.verdeAte() <= r.verdeDe() + 0.02) r = new Ritmo(r.periodoS(), RITMO.verdeDe(), RITMO.verdeAte(), r.burst(), r.meiaVidaS(), r.tropeco(), r.fora());
        Carga c = new Carga(fx(d(cg, "sobeS", CARGA.sobeS()), 0.05, 5.0),
                fx(d(cg, "caiS", CARGA.caiS()), 0.05, 5.0));
        Mira m = new Mira(fx(d(mr, "graus", MIRA.graus()), 1.0, 90.0),
                fx(d(mr, "limite", MIRA.limite()), 2.0, 180.0),
                fx(d(mr, "piso", MIRA.piso()), 0.0, 1.0));
        // limite must stay above graus; graus 90 with limite 60 becomes limite 91.
        if (m.limite() <= m.graus()) m = new Mira(m.graus(), m.graus() + 1.0, m.piso());
        Alivio av2 = new Alivio(fx(d(av, "aposS", ALIVIO.aposS()), 0.0, 600.0),
                fx(d(av, "ateS", ALIVIO.ateS()), 1.0, 1200.0),
                fx(d(av, "piso", ALIVIO.piso()), 0.05, 1.0));
        // Keeps ateS above aposS so fator's ramp has a positive width; aposS 600 with ateS 500
        // becomes ateS 601.
        if (av2.ateS() <= av2.aposS()) av2 = new Alivio(av2.aposS(), av2.aposS() + 1.0, av2.piso());
        // The mode string is not checked here; an unknown value acts as morte through Falha.morte.
        Falha f = new Falha(s(fa, "modo", FALHA.modo()),
                fx(d(fa, "caidoS", FALHA.caidoS()), 1.0, 120.0),
                fx(d(fa, "recuperaS", FALHA.recuperaS()), 0.0, 60.0),
                fx(d(fa, "reinicio", FALHA.reinicio()), 0.05, 0.9),
                fx(d(fa, "alivio", FALHA.alivio()), 0.3, 1.0),
                fx(d(fa, "dano", FALHA.dano()), 0.0, 2.0),
                fx(d(fa, "vidaMinima", FALHA.vidaMinima()), 0.01, 1.0),
                fx(d(fa, "semNinguemS", FALHA.semNinguemS()), 3.0, 300.0));
        // grupo values are not clamped and the array may have any length.
        double[] grupo = arr(o, "grupo", GRUPO);
        List<Etapa> saida = new ArrayList<>();
        // A missing or non-array "etapas" gives an empty list, so ler returns null.
        JsonArray arr = o.has("etapas") && o.get("etapas").isJsonArray() ? o.getAsJsonArray("etapas") : new JsonArray();
        for (JsonElement un : arr) {
            Etapa e = etapa(un);
            if (e != null) saida.add(e);
        }
        if (saida.isEmpty()) return null;
        // ativo defaults to true. envioMs is clamped first and then truncated by the cast, so
        // 250.9 becomes 250.
        return new ChoqueRegras(b(o, "ativo", true), r, c, m, av2, f,
                fx(d(o, "base", 0.45), 0.01, 5.0), fx(d(o, "alcance", 24.0), 4.0, 96.0),
                grupo, fx(d(o, "escalaGrupo", 0.6), 0.0, 1.0),
                (long) fx(d(o, "envioMs", 250.0), 100.0, 2000.0),
                saida);
    }

    private static Etapa etapa(JsonElement el) {
        if (el == null || !el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();
        Modo modo;
        // A missing mode defaults to "segura". An unknown mode throws IllegalArgumentException,
        // and the whole stage is dropped.
        try { modo = Modo.valueOf(s(o, "modo", "segura").toUpperCase(java.util.Locale.ROOT)); }
        catch (IllegalArgumentException ex) { return null; }
        Set<Integer> fases = new HashSet<>();
        if (o.has("fases") && o.get("fases").isJsonArray()) for (JsonElement f : o.getAsJsonArray("fases"))
            try { if (f.getAsInt() >= 0) fases.add(f.getAsInt()); } catch (RuntimeException ignorado) {}
        // A single "fase" is merged with the array. A negative value here is raised to 0 rather
        // than skipped.
        if (o.has("fase")) try { fases.add(Math.max(0, o.get("fase").getAsInt())); } catch (RuntimeException ignorado) {}
        if (fases.isEmpty()) return null;
        List<String> golpes = new ArrayList<>();
        if (o.has("golpes") && o.get("golpes").isJsonArray()) for (JsonElement g : o.getAsJsonArray("golpes"))
            if (g.isJsonPrimitive()) golpes.add(g.getAsString());
        // An intercept stage is only reachable through its moves, so it is dropped when it has
        // none.
        if (modo == Modo.INTERCEPTA && golpes.isEmpty()) return null;
        double[] bar = arr(o, "barra", new double[]{0.0, 1.0});
        double de = fx(bar.length > 0 ? bar[0] : 0.0, 0.0, 1.0);
        double ate = fx(bar.length > 1 ? bar[1] : 1.0, 0.0, 1.0);
        // Each end is clamped before the swap, so [0.8, 0.2] becomes 0.2..0.8. Missing entries
        // default to 0 and 1.
        if (ate < de) { double t = de; de = ate; ate = t; }
        double[] pressao = arr(o, "pressao", new double[]{0.6, 0.75, 0.9});
        for (int i = 0; i < pressao.length; i++) pressao[i] = fx(pressao[i], 0.0, 10.0);
        // An empty array is replaced with {0.6}, so faixaDe always has at least one pressure.
        if (pressao.length == 0) pressao = new double[]{0.6};
        double[] faixas = arr(o, "faixas", new double[]{0.4, 0.75});
        // Thresholds are clamped to 0..1 but not sorted; faixaDe tolerates any order.
        for (int i = 0; i < faixas.length; i++) faixas[i] = fx(faixas[i], 0.0, 1.0);
        JsonObject ond = obj(o, "ondas");
        // Waves exist only when an "ondas" object is present; otherwise the field is null.
        Ondas ondas = ond == null ? null : new Ondas(fx(d(ond, "cadaDeS", ONDAS.cadaDeS()), 2.0, 120.0),
                fx(d(ond, "cadaAteS", ONDAS.cadaAteS()), 2.0, 120.0),
                fx(d(ond, "avisoS", ONDAS.avisoS()), 0.2, 5.0),
                fx(d(ond, "durS", ONDAS.durS()), 0.2, 10.0),
                fx(d(ond, "fator", ONDAS.fator()), 1.0, 5.0),
                fx(d(ond, "firme", ONDAS.firme()), 1.0, 5.0));
        // An upper interval below the lower one collapses to the lower value, so 10..5 becomes
        // 10..10.
        if (ondas != null && ondas.cadaAteS() < ondas.cadaDeS()) ondas = new Ondas(ondas.cadaDeS(), ondas.cadaDeS(), ondas.avisoS(), ondas.durS(), ondas.fator(), ondas.firme());
        Map<String, Double> vozes = new LinkedHashMap<>();
        JsonObject vz = obj(o, "vozes");
        // LinkedHashMap keeps the JSON order. Values are clamped to 0..1, and entries that are not
        // numbers are skipped without a message.
        if (vz != null) for (Map.Entry<String, JsonElement> v : vz.entrySet()) try { vozes.put(v.getKey(), fx(v.getValue().getAsDouble(), 0.0, 1.0)); } catch (RuntimeException ignorado) {}
        JsonObject gk = obj(o, "goku");
        Goku goku = gk == null ? null : new Goku(s(gk, "fala", ""), fx(d(gk, "duraS", 9.0), 0.5, 60.0), fx(d(gk, "forca", 0.9), 0.0, 5.0), arr(gk, "de", new double[]{-6.0, -16.0, 12.0}));
        JsonObject dm = obj(o, "dom");
        // max is clamped to 1..99 before the cast to int.
        Dom dom = dm == null ? null : new Dom(fx(d(dm, "impulso", 0.12), 0.0, 1.0), fx(d(dm, "recargaS", 5.0), 0.0, 120.0), (int) fx(d(dm, "max", 3.0), 1.0, 99.0));
        JsonObject gm = obj(o, "geometria");
        // Unlike ondas, goku and dom, geometry is always created, using the GEO defaults field by
        // field.
        Geometria geo = new Geometria(fx(d(gm, "rPerto", GEO.rPerto()), 0.5, 30.0),
                fx(d(gm, "rLonge", GEO.rLonge()), 0.5, 30.0),
                fx(d(gm, "alturaPerto", GEO.alturaPerto()), -10.0, 30.0),
                fx(d(gm, "alturaLonge", GEO.alturaLonge()), -10.0, 30.0),
                fx(d(gm, "folga", GEO.folga()), 0.0, 10.0));
        // Without an id, a stage takes its mode name, so two stages without an id share one here.
        // problemas reports a missing id.
        return new Etapa(s(o, "id", modo.nome()), modo, Collections.unmodifiableSet(fases), Collections.unmodifiableList(golpes),
                fx(d(o, "limiar", 1.6), 0.05, 50.0), fx(d(o, "ganho", 0.04), 0.0, 1.0),
                de, ate,
                fx(d(o, "inicio", 0.35), 0.02, 0.95),
                pressao, faixas, fx(d(o, "k", 0.07), 0.001, 2.0),
                fx(d(o, "entradaS", 0.8), 0.0, 5.0),
                ondas, Collections.unmodifiableMap(vozes), goku, dom, geo, s(o, "texto", ""), s(o, "pose", ""),
                fx(d(o, "tempoMaxS", TEMPO_MAX_S), 10.0, 600.0));
    }

    // Validacao do bloco "choque": devolve a lista de problemas encontrados.
    public static List<String> problemas(JsonElement el, int fases, Set<String> golpes, Set<String> vozes) {
        // fases is the number of phases in the fight and serves as the exclusive upper bound for
        // phase indexes. golpes and vozes are the known move and speech names.
        List<String> saida = new ArrayList<>();
        // Bloco ausente e valido.
        if (el == null || el.isJsonNull()) return saida;
        if (!el.isJsonObject()) { saida.add("choque: nao e objeto"); return saida; }
        JsonObject o = el.getAsJsonObject();
        JsonArray etapas = o.has("etapas") && o.get("etapas").isJsonArray() ? o.getAsJsonArray("etapas") : null;
        if (etapas == null || etapas.isEmpty()) { saida.add("choque: sem etapas"); return saida; }
        Set<String> ids = new HashSet<>();
        Set<Integer> fasesUsadas = new HashSet<>();
        for (int i = 0; i < etapas.size(); i++) {
            if (!etapas.get(i).isJsonObject()) { saida.add("choque.etapas[" + i + "]: nao e objeto"); continue; }
            JsonObject e = etapas.get(i).getAsJsonObject();
            String id = s(e, "id", "");
            if (id.isEmpty()) saida.add("choque.etapas[" + i + "]: sem id");
            else if (!ids.add(id)) saida.add("choque: id repetido " + id);
            // Unlike etapa, a missing mode is "" here and is reported as unknown instead of
            // defaulting to segura.
            String m = s(e, "modo", "");
            Modo modo = null;
            try { modo = Modo.valueOf(m.toUpperCase(java.util.Locale.ROOT)); }
            catch (IllegalArgumentException ex) {
                saida.add("choque." + id + ": modo desconhecido '" + m + "'");
            }
            List<Integer> faseIdx = new ArrayList<>();
            // The value is read as a double and truncated, so 1.7 becomes phase 1.
            if (e.has("fase")) faseIdx.add((int) d(e, "fase", -1));
            if (e.has("fases") && e.get("fases").isJsonArray())
                for (JsonElement f : e.getAsJsonArray("fases"))
                    try { faseIdx.add(f.getAsInt()); } catch (RuntimeException ex) { saida.add("choque." + id + ": fase nao numerica"); }
            if (faseIdx.isEmpty()) saida.add("choque." + id + ": sem fase");
            for (int fi : faseIdx) {
                if (fi < 0 || fi >= fases) saida.add("choque." + id + ": fase " + fi + " nao existe (a luta tem " + fases + ")");
                // fasesUsadas spans all stages, so a long stage that lists a phase twice is also
                // reported.
                if (modo != null && modo != Modo.INTERCEPTA && !fasesUsadas.add(fi))
                    saida.add("choque." + id + ": duas etapas longas na fase " + fi);
            }
            if (modo == Modo.INTERCEPTA) {
                JsonArray gl = e.has("golpes") && e.get("golpes").isJsonArray() ? e.getAsJsonArray("golpes") : null;
                if (gl == null || gl.isEmpty()) saida.add("choque." + id + ": intercepta sem golpes");
                else for (JsonElement g : gl) { if (!g.isJsonPrimitive()) saida.add("choque." + id + ": golpe invalido " + g); else if (!golpes.contains(g.getAsString())) saida.add("choque." + id + ": golpe inexistente " + g.getAsString()); }
            }
            if (modo != null && modo != Modo.INTERCEPTA) {
                double[] bar = arr(e, "barra", null);
                // The fallback is null, so a missing barra is reported. The array needs exactly
                // two strictly increasing values within 0..1.
                if (bar == null || bar.length != 2 || bar[0] < 0 || bar[1] > 1 || bar[1] <= bar[0])
                    saida.add("choque." + id + ": barra precisa de [de, ate] crescente em 0..1");
                double inicio = d(e, "inicio", 0.35);
                // An open interval is checked here; ler instead clamps the value to 0.02..0.95.
                if (inicio <= 0 || inicio >= 1) saida.add("choque." + id + ": inicio fora de (0, 1)");
                double[] p = arr(e, "pressao", new double[]{0.6});
                for (double v : p) if (v < 0 || v > 10) saida.add("choque." + id + ": pressao fora de 0..10");
                double[] fx = arr(e, "faixas", new double[]{});
                for (int j = 1; j < fx.length; j++) if (fx[j] <= fx[j - 1]) saida.add("choque." + id + ": faixas precisam crescer");
                // n thresholds make n + 1 bands, so two faixas with two pressures is reported. A
                // single pressure is exempt because faixaDe then always returns 0.
                if (fx.length + 1 > p.length && p.length > 1) saida.add("choque." + id + ": " + (fx.length + 1) + " faixas e so " + p.length + " pressoes");
            }
            // Only checked when the key is present; ler clamps the same value to 10..600.
            if (e.has("tempoMaxS")) { double top = d(e, "tempoMaxS", 0); if (top < 10 || top > 600) saida.add("choque." + id + ": tempoMaxS fora de 10..600"); }
            JsonObject v = obj(e, "vozes");
            // Each voice key must name a known speech.
            if (v != null) for (String f : v.keySet()) if (!vozes.contains(f)) saida.add("choque." + id + ": voz sem fala " + f);
            JsonObject gk = obj(e, "goku");
            // An empty fala is allowed; a non-empty one must be a known speech.
            if (gk != null && !s(gk, "fala", "").isEmpty() && !vozes.contains(s(gk, "fala", "")))
                saida.add("choque." + id + ": fala do goku inexistente " + s(gk, "fala", ""));
        }
        JsonObject fa = obj(o, "falha");
        // Only checked when the mode key is present. The accepted names match what Falha.caido and
        // Falha.morte test.
        if (fa != null && fa.has("modo") && !java.util.List.of("morte", "caido", "dano").contains(s(fa, "modo", "")))
            saida.add("choque.falha.modo: morte, caido ou dano");
        JsonObject ri = obj(o, "ritmo");
        // Raw values are compared strictly here, while ler resets any gap of 0.02 or less, so 0.72
        // to 0.73 passes this check but is reset on load.
        if (ri != null && d(ri, "verdeAte", 0.94) <= d(ri, "verdeDe", 0.72)) saida.add("choque.ritmo: verdeAte <= verdeDe");
        return saida;
    }

    // Limita v a [min, max]; valores nao finitos viram min.
    static double fx(double v, double min, double max) { return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : min; }
    /**
     * Returns null for a null parent, a missing key, or a value that is not an object, so the
     * nested readers can be chained safely.
     */
    static JsonObject obj(JsonObject p, String k) { JsonElement e = p == null ? null : p.get(k); return e != null && e.isJsonObject() ? e.getAsJsonObject() : null; }
    static double d(JsonObject p, String k, double fb) { return TrocaPalcoRegras.d(p, k, fb); }
    static boolean b(JsonObject p, String k, boolean fb) { return TrocaPalcoRegras.b(p, k, fb); }
    static String s(JsonObject p, String k, String fb) { return TrocaPalcoRegras.s(p, k, fb); }
    static double[] arr(JsonObject p, String k, double[] fb) {
        JsonElement e = p == null ? null : p.get(k);
        // The fallback is cloned because callers such as etapa modify the returned array in place;
        // a null fallback gives null.
        if (e == null || !e.isJsonArray()) return fb == null ? null : fb.clone();
        JsonArray a = e.getAsJsonArray();
        double[] saida = new double[a.size()];
        // One bad element discards the whole array and returns the fallback instead of a partial
        // result.
        try { for (int i = 0; i < saida.length; i++) saida[i] = a.get(i).getAsDouble(); } catch (RuntimeException ex) { return fb == null ? null : fb.clone(); }
        return saida;
    }
}
