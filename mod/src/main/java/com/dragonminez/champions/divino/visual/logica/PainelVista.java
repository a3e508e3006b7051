package com.dragonminez.champions.divino.visual.logica;

/**
 * O que o recurso decidiu mostrar neste quadro: o estado, o texto de preço com seu tom e se o
 * botão do Dom pode ser usado ou está ativo.
 */
public record PainelVista(PainelEstado estado, String preco, PainelTom tom, boolean domPode, boolean domAtivo) {

    public PainelVista {
        estado = estado == null ? PainelEstado.MEIO : estado;
        preco = preco == null ? "" : preco;
        tom = tom == null ? PainelTom.TEXTO : tom;
    }

    /** Vista só com o estado: sem preço, Dom livre e inativo. */
    public static PainelVista de(PainelEstado estado) {
        return new PainelVista(estado, "", PainelTom.TEXTO, true, false);
    }

    /** A mesma vista com o estado do Dom trocado. */
    public PainelVista comDom(boolean pode, boolean ativo) {
        return new PainelVista(estado, preco, tom, pode, ativo);
    }

    /** A mesma vista com o texto de preço e o tom trocados. */
    public PainelVista comPreco(String texto, PainelTom novoTom) {
        return new PainelVista(estado, texto, novoTom, domPode, domAtivo);
    }
}
