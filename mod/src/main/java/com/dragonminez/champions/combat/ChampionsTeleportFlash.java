package com.dragonminez.champions.combat;

public final class ChampionsTeleportFlash {
    public static final int LIFETIME = 5;

    private ChampionsTeleportFlash() {
    }

    /** Opacidade do flash para uma idade em ticks; zero ao fim do flash. */
    public static double opacity(double ageTicks) {
        // Age is clamped to [0, LIFETIME]. At age 2.5 the progress is 0.5, giving an opacity of
        // 0.25.
        double progress = Math.max(0, Math.min(1, ageTicks / LIFETIME));
        return (1 - progress) * (1 - progress);  // ease-out quadratico
    }

    /**
     * Alongamento Z do corpo no aparecimento, entre 1.0 e 1.45 ao longo do flash.
     */
    public static double stretch(double ageTicks) {
        return 1.0 + 0.45 * ChampionsCinematicTimeline.smootherstep(ageTicks / LIFETIME);
    }

    /**
     * Largura visual do corpo: afina para um fio conforme a opacidade do flash cai.
     */
    public static double width(double ageTicks) {
        // The width never drops below 0.025, reached once age is at least LIFETIME.
        return 0.025 + 0.975 * opacity(ageTicks);
    }
}
