/*
 * Turns a fixed table of rows into fresh patrol points and adds to a configuration only those
 * whose id it lacks, returning how many were added. Each point's name is CHAVE plus its id and its
 * planet is empty. Setting the system property to "false" makes ligado report the defaults as off.
 */
package com.dragonminez.champions.mundo.patrulha;

import java.util.ArrayList;
import java.util.List;

/**
 * Pontos padrão da Patrulha. O {@link #completar} acrescenta à configuração só os que faltam (por
 * id). Desligável por propriedade: {@code -Ddragonminez.champions.patrulha.pontosPadrao=false}.
 */
final class PatrulhaPontosPadrao {

    static final String PROPRIEDADE = "dragonminez.champions.patrulha.pontosPadrao";

    private static final String TERRA = "minecraft:survival_smp";
    private static final String NAMEK = "dragonminez:namek";
    /**
     * MAIOR splits into both "maior" and "menor", so those points accept both classes; MENOR gives
     * only "menor".
     */
    private static final String MAIOR = "maior,menor", MENOR = "menor";
    static final String CHAVE = "mundo.patrulha.ponto.";

    /** {id, dimensão, x, y, z, classes} */
    private static final Object[][] PONTOS = {
            {"pat_terra_01", TERRA, -3351.5, 73, -2231.5, MAIOR},
            {"pat_terra_02", TERRA, -1943.5, 69, -3319.5, MAIOR},
            {"pat_terra_03", TERRA, 1800.5, 72, -3383.5, MAIOR},
            {"pat_terra_04", TERRA, 3336.5, 103, 1384.5, MENOR},
            {"pat_terra_05", TERRA, 2920.5, 80, 2120.5, MENOR},
            {"pat_terra_06", TERRA, 2536.5, 70, 3400.5, MAIOR},
            {"pat_terra_07", TERRA, 488.5, 64, 3432.5, MAIOR},
            {"pat_terra_08", TERRA, -2711.5, 87, 3784.5, MENOR},
            {"pat_namek_01", NAMEK, -279.5, 72, -471.5, MENOR},
            {"pat_namek_02", NAMEK, 1128.5, 65, 72.5, MAIOR},
            {"pat_namek_03", NAMEK, 1032.5, 73, 872.5, MENOR},
            {"pat_namek_04", NAMEK, 296.5, 71, 872.5, MENOR},
            {"pat_namek_05", NAMEK, 40.5, 78, 616.5, MENOR},
            {"pat_namek_06", NAMEK, -887.5, 65, 424.5, MENOR},
    };

    private PatrulhaPontosPadrao() {
    }

    static boolean ligado() {
        // Any value except "false" (case and surrounding spaces ignored), including no property at
        // all, keeps the defaults on.
        return !"false".equalsIgnoreCase(System.getProperty(PROPRIEDADE, "true").trim());
    }

    /**
     * Builds new lists and Ponto objects on each call, so changes made through a configuration
     * never touch the table.
     */
    static List<PatrulhaConfig.Ponto> lista() {
        List<PatrulhaConfig.Ponto> l = new ArrayList<>();
        for (Object[] linha : PONTOS) {
            PatrulhaConfig.Ponto ponto = new PatrulhaConfig.Ponto();
            ponto.id = (String) linha[0];
            ponto.nome = CHAVE + ponto.id;
            ponto.dim = (String) linha[1];
            // Read through Number because the table mixes doubles with integers such as the y
            // values.
            ponto.x = ((Number) linha[2]).doubleValue();
            ponto.y = ((Number) linha[3]).doubleValue();
            ponto.z = ((Number) linha[4]).doubleValue();
            ponto.planeta = "";
            // Wrapped in an ArrayList so the classes can be changed later, which the List.of
            // result would not allow.
            ponto.classes = new ArrayList<>(List.of(((String) linha[5]).split(",")));
            l.add(ponto);
        }
        return l;
    }

    /** Acrescenta os padrão que faltam (por id). Devolve quantos entraram. */
    static int completar(PatrulhaConfig config) {
        int n = 0;
        for (PatrulhaConfig.Ponto ponto : lista()) {
            // Matching is by id only: an existing point with that id is kept even if its data
            // differs, and a second call adds nothing.
            if (config.ponto(ponto.id) == null) {
                config.pontos.add(ponto);
                n++;
            }
        }
        return n;
    }
}
