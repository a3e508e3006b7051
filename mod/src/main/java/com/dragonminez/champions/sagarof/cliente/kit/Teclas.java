package com.dragonminez.champions.sagarof.cliente.kit;

/**
 * Nomes legíveis das teclas da saga. A segunda vaga de habilidade é opcional: em branco, vira a combinação da tecla
 * de trás com a primeira vaga.
 */
public record Teclas(
        String acao, String trocaDivina, String habilidade, String habilidade2, String tras, String defesa, String dash,
        String ki, String mira, String tecnica) {

    /** Sem a tecla de técnica, que fica em branco. */
    public Teclas(String acao, String trocaDivina, String habilidade, String habilidade2, String tras,
            String defesa, String dash, String ki, String mira) {
        // The technique key defaults to empty text, not null, so `isEmpty` checks on it stay
        // valid.
        this(acao, trocaDivina, habilidade, habilidade2, tras, defesa, dash, ki, mira, "");
    }

    /** Teclas padrão. */
    public static final Teclas PADRAO = new Teclas("G", "", "M4", "", "S", "M2", "R", "C", "Z", "Ctrl+1");

    public String vaga1() {
        return habilidade;
    }

    public String vaga2() {
        // A key set for the second slot wins. Otherwise it is built from the back key and the
        // first slot: the defaults give "S+M4". If the first slot is empty, the result is empty
        // too.
        return !habilidade2.isEmpty() ? habilidade2
                : habilidade.isEmpty() ? "" : tras + "+" + habilidade;
    }

    /** "M" seguido só de dígitos vira o texto traduzido de botão do mouse; o resto fica como vem. */
    public static String nome(TextosSaga t, String tecla) {
        // Null yields empty text. A lone "M", or anything not starting with 'M', is returned
        // unchanged.
        if (tecla == null || tecla.length() < 2 || tecla.charAt(0) != 'M') {
            return tecla == null ? "" : tecla;
        }
        for (int i = 1; i < tecla.length(); i++) {
            if (!Character.isDigit(tecla.charAt(i))) return tecla;
        }
        // The mouse-button text gets only the digits, e.g. "M4" passes "4".
        return t.t("sagaui.tecla.mouse", tecla.substring(1));
    }

    public boolean vaga2Propria() {
        return !habilidade2.isEmpty();
    }
}
