/*
 * Turns a raw JSON staging description into a ready-to-play object. compilar reads each section
 * through lenient helpers that fall back to defaults when a key is missing or has the wrong kind,
 * multiplies tick times by 50 and rounds them to whole milliseconds, then fills the public fields.
 * Events become Ev records sorted by time: hit damage is divided by the total of all hits, and
 * "tempo" events also yield time-scale ranges. Camera keys and blade samples are flattened into
 * parallel arrays, which QuadroCena reads by index.
 */
package com.dragonminez.champions.armas.cliente.cena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encenação compilada: os tempos do manifesto (em tiques) passam a ms, com
 * 1 TICK = 50ms; o SUB de 25ms é meio tique. Mantém o JSON cru da encenação e de
 * cada evento.
 */
public final class CenaDados {

    /**
     * Milliseconds per tick; compilar scales tick values by this same factor, written there as
     * 50.0.
     */
    public static final int TICK_MS = 50;
    public static final int SUB_MS = 25;

    // Paradas nomeadas.
    public static final String[] PARADA_NOMES = {"leve", "medio", "pesado", "pesado_ponta",
            "parry", "perfeito", "quebra", "final"};
    /**
     * Indices into PARADA_NOMES; compilar uses 1 as the default hit class and 7 for any hit marked
     * final.
     */
    public static final int PARADA_MEDIO = 1;
    public static final int PARADA_FINAL = 7;

    /**
     * One compiled event; dano, fim and classe are only filled in for events of type "acerto", and
     * keep their defaults otherwise.
     */
    public static final class Ev {
        public double ms;
        public String tipo = "";
        public String id = "";
        public boolean fim;
        public int classe = 1;              // índice em PARADA_NOMES (1=medio, 7=final)
        public double dano;                 // participação 0..1
        public double[] ponto;              // x,y,z relativos (null = ausente)
        public double[] dir;                // x,y,z relativos (null = ausente)
        public JsonObject json;             // o evento cru
        /**
         * Index in the raw "eventos" array; it breaks ties in the time sort and is what
         * compiladoDe searches for.
         */
        public int original;
    }

    public String id = "";
    public String estilo = "";
    public String arma = "";
    public double dur;                      // duração, em ms
    public double solta;                    // momento de soltura, em ms

    /**
     * The default is one sample placing the attacker 3 units along x and turned 180 degrees; it is
     * used when no "caminho" is given.
     */
    public double[] atk = {3, 0, 0, 180};   // [dx,dy,dz,dyawGraus] (4 números por amostra)
    public double[] vit = {0, 0, 0, 0};
    /**
     * Sample counts, each equal to the flattened array length divided by 4.
     */
    public int atkN = 1, vitN = 1;
    public String atkClipe, vitClipe;       // clipe do atacante/vítima, se houver

    public double origemAte;                // ms até onde vale a origem do atacante
    /**
     * QuadroCena.caminhoEm compares each entry exactly to multiples of 50 ms, so these values are
     * rounded like every other tick time.
     */
    public double[] saltos = new double[0]; // ms dos saltos do caminho (ordenados)

    public String soltaReacao = "combat.rea_lancado_costas";
    public double[] soltaVel = {-0.6, 0.5, 0};

    public Ev[] eventos = new Ev[0];        // ordenados por ms
    /**
     * Each entry is a time-scale range whose start and end are in ms.
     */
    public double[][] tempos = new double[0][]; // {de, ate, escala}

    /**
     * Parallel camera arrays: camPos and camAlvo hold 3 numbers per point, and camT is stored as
     * read, without conversion to ms.
     */
    public int camN;                        // pontos de câmera
    public double[] camT = new double[0];   // tempo do ponto
    public double[] camPos = new double[0]; // x,y,z da câmera
    public double[] camAlvo = new double[0]; // x,y,z do alvo
    public double[] camFov = new double[0]; // graus
    public boolean[] camCorte = new boolean[0]; // corte seco até o ponto

    public int lamN;                        // amostras da ponta da lâmina (por SUB)
    /**
     * One sample per 25 ms; QuadroCena.lamina indexes it by t / 25.
     */
    public double[] lam = new double[0];    // 6 números: [gx,gy,gz,px,py,pz] relativos

    public JsonObject json;                 // a encenação crua

    /** Arredonda ao inteiro mais próximo. */
    static long rodar(double x) {
        // Halves round upward: 2.5 gives 3, and -2.5 gives -2.
        return (long) Math.floor(x + 0.5);
    }

    /**
     * Falls back to padrao when the object is null, the key is absent, or the value is not a
     * numeric primitive.
     */
    private static double num(JsonObject o, String k, double padrao) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()
                ? padrao : e.getAsDouble();
    }

    /**
     * Any primitive is accepted, so numbers and booleans come back as their text.
     */
    private static String txt(JsonObject o, String k, String padrao) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() ? padrao : e.getAsString();
    }

    /**
     * Returns null when the value is not an array or has fewer than n items; extra items are
     * ignored.
     */
    private static double[] vetor(JsonElement e, int n) {
        if (e == null || !e.isJsonArray()) return null;
        JsonArray a = e.getAsJsonArray();
        if (a.size() < n) return null;
        double[] v = new double[n];
        for (int i = 0; i < n; i++) v[i] = a.get(i).getAsDouble();
        return v;
    }

    /**
     * Each path entry must be an array of at least 4 numbers. For example, two samples give 8
     * doubles.
     */
    private static double[] achatar(JsonArray cm, double[] padrao) {
        if (cm == null || cm.size() == 0) return padrao;
        double[] v = new double[cm.size() * 4];
        for (int i = 0; i < cm.size(); i++) {
            JsonArray q = cm.get(i).getAsJsonArray();
            for (int k = 0; k < 4; k++) v[i * 4 + k] = q.get(k).getAsDouble();
        }
        return v;
    }

    /** Índice do nome de parada, -1 se não é uma das paradas nomeadas. */
    public static int indice(String nome) {
        // Linear search, where the first match wins.
        for (int i = 0; i < PARADA_NOMES.length; i++)
            if (PARADA_NOMES[i].equals(nome)) return i;
        return -1;
    }

    /**
     * Compila a encenação crua: tempos em tiques viram ms, o dano dos acertos é
     * normalizado pela soma e os eventos são ordenados por tempo.
     */
    public static CenaDados compilar(String id, JsonObject c) {
        CenaDados d = new CenaDados();
        d.id = id;
        d.json = c;
        d.estilo = txt(c, "estilo", id);
        d.arma = txt(c, "arma", "");
        // The default is 40 ticks, giving 2000 ms; 12.3 ticks give 615 ms.
        d.dur = rodar(num(c, "dur", 40) * 50.0);
        // The release moment defaults to the full duration when "solta" is absent.
        d.solta = rodar((c.has("solta") ? num(c, "solta", 40) : num(c, "dur", 40)) * 50.0);

        JsonObject atk = c.has("atk") && c.get("atk").isJsonObject()
                ? c.getAsJsonObject("atk") : null;
        JsonObject vit = c.has("vit") && c.get("vit").isJsonObject()
                ? c.getAsJsonObject("vit") : null;
        d.atkClipe = txt(atk, "clipe", null);
        d.vitClipe = txt(vit, "clipe", null);
        d.atk = achatar(atk != null && atk.has("caminho") ? atk.getAsJsonArray("caminho") : null,
                new double[]{3, 0, 0, 180});
        d.vit = achatar(vit != null && vit.has("caminho") ? vit.getAsJsonArray("caminho") : null,
                new double[]{0, 0, 0, 0});
        d.atkN = d.atk.length / 4;
        d.vitN = d.vit.length / 4;

        // num tolerates a null atk, so a missing attacker section yields 0.
        d.origemAte = rodar(num(atk, "origemAte", 0) * 50.0);
        if (atk != null && atk.has("saltos") && atk.get("saltos").isJsonArray()) {
            JsonArray s = atk.getAsJsonArray("saltos");
            d.saltos = new double[s.size()];
            for (int i = 0; i < s.size(); i++) d.saltos[i] = rodar(s.get(i).getAsDouble() * 50.0);
            Arrays.sort(d.saltos);
        }

        JsonObject so = c.has("soltura") && c.get("soltura").isJsonObject()
                ? c.getAsJsonObject("soltura") : null;
        d.soltaReacao = txt(so, "reacao", d.soltaReacao);
        double[] sv = so == null ? null : vetor(so.get("vel"), 3);
        if (sv != null) d.soltaVel = sv;

        JsonArray evs = c.has("eventos") && c.get("eventos").isJsonArray()
                ? c.getAsJsonArray("eventos") : new JsonArray();
        // Total damage of all hits, where a hit without "dano" counts 0.1. For example, hits of
        // 0.3, none and 0.2 sum to 0.6, which makes the shares 0.5, about 0.167 and about 0.333.
        double soma = 0;
        for (JsonElement e : evs) {
            JsonObject o = e.getAsJsonObject();
            if ("acerto".equals(txt(o, "tipo", ""))) soma += o.has("dano") ? num(o, "dano", 0.1) : 0.1;
        }
        // This guards the division below when there are no hits or their damage sums to zero; the
        // shares then stay as written.
        if (soma == 0) soma = 1;

        List<Ev> lista = new ArrayList<>();
        List<double[]> tempos = new ArrayList<>();
        for (int i = 0; i < evs.size(); i++) {
            JsonObject o = evs.get(i).getAsJsonObject();
            Ev ev = new Ev();
            ev.original = i;
            ev.json = o;
            ev.tipo = txt(o, "tipo", "");
            ev.id = txt(o, "id", "");
            boolean acerto = "acerto".equals(ev.tipo);
            // O acerto usa "suspenso" quando há; o resto, o próprio "t".
            double t = acerto && o.has("suspenso") ? num(o, "suspenso", 0) : num(o, "t", 0);
            ev.ms = rodar(t * 50.0);
            if (acerto) {
                ev.dano = (o.has("dano") ? num(o, "dano", 0.1) : 0.1) / soma;
                // The value of "final" must be convertible by getAsBoolean.
                ev.fim = o.has("final") && o.get("final").getAsBoolean();
                int k = indice(txt(o, "parada", "medio"));
                // A final hit always gets class 7. An unknown stop name falls back to 1, the
                // medium class.
                ev.classe = ev.fim ? 7 : k >= 0 ? k : 1;
            }
            ev.ponto = vetor(o.get("ponto"), 3);
            ev.dir = vetor(o.get("dir"), 3);
            lista.add(ev);
            // "ate" defaults to 4 ticks after "t". For example, t = 10 with no ate gives 500 to
            // 700 ms. A scale of 0 is replaced by 1.
            if ("tempo".equals(ev.tipo)) {
                double de = rodar(num(o, "t", 0) * 50.0);
                double ate = rodar((o.has("ate") ? num(o, "ate", 0) : num(o, "t", 0) + 4) * 50.0);
                double esc = num(o, "escala", 1.0);
                tempos.add(new double[]{de, ate, esc == 0 ? 1.0 : esc});
            }
        }
        // Sort by ms ascending; at equal ms, non-final events go before final ones, and after that
        // the JSON order is kept.
        lista.sort((a, b) -> a.ms != b.ms ? Double.compare(a.ms, b.ms)
                : a.fim != b.fim ? (a.fim ? 1 : -1)
                : Integer.compare(a.original, b.original));
        d.eventos = lista.toArray(new Ev[0]);
        d.tempos = tempos.toArray(new double[0][]);

        // Each key has the form [t, position, target, optional fov, optional "corte"]. A missing
        // or short vector becomes zeros, and fov defaults to 50.
        if (c.has("camera") && c.get("camera").isJsonArray()) {
            JsonArray k = c.getAsJsonArray("camera");
            int n = k.size();
            d.camN = n;
            d.camT = new double[n];
            d.camPos = new double[n * 3];
            d.camAlvo = new double[n * 3];
            d.camFov = new double[n];
            d.camCorte = new boolean[n];
            for (int i = 0; i < n; i++) {
                JsonArray q = k.get(i).getAsJsonArray();
                d.camT[i] = q.get(0).getAsDouble();
                double[] p = vetor(q.get(1), 3);
                double[] a = vetor(q.get(2), 3);
                for (int j = 0; j < 3; j++) {
                    d.camPos[i * 3 + j] = p == null ? 0 : p[j];
                    d.camAlvo[i * 3 + j] = a == null ? 0 : a[j];
                }
                d.camFov[i] = q.size() > 3 ? q.get(3).getAsDouble() : 50.0;
                d.camCorte[i] = q.size() > 4 && "corte".equals(q.get(4).getAsString());
            }
        }

        // Each blade sample has the form [g, p], with two 3-vectors relative to the scene,
        // flattened to 6 numbers.
        JsonObject lm = c.has("laminas") && c.get("laminas").isJsonObject()
                ? c.getAsJsonObject("laminas") : null;
        if (lm != null && lm.has("atk") && lm.get("atk").isJsonArray()) {
            JsonArray a = lm.getAsJsonArray("atk");
            d.lamN = a.size();
            d.lam = new double[d.lamN * 6];
            for (int i = 0; i < d.lamN; i++) {
                JsonArray q = a.get(i).getAsJsonArray();
                double[] g = vetor(q.get(0), 3);
                double[] p = vetor(q.get(1), 3);
                for (int j = 0; j < 3; j++) {
                    d.lam[i * 6 + j] = g == null ? 0 : g[j];
                    d.lam[i * 6 + 3 + j] = p == null ? 0 : p[j];
                }
            }
        }
        return d;
    }

    /** Posição na lista compilada do evento de índice original [original]; -1 se não há. */
    public int compiladoDe(int original) {
        for (int i = 0; i < eventos.length; i++)
            if (eventos[i].original == original) return i;
        return -1;
    }
}
