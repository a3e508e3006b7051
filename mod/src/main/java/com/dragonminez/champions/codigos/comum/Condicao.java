/*
 * Holds one requirement of a code as a type and a value, parsed from text such as "ausente:7
 * perm:vip.x" and checked against a player through the Jogador interface. Each type maps to an
 * Avaliador in a shared registry. Because registrar can add or replace types at runtime, every
 * lookup locks the map.
 */
package com.dragonminez.champions.codigos.comum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class Condicao {

    public String tipo = "";
    public String valor = "";

    public Condicao() {}

    public Condicao(String tipo, String valor) {
        this.tipo = tipo;
        this.valor = valor;
    }

    public interface Jogador {
        UUID uuid();
        String nome();
        double diasAusente();
        double diasDeConta();
        double horasJogadas();
        boolean permissao(String no);
        boolean skript(String estagio, String tag);
    }

    public interface Avaliador {
        boolean passa(Jogador j, String valor, boolean jaUsouNesteCodigo);
    }

    private static final Map<String, Avaliador> TIPOS = new LinkedHashMap<>();

    static {
        // A negative figure from Jogador means unknown, so every numeric test fails.
        registrar("ausente", (j, v, u) -> {
            double d = j.diasAusente();
            return d >= 0 && d >= num(v);
        });
        registrar("novo", (j, v, u) -> {
            double d = j.diasDeConta();
            return d >= 0 && d <= num(v);
        });
        registrar("veterano", (j, v, u) -> {
            double d = j.diasDeConta();
            return d >= 0 && d >= num(v);
        });
        registrar("jogou", (j, v, u) -> {
            double h = j.horasJogadas();
            return h >= 0 && h >= num(v);
        });
        registrar("perm", (j, v, u) -> j.permissao(v));
        // Ignores the value and passes only when the player has not used this code before.
        registrar("primeira", (j, v, usouAntes) -> !usouAntes);
        registrar("estagio", (j, v, u) -> j.skript("estagio", v));
        // The first colon splits the name from the tag. With no colon the tag is empty.
        registrar("skript", (j, v, u) -> {
            int sep = v.indexOf(':');
            return sep < 0 ? j.skript(v, "") : j.skript(v.substring(0, sep), v.substring(sep + 1));
        });
    }

    public static void registrar(String tipo, Avaliador avaliador) {
        synchronized (TIPOS) {
            TIPOS.put(tipo, avaliador);
        }
    }

    /**
     * Accepts a comma as the decimal mark, so "7,5" reads as 7.5. Anything unparseable becomes
     * Double.MAX_VALUE.
     */
    private static double num(String valor) {
        try {
            return Double.parseDouble(valor.replace(',', '.'));
        } catch (RuntimeException e) {
            return Double.MAX_VALUE;
        }
    }

    public boolean valida() {
        synchronized (TIPOS) {
            if (!TIPOS.containsKey(tipo)) {
                return false;
            }
        }
        if (valor == null || valor.length() > 80) {
            return false;
        }
        // Only the listed types get a format check. "primeira", and any type added through
        // registrar, accept any value up to 80 characters. Numeric values allow up to six digits
        // and two decimals.
        return switch (tipo) {
            case "ausente", "novo", "veterano", "jogou", "estagio" ->
                    valor.matches("[0-9]{1,6}([.,][0-9]{1,2})?");
            case "perm" ->
                    valor.matches("[A-Za-z0-9_.*-]{1,80}");
            case "skript" ->
                    valor.matches("[A-Za-z0-9_]{1,32}(:[A-Za-z0-9_.-]{0,40})?");
            default -> true;
        };
    }

    /**
     * An unknown type, or any RuntimeException from the evaluator, counts as not passing.
     */
    public boolean passa(Jogador j, boolean usouAntes) {
        Avaliador avaliador;
        synchronized (TIPOS) {
            avaliador = TIPOS.get(tipo);
        }
        try {
            return avaliador != null && avaliador.passa(j, valor == null ? "" : valor, usouAntes);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public String texto() {
        return valor == null || valor.isEmpty() ? tipo : tipo + ":" + valor;
    }

    /**
     * Splits on commas or whitespace, lower-cases the type and keeps the value's case. Blank input
     * gives an empty list. The first bad token, or more than eight conditions, returns null with
     * the reason appended to erro.
     */
    public static List<Condicao> ler(String txt, StringBuilder erro) {
        List<Condicao> saida = new ArrayList<>();
        if (txt == null || txt.isBlank()) {
            return saida;
        }
        for (String parte : txt.trim().split("[,\\s]+")) {
            if (parte.isEmpty()) {
                continue;
            }
            int sep = parte.indexOf(':');
            Condicao c = new Condicao(
                    (sep < 0 ? parte : parte.substring(0, sep)).toLowerCase(Locale.ROOT),
                    sep < 0 ? "" : parte.substring(sep + 1));
            if (!c.valida()) {
                erro.append("condição inválida: ").append(parte);
                return null;
            }
            saida.add(c);
        }
        if (saida.size() > 8) {
            erro.append("no máximo 8 condições por código");
            return null;
        }
        return saida;
    }

    /**
     * Joins with single spaces, which ler splits on, so the output parses back.
     */
    public static String texto(List<Condicao> condicoes) {
        StringBuilder sb = new StringBuilder();
        if (condicoes != null) {
            for (Condicao c : condicoes) {
                sb.append(sb.length() == 0 ? "" : " ").append(c.texto());
            }
        }
        return sb.toString();
    }
}
