/*
 * Looks up once, by reflection, a public static no-argument boolean method bossOculto on a
 * separate class. bossOculto reports false whenever that class or method is absent or the call
 * throws, so this code runs whether or not the other class is present.
 */
package com.dragonminez.champions.bosses.leviata.cliente;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public final class LeviataCena {

    private LeviataCena() {}

    private static final MethodHandle OCULTO = achar("bossOculto");

    private static MethodHandle achar(String nome) {
        try {
            Class<?> classe = Class.forName("com.dragonminez.champions.bosses.cliente.fx.abismo.ChegadaApi");
            return MethodHandles.publicLookup().findStatic(classe, nome, MethodType.methodType(boolean.class));
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    public static boolean bossOculto() {
        if (OCULTO == null) return false;
        try {
            // invokeExact needs the boolean cast to match the handle's ()boolean type exactly.
            return (boolean) OCULTO.invokeExact();
        } catch (Throwable t) {
            return false;
        }
    }
}
