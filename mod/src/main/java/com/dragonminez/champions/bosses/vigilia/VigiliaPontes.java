/*
 * Optional bridge to static methods of classes reached only by name, so this code works whether or
 * not they are present. Handles are resolved with the public lookup once, at class initialisation,
 * except bossOculto's, which is resolved on its first call. A missing class, a missing method or a
 * mismatched signature leaves the handle null. Each wrapper returns false or 0 when its handle is
 * null, its argument is null, or the call throws.
 */
package com.dragonminez.champions.bosses.vigilia;

import com.dragonminez.champions.bosses.servidor.EventoBoss;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.server.level.ServerPlayer;

public final class VigiliaPontes {

    private VigiliaPontes() {
    }

    private static final String SALA = "com.dragonminez.champions.bosses.fenda.SalaServico";

    private static final MethodHandle ESPERANDO = achar(SALA, "salaEsperando",
            MethodType.methodType(boolean.class, EventoBoss.class, int.class));
    private static final MethodHandle CHEGANDO = achar(SALA, "chegando",
            MethodType.methodType(boolean.class, ServerPlayer.class));
    private static final MethodHandle POUPADO = achar(SALA, "poupado",
            MethodType.methodType(boolean.class, ServerPlayer.class));
    private static final MethodHandle REVELACAO = achar(SALA, "revelacaoMs",
            MethodType.methodType(long.class, EventoBoss.class, int.class));
    private static final MethodHandle REVELACAO_FIM = achar(SALA, "revelacaoFimMs",
            MethodType.methodType(long.class, EventoBoss.class, int.class));

    /**
     * publicLookup finds only public members of public classes. The types in tipo must match the
     * declaration exactly, or the lookup fails and null is returned.
     */
    private static MethodHandle achar(String classe, String nome, MethodType tipo) {
        try {
            return MethodHandles.publicLookup().findStatic(Class.forName(classe), nome, tipo);
        } catch (ReflectiveOperationException | LinkageError ignorado) {
            return null;
        }
    }

    /**
     * Reports only whether salaEsperando was found; the other handles may still be missing.
     */
    public static boolean temCenas() {
        return ESPERANDO != null;
    }

    /**
     * Reports only whether poupado was found.
     */
    public static boolean temPeso() {
        return POUPADO != null;
    }

    public static boolean salaEsperando(EventoBoss boss, int casa) {
        if (ESPERANDO == null || boss == null) {
            return false;
        }
        try {
            // invokeExact needs the call site to match the handle's type exactly, so the argument
            // types and the (boolean) cast must stay as they are; a mismatch throws and ends up as
            // false.
            return (boolean) ESPERANDO.invokeExact(boss, casa);
        } catch (Throwable ignorado) {
            return false;
        }
    }

    public static boolean chegando(ServerPlayer jogador) {
        if (CHEGANDO == null || jogador == null) {
            return false;
        }
        try {
            return (boolean) CHEGANDO.invokeExact(jogador);
        } catch (Throwable ignorado) {
            return false;
        }
    }

    public static boolean poupado(ServerPlayer jogador) {
        if (POUPADO == null || jogador == null) {
            return false;
        }
        try {
            return (boolean) POUPADO.invokeExact(jogador);
        } catch (Throwable ignorado) {
            return false;
        }
    }

    public static long revelacaoMs(EventoBoss boss, int casa) {
        if (REVELACAO == null || boss == null) {
            // 0 also stands for a missing handle, a null boss or a failed call.
            return 0L;
        }
        try {
            return (long) REVELACAO.invokeExact(boss, casa);
        } catch (Throwable ignorado) {
            return 0L;
        }
    }

    public static long revelacaoFimMs(EventoBoss boss, int casa) {
        if (REVELACAO_FIM == null || boss == null) {
            return 0L;
        }
        try {
            return (long) REVELACAO_FIM.invokeExact(boss, casa);
        } catch (Throwable ignorado) {
            return 0L;
        }
    }

    /**
     * oculto is written before the flag, so a thread that sees the flag set also sees the handle.
     * Concurrent first calls may each repeat the lookup.
     */
    private static volatile MethodHandle oculto;
    private static volatile boolean ocultoProcurado;

    public static boolean bossOculto() {
        if (!ocultoProcurado) {
            oculto = achar("com.dragonminez.champions.bosses.cliente.fx.abismo.ChegadaApi",
                    "bossOculto", MethodType.methodType(boolean.class));
            ocultoProcurado = true;
        }
        MethodHandle metodo = oculto;
        if (metodo == null) {
            return false;
        }
        try {
            return (boolean) metodo.invokeExact();
        } catch (Throwable ignorado) {
            return false;
        }
    }
}
