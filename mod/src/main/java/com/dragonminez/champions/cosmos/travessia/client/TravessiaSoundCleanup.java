package com.dragonminez.champions.cosmos.travessia.client;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Pure selector for the Travessia world-sound purge. */
public final class TravessiaSoundCleanup {
    private TravessiaSoundCleanup() {
    }

    /** Stops only matching sounds, keeping those the preserve predicate accepts. */
    public static <S> void stopMatching(Map<S, ?> channels, Map<S, ?> playTicks,
            Collection<? extends S> queuedStops, Predicate<S> matches,
            Predicate<S> isLocalCinematicSound, Consumer<S> stop) {
        // Keeps a sound if it does not match or is a local cinematic sound, so only matching
        // non-cinematic sounds stop.
        stopWorldSounds(channels, playTicks, queuedStops,
                instance -> !matches.test(instance) || isLocalCinematicSound.test(instance), stop);
    }

    /**
     * Stops every playing sound the predicate does not preserve and drops the same sounds from the
     * delayed and queued collections.
     */
    public static <S> void stopWorldSounds(Map<S, ?> channels, Map<S, ?> playTicks,
            Collection<? extends S> queuedStops, Predicate<S> isLocalCinematicSound, Consumer<S> stop) {
        // Loops over a snapshot of the keys, so the stop callback can change channels without
        // disturbing the loop.
        for (S instance : List.copyOf(channels.keySet())) {
            if (!isLocalCinematicSound.test(instance)) {
                stop.accept(instance);
            }
        }
        // Delayed and queued entries that are not preserved are removed directly and never passed
        // to stop.
        playTicks.keySet().removeIf(instance -> !isLocalCinematicSound.test(instance));
        queuedStops.removeIf(instance -> !isLocalCinematicSound.test(instance));
    }
}
