/*
 * Calls two static no-argument boolean methods of a class found by name, through method handles
 * looked up once on first use. Each public method answers false when the class or method is absent
 * or when the call throws.
 */
package com.dragonminez.champions.bosses.voragem.cliente;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public final class VoragemPonteCliente {

    private static final String API = "com.dragonminez.champions.bosses.cliente.fx.abismo.ChegadaApi";
    private static MethodHandle oculto;
    private static MethodHandle camera;
    private static boolean procurado;

    private VoragemPonteCliente() {
    }

    private static void procurar() {
        if (procurado) {
            return;
        }
        // Marked before the lookups, so a failed lookup is not retried later.
        procurado = true;
        oculto = achar("bossOculto");
        camera = achar("cameraDaCena");
    }

    private static MethodHandle achar(String nome) {
        try {
            // The public lookup finds only public static methods taking no arguments and returning
            // boolean.
            return MethodHandles.publicLookup().findStatic(Class.forName(API),
                    nome, MethodType.methodType(boolean.class));
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    public static boolean bossOculto() {
        procurar();
        MethodHandle h = oculto;
        if (h == null) {
            return false;
        }
        try {
            // invokeExact needs the boolean cast to match the handle's type exactly.
            return (boolean) h.invokeExact();
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean cameraDaCena() {
        procurar();
        MethodHandle h = camera;
        if (h == null) {
            return false;
        }
        try {
            return (boolean) h.invokeExact();
        } catch (Throwable e) {
            return false;
        }
    }
}
