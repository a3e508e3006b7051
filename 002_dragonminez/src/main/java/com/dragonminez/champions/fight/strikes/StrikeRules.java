package com.dragonminez.champions.fight.strikes;

/**
 * Regra pura do SISTEMA DE GOLPES (sem classes do jogo; a única dependência é
 * {@link StrikeTimelines}, data pura). Decide de forma determinística como cada ataque vira um
 * golpe específico da timeline e qual variante tocar.
 */
public final class StrikeRules {

    /**
     * Only static helpers; never instantiated.
     */
    private StrikeRules() {}

    /** Estado do rastreador, por jogador. {@code slot} = golpe atual, {@code round} = variante alternada (0/1), {@code last} = tick do último, para o combo zerar. */
    public record State(int slot, int round, int last) {
        /**
         * last = -9999 puts any non-negative first tick outside even the widest window (150
         * ticks), so a fresh tracker always starts a new combo.
         */
        public static final State START = new State(-1, 0, -9999);
    }

    /** Resultado de um ataque. {@code variant} = a variante a tocar (null→não seguiu); {@code slot} = golpe disparado (-1=não seguiu); {@code next} = rastreador atualizado. */
    public record Pick(String variant, int slot, State next) {
    }

    /**
     * Both constants depend on VAGAS order: index 0 is the punch clip, index 4 the uppercut.
     */
    private static final String SOCO = StrikeTimelines.VAGAS[0];
    private static final String UPPER = StrikeTimelines.VAGAS[4];

    /** Nome limpo de um nome de animação: tira o namespace {@code dragonminez:} e os prefixos {@code animation.base.} e {@code combat.}. */
    public static String suffix(String name) {
        // Null becomes an empty name, which matches no slot.
        if (name == null) return "";
        String n = name.trim();
        if (n.startsWith("dragonminez:")) n = n.substring("dragonminez:".length());
        if (n.startsWith("animation.base.")) n = n.substring("animation.base.".length());
        if (n.startsWith("combat.")) n = n.substring("combat.".length());
        return n;
    }

    /**
     * Traduz o clipe do ataque (p.ex. {@code one_handed_punch_right}) no slot de golpe da timeline.
     * O soco avança 0→1→2 e depois recomeça em 0; o upper logo após o slot 5 vira o slot 6; os slots
     * 3..5 saem direto da vaga. Qualquer outro clipe → -1 (não vira golpe).
     */
    public static int slot(String clip, int previous) {
        String n = suffix(clip);
        // Punch after slot 2, or with no combo, wraps to 0, so three punches give 0, 1, 2, 0.
        if (n.equals(SOCO)) return (previous == 0 || previous == 1) ? previous + 1 : 0;
        // The uppercut reaches slot 6 only right after slot 5; otherwise the loop maps it to slot
        // 4.
        if (n.equals(UPPER) && previous == 5) return 6;
        // The loop starts at 3 because slots 0..2 share the punch clip handled above, and stops
        // before 6 so slot 6 stays reachable only via line 43.
        for (int i = 3; i < 6; i++) if (n.equals(StrikeTimelines.VAGAS[i])) return i;
        return -1;
    }

    /** Janela do combo em ticks: recarga escalada pela velocidade mais a folga extra. */
    public static int window(float speed) {
        // The epsilon keeps exact quotients from rounding up: speed 1 gives 12 + 30 = 42 ticks,
        // speed 1.2 gives 10 + 30 = 40; speed is floored at 0.1, so the widest window is 150.
        return (int) Math.ceil((double) StrikeTimelines.RECARGA / Math.max(0.1f, speed) - 1e-6) + StrikeTimelines.JANELA_EXTRA;
    }

    /** Escolhe o golpe de um ataque consultando o rastreador ({@code state} → {@code next}). */
    public static Pick next(State state, String clip, int tick, boolean air, float speed) {
        int previous = state.slot();
        int round = state.round();
        // A gap longer than the window drops the combo and resets the variant to round 0.
        if (tick - state.last() > window(speed)) {
            previous = -1;
            round = 0;
        }
        int s = slot(clip, previous);
        // A non-strike still stamps the tick but clears slot and round.
        if (s < 0) return new Pick(null, -1, new State(-1, 0, tick));
        // For example, slots 0, 1, 2 then a punch (0) switch to the other variant set.
        if (previous >= 0 && s <= previous) round = 1 - round; // combo recomeçou: alterna a variante
        String variant = StrikeTimelines.VARIANTES[air ? 1 : 0][round][s];
        return new Pick(variant, s, new State(s, round, tick));
    }

    /** Fator de velocidade do golpe pelo tempo de recarga da arma, limitado a 0,55..1,35. */
    public static float speedFor(float cooldown) {
        // Cooldown 12 gives 1.0; cooldown 6 gives 2.0, clamped to 1.35; cooldown 30 gives 0.4,
        // raised to 0.55. Zero or negative cooldowns hit the 1e-3 floor and end up at 1.35.
        return Math.max(0.55f, Math.min(1.35f, StrikeTimelines.RECARGA / Math.max(cooldown, 1e-3f)));
    }

    /** Fim do clipe em ticks, escalado pelo fator de velocidade. */
    public static float end(float speed) {
        // Speed 1 ends at 14 ticks; speed 1.35 ends at about 10.4.
        return StrikeTimelines.CLIPE / Math.max(0.1f, speed);
    }
}
