package com.dragonminez.champions.almas.cliente.fx.assinatura;

import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.phys.Vec3;

/**
 * <h2>{@link AlmaAssinaturaFx} — efeitos que a assinatura pode pedir.</h2>
 */
public interface AlmaAssinaturaFx {

    /** Pincel de luz. */
    DsDesenho.Pincel luz();

    /** Pincel de casca sólida. */
    DsDesenho.Pincel veu();

    /** Rajada pontual de faíscas. */
    void faiscas(Vec3 origem, int contagem, int cor, float tamanho);

    /** Toca um som pelo nome. */
    void som(String nome, Vec3 onde, float volume, float tom);

    /** Tremor de tela. */
    void tranco(float forca);

    /** Movimento reduzido ligado. */
    boolean reduzido();
}
