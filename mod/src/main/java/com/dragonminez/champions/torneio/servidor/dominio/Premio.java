/*
 * Immutable prize value, validated in two layers. The compact constructor only normalizes: it
 * trims, clamps quantity to 1..64 and cuts text to 120 characters. criar checks the value against
 * the rules of its type and reports a failure through an out array instead of throwing. deJson
 * reads through the tolerant Json helpers and always goes through criar, and paraJson writes the
 * fields in the form deJson reads.
 */
package com.dragonminez.champions.torneio.servidor.dominio;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.Locale;

/**
 * Um prêmio de torneio que não é a taxa do pote: TP, lumens, título, item salvo ou comando.
 */
public record Premio(Premio.Tipo tipo, String valor, int quantidade, String texto) {

    public enum Tipo {
        TP,
        LUMENS,
        TITULO,
        ITEM,
        COMANDO;

        /** O nome em minúsculo ("tp", "lumens", "titulo", "item", "comando"). */
        public String id() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        /**
         * O tipo pelo nome, sem diferenciar maiúsculas; aceita também "LUMEN", "LÚMENS" e "TÍTULO".
         * {@code null} quando não é nenhum dos cinco.
         */
        public static Tipo porNome(String s) {
            if (s == null) {
                return null;
            }
            // Uppercasing with the root locale keeps the accent, so "lúmens" becomes "LÚMENS" and
            // matches the alias check.
            String n = s.trim().toUpperCase(java.util.Locale.ROOT);
            if (n.equals("LUMEN") || n.equals("LÚMENS") || n.equals("LUMENS")) {
                return LUMENS;
            }
            if (n.equals("TÍTULO")) {
                return TITULO;
            }
            for (Tipo t : values()) {
                if (t.name().equals(n)) {
                    return t;
                }
            }
            return null;
        }
    }

    public Premio {
        valor = valor == null ? "" : valor.trim();
        // For example, quantity 0 becomes 1 and 100 becomes 64.
        quantidade = Math.max(1, Math.min(64, quantidade));
        texto = texto == null ? "" : texto.length() > 120 ? texto.substring(0, 120) : texto;
    }

    /**
     * Cria um prêmio validado. Null quando o conjunto não presta, com o motivo em {@code erro[0]}.
     */
    public static Premio criar(Tipo tipo, String valor, int quantidade, String texto, String[] erro) {
        if (tipo == null) {
            return falha(erro, "tipo desconhecido (tp, lumens, titulo, item, comando)");
        }
        String v = valor == null ? "" : valor.trim();
        switch (tipo) {
            case TP, LUMENS -> {
                try {
                    // Dots and underscores are stripped as digit separators, so "1.000.000" parses
                    // as 1000000. Letters throw NumberFormatException.
                    java.math.BigInteger n = new java.math.BigInteger(v.replace(".", "").replace("_", ""));
                    if (n.signum() <= 0) {
                        return falha(erro, "quantia precisa ser maior que zero");
                    }
                    // Storing the BigInteger text normalizes the value, so "007" is kept as "7".
                    v = n.toString();
                } catch (NumberFormatException e) {
                    return falha(erro, "quantia inválida: " + valor);
                }
            }
            case TITULO -> {
                // Title ids are lowercased before the check, so "Campeao" is stored as "campeao".
                v = v.toLowerCase(java.util.Locale.ROOT);
                if (!v.matches("[a-z0-9_]{1,48}")) {
                    return falha(erro, "id de título inválido: " + valor);
                }
            }
            case ITEM -> {
                if (!v.matches("[A-Za-z0-9_.:-]{1,64}")) {
                    return falha(erro, "id de item salvo inválido: " + valor);
                }
            }
            case COMANDO -> {
                // A single leading slash is dropped, so "/say hi" and "say hi" store the same
                // command.
                if (v.startsWith("/")) {
                    v = v.substring(1);
                }
                if (v.isBlank() || v.length() > 256) {
                    return falha(erro, "comando vazio ou longo demais");
                }
            }
        }
        // The constructor still applies its clamps here, so an out-of-range quantity is adjusted
        // rather than refused.
        return new Premio(tipo, v, quantidade, texto);
    }

    private static Premio falha(String[] erro, String msg) {
        // A null or empty array lets a caller skip the reason, as PremioPendente.deJson does.
        if (erro != null && erro.length > 0) {
            erro[0] = msg;
        }
        return null;
    }

    public com.google.gson.JsonObject paraJson() {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("tipo", tipo.id());
        o.addProperty("valor", valor);
        // Item prizes always write their quantity. Other types leave out the default of 1, which
        // deJson restores.
        if (tipo == Tipo.ITEM || quantidade != 1) {
            o.addProperty("quantidade", quantidade);
        }
        if (!texto.isEmpty()) {
            o.addProperty("texto", texto);
        }
        return o;
    }

    /** Null quando o objeto não passa no {@link #criar}. */
    public static Premio deJson(com.google.gson.JsonObject o, String[] erro) {
        if (o == null) {
            return falha(erro, "prêmio vazio");
        }
        return criar(Tipo.porNome(Json.str(o, "tipo", "")), Json.str(o, "valor", ""),
                Json.inteiro(o, "quantidade", 1), Json.str(o, "texto", ""), erro);
    }
}
