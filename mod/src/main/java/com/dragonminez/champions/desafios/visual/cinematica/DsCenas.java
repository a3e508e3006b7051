/*
 * Keeps the library of cinematic scenes. Each scene has a full and a short version, and each
 * version is a list of camera shots plus a time-sorted list of events. The built-in set from
 * padrao() is always the base. carregar lays scenes read from the "cenas" object of a JSON root
 * over that base, replacing entries with the same id, then publishes the finished map in one
 * assignment. ler fills missing fields with defaults. When no short-specific arrays are given, it
 * builds the short version by scaling the full version's times.
 */
package com.dragonminez.champions.desafios.visual.cinematica;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Biblioteca de cenas — data-driven via JSON: timeline de planos + eventos com tempo. */
public final class DsCenas {
    private DsCenas() {}

    /**
     * de and ate bound the shot in the same time units as event times. Each pair (olho/olho2,
     * foco/foco2, fov/fov2) holds a start and an end value, and planos uses the start value for
     * the end when the end key is absent.
     */
    public record Plano(float de, float ate, String ancora, double[] olho, double[] olho2,
                        double[] foco, double[] foco2, float fov, float fov2, String curva, float tremor) {}

    /** Evento da timeline: tipo + tempo + params livres. Consumidor lê por chave. */
    public record Evento(float t, String tipo, JsonObject p) {
        /**
         * Each accessor returns padrao when the key is missing or the value cannot convert, for
         * example an object where a number is expected.
         */
        public String s(String k, String padrao) { try { return p.has(k) ? p.get(k).getAsString() : padrao; } catch (RuntimeException e) { return padrao; } }
        public float f(String k, float padrao) { try { return p.has(k) ? p.get(k).getAsFloat() : padrao; } catch (RuntimeException e) { return padrao; } }
        public int i(String k, int padrao) { try { return p.has(k) ? p.get(k).getAsInt() : padrao; } catch (RuntimeException e) { return padrao; } }
        public boolean b(String k, boolean padrao) { try { return p.has(k) ? p.get(k).getAsBoolean() : padrao; } catch (RuntimeException e) { return padrao; } }
        /**
         * Only strings that start with "#" are parsed as hex, so "#FF8800" gives 0xFF8800. A
         * string without "#", or one with bad hex digits, gives padrao.
         */
        public int cor(String k, int padrao) { try { if (!p.has(k)) return padrao; String v = p.get(k).getAsString(); return v.startsWith("#") ? Integer.parseInt(v.substring(1), 16) : padrao; } catch (RuntimeException e) { return padrao; } }
    }

    /**
     * tp is -1 when the JSON gives none.
     */
    public record Versao(int duracao, int tp, List<Plano> planos, List<Evento> eventos) {}

    public record Cena(String id, String fase, Versao cheia, Versao curta, int pular, boolean toma, boolean barras) {
        public Versao versao(boolean curta) { return curta ? this.curta : cheia; }
    }

    // volatile: o mapa inteiro é trocado de uma vez (Map.copyOf) e lido por outras threads.
    private static volatile Map<String, Cena> CENAS = padrao();
    public static int quantas() { return CENAS.size(); }
    /**
     * The null check matters because maps made by Map.copyOf throw on get(null).
     */
    public static Cena cena(String id) { return id == null ? null : CENAS.get(id); }
    public static Map<String, Cena> todas() { return CENAS; }

    public static void carregar(JsonObject raiz) {
        // Starting from the defaults means JSON only adds or overrides scenes. A null root, or one
        // without an object "cenas", publishes just the defaults.
        Map<String, Cena> m = padrao();
        if (raiz != null && raiz.has("cenas") && raiz.get("cenas").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : raiz.getAsJsonObject("cenas").entrySet()) {
                // A non-object entry is skipped. If an entry fails to parse, only that entry is
                // dropped, and its default (if any) stays in place.
                try { if (e.getValue().isJsonObject()) m.put(e.getKey(), ler(e.getKey(), e.getValue().getAsJsonObject())); }
                catch (RuntimeException ignorado) { LogUtils.getLogger().warn("[Desafios] cena {} inválida: {}", e.getKey(), ignorado.toString()); }
            }
        }
        CENAS = Map.copyOf(m); // publica o mapa pronto de uma vez
    }

    static Cena ler(String id, JsonObject o) {
        // The defaults are cheia 60, curta equal to cheia, and tp -1.
        int cheia = i(o, "cheia", 60), curta = i(o, "curta", cheia), tp = i(o, "tp", -1);
        // tp is scaled by curta/cheia: with tp=40, cheia=120 and curta=60, tpCurta =
        // round(40*60/120f) = 20. A tp of -1 stays -1.
        int tpCurta = i(o, "tpCurta", tp < 0 ? -1 : Math.round(tp * curta / (float) cheia));
        // A missing key yields null and an empty list. A non-array value throws, which carregar
        // catches.
        List<Plano> planos = planos(o.getAsJsonArray("planos"));
        List<Evento> eventos = eventos(o.getAsJsonArray("eventos"));
        // With cheia=120 and curta=60, k=0.5: a shot spanning 0..1e9 becomes 0..5e8, and an event
        // at t=80 moves to 40.
        List<Plano> planosC = o.has("planosCurta") ? planos(o.getAsJsonArray("planosCurta")) : escala(planos, curta / (float) cheia);
        List<Evento> eventosC = o.has("eventosCurta") ? eventos(o.getAsJsonArray("eventosCurta")) : escalaE(eventos, curta / (float) cheia);
        return new Cena(id, s(o, "fase", ""), new Versao(cheia, tp, planos, eventos),
            new Versao(curta, tpCurta, planosC, eventosC), i(o, "pular", -1), b(o, "toma", true), b(o, "barras", true));
    }

    private static List<Plano> planos(JsonArray a) {
        List<Plano> l = new ArrayList<>(); if (a == null) return l;
        // An array element that is not an object throws and fails the whole scene.
        for (JsonElement e : a) { JsonObject o = e.getAsJsonObject();
            double[] olho = v(o, "olho", new double[] {-4, 2, 2}), foco = v(o, "foco", new double[] {0, 1.2, 0});
            l.add(new Plano(f(o,"de",0), f(o,"ate",1e9f), s(o,"ancora","jogador"), olho, v(o,"olho2",olho),
                foco, v(o,"foco2",foco), f(o,"fov",1), f(o,"fov2",f(o,"fov",1)), s(o,"curva","suave"), f(o,"tremor",0))); }
        return l;
    }
    private static List<Evento> eventos(JsonArray a) {
        List<Evento> l = new ArrayList<>(); if (a == null) return l;
        // The whole JSON object becomes the params, so t and tipo can also be read through the
        // accessors.
        for (JsonElement e : a) { JsonObject o = e.getAsJsonObject(); l.add(new Evento(f(o,"t",0), s(o,"tipo",""), o)); }
        // List.sort is stable, so events with equal t keep their JSON order.
        l.sort((x, y) -> Float.compare(x.t(), y.t())); return l; // timeline sempre ordenada pelo tempo
    }
    private static List<Plano> escala(List<Plano> l, float k) { List<Plano> r = new ArrayList<>();
        // Only de and ate are scaled. The position arrays are passed by reference, and fov and
        // tremor are copied as they are.
        for (Plano p : l) r.add(new Plano(p.de()*k, p.ate()*k, p.ancora(), p.olho(), p.olho2(), p.foco(), p.foco2(), p.fov(), p.fov2(), p.curva(), p.tremor())); return r; }
    private static List<Evento> escalaE(List<Evento> l, float k) { List<Evento> r = new ArrayList<>();
        // Only t is scaled. The JsonObject is shared, so any other time-like value in the params
        // keeps its full-version number.
        for (Evento e : l) r.add(new Evento(e.t()*k, e.tipo(), e.p())); return r; }

    // ---- padrão (base sem JSON): todas as cenas com timeline mínima ------------------
    static Map<String, Cena> padrao() {
        Map<String, Cena> m = new HashMap<>();
        // Row layout: id, fase, full duration, short duration, full tp, short tp, pular.
        Object[][] b = {
            {"entrada", "ENTRADA", 120, 60, 40, 20, 40}, {"despertar", "DESPERTAR", 40, 20, -1, -1, -1},
            {"passagem", "PASSAGEM", 24, 16, 12, 8, -1}, {"guardiao_entrada", "GUARDIAO_ENTRADA", 60, 30, -1, -1, 0},
            {"chefe_entrada", "CHEFE_ENTRADA", 110, 40, -1, -1, 20}, {"chefe_fase", "CHEFE_FASE", 50, 50, -1, -1, -1},
            {"chefe_fase_oozaru", "CHEFE_FASE", 80, 80, -1, -1, -1},
            {"chefe_morte", "CHEFE_MORTE", 130, 70, -1, -1, 40}, {"vitoria", "VITORIA", 80, 80, -1, -1, -1},
            {"derrota", "DERROTA", 60, 60, -1, -1, -1}, {"saida", "SAIDA", 40, 40, 20, 20, -1},
            {"ls_abertura", "LS_ABERTURA", 100, 40, -1, -1, 0}, {"ls_minichefe", "MINICHEFE_ENTRADA", 50, 30, -1, -1, -1},
            {"ls_ultima", "ULTIMA_ENTRADA", 80, 50, -1, -1, 30}, {"ls_vitoria", "VITORIA", 100, 100, -1, -1, -1},
        };
        for (Object[] x : b) {
            String id = (String) x[0];
            // A single open-ended shot with a slight push-in: the camera moves from {-3.6,2,2.4}
            // to {-3.2,1.8,1.6} and fov goes from 1 to 0.92.
            List<Plano> pl = List.of(new Plano(0, 1e9f, "jogador", new double[] {-3.6, 2.0, 2.4}, new double[] {-3.2, 1.8, 1.6},
                new double[] {0, 1.3, 0}, new double[] {0, 1.3, 0}, 1f, 0.92f, "suave", 0f));
            // Both versions share the same shot list and have no events.
            m.put(id, new Cena(id, (String) x[1], new Versao((Integer) x[2], (Integer) x[4], pl, List.of()),
                new Versao((Integer) x[3], (Integer) x[5], pl, List.of()), (Integer) x[6], true, true));
        }
        return m;
    }

    private static double[] v(JsonObject o, String k, double[] p) {
        // The array needs at least three elements; a shorter array throws and p is returned, and
        // extra elements are ignored.
        try { if (!o.has(k)) return p; JsonArray a = o.getAsJsonArray(k); return new double[] {a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()}; }
        catch (RuntimeException e) { return p; }
    }
    private static int i(JsonObject o, String k, int p) { try { return o.has(k) ? o.get(k).getAsInt() : p; } catch (RuntimeException e) { return p; } }
    private static float f(JsonObject o, String k, float p) { try { return o.has(k) ? o.get(k).getAsFloat() : p; } catch (RuntimeException e) { return p; } }
    private static String s(JsonObject o, String k, String p) { try { return o.has(k) ? o.get(k).getAsString() : p; } catch (RuntimeException e) { return p; } }
    private static boolean b(JsonObject o, String k, boolean p) { try { return o.has(k) ? o.get(k).getAsBoolean() : p; } catch (RuntimeException e) { return p; } }
}
