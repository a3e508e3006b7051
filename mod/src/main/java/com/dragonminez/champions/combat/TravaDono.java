package com.dragonminez.champions.combat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class TravaDono {
    /**
     * jogador → tick em que a trava expira.
     */
    private final Map<UUID, Long> ate = new HashMap<>();

    /**
     * Avança a trava até $agora + ticks$ (vence a que já roda mais longa).
     */
    public void travar(UUID jogador, long agora, int ticks) {
        if (jogador == null || ticks <= 0) {
            return;
        }
        // Max keeps whichever expiry is later, so a shorter lock never cuts a longer one.
        this.ate.merge(jogador, agora + ticks, Math::max);
    }

    /**
     * Solta a trava na hora; devolve true se ela ainda estava ativa.
     */
    public boolean soltar(UUID jogador, long agora) {
        if (jogador == null) {
            return false;
        }
        Long antes = this.ate.remove(jogador);
        return antes != null && antes > agora;
    }

    /**
     * Ticks que faltam travados; $0 =$ livre.
     */
    public long falta(UUID jogador, long agora) {
        if (jogador == null || this.ate.isEmpty()) {
            return 0;
        }
        Long fim = this.ate.get(jogador);
        // Unknown or expired players give 0, even while a stale entry is still waiting for vencer.
        return fim == null ? 0 : Math.max(0, fim - agora);
    }

    /**
     * O maior tempo restante entre a trava informada em {@code antes} e a trava atual do jogador.
     */
    public int faltaDasDuas(UUID jogador, Long antes, long agora) {
        // antes is an absolute expiry tick. Example: antes 120, agora 100 and current expiry 110
        // give 20.
        long faltaAntes = antes == null ? 0 : Math.max(0, antes - agora);
        return (int) Math.max(faltaAntes, falta(jogador, agora));
    }

    /**
     * Expira as travas vencidas.
     */
    public void vencer(long agora) {
        if (!this.ate.isEmpty()) {
            // Removing through the values view drops the whole map entry.
            this.ate.values().removeIf(fim -> fim <= agora);
        }
    }

    public void esquecer(UUID jogador) {
        if (jogador != null) {
            this.ate.remove(jogador);
        }
    }

    public void limpar() {
        this.ate.clear();
    }
}
