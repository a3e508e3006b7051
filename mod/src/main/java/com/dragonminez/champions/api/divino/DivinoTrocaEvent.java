package com.dragonminez.champions.api.divino;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Momentos da troca de estado divino, separados em três:
 *
 * <ul>
 *   <li>{@link Trocando} — pode cancelar. Vê origem e destino.</li>
 *   <li>{@link Trocou} — já mudou: traz o ki pago e a recarga dessa troca.</li>
 *   <li>{@link ResquicioFim} — o resquício acabou; {@code limpo} diz se foi
 *       de propósito.</li>
 * </ul>
 */
public abstract class DivinoTrocaEvent extends Event {

    private final ServerPlayer jogador;
    private final String raca;
    private final String via;
    private final int de;
    private final int para;
    private final boolean deixa;

    /**
     * Protected so that only the three subclasses are posted. raca and via fall back to "" when
     * null; de and para are stored without checks.
     */
    protected DivinoTrocaEvent(ServerPlayer jogador, String raca, int de, int para,
                               String via, boolean deixa) {
        this.jogador = jogador;
        this.raca = raca == null ? "" : raca;
        this.de = de;
        this.para = para;
        this.via = via == null ? "" : via;
        this.deixa = deixa;
    }

    public ServerPlayer jogador() { return jogador; }

    /** Raça do jogador ("" se não informada). */
    public String raca() { return raca; }

    /** Estado de origem. */
    public int de() { return de; }

    /** Estado alvo. */
    public int para() { return para; }

    /** Origem da troca ("" se não informada). */
    public String via() { return via; }

    /** Se a troca deixou o resquício. */
    public boolean deixa() { return deixa; }

    /** Pode cancelar a troca. */
    @Cancelable
    public static class Trocando extends DivinoTrocaEvent {
        public Trocando(ServerPlayer jogador, String raca, int de, int para,
                        String via, boolean deixa) {
            // Only this subclass is cancelable. Trocou and ResquicioFim describe a change that has
            // already happened.
            super(jogador, raca, de, para, via, deixa);
        }
    }

    /** Já mudou: valores efetivos dessa troca. */
    public static class Trocou extends DivinoTrocaEvent {

        private final double kiPago;
        private final long recargaMs;

        /**
         * kiPago and recargaMs are stored as passed, with no range check. recargaMs is in
         * milliseconds.
         */
        public Trocou(ServerPlayer jogador, String raca, int de, int para, String via,
                      boolean deixa, double kiPago, long recargaMs) {
            super(jogador, raca, de, para, via, deixa);
            this.kiPago = kiPago;
            this.recargaMs = recargaMs;
        }

        /** ki cobrado dessa troca. */
        public double kiPago() { return kiPago; }

        /** recarga plantada em ms. */
        public long recargaMs() { return recargaMs; }
    }

    /** O resquício acabou: troca do estado 2 para o 1. */
    public static class ResquicioFim extends DivinoTrocaEvent {

        private final String motivo;
        private final boolean limpo;

        public ResquicioFim(ServerPlayer jogador, String raca, String motivo, boolean limpo) {
            // The transition is fixed whatever ended it: de is always 2, para always 1, via is ""
            // and deixa is false.
            super(jogador, raca, 2, 1, "", false);
            this.motivo = motivo == null ? "" : motivo;
            this.limpo = limpo;
        }

        /** Motivo do fim ("" se não informado). */
        public String motivo() { return motivo; }

        /** true = acabou de propósito. */
        public boolean limpo() { return limpo; }
    }
}
