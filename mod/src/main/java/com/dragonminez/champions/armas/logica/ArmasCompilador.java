/*
 * Compiles weapon data read through DadosArmas into a Mundo: global Parametros, a list of Estilo
 * built from Passo steps, and one Cena for each style that has a scene. criarMundo reads the
 * parameters first, then compiles each style in JSON insertion order. Every step compiled for any
 * style goes into one shared list and takes the next value of a shared counter, so a step's indice
 * equals its position in m.passos. Divine styles' school ids are resolved only after all styles
 * exist, and scenes are compiled last. The JSON helpers treat missing, null or wrong-typed fields
 * as absent, with truthiness rules similar to scripting languages.
 */
package com.dragonminez.champions.armas.logica;

import com.dragonminez.champions.armas.dados.DadosArmas;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Compilador de DADOS, sem Minecraft. Le JSONs via {@link DadosArmas} e
 * transforma em {@link Mundo} (passos, estilos, cenas).
 */
public final class ArmasCompilador {

    /**
     * Static-only utility; it is never instantiated.
     */
    private ArmasCompilador() {}

    // =====================================================================
    // Utilitarios de leitura JSON tolerantes
    // =====================================================================

    /** Campo presente e nao-nulo, ou null. */
    static JsonElement campo(JsonObject o, String chave) {
        if (o == null) return null;
        JsonElement e = o.get(chave);
        // An explicit JSON null is treated the same as a missing key, so callers only ever test
        // for Java null.
        return (e == null || e.isJsonNull()) ? null : e;
    }
    static JsonObject obj(JsonObject o, String c) {
        JsonElement e = campo(o, c);
        // A field of the wrong type reads as absent. For example, "avanco": 5 gives null here, not
        // an error.
        return (e != null && e.isJsonObject()) ? e.getAsJsonObject() : null;
    }
    static JsonArray arr(JsonObject o, String c) {
        JsonElement e = campo(o, c);
        // Same rule as obj: a non-array value yields null.
        return (e != null && e.isJsonArray()) ? e.getAsJsonArray() : null;
    }
    /** "Tem valor real" no sentido que o data da mecanica usa (truthiness). */
    static boolean verdade(JsonElement e) {
        // Null or missing values are false.
        if (e == null || e.isJsonNull()) return false;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            // Zero and NaN are false, and any other number is true.
            if (p.isNumber()) { double d = p.getAsDouble(); return d != 0 && !Double.isNaN(d); }
            String s = p.getAsString();
            // Only the string's length counts, so "0" and "false" as strings are both true.
            return !s.isEmpty();
        }
        // Objects and arrays are always true, even when empty, so {} and [] pass every verdade
        // check.
        return true; // objeto / array
    }
    static boolean verdade(JsonObject o, String c) { return verdade(campo(o, c)); }

    /**
     * Returns NaN for missing values, objects, arrays and unparseable strings. Booleans map to 1
     * or 0. A blank string gives 0. Numeric strings are trimmed and parsed, so " 2.5 " gives 2.5.
     */
    static double num(JsonElement e) {
        if (e == null || e.isJsonNull()) return Double.NaN;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isNumber()) return p.getAsDouble();
            if (p.isBoolean()) return p.getAsBoolean() ? 1 : 0;
            try {
                String s = p.getAsString().trim();
                return s.isEmpty() ? 0 : Double.parseDouble(s);
            } catch (NumberFormatException ex) { return Double.NaN; }
        }
        return Double.NaN;
    }
    /**
     * Uses the default only when the field is missing or null. A present but unparseable value
     * such as "abc" yields NaN, not def.
     */
    static double numOu(JsonObject o, String c, double def) {
        JsonElement e = campo(o, c); return e == null ? def : num(e);
    }
    /**
     * Also replaces 0 and NaN with the default. An explicit 0 therefore cannot override a nonzero
     * default: "vel": 0 in a projectile still gives 20.
     */
    static double numOuF(JsonObject o, String c, double def) {
        double d = num(campo(o, c)); return (d == 0 || Double.isNaN(d)) ? def : d;
    }
    /**
     * Truncates toward zero through a long cast, so 2.9 gives 2 and -2.9 gives -2. NaN and
     * infinities become 0.
     */
    static int inteiro(JsonElement e) {
        double d = num(e);
        return (Double.isNaN(d) || Double.isInfinite(d)) ? 0 : (int) (long) d;
    }
    static int inteiro(JsonObject o, String c) { return inteiro(campo(o, c)); }
    /**
     * Returns a double so that sentinel defaults such as -1 flow into double fields. A missing
     * field gives def, and a present field is truncated like inteiro.
     */
    static double inteiroOu(JsonObject o, String c, double def) {
        JsonElement e = campo(o, c); return e == null ? def : inteiro(e);
    }
    static String texto(JsonObject o, String c) {
        JsonElement e = campo(o, c);
        // Any primitive is returned as text, so numbers and booleans become strings. Objects and
        // arrays give null.
        return (e == null || !e.isJsonPrimitive()) ? null : e.getAsString();
    }
    static String textoOu(JsonObject o, String c, String def) {
        JsonElement e = campo(o, c);
        // Falls back to def for falsy values such as "", 0 and false. It also falls back for
        // objects and arrays, which are truthy but not primitive.
        return verdade(e) && e.isJsonPrimitive() ? e.getAsString() : def;
    }
    static double[] lista(JsonArray a, int max) {
        // Keeps at most max entries. Each entry goes through num, so non-numeric items become NaN.
        // The array must not be null.
        int n = Math.min(a.size(), max);
        double[] r = new double[n];
        for (int k = 0; k < n; k++) r[k] = num(a.get(k));
        return r;
    }

    /** Spread: extra "sobrepoe" base (qualquer chave). */
    static JsonObject juntar(JsonObject base, JsonObject extra) {
        // Builds a new object, so neither input is modified.
        JsonObject r = new JsonObject();
        if (base != null) for (Map.Entry<String, JsonElement> en : base.entrySet()) r.add(en.getKey(), en.getValue());
        // Keys from extra are added after base, so they replace base's values. A null extra just
        // yields a copy of base.
        if (extra != null) for (Map.Entry<String, JsonElement> en : extra.entrySet()) r.add(en.getKey(), en.getValue());
        return r;
    }

    // =====================================================================
    // CRIAR O MUNDO (strings -> indices, JSON colapsado, estilos compilados)
    // =====================================================================
    public static Mundo criarMundo(DadosArmas d, JsonObject input) {
        // The order of these steps matters: parameters first, then styles, then divine school
        // links, then scenes.
        Mundo m = new Mundo();

        // --- Parametros globais (default do JSON, input override) ---
        Parametros P = new Parametros();
        // Defaults from the "parametros" object accept any primitive, coerced by num, and are
        // passed to P.por by key.
        JsonObject pj = obj(d.estilos, "parametros");
        if (pj != null) for (Map.Entry<String, JsonElement> en : pj.entrySet()) {
            if (en.getValue().isJsonPrimitive()) P.por(en.getKey(), num(en.getValue()));
        }
        // Input overrides apply only to numeric primitives, so a string value here is ignored. An
        // input "paradas" array replaces P.paradas with at most its first 8 values.
        if (input != null) for (Map.Entry<String, JsonElement> en : input.entrySet()) {
            if (en.getValue().isJsonPrimitive() && en.getValue().getAsJsonPrimitive().isNumber())
                P.por(en.getKey(), num(en.getValue()));
            else if (en.getKey().equals("paradas") && en.getValue().isJsonArray())
                P.paradas = lista(en.getValue().getAsJsonArray(), 8);
        }
        // A "paradas" object in the style data is applied after the input. When present, it
        // replaces any paradas array given in the input.
        JsonObject pj2 = obj(d.estilos, "paradas");
        if (pj2 != null) {
            Parametros defp = new Parametros();
            // Builds one slot per name in K.PARADA_NOMES. A missing name takes the value at the
            // same index from a fresh Parametros. This assumes the default array has at least that
            // many entries.
            double[] pa = new double[K.PARADA_NOMES.length];
            for (int k = 0; k < pa.length; k++) {
                JsonElement e = campo(pj2, K.PARADA_NOMES[k]);
                pa[k] = e != null ? num(e) : defp.paradas[k];
            }
            P.paradas = pa;
        }
        m.P = P;

        // --- Estilos (ordem de insercao) ---
        JsonObject estilosObj = obj(d.estilos, "estilos");
        int[] conta = {0};
        List<Passo> todos = new ArrayList<>();
        if (estilosObj != null) for (Map.Entry<String, JsonElement> en : estilosObj.entrySet()) {
            // Each style value must be a JSON object. getAsJsonObject throws for any other type.
            Estilo e = compilarEstilo(en.getKey(), en.getValue().getAsJsonObject(), d, P, m, todos, conta);
            // estilos and estilosIds are filled in parallel, so the same index addresses the same
            // style. estiloPorId relies on this.
            m.estilos.add(e); m.estilosIds.add(en.getKey());
        }
        // Appended once, after all styles, so m.passos is in registration order and
        // passos.get(p.indice) == p.
        m.passos.addAll(todos);
        // resolve as escolas dos estilos divinos
        for (Estilo e : m.estilos) if (e.divino) {
            e.escolaNeutro = estiloPorId(m, e.escolaNeutroId);
            e.escolaFrente = estiloPorId(m, e.escolaFrenteId);
            e.escolaTras   = estiloPorId(m, e.escolaTrasId);
        }
        // --- cenas finais ---
        for (String id : m.estilosIds) {
            JsonObject c = d.cena(id);
            if (c != null) m.cenas.put(id, compilarCena(id, c));
        }
        // The default 12345 also replaces an input seed of 0 or a non-numeric one.
        m.semente = (input != null) ? numOuF(input, "semente", 12345) : 12345;
        return m;
    }

    // =====================================================================
    static Passo compilarPasso(String id, int tipo, JsonObject p, DadosArmas d, Parametros P,
                               List<Passo> todos, int[] conta, ProjetilDef agulha) {
        // A missing object or a falsy clipe yields null. Nothing is registered then, and the
        // counter does not advance.
        if (p == null || !verdade(p, "clipe")) return null;
        Passo ps = new Passo();
        ps.id = id; ps.tipo = tipo;
        ps.clipe = texto(p, "clipe");
        ps.tab = d.tabelas.get(ps.clipe);
        for (int a = 0; a < K.N_ARMAS; a++) {
            // A weapon-specific table for the same clip takes priority. Otherwise each weapon slot
            // shares the general table, which may itself be null.
            Tabela t = d.porArma.get(a).get(ps.clipe);
            ps.tabArma[a] = (t != null) ? t : ps.tab;
        }
        ps.duracao = inteiro(p, "duracaoMs");
        // An explicit folga, even 0, wins. Otherwise the global target distance is used.
        ps.folga = campo(p, "folga") != null ? num(campo(p, "folga")) : P.distanciaAlvo;

        // contatos
        JsonArray contatosA = arr(p, "contatosMs");
        // An empty contatosMs array still passes this test. The list must therefore hold at least
        // one entry for the indexing below. Without the list, the single contatoMs is used, and a
        // missing contatoMs gives 0.
        if (contatosA != null && verdade(campo(p, "contatosMs"))) {
            ps.contatos = new double[contatosA.size()];
            for (int k = 0; k < ps.contatos.length; k++) ps.contatos[k] = inteiro(contatosA.get(k));
        } else {
            ps.contatos = new double[] { inteiro(p, "contatoMs") };
        }
        // The first and last entries are taken as listed, without sorting. For [200, 350, 500],
        // contato is 200 and contatoFinal is 500.
        ps.contato = ps.contatos[0];
        ps.contatoFinal = ps.contatos[ps.contatos.length - 1];

        // janelas ativas
        JsonArray ativosA = arr(p, "ativosMs");
        List<double[]> jan = new ArrayList<>();
        // Each ativosMs entry must be an array of at least two numbers, [start, end]. Non-array
        // entries throw.
        if (ativosA != null) for (JsonElement si : ativosA) {
            JsonArray pair = si.getAsJsonArray();
            jan.add(new double[] { inteiro(pair.get(0)), inteiro(pair.get(1)) });
        } else if (verdade(p, "ativoMs")) {
            JsonArray a = arr(p, "ativoMs");
            jan.add(new double[] { inteiro(a.get(0)), inteiro(a.get(1)) });
        } else {
            // The fallback window runs from 50 ms before the contact, clamped at 0, to 25 ms after
            // it. A contact of 30 gives [0, 55].
            jan.add(new double[] { Math.max(0, ps.contato - 50), ps.contato + 25 });
        }
        double[] ativosF = new double[jan.size() * 2];
        // Windows are flattened as start,end pairs, so window k occupies slots 2k and 2k+1.
        for (int k = 0; k < jan.size(); k++) { ativosF[2*k] = jan.get(k)[0]; ativosF[2*k+1] = jan.get(k)[1]; }
        ps.ativos = ativosF;

        // Time remaining after the last contact, never negative.
        double gap = Math.max(0, ps.duracao - ps.contatoFinal);
        ps.nJan = ativosF.length / 2;
        // ativo0 is the first window's start and ativo1 is the last window's end. Any gaps between
        // windows are ignored here.
        ps.ativo0 = ativosF[0]; ps.ativo1 = ativosF[ativosF.length - 1];

        // -1 marks an absent optional time. paradaMs, proximoArte, segurar and impacto use the
        // same sentinel.
        ps.emenda = inteiroOu(p, "emendaMs", -1);
        ps.proximoClipe = verdade(p, "proximoClipe") ? texto(p, "proximoClipe") : null;
        // Without proximoMs, the next step may start at the final contact.
        ps.proximo = inteiroOu(p, "proximoMs", ps.contatoFinal);
        // By default, movement is released a fraction of the way through the tail. With duracao
        // 600, contatoFinal 400 and a fraction of 0.5, this is 400 + 100 = 500.
        ps.libera = campo(p, "liberaMs") != null ? inteiro(p, "liberaMs") : ps.contatoFinal + Mat.round(gap * P.liberaMovFracao);
        ps.dano = numOu(p, "dano", 1);
        ps.postura = numOu(p, "postura", 6);
        ps.parada = inteiro(p, "parada");
        ps.paradaMs = numOu(p, "paradaMs", -1);
        ps.proximoArte = inteiroOu(p, "proximoArteMs", -1);
        ps.empurra = numOu(p, "empurra", 0.15);
        ps.reacao = inteiro(p, "reacao");

        // Only a truthy JSON object is read. Any other value leaves the advance fields untouched.
        JsonObject av = (p.has("avanco") && verdade(p, "avanco")) ? obj(p, "avanco") : null;
        if (av != null) { ps.avDist = num(campo(av, "dist")); ps.avDe = inteiro(av, "deMs"); ps.avAte = inteiro(av, "ateMs"); ps.avCurva = inteiro(av, "curva"); }
        JsonObject orb = (p.has("orbita") && verdade(p, "orbita")) ? obj(p, "orbita") : null;
        if (orb != null) { ps.orbGraus = num(campo(orb, "graus")); ps.orbDe = inteiro(orb, "deMs"); ps.orbAte = inteiro(orb, "ateMs"); }
        ps.atravessa = verdade(p, "atravessa");
        ps.alcance = numOu(p, "alcance", 1.6);
        JsonArray fa = arr(p, "folgaArma");
        // For each weapon, a present, non-null entry at its index wins, and anything else falls
        // back to folga. With [1.2, null], weapon 0 gets 1.2 and every other weapon gets folga.
        for (int a = 0; a < K.N_ARMAS; a++) ps.folgaArma[a] = (fa != null && a < fa.size() && !fa.get(a).isJsonNull()) ? num(fa.get(a)) : ps.folga;
        ps.angulo = numOu(p, "angulo", 160);
        ps.alvosMax = (int) inteiroOu(p, "alvosMax", 3);
        // NaN marks that no cleave values were given.
        ps.cleaveFracao = numOu(p, "cleave", Double.NaN); ps.cleaveArco = numOu(p, "cleaveArco", Double.NaN);
        ps.inaparavel = verdade(p, "inaparavel");
        ps.segurar = inteiroOu(p, "segurarMs", -1);
        ps.vel = numOu(p, "vel", 1);
        ps.gravidade = numOu(p, "gravidade", 1);
        ps.quebraGuarda = verdade(p, "quebraGuarda");
        // Timing pairs are read only when given as a truthy array with at least two entries, and
        // are truncated to whole numbers.
        JsonArray bril = verdade(p, "brilhoMs") ? arr(p, "brilhoMs") : null;
        if (bril != null) { ps.brilho0 = inteiro(bril.get(0)); ps.brilho1 = inteiro(bril.get(1)); }
        ps.ehCima = verdade(p, "ehCima");
        ps.lanca = verdade(p, "lanca");
        ps.salto = verdade(p, "salto");
        ps.custoKi = numOuF(p, "custoKi", 0);
        JsonObject onda = verdade(p, "onda") ? obj(p, "onda") : null;
        if (onda != null) {
            ps.ondaRaio = num(campo(onda, "raio"));
            // ondaT stays -1 when the wave has no explicit time.
            ps.ondaT = campo(onda, "tMs") != null ? inteiro(onda, "tMs") : -1;
            JsonArray pt = verdade(onda, "ponto") ? arr(onda, "ponto") : null;
            ps.ondaPonto = pt != null ? lista(pt, 3) : null;
        }
        ps.impacto = inteiroOu(p, "impactoMs", -1);
        JsonArray aj = verdade(p, "arrastoMs") ? arr(p, "arrastoMs") : null;
        if (aj != null) { ps.arrasto0 = inteiro(aj.get(0)); ps.arrasto1 = inteiro(aj.get(1)); }
        JsonArray sj = verdade(p, "saltoJanelaMs") ? arr(p, "saltoJanelaMs") : null;
        if (sj != null) { ps.salto0 = inteiro(sj.get(0)); ps.salto1 = inteiro(sj.get(1)); }
        JsonObject af = verdade(p, "arcoFicaMs") ? obj(p, "arcoFicaMs") : null;
        if (af != null) { ps.arcoDe = inteiro(af, "de"); ps.arcoAte = inteiro(af, "ate"); ps.arcoVida = inteiro(af, "vida"); }
        JsonArray cg = verdade(p, "cargaMs") ? arr(p, "cargaMs") : null;
        if (cg != null) { ps.carga0 = inteiro(cg.get(0)); ps.carga1 = inteiro(cg.get(1)); }
        JsonArray arA = verdade(p, "armaduraMs") ? arr(p, "armaduraMs") : null;
        if (arA != null) { ps.armadura0 = inteiro(arA.get(0)); ps.armadura1 = inteiro(arA.get(1)); }
        JsonArray riX = verdade(p, "ritmoMs") ? arr(p, "ritmoMs") : null;
        if (riX != null) { ps.ritmo0 = inteiro(riX.get(0)); ps.ritmo1 = inteiro(riX.get(1)); }
        ps.atraso = inteiroOu(p, "atrasoMs", 0);
        JsonObject es = verdade(p, "estica") ? obj(p, "estica") : null;
        // A stretch factor of 0 or a non-numeric one falls back to 2.
        if (es != null) { ps.estica0 = inteiro(es, "deMs"); ps.estica1 = inteiro(es, "ateMs"); ps.esticaFator = numOuF(es, "fator", 2); }

        JsonObject pr = verdade(p, "projetil") ? obj(p, "projetil") : null;
        if (pr != null) {
            JsonArray ptA = arr(pr, "ponto");
            // Defaults go through numOuF, so zeros are replaced too: vel 20, raio 0.55, vidaMs
            // 1200, dano 1, postura 8.
            ps.proj = new ProjetilDef(numOuF(pr, "vel", 20), numOuF(pr, "raio", 0.55),
                numOuF(pr, "vidaMs", 1200), numOuF(pr, "dano", 1), numOuF(pr, "postura", 8),
                inteiro(pr, "nivel"), ptA != null ? lista(ptA, 3) : null);
            ps.proj.voltaMs = numOuF(pr, "voltaMs", 0);
            JsonElement pe = campo(pr, "perfura");
            // true means 99. false becomes 0 through num. A number is truncated and clamped at 0.
            // A missing value gives 0.
            ps.proj.perfura = (pe != null && pe.isJsonPrimitive() && pe.getAsJsonPrimitive().isBoolean() && pe.getAsBoolean()) ? 99 : Math.max(0, inteiro(pe));
        }
        ps.puxa = numOuF(p, "puxa", 0);
        // The step is registered before its projectile step, so a projectile's indice is always
        // its parent's plus one.
        registrar(ps, todos, conta);
        if (ps.proj != null) ps.projPasso = projetilPasso(ps, ps.proj, todos, conta);
        return ps;
    }

    static void registrar(Passo ps, List<Passo> todos, int[] conta) { ps.indice = conta[0]++; todos.add(ps); }

    static Passo projetilPasso(Passo pai, ProjetilDef pj, List<Passo> todos, int[] conta) {
        Passo g = new Passo();
        // The projectile step has no clip and uses tipo 3. Its id is the parent id with
        // ".projetil" appended.
        g.id = pai.id + ".projetil"; g.tipo = 3; g.clipe = "";
        g.dano = pj.dano; g.postura = pj.postura;
        // Level 2 and above raises parada to 2 and reacao to 1.
        g.parada = pj.nivel >= 2 ? 2 : 1;
        // Knockback grows with level, so level 2 gives 0.3 + 0.4 = 0.7.
        g.empurra = 0.3 + 0.2 * pj.nivel;
        g.reacao = pj.nivel >= 2 ? 1 : 0;
        g.nJan = 1; g.contato = 0;
        sintetico(g);
        registrar(g, todos, conta);
        return g;
    }

    /** Marca como ausentes (-1) as janelas e marcos opcionais de um passo sintetico. */
    static void sintetico(Passo g) {
        // Applies the same -1 sentinel used for absent JSON times. Code that reads these steps
        // then treats each optional window or mark as absent.
        g.segurar = -1; g.ritmo0 = g.ritmo1 = -1; g.carga0 = g.carga1 = -1; g.armadura0 = g.armadura1 = -1;
        g.salto0 = g.salto1 = -1; g.emenda = -1; g.impacto = -1; g.ondaT = -1;
        g.arcoDe = g.arcoAte = -1; g.estica0 = g.estica1 = -1; g.brilho0 = g.brilho1 = -1;
    }

    // =====================================================================
    // ESTILO (orquestrador: agrega passos ja compilados)
    // =====================================================================
    static Estilo.ClipeDefesa clipeDefesa(JsonObject d, String chave, String clipePadrao, double ticksPadrao) {
        // Starts from the given default clip and timing. Each key present in the object overrides
        // one field, and other fields keep their defaults.
        Estilo.ClipeDefesa r = new Estilo.ClipeDefesa(clipePadrao, ticksPadrao);
        JsonObject o = (d == null) ? null : obj(d, chave);
        if (o == null) return r;
        // has() is also true for an explicit null. That case yields a null clip here or NaN for
        // the numeric fields below.
        if (o.has("clipe")) r.clipe = texto(o, "clipe");
        if (o.has("contatoMs")) r.contatoMs = num(campo(o, "contatoMs"));
        if (o.has("duracaoMs")) r.duracaoMs = num(campo(o, "duracaoMs"));
        if (o.has("emendaMs")) r.emendaMs = num(campo(o, "emendaMs"));
        if (o.has("proximo")) r.proximo = texto(o, "proximo");
        if (o.has("seguraMs")) r.seguraMs = num(campo(o, "seguraMs"));
        // Needles are created only when an "agulhas" object exists. The count is truncated and at
        // most three point coordinates are kept.
        JsonObject ag = obj(o, "agulhas");
        if (ag != null) {
            r.agulhas = new Estilo.Agulhas();
            r.agulhas.tMs = num(campo(ag, "tMs"));
            r.agulhas.n = inteiro(ag, "n");
            JsonArray pt = verdade(ag, "ponto") ? arr(ag, "ponto") : null;
            r.agulhas.ponto = pt != null ? lista(pt, 3) : null;
        }
        return r;
    }

    static Estilo.Defesa compilarDefesa(JsonObject e) {
        JsonObject d = obj(e, "defesa");
        // A missing "defesa" becomes an empty object, so every field below takes its default.
        if (d == null) d = new JsonObject();
        JsonObject cl = obj(d, "clipes");
        Estilo.Defesa r = new Estilo.Defesa();
        if (campo(d, "parryJanelaMs") != null) r.parryJanelaMs = num(campo(d, "parryJanelaMs"));
        if (campo(d, "perfeitoFracao") != null) r.perfeitoFracao = num(campo(d, "perfeitoFracao"));
        r.guardaImpacto = verdade(d, "guardaImpacto");
        r.perfeitoSalto = verdade(d, "perfeitoSalto");
        r.aguardarRmb = verdade(d, "aguardarRmb");
        r.perfeitoAgulhas = verdade(d, "perfeitoAgulhas");
        // A falsy pressure value gives 0.
        r.pressaoGuarda = verdade(d, "pressaoGuarda") ? num(campo(d, "pressaoGuarda")) : 0;
        JsonObject bl = cl == null ? null : obj(cl, "bloqueio");
        r.bloqueio = bl != null ? texto(bl, "clipe") : null;
        // Each defense reaction falls back to a fixed clip name and timing when its entry is
        // missing.
        r.atingida = clipeDefesa(cl, "guarda_atingida", "armas.defesa.guarda_atingida", 450);
        r.desvioAlto = clipeDefesa(cl, "desvio_alto", "armas.defesa.desvio_alto", 400);
        r.desvioBaixo = clipeDefesa(cl, "desvio_baixo", "armas.defesa.desvio_baixo", 400);
        r.perfeito = clipeDefesa(cl, "perfeito", "armas.defesa.perfeito", 450);
        r.aparado = clipeDefesa(cl, "aparado", "armas.defesa.aparado", 600);
        return r;
    }

    static Estilo compilarEstilo(String id, JsonObject e, DadosArmas d, Parametros P, Mundo m, List<Passo> todos, int[] conta) {
        Estilo s = new Estilo();
        // A falsy name falls back to the style id.
        s.id = id; s.nome = textoOu(e, "nome", id);
        // K.indice resolves the mechanic and weapon names. Any negative result is clamped to 0,
        // the first entry.
        s.mec = Math.max(0, K.indice(K.MEC_NOMES, textoOu(e, "mecanica", "relampago")));
        s.arma = Math.max(0, K.indice(K.ARMAS_IDS, textoOu(e, "arma", "ferro")));
        JsonObject guarda = obj(e, "guarda");
        s.guardaClipe = guarda != null ? texto(guarda, "clipe") : null;
        s.guardaClipeAr = guarda != null && verdade(guarda, "clipeAr") ? texto(guarda, "clipeAr") : null;
        s.grupo = textoOu(e, "grupo", id);
        s.familia = textoOu(e, "familia", null);
        s.variante = textoOu(e, "variante", null);
        s.punho = verdade(e, "punho");
        s.defesa = compilarDefesa(e);
        JsonObject fin = obj(e, "final");
        s.cena = fin != null && verdade(fin, "cena") ? texto(fin, "cena") : null;

        // The shared needle projectile definition is taken from the Mundo as it stands while this
        // style compiles.
        ProjetilDef agulha = m.agulha;
        JsonArray combo = arr(e, "combo");
        // Ids are numbered from 1 by array position. A skipped entry leaves a gap: if the second
        // entry lacks a clip, the third is still ".combo3".
        if (combo != null) for (int i = 0; i < combo.size(); i++) {
            JsonObject pj = combo.get(i).isJsonObject() ? combo.get(i).getAsJsonObject() : null;
            Passo p = compilarPasso(id + ".combo" + (i + 1), 0, pj, d, P, todos, conta, agulha);
            if (p == null) continue;
            // The upward variant is the base step merged with the "cima" overrides and marked
            // ehCima. It gets its own indice, and its base field links back. "cima": true copies
            // the base unchanged, since obj then returns null.
            if (verdade(pj, "cima")) {
                JsonObject base = juntar(pj, obj(pj, "cima"));
                base.addProperty("ehCima", true);
                p.cima = compilarPasso(id + ".combo" + (i + 1) + "_cima", 0, base, d, P, todos, conta, agulha);
                if (p.cima != null) p.cima.base = p;
            }
            s.combo.add(p);
        }
        JsonArray ar = arr(e, "ar");
        if (ar != null) for (int i = 0; i < ar.size(); i++) {
            Passo p = compilarPasso(id + ".ar" + (i + 1), 1, ar.get(i).isJsonObject() ? ar.get(i).getAsJsonObject() : null, d, P, todos, conta, agulha);
            if (p != null) s.ar.add(p);
        }
        // Tipo codes: 0 combo, 1 air, 2 dash, 3 strong, 4 counter, 5 swap, 6 pause, 7 final, 8
        // launcher, 9 low final.
        s.investida = compilarPasso(id + ".investida", 2, obj(e, "investida"), d, P, todos, conta, agulha);
        s.forte = compilarPasso(id + ".forte", 3, obj(e, "forte"), d, P, todos, conta, agulha);
        // Without a truthy forteCheio, the "forte" data is compiled a second time. The result is a
        // separate step with its own indice. contraPerfeito falls back to "contra" the same way.
        s.forteCheio = compilarPasso(id + ".forte_cheio", 3, (verdade(e, "forteCheio") ? obj(e, "forteCheio") : obj(e, "forte")), d, P, todos, conta, agulha);
        s.contra = compilarPasso(id + ".contra", 4, obj(e, "contra"), d, P, todos, conta, agulha);
        s.contraPerfeito = compilarPasso(id + ".contra_perfeito", 4, (verdade(e, "contraPerfeito") ? obj(e, "contraPerfeito") : obj(e, "contra")), d, P, todos, conta, agulha);
        s.troca = compilarPasso(id + ".troca", 5, obj(e, "troca"), d, P, todos, conta, agulha);
        s.lancador = compilarPasso(id + ".lancador", 8, obj(e, "lancador"), d, P, todos, conta, agulha);
        s.finalBaixo = compilarPasso(id + ".final_baixo", 9, obj(e, "finalBaixo"), d, P, todos, conta, agulha);
        JsonObject pa = obj(e, "pausa");
        // The pause step and its position are read only when the pause has a truthy clip.
        if (pa != null && verdade(pa, "clipe")) {
            s.pausa = compilarPasso(id + ".pausa", 6, pa, d, P, todos, conta, agulha);
            s.pausaDepois = inteiro(pa, "depoisDoPasso");
        }
        // The "final" key is read both as an object, for the scene name, and as an array, for
        // steps. obj and arr each ignore the other type, so only one applies per style.
        JsonArray fin2 = arr(e, "final");
        if (fin2 != null) for (int i = 0; i < fin2.size(); i++) {
            Passo p = compilarPasso(id + ".final" + (i + 1), 7, fin2.get(i).isJsonObject() ? fin2.get(i).getAsJsonObject() : null, d, P, todos, conta, agulha);
            if (p != null) s.fin.add(p);
        }
        JsonObject carObj = verdade(e, "carga") ? obj(e, "carga") : null;
        if (carObj != null) {
            Estilo.Carga c = new Estilo.Carga();
            c.clipe = verdade(carObj, "clipe") ? texto(carObj, "clipe") : null;
            c.aditivo = verdade(carObj, "aditivo");
            JsonArray ossA = verdade(carObj, "ossos") ? arr(carObj, "ossos") : null;
            // Each bone entry must be a primitive, since getAsString is called on it.
            if (ossA != null) { c.ossos = new String[ossA.size()]; for (int k = 0; k < ossA.size(); k++) c.ossos[k] = ossA.get(k).getAsString(); }
            // Each charge list keeps at most 16 values.
            if (verdade(carObj, "escala")) c.escala = lista(arr(carObj, "escala"), 16);
            if (verdade(carObj, "niveisMs")) c.niveisMs = lista(arr(carObj, "niveisMs"), 16);
            if (verdade(carObj, "dano")) c.dano = lista(arr(carObj, "dano"), 16);
            if (verdade(carObj, "postura")) c.postura = lista(arr(carObj, "postura"), 16);
            JsonObject on3 = verdade(carObj, "ondaNivel3") ? obj(carObj, "ondaNivel3") : null;
            // Defaults to 2.6 when there is no ondaNivel3 object. A present object without raio
            // gives NaN.
            c.ondaNivel3 = on3 != null ? num(campo(on3, "raio")) : 2.6;
            s.carga = c;
        }
        JsonObject agObj = verdade(e, "aguardar") ? obj(e, "aguardar") : null;
        if (agObj != null) {
            Estilo.Aguardar a = new Estilo.Aguardar();
            a.clipe = verdade(agObj, "clipe") ? texto(agObj, "clipe") : null;
            JsonArray gp = verdade(agObj, "guardPointMs") ? arr(agObj, "guardPointMs") : null;
            // Default guard-point window is 80 to 280. Both ends come from the array when it is
            // given.
            a.gp0 = gp != null ? inteiro(gp.get(0)) : 80; a.gp1 = gp != null ? inteiro(gp.get(1)) : 280;
            a.renovaMs = numOuF(agObj, "renovaMs", 1000);
            a.janelaMs = numOuF(agObj, "janelaMs", 200);
            a.cicloMs = inteiro(agObj, "cicloMs");
            s.aguardar = a;
        }
        JsonObject kiObj = verdade(e, "ki") ? obj(e, "ki") : null;
        if (kiObj != null) {
            // A missing "comprimento" becomes an empty object, so all length defaults apply.
            JsonObject comp = obj(kiObj, "comprimento"); if (comp == null) comp = new JsonObject();
            Estilo.Ki k = new Estilo.Ki();
            k.max = numOuF(kiObj, "max", 100); k.manutencaoPorS = numOuF(kiObj, "manutencaoPorS", 0);
            k.regenPorS = numOuF(kiObj, "regenPorS", 0); k.regenAtrasoMs = numOuF(kiObj, "regenAtrasoMs", 1500);
            k.estilhacaMs = numOuF(kiObj, "estilhacaMs", 1000);
            k.passo = numOuF(comp, "passo", 0.1); k.compMax = numOuF(comp, "max", 1.4); k.compMin = numOuF(comp, "min", 1.0);
            k.encolheErro = numOuF(comp, "encolheErro", 0.05); k.encolheApanha = numOuF(comp, "encolheApanha", 0.1);
            // invocar, guardar and their times are read from the style object itself, not from ki.
            k.invocar = verdade(e, "invocar") ? texto(e, "invocar") : null;
            k.guardar = verdade(e, "guardar") ? texto(e, "guardar") : null;
            k.invocarMs = inteiro(e, "invocarMs"); k.guardarMs = inteiro(e, "guardarMs");
            s.ki = k;
        }
        // Every style gets its own synthetic arc step, with tipo 8, no clip and fixed low values.
        Passo arco = new Passo(); arco.id = id + ".arco"; arco.tipo = 8; arco.clipe = "";
        arco.dano = 0.35; arco.postura = 3; arco.parada = 0; arco.empurra = 0.03; arco.reacao = 0; arco.nJan = 1; arco.contato = 0;
        sintetico(arco); registrar(arco, todos, conta); s.arcoPasso = arco;
        // The synthetic needle step is tipo 4, and its projectile step is built from m.agulha.
        Passo ag = new Passo(); ag.id = id + ".agulha"; ag.tipo = 4; ag.clipe = "";
        ag.dano = 0.4; ag.postura = 6; ag.parada = 0; ag.empurra = 0.05; ag.reacao = 0; ag.nJan = 1;
        sintetico(ag); registrar(ag, todos, conta); s.agulha = ag;
        ag.projPasso = projetilPasso(ag, agulha, todos, conta);
        JsonObject np = obj(e, "npc");
        // NPC steps are keyed by their entry name, with ids like "<style>.npc.<name>".
        if (np != null) for (Map.Entry<String, JsonElement> en : np.entrySet()) {
            Passo p = compilarPasso(id + ".npc." + en.getKey(), 0, en.getValue().isJsonObject() ? en.getValue().getAsJsonObject() : null, d, P, todos, conta, agulha);
            if (p != null) s.npc.put(en.getKey(), p);
        }
        // Runs last, so divine-only steps take indices after all the other steps of the style.
        compilarDivino(id, e, s, d, P, todos, conta, agulha);
        return s;
    }

    static void compilarDivino(String id, JsonObject e, Estilo s, DadosArmas d, Parametros P, List<Passo> todos, int[] conta, ProjetilDef agulha) {
        // Divine data applies only when "divino" is a truthy object. Otherwise the style stays
        // non-divine.
        JsonObject div = verdade(e, "divino") ? obj(e, "divino") : null;
        if (div == null) return;
        s.divino = true;
        s.ramosNoFinal = verdade(div, "ramosNoFinal");
        s.contraAuto = verdade(div, "contraAuto");
        s.semGuarda = verdade(div, "semGuarda");
        s.recuoRecebido = numOu(div, "recuoRecebido", 1);
        s.posturaLimpo = numOu(div, "posturaLimpo", 1);
        s.divinoForma = texto(div, "forma");
        s.divinoVariante = texto(div, "variante");
        // The B-set steps are read from the style object itself, not from the "divino" object.
        JsonArray cb = arr(e, "comboB");
        if (cb != null) for (int i = 0; i < cb.size(); i++) {
            Passo p = compilarPasso(id + ".comboB" + (i + 1), 0, cb.get(i).isJsonObject() ? cb.get(i).getAsJsonObject() : null, d, P, todos, conta, agulha);
            if (p != null) s.comboB.add(p);
        }
        JsonArray arB = arr(e, "arB");
        if (arB != null) for (int i = 0; i < arB.size(); i++) {
            Passo p = compilarPasso(id + ".arB" + (i + 1), 1, arB.get(i).isJsonObject() ? arB.get(i).getAsJsonObject() : null, d, P, todos, conta, agulha);
            if (p != null) s.arB.add(p);
        }
        s.lancadorB = compilarPasso(id + ".lancadorB", 8, obj(e, "lancadorB"), d, P, todos, conta, agulha);
        s.finalBaixoB = compilarPasso(id + ".final_baixoB", 9, obj(e, "finalBaixoB"), d, P, todos, conta, agulha);
        s.arLancador = compilarPasso(id + ".ar_lancador", 8, obj(e, "arLancador"), d, P, todos, conta, agulha);
        s.arMeteoro = compilarPasso(id + ".ar_meteoro", 9, obj(e, "arMeteoro"), d, P, todos, conta, agulha);
        s.recuo = compilarPasso(id + ".recuo", 2, obj(e, "recuo"), d, P, todos, conta, agulha);
        s.rodeioD = compilarPasso(id + ".rodeio_d", 2, obj(e, "rodeioD"), d, P, todos, conta, agulha);
        s.rodeioE = compilarPasso(id + ".rodeio_e", 2, obj(e, "rodeioE"), d, P, todos, conta, agulha);
        JsonObject esc = obj(div, "escolas");
        // Only ids are stored here. criarMundo turns them into Estilo references once every style
        // exists.
        if (esc != null) { s.escolaNeutroId = texto(esc, "neutro"); s.escolaFrenteId = texto(esc, "frente"); s.escolaTrasId = texto(esc, "tras"); }
        JsonObject dp = obj(div, "detonaPor");
        if (dp != null) for (Map.Entry<String, JsonElement> en : dp.entrySet()) {
            // The id suffix is the current map size, so ids run ".detona_0", ".detona_1" and so on
            // over the successfully compiled entries.
            Passo p = compilarPasso(id + ".detona_" + s.detonaPor.size(), 0, en.getValue().isJsonObject() ? en.getValue().getAsJsonObject() : null, d, P, todos, conta, agulha);
            if (p != null) s.detonaPor.put(en.getKey(), p);
        }
        s.circulo = verdade(div, "circulo");
        s.armaduraDefesa = verdade(div, "armaduraDefesa");
    }

    static Estilo estiloPorId(Mundo m, String id) {
        // A null or unknown id gives null.
        int i = (id == null) ? -1 : m.estilosIds.indexOf(id);
        return (i >= 0 && i < m.estilos.size()) ? m.estilos.get(i) : null;
    }

    // =====================================================================
    // COMPILADOR DE CENA (eventos ordenados, tempos, caminhos)
    // =====================================================================
    public static Cena compilarCena(String id, JsonObject sceneJson) {
        Cena c = new Cena();
        c.id = id; c.json = sceneJson;
        c.estilo = texto(sceneJson, "estilo");

        // A missing event list is treated as empty, which produces an empty, sorted event array.
        JsonArray eventosA = arr(sceneJson, "eventos"); if (eventosA == null) eventosA = new JsonArray();
        double danoTotal = 0;
        // Sums hit damage, counting 0.1 for a hit without "dano". Each event must be a JSON
        // object.
        for (JsonElement ev : eventosA) { JsonObject o = ev.getAsJsonObject(); if ("acerto".equals(texto(o, "tipo"))) danoTotal += campo(o, "dano") != null ? num(campo(o, "dano")) : 0.1; }
        // A zero or NaN total becomes 1.0, so the later division leaves each hit's raw damage
        // unchanged.
        if (danoTotal == 0 || Double.isNaN(danoTotal)) danoTotal = 1.0;

        List<Cena.Evento> evs = new ArrayList<>();
        for (int i = 0; i < eventosA.size(); i++) {
            JsonObject o = eventosA.get(i).getAsJsonObject();
            Cena.Evento ev = new Cena.Evento();
            ev.original = i; ev.json = o;
            ev.tipo = texto(o, "tipo"); ev.id = texto(o, "id");
            boolean ehAcerto = "acerto".equals(ev.tipo);
            // A hit with "suspenso" uses that time instead of "t".
            double t = ehAcerto && campo(o, "suspenso") != null ? num(campo(o, "suspenso")) : num(campo(o, "t"));
            // Times are scaled by 50, so t = 12 gives 600.
            ev.ms = Mat.round(t * 50);
            // Hit damage becomes a share of the total. Hits of 2 and unspecified give a total of
            // 2.1 and shares of about 0.952 and 0.048.
            if (ehAcerto) ev.dano = (campo(o, "dano") != null ? num(campo(o, "dano")) : 0.1) / danoTotal;
            ev.fim = ehAcerto && verdade(o, "final");
            ev.parada = verdade(o, "parada") ? texto(o, "parada") : null;
            JsonArray ptA = verdade(o, "ponto") ? arr(o, "ponto") : null;
            ev.ponto = ptA != null ? lista(ptA, 3) : null;
            JsonArray dir = verdade(o, "dir") ? arr(o, "dir") : null;
            ev.dir = dir != null ? lista(dir, 3) : null;
            evs.add(ev);
        }
        // Sorts by time, then puts final hits after other events at the same time, then keeps the
        // original order.
        evs.sort((a, b) -> a.ms != b.ms ? Double.compare(a.ms, b.ms) : (a.fim ? 1 : 0) != (b.fim ? 1 : 0) ? Integer.compare(a.fim ? 1 : 0, b.fim ? 1 : 0) : Integer.compare(a.original, b.original));
        c.eventos = evs.toArray(new Cena.Evento[0]);
        // indice is set after sorting, so it gives the sorted position, while original keeps the
        // JSON position.
        for (int k = 0; k < c.eventos.length; k++) c.eventos[k].indice = k;

        List<double[]> tempos = new ArrayList<>();
        // Time-scale events are collected in JSON order, not sorted order. Each is [start, end,
        // escala].
        for (JsonElement el : eventosA) {
            JsonObject o = el.getAsJsonObject();
            if (!"tempo".equals(texto(o, "tipo"))) continue;
            double t = num(campo(o, "t"));
            // Without "ate", the span lasts 4 units, so t = 10 gives [500, 700, 1]. A scale of 0
            // becomes 1.
            tempos.add(new double[] { Mat.round(t * 50), Mat.round((campo(o, "ate") != null ? num(campo(o, "ate")) : t + 4) * 50), numOuF(o, "escala", 1) });
        }
        c.tempos = tempos.toArray(new double[0][]);

        JsonObject sol = obj(sceneJson, "soltura"); if (sol == null) sol = new JsonObject();
        // A falsy duration falls back to 40, which gives 2000.
        c.dur = Mat.round((verdade(sceneJson, "dur") ? num(campo(sceneJson, "dur")) : 40) * 50);
        // Falls back to the raw dur field, which does not carry the 40 default used above.
        c.solta = Mat.round((campo(sceneJson, "solta") != null ? num(campo(sceneJson, "solta")) : num(campo(sceneJson, "dur"))) * 50);

        JsonObject atk = obj(sceneJson, "atk"); JsonObject vit = obj(sceneJson, "vit");
        c.atkClipe = atk != null ? texto(atk, "clipe") : null;
        c.vitClipe = vit != null ? texto(vit, "clipe") : null;
        JsonArray ca = atk != null && verdade(atk, "caminho") ? arr(atk, "caminho") : null;
        JsonArray cv = vit != null && verdade(vit, "caminho") ? arr(vit, "caminho") : null;
        // Paths are flat runs of 4 values per sample. Without a path, the attacker gets one sample
        // {3, 0, 0, 180}, and the victim gets one sample of zeros.
        c.atk = achatar(ca, new double[] { 3, 0, 0, 180 }); c.atkN = c.atk.length / 4;
        c.vit = achatar(cv, new double[] { 0, 0, 0, 0 }); c.vitN = c.vit.length / 4;
        c.origemAte = Mat.round((atk != null ? numOuF(atk, "origemAte", 0) : 0) * 50);

        JsonArray sj = atk != null && verdade(atk, "saltos") ? arr(atk, "saltos") : null;
        // Jump times are scaled by 50 and sorted ascending, whatever their JSON order.
        if (sj != null) { c.saltos = new double[sj.size()]; for (int i = 0; i < sj.size(); i++) c.saltos[i] = Mat.round(num(sj.get(i)) * 50); Arrays.sort(c.saltos); }
        c.soltaReacao = textoOu(sol, "reacao", "combat.rea_lancado_costas");
        JsonArray velS = verdade(sol, "vel") ? arr(sol, "vel") : null;
        // soltaVel is assigned only when a truthy velocity array is present.
        if (velS != null) c.soltaVel = lista(velS, 3);
        return c;
    }

    /** Achata o caminho em 4 valores por amostra; sem caminho devolve uma copia do padrao. */
    static double[] achatar(JsonArray caminho, double[] padrao) {
        // The default is cloned, so the returned array never shares storage with padrao.
        if (caminho == null) return padrao.clone();
        double[] r = new double[caminho.size() * 4];
        for (int i = 0; i < caminho.size(); i++) {
            // Each path sample must be an array with at least 4 entries. Extra entries are
            // ignored, and non-numeric ones become NaN.
            JsonArray a = caminho.get(i).getAsJsonArray();
            for (int j = 0; j < 4; j++) r[i * 4 + j] = num(a.get(j));
        }
        return r;
    }
}
