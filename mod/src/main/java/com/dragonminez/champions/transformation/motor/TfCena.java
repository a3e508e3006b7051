/*
 * Evaluates a transformation scene described as a JSON object at a given time. fases splits a
 * requested rise length R into intro, acumulo and climax spans plus a final span, according to the
 * mode. local maps a scene time to a phase and a phase-local time, and tempoDe maps such a time
 * back. valorK samples keyframe tracks phase by phase, starting each phase from the value the
 * earlier phases left, and the same phase rules drive camera plans, body clips, morph, screen
 * effects, fx emitters, sounds and music, which amostrar gathers into one sample. Lists derived
 * from a scene are memoized per thread in a small most-recently-used array of Memo entries, while
 * parsed curves sit in a shared identity cache that limparCache empties.
 */
package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.champions.transformation.TransformacaoModo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A transformação com diferentes formas
 */
public final class TfCena {

    private TfCena() {
    }

    /**
     * Phase order matters: indice returns positions in this array, and saidaK and amostrarCorpo
     * walk backwards through it to find the value or clip an earlier phase left behind.
     */
    public static final String[] FASES = {"intro", "acumulo", "climax", "final"};

    /**
     * fases rejects any mode outside this list with IllegalArgumentException; a null mode is
     * treated as COMPLETA before the check.
     */
    public static final List<TransformacaoModo> MODOS = List.of(
            TransformacaoModo.COMPLETA, TransformacaoModo.CURTA,
            TransformacaoModo.DESLIGADA, TransformacaoModo.INSTANTANEA);

    /**
     * Tolerance used in time comparisons so that events placed exactly on a phase or window edge
     * are not lost to rounding.
     */
    static final double EPS = 1e-6;
    /**
     * Length of the closing stretch before total: amostrarCamera eases back toward the
     * third-person camera over it, and amostrarTela fades its screen weight out over it.
     */
    public static final double SAIDA = 0.4;
    /**
     * In CURTA, the screen effects ease in over this long after the start of the ownership window
     * instead of appearing at once.
     */
    static final double ENTRADA_TELA = 0.25;
    /**
     * Cap on the letterbox in CURTA when the scene's curta block gives no letterbox value of its
     * own.
     */
    static final double LETTERBOX_CURTA = 0.06;
    /**
     * Default minimum gap between two kept blinks on the same target; morph.piscarMin overrides it
     * in piscadasCalc.
     */
    static final double PISCAR_MIN = 1 / 3.0;
    static final double PISCAR_DUR = 0.1;
    /**
     * Default flash length; CLARAO_SUBIDA below is the linear rise at the start of every flash
     * envelope, and the rest of the duration is the eased fall.
     */
    static final double CLARAO_DUR = 0.3;
    static final double CLARAO_SUBIDA = 0.05;
    public static final double MAX_SEGURA = 1.0;
    /**
     * Shortest allowed camera plan inside acumulo; planosDoAcumulo divides it by A to compare it
     * with plan fractions, and a plan's own durMin may raise it.
     */
    public static final double DUR_MIN_PLANO = 0.35;
    /**
     * Camera-to-eyes distance range, scaled by ctx.s(), over which atenuacaoAura moves the aura
     * alpha factor through TfBase.passo.
     */
    public static final double ROSTO_PERTO = 0.75;
    public static final double ROSTO_LONGE = 2.3;
    /**
     * Used by degrausCalc as the minimum spacing between steps, the minimum step duration and the
     * gap kept between the last step and the end of acumulo.
     */
    public static final double DEGRAU_MIN = 0.30000000000000004;
    /**
     * Default time of the first step; each later step without a requested time defaults to the
     * previous one plus DEGRAU_PASSO.
     */
    static final double DEGRAU_T0 = 0.3;
    static final double DEGRAU_PASSO = 0.6;
    static final double DEGRAU_DUR = 0.4;
    static final double DEGRAU_GOLPE_DUR = 0.35;
    /**
     * Tolerance for deciding that music starts on its mark; MUSICA_ABAFA is the time over which
     * held music fades out and the held time assumed when ctx.segurou() is NaN.
     */
    public static final double MUSICA_NA_MARCA = 0.1;
    public static final double MUSICA_ABAFA = 0.15;
    public static final double CEU_MIN = 0.5;

    /**
     * Appended to a clip name to look up an airborne variant of that clip in the clip registries.
     */
    public static final String SUFIXO_AR = ".ar";

    /**
     * Channel order of the aura group; the ALFA and GOLPE indices and the argument order of the
     * Aura record built in amostrar depend on it.
     */
    public static final String[] AURA = {"alfa", "tamanho", "carga", "golpe", "raios", "cometa"};
    public static final double[] AURA_PADRAO = {0, 0, 0, 0, 0, 0};

    /**
     * Channel order matches the indices amostrarMorph reads (m[0] to m[8]); cabeloCresce defaults
     * to 1 while every other morph channel defaults to 0.
     */
    public static final String[] MORPH = {"cabelo", "olhos", "pele", "olhosBranco", "cabeloCresce", "sobrancelha",
            "luz", "contraluz", "contraluzCabeca"};
    public static final double[] MORPH_PADRAO = {0, 0, 0, 0, 1, 0, 0, 0, 0};
    public static final double[] CONTRALUZ_PADRAO = {0.17, 0.33, 0.85};
    public static final double[] CONTRALUZ_CABECA_PADRAO = {0.8, 0.95, 1.0};

    /**
     * Channel order matches the LETTERBOX to NEGATIVO indices; ceu defaults to 1 and is blended
     * from 1 toward the sampled value by the screen weight.
     */
    public static final String[] TELA = {"letterbox", "vinheta", "ceu", "linhas", "tremor", "fov", "negativo"};
    public static final double[] TELA_PADRAO = {0, 0, 1, 0, 0, 0, 0};

    public static final String[] AURA_UI = {"intensidade", "brilhoCorpo"};
    public static final double[] AURA_UI_PADRAO = {0, 0};
    /**
     * Aliases accepted for the auraUI palette; paletaAuraUI maps them, and an unknown name is
     * passed through unchanged.
     */
    public static final Map<String, String> AURA_UI_PALETAS = Map.of(
            "dominado", "instinto_dominado",
            "instinto", "instinto_dominado",
            "sinal", "instinto_sinal");
    public static final String AURA_UI_PADRAO_PALETA = "instinto_dominado";

    /**
     * Upper clamp for the sampled auraUI intensity; brilhoCorpo is clamped to 0..1 instead.
     */
    public static final double AURA_UI_MAX = 1.5;

    public static final double CORPO_LIMIAR = 0.5;

    /**
     * Positions of the alpha and hit channels inside the array produced from AURA.
     */
    private static final int ALFA = 0, GOLPE = 3;

    private static final int LETTERBOX = 0, VINHETA = 1, CEU = 2, LINHAS = 3, TREMOR = 4, FOV = 5, NEGATIVO = 6;

    public static final double NEGATIVO_LIGA = 0.5;
    public static final double NEGATIVO_MINIMO = 0.4;
    public static final int NEGATIVO_VEZES = 2;

    /**
     * Defaults for janelasTempo: a time window with no escala freezes the emitters it affects
     * (scale 0, clamped there to 0..2), and entra and sai are the ramp lengths into and out of the
     * slowdown.
     */
    public static final double TEMPO_ESCALA = 0;
    public static final double TEMPO_MAX = 2;
    public static final double TEMPO_ENTRA = 0.2;
    public static final double TEMPO_SAI = 0.2;

    /**
     * Returns -1 for "fim" or any unknown name; valorK handles "fim" before calling it, and
     * amostrarCorpo returns null for "fim" first.
     */
    static int indice(String fase) {
        for (int i = 0; i < FASES.length; i++) if (FASES[i].equals(fase)) return i;
        return -1;
    }

    /**
     * Used as a comparator so double differences sort correctly instead of being truncated by an
     * int cast.
     */
    static int sinal(double d) { return d < 0 ? -1 : (d > 0 ? 1 : 0); }

    /**
     * A context without a mode plays the full scene.
     */
    static TransformacaoModo modoDe(TransformacaoCenas.Ctx ctx) {
        return ctx.modo() == null ? TransformacaoModo.COMPLETA : ctx.modo();
    }

    /**
     * Trecho da linha do tempo em que a cena controla a câmera e a tela.
     */
    public record Dono(double de, double ate) {
    }

    /**
     * Resolved phase layout for one R and mode: R is the rise (intro+acumulo+climax), I, A and C
     * their visible lengths, F the final length, offIntro and offClimax how much was cut from the
     * start of the authored intro and climax, total = R+F, and dono the span in which the scene
     * drives camera and screen, or null.
     */
    public record Fz(TransformacaoModo modo, double R, double I, double A, double C, double F,
                     double offIntro, double offClimax, double total, Dono dono) {

        /**
         * Start of each phase on the scene line, with "fim" mapped to total; a null or unknown
         * phase yields NaN instead of throwing.
         */
        public double inicio(String fase) {
            return switch (fase == null ? "" : fase) {
                case "intro" -> 0;
                case "acumulo" -> I;
                case "climax" -> I + A;
                case "final" -> R;
                case "fim" -> total;
                default -> Double.NaN;
            };
        }
    }

    /**
     * Climax is kept first, then intro, and acumulo takes what is left. Example: authored C=1.5,
     * I=1, F=2 in COMPLETA: with R=2, C=1.5, I=0.5 (offIntro 0.5), A=0, total 4; with R=5, C=1.5,
     * I=1, A=2.5. Shortened phases lose their beginning, which is recorded in the offsets.
     */
    public static Fz fases(JsonObject cena, double R, TransformacaoModo modo) {
        if (modo == null) modo = TransformacaoModo.COMPLETA;
        if (!MODOS.contains(modo))
            throw new IllegalArgumentException("modo desconhecido: " + modo);

        boolean inst = modo == TransformacaoModo.INSTANTANEA;
        // INSTANTANEA forces R to 0 so the three rise phases are empty; a negative R is raised to
        // 0 after passing through TfJson.ou0.
        R = inst ? 0 : Math.max(0, TfJson.ou0(R));

        double cenaC = TfJson.num(cena, "C");
        double cenaI = TfJson.num(cena, "I");
        double cenaF = TfJson.num(cena, "F");

        // The climax takes up to R and the part of the authored climax that does not fit is cut
        // from its start; the intro then gets at most what remains, and acumulo absorbs any
        // leftover.
        double C = Math.min(cenaC, R), offClimax = cenaC - C;
        double I = Math.min(cenaI, Math.max(0, R - C)), offIntro = cenaI - I;
        double A = Math.max(0, R - I - C);

        // INSTANTANEA uses Fi, or else the authored F capped at 1; CURTA uses Fc, or else F; every
        // other mode uses F.
        double F = inst ? (TfJson.tem(cena, "Fi") ? TfJson.num(cena, "Fi") : Math.min(cenaF, 1))
                : modo == TransformacaoModo.CURTA
                ? (TfJson.tem(cena, "Fc") ? TfJson.num(cena, "Fc") : cenaF)
                : cenaF;
        double total = R + F;

        // COMPLETA owns the whole scene, CURTA owns from a point inside the climax, and DESLIGADA
        // and INSTANTANEA keep dono null, so the camera and screen sampling leave the game view
        // alone.
        Dono dono = null;
        if (modo == TransformacaoModo.COMPLETA) dono = new Dono(0, total);
        else if (modo == TransformacaoModo.CURTA) {
            // The CURTA take-over point is curta.climax.de in climax-local time, raised to
            // offClimax so it never falls in the cut part. Example: authored C=1.5, de=0.5, R=5:
            // dono starts at 5-(1.5-0.5)=4, which is climax-local time 0.5.
            double de = Math.max(offClimax,
                    TfJson.numOu(TfJson.obj(TfJson.obj(cena, "curta"), "climax"), "de", 0));
            dono = new Dono(R - (cenaC - de), total);
        }
        return new Fz(modo, R, I, A, C, F, offIntro, offClimax, total, dono);
    }

    /**
     * Flattens Fz into the public Fases record; without an owner both ends of the ownership window
     * are NaN.
     */
    public static TransformacaoCenas.Fases paraFases(Fz fz) {
        return new TransformacaoCenas.Fases(fz.I, fz.A, fz.C, fz.F,
                fz.offIntro, fz.offClimax, fz.total, fz.R, fz.modo,
                fz.dono == null ? Double.NaN : fz.dono.de,
                fz.dono == null ? Double.NaN : fz.dono.ate);
    }

    /**
     * fase may also be "fim"; tl is the local time, u the progress fraction and dur the length
     * that u is measured against.
     */
    public record Loc(String fase, double tl, double u, double dur) {
    }

    /**
     * Intro and climax local times include the cut offset, so curves authored against the full
     * phase keep their timing, and u divides by the authored length. Example: I=0.5, offIntro=0.5,
     * authored I=1: t=0.2 gives tl 0.7 and u 0.7. Acumulo is only reached when A>0, so its
     * division is safe; past total the phase is "fim" with tl the overshoot and u 1.
     */
    public static Loc local(JsonObject cena, Fz fz, double t) {
        // Negative times are sampled as time 0.
        t = Math.max(0, t);
        double cenaI = TfJson.num(cena, "I"), cenaC = TfJson.num(cena, "C");
        double tl, dur = 0;
        String fase;

        if (t < fz.I) {
            fase = "intro";
            tl = fz.offIntro + t;
            dur = cenaI;
            return new Loc(fase, tl, cenaI > 0 ? tl / cenaI : 1, dur);
        }
        if (t < fz.I + fz.A) {
            fase = "acumulo";
            tl = t - fz.I;
            dur = fz.A;
            return new Loc(fase, tl, tl / fz.A, dur);
        }
        if (t < fz.R) {
            fase = "climax";
            tl = fz.offClimax + (t - fz.I - fz.A);
            dur = cenaC;
            return new Loc(fase, tl, cenaC > 0 ? tl / cenaC : 1, dur);
        }
        if (t < fz.total) {
            fase = "final";
            tl = t - fz.R;
            dur = fz.F;
            return new Loc(fase, tl, fz.F > 0 ? tl / fz.F : 1, dur);
        }
        return new Loc("fim", t - fz.total, 1, 0);
    }

    /**
     * Inverse of local: turns a phase-local coordinate into scene time, or null when the point is
     * not shown. Intro and climax points before the cut offset give null (climax offClimax 0.3: x
     * 0.2 gives null, x 0.5 gives I+A+0.2). Acumulo reads x as seconds when seg is true (null past
     * A unless prender, otherwise clamped to 0..A) or as a 0..1 fraction otherwise. Final gives
     * null past F.
     */
    public static Double tempoDe(String fase, double x, Fz fz, boolean seg, boolean prender) {
        // A null phase is reported with the word undefined in the message; any other unknown name
        // also throws.
        if (fase == null) throw new IllegalArgumentException("fase desconhecida: undefined");
        return switch (fase) {
            case "intro" -> x + EPS >= fz.offIntro ? x - fz.offIntro : null;
            case "acumulo" -> {
                if (!(fz.A > 0)) yield null;
                if (seg) yield (x > fz.A + EPS && !prender) ? null : fz.I + TfBase.clamp(x, 0, fz.A);
                yield fz.I + TfBase.clamp(x, 0, 1) * fz.A;
            }
            case "climax" -> x + EPS >= fz.offClimax ? fz.I + fz.A + (x - fz.offClimax) : null;
            case "final" -> x <= fz.F + EPS ? fz.R + x : null;
            default -> throw new IllegalArgumentException("fase desconhecida: " + fase);
        };
    }

    /**
     * An event with u uses it as the coordinate; otherwise t, defaulting to 0. Only acumulo events
     * without u are read as seconds; in other phases u and t are passed through alike.
     */
    static Double tempoEvento(JsonElement ev, String fase, Fz fz, boolean prender) {
        boolean temU = TfJson.tem(ev, "u");
        return tempoDe(fase,
                temU ? TfJson.num(ev, "u") : TfJson.numOu(ev, "t", 0),
                fz, "acumulo".equals(fase) && !temU, prender);
    }

    static Double tempoEvento(Ev ev, Fz fz, boolean prender) {
        return tempoEvento(ev.e, ev.fase, fz, prender);
    }

    /**
     * A reference object names its own phase, so it can point into a different phase from the
     * event holding it.
     */
    static Double tempoRef(JsonElement ref, Fz fz, boolean prender) {
        return tempoEvento(ref, TfJson.texto(ref, "fase"), fz, prender);
    }

    /**
     * Alternative track keys: the final of CURTA and INSTANTANEA, and the intro of a chained
     * transformation; null means the plain phase name is used.
     */
    static String apelido(String fase, Fz fz, TransformacaoCenas.Ctx ctx) {
        if (fase.equals("final") && fz.modo == TransformacaoModo.CURTA) return "finalCurto";
        if (fase.equals("final") && fz.modo == TransformacaoModo.INSTANTANEA) return "revelacao";
        if (fase.equals("intro") && ctx != null && ctx.cadeia()) return "introContinuacao";
        return null;
    }

    /**
     * The alias is used only when the track actually defines it, so scenes without alias keys fall
     * back to the plain phase.
     */
    static String chaveDaTrilha(JsonElement trilha, String fase, Fz fz, TransformacaoCenas.Ctx ctx) {
        String a = apelido(fase, fz, ctx);
        return a != null && TfJson.definido(trilha, a) ? a : fase;
    }

    /**
     * e is the event object, fase the canonical phase it was assigned to (even when tagged with an
     * alias), and i its position in the source list, used later for seeds and ordering.
     */
    public record Ev(JsonObject e, String fase, int i) {
    }

    /**
     * A falsy list gives no events and a non-array throws. For each phase, if any event is tagged
     * with that phase's alias, the alias replaces the plain name for that phase and plain-tagged
     * events are dropped. Matching events keep list order and are relabelled with the canonical
     * phase; events with any other tag are dropped.
     */
    public static List<Ev> eventos(JsonElement lista, Fz fz, TransformacaoCenas.Ctx ctx) {
        List<Ev> out = new ArrayList<>();
        if (!TfJson.verdade(lista)) return out;
        if (!lista.isJsonArray())
            throw new IllegalArgumentException("eventos: a trilha não é uma lista: " + lista);
        JsonArray a = lista.getAsJsonArray();
        String[] usa = new String[FASES.length];
        for (int f = 0; f < FASES.length; f++) {
            String ap = apelido(FASES[f], fz, ctx);
            boolean algum = false;
            // The alias counts as used as soon as one event carries it.
            if (ap != null) for (JsonElement e : a) if (ap.equals(TfJson.texto(e, "fase"))) {
                algum = true;
                break;
            }
            usa[f] = algum ? ap : FASES[f];
        }
        for (int i = 0; i < a.size(); i++) {
            JsonElement e = a.get(i);
            String fe = TfJson.texto(e, "fase");
            for (int f = 0; f < FASES.length; f++)
                if (usa[f].equals(fe))
                    out.add(new Ev(e.getAsJsonObject(), FASES[f], i));
        }
        return out;
    }


    /**
     * n is the number of whole cycles, vel the playback speed factor, periodo the cycle length and
     * desloc how far into the cycle playback starts.
     */
    public record Laco(double n, double vel, double periodo, double desloc) {
    }

    /**
     * Tries to fit a whole number of cycles into A by changing speed within 0.8..1.25; otherwise
     * plays at speed 1 with enough cycles to cover A and starts early so the last cycle ends with
     * A. Example: periodo 1, A 2.3 gives n 2, vel about 0.87; A 0.5 rounds to n 1, vel 2 is
     * rejected, so m 1 and desloc 0.5. Invalid input gives zero cycles at speed 1.
     */
    public static Laco laco(double periodo, double A) {
        if ((periodo > 0) && (A > 0)) {
            double n = Math.round(A / periodo);
            double vel = (n >= 1) ? (n * periodo) / A : 0;
            if ((n >= 1) && (vel >= 0.8) && (vel <= 1.25))
                return new Laco(n, vel, periodo, 0);
            double m = Math.ceil(A / periodo - EPS);
            return new Laco(m, 1, periodo, m * periodo - A);
        }
        return new Laco(0, 1, TfJson.ou0(periodo), 0);
    }

    public record NoLaco(double tc, double i) {
    }

    /**
     * x is the position on the loop line; i is the cycle index and tc the position inside the
     * cycle, floored at 0 against rounding. Example: periodo 1, vel 1, desloc 0.6, tl 0.2: x 0.8,
     * i 0, tc 0.8. fase0 moves the loop start later.
     */
    public static NoLaco noLaco(Laco L, double tl, double fase0) {
        double x = tl * L.vel + L.desloc - TfJson.ou0(fase0);
        double i = Math.floor(x / L.periodo + EPS);
        return new NoLaco(Math.max(0, x - i * L.periodo), i);
    }

    /**
     * In-cycle position where a loop that starts at fase0 completes its cycle; saidaK samples the
     * exit value of a looping track there.
     */
    static double fimDoLaco(double periodo, double fase0) {
        return periodo - TfBase.modulo(TfJson.ou0(fase0), periodo);
    }

    /**
     * Parsed track: a plain curve has laco false and NaN period; a looping one carries its period,
     * keys, optional progress envelope and start phase.
     */
    private record Conteudo(boolean laco, double periodo, double[][] k, double[][] env, double fase0) {
    }

    /**
     * Keyed by identity of the curve object, then by track key; Optional.empty records a missing
     * track so it is not parsed again. Because keys are identities, a JsonObject edited in place
     * keeps its old parse until limparCache runs.
     */
    private static final Map<JsonObject, Map<String, Optional<Conteudo>>> CACHE_K =
            java.util.Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Each Memo records this value when created, and memo() only reuses entries whose recorded
     * value equals the current one, so a bump retires every thread's memos at its next lookup.
     */
    private static volatile int GERACAO = 0;

    /**
     * Esvazia o cache de curvas e invalida as memos de todas as threads.
     */
    public static void limparCache() {
        CACHE_K.clear();
        GERACAO++;
    }

    /**
     * Memoiza a distribuição da cena por {Fz + cadeia + degraus}
     */
    static final class Memo {
        /**
         * The fields up to geracao form the memo key; the rest are lazily filled results where
         * null means not yet computed.
         */
        final JsonObject cena;
        final Fz fz;
        final boolean cadeia;
        final int degraus;
        final int geracao;
        List<Emissor> emissores;
        List<Emissor> fundos;
        List<JanelaTempo> tempo;
        FxPrep[] fx;
        List<PlanoT> planos;
        List<Piscada> piscadas;
        List<DegrauT> degrausT;
        List<ClaraoT> claroes;
        List<Impacto> impactos;
        double[] cartoes;
        List<TransformacaoCenas.Som> sons;
        Janela silencio;
        /**
         * Separate flags are needed because a null silence window or null music is a valid
         * computed result.
         */
        boolean silencioFeito, musicaFeita;
        TransformacaoCenas.Musica musica;

        /**
         * Duration and position pair produced by cartao() for this scene's mode.
         */
        double[] cartao;

        Memo(JsonObject cena, Fz fz, boolean cadeia, int degraus, int geracao) {
            this.cena = cena;
            this.fz = fz;
            this.cadeia = cadeia;
            this.degraus = degraus;
            this.geracao = geracao;
        }
    }

    /**
     * Each thread keeps its own eight most recently used memos, so their lazily filled fields are
     * never shared between threads.
     */
    private static final ThreadLocal<Memo[]> MEMO = ThreadLocal.withInitial(() -> new Memo[8]);

    /**
     * The scene is compared by identity, Fz by record equality, plus the chain flag, step count
     * and generation. A hit moves the entry to the front; a miss inserts a fresh memo at the front
     * and drops the oldest. A null ctx forms its own key (no chain, zero steps), as janelaSilencio
     * uses.
     */
    static Memo memo(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        boolean cadeia = ctx != null && ctx.cadeia();
        int degraus = ctx == null ? 0 : ctx.degraus();
        int g = GERACAO;
        Memo[] lista = MEMO.get();
        for (int i = 0; i < lista.length; i++) {
            Memo m = lista[i];
            if (m != null && m.cena == cena && m.cadeia == cadeia &&
                    m.degraus == degraus && m.geracao == g && m.fz.equals(fz)) {
                if (i > 0) {
                    System.arraycopy(lista, 0, lista, 1, i);
                    lista[0] = m;
                }
                return m;
            }
        }
        Memo m = new Memo(cena, fz, cadeia, degraus, g);
        System.arraycopy(lista, 0, lista, 1, lista.length - 1);
        lista[0] = m;
        return m;
    }

    /**
     * Curves are flat lists of alternating time and value, so the list must be non-empty and of
     * even length; TfBase.curva turns it into keys whose first entry valorK reads as [time,
     * value].
     */
    static double[][] chavesDe(JsonElement lista) {
        if (!TfJson.ehLista(lista) || TfJson.tamanho(lista) < 2 || TfJson.tamanho(lista) % 2 != 0)
            throw new IllegalArgumentException("curva inválida (pares tempo, valor): " + lista);
        return TfBase.curva(TfJson.vetor(lista));
    }

    /**
     * A list track becomes a plain curve; an object becomes a looping track with period laco, keys
     * chaves, optional envelope and fase0; anything else is cached as absent.
     */
    private static Conteudo conteudo(JsonObject K, String chave) {
        Map<String, Optional<Conteudo>> c = CACHE_K.computeIfAbsent(K, x -> new ConcurrentHashMap<>());
        Optional<Conteudo> ja = c.get(chave);
        if (ja != null) return ja.orElse(null);
        JsonElement v = TfJson.get(K, chave);
        Conteudo r = null;
        if (TfJson.ehLista(v)) r = new Conteudo(false, Double.NaN, chavesDe(v), null, 0);
        else if (v != null && v.isJsonObject())
            r = new Conteudo(true, TfJson.num(v, "laco"), chavesDe(TfJson.get(v, "chaves")),
                    TfJson.verdade(v, "envelope") ? chavesDe(TfJson.get(v, "envelope")) : null,
                    TfJson.numOu(v, "fase0", 0));
        c.put(chave, Optional.ofNullable(r));
        return r;
    }

    /**
     * Point at which a track's exit value is sampled: intro and climax use their full authored
     * length, final and finalCurto the authored F or Fc, revelacao the computed F, and acumulo and
     * other keys 1 because acumulo curves run on progress u.
     */
    static double fimDaFase(JsonObject cena, Fz fz, String chave) {
        return switch (chave) {
            case "intro", "introContinuacao" -> TfJson.num(cena, "I");
            case "climax" -> TfJson.num(cena, "C");
            case "final" -> TfJson.num(cena, "F");
            case "finalCurto" -> TfJson.tem(cena, "Fc") ? TfJson.num(cena, "Fc") : TfJson.num(cena, "F");
            case "revelacao" -> fz.F;
            default -> 1;
        };
    }

    /**
     * Phases with zero computed length are skipped when searching for an exit value or camera
     * plans; the final always counts.
     */
    static boolean visivel(String fase, Fz fz) {
        return fase.equals("intro") ? fz.I > 0
                : fase.equals("acumulo") ? fz.A > 0
                : fase.equals("climax") ? fz.C > 0 : true;
    }

    /**
     * Walks back from phase i to the nearest visible phase whose track exists and returns the
     * value that track ends on. A loop is sampled at its cycle end times the envelope's value at
     * progress 1; a plain curve at fimDaFase. With no such track the default is returned.
     */
    static double saidaK(JsonObject K, int i, JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx, double padrao) {
        for (int j = i; j >= 0; j--) {
            if (!visivel(FASES[j], fz)) continue;
            String ch = chaveDaTrilha(K, FASES[j], fz, ctx);
            Conteudo c = conteudo(K, ch);
            if (c == null) continue;
            if (c.laco) return TfBase.amostra(c.k, fimDoLaco(c.periodo, c.fase0))
                    * (c.env != null ? TfBase.amostra(c.env, 1) : 1);
            return TfBase.amostra(c.k, fimDaFase(cena, fz, ch));
        }
        return padrao;
    }

    /**
     * A number is a constant channel, null or a bare list yields the default, and any other
     * non-object throws. At "fim" the exit of the final is returned; otherwise the value entering
     * this phase comes from earlier phases, and a phase without its own track just holds it.
     */
    public static double valorK(JsonElement K, Loc loc, JsonObject cena, Fz fz,
                                TransformacaoCenas.Ctx ctx, double padrao) {
        if (K == null || K.isJsonNull()) return padrao;
        if (TfJson.ehNumero(K)) return TfJson.numero(K);
        if (K.isJsonArray()) return padrao;
        if (!K.isJsonObject()) throw new IllegalArgumentException("curva inválida: " + K);
        JsonObject k = K.getAsJsonObject();

        if (loc.fase.equals("fim")) return saidaK(k, FASES.length - 1, cena, fz, ctx, padrao);

        int i = indice(loc.fase);
        Conteudo c = conteudo(k, chaveDaTrilha(k, loc.fase, fz, ctx));
        double entra = i > 0 ? saidaK(k, i - 1, cena, fz, ctx, padrao) : padrao;

        if (c == null) return entra;
        if (c.laco) {
            // Loops are always fitted to the acumulo length A, and the envelope follows phase
            // progress u.
            Laco L = laco(c.periodo, fz.A);
            double tc = noLaco(L, loc.tl, c.fase0).tc;
            return TfBase.amostra(c.k, tc) * (c.env != null ? TfBase.amostra(c.env, loc.u) : 1);
        }
        // Acumulo keys are placed in progress fractions, other phases in local seconds.
        double x = loc.fase.equals("acumulo") ? loc.u : loc.tl;
        double[] k0 = c.k[0];
        // Before the first key the value eases from the incoming value to the first key. Example:
        // incoming 0.2, first key (0.5, 1), x 0.25: the result is 0.2 + 0.8·ease(0.5).
        if (x < k0[0] && k0[0] > 0) {
            double s = TfBase.ease(x / k0[0]);
            return entra + (k0[1] - entra) * s;  // pouso contínuo: começa onde a fase anterior parou
        }
        return TfBase.amostra(c.k, x);
    }

    /**
     * Samples each named channel of a group; a channel missing from the group falls back to its
     * entry in padroes.
     */
    static double[] canais(JsonElement grupo, Loc loc, JsonObject cena, Fz fz,
                           TransformacaoCenas.Ctx ctx, String[] nomes, double[] padroes) {
        double[] out = new double[nomes.length];
        for (int n = 0; n < nomes.length; n++)
            out[n] = valorK(TfJson.get(grupo, nomes[n]), loc, cena, fz, ctx, padroes[n]);
        return out;
    }

    public record Janela(double de, double ate) {
    }

    /**
     * Fim de uma fase na linha do tempo da cena.
     */
    static double fimNaLinha(String fase, Fz fz) {
        // Unlike Fz.inicio, "fim" and unknown names give NaN here.
        return switch (fase == null ? "" : fase) {
            case "intro" -> fz.I;
            case "acumulo" -> fz.I + fz.A;
            case "climax" -> fz.R;
            case "final" -> fz.total;
            default -> Double.NaN;
        };
    }

    /**
     * Memoized under the null-context key, so the window is shared whatever the chain flag and
     * step count.
     */
    public static Janela janelaSilencio(JsonObject cena, Fz fz) {
        Memo m = memo(cena, fz, null);
        if (!m.silencioFeito) {
            m.silencio = janelaSilencioCalc(cena, fz);
            m.silencioFeito = true;
        }
        return m.silencio;
    }

    /**
     * silencio gives a fase and de/ate in that phase's coordinates (acumulo as fractions). A start
     * in the cut part falls back to the phase start and a missing or cut end to the phase end.
     * Example: climax de 0.2 with offClimax 0.5 starts at I+A. An empty or inverted window yields
     * null.
     */
    static Janela janelaSilencioCalc(JsonObject cena, Fz fz) {
        JsonElement S = TfJson.get(cena, "silencio");
        if (!TfJson.verdade(S)) return null;
        String fase = TfJson.texto(S, "fase");
        Double d0 = tempoDe(fase, TfJson.tem(S, "de") ? TfJson.num(S, "de") : 0, fz, false, false);
        double de = d0 != null ? d0 : fz.inicio(fase);
        double fimFase = fimNaLinha(fase, fz);
        double ate;
        if (TfJson.tem(S, "ate")) {
            Double a = tempoDe(fase, TfJson.num(S, "ate"), fz, false, false);
            ate = a != null ? a : fimFase;
        } else ate = fimFase;
        return ate > de ? new Janela(de, ate) : null;
    }

    /**
     * Um plano do acúmulo em frações da fase. {@code de}/{@code ate} mudam quando um
     * plano curto é absorvido pelo vizinho; {@code spec} nunca muda.
     */
    private static final class PlanoA {
        /**
         * The authored plan object; only the fractions below are rewritten during merging.
         */
        final JsonObject spec;
        double de, ate;

        PlanoA(JsonObject spec, double de, double ate) {
            this.spec = spec;
            this.de = de;
            this.ate = ate;
        }
    }

    /**
     * Ordena os planos do acúmulo e funde no vizinho os que ficam abaixo da duração mínima.
     */
    static List<PlanoA> planosDoAcumulo(JsonArray lista, double A) {
        List<PlanoA> out = new ArrayList<>();
        for (JsonElement el : lista) {
            JsonObject spec = el.getAsJsonObject();
            double de = TfJson.numOu(spec, "de", 0);
            out.add(new PlanoA(spec, de, TfJson.tem(spec, "ate") ? TfJson.num(spec, "ate") : de));
        }
        out.sort((a, b) -> sinal(a.de - b.de));
        int i = 0;
        while (i < out.size()) {
            double min = Math.max(DUR_MIN_PLANO, TfJson.numOu(out.get(i).spec, "durMin", 0)) / A;
            if (out.get(i).ate - out.get(i).de >= min - EPS) {
                i++;
                continue;
            }
            // The index is not advanced after removal, so the plan that moved into slot i is
            // checked next.
            if (i + 1 < out.size()) out.get(i + 1).de = Math.min(out.get(i + 1).de, out.get(i).de);
            else if (i > 0) out.get(i - 1).ate = Math.max(out.get(i - 1).ate, out.get(i).ate);
            out.remove(i);
        }
        return out;
    }


    /**
     * ini and fim are scene times; fase is the canonical phase the plan came from.
     */
    public record PlanoT(JsonObject spec, double ini, double fim, String fase) {
    }

    public static List<PlanoT> planos(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        Memo m = memo(cena, fz, ctx);
        if (m.planos == null) m.planos = Collections.unmodifiableList(planosCalc(cena, fz, ctx));
        return m.planos;
    }

    /**
     * Per visible phase the alias-aware camera track is read; a non-list track throws. Intro and
     * climax coordinates are shifted by the cut offsets, so a plan may start before its phase
     * (climax start 3.5, offClimax 0.5, de 0.2 gives 3.2). Final plans are clipped to total; fim
     * is never below ini, and the result is sorted by ini.
     */
    static List<PlanoT> planosCalc(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        List<PlanoT> out = new ArrayList<>();
        JsonElement T = TfJson.get(cena, "camera");
        if (!TfJson.verdade(T)) return out;

        for (String fase : FASES) {
            if (!visivel(fase, fz)) continue;
            JsonElement lista = TfJson.get(T, chaveDaTrilha(T, fase, fz, ctx));
            if (!TfJson.verdade(lista)) continue;
            if (!lista.isJsonArray())
                throw new IllegalArgumentException("camera." + fase + " não é uma lista");

            if (fase.equals("acumulo")) {

                for (PlanoA p : planosDoAcumulo(lista.getAsJsonArray(), fz.A))
                    out.add(new PlanoT(p.spec, fz.I + p.de * fz.A, fz.I + Math.max(p.de, p.ate) * fz.A, fase));
                continue;
            }

            for (JsonElement el : lista.getAsJsonArray()) {
                JsonObject spec = el.getAsJsonObject();
                double de = TfJson.numOu(spec, "de", 0),
                        ate = TfJson.tem(spec, "ate") ? TfJson.num(spec, "ate") : de;
                double ini, fim;
                if (fase.equals("intro")) {
                    ini = de - fz.offIntro;
                    fim = ate - fz.offIntro;
                } else if (fase.equals("climax")) {
                    ini = fz.I + fz.A + de - fz.offClimax;
                    fim = fz.I + fz.A + ate - fz.offClimax;
                } else {
                    ini = fz.R + de;
                    fim = Math.min(fz.R + ate, fz.total);
                }
                out.add(new PlanoT(spec, ini, Math.max(ini, fim), fase));
            }
        }
        out.sort((a, b) -> sinal(a.ini - b.ini));
        return out;
    }


    /**
     * Game third-person camera built from the context's pitch, distance and field of view; plans
     * blend from it and the scene blends back to it.
     */
    static TfCamera.Cam terceiraPessoa(TransformacaoCenas.Ctx ctx) {
        return TfCamera.terceiraPessoa(ctx, ctx.pitch(), ctx.distanciaTerceira(), ctx.fovJogo());
    }

    /**
     * Local time is clamped to the plan length, so a plan past its end holds its last frame.
     */
    static TfCamera.Cam camPlano(PlanoT p, double t, TransformacaoCenas.Ctx ctx) {
        return TfCamera.plano(p.spec, TfBase.clamp(t - p.ini, 0, p.fim - p.ini),
                p.fim - p.ini, ctx);
    }

    /**
     * corte is the time of the latest hard cut, tremor the plan's shake factor, and jogo the
     * weight of the game camera in the result.
     */
    public record CamCena(TfCamera.Cam cam, double corte, String plano, double tremor, double jogo) {
    }

    /**
     * The active plan is the last of the first n plans starting by t, relying on the list being
     * sorted by ini. A plan with mistura blends in over that time from the camera in effect at its
     * start, found recursively over earlier plans only, so chained blends compose. Example: A at
     * 0, B at 1 with mistura 0.5: at t 1.2 B is mixed with A's camera at 1 by ease(0.4).
     */
    public static CamCena cameraEm(JsonObject cena, double t, Fz fz, TransformacaoCenas.Ctx ctx,
                                   List<PlanoT> lista, int n) {

        int j = -1;
        for (int i = 0; i < n; i++) if (lista.get(i).ini <= t + EPS) j = i;
        // Before the first plan the game camera is used unshaken by any plan factor.
        if (j < 0) return new CamCena(terceiraPessoa(ctx), 0, null, 1, 0);
        PlanoT p = lista.get(j);

        double m = TfJson.numOu(p.spec, "mistura", 0);
        TfCamera.Cam cam = camPlano(p, t, ctx);
        if (m > 0 && t < p.ini + m) {
            TfCamera.Cam antes = j > 0 ? cameraEm(cena, p.ini, fz, ctx, lista, j).cam : terceiraPessoa(ctx);
            cam = TfCamera.misturar(antes, cam, TfBase.ease((t - p.ini) / m), ctx);
        }
        double corte = 0;
        // The cut time comes from the nearest plan at or before the active one that has no blend.
        for (int i = j; i >= 0; i--)
            if (!(TfJson.num(lista.get(i).spec, "mistura") > 0)) {
                corte = Math.max(0, lista.get(i).ini);
                break;
            }
        return new CamCena(cam, corte, TfJson.texto(p.spec, "plano"),
                TfJson.tem(p.spec, "tremor") ? TfJson.num(p.spec, "tremor") : 1, 0);
    }

    public static CamCena cameraEm(JsonObject cena, double t, Fz fz, TransformacaoCenas.Ctx ctx,
                                   List<PlanoT> lista) {
        return cameraEm(cena, t, fz, ctx, lista, lista.size());
    }

    /**
     * Returns null outside the ownership window, for observers, and past total. During silence,
     * unless silencio.camera is "segue", the camera is sampled at the silence start so it holds
     * still. In CURTA with curta.mistura the game camera fades out over that time; every mode
     * fades it back in over the last SAIDA, and jogo takes the larger weight.
     */
    public static CamCena amostrarCamera(JsonObject cena, double t, Fz fz, TransformacaoCenas.Ctx ctx, Janela sil) {
        if (fz.dono == null || ctx.observador()
                || t < fz.dono.de - EPS || t >= fz.total) return null;
        boolean segue = "segue".equals(TfJson.texto(TfJson.obj(cena, "silencio"), "camera"));
        double tc = (sil != null && !segue && t >= sil.de && t < sil.ate) ? sil.de : t;
        CamCena cam = cameraEm(cena, tc, fz, ctx, planos(cena, fz, ctx));
        double mc = fz.modo == TransformacaoModo.CURTA
                ? TfJson.numOu(TfJson.obj(cena, "curta"), "mistura", 0) : 0;
        double entra = mc > 0 ? 1 - TfBase.ease((t - fz.dono.de) / mc) : 0;
        double sai = TfBase.ease((t - (fz.total - SAIDA)) / SAIDA);
        double jogo = Math.max(entra, sai);
        if (fz.modo == TransformacaoModo.CURTA && !(mc > 0)) {
            // Sem mistura, a CURTA toma a câmera com um corte seco.
            cam = new CamCena(cam.cam, Math.max(cam.corte, fz.dono.de), cam.plano, cam.tremor, cam.jogo);
        }
        // With no game weight the plan camera is returned unblended and jogo reported as 0.
        if (jogo <= 0) return new CamCena(cam.cam, cam.corte, cam.plano, cam.tremor, 0);
        return new CamCena(TfCamera.misturar(cam.cam, terceiraPessoa(ctx), jogo, ctx),
                cam.corte, cam.plano, cam.tremor, jogo);
    }

    /**
     * The scene's own clipes registry is checked before the context's; a truthy entry that is not
     * an object counts as registered with no data, and null means the clip is in neither. A null
     * name is looked up as "undefined".
     */
    static JsonObject registroClipe(String nome, JsonObject cena, TransformacaoCenas.Ctx ctx) {
        String k = nome == null ? "undefined" : nome;
        JsonElement a = TfJson.get(TfJson.obj(cena, "clipes"), k);
        if (TfJson.verdade(a)) return a.isJsonObject() ? a.getAsJsonObject() : new JsonObject();
        JsonElement b = ctx.clipes() == null ? null : TfJson.get(ctx.clipes(), k);
        if (TfJson.verdade(b)) return b.isJsonObject() ? b.getAsJsonObject() : new JsonObject();
        return null;
    }

    /**
     * clipe/dur/laco de um item do corpo.
     */
    static final class ItemCorpo {
        /**
         * null dur or laco means the item left the value unset for itemCorpo to fill.
         */
        String clipe;
        Double dur, laco;
    }

    /**
     * The clip's own record takes precedence over the ground clip record; a JSON null counts as
     * unset.
     */
    static Double regValor(JsonObject chao, JsonObject clipe, String k) {
        JsonElement v = TfJson.definido(clipe, k) ? clipe.get(k) :
                TfJson.definido(chao, k) ? chao.get(k) : null;
        return v == null || v.isJsonNull() ? null : TfJson.numero(v);
    }

    static Double numOuNull(JsonElement o, String k) {
        JsonElement v = TfJson.get(o, k);
        return v == null ? null : TfJson.numero(v);
    }

    /**
     * True only for a present, non-zero, non-NaN value.
     */
    static boolean verdadeNum(Double v) {
        return v != null && v != 0 && !Double.isNaN(v);
    }

    /**
     * Unset values become NaN so comparisons such as n(o.laco) > 0 fail for them.
     */
    static double n(Double v) {
        return v == null ? Double.NaN : v;
    }

    /**
     * An item is a clip name or an object with clipe, dur and laco. Unset values come from the
     * registry (airborne clip first, then the ground clip). In acumulo a missing loop defaults to
     * dur when it is non-zero, else cena.lacoCorpo, else 2; a missing dur is the loop in acumulo
     * and the authored phase length elsewhere.
     */
    static ItemCorpo itemCorpo(JsonElement item, String fase, String chave, JsonObject cena, Fz fz,
                               TransformacaoCenas.Ctx ctx, String chao) {
        ItemCorpo o = new ItemCorpo();
        if (TfJson.ehTexto(item)) o.clipe = item.getAsString();
        else if (item != null && item.isJsonObject()) {
            o.clipe = TfJson.texto(item, "clipe");
            o.dur = numOuNull(item, "dur");
            o.laco = numOuNull(item, "laco");
        }
        JsonObject regChao = chao != null ? registroClipe(chao, cena, ctx) : null;
        JsonObject regClipe = registroClipe(o.clipe, cena, ctx);
        if (o.dur == null) o.dur = regValor(regChao, regClipe, "dur");
        if (o.laco == null) o.laco = regValor(regChao, regClipe, "laco");
        if (fase.equals("acumulo") && o.laco == null)
            o.laco = verdadeNum(o.dur) ? o.dur : TfJson.numOu(cena, "lacoCorpo", 2);
        if (o.dur == null)
            o.dur = fase.equals("acumulo") ? o.laco : fimDaFase(cena, fz, chave);
        return o;
    }

    public static String nomeAr(String clipe) {
        return (clipe == null ? "undefined" : clipe) + SUFIXO_AR;
    }

    /**
     * item is the body entry to play; chao is the ground clip name whose registry values back it,
     * or null.
     */
    private record NoAr(JsonElement item, String chao) {
    }

    /**
     * An explicit <key>Ar track wins. Otherwise, if "<clip>.ar" is registered, a copy of the item
     * with that clip name is used and the ground clip is kept for fallback values; else the ground
     * item is used as is.
     */
    private static NoAr itemNoAr(JsonObject T, String ch, JsonElement item, JsonObject cena,
                                 TransformacaoCenas.Ctx ctx) {
        if (TfJson.tem(T, ch + "Ar")) return new NoAr(TfJson.get(T, ch + "Ar"), null);
        String clipe = TfJson.ehTexto(item) ? item.getAsString() : TfJson.texto(item, "clipe");
        String ar = nomeAr(clipe);
        if (registroClipe(ar, cena, ctx) == null) return new NoAr(item, null);
        JsonObject o = new JsonObject();
        if (item.isJsonObject()) for (Map.Entry<String, JsonElement> x :
                item.getAsJsonObject().entrySet()) o.add(x.getKey(), x.getValue());
        o.addProperty("clipe", ar);
        return new NoAr(o, clipe);
    }

    /**
     * No body clip without a corpo track, at "fim", or in INSTANTANEA when no revelacao track
     * exists. The search walks back from the current phase to the nearest phase with a track.
     */
    public static TransformacaoCenas.Corpo amostrarCorpo(JsonObject cena, Loc loc, Fz fz,
                                                         TransformacaoCenas.Ctx ctx) {
        JsonObject T = TfJson.obj(cena, "corpo");
        if (T == null || loc.fase.equals("fim")) return null;
        if (fz.modo == TransformacaoModo.INSTANTANEA && !TfJson.definido(T, "revelacao")) return null;

        int i = indice(loc.fase);
        boolean noAr = !ctx.noChao();

        for (int j = i; j >= 0; j--) {
            String ch = chaveDaTrilha(T, FASES[j], fz, ctx);
            JsonElement item = TfJson.get(T, ch);
            if (item == null) continue;

            String chao = null;
            if (noAr) {
                NoAr r = itemNoAr(T, ch, item, cena, ctx);
                item = r.item;
                chao = r.chao;
            }
            ItemCorpo o = itemCorpo(item, FASES[j], ch, cena, fz, ctx, chao);

            // A clip from an earlier phase is held on its last frame.
            if (j < i) return new TransformacaoCenas.Corpo(o.clipe, n(o.dur), false, 0, 1);

            double tl = loc.tl, nominal = fimDaFase(cena, fz, ch);
            // An acumulo clip with a loop is fitted to A like curve loops and reports its period
            // and speed.
            if (FASES[j].equals("acumulo") && n(o.laco) > 0) {
                Laco L = laco(o.laco, fz.A);
                return new TransformacaoCenas.Corpo(o.clipe, noLaco(L, tl, 0).tc, L.periodo > 0, L.periodo, L.vel);
            }
            // Intro and climax clips are aligned to the phase end: time = dur − (nominal − tl), so
            // the clip finishes as the phase ends. Example: authored climax 1.5, clip 2, tl 0.5
            // gives 1.0. Other phases play from tl; the result is clamped to 0..dur.
            double tempo = (FASES[j].equals("intro") || FASES[j].equals("climax"))
                    ? n(o.dur) - (nominal - tl)
                    : tl;
            return new TransformacaoCenas.Corpo(o.clipe, TfBase.clamp(tempo, 0, n(o.dur)), false, 0, 1);
        }
        return null;
    }

    /**
     * t is the scene time, dur how long the blink lasts, and alvo the target, which defaults to
     * cabelo.
     */
    public record Piscada(double t, double dur, String alvo) {
    }

    public static List<Piscada> piscadas(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        Memo m = memo(cena, fz, ctx);
        if (m.piscadas == null) m.piscadas = Collections.unmodifiableList(piscadasCalc(cena, fz, ctx));
        return m.piscadas;
    }

    /**
     * t or u may hold one value or a list; u is used only in acumulo as fractions, and blinks that
     * land outside the shown part are dropped. After sorting, a blink closer than the minimum gap
     * to the last kept blink on the same target is discarded. Example: gap 1/3 with blinks at 0,
     * 0.2 and 0.4 keeps 0 and 0.4.
     */
    static List<Piscada> piscadasCalc(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        List<Piscada> out = new ArrayList<>();
        JsonObject morph = TfJson.obj(cena, "morph");
        for (Ev g : eventos(TfJson.get(morph, "piscar"), fz, ctx)) {
            boolean porU = g.fase.equals("acumulo") && TfJson.tem(g.e, "u");
            JsonElement xs = porU ? TfJson.get(g.e, "u")
                    : TfJson.tem(g.e, "t") ? TfJson.get(g.e, "t") : new JsonArray();
            boolean seg = !porU;
            for (JsonElement x : TfJson.concat(xs)) {
                Double t = tempoDe(g.fase, TfJson.numero(x), fz, seg, false);
                if (t != null)
                    out.add(new Piscada(t, TfJson.numOu(g.e, "dur", PISCAR_DUR),
                            TfJson.textoOu(g.e, "alvo", "cabelo")));
            }
        }
        out.sort((a, b) -> sinal(a.t - b.t));

        Map<String, Double> ultimo = new HashMap<>();
        double min = TfJson.numOu(morph, "piscarMin", PISCAR_MIN);
        List<Piscada> filtradas = new ArrayList<>();
        for (Piscada p : out) {
            Double u = ultimo.get(p.alvo);
            if (u != null && p.t - u < min - EPS) continue;
            ultimo.put(p.alvo, p.t);
            filtradas.add(p);
        }
        return filtradas;
    }

    /**
     * i is the step index, n the step count, t its scene time and dur how long it lasts.
     */
    public record DegrauT(int i, int n, double t, double dur) {
    }

    public static List<DegrauT> degraus(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        Memo m = memo(cena, fz, ctx);
        if (m.degrausT == null) m.degrausT = Collections.unmodifiableList(degrausCalc(cena, fz, ctx));
        return m.degrausT;
    }

    /**
     * Step count comes from the context; none when it is not positive or R is not positive.
     * Missing requested times default to DEGRAU_T0, then previous + DEGRAU_PASSO, each forced at
     * least DEGRAU_MIN after the previous. Example: two steps with A+I 2 land at 0.3 and 0.9, each
     * lasting 0.4.
     */
    static List<DegrauT> degrausCalc(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        int n = ctx.degraus();
        List<DegrauT> out = new ArrayList<>();
        if (n <= 0 || !(fz.R > 0)) return out;

        JsonObject D = TfJson.obj(cena, "degraus");
        JsonArray pedidos = TfJson.lista(D, "t");

        double[] ts = new double[n];
        for (int i = 0; i < n; i++) {
            JsonElement p = pedidos != null && i < pedidos.size() ? pedidos.get(i) : null;
            double t = (p == null || p.isJsonNull()) ? (i > 0 ? ts[i - 1] + DEGRAU_PASSO : DEGRAU_T0)
                    : TfJson.numero(p);
            ts[i] = i > 0 ? Math.max(t, ts[i - 1] + DEGRAU_MIN) : Math.max(0, t);
        }
        // The whole sequence is pulled earlier so the last step starts DEGRAU_MIN before acumulo
        // ends, but step i never moves before i·DEGRAU_MIN.
        double recua = Math.max(0, ts[n - 1] + DEGRAU_MIN - (fz.I + fz.A));
        for (int i = 0; i < n; i++) ts[i] = Math.max(i * DEGRAU_MIN, ts[i] - recua);

        double dur = Math.max(DEGRAU_MIN, TfJson.tem(D, "dur") ? TfJson.num(D, "dur") : DEGRAU_DUR);
        for (int i = 0; i < n; i++) {
            // Steps at or after R are dropped; each duration is capped by the gap to the next
            // step.
            if (!(ts[i] < fz.R - EPS)) continue;
            out.add(new DegrauT(i, n, ts[i], i + 1 < n ? Math.min(dur, ts[i + 1] - ts[i]) : dur));
        }
        return out;
    }

    /**
     * Golpe de aura dos degraus: o maior envelope de clarão entre os degraus.
     */
    public static double golpeDegraus(JsonObject cena, double t, Fz fz, TransformacaoCenas.Ctx ctx) {
        // golpe is a number or an object with valor and dur; the result is the largest flash
        // envelope of that strength over all steps.
        JsonElement G = TfJson.get(TfJson.obj(cena, "degraus"), "golpe");
        if (!TfJson.verdade(G)) return 0;
        double valor = TfJson.ehNumero(G) ? TfJson.numero(G) : TfJson.numOu(G, "valor", 0);
        double dur = G.isJsonObject() && TfJson.verdade(G, "dur") ? TfJson.num(G, "dur") : DEGRAU_GOLPE_DUR;
        double g = 0;
        for (DegrauT d : degraus(cena, fz, ctx)) g = Math.max(g, envelopeClarao(t - d.t, dur, valor));
        return g;
    }

    /**
     * Channels that snap to 1 after the rise unless their morph track defines a key for the mode's
     * final.
     */
    public static final String[] MORPH_DEPOIS = {"cabelo", "olhos", "pele", "cabeloCresce", "sobrancelha"};

    static String chaveDoFinal(Fz fz) {
        return fz.modo == TransformacaoModo.CURTA ? "finalCurto"
                : fz.modo == TransformacaoModo.INSTANTANEA ? "revelacao" : "final";
    }

    /**
     * Samples the nine morph channels, then in final and fim forces each MORPH_DEPOIS channel to 1
     * unless its track defines the mode's final key; such a track still below 1 sets depois.
     */
    public static TransformacaoCenas.Morph amostrarMorph(JsonObject cena, double t, Loc loc, Fz fz,
                                                         TransformacaoCenas.Ctx ctx) {
        double[] m = canais(TfJson.get(cena, "morph"), loc, cena, fz, ctx, MORPH, MORPH_PADRAO);

        boolean depois = false;
        if (loc.fase.equals("final") || loc.fase.equals("fim"))
            for (String nome : MORPH_DEPOIS) {
                int k = java.util.Arrays.asList(MORPH).indexOf(nome);
                JsonElement K = TfJson.get(TfJson.obj(cena, "morph"), nome);
                if (K != null && K.isJsonObject() && K.getAsJsonObject().has(chaveDoFinal(fz))) {
                    if (m[k] < 0.999999) depois = true;
                } else m[k] = 1;
            }

        // Any active blink sets its flag; the olhos target drives piscarOlhos and every other
        // target piscar.
        double piscar = 0, piscarOlhos = 0;
        for (Piscada p : piscadas(cena, fz, ctx))
            if (t >= p.t && t < p.t + p.dur)
                if (p.alvo.equals("olhos")) piscarOlhos = 1;
                else piscar = 1;

        TransformacaoCenas.Degrau degrau = null;
        int origemDegrau = -1;
        // origemDegrau is the last step already started; degrau is the step in progress with its
        // 0..1 progress.
        for (DegrauT d : degraus(cena, fz, ctx)) {
            if (t >= d.t) origemDegrau = d.i;
            if (t >= d.t && t < d.t + d.dur)
                degrau = new TransformacaoCenas.Degrau(d.i, d.n, (t - d.t) / d.dur);
        }

        JsonObject mo = TfJson.obj(cena, "morph");
        boolean temC = mo != null && mo.has("contraluz") && !mo.get("contraluz").isJsonNull();
        boolean temCab = mo != null && mo.has("contraluzCabeca") && !mo.get("contraluzCabeca").isJsonNull();
        // Backlight colours are resolved only when the matching channel is defined, and copies are
        // passed on.
        double[] corC = temC
                ? TfBase.cor(TfJson.get(mo, "corContraluz"), ctx, CONTRALUZ_PADRAO).clone() : null;
        double[] corClara = temC && mo.has("corContraluzClara") && !mo.get("corContraluzClara").isJsonNull()
                ? TfBase.cor(TfJson.get(mo, "corContraluzClara"), ctx, TfBase.BRANCO).clone() : null;
        double[] corCab = temCab
                ? TfBase.cor(TfJson.get(mo, "corContraluzCabeca"), ctx, CONTRALUZ_CABECA_PADRAO).clone() : null;

        return new TransformacaoCenas.Morph(m[0], m[1], m[2], piscar, m[3], piscarOlhos, degrau, origemDegrau, depois, m[4], m[5],
                m[6], m[7], corC, corClara, m[8], corCab);
    }

    /**
     * Cor dos olhos: a origem clareia para o branco por olhosBranco e vai ao alvo
     * conforme olhos ou a piscada dos olhos.
     */
    public static double[] corDosOlhos(TransformacaoCenas.Morph morph, double[] origem, double[] alvo) {
        // The eye target weight is the larger of olhos and the eye blink, clamped to 0..1.
        // Example: olhosBranco 0.5 and olhos 0.25 mix the origin halfway to white, then a quarter
        // of the way to the target.
        double k = TfBase.clamp(
                Math.max(TfJson.ou0(morph.olhos()), TfJson.ou0(morph.piscarOlhos())), 0, 1);
        return TfBase.mix(
                TfBase.mix(origem, TfBase.BRANCO,
                        TfBase.clamp(TfJson.ou0(morph.olhosBranco()), 0, 1)),
                alvo, k);
    }

    /**
     * Order of colour channels in the arrays coresPadrao returns; the COR_ indices point into it.
     */
    public static final String[] CANAIS_COR = {"aura", "cabelo", "olhos", "pele", "raio"};
    public static final int COR_AURA = 0, COR_CABELO = 1, COR_OLHOS = 2, COR_PELE = 3, COR_RAIO = 4;

    /**
     * An array needs at least three finite numbers, clamped to 0..1; strings accept branco, preto
     * or a hex code read by TfBase.hex; anything else gives null.
     */
    static double[] corFixa(JsonElement v) {
        if (v == null || v.isJsonNull()) return null;
        if (v.isJsonArray()) {
            JsonArray a = v.getAsJsonArray();
            if (a.size() < 3) return null;
            double[] c = new double[3];
            for (int k = 0; k < 3; k++) {
                JsonElement x = a.get(k);
                if (!TfJson.ehNumero(x) || !Double.isFinite(TfJson.numero(x))) return null;
                c[k] = TfBase.clamp(TfJson.numero(x), 0, 1);
            }
            return c;
        }
        if (!TfJson.ehTexto(v)) return null;
        String s = v.getAsString();
        if (s.equals("branco")) return new double[]{1, 1, 1};
        if (s.equals("preto")) return new double[]{0, 0, 0};
        return TfBase.hex(s, null);
    }

    /**
     * Returns a five-slot array with null for channels the role leaves undefined, or null when the
     * role is missing or defines no valid colour.
     */
    public static double[][] coresPadrao(JsonObject cena, String papel) {
        JsonElement P = TfJson.get(TfJson.obj(cena, "coresPadrao"), papel);
        if (P == null || !P.isJsonObject()) return null;
        double[][] out = null;
        for (int k = 0; k < CANAIS_COR.length; k++) {
            double[] c = corFixa(TfJson.get(P, CANAIS_COR[k]));
            if (c == null) continue;
            if (out == null) out = new double[CANAIS_COR.length][];
            out[k] = c;
        }
        return out;
    }


    /**
     * Mutable accumulator filled by amostrarTela; cartao −1 means no card has started, and ceu 1
     * with white flash colour are the neutral values.
     */
    public static final class TelaT {
        public double letterbox, vinheta, ceu, linhas, tremor, fov, clarao, cartao, negativo;
        public double[] corVinheta, corClarao;
        public String impacto;

        public TransformacaoCenas.Fundo fundo;

        public TelaT() {
            letterbox = 0;
            vinheta = 0;
            corVinheta = new double[]{0, 0, 0};
            ceu = 1;
            linhas = 0;
            tremor = 0;
            fov = 0;
            clarao = 0;
            corClarao = new double[]{1, 1, 1};
            impacto = null;
            cartao = -1;
            negativo = 0;
            fundo = null;
        }
    }

    /**
     * Zero outside [0, dur), a linear rise over CLARAO_SUBIDA, then an eased fall to the end.
     * Example: dur 0.3, alfa 1: x 0.025 gives 0.5, and x 0.175 gives 1 − ease(0.5). The EPS floor
     * avoids dividing by zero when dur is no longer than the rise.
     */
    public static double envelopeClarao(double x, double dur, double alfa) {
        if (x < 0 || x >= dur) return 0;
        return alfa * (x < CLARAO_SUBIDA ? x / CLARAO_SUBIDA
                : 1 - TfBase.ease((x - CLARAO_SUBIDA) / Math.max(EPS, dur - CLARAO_SUBIDA)));
    }

    /**
     * cor stays as raw JSON and is resolved through the context in amostrarTela.
     */
    public record ClaraoT(double t, double dur, JsonElement cor, double alfa) {
    }

    private static final JsonElement BRANCO_JSON = new com.google.gson.JsonPrimitive("branco");

    /**
     * Defaults for fundoDe: how far behind the background sits and how much light it lets through.
     */
    public static final double FUNDO_ATRAS = 0.7;
    public static final double FUNDO_LUZ = 1;
    public static final double FUNDO_DUR_MAX = 2.5;
    public static final double FUNDO_DIST_MAX = 4;

    public static List<ClaraoT> claroes(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        Memo m = memo(cena, fz, ctx);
        if (m.claroes == null) m.claroes = Collections.unmodifiableList(claroesCalc(cena, fz, ctx));
        return m.claroes;
    }

    /**
     * Flashes come from tela.clarao events, plus one per step unless degraus.clarao is explicitly
     * false, defaulting to 0.25 long, white, alpha 0.5. The list is unsorted because amostrarTela
     * takes the strongest envelope.
     */
    static List<ClaraoT> claroesCalc(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        List<ClaraoT> out = new ArrayList<>();
        for (Ev c : eventos(TfJson.get(TfJson.obj(cena, "tela"), "clarao"), fz, ctx))
            {
            Double t = tempoEvento(c, fz, false);
            if (t != null) out.add(new ClaraoT(t, TfJson.numOu(c.e, "dur", CLARAO_DUR),
                    TfJson.verdade(c.e, "cor") ? TfJson.get(c.e, "cor") : BRANCO_JSON,
                    TfJson.tem(c.e, "alfa") ? TfJson.num(c.e, "alfa") : 1));
        }

        JsonElement DC = TfJson.get(TfJson.obj(cena, "degraus"), "clarao");
        if (!TfJson.ehFalso(DC))
            for (DegrauT d : degraus(cena, fz, ctx))
                out.add(new ClaraoT(d.t,
                        TfJson.verdade(DC) && TfJson.verdade(DC, "dur") ? TfJson.num(DC, "dur") : 0.25,
                        TfJson.verdade(DC) && TfJson.verdade(DC, "cor") ? TfJson.get(DC, "cor") : BRANCO_JSON,
                        TfJson.verdade(DC) && TfJson.tem(DC, "alfa") ? TfJson.num(DC, "alfa") : 0.5));
        return out;
    }

    public record Impacto(double t, String paleta) {
    }

    public static List<Impacto> impactos(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        Memo m = memo(cena, fz, ctx);
        if (m.impactos == null) m.impactos = Collections.unmodifiableList(impactosCalc(cena, fz, ctx));
        return m.impactos;
    }

    /**
     * Impacts default to the preto palette and are sorted by time.
     */
    static List<Impacto> impactosCalc(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        List<Impacto> out = new ArrayList<>();
        for (Ev c : eventos(TfJson.get(TfJson.obj(cena, "tela"), "impacto"), fz, ctx))
            {
            Double t = tempoEvento(c, fz, false);
            if (t != null) out.add(new Impacto(t, TfJson.textoOu(c.e, "paleta", "preto")));
        }
        out.sort((a, b) -> sinal(a.t - b.t));
        return out;
    }

    static JsonArray concatLista(JsonElement v) {
        JsonArray a = new JsonArray();
        for (JsonElement x : TfJson.concat(v)) a.add(x);
        return a;
    }

    static final double[] FAIXA_COR = {1, 0.16, 0.06}, FAIXA_NUCLEO = {1, 0.68, 0.66};
    public static final double FAIXA_ANGULO = -24;
    public static final double FAIXA_LARGURA = 0.075;
    public static final double FAIXA_AFINA = 0.85;
    public static final double FAIXA_RUIDO = 0.7;
    public static final double FAIXA_BRILHO = 1;

    public static final double ABRE_DUR = 0.35;
    public static final double ABRE_LARGURA = 1.6;
    public static final double ABRE_AFINA = 0;
    public static final double ABRE_COBRE = 1;
    public static final double ABRE_CURVA = 3;
    public static final double ABRE_INUNDA = 0;
    public static final double ABRE_INUNDA_DUR = 0.15;
    public static final double ABRE_CONTRALUZ = 0;
    static final double[] ABRE_COR = {1, 0.5, 0.1},
            ABRE_NUCLEO = {1, 0.95, 0.75};

    public static final double CARTAO_DUR = 2.5;
    public static final double CARTAO_DUR_MIN = 0.8;
    public static final double CARTAO_POS_MIN = 0.62,
            CARTAO_POS_MAX = 0.94;

    /**
     * Non-numbers and non-finite numbers both fall back to the default.
     */
    static double numFinito(JsonElement v, double d) {
        if (!TfJson.ehNumero(v)) return d;
        double x = TfJson.numero(v);
        return Double.isFinite(x) ? x : d;
    }

    /**
     * Reads position i of an array, or key "0", "1" and so on of an object; anything else gives
     * null.
     */
    static JsonElement item(JsonElement v, int i) {
        if (v == null || v.isJsonNull()) return null;
        if (v.isJsonArray()) {
            JsonArray a = v.getAsJsonArray();
            return i < a.size() ? a.get(i) : null;
        }
        return v.isJsonObject() ? TfJson.get(v, Integer.toString(i)) : null;
    }

    public static boolean temFundo(JsonObject cena) {
        return TfJson.verdade(TfJson.get(TfJson.obj(cena, "tela"), "fundo"));
    }

    public static List<Emissor> fundos(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        Memo m = memo(cena, fz, ctx);
        if (m.fundos == null) m.fundos = Collections.unmodifiableList(fundosCalc(cena, fz, ctx));
        return m.fundos;
    }

    /**
     * Backgrounds follow the emitter timing rules: a start in the cut part of intro or climax is
     * kept before the phase start, a start that does not resolve in other phases drops the entry,
     * and the end comes from fimEmissor. Only windows with positive length are kept.
     */
    static List<Emissor> fundosCalc(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        List<Emissor> out = new ArrayList<>();
        JsonElement T = TfJson.get(TfJson.obj(cena, "tela"), "fundo");
        if (!TfJson.verdade(T)) return out;
        for (Ev e : eventos(concatLista(T), fz, ctx)) {
            double de = TfJson.numOu(e.e, "de", 0);
            Double ini0 = tempoDe(e.fase, de, fz,
                    e.fase.equals("acumulo") && TfJson.verdade(e.e, "seg"), false);
            double ini;
            if (ini0 == null)
                if (e.fase.equals("intro")) ini = de - fz.offIntro;
                else if (e.fase.equals("climax")) ini = fz.I + fz.A + de - fz.offClimax;
                else continue;
            else ini = ini0;
            double fim = fimEmissor(e, ini, fz);
            if (fim > ini) out.add(new Emissor(e, e.i, ini, fim));
        }
        return out;
    }

    /**
     * Zero outside the window; otherwise the smaller of an eased fade-in over entra and fade-out
     * over sai. Example: window 1..3 with entra 0.5 at t 1.25 gives ease(0.5).
     */
    public static double alfaFundo(Emissor f, double t) {
        if (!(f.ini <= t + EPS && f.fim > t + EPS)) return 0;
        double en = numFinito(TfJson.get(f.e.e, "entra"), 0), sa = numFinito(TfJson.get(f.e.e, "sai"), 0);
        return Math.min(en > 0 ? TfBase.ease((t - f.ini) / en) : 1,
                sa > 0 ? TfBase.ease((f.fim - t) / sa) : 1);
    }

    /**
     * faixa may be one stripe or a list; entries that are not objects or arrays are skipped, and
     * the default seed 7+k counts only kept stripes.
     */
    static List<TransformacaoCenas.Faixa> faixasDe(JsonObject e, TransformacaoCenas.Ctx ctx) {
        List<TransformacaoCenas.Faixa> out = new ArrayList<>();
        JsonElement F = TfJson.get(e, "faixa");
        if (F == null) return out;
        int k = 0;
        for (JsonElement f : TfJson.concat(F)) {
            if (f == null || !(f.isJsonObject() || f.isJsonArray())) continue;
            JsonElement pos = TfJson.get(f, "pos");
            out.add(new TransformacaoCenas.Faixa(
                    TfBase.cor(TfJson.get(f, "cor"), ctx, FAIXA_COR).clone(),
                    TfBase.cor(TfJson.get(f, "nucleo"), ctx, FAIXA_NUCLEO).clone(),
                    numFinito(TfJson.get(f, "angulo"), FAIXA_ANGULO),
                    new double[]{numFinito(item(pos, 0), 0), numFinito(item(pos, 1), 0)},
                    Math.max(0, numFinito(TfJson.get(f, "largura"), FAIXA_LARGURA)),
                    TfBase.clamp(numFinito(TfJson.get(f, "afina"), FAIXA_AFINA), 0, 1),
                    TfBase.clamp(numFinito(TfJson.get(f, "ruido"), FAIXA_RUIDO), 0, 1),
                    Math.max(0, numFinito(TfJson.get(f, "brilho"), FAIXA_BRILHO)),
                    TfJson.tem(f, "sem") ? TfFx.int32(TfJson.numero(TfJson.get(f, "sem"))) : 7 + k));
            k++;
        }
        return out;
    }

    static TransformacaoCenas.Fundo fundoDe(JsonObject e, double alfa, TransformacaoCenas.Ctx ctx) {
        return new TransformacaoCenas.Fundo(alfa,
                TfBase.cor(TfJson.get(e, "cor"), ctx, TfBase.PRETO).clone(),
                Math.max(0, numFinito(TfJson.get(e, "atras"), FUNDO_ATRAS)),
                TfBase.clamp(numFinito(TfJson.get(e, "luz"), FUNDO_LUZ), 0, 1),
                faixasDe(e, ctx));
    }

    /**
     * The background with the highest alpha wins, with the later one winning ties; below 0.001
     * after the weight w nothing is shown. Stripes with an abre object get the opening state;
     * index k stays in step with faixasDe because both skip the same entries.
     */
    public static TransformacaoCenas.Fundo fundoEm(JsonObject cena, double t, Fz fz,
                                                   TransformacaoCenas.Ctx ctx, double w) {
        Emissor melhor = null;
        double alfa = 0;
        for (Emissor f : fundos(cena, fz, ctx)) {
            double a = alfaFundo(f, t);
            if (a > 0 && a >= alfa) {
                alfa = a;
                melhor = f;
            }
        }
        if (melhor == null || !(alfa * w > 0.001)) return null;
        TransformacaoCenas.Fundo F = fundoDe(melhor.e.e, alfa * w, ctx);
        JsonElement FX = TfJson.get(melhor.e.e, "faixa");
        if (FX == null) return F;

        List<TransformacaoCenas.Faixa> fs = null;
        int k = 0;
        for (JsonElement f : TfJson.concat(FX)) {
            if (f == null || !(f.isJsonObject() || f.isJsonArray())) continue;
            JsonElement a = f.isJsonObject() ? TfJson.get(f, "abre") : null;
            if (a != null && a.isJsonObject()) {
                if (fs == null) fs = new ArrayList<>(F.faixas());
                fs.set(k, fs.get(k).comAbre(aberturaEm(a, fs.get(k),
                        t - melhor.ini, melhor.fim - melhor.ini, ctx)));
            }
            k++;
        }
        return fs == null ? F : new TransformacaoCenas.Fundo(F.alfa(), F.cor(), F.atras(), F.luz(), fs);
    }

    /**
     * x is time since the background started and L its length; by default the opening ends with
     * the background. Progress p is shaped as k = p^curva (curva 1..8), the flood q ramps over the
     * last inundaDur of the opening, and width and taper move from the stripe's values toward the
     * opening's by k. Example: L 2, default dur 0.35, x 1.825: p 0.5, k 0.125, cover 0.25.
     */
    static TransformacaoCenas.Abre aberturaEm(JsonElement a, TransformacaoCenas.Faixa f, double x,
                                              double L, TransformacaoCenas.Ctx ctx) {
        double dur = Math.max(0, numFinito(TfJson.get(a, "dur"), ABRE_DUR));
        double de = numFinito(TfJson.get(a, "de"), L - dur);
        double curva = TfBase.clamp(numFinito(TfJson.get(a, "curva"), ABRE_CURVA), 1, 8);

        double p = dur > 0 ? TfBase.clamp((x - de) / dur, 0, 1) : (x >= de ? 1 : 0);
        double k = StrictMath.pow(p, curva);

        double id = Math.min(Math.max(0, numFinito(TfJson.get(a, "inundaDur"), ABRE_INUNDA_DUR)), dur);
        double q = id > 0 ? TfBase.clamp((x - (de + dur - id)) / id, 0, 1) : (x >= de + dur ? 1 : 0);

        double L1 = Math.max(0, numFinito(TfJson.get(a, "largura"), ABRE_LARGURA));
        double A1 = TfBase.clamp(numFinito(TfJson.get(a, "afina"), ABRE_AFINA), 0, 1);
        double m = TfBase.clamp(numFinito(TfJson.get(a, "cobre"), ABRE_COBRE), 0, 1)
                * StrictMath.pow(p, Math.max(1, curva - 1));

        return new TransformacaoCenas.Abre(k,
                f.largura() + (L1 - f.largura()) * k,
                f.afina() + (A1 - f.afina()) * k,
                m,
                TfBase.cor(TfJson.get(a, "cor"), ctx, ABRE_COR).clone(),
                TfBase.cor(TfJson.get(a, "nucleo"), ctx, ABRE_NUCLEO).clone(),
                TfBase.clamp(numFinito(TfJson.get(a, "inunda"), ABRE_INUNDA), 0, 1) * q * q,
                TfBase.clamp(numFinito(TfJson.get(a, "contraluz"), ABRE_CONTRALUZ), 0, 1) * m);
    }

    /**
     * Every background entry at full alpha, without timing or opening state.
     */
    public static List<TransformacaoCenas.Fundo> fundosDaCena(JsonObject cena, TransformacaoCenas.Ctx ctx) {
        List<TransformacaoCenas.Fundo> out = new ArrayList<>();
        JsonElement T = TfJson.get(TfJson.obj(cena, "tela"), "fundo");
        if (!TfJson.verdade(T)) return out;
        for (JsonElement e : TfJson.concat(T))
            if (e != null && e.isJsonObject()) out.add(fundoDe(e.getAsJsonObject(), 1, ctx));
        return out;
    }

    /**
     * The background is sampled at the same time as the rest of the screen.
     */
    public static TelaT amostrarTela(JsonObject cena, double t, Loc loc, Fz fz,
                                     TransformacaoCenas.Ctx ctx, CamCena camera) {
        return amostrarTela(cena, t, loc, fz, ctx, camera, t);
    }

    /**
     * Card start times in event order, memoized as a primitive array.
     */
    static double[] cartoes(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        Memo m = memo(cena, fz, ctx);
        if (m.cartoes == null) {
            JsonElement cartao = TfJson.get(TfJson.obj(cena, "tela"), "cartao");
            Lista l = new Lista();
            for (Ev c : eventos(TfJson.verdade(cartao) ? concatLista(cartao) : null, fz, ctx)) {
                Double tc = tempoEvento(c, fz, false);
                if (tc != null) l.add(tc);
            }
            m.cartoes = l.array();
        }
        return m.cartoes;
    }

    /**
     * Growable double list that doubles its capacity when full.
     */
    static final class Lista {
        private double[] a = new double[4];
        private int n;

        void add(double v) {
            if (n == a.length) a = java.util.Arrays.copyOf(a, n * 2);
            a[n++] = v;
        }

        double[] array() {
            return java.util.Arrays.copyOf(a, n);
        }
    }

    /**
     * Channels and flashes are applied even outside the ownership window, with shake scaled by the
     * plan's tremor; the owner-only effects follow the early return.
     */
    public static TelaT amostrarTela(JsonObject cena, double t, Loc loc, Fz fz,
                                     TransformacaoCenas.Ctx ctx, CamCena camera, double tPlano) {
        JsonObject T = TfJson.obj(cena, "tela");
        TelaT tela = new TelaT();
        boolean comFundo = temFundo(cena);

        double[] k = canais(T, loc, cena, fz, ctx, TELA, TELA_PADRAO);

        for (ClaraoT c : claroes(cena, fz, ctx)) {
            double v = envelopeClarao(t - c.t, c.dur, c.alfa);
            if (v > tela.clarao) {
                tela.clarao = v;
                tela.corClarao = TfBase.cor(c.cor, ctx);
            }
        }

        tela.tremor = k[TREMOR] * (camera != null ? camera.tremor : 1);

        if (fz.dono == null || ctx.observador()
                || t < fz.dono.de - EPS || t >= fz.total) return tela;

        // Peso de entrada (só na CURTA) e de saída da cena.
        double entra = fz.modo == TransformacaoModo.CURTA
                ? TfBase.ease((t - fz.dono.de) / ENTRADA_TELA) : 1;
        double sai = 1 - TfBase.ease((t - (fz.total - SAIDA)) / SAIDA);
        double w = entra * sai;

        JsonObject curta = TfJson.obj(cena, "curta");
        // In CURTA the letterbox is capped by curta.letterbox or LETTERBOX_CURTA.
        double barra = fz.modo == TransformacaoModo.CURTA
                ? Math.min(k[LETTERBOX], TfJson.tem(curta, "letterbox") ? TfJson.num(curta, "letterbox") : LETTERBOX_CURTA)
                : k[LETTERBOX];
        tela.letterbox = barra * w;
        tela.vinheta = k[VINHETA] * w;
        tela.corVinheta = TfBase.cor(TfJson.get(T, "corVinheta"), ctx, new double[]{0, 0, 0});
        tela.ceu = 1 + (k[CEU] - 1) * w;
        tela.linhas = k[LINHAS] * w;
        tela.fov = k[FOV] * sai;
        tela.negativo = TfBase.clamp(k[NEGATIVO], 0, 1) * w;


        // Each impact flags its palette for 0.05 after its time; with overlaps the latest one
        // wins.
        for (Impacto im : impactos(cena, fz, ctx)) {
            if (t >= im.t && t < im.t + 0.05)
                tela.impacto = im.paleta;
        }
        // The last card in list order whose time has passed sets the elapsed card time.
        for (double tc : cartoes(cena, fz, ctx))
            if (t >= tc) tela.cartao = t - tc;

        // The background uses tPlano, which stays at the silence start while the camera holds, and
        // a stripe's flood can raise the flash above the timed ones.
        if (comFundo) {
            tela.fundo = fundoEm(cena, tPlano, fz, ctx, w);

            TransformacaoCenas.Fundo F = tela.fundo;
            if (F != null) for (TransformacaoCenas.Faixa f : F.faixas())
                if (f.abre() != null && f.abre().inunda() * F.alfa() > tela.clarao) {
                    tela.clarao = f.abre().inunda() * F.alfa();
                    tela.corClarao = f.abre().nucleo().clone();
                }
        }
        return tela;
    }

    static boolean ehRef(JsonElement v) {
        return v != null && v.isJsonObject() && TfJson.ehTexto(TfJson.get(v, "fase"));
    }

    /**
     * Fallback when a reference lands in a hidden part: the start of intro, acumulo or climax, or
     * total for the final.
     */
    static double bordaDaRef(String fase, Fz fz) {
        return switch (fase == null ? "" : fase) {
            case "intro" -> 0;
            case "acumulo" -> fz.I;
            case "climax" -> fz.I + fz.A;
            case "final" -> fz.total;
            default -> Double.NaN;
        };
    }

    /**
     * A reference end resolves with clamping and falls back to the referenced phase's edge; no end
     * means the phase end; a final end is R + ate clipped to total. Anything unresolved returns
     * ini, and callers drop that zero-length window.
     */
    static double fimEmissor(Ev e, double ini, Fz fz) {
        JsonElement ate = TfJson.get(e.e, "ate");
        if (ehRef(ate)) {
            Double t = tempoRef(ate, fz, true);
            return t != null ? t : bordaDaRef(TfJson.texto(ate, "fase"), fz);
        }
        if (ate == null) return fimNaLinha(e.fase, fz);
        if (e.fase.equals("final")) return Math.min(fz.R + TfJson.numero(ate), fz.total);
        Double t = tempoDe(e.fase, TfJson.numero(ate),
                fz, e.fase.equals("acumulo") && TfJson.verdade(e.e, "seg"), true);
        return t != null ? t : ini;
    }

    public record Emissor(Ev e, int i, double ini, double fim) {
    }

    public static List<Emissor> emissores(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        Memo m = memo(cena, fz, ctx);
        if (m.emissores == null) m.emissores = Collections.unmodifiableList(emissoresCalc(cena, fz, ctx));
        return m.emissores;
    }

    /**
     * Reads cena.fx with the shared start and end rules; fxPrep later builds FxPrep entries from
     * this list.
     */
    static List<Emissor> emissoresCalc(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        List<Emissor> out = new ArrayList<>();
        for (Ev e : eventos(TfJson.get(cena, "fx"), fz, ctx)) {
            double de = TfJson.numOu(e.e, "de", 0);
            Double ini0 = tempoDe(e.fase, de, fz,
                    e.fase.equals("acumulo") && TfJson.verdade(e.e, "seg"), false);
            double ini;
            if (ini0 == null) {
                if (e.fase.equals("intro")) ini = de - fz.offIntro;
                else if (e.fase.equals("climax")) ini = fz.I + fz.A + de - fz.offClimax;
                else continue;
            } else ini = ini0;
            double fim = fimEmissor(e, ini, fz);
            if (fim > ini) out.add(new Emissor(e, e.i, ini, fim));
        }
        return out;
    }

    public static JsonObject prepararEmissor(Ev e, double ini, double fim, Fz fz, TransformacaoCenas.Ctx ctx) {
        return prepararEmissor(e, ini, fim, fz, ctx, null);
    }

    /**
     * Copies the event, writing the canonical phase and skipping keys that start with "_".
     * Reference values other than ate become fractions of the emitter's life, measured on the rel
     * clock when given; an unresolved reference becomes 2, past the end. Example: life 1..3 with a
     * reference at 2 gives 0.5. Non-array cor* values are resolved to colour arrays.
     */
    public static JsonObject prepararEmissor(Ev e, double ini, double fim, Fz fz,
                                             TransformacaoCenas.Ctx ctx,
                                             java.util.function.DoubleUnaryOperator rel) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> x : e.e.entrySet()) {
            String k = x.getKey();
            JsonElement v = k.equals("fase") ? new com.google.gson.JsonPrimitive(e.fase) : x.getValue();

            if (k.startsWith("_")) continue;

            if (ehRef(v) && !k.equals("ate")) {
                Double t = tempoRef(v, fz, false);
                o.addProperty(k, t == null ? 2
                        : (rel != null
                        ? (rel.applyAsDouble(t) - rel.applyAsDouble(ini))
                        / Math.max(EPS, rel.applyAsDouble(fim) - rel.applyAsDouble(ini))
                        : (t - ini) / Math.max(EPS, fim - ini)));
            } else if (k.startsWith("cor") && v != null && !v.isJsonNull() && !v.isJsonArray())
                o.add(k, TfJson.json(TfBase.cor(v, ctx)));
            else o.add(k, v);
        }
        return o;
    }


    /**
     * i is the source index used to break ties, escala the time speed inside the window, entra and
     * sai its ramps, and so the optional tipo/grupo filter.
     */
    public record JanelaTempo(int i, double ini, double fim,
                              double escala, double entra, double sai,
                              List<String> so) {
    }

    /**
     * a and b are the ramp lengths after being shrunk to fit the window.
     */
    public record JanelaFx(double ini, double fim, double escala, double a, double b) {
    }

    public static List<JanelaTempo> janelasTempo(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        Memo m = memo(cena, fz, ctx);
        if (m.tempo == null) m.tempo = Collections.unmodifiableList(janelasTempoCalc(cena, fz, ctx));
        return m.tempo;
    }

    /**
     * Non-object entries are replaced by empty objects so indices keep matching, and eventos then
     * drops them. An entry whose de is a reference and which has no fase of its own takes fase, de
     * and the seg flag from that reference before the emitter timing rules apply.
     */
    static List<JanelaTempo> janelasTempoCalc(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        List<JanelaTempo> out = new ArrayList<>();
        JsonElement T = TfJson.get(cena, "tempo");
        if (T == null || !T.isJsonArray() || T.getAsJsonArray().size() == 0) return out;

        JsonArray lista = new JsonArray();
        for (JsonElement x : T.getAsJsonArray())
            if (x == null || !x.isJsonObject()) lista.add(new JsonObject());
            else {
                JsonObject o = x.getAsJsonObject();
                JsonElement de = TfJson.get(o, "de");
                if (!ehRef(de) || TfJson.get(o, "fase") != null) lista.add(o);
                else {
                    JsonObject c = o.deepCopy();
                    String fase = TfJson.texto(de, "fase");
                    JsonElement u = TfJson.get(de, "u"), tt = TfJson.get(de, "t");
                    c.addProperty("fase", fase);
                    c.add("de", u != null ? u : (TfJson.verdade(tt) ? tt
                            : new com.google.gson.JsonPrimitive(0)));
                    c.addProperty("seg", "acumulo".equals(fase) && u == null);
                    lista.add(c);
                }
            }

        for (Ev e : eventos(lista, fz, ctx)) {
            double de = TfJson.numOu(e.e, "de", 0);
            Double ini0 = tempoDe(e.fase, de, fz,
                    e.fase.equals("acumulo") && TfJson.verdade(e.e, "seg"), false);
            double ini;
            if (ini0 == null)
                if (e.fase.equals("intro")) ini = de - fz.offIntro;
                else if (e.fase.equals("climax")) ini = fz.I + fz.A + de - fz.offClimax;
                else continue;
            else ini = ini0;
            double fim = fimEmissor(e, ini, fz);
            if (!(fim > ini)) continue;
            JsonElement so = TfJson.get(e.e, "so");
            List<String> soL = null;
            if (so != null && so.isJsonArray()) {
                soL = new ArrayList<>();
                for (JsonElement s : so.getAsJsonArray()) if (TfJson.ehTexto(s)) soL.add(s.getAsString());
            }
            out.add(new JanelaTempo(e.i, ini, fim,
                    TfBase.clamp(numFinito(TfJson.get(e.e, "escala"), TEMPO_ESCALA), 0, 2),
                    Math.max(0, numFinito(TfJson.get(e.e, "entra"), TEMPO_ENTRA)),
                    Math.max(0, numFinito(TfJson.get(e.e, "sai"), TEMPO_SAI)),
                    soL));
        }
        out.sort(java.util.Comparator.comparingDouble(JanelaTempo::ini)
                .thenComparingInt(JanelaTempo::i));
        return out;
    }

    /**
     * Without so every emitter is affected; otherwise the emitter's tipo or grupo must be listed.
     */
    static boolean pegaTempo(JanelaTempo j, JsonObject e) {
        if (j.so == null) return true;
        String tipo = TfJson.texto(e, "tipo"), grupo = TfJson.texto(e, "grupo");
        return (tipo != null && j.so.contains(tipo))
                || (grupo != null && j.so.contains(grupo));
    }

    /**
     * Returns null when there are no windows, the emitter sets livre, or no window applies. Each
     * window is cut at the next applicable window's start, and ramps longer than the window shrink
     * proportionally. Example: length 0.3 with entra and sai 0.2 gives 0.15 each.
     */
    public static List<JanelaFx> janelasDoEmissor(List<JanelaTempo> J, JsonObject e) {
        if (J.isEmpty()) return null;
        JsonElement lv = TfJson.get(e, "livre");
        if (TfJson.ehBool(lv) && lv.getAsBoolean()) return null;
        List<JanelaTempo> W = new ArrayList<>();
        for (JanelaTempo j : J) if (pegaTempo(j, e)) W.add(j);
        List<JanelaFx> out = new ArrayList<>();
        for (int k = 0; k < W.size(); k++) {
            JanelaTempo j = W.get(k);
            double fim = k + 1 < W.size() ? Math.min(j.fim, W.get(k + 1).ini) : j.fim;
            double L = fim - j.ini;
            if (L <= 0) continue;
            double r = j.entra + j.sai, f = r > L ? L / r : 1;
            out.add(new JanelaFx(j.ini, fim, j.escala, j.entra * f, j.sai * f));
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * Integral of 3x²−2x³ from 0 to x, so a full ramp contributes half its length.
     */
    static double integralEase(double x) {
        return x * x * x - x * x * x * x / 2;
    }

    /**
     * fx clock = real time minus the time lost in windows: each contributes (1−escala) times the
     * ramp-weighted time spent in it so far. Example: window 1..3, no ramps, escala 0: at t 2 the
     * clock reads 1 and stays there until 3. An escala above 1 makes the clock run ahead.
     */
    public static double relogioFx(List<JanelaFx> W, double t) {
        double perda = 0;
        for (JanelaFx j : W) {
            if (!(t > j.ini)) continue;
            double L = j.fim - j.ini,
                    x = Math.min(t, j.fim) - j.ini,
                    w;
            if (x <= j.a)
                w = j.a > 0 ? j.a * integralEase(x / j.a) : 0;
            else if (x <= L - j.b)
                w = j.a / 2 + (x - j.a);
            else
                w = j.a / 2 + (L - j.a - j.b)
                        + j.b * (0.5 - integralEase((L - x) / j.b));
            perda += (1 - j.escala) * w;
        }
        return t - perda;
    }

    public static List<TravessiaFx.Prim> amostrarFx(JsonObject cena, double t, Loc loc, Fz fz,
                                                     TransformacaoCenas.Ctx ctx) {
        // NaN body light means no light is passed to the emitters.
        return amostrarFx(cena, t, loc, fz, ctx, Double.NaN);
    }

    public static List<TravessiaFx.Prim> amostrarFx(JsonObject cena, double t, Loc loc, Fz fz,
                                                     TransformacaoCenas.Ctx ctx, double luzCorpo) {
        return amostrarFx(cena, t, loc, fz, ctx, luzCorpo, null);
    }

    /**
     * Returns nothing without fx or when the context disables fx. Each emitter active at t,
     * passing its ground or air filter and not frozen, emits at its local time: real elapsed time,
     * or the warped clock minus its start value, then reduced to a loop position with its cycle
     * index.
     */
    public static List<TravessiaFx.Prim> amostrarFx(JsonObject cena, double t, Loc loc, Fz fz,
                                                     TransformacaoCenas.Ctx ctx, double luzCorpo,
                                                     double[] olho) {
        List<TravessiaFx.Prim> out = new ArrayList<>();
        if (!TfJson.verdade(TfJson.get(cena, "fx")) || !ctx.fx()) return out;
        for (FxPrep p : fxPrep(cena, fz, ctx)) {
            Emissor em = p.em;
            if (t < em.ini || t >= em.fim) continue;
            if (p.soNoChao && !ctx.noChao()) continue;
            if (p.soNoAr && ctx.noChao()) continue;
            if (p.congelado) continue;
            double tl = t - em.ini, dur = em.fim - em.ini;
            int ciclo = 0;
            if (p.W != null) {
                tl = relogioFx(p.W, t) - p.F0;
                dur = p.durW;
            }
            if (p.lacoE > 0) {
                NoLaco q = noLaco(p.L, tl, p.fase0);
                tl = q.tc;
                ciclo = (int) q.i;
                dur = p.lacoE;
            }
            // The seed combines the context seed with the emitter's source index, so each
            // emitter's random pattern stays fixed between samples.
            int sem = TfBase.semear(ctx.sem(), em.i);
            TransformacaoCenas.Ctx sub = ctx.doEmissor(sem, t, loc.fase, fz.R, ciclo);
            List<TravessiaFx.Prim> prims = TfFx.emitir(p.preparado(fz, ctx), tl, dur, sub, sem, ciclo,
                    luzCorpo, olho);
            if (prims != null) out.addAll(prims);
        }
        return out;
    }

    /**
     * Emissor de fx com o relógio das janelas de tempo e o laço já resolvidos.
     */
    static final class FxPrep {
        /**
         * One per emitter, held in the thread-local memo, so the mutable preparation cache below
         * is only used by one thread.
         */
        final Emissor em;
        final boolean soNoChao, soNoAr, congelado;
        final List<JanelaFx> W;
        final double F0, durW, lacoE, fase0;
        final Laco L;
        private JsonObject preparado;
        private TransformacaoCenas.Cores origem, alvo;
        private double[] chao;

        /**
         * An emitter whose warped lifetime is not above EPS is marked frozen and never emits.
         * Acumulo loops are fitted to the emitter's own (warped) duration; loops in other phases
         * keep speed 1 with no offset.
         */
        FxPrep(Emissor em, List<JanelaTempo> J) {
            this.em = em;
            Ev e = em.e;
            soNoChao = TfJson.verdade(e.e, "soNoChao");
            soNoAr = TfJson.verdade(e.e, "soNoAr");
            W = janelasDoEmissor(J, e.e);
            double dur = em.fim - em.ini;
            if (W != null) {
                F0 = relogioFx(W, em.ini);
                durW = relogioFx(W, em.fim) - F0;
                dur = durW;
                congelado = !(durW > EPS);
            } else {
                F0 = 0;
                durW = dur;
                congelado = false;
            }
            lacoE = TfJson.num(e.e, "laco");
            fase0 = TfJson.num(e.e, "fase0");
            L = lacoE > 0 ? (e.fase.equals("acumulo") ? laco(lacoE, dur) : new Laco(0, 1, lacoE, 0)) : null;
        }

        /**
         * Refaz o emissor preparado quando as cores ou o chão do contexto mudam.
         */
        JsonObject preparado(Fz fz, TransformacaoCenas.Ctx ctx) {
            // Colours are compared by array contents, and the rel clock makes reference fractions
            // follow warped time.
            if (preparado == null || !mesmasCores(origem, ctx.origem()) || !mesmasCores(alvo, ctx.alvo())
                    || !Arrays.equals(chao, ctx.chao())) {
                List<JanelaFx> w = W;
                preparado = prepararEmissor(em.e, em.ini, em.fim, fz, ctx,
                        w == null ? null : x -> relogioFx(w, x));
            }
            origem = ctx.origem();
            alvo = ctx.alvo();
            chao = ctx.chao();
            return preparado;
        }
    }

    /**
     * Identical references or equal contents of all five colour arrays count as the same.
     */
    static boolean mesmasCores(TransformacaoCenas.Cores a, TransformacaoCenas.Cores b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return Arrays.equals(a.aura(), b.aura()) && Arrays.equals(a.cabelo(), b.cabelo())
                && Arrays.equals(a.olhos(), b.olhos()) && Arrays.equals(a.pele(), b.pele())
                && Arrays.equals(a.raio(), b.raio());
    }

    /**
     * Emitters and time windows are read through their own memos, and each emitter is prepared
     * once per memo.
     */
    static FxPrep[] fxPrep(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        Memo m = memo(cena, fz, ctx);
        if (m.fx == null) {
            List<JanelaTempo> J = janelasTempo(cena, fz, ctx);
            List<Emissor> ems = emissores(cena, fz, ctx);
            FxPrep[] p = new FxPrep[ems.size()];
            for (int i = 0; i < p.length; i++) p[i] = new FxPrep(ems.get(i), J);
            m.fx = p;
        }
        return m.fx;
    }

    public static List<TransformacaoCenas.Som> sonsDaCena(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        Memo m = memo(cena, fz, ctx);
        if (m.sons == null) m.sons = Collections.unmodifiableList(sonsDaCenaCalc(cena, fz, ctx));
        return m.sons;
    }

    /**
     * An acumulo sound with laco repeats every cycle: noLaco is inverted for cycles −1 to n+1 and
     * times inside [0, A) are kept. Example: period 1, A 2.3, t 0.25: times 0.2875 and 1.4375
     * after I. Other sounds use one event time; ends come from dur or ate.
     */
    static List<TransformacaoCenas.Som> sonsDaCenaCalc(JsonObject cena, Fz fz, TransformacaoCenas.Ctx ctx) {
        List<TransformacaoCenas.Som> out = new ArrayList<>();
        Janela sil = janelaSilencio(cena, fz);
        for (Ev s : eventos(TfJson.get(cena, "sons"), fz, ctx)) {
            int i = s.i;
            List<Double> tempos = new ArrayList<>();
            double lacoS = TfJson.num(s.e, "laco");
            if (s.fase.equals("acumulo") && lacoS > 0) {
                if (!(fz.A > 0)) continue;
                Laco L = laco(lacoS, fz.A);
                double x = TfJson.numOu(s.e, "t", 0) + TfJson.numOu(s.e, "fase0", 0);
                for (int c = -1; c <= L.n + 1; c++) {
                    double tl = (c * L.periodo + x - L.desloc) / L.vel;
                    if (tl < -EPS || tl >= fz.A - EPS) continue;
                    tempos.add(fz.I + Math.max(0, tl));
                }
            } else {
                Double t = tempoEvento(s, fz, false);
                if (t != null) tempos.add(t);
            }
            for (double t : tempos) {
                Double fim = null;
                if (TfJson.tem(s.e, "dur")) fim = t + TfJson.num(s.e, "dur");
                else if (TfJson.tem(s.e, "ate"))
                    fim = tempoDe(s.fase, TfJson.num(s.e, "ate"), fz,
                            s.fase.equals("acumulo") && !TfJson.tem(s.e, "u"), true);
                poe(out, s.e, t, s.fase, fim, i, -1, fz, sil);
            }
        }
        // Sons dos degraus, repetidos em cada degrau.
        JsonElement DS = TfJson.get(TfJson.obj(cena, "degraus"), "som");
        if (TfJson.verdade(DS)) {
            List<JsonElement> lista = TfJson.concat(DS);
            int base = TfJson.tamanho(TfJson.get(cena, "sons"));
            for (DegrauT d : degraus(cena, fz, ctx))
                for (int k = 0; k < lista.size(); k++) {
                    JsonElement s = lista.get(k);
                    double t = d.t + TfJson.numOu(s, "t", 0);
                    poe(out, s, t, local(cena, fz, t).fase,
                            TfJson.tem(s, "dur") ? (Double) (t + TfJson.num(s, "dur")) : null,
                            base + d.i * lista.size() + k, d.i, fz, sil);
                }
        }

        // Sorted by time, then by index, so simultaneous sounds keep a stable order.
        out.sort((a, b) -> {
            int c = sinal(a.t() - b.t());
            return c != 0 ? c : Integer.compare(a.i(), b.i());
        });
        return out;
    }

    /**
     * A two-value tom ramps pitch up to the explicit end, else to the phase end or a later silence
     * start, at least 0.05. Sounds that start before silence are cut at its start unless atravessa
     * is set. Example: t 1, phase end 3, silence from 2 gives ramp 1 and cut 2. Only _loop sounds
     * with a cut are flagged to stop there.
     */
    private static void poe(List<TransformacaoCenas.Som> out, JsonElement s, double t, String fase,
                            Double fim, int i, int degrau, Fz fz, Janela sil) {
        JsonElement tomEl = TfJson.get(s, "tom");
        boolean rampaTom = TfJson.ehLista(tomEl);
        double rampa = rampaTom
                ? Math.max(0.05, (fim != null ? fim
                : Math.min(fimNaLinha(fase, fz),
                sil == null || sil.de <= t ? Double.POSITIVE_INFINITY : sil.de)) - t)
                : 0;
        Double corta = fim;
        if (sil != null && t < sil.de - EPS && !TfJson.verdade(s, "atravessa"))
            corta = corta == null ? sil.de : Math.min(corta, sil.de);

        double tom0, tom1;
        if (rampaTom) {
            JsonArray a = tomEl.getAsJsonArray();
            tom0 = a.size() > 0 ? TfJson.numero(a.get(0)) : Double.NaN;
            tom1 = a.size() > 1 ? TfJson.numero(a.get(1)) : Double.NaN;
        } else tom0 = tom1 = tomEl != null ? TfJson.numero(tomEl) : 1;
        String som = TfJson.texto(s, "som");
        out.add(new TransformacaoCenas.Som(
                som,
                TfJson.tem(s, "vol") ? TfJson.num(s, "vol") : 1,
                tomOk(tom0), tomOk(tom1), rampa,
                corta != null && som != null && som.endsWith("_loop"), t, rampa,
                TfJson.textoOu(s, "curvaTom", "linear"),
                corta == null ? Double.NaN : (double) corta,
                fase, i, degrau));
    }

    /**
     * Pitch is kept within 0.5..2.
     */
    static double tomOk(double v) {
        return TfBase.clamp(v, 0.5, 2);
    }

    /**
     * The interval is (t0, t1]; while the peak is held it stops before R so later sounds wait for
     * the release.
     */
    public static List<TransformacaoCenas.Som> sonsEntre(JsonObject cena, double t0, double t1,
                                                          TransformacaoCenas.Ctx ctx) {
        Fz fz = fases(cena, ctx.R(), modoDe(ctx));
        if (ctx.segurandoPico() && fz.R > 0) t1 = Math.min(t1, fz.R - EPS);
        List<TransformacaoCenas.Som> out = new ArrayList<>();
        for (TransformacaoCenas.Som c : sonsDaCena(cena, fz, ctx))
            if (c.t() > t0 && c.t() <= t1) out.add(c);
        return out;
    }

    /**
     * The ramp progress is shaped by the sound's named easing.
     */
    public static double tomEm(TransformacaoCenas.Som s, double t) {
        return s.rampa() > 0
                ? s.tom() + (s.tomFim() - s.tom())
                * TfBase.easing(s.curvaTom()).applyAsDouble((t - s.t()) / s.rampa())
                : s.tom();
    }

    /**
     * Needs musica.evento and a scene owner. Music time marca is aligned with the peak R, so scene
     * time R − marca is music zero. Example: R 5, marca 3, inicio 1 starts at scene time 3. A
     * start within MUSICA_NA_MARCA of the mark waits until R and is marked revela; otherwise
     * abafa. recorte shifts positions by inicio and zeroes the first gain value.
     */
    public static TransformacaoCenas.Musica musica(JsonObject cena, double R, TransformacaoModo modo) {
        JsonObject M = TfJson.obj(cena, "musica");
        if (M == null || !TfJson.verdade(M, "evento")) return null;
        Fz fz = fases(cena, R, modo);
        if (fz.dono == null) return null;
        double marca = TfJson.numOu(M, "marca", 0);
        double zero = fz.R - marca;               // instante da cena em que a música está no 0
        double inicio = TfJson.numOu(M, "inicio", 0);
        double fim = TfJson.tem(M, "fim") ? TfJson.num(M, "fim") : Double.POSITIVE_INFINITY;
        boolean naMarca = inicio >= marca - MUSICA_NA_MARCA - EPS;
        double off = TfJson.verdade(M, "recorte") ? inicio : 0;
        double de = Math.max(fz.dono.de, zero + inicio);
        if (naMarca) de = Math.max(de, fz.R); // na marca, só entra depois do pico
        double ate = Math.min(fz.total, zero + fim);
        if (!(ate > de)) return null;
        return new TransformacaoCenas.Musica(
                TfJson.textoOu(M, "evento", null),
                marca - off,
                TfJson.verdade(M, "recorte") ? 0 : TfJson.numOu(M, "ganho", 0),
                de, ate, de - zero - off,
                TfJson.numOu(M, "ganho", 0),
                TfJson.tem(M, "entra") ? TfJson.num(M, "entra") : 0.03,
                TfJson.tem(M, "sai") ? TfJson.num(M, "sai") : 0.6,
                naMarca ? "revela" : "abafa",
                MUSICA_ABAFA, marca - off);
    }

    /**
     * Null outside the window, or while holding in revela mode. Volume is the smaller of the
     * fade-in and fade-out ramps and the position advances from seek. While holding, the held time
     * is added and volume fades over abafa. Example: abafa 0.15 with 0.075 held halves the volume.
     */
    public static TransformacaoCenas.MusicaEm musicaEm(TransformacaoCenas.Musica m, double t,
                                                        double segurou, boolean segurando) {
        if (m == null) return null;
        if (segurando && "revela".equals(m.noPico())) return null;
        if (t < m.de() || t >= m.ate()) return null;
        double entra = m.entra() > 0 ? TfBase.clamp((t - m.de()) / m.entra(), 0, 1) : 1;
        double sai = m.sai() > 0 ? TfBase.clamp((m.ate() - t) / m.sai(), 0, 1) : 1;
        double pos = m.seek() + Math.max(0, t - m.de());
        double vol = Math.min(entra, sai);
        if (segurando) {
            pos += segurou;
            vol *= 1 - TfBase.clamp(segurou / m.abafa(), 0, 1);
        }
        return new TransformacaoCenas.MusicaEm(m.evento(), pos, vol, m.ganho());
    }


    public static TransformacaoCenas.MusicaEm musicaEm(TransformacaoCenas.Musica m, double t, double segurou) {
        return musicaEm(m, t, segurou, segurou > 0);
    }

    /**
     * Maps real time to scene time with a hold at the peak. A reveal before R jumps to R plus the
     * time since the reveal. Otherwise time runs to R, holds until release (tRevela clamped to
     * R..R+maxSegura, or R+maxSegura), then continues from R. Example: R 2, maxSegura 1: real 2.5
     * holds 0.5, real 3.5 gives 2.5.
     */
    public static TransformacaoCenas.Relogio relogio(double tReal, double R, Double tRevela, double maxSegura) {
        if (!(R > 0)) return new TransformacaoCenas.Relogio(tReal, false, 0);
        if (tRevela != null && tRevela < R && tReal >= tRevela)
            return new TransformacaoCenas.Relogio(R + (tReal - tRevela), false, 0);
        if (tReal < R) return new TransformacaoCenas.Relogio(tReal, false, 0);
        double solta = tRevela != null ? Math.min(Math.max(tRevela, R), R + maxSegura) : R + maxSegura;
        if (tReal < solta) return new TransformacaoCenas.Relogio(R, true, tReal - R);
        return new TransformacaoCenas.Relogio(R + (tReal - solta), false, 0);
    }

    /**
     * Atenua a aura quando a câmera chega perto do rosto.
     */
    public static double atenuacaoAura(JsonObject cena, CamCena camera, TransformacaoCenas.Ctx ctx) {
        // 1 without a camera or with aura.semAtenuar; otherwise TfBase.passo of the camera-to-eyes
        // distance over the range scaled by ctx.s(), which counts as 1 when not positive.
        if (camera == null || TfJson.verdade(TfJson.obj(cena, "aura"), "semAtenuar")) return 1;
        double s = ctx.s() > 0 ? ctx.s() : 1;
        double[] olhos = TfCamera.ancoras(ctx).olhos();
        return TfBase.passo(ROSTO_PERTO * s, ROSTO_LONGE * s,
                TfBase.V.len(TfBase.V.sub(camera.cam.pos, olhos)));
    }

    /**
     * [duração, posição]; posição -1 quando a cena não a define.
     */
    public static double[] cartao(JsonObject cena, TransformacaoModo modo) {
        // The card event for the mode's final key is chosen first, then one tagged final, then the
        // first entry. A zero duration means CARTAO_DUR and the result is at least CARTAO_DUR_MIN;
        // a position is clamped into its range.
        List<JsonElement> lista = TfJson.concat(TfJson.get(TfJson.obj(cena, "tela"), "cartao"));
        String fase = modo == TransformacaoModo.CURTA ? "finalCurto"
                : modo == TransformacaoModo.INSTANTANEA ? "revelacao" : "final";
        JsonElement ev = null;
        for (JsonElement e : lista) if (TfJson.verdade(e) && fase.equals(TfJson.texto(e, "fase"))) {
            ev = e;
            break;
        }
        if (ev == null) for (JsonElement e : lista)
            if (TfJson.verdade(e) && "final".equals(TfJson.texto(e, "fase"))) {
                ev = e;
                break;
            }
        if (ev == null && !lista.isEmpty() && TfJson.verdade(lista.get(0))) ev = lista.get(0);

        double dur = TfJson.tem(ev, "dur") ? TfJson.num(ev, "dur") : CARTAO_DUR;
        JsonElement pos = TfJson.get(ev, "pos");
        double p = TfJson.ehNumero(pos) && Double.isFinite(TfJson.numero(pos))
                ? TfBase.clamp(TfJson.numero(pos), CARTAO_POS_MIN, CARTAO_POS_MAX) : -1;
        return new double[]{Math.max(CARTAO_DUR_MIN, TfJson.ou0(dur) == 0 ? CARTAO_DUR : dur), p};
    }

    /**
     * A string applies everywhere. An object is keyed by phase ("fim" reads final); a list of
     * [time, text] pairs starts from the first valid pair and switches to each later pair whose
     * time is at or before tl. Example: [[0,a],[1,b],[2,c]] at tl 1.5 gives b.
     */
    static String textoDaFase(JsonElement v, String fase, double tl) {
        if (v == null) return null;
        if (TfJson.ehTexto(v)) return v.getAsString();
        if (!v.isJsonObject()) return null;
        JsonElement x = TfJson.get(v, fase.equals("fim") ? "final" : fase);
        if (x != null && x.isJsonArray()) {
            String r = null;
            for (JsonElement d : x.getAsJsonArray())
                if (d.isJsonArray() && d.getAsJsonArray().size() >= 2
                        && TfJson.ehTexto(d.getAsJsonArray().get(1))) {
                    JsonElement t = d.getAsJsonArray().get(0);
                    if (r == null || (TfJson.ehNumero(t) && t.getAsDouble() <= tl))
                        r = d.getAsJsonArray().get(1).getAsString();
                }
            return r;
        }
        return TfJson.ehTexto(x) ? x.getAsString() : null;
    }

    /**
     * Null and empty strings use the default palette.
     */
    public static String paletaAuraUI(String p) {
        return p == null || p.isEmpty() ? AURA_UI_PADRAO_PALETA
                : AURA_UI_PALETAS.getOrDefault(p, p);
    }

    /**
     * Any value other than ponta is treated as envelope.
     */
    public static String formatoAuraUI(String f) {
        return "ponta".equals(f) ? "ponta" : "envelope";
    }

    /**
     * Coordena a paleta o formato e a intensidade com um bloco auraUI
     */
    static TransformacaoCenas.AuraUI amostrarAuraUI(JsonObject cena, Loc loc, Fz fz, TransformacaoCenas.Ctx ctx) {
        // No auraUI block means no aura UI sample.
        JsonObject A = TfJson.obj(cena, "auraUI");
        if (A == null) return null;
        double[] k = canais(A, loc, cena, fz, ctx, AURA_UI, AURA_UI_PADRAO);
        // At fim the text lookup uses infinite time so timed text resolves to its last pair.
        double tlD = loc.fase.equals("fim") ? Double.POSITIVE_INFINITY : loc.tl;
        JsonElement pA = TfJson.get(A, "paleta"), fA = TfJson.get(A, "formato");
        String faseP = pA != null && pA.isJsonObject()
                ? chaveDaTrilha(pA, loc.fase.equals("fim") ? "final" : loc.fase, fz, ctx) : loc.fase;
        String faseF = fA != null && fA.isJsonObject()
                ? chaveDaTrilha(fA, loc.fase.equals("fim") ? "final" : loc.fase, fz, ctx) : loc.fase;
        // Without a luz key the short record is built; otherwise the light channels, clamped, and
        // the light colours are added.
        if (!A.has("luz"))
            return new TransformacaoCenas.AuraUI(
                    paletaAuraUI(textoDaFase(pA, faseP, tlD)),
                    formatoAuraUI(textoDaFase(fA, faseF, tlD)),
                    TfBase.clamp(k[0], 0, AURA_UI_MAX), TfBase.clamp(k[1], 0, 1));

        double[] kl = canais(A, loc, cena, fz, ctx, LUZ_UI, LUZ_UI_PADRAO);
        return new TransformacaoCenas.AuraUI(
                paletaAuraUI(textoDaFase(pA, faseP, tlD)),
                formatoAuraUI(textoDaFase(fA, faseF, tlD)),
                TfBase.clamp(k[0], 0, AURA_UI_MAX), TfBase.clamp(k[1], 0, 1),
                TfBase.clamp(kl[0], 0, 1), TfBase.clamp(kl[1], 0, 1),
                TfBase.clamp(kl[2], 0, 2), kl[3], kl[4], coresLuz(A));
    }

    public static final String[] LUZ_UI = {"luz", "tracos", "brilhoLuz", "descasca", "descascaBracos"};
    public static final double[] LUZ_UI_PADRAO = {0, 1, 1, -1, -2};
    public static final double[][] CORES_LUZ_PADRAO = {
            {0.95, 0.99, 1.00},
            {0.04, 0.11, 0.60},
            {0.16, 0.45, 1.00},
            {0.55, 0.86, 1.00},
            {1.00, 0.00, 0.00},
    };
    private static final String[] CORES_LUZ = {"miolo", "traco", "traco2", "brilho"};
    public static final double DENTRO_PADRAO = 1;

    /**
     * Identity-keyed and cleared once it holds more than 64 blocks.
     */
    private static final Map<JsonObject, double[][]> CORES_LUZ_MEMO =
            java.util.Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * The first four rows are the named light colours with defaults; the extra last row holds the
     * dentro value in its first slot, clamped to 0..1 with default DENTRO_PADRAO.
     */
    static double[][] coresLuz(JsonObject A) {

        double[][] m = CORES_LUZ_MEMO.get(A);
        if (m != null) return m;
        JsonElement C = TfJson.get(A, "corLuz");
        m = new double[CORES_LUZ.length + 1][];
        for (int i = 0; i < CORES_LUZ.length; i++) {
            double[] c = C != null && C.isJsonObject() ? corFixa(TfJson.get(C, CORES_LUZ[i])) : null;
            m[i] = c != null ? c : CORES_LUZ_PADRAO[i];
        }
        JsonElement d = C != null && C.isJsonObject() ? TfJson.get(C, "dentro") : null;
        m[CORES_LUZ.length] = new double[]{
                d != null && TfJson.ehNumero(d) ? TfBase.clamp(TfJson.numero(d), 0, 1) : DENTRO_PADRAO, 0, 0};
        if (CORES_LUZ_MEMO.size() > 64) CORES_LUZ_MEMO.clear(); // limita o tamanho da memo
        CORES_LUZ_MEMO.put(A, m);
        return m;
    }

    /**
     * NaN when the scene has no corpoVisivel track; otherwise the sampled value defaults to 1 and
     * is clamped to 0..1.
     */
    static double amostrarCorpoVisivel(JsonObject cena, Loc loc, Fz fz, TransformacaoCenas.Ctx ctx) {
        JsonElement K = TfJson.get(cena, "corpoVisivel");
        if (K == null) return Double.NaN;
        return com.dragonminez.champions.transformation.motor.TfBase.clamp(
                valorK(K, loc, cena, fz, ctx, 1), 0, 1);
    }

    public static TransformacaoCenas.Amostra amostrar(JsonObject cena, double t,
                                                      TransformacaoCenas.Ctx ctx) {
        Fz fz = fases(cena, ctx.R(), modoDe(ctx));

        // While the peak is held, time is pinned just before R so every sampler stays in the
        // climax.
        boolean segurando = ctx.segurandoPico() && fz.R > 0 && t >= fz.R - EPS;
        double tEf = segurando ? fz.R - EPS : Math.max(0, t);
        Loc loc = local(cena, fz, tEf);
        Janela sil = janelaSilencio(cena, fz);

        CamCena camera = amostrarCamera(cena, tEf, fz, ctx, sil);

        double[] aura = canais(TfJson.get(cena, "aura"), loc, cena, fz, ctx, AURA, AURA_PADRAO);
        // Step hits can only raise the authored hit channel.
        aura[GOLPE] = Math.max(aura[GOLPE], golpeDegraus(cena, tEf, fz, ctx));

        double atenuacao = atenuacaoAura(cena, camera, ctx);
        // The raw alpha is kept alongside the attenuated one in the result.
        double alfaBruto = aura[ALFA];
        aura[ALFA] *= atenuacao;

        Memo mem = memo(cena, fz, ctx);
        // Music depends on scene, R and mode only, so it is computed once per memo; observers get
        // none.
        if (!mem.musicaFeita) {
            mem.musica = musica(cena, ctx.R(), modoDe(ctx));
            mem.musicaFeita = true;
        }
        TransformacaoCenas.Musica m = ctx.observador() ? null : mem.musica;
        // A NaN held time counts as the full muffle time, which fully mutes held music.
        double segurou = !segurando ? 0
                : !Double.isNaN(ctx.segurou()) ? Math.max(0, ctx.segurou()) : MUSICA_ABAFA;

        TransformacaoCenas.Corpo corpo = amostrarCorpo(cena, loc, fz, ctx);
        TransformacaoCenas.Morph morph = amostrarMorph(cena, tEf, loc, fz, ctx);

        boolean segue = "segue".equals(TfJson.texto(TfJson.obj(cena, "silencio"), "camera"));
        double tPlano = (sil != null && !segue && tEf >= sil.de && tEf < sil.ate) ? sil.de : tEf;
        TelaT tela = amostrarTela(cena, tEf, loc, fz, ctx, camera, tPlano);

        boolean silencio = sil != null && tEf >= sil.de && tEf < sil.ate;
        // Body light goes to the fx only when morph.luz is defined; the camera position is passed
        // as the eye point.
        List<TravessiaFx.Prim> fx = amostrarFx(cena, tEf, loc, fz, ctx,
                TfJson.get(TfJson.obj(cena, "morph"), "luz") != null ? morph.luz() : Double.NaN,
                camera != null ? camera.cam.pos : null);

        // Held music is sampled at R, with the held time added inside musicaEm.
        TransformacaoCenas.MusicaEm musica = musicaEm(m, segurando ? fz.R : tEf, segurou, segurando);

        TransformacaoCenas.AuraUI auraUI = amostrarAuraUI(cena, loc, fz, ctx);
        double corpoVisivel = amostrarCorpoVisivel(cena, loc, fz, ctx);

        TransformacaoCenas.Camera cam = camera == null ? null
                : new TransformacaoCenas.Camera(camera.cam.pos, camera.cam.alvo, camera.cam.cima,
                camera.cam.fov, camera.cam.rolo, camera.corte, camera.plano, camera.tremor, camera.jogo);

        if (mem.cartao == null) mem.cartao = cartao(cena, fz.modo);
        double[] cartao = mem.cartao;

        TransformacaoCenas.Tela telaR = new TransformacaoCenas.Tela(
                tela.letterbox, tela.vinheta, tela.corVinheta, tela.ceu, tela.linhas,
                tela.tremor, tela.fov,
                tela.clarao > 0 ? new TransformacaoCenas.Clarao(tela.clarao, tela.corClarao) : null,
                tela.impacto, tela.cartao, cartao[0], cartao[1], tela.fundo, tela.negativo);

        return new TransformacaoCenas.Amostra(loc.fase, loc.tl, loc.u, cam, corpo,
                new TransformacaoCenas.Aura(aura[ALFA], aura[1], aura[2], aura[GOLPE],
                        aura[4], aura[5], atenuacao, alfaBruto), morph, telaR, silencio, fx,
                loc.dur, tEf, fz.R, segurando, musica, auraUI, corpoVisivel);
    }

    /**
     * Samples only the sky channel; after total it is the neutral 1.
     */
    public static double ceuEm(JsonObject cena, double t, TransformacaoCenas.Ctx ctx) {
        Fz fz = fases(cena, ctx.R(), modoDe(ctx));
        boolean segurando = ctx.segurandoPico() && fz.R > 0 && t >= fz.R - EPS;
        double tEf = segurando ? fz.R - EPS : Math.max(0, t);
        if (tEf >= fz.total) return 1;
        return canais(TfJson.obj(cena, "tela"), local(cena, fz, tEf), cena, fz, ctx, TELA, TELA_PADRAO)[CEU];
    }

    /**
     * Same attenuation as above, from a raw camera position array.
     */
    public static double atenuacaoAura(JsonObject cena, double[] camPES, TransformacaoCenas.Ctx ctx) {
        if (camPES == null || TfJson.verdade(TfJson.obj(cena, "aura"), "semAtenuar")) return 1;
        double s = ctx.s() > 0 ? ctx.s() : 1;
        return TfBase.passo(ROSTO_PERTO * s, ROSTO_LONGE * s,
                TfBase.V.len(TfBase.V.sub(camPES, TfCamera.ancoras(ctx).olhos())));
    }
}
