/*
 * Keeps, for each attacker UUID, the moment a window ends, with a null attacker stored under
 * SEM_DONO. marcar sets that end as agora plus a count, and quadros reads how much is left at a
 * later agora. podar drops entries that have run out, so the map does not keep growing.
 */
package com.dragonminez.champions.bosses.multidao;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public final class JanelaAtacante {
    public static final UUID SEM_DONO = new UUID(0L, 0L);
    private final Map<UUID, Long> fim = new HashMap<>();

    public int quadros(UUID atacante, long agora) {
        Long f = fim.get(atacante == null ? SEM_DONO : atacante);
        if (f == null) {
            return 0;
        }
        // Example: an end of 120 read at agora 100 gives 20, and at 120 or later it gives 0. A gap
        // past Integer.MAX_VALUE is capped at that value before the cast.
        long resta = f - agora;
        if (resta <= 0L) {
            return 0;
        }
        if (resta >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) resta;
    }

    public void marcar(UUID atacante, long agora, int quadros) {
        UUID chave = atacante == null ? SEM_DONO : atacante;
        // A zero or negative count clears the attacker's window instead of storing an end at or
        // before agora.
        if (quadros <= 0) {
            fim.remove(chave);
            return;
        }
        fim.put(chave, agora + quadros);
    }

    public void podar(long agora) {
        Iterator<Map.Entry<UUID, Long>> it = fim.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() <= agora) {
                it.remove();
            }
        }
    }

    public int tamanho() {
        return fim.size();
    }
}
