/*
 * Parses a show script from JSON into immutable-looking holders: the root carries anchors, chains,
 * scales, named blocks and their order, and each Bloco carries camera plans, actors, scalar and
 * vector curves, events, step states and composed parts. Keyframed data is stored as parallel
 * columns, so index i of t, v and e (or t, anc, x, y, z, e) together form one key. Static state
 * caches the canonical show, other shows loaded by resource path, a set of paths that failed, the
 * active resource and a test override. Callers read through get(), which picks the canonical or
 * active show, and the static helpers duracao and duracaoMax query blocks in it.
 */
package com.dragonminez.champions.colheita.amanhecer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * O roteiro do show lido de JSON: blocos, planos de câmera, atores, curvas,
 * eventos, estados e vetores. As curvas ficam em colunas paralelas
 * (tempo, valor e ease codificado em 1 byte por chave).
 */
public final class AmShow {

    /** Recurso do show canônico. */
    public static final String RECURSO = "/assets/dragonminez/colheita/amanhecer/show.json";

    /* ---- códigos de ease por chave de curva ---- */
    public static final byte L = 0;
    public static final byte S = 1;
    public static final byte S2 = 2;
    public static final byte E = 3;
    public static final byte O = 4;
    public static final byte EO = 5;
    public static final byte H = 6;
    public static final byte C = 7;

    /**
     * Built only by curva(), which returns null instead of an empty curve, so any non-null Curva
     * has n() of at least 1 and all three arrays share that length.
     */
    public static final class Curva {
        public final double[] t;
        public final double[] v;
        public final byte[] e;
        Curva(double[] t, double[] v, byte[] e) { this.t = t; this.v = v; this.e = e; }
        public int n() { return t.length; }
    }

    /**
     * Columns are allocated here and filled by vcurva(); anc[i] may be null when that key has no
     * named anchor.
     */
    public static final class VCurva {
        public final double[] t, x, y, z;
        public final String[] anc;
        public final byte[] e;
        VCurva(int n) { t = new double[n]; x = new double[n]; y = new double[n]; z = new double[n]; anc = new String[n]; e = new byte[n]; }
        public int n() { return t.length; }
    }

    /**
     * Step values keep the JSON type: numbers become Double, booleans Boolean, other primitives
     * String, objects or arrays their JSON text, and a missing or null value stays null.
     */
    public static final class Degrau {
        public final double[] t;
        public final Object[] v; // Double | Boolean | String
        Degrau(double[] t, Object[] v) { this.t = t; this.v = v; }
        public int n() { return t.length; }
    }

    /** {@code guia}: null quando a corrente não traz guia própria. */
    public record Corrente(int id, String osso, String anc, double x, double y, double z, JsonElement guia) {
        /** Corrente sem guia. */
        public Corrente(int id, String osso, String anc, double x, double y, double z) {
            // Delegates with guia null, the same value the main reader stores when the JSON guia
            // field is absent or JSON null.
            this(id, osso, anc, x, y, z, null);
        }
    }

    /**
     * slot is null unless the JSON slot is a number, and a number is floored, so 2.7 gives 2 and
     * -0.5 gives -1; dur defaults to 0.
     */
    public record Parte(String bloco, Integer slot, double dur) {}

    public static final class Plano {
        public final double de, ate, mistura;
        public final String tipo;
        public final String ator;
        /** Só incluído quando o show é lido com prévias. */
        public final boolean previa;
        public final VCurva pos, alvo;
        public final Curva fov, rolo, raio, ang, alt;
        public final String centroAnc; public final double cx, cy, cz;

        /**
         * Every curve field is null when its JSON key is missing, not an array or an empty array,
         * so renderers must null-check each one.
         */
        Plano(JsonObject o) {
            this.de = num(o, "de", 0);
            // ate falls back to the already-read de, so a plan with only de 5 gets the zero-length
            // range 5 to 5.
            this.ate = num(o, "ate", de);
            this.mistura = num(o, "mistura", 0);
            this.tipo = str(o, "tipo", "livre");
            this.ator = str(o, "ator", null);
            this.previa = bool(o, "previa");
            this.pos = vcurva(o.get("pos"));
            this.alvo = vcurva(o.get("alvo"));
            this.fov = curva(o.get("fov"));
            this.rolo = curva(o.get("rolo"));
            this.raio = curva(o.get("raio"));
            this.ang = curva(o.get("ang"));
            this.alt = curva(o.get("alt"));
            // centro is read as [anc, x, y, z]; when present it needs four entries, and when
            // absent the centre is a null anchor at 0, 0, 0.
            JsonArray c = o.has("centro") && o.get("centro").isJsonArray() ? o.getAsJsonArray("centro") : null;
            this.centroAnc = c == null ? null : anc(c.get(0));
            this.cx = c == null ? 0 : c.get(1).getAsDouble();
            this.cy = c == null ? 0 : c.get(2).getAsDouble();
            this.cz = c == null ? 0 : c.get(3).getAsDouble();
        }
    }

    /**
     * Actors flagged previa are dropped by the Bloco constructor unless the show was read with
     * previews included.
     */
    public static final class Ator {
        public final String id, modelo;
        /** Só incluído quando o show é lido com prévias. */
        public final boolean previa;
        public final VCurva pos;
        public final Curva yaw, pitch, rolo, esc, brilho, vis;
        /** Colunas paralelas dos clipes: instante, velocidade (1 por padrão) e nome. */
        public final double[] clipeT;
        public final double[] clipeVel;
        public final String[] clipeNome;
        /** Colunas paralelas das variantes: instante e nome. */
        public final double[] varT;
        public final String[] varNome;

        Ator(JsonObject o) {
            this.id = str(o, "id", "");
            this.modelo = str(o, "modelo", id);
            this.previa = bool(o, "previa");
            this.pos = vcurva(o.get("pos"));
            this.yaw = curva(o.get("yaw"));
            this.pitch = curva(o.get("pitch"));
            this.rolo = curva(o.get("rolo"));
            this.esc = curva(o.get("esc"));
            this.brilho = curva(o.get("brilho"));
            this.vis = curva(o.get("vis"));
            // Each clip entry is [t, name, speed] with name and speed optional; a missing clipes
            // key yields zero-length columns because arr() returns an empty array.
            JsonArray cl = arr(o, "clipes");
            clipeT = new double[cl.size()];
            clipeVel = new double[cl.size()];
            clipeNome = new String[cl.size()];
            for (int i = 0; i < cl.size(); i++) {
                JsonArray p = cl.get(i).getAsJsonArray();
                clipeT[i] = p.get(0).getAsDouble();
                // A name counts only when a second element exists and is not JSON null, so [3] and
                // [3, null] both give a null name.
                clipeNome[i] = p.size() >= 2 && !p.get(1).isJsonNull() ? p.get(1).getAsString() : null;
                // Speed uses the third element when present and not null, so [2.5, "andar"] gets
                // speed 1 and [2.5, "andar", 0.5] gets 0.5.
                clipeVel[i] = p.size() > 2 && !p.get(2).isJsonNull() ? p.get(2).getAsDouble() : 1;
            }
            // Variants follow the clip layout minus speed: [t, name], with the name null when
            // absent or JSON null.
            JsonArray va = arr(o, "variante");
            varT = new double[va.size()];
            varNome = new String[va.size()];
            for (int i = 0; i < va.size(); i++) {
                JsonArray p = va.get(i).getAsJsonArray();
                varT[i] = p.get(0).getAsDouble();
                varNome[i] = p.size() >= 2 && !p.get(1).isJsonNull() ? p.get(1).getAsString() : null;
            }
        }
    }

    /**
     * Only t, dur, tipo and previa are extracted; every other field stays in cru and is read on
     * demand through num, str, pos and cor.
     */
    public static final class Evento {
        public final double t, dur;
        public final String tipo;
        /** Só incluído quando o show é lido com prévias. */
        public final boolean previa;
        /** JSON cru para os campos variáveis do evento. */
        public final JsonObject cru;
        /** Cor hex do campo "cor" (com ou sem "#"); padrao se ausente ou inválida. */
        public final int cor(int padrao) {
            // str() turns any primitive to text, so a numeric cor is parsed as hex digits too.
            String hex = str("cor", null);
            if (hex == null) return padrao;
            // "#FF8800" strips the hash and parses to 16746496; a value past the int range such as
            // "FF000000" throws NumberFormatException and falls back to padrao like "zz" does.
            try { return Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16); }
            catch (NumberFormatException e) { return padrao; }
        }
        /**
         * cru keeps the same JsonObject reference, so the event reflects the parsed tree rather
         * than a copy.
         */
        Evento(JsonObject o) {
            this.cru = o;
            this.t = AmShow.num(o, "t", 0);
            this.dur = AmShow.num(o, "dur", 0);
            this.tipo = AmShow.str(o, "tipo", "");
            this.previa = bool(o, "previa");
        }
        public double num(String k, double d) { return AmShow.num(cru, k, d); }
        public String str(String k, String d) { return AmShow.str(cru, k, d); }
        /** Âncora nomeada de um campo posicional {@code [anc,x,y,z]}; preenche os 3
         *  primeiros do array {@code destino} e devolve a âncora (null e zeros se ausente). */
        public String pos(String k, double[] destino) {
            // destino must have room for three values, since it is written in both branches.
            JsonArray a = cru.has(k) && cru.get(k).isJsonArray() ? cru.getAsJsonArray(k) : null;
            // Arrays shorter than four entries are treated as absent: destino is zeroed and null
            // is returned, even when an anchor name is present.
            if (a == null || a.size() < 4) { destino[0] = 0; destino[1] = 0; destino[2] = 0; return null; }
            destino[0] = a.get(1).getAsDouble();
            destino[1] = a.get(2).getAsDouble();
            destino[2] = a.get(3).getAsDouble();
            return anc(a.get(0));
        }
    }

    /**
     * Fields left unset by the JSON use sentinels: NaN for dur, durMin, durMax, loop bounds and
     * teleport, null for tau and slotsPool, and -1 for slotsN.
     */
    public static final class Bloco {
        /** O JSON inteiro deste bloco. */
        public final JsonObject cru;
        public final String id, nome, tipo;
        public final double dur, durMin, durMax, t0;
        public final String musica; public final String musicaLacoTxt; public final String[] camadas;
        public final double lacoDe, lacoAte, musicaEntra, musicaSai;
        public final double[] modoT; public final String[] modo;
        public final double[][] tau; // {de,valor}; null quando ausente ou vazio
        public final Plano[] planos;
        public final Ator[] atores;
        public final Map<String, Curva> curvas;
        public final Evento[] eventos;
        public final Map<String, Degrau> estados;
        public final Map<String, VCurva> vetores;
        public final Parte[] partes;
        /** slotsN: -1 sem "n"; 0 quando "n" é null. */
        public final String[] slotsPool;
        public final int slotsN;
        public final double teleDe, teleAte;
        public final AmPuxaoCalc.Fenda[] fendas;

        /**
         * incluirPrevias controls whether plans, actors and events flagged previa are kept; blocks
         * themselves are filtered earlier by the AmShow constructor.
         */
        Bloco(JsonObject b, boolean incluirPrevias) {
            this.cru = b;
            // durMin is accepted only as a numeric primitive, while dur and durMax below accept
            // any non-null value and read it with getAsDouble.
            this.durMin = b.has("durMin") && b.get("durMin").isJsonPrimitive() && b.get("durMin").getAsJsonPrimitive().isNumber() ? b.get("durMin").getAsDouble() : Double.NaN;
            this.id = str(b, "id", "");
            this.nome = str(b, "nome", id);
            this.tipo = str(b, "tipo", "cena");
            // A missing or null dur leaves NaN, which elastico() reports as an elastic block.
            this.dur = b.has("dur") && !b.get("dur").isJsonNull() ? b.get("dur").getAsDouble() : Double.NaN;
            this.durMax = b.has("durMax") && !b.get("durMax").isJsonNull() ? b.get("durMax").getAsDouble() : Double.NaN;
            this.t0 = num(b, "t0", 0);
            JsonObject m = b.has("musica") && b.get("musica").isJsonObject() ? b.getAsJsonObject("musica") : null;
            this.musica = m == null ? null : str(m, "som", null);
            // The raw loop text is kept for any non-null laco shape, while lacoDe and lacoAte
            // below are filled only when laco is an array.
            this.musicaLacoTxt = (m==null||!m.has("laco")||m.get("laco").isJsonNull()) ? null : m.get("laco").toString();
            JsonArray laco = m == null || !m.has("laco") || !m.get("laco").isJsonArray() ? null : m.getAsJsonArray("laco");
            // An array laco needs at least two entries: [4, 12] gives lacoDe 4 and lacoAte 12.
            this.lacoDe = laco == null ? Double.NaN : laco.get(0).getAsDouble();
            this.lacoAte = laco == null ? Double.NaN : laco.get(1).getAsDouble();
            this.musicaEntra = m == null ? 0 : num(m, "entra", 0);
            this.musicaSai = m == null ? 0 : num(m, "sai", 0);
            // Without a musica object, camadas becomes an empty array rather than null.
            JsonArray cam = m == null ? new JsonArray() : arr(m, "camadas");
            this.camadas = new String[cam.size()];
            for (int i = 0; i < cam.size(); i++) camadas[i] = cam.get(i).getAsString();
            JsonArray mo = arr(b, "modos");
            this.modoT = new double[mo.size()]; this.modo = new String[mo.size()];
            for (int i = 0; i < mo.size(); i++) {
                modoT[i] = mo.get(i).getAsJsonArray().get(0).getAsDouble();
                modo[i] = mo.get(i).getAsJsonArray().get(1).getAsString();
            }
            // tau pairs are {de, valor}; an empty array is normalised to null so callers test a
            // single sentinel.
            JsonArray tau = b.has("tau") && b.get("tau").isJsonArray() ? b.getAsJsonArray("tau") : null;
            if (tau == null || tau.isEmpty()) this.tau = null;
            else { this.tau = new double[tau.size()][2];
                for (int i = 0; i < tau.size(); i++) {
                    this.tau[i][0] = tau.get(i).getAsJsonArray().get(0).getAsDouble();
                    this.tau[i][1] = tau.get(i).getAsJsonArray().get(1).getAsDouble();
                } }
            java.util.List<Plano> pl = new java.util.ArrayList<>();
            for (com.google.gson.JsonElement e : arr(b, "planos")) {
                Plano p = new Plano(e.getAsJsonObject());
                // Preview plans are skipped after construction, so a malformed preview entry still
                // has to parse.
                if (!incluirPrevias && p.previa) continue;
                pl.add(p);
            }
            this.planos = pl.toArray(new Plano[0]);
            java.util.List<Ator> at = new java.util.ArrayList<>();
            for (com.google.gson.JsonElement e : arr(b, "atores")) {
                Ator a = new Ator(e.getAsJsonObject());
                if (!incluirPrevias && a.previa) continue;
                at.add(a);
            }
            this.atores = at.toArray(new Ator[0]);
            // LinkedHashMap preserves the JSON key order; a named curve that is empty or not an
            // array is stored as a null value under its key.
            Map<String, Curva> cv = new LinkedHashMap<>();
            if (b.has("curvas") && b.get("curvas").isJsonObject()) {
                for (Map.Entry<String, com.google.gson.JsonElement> en : b.getAsJsonObject("curvas").entrySet()) {
                    cv.put(en.getKey(), curva(en.getValue()));
                }
            }
            this.curvas = Collections.unmodifiableMap(cv);
            java.util.List<Evento> ev = new java.util.ArrayList<>();
            for (com.google.gson.JsonElement e : arr(b, "eventos")) {
                Evento evento = new Evento(e.getAsJsonObject());
                if (!incluirPrevias && evento.previa) continue;
                ev.add(evento);
            }
            this.eventos = ev.toArray(new Evento[0]);
            Map<String, Degrau> es = new LinkedHashMap<>();
            if (b.has("estados") && b.get("estados").isJsonObject())
                for (Map.Entry<String, com.google.gson.JsonElement> en : b.getAsJsonObject("estados").entrySet())
                    es.put(en.getKey(), degrau(en.getValue()));
            this.estados = Collections.unmodifiableMap(es);
            Map<String, VCurva> ve = new LinkedHashMap<>();
            if (b.has("vetores") && b.get("vetores").isJsonObject())
                for (Map.Entry<String, com.google.gson.JsonElement> en : b.getAsJsonObject("vetores").entrySet())
                    ve.put(en.getKey(), vcurva(en.getValue()));
            this.vetores = Collections.unmodifiableMap(ve);
            // Parts are read in array order, each Parte built from the bloco string, a floored
            // slot and dur defaulting to 0.
            java.util.List<Parte> pa = new java.util.ArrayList<>();
            for (com.google.gson.JsonElement e : arr(b, "partes")) {
                // Non-object entries in partes are silently skipped rather than failing the whole
                // block.
                if (!e.isJsonObject()) continue;
                JsonObject p = e.getAsJsonObject();
                String bloco = p.has("bloco") && p.get("bloco").isJsonPrimitive() ? p.get("bloco").getAsString() : null;
                Integer slot = p.has("slot") && p.get("slot").isJsonPrimitive() && p.get("slot").getAsJsonPrimitive().isNumber()
                        ? (int) Math.floor(p.get("slot").getAsDouble()) : null;
                pa.add(new Parte(bloco, slot, num(p, "dur", 0)));
            }
            this.partes = pa.toArray(new Parte[0]);
            JsonObject sl = b.has("slots") && b.get("slots").isJsonObject() ? b.getAsJsonObject("slots") : null;
            JsonArray pool = sl == null ? null : (sl.has("pool") && sl.get("pool").isJsonArray() ? sl.getAsJsonArray("pool") : null);
            if (pool == null) { this.slotsPool = null; }
            else { this.slotsPool = new String[pool.size()];
                for (int i = 0; i < pool.size(); i++) slotsPool[i] = pool.get(i).isJsonNull() ? null : pool.get(i).getAsString(); }
            // slotsN is -1 with no slots object or no n key, 0 when n is JSON null, and floor(n)
            // otherwise, so n 2.9 gives 2.
            this.slotsN = sl == null || !sl.has("n") ? -1 : (sl.get("n").isJsonNull() ? 0 : (int) Math.floor(sl.get("n").getAsDouble()));
            JsonObject te = b.has("teleporte") && b.get("teleporte").isJsonObject() ? b.getAsJsonObject("teleporte") : null;
            this.teleDe = te == null ? Double.NaN : num(te, "de", Double.NaN);
            this.teleAte = te == null ? Double.NaN : num(te, "ate", Double.NaN);
            // The fendas array, or null when absent or not an array, is handed to
            // AmPuxaoCalc.Fenda.lerTodas, which builds the Fenda array.
            this.fendas = AmPuxaoCalc.Fenda.lerTodas(b.has("fendas") && b.get("fendas").isJsonArray()
                    ? b.getAsJsonArray("fendas") : null);
        }

        /** Modo vigente no instante tr do bloco (último degrau de modo já alcançado). */
        public String modo(double tr) {
            // The starting mode is the block type, except that a sobreposto block starts as jogo.
            String m = "sobreposto".equals(tipo) ? "jogo" : tipo;
            // Every step is scanned and the last array entry with modoT at or before tr wins; with
            // modos [[0,"a"],[5,"b"]], tr 3 gives "a", tr 7 gives "b", tr -1 gives the type.
            for (int i = 0; i < modoT.length; i++) if (modoT[i] <= tr) m = modo[i];
            return m;
        }
        /**
         * Elastic means dur was absent or null in JSON; duracao() then returns the caller's
         * fallback instead of dur.
         */
        public boolean elastico() { return Double.isNaN(dur); }
        public boolean composto() { return partes.length > 0; }
        /**
         * Both -1 and 0 fall back to 3, so only a positive n overrides it: slotsN 5 gives 5.
         */
        public int slotsQuantos() { return slotsN > 0 ? slotsN : 3; }
    }

    public final String id, hash;
    public final int versao;
    public final Map<String, double[]> ancorasPadrao;
    public final List<Corrente> correntes;
    public final Map<String, Bloco> blocos;
    public final List<String> ordem;
    public final double reiMapa, reiDesperto, reiFuria;
    /** JSON inteiro da raiz. */
    public final JsonObject cru;
    public final JsonObject perfilCru;
    public final JsonObject lugaresCru;
    public final String t0Bloco;

    /* ---- outros shows por recurso, em cache (as falhas também) ---- */
    private static final java.util.Map<String, AmShow> OUTROS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * A recurso that failed once is remembered here and never read again, so doRecurso returns
     * null for it until the process restarts.
     */
    private static final java.util.Set<String> OUTROS_FALHOS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Volatile so a change made by ativar is seen by threads calling get() without locking.
     */
    private static volatile String recursoAtivo = RECURSO;

    /** O recurso do show ativo. */
    public static String recursoAtivo() { return recursoAtivo; }

    /** Seleciona o show ativo; nulo ou vazio volta ao canônico. */
    public static void ativar(String recurso) {
        // Only the path is recorded; the show itself is loaded lazily on the next get() or
        // doRecurso().
        recursoAtivo = (recurso == null || recurso.isEmpty()) ? RECURSO : recurso;
    }

    /** Devolve o show de um recurso (o canônico se o recurso for nulo, vazio ou o próprio
     *  canônico). Lê do jar uma vez; null se o recurso falhou. */
    public static AmShow doRecurso(String recurso) {
        // The canonical path never enters the OUTROS cache; it is served by amanhecer() and its
        // own field.
        if (recurso == null || recurso.isEmpty() || RECURSO.equals(recurso)) return amanhecer();
        AmShow s = OUTROS.get(recurso);
        if (s != null) return s;
        // Lock-free fast paths check success then failure before taking the lock.
        if (OUTROS_FALHOS.contains(recurso)) return null;
        // Double-checked under the OUTROS lock so concurrent first calls read the resource once;
        // both sets are rechecked because another thread may have finished meanwhile.
        synchronized (OUTROS) {
            s = OUTROS.get(recurso);
            if (s != null) return s;
            if (OUTROS_FALHOS.contains(recurso)) return null;
            // A missing resource leaves in null and s null, which is recorded as a failure just
            // like a parse error; other shows are always read without previews.
            try (java.io.InputStream in = AmShow.class.getResourceAsStream(recurso)) {
                if (in != null) s = ler(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8), false);
            } catch (Exception e) { org.slf4j.LoggerFactory.getLogger("DMZ/Show").warn("[Show] {} unreadable: {}", recurso, e.toString()); }
            // Storing the result inside the lock before returning keeps later lock-free readers
            // from loading again.
            if (s != null) OUTROS.put(recurso, s); else OUTROS_FALHOS.add(recurso);
            return s;
        }
    }

    /** O show vigente: o canônico quando há show de teste ou o recurso ativo é o
     *  canônico; senão o do recurso ativo. */
    public static AmShow get() {
        // The identity test is a cheap shortcut for the default value; equals covers an equal
        // string from another source. A test show always wins over the active resource.
        if (deTeste || recursoAtivo == RECURSO || RECURSO.equals(recursoAtivo)) return amanhecer();
        return doRecurso(recursoAtivo);
    }

    /**
     * Holds the canonical show or a test show; written under the AmShow.class lock, by amanhecer
     * and by the synchronized usar.
     */
    private static volatile AmShow atual;
    /** Verdadeiro enquanto um show de teste está atado por {@link #usar}. */
    private static volatile boolean deTeste;

    /** O show canônico, lido do jar na primeira chamada. */
    public static AmShow amanhecer() {
        // Unlike doRecurso, a failed read leaves atual null without recording failure, so each
        // later call retries reading the jar.
        AmShow lido = atual;
        if (lido != null) return lido;
        synchronized (AmShow.class) {
            // Rechecked under the class lock because another thread, or usar(), may have set atual
            // while this one waited.
            if (atual == null)
                try (java.io.InputStream in = AmShow.class.getResourceAsStream(RECURSO)) {
                    if (in != null)
                        atual = ler(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8), false);
                } catch (Exception e) {
                    org.slf4j.LoggerFactory.getLogger("DMZ/Amanhecer").warn("[Amanhecer] show.json unreadable: {}", e.toString());
                }
            return atual;
        }
    }

    /** Troca o show canônico (testes); {@code null} solta o de teste e volta a ler do jar. */
    public static synchronized void usar(AmShow show) { atual = show; deTeste = show != null; }

    /**
     * Parse errors and a non-object root propagate as exceptions; amanhecer and doRecurso catch
     * them and log.
     */
    public static AmShow ler(java.io.Reader r, boolean incluirPrevias) {
        return new AmShow(JsonParser.parseReader(r).getAsJsonObject(), incluirPrevias);
    }

    /** {@code dur} do bloco no show vigente, ou porDentro se o bloco faltar ou for elástico. */
    public static double duracao(String blocoId, double porDentro) {
        // get() may return null when the show failed to load, which is treated like a missing
        // block.
        AmShow s = get();
        Bloco bl = s == null ? null : s.bloco(blocoId);
        return (bl == null || bl.elastico()) ? porDentro : bl.dur;
    }

    /** {@code durMax} do bloco no show vigente, ou porDentro se o bloco ou o campo faltar. */
    public static double duracaoMax(String blocoId, double porDentro) {
        // Unlike duracao, elasticity is not checked: only a NaN durMax selects the fallback.
        AmShow s = get();
        Bloco bl = s == null ? null : s.bloco(blocoId);
        return (bl == null || Double.isNaN(bl.durMax)) ? porDentro : bl.durMax;
    }

    /**
     * Required shapes: ancorasPadrao, when present, must be an object of arrays with three
     * numbers, blocos an object of objects, and each chain needs an integer id and a para array
     * [anc, x, y, z].
     */
    AmShow(JsonObject r, boolean incluirPrevias) {
        this.cru = r;
        this.perfilCru = r.has("perfil") && r.get("perfil").isJsonObject() ? r.getAsJsonObject("perfil") : null;
        this.lugaresCru = r.has("lugares") && r.get("lugares").isJsonObject() ? r.getAsJsonObject("lugares") : null;
        this.t0Bloco = str(r, "t0Bloco", null);
        // Defaults apply when a key is missing or not a primitive: the id fallback string, an
        // empty hash and versao 1, with a fractional versao truncated toward zero.
        this.id = str(r, "id", "amanhecer_2026");
        this.hash = str(r, "hash", "");
        this.versao = (int) num(r, "versao", 1);
        Map<String, double[]> ap = new HashMap<>();
        if (r.has("ancorasPadrao")) for (Map.Entry<String, com.google.gson.JsonElement> e : r.getAsJsonObject("ancorasPadrao").entrySet()) {
            JsonArray a = e.getValue().getAsJsonArray();
            ap.put(e.getKey(), new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()});
        }
        this.ancorasPadrao = Collections.unmodifiableMap(ap);
        List<Corrente> cs = new ArrayList<>();
        for (com.google.gson.JsonElement e : arr(r, "correntes")) {
            JsonObject c = e.getAsJsonObject();
            JsonArray p = c.getAsJsonArray("para");
            // osso defaults to "coracao"; guia keeps the raw JSON element, with JSON null mapped
            // to null.
            cs.add(new Corrente(c.get("id").getAsInt(), str(c, "osso", "coracao"), anc(p.get(0)),
                    p.get(1).getAsDouble(), p.get(2).getAsDouble(), p.get(3).getAsDouble(),
                    c.has("guia") && !c.get("guia").isJsonNull() ? c.get("guia") : null));
        }
        this.correntes = Collections.unmodifiableList(cs);
        // A missing escalas object is replaced by an empty one so each scale falls back to its
        // literal default.
        JsonObject esc = r.has("escalas") && r.get("escalas").isJsonObject() ? r.getAsJsonObject("escalas") : new JsonObject();
        this.reiMapa = num(esc, "reiMapa", 0.055296229802513475);
        this.reiDesperto = num(esc, "reiDesperto", 0.11);
        this.reiFuria = num(esc, "reiFuria", 0.155);
        Map<String, Bloco> bs = new LinkedHashMap<>();
        if (r.has("blocos")) for (Map.Entry<String, com.google.gson.JsonElement> e : r.getAsJsonObject("blocos").entrySet()) {
            JsonObject bo = e.getValue().getAsJsonObject();
            // A block flagged previa true is left out of the map entirely, so bloco() returns null
            // for its id and duracao uses the fallback.
            if (!incluirPrevias && bo.has("previa") && bo.get("previa").isJsonPrimitive() && bo.get("previa").getAsBoolean()) continue;
            bs.put(e.getKey(), new Bloco(bo, incluirPrevias));
        }
        this.blocos = Collections.unmodifiableMap(bs);
        List<String> ord = new ArrayList<>();
        // ordem keeps only primitive entries, so nested arrays or objects in the list are skipped.
        for (com.google.gson.JsonElement e : arr(r, "ordem"))
            if (e.isJsonPrimitive()) ord.add(e.getAsString());
        this.ordem = Collections.unmodifiableList(ord);
    }

    /** null-safe: id nulo devolve null. */
    public Bloco bloco(String id) { return id == null ? null : blocos.get(id); }

    /* ---- helpers de leitura ---- */
    static double num(JsonObject o, String k, double d) {
        // Only numeric primitives count: "3" as a string returns the default d, and a null object
        // is tolerated.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsJsonPrimitive().isNumber()
                ? o.get(k).getAsDouble() : d;
    }
    static String str(JsonObject o, String k, String d) {
        // Any primitive is converted to text, so 5 becomes "5" and true becomes "true"; JSON null,
        // objects and arrays return d.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : d;
    }
    static boolean bool(JsonObject o, String k) {
        // True only for a boolean primitive true; a string "true", a number or a missing key all
        // give false.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsJsonPrimitive().isBoolean() && o.get(k).getAsBoolean();
    }
    static JsonArray arr(JsonObject o, String k) {
        // A missing or non-array key returns a fresh empty array so callers can loop and size it
        // without null checks.
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }
    static String anc(JsonElement e) { return e == null || e.isJsonNull() ? null : e.getAsString(); }

    /* ---- parsing de curvas ---- */
    static byte ease(JsonElement e) {
        // A missing or JSON null ease defaults to S, as does any unknown code in the default
        // branch.
        if (e == null || e.isJsonNull()) return S;
        switch (e.getAsString()) {
            case "l": return L;
            case "s": return S;
            case "s2": return S2;
            case "e": return E;
            case "o": return O;
            case "eo": return EO;
            case "h": return H;
            case "c": return C;
            default: return S;
        }
    }

    /**
     * Primitives keep their type as Double, Boolean or String; objects and arrays come back as
     * their JSON text.
     */
    static Object valor(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) { JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isNumber()) return p.getAsDouble();
            if (p.isBoolean()) return p.getAsBoolean();
            return p.getAsString(); }
        return e.toString();
    }

    static Curva curva(JsonElement e) {
        // Null, non-array or empty input gives null rather than an empty Curva.
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().isEmpty()) return null;
        JsonArray a = e.getAsJsonArray();
        double[] t = new double[a.size()], v = new double[a.size()]; byte[] er = new byte[a.size()];
        for (int i = 0; i < a.size(); i++) {
            JsonArray k = a.get(i).getAsJsonArray();
            t[i] = k.get(0).getAsDouble(); v[i] = k.get(1).getAsDouble();
            // Each key is [t, v, ease] with ease optional, so [1, 0.5] gets S while [1, 0.5, "h"]
            // gets H.
            er[i] = k.size() > 2 ? ease(k.get(2)) : S;
        }
        return new Curva(t, v, er);
    }

    /** Cada chave é {@code [t, anc, x, y, z, ease]}. */
    static VCurva vcurva(JsonElement e) {
        // Null, non-array or empty input gives null; every key needs at least five entries.
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().isEmpty()) return null;
        JsonArray a = e.getAsJsonArray();
        VCurva c = new VCurva(a.size());
        for (int i = 0; i < a.size(); i++) {
            JsonArray k = a.get(i).getAsJsonArray();
            c.t[i] = k.get(0).getAsDouble();
            c.anc[i] = anc(k.get(1));
            c.x[i] = k.get(2).getAsDouble(); c.y[i] = k.get(3).getAsDouble(); c.z[i] = k.get(4).getAsDouble();
            // The ease sits at index 5 and defaults to S when the key has only [t, anc, x, y, z].
            c.e[i] = k.size() > 5 ? ease(k.get(5)) : S;
        }
        return c;
    }

    static Degrau degrau(JsonElement e) {
        // Null, non-array or empty input gives null, matching curva and vcurva.
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().isEmpty()) return null;
        JsonArray a = e.getAsJsonArray();
        double[] t = new double[a.size()]; Object[] v = new Object[a.size()];
        for (int i = 0; i < a.size(); i++) {
            JsonArray k = a.get(i).getAsJsonArray();
            t[i] = k.get(0).getAsDouble();
            // A key with only a time, such as [3], stores a null value at that step.
            v[i] = k.size() > 1 ? valor(k.get(1)) : null;
        }
        return new Degrau(t, v);
    }
}
