/*
 * Parses a JSON cutscene script into immutable lists of camera shots, actors, actor actions,
 * screen and sound events and music cues, and checks the id, the duration and each event time as
 * it goes. The query methods take a scene time in seconds and walk a sorted list, stopping at the
 * first entry that starts after it, so entries that start later override earlier ones. Tempo ramps
 * are integrated once at construction into a sampled clock, so relogioAtores can turn scene time
 * into actor time cheaply. Instances come only from ler, since the constructor is private. Missing
 * or malformed fields fall back to defaults through str, num and bool, while broken structure
 * throws IllegalArgumentException.
 */
package com.dragonminez.champions.realidades.cliente.cena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.ToDoubleFunction;

public final class Roteiro {

    /**
     * A named anchor plus offsets forward, up and right; an empty name marks the reference as
     * absent, and NADA is the shared absent value.
     */
    public record Ref(String nome, double frente, double cima, double direita) {
        static final Ref NADA = new Ref("", 0, 0, 0);
        public boolean vazio() { return nome.isEmpty(); }
    }

    /**
     * Start and end pairs for radius, angle and height, each filled by par so a single number
     * gives the same start and end.
     */
    public record Orbita(Ref centro, double r0, double r1, double a0, double a1, double h0, double h1) {}

    /**
     * A camera shot active over [de, ate); when olho2 or foco2 is missing in the JSON, it holds
     * the same Ref as olho or foco.
     */
    public record Plano(double de, double ate, Ref olho, Ref olho2, Orbita orbita, Ref foco, Ref foco2,
                        double fov0, double fov1, Curva curva, double tremor, double vivo) {}

    public record Rampa(double t, double v, double dur, Curva curva) {}
    public record Cortina(double t, double de, double para, double dur, int cor) {}
    public record Clarao(double t, double v, double sobe, double cai, int cor) {}
    public record Fala(double t, double dur, String quem, String chave) {}
    public record Titulo(double t, double dur, String tipo, String chave, String sub, int cor, double y, double esc) {}
    public record Som(double t, String id, double vol, double tom) {}

    public record Musica(double t, String acao, String faixa, double de, double ate,
                         double lacoDe, double lacoAte, double volume, int fadeIn, int fadeOut,
                         double bpm, double faseGrade, double alvo, double rampa) {}

    public record Fx(double t, double dur, String nome, Ref onde, double raio, int cor, double forca) {}

    public record Tela(double t, double dur, String tipo, String rota, Ref onde, double forca) {}

    public record Acao(double t, String ator, String acao, String clip, boolean laco, int trans,
                       Ref para, double dur, Curva curva) {}

    public record Ator(String id, String forma, Ref onde, Ref olha, String nome, double escala,
                        int tinta, double aparece, double some, boolean soTeste) {
        public boolean ehChefe() { return "@chefe".equals(forma); }
        public boolean ehJogador() { return "@jogador".equals(forma); }
    }

    public final String id;
    public final double dur;
    public final String palco;
    public final double pularApos;
    public final double pularPara;
    public final double esperaMundo;
    /**
     * Either a number of seconds or the string "fim", which maps to dur; any other string gives
     * -1.
     */
    public final double pronto;
    public final boolean camera;
    public final boolean tela;
    public final boolean escondeHud;
    /**
     * When set, the actor clock is extended by seguraMax seconds (capped at 60) instead of the
     * usual 2 s; see seguraExtra.
     */
    public final boolean segura;
    public final double seguraMax;

    public final List<Plano> planos;
    public final List<Ator> atores;
    public final List<Acao> acoes;

    public final List<Rampa> barras;
    public final List<Rampa> vinheta;
    public final List<Rampa> tempo;
    public final List<Cortina> cortinas;
    public final List<Clarao> claroes;
    public final List<Fala> falas;
    public final List<Titulo> titulos;
    public final List<Som> sons;
    public final List<Musica> musicas;
    public final List<Fx> fx;
    public final List<Tela> telas;

    // Amostras por segundo do relógio dos atores.
    static final int TAXA = 60;
    /**
     * Cumulative actor time at each sample: relogio[i] is the actor time reached at scene time i /
     * TAXA, and relogio[0] stays 0.
     */
    private final float[] relogio;

    private Roteiro(JsonObject root) {
        this.id = str(root, "id", "");
        if (id.isEmpty()) throw new IllegalArgumentException("cena sem id");
        this.dur = num(root, "dur", -1);
        // The negated test also rejects NaN, and the -1 default makes a missing dur fail here.
        if (!(dur > 0) || dur > 90) throw new IllegalArgumentException(id + ": dur fora de 0..90 s");

        this.palco = str(root, "palco", "jogador");
        this.pularApos = num(root, "pularApos", 0.6);
        this.pularPara = num(root, "pularPara", -1);
        this.esperaMundo = num(root, "esperaMundo", -1);
        this.pronto = root.has("pronto") && root.get("pronto").isJsonPrimitive()
                && root.get("pronto").getAsJsonPrimitive().isString()
                ? ("fim".equals(root.get("pronto").getAsString()) ? dur : -1)
                : num(root, "pronto", -1);
        this.camera = bool(root, "camera", true);
        // tela and escondeHud follow camera unless they are given explicitly.
        this.tela = bool(root, "tela", camera);
        this.escondeHud = bool(root, "escondeHud", camera);
        this.segura = bool(root, "segura", false);
        this.seguraMax = num(root, "seguraMax", 30);

        List<Plano> pl = new ArrayList<>();
        for (JsonElement e : arr(root, "planos")) pl.add(plano(e.getAsJsonObject()));
        // Sorted by start so plano(t) can return the first shot that covers t.
        pl.sort(Comparator.comparingDouble(Plano::de));
        this.planos = Collections.unmodifiableList(pl);

        List<Ator> at = new ArrayList<>();
        for (JsonElement e : arr(root, "atores")) at.add(ator(e.getAsJsonObject()));
        // Kept in file order, so ator(id) returns the first actor with a given id.
        this.atores = Collections.unmodifiableList(at);

        List<Acao> ac = new ArrayList<>();
        for (JsonElement e : arr(root, "acoes")) ac.add(acao(e.getAsJsonObject()));
        ac.sort(Comparator.comparingDouble(Acao::t));
        this.acoes = Collections.unmodifiableList(ac);

        List<Rampa> barras = new ArrayList<>(), vinheta = new ArrayList<>(), tempo = new ArrayList<>();
        List<Cortina> cortinas = new ArrayList<>();
        List<Clarao> claroes = new ArrayList<>();
        List<Fala> falas = new ArrayList<>();
        List<Titulo> titulos = new ArrayList<>();
        List<Som> sons = new ArrayList<>();
        List<Fx> fx = new ArrayList<>();
        List<Tela> telas = new ArrayList<>();
        for (JsonElement e : arr(root, "eventos")) {
            JsonObject ev = e.getAsJsonObject();
            double t = num(ev, "t", -1);
            // The 1e-3 slack lets an event sit at exactly dur despite rounding in the JSON value.
            if (t < 0 || t > dur + 1e-3) throw new IllegalArgumentException(id + ": evento fora da cena em t=" + t);
            String tipo = str(ev, "tipo", "");
            switch (tipo) {
                case "barras" -> barras.add(new Rampa(t, num(ev, "v", 1), num(ev, "dur", 0.4), Curva.de(str(ev, "curva", "suave"))));
                case "vinheta" -> vinheta.add(new Rampa(t, num(ev, "v", 0.4), num(ev, "dur", 0.5), Curva.de(str(ev, "curva", "suave"))));
                case "tempo" -> tempo.add(new Rampa(t, num(ev, "v", 1), num(ev, "dur", 0.2), Curva.de(str(ev, "curva", "suave"))));
                case "cortina" -> cortinas.add(new Cortina(t, num(ev, "de", 1), num(ev, "para", 0), num(ev, "dur", 0.6), cor(ev, "cor", 0x05030A)));
                // Flash strength is capped at 0.45 whatever the script asks for.
                case "clarao" -> claroes.add(new Clarao(t, Math.min(0.45, num(ev, "v", 0.3)), num(ev, "sobe", 0.04), num(ev, "cai", 0.4), cor(ev, "cor", 0xF4ECFF)));
                case "fala" -> falas.add(new Fala(t, num(ev, "dur", 3), str(ev, "quem", "bulma"), str(ev, "chave", "")));
                // Both kinds share one list; the Titulo keeps tipo so the two can be told apart.
                case "titulo", "chefe" -> titulos.add(new Titulo(t, num(ev, "dur", 2.5), tipo, str(ev, "chave", ""),
                        str(ev, "sub", ""), cor(ev, "cor", 0xE07CFF), num(ev, "y", 0.66), num(ev, "esc", 3)));
                case "som" -> sons.add(new Som(t, str(ev, "id", ""), num(ev, "vol", 1), num(ev, "tom", 1)));
                case "fx" -> fx.add(new Fx(t, num(ev, "dur", 1), str(ev, "nome", ""), ref(ev.get("onde")),
                        num(ev, "raio", 1), cor(ev, "cor", 0xE07CFF), num(ev, "forca", 1)));
                // All full-screen effects share one list, and tela(tipo, t) filters it by kind.
                case "abre", "impacto", "tunel", "tranco", "trinca", "estilhaco", "nexo", "linhas" -> telas.add(new Tela(t, num(ev, "dur", 1), tipo,
                        str(ev, "rota", ""), ref(ev.get("onde")), num(ev, "forca", 1)));
                default -> throw new IllegalArgumentException(id + ": evento desconhecido '" + tipo + "'");
            }
        }
        // Every event list is sorted by start time, because each query loop breaks at the first
        // entry that starts after t.
        this.barras = ordenado(barras, Rampa::t);
        this.vinheta = ordenado(vinheta, Rampa::t);
        this.tempo = ordenado(tempo, Rampa::t);
        this.cortinas = ordenado(cortinas, Cortina::t);
        this.claroes = ordenado(claroes, Clarao::t);
        this.falas = ordenado(falas, Fala::t);
        this.titulos = ordenado(titulos, Titulo::t);
        this.sons = ordenado(sons, Som::t);
        this.fx = ordenado(fx, Fx::t);
        this.telas = ordenado(telas, Tela::t);

        List<Musica> musicas = new ArrayList<>();
        for (JsonElement e : arr(root, "musica")) musicas.add(musica(e.getAsJsonObject()));
        this.musicas = ordenado(musicas, Musica::t);

        // Sample count covers the scene plus the extra tail; for dur 10 without segura, that is
        // ceil(12 * 60) + 2 = 722 samples.
        int n = (int) Math.ceil((dur + seguraExtra()) * TAXA) + 2;
        this.relogio = new float[n];
        double acc = 0;
        for (int i = 1; i < n; i++) {
            double ta = (i - 1) / (double) TAXA, tb = i / (double) TAXA;
            // Trapezoid rule over the tempo scale: with tempo 1 throughout, each step adds 1/60
            // and relogio[i] equals i/60; a constant 0.5 halves that.
            acc += 0.5 * (rampa(tempo, ta, 1) + rampa(tempo, tb, 1)) / TAXA;
            relogio[i] = (float) acc;
        }
    }

    /**
     * A held scene gets up to 60 s of clock; any other scene gets 2 s past dur.
     */
    private double seguraExtra() { return segura ? Math.min(seguraMax, 60.0) : 2.0; }

    public static Roteiro ler(String json) { return new Roteiro(JsonParser.parseString(json).getAsJsonObject()); }

    /**
     * The try-with-resources closes the reader, and with it the stream passed in.
     */
    public static Roteiro ler(InputStream in) throws IOException {
        try (var r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Roteiro(JsonParser.parseReader(r).getAsJsonObject());
        }
    }

    /**
     * A shot needs ate greater than de, a focus, and either an orbit or an eye; for example
     * "raio": 5 becomes radius 5 at both ends, and [5, 9] widens from 5 to 9.
     */
    private static Plano plano(JsonObject o) {
        double de = num(o, "de", 0), ate = num(o, "ate", -1);
        if (!(ate > de)) throw new IllegalArgumentException("plano com ate <= de em " + de);
        Orbita orb = null;
        if (o.has("orbita")) {
            JsonObject j = o.getAsJsonObject("orbita");
            double[] d = par(j, "raio", 8), a = par(j, "ang", 0), h = par(j, "alt", 1.6);
            orb = new Orbita(ref(j.get("centro")), d[0], d[1], a[0], a[1], h[0], h[1]);
        }
        Ref olho = ref(o.get("olho"));
        if (orb == null && olho.vazio()) throw new IllegalArgumentException("plano sem olho nem órbita em " + de);
        Ref olho2 = o.has("olho2") ? ref(o.get("olho2")) : olho;
        Ref foco = ref(o.get("foco"));
        if (foco.vazio()) throw new IllegalArgumentException("plano sem foco em " + de);
        Ref foco2 = o.has("foco2") ? ref(o.get("foco2")) : foco;
        double[] fov = par(o, "fov", 1);
        return new Plano(de, ate, olho, olho2, orb, foco, foco2, fov[0], fov[1],
                Curva.de(str(o, "curva", "suave")), num(o, "tremor", 0), num(o, "vivo", 0.012));
    }

    private static Ator ator(JsonObject o) {
        String id = str(o, "id", "");
        if (id.isEmpty()) throw new IllegalArgumentException("ator sem id");
        // Without tinta, all 32 bits are set; a given tinta goes through cor, which keeps only the
        // low 24 bits.
        int tinta = o.has("tinta") ? cor(o, "tinta", 0xFFFFFF) : 0xFFFFFFFF;
        // The display name defaults to a key built from the id, and the default some of 1e9 keeps
        // the actor present for any real scene length.
        return new Ator(id, str(o, "forma", ""), ref(o.get("onde")), ref(o.get("olha")),
                str(o, "nome", "realidades.cena.ator." + id), num(o, "escala", 1), tinta,
                num(o, "aparece", 0), num(o, "some", 1e9), bool(o, "soTeste", false));
    }

    private static Acao acao(JsonObject o) {
        // "graus" tem prioridade sobre "trans" quando presente.
        int trans = o.has("graus") ? (int) num(o, "graus", 82) : (int) num(o, "trans", 4);
        return new Acao(num(o, "t", 0), str(o, "ator", ""), str(o, "acao", "clipe"), str(o, "clip", ""),
                bool(o, "laco", false), trans, ref(o.get("para")),
                num(o, "dur", 1), Curva.de(str(o, "curva", "suave")));
    }

    private static Musica musica(JsonObject o) {
        return new Musica(num(o, "t", 0), str(o, "acao", "tocar"), str(o, "faixa", ""),
                num(o, "de", 0), num(o, "ate", 0), num(o, "lacoDe", 0), num(o, "lacoAte", 0),
                num(o, "volume", 0.8), (int) num(o, "fadeIn", 20), (int) num(o, "fadeOut", 40),
                num(o, "bpm", 0), num(o, "faseGrade", 0), num(o, "v", 0.35), num(o, "rampa", 0.15));
    }

    /**
     * Accepts null, a plain name, an array [name, [forward, up, right]] or an object {nome, off};
     * for example ["alvo", [2, 0, 1]] gives Ref("alvo", 2, 0, 1), and missing offsets become 0.
     */
    static Ref ref(JsonElement el) {
        if (el == null || el.isJsonNull()) return Ref.NADA;
        if (el.isJsonPrimitive()) return new Ref(el.getAsString(), 0, 0, 0);
        if (el.isJsonArray()) {
            JsonArray a = el.getAsJsonArray();
            if (a.isEmpty()) return Ref.NADA;
            String nome = a.get(0).getAsString();
            if (a.size() < 2) return new Ref(nome, 0, 0, 0);
            JsonArray off = a.get(1).getAsJsonArray();
            return new Ref(nome, off.size() > 0 ? off.get(0).getAsDouble() : 0, off.size() > 1 ? off.get(1).getAsDouble() : 0,
                    off.size() > 2 ? off.get(2).getAsDouble() : 0);
        }
        JsonObject o = el.getAsJsonObject();
        double[] off = new double[3];
        if (o.has("off")) {
            JsonArray a = o.getAsJsonArray("off");
            for (int i = 0; i < Math.min(3, a.size()); i++) off[i] = a.get(i).getAsDouble();
        }
        return new Ref(str(o, "nome", ""), off[0], off[1], off[2]);
    }

    /**
     * Each ramp that has started blends from the value reached so far toward its own target by its
     * curve at progress p, so later ramps build on earlier ones; a dur of zero or less gives p =
     * 1. For example, a ramp at t = 1 with dur 0.2, read at t = 1.1, gives p = 0.5.
     */
    public static double rampa(List<Rampa> ramps, double t, double base) {
        double v = base;
        for (int i = 0, n = ramps.size(); i < n; i++) {
            Rampa r = ramps.get(i);
            if (r.t > t) break;
            double p = r.dur <= 0 ? 1 : (t - r.t) / r.dur;
            v = Curva.mix(v, r.v, r.curva.em(p));
        }
        return v;
    }

    public double barras(double t) { return rampa(barras, t, 0); }

    public double vinheta(double t) { return rampa(vinheta, t, 0); }

    /**
     * Unlike rampa, each curtain starts from its own de and ignores earlier curtains, so the last
     * one that has started sets the value.
     */
    public double cortina(double t) {
        double v = 0;
        for (int i = 0, n = cortinas.size(); i < n; i++) {
            Cortina c = cortinas.get(i);
            if (c.t > t) break;
            double p = c.dur <= 0 ? 1 : (t - c.t) / c.dur;
            v = Curva.mix(c.de, c.para, Curva.SAI.em(p));
        }
        return Curva.c01(v);
    }

    /**
     * Color of the last curtain that has started, or the default dark color before any curtain.
     */
    public int corCortina(double t) {
        int cor = 0x05030A;
        for (int i = 0, n = cortinas.size(); i < n; i++) {
            Cortina c = cortinas.get(i);
            if (c.t > t) break;
            cor = c.cor;
        }
        return cor;
    }

    /**
     * Overlapping flashes do not add up; the brightest one currently shaped by Curva.soco wins.
     */
    public double clarao(double t) {
        double v = 0;
        for (int i = 0, n = claroes.size(); i < n; i++) {
            Clarao c = claroes.get(i);
            if (c.t > t) break;
            v = Math.max(v, c.v * Curva.soco(t, c.t, c.sobe, c.cai));
        }
        return v;
    }

    /**
     * melhor starts below zero so the first flash that has started gives its color even at zero
     * strength; ties keep the earlier flash.
     */
    public int corClarao(double t) {
        double melhor = -1;
        int cor = 0xF4ECFF;
        for (int i = 0, n = claroes.size(); i < n; i++) {
            Clarao c = claroes.get(i);
            if (c.t > t) break;
            double v = c.v * Curva.soco(t, c.t, c.sobe, c.cai);
            if (v > melhor) { melhor = v; cor = c.cor; }
        }
        return cor;
    }

    /**
     * The latest line that has started and not yet run past its duration; null when none is
     * showing.
     */
    public Fala fala(double t) {
        Fala atual = null;
        for (int i = 0, n = falas.size(); i < n; i++) {
            Fala f = falas.get(i);
            if (f.t > t) break;
            if (t < f.t + f.dur) atual = f;
        }
        return atual;
    }

    public Titulo titulo(double t) {
        Titulo atual = null;
        for (int i = 0, n = titulos.size(); i < n; i++) {
            Titulo x = titulos.get(i);
            if (x.t > t) break;
            if (t < x.t + x.dur) atual = x;
        }
        return atual;
    }

    /**
     * The latest event of this kind that has started, whether or not its dur has passed; null if
     * none of that kind has started.
     */
    public Tela tela(String tipo, double t) {
        Tela atual = null;
        for (int i = 0, n = telas.size(); i < n; i++) {
            Tela x = telas.get(i);
            if (x.t > t) break;
            if (x.tipo.equals(tipo)) atual = x;
        }
        return atual;
    }

    /**
     * Returns the first shot whose range contains t. In a gap it returns the last shot that has
     * started, and before the first shot it returns -1. For example, with shots [0, 2) and [3, 5),
     * t = 2.5 gives 0.
     */
    public int plano(double t) {
        int atual = -1;
        for (int i = 0, n = planos.size(); i < n; i++) {
            Plano p = planos.get(i);
            if (t >= p.de) atual = i;
            if (t < p.ate && t >= p.de) return i;
        }
        return atual;
    }

    /**
     * Negative times pass through unchanged. Inside the table the value is linearly interpolated,
     * so t = 0.5 reads relogio[30]. Past the table it continues from the last sample at rate 1.
     */
    public double relogioAtores(double t) {
        if (t <= 0) return t;
        double pos = t * TAXA;
        int i = (int) pos;
        if (i + 1 >= relogio.length) return relogio[relogio.length - 1] + (t - (relogio.length - 1) / (double) TAXA);
        return relogio[i] + (relogio[i + 1] - relogio[i]) * (pos - i);
    }

    public double escalaTempo(double t) { return rampa(tempo, t, 1); }

    /**
     * Linear search over actors in file order; null when no actor has the id.
     */
    public Ator ator(String id) {
        for (Ator a : atores) if (a.id.equals(id)) return a;
        return null;
    }

    /**
     * A value that cannot be read as a string, such as an object or an array, falls back to def.
     */
    static String str(JsonObject o, String k, String def) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def; }
        catch (RuntimeException e) { return def; }
    }

    static double num(JsonObject o, String k, double def) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : def; }
        catch (RuntimeException e) { return def; }
    }

    static boolean bool(JsonObject o, String k, boolean def) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsBoolean() : def; }
        catch (RuntimeException e) { return def; }
    }

    /**
     * A missing key or a value that is not an array gives an empty array, so the loops in the
     * constructor just skip it.
     */
    static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    /**
     * A scalar or a one-element array gives the same value at both ends; only a second array
     * element sets a different end.
     */
    static double[] par(JsonObject o, String k, double def) {
        if (!o.has(k)) return new double[]{def, def};
        JsonElement el = o.get(k);
        if (el.isJsonArray()) {
            JsonArray a = el.getAsJsonArray();
            double lo = a.get(0).getAsDouble();
            return new double[]{lo, a.size() > 1 ? a.get(1).getAsDouble() : lo};
        }
        double v = el.getAsDouble();
        return new double[]{v, v};
    }

    /**
     * Reads hex with or without a leading '#', so "#E07CFF" and "E07CFF" both give 0xE07CFF;
     * higher bits are dropped, and unparsable text gives def.
     */
    static int cor(JsonObject o, String k, int def) {
        String s = str(o, k, "");
        if (s.isEmpty()) return def;
        try { return Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16) & 0xFFFFFF; }
        catch (NumberFormatException e) { return def; }
    }

    /**
     * Sorts in place with a stable sort, so events with equal times keep their file order.
     */
    private static <T> List<T> ordenado(List<T> l, ToDoubleFunction<T> t) {
        l.sort(Comparator.comparingDouble(t));
        return Collections.unmodifiableList(l);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator in the duration whatever the default locale
     * is.
     */
    @Override
    public String toString() { return String.format(Locale.ROOT, "Roteiro[%s %.2fs %s]", id, dur, palco); }
}
