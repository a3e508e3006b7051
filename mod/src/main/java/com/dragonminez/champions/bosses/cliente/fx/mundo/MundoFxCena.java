/*
 * Keeps client-side state for boss world effects and draws it each frame. Incoming BossFxVisao
 * messages go through receber, which groups them by event id into an Evento holding one Sessao per
 * kind (star, fall, crater, bonus, trail, strike); the first positioned session also fixes a
 * shared PalcoMundo. limparVencidos drops sessions past their duration plus one second and then
 * drops empty events. desenhar draws each event's active slots for the current dimension, and
 * escuro and pesoZona give callers a darkening amount and a distance weight. Timing comes from
 * each session's start time.
 */
package com.dragonminez.champions.bosses.cliente.fx.mundo;

import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MundoFxCena {

    /**
     * One effect message frozen at receipt: the BossFxVisao fields are copied, and extra holds
     * optional JSON tuning values, with null replaced by an empty object so num and txt can always
     * query it.
     */
    public static final class Sessao {
        public final String fx;
        public final double x;
        public final double y;
        public final double z;
        public final float raio;
        public final float forca;
        public final long inicioMs;
        public final long duracaoMs;
        public final JsonObject extra;

        public Sessao(BossFxVisao v, JsonObject extra) {
            this.fx = v.fx; this.x = v.x; this.y = v.y; this.z = v.z;
            this.raio = v.raio; this.forca = v.forca; this.inicioMs = v.inicioMs;
            this.duracaoMs = v.duracaoMs; this.extra = extra == null ? new JsonObject() : extra;
        }

        /**
         * Seconds since the session started, negative before it. For example, inicioMs 1000 and
         * agoraMs 3500 give 2.5.
         */
        public double t(long agoraMs) { return (agoraMs - this.inicioMs) / 1000.0; }
        /**
         * A duration of zero or less never expires. Otherwise there is one second of grace: start
         * 0 and duration 5000 expire only once agoraMs passes 6000.
         */
        public boolean vencida(long agoraMs) { return this.duracaoMs > 0 && agoraMs > this.inicioMs + this.duracaoMs + 1000L; }
        /**
         * Reads a numeric key from extra, falling back to abs when the key is absent; a present
         * but non-numeric value makes Gson throw.
         */
        public double num(String chave, double abs) { return this.extra.has(chave) ? this.extra.get(chave).getAsDouble() : abs; }
        public String txt(String chave, String abs) { return this.extra.has(chave) ? this.extra.get(chave).getAsString() : abs; }
    }

    /**
     * Mutable state for a charge-and-strike effect. receber reuses the same instance on later
     * "golpe" messages, so fields it does not set, such as correntes and vivo, carry over between
     * updates.
     */
    public static final class Golpe {
        public Sessao s;
        /**
         * Release time in epoch ms; -1 means no release yet, and the draw code then treats the
         * impact as never reached.
         */
        public long soltaMs = -1L;
        /**
         * Spear travel time and after-phase in seconds; these defaults equal receber's 1160 ms and
         * 840 ms fallbacks.
         */
        public double lancaS = 1.16;
        public double depoisS = 0.84;
        public double altura = 2.2;
        public CorrentesFx.Tom tom = CorrentesFx.MUNDIAL;
        public final List<CorrentesFx.Corrente> correntes = new ArrayList<>();
        /**
         * Node position from the message; null makes noGolpe derive one from the body position and
         * scale.
         */
        public double[] no;
        /**
         * Fraction of altura where the strike lands; a negative value selects the default contact
         * point in contatoGolpe.
         */
        public double alvoF = -1.0;
        public double esc = 0.0;
        public double[][] pontos;
        /**
         * Per-point copy of pontos used for drawing; receber reallocates it only when the point
         * count changes, so existing visual positions survive updates with the same count.
         */
        public double[][] pontosVis;
        public int corpoId = -1;
        /**
         * Live body position that overrides the session coordinates in corpoGolpe when set.
         */
        public double[] vivo;
    }

    /**
     * State of a collectable trail. Like Golpe, it is reused across "rastro" messages, so the
     * collection progress fields (coletado, alvo, prog, semVez, quadroCampo) are kept when new
     * data arrives.
     */
    public static final class Rastro {
        public Sessao s;
        /**
         * Each entry is {x, y, z, strength}. The world mode ignores y and uses the terrain floor;
         * the cosmic mode uses y for the pickup glow.
         */
        public double[][] d = new double[0][];
        /**
         * Index of the collected point, or -1; coletadoMs timestamps it for the 420 ms pickup
         * flight.
         */
        public int coletado = -1;
        public long coletadoMs;
        public double prog;
        /**
         * Index currently being pulled, or -1; prog is how far that pull has gone, and 1 - prog
         * scales its beam and glow.
         */
        public int alvo = -1;
        public boolean espaco;
        public boolean coleta = true;
        public long coletaMs;
        public int campo;
        /**
         * Basis cached on first cosmic draw, so the rock field keeps its orientation when the
         * camera later moves.
         */
        public double[][] quadroCampo;
        public boolean semVez;
        public String motivo = "";
        public boolean vooSempre;
    }

    /**
     * All sessions sharing one event id. Each slot is independent, and an event stays alive while
     * any slot is non-null.
     */
    public static final class Evento {
        public final String id;
        /**
         * Stage anchored at the first positioned session and never moved afterwards; star, fall,
         * crater and trail drawing require it.
         */
        public PalcoMundo palco;
        /**
         * Dimension of the latest message; an empty value lets desenhar draw the event in every
         * dimension.
         */
        public String dim = "";
        public Sessao estrela;
        public Sessao queda;
        public Sessao cratera;
        public Sessao bonus;
        public Rastro rastro;
        public Golpe golpe;
        /**
         * Horizontal radius of the effect zone; star, fall and crater messages overwrite this
         * default with their raio.
         */
        public float raioZona = 96F;

        Evento(String id) { this.id = id; }
    }

    /**
     * Per-frame inputs supplied by the caller: a flag for the fall cutscene, the light direction
     * for the sun rays, and the hand position that pickups fly to.
     */
    public static final class Contexto {
        public boolean emCenaQueda;
        public double[] solDir = {0.5, 0.6, 0.3};
        public double[] mao = {0, 0, 0};
    }

    /**
     * Insertion-ordered, so events draw and expire in the order their first message arrived.
     */
    private final Map<String, Evento> eventos = new LinkedHashMap<>();
    private final TerrenoFx terreno;
    /**
     * Rock field shared by every instance, built lazily by rochas().
     */
    private static double[][] rochas;

    public MundoFxCena(TerrenoFx terreno) { this.terreno = terreno; }

    public Collection<Evento> eventos() { return this.eventos.values(); }
    public boolean vazia() { return this.eventos.isEmpty(); }

    /**
     * True when some event in exactly this dimension has a drawable slot. Bonus-only events do not
     * count, and unlike desenhar an empty event dimension does not match.
     */
    public boolean temDesenho(String dim) {
        for (Evento e : this.eventos.values()) {
            if (dim.equals(e.dim) && (e.estrela != null || e.queda != null || e.cratera != null
                    || e.rastro != null || e.golpe != null)) return true;
        }
        return false;
    }

    public void limpar() { this.eventos.clear(); }

    /**
     * Creates the event on first sight and refreshes its dimension on every message, even for
     * kinds the switch ignores.
     */
    private Evento evento(BossFxVisao v) {
        Evento e = this.eventos.computeIfAbsent(v.eventoId, Evento::new);
        e.dim = v.dim;
        return e;
    }

    /**
     * Only the first call builds the stage, using the session position and the sum of its yaw and
     * giro extras; later sessions reuse it unchanged.
     */
    private PalcoMundo palco(Evento e, Sessao s) {
        if (e.palco == null) {
            e.palco = new PalcoMundo(s.x, s.y, s.z, s.num("yaw", 0) + s.num("giro", 0), this.terreno);
        }
        return e.palco;
    }

    /**
     * "fim" removes the whole event and returns null. Any other kind stores a new Sessao in its
     * slot and returns the event. Unknown kinds still create the event, which then has no slots
     * and is removed by the next limparVencidos.
     */
    public Evento receber(BossFxVisao v, JsonObject extra) {
        if ("fim".equals(v.fx)) {
            this.eventos.remove(v.eventoId);
            return null;
        }
        Evento e = evento(v);
        Sessao s = new Sessao(v, extra);
        switch (v.fx) {
            case "estrela" -> { e.estrela = s; palco(e, s); e.raioZona = v.raio; }
            // A fall replaces the star, so the star's draw stops as soon as the fall arrives.
            case "queda" -> { e.estrela = null; e.queda = s; palco(e, s); e.raioZona = v.raio; }
            case "cratera" -> { e.cratera = s; palco(e, s); e.raioZona = v.raio; }
            // Bonus stores timing only; it builds no stage and desenhar never reads it, but it
            // keeps the event alive until it expires.
            case "bonus" -> e.bonus = s;
            case "rastro" -> {
                Rastro r = e.rastro != null ? e.rastro : new Rastro();
                r.s = s;
                r.espaco = "universal".equals(s.txt("cat", "mundial"));
                // Collection defaults to on; only an explicit false disables the cosmic beams.
                r.coleta = extra == null || !extra.has("coleta") || extra.get("coleta").getAsBoolean();
                // Beam timing in cosmic mode counts from coletaMs, which defaults to the session
                // start.
                r.coletaMs = (long) s.num("coletaMs", s.inicioMs);
                r.campo = (int) s.num("campo", 0);
                r.vooSempre = extra != null && extra.has("vooSempre") && extra.get("vooSempre").getAsBoolean();
                // The points array is replaced only when "d" is sent, so an update without it
                // keeps the previous points.
                if (extra != null && extra.has("d")) {
                    JsonArray d = extra.getAsJsonArray("d");
                    r.d = new double[d.size()][];
                    for (int i = 0; i < d.size(); i++) {
                        JsonArray p = d.get(i).getAsJsonArray();
                        r.d[i] = new double[]{
                                p.get(0).getAsDouble(), p.get(1).getAsDouble(),
                                p.get(2).getAsDouble(), p.get(3).getAsDouble()};
                    }
                }
                e.rastro = r;
                palco(e, s);
            }
            case "golpe" -> {
                Golpe g = e.golpe != null ? e.golpe : new Golpe();
                g.s = s;
                // The default of -1 keeps soltaMs at "not released".
                g.soltaMs = (long) s.num("solta", -1);
                g.lancaS = s.num("lanca", 1160) / 1000.0;
                g.depoisS = s.num("depois", 840) / 1000.0;
                // The radius field doubles as body height here; zero or negative falls back to
                // 2.2, which escalaCorpo maps to scale 1.
                g.altura = v.raio > 0 ? v.raio : 2.2;
                g.tom = "universal".equals(s.txt("cat", "mundial")) ? CorrentesFx.UNIVERSAL : CorrentesFx.MUNDIAL;
                JsonArray no = extra != null && extra.has("no") ? extra.getAsJsonArray("no") : null;
                // Fewer than three coordinates count as no node.
                g.no = no != null && no.size() >= 3 ? new double[]{
                        no.get(0).getAsDouble(), no.get(1).getAsDouble(),
                        no.get(2).getAsDouble()} : null;
                g.alvoF = s.num("alvoF", -1.0);
                g.esc = s.num("esc", 0.0);
                g.corpoId = (int) s.num("corpo", -1);
                JsonArray pts = extra != null && extra.has("pts") ? extra.getAsJsonArray("pts") : null;
                // A missing or empty list clears both arrays, which makes alvoCorrente aim at the
                // node and golpe draw the node marker.
                if (pts != null && pts.size() != 0) {
                    double[][] lista = new double[pts.size()][];
                    for (int i = 0; i < lista.length; i++) {
                        JsonArray p = pts.get(i).getAsJsonArray();
                        lista[i] = new double[]{
                                p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble()};
                    }
                    g.pontos = lista;
                    if (g.pontosVis == null || g.pontosVis.length != lista.length) {
                        g.pontosVis = new double[lista.length][];
                        for (int i = 0; i < lista.length; i++) g.pontosVis[i] = lista[i].clone();
                    }
                } else {
                    g.pontos = null;
                    g.pontosVis = null;
                }
                e.golpe = g;
            }
            default -> {
            }
        }
        return e;
    }

    /**
     * Parses the JSON extras. Null, empty, malformed or non-object text all yield an empty object,
     * because Gson's parse and getAsJsonObject failures are runtime exceptions caught here.
     */
    public static JsonObject extra(String json) {
        if (json == null || json.isEmpty()) return new JsonObject();
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException ex) {
            return new JsonObject();
        }
    }

    /**
     * Runs in two passes: first each expired slot is nulled, then events with all six slots empty
     * are removed. The stage alone does not keep an event.
     */
    public void limparVencidos(long agoraMs) {
        for (Evento e : this.eventos.values()) {
            if (e.estrela != null && e.estrela.vencida(agoraMs)) e.estrela = null;
            if (e.queda != null && e.queda.vencida(agoraMs)) e.queda = null;
            if (e.cratera != null && e.cratera.vencida(agoraMs)) e.cratera = null;
            if (e.rastro != null && e.rastro.s.vencida(agoraMs)) e.rastro = null;
            if (e.golpe != null && e.golpe.s.vencida(agoraMs)) e.golpe = null;
            if (e.bonus != null && e.bonus.vencida(agoraMs)) e.bonus = null;
        }
        this.eventos.values().removeIf(e -> e.estrela == null && e.queda == null
                && e.cratera == null && e.rastro == null && e.golpe == null && e.bonus == null);
    }

    /**
     * Draws only events in dimension dim or with no dimension. Star, fall, crater and trail are
     * skipped until a stage exists, while the strike draws without one.
     */
    public void desenhar(PincelFx fx, String dim, long agoraMs, Contexto ctx) {
        // Wraps the animation clock every hour, so the value stays within 0 to 3600 s; for
        // example, agoraMs 3,600,500 gives 0.5.
        double tempoS = (agoraMs % 3_600_000L) / 1000.0;
        for (Evento e : this.eventos.values()) {
            if (!e.dim.isEmpty() && !e.dim.equals(dim)) continue;
            if (e.palco != null) {
                if (e.estrela != null) estrela(fx, e, agoraMs, tempoS);
                if (e.queda != null) queda(fx, e, agoraMs, tempoS, ctx);
                if (e.cratera != null) cratera(fx, e, agoraMs, tempoS, ctx);
                if (e.rastro != null) rastro(fx, e, agoraMs, tempoS, ctx);
            }
            if (e.golpe != null) golpe(fx, e, agoraMs, tempoS);
        }
    }

    /**
     * Star phase driven by the time left, restante. Drawing stops half a second after the
     * session's duration ends.
     */
    private static void estrela(PincelFx fx, Evento e, long agoraMs, double tempoS) {
        Sessao s = e.estrela;
        double t = s.t(agoraMs);
        double dur = s.duracaoMs / 1000.0;
        double restante = dur - t;
        if (restante < -0.5) return;
        double tau = EstrelaCurva.tauPressagio(restante, dur);
        double aparece = FxMat.ss(0.0, 4.0, t);
        double retraiA = 2.85;
        // Above 2.85 s left, the size uses the ratio (restante - 2.85) / max(1, dur - 2.85). With
        // dur 60 at t 0 that ratio is 57.15 / 57.15 = 1, which selects 0.85. In the final 2.85 s
        // the size blends toward 1.25 instead.
        double tamanho = restante > retraiA
                ? FxMat.lerp(1.0, 0.85, FxMat.sat((restante - retraiA) / Math.max(1.0, dur - retraiA)))
                : FxMat.lerp(1.0, 1.25, FxMat.ss(retraiA, 0.0, restante));
        e.palco.haloEstrela(fx, e.palco.curva.em(tau),
                tamanho * aparece * s.num("halo", 1.0),
                0.86, 0.34, 0.13);
        e.palco.estrela(fx, tau, aparece,
                EstrelaCurva.crescimento(restante, dur) * s.num("esc", 1.0),
                PalcoMundo.ESC_W1, tempoS);
        double[] olho = fx.olho();
        double[] meio = e.palco.I;
        // Adds the air effect only in the last 120 s, and only when the eye is horizontally within
        // raioZona + 64 of the stage centre.
        if (restante < 120.0 && Math.hypot(olho[0] - meio[0], olho[2] - meio[2]) < e.raioZona + 64.0F) {
            e.palco.ar(fx, 60, 18.0, new double[]{1.0, 0.7, 0.4}, 0.3 * FxMat.ss(120, 100, restante), tempoS);
        }
    }

    /**
     * Fall phase. Impact and crater times come from extras, defaulting to 2.25 s and 5.05 s.
     * During the fall cutscene, drawing stops at crater time and cratera takes over.
     */
    private static void queda(PincelFx fx, Evento e, long agoraMs, double tempoS, Contexto ctx) {
        Sessao s = e.queda;
        PalcoMundo p = e.palco;
        double t = s.t(agoraMs);
        double impactoS = s.num("imp", 2250) / 1000.0;
        double cratS = s.num("crat", 5050) / 1000.0;
        double[] olho = fx.olho();
        if (ctx.emCenaQueda && t >= cratS) return;
        double tau = EstrelaCurva.tauQueda(t, impactoS);
        double idade = Math.max(0.0, t - impactoS);
        double dist = Math.hypot(olho[0] - p.I[0], olho[2] - p.I[2]);
        boolean emAr = t < impactoS;
        // fora combines two factors: close to the zone it follows cratSemMorrer, which fades over
        // the 3 s after crater time; far outside (raioZona + 64) it stays 1, so distant viewers
        // keep the full falling effect.
        double cratSemMorrer = 1.0 - FxMat.ss(cratS, cratS + 3.0, t);
        double fora = FxMat.lerp(cratSemMorrer, 1.0,
                FxMat.ss(e.raioZona, e.raioZona + 64.0F, dist));

        if (emAr) {
            double[] ruin = p.curva.em(tau);
            double dRuin = FxMat.dist(ruin, olho);
            p.haloEstrela(fx, ruin, 1.25 - 0.4 * FxMat.ss(0.6, 2.0, t), 0.9, 0.36, 0.13);
            // While falling, the star body is drawn only when its curve point is over 500 units
            // from the eye, faded in between 420 and 800.
            if (dRuin > 500.0) p.estrela(fx, tau, FxMat.ss(420.0, 800.0, dRuin), 1.0, tempoS);
        }
        p.queda(fx, tau, idade, tempoS, fora);
        p.explosao(fx, idade, tempoS, fora);

        if (!emAr) {
            p.onda(fx, idade, tempoS);
            p.detritos(fx, idade,
                    new double[]{0.30, 0.20, 0.17},
                    new double[]{0.50, 0.22, 0.09});
            double raioOnda = PalcoMundo.raioOnda(idade);
            // Shock-wave peak at the viewer: it rises as the wave radius passes dist - 16 to dist
            // + 18 and falls between dist + 18 and dist + 70, so the veils flash once when the
            // ring reaches the eye.
            double pico = FxMat.ss(dist - 16, dist + 18, raioOnda)
                    * (1.0 - FxMat.ss(dist + 18, dist + 70, raioOnda));
            if (pico > 0.001) {
                p.veus(fx, 24, 0.60 * pico, 1.6, 9.0, new double[]{0.12, 0.066, 0.03}, tempoS);
            }
        }
    }

    /**
     * Crater phase: nothing shows before impact, then embers, marks and shards cool between 10 s
     * and 14 s.
     */
    private static void cratera(PincelFx fx, Evento e, long agoraMs, double tempoS, Contexto ctx) {
        Sessao s = e.cratera;
        PalcoMundo p = e.palco;
        double t = s.t(agoraMs);
        double impactoS = s.num("imp", 2250) / 1000.0;
        double cratS = s.num("crat", 5050) / 1000.0;
        double esfria = 10.0;
        if (t < impactoS) return;
        double brasa = FxMat.lerp(0.72, 0.14, FxMat.ss(esfria, esfria + 4.0, t));
        double marca = FxMat.lerp(1.00, 0.13, FxMat.ss(esfria, esfria + 4.0, t));
        double lasca = FxMat.lerp(0.90, 0.14, FxMat.ss(esfria, esfria + 4.0, t));
        double nasce = FxMat.ss(impactoS, impactoS + 0.3, t);
        double[] escA = {0.35, 0.26, 0.25};
        double[] escC = {0.50, 0.22, 0.09};
        double[] escL = {1.40, 0.48, 0.14};
        // The strike and trail overrides run in this order, so a present trail replaces the
        // strike's ember value and swaps in its stone palette.
        if (e.golpe != null) brasa = 0.10;
        if (e.rastro != null) {
            double tr = e.rastro.s.t(agoraMs);
            double dur = e.rastro.s.duracaoMs / 1000.0;
            double pedra = FxMat.ss(0.25, 2.0, tr);
            brasa = FxMat.lerp(0.60, 0.18, FxMat.ss(0.0, 2.4, tr))
                    * (1.0 - FxMat.ss(30.0, 90.0, tr));
            marca = FxMat.lerp(0.60, 0.12, FxMat.ss(0.0, 2.0, tr));
            lasca = FxMat.lerp(0.45, 0.10, FxMat.ss(0.0, 2.0, tr));
            escA = pedra > 0.5 ? new double[]{0.72, 0.72, 0.74} : new double[]{0.46, 0.38, 0.36};
            escC = new double[]{0.80, 0.60, 0.36};
            escL = new double[]{0.0, 0.0, 0.0};
            // With a trail, the crater also fades in its last 30 s, following the trail's clock
            // rather than the crater's.
            nasce *= 1.0 - FxMat.ss(dur - 30.0, dur, tr);
        }
        // Before crater time, the embers ramp up from impact, and this applies after either
        // override.
        if (t < cratS) brasa *= FxMat.ss(impactoS, cratS, t);
        double dur = s.duracaoMs / 1000.0;
        // A positive duration fades everything over its final 12 s; a zero duration never fades.
        if (dur > 0) {
            double some = 1.0 - FxMat.ss(dur - 12.0, dur, t);
            nasce *= some;
            brasa *= some;
        }
        p.lascasVisiveis(fx, escA, escC, escL, lasca, nasce);
        fx.decal(p.I[0], p.I[1], p.I[2], 12.420000000000002, nasce, marca, tempoS);
        p.cratera(fx, brasa, 0.60, tempoS);
        // Adds dust veils once the cutscene has passed crater time, which also hides the fall in
        // queda.
        if (ctx.emCenaQueda && t >= cratS) {
            p.veus(fx, 10, 0.16, 2.6, 10.0, new double[]{0.075, 0.058, 0.052}, tempoS);
        }
    }

    /**
     * World-mode trail; the "universal" category branches to the cosmic version. Points sit on the
     * terrain floor, and each one fades in 0.09 s after the previous: point 0 over 0.55 to 1.15 s,
     * point 3 over 0.82 to 1.42 s.
     */
    private static void rastro(PincelFx fx, Evento e, long agoraMs, double tempoS, Contexto ctx) {
        Rastro r = e.rastro;
        if (r.espaco) {
            rastroCosmico(fx, e, agoraMs, tempoS, ctx);
            return;
        }
        PalcoMundo p = e.palco;
        TerrenoFx ter = p.T;
        double t = r.s.t(agoraMs);
        double dur = r.s.duracaoMs / 1000.0;
        // Fades the trail over the last 30 s of its duration.
        double some = 1.0 - FxMat.ss(dur - 30.0, dur, t);

        p.raios(fx, FxMat.ss(0.5, 1.5, t)
                        * (t < 2.3 ? 0.6 : 0.34) * (1.0 - FxMat.ss(8, 20, t)),
                ctx.solDir, tempoS);
        if (t < 2.3) p.ar(fx, 70, 18.0, new double[]{1, 0.8, 0.46}, 0.4, tempoS);
        fx.luzLascas(new double[]{0.72, 0.72, 0.74}, new double[]{0.80, 0.60, 0.36}, null,
                new double[]{0, 0, 0}, new double[]{0, 0, 0, 0},
                FxMat.lerp(0.45, 0.10, FxMat.ss(0.0, 2.0, t)));

        for (int i = 0; i < r.d.length; i++) {
            double[] pt = r.d[i];
            double piso = ter.piso(pt[0], pt[2]);
            double nasce = FxMat.ss(0.55 + i * 0.09, 1.15 + i * 0.09, t);
            double vazio = pt[3] * nasce;
            // Pull weight: 0 for the collected point, 1 - prog for the point being pulled, and 1
            // for the rest.
            double puxad = i == r.coletado ? 0.0 : (i == r.alvo ? 1.0 - r.prog : 1.0);
            if (i != r.coletado) {
                // Beams are hidden while semVez is set, but the shard below still draws.
                if (nasce > 0.002 && puxad > 0.002 && !r.semVez) {
                    p.feixe(fx, pt[0], piso, pt[2], vazio * puxad,
                            (0.55 + 0.45 * puxad) * some, i, tempoS);
                }
                // The point being pulled keeps at least 20% of its glow until collected.
                double fogo = i == r.alvo ? Math.max(0.20, puxad) : 1.0;
                fx.lasca(pt[0], piso + 0.25, pt[2],
                        0.72 * fogo + 0.001, 0.3, 0.5 + i * 0.1, 0.2,
                        0.8, 1.0, 0.72, 1.0, 0.35 + i * 0.07, false);
            }
        }
        // The range check keeps a stale index from reading past a replaced, shorter points array.
        if (r.coletado >= 0 && r.coletado < r.d.length) {
            brilhoDaColeta(fx, r,
                    ter.piso(r.d[r.coletado][0], r.d[r.coletado][2]) + 0.6,
                    agoraMs, tempoS, ctx.mao, new double[]{1.0, 0.78, 0.44},
                    new double[]{1.0, 0.90, 0.70});
        }
    }

    /**
     * Pickup flight lasting 420 ms from the point to the hand. At 210 ms, vida is 0.5: the arc
     * adds sin(0.5π) × 1.1 = 1.1 in height and the spark alpha is 0.45.
     */
    private static void brilhoDaColeta(PincelFx fx, Rastro r, double y0, long agoraMs, double tempoS,
                                       double[] mao, double[] cBrilho, double[] cFaisca) {
        double vida = FxMat.sat((agoraMs - r.coletadoMs) / 420.0);
        if (vida >= 1.0) return;
        double[] de = r.d[r.coletado];
        double u = FxMat.eout(vida);
        double px = FxMat.lerp(de[0], mao[0], u);
        double py = FxMat.lerp(y0, mao[1], u)
                + Math.sin(vida * Math.PI) * 1.1;
        double pz = FxMat.lerp(de[2], mao[2], u);
        fx.sprite(px, py, pz, 1.4, 1.4, 0, cBrilho[0], cBrilho[1], cBrilho[2], 0.9 * (1.0 - vida * 0.5));
        fx.estrela(px, py, pz, 3.2, 3.2, tempoS * 2.0,
                cFaisca[0], cFaisca[1], cFaisca[2], 0.9 * (1.0 - vida));
    }

    /**
     * Builds the 320-entry rock field once, from fixed seed 54103, so it is identical on every
     * call and for every instance. Entry layout: [0..2] start offset, [3..5] drift direction times
     * speed, [6] size, [7..9] rotation axis, [10] a value in 0.4..1.0 passed to lasca, [11..13]
     * per-axis stretch.
     */
    static double[][] rochas() {
        if (rochas != null) return rochas;
        FxMat.Sorteio s = new FxMat.Sorteio(54103);
        double[][] r = new double[320][];
        for (int i = 0; i < r.length; i++) {
            double ang = s.r() * 6.2832;
            // The power of 0.6 biases distances outward, with a maximum radius of 88.5.
            double d = Math.pow(s.r(), 0.6) * 118.0 * 0.75;
            double raio = Math.cos(ang) * d;
            double alt = Math.sin(ang) * d * 0.8;
            double prof = (s.r() - 0.5) * 30.0;
            double[] axe = FxMat.norm(s.r() - 0.5, s.r() - 0.5, s.r() - 0.5);
            double[] rad = FxMat.norm(raio, alt, (s.r() - 0.2) * 118.0 * 0.5);
            double tan = 0.32 + s.r() * 0.9;
            // The fourth power makes most rocks small (near 0.35) and a few large, up to 9.85.
            double esc = 0.35 + Math.pow(s.r(), 4.0) * 9.5;
            r[i] = new double[]{
                    raio, alt, prof,
                    rad[0] * tan, rad[1] * tan, rad[2] * tan,
                    esc, axe[0], axe[1], axe[2],
                    0.40 + s.r() * 0.6,
                    0.85 + s.r() * 0.30, 0.65 + s.r() * 0.30, 0.85 + s.r() * 0.30
            };
        }
        rochas = r;
        return r;
    }

    /**
     * Orthonormal frame with z pointing from the field centre to the eye. If the eye is within 1
     * unit, z falls back to +Z; if z is parallel to up, x falls back to +X, so the cross products
     * never normalise a zero vector.
     */
    static double[][] quadroCampo(double[] tron, double[] olho) {
        double[] z = FxMat.norm(olho[0] - tron[0], olho[1] - tron[1], olho[2] - tron[2]);
        if (FxMat.len(olho[0] - tron[0], olho[1] - tron[1], olho[2] - tron[2]) < 1.0) {
            z = new double[]{0, 0, 1};
        }
        double[] x = FxMat.cruz(new double[]{0, 1, 0}, z);
        if (FxMat.len(x[0], x[1], x[2]) < 0.001) x = new double[]{1, 0, 0};
        x = FxMat.norm(x[0], x[1], x[2]);
        double[] yy = FxMat.cruz(z, x);
        return new double[][]{x, yy, z};
    }

    /**
     * Rock position after idade seconds. The drift distance is 100(1 − e^{−1.5·idade}) + 128(1 −
     * e^{−idade/40}); at idade 1 that is about 77.7 + 3.2 = 80.9, and it approaches 228. The local
     * offset is mapped through frame rows q and added to the centre.
     */
    static double[] rochaEm(double[] rpo, double[] tron, double[][] q, double idade) {
        double ret = 150.0 * (1.0 - Math.exp(-idade * 1.5)) / 1.5;
        double giro = 128.0 * (1.0 - Math.exp(-idade / 40.0));
        double dist = ret + giro;
        double lx = rpo[0] + rpo[3] * dist;
        double ly = rpo[1] + rpo[4] * dist;
        double lz = rpo[2] + rpo[5] * dist;
        return new double[]{
                tron[0] + q[0][0] * lx + q[1][0] * ly + q[2][0] * lz,
                tron[1] + q[0][1] * lx + q[1][1] * ly + q[2][1] * lz,
                tron[2] + q[0][2] * lx + q[1][2] * ly + q[2][2] * lz
        };
    }

    /**
     * Glowing cracks on a large rock: three strokes of 7 points, hashed by rock id so they stay
     * fixed over frames. idade is the opening intensity passed in, not a time.
     */
    private static void fendasDaRocha(PincelFx fx, double[] pos, double tam, double[] rpo,
                                      int id, double rx, double ry, double idade, double[] olho) {
        if (tam <= 0.3 || idade <= 0.01) return;
        double x = rpo[7] * rx, y = rpo[8] * rx, z = rpo[9] * rx;
        double ladoMax = 0.14 + 0.065 * tam;
        final double[] brasa = PalcoMundo.VAZIO_BRILHO;
        final double[] clara = PalcoMundo.VAZIO_CLARO;
        for (int traco = 0; traco < 3; traco++) {
            double[][] pts = new double[7][3];
            final double[] p = new double[7];
            double a0 = FxMat.hash1(id + traco * 31, 201) * 6.2832;
            double sb = (FxMat.hash1(id + traco * 31, 202) - 0.5) * 2.4;
            double da = 0.28 + 0.20 * FxMat.hash1(id + traco * 31, 203);
            for (int k = 0; k < 7; k++) {
                double az = a0 + k * da;
                double el = sb + (FxMat.hash1(id * 7 + traco, 204 + k) - 0.5) * 0.5;
                double c = Math.cos(el);
                double lx2 = Math.cos(az) * c * rpo[11] * tam;
                double ly2 = Math.sin(el) * rpo[12] * tam;
                double lz2 = Math.sin(az) * c * rpo[13] * tam;
                // rotação do ponto pelo quatérnio (x, y, z, ry)
                double tx = 2 * (y * lz2 - z * ly2);
                double ty = 2 * (z * lx2 - x * lz2);
                double tz = 2 * (x * ly2 - y * lx2);
                double sx = lx2 + ry * tx + (y * tz - z * ty);
                double sy = ly2 + ry * ty + (z * tx - x * tz);
                double sz = lz2 + ry * tz + (x * ty - y * tx);
                pts[k][0] = pos[0] + sx;
                pts[k][1] = pos[1] + sy;
                pts[k][2] = pos[2] + sz;
                double[] vo = FxMat.norm(olho[0] - pts[k][0], olho[1] - pts[k][1], olho[2] - pts[k][2]);
                double[] sn = FxMat.norm(sx, sy, sz);
                // Stroke brightness is zero at both ends and peaks at k = 3, from sin(πk/6), and
                // only faces turned toward the eye (dot above 0.05) glow.
                p[k] = idade * FxMat.ss(0.05, 0.35, vo[0] * sn[0] + vo[1] * sn[1] + vo[2] * sn[2])
                        * Math.sin(Math.PI * k / 6.0);
            }
            fx.glow(pts, 7, q -> ladoMax * 4.0, q -> 0.4 * p[q],
                    brasa[0], brasa[1], brasa[2], false);
            fx.nucleo(pts, 7, q -> ladoMax, q -> 0.9 * p[q],
                    FxMat.lerp(brasa[0], clara[0], 0.4), FxMat.lerp(brasa[1], clara[1], 0.4),
                    FxMat.lerp(brasa[2], clara[2], 0.4), false, true);
        }
    }

    /**
     * Moves a collectable from the centre toward its point: u starts at 0.2 and nears 1, e.g.
     * 0.911 at idade 1.
     */
    static double[] coletavelEm(double[] de, double[] para, double idade) {
        double u = 0.2 + 0.8 * (1.0 - Math.exp(-idade * 2.2));
        return new double[]{FxMat.lerp(para[0], de[0], u),
                FxMat.lerp(para[1], de[1], u),
                FxMat.lerp(para[2], de[2], u)};
    }

    /**
     * Cosmic trail: rocks fly out of a centre, collectables drift to their points, and a spark
     * cloud bursts in the first 50 s. The vein colour is set at the start and restored at the end,
     * so both calls must stay paired on every path that draws.
     */
    private static void rastroCosmico(PincelFx fx, Evento e, long agoraMs,
                                      double tempoS, Contexto ctx) {
        Rastro r = e.rastro;
        double idade = r.s.t(agoraMs);
        double dur = r.s.duracaoMs / 1000.0;
        if (idade < -0.02) return;
        double id = Math.max(0.0, idade);
        double vida = 1.0 - FxMat.ss(dur - 30.0, dur, id);
        double grito = FxMat.eout(Math.min(1.0, id / 0.2));
        double[] pos = {r.s.x, r.s.y, r.s.z};
        double[] olho = fx.olho();
        int passo = fx.passo();
        // Rock count is capped by the 320-entry field; passo from the brush thins both loops.
        int datTron = Math.min(r.campo, rochas().length);
        if (r.quadroCampo == null) r.quadroCampo = quadroCampo(pos, olho);
        fx.corVeias(0.85, 0.74, 1.0);

        fx.luzLascas(new double[]{0.11, 0.10, 0.17}, new double[]{0.90, 0.82, 1.15},
                null, new double[]{0, 0, 0}, new double[]{pos[0], pos[1], pos[2], 1.0},
                0.45 + 0.55 * Math.exp(-id * 0.16));
        double abrir = (0.15 + 0.85 * Math.exp(-id * 0.16)) * grito * vida;
        for (int i = 0; i < datTron; i += passo) {
            double[] rpo = rochas()[i];
            double[] rp = rochaEm(rpo, pos, r.quadroCampo, id);
            double dRocha = FxMat.dist(rp, olho);
            // Rocks more than 600 units from the eye are skipped.
            if (dRocha > 600.0) continue;
            double tam = rpo[6];
            double mag = 6.28 * tam + 2.0 * tam * (1.0 - Math.exp(-id * 1.5)) / 1.5;
            double giro = id * 0.12;
            double a = mag + giro;
            double rx = Math.sin(a * 0.5), ry = Math.cos(a * 0.5);
            // Rocks fade out when they come near the eye, over distances from tam × 0.9 + 2 to tam
            // × 1.4 + 10.
            double receb = tam * grito * vida *
                    FxMat.ss(tam * 0.9 + 2.0, tam * 1.4 + 10.0, dRocha);
            fx.lasca(rp[0], rp[1], rp[2], receb,
                    rpo[7] * rx, rpo[8] * rx, rpo[9] * rx, ry,
                    rpo[11], rpo[12], rpo[13], rpo[10], false);
            // Only rocks larger than 1.2 with value [10] of at least 0.56 get cracks.
            if (tam > 1.2 && rpo[10] >= 0.56) {
                fendasDaRocha(fx, rp, receb, rpo, i, rx, ry, abrir *
                        (0.65 + 0.35 * Math.sin(tempoS * 2.2 + rpo[10] * 30.0)), olho);
            }
        }

        // Beam fade-in counts from coletaMs rather than the session start.
        double corre = (agoraMs - r.coletaMs) / 1000.0;
        for (int i = 0; i < r.d.length; i++) {
            if (i == r.coletado) continue;
            double[] pt = r.d[i];
            double[] pp = coletavelEm(pt, pos, id);
            double puxad = i == r.alvo ? 1.0 - r.prog : 1.0;
            double a = i * 1.7 + id * 0.2, rx = Math.sin(a * 0.5), ry = Math.cos(a * 0.5);
            fx.lasca(pp[0], pp[1], pp[2],
                    (1.4 + 0.6 * FxMat.hash1(i, 196)) * grito * vida *
                            (i == r.alvo ? Math.max(0.20, puxad) : 1.0),
                    0.30 * rx, 0.50 * rx, 0.81 * rx, ry, 1.0, 0.80, 1.0, 0.60 + i * 0.03, false);
            // Cosmic beams also need collection enabled and a stage, because the beam belongs to
            // the stage.
            if (r.coleta && !r.semVez && e.palco != null) {
                double nasce = FxMat.ss(0.55 + i * 0.09, 1.15 + i * 0.09, corre);
                if (nasce > 0.002 && puxad > 0.002) {
                    e.palco.feixe(fx, pp[0], pp[1], pp[2], pt[3] * nasce * puxad,
                            (0.55 + 0.45 * puxad) * vida, i, tempoS, true);
                }
            }
        }

        if (id < 50.0) {
            final double[] luar = PalcoMundo.VAZIO_BRILHO;
            final double[] limpa = PalcoMundo.VAZIO_CLARO;
            // The cloud radius grows toward 1/1.3 of full scale, and the alpha peaks early, then
            // decays with e^{−0.11·id}.
            double raio = (1.0 - Math.exp(-id * 1.3)) / 1.3;
            double voa = Math.min(1.0, id * 6.0) * Math.exp(-id * 0.11);
            for (int i = 0; i < 300; i += passo) {
                double z = FxMat.hash1(i, 192) * 2 - 1;
                double tt = FxMat.hash1(i, 191) * 6.2832;
                // Points are on a sphere squashed to 0.8 in y, with sqrt of a hash for the radius;
                // hash above 0.6 picks the clear colour.
                double s = Math.sqrt(1 - z * z);
                double rr = Math.sqrt(FxMat.hash1(i, 193)) * 177.0 * (0.25 + 0.90 * raio);
                double[] c = FxMat.hash1(i, 195) > 0.6 ? limpa : luar;
                fx.ponto(pos[0] + s * Math.cos(tt) * rr,
                        pos[1] + z * 0.8 * rr,
                        pos[2] + s * Math.sin(tt) * rr,
                        c[0], c[1], c[2],
                        voa * (0.55 + 0.45 * Math.sin(tempoS * 2.0 + FxMat.hash1(i, 194) * 6.28)),
                        (0.08 + FxMat.hash1(i, 197) * 0.34) * 2.2);
            }
        }

        if (r.coletado >= 0 && r.coletado < r.d.length) {
            brilhoDaColeta(fx, r, r.d[r.coletado][1] + 0.6, agoraMs, tempoS, ctx.mao,
                    new double[]{0.66, 0.54, 1.0}, new double[]{0.86, 0.80, 1.0});
        }
        fx.corVeias(1.0, 0.45, 0.10);
    }

    /**
     * Height 2.2 gives scale 1, 8.8 gives 4, and anything past 13.2 is clamped to 6, as is
     * anything below 2.2 to 1.
     */
    public static double escalaCorpo(double altura) {
        return FxMat.clamp(altura / 2.2, 1.0, 6.0);
    }

    /**
     * Chooses a current's end point from the visual points, falling back to the raw points and
     * then to the given default. floorMod wraps any index: alvo −1 with 3 points picks point 2.
     */
    static double[] alvoCorrente(Golpe g, CorrentesFx.Corrente c, double[] corpo) {
        double[][] pontos = g.pontosVis != null ? g.pontosVis : g.pontos;
        if (pontos == null || pontos.length == 0) return corpo;
        return pontos[Math.floorMod(c.alvo, pontos.length)];
    }

    /**
     * A positive esc from the message overrides the height-derived scale.
     */
    static double escalaGolpe(Golpe d) {
        return d.esc > 0 ? d.esc : escalaCorpo(d.altura);
    }

    /**
     * Returns a fresh array from the session position when no live position is set.
     */
    static double[] corpoGolpe(Golpe d) {
        return d.vivo != null ? d.vivo : new double[]{d.s.x, d.s.y, d.s.z};
    }

    /**
     * Default node sits above and behind the body; with scale 1 and body (0, 64, 0) it is (−0.9,
     * 72.4, −2.9).
     */
    static double[] noGolpe(Golpe d) {
        if (d.no != null) return d.no;
        double[] corpo = corpoGolpe(d);
        double k = escalaGolpe(d);
        return new double[]{corpo[0] - 0.9 * k, corpo[1] + 8.4 * k, corpo[2] - 2.9 * k};
    }

    /**
     * alvoF ≥ 0 picks a height fraction: altura 2.2 and alvoF 0.5 land at body y + 1.1. Otherwise
     * it uses 93% of the height with a small scaled offset.
     */
    static double[] contatoGolpe(Golpe d) {
        double[] corpo = corpoGolpe(d);
        if (d.alvoF >= 0) return new double[]{corpo[0], corpo[1] + d.altura * d.alvoF, corpo[2]};
        double k = escalaGolpe(d);
        return new double[]{corpo[0] - 0.15 * k, corpo[1] + d.altura * 0.93, corpo[2] - 0.2 * k};
    }

    /**
     * World strike: charge, spear launch, then impact at release time plus lancaS. The universal
     * category uses golpeUniversal instead.
     */
    private static void golpe(PincelFx fx, Evento e, long agoraMs, double tempoS) {
        Golpe d = e.golpe;
        if (d.tom.universal) {
            golpeUniversal(fx, d, agoraMs);
            return;
        }
        Sessao s = d.s;
        double t = s.t(agoraMs);
        double k = escalaGolpe(d);
        // Without a release, a quarter of Double.MAX_VALUE keeps impacto finite after adding
        // lancaS, so the impact branches never fire.
        double soltoS = d.soltaMs >= 0 ? (d.soltaMs - s.inicioMs) / 1000.0 : Double.MAX_VALUE / 4;
        double impacto = soltoS + d.lancaS;
        // Charge saturates after 6 s.
        double carga = FxMat.sat(t / 6.0);
        double[] corpo = corpoGolpe(d);
        double[] no = noGolpe(d);
        double[] contato = contatoGolpe(d);
        double atamanha = FxMat.ss(0.0, 0.9, carga);
        double aperta = FxMat.ss(impacto - 0.3, impacto, t);
        // After impact, currents decay with a 0.12 s time constant.
        double solta = t > impacto ? Math.exp(-(t - impacto) / 0.12) : 1.0;
        double vivo = solta * (1.0 - aperta * 0.75);
        for (CorrentesFx.Corrente c : d.correntes) {
            CorrentesFx.corrente(fx, c, alvoCorrente(d, c, no), d.tom, vivo, tempoS);
        }
        if (t <= impacto + 0.2) {
            CorrentesFx.lancaMundial(fx, no, contato, k, atamanha, aperta, solta, tempoS);
        }
        // The node marker is drawn only when no target points were sent.
        if (d.pontos == null) CorrentesFx.no(fx, no, d.tom, k, atamanha, aperta, tempoS);
        if (t > impacto) {
            CorrentesFx.impacto(fx, e.palco != null ? e.palco.T : null,
                    corpo, contato, d.tom, t - impacto, k);
        }
    }

    /**
     * Charge end in seconds: the release time if known, otherwise segMax, default 7.7 s.
     */
    static double fimCargaU(Golpe d) {
        return d.soltaMs >= 0 ? (d.soltaMs - d.s.inicioMs) / 1000.0 : d.s.num("segMax", 7700) / 1000.0;
    }

    /**
     * Spear segment {tail, tip, {force}} for the universal strike, or null once launch time has
     * passed. s rescales fixed timings to the charge length, so a 7.7 s charge gives s = 1.
     */
    static double[][] lancaU(Golpe d, double t) {
        double carga = fimCargaU(d);
        double s = carga / 7.7;
        if (t >= carga + d.lancaS) return null;
        double[] no = noGolpe(d);
        double[] alvo = contatoGolpe(d);
        double[] dir = FxMat.norm(alvo[0] - no[0], alvo[1] - no[1], alvo[2] - no[2]);
        double[] de = new double[3];
        double[] a = new double[3];
        // Length is 86% of the node-to-target distance, at least 7 times the scale; e.g. distance
        // 20 at scale 1 gives 17.2.
        double total = Math.max(FxMat.dist(no, alvo) * 0.86, 7.0 * escalaGolpe(d));
        // While charging, the spear is centred on the node along the aim direction, and only its
        // force grows.
        if (t < carga) {
            double gira = 4.6 * s;
            double move = FxMat.ss(3.5 * s, carga - 0.3, t)
                    * 0.92 + 0.08 * FxMat.ss(gira, carga, t);
            for (int i = 0; i < 3; i++) {
                a[i] = no[i] + dir[i] * total * 0.5;
                de[i] = no[i] - dir[i] * total * 0.5;
            }
            return new double[][]{de, a, {move}};
        }
        // During launch, the tip eases to the target by cai^2.3 and the tail shortens by up to
        // 46%.
        double cai = FxMat.sat((t - carga) / d.lancaS);
        double uu = Math.pow(cai, 2.3);
        for (int i = 0; i < 3; i++) {
            a[i] = FxMat.lerp(no[i] + dir[i] * total * 0.5, alvo[i], uu);
            de[i] = a[i] - dir[i] * total * (1.0 - 0.46 * cai);
        }
        return new double[][]{de, a, {1.0}};
    }

    /**
     * Universal strike. Time is stretched so motion slows to 34% between gira and the charge end:
     * with charge 7.7 and t 6, esticaT = 4.6 + 1.4 × 0.34 = 5.076, and after the charge it resumes
     * at full rate from 5.654.
     */
    private static void golpeUniversal(PincelFx fx, Golpe d, long agoraMs) {
        double t = d.s.t(agoraMs);
        double carga = fimCargaU(d);
        double gira = 4.6 * carga / 7.7;
        double brilha = carga + d.lancaS;
        // Scale is reduced to a 0.35 to 1 range for this variant.
        double k = FxMat.clamp(escalaGolpe(d) / 6.0, 0.35, 1.0);
        double esticaT = t < gira ? t : t < carga
                ? gira + (t - gira) * 0.34
                : gira + (carga - gira) * 0.34 + (t - carga);
        double[] no = noGolpe(d);
        double[] alvo = contatoGolpe(d);
        double[][] seg = lancaU(d, t);
        if (seg != null) {
            double[] de = seg[0];
            double[] a = seg[1];
            double[] dir = FxMat.norm(alvo[0] - no[0], alvo[1] - no[1], alvo[2] - no[2]);
            double forca = seg[2][0];
            double larg = FxMat.lerp(0.9, 3.7, forca) * k;
            // The target marker is shown only when the message gave an explicit scale.
            if (d.esc > 0) {
                double aperta = FxMat.ss(gira, brilha, t);
                double some = t >= carga ? 0.35 : 1.0;
                double n = (16.0 + 22.0 * aperta * some) * k;
                double g = (26.0 + 24.0 * aperta) * k;
                fx.sprite(alvo[0], alvo[1], alvo[2], n, n, 0, 0.5, 0.38, 1.0, 0.7 * some);
                fx.ponto(alvo[0], alvo[1], alvo[2], 1.0, 0.97, 1.0, 1.0,
                        (3.0 + 3.0 * aperta * some) * k);
                fx.estrela(alvo[0], alvo[1], alvo[2], g, g, t * 0.4,
                        0.80, 0.72, 1.0, 0.75 * some);
            }
            if (t < carga) {
                for (CorrentesFx.Corrente c : d.correntes) {
                    CorrentesFx.corrente(fx, c, alvoCorrente(d, c, de), d.tom, 1.0, esticaT);
                }
            }
            CorrentesFx.lancaUniversal(fx, de, a, forca, larg, esticaT, 1.0);
            // After release, 13 trail points stretch back from the tail by 16 × st × k per step,
            // with a bright glow only during the first 0.18 s.
            if (t >= carga) {
                double st = FxMat.sat((t - carga) / d.lancaS);
                double[][] r = new double[13][3];
                for (int i = 0; i < r.length; i++) {
                    for (int j = 0; j < 3; j++) {
                        r[i][j] = de[j] - dir[j] * i * 16.0 * st * k;
                    }
                }
                if (t < carga + 0.18) {
                    fx.glow(r, 13, q -> 6.0 * k * (1.0 - q / 12.0), q -> 0.2, 0.66, 0.54, 1.0, false);
                }
                fx.nucleo(r, 13, q -> 1.1 * k * (1.0 - q / 12.0), q -> 0.7,
                        0.34, 0.31, 0.46, false, true);
            } else {
                // Between gira and the charge end, up to 44 particles cycle around the node.
                if (t >= gira) {
                    double esc = FxMat.ss(gira, carga, t);
                    double[] tinta = FxMat.hexL(0xA78BFF);
                    for (int i = 0; i < 44; i += fx.passo()) {
                        double sub = (esticaT * (0.3 + FxMat.hash1(i, 184) * 0.4)
                                + FxMat.hash1(i, 185)) % 1.0;
                        double espalha = (1.0 - sub * sub);
                        fx.ponto(no[0] + (FxMat.hash1(i, 181) * 180.0 - 79.0) * k * espalha,
                                no[1] + (FxMat.hash1(i, 182) * 90.0 - 54.0) * k * espalha,
                                no[2] + (FxMat.hash1(i, 183) * 160.0 - 88.0) * k * espalha,
                                tinta[0], tinta[1], tinta[2],
                                0.50 * esc * Math.sin(sub * Math.PI),
                                0.12 + 0.14 * FxMat.hash1(i, 186));
                    }
                }
            }
        }
        // The impact burst starts at charge end plus lancaS and runs whether or not the spear is
        // still drawn.
        if (t >= brilha) CorrentesFx.impactoUniversal(fx, alvo, no, t - brilha, k);
    }

    /**
     * Darkening for one event. Only the first present slot counts, in the order trail, strike,
     * fall, crater. A cosmic trail or a universal strike gives 0.
     */
    public static double escuro(Evento e, long agoraMs) {
        if (e.rastro != null) {
            return e.rastro.espaco ? 0.0
                    : FxMat.lerp(0.58, 0.0, FxMat.ss(0.05, 1.5, e.rastro.s.t(agoraMs)));
        }
        if (e.golpe != null) {
            if (e.golpe.tom.universal) return 0.0;
            Sessao s = e.golpe.s;
            double t = s.t(agoraMs);
            // Without a release, the world strike darkens from 0.12 toward 0.36 over 8 s.
            double soltoS = e.golpe.soltaMs >= 0 ? (e.golpe.soltaMs - s.inicioMs) / 1000.0 : 8.0;
            return FxMat.lerp(0.12, 0.36, FxMat.ss(0.0, soltoS, t));
        }
        if (e.queda != null) {
            Sessao s = e.queda;
            double t = s.t(agoraMs);
            double impactoS = s.num("imp", 2250) / 1000.0;
            double cratS = s.num("crat", 5050) / 1000.0;
            double esfria = 10.0;
            if (t < impactoS) return 0.0;
            // Fall: 0 in the air, rising to 0.62 after impact, then 0.68 to 0.70 until 10 s, then
            // easing to 0.12 by 13 s.
            if (t < cratS) return 0.62 * FxMat.su((t - impactoS) / 2.6);
            if (t < esfria) return FxMat.lerp(0.68, 0.70, FxMat.sat((t - cratS) / (esfria - cratS)));
            return FxMat.lerp(0.70, 0.12, FxMat.ss(esfria, esfria + 3.0, t));
        }
        if (e.cratera != null) return 0.12;
        return 0.0;
    }

    /**
     * Full weight up to raio + 16, fading over the band to raio + 80.
     */
    public static double pesoZona(double dist, double raio) {
        return 1.0 - FxMat.ss(raio + 16, raio + 80, dist);
    }
}
