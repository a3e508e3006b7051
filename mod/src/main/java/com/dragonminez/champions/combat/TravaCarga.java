package com.dragonminez.champions.combat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-player expiry tick of the charge lock, kept in a plain HashMap with no synchronization.
 */
public final class TravaCarga {
    /**
     * Duração da trava: 40 ticks = 2s.
     */
    public static final int TICKS = 40;

    private final Map<UUID, Long> ate = new HashMap<>();

    /**
     * Renova a trava até {@code agora + TICKS}; devolve true se não havia trava ativa.
     */
    public boolean renovar(UUID id, long agora) {
        if (id == null) {
            return false;
        }
        // Renewing always overwrites, even a lock that would have run longer. An expiry equal to
        // agora already counts as expired.
        Long antes = this.ate.put(id, agora + TICKS);
        return antes == null || antes <= agora;
    }

    /**
     * Solta a trava na hora; devolve true se ela ainda estava ativa.
     */
    public boolean soltar(UUID id, long agora) {
        if (id == null) {
            return false;
        }
        Long antes = this.ate.remove(id);
        return antes != null && antes > agora;
    }

    public boolean ativa(UUID id, long agora) {
        // Expired entries stay in the map until vencer, so the tick comparison decides.
        if (id == null || this.ate.isEmpty()) {
            return false;
        }
        Long a = this.ate.get(id);
        return a != null && a > agora;
    }

    /**
     * Expira as travas vencidas.
     */
    public void vencer(long agora) {
        if (!this.ate.isEmpty()) {
            // Removing through the values view drops the whole map entry.
            this.ate.values().removeIf(a -> a <= agora);
        }
    }

    /**
     * Esquece a trava do jogador.
     */
    public void esquecer(UUID id) {
        if (id != null) {
            this.ate.remove(id);
        }
    }

    public void limpar() {
        this.ate.clear();
    }

    public boolean vazia() {
        return this.ate.isEmpty();
    }
}
