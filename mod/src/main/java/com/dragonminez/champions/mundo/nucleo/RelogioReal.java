package com.dragonminez.champions.mundo.nucleo;

/**
 * Relogio de pulsos em tempo real. Atrasos de ate 3 periodos sao recuperados pulso a pulso; alem disso, o
 * relogio realinha a partir de agora em vez de disparar uma rajada de pulsos.
 */
public final class RelogioReal {
    private final long passoMs;
    private long proximo;

    /** @param passoMs intervalo em milissegundos (minimo 1) */
    public RelogioReal(long passoMs){ this.passoMs = Math.max(1, passoMs); }

    /** True a cada {@code passoMs} de tempo real. */
    public boolean passou(long agora){
        if (agora < proximo) return false;
        // The first call fires and schedules now + passo. With passo 1000 and proximo 5000: at
        // agora 7500 the clock steps to 6000, so the next calls fire again. At agora 9500 the gap
        // of 4500 is more than 3000, so it realigns to 10500.
        proximo = (proximo == 0 || agora - proximo > passoMs * 3) ? agora + passoMs : proximo + passoMs;
        return true;
    }
}
