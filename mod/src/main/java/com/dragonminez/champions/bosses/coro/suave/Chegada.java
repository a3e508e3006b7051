package com.dragonminez.champions.bosses.coro.suave;

import com.dragonminez.champions.bosses.servidor.EventoBoss;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Ponte opcional para SalaServico e ChegadaApi: os metodos sao achados por reflexao, e quando
 * a classe nao existe ou a chamada falha a resposta e sempre false.
 */
public final class Chegada {
    private Chegada() {}

    /**
     * Looked up once when the class loads. It is null when SalaServico is missing, and then every
     * salaEsperando call answers false.
     */
    private static final MethodHandle ESPERANDO = achar(
            "com.dragonminez.champions.bosses.fenda.SalaServico",
            "salaEsperando",
            MethodType.methodType(boolean.class, EventoBoss.class, int.class));

    private static volatile MethodHandle oculto;
    private static volatile boolean ocultoProcurado;

    private static MethodHandle achar(String classe, String metodo, MethodType tipo) {
        try {
            // publicLookup sees only public members of public classes. A class that is missing,
            // fails to link or fails to initialise also ends as null.
            return MethodHandles.publicLookup().findStatic(Class.forName(classe), metodo, tipo);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    public static boolean salaEsperando(EventoBoss evento, int salaPru) {
        if (ESPERANDO == null || evento == null) return false;
        try {
            // invokeExact needs the call site to match (EventoBoss, int) boolean exactly. A
            // mismatch throws, and that throw becomes false.
            return (boolean) ESPERANDO.invokeExact(evento, salaPru);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Pergunta a ChegadaApi se o boss esta oculto; o metodo e procurado so na primeira chamada. */
    public static boolean bossOculto() {
        // Racing threads may each run the lookup. oculto is written before the volatile flag, so a
        // thread that sees the flag set also sees the handle.
        if (!ocultoProcurado) {
            oculto = achar(
                    "com.dragonminez.champions.bosses.cliente.fx.abismo.ChegadaApi",
                    "bossOculto",
                    MethodType.methodType(boolean.class));
            ocultoProcurado = true;
        }
        MethodHandle h = oculto;
        if (h == null) return false;
        try {
            return (boolean) h.invokeExact();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
