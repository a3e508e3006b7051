/*
 * Forge event types that carry one planet invasion's identifiers, planet, target, level and owning
 * clan, with one final subclass for each lifecycle moment. Start, Wave, UnitSpawn and End all pass
 * the same six shared values to the abstract base and add only their own details. Only Start and
 * UnitSpawn are marked cancelable. All fields are final, so a listener can read an event but
 * cannot change it.
 */
package com.dragonminez.champions.api.planet;

import java.util.UUID;

import net.minecraft.world.entity.Mob;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Forge lifecycle events for planet invasions; {@link End} is observational. */
public abstract class PlanetInvasionEvent extends Event {
    private final String invasion;
    private final String definition;
    private final String planet;
    private final String target;
    private final int level;
    /**
     * May be null. Callers that need text should use clanString instead.
     */
    private final UUID clan;

    protected PlanetInvasionEvent(String invasion, String definition, String planet, String target,
                                  int level, UUID clan) {
        this.invasion = invasion;
        this.definition = definition;
        this.planet = planet;
        this.target = target;
        this.level = level;
        this.clan = clan;
    }

    public String invasion() { return invasion; }
    public String definition() { return definition; }
    public String planet() { return planet; }
    public String target() { return target; }
    public int level() { return level; }
    public UUID clan() { return clan; }
    /**
     * Returns an empty string for a null clan, so scripts get a string either way.
     */
    public String clanString() { return clan == null ? "" : clan.toString(); }

    /**
     * Being cancelable lets a listener call setCanceled(true). On Wave or End, which lack the
     * annotation, Forge rejects setCanceled with an exception.
     */
    @Cancelable
    public static final class Start extends PlanetInvasionEvent {
        public Start(String invasion, String definition, String planet, String target, int level, UUID clan) {
            super(invasion, definition, planet, target, level, clan);
        }
    }

    /**
     * Holds the current wave number and the total wave count exactly as passed in; nothing here
     * checks that wave is at most waves.
     */
    public static final class Wave extends PlanetInvasionEvent {
        private final int wave;
        private final int waves;

        public Wave(String invasion, String definition, String planet, String target, int level,
                    UUID clan, int wave, int waves) {
            super(invasion, definition, planet, target, level, clan);
            this.wave = wave;
            this.waves = waves;
        }

        public int wave() { return wave; }
        public int waves() { return waves; }
    }

    @Cancelable
    public static final class UnitSpawn extends PlanetInvasionEvent {
        /**
         * This is the live mob itself, so changes a listener makes to it act on the spawned
         * entity.
         */
        private final Mob unit;
        private final int wave;

        public UnitSpawn(String invasion, String definition, String planet, String target, int level,
                         UUID clan, Mob unit, int wave) {
            super(invasion, definition, planet, target, level, clan);
            this.unit = unit;
            this.wave = wave;
        }

        public Mob unit() { return unit; }
        public int wave() { return wave; }
    }

    public static final class End extends PlanetInvasionEvent {
        private final String result;
        private final int kills;

        public End(String invasion, String definition, String planet, String target, int level,
                   UUID clan, String result, int kills) {
            super(invasion, definition, planet, target, level, clan);
            this.result = result;
            this.kills = kills;
        }

        public String result() { return result; }
        /**
         * Compares against the exact lowercase text, so "Victory" or a null result gives false
         * without throwing.
         */
        public boolean victory() { return "victory".equals(result); }
        public int kills() { return kills; }
    }
}
