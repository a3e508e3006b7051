/*
 * Turns two JSON objects, a shared match snapshot and a per-player one, into plain holder objects
 * for the HUD. estado() and voce() each start from a holder with default values. Each returns that
 * holder unchanged for null input, and otherwise fills it through small lenient readers that give
 * back a default instead of throwing on a missing, null or mistyped value. Array entries that are
 * not objects are skipped, and every list or set built here is wrapped unmodifiable. voce() reads
 * "marcados" before "pacto" so the set can mark allies.
 */
package com.dragonminez.champions.invasao.cliente.hud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Holds only static parsers and the record types they produce; the private constructor keeps it
 * from being instantiated.
 */
public final class InvasaoHudDados {
    private InvasaoHudDados() {}

    public record Pecas(String rot, int total, int resta) {}
    public record Tenente(String id, String nome, float vida, boolean escudo, int eid, String frente) {}
    public record Comandante(String nome, float vida, boolean escudo, int eid) {}
    /**
     * q holds at most 64 entries, with -1 in any slot the JSON could not read as an int.
     */
    public record Golpe(boolean aberto, float carga, int canalizando, int total, int seg, int[] q, int alvo) {}
    /**
     * When temPos is false, x, y and z are 0 and carry no position.
     */
    public record Reliquia(int tempo, String portador, String estado, boolean temPos, double x, double y, double z, int portadorEid) {}
    public record Pino(String tipo, boolean temPos, double x, double y, double z, String rot, String uuid) {}
    public record Construcao(String id, String tipo, boolean temPos, double x, double y, double z, String estado, String dono, String frente) {}
    public record Linha(String nome, int parte) {}
    public record Cronica(String resultado, List<Linha> top, String portador, String traidor, boolean temTp, int tp, int tpMin) {}
    public record Aliado(String uuid, String nome, float vida, boolean caido, boolean longe, boolean traidor) {}
    public record Prompt(String chave, String arg, float frac, String cor) {}

    /**
     * relogio and msAto stay -1 and the object fields stay null when their section is absent or
     * rejected; lists start as empty immutable lists.
     */
    public static final class Estado {
        public String ato = "";
        public String atoNome = "";
        public String exercito = "";
        public int relogio = -1;
        public int nivel = 0;
        public float defesa = 0f;
        public long msAto = -1;
        public Pecas pecas;
        public List<Tenente> tenentes = List.of();
        public Comandante comandante;
        public Golpe golpe;
        public Reliquia reliquia;
        public List<Pino> pinos = List.of();
        public List<Construcao> construcoes = List.of();
        public Cronica cronica;
    }

    /**
     * parte stays -1 when the key is absent; marcados starts empty so voce() can query it before
     * any set is parsed.
     */
    public static final class Voce {
        public int parte = -1;
        public int posicao = 0;
        public List<Linha> top = List.of();
        public List<Aliado> pacto = List.of();
        public boolean marcado;
        public Set<String> marcados = Set.of();
        public Prompt prompt;
        public String medalha = "";
        public float frac = 0f;
    }

    /**
     * Returns "" for a null object, a missing key, JSON null, or any element Gson will not read as
     * a string, since the exception is swallowed.
     */
    static String s(JsonObject o, String k) {
        try {
            JsonElement e = o == null ? null : o.get(k);
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Reads through a double and rounds, so 2.6 becomes 3 and -2.5 becomes -2; unreadable values
     * give padrao.
     */
    static int i(JsonObject o, String k, int padrao) {
        try {
            JsonElement e = o == null ? null : o.get(k);
            return e == null || e.isJsonNull() ? padrao : (int) Math.round(e.getAsDouble());
        } catch (RuntimeException ignored) {
            return padrao;
        }
    }

    /**
     * Unlike i, no rounding step is applied; the value goes straight through getAsLong.
     */
    static long l(JsonObject o, String k, long padrao) {
        try {
            JsonElement e = o == null ? null : o.get(k);
            return e == null || e.isJsonNull() ? padrao : e.getAsLong();
        } catch (RuntimeException ignored) {
            return padrao;
        }
    }

    static double d(JsonObject o, String k, double padrao) {
        try {
            JsonElement e = o == null ? null : o.get(k);
            return e == null || e.isJsonNull() ? padrao : e.getAsDouble();
        } catch (RuntimeException ignored) {
            return padrao;
        }
    }

    /**
     * Clamps to 0..1 and maps NaN back to the default, so 1.4 gives 1.0 and -0.2 gives 0.0.
     */
    static float f01(JsonObject o, String k, float padrao) {
        double v = d(o, k, padrao);
        return (float) (Double.isNaN(v) ? padrao : Math.max(0.0, Math.min(1.0, v)));
    }

    /**
     * Anything missing, null or unreadable counts as false.
     */
    static boolean b(JsonObject o, String k) {
        try {
            JsonElement e = o == null ? null : o.get(k);
            return e != null && !e.isJsonNull() && e.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns null unless the value really is an object, so callers treat null as an absent
     * section.
     */
    static JsonObject obj(JsonObject o, String k) {
        try {
            JsonElement e = o == null ? null : o.get(k);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    static JsonArray arr(JsonObject o, String k) {
        try {
            JsonElement e = o == null ? null : o.get(k);
            return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Lets callers tell a key set to 0 apart from an absent one, as cronica does for tp.
     */
    static boolean tem(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull();
    }

    /**
     * A "pos" array with at least three entries wins and any extra entries are ignored. A shorter
     * array falls through to the x/z keys, where y defaults to 0. An array with a non-numeric
     * entry returns null without trying x/z.
     */
    static double[] pos(JsonObject o) {
        if (o == null) return null;

        JsonArray a = arr(o, "pos");
        if (a != null && a.size() >= 3) {
            try { return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()}; }
            catch (RuntimeException ignored) { return null; }
        }

        if (tem(o, "x") && tem(o, "z")) {
            return new double[]{d(o, "x", 0), d(o, "y", 0), d(o, "z", 0)};
        }
        return null;
    }

    /**
     * Entries without a name are dropped.
     */
    private static List<Linha> linhas(JsonArray a) {
        if (a == null) return List.of();
        List<Linha> out = new ArrayList<>();
        for (JsonElement e : a) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String n = s(o, "nome");
            if (n.isEmpty()) continue;

            // "parte" is preferred and "golpes" is the fallback, so {"nome":"A","golpes":4} yields
            // Linha("A", 4).
            out.add(new Linha(n, tem(o, "parte") ? i(o, "parte", 0) : i(o, "golpes", 0)));
        }
        return Collections.unmodifiableList(out);
    }

    public static Estado estado(JsonObject j) {
        Estado e = new Estado();
        if (j == null) return e;

        // ROOT locale keeps the case change independent of the machine's default locale.
        e.ato = s(j, "ato").toUpperCase(Locale.ROOT);
        e.atoNome = s(j, "atoNome");
        e.relogio = i(j, "relogio", -1);
        e.defesa = f01(j, "defesa", 0F);
        e.exercito = s(j, "exercito").toLowerCase(Locale.ROOT);
        e.nivel = i(j, "nivel", 0);
        e.msAto = l(j, "msAto", -1L);

        JsonObject p = obj(j, "pecas");
        // A section with total ≤ 0 is dropped. Otherwise total is capped at 8 and resta floored at
        // 0, so total 12 with resta -1 becomes (8, 0); resta is not checked against total.
        if (p != null && i(p, "total", 0) > 0) {
            e.pecas = new Pecas(s(p, "rot").toLowerCase(Locale.ROOT),
                    Math.min(8, i(p, "total", 0)), Math.max(0, i(p, "resta", 0)));
        }

        JsonArray ts = arr(j, "tenentes");
        if (ts != null) {
            List<Tenente> lista = new ArrayList<>();
            for (JsonElement el : ts) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                lista.add(new Tenente(s(o, "id"), s(o, "nome"), f01(o, "vida", 0F),
                        b(o, "escudo"), i(o, "eid", -1), s(o, "frente").toLowerCase(Locale.ROOT)));
            }
            e.tenentes = Collections.unmodifiableList(lista);
        }

        JsonObject c = obj(j, "comandante");
        // A commander needs a non-empty name, and vida defaults to 1 here, whereas a lieutenant's
        // defaults to 0.
        if (c != null && !s(c, "nome").isEmpty()) {
            e.comandante = new Comandante(s(c, "nome"), f01(c, "vida", 1F),
                    b(c, "escudo"), i(c, "eid", -1));
        }

        JsonObject g = obj(j, "golpe");
        if (g != null) {
            JsonArray q = arr(g, "q");
            // A missing q gives an empty array, so the loop below never touches the null q.
            int[] qs = new int[q == null ? 0 : Math.min(64, q.size())];
            for (int k = 0; k < qs.length; k++) {
                try { qs[k] = q.get(k).getAsInt(); } catch (RuntimeException ignored) { qs[k] = -1; }
            }
            // canalizando is floored at 0, while total, seg and alvo use -1 for absent.
            e.golpe = new Golpe(b(g, "aberto"), f01(g, "carga", 0F),
                    Math.max(0, i(g, "canalizando", 0)), i(g, "total", -1),
                    i(g, "seg", -1), qs, i(g, "alvo", -1));
        }

        JsonObject r = obj(j, "reliquia");
        if (r != null) {
            // Coordinates become 0 when no position is found; temPos records the difference.
            double[] rp = pos(r);
            e.reliquia = new Reliquia(i(r, "tempo", -1), s(r, "portador"),
                    s(r, "estado").toLowerCase(Locale.ROOT), rp != null,
                    rp == null ? 0 : rp[0], rp == null ? 0 : rp[1], rp == null ? 0 : rp[2],
                    i(r, "portadorEid", -1));
        }

        // Every element that is an object is kept, even one without tipo or position.
        JsonArray ps = arr(j, "pinos");
        if (ps != null) {
            List<Pino> lista = new ArrayList<>();
            for (JsonElement el : ps) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                double[] pp = pos(o);
                lista.add(new Pino(s(o, "tipo").toLowerCase(Locale.ROOT), pp != null,
                        pp == null ? 0 : pp[0], pp == null ? 0 : pp[1], pp == null ? 0 : pp[2],
                        s(o, "rot"), s(o, "uuid")));
            }
            e.pinos = Collections.unmodifiableList(lista);
        }

        // The same position fallback as for reliquia and pinos applies to each construction.
        JsonArray cs = arr(j, "construcoes");
        if (cs != null) {
            List<Construcao> lista = new ArrayList<>();
            for (JsonElement el : cs) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                double[] cp = pos(o);
                lista.add(new Construcao(s(o, "id"), s(o, "tipo").toLowerCase(Locale.ROOT), cp != null,
                        cp == null ? 0 : cp[0], cp == null ? 0 : cp[1], cp == null ? 0 : cp[2],
                        s(o, "estado").toLowerCase(Locale.ROOT), s(o, "dono"),
                        s(o, "frente").toLowerCase(Locale.ROOT)));
            }
            e.construcoes = Collections.unmodifiableList(lista);
        }

        JsonObject cr = obj(j, "cronica");
        if (cr != null) {
            // tem(cr, "tp") sets temTp, so a missing tp and a real 0 tp are told apart.
            e.cronica = new Cronica(s(cr, "resultado").toLowerCase(Locale.ROOT),
                    linhas(arr(cr, "top")), s(cr, "portador"), s(cr, "traidor"),
                    tem(cr, "tp"), i(cr, "tp", 0), i(cr, "tpMin", 0));
        }
        return e;
    }

    public static Voce voce(JsonObject j) {
        Voce v = new Voce();
        if (j == null) return v;

        v.parte = i(j, "parte", -1);
        v.posicao = i(j, "posicao", 0);
        v.top = linhas(arr(j, "top"));
        v.marcado = b(j, "marcado");

        // Must run before the pacto loop, whose traitor check reads v.marcados.
        JsonArray ms = arr(j, "marcados");
        if (ms != null) {
            Set<String> m = new HashSet<>();
            for (JsonElement el : ms) {
                // Elements that cannot be read as strings are skipped, and duplicates collapse in
                // the set.
                try { m.add(el.getAsString()); } catch (RuntimeException ignored) {}
            }
            v.marcados = Collections.unmodifiableSet(m);
        }

        JsonArray pa = arr(j, "pacto");
        if (pa != null) {
            List<Aliado> lista = new ArrayList<>();
            for (JsonElement el : pa) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                String u = s(o, "uuid"), n = s(o, "nome");
                // Allies without a name are dropped, but an empty uuid is allowed.
                if (n.isEmpty()) continue;
                // traidor is true when the entry says so or its uuid is in marcados; an empty uuid
                // never matches the set.
                lista.add(new Aliado(u, n, f01(o, "vida", 0F), b(o, "caido"),
                        b(o, "longe"), b(o, "traidor") || (!u.isEmpty() && v.marcados.contains(u))));
            }
            v.pacto = Collections.unmodifiableList(lista);
        }

        JsonObject p = obj(j, "prompt");
        if (p != null) {
            String texto = s(p, "texto");
            String arg = "";
            // "chave|arg": the part after the bar is the prompt's argument
            int bar = texto.indexOf('|');
            // Only the first bar splits, so "aviso|3" gives key "aviso" and arg "3", and "a|b|c"
            // gives arg "b|c".
            if (bar >= 0) { arg = texto.substring(bar + 1); texto = texto.substring(0, bar); }
            // A text with an empty key, such as "|x", leaves prompt null.
            if (!texto.isEmpty()) {
                v.prompt = new Prompt(texto, arg, f01(p, "frac", 0F),
                        s(p, "cor").toLowerCase(Locale.ROOT));
            }
        }

        v.medalha = s(j, "medalha");
        // The medal fraction comes from "medalhaFrac" and is clamped to 0..1 like other fractions.
        v.frac = f01(j, "medalhaFrac", 0F);
        return v;
    }
}
