/*
 * Turns a Tree payload, or local data, into an immutable client-side model and answers questions
 * about each node of that tree: its level, next cost, recharge, blocking reasons and visual state.
 * Parsing from JSON drops unknown keys, nodes from other trees and non-positive levels, and clamps
 * every scalar to zero or more. Recharges are turned into absolute end times from the receive
 * instant. custo feeds motivos, and motivos feeds both podeLiberar and vis, so a change to cost or
 * blocking rules also changes the visual state. comRecarga returns a copy with one recharge
 * replaced.
 */
package com.dragonminez.champions.herdeiro.cliente;

import com.dragonminez.champions.herdeiro.HerdeiroArvore;
import com.dragonminez.champions.herdeiro.HerdeiroConfig;
import com.dragonminez.champions.herdeiro.HerdeiroRegras;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Modelo da Arvore no cliente, a partir do JSON do payload.
 * Sabe custo, requisito, recarga, diagnostico e o estado visual de cada no. So aceita nos conhecidos da propria
 * arvore, com nivel limitado ao maximo do no; JSON malformado vira null.
 */
public final class HerdeiroModelo {

    /** Estados visuais derivados do que o jogador pode fazer naquele no. */
    public enum Vis { APAGADO, ALCANCAVEL, PODE, MEIO, ACESO }

    /** Motivos que barram liberar um no. */
    public enum Motivo { REQUISITO, EPIFANIA, DIAS, PASSIVAS, DORME, SO_VER, DESLIGADO, MAXIMO }

    /**
     * In models built by de this is never empty, because de falls back to ver and returns null
     * when both are empty.
     */
    public final String arvore;
    public final String posto;
    public final String ver;
    public final boolean dorme;
    public final boolean ativo;
    public final boolean abrir;
    public final int epi;
    public final int ganhas;
    public final int gasto;
    public final int apicePassivas;
    public final double dias;
    public final double apiceDias;
    /**
     * Receive instant in ms, used as the base that turns relative recharge durations from the
     * payload into absolute end times.
     */
    public final long recebidoMs;

    /**
     * Node id to level; only levels of 1 or more are stored, each capped at that node's niveis(),
     * and a missing id means level 0.
     */
    private final Map<String, Integer> nos;
    /**
     * Absolute end time in ms of each node's recharge, read by recargaMs against the caller's
     * clock.
     */
    private final Map<String, Long> recAte;
    /**
     * Next-level cost sent by the payload, which custo uses before the config-based rule.
     */
    private final Map<String, Integer> custos;

    private HerdeiroModelo(String arvore, String posto, String ver, boolean dorme, boolean ativo, boolean abrir,
               int epi, int ganhas, int gasto, int apicePassivas, double dias, double apiceDias,
               long recebidoMs, Map<String, Integer> nos, Map<String, Long> recAte, Map<String, Integer> custos) {
        this.arvore = arvore; this.posto = posto; this.ver = ver; this.dorme = dorme; this.ativo = ativo; this.abrir = abrir;
        this.epi = epi; this.ganhas = ganhas; this.gasto = gasto; this.apicePassivas = apicePassivas;
        this.dias = dias; this.apiceDias = apiceDias; this.recebidoMs = recebidoMs;
        this.nos = nos; this.recAte = recAte; this.custos = custos;
    }

    /** Parse defensivo do corpo do payload. */
    public static HerdeiroModelo de(String corpo, long recebidoMs) {
        // Null or bodies over 16384 characters are refused before any parsing.
        if (corpo == null || corpo.length() > 16384) return null;
        try {
            // Any RuntimeException the parser throws, for example on malformed JSON, is caught
            // below and yields null, as does a root that is not an object.
            JsonElement el = JsonParser.parseString(corpo);
            if (!el.isJsonObject()) return null;
            return de(el.getAsJsonObject(), recebidoMs);
        } catch (RuntimeException ex) { return null; }
    }

    public static HerdeiroModelo de(JsonObject raiz, long recebidoMs) {
        String arvore = HerdeiroArvore.normalizar(str(raiz, "arv"));
        String ver = HerdeiroArvore.normalizar(str(raiz, "ver"));
        // When "arv" is missing or normalises to empty, "ver" names the tree; with both empty
        // there is no model.
        if (arvore.isEmpty()) arvore = ver;
        if (arvore.isEmpty()) return null;
        // Called only when the key is present, so a payload without "via" leaves that call's state
        // as it was.
        if (raiz.has("via")) HerdeiroArvore.viaLigada(bool(raiz, "via"));

        HerdeiroConfig.Economia eco = HerdeiroConfig.get().economia;
        Map<String, Integer> nos = new LinkedHashMap<>();
        JsonObject njson = obj(raiz, "nos");
        if (njson != null) for (Map.Entry<String, JsonElement> e : njson.entrySet()) {
            // Entries are stored under no.id(), not the raw key, and are skipped when the id is
            // unknown or belongs to another tree.
            HerdeiroArvore.No no = HerdeiroArvore.no(e.getKey()); if (no == null || !no.arvore().equals(arvore)) continue;
            int n = inteiro(e.getValue(), 0); if (n <= 0) continue;
            // Non-numeric values become 0 and are dropped, fractions truncate, and the level is
            // capped: 5 on a node with 3 levels is stored as 3.
            nos.put(no.id(), Math.min(no.niveis(), n));
        }
        Map<String, Long> rec = new LinkedHashMap<>();
        JsonObject rjson = obj(raiz, "rec");
        if (rjson != null) for (Map.Entry<String, JsonElement> e : rjson.entrySet()) {
            // The value is a remaining duration in ms; non-numbers, zero and negatives are
            // skipped, and keys are not checked against the tree.
            long ms = (long) numero(e.getValue(), 0.0); if (ms <= 0) continue;
            // Capped at one hour: ms 5_000_000 with recebidoMs 1000 gives an end time of
            // 3_601_000.
            rec.put(e.getKey(), recebidoMs + Math.min(3_600_000L, ms));
        }
        Map<String, Integer> custos = new LinkedHashMap<>();
        JsonObject cjson = obj(raiz, "custo");
        // Negative or non-numeric costs become 0, and these keys are not checked against the tree
        // either.
        if (cjson != null) for (Map.Entry<String, JsonElement> e : cjson.entrySet())
            custos.put(e.getKey(), Math.max(0, inteiro(e.getValue(), 0)));

        // A missing "ativo" means active; when present, bool gives true only for true or a
        // non-zero number, so a string turns the tree off.
        boolean ativo = !raiz.has("ativo") || bool(raiz, "ativo");
        // When absent, apicePassivas and apiceDias fall back to the config economy; other counters
        // default to 0, and every number is clamped at 0.
        return new HerdeiroModelo(arvore, HerdeiroArvore.normalizar(str(raiz, "posto")), ver,
                bool(raiz, "dorme"), ativo, bool(raiz, "abrir"),
                Math.max(0, (int) num(raiz, "epi", 0)), Math.max(0, (int) num(raiz, "ganhas", 0)),
                Math.max(0, (int) num(raiz, "gasto", 0)),
                Math.max(0, (int) num(raiz, "apicePassivas", eco.apicePassivas)),
                Math.max(0, num(raiz, "dias", 0)), Math.max(0, num(raiz, "apiceDias", eco.apiceDias)),
                recebidoMs, Collections.unmodifiableMap(nos), Collections.unmodifiableMap(rec),
                Collections.unmodifiableMap(custos));
    }

    /** Modelo local montado sem payload: ecoa so chaves conhecidas e soma o gasto dos niveis dados. */
    public static HerdeiroModelo montar(String arvore, String posto, boolean dorme, int epi, int ganhas, double dias,
                        Map<String, Integer> niveis, long recebidoMs) {
        // Unlike de, levels are not filtered by tree, and the result has no recharges, no cost
        // overrides, an empty ver, ativo true and abrir false.
        HerdeiroConfig.Economia eco = HerdeiroConfig.get().economia;
        Map<String, Integer> nos = new LinkedHashMap<>();
        if (niveis != null) for (Map.Entry<String, Integer> e : niveis.entrySet()) {
            HerdeiroArvore.No no = HerdeiroArvore.no(e.getKey()); if (no == null || e.getValue() <= 0) continue;
            nos.put(no.id(), Math.min(no.niveis(), e.getValue()));
        }
        // Spent Epiphany is the sum over levels 1 to the current one, so a node at level 2 adds
        // custo(no, 1) + custo(no, 2).
        int gasto = 0;
        for (Map.Entry<String, Integer> e : nos.entrySet())
            for (int n = 1; n <= e.getValue(); n++)
                gasto += HerdeiroRegras.custo(HerdeiroArvore.no(e.getKey()), n, eco);
        return new HerdeiroModelo(arvore, posto, "", dorme, true, false, epi, ganhas, gasto, eco.apicePassivas, dias,
                eco.apiceDias, recebidoMs, Collections.unmodifiableMap(nos), Map.of(), Map.of());
    }

    /**
     * ate is an absolute time in ms and, unlike parsed recharges, is not capped; the other maps
     * are shared with this model.
     */
    public HerdeiroModelo comRecarga(String id, long ate) {
        Map<String, Long> rec = new LinkedHashMap<>(recAte); rec.put(id, ate);
        return new HerdeiroModelo(arvore, posto, ver, dorme, ativo, abrir, epi, ganhas, gasto, apicePassivas, dias,
                apiceDias, recebidoMs, nos, Collections.unmodifiableMap(rec), custos);
    }

    public int nivel(String id) { Integer n = nos.get(id); return n == null ? 0 : n; }
    public Map<String, Integer> nos() { return nos; }

    public List<HerdeiroArvore.No> lista() { return HerdeiroArvore.nos(arvore); }
    /** Voce e de fato o Herdeiro desta Arvore (ativo, acordado e com posto nela). */
    public boolean doPosto() { return ativo && !dorme && !posto.isEmpty() && posto.equals(arvore); }
    /** Voce so contempla esta Arvore (sem posto ou com posto em outra): so ver. */
    public boolean soVer() { return !dorme && (posto.isEmpty() || !posto.equals(arvore)); }
    /** Recarga restante do no em ms (0 = pronto). */
    public long recargaMs(String id, long agora) { Long ate = recAte.get(id); return ate == null ? 0L : Math.max(0L, ate - agora); }
    /** Custo do proximo nivel do no (0 se desconhecido ou no maximo); prefere o custo vindo do payload. */
    public int custo(String id) {
        // An unknown node or one at its maximum costs 0, so motivos never adds EPIFANIA for those.
        HerdeiroArvore.No no = HerdeiroArvore.no(id); if (no == null) return 0;
        int atual = nivel(id); if (atual >= no.niveis()) return 0;
        // A payload cost takes precedence over the computed rule for the next level.
        Integer c = custos.get(id); if (c != null) return c;
        return HerdeiroRegras.custo(no, atual + 1, HerdeiroConfig.get().economia);
    }
    /**
     * Only nodes listed for this tree count, so stored ids from other trees (possible through
     * montar) are ignored.
     */
    public int acesos() { int c = 0; for (HerdeiroArvore.No n : lista()) if (nivel(n.id()) >= 1) c++; return c; }
    public int total() { return lista().size(); }
    public int passivasAcesas() { int c = 0; for (HerdeiroArvore.No n : lista()) if (n.tipo() == HerdeiroArvore.Tipo.PASSIVA && nivel(n.id()) >= 1) c++; return c; }

    public List<Motivo> motivos(String id) {
        List<Motivo> m = new ArrayList<>();
        HerdeiroArvore.No no = HerdeiroArvore.no(id);
        // An unknown id reports only DESLIGADO and a maxed node only MAXIMO; otherwise every
        // applicable reason is accumulated, and an empty list means the node can be unlocked.
        if (no == null) { m.add(Motivo.DESLIGADO); return m; }
        int atual = nivel(id);
        if (atual >= no.niveis()) { m.add(Motivo.MAXIMO); return m; }
        if (!ativo) m.add(Motivo.DESLIGADO);
        // Sleeping hides SO_VER: a sleeping player with no post reports only DORME.
        if (dorme) m.add(Motivo.DORME);
        else if (soVer()) m.add(Motivo.SO_VER);
        // Requirements block only the first level; once a node is lit, its upgrades ignore requer.
        if (atual == 0 && !faltam(id).isEmpty()) m.add(Motivo.REQUISITO);
        if (no.tipo() == HerdeiroArvore.Tipo.APICE) {
            // The 1e-9 margin lets a days value like 2.9999999999 satisfy a requirement of 3.
            if (dias + 1e-9 < apiceDias) m.add(Motivo.DIAS);
            if (passivasAcesas() < apicePassivas) m.add(Motivo.PASSIVAS);
        }
        if (epi < custo(id)) m.add(Motivo.EPIFANIA);
        return m;
    }
    public List<String> faltam(String id) {
        HerdeiroArvore.No no = HerdeiroArvore.no(id); List<String> f = new ArrayList<>();
        if (no == null) return f;
        for (String r : no.requer()) if (nivel(r) < 1) f.add(r);
        return f;
    }
    public boolean podeLiberar(String id) { return motivos(id).isEmpty(); }

    /** Estado visual deste no: ACESO no maximo, MEIO se parcial, PODE se liberavel, APAGADO se falta requisito, senao ALCANCAVEL. */
    public Vis vis(String id) {
        // Maxed and partial states come before any reason check, so a partial node shows MEIO even
        // when it cannot be upgraded.
        HerdeiroArvore.No no = HerdeiroArvore.no(id); if (no == null) return Vis.APAGADO;
        int atual = nivel(id);
        if (atual >= no.niveis()) return Vis.ACESO;
        if (atual >= 1) return Vis.MEIO;
        List<Motivo> m = motivos(id);
        if (m.isEmpty()) return Vis.PODE;
        // A missing requirement wins over other reasons: a level-0 node lacking only Epiphany
        // shows ALCANCAVEL, but one also lacking a requirement shows APAGADO.
        if (m.contains(Motivo.REQUISITO)) return Vis.APAGADO;
        return Vis.ALCANCAVEL;
    }

    private static String str(JsonObject o, String c) { try { return o.has(c) && o.get(c).isJsonPrimitive() ? o.get(c).getAsString() : ""; } catch (RuntimeException ex) { return ""; } }
    /**
     * Only numeric primitives are read, so a string such as "5" yields the default.
     */
    private static double num(JsonObject o, String c, double padrao) { try { return o.has(c) && o.get(c).isJsonPrimitive() && o.get(c).getAsJsonPrimitive().isNumber() ? o.get(c).getAsDouble() : padrao; } catch (RuntimeException ex) { return padrao; } }
    private static boolean bool(JsonObject o, String c) { try { if (!o.has(c) || !o.get(c).isJsonPrimitive()) return false; JsonPrimitive jp = o.get(c).getAsJsonPrimitive(); return jp.isBoolean() ? jp.getAsBoolean() : jp.isNumber() && jp.getAsDouble() != 0.0; } catch (RuntimeException ex) { return false; } }
    private static JsonObject obj(JsonObject o, String c) { return o.has(c) && o.get(c).isJsonObject() ? o.getAsJsonObject(c) : null; }
    /**
     * The cast truncates toward zero, and values beyond the int range saturate at
     * Integer.MIN_VALUE or MAX_VALUE.
     */
    private static int inteiro(JsonElement e, int padrao) { return (int) numero(e, padrao); }
    private static double numero(JsonElement e, double padrao) { try { return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : padrao; } catch (RuntimeException ex) { return padrao; } }
}
