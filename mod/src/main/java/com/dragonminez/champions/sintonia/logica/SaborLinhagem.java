/*
 * Reads four 5-bit branch fields packed into a bitmask and grants the lineage Selo bonus for the
 * strongest branch or branches. It maps "<materia>.<ramo>" to a Selo id through the config.
 */
package com.dragonminez.champions.sintonia.logica;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

public final class SaborLinhagem {

    private SaborLinhagem() {
    }

    private static final int BITS = 5;


    /**
     * Branch r occupies bits 5r to 5r+4, and the count is its number of set bits; 0b1011 shifted
     * left by 5 gives 3 for branch 1.
     */
    public static int nos(long bitmask, int ramo) {
        return Long.bitCount((bitmask >>> (ramo * BITS)) & ((1L << BITS) - 1));
    }


    /**
     * Returns an empty set when the feature is off, there is no bonus or materia, or the strongest
     * branch is below nosMin. On a tie, "nenhum" grants nothing, "menorindice" takes the lowest
     * branch, and any other value grants every tied branch.
     */
    public static Set<Selo> selos(String materia, long bitmask, SintoniaConfig config) {
        Set<Selo> ativos = EnumSet.noneOf(Selo.class);
        SintoniaConfig.Linhagem L = config.linhagem;
        if (!L.ativo || L.bonus <= 0.0 || materia == null || materia.isEmpty()) {
            return ativos;
        }
        int nosAlvo = 0;
        for (int r = 0; r < 4; r++) {
            nosAlvo = Math.max(nosAlvo, nos(bitmask, r));
        }
        if (nosAlvo < L.nosMin) {
            return ativos;
        }
        int cheios = 0;
        for (int r = 0; r < 4; r++) {
            if (nos(bitmask, r) == nosAlvo) {
                cheios++;
            }
        }
        String empate = L.empate.toLowerCase(Locale.ROOT);
        if (cheios > 1 && empate.equals("nenhum")) {
            return ativos;
        }
        for (int r = 0; r < 4; r++) {
            if (nos(bitmask, r) != nosAlvo) {
                continue;
            }
            // chave em ramos: "<materia>.<ramo>"; id de selo desconhecido é ignorado
            Selo s = Selo.porId(L.ramos.get(materia.toLowerCase(Locale.ROOT) + "." + r));
            if (s != null) {
                ativos.add(s);
            }
            if (empate.equals("menorindice")) {
                break;
            }
        }
        return ativos;
    }


    /**
     * The first branch to reach the maximum wins ties. The result is -1 when every branch is empty
     * or the best is below nosMin.
     */
    public static int ramoVencedor(long bitmask, SintoniaConfig config) {
        int melhor = 0, vencedor = -1;
        for (int r = 0; r < 4; r++) {
            int n = nos(bitmask, r);
            if (n > melhor) {
                melhor = n;
                vencedor = r;
            }
        }
        return melhor >= config.linhagem.nosMin ? vencedor : -1;
    }
}
