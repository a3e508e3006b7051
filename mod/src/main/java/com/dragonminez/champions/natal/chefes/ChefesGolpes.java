package com.dragonminez.champions.natal.chefes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Catálogo dos golpes de todos os chefes. Cada golpe é um {@link Def}, com valores padrão
 * (editáveis na config de cada chefe).
 */
public final class ChefesGolpes {
    private ChefesGolpes() {}

    /** Um momento da linha do tempo de um golpe. */
    public record Evento(long t, String tipo, int faseMin) {
        /**
         * The short form sets faseMin to 1, so the event is visible from the first phase on.
         */
        public Evento(long t, String tipo) { this(t, tipo, 1); }
    }

    /** Definição completa de um golpe (fonte única). */
    public record Def(String id, String chefe, String clipe, String clipeReserva, double alcMin, double alcMax,
                      int peso, long recargaMs, long duracaoMs, boolean ultimate, String forma,
                      List<Evento> eventos, Map<String, Double> num) {

        /**
         * A key missing from num reads as 0.0, so an absent damage entry acts as zero damage
         * rather than an error.
         */
        public double n(String chave) { Double v = num.get(chave); return v == null ? 0.0 : v; }
        public double n(String chave, double padrao) { Double v = num.get(chave); return v == null ? padrao : v; }

        /**
         * Null or empty overrides return this same instance. Otherwise the keys are merged over a
         * copy of num. The keys alcMin, alcMax, peso and recargaMs also replace the record fields,
         * while duracaoMs, forma and eventos can never be overridden. For example,
         * {"dano":0.5,"peso":2.6} on mangual gives dano 0.5 and peso 3, and its reach stays 0 to
         * 15.
         */
        public Def com(Map<String, Double> sobrescritas) {
            if (sobrescritas == null || sobrescritas.isEmpty()) return this;
            Map<String, Double> novo = new LinkedHashMap<>(num);
            for (Map.Entry<String, Double> e : sobrescritas.entrySet()) {
                // A null, NaN or infinite value is skipped, so the catalog default for that key
                // stays in effect.
                if (e.getValue() == null || !Double.isFinite(e.getValue())) continue;
                novo.put(e.getKey(), e.getValue());
            }
            return new Def(id, chefe, clipe, clipeReserva,
                    novo.containsKey("alcMin") ? novo.get("alcMin") : alcMin,
                    novo.containsKey("alcMax") ? novo.get("alcMax") : alcMax,
                    novo.containsKey("peso") ? (int) Math.round(novo.get("peso")) : peso,
                    novo.containsKey("recargaMs") ? Math.round(novo.get("recargaMs")) : recargaMs,
                    duracaoMs, ultimate, forma, eventos, Collections.unmodifiableMap(novo));
        }

        /** Eventos visíveis na fase dada. */
        public List<Evento> eventos(int fase) {
            List<Evento> r = new ArrayList<>();
            // An event is kept only when fase is at least its faseMin. Phase 1 therefore sees only
            // the ev(...) entries, while ev2(...) entries appear from phase 2 up. The
            // chronological order set by def() is preserved.
            for (Evento e : eventos) if (fase >= e.faseMin) r.add(e);
            return r;
        }
    }

    /**
     * The builder defaults are no reserve clip, shape circulo, reach 0 to 60, weight 2, cooldown
     * 8000 ms, duration 0 and not ultimate. Ultimates here never call alc, peso or rec, so they
     * keep these defaults.
     */
    private static final class B {
        final String id, chefe, clipe;
        String reserva = "", forma = "circulo";
        double alcMin = 0, alcMax = 60;
        int peso = 2;
        long recarga = 8000, dur = 0;
        boolean ult = false;
        final List<Evento> ev = new ArrayList<>();
        final Map<String, Double> num = new LinkedHashMap<>();

        B(String id, String chefe, String clipe) { this.id = id; this.chefe = chefe; this.clipe = clipe; }
        B alc(double min, double max) { this.alcMin = min; this.alcMax = max; return this; }
        B peso(int p) { this.peso = p; return this; }
        B rec(long ms) { this.recarga = ms; return this; }
        B dur(long ms) { this.dur = ms; return this; }
        B ult() { this.ult = true; return this; }
        B forma(String f) { this.forma = f; return this; }
        B reserva(String r) { this.reserva = r; return this; }
        B ev(long t, String tipo) { ev.add(new Evento(t, tipo)); return this; }
        B ev2(long t, String tipo) { ev.add(new Evento(t, tipo, 2)); return this; }
        B n(String k, double v) { num.put(k, v); return this; }

        Def def() {
            // Sorting makes each Def's event list chronological whatever the order of the ev
            // calls. List.sort is stable, so events with equal times keep their call order; in
            // pilares, impacto stays before perigo at 1800.
            ev.sort((a, b) -> Long.compare(a.t, b.t));
            // Both collections are copied, so later builder changes cannot reach the Def.
            return new Def(id, chefe, clipe, reserva, alcMin, alcMax, peso, recarga, dur, ult, forma,
                    List.copyOf(ev), Collections.unmodifiableMap(new LinkedHashMap<>(num)));
        }
    }

    /**
     * In mangual, the second strike (aviso2 at 1000, impacto2 at 1950) exists only from phase 2.
     */
    static final List<Def> GRANIZO = List.of(
            new B("mangual", "granizo", "chicote").alc(0, 15).peso(3).rec(5500).dur(2200)
                    .forma("linha").n("comprimento", 16).n("largura", 4).n("dano", 0.38)
                    .n("angulo2", 35).n("dano2", 0.28)
                    .ev(0, "aviso").ev(1000, "impacto").ev2(1000, "aviso2").ev2(1950, "impacto2").ev(2200, "fim").def(),
            new B("rodopio", "granizo", "giro").alc(0, 8).peso(2).rec(8500).dur(2200)
                    .forma("circulo").n("raio", 7.5).n("dano", 0.16).n("anelDe", 7.5).n("anelAte", 12).n("dano2", 0.24)
                    .ev(0, "aviso").ev(900, "pulso").ev(1300, "pulso").ev(1700, "pulso")
                    .ev2(900, "aviso2").ev2(1950, "impacto2").ev(2200, "fim").def(),
            new B("avalanche", "granizo", "avalanche").reserva("lanternas").alc(0, 26).peso(2)
                    .rec(11000).dur(2800).forma("linha").n("comprimento", 26).n("largura", 10).n("largura2", 14)
                    .n("dano", 0.40).n("varreDe", 1200).n("varreAte", 2400)
                    .ev(0, "aviso").ev(1200, "varrer").ev(2800, "fim").def(),
            new B("salto", "granizo", "salto").reserva("giro").alc(6, 30).peso(2).rec(12000).dur(2600)
                    .forma("circulo").n("raio", 6).n("dano", 0.48).n("anelDe", 6).n("anelAte", 11).n("danoAnel", 0.2)
                    .ev(0, "mirar").ev(400, "travar").ev(1400, "pousar").ev(1500, "impacto").ev(1850, "impactoAnel").ev(2600, "fim").def(),
            new B("tempestade", "granizo", "lua").ult().dur(7700).forma("circulo").n("canal", 2600)
                    .n("chuvaAte", 7200).n("chuvaCada", 600).n("queda", 1100).n("chuvaRaio", 3).n("danoChuva", 0.25)
                    .n("puxao", 0.035).n("raio", 10).n("dano", 0.6)
                    .ev(0, "anuncio").ev(2600, "canal").ev(5600, "avisoFinal").ev(7600, "impactoFinal").ev(7700, "fim").def());

    /**
     * The disparo, perigo and descer events here have no warning family in avisosDe, so menorAviso
     * ignores them.
     */
    static final List<Def> NEVASCA = List.of(
            new B("rajada", "nevasca", "rajada").reserva("arremesso").alc(4, 26).peso(3).rec(6000).dur(1500)
                    .forma("linha").n("comprimento", 24).n("largura", 2.4).n("dano", 0.28)
                    .n("flechas", 3).n("flechas2", 5).n("leque", 18).n("leque2", 28)
                    .ev(0, "aviso").ev(900, "disparo").ev(1000, "impacto").ev(1500, "fim").def(),
            new B("mergulho", "nevasca", "arremesso").alc(6, 30).peso(2).rec(9000).dur(2300)
                    .forma("circulo").n("raio", 5).n("dano", 0.44).n("sobe", 6)
                    .ev(0, "mirar").ev(900, "travar").ev(1300, "descer").ev(1500, "impacto").ev(2300, "fim").def(),
            new B("aurora", "nevasca", "marca").alc(0, 60).peso(2).rec(14000).dur(1200)
                    .forma("circulo").n("raio", 4.5).n("dano", 0.09).n("pulsoMs", 500).n("vidaMs", 6500)
                    .n("velocidade", 4).n("quantas", 1).n("quantas2", 2)
                    .ev(0, "anuncio").ev(700, "perigo").ev(1200, "fim").def(),
            new B("lamina", "nevasca", "ceifa").alc(0, 9).peso(3).rec(5000).dur(1700)
                    .forma("cone").n("raio", 9.5).n("angulo", 70).n("dano", 0.38)
                    .ev(0, "aviso").ev(1000, "impacto").ev(1700, "fim").def(),
            new B("veu", "nevasca", "eclipse").ult().dur(10300).forma("anel").n("canal", 2200)
                    .n("chuvaAte", 8700).n("chuvaCada", 450).n("queda", 1100).n("chuvaRaio", 3).n("danoChuva", 0.22)
                    .n("anelDe", 6).n("anelAte", 16).n("dano", 0.6)
                    .ev(0, "anuncio").ev(2200, "canal").ev(8700, "avisoFinal").ev(10200, "impactoFinal").ev(10300, "fim").def());

    /**
     * REI is the only list with two ultimates, estalo and queda, which ultimate() selects by index
     * 0 and 1.
     */
    static final List<Def> REI = List.of(
            new B("lamina", "rei", "golpe").alc(0, 12).peso(3).rec(6000).dur(3000).forma("cone")
                    .n("raio", 11.5).n("angulo", 100).n("dano", 0.5)
                    .ev(0, "aviso").ev(1380, "impacto").ev(3000, "fim").def(),
            new B("lancas", "rei", "gelo").alc(8, 40).peso(2).rec(9000).dur(2800).forma("circulo")
                    .n("raio", 3.5).n("dano", 0.36).n("quantas", 3).n("porJogadores", 8).n("maximo", 10)
                    .ev(0, "mirar").ev(600, "travar").ev(1600, "impacto").ev(2800, "fim").def(),
            new B("pilares", "rei", "invoca").alc(0, 60).peso(2).rec(16000).dur(3600).forma("circulo")
                    .n("raio", 2.5).n("dano", 0.32).n("quantos", 4).n("quantos2", 6).n("vidaMs", 12000)
                    .n("pulsoRaio", 5).n("pulsoMs", 2000).n("danoPulso", 0.12)
                    .ev(0, "aviso").ev(1800, "impacto").ev(1800, "perigo").ev(3600, "fim").def(),
            new B("feixe", "rei", "feixe").alc(0, 28).peso(2).rec(13000).dur(5000).forma("cone")
                    .n("comprimento", 28).n("largura", 3).n("setor", 180).n("dano", 0.38).n("varreDe", 1200).n("varreAte", 4400)
                    .ev(0, "aviso").ev(1200, "varrer").ev(5000, "fim").def(),
            new B("estalo", "rei", "estala").ult().dur(4200).forma("anel").n("de", 2).n("ate", 32)
                    .n("velocidade", 12).n("banda", 2.5).n("dano", 0.45)
                    .ev(0, "anuncio").ev(1000, "estalo").ev(4200, "fim").def(),
            new B("queda", "rei", "desce").ult().dur(5200).forma("circulo").n("raio", 14).n("dano", 0.65)
                    .n("subida", 1900)
                    .ev(0, "anuncio").ev(1900, "aviso").ev(3400, "impacto").ev(5200, "fim").def());

    /**
     * The map key is what all lookups use; the chefe string inside each Def is not consulted.
     */
    static final Map<String, List<Def>> TODOS = Map.of(
            "granizo", GRANIZO, "nevasca", NEVASCA, "rei", REI);

    /**
     * The null check keeps null away from the immutable map, which rejects null keys.
     */
    public static boolean existe(String chefe) { return chefe != null && TODOS.containsKey(chefe); }

    /** Os golpes comuns (não ultimate) do chefe, na ordem do catálogo. */
    public static List<Def> comuns(String chefe) {
        // A fresh mutable list is built on every call, and an unknown boss yields an empty list.
        List<Def> r = new ArrayList<>();
        for (Def d : TODOS.getOrDefault(chefe, List.of())) if (!d.ultimate()) r.add(d);
        return r;
    }

    /** Todos os golpes do chefe (comuns + ultimates). */
    public static List<Def> todos(String chefe) { return TODOS.getOrDefault(chefe, List.of()); }

    /** A ultimate do índice dado (limitado às existentes), ou null se não houver. */
    public static Def ultimate(String chefe, int indice) {
        // The index is clamped into the existing ultimates. For rei, -3 gives estalo and 5 gives
        // queda. For granizo, any index gives tempestade.
        List<Def> u = new ArrayList<>();
        for (Def d : TODOS.getOrDefault(chefe, List.of())) if (d.ultimate()) u.add(d);
        if (u.isEmpty()) return null;
        return u.get(Math.min(Math.max(0, indice), u.size() - 1));
    }

    /**
     * The search is linear by id within one boss. The same id can exist under two bosses, as
     * lamina does for nevasca and rei, so the boss key is required. An unknown boss or id returns
     * null.
     */
    public static Def golpe(String chefe, String id) {
        for (Def d : TODOS.getOrDefault(chefe, List.of())) if (d.id().equals(id)) return d;
        return null;
    }

    /** Golpe com as sobrescritas da config do chefe (números, área, recarga etc.). */
    public static Def golpe(ChefesConfig config, String chefe, String id) {
        // A missing move or null config returns the bare catalog entry. A boss with no overrides
        // for this id reaches com with null and gets the base Def back unchanged.
        Def base = golpe(chefe, id);
        if (base == null || config == null) return base;
        return base.com(config.chefe(chefe).golpes.get(id));
    }

    /* Para cada evento que causa dano/efeito, a margem de aviso é o tempo desde o aviso mais tardio
       da mesma família (aviso/mirar/anuncio, aviso2 ...) que o antecede e é visível na fase desse evento. */

    /** Família de avisos que precede um evento (ou null se dispara sem aviso). */
    public static List<String> avisosDe(String tipoEvento) {
        // Each damaging type maps to the warning types that can cover it. impactoAnel is covered
        // only by travar. Any type not listed needs no warning and is skipped by menorAviso.
        return switch (tipoEvento) {
            case "impacto", "varrer", "pulso" -> List.of("aviso", "mirar", "anuncio");
            case "impacto2" -> List.of("aviso2");
            case "impactoFinal" -> List.of("avisoFinal");
            case "impactoAnel" -> List.of("travar");
            case "estalo" -> List.of("anuncio");
            default -> null; // pousar/descer/fim/anuncio/avisoFinal ... não exigem aviso
        };
    }

    /**
     * Antecedência de aviso do golpe, em ms: o pior caso entre seus eventos que precisam aviso. Usa a fase do
     * próprio evento e o aviso mais tardio da mesma família. Retorna -1 se algum desses eventos não tem aviso
     * antes dele, e {@link Long#MAX_VALUE} se o golpe não tem nenhum evento que precise de aviso.
     */
    public static long menorAviso(Def d) {
        // The smallest lead time over all covered events is kept. Mangual's impacto gets 1000 from
        // aviso at 0, and its impacto2 gets 950 from aviso2 at 1000, so the result is 950. Salto
        // gets 1500 for impacto (mirar at 0) and 1450 for impactoAnel (travar at 400), giving
        // 1450.
        long pior = Long.MAX_VALUE;
        for (Evento ev : d.eventos()) {
            List<String> fam = avisosDe(ev.tipo());
            if (fam == null) continue;
            long melhor = -1;
            for (Evento a : d.eventos()) {
                // A warning at the same instant as the event still counts, which yields a lead
                // time of 0.
                if (!fam.contains(a.tipo()) || a.t() > ev.t()) continue;
                if (a.faseMin() > Math.max(ev.faseMin(), 2)) continue;
                if (a.faseMin() > ev.faseMin()) continue;              // o aviso tem que já estar visível
                melhor = Math.max(melhor, a.t());
            }
            // One uncovered event makes the whole move report -1, regardless of how well its other
            // events are covered.
            if (melhor < 0) return -1;                                 // nenhum aviso cobre este impacto
            pior = Math.min(pior, ev.t() - melhor);
        }
        // When no event needed a warning, pior is still Long.MAX_VALUE, and that is returned as
        // the "nothing to warn about" result.
        return pior == Long.MAX_VALUE ? Long.MAX_VALUE : pior;
    }
}
