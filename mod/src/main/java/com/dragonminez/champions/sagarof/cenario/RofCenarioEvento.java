package com.dragonminez.champions.sagarof.cenario;

import net.minecraftforge.eventbus.api.Event;

/**
 * Eventos de montagem da cena: instalacao e remocao da Corporacao e da Casa do Satan.
 */
public abstract class RofCenarioEvento extends Event {

    private final String por;

    protected RofCenarioEvento(String quem) {
        // A null name becomes "", which is what lets por() never return null.
        this.por = quem == null ? "" : quem;
    }

    /** Quem disparou; nunca {@code null}. */
    public String por() { return por; }

    /** A Corporacao foi colada. */
    public static class CorporacaoInstalada extends RofCenarioEvento {

        private final String dimensao;
        private final double[] ancora;

        public CorporacaoInstalada(String dim, double[] pos, String por) {
            super(por);
            this.dimensao = dim == null ? "" : dim;
            // The array is copied, so later changes to the caller's array do not reach listeners.
            // Null gives [0, 0, 0], and the length is not checked.
            this.ancora = pos == null ? new double[3] : pos.clone();
        }

        /** A dimensao onde a colagem entrou. */
        public String dimensao() { return dimensao; }

        /** A ancora {@code X Y Z} (canto minimo), copiada. */
        public double[] ancora() { return ancora.clone(); }
    }

    /** A Corporacao foi removida. */
    public static class CorporacaoRemovida extends RofCenarioEvento {
        public CorporacaoRemovida(String por) { super(por); }
    }

    /** A Casa do Satan foi colada. */
    public static class CasaSatanInstalada extends RofCenarioEvento {

        private final String dimensao;
        private final double[] ancora;

        public CasaSatanInstalada(String dim, double[] pos, String por) {
            super(por);
            this.dimensao = dim == null ? "" : dim;
            // The same copy and null rules apply as in CorporacaoInstalada.
            this.ancora = pos == null ? new double[3] : pos.clone();
        }

        /** A dimensao onde a casa entrou. */
        public String dimensao() { return dimensao; }

        /** A ancora {@code X Y Z} (canto minimo), copiada. */
        public double[] ancora() { return ancora.clone(); }
    }

    /** A Casa do Satan foi removida. */
    public static class CasaSatanRemovida extends RofCenarioEvento {
        public CasaSatanRemovida(String por) { super(por); }
    }

}
