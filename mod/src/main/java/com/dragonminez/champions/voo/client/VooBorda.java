package com.dragonminez.champions.voo.client;

/**
 * Borda de um botao: gera um pedido ao apertar, desde que o botao tenha ficado solto pelo
 * menos {@code debounceMs} antes. Depois de suspensa, so volta a valer apos uma solta.
 */
final class VooBorda {
    private final long debounceMs;
    private boolean down;
    /** Travada ate o botao ser solto. */
    private boolean blocked = true;
    /** Pedido de borda ainda nao consumido. */
    private boolean pending;
    private long releasedAt = Long.MIN_VALUE / 4;

    VooBorda(long debounceMs) { this.debounceMs = debounceMs; }

    /** Descarta qualquer pedido colado e trava ate a solta. */
    void suspend() { pending = false; down = false; blocked = true; }

    /** Atualiza com o estado atual do botao. */
    void update(boolean pressed, long now) {
        // While blocked, presses are ignored. The first release unblocks and starts the debounce
        // window from that moment.
        if (blocked) {
            if (!pressed) { blocked = false; releasedAt = now; }
            return;
        }
        if (pressed == down) return;
        down = pressed;
        if (!pressed) releasedAt = now;
        else if (now - releasedAt >= debounceMs) pending = true;
    }

    /** Botao apertado e nao travado. */
    boolean held() { return down && !blocked; }

    /** Devolve e limpa o pedido pendente. */
    boolean consume() { boolean r = pending; pending = false; return r; }
}
