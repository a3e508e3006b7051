package com.dragonminez.champions.combat.ultimate;

import java.math.BigDecimal;

/**
 * Accumulates the default and divine damage of a run of hits. A hit arriving more than JANELA_NS
 * after the previous one (or on an empty sum) starts a fresh sum, and forte stays set for the rest
 * of that sum once any hit sets it. fase maps elapsed time to display phases. Callers pass their
 * own nanosecond clock, and the mutable fields have no synchronisation.
 */
public final class DanoDivinoSoma {

    public static final long JANELA_NS = 3_000_000_000L;
    public static final long FECHA_NS = 900_000_000L;
    public static final long FECHA_FORTE_NS = 380_000_000L;
    public static final long SELO_NS = 1_250_000_000L;
    public static final long SAI_NS = 450_000_000L;

    // Fase 0..3 pelo tempo decorrido: fecho (mais curto se forte), selo, saída e fim.
    public static int fase(long desdeVoo, boolean forte, long agora) {
        // Example, forte with 1.0 s elapsed: it is past the 0.38 s close but before 0.38 + 1.25 s,
        // so phase 1.
        long decorrido = agora - desdeVoo;
        long fecho = forte ? FECHA_FORTE_NS : FECHA_NS;
        if (decorrido < fecho) return 0;
        if (decorrido < fecho + SELO_NS) return 1;
        if (decorrido < fecho + SELO_NS + SAI_NS) return 2;
        return 3;
    }

    private BigDecimal normal = BigDecimal.ZERO;
    private BigDecimal divino = BigDecimal.ZERO;
    private int golpes;
    private long ultimo = Long.MIN_VALUE;
    private long ultimoDivino = Long.MIN_VALUE;
    private boolean forte;

 
    /** Acumula um golpe; devolve true se começou uma soma nova. */
    public boolean golpe(BigDecimal normal, BigDecimal divino, boolean forte, long agora) {
        // Reset happens before adding, so the hit that reopens the sum is its first entry.
        boolean reabre = acabou(agora);
        if (reabre) {
            this.normal = BigDecimal.ZERO;
            this.divino = BigDecimal.ZERO;
            this.golpes = 0;
            this.forte = false;
        }
        // Null or non-positive parts add nothing, but the hit still counts.
        if (normal != null && normal.signum() > 0) this.normal = this.normal.add(normal);
        if (divino != null && divino.signum() > 0) {
            this.divino = this.divino.add(divino);
            // ultimoDivino moves only on a positive divine part and is not cleared on reopen.
            this.ultimoDivino = agora;
        }
        this.golpes++;
        this.forte |= forte;
        this.ultimo = agora;
        return reabre;
    }

    // Vazia ou sem golpe há mais de JANELA_NS.
    public boolean acabou(long agora) {
        // Checking golpes first keeps agora - Long.MIN_VALUE from being evaluated on an empty sum.
        return golpes == 0 || agora - ultimo > JANELA_NS;
    }

    public BigDecimal normal() { return normal; }
    public BigDecimal divino() { return divino; }

    public BigDecimal total() { return normal.add(divino); }
    public int golpes() { return golpes; }
    public boolean forte() { return forte; }
    public long ultimo() { return ultimo; }
    public long ultimoDivino() { return ultimoDivino; }

    public void limpar() {
        this.normal = BigDecimal.ZERO;
        this.divino = BigDecimal.ZERO;
        this.golpes = 0;
        this.forte = false;
        this.ultimo = Long.MIN_VALUE;
    }
}
