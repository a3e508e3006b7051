package com.dragonminez.champions.fauna.espaco.movimento;

// Parâmetros de movimento da manada.
public final class ParamManada {

    // Raios de adulto e filhote e a folga aplicada à separação.
    public double raioAdulto = 4.0;
    public double raioFilhote = 1.0;
    public double folgaSeparacao = 1.15;

    // Raio da vizinhança considerada por cada membro.
    public double raioVizinho = 24.0;

    public double espaco = 0.0;

    public double pesoSeparacao = 2.2;
    public double pesoAlinhamento = 0.45;
    public double pesoCoesao = 0.3;
    public double pesoVaga = 1.4;
    public double pesoAlvo = 0.6;
    public double pesoFuga = 3.0;
    public double pesoFaixa = 2.0;
    public double pesoInercia = 0.6;

    public double antecipacao = 40.0;

    public double sondaArea = 0.0;

    // Remada: período do adulto, do filhote e amplitude.
    public double remadaPeriodo = 80.0;
    public double remadaPeriodoFilhote = 52.0;
    public double remadaAmplitude = 0.0;

    // Deslocamento do filhote: lado, cima e trás.
    public double filhoteLado = 1.1;
    public double filhoteCima = -0.3;
    public double filhoteTras = 0.2;

    public double ganhoVaga = 0.04;

    // Limites por papel: líder, adulto e filhote.
    public Limites lider = Limites.de(0.4, 1.0, 25.0, 4.0);
    public Limites adulto = Limites.de(0.4, 1.2, 30.0, 5.0);
    public Limites filhote = Limites.de(0.4, 1.3, 45.0, 6.0);

    // Copia campo a campo; os Limites são compartilhados, não duplicados.
    public ParamManada copia() {
        // Starting from a new instance means any field left out below takes its default instead of
        // this instance's value, so every field added to the class needs a line here.
        ParamManada c = new ParamManada();
        c.raioAdulto = this.raioAdulto;
        c.raioFilhote = this.raioFilhote;
        c.folgaSeparacao = this.folgaSeparacao;
        c.raioVizinho = this.raioVizinho;
        c.espaco = this.espaco;
        c.pesoSeparacao = this.pesoSeparacao;
        c.pesoAlinhamento = this.pesoAlinhamento;
        c.pesoCoesao = this.pesoCoesao;
        c.pesoVaga = this.pesoVaga;
        c.pesoAlvo = this.pesoAlvo;
        c.pesoFuga = this.pesoFuga;
        c.pesoFaixa = this.pesoFaixa;
        c.pesoInercia = this.pesoInercia;
        c.antecipacao = this.antecipacao;
        c.sondaArea = this.sondaArea;
        c.remadaPeriodo = this.remadaPeriodo;
        c.remadaPeriodoFilhote = this.remadaPeriodoFilhote;
        c.remadaAmplitude = this.remadaAmplitude;
        c.filhoteLado = this.filhoteLado;
        c.filhoteCima = this.filhoteCima;
        c.filhoteTras = this.filhoteTras;
        c.ganhoVaga = this.ganhoVaga;
        // Assigning a different Limites to the copy leaves the original alone, but until then both
        // point at the same three objects.
        c.lider = this.lider;
        c.adulto = this.adulto;
        c.filhote = this.filhote;
        return c;
    }
}
