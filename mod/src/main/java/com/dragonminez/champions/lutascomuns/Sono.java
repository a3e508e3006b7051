/*
 * Tracks one sleeper over millisecond timestamps. golpe turns a hit into noise, returned as a
 * negative delta, that restarts the silence timer. passo, called repeatedly with the caller's
 * current cerca value, returns a Passo whose delta the caller applies and whose evento marks
 * waking (ACORDOU, or ESTOUROU once acordadasMax wakes are reached) and falling asleep again
 * (DORMIU). While the acordadoS window runs, hits and steps have no effect.
 */
package com.dragonminez.champions.lutascomuns;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Sono {

    public static final String ACORDOU = "acordou";

    public static final String ESTOUROU = "estourou";

    public static final String DORMIU = "dormiu";

    private final SonoRegras regras;

    public enum Som { LEVE, FORTE, KI, STRIKE, FINALIZACAO, AGARRAO, OUTRO }

    public record Passo(double delta, String evento) {
        public static final Passo NADA = new Passo(0.0, "");
    }

    /**
     * Recent light-hit times per attacker for rajada; emptied on every wake.
     */
    private final Map<UUID, ArrayDeque<Long>> leves = new HashMap<>();
    private long ultimoPassoMs;
    private long ultimoRuidoMs;
    private long ultimoAplicadoMs;
    /**
     * Starts at the minimum, so acordado is false until the first wake.
     */
    private long acordadoAteMs = Long.MIN_VALUE;
    private double embaloPendente;
    private int acordadas;
    private boolean estavaAcordado;

    public Sono(SonoRegras regras, long agoraMs) {
        this.regras = regras == null ? new SonoRegras() : regras;
        this.ultimoPassoMs = agoraMs;
        this.ultimoAplicadoMs = agoraMs;
        // Backdated by silencioS so the silence condition already holds at creation.
        this.ultimoRuidoMs = agoraMs - (long) (this.regras.silencioS * 1000);
    }

    public SonoRegras regras() {
        return regras;
    }

    public int acordadas() {
        return acordadas;
    }

    public boolean acordado(long agoraMs) {
        return agoraMs < acordadoAteMs;
    }

    public long silencioMs(long agoraMs) {
        return Math.max(0L, agoraMs - ultimoRuidoMs);
    }

    public double golpe(UUID quem, Som tipo, long agoraMs) {
        if (tipo == null || acordado(agoraMs)) return 0.0;
        double ruido = switch (tipo) {
            case FORTE -> regras.ruidoForte;
            case KI -> regras.ruidoKi;
            case STRIKE -> regras.ruidoStrike;
            case FINALIZACAO -> regras.ruidoFinalizacao;
            case AGARRAO -> regras.ruidoAgarrao;
            case LEVE, OUTRO -> rajada(quem, agoraMs);
        };
        if (ruido <= 0.0) return 0.0;
        // o ruído reinicia o silêncio e descarta o embalo pendente
        ultimoRuidoMs = agoraMs;
        embaloPendente = 0.0;
        return -ruido;
    }

    private double rajada(UUID quem, long agoraMs) {
        if (regras.rajadaGolpes <= 0 || regras.rajadaRuido <= 0.0) return 0.0;
        ArrayDeque<Long> hist = leves.computeIfAbsent(
                quem == null ? new UUID(0L, 0L) : quem, k -> new ArrayDeque<>());
        long janela = (long) (regras.rajadaJanelaS * 1000);
        while (!hist.isEmpty() && agoraMs - hist.peekFirst() > janela) hist.pollFirst();
        hist.addLast(agoraMs);
        if (hist.size() <= regras.rajadaGolpes) return 0.0;
        hist.clear();
        return regras.rajadaRuido;
    }

    public Passo passo(long agoraMs, double cerca, boolean emRota) {
        // Clamped to 0..1000 ms, so a stall or clock jump adds at most one second of embalo.
        long dtMs = Math.max(0L, Math.min(1000L, agoraMs - ultimoPassoMs));
        ultimoPassoMs = agoraMs;
        boolean dormindo = acordado(agoraMs);

        // Fires once, on the first step after the awake window ends.
        if (estavaAcordado && !dormindo) {
            estavaAcordado = false;
            ultimoRuidoMs = agoraMs; // começa a contar o silêncio pra dormir de novo
            ultimoAplicadoMs = agoraMs;
            embaloPendente = 0.0;
            return new Passo(0.0, DORMIU);
        }

        if (dormindo) return Passo.NADA;

        if (cerca <= regras.acordaEm) {
            acordadas++;
            estavaAcordado = true;
            acordadoAteMs = agoraMs + (long) (regras.acordadoS * 1000);
            embaloPendente = 0.0;
            leves.clear();
            boolean estourou = regras.acordadasMax > 0 && acordadas >= regras.acordadasMax;
            // Adding this delta to cerca brings it to recomeco, which SonoRegras keeps above
            // acordaEm.
            return new Passo(regras.recomeco - cerca, estourou ? ESTOUROU : ACORDOU);
        }

        if (emRota && agoraMs - ultimoRuidoMs >= (long) (regras.silencioS * 1000)) {
            // Builds only with emRota and silencioS since the last noise; at 0.006 per second and
            // 50 ms steps it gains 0.0003 a step, paid out as about 0.003 each 0.5 s.
            embaloPendente += regras.embaloPorS * dtMs / 1000.0;
        }
        if (embaloPendente > 0.0 && agoraMs - ultimoAplicadoMs >= (long) (regras.aplicarCadaS * 1000)) {
            double delta = embaloPendente;
            embaloPendente = 0.0;
            ultimoAplicadoMs = agoraMs;
            return new Passo(delta, "");
        }
        return Passo.NADA;
    }

    public void pausar(long agoraMs) {
        // Moving ultimoPassoMs to now keeps the paused time out of the next step's dt.
        ultimoPassoMs = agoraMs;
        ultimoAplicadoMs = Math.max(ultimoAplicadoMs, agoraMs - (long) (regras.aplicarCadaS * 1000));
    }
}
