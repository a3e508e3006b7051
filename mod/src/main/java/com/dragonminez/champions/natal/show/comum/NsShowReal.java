/*
 * Reduces a scheduling state and its timestamps to one of four stages, holding T0, start and end
 * in epoch ms. de maps the schedule state to a stage, while emCurso and resumo read that stage for
 * callers.
 */
package com.dragonminez.champions.natal.show.comum;

public record NsShowReal(Etapa etapa, long t0Ms, long inicioMs, long fimMs) {

    public enum Etapa { SEM_AGENDA, AGENDADO, AO_VIVO, TERMINOU }

    public static final NsShowReal NENHUM =
            new NsShowReal(Etapa.SEM_AGENDA, 0, 0, 0);

    /**
     * A null stage becomes SEM_AGENDA, so the switch in resumo never meets null.
     */
    public NsShowReal {
        if (etapa == null) etapa = Etapa.SEM_AGENDA;
    }

    public static NsShowReal de(NatalShowAgenda.Estado estado, long t0Ms, long inicioMs, long fimMs,
                                long fimMsSalvo, boolean cancelado, boolean temAgenda) {
        // A cancelled show, a missing schedule or a non-positive T0 all give NENHUM.
        if (estado == null || t0Ms <= 0 || cancelado || !temAgenda) return NENHUM;
        // A missing start falls back to T0.
        long inicio = inicioMs > 0 ? inicioMs : t0Ms;
        return switch (estado) {
            case NENHUM -> NENHUM;
            case AGENDADO, CONTAGEM -> new NsShowReal(Etapa.AGENDADO, t0Ms, inicio, 0);
            case AO_VIVO ->
                    new NsShowReal(Etapa.AO_VIVO, t0Ms, inicio, 0);
            // A saved end wins over fimMs, and a negative fimMs becomes 0.
            case FIM ->
                    new NsShowReal(Etapa.TERMINOU, t0Ms, inicio,
                            fimMsSalvo > 0 ? fimMsSalvo : Math.max(0, fimMs));
        };
    }

    public boolean emCurso() {
        return etapa == Etapa.AGENDADO || etapa == Etapa.AO_VIVO;
    }

    public String resumo() {
        return switch (etapa) {
            case SEM_AGENDA -> "sem agenda";
            case AGENDADO   -> "agendado (T0 " + t0Ms + ")";
            case AO_VIVO    -> "ao vivo (T0 " + t0Ms + ")";
            case TERMINOU   -> "terminou (T0 " + t0Ms + ", fim " + fimMs + ")";
        };
    }
}
