package com.dragonminez.champions.combat;

/** When the next exchange beat of a flow falls: one beat every {@link FlowTimelines#BEAT} ticks. */
public final class FlowCadencePolicy {

    private FlowCadencePolicy() {
    }

    /** The tick of the beat after the one played at {@code gameTime}. */
    public static long nextBeatTick(long gameTime) {
        return gameTime + FlowTimelines.BEAT;
    }
}
