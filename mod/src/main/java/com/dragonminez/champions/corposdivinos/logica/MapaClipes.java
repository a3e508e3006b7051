package com.dragonminez.champions.corposdivinos.logica;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Qual clipe de animacao do modelo cada evento toca, e a duracao de uma
 * passada de cada clipe, para o Bills e para o Whis.
 */
public final class MapaClipes {

    /**
     * Only static members, so no instances.
     */
    private MapaClipes() {}

    /** Duracao de uma passada de cada clipe do Bills. */
    public static final Map<String, Double> BILLS = tabela(
            "idle",            6.0,
            "idle_bored",      9.6,
            "walk",            1.6,
            "fly",             2.4,
            "fly_fast",        0.8,
            "dash",            0.7,
            "idle_p2",         2.0,
            "sleep",           4.0,
            "sleep_enter",     2.6,
            "sleep_exit",      2.2,
            "talk_chin",       4.0,
            "talk_dismiss",    2.4,
            "talk_point",      2.4,
            "talk_arms_crossed", 3.2,
            "talk_hands_back", 3.2,
            "yawn",            2.4,
            "stretch",         2.8,
            "ear_scratch",     2.6,
            "tantrum",         2.6,
            "victory",         2.6,
            "attack_flick",    1.2,
            "attack_poke",     0.85,
            "attack_palm",     1.0,
            "attack_kick",     1.05,
            "attack_backhand", 0.95,
            "attack_neck_chop", 1.3,
            "attack_tail",     1.0,
            "hakai",           2.5,
            "sun_sphere",      3.4,
            "block_finger",    0.85,
            "dodge_sway",      0.75,
            "dodge_sway_back", 0.75,
            "hit",             0.7,
            "stagger",         1.35,
            "phase2_transition", 3.2,
            "p2_clash",        1.9,
            "p2_orb_barrage",  2.9,
            "p2_destruction_sphere", 3.6,
            "p2_hakai_grab",   2.3,
            "knockdown",       1.0,
            "getup",           1.1,
            //sono deitado no chao
            "sleep_chao",      4.0,
            "sleep_enter_chao", 2.6,
            "sleep_exit_chao", 2.2,
            //deitar e levantar rapidos, na troca de sono
            "sleep_enter_chao_rapido", 0.55,
            "sleep_exit_chao_rapido", 0.55,
            //a vida no chao: o Bills deitado segue reagindo
            "sono_chute",      1.45,
            "sono_reves",      1.45,
            "sono_palma",      1.35,
            "sono_cauda",      1.4,
            "sono_cutucada",   1.3,
            "sono_birra",      3.0,
            "sono_hit",        0.5,
            "sono_dedo",       0.85,
            "sono_rola",       0.75,
            "sono_arrasta",    0.8,
            "sono_arrasta_tras", 0.8,
            "sono_vai",        0.6
    );

    /** Clipes de queda e de levantar do Bills. */
    public static final Set<String> BILLS_LIGACAO = Set.of("knockdown", "getup");

    /** Troca de um clipe acordado pela versao deitada no chao. */
    public static final Map<String, String> BILLS_DORMINDO = Map.ofEntries(
            Map.entry("attack_tail", "sono_cauda"),
            Map.entry("attack_kick", "sono_chute"),
            Map.entry("attack_poke", "sono_cutucada"),
            Map.entry("attack_flick", "sono_cutucada"),
            Map.entry("attack_backhand", "sono_reves"),
            Map.entry("attack_palm", "sono_palma"),
            Map.entry("tantrum", "sono_birra"),
            Map.entry("hit", "sono_hit"),
            Map.entry("stagger", "sono_hit"),
            Map.entry("block_finger", "sono_dedo"),
            Map.entry("dodge_sway", "sono_rola"),
            Map.entry("dodge_sway_back", "sono_rola"));

    /** A versao deitada do clipe, ou null quando nao ha uma ou o sono no chao esta desligado. */
    public static String dormindo(String clipe) {
        // Map.ofEntries throws on a null lookup, hence the null check. With floor sleep off, every
        // clip gets null, even the ones in the table.
        return clipe != null && sonoNoChao() ? BILLS_DORMINDO.get(clipe) : null;
    }

    /** Clipes em loop do Bills. */
    public static final Set<String> BILLS_LACOS = Set.of("idle", "idle_bored", "walk", "fly", "fly_fast", "idle_p2",
            "sleep",
            "sleep_chao",
            "sono_arrasta", "sono_arrasta_tras");

    /** Blocos por segundo que o clipe de arrasto percorre na velocidade normal. */
    public static final double ARRASTO_VEL = 0.6971153846153846;
    //deslocamento por tick: ARRASTO_INICIA e o minimo pra o arrasto tocar
    public static final double ARRASTO_INICIA = 0.025, ARRASTO_PARA = 0.012;

    /** Deslocamento por tick acima do qual nao se arrasta. */
    public static final double SALTO = 1.0;

    public static final double CARGA_PERTO = 2.4;

    /**
     * Velocidade de reproducao do clipe de arrasto pro deslocamento real,
     * limitada entre 0.3 e 8.
     *
     * @param deslocamento blocos andados por tick
     */
    public static double velocidadeArrasto(double deslocamento) {
        // Multiplying by 20 turns blocks per tick into blocks per second, which is then divided by
        // the clip's own speed. For example, 0.035 per tick gives 0.7 / 0.697, about 1.0. The 8x
        // cap applies from about 0.279 per tick, and the 0.3 floor applies below about 0.0105.
        return Math.max(0.3, Math.min(8.0, deslocamento * 20.0 / ARRASTO_VEL));
    }

    /** Clipes que so tocam com o Bills deitado no chao. */
    public static final Set<String> SO_DORMINDO = Set.of("sono_vai");

    /** Se o clipe pedido pode tocar agora. */
    public static boolean tocaPedido(String clipe, boolean noChao) {
        // Clips outside SO_DORMINDO always play. "sono_vai" plays only while lying on the floor
        // with floor sleep on.
        return !soDormindo(clipe) || (noChao && sonoNoChao());
    }

    /** Se o clipe so existe dormindo no chao. */
    public static boolean soDormindo(String clipe) {
        // Set.of throws on contains(null), so null is checked first and gives false.
        return clipe != null && SO_DORMINDO.contains(clipe);
    }

    /** Duracao de uma passada de cada clipe do Whis. */
    public static final Map<String, Double> WHIS = tabela(
            "idle",             4.0,
            "idle_ground",      4.0,
            "walk",             1.6,
            "fly",              2.0,
            "fly_fast",         1.0,
            "p2_idle",          3.2,
            "talk_1",           3.2,
            "talk_2",           3.6,
            "talk_3",           3.0,
            "talk_1_in",        0.55,
            "talk_2_in",        0.55,
            "talk_3_in",        0.55,
            "talk_1_out",       0.5,
            "talk_2_out",       0.5,
            "talk_3_out",       0.5,
            "laugh",            2.4,
            "bow",              2.2,
            "look_orb",         3.4,
            "delight",          2.4,
            "staff_tap",        1.4,
            "taunt",            2.4,
            "victory",          2.8,
            "atk_finger_tap",   1.0,
            "atk_staff_strike", 1.2,
            "atk_palm_push",    1.1,
            "atk_neck_chop",    1.3,
            "counter",          1.3,
            "dodge_left",       0.75,
            "dodge_right",      0.75,
            "dodge_back",       0.8,
            "block_finger",     0.95,
            "block_staff",      1.0,
            "hit_light",        0.7,
            "hit_heavy",        2.0,
            "p2_transition",    3.0,
            "p2_flurry",        1.9,
            "p2_staff_barrage", 2.4,
            "p2_orb_barrier",   2.4,
            "p2_rewind",        3.2,
            "p2_finger_strike", 1.9
    );

    /** Clipes em loop do Whis. */
    public static final Set<String> WHIS_LACOS = Set.of("idle", "idle_ground", "walk", "fly", "fly_fast", "p2_idle");

    /** O mapa de duracoes do Whis ou do Bills. */
    public static Map<String, Double> de(boolean whis) {
        return whis ? WHIS : BILLS;
    }

    /** Se o modelo tem o clipe. */
    public static boolean existe(boolean whis, String clipe) {
        // Null is never an existing clip.
        return clipe != null && de(whis).containsKey(clipe);
    }

    /** Duracao do clipe; 1.0 quando nao e conhecido. */
    public static double duracao(boolean whis, String clipe) {
        // A null or unknown name gets 1.0 instead of throwing.
        return de(whis).getOrDefault(clipe, 1.0);
    }

    /**
     * Clipe de reacao a um evento {@code combat.rea_*} do combate; null
     * quando o evento nao toca nada.
     */
    public static String reacao(boolean whis, String sufixo, boolean noChao) {
        // Only suffixes starting with "combat.rea_" react; anything else, null included, plays
        // nothing.
        if (sufixo == null || !sufixo.startsWith("combat.rea_")) {
            return null;
        }
        String fase = sufixo.substring("combat.rea_".length());
        // "lancado" and "impacto" match as prefixes, the other phases only exactly. An unknown or
        // empty phase falls through to the light hit.
        boolean cai = fase.startsWith("lancado") || fase.equals("voo") || fase.equals("parede")
                || fase.equals("quique") || fase.equals("chao") || fase.equals("deitado")
                || fase.startsWith("impacto"),
            levanta = fase.equals("levanta") || fase.equals("recupera") || fase.equals("pouso");
        // The Whis has no fall or get-up clips, so falls play "hit_heavy" and recoveries play
        // nothing.
        if (whis) {
            return cai ? "hit_heavy" : (levanta ? null : "hit_light");
        }
        // Off the ground, a fall becomes "stagger" and a recovery plays nothing. Only on the
        // ground do "knockdown" and "getup" play.
        if (!noChao) {
            return cai ? "stagger" : (levanta ? null : "hit");
        }
        return cai ? "knockdown" : (levanta ? "getup" : "hit");
    }

    /** Sequencia de golpes do combo, ciclica pelo indice. */
    public static String combo(boolean whis, int indice) {
        List<String> corrente = whis
            ? List.of("atk_finger_tap", "atk_staff_strike", "atk_palm_push", "atk_finger_tap", "atk_neck_chop")
            : List.of("attack_palm", "attack_kick", "attack_backhand", "attack_tail", "attack_poke");
        // floorMod keeps negative indices in range, so -1 picks the last hit. The Whis chain
        // repeats "atk_finger_tap" at positions 0 and 3.
        return corrente.get(Math.floorMod(indice, corrente.size()));
    }

    /** Soco unico, ciclico pelo indice. */
    public static String soco(boolean whis, int indice) {
        // Repeated entries weight the cycle: two of every three punches are the same clip.
        List<String> pool = whis
            ? List.of("atk_finger_tap", "atk_finger_tap", "atk_staff_strike")
            : List.of("attack_poke", "attack_flick", "attack_poke");
        return pool.get(Math.floorMod(indice, pool.size()));
    }

    /** Esquiva, alternando pelo indice. */
    public static String esquiva(boolean whis, int indice) {
        List<String> seq = whis
            ? List.of("dodge_left", "dodge_right", "dodge_back")
            : List.of("dodge_sway", "dodge_sway_back");
        return seq.get(Math.floorMod(indice, seq.size()));
    }

    /** Animacao ambiente do estado atual. */
    public static String base(boolean whis, boolean dormindo, boolean fly, boolean flyFast, boolean andando,
                              boolean p2Ativa, boolean noChao, int ciclo) {
        // The order of the checks is the priority. For the Whis, phase 2 beats walking; for the
        // Bills, walking beats phase 2 and sleep beats everything. flyFast only counts together
        // with fly.
        if (whis) {
            if (fly && flyFast) {
                return "fly_fast";
            }
            if (fly) {
                return "fly";
            }
            if (p2Ativa) {
                return "p2_idle";
            }
            if (andando) {
                return "walk";
            }
            return noChao ? "idle_ground" : "idle";
        }
        if (dormindo) {
            return sonoNoChao() ? "sleep_chao" : "sleep";
        }
        if (fly && flyFast) {
            return "fly_fast";
        }
        if (fly) {
            return "fly";
        }
        if (andando) {
            return "walk";
        }
        if (p2Ativa) {
            return "idle_p2";
        }
        // Below 192, negative values included, the bored idle plays; from 192 on, the plain idle
        // plays.
        return ciclo < 192 ? "idle_bored" : "idle";
    }

    /** Se o Bills dorme deitado no chao; a propriedade de sistema {@code false} desliga. */
    public static boolean sonoNoChao() {
        // The property is read on every call, so a change at runtime takes effect at once. If it
        // is missing or holds any value other than "false" in any case, floor sleep stays on.
        return !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.bills.sonoNoChao", "true"));
    }

    /** Versao de chao dos clipes de sono; os demais voltam iguais. */
    public static String noChao(String clipe) {
        // "_chao" is appended only to the three kit sleep clips; anything else, null included,
        // returns as given.
        return "sleep".equals(clipe) || "sleep_enter".equals(clipe) || "sleep_exit".equals(clipe)
            ? clipe + "_chao" : clipe;
    }

    /** Desfaz {@link #noChao}: o clipe de sono original do kit. */
    public static String doKit(String clipe) {
        // Only the three names in BILLS_SONO_CHAO lose "_chao": "sleep_enter_chao" becomes
        // "sleep_enter", while "sleep_enter_chao_rapido" and null come back unchanged.
        return clipe == null || !BILLS_SONO_CHAO.contains(clipe)
            ? clipe : clipe.substring(0, clipe.length() - "_chao".length());
    }

    /** O clipe de sono conforme {@link #sonoNoChao()}. */
    public static String sono(String clipe) {
        // "sleep" and "sleep_chao" both give "sleep_chao" with floor sleep on, and "sleep" with it
        // off.
        return sonoNoChao() ? noChao(clipe) : doKit(clipe);
    }

    /** Clipes de sono no chao. */
    public static final Set<String> BILLS_SONO_CHAO = Set.of("sleep_chao", "sleep_enter_chao", "sleep_exit_chao");

    /** Gestos rapidos de deitar e levantar na troca de sono. */
    public static final String DEITA_RAPIDO = "sleep_enter_chao_rapido", LEVANTA_RAPIDO = "sleep_exit_chao_rapido";

    /**
     * Gesto rapido quando o estado de sono muda fora de um gesto; null se
     * nao ha troca.
     *
     * @param dormiaAntes se dormia no ultimo estado
     * @param dormeAgora  se dorme agora
     * @param emGesto     se ja ha um gesto tocando
     */
    public static String gestoDaTroca(boolean dormiaAntes, boolean dormeAgora, boolean emGesto) {
        // There is no gesture when the state is unchanged, when a gesture is already playing, or
        // when floor sleep is off.
        if (dormiaAntes == dormeAgora || emGesto || !sonoNoChao()) {
            return null;
        }
        return dormeAgora ? DEITA_RAPIDO : LEVANTA_RAPIDO;
    }

    /** Clipes de arrasto deitado, pra frente e pra tras. */
    public static final String ARRASTA = "sono_arrasta", ARRASTA_TRAS = "sono_arrasta_tras";

    /**
     * Clipe de arrasto do Bills deitado.
     *
     * @param dormindo     se o Bills esta dormindo
     * @param deslocamento blocos andados por tick
     * @param angulo       angulo em graus entre o movimento e o olhar
     * @return o clipe a tocar, ou null quando nao arrasta
     */
    public static String arrasto(boolean dormindo, double deslocamento, double angulo) {
        // Dragging only happens with deslocamento from ARRASTO_INICIA to SALTO, both ends
        // included, and a larger step is not dragged. Java's % keeps the sign, so 540 is added
        // before the second % to make the value positive. An angle of 270 gives |90 - 180| = 90,
        // still forward, while -200 gives 160, backward.
        if (dormindo && sonoNoChao() && !(deslocamento < ARRASTO_INICIA) && !(deslocamento > SALTO)) {
            //angulo normalizado pra -180..180: ate 90 graus e pra frente
            return Math.abs((angulo % 360.0 + 540.0) % 360.0 - 180.0) <= 90.0 ? ARRASTA : ARRASTA_TRAS;
        }
        return null;
    }

    //pares nome, duracao
    private static Map<String, Double> tabela(Object... pares) {
        // LinkedHashMap keeps declaration order, and a repeated name keeps its last duration. An
        // odd count, a non-String name or a non-Number duration throws while the class initialises
        // its static tables.
        Map<String, Double> mapa = new LinkedHashMap<>();
        for (int i = 0; i < pares.length; i += 2) {
            mapa.put((String) pares[i], ((Number) pares[i + 1]).doubleValue());
        }
        return Collections.unmodifiableMap(mapa);
    }

}
