package com.dragonminez.champions.client;

/**
 * Follows one attempt id. Phase 0 starts it, 1 updates it, and 2 or 3 end it. Older or ended ids
 * are ignored.
 */
public final class TransformationTimeline {
    private long id = -1L;
    private long received;
    private boolean terminal = true;
    private double target;
    private double shown;

    public boolean accept(long attempt, int phase, int progress, long now) {
        // Phases outside 0 to 3 are rejected without touching state.
        if (phase < 0 || phase > 3) return false;
        // Depois de 2,5 s sem evento, a identidade antiga é encerrada.
        if (attempt == id && now - received >= 2_500L) {
            terminal = true;
        }
        if (attempt < id || attempt == id && terminal) return false;
        if (attempt > id) {
            // Identidades novas só começam por uma fase de início; uma fase final apenas as encerra.
            if (phase >= 2) {
                id = attempt;
                terminal = true;
                return false;
            }
            if (phase != 0) return false;
            id = attempt;
            terminal = false;
            shown = 0.0;
            target = 0.0;
        }
        received = now;
        // Within an attempt, target never decreases. Progress is read as a percentage clamped to 0
        // to 100.
        target = Math.max(target, Math.min(1.0, Math.max(0.0, progress / 100.0)));
        if (phase >= 2) terminal = true;
        return true;
    }

    public double sample(double seconds) {
        // Eases shown toward target. For example, 0.1 s closes about 55% of the gap.
        shown += (target - shown) * (1.0 - Math.exp(-Math.max(0.0, seconds) * 8.0));
        // A barra nunca passa do valor confirmado pelo servidor.
        return Math.min(target, shown);
    }

    public boolean active(long now) {
        // Active only while not ended and while an event arrived within 2.5 s.
        return !terminal && now - received < 2_500L;
    }

    public long id() {
        return id;
    }

    public void end() {
        terminal = true;
    }
}
