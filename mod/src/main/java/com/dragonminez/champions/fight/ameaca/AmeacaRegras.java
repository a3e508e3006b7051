/*
 * Pure timing rules for threats: per-type window and ring sizes, ping-to-delay conversion,
 * classifying a dodge or guard against the contact tick, ring animation timing, and packing type,
 * window and delay into one int.
 */
package com.dragonminez.champions.fight.ameaca;

public final class AmeacaRegras {

    // Marks a tick that never happened (no dodge / no guard registered).
    public static final long NUNCA = Long.MIN_VALUE / 4;

    public static final int ATRASO_MAX = 2;
    public static final int JANELA_ULT = 4;
    public static final int JANELA_SD = 3;
    public static final int ANEL_ULT = 10;
    public static final int ANEL_SD = 8;
    public static final int POS_CHOQUE = 2;
    public static final int EXPIRA = 40;
    public static final double CEDO_SALTO = 1.6;
    public static final double SALTO_PERFEITO_SD = 2.5;
    public static final int EXPOSTO_ULT = 30;
    public static final int EXPOSTO_SD = 12;

    public static final int GUARDA_CLIPE = 8;

    private AmeacaRegras() {}

    public static int janelaPadrao(AmeacaTipo tipo) {
        return tipo == AmeacaTipo.SUPER_DASH ? JANELA_SD : JANELA_ULT;
    }

    public static int anel(AmeacaTipo tipo) {
        return tipo == AmeacaTipo.SUPER_DASH ? ANEL_SD : ANEL_ULT;
    }

    /**
     * Ping is rounded to tenths of a second and capped: 149 ms gives 1, 250 ms rounds to 3 and
     * caps to 2.
     */
    public static int atraso(int pingMs) {
        if (pingMs <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(ATRASO_MAX, Math.round(pingMs / 100.0f)));
    }

    /**
     * Contact 100, window 4, delay 1: a dodge at 94 is early, one at 95 is not.
     */
    public static boolean cedoNaHora(long esquivaEm, long tickContatoPrevisto, int janelaTicks, int atrasoTicks) {
        return esquivaEm < tickContatoPrevisto - janelaTicks - atrasoTicks;
    }

    public static long armadaAte(long esquivaEm, int janelaTicks, int atrasoTicks) {
        return esquivaEm + janelaTicks + atrasoTicks;
    }

    /**
     * Precedence is clash, perfect, guard, then late or early. A guard only counts within
     * atrasoTicks before contact inclusive, so zero delay needs the contact tick itself.
     */
    public static AmeacaResultado classificar(long esquivaEm, boolean cedoMarcado, long guardaEm, boolean clash,
                                              long tickContato, int janelaTicks, int atrasoTicks) {
        if (clash) {
            return AmeacaResultado.CLASH;
        }
        boolean apertou = esquivaEm != NUNCA;
        boolean naJanela = apertou && !cedoMarcado
                && esquivaEm <= tickContato
                && esquivaEm >= tickContato - janelaTicks - atrasoTicks;
        if (naJanela) {
            return AmeacaResultado.PERFEITO;
        }
        boolean naGuarda = guardaEm != NUNCA && guardaEm <= tickContato && guardaEm >= tickContato - atrasoTicks;
        if (naGuarda) {
            return AmeacaResultado.GUARDA;
        }
        // A press flagged early, even inside the window, lands here as CEDO unless it came after
        // contact.
        if (apertou) {
            return esquivaEm > tickContato ? AmeacaResultado.TARDE : AmeacaResultado.CEDO;
        }
        return AmeacaResultado.NADA;
    }

    public static float anelAbre(float contatoVisto, int anelTicks) {
        return contatoVisto - anelTicks;
    }

    /**
     * Contact 50, ring 10, window 4, delay 1: max(40, 43) = 43.
     */
    public static float acende(float contatoVisto, int anelTicks, int janelaTicks, int atrasoTicks) {
        return Math.max(anelAbre(contatoVisto, anelTicks), contatoVisto - janelaTicks - 3 * atrasoTicks);
    }

    public static float fecha(float contatoVisto, int atrasoTicks) {
        return contatoVisto - 2 * atrasoTicks;
    }

    // Smoothstep between the open and close ticks.
    public static float raioAnel(float agora, float abreVisto, float fechaVisto, float raioLonge, float raioPerto) {
        // Span is at least 1, so equal or reversed ticks cannot divide by zero.
        float span = Math.max(1.0f, fechaVisto - abreVisto);
        float u = (agora - abreVisto) / span;
        u = Math.max(0.0f, Math.min(1.0f, u));
        u = u * u * (3.0f - 2.0f * u);
        return raioLonge + (raioPerto - raioLonge) * u;
    }

    public static float suavizar(float atual, float alvo) {
        if (Float.isNaN(atual) || Math.abs(alvo - atual) > 0.5f) {
            return alvo;
        }
        return atual;
    }

    // Bit 0: type, bits 1-4: window, bits 5-6: delay.
    public static int pack(int tipoOrdinal, int janelaTicks, int atrasoTicks) {
        // Clamping keeps fields from overlapping: pack(1, 4, 2) = 1 | 8 | 64 = 73; a window of 20
        // is stored as 15.
        return (tipoOrdinal & 1)
                | (Math.max(0, Math.min(15, janelaTicks)) << 1)
                | (Math.max(0, Math.min(3, atrasoTicks)) << 5);
    }

    public static int tipoDe(int pack) {
        return pack & 1;
    }

    public static int janelaDe(int pack) {
        return (pack >> 1) & 15;
    }

    public static int atrasoDe(int pack) {
        return (pack >> 5) & 3;
    }
}
