package com.dragonminez.champions.multidao.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Ordem pura: party primeiro, depois clã, depois o resto; dentro de cada grupo, pelo peso. */
public final class MultidaoOrdem {

    public static final int GRUPO = 0;
    public static final int CLA = 1;
    public static final int OUTROS = 2;

    private MultidaoOrdem() { }

    /** {@code grupo}: 0 = party ativa, 1 = mesmo clã, 2 = estranho. */
    public record Candidato(int id, double d2, boolean atras, boolean eraCompleto, int grupo) { }

    /** Distância ao quadrado, penalizada atrás da câmera e aliviada para quem já era completo. */
    public static double peso(Candidato c) {
        // Example: d2 100 behind the camera gives 400, and 300 if the player was already full.
        double custo = c.d2();
        if (c.atras()) custo *= 4.0;
        if (c.eraCompleto()) custo *= 0.75;
        return custo;
    }

    public static List<Integer> escolher(List<Candidato> candidatos, int vagas) {
        // Sorts a copy, so the caller's list keeps its order.
        List<Candidato> ordenados = new ArrayList<>(candidatos);
        // Group sorts first, so any party member beats any stranger whatever the distance. Id
        // breaks ties so the result is deterministic.
        ordenados.sort(Comparator
                .comparingInt(Candidato::grupo)
                .thenComparingDouble(MultidaoOrdem::peso)
                .thenComparingInt(Candidato::id));

        List<Integer> escolhidos = new ArrayList<>();
        // Zero or negative vagas gives an empty list.
        for (int i = 0; i < ordenados.size() && i < Math.max(0, vagas); i++) {
            escolhidos.add(ordenados.get(i).id());
        }
        return escolhidos;
    }
}
