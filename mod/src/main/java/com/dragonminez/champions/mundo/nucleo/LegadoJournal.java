package com.dragonminez.champions.mundo.nucleo;

/** Journal do Legado: transicoes de fase com guarda e recuperacao no boot. */
public final class LegadoJournal {

    /**
     * PREPARANDO and APLICADO can move forward or to REVERTIDO, CONCLUIDO can only move to
     * REVERTIDO, and nothing leaves REVERTIDO.
     */
    public enum Fase { PREPARANDO, APLICADO, CONCLUIDO, REVERTIDO }
    public enum Recuperacao { NADA, RESTAURAR_SNAPSHOT, REENVIAR_CALLBACK }

    /** Uma corrida em andamento/concluida, como o servico a mantem. */
    public static final class Entrada {
        public final String runId, conta;
        public final int slot, estagioDe, estagioPara;
        public Fase fase;
        /** Instante de criacao e instante em que a entrada virou APLICADO. */
        public long criadoMs, aplicadoMs;
        public Entrada(String runId, String conta, int slot, int de, int para, long agora){
            if (runId == null || runId.isEmpty() || runId.length() > 40) throw new IllegalArgumentException("runId");
            // A run always covers exactly one stage step, so for example 2 to 3 is accepted and 2
            // to 4 is rejected.
            if (para != de + 1) throw new IllegalArgumentException("estagio");
            this.runId = runId; this.conta = conta; this.slot = slot;
            this.estagioDe = de; this.estagioPara = para;
            this.fase = Fase.PREPARANDO; this.criadoMs = agora;
        }
        /** "legado_"+runId. */
        public String chave(){ return "legado_" + runId; }
    }

    /** Transicao com guarda: so avanca pelo fluxo permitido; REVERTIDO e final. */
    public static boolean avancar(Entrada e, Fase nova, long agora){
        // A repeated call for the current phase succeeds without touching aplicadoMs, so retrying
        // keeps the original application time.
        if (e.fase == nova) return true;
        boolean ok = switch (e.fase) {
            case PREPARANDO -> nova == Fase.APLICADO || nova == Fase.REVERTIDO;
            case APLICADO -> nova == Fase.CONCLUIDO || nova == Fase.REVERTIDO;
            case CONCLUIDO -> nova == Fase.REVERTIDO;
            case REVERTIDO -> false; // final
        };
        if (!ok) return false;
        // Only the APLICADO transition stamps aplicadoMs, and podeReverter measures its window
        // from that stamp.
        if (nova == Fase.APLICADO) e.aplicadoMs = agora;
        e.fase = nova;
        return true;
    }

    /**
     * Recuperacao no boot, por fase:
     * <ul>
     *   <li>PREPARANDO: restaurar o snapshot.</li>
     *   <li>APLICADO: reenviar o callback.</li>
     *   <li>CONCLUIDO/REVERTIDO: nada a fazer.</li>
     * </ul>
     */
    public static Recuperacao noBoot(Entrada e){
        // The phase alone picks the recovery. Entries still in PREPARANDO have nothing applied
        // yet, so restoring the snapshot is enough.
        return switch (e.fase) {
            case PREPARANDO -> Recuperacao.RESTAURAR_SNAPSHOT;
            case APLICADO -> Recuperacao.REENVIAR_CALLBACK;
            case CONCLUIDO, REVERTIDO -> Recuperacao.NADA;
        };
    }

    /** Reverter exige fase APLICADO ou CONCLUIDO e estar dentro da janela (em horas) contada desde a aplicacao. */
    public static boolean podeReverter(Entrada e, long agora, int janelaHoras){
        if (e.fase != Fase.APLICADO && e.fase != Fase.CONCLUIDO) return false;
        // The window includes its end, and the long literal keeps the product from overflowing
        // int. For example, 24 hours is 86_400_000 ms.
        return agora - e.aplicadoMs <= janelaHoras * 3_600_000L;
    }
}
