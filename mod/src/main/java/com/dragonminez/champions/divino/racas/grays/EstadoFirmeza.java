package com.dragonminez.champions.divino.racas.grays;

/**
 * Estado da Firmeza: segmentos e progresso, tempo em voo rápido, postura plantada e a janela ativa do Olhar.
 */
public final class EstadoFirmeza {
    public int segmentos;
    public long progressoMs;

    /**
     * Fast-flight time carried between ticks; each full msPorSegmento interval spends segments.
     */
    public long vooRapidoMs;

    public boolean plantado;

    /**
     * Absolute end time of the Olhar window in ms; 0 means no window.
     */
    public long olharAte;
    public boolean olharAnulou;
    /** Segmentos perdidos na última guarda, devolvidos em parte por {@code devolverPerda}. */
    public int segmentosPerdidos;
    /** Se o contra-ataque da janela ativa do Olhar já foi desferido (no máx 1 por janela). */
    public boolean contraFeito;
}
