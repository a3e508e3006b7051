/*
 * Finds three static methods of a divine training API class by name once, caches them, and
 * forwards start, evaluate and end calls through reflection. Failures become fixed results instead
 * of exceptions. avaliar falls back to the divine-body flag and then to battle meter bars when the
 * API gives no usable answer.
 */
package com.dragonminez.champions.sintonia.servidor;

import com.dragonminez.champions.combat.ChampionsBattleMeterService;
import com.dragonminez.champions.sintonia.licoes.Leitura;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;

/** Acesso opcional, por reflexão, à API de treino divino; ela pode estar ausente. */
public final class PainelTreino {

    /**
     * Double-checked locking: the Method fields are written inside the synchronized block before
     * this volatile flag is set. A thread that sees it true therefore also sees the cached
     * methods.
     */
    private static volatile boolean procurou;
    private static Method iniciar;
    private static Method avaliar;
    private static Method encerrar;

    private PainelTreino() {}

    private static void procurar() {
        if (procurou) return;
        synchronized (PainelTreino.class) {
            if (procurou) return;
            // If any one lookup fails, all three are reset to null, so the API is used whole or
            // not at all. The flag is still set afterwards, so the lookup never retries.
            try {
                Class<?> api = Class.forName("com.dragonminez.champions.api.divino.ChampionsDivinoApi");
                iniciar = api.getMethod("iniciarTreino", ServerPlayer.class, long.class);
                avaliar = api.getMethod("avaliarTreino", ServerPlayer.class);
                encerrar = api.getMethod("encerrarTreino", ServerPlayer.class);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                iniciar = null;
                avaliar = null;
                encerrar = null;
            }
            procurou = true;
        }
    }

    /** Inicia o treino; {@code null} = iniciou, senão o motivo da recusa. */
    public static String iniciar(ServerPlayer aluno, long duracaoTicks) {
        procurar();
        // "sem_a2" marks a missing API, as distinct from "erro", which is returned when the
        // invocation itself fails.
        if (iniciar == null) return "sem_a2";
        try {
            // The receiver is null because these are static methods. The returned object's text is
            // the refusal reason.
            Object neg = iniciar.invoke(null, aluno, duracaoTicks);
            return neg == null ? null : neg.toString();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "erro";
        }
    }

    public static void encerrar(ServerPlayer aluno) {
        procurar();
        if (encerrar == null) return;
        try {
            encerrar.invoke(null, aluno);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // encerrar é best-effort
        }
    }

    /**
     * Estado de raça pela API quando ela responde; senão, pelo corpo divino e depois pelas
     * barras do medidor de batalha.
     */
    public static Leitura.EstadoRaca avaliar(ServerPlayer aluno, boolean corpoDivino) {
        procurar();
        if (avaliar != null) {
            try {
                Object neg = avaliar.invoke(null, aluno);
                // Other strings must name an EstadoRaca constant. An unknown name makes valueOf
                // throw, which is caught and also leads to the fallbacks.
                if (neg != null && !"SEM_REGRA".equals(neg.toString())) {
                    return Leitura.EstadoRaca.valueOf(neg.toString());
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // fallbacks abaixo
            }
        }
        if (corpoDivino) return Leitura.EstadoRaca.DESABOU;
        // Três barras ou mais contam como sustentando.
        int bars;
        try {
            bars = ChampionsBattleMeterService.bars(aluno);
        } catch (RuntimeException | LinkageError ignored) {
            bars = 0;
        }
        // Example: 2 bars gives FORA and 3 gives SUSTENTANDO. A meter failure counts as 0 bars, so
        // it gives FORA.
        return bars >= 3 ? Leitura.EstadoRaca.SUSTENTANDO : Leitura.EstadoRaca.FORA;
    }
}
