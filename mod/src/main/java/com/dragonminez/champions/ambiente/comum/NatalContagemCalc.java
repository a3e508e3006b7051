package com.dragonminez.champions.ambiente.comum;

import com.dragonminez.champions.natal.show.comum.NsShowReal;

/** Escolhe o instante alvo da contagem e de onde ele vem. */
public final class NatalContagemCalc {
    private NatalContagemCalc() {}

    public enum Origem { CONFIG, SHOW_AGENDADO, SHOW_AO_VIVO, SHOW_TERMINOU, EVENTO_ABERTO }

    public record Alvo(long ms, Origem origem) {}

    /** O show tem prioridade; sem show, um evento anterior ao da config ganha, senão vale a config. */
    public static Alvo alvo(long configMs, NsShowReal real, long eventoMs) {
        // A null show is replaced by NENHUM, so the switch never receives null.
        NsShowReal r = real == null ? NsShowReal.NENHUM : real;
        return switch (r.etapa()) {
            case AGENDADO -> new Alvo(r.t0Ms(), Origem.SHOW_AGENDADO);
            case AO_VIVO -> new Alvo(r.t0Ms(), Origem.SHOW_AO_VIVO);
            // A finished show counts down to the earlier of start and end; an end of zero or less
            // is ignored and the start is used.
            case TERMINOU -> new Alvo(r.fimMs() > 0 ? Math.min(r.t0Ms(), r.fimMs()) : r.t0Ms(), Origem.SHOW_TERMINOU);
            // The event beats the config only when it is positive and strictly earlier, e.g. event
            // 900 with config 1000 gives EVENTO_ABERTO.
            default -> eventoMs > 0 && eventoMs < configMs
                    ? new Alvo(eventoMs, Origem.EVENTO_ABERTO)
                    : new Alvo(configMs, Origem.CONFIG);
        };
    }

    /** Positivo é usado como está; negativo cai para o segundo valor (mínimo 0); zero fica zero. */
    public static long abertura(long ns, long fs) {
        // For example, abertura(-5, 200) is 200, abertura(-5, -3) is 0 and abertura(7, 200) is 7.
        return ns > 0 ? ns : ns < 0 ? Math.max(0, fs) : 0;
    }
}
