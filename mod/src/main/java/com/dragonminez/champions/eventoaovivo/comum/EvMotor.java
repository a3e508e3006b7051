/*
 * Samples an EvRoteiro script at a time t and packs everything active at that moment into one
 * Amostra: section, beat, camera shot, transition, world animation values, HUD elements, body
 * clip, interactive segment, music time, rifts, setups and the current anticipation. amostrar is
 * the entry point and fills each part through the static helpers, many of which scan a script list
 * for entries whose half-open window [de, ate) contains t and express progress as u clamped to
 * 0..1. The helpers share no state, so each call builds a fresh snapshot. Each holder's achatar
 * writes its values into one insertion-ordered map under prefixed keys, with list items indexed as
 * name[i]. antecipa reads the rift list that fendas builds, so amostrar computes rifts before the
 * anticipation.
 */
package com.dragonminez.champions.eventoaovivo.comum;

import com.dragonminez.champions.transformation.motor.TfBase;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EvMotor {
    private EvMotor() {}

    /**
     * Samples keyframe table k at t through TfBase.amostra, but returns padrao when the table is
     * null or has no rows, so a track the script omits yields a constant.
     */
    static double am(double[][] k, double t, double padrao) {
        return (k != null && k.length > 0) ? TfBase.amostra(k, t) : padrao;
    }

    /**
     * Missing tracks read as 0 here; callers that need another resting value, such as brightness 1
     * or twelve candles, use the three-argument form.
     */
    static double am(double[][] k, double t) {
        return am(k, t, 0.0);
    }

    public static double curva(double[][] k, double t, double padrao) {
        return am(k, t, padrao);
    }

    /**
     * Fade-in and fade-out of f at both edges of [de, ate], clamped to 0..1. Example: de=10,
     * ate=20, f=0.25; t=10.1 gives min(0.4, 39.6)=0.4, and t=15 gives min(20, 20), clamped to 1.
     */
    static double janelaAlfa(double de, double ate, double t, double f) {
        return TfBase.clamp(Math.min((t - de) / f, (ate - t) / f), 0.0, 1.0);
    }

    /**
     * Active beat copied from the script, with u the clamped progress through [de, ate).
     */
    public record Beat(String id, String ato, String nome, String modo, String espaco, String cenario, String corpo, double u, double de, double ate) {

        void achatar(String pr, Map<String, Object> o) {
            EvJson.achatar(pr, EvJson.mapa("id", id, "ato", ato, "nome", nome, "modo", modo,
                    "espaco", espaco, "cenario", cenario, "corpo", corpo, "u", u, "de", de, "ate", ate), o);
        }
    }

    /**
     * Camera state for one shot at one time. plano fills pos and alvo for "livre" shots, and pos
     * plus the raw alvoCru for "orbita" shots; other shot types leave them null. During a blend,
     * antes holds the previous shot sampled at the same t and k holds its eased weight; k stays
     * NaN otherwise.
     */
    public static final class Cam {
        public String plano;
        public double u;
        public double fov;
        public double de, ate;
        public JsonElement fovLista;
        /**
         * Optional shot keys listed in COPIA, stored as raw JSON and read through num, sim, texto
         * and vetor.
         */
        public final Map<String, JsonElement> extra = new LinkedHashMap<>();
        public double[] pos;
        public double[] alvo;
        public JsonElement alvoCru;
        public Cam antes;
        public double k = Double.NaN;

        /**
         * Only a JSON number counts, so a string such as "3" or a missing key yields padrao.
         */
        public double num(String chave, double padrao) {
            JsonElement e = extra.get(chave);
            return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : padrao;
        }

        /**
         * True only for a JSON boolean true; the string "true" or the number 1 give false.
         */
        public boolean sim(String chave) {
            JsonElement e = extra.get(chave);
            return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
        }

        /**
         * Any primitive is returned through getAsString, so the number 2 becomes "2"; arrays,
         * objects, JSON null and missing keys give null.
         */
        public String texto(String chave) {
            JsonElement e = extra.get(chave);
            return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
        }

        public double[] vetor(String chave) {
            return EvJson.vetor(extra.get(chave));
        }

        /**
         * Prefers the computed target of a "livre" shot and otherwise parses the raw orbit target.
         */
        public double[] alvo() {
            return alvo != null ? alvo : EvJson.vetor(alvoCru);
        }

        void achatar(String pr, Map<String, Object> o) {
            o.put(EvJson.p(pr, "plano"), plano);
            o.put(EvJson.p(pr, "u"), u);
            // A fov list from the script replaces the scalar fov under the same key.
            if (fovLista != null) EvJson.achatarJson(EvJson.p(pr, "fov"), fovLista, o);
            else o.put(EvJson.p(pr, "fov"), fov);
            o.put(EvJson.p(pr, "de"), de);
            o.put(EvJson.p(pr, "ate"), ate);
            for (Map.Entry<String, JsonElement> e : extra.entrySet()) {
                EvJson.achatarJson(EvJson.p(pr, e.getKey()), e.getValue(), o);
            }
            if (pos != null) EvJson.achatar(EvJson.p(pr, "pos"), pos, o);
            if (alvo != null) EvJson.achatar(EvJson.p(pr, "alvo"), alvo, o);
            // alvo and alvoCru write under the same key; plano sets only one of them per shot.
            if (alvoCru != null) EvJson.achatarJson(EvJson.p(pr, "alvo"), alvoCru, o);
            // The previous shot nests under "antes"; plano never sets antes on the shot it
            // returns, so the nesting is one level deep.
            if (antes != null) antes.achatar(EvJson.p(pr, "antes"), o);
            // k is written only while a blend is in progress.
            if (!Double.isNaN(k)) o.put(EvJson.p(pr, "k"), k);
        }
    }

    public record FendaT(String id, String tema, String destino, double[] pos, double tam, boolean chao, boolean tela) {}

    /**
     * Transition chosen for the current time. u is signed: it runs from -1 to 0 across the antes
     * window before the cut at t and from 0 to 1 across the depois window after it.
     */
    public record Trans(String dispositivo, double t, String de, String para, double u, double antes, double depois, String mascara, String cortina,
                        double clarao, double aberracao, double forca, double graus, String eixo, double lento, String borrao, double soco, double congela,
                        FendaT fenda) {

        void achatar(String pr, Map<String, Object> o) {
            EvJson.achatar(pr, EvJson.mapa("dispositivo", dispositivo, "t", t, "de", de, "para", para,
                    "u", u, "antes", antes, "depois", depois, "mascara", mascara, "cortina", cortina,
                    "clarao", clarao, "aberracao", aberracao, "forca", forca, "graus", graus, "eixo", eixo,
                    "lento", lento, "borrao", borrao, "soco", soco, "congela", congela), o);
            // The rift is nested under "fenda" only when the transition carries one.
            if (fenda != null) EvJson.achatar(EvJson.p(pr, "fenda"), EvJson.mapa("id", fenda.id, "tema", fenda.tema,
                    "destino", fenda.destino, "pos", fenda.pos, "tam", fenda.tam, "chao", fenda.chao, "tela", fenda.tela), o);
        }
    }

    public record OndaS(String tipo, double tl, double n) {}

    /**
     * tl is the time since the segment started, virou flags that the turn point has been passed,
     * and soltar stays null when the segment has no release window.
     */
    public record InterS(String id, double tl, double de, double ate, boolean virou, OndaS onda, Boolean soltar) {

        void achatar(String pr, Map<String, Object> o) {
            EvJson.achatar(pr, EvJson.mapa("id", id, "tl", tl, "de", de, "ate", ate, "virou", virou), o);
            if (onda != null) EvJson.achatar(EvJson.p(pr, "onda"), EvJson.mapa("tipo", onda.tipo, "tl", onda.tl, "n", onda.n), o);
            // soltar is written only when the script defines a release window, so absent and false
            // stay distinct in the output.
            if (soltar != null) o.put(EvJson.p(pr, "soltar"), soltar);
        }
    }

    /**
     * World animation values for one time. The f* values are sampled only when temFenda is set,
     * and the reiFim* values only when temReiFim is set; otherwise they keep their field defaults.
     */
    public static final class MundoS {
        public double dessatura, rachaduras;
        public boolean temFenda;
        public double fAbre, fGalhos, fVento, fDestrocos, fMaos, fLuaVira, fOnda;
        public double luaBrilho, luaOlhos, luaBoca;
        public double velas, reiSobe, reiAsas, reiPalma, reiMao, reiVisivel, esfVisivel, esfAlinha, almas, pista, inclina, giro, correntes, planetasLuz,
                dragSobe, dragCabeca, dragOuro, dragAnel, genkiRaio, genkiLancada, reinoLuzes, letterbox, clarao, fase;
        public double dragEnrola, dragColuna, dragInspira, genkiEmpurra, tremor;
        /**
         * The initial 12 for reiFimVelas matches the default amostrar passes for that track, so
         * the value is 12 whether the track is unsampled or empty.
         */
        public double reiFimRacha, reiFimVelas = 12, reiFimAjoelha, reiFimSorri, reiFimErgue;
        public boolean temReiFim;

        void achatar(String pr, Map<String, Object> o) {
            // Output keys group fields into nested maps, so dragSobe goes to map "dragao" under
            // "sobe". The "fenda" and "reiFim" groups are null when their flag is off.
            Map<String, Object> m = EvJson.mapa(
                    "dessatura", dessatura,
                    "rachaduras", rachaduras,
                    "fenda", temFenda ? EvJson.mapa("abre", fAbre, "galhos", fGalhos, "vento", fVento,
                            "destrocos", fDestrocos, "maos", fMaos, "luaVira", fLuaVira, "onda", fOnda) : null,
                    "lua", EvJson.mapa("brilho", luaBrilho, "olhos", luaOlhos, "boca", luaBoca),
                    "velas", velas,
                    "rei", EvJson.mapa("sobe", reiSobe, "asas", reiAsas, "palma", reiPalma, "mao", reiMao, "visivel", reiVisivel),
                    "esferas", EvJson.mapa("visivel", esfVisivel, "alinha", esfAlinha),
                    "almas", almas,
                    "pista", pista,
                    "inclina", inclina,
                    "giro", giro,
                    "correntes", correntes,
                    "planetas", EvJson.mapa("luz", planetasLuz),
                    "dragao", EvJson.mapa("sobe", dragSobe, "cabeca", dragCabeca, "ouro", dragOuro, "anel", dragAnel, "enrola", dragEnrola, "coluna", dragColuna, "inspira", dragInspira),
                    "genki", EvJson.mapa("raio", genkiRaio, "lancada", genkiLancada, "empurra", genkiEmpurra),
                    "tremor", tremor,
                    "reiFim", temReiFim ? EvJson.mapa("racha", reiFimRacha, "velas", reiFimVelas, "ajoelha", reiFimAjoelha, "sorri", reiFimSorri, "ergue", reiFimErgue) : null,
                    "reino", EvJson.mapa("luzes", reinoLuzes),
                    "letterbox", letterbox,
                    "clarao", clarao,
                    "fase", fase);
            EvJson.achatar(pr, m, o);
        }
    }

    /**
     * alfa fades over 0.3 at both ends of the prompt window, tl is the elapsed time and dur is the
     * window length.
     */
    public record PromptS(JsonElement txt, JsonElement sub, JsonElement metro, boolean destaque, boolean janela, boolean sobe, double alfa, double tl, double dur) {}

    public record ZonaS(JsonElement lista, JsonElement i, JsonElement tipo, double alfa, double tl, double dur) {}

    /**
     * HUD state for one time. efeitosNum and efeitosTipo are parallel lists, and zonas may hold
     * null for zones with nothing visible.
     */
    public static final class HudS {
        public boolean temContagem;
        public double restante;
        public int relogio;
        public JsonElement legQuem, legTxt, legChave;
        public double legAlfa;
        public boolean temLegenda;
        public final List<PromptS> prompts = new ArrayList<>();
        public boolean temCartao;
        public JsonElement caTipo, caTitulo, caSub;
        public double caAlfa, caTl, caDur;
        /**
         * Each entry is {u, tl, forca} for the effect whose type sits at the same index in
         * efeitosTipo, so both lists must grow together.
         */
        public final List<double[]> efeitosNum = new ArrayList<>();
        public final List<String> efeitosTipo = new ArrayList<>();
        public final Map<String, ZonaS> zonas = new LinkedHashMap<>();

        void achatar(String pr, Map<String, Object> o) {
            // The countdown is written only before zero, when amostrar sets temContagem.
            if (temContagem) EvJson.achatar(EvJson.p(pr, "contagem"), EvJson.mapa("restante", restante, "relogio", (double) relogio), o);
            if (temLegenda) EvJson.achatar(EvJson.p(pr, "legenda"), EvJson.mapa("quem", legQuem, "txt", legTxt, "chave", legChave, "alfa", legAlfa), o);
            for (int i = 0; i < prompts.size(); i++) {
                PromptS x = prompts.get(i);
                EvJson.achatar(EvJson.p(pr, "prompts") + "[" + i + "]", EvJson.mapa("txt", x.txt, "sub", x.sub, "metro", x.metro, "destaque", x.destaque, "janela", x.janela, "sobe", x.sobe,
                        "alfa", x.alfa, "tl", x.tl, "dur", x.dur), o);
            }
            if (temCartao) EvJson.achatar(EvJson.p(pr, "cartao"), EvJson.mapa("tipo", caTipo, "titulo", caTitulo, "sub", caSub, "alfa", caAlfa, "tl", caTl, "dur", caDur), o);
            for (int i = 0; i < efeitosNum.size(); i++) {
                double[] e = efeitosNum.get(i);
                // e[0] is the progress u, e[1] the elapsed time and e[2] the strength, in the
                // order amostrar stores them.
                EvJson.achatar(EvJson.p(pr, "efeitos") + "[" + i + "]", EvJson.mapa("tipo", efeitosTipo.get(i), "u", e[0], "tl", e[1], "forca", e[2]), o);
            }
            for (var z : zonas.entrySet()) {
                ZonaS s = z.getValue();
                // hudZonas stores null for zones with no visible segment, so those keys produce no
                // output.
                if (s == null) continue;
                EvJson.achatar(EvJson.p(pr, "zonas") + "." + z.getKey(), EvJson.mapa("lista", s.lista, "i", s.i, "tipo", s.tipo,
                        "alfa", s.alfa, "tl", s.tl, "dur", s.dur), o);
            }
        }
    }

    public record CorpoS(String comportamento, String clipe, double tl, double de, double ate) {}

    /**
     * One visible rift. fase is "racha", "abre" or "fecha", and u is the progress within that
     * phase. pu and du are -1 outside the pull and inside windows. lado is -1 or +1 for the two
     * halves of a pair and NaN for a single rift.
     */
    public record FendaS(String id, String tema, String destino, double tam, double abre, double surge, double fecha, double semente, boolean chao, boolean tela,
                         boolean segura, String fase, double u, double t, double tl, String de, String para, double[] pos, double lado, double puxa, double dentro,
                         double pu, double du, double[] saida, boolean janela, double[] estagios) {

        void achatar(String pr, Map<String, Object> o) {
            // A NaN lado is written as null, so single rifts carry no side value.
            EvJson.achatar(pr, EvJson.mapa("id", id, "destino", destino, "tam", tam, "abre", abre, "surge", surge, "fecha", fecha,
                    "semente", semente, "chao", chao, "tela", tela, "segura", segura, "fase", fase, "u", u, "t", t, "tl", tl,
                    "de", de, "para", para, "tema", tema, "pos", pos, "lado", Double.isNaN(lado) ? null : lado, "puxa", puxa,
                    "dentro", dentro, "pu", pu, "du", du, "saida", saida, "janela", janela, "estagios", estagios), o);
        }
    }

    public record SetupS(String id, JsonElement evento, String tipo, JsonElement dono, double u, double tl) {}

    /**
     * alvo and olhar are either a double[] rift position or a JsonElement from a setup; alvoVetor
     * and olharVetor read both forms.
     */
    public record Antecipa(String id, Object evento, double de, double u, Object reacao, Object alvo, Object olhar, double peso, double empurra) {

        void achatar(String pr, Map<String, Object> o) {
            EvJson.achatar(pr, EvJson.mapa("id", id, "evento", evento, "de", de, "u", u, "reacao", reacao,
                    "alvo", alvo, "olhar", olhar, "peso", peso, "empurra", empurra), o);
        }

        /**
         * Returns the array as is, parses a JSON value through EvJson.vetor, and gives null for
         * anything else.
         */
        public double[] alvoVetor() {
            return alvo instanceof double[] d ? d : (alvo instanceof JsonElement e ? EvJson.vetor(e) : null);
        }

        public double[] olharVetor() {
            return olhar instanceof double[] d ? d : (olhar instanceof JsonElement e ? EvJson.vetor(e) : null);
        }
    }

    /**
     * Full snapshot at time t; tv is the slowed visual time from tempoVisual.
     */
    public static final class Amostra {
        public double t, tv;
        public String secao;
        public String cenario;
        public Beat beat;
        public Cam camera;
        public Trans transicao;
        public MundoS mundo;
        public HudS hud;
        public CorpoS corpo;
        public InterS inter;
        public Double musica;
        public final List<FendaS> fendas = new ArrayList<>();
        public final List<SetupS> setups = new ArrayList<>();
        public Antecipa antecipa;

        /**
         * Needs camera, mundo, hud and corpo to be set, as amostrar always does; the other parts
         * are optional and are left out when null or empty. The LinkedHashMap keeps the key order
         * of the calls below.
         */
        public Map<String, Object> achatar() {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("t", t);
            o.put("tv", tv);
            o.put("secao", secao);
            if (beat != null) beat.achatar("beat", o);
            o.put("cenario", cenario);
            camera.achatar("camera", o);
            if (transicao != null) transicao.achatar("transicao", o);
            mundo.achatar("mundo", o);
            hud.achatar("hud", o);
            EvJson.achatar("corpo", EvJson.mapa("comportamento", corpo.comportamento, "clipe", corpo.clipe, "tl", corpo.tl, "de", corpo.de, "ate", corpo.ate), o);
            if (inter != null) inter.achatar("inter", o);
            // musica is present only inside the music window.
            if (musica != null) o.put("musica", musica);
            for (int i = 0; i < fendas.size(); i++) fendas.get(i).achatar("fendas[" + i + "]", o);
            for (int i = 0; i < setups.size(); i++) {
                SetupS s = setups.get(i);
                EvJson.achatar("setups[" + i + "]", EvJson.mapa("id", s.id, "evento", s.evento, "tipo", s.tipo, "dono", s.dono, "u", s.u, "tl", s.tl), o);
            }
            if (antecipa != null) antecipa.achatar("antecipa", o);
            return o;
        }
    }

    /**
     * Returns the first beat in array order whose [de, ate) contains t, or -1 when none does.
     */
    static int indiceBeat(EvRoteiro.Beat[] l, double t) {
        for (int i = 0; i < l.length; i++) if (t >= l[i].de() && t < l[i].ate()) return i;
        return -1;
    }

    static int indicePlano(EvRoteiro.Plano[] l, double t) {
        for (int i = 0; i < l.length; i++) if (t >= l[i].de && t < l[i].ate) return i;
        return -1;
    }

    /**
     * Interpolates a keyed vector track. us[i][0] is the key position and vs[i] its vector. Before
     * the first key the result is vs[0], after the last key it is the last vector, and between
     * keys it is an eased mix. Example: keys 0 and 1 with u=0.5 mix vs[0] and vs[1] by ease(0.5).
     * us must have at least one row.
     */
    static double[] chaves(double[][] us, double[][] vs, double u) {
        if (u <= us[0][0]) return vs[0];
        for (int i = 1; i < us.length; i++) {
            if (u <= us[i][0]) {
                double k = TfBase.ease((u - us[i-1][0]) / Math.max(1e-6, us[i][0] - us[i-1][0]));
                return TfBase.mix(vs[i-1], vs[i], k);
            }
        }
        return vs[vs.length-1];
    }

    /**
     * Optional shot keys copied verbatim into Cam.extra whenever the shot defines them.
     */
    static final String[] COPIA = {"dist", "alt", "lado", "olhar", "jogo", "voo", "genki", "palco",
            "roloMundo", "praca", "pre", "guia", "mistura", "dirigida"};

    /**
     * Builds the camera state for shot p at time t. u is the clamped progress through the shot,
     * and the divisor is floored at 1e-6 so a zero-length shot does not divide by zero.
     */
    public static Cam plano(EvRoteiro.Plano p, double t) {
        // Example: de=4, ate=8, t=5 gives u=0.25; a t before de clamps to 0 and a t after ate
        // clamps to 1.
        double u = TfBase.clamp((t - p.de) / Math.max(1e-6, p.ate - p.de), 0.0, 1.0);
        Cam out = new Cam();
        out.plano = p.plano;
        out.u = u;
        out.fov = p.fov;
        out.de = p.de;
        out.ate = p.ate;
        // Only an array fov is kept as a list; a scalar fov stays in out.fov.
        JsonElement fl = p.cru.get("fov");
        if (fl != null && fl.isJsonArray()) out.fovLista = fl;
        for (String k : COPIA) {
            JsonElement e = p.opcional(k);
            if (e != null) out.extra.put(k, e);
        }
        if ("livre".equals(p.plano)) {
            out.pos = chaves(p.posU, p.posV, u);
            out.alvo = chaves(p.alvoU, p.alvoV, u);
        } else if ("orbita".equals(p.plano)) {
            double a = TfBase.rad(TfBase.mix(p.a0, p.a1, TfBase.ease(u)));
            double h = TfBase.mix(p.h0, p.h1, TfBase.ease(u));
            // The camera circles centro in the horizontal plane. Example: an angle of 0 gives
            // (centro[0], h, centro[2] + raio).
            out.pos = new double[]{p.centro[0] + p.raio * Math.sin(a), h, p.centro[2] + p.raio * Math.cos(a)};
            out.alvoCru = p.alvoOrbita;
        }
        return out;
    }

    public static Cam camera(EvRoteiro R, double t) {
        // Falls back to the first shot when no shot covers t, so R.camera must not be empty.
        int i = Math.max(0, indicePlano(R.camera, t));
        EvRoteiro.Plano p = R.camera[i];
        Cam out = plano(p, t);
        // Blends only when the shot has a mistura length, is not the first shot, and t is within
        // mistura of its start. The previous shot is sampled at the same t, where its u has
        // clamped to its end. Example: de=10, mistura=0.5, t=10.25 gives k=ease(0.5).
        if (p.mistura != 0 && i > 0 && (t - p.de) < p.mistura) {
            out.antes = plano(R.camera[i-1], t);
            out.k = TfBase.ease((t - p.de) / p.mistura);
        }
        return out;
    }

    /**
     * Picks the transition whose window [t - antes, t + depois) contains the time and whose cut
     * point is nearest; returns null when none qualifies.
     */
    public static Trans transicao(EvRoteiro R, double t) {
        EvRoteiro.Transicao melhor = null;
        double melhorD = 0, melhorU = 0;
        for (EvRoteiro.Transicao x : R.transicoes) {
            double antes = x.antes, depois = x.depois;
            if (t < x.t - antes || t >= x.t + depois) continue;
            double d = Math.abs(t - x.t);
            // Replaces the current pick only when d is strictly smaller, so on equal distances the
            // earlier transition in the list wins.
            if (melhor == null || !(d >= melhorD)) {
                melhor = x;
                melhorD = d;
                // Example: cut at 10 with antes=0.5 and t=9.75 gives -0.25/0.5 = -0.5; with
                // depois=0.4 and t=10.2 it gives 0.5.
                melhorU = t < x.t ? -(x.t - t) / Math.max(1e-6, antes) : (t - x.t) / Math.max(1e-6, depois);
            }
        }
        if (melhor == null) return null;
        EvRoteiro.Transicao x = melhor;
        FendaT f = x.fenda == null ? null : new FendaT(x.fenda.id(), x.fenda.tema(), x.fenda.destino(),
                x.fenda.pos(), x.fenda.tam(), x.fenda.chao(), x.fenda.tela());
        return new Trans(x.dispositivo, x.t, x.de, x.para, melhorU, x.antes, x.depois,
                x.mascara, x.cortina, x.clarao, x.aberracao, x.forca, x.graus, x.eixo, x.lento, x.borrao, x.soco, x.congela, f);
    }

    /**
     * Slow motion before a cut. For the first transition with a nonzero lento whose window [cut -
     * 2.2*lento, cut) contains t, time runs at a quarter speed from the window start. Outside any
     * such window t is returned unchanged.
     */
    public static double tempoVisual(EvRoteiro R, double t) {
        for (EvRoteiro.Transicao x : R.transicoes) {
            if (x.lento != 0) {
                double a = x.t - x.lento * 2.2;
                // Example: cut at 10 with lento=1 gives a=7.8, so t=9 maps to 7.8 + 1.2*0.25 =
                // 8.1.
                if (t >= a && t < x.t) return a + (t - a) * 0.25;
            }
        }
        return t;
    }

    /**
     * Number of lit candles. It is 0 before ignition and full from relighting on. Between those
     * points it fades out across [velasApaga0, velasApaga1], and before the fade it grows by one
     * per beat, capped at velasN.
     */
    public static double velas(EvRoteiro R, double t) {
        EvRoteiro.Mundo V = R.mundo;
        if (t < V.velasAcende) return 0.0;
        // The relight check comes before the fade, so once velasReacende is reached the fade no
        // longer applies.
        if (t >= V.velasReacende) return V.velasN;
        // Linear fade that stays at 0 after velasApaga1. Example: N=12, Apaga0=30, Apaga1=34, t=31
        // gives 12*(1-0.25)=9.
        if (t >= V.velasApaga0) return V.velasN * (1 - TfBase.clamp((t - V.velasApaga0) / Math.max(1e-6, V.velasApaga1 - V.velasApaga0), 0, 1));
        int n = 0;
        // Counts beats from 0.05 before ignition up to t. The early break relies on batidas being
        // sorted ascending. Example: beats 1, 2, 3 with ignition at 1 and t=2.5 give 2.
        for (double tb : R.batidas) {
            if (tb < V.velasAcende - 0.05) continue;
            if (tb > t) break;
            n++;
        }
        return Math.min(V.velasN, n);
    }

    /**
     * Fraction of the current gap between consecutive beats. Example: beats 1, 1.5, 2 and t=1.2
     * give 0.2/0.5 = 0.4. Before the first beat, after the last one, or with no beats, it returns
     * 0.
     */
    public static double faseBatida(EvRoteiro R, double t) {
        double[] L = R.batidas;
        if (L.length == 0 || t < L[0]) return 0.0;
        for (int i = 1; i < L.length; i++) {
            if (t < L[i]) return (t - L[i-1]) / (L[i] - L[i-1]);
        }
        return 0.0;
    }

    /**
     * Clock strikes heard by t, capped at 12. Explicit strike times are counted with a 1e-6
     * tolerance; without them, twelve evenly spaced strikes run from the start of the "relogio"
     * section to 0.
     */
    public static int badaladas(EvRoteiro R, double t) {
        double[] L = R.badaladas;
        if (L != null && L.length > 0) {
            int n = 0;
            for (double x : L) if (t >= x - 1e-6) n++;
            return Math.min(12, n);
        }
        double rs = R.secaoDe("relogio");
        // With no "relogio" section the strikes start at -12.
        if (Double.isNaN(rs)) rs = -12;
        if (t < rs) return 0;
        // The spacing is -rs/12. Example: rs=-12 gives 1 strike at t=-12, 7 at t=-6 and 12 at
        // t=-0.5.
        return (int) Math.min(12, Math.floor((t - rs) / (-rs / 12)) + 1);
    }

    /**
     * Lists the rifts visible at t, one per transition that carries a rift, active from surge
     * until fecha. A paired rift yields two entries.
     */
    public static List<FendaS> fendas(EvRoteiro R, double t) {
        List<FendaS> out = new ArrayList<>();
        for (EvRoteiro.Transicao x : R.transicoes) {
            EvRoteiro.Fenda f = x.fenda;
            if (f == null) continue;
            double fim = f.fecha();
            if (t < f.surge() || t >= fim) continue;
            double puxa = f.puxa(), den = f.dentro();
            // pu is the pull progress from puxa to the start of the inside window; it is -1 when
            // puxa is negative or t is outside that span.
            double pu = puxa >= 0 && t >= puxa && t < x.t - den
                    ? TfBase.clamp((t - puxa) / Math.max(1e-6, x.t - den - puxa), 0, 1) : -1;
            // du is the progress through the last den before the cut, or -1 when den is 0 or t is
            // outside it.
            double du = den > 0 && t >= x.t - den && t < x.t ? TfBase.clamp((t - (x.t - den)) / den, 0, 1) : -1;
            String fase = t < f.abre() ? "racha" : t < x.t ? "abre" : "fecha";
            // The phase is "racha" until abre, "abre" until the cut and "fecha" until fecha, and u
            // is normalized within that phase. Example: surge=2, abre=4, cut 8, fecha=10, t=5
            // gives "abre" with u=(5-4)/4=0.25.
            double u = "racha".equals(fase) ? (t - f.surge()) / Math.max(1e-6, f.abre() - f.surge())
                    : "abre".equals(fase) ? (t - f.abre()) / Math.max(1e-6, x.t - f.abre())
                    : (t - x.t) / Math.max(1e-6, fim - x.t);
            u = TfBase.clamp(u, 0, 1);
            // A nonzero par splits the rift into halves _a and _b, offset by -par and +par along
            // x, with lado -1 and +1.
            if (f.par() != 0) {
                // The theme is split on "|" with trailing empties kept. "x|y" gives x and y, while
                // "x" or "x|" gives x to both halves. A null theme becomes the text "undefined".
                String[] temas = String.valueOf(f.tema() == null ? "undefined" : f.tema()).split("\\|", -1);
                String ta = temas[0];
                String tb = temas.length > 1 && !temas[1].isEmpty() ? temas[1] : temas[0];
                double[] pa = {f.pos()[0] - f.par(), f.pos()[1], f.pos()[2]};
                double[] pb = {f.pos()[0] + f.par(), f.pos()[1], f.pos()[2]};
                out.add(new FendaS(f.id() + "_a", ta, f.destino(), f.tam(), f.abre(), f.surge(), fim, f.semente(),
                        f.chao(), f.tela(), f.segura(), fase, u, x.t, t - f.surge(), x.de, x.para,
                        pa, -1.0, puxa, den, pu, du, f.saida(), f.janela(), f.estagios()));
                out.add(new FendaS(f.id() + "_b", tb, f.destino(), f.tam(), f.abre(), f.surge(), fim, f.semente(),
                        f.chao(), f.tela(), f.segura(), fase, u, x.t, t - f.surge(), x.de, x.para,
                        pb, 1.0, puxa, den, pu, du, f.saida(), f.janela(), f.estagios()));
            } else {
                out.add(new FendaS(f.id(), f.tema(), f.destino(), f.tam(), f.abre(), f.surge(), fim, f.semente(),
                        f.chao(), f.tela(), f.segura(), fase, u, x.t, t - f.surge(), x.de, x.para,
                        f.pos(), Double.NaN, puxa, den, pu, du, f.saida(), f.janela(), f.estagios()));
            }
        }
        return out;
    }

    /**
     * Setups whose [de, ate) contains t, each with clamped progress u and elapsed time tl; a null
     * setup list gives an empty result.
     */
    public static List<SetupS> setups(EvRoteiro R, double t) {
        List<SetupS> out = new ArrayList<>();
        if (R.setups == null) return out;
        for (EvRoteiro.Setup x : R.setups) {
            if (t < x.de() || t >= x.ate()) continue;
            out.add(new SetupS(x.id(), x.evento(), x.tipo(), x.dono(),
                    TfBase.clamp((t - x.de()) / Math.max(1e-6, x.ate() - x.de()), 0, 1), t - x.de()));
        }
        return out;
    }

    /**
     * Chooses the anticipation with the latest start. Active "antecipacao" setups are checked
     * first; then every rift in its "abre" phase that is not a screen rift replaces the choice
     * when its abre is later. Returns null when nothing applies.
     */
    public static Antecipa antecipa(EvRoteiro R, double t, List<FendaS> F) {
        Antecipa melhor = null;
        if (R.setups != null) {
            for (EvRoteiro.Setup x : R.setups) {
                if (!"antecipacao".equals(x.tipo()) || t < x.de() || t >= x.ate()) continue;
                // The comparison is strict, so on equal starts the earlier setup stays.
                if (melhor == null || x.de() > melhor.de()) {
                    double u = TfBase.clamp((t - x.de()) / Math.max(1e-6, x.ate() - x.de()), 0, 1);
                    // Reaction, target and look are kept only when truthy, so false, 0, "" or JSON
                    // null become null.
                    Object reacao = truthy(x.reacao()) ? x.reacao() : null;
                    Object alvo = truthy(x.alvo()) ? x.alvo() : null;
                    Object olhar = truthy(x.olhar()) ? x.olhar() : null;
                    // Weight and push grow with ease(u) from zero at the setup start.
                    melhor = new Antecipa(x.id(), x.evento(), x.de(), u, reacao, alvo, olhar,
                            x.peso() * TfBase.ease(u), x.empurra() * TfBase.ease(u));
                }
            }
        }
        if (F != null) {
            for (FendaS f : F) {
                // A rift anticipation reaches toward and looks at the rift position, with weight
                // 0.5 and push 0.14, both scaled by ease(u).
                if ("abre".equals(f.fase()) && !f.tela() && (melhor == null || melhor.de() < f.abre()))
                    melhor = new Antecipa(f.id(), "fenda", f.abre(), f.u(), "alcanca", f.pos(), f.pos(),
                            0.5 * TfBase.ease(f.u()), 0.14 * TfBase.ease(f.u()));
            }
        }
        return melhor;
    }

    /**
     * Truthiness of a JSON value: null and JSON null are false, booleans are their value, numbers
     * are true unless 0 or NaN, and strings are true unless empty.
     */
    static boolean truthy(JsonElement e) {
        if (e == null || e.isJsonNull()) return false;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) {
                double v = p.getAsDouble();
                return v != 0 && !Double.isNaN(v);
            }
            return !p.getAsString().isEmpty();
        }
        // Arrays and objects count as true even when empty.
        return true;
    }

    /**
     * For each scheduled HUD zone, finds the first segment whose visible window [vis0, vis1)
     * contains t; zones without one map to null. Keys keep the schedule order.
     */
    public static Map<String, ZonaS> hudZonas(EvRoteiro R, double t) {
        Map<String, ZonaS> out = new LinkedHashMap<>();
        if (R.hud.programacao == null) return out;
        for (var z : R.hud.programacao.entrySet()) {
            EvRoteiro.Segmento seg = null;
            for (EvRoteiro.Segmento g : z.getValue()) {
                if (t >= g.vis0() && t < g.vis1()) {
                    seg = g;
                    break;
                }
            }
            if (seg == null) {
                out.put(z.getKey(), null);
                continue;
            }
            // Fades in over entra and out over sai. Example: vis0=5, vis1=9, entra=0.5, sai=1 and
            // t=5.25 give min(0.5, 3.75)=0.5.
            double alfa = TfBase.clamp(Math.min((t - seg.vis0()) / Math.max(1e-6, seg.entra()),
                    (seg.vis1() - t) / Math.max(1e-6, seg.sai())), 0, 1);
            out.put(z.getKey(), new ZonaS(seg.lista(), seg.i(), seg.tipo(), alfa, t - seg.vis0(), seg.vis1() - seg.vis0()));
        }
        return out;
    }

    /**
     * Builds the full snapshot for t. Parts are filled in order, and the anticipation comes last
     * because it reads the rifts already stored in S.fendas.
     */
    public static Amostra amostrar(EvRoteiro R, double t) {
        Amostra S = new Amostra();
        S.t = t;

        String secao = null;
        for (EvRoteiro.Secao s : R.secoes) {
            if (t >= s.de() && t < s.ate()) {
                secao = s.id();
                break;
            }
        }
        // Outside every section the name is "pre" for negative t and "fim" otherwise.
        S.secao = secao != null ? secao : (t < 0 ? "pre" : "fim");

        int ib = indiceBeat(R.beats, t);
        EvRoteiro.Beat bt = ib >= 0 ? R.beats[ib] : null;
        // The beat's window contains t, so ate > de and the progress divisor is positive.
        if (bt != null) S.beat = new Beat(bt.id(), bt.ato(), bt.nome(), bt.modo(), bt.espaco(), bt.cenario(),
                bt.corpo(), TfBase.clamp((t - bt.de()) / (bt.ate() - bt.de()), 0, 1), bt.de(), bt.ate());
        // The scene is "pre" before zero, the beat's scene inside a beat, and "real" otherwise.
        S.cenario = t < 0 ? "pre" : (bt != null ? bt.cenario() : "real");

        EvRoteiro.Inter xi = null;
        for (EvRoteiro.Inter x : R.interativos) {
            if (t >= x.de && t < x.ate) {
                xi = x;
                break;
            }
        }
        if (xi != null) {
            OndaS onda = null;
            if (xi.ondas != null) {
                EvRoteiro.Onda w = null;
                // Keeps the last wave in list order whose start has passed.
                for (EvRoteiro.Onda ond : xi.ondas) if (t >= ond.de()) w = ond;
                if (w != null) onda = new OndaS(w.tipo(), t - w.de(), w.n());
            }
            // Inside the release window [soltar[0], soltar[1]) soltar is true, outside it false;
            // it stays null when the segment has no window.
            Boolean soltar = xi.soltar != null ? (t >= xi.soltar[0] && t < xi.soltar[1]) : null;
            S.inter = new InterS(xi.id, t - xi.de, xi.de, xi.ate, xi.temVirada && t >= xi.virada, onda, soltar);
        }

        EvRoteiro.Mundo M = R.mundo;
        MundoS m = new MundoS();
        m.dessatura = am(M.dessatura, t);
        // Crack values are sampled only before t=2 and read 0 from then on.
        m.rachaduras = t < 2 ? am(M.rachaduras, t) : 0;
        m.temFenda = M.temFenda;
        if (M.temFenda) {
            m.fAbre = am(M.fAbre, t);
            m.fGalhos = am(M.fGalhos, t);
            m.fVento = am(M.fVento, t);
            m.fDestrocos = am(M.fDestrocos, t);
            m.fMaos = am(M.fMaos, t);
            m.fLuaVira = am(M.fLuaVira, t);
            m.fOnda = am(M.fOnda, t);
        }
        // Moon brightness, like planet light below, defaults to 1 when the script has no keyframes
        // for it.
        m.luaBrilho = am(M.luaBrilho, t, 1.0);
        m.luaOlhos = am(M.luaOlhos, t);
        m.luaBoca = am(M.luaBoca, t);
        // Candles follow the beat list and the candle times rather than a keyframe track.
        m.velas = velas(R, t);
        m.reiSobe = am(M.reiSobe, t);
        m.reiAsas = am(M.reiAsas, t);
        m.reiPalma = am(M.reiPalma, t);
        m.reiMao = am(M.reiMao, t);
        m.reiVisivel = am(M.reiVisivel, t);
        m.esfVisivel = am(M.esfVisivel, t);
        m.esfAlinha = am(M.esfAlinha, t);
        m.almas = am(M.almasAparece, t);
        m.pista = am(M.pista, t);
        m.inclina = am(M.inclina, t);
        m.giro = am(M.giro, t);
        m.correntes = am(M.correntes, t);
        m.planetasLuz = am(M.planetasLuz, t, 1.0);
        m.dragSobe = am(M.dragSobe, t);
        m.dragCabeca = am(M.dragCabeca, t);
        m.dragOuro = am(M.dragOuro, t);
        m.dragAnel = am(M.dragAnel, t);
        m.genkiRaio = am(M.genkiRaio, t);
        m.genkiLancada = am(M.genkiLancada, t);
        m.reinoLuzes = am(M.reinoLuzes, t);
        m.dragEnrola = am(M.dragEnrola, t);
        m.dragColuna = am(M.dragColuna, t);
        m.dragInspira = am(M.dragInspira, t);
        m.genkiEmpurra = am(M.genkiEmpurra, t);
        m.tremor = am(M.tremor, t);
        m.temReiFim = M.temReiFim;
        if (M.temReiFim) {
            m.reiFimRacha = am(M.reiFimRacha, t);
            m.reiFimVelas = am(M.reiFimVelas, t, 12);
            m.reiFimAjoelha = am(M.reiFimAjoelha, t);
            m.reiFimSorri = am(M.reiFimSorri, t);
            m.reiFimErgue = am(M.reiFimErgue, t);
        }
        m.letterbox = am(M.letterbox, t);
        m.clarao = am(M.clarao, t);
        m.fase = faseBatida(R, t);
        S.mundo = m;

        HudS h = new HudS();
        // The countdown shows only before zero. restante is the time left, so t=-3.5 gives 3.5.
        if (t < 0) {
            h.temContagem = true;
            h.restante = -t;
            h.relogio = badaladas(R, t);
        }
        EvRoteiro.Hud H = R.hud;
        for (EvRoteiro.Legenda l : H.legendas) {
            if (t >= l.de() && t < l.ate()) {
                h.temLegenda = true;
                h.legQuem = l.quem();
                h.legTxt = l.txt();
                h.legChave = l.chave();
                // Only the first active caption is shown, fading over 0.25 at both ends.
                h.legAlfa = janelaAlfa(l.de(), l.ate(), t, 0.25);
                break;
            }
        }
        // Every active prompt is shown, each fading over 0.3.
        for (EvRoteiro.Prompt pr : H.prompts) {
            if (t >= pr.de() && t < pr.ate()) h.prompts.add(new PromptS(pr.txt(), pr.sub(), pr.metro(), pr.destaque(),
                    pr.janela(), pr.sobe(), janelaAlfa(pr.de(), pr.ate(), t, 0.3), t - pr.de(), pr.ate() - pr.de()));
        }
        // Only the first active card is shown.
        for (EvRoteiro.Cartao c : H.cartoes) {
            if (t >= c.de() && t < c.ate()) {
                h.temCartao = true;
                h.caTipo = c.tipo();
                h.caTitulo = c.titulo();
                h.caSub = c.sub();
                h.caAlfa = janelaAlfa(c.de(), c.ate(), t, 0.3);
                h.caTl = t - c.de();
                h.caDur = c.ate() - c.de();
                break;
            }
        }
        for (EvRoteiro.Efeito e : H.efeitos) {
            if (t >= e.t() && t < e.t() + e.dur()) {
                // Stores {progress, elapsed, strength}. The window [t, t+dur) is empty unless dur
                // > 0, so the division only runs with a positive dur.
                h.efeitosNum.add(new double[]{(t - e.t()) / e.dur(), t - e.t(), e.forca()});
                h.efeitosTipo.add(e.tipo());
            }
        }
        S.hud = h;

        if (bt != null) {
            // The body behaviour maps to a clip through corpoClipe, falling back to "base.idle".
            String clipe = R.corpoClipe.containsKey(bt.corpo()) ? R.corpoClipe.get(bt.corpo()) : "base.idle";
            S.corpo = new CorpoS(bt.corpo(), clipe, t - bt.de(), bt.de(), bt.ate());
        } else {
            // Without a beat, the body uses "pre" or "real" with the idle clip, tl equal to t and
            // a fixed window from -20 to 0.
            S.corpo = new CorpoS(t < 0 ? "pre" : "real", "base.idle", t, -20, 0);
        }

        S.tv = tempoVisual(R, t);
        S.camera = camera(R, t);
        S.transicao = transicao(R, t);
        // Music time equals t inside [0, fimMusica) and is null elsewhere.
        S.musica = (t >= 0 && t < R.fimMusica) ? t : null;
        S.fendas.addAll(fendas(R, t));
        // h is the same object already stored in S.hud, so adding zones here still reaches the
        // snapshot.
        h.zonas.putAll(hudZonas(R, t));
        S.setups.addAll(setups(R, t));
        // Must follow the fendas step above, since a rift in its "abre" phase can take over the
        // anticipation.
        S.antecipa = antecipa(R, t, S.fendas);
        return S;
    }
}
