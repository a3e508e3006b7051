package com.dragonminez.champions.natal.show.cliente;

import com.dragonminez.champions.natal.cliente.jogo.NatalClienteMenu;
import com.dragonminez.champions.natal.cliente.menu.NatalMenuConfig;
import com.dragonminez.champions.natal.show.comum.NsMixagem;

/**
 * Mixagem dos sons do show no cliente, com a pilha de prioridade por canal.
 */
public final class NsMixagemCliente {

    private NsMixagemCliente() {
    }

    /** A pilha de prioridade dos canais do show. */
    static final NsMixagem.Pilha PILHA = new NsMixagem.Pilha();

    /**
     * O volume de um som do show.
     *
     * @return o {@code volume} original quando a mixagem esta desligada (menu ou chave
     * {@code mixagem}); {@code 0} se a pilha barra o canal; senao o volume da mixagem com o
     * volume de efeitos do show.
     */
    public static float volume(String canal, float volume) {
        NatalMenuConfig mc;
        try {
            mc = NatalClienteMenu.config();
        } catch (RuntimeException | LinkageError ignorada) {
            // Without a readable menu config, mixing still runs with effects volume 1.0.
            mc = null;
        }
        // && binds tighter than ||, so mixing is off when the menu turns it off or the mixagem key
        // is off.
        if (mc != null && !mc.showMixagem || !NsChaves.ligado("mixagem")) {
            return volume;
        }
        if (!PILHA.pode(canal, System.nanoTime())) return 0f;
        return NsMixagem.volume(canal, volume, mc == null ? 1.0 : mc.showSfx);
    }
}
