package com.dragonminez.champions.invasao.cliente.hud;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Seleção (pura) dos pinos: entre os candidatos, cada TIPO tem um teto e o total é limitado, tudo por
 * ordem de PRIORIDADE (relíquia > traidor > aliado > demais) e, dentro do tipo, do mais perto ao mais longe.
 */
public final class InvasaoPinos {

    /**
     * Stateless helpers only.
     */
    private InvasaoPinos() {}

    /** Teto TOTAL de pinos. */
    public static final int MAX = 8;

    /**
     * Candidato já projetado. {@code tipo} = {@code reliquia/traidor/aliado/farol/canhao};
     * {@code dist} ordena os candidatos do mesmo tipo.
     */
    public record Candidato(String tipo, String nome, int cor, int corTexto,
                            double x, double y, double z, double dist) {}

    /** Prioridade do tipo; desconhecido vem DEPOIS de todos. */
    static int prioridade(String tipo) {
        // tipo must not be null: a String switch throws NullPointerException on null.
        return switch (tipo) {
            case "reliquia" -> 0;
            case "traidor" -> 1;
            case "aliado" -> 2;
            default -> 3;
        };
    }

    /** Teto POR TIPO (no máximo uma relíquia). */
    static int teto(String tipo) {
        return switch (tipo) {
            case "reliquia" -> 1;
            case "traidor", "aliado", "farol", "canhao" -> 3;
            // A cap of 0 means unknown types are never chosen, however close they are.
            default -> 0;   // tipo desconhecido não entra
        };
    }

    /**
     * Escolhe os pinos: ordena por (prioridade do tipo, dist crescente), aplica o teto por tipo e
     * corta no {@link #MAX} total.
     */
    public static List<Candidato> escolher(List<Candidato> cs) {
        // The list is copied so the caller's order is left untouched. List.sort is stable, so ties
        // keep their input order.
        List<Candidato> l = new ArrayList<>(cs);
        l.sort(Comparator.comparingInt((Candidato c) -> prioridade(c.tipo()))
                .thenComparingDouble(Candidato::dist));
        Map<String, Integer> conta = new HashMap<>();
        List<Candidato> out = new ArrayList<>();
        for (Candidato c : l) {
            // The caps alone allow more than MAX. For example, 1 relíquia + 3 traidores + 3
            // aliados = 7 leaves one slot for the nearest farol or canhão.
            if (out.size() >= MAX) break;
            int n = conta.getOrDefault(c.tipo(), 0);
            // A type that is full is skipped, but later types are still considered.
            if (n >= teto(c.tipo())) continue;
            conta.put(c.tipo(), n + 1);
            out.add(c);
        }
        return out;
    }

    /**
     * Posição do pino na tela ({@code [x, y]}): prende {@code (sx, sy)} às margens da tela e, se o pino
     * cruzar o retângulo da mira ({@code [x, y, w, h]}), sobe-o para logo acima dela.
     */
    public static int[] naTela(double sx, double sy, int w, int h, int[] mira,
                               int alturaPino, int larguraPino) {
        int meia = larguraPino / 2 + 1;  // meia largura do pino, com folga
        // Example: w = 400 and larguraPino = 60 give meia 31, xMin 40 and xMax 360.
        int xMin = Math.max(40, 8 + meia), xMax = Math.min(w - 40, w - 8 - meia);
        // On a narrow screen where xMax < xMin, the inner max pins x to xMin.
        int x = (int) Math.round(Math.max(xMin, Math.min(Math.max(xMin, xMax), sx)));
        int y = (int) Math.round(Math.max(30, Math.min(h - 40, sy)));
        if (mira != null) {
            // The pin's top edge sits 7 px above y.
            int top = y - 7, bot = top + alturaPino;
            boolean cruzaX = x + meia > mira[0] && x - meia < mira[0] + mira[2];
            // The new y puts the pin's bottom 3 px above the top of the mira. It is not clamped
            // again, so it can end up above 30.
            if (cruzaX && top < mira[1] + mira[3] && bot > mira[1]) {
                // sobreposição com a mira: o pino vai para cima dela, com 3px de folga
                y = mira[1] - alturaPino + 7 - 3;
            }
        }
        return new int[]{x, y};
    }
}
