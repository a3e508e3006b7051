package com.dragonminez.champions.bossfight.client;

/** Ponte de acesso ao estado da música e da cena da luta. */
public final class MusicaCombatePonte {

    /**
     * Static access only. Each method delegates on every call, with nothing cached.
     */
    private MusicaCombatePonte() {}

    /** True se a música da luta deste boss está tocando agora. */
    public static boolean musicaTocando() {
        return BossFightMusica.tocando();
    }

    /** True se a cena da luta está ativa. */
    public static boolean cenaAtiva() {
        return BossCena.ativa();
    }

}
