/*
 * Decides which recorded echoes a player receives and at what detail level, and bounds the
 * resulting size. para keeps every echo of the player's own account at level MEU. It sorts the
 * rest by distance to the given point and gives the nearest corposPerto CORPO, the next riscosMax
 * RISCO, and drops the others. pontos and tamanhoMaximo turn levels into point counts for that
 * budget.
 */
package com.dragonminez.champions.bosses.relojoeiro;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class EcoOrcamento {

    public static final int PONTOS_MEU = 50;
    public static final int PONTOS_PERTO = 25;
    public static final int PONTOS_RISCO = 4;

    private EcoOrcamento() {}

    public enum Nivel { MEU, CORPO, RISCO }

    public record Eco(String conta, double x, double y, double z) {}

    public record Item(Eco eco, Nivel nivel) {}

    /**
     * Own echoes are kept without limit. Take corposPerto 2, riscosMax 1 and five others at
     * distances 1 to 5: the first two become CORPO, the third RISCO, and the last two are dropped.
     * With both limits at zero or below, only own echoes remain.
     */
    public static List<Item> para(String conta, double x, double y, double z,
                                  List<Eco> todos, int corposPerto, int riscosMax) {
        List<Item> itens = new ArrayList<>();
        List<Eco> outros = new ArrayList<>(todos.size());
        for (Eco e : todos) {
            if (e.conta().equals(conta)) {
                itens.add(new Item(e, Nivel.MEU));
            } else {
                outros.add(e);
            }
        }
        // Squared distance sorts in the same order as true distance and needs no square root.
        outros.sort(Comparator.comparingDouble(e -> distQuad(e, x, y, z)));
        int corpos = 0;
        int riscos = 0;
        for (Eco e : outros) {
            if (corpos < corposPerto) {
                itens.add(new Item(e, Nivel.CORPO));
                corpos++;
            } else if (riscos < riscosMax) {
                itens.add(new Item(e, Nivel.RISCO));
                riscos++;
            } else {
                break;
            }
        }
        return itens;
    }

    private static double distQuad(Eco e, double x, double y, double z) {
        double dx = e.x() - x;
        double dy = e.y() - y;
        double dz = e.z() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public static int pontos(Nivel n) {
        return switch (n) {
            case MEU -> PONTOS_MEU;
            case CORPO -> PONTOS_PERTO;
            case RISCO -> PONTOS_RISCO;
        };
    }

    /**
     * With corposPerto 2 and riscosMax 3, points are 50 + 50 + 12 = 112 and the per-echo term is 6
     * * 16 = 96. The result is 112 * 34 + 96 + 256 = 4160.
     */
    public static int tamanhoMaximo(int corposPerto, int riscosMax) {
        int pontos = PONTOS_MEU + corposPerto * PONTOS_PERTO + riscosMax * PONTOS_RISCO;
        int pontosDoEco = (1 + corposPerto + riscosMax) * 16;
        return pontos * 34 + pontosDoEco + 256;
    }
}
