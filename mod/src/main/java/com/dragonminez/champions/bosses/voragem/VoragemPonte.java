/*
 * Calls SalaServico's static salaEsperando and poupado through reflection. Both methods are looked
 * up once, and each wrapper returns false when its method is missing or the call fails.
 */
package com.dragonminez.champions.bosses.voragem;

import com.dragonminez.champions.bosses.fenda.SalaServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;

final class VoragemPonte {

    private static Method esperando;
    private static Method poupado;
    /**
     * Set before the lookups run, so a lookup that failed is not retried.
     */
    private static boolean procurou;

    private VoragemPonte() {}

    private static void procurar() {
        if (procurou) return;
        procurou = true;
        try {
            esperando = SalaServico.class.getMethod("salaEsperando", EventoBoss.class, int.class);
        } catch (ReflectiveOperationException | LinkageError ignorado) {
            esperando = null;
        }
        try {
            poupado = SalaServico.class.getMethod("poupado", ServerPlayer.class);
        } catch (ReflectiveOperationException | LinkageError ignorado) {
            poupado = null;
        }
    }

    /**
     * Returns true only when the call yields Boolean.TRUE; a null result, a missing method or any
     * thrown error gives false.
     */
    static boolean salaEsperando(EventoBoss evento, int sala) {
        procurar();
        if (esperando == null) return false;
        try {
            return Boolean.TRUE.equals(esperando.invoke(null, evento, sala));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    /**
     * Follows the same pattern as salaEsperando: only a Boolean.TRUE result counts, and anything
     * else is false.
     */
    static boolean poupado(ServerPlayer player) {
        procurar();
        if (poupado == null) return false;
        try {
            return Boolean.TRUE.equals(poupado.invoke(null, player));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignorado) {
            return false;
        }
    }
}
