package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.client.render.PortraitRenderContext;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Ponto unico de acesso ao desvio dos atores da intro ativa.
 */
public final class CenaAtores {
    private CenaAtores() {}

    /**
     * Desvio a somar na posicao desenhada do jogador. Null = sem intro ativa, sem jogador,
     * renderizacao de retrato ou falha ao calcular.
     */
    public static Vec3 desvio(AbstractClientPlayer jogador, float parcial) {
        // Read once into a local, so the null check and the call use the same intro.
        IntroAtiva intro = CenaCliente.intro;
        if (intro == null || jogador == null || PortraitRenderContext.active()) return null;
        // A failure gives null, so the player is drawn with no offset instead of breaking
        // rendering.
        try {
            return intro.desvio(jogador, parcial);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
