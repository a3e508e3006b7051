/*
 * Forge events that carry the invasion they describe, with one final subclass per stage: warning,
 * intro with the waiting players, a wave start with its index, and the end with a result string.
 * Each event only holds data and can be read by any listener on the bus it is posted to.
 */
package com.dragonminez.champions.galactic;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Events posted as an invasion advances. */
public abstract class GalacticInvasionEvent extends Event {
    private final GalacticInvasion invasion;

    protected GalacticInvasionEvent(GalacticInvasion invasion) { this.invasion = invasion; }

    public GalacticInvasion invasion() { return invasion; }

    public static final class Warning extends GalacticInvasionEvent {
        public Warning(GalacticInvasion invasion) { super(invasion); }
    }

    public static final class Intro extends GalacticInvasionEvent {
        private final List<ServerPlayer> waiting;

        public Intro(GalacticInvasion invasion, List<ServerPlayer> waiting) {
            super(invasion);
            // List.copyOf makes the list unmodifiable and throws on null elements.
            this.waiting = List.copyOf(waiting);
        }

        public List<ServerPlayer> waiting() { return waiting; }
    }

    public static final class Wave extends GalacticInvasionEvent {
        private final int wave;

        public Wave(GalacticInvasion invasion, int wave) {
            super(invasion);
            this.wave = wave;
        }

        public int wave() { return wave; }
    }

    public static final class End extends GalacticInvasionEvent {
        private final String result;

        public End(GalacticInvasion invasion, String result) {
            super(invasion);
            this.result = result;
        }

        public String result() { return result; }
    }
}
