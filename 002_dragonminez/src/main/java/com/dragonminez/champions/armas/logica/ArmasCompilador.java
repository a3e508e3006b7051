/*
 * Compiles the weapon data into a runtime Mundo: the styles JSON, per-clip tables and scene JSON
 * all feed into it. criarMundo first layers the global parameters. It then hands each style to
 * compilarEstilo, which turns every move into a Passo through compilarPasso and adds synthetic
 * steps, and finally compiles one Cena per style id. Every Passo is registered into a single
 * shared list with a single shared counter, so each indice equals its position in mundo.passos and
 * follows compile order. The field readers at the top apply JavaScript-like truthiness and number
 * coercion, so absent or malformed fields mostly become null, NaN, 0 or a default rather than an
 * exception.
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
 * Compilador dos dados de ação (estilos e cenas em JSON) para o {@link Mundo} usado em runtime.
 * Sem estado: recebe os dados e devolve o mundo compilado.
 */
public final class ArmasCompilador {

    /**
     * Only static methods; no instances are created.
     */
    private ArmasCompilador() {}

    // ----------------------------------------------------------- utilitários de leitura JSON no estilo JS.
    // Campo ausente ou JSON null viram null.
    static JsonElement campo(JsonObject o, String chave) {
        if (o == null) return null;
        JsonElement e = o.get(chave);
        // An explicit JSON null is treated exactly like a missing key, so every reader below sees
        // both as absent.
        return (e == null || e.isJsonNull()) ? null : e;
    }

    static JsonObject obj(JsonObject o, String chave) {
        JsonElement e = campo(o, chave);
        // A field holding a value of another kind (for example a number where an object is
        // expected) also gives null.
        return (e != null && e.isJsonObject()) ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String chave) {
        JsonElement e = campo(o, chave);
        return (e != null && e.isJsonArray()) ? e.getAsJsonArray() : null;
    }

    /**
     * Verdade no estilo JS: null/false/0/NaN/"" são “não”.
     */
    static boolean verdade(JsonElement e) {
        if (e == null || e.isJsonNull()) return false;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            // Examples: false → false, 0 → false, "0" → true (a non-empty string), "" → false, and
            // an empty array or object → true.
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) {
                double n = p.getAsDouble();
                return n != 0 && !Double.isNaN(n);
            }
            return !p.getAsString().isEmpty();
        }
        return true; // arranjo / objeto: presente
    }

    /** {@link #verdade} sobre o campo de um objeto. */
    static boolean verdade(JsonObject o, String chave) {
        return verdade(campo(o, chave));
    }

    /**
     * Número no estilo JS: string numérica passa (“3” → 3), string vazia vira 0, booleano vira 1/0.
     * Ausente ou inválido vira NaN.
     */
    static double num(JsonElement e) {
        if (e == null || e.isJsonNull()) return Double.NaN;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isNumber()) return p.getAsDouble();
            if (p.isBoolean()) return p.getAsBoolean() ? 1 : 0;
            try {
                String s = p.getAsString().trim();
                // Examples: " 2.5 " → 2.5, "" → 0, "abc" → NaN, true → 1; an array or object falls
                // through to NaN below.
                return s.isEmpty() ? 0 : Double.parseDouble(s);
            } catch (NumberFormatException ex) {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    /** Número do campo, ou o padrão se o campo estiver ausente. */
    static double numOu(JsonObject o, String chave, double padrao) {
        JsonElement e = campo(o, chave);
        // Only absence picks the default; a present but unparsable value such as "x" still gives
        // NaN.
        return e == null ? padrao : num(e);
    }

    /**
     * Número do campo; NaN e 0 caem no padrão.
     */
    static double numOuF(JsonObject o, String chave, double padrao) {
        double v = num(campo(o, chave));
        // Here an explicit 0 also falls back, e.g. numOuF(o, "vel", 20) with "vel": 0 gives 20.
        return (Double.isNaN(v) || v == 0) ? padrao : v;
    }

    /** Trunca para inteiro; NaN/Infinity → 0. */
    static int i32(JsonElement e) {
        double v = num(e);
        if (Double.isNaN(v) || Double.isInfinite(v)) return 0;
        // Truncates toward zero through long: 3.9 → 3 and -3.9 → -3. Values outside int range wrap
        // in the long-to-int narrowing, e.g. 3e9 → -1294967296.
        return (int) (long) v;
    }

    static int i32(JsonObject o, String chave) {
        return i32(campo(o, chave));
    }

    static double i32Ou(JsonObject o, String chave, double padrao) {
        JsonElement e = campo(o, chave);
        // Returns a double; absent gives the default, while present but invalid gives 0, because
        // i32 maps NaN to 0.
        return e == null ? padrao : i32(e);
    }

    /** Texto do campo, só se for primitivo; senão null. */
    static String str(JsonObject o, String chave) {
        JsonElement e = campo(o, chave);
        // A number field comes back as its text, e.g. 5 → "5"; arrays and objects give null.
        return (e != null && e.isJsonPrimitive()) ? e.getAsString() : null;
    }

    /**
     * {@code o[k] || padr} do JS: a verdade do próprio campo decide, não só a presença.
     */
    static String strOu(JsonObject o, String chave, String padrao) {
        JsonElement e = campo(o, chave);
        // Examples: "" or false → default; "abc" → "abc"; 0 → default; the string "0" → "0".
        return verdade(e) && e.isJsonPrimitive() ? e.getAsString() : padrao;
    }

    static double[] lista(JsonArray a, int max) {
        // At most max elements are read; any extra entries are ignored, and each element is
        // coerced with num, so bad entries become NaN.
        int n = Math.min(a.size(), max);
        double[] r = new double[n];
        for (int i = 0; i < n; i++) r[i] = num(a.get(i));
        return r;
    }

    /**
     * Sobreposição por chave ({@code {...a, ...b}} do JS): o que é de {@code b} ganha.
     */
    static JsonObject juntar(JsonObject a, JsonObject b) {
        // Always a new object, so the caller can add keys to the result (as the cima merge does)
        // without touching a or b.
        JsonObject r = new JsonObject();
        if (a != null) for (Map.Entry<String, JsonElement> e : a.entrySet()) r.add(e.getKey(), e.getValue());
        if (b != null) for (Map.Entry<String, JsonElement> e : b.entrySet()) r.add(e.getKey(), e.getValue());
        return r;
    }

    // ============================================================ compilador

    /**
     * Constrói o Mundo compilado a partir dos dados. {@code opts}: parâmetros numéricos, {@code semente}
     * e {@code paradas}.
     */
    public static Mundo criarMundo(DadosArmas dados, JsonObject opts) {
        // Parameters are layered in the order below, so a later source overrides an earlier one
        // key by key.
        Mundo mundo = new Mundo();

        // ── parâmetros globais: padrão < mapa de parâmetros < opções < mapa de paradas
        Parametros P = new Parametros();
        JsonObject params = obj(dados.estilos, "parametros");
        if (params != null) for (Map.Entry<String, JsonElement> e : params.entrySet())
            if (e.getValue().isJsonPrimitive()) P.por(e.getKey(), num(e.getValue()));
        if (opts != null) for (Map.Entry<String, JsonElement> e : opts.entrySet()) {
            // Only numeric options override parameters; an option array named paradas replaces the
            // stop list, keeping at most 8 values.
            if (e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isNumber())
                P.por(e.getKey(), num(e.getValue()));
            else if (e.getKey().equals("paradas") && e.getValue().isJsonArray())
                P.paradas = lista(e.getValue().getAsJsonArray(), 8);
        }
        JsonObject paradas = obj(dados.estilos, "paradas");
        // A paradas map in the data rebuilds the whole list by K.PARADA_NOMES. Names it lacks take
        // the values of a fresh Parametros, not the earlier layers, so the map also discards a
        // paradas array from opts.
        if (paradas != null) {
            Parametros ref = new Parametros();
            double[] v = new double[K.PARADA_NOMES.length];
            for (int i = 0; i < v.length; i++) {
                JsonElement el = campo(paradas, K.PARADA_NOMES[i]);
                v[i] = el != null ? num(el) : ref.paradas[i];
            }
            P.paradas = v;
        }
        mundo.P = P;

        // One-element array, so the nested compile calls can share and advance the same running
        // index.
        int[] contador = {0};
        List<Passo> passos = new ArrayList<>();

        // ── estilo a estilo
        JsonObject estilosJson = obj(dados.estilos, "estilos");
        if (estilosJson != null) {
            for (Map.Entry<String, JsonElement> e : estilosJson.entrySet()) {
                // Each style value must be a JSON object (getAsJsonObject throws otherwise).
                // estilos and estilosIds are appended in step, so the same position refers to the
                // same style.
                mundo.estilos.add(compilarEstilo(e.getKey(), e.getValue().getAsJsonObject(), dados, P, mundo, passos, contador));
                mundo.estilosIds.add(e.getKey());
            }
        }
        // Added only after every style is compiled, so mundo.passos holds all steps in
        // registration order.
        mundo.passos.addAll(passos);

        // ── cenas: uma por estilo, com o mesmo id
        for (String id : mundo.estilosIds) {
            JsonObject cenaJson = dados.cena(id);
            // A style with no scene data simply has no entry in cenas.
            if (cenaJson != null) mundo.cenas.put(id, compilarCena(id, cenaJson));
        }

        // Absent, NaN or 0 all give the seed 12345.
        double semente = opts != null ? numOuF(opts, "semente", 12345) : 12345;
        mundo.semente = semente;
        return mundo;
    }

    // ------------------------------------------------------------------- compilador do movimento

    /**
     * Um movimento → Passo. {@code d} nulo ou sem clipe → null.
     */
    static Passo compilarPasso(String id, int tipo, JsonObject d, DadosArmas dados,
                                       Parametros P, List<Passo> passos, int[] contador, ProjetilDef agulha) {
        // An empty clipe string is falsy and also gives null, so the callers treat the move as
        // undefined and skip it.
        if (d == null || !verdade(d, "clipe")) return null;

        Passo p = new Passo();
        p.id = id;
        p.tipo = tipo;
        p.clipe = str(d, "clipe");
        // The general table for the clip; each weapon's entry in tabArma falls back to it when
        // porArma has no clip of that name.
        p.tab = dados.tabelas.get(p.clipe);
        for (int a = 0; a < K.N_ARMAS; a++) {
            Tabela t = dados.porArma.get(a).get(p.clipe);
            p.tabArma[a] = t != null ? t : p.tab;
        }
        p.duracao = i32(d, "duracaoMs");

        // ── folga: sem valor próprio, vale Parametros.distanciaAlvo
        p.folga = campo(d, "folga") != null ? num(campo(d, "folga")) : P.distanciaAlvo;

        // ── instantes de contato: lista contatosMs, ou o único contatoMs
        JsonArray cs = arr(d, "contatosMs");
        // An array given as contatosMs is used element by element, truncated to int. Example:
        // [120.7, 300] gives contatos {120, 300}, so contato = 120 and contatoFinal = 300.
        // Otherwise contatoMs gives a single entry, which is 0 when that key is missing.
        if (cs != null && verdade(campo(d, "contatosMs"))) {
            p.contatos = new double[cs.size()];
            for (int i = 0; i < cs.size(); i++) p.contatos[i] = i32(cs.get(i));
        } else p.contatos = new double[]{ i32(d, "contatoMs") };
        p.contato = p.contatos[0];
        p.contatoFinal = p.contatos[p.contatos.length - 1];

        // ── janelas ativas em pares [de, até]: ativosMs, ativoMs, ou em volta do primeiro contato
        JsonArray jan = arr(d, "ativosMs");
        List<double[]> js = new ArrayList<>();
        if (jan != null) for (JsonElement q : jan) {
            // Each ativosMs entry must be an array of at least two numbers, start then end.
            JsonArray a = q.getAsJsonArray(); js.add(new double[]{ i32(a.get(0)), i32(a.get(1)) });
        }
        else if (verdade(d, "ativoMs")) {
            JsonArray a = arr(d, "ativoMs"); js.add(new double[]{ i32(a.get(0)), i32(a.get(1)) });
        }
        else js.add(new double[]{ Math.max(0, p.contato - 50), p.contato + 25 });
        // Flattened as start,end pairs, so window i lives at ativos[2i] and ativos[2i+1].
        p.ativos = new double[js.size() * 2];
        for (int i = 0; i < js.size(); i++) { p.ativos[2 * i] = js.get(i)[0]; p.ativos[2 * i + 1] = js.get(i)[1]; }

        // Recovery time after the last contact, never negative. Example: duracao 600 with
        // contatoFinal 300 gives 300.
        double recupera = Math.max(0, p.duracao - p.contatoFinal);
        // Número de janelas
        p.nJan = p.ativos.length / 2;
        // Início da primeira janela e fim da última.
        p.ativo0 = p.ativos[0];
        // The last element is the end of the last window.
        p.ativo1 = p.ativos[p.ativos.length - 1];

        // ── encadeamento
        p.emenda = i32Ou(d, "emendaMs", -1);
        p.proximoClipe = verdade(d, "proximoClipe") ? str(d, "proximoClipe") : null;
        // Without proximoMs, the next move may start at the last contact.
        p.proximo = i32Ou(d, "proximoMs", p.contatoFinal);
        // Without liberaMs, release comes after the final contact plus a fraction of recovery.
        // With recupera 300 and liberaMovFracao 0.5 that is 300 + 150 = 450.
        p.libera = campo(d, "liberaMs") != null
            ? i32(d, "liberaMs") : p.contatoFinal + Mat.round(recupera * P.liberaMovFracao);

        // ── efeitos
        p.dano = numOu(d, "dano", 1.0);
        p.postura = numOu(d, "postura", 6.0);
        p.parada = i32(d, "parada");
        p.empurra = numOu(d, "empurra", 0.15);
        p.reacao = i32(d, "reacao");

        // ── movimento no tempo do clipe
        JsonObject av = verdade(d, "avanco") ? obj(d, "avanco") : null;
        if (av != null) {
            p.avDist = num(campo(av, "dist"));
            p.avDe = i32(av, "deMs");
            p.avAte = i32(av, "ateMs");
            p.avCurva = i32(av, "curva");
        }
        JsonObject orb = verdade(d, "orbita") ? obj(d, "orbita") : null;
        if (orb != null) {
            p.orbGraus = num(campo(orb, "graus"));
            p.orbDe = i32(orb, "deMs");
            p.orbAte = i32(orb, "ateMs");
        }
        p.atravessa = verdade(d, "atravessa");

        // ── alcance, folga por arma, ângulo, alvosMax, cleave, cleaveArco, inaparavel, segurarMs
        p.alcance = numOu(d, "alcance", 1.6);
        // folga por arma; entrada ausente ou null usa a folga do passo.
        JsonArray fa = arr(d, "folgaArma");
        for (int i = 0; i < K.N_ARMAS; i++)
            p.folgaArma[i] = (fa != null && i < fa.size() && !fa.get(i).isJsonNull()) ? num(fa.get(i)) : p.folga;
        p.angulo = numOu(d, "angulo", 160.0);
        p.alvosMax = (int) i32Ou(d, "alvosMax", 3);
        // NaN is the marker for no cleave, since 0 would be a valid fraction.
        p.cleaveFracao = numOu(d, "cleave", Double.NaN);
        p.cleaveArco = numOu(d, "cleaveArco", Double.NaN);
        p.inaparavel = verdade(d, "inaparavel");
        // -1 marks no hold.
        p.segurar = i32Ou(d, "segurarMs", -1);
        // vel, gravidade, quebraGuarda, brilho
        p.vel = numOu(d, "vel", 1.0);
        p.gravidade = numOu(d, "gravidade", 1.0);
        p.quebraGuarda = verdade(d, "quebraGuarda");
        // When present, brilhoMs must hold at least two values, start then end; the same shape
        // holds for the arrays read below.
        JsonArray br = verdade(d, "brilhoMs") ? arr(d, "brilhoMs") : null;
        if (br != null) {
            p.brilho0 = i32(br.get(0));
            p.brilho1 = i32(br.get(1));
        }
        p.ehCima = verdade(d, "ehCima");
        p.lanca = verdade(d, "lanca");
        p.salto = verdade(d, "salto");
        p.custoKi = numOuF(d, "custoKi", 0);

        // ── onda, impacto, arrasto, saltoJanelaMs, arcoFica, carga, armadura, ritmo, atraso, estica
        JsonObject onda = verdade(d, "onda") ? obj(d, "onda") : null;
        if (onda != null) {
            p.ondaRaio = num(campo(onda, "raio"));
            // -1 marks a wave with no time of its own.
            p.ondaT = campo(onda, "tMs") != null ? i32(onda, "tMs") : -1;
            JsonArray pt = verdade(onda, "ponto") ? arr(onda, "ponto") : null;
            // Up to three coordinates; missing or falsy means null.
            p.ondaPonto = pt != null ? lista(pt, 3) : null;
        }
        p.impacto = i32Ou(d, "impactoMs", -1);
        JsonArray ar = verdade(d, "arrastoMs") ? arr(d, "arrastoMs") : null;
        if (ar != null) { p.arrasto0 = i32(ar.get(0)); p.arrasto1 = i32(ar.get(1)); }
        JsonArray sj = verdade(d, "saltoJanelaMs") ? arr(d, "saltoJanelaMs") : null;
        if (sj != null) { p.salto0 = i32(sj.get(0)); p.salto1 = i32(sj.get(1)); }
        JsonObject af = verdade(d, "arcoFicaMs") ? obj(d, "arcoFicaMs") : null;
        if (af != null) { p.arcoDe = i32(af, "de"); p.arcoAte = i32(af, "ate"); p.arcoVida = i32(af, "vida"); }
        JsonArray cg = verdade(d, "cargaMs") ? arr(d, "cargaMs") : null;
        if (cg != null) { p.carga0 = i32(cg.get(0)); p.carga1 = i32(cg.get(1)); }
        JsonArray am = verdade(d, "armaduraMs") ? arr(d, "armaduraMs") : null;
        if (am != null) { p.armadura0 = i32(am.get(0)); p.armadura1 = i32(am.get(1)); }
        JsonArray rt = verdade(d, "ritmoMs") ? arr(d, "ritmoMs") : null;
        if (rt != null) { p.ritmo0 = i32(rt.get(0)); p.ritmo1 = i32(rt.get(1)); }
        p.atraso = i32Ou(d, "atrasoMs", 0.0);
        JsonObject es = verdade(d, "estica") ? obj(d, "estica") : null;
        if (es != null) { p.estica0 = i32(es, "deMs"); p.estica1 = i32(es, "ateMs"); p.esticaFator = numOuF(es, "fator", 2.0); }

        // ── projétil disparado pelo passo
        JsonObject pr = verdade(d, "projetil") ? obj(d, "projetil") : null;
        if (pr != null) {
            JsonArray pt = arr(pr, "ponto");
            // Each projectile value uses numOuF, so an explicit 0 also takes the default shown,
            // e.g. vel 0 → 20.
            p.proj = new ProjetilDef(
                numOuF(pr, "vel", 20),
                numOuF(pr, "raio", 0.55),
                numOuF(pr, "vidaMs", 1200),
                numOuF(pr, "dano", 1.0),
                numOuF(pr, "postura", 8.0),
                i32(pr, "nivel"),
                pt != null ? lista(pt, 3) : null
            );
            p.proj.voltaMs = numOuF(pr, "voltaMs", 0);
            // “perfura: true” perfura tudo (99); um número é a quantidade de alvos perfurados.
            JsonElement pf = campo(pr, "perfura");
            // Examples: true → 99; false, absent or -1 → 0; 2.7 → 2.
            p.proj.perfura = (pf != null && pf.isJsonPrimitive() && pf.getAsJsonPrimitive().isBoolean() && pf.getAsBoolean())
                ? 99 : Math.max(0, i32(pf));
        }
        p.puxa = numOuF(d, "puxa", 0.0);

        // The step is registered before its projectile step, so the projectile step's indice is
        // this one plus 1.
        registrar(p, passos, contador);

        // ── passo sintético do projétil, registrado logo depois do passo que o dispara
        if (p.proj != null) p.projPasso = projetilPasso(p, p.proj, passos, contador);
        return p;
    }

    static void registrar(Passo p, List<Passo> passos, int[] contador) {
        // Post-increment, so the first registered step gets index 0 and each indice matches the
        // step's position in passos.
        p.indice = contador[0]++;
        passos.add(p);
    }

    /** Passo sintético (tipo 3, sem clipe, uma janela, contato 0) para o acerto de um projétil; nível ≥ 2
     *  usa a parada 2 e a reação 1. */
    static Passo projetilPasso(Passo p, ProjetilDef pr, List<Passo> passos, int[] contador) {
        Passo q = new Passo();
        q.id = p.id + ".projetil";
        q.tipo = 3;
        q.clipe = "";
        q.dano = pr.dano;
        q.postura = pr.postura;
        // Example: nivel 0 gives parada 1, empurra 0.3 and reacao 0; nivel 2 gives parada 2,
        // empurra 0.7 and reacao 1.
        q.parada = pr.nivel >= 2 ? 2 : 1;
        q.empurra = 0.3 + 0.2 * pr.nivel;
        q.reacao = pr.nivel >= 2 ? 1 : 0;
        q.nJan = 1;
        q.contato = 0;
        // Clears the optional timings before registration, so the synthetic step carries only the
        // values set above.
        sintetico(q);
        registrar(q, passos, contador);
        return q;
    }

    /** Marca como ausentes (-1) os tempos e janelas opcionais de um passo sintético. */
    static void sintetico(Passo q) {
        q.segurar = -1;
        q.ritmo0 = -1;        q.ritmo1 = -1;
        q.carga0 = -1;        q.carga1 = -1;
        q.armadura0 = -1;     q.armadura1 = -1;
        q.salto0 = -1;        q.salto1 = -1;
        q.emenda = -1;
        q.impacto = -1;
        q.ondaT = -1;
        q.arcoDe = -1;         q.arcoAte = -1;
        q.estica0 = -1;        q.estica1 = -1;
        q.brilho0 = -1;        q.brilho1 = -1;
    }

    /** Clipe de defesa: sem entrada, fica o padrão (nome e duração); cada campo presente sobrescreve. */
    static Estilo.ClipeDefesa clipeDefesa(JsonObject clipes, String chave, String nome, double durMs) {
        // Starts from the default name and duration; fields not in the data keep the ClipeDefesa
        // defaults.
        Estilo.ClipeDefesa r = new Estilo.ClipeDefesa(nome, durMs);
        JsonObject c = clipes == null ? null : obj(clipes, chave);
        if (c == null) return r;
        // has() sees keys that hold JSON null too, so such a key still overwrites: texts become
        // null and numbers become NaN.
        if (c.has("clipe")) r.clipe = str(c, "clipe");
        if (c.has("contatoMs")) r.contatoMs = num(campo(c, "contatoMs"));
        if (c.has("duracaoMs")) r.duracaoMs = num(campo(c, "duracaoMs"));
        if (c.has("emendaMs")) r.emendaMs = num(campo(c, "emendaMs"));
        if (c.has("proximo")) r.proximo = str(c, "proximo");
        if (c.has("seguraMs")) r.seguraMs = num(campo(c, "seguraMs"));
        JsonObject ag = obj(c, "agulhas");
        if (ag != null) {
            r.agulhas = new Estilo.Agulhas();
            r.agulhas.tMs = num(campo(ag, "tMs"));
            r.agulhas.n = i32(ag, "n");
            JsonArray pt = verdade(ag, "ponto") ? arr(ag, "ponto") : null;
            // Up to three coordinates for the needle origin.
            r.agulhas.ponto = pt != null ? lista(pt, 3) : null;
        }
        return r;
    }

    /** Lê a defesa do estilo; campos ausentes mantêm os padrões de {@link Estilo.Defesa}. */
    static Estilo.Defesa compilarDefesa(JsonObject e) {
        JsonObject d = obj(e, "defesa");
        // With no defesa block, an empty object is used, so all defaults below still apply.
        if (d == null) d = new JsonObject();
        JsonObject clipes = obj(d, "clipes");
        Estilo.Defesa r = new Estilo.Defesa();
        if (campo(d, "parryJanelaMs") != null) r.parryJanelaMs = num(campo(d, "parryJanelaMs"));
        if (campo(d, "perfeitoFracao") != null) r.perfeitoFracao = num(campo(d, "perfeitoFracao"));
        r.guardaImpacto = verdade(d, "guardaImpacto");
        r.perfeitoSalto = verdade(d, "perfeitoSalto");
        r.aguardarRmb = verdade(d, "aguardarRmb");
        r.perfeitoAgulhas = verdade(d, "perfeitoAgulhas");
        // Falsy or absent pressure gives 0.
        r.pressaoGuarda = verdade(d, "pressaoGuarda") ? num(campo(d, "pressaoGuarda")) : 0.0;
        JsonObject bl = clipes == null ? null : obj(clipes, "bloqueio");
        // Only the block clip name is kept; the other defence clips go through clipeDefesa with
        // their own defaults.
        r.bloqueio = bl != null ? str(bl, "clipe") : null;
        r.atingida = clipeDefesa(clipes, "guarda_atingida", "armas.defesa.guarda_atingida", 450);
        r.desvioAlto = clipeDefesa(clipes, "desvio_alto", "armas.defesa.desvio_alto", 400);
        r.desvioBaixo = clipeDefesa(clipes, "desvio_baixo", "armas.defesa.desvio_baixo", 400);
        r.perfeito = clipeDefesa(clipes, "perfeito", "armas.defesa.perfeito", 450);
        r.aparado = clipeDefesa(clipes, "aparado", "armas.defesa.aparado", 600);
        return r;
    }

    // --------------------------------------------------------------- compilador do estilo

    static Estilo compilarEstilo(String id, JsonObject e, DadosArmas dados, Parametros P,
                                         Mundo mundo, List<Passo> passos, int[] c) {
        Estilo estilo = new Estilo();
        estilo.id = id;
        estilo.nome = strOu(e, "nome", id);
        // A negative result from K.indice is clamped to index 0, as is one for an unknown mechanic
        // or weapon name.
        estilo.mec = Math.max(0, K.indice(K.MEC_NOMES, strOu(e, "mecanica", "relampago")));
        estilo.arma = Math.max(0, K.indice(K.ARMAS_IDS, strOu(e, "arma", "ferro")));
        JsonObject gu = obj(e, "guarda");
        estilo.guardaClipe = gu != null ? str(gu, "clipe") : null;
        estilo.guardaClipeAr = (gu != null && verdade(gu, "clipeAr")) ? str(gu, "clipeAr") : null;
        estilo.grupo = strOu(e, "grupo", id);
        // Unlike nome and grupo, these default to null, and an empty string also gives null.
        estilo.familia = strOu(e, "familia", null);
        estilo.variante = strOu(e, "variante", null);
        estilo.punho = verdade(e, "punho");
        estilo.defesa = compilarDefesa(e);

        // ── final: cena usada no fim do combo (ausente → sem cena)
        JsonObject fin = obj(e, "final");
        // The object form of "final" names a scene; the array form of the same key is read as the
        // finishing moves further down, and only one of the two forms can apply.
        estilo.cena = fin != null && verdade(fin, "cena") ? str(fin, "cena") : null;

        // ── combo; cada golpe pode ter uma variante “cima”, que herda os campos do golpe e sobrescreve os seus
        ProjetilDef ag = mundo.agulha;
        JsonArray combo = arr(e, "combo");
        if (combo != null) {
            for (int i = 0; i < combo.size(); i++) {
                JsonObject d = combo.get(i).isJsonObject() ? combo.get(i).getAsJsonObject() : null;
                // Ids keep the entry's position, so a skipped second entry still leaves the third
                // named combo3.
                Passo p = compilarPasso(id + ".combo" + (i + 1), 0, d, dados, P, passos, c, ag);
                if (p == null) continue;
                if (verdade(d, "cima")) {
                    // The variant starts from the whole move and lays cima's keys over it. The
                    // merge is a new object, so the ehCima flag doesn't reach the base move.
                    JsonObject m = juntar(d, obj(d, "cima"));
                    m.addProperty("ehCima", true);
                    p.cima = compilarPasso(id + ".combo" + (i + 1) + "_cima", 0, m, dados, P, passos, c, ag);
                    // Link back from the variant to its base move; the variant is registered after
                    // the base move and its projectile.
                    if (p.cima != null) p.cima.base = p;
                }
                estilo.combo.add(p);
            }
        }

        JsonArray ar = arr(e, "ar");
        if (ar != null) {
            for (int i = 0; i < ar.size(); i++) {
                Passo p = compilarPasso(id + ".ar" + (i + 1), 1,
                    ar.get(i).isJsonObject() ? ar.get(i).getAsJsonObject() : null, dados, P, passos, c, ag);
                if (p != null) estilo.ar.add(p);
            }
        }

        estilo.investida = compilarPasso(id + ".investida", 2, obj(e, "investida"), dados, P, passos, c, ag);

        estilo.forte = compilarPasso(id + ".forte", 3, obj(e, "forte"), dados, P, passos, c, ag);

        // sem forteCheio próprio, compila de novo o forte
        estilo.forteCheio = compilarPasso(id + ".forte_cheio", 3,
            verdade(e, "forteCheio") ? obj(e, "forteCheio") : obj(e, "forte"), dados, P, passos, c, ag);

        estilo.contra = compilarPasso(id + ".contra", 4, obj(e, "contra"), dados, P, passos, c, ag);

        // sem contraPerfeito próprio, compila de novo o contra
        estilo.contraPerfeito = compilarPasso(id + ".contra_perfeito", 4,
            verdade(e, "contraPerfeito") ? obj(e, "contraPerfeito") : obj(e, "contra"), dados, P, passos, c, ag);

        estilo.troca = compilarPasso(id + ".troca", 5, obj(e, "troca"), dados, P, passos, c, ag);

        estilo.lancador = compilarPasso(id + ".lancador", 8, obj(e, "lancador"), dados, P, passos, c, ag);

        estilo.finalBaixo = compilarPasso(id + ".final_baixo", 9, obj(e, "finalBaixo"), dados, P, passos, c, ag);

        JsonObject pausa = obj(e, "pausa");
        // The pause exists only with a truthy clipe, and pausaDepois is read only then.
        if (pausa != null && verdade(pausa, "clipe")) {
            estilo.pausa = compilarPasso(id + ".pausa", 6, pausa, dados, P, passos, c, ag);
            estilo.pausaDepois = i32(pausa, "depoisDoPasso");
        }

        JsonArray fl = arr(e, "final");
        if (fl != null) {
            for (int i = 0; i < fl.size(); i++) {
                // Type 7; entries that aren't objects or lack a clipe are skipped.
                Passo p = compilarPasso(id + ".final" + (i + 1), 7,
                    fl.get(i).isJsonObject() ? fl.get(i).getAsJsonObject() : null, dados, P, passos, c, ag);
                if (p != null) estilo.fin.add(p);
            }
        }

        // ── carga (ausente → null)
        JsonObject cg = verdade(e, "carga") ? obj(e, "carga") : null;
        if (cg != null) {
            Estilo.Carga k = new Estilo.Carga();
            k.clipe = verdade(cg, "clipe") ? str(cg, "clipe") : null;
            k.aditivo = verdade(cg, "aditivo");
            JsonArray os = verdade(cg, "ossos") ? arr(cg, "ossos") : null;
            if (os != null) { k.ossos = new String[os.size()]; for (int i = 0; i < os.size(); i++) k.ossos[i] = os.get(i).getAsString(); }
            // Each level list keeps at most 16 values.
            if (verdade(cg, "escala")) k.escala = lista(arr(cg, "escala"), 16);
            if (verdade(cg, "niveisMs")) k.niveisMs = lista(arr(cg, "niveisMs"), 16);
            if (verdade(cg, "dano")) k.dano = lista(arr(cg, "dano"), 16);
            if (verdade(cg, "postura")) k.postura = lista(arr(cg, "postura"), 16);
            JsonObject o3 = verdade(cg, "ondaNivel3") ? obj(cg, "ondaNivel3") : null;
            // The default radius is 2.6 only when ondaNivel3 is absent; an object without raio
            // gives NaN.
            k.ondaNivel3 = o3 != null ? num(campo(o3, "raio")) : 2.6;
            estilo.carga = k;
        }

        // ── aguardar (ausente → null)
        JsonObject agd = verdade(e, "aguardar") ? obj(e, "aguardar") : null;
        if (agd != null) {
            Estilo.Aguardar ag2 = new Estilo.Aguardar();
            ag2.clipe = verdade(agd, "clipe") ? str(agd, "clipe") : null;
            // janela de guard point; ausente, 80–280 ms
            JsonArray gp = verdade(agd, "guardPointMs") ? arr(agd, "guardPointMs") : null;
            // Guard point window: given values are truncated; absent means 80–280 ms.
            ag2.gp0 = gp != null ? i32(gp.get(0)) : 80.0;
            ag2.gp1 = gp != null ? i32(gp.get(1)) : 280.0;
            ag2.renovaMs = numOuF(agd, "renovaMs", 1000.0);
            ag2.janelaMs = numOuF(agd, "janelaMs", 200.0);
            ag2.cicloMs = i32(agd, "cicloMs");
            estilo.aguardar = ag2;
        }

        // ── barra de ki (ausente → null)
        JsonObject kiJson = verdade(e, "ki") ? obj(e, "ki") : null;
        if (kiJson != null) {
            JsonObject cp = obj(kiJson, "comprimento");
            if (cp == null) cp = new JsonObject();
            Estilo.Ki k = new Estilo.Ki();
            // numOuF: a maximum of 0 also falls back to 100.
            k.max = numOuF(kiJson, "max", 100.0);
            k.manutencaoPorS = numOuF(kiJson, "manutencaoPorS", 0.0);
            k.regenPorS = numOuF(kiJson, "regenPorS", 0.0);
            k.regenAtrasoMs = numOuF(kiJson, "regenAtrasoMs", 1500.0);
            k.estilhacaMs = numOuF(kiJson, "estilhacaMs", 1000.0);
            // comprimento da lâmina
            k.passo = numOuF(cp, "passo", 0.1);
            k.compMax = numOuF(cp, "max", 1.4);
            k.compMin = numOuF(cp, "min", 1.0);
            k.encolheErro = numOuF(cp, "encolheErro", 0.05);
            k.encolheApanha = numOuF(cp, "encolheApanha", 0.1);
            // clipes de invocar/guardar vêm do próprio estilo, não do bloco ki
            k.invocar = verdade(e, "invocar") ? str(e, "invocar") : null;
            k.guardar = verdade(e, "guardar") ? str(e, "guardar") : null;
            // Absent timings give 0 through i32.
            k.invocarMs = i32(e, "invocarMs");
            k.guardarMs = i32(e, "guardarMs");
            estilo.ki = k;
        }

        // ── passo sintético do arco
        Passo arco = new Passo();
        arco.id = id + ".arco";
        arco.tipo = 8;
        arco.clipe = "";
        arco.dano = 0.35;
        arco.postura = 3;
        arco.parada = 0;
        arco.empurra = 0.03;
        arco.reacao = 0;
        arco.nJan = 1;
        arco.contato = 0.0;
        sintetico(arco);
        // Shares the same counter, so its index continues the global sequence.
        registrar(arco, passos, c);
        estilo.arcoPasso = arco;

        // ── passo sintético da agulha, com o seu passo de projétil
        Passo agu = new Passo();
        agu.id = id + ".agulha";
        agu.tipo = 4;
        agu.clipe = "";
        agu.dano = 0.4;
        agu.postura = 6.0;
        agu.parada = 0;
        agu.empurra = 0.05;
        agu.reacao = 0;
        agu.nJan = 1;
        // This step has no contato set here, unlike the arc step.
        sintetico(agu);
        registrar(agu, passos, c);
        estilo.agulha = agu;
        // Registered right after the needle step, so its projectile step's index is the needle
        // step's plus 1.
        agu.projPasso = projetilPasso(agu, ag, passos, c);

        // ── golpes de NPC, por nome
        JsonObject npc = obj(e, "npc");
        if (npc != null) {
            for (Map.Entry<String, JsonElement> q : npc.entrySet()) {
                // Entries are compiled in the object's entry order; a name whose move lacks a
                // clipe gets no map entry.
                Passo p = compilarPasso(id + ".npc." + q.getKey(), 0,
                    q.getValue().isJsonObject() ? q.getValue().getAsJsonObject() : null, dados, P, passos, c, ag);
                if (p != null) estilo.npc.put(q.getKey(), p);
            }
        }
        return estilo;
    }

    // ------------------------------------------------------------------ compilador de roteiro de cena

    /**
     * Compila o roteiro de cena de um id. Tempos do roteiro são multiplicados por 50 para ms.
     */
    public static Cena compilarCena(String id, JsonObject cenaJson) {
        Cena cena = new Cena();
        cena.id = id;
        cena.json = cenaJson;
        cena.estilo = str(cenaJson, "estilo");

        // Every event must be a JSON object; missing eventos means an empty scene.
        JsonArray evs = arr(cenaJson, "eventos");
        if (evs == null) evs = new JsonArray();

        // soma do dano dos acertos (padrão 0.1 cada), para normalizar cada acerto como fração do total
        double soma = 0;
        for (JsonElement q : evs) {
            JsonObject e = q.getAsJsonObject();
            if ("acerto".equals(str(e, "tipo")))
                soma += campo(e, "dano") != null ? num(campo(e, "dano")) : 0.1;
        }
        // With no hits, or a NaN sum, the divisor becomes 1 so raw damage values pass through
        // unchanged.
        if (soma == 0 || Double.isNaN(soma)) soma = 1.0;

        List<Cena.Evento> lista = new ArrayList<>();
        for (int i = 0; i < evs.size(); i++) {
            JsonObject e = evs.get(i).getAsJsonObject();
            Cena.Evento evento = new Cena.Evento();
            evento.original = i;
            evento.json = e;
            evento.tipo = str(e, "tipo");
            evento.id = str(e, "id");
            boolean acerto = "acerto".equals(evento.tipo);
            // um acerto com “suspenso” acontece nesse instante em vez de “t”
            double t = acerto && campo(e, "suspenso") != null ? num(campo(e, "suspenso")) : num(campo(e, "t"));
            evento.ms = Mat.round(t * 50);
            if (acerto) {
                // Each hit becomes a fraction of the scene's total. Example: hits with dano 0.3
                // and none given (0.1) sum to 0.4, giving 0.75 and 0.25.
                evento.dano = (campo(e, "dano") != null ? num(campo(e, "dano")) : 0.1) / soma;
            }
            evento.fim = acerto && verdade(e, "final");
            evento.parada = verdade(e, "parada") ? str(e, "parada") : null;
            JsonArray pt = verdade(e, "ponto") ? arr(e, "ponto") : null;
            evento.ponto = pt != null ? lista(pt, 3) : null;
            JsonArray dr = verdade(e, "dir") ? arr(e, "dir") : null;
            evento.dir = dr != null ? lista(dr, 3) : null;
            lista.add(evento);
        }
        // ordem: instante; no mesmo instante, o acerto final por último; depois a ordem original
        lista.sort((a, b) -> {
            if (a.ms != b.ms) return Double.compare(a.ms, b.ms);
            if (a.fim != b.fim) return Integer.compare(a.fim ? 1 : 0, b.fim ? 1 : 0);
            return Integer.compare(a.original, b.original);
        });
        cena.eventos = lista.toArray(new Cena.Evento[0]);
        // After sorting, indice is the sorted position, while original keeps the position in the
        // script.
        for (int i = 0; i < cena.eventos.length; i++) cena.eventos[i].indice = i;

        // eventos “tempo” → [de, até, escala]; sem “ate”, dura 4 a partir de “t”
        List<double[]> tempos = new ArrayList<>();
        // Reads the unsorted events, so tempos keep script order.
        for (JsonElement q : evs) {
            JsonObject e = q.getAsJsonObject();
            if (!"tempo".equals(str(e, "tipo"))) continue;
            double t = num(campo(e, "t"));
            // Example: t 2 with no ate and no escala gives [100, 300, 1]; escala 0 also gives 1.
            tempos.add(new double[]{
                Mat.round(t * 50),
                Mat.round((campo(e, "ate") != null ? num(campo(e, "ate")) : t + 4) * 50),
                numOuF(e, "escala", 1.0)
            });
        }
        cena.tempos = tempos.toArray(new double[0][]);

        JsonObject s = obj(cenaJson, "soltura");
        if (s == null) s = new JsonObject();
        // A missing, zero or non-numeric dur means 40, i.e. 2000 ms.
        double dur = verdade(cenaJson, "dur") ? num(campo(cenaJson, "dur")) : 40;
        cena.dur = Mat.round(dur * 50);
        // Without solta, the raw dur field is used, not the 40 default applied above.
        cena.solta = Mat.round((campo(cenaJson, "solta") != null ? num(campo(cenaJson, "solta")) : num(campo(cenaJson, "dur"))) * 50);

        // ── atacante e vítima: clipe e caminho
        JsonObject atk = obj(cenaJson, "atk");
        JsonObject vit = obj(cenaJson, "vit");
        cena.atkClipe = atk != null ? str(atk, "clipe") : null;
        cena.vitClipe = vit != null ? str(vit, "clipe") : null;

        JsonArray ca = atk != null && verdade(atk, "caminho") ? arr(atk, "caminho") : null;
        JsonArray cv = vit != null && verdade(vit, "caminho") ? arr(vit, "caminho") : null;
        // Without a path, the attacker gets one point [3, 0, 0, 180] and the victim one point at
        // zero.
        cena.atk = achatar(ca, new double[]{3, 0, 0, 180});
        // Four values per point, so the point count is the length divided by 4.
        cena.atkN = cena.atk.length / 4;
        cena.vit = achatar(cv, new double[]{0, 0, 0, 0});
        cena.vitN = cena.vit.length / 4;

        // Absent or 0 gives 0 ms.
        cena.origemAte = Mat.round((atk != null ? numOuF(atk, "origemAte", 0) : 0) * 50);
        // saltos do atacante, em ms e ordenados
        JsonArray sl = atk != null && verdade(atk, "saltos") ? arr(atk, "saltos") : null;
        if (sl != null) {
            cena.saltos = new double[sl.size()];
            for (int i = 0; i < sl.size(); i++) cena.saltos[i] = Mat.round(num(sl.get(i)) * 50);
            // Sorted after conversion. Example: [1.5, 0.5] → {25, 75}.
            Arrays.sort(cena.saltos);
        }

        // An empty or absent reaction name takes the default clip.
        cena.soltaReacao = strOu(s, "reacao", "combat.rea_lancado_costas");
        JsonArray sv = verdade(s, "vel") ? arr(s, "vel") : null;
        // soltaVel is set only when the data has a truthy vel array, up to three components.
        if (sv != null) cena.soltaVel = lista(sv, 3);
        return cena;
    }

    /** Achata um caminho de pontos de 4 valores num vetor único; sem caminho, uma cópia do padrão. */
    static double[] achatar(JsonArray caminho, double[] padrao) {
        // The clone means the returned array never aliases the default passed in.
        if (caminho == null) return padrao.clone();
        double[] v = new double[caminho.size() * 4];
        for (int i = 0; i < caminho.size(); i++) {
            JsonArray ponto = caminho.get(i).getAsJsonArray();
            // Point i occupies indices 4i to 4i+3; each point needs at least four values, and any
            // beyond the fourth are ignored.
            for (int k = 0; k < 4; k++) v[i * 4 + k] = num(ponto.get(k));
        }
        return v;
    }

}
