package com.dragonminez.champions.api.comum;

import java.util.regex.Pattern;

/** Validações compactas para fronteiras da API. */
public final class ApiPortas {
    public static final String OP_INVALIDO = "op_invalido";
    public static final String ID_INVALIDO = "id_invalido";
    /**
     * Matched after ApiServidor.id has trimmed and lowercased the input, so " Foo_1 " is accepted
     * and returned as "foo_1".
     */
    public static final Pattern ID = Pattern.compile("[a-z0-9_]{1,48}");
    /**
     * One to eight segments of letters, digits or underscores, joined by single dots: "a.b"
     * passes, "a..b", ".a" and "a." fail.
     */
    public static final Pattern CAMINHO =
            Pattern.compile("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+){0,7}");

    private ApiPortas() {}

    /** Erro canônico para chamadas fora da thread principal ou alvos inexistentes. */
    public static String semJogador(String quem) {
        // The thread check comes first, so off the server thread the answer is FORA_DA_THREAD even
        // for a blank name.
        if (!ApiServidor.naThread()) return ApiServidor.FORA_DA_THREAD;
        return quem == null || quem.isBlank() ? ApiServidor.INVALIDO : ApiServidor.OFFLINE;
    }

    /** Operação não vazia, de no máximo 64 caracteres e sem quebras de linha. */
    public static boolean opValido(String op) {
        return op != null && !op.isBlank() && op.length() <= 64
                && op.indexOf('\n') < 0 && op.indexOf('\r') < 0;
    }

    /** Normaliza e valida identificadores; null quando inválido. */
    public static String id(String valor) {
        String normalizado = ApiServidor.id(valor);
        return ID.matcher(normalizado).matches() ? normalizado : null;
    }

    /** Aceita apenas caminhos ponteados simples. */
    public static boolean caminhoValido(String caminho) {
        return caminho != null && CAMINHO.matcher(caminho.trim()).matches();
    }

    /** Primeiro valor não vazio, ou vazio quando nenhum existir. */
    public static String primeiro(String... valores) {
        for (String valor : valores) {
            if (valor != null && !valor.isEmpty()) return valor;
        }
        return "";
    }
}
