/*
 * Builds the JSON definitions of five boss fights and renders them as text. `todas` calls one
 * builder per fight, and each builder starts from `topo`, then adds a meter or mechanics,
 * trigger-to-line mappings, phases from `fase`, moves copied from `Repertorio`, lines from `falas`
 * and scenes from `cenas`. Every builder produces a new tree. The builders depend on names
 * matching across sections: scene names used by phase climaxes and finals, lines used by triggers,
 * moments and scenes, and move ids used by phase weights must each exist in their section.
 */
package com.dragonminez.champions.corposdivinos.logica;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gerador das cinco lutas da saga do Beerus (quatro do Beerus e uma do Whis), todas no mesmo molde
 * JSON: fases com entidade de combate, golpes com tempos em unidades de 50 ms, momentos, medidor ou
 * mecanicas, falas e cenas minimas, sem musica.
 */
public final class LutasG {

    private LutasG() {
    }

    /**
     * Insertion into a `LinkedHashMap` keeps the five fights in this order when iterated. Each key
     * repeats the id the builder passes to `topo`.
     */
    public static Map<String, JsonObject> todas() {
        Map<String, JsonObject> m = new LinkedHashMap<>();
        m.put("beerus_kaio_b14", kaioB14());
        m.put("beerus_ira_b24", iraB24());
        m.put("beerus_minhabulma_b25", minhaBulmaB25());
        m.put("whis_mestre_b50", whisMestreB50());
        m.put("beerus_serio_b51", serioB51());
        return m;
    }

    public static String texto(JsonObject luta) {
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(luta) + "\n";
    }

    // ----- Beerus -----

    public static final String SAGA = "beerus_saga";
    /**
     * Entity ids placed in each phase's `entidade`. The three Beerus variants separate the
     * playful, irritated and serious fights.
     */
    public static final String E_BRINCANDO = "dragonminez:saga_beerus";
    public static final String E_IRRITADO = "dragonminez:saga_beerus_irritado";
    public static final String E_SERIO = "dragonminez:saga_beerus_serio";

    static JsonObject kaioB14() {
        String id = "beerus_kaio_b14";
        JsonObject o = topo(id, 14, false);
        // The meter starts at 0.1, and the single lock value 0.5 equals the threshold the first
        // phase's climax uses below.
        o.add("medidor", obj("tipo", "interesse", "inicio", 0.1, "travas", arr(0.5)));
        o.add("gatilhos", obj(
                "interesse.bocejo", "f_bocejo",
                "interesse.subiu.curioso", "f_hm",
                "interesse.subiu.encantado", "f_sorriso",
                "interesse.repetiu", "f_de_novo",
                "interesse.cheio", "f_chega",
                "corpo.defesa", "f_dedo",
                "corpo.punir", "f_peteleco"));
        JsonArray fases = new JsonArray();
        // The first phase ends through a climax at interest 0.5 that plays `troca_curioso`, so it
        // gets no final scene. The weights 3, 2 and 2 rank `peteleco` above the other two moves.
        fases.add(fase("entediado", id, 1, E_BRINCANDO, new int[]{70, 110},
                golpes("peteleco", 3, "cutucada", 2, "cauda", 2),
                arr(momento("interesse", 0.25, "f_hm", "")),
                apice("troca_curioso", 0.5), null));
        // The last phase passes null for the climax and names `final_dedo`, which becomes its
        // `final` entry.
        fases.add(fase("curioso", id, 2, E_BRINCANDO, new int[]{55, 90},
                golpes("palma", 2, "chute", 2, "reves", 2, "peteleco", 1, "orbe", 1),
                arr(momento("interesse", 0.85, "f_quase", "")),
                null, "final_dedo"));
        o.add("fases", fases);
        // This list must hold every move id weighted in any phase, or `golpesDe` throws. Here it
        // covers both phases' moves, including `orbe` from phase two.
        o.add("golpes", golpesDe(false, "peteleco", "cutucada", "cauda", "palma", "chute",
                "reves", "orbe"));
        // Includes `f_ora` and `f_quase`, which only the scene `troca_curioso` and the second
        // phase's moment reference.
        o.add("falas", falas(false, "f_bocejo", "f_hm", "f_sorriso", "f_de_novo", "f_chega",
                "f_dedo", "f_peteleco", "f_ora", "f_quase"));
        o.add("cenas", cenas(
                cena("troca_curioso", 56, "stretch", "f_ora"),
                cena("final_dedo", 44, "attack_poke", "f_chega")));
        return o;
    }

    static JsonObject iraB24() {
        String id = "beerus_ira_b24";
        JsonObject o = topo(id, 24, false);
        o.add("medidor", obj("tipo", "interesse", "inicio", 0.1, "travas", arr(0.5)));
        o.add("gatilhos", obj(
                "interesse.bocejo", "f_birra",
                "interesse.subiu.animado", "f_hm",
                "interesse.repetiu", "f_de_novo",
                "interesse.cheio", "f_tapa",
                "corpo.defesa", "f_dedo",
                "corpo.punir", "f_reves"));
        JsonArray fases = new JsonArray();
        // The moment at 0.25 only speaks `f_pudim`, because its move argument is empty.
        fases.add(fase("conves", id, 1, E_IRRITADO, new int[]{50, 85},
                golpes("palma", 3, "chute", 2, "reves", 2, "cauda", 2, "nuca", 1),
                arr(momento("interesse", 0.25, "f_pudim", "")),
                apice("troca_ceu", 0.5), null));
        // The moment at 0.9 has an empty line and the move `esfera`, so `momento` writes only
        // `{"interesse":0.9,"golpe":"esfera"}`. That is why `esfera` appears in the move list
        // below although no phase weights it.
        fases.add(fase("acima_do_navio", id, 2, E_IRRITADO, new int[]{45, 80},
                golpes("rajada_orbes", 3, "choque", 2, "orbe", 2, "reves", 1),
                arr(momento("interesse", 0.9, "", "esfera")),
                null, "final_tapa"));
        o.add("fases", fases);
        o.add("golpes", golpesDe(false, "palma", "chute", "reves", "cauda", "nuca",
                "rajada_orbes", "choque", "orbe", "esfera"));
        o.add("falas", falas(false, "f_birra", "f_hm", "f_de_novo", "f_tapa", "f_dedo",
                "f_reves", "f_pudim", "f_acima", "f_esfera"));
        o.add("cenas", cenas(
                cena("troca_ceu", 40, "dash", "f_acima"),
                cena("final_tapa", 40, "attack_backhand", "f_tapa")));
        return o;
    }

    static JsonObject minhaBulmaB25() {
        String id = "beerus_minhabulma_b25";
        JsonObject o = topo(id, 25, false);
        o.add("medidor", obj("tipo", "interesse", "inicio", 0.15, "travas", arr(0.5)));
        o.add("gatilhos", obj(
                "interesse.bocejo", "f_birra",
                "interesse.repetiu", "f_de_novo",
                "interesse.cheio", "f_cinco",
                "corpo.defesa", "f_dedo",
                "corpo.punir", "f_reves"));
        JsonArray fases = new JsonArray();
        // Passes an empty array rather than null, because `fase` adds `momentos` unconditionally.
        fases.add(fase("furia", id, 1, E_IRRITADO, new int[]{50, 85},
                golpes("palma", 2, "chute", 2, "reves", 2, "choque", 1),
                new JsonArray(),
                apice("troca_boca", 0.5), null));
        fases.add(fase("sem_graca", id, 2, E_IRRITADO, new int[]{40, 70},
                golpes("choque", 3, "rajada_orbes", 2, "nuca", 2, "reves", 2),
                arr(momento("interesse", 0.85, "f_quase", "")),
                null, "final_esfera"));
        o.add("fases", fases);
        o.add("golpes", golpesDe(false, "palma", "chute", "reves", "choque", "rajada_orbes", "nuca"));
        o.add("falas", falas(false, "f_birra", "f_de_novo", "f_cinco", "f_dedo", "f_reves", "f_limpa", "f_quase"));
        o.add("cenas", cenas(
                cena("troca_boca", 64, "phase2_transition", "f_limpa"),
                cena("final_esfera", 56, "p2_destruction_sphere", "f_cinco")));
        return o;
    }

    // ----- Whis -----

    public static final String E_WHIS = "dragonminez:saga_whis";

    static JsonObject whisMestreB50() {
        String id = "whis_mestre_b50";
        // Passing true switches the colour and the portrait key to the Whis set, and sets the
        // portrait height to 2.6.
        JsonObject o = topo(id, 50, true);

        // Medidor de toques, nao de interesse; alvo 3.
        o.add("medidor", obj("tipo", "toques", "alvo", 3));
        // Rebobinar: uma vez, 3 s, ao segundo toque.
        o.add("mecanicas", obj("rebobinar", obj("vezes", 1, "segundos", 3, "aoToque", 2, "golpe", "rebobinar")));

        // Two triggers share `w_previsivel`, so the `falas` list needs it only once.
        o.add("gatilhos", obj(
                "interesse.toque", "w_toque",
                "interesse.contra_ataque", "w_previsivel",
                "interesse.rebobinou", "w_rebobinou",
                "corpo.defesa", "w_esquiva",
                "corpo.punir", "w_previsivel"));
        JsonArray fases = new JsonArray();
        fases.add(fase("um_dedo", id, 1, E_WHIS, new int[]{60, 100},
                golpes("toque", 3, "nuca_anjo", 1),
                new JsonArray(),
                apice("troca_cajado", 0.33), null));
        fases.add(fase("o_cajado", id, 2, E_WHIS, new int[]{50, 85},
                golpes("cajado", 3, "barragem_cajado", 2, "palma_vento", 2,
                        "barreira", 1, "toque", 1),
                new JsonArray(),
                apice("troca_tempo", 0.66), null));
        fases.add(fase("o_tempo", id, 3, E_WHIS, new int[]{45, 80},
                golpes("rajada_dedos", 2, "golpe_dedo", 2, "barragem_cajado", 1,
                        "cajado", 1, "toque", 1),
                new JsonArray(),
                null, "final_reverencia"));
        o.add("fases", fases);
        // `rebobinar` is listed because the rewind mechanic names it as its move. `contra` is
        // included in the copied set as well.
        o.add("golpes", golpesDe(true, "toque", "nuca_anjo", "cajado", "barragem_cajado",
                "palma_vento", "barreira", "rajada_dedos", "golpe_dedo", "contra", "rebobinar"));
        // Because the flag is true, `f_barreira` is voiced with the Whis portrait despite its `f_`
        // prefix.
        o.add("falas", falas(true, "w_toque", "w_previsivel", "w_rebobinou", "w_esquiva",
                "w_cajado", "w_tempo", "w_reverencia", "f_barreira"));
        JsonObject ceuFinal = cena("final_reverencia", 92, "delight", "w_reverencia");
        // Appends a second pose at t=48 after the pose at 0 and the line at 6, so the 92-long
        // scene ends on `bow`. This works only because `cena` always creates the `eventos` array.
        ceuFinal.getAsJsonArray("eventos").add(obj("t", 48, "tipo", "pose", "quem", "chefe",
                "clip", "bow", "transicao", 4));
        o.add("cenas", cenas(
                cena("troca_cajado", 28, "staff_tap", "w_cajado"),
                cena("troca_tempo", 60, "p2_transition", "w_tempo"),
                ceuFinal));
        return o;
    }

    static JsonObject serioB51() {
        String id = "beerus_serio_b51";
        JsonObject o = topo(id, 51, false);
        // Unlike the other fights, this one sets no `medidor`. Its phases advance on remaining
        // health through `apiceVida` instead of a meter.
        o.add("mecanicas", obj("hakai", obj("fases", arr(2), "zonas", 3, "raio", 4.0,
                "intervaloS", 9, "avisoS", 1.5, "duracaoS", 5, "painelOffS", 4,
                "golpe", "hakai")));
        o.add("gatilhos", obj(
                "hakai.zonas", "f_hakai",
                "corpo.defesa", "f_dedo",
                "corpo.punir", "f_choque"));
        JsonArray fases = new JsonArray();
        // The first phase hands over at 0.66 health and the second at 0.33, a falling sequence.
        // The moment at 0.85 speaks `f_sem_brincar`.
        fases.add(fase("serio", id, 1, E_SERIO, new int[]{45, 80},
                golpes("palma", 2, "chute", 2, "reves", 2, "nuca", 1, "cauda", 1, "orbe", 1),
                arr(momento("vida", 0.85, "f_sem_brincar", "")),
                apiceVida("troca_p2", 0.66), null));
        fases.add(fase("esferas", id, 2, E_SERIO, new int[]{40, 75},
                golpes("rajada_orbes", 3, "esfera", 2, "choque", 2, "reves", 1),
                new JsonArray(),
                apiceVida("troca_hakai", 0.33), null));
        // The last phase's moment fires at 0.12 health, and its final scene `final_almoco` reuses
        // the `hakai` clip.
        fases.add(fase("hakai", id, 3, E_SERIO, new int[]{40, 70},
                golpes("hakai", 3, "bote_hakai", 2, "choque", 2, "rajada_orbes", 1),
                arr(momento("vida", 0.12, "f_quase", "")),
                null, "final_almoco"));
        o.add("fases", fases);
        o.add("golpes", golpesDe(false, "palma", "chute", "reves", "nuca", "cauda", "orbe",
                "rajada_orbes", "esfera", "choque", "hakai", "bote_hakai"));
        o.add("falas", falas(false, "f_hakai", "f_dedo", "f_choque", "f_sem_brincar",
                "f_serio", "f_quase", "f_almoco", "f_esfera"));
        o.add("cenas", cenas(
                cena("troca_p2", 64, "phase2_transition", "f_serio"),
                cena("troca_hakai", 50, "hakai", "f_hakai"),
                cena("final_almoco", 52, "hakai", "f_almoco")));
        return o;
    }

    // ----- molde -----

    private static JsonObject topo(String id, int quest, boolean whis) {
        // Fields common to every fight. `nome` is a translation key built from the id, such as
        // `bossfight.beerus_kaio_b14.nome`, and `missao` ties the fight to the saga quest number
        // passed in.
        JsonObject o = new JsonObject();
        o.addProperty("_comentario", "[V15-G] GERADO por corposdivinos.logica.LutasG (nao edite "
                + "a mao: rode ferramentas/gerar-lutas.sh). Corpo funcional (golpes, tempos reais "
                + "em unidades de 50 ms, avisos, momentos, medidor/mecanicas da frente F). Cenas "
                + "minimas, sem musica: entrada, cenas, FX e trilha sao da frente I. NAO VISTO EM JOGO.");
        o.addProperty("id", id);
        o.addProperty("nome", "bossfight." + id + ".nome");
        o.addProperty("cor", whis ? "#9FE8FF" : "#B266FF");
        o.add("missao", obj("saga", SAGA, "quest", quest, "objetivo", 0));
        o.addProperty("alcance", 64);
        // The portrait key and the speaker keys in `falas` must match, so both use `whis` or
        // `bills`.
        o.add("retratos", obj(whis ? "whis" : "bills",
                obj("nome", whis ? "bossfight.whis.nome" : "bossfight.bills.nome",
                        "altura", whis ? 2.6 : 2.4, "virar", 20)));
        return o;
    }

    /**
     * `contagem` must have at least two entries, because only indices 0 and 1 are read into
     * `intervalo`. The id is used both raw and inside the translation key, for example
     * `bossfight.beerus_ira_b24.fase.conves`.
     */
    private static JsonObject fase(String id, String luta, int ordem, String entidade,
                                   int[] contagem, JsonArray golpes, JsonArray momentos,
                                   JsonObject apice, String fimCena) {
        JsonObject f = new JsonObject();
        f.addProperty("id", id);
        f.addProperty("entidade", entidade);
        f.addProperty("nome", "bossfight." + luta + ".fase." + id);
        f.add("intervalo", arr(contagem[0], contagem[1]));
        f.add("golpes", golpes);
        f.add("momentos", momentos);
        // A null climax or a null final scene leaves that key out of the phase. Each builder gives
        // each phase exactly one of the two.
        if (apice != null) {
            f.add("apice", apice);
        }
        if (fimCena != null) {
            // The final always carries `"morte":"some"` next to the scene name.
            f.add("final", obj("cena", fimCena, "morte", "some"));
        }
        return f;
    }

    /**
     * The threshold is stored under the key `interesse`. `apiceVida` below instead adds `gatilho:
     * vida` and stores the fraction under `vida`.
     */
    private static JsonObject apice(String cena, double medidor) {
        return obj("cena", cena, "interesse", medidor);
    }

    private static JsonObject apiceVida(String cena, double frac) {
        return obj("cena", cena, "gatilho", "vida", "vida", frac);
    }

    /**
     * The type string becomes the key holding the value, so `momento("vida",0.12,"f_quase","")`
     * yields `{"vida":0.12,"fala":"f_quase"}`.
     */
    private static JsonObject momento(String tipo, double valor, String fala, String golpe) {
        JsonObject m = new JsonObject();
        m.addProperty(tipo, valor);
        // Empty strings mean absent. Null would throw here, which is why callers pass `""`.
        if (!fala.isEmpty()) {
            m.addProperty("fala", fala);
        }
        if (!golpe.isEmpty()) {
            m.addProperty("golpe", golpe);
        }
        return m;
    }

    /**
     * Arguments alternate id and weight. An odd count makes `pares[i + 1]` go out of bounds on the
     * last id.
     */
    private static JsonArray golpes(Object... pares) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < pares.length; i += 2) {
            a.add(obj("id", pares[i], "peso", pares[i + 1]));
        }
        return a;
    }

    private static JsonObject golpesDe(boolean whis, String... ids) {
        JsonObject o = new JsonObject();
        for (String id : ids) {
            // Looks up the move in the Whis or the Beerus repertoire, depending on the flag.
            Repertorio.Golpe g = Repertorio.de(whis).get(id);
            // An unknown id stops generation instead of emitting a fight that references a missing
            // move.
            if (g == null) {
                throw new IllegalArgumentException("golpe inexistente " + id);
            }
            // `deepCopy` gives each fight its own tree, so later edits to one output cannot reach
            // the repertoire entry or another fight.
            o.add(id, g.json().deepCopy());
        }
        return o;
    }

    private static JsonObject falas(boolean whis, String... ids) {
        JsonObject o = new JsonObject();
        for (String id : ids) {
            // The speaker is chosen by prefix: `w_` means Whis, and `f_barreira` also counts as
            // Whis when the flag is set. Any other id is voiced by `bills`.
            boolean w = id.startsWith("w_") || (whis && id.equals("f_barreira"));
            String ret = w ? "whis" : "bills";
            // `substring(2)` drops the two-character prefix, so `f_bocejo` becomes
            // `bossfight.bills.fala.bocejo`.
            o.add(id, obj("quem", "chefe", "retrato", ret,
                    "texto", "bossfight." + ret + ".fala." + id.substring(2), "dur", 50));
        }
        return o;
    }

    /** Cena minima: um plano sobre o chefe, a pose com o nome do clipe e, se houver, a fala. */
    private static JsonObject cena(String id, int dur, String clipe, String fala) {
        // `_id` is temporary. `cenas` removes it and uses it as the map key.
        JsonObject c = new JsonObject();
        c.addProperty("_id", id);
        c.addProperty("dur", dur);
        c.addProperty("pular", 10);
        // A single camera plan spans the whole scene, from 0 to `dur`, anchored on the boss and
        // moving from `olho`/`fov` to `olho2`/`fov2`.
        c.add("planos", arr(obj("de", 0, "ate", dur, "ancora", "chefe",
                "olho", arr(3.4, 1.5, 2.4), "olho2", arr(3.0, 1.6, 2.0),
                "foco", arr(0, 1.7, 0), "fov", 0.92, "fov2", 0.88)));
        JsonArray ev = new JsonArray();
        // The pose starts at t=0 and the line follows at t=6. A null or empty line leaves only the
        // pose.
        ev.add(obj("t", 0, "tipo", "pose", "quem", "chefe", "clip", clipe, "transicao", 3));
        if (fala != null && !fala.isEmpty()) {
            ev.add(obj("t", 6, "tipo", "fala", "fala", fala));
        }
        c.add("eventos", ev);
        return c;
    }

    private static JsonObject cenas(JsonObject... lista) {
        JsonObject o = new JsonObject();
        for (JsonObject c : lista) {
            // `remove` returns the id and strips it from the scene in one step. A scene without
            // `_id` throws, and a repeated id replaces the earlier scene.
            o.add(c.remove("_id").getAsString(), c);
        }
        return o;
    }

    // ----- utilitarios compartilhados -----

    static JsonObject obj(Object... pares) {
        // Arguments alternate key and value. Each key must be a String, or the cast throws.
        JsonObject o = new JsonObject();
        for (int i = 0; i < pares.length; i += 2) {
            String k = (String) pares[i];
            Object v = pares[i + 1];
            // `Number` values keep their own type, so `0.1` is written as a decimal and `64` as an
            // integer.
            if (v instanceof Number n) {
                o.addProperty(k, n);
            } else if (v instanceof Boolean b) {
                o.addProperty(k, b);
            } else if (v instanceof JsonElement e) {
                o.add(k, e);
            } else {
                // Any other value, including null, is stored as text through `String.valueOf`.
                // Null therefore becomes the string `"null"`.
                o.addProperty(k, String.valueOf(v));
            }
        }
        return o;
    }

    static JsonArray arr(Object... valores) {
        JsonArray a = new JsonArray();
        // Numbers and JSON elements are added as they are, and anything else is stored as its
        // `String.valueOf` text.
        for (Object v : valores) {
            if (v instanceof Number n) {
                a.add(n);
            } else if (v instanceof JsonElement e) {
                a.add(e);
            } else {
                a.add(String.valueOf(v));
            }
        }
        return a;
    }
}
