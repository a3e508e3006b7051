/*
 * Decides whether to do nothing, move something back (VOLTAR) or only warn (AVISAR), based on the
 * event phase, the show clock and a recorded origin tag. doShow builds the tag from a show start
 * time, so a tag from the current show can be told apart from an empty tag, a tag from another
 * show and any other text.
 */
package com.dragonminez.champions.ambiente.comum;

public final class NatalShowCalc {
    public static final long FOLGA_T0_MS = 60_000L;
    public static final String MANUAL = "manual";
    public static final String SHOW = "show:";

    private NatalShowCalc() {}

    public enum Acao { NADA, VOLTAR, AVISAR }

    public static String doShow(long inicioMs) { return SHOW + inicioMs; }

    public static Acao decidir(NatalEstado.Fase fase, boolean ativo, boolean podeVoltar,
                               boolean avisaShow, boolean voltaAutomatica, String originRecorde,
                               long agoraMs, long inicioMs, long decorridoRelogioMs, long duracaoMs) {
        // A null phase, AGUARDANDO or an inactive event always yields NADA.
        boolean evento = fase != null && fase != NatalEstado.Fase.AGUARDANDO && ativo;
        if (!evento) return Acao.NADA;
        if (fase == NatalEstado.Fase.DESLIGADO) return Acao.AVISAR;
        // Once the show clock reaches the duration, nothing is done.
        if (decorridoRelogioMs >= duracaoMs) return Acao.NADA;
        String o = originRecorde == null ? "" : originRecorde;
        boolean preservarOrigem;
        if (o.startsWith(SHOW)) {
            // A tag from this same show means no action; a tag from another show is kept only when
            // avisaShow is true.
            if (inicioMs > 0L && o.equals(doShow(inicioMs))) return Acao.NADA;
            preservarOrigem = avisaShow;
        } else if (o.isEmpty()) {
            // An empty tag is ignored from 60 s before the start onward; for example, with a start
            // of 100000, agora 40000 gives NADA.
            if (inicioMs > 0L && agoraMs >= inicioMs - FOLGA_T0_MS) return Acao.NADA;
            preservarOrigem = true;
        } else {
            preservarOrigem = true;
        }
        // VOLTAR requires all four conditions; any other case falls back to AVISAR.
        return preservarOrigem && voltaAutomatica && podeVoltar && inicioMs > 0L
                ? Acao.VOLTAR : Acao.AVISAR;
    }
}
