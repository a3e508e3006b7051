/*
 * Bridges boss scene code to optional hooks that are found by name at run time: three static
 * methods of ChegadaApi, and one of SalaServico that takes an EventoBoss. Each public method looks
 * up its own MethodHandle on its first call and then invokes it. If the class or method is
 * missing, or the call throws, the method returns false, or NaN in the case of tRevelacao. Each
 * hook has a handle field and a flag, and the flag is set before the lookup, so a failed lookup is
 * never tried again.
 */
package com.dragonminez.champions.bosses.executor.anim;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

// Resolves optional scene/room hooks by reflection so this class loads even when they are absent.
public final class CenaPonte {

    private static MethodHandle oculto;
    /**
     * Set true on the first bossOculto call and never reset. Once oculto is null, because the
     * lookup failed or a call threw, the method returns false for the rest of the run.
     */
    private static boolean procurouOculto;

    private static MethodHandle esperando;
    private static boolean procurouEsperando;

    private static MethodHandle revela;
    private static boolean procurouRevela;

    private static MethodHandle camera;
    private static boolean procurouCamera;

    private CenaPonte() {
    }

    public static boolean bossOculto() {
        if (!procurouOculto) {
            procurouOculto = true;
            try {
                // publicLookup only finds public members of public classes, so the hook must be
                // public and static with exactly this signature.
                Class<?> alvo = Class.forName(
                        "com.dragonminez.champions.bosses.cliente.fx.abismo.ChegadaApi");
                oculto = MethodHandles.publicLookup().findStatic(alvo, "bossOculto",
                        MethodType.methodType(boolean.class));
            } catch (ReflectiveOperationException | LinkageError ignorado) {
                oculto = null;
            }
        }
        if (oculto == null) return false;
        try {
            return (boolean) oculto.invoke();
        } catch (Throwable ignorado) {
            // The handle is cleared while the flag stays set, so one throwing call disables this
            // hook for good instead of failing again on every call.
            oculto = null;
            return false;
        }
    }

    public static double tRevelacao() {
        if (!procurouRevela) {
            procurouRevela = true;
            try {
                Class<?> alvo = Class.forName(
                        "com.dragonminez.champions.bosses.cliente.fx.abismo.ChegadaApi");
                revela = MethodHandles.publicLookup().findStatic(alvo, "tRevelacao",
                        MethodType.methodType(double.class));
            } catch (ReflectiveOperationException | LinkageError ignorado) {
                revela = null;
            }
        }
        // The fallback is NaN rather than a number, so it is distinct from any real time the hook
        // returns; test for it with Double.isNaN, since NaN never compares equal.
        if (revela == null) return Double.NaN;
        try {
            return (double) revela.invoke();
        } catch (Throwable ignorado) {
            revela = null;
            return Double.NaN;
        }
    }

    public static boolean cameraDaCena() {
        if (!procurouCamera) {
            procurouCamera = true;
            try {
                Class<?> alvo = Class.forName(
                        "com.dragonminez.champions.bosses.cliente.fx.abismo.ChegadaApi");
                camera = MethodHandles.publicLookup().findStatic(alvo, "cameraDaCena",
                        MethodType.methodType(boolean.class));
            } catch (ReflectiveOperationException | LinkageError ignorado) {
                camera = null;
            }
        }
        if (camera == null) return false;
        try {
            return (boolean) camera.invoke();
        } catch (Throwable ignorado) {
            camera = null;
            return false;
        }
    }

    public static boolean salaEsperando(Object evento, int time) {
        if (!procurouEsperando) {
            procurouEsperando = true;
            try {
                Class<?> alvo = Class.forName(
                        "com.dragonminez.champions.bosses.fenda.SalaServico");
                Class<?> tipoEvento = Class.forName(
                        "com.dragonminez.champions.bosses.servidor.EventoBoss");
                esperando = MethodHandles.publicLookup().findStatic(alvo, "salaEsperando",
                        MethodType.methodType(boolean.class, tipoEvento, int.class));
            } catch (ReflectiveOperationException | LinkageError ignorado) {
                esperando = null;
            }
        }
        // A null evento skips the call but keeps the handle. An evento that is not an EventoBoss
        // makes invoke throw a ClassCastException, which is caught below and disables the hook for
        // later calls too.
        if (esperando == null || evento == null) return false;
        try {
            return (boolean) esperando.invoke(evento, time);
        } catch (Throwable ignorado) {
            esperando = null;
            return false;
        }
    }
}
