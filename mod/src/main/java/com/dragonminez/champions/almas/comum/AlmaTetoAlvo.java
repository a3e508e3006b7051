package com.dragonminez.champions.almas.comum;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Teto por alvo: cada golpe no mesmo alvo dentro da janela vale um fator menor que o anterior.
 * Estado puramente em memória.
 */
public final class AlmaTetoAlvo {

    /** Golpes recebidos, por alvo (esvaziados à medida que a janela rola). */
    private final Map<UUID, ArrayDeque<Long>> golpes = new HashMap<>();

    /**
     * Registra um golpe desferido contra {@code alvo} no instante dado.
     *
     * @return o fator (entre 0 e 1) que o golpe vale: o primeiro na janela vale 1, cada
     *         golpe seguinte vale {@code fator} elevado ao número de golpes anteriores.
     *         {@code fator} fora de [0,1] é fixado lá; não finito vale 1.
     */
    public double registrar(UUID alvo, long agoraMs, long janelaMs, double fator) {
        if (alvo == null) {
            return 1.0;
        }
        // Pruning runs over every target before counting, so only hits within the window count.
        podar(agoraMs, janelaMs);
        ArrayDeque<Long> l = golpes.computeIfAbsent(alvo, u -> new ArrayDeque<>());
        int antes = l.size();
        l.addLast(agoraMs);
        // NaN and infinities count as 1. For example, fator 0.5 with two earlier hits gives 0.25.
        double f = Double.isFinite(fator) ? Math.max(0.0, Math.min(1.0, fator)) : 1.0;
        return antes == 0 ? 1.0 : Math.pow(f, antes);
    }

    /** Esquece os golpes recebidos há mais de {@code janelaMs} e remove os alvos sem golpes. */
    private void podar(long agoraMs, long janelaMs) {
        Iterator<ArrayDeque<Long>> it = golpes.values().iterator();
        while (it.hasNext()) {
            ArrayDeque<Long> l = it.next();
            // The oldest hit is at the front as long as agoraMs never goes backwards. A hit
            // exactly janelaMs old is kept.
            while (!l.isEmpty() && agoraMs - l.peekFirst() > janelaMs) {
                l.removeFirst();
            }
            if (l.isEmpty()) {
                it.remove();
            }
        }
    }

    /** Esquece tudo. */
    public void limpar() {
        golpes.clear();
    }

}
