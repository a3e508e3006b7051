/*
 * Converts a timed zone event between a typed snapshot and compact JSON, and derives timing,
 * eligibility and animation values from the parsed result. The event's state goes into an Estado,
 * which json turns into a string stamped with a current time. Pacote.ler reads that string back,
 * clamping or defaulting bad fields. fase and the timing helpers then take the resulting Pacote
 * together with a time in milliseconds. The remaining pure functions turn a Fase and a 0..1
 * progress value into heartbeat rates, target openness, frost and height, and smooth them over
 * time.
 */
package com.dragonminez.champions.natal.comum;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NatalCoracao {

    private NatalCoracao() {}


    public static final int TIPO = 13;

    /**
     * Lengths of the after-the-fact windows that fase uses for CONQUISTADO, ADORMECEU and
     * FECHANDO; the first two windows also begin 1.5 s before their timestamp.
     */
    public static final long CONQUISTA_MS = 6_500L;
    public static final long ADORMECEU_MS = 4_500L;
    public static final long FECHANDO_MS = 3_000L;
    /**
     * Caps how many names are read into or written out of any list, so n can be larger than the
     * list that carries the names.
     */
    public static final int MAX_LISTA = 32;

    /**
     * Same twelve keys as SONS_PADRAO.
     */
    public static final List<String> MOMENTOS =
            List.of("batida", "contagem", "despertar", "zumbido", "entrar", "sair",
                    "disputa", "fim", "conquista", "estilhaco", "cristais", "adormecer");


    public enum Fase {
        DESLIGADO, DORMINDO, DESPERTANDO, ABERTO, DISPUTADO, FECHANDO, CONQUISTADO, ADORMECEU;

        /**
         * True only for ABERTO, DISPUTADO and FECHANDO.
         */
        public boolean acordado() { return this == ABERTO || this == DISPUTADO || this == FECHANDO; }

        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * Mutable parse result; its defaults apply to any field missing from the JSON.
     */
    public static final class Pacote {
        public long agora;

        public boolean on;
        public String dim = "";
        public double x, y, z;
        public double r = 8.0, h = 6.0;

        public long ini, dur = 3 * 60_000L, aviso = 60_000L;

        public long total = 80, min = 20;
        public double mult = 1.0;

        /**
         * Headcount, which ler keeps at least quem.size() and which may exceed it once quem has
         * been capped at MAX_LISTA.
         */
        public int n;

        public final List<String> quem = new ArrayList<>();

        public long pagoEm, pagoParte;
        public int pagoN;

        public final List<String> pagoQuem = new ArrayList<>();

        public long vazioEm;

        public boolean vazioCurto;

        public double seg;

        public long tEm;

        /**
         * Per-name accumulated milliseconds that line up with quem by index; ler truncates the
         * array to quem's length.
         */
        public long[] t = new long[0];

        public long eu;

        public boolean euFim;

        public final Map<String, String> sons = new LinkedHashMap<>();

        public boolean dentro(String nome) { return nome != null && quem.contains(nome); }

        public boolean ganhou(String nome) { return nome != null && pagoQuem.contains(nome); }


        /**
         * Returns null when the text is not a JSON object or any later read throws; otherwise
         * every field is defaulted or clamped (r at least 1, h at least 0.5, dur at least 1 s,
         * aviso and mult not negative).
         */
        public static Pacote ler(String json) {
            JsonObject o;
            try { o = JsonParser.parseString(json).getAsJsonObject(); }
            catch (RuntimeException e) { return null; }
            Pacote p = new Pacote();
            try {
                p.agora = ln(o, "agora", 0);
                p.on = lb(o, "on", false);
                p.dim = ls(o, "dim", "");
                p.x = ld(o, "x", 0); p.y = ld(o, "y", 0); p.z = ld(o, "z", 0);
                p.r = Math.max(1.0, ld(o, "r", 8));
                p.h = Math.max(0.5, ld(o, "h", 6));
                p.ini = ln(o, "ini", 0);
                p.dur = Math.max(1_000L, ln(o, "dur", 3 * 60_000L));
                p.aviso = Math.max(0L, ln(o, "aviso", 60_000L));
                p.total = ln(o, "total", 80);
                p.min = ln(o, "min", 20);
                p.mult = Math.max(0.0, ld(o, "mult", 1.0));
                lista(o, "q", p.quem);
                // Takes the larger of the sent count and the list size, so a sent n of 50 with 32
                // names stays 50.
                p.n = (int) Math.max(p.quem.size(), ln(o, "n", p.quem.size()));
                if (o.has("pago") && o.get("pago").isJsonObject()) {
                    JsonObject q = o.getAsJsonObject("pago");
                    p.pagoEm = ln(q, "em", 0);
                    p.pagoParte = ln(q, "parte", 0);
                    lista(q, "q", p.pagoQuem);
                    p.pagoN = (int) Math.max(p.pagoQuem.size(), ln(q, "n", p.pagoQuem.size()));
                }
                if (o.has("vazio") && o.get("vazio").isJsonObject()) {
                    p.vazioEm = ln(o.getAsJsonObject("vazio"), "em", 0);
                    p.vazioCurto = lb(o.getAsJsonObject("vazio"), "curto", false);
                }

                // segMs arrives in milliseconds and is kept as seconds, so 2500 becomes 2.5.
                p.seg = Math.max(0L, ln(o, "segMs", 0)) / 1000.0;
                p.eu = Math.max(0L, ln(o, "eu", 0));
                p.euFim = lb(o, "euFim", false);
                // With no tEm the elapsed time is measured from agora, which adds nothing for the
                // current moment.
                p.tEm = ln(o, "tEm", p.agora);
                if (o.has("t") && o.get("t").isJsonArray()) {
                    JsonArray a = o.getAsJsonArray("t");
                    p.t = new long[Math.min(a.size(), p.quem.size())];
                    // An element that cannot be read as a long throws, and the outer catch then
                    // makes the whole parse return null.
                    for (int i = 0; i < p.t.length; i++) p.t[i] = Math.max(0L, a.get(i).getAsLong());
                }
                if (o.has("sons") && o.get("sons").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("sons").entrySet()) {
                        if (e.getValue().isJsonPrimitive()) p.sons.put(e.getKey(), e.getValue().getAsString());
                    }
                }
                return p;
            } catch (RuntimeException e) {
                return null;
            }
        }
    }


    public record Estado(boolean on, String dim, double x, double y, double z, double r, double h,
                         long ini, long dur, long aviso, long total, long min, double mult,
                         List<String> quem, long pagoEm, long pagoParte, List<String> pagoQuem,
                         long vazioEm, Map<String, String> sons,
                         double seg, long tEm, List<Long> tempos, boolean vazioCurto) {

        /**
         * Short form that leaves seg at 0, which makes json omit segMs, tEm and t.
         */
        public Estado(boolean on, String dim, double x, double y, double z, double r, double h,
                      long ini, long dur, long aviso, long total, long min, double mult,
                      List<String> quem, long pagoEm, long pagoParte, List<String> pagoQuem,
                      long vazioEm, Map<String, String> sons) {
            this(on, dim, x, y, z, r, h, ini, dur, aviso, total, min, mult, quem, pagoEm, pagoParte, pagoQuem,
                    vazioEm, sons, 0.0, 0L, List.of(), false);
        }
    }


    /**
     * Writes only agora and on when the event is off. Strings pass through limpo and doubles
     * through num. n is the full quem size while q is capped at MAX_LISTA names.
     */
    public static String json(long agora, Estado e) {
        StringBuilder b = new StringBuilder(320 + 40 * (e.quem() == null ? 0 : Math.min(MAX_LISTA, e.quem().size())));
        b.append("{\"agora\":").append(agora).append(",\"on\":").append(e.on());
        if (e.on()) {
            b.append(",\"dim\":\"").append(limpo(e.dim())).append('"')
                    .append(",\"x\":").append(num(e.x())).append(",\"y\":").append(num(e.y()))
                    .append(",\"z\":").append(num(e.z())).append(",\"r\":").append(num(e.r()))
                    .append(",\"h\":").append(num(e.h())).append(",\"ini\":").append(Math.max(0, e.ini()))
                    .append(",\"dur\":").append(Math.max(1_000, e.dur())).append(",\"aviso\":").append(Math.max(0, e.aviso()))
                    .append(",\"total\":").append(e.total()).append(",\"min\":").append(e.min())
                    .append(",\"mult\":").append(num(e.mult()));
            List<String> quem = e.quem() == null ? List.of() : e.quem();
            b.append(",\"n\":").append(quem.size()).append(",\"q\":");
            uuids(b, quem);
            if (e.seg() > 0) {
                // Per-player times go out only when a minimum stay is set. The list pads with 0
                // for missing or null entries and stops at the same 32-name cap as q.
                b.append(",\"segMs\":").append(Math.round(e.seg() * 1000)).append(",\"tEm\":").append(e.tEm()).append(",\"t\":[");
                List<Long> ts = e.tempos() == null ? List.of() : e.tempos();
                for (int i = 0; i < quem.size() && i < MAX_LISTA; i++) {
                    if (i > 0) b.append(',');
                    b.append(i < ts.size() && ts.get(i) != null ? Math.max(0L, ts.get(i)) : 0L);
                }
                b.append(']');
            }
            if (e.pagoEm() > 0) {
                List<String> paga = e.pagoQuem() == null ? List.of() : e.pagoQuem();
                b.append(",\"pago\":{\"em\":").append(e.pagoEm())
                        .append(",\"parte\":").append(Math.max(0, e.pagoParte()))
                        .append(",\"n\":").append(paga.size()).append(",\"q\":");
                uuids(b, paga);
                b.append('}');
            }
            if (e.vazioEm() > 0) {
                b.append(",\"vazio\":{\"em\":").append(e.vazioEm())
                        .append(",\"curto\":").append(e.vazioCurto()).append('}');
            }
            // Skips null keys or values and stops once 24 entries are written.
            if (e.sons() != null && !e.sons().isEmpty()) {
                b.append(",\"sons\":{");
                int i = 0;
                for (Map.Entry<String, String> s : e.sons().entrySet()) {
                    if (s.getKey() == null || s.getValue() == null) continue;
                    if (i++ > 0) b.append(',');
                    b.append('"').append(limpo(s.getKey())).append("\":\"").append(limpo(s.getValue())).append('"');
                    if (i >= 24) break;
                }
                b.append('}');
            }
        }
        return b.append('}').toString();
    }

    /**
     * Appends the caller's own time fields by dropping base's closing brace. This happens only
     * when the event is on, seg is positive and there is something to add.
     */
    public static String json(long agora, Estado e, long eu, boolean euFim) {
        if (e == null) return "{\"agora\":" + agora + ",\"on\":false}";
        String base = json(agora, e);
        if (e == null || !e.on() || e.seg() <= 0.0) return base;
        if (eu <= 0 && !euFim) return base;
        StringBuilder b = new StringBuilder(base.length() + 32).append(base, 0, base.length() - 1);
        if (eu > 0) b.append(",\"eu\":").append(eu);
        if (euFim) b.append(",\"euFim\":true");
        return b.append('}').toString();
    }

    static void uuids(StringBuilder b, List<String> uuids) {
        b.append('[');
        for (int i = 0; i < uuids.size() && i < MAX_LISTA; i++) {
            if (i > 0) b.append(',');
            b.append('"').append(limpo(uuids.get(i))).append('"');
        }
        b.append(']');
    }

    /**
     * Strips backslashes and double quotes so that each value stays inside its quoted JSON field.
     */
    static String limpo(String s) { return s == null ? "" : s.replace("\\", "").replace("\"", ""); }

    /**
     * Two decimals in the root locale, so 3.14159 becomes "3.14"; NaN or infinity becomes "0".
     */
    static String num(double v) { return Double.isFinite(v) ? String.format(Locale.ROOT, "%.2f", v) : "0"; }


    /**
     * The checks run in priority order: conquest, then falling asleep, then open or disputed, then
     * closing, then waking, else sleeping. Example with ini=100000, dur=180000 and aviso=60000: at
     * agora=50000 the result is DESPERTANDO, at 150000 it is ABERTO (or DISPUTADO when n>=2), and
     * at 281000 it is FECHANDO.
     */
    public static Fase fase(Pacote p, long agora) {
        if (p == null || !p.on) return Fase.DESLIGADO;
        if (p.pagoEm > 0 && agora >= p.pagoEm - 1_500 && agora - p.pagoEm < CONQUISTA_MS) return Fase.CONQUISTADO;
        if (p.vazioEm > 0 && agora >= p.vazioEm - 1_500 && agora - p.vazioEm < ADORMECEU_MS) return Fase.ADORMECEU;
        if (p.ini > 0 && agora >= p.ini && agora < p.ini + p.dur) return p.n >= 2 ? Fase.DISPUTADO : Fase.ABERTO;
        if (p.ini > 0 && agora >= p.ini + p.dur && agora < p.ini + p.dur + FECHANDO_MS) return Fase.FECHANDO;
        if (p.ini > 0 && p.aviso > 0 && agora >= p.ini - p.aviso && agora < p.ini) return Fase.DESPERTANDO;
        return Fase.DORMINDO;
    }

    public static double despertar(Pacote p, long agora) {
        if (p == null || p.aviso <= 0) return 0;
        // Progress of the warning period, so with ini=60000, aviso=60000 and agora=30000 the
        // result is 1-30000/60000 = 0.5, clamped to 0..1.
        return sat(1.0 - (double) (p.ini - agora) / p.aviso);
    }

    public static double resta(Pacote p, long agora) {
        if (p == null || p.dur <= 0) return 0;
        // Fraction of the open window still left, so with ini=1000, dur=180000 and agora=91000 the
        // result is 0.5.
        return sat(1.0 - (double) (agora - p.ini) / p.dur);
    }

    public static long falta(Pacote p, Fase f, long agora) {
        if (p == null) return 0;
        return switch (f) {
            // While open this is the time until closing, and otherwise the time until opening; a
            // passed deadline gives 0.
            case ABERTO, DISPUTADO -> Math.max(0, p.ini + p.dur - agora);
            default -> Math.max(0, p.ini - agora);
        };
    }


    public static long parte(int n, long total, long min, double mult) {
        if (n <= 0) return 0;
        // Scales the base share for n people by mult and rounds; n of 0 or less gives 0 without
        // calling the rule.
        return Math.round(NatalRegras.coracaoParte(n, total, min) * mult);
    }

    public static long parte(Pacote p, int n) {
        return p == null ? 0 : parte(n, p.total, p.min, p.mult);
    }

    /**
     * Everyone qualifies when minSeg is not positive. Otherwise an absent time counts as 0, so
     * minSeg 2.5 needs at least 2500 ms recorded.
     */
    public static List<String> elegiveis(List<String> dentro, Map<String, Long> tempos, double minSeg) {
        List<String> ok = new ArrayList<>();
        if (dentro == null) return ok;
        long min = Math.round(Math.max(0, minSeg) * 1000);
        for (String u : dentro) {
            if (min <= 0 || (tempos != null && tempos.getOrDefault(u, 0L) >= min)) ok.add(u);
        }
        return ok;
    }

    public static long minimoMs(Pacote p) { return p == null ? 0 : Math.round(p.seg * 1000); }

    public static void acumular(Map<String, Long> tempos, List<String> dentro, long captura) {
        // Each step adds between 0 and 2000 ms per person, so a 5000 ms gap adds only 2000 and a
        // negative one adds 0.
        long cap = Math.max(0, Math.min(2_000, captura));
        for (String u : dentro) tempos.merge(u, cap, Long::sum);
    }

    public static List<Long> temposDe(List<String> players, Map<String, Long> tempos) {
        List<Long> out = new ArrayList<>(players.size());
        for (String u : players) out.add(tempos == null ? 0L : tempos.getOrDefault(u, 0L));
        return out;
    }


    /**
     * Adds the snapshot's stored time to the time elapsed since tEm, ending the count at the close
     * time when ini is set. Example: t=4000, tEm=100000 and agora=103000 while still open gives
     * 7000.
     */
    public static long tempoDentro(Pacote p, String mine, long agora) {
        if (p == null || mine == null) return 0;
        int idx = p.quem.indexOf(mine);
        if (idx < 0) return 0;
        long fim = p.ini > 0 ? Math.min(agora, p.ini + p.dur) : agora;
        return (idx < p.t.length ? p.t[idx] : 0) + Math.max(0, fim - p.tEm);
    }

    public static boolean conta(Pacote p, String mine, long agora) {
        return p != null && p.dentro(mine) && tempoDentro(p, mine, agora) >= minimoMs(p);
    }

    public static int contam(Pacote p, long agora) {
        if (p == null) return 0;
        long min = minimoMs(p);
        // With no minimum, every counted person qualifies, including those beyond the capped list.
        if (min <= 0) return p.n;
        int c = 0;
        for (String u : p.quem) if (tempoDentro(p, u, agora) >= min) c++;
        return c;
    }

    public static long meuTempo(Pacote p, String mine, long agora) {
        if (p == null) return 0;
        // Outside the zone this falls back to the sender-supplied eu value.
        return p.dentro(mine) ? tempoDentro(p, mine, agora) : p.eu;
    }

    /**
     * True when time already spent plus the open time still remaining could reach the minimum.
     */
    public static boolean alcanca(Pacote p, String mine, long agora) {
        if (p == null) return false;
        long aberto = Math.max(0, p.ini + p.dur - agora);
        return meuTempo(p, mine, agora) + aberto >= minimoMs(p);
    }

    public static long totalVisto(Pacote p) { return p == null ? 0 : Math.round(p.total * p.mult); }

    public static long minimoVisto(Pacote p) { return p == null ? 0 : Math.round(p.min * p.mult); }


    /**
     * Horizontal circle test on x and z only; points on the edge count as inside.
     */
    public static boolean dentroDoRaio(double x, double z, double cx, double cz, double r) {
        double dx = x - cx, dz = z - cz;
        return dx * dx + dz * dz <= r * r;
    }

    /**
     * metade is half the height, so the zone spans cy-metade to cy+metade.
     */
    public static boolean naAltura(double y, double cy, double metade) {
        return Math.abs(y - cy) <= metade;
    }

    public static boolean dentro(double x, double y, double z, double cx, double cy, double cz, double raio, double metadeAlta) {
        return dentroDoRaio(x, z, cx, cz, raio) && naAltura(y, cy, metadeAlta);
    }

    public static double distancia(double ax, double az, double bx, double bz) {
        return Math.hypot(ax - bx, az - bz);
    }


    public static double bpm(Fase f, double fase) {
        return switch (f) {
            case ABERTO -> 72.0;
            case DISPUTADO -> 118.0;
            // Rises quadratically from 34 at progress 0 to 120 at progress 1, giving 55.5 at 0.5.
            case DESPERTANDO -> 34.0 + 86.0 * fase * fase;
            case FECHANDO -> 150.0;
            case CONQUISTADO, ADORMECEU -> 20.0;
            case DORMINDO, DESLIGADO -> 26.0;
        };
    }

    /**
     * Only the fractional part matters, so each whole unit is one cycle. It contains a sharp pulse
     * near 0.04 and a weaker one (0.62 high) near 0.24.
     */
    public static double batida(double fase) {
        double x = fase - Math.floor(fase);
        double t = Math.exp(-Math.pow((x - 0.04) / 0.045, 2));
        double thud = Math.exp(-Math.pow((x - 0.24) / 0.050, 2));
        return t + 0.62 * thud;
    }

    public static double aberturaAlvo(Fase f, double fase) {
        return switch (f) {
            case ABERTO, DISPUTADO, FECHANDO, CONQUISTADO -> 1.0;
            // Stays at 0 until progress 0.55, then eases up to 0.35, and other awake phases then
            // jump to 1.
            case DESPERTANDO -> 0.35 * suave(0.55, 1.0, fase);
            case DORMINDO, DESLIGADO, ADORMECEU -> 0.0;
        };
    }

    public static double geadaAlvo(Fase f, double fase) {
        return switch (f) {
            case DORMINDO, DESLIGADO -> 1.0;
            // Frost fades from 1 to 0 between progress 0.10 and 0.95.
            case DESPERTANDO -> 1.0 - suave(0.10, 0.95, fase);
            case ADORMECEU -> 1.0;
            default -> 0.0;
        };
    }

    public static double alturaAlvo(Fase f, double fase) {
        return switch (f) {
            case DORMINDO, DESLIGADO, ADORMECEU -> 2.3;
            // Grows from 2.3 to 3.5 while waking, and other phases then use 4.6.
            case DESPERTANDO -> 2.3 + 1.2 * suave(0.2, 1.0, fase);
            default -> 4.6;
        };
    }

    /**
     * Holds 0.35 below an input of 6 and eases to 1.0 by 22.
     */
    public static double alfaFeixe(double mundo) { return 0.35 + 0.65 * suave(6, 22, mundo); }

    /**
     * Fades in between 14 and 26 and fades back out between 220 and 300.
     */
    public static double alfaMarcador(double mundo) { return suave(14, 26, mundo) * (1.0 - suave(220, 300, mundo)); }


    public static String tempo(long ms) {
        // Rounds up to whole seconds, so 1 ms shows "1s" and 61001 ms shows "1:02". Negative input
        // shows 0.
        long s = Math.max(0, (ms + 999) / 1000);
        if (s < 60) return s + "s";
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /**
     * Like tempo but always in m:ss form, so 5000 ms gives "0:05".
     */
    public static String relogio(long ms) {
        long s = Math.max(0, (ms + 999) / 1000);
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    public static double sat(double x) { return Math.max(0, Math.min(1, x)); }

    /**
     * Smoothstep: 0 at or below a, 1 at or above b, and eased in between, so suave(0,1,0.5) is
     * 0.5.
     */
    public static double suave(double a, double b, double x) {
        double t = sat((x - a) / (b - a));
        return t * t * (3 - 2 * t);
    }

    /**
     * Exponential approach where metade is the half-life. From 0 toward 1 with dt equal to metade
     * this gives 0.5, and a metade of 0 or less snaps straight to alvo.
     */
    public static double aproxima(double atual, double alvo, double dt, double metade) {
        if (metade <= 0) return alvo;
        return alvo + (atual - alvo) * Math.pow(0.5, dt / metade);
    }


    public static final long PASSO_MAX_MS = 2_000L;


    public static final Map<String, String> SONS_PADRAO = Map.ofEntries(
            Map.entry("batida", "minecraft:entity.warden.heartbeat@2.0@1.0"),
            Map.entry("contagem", "minecraft:block.note_block.bell@0.55@1.0"),
            Map.entry("despertar", "minecraft:block.conduit.activate@1.0@0.8"),
            Map.entry("zumbido", "minecraft:block.beacon.ambient@1.6@0.75"),
            Map.entry("entrar", "minecraft:block.beacon.power_select@0.7@1.25"),
            Map.entry("sair", "minecraft:block.beacon.deactivate@0.5@1.5"),
            Map.entry("disputa", "minecraft:block.bell.use@0.6@0.85"),
            Map.entry("fim", "minecraft:block.note_block.hat@0.5@1.2"),
            Map.entry("conquista", "minecraft:ui.toast.challenge_complete@0.7@1.0"),
            Map.entry("estilhaco", "minecraft:block.amethyst_cluster.break@4.0@0.6"),
            Map.entry("cristais", "minecraft:entity.experience_orb.pickup@0.45@1.0"),
            Map.entry("adormecer", "minecraft:block.beacon.deactivate@4.0@0.6"));

    /**
     * Each reader returns dflt when the key is missing, is not a primitive, or fails to convert.
     */
    static long ln(JsonObject o, String k, long dflt) {
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsLong() : dflt; }
        catch (RuntimeException e) { return dflt; }
    }

    static double ld(JsonObject o, String k, double dflt) {
        try {
            double v = o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : dflt;
            // Also rejects NaN and infinite numbers.
            return Double.isFinite(v) ? v : dflt;
        } catch (RuntimeException e) { return dflt; }
    }

    static boolean lb(JsonObject o, String k, boolean dflt) {
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsBoolean() : dflt; }
        catch (RuntimeException e) { return dflt; }
    }

    static String ls(JsonObject o, String k, String dflt) {
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : dflt; }
        catch (RuntimeException e) { return dflt; }
    }

    /**
     * Adds only primitive elements and stops once out holds MAX_LISTA entries; a missing or
     * non-array key leaves out unchanged.
     */
    static void lista(JsonObject o, String k, List<String> out) {
        if (!o.has(k) || !o.get(k).isJsonArray()) return;
        for (JsonElement el : o.getAsJsonArray(k)) if (el.isJsonPrimitive() && out.size() < MAX_LISTA) out.add(el.getAsString());
    }

}
