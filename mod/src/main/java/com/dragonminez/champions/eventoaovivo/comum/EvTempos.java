package com.dragonminez.champions.eventoaovivo.comum;

/**
 * Linha do tempo do espetáculo, derivada do roteiro.
 */
public final class EvTempos {
    /** Antes deste tempo (s) o período é a contagem. */
    public static final double PREP = -90.0;
    public static final double ANCORAS = -3.0;
    public static final double PALCO = 2.0;
    public static final double FOLGA_PROTECOES = 5.0;        // proteções seguem até outro + folga
    public static final double ESTADO_RAPIDO = 0.2;
    public static final double ESTADO_LENTO = 1.0;

    public final double ato0;
    public final double teleporteDestino;
    public final double revela;
    public final double limiteRevela;
    public final double outro;
    public final double fim;
    public final double protecoesAte;
    public final double ondasDe;
    public final double ondasPasso;
    public final double janelaChegada;

    public EvTempos(EvRoteiro R) {
        this.ato0 = R.inicio;
        this.teleporteDestino = R.chegada.teleporte();
        this.revela = R.chegada.revela();
        this.limiteRevela = R.chegada.revela() + R.chegada.limite();
        double o = R.secaoDe("outro");
        // With no "outro" section, outro falls 7.89 s before the end.
        this.outro = Double.isNaN(o) ? R.fim - 7.89 : o;   // sem seção "outro": 7.89s antes do fim
        this.fim = R.fim;
        // Protections last until 5 s after outro.
        this.protecoesAte = outro + FOLGA_PROTECOES;
        this.ondasDe = R.chegada.ondasDe();
        this.ondasPasso = R.chegada.ondasPasso();
        this.janelaChegada = this.outro - this.revela;
    }

    /** Nome do período em que o tempo t cai. */
    public String periodo(double t) {
        // Checks run in order, so bounds are taken as ascending. Each upper bound is exclusive: t
        // equal to ato0 is "ato0". If the bounds are out of order, a later period can never be
        // reached.
        if (t < PREP) return "contagem";
        if (t < ato0) return "prep";
        if (t < 0.0) return "ato0";
        if (t < teleporteDestino) return "show";
        if (t < outro) return "chegada";
        if (t < fim) return "outro";
        return "aberto";
    }
}
