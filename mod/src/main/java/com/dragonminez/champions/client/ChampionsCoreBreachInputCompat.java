/*
 * Reports whether the optional championscore mod currently claims the attack input. It does this
 * by reflectively calling a static blockingInput method on that mod's client state class. A
 * missing mod, class or method, or any failure during the call, yields false.
 */
package com.dragonminez.champions.client;

import java.lang.reflect.Method;

import net.minecraftforge.fml.ModList;

public final class ChampionsCoreBreachInputCompat {
    private static boolean resolved;
    private static Method blockingInput;

    private ChampionsCoreBreachInputCompat() {}

    public static boolean ownsAttackInput() {
        if (!ModList.get().isLoaded("championscore")) {
            return false;
        }
        resolve();
        if (blockingInput == null) {
            return false;
        }
        try {
            // A null or non-Boolean result counts as false.
            return Boolean.TRUE.equals(blockingInput.invoke(null));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        // Set before the lookup, so a failed lookup is never retried; blockingInput then stays
        // null.
        resolved = true;
        try {
            Class<?> state = Class.forName(
                    "com.dbchampions.core.client.BreachDestroyClientState",
                    false,
                    ChampionsCoreBreachInputCompat.class.getClassLoader());
            blockingInput = state.getMethod("blockingInput");
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError ignored) {
            blockingInput = null;
        }
    }
}
