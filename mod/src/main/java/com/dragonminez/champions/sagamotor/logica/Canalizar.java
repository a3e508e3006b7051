package com.dragonminez.champions.sagamotor.logica;

/**
 * Máquina do canal: as regras vêm de fora; esta classe as executa.
 * Puro: tempo e estado entram, progresso sai.
 *
 * A regra lida com TEMPO (deltaMs, não ticks).
 *
 * Uma regra nova entra como campo de {@link Regras}.
 */
public final class Canalizar {

    /**
     * Regras do mecanismo.
     *
     * @param segundos quanto tempo acumular para completar
     * @param raio     até onde o jogador precisa estar
     * @param exigeCarga sem carga não canaliza
     * @param interrompeNoGolpe golpe no jogador tira progresso
     * @param decai    taxa com que o progresso cai fora do canal
     */
    public record Regras(double segundos, double raio, boolean exigeCarga,
                          boolean interrompeNoGolpe, double decai) {
        public Regras {
            // Negated comparisons send NaN to the defaults as well.
            if (!(segundos > 0)) segundos = 15.0;
            if (!(raio > 0)) raio = 4.0;
            if (!(decai >= 0)) decai = 1.0;
            segundos = Math.min(3600, segundos);
            raio = Math.min(256, raio);
            decai = Math.min(10, decai);
        }
    }

    private final Regras regras;
    private double acumulado;
    /**
     * This sentinel marks that no step has happened yet, so the first passo adds no time.
     */
    private long ultimoMs = Long.MIN_VALUE;
    private boolean canalizando;

    public Canalizar(Regras regras) { this.regras = regras; }

    public Regras regras() { return regras; }

    /** Retoma um canal já em curso. */
    public Canalizar comInicio(int segundosJa) {
        acumulado = Math.max(0, Math.min(regras.segundos, segundosJa));
        return this;
    }

    /** Avança a máquina. Devolve o progresso TRUNCADO. */
    public int passo(long agoraMs, boolean naArea, boolean temCarga) {
        // Delta is kept within 0..1000 ms. A clock that goes backwards adds nothing, and a 5 s
        // pause counts as 1 s. The sentinel check also avoids overflowing the subtraction.
        long delta = ultimoMs == Long.MIN_VALUE ? 0 : Math.max(0, Math.min(1000, agoraMs - ultimoMs));
        ultimoMs = agoraMs;
        double seg = delta / 1000.0;
        // Without exigeCarga, charge does not matter.
        canalizando = naArea && (temCarga || !regras.exigeCarga);
        if (canalizando) {
            acumulado = Math.min(regras.segundos, acumulado + seg);
        } else {
            // saiu da área ou sem carga: decai, não zera
            acumulado = Math.max(0, acumulado - seg * regras.decai);
        }
        return progresso();
    }

    /** Golpe acertou o jogador no meio do canal: tira 3 × max(0.5, decai)
     *  segundos (não zera). Só se interrompeNoGolpe. */
    public void golpe() {
        // The penalty is 3 s at decai 1, 1.5 s at decai 0, and 30 s at decai 10.
        if (regras.interrompeNoGolpe) acumulado = Math.max(0, acumulado - 3 * Math.max(0.5, regras.decai));
    }

    /**
     * The epsilon keeps sums of fractional deltas such as 2.9999999999 counting as 3.
     */
    public int progresso() { return (int) Math.floor(acumulado + 1e-9); }

    public boolean completo() { return acumulado >= regras.segundos - 1e-9; }

    public boolean canalizando() { return canalizando; }

    /** Fração cheia, 0..1. */
    public double fracao() { return acumulado / regras.segundos; }

    /** A posição relativa está dentro da esfera de raio {@code raio}? */
    public boolean dentro(double dx, double dy, double dz) {
        // This is a 3D sphere, unlike the cylinder in CanalArea.dentro.
        return dx * dx + dy * dy + dz * dz <= regras.raio * regras.raio;
    }
}
