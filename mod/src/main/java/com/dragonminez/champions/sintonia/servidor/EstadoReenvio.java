package com.dragonminez.champions.sintonia.servidor;

import java.util.regex.Pattern;

/** Decide o reenvio da sintonia viva ignorando o campo móvel {@code esperaS}. */
public final class EstadoReenvio {

    private EstadoReenvio() {}

    /**
     * Only integer values, optionally negative, are normalized.
     */
    private static final Pattern ESPERA = Pattern.compile("\"esperaS\":-?\\d+");

    /** Assinatura do estado para comparação: o JSON inteiro com {@code esperaS} zerado. */
    public static String assinatura(String json) {
        if (json == null) return "";
        return ESPERA.matcher(json).replaceAll("\"esperaS\":0");
    }

    /** Reenviar se não houve estado anterior ou se algum outro campo mudou. */
    public static boolean deveReenviar(String ultimoEnviado, String atual) {
        if (atual == null) return false;
        if (ultimoEnviado == null) return true;
        // `{"a":1,"esperaS":7}` and `{"a":1,"esperaS":3}` share a signature, so no resend happens.
        // A null current state never resends, and a first state always does.
        return !assinatura(ultimoEnviado).equals(assinatura(atual));
    }
}
