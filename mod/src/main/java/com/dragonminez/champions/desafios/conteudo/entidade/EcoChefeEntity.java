package com.dragonminez.champions.desafios.conteudo.entidade;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Eco de um chefe do desafio.
 */
public class EcoChefeEntity extends ChefeDesafioEntity {

    public EcoChefeEntity(EntityType<? extends EcoChefeEntity> tipo, Level level) {
        super(tipo, level);
    }

    /** Vida atual sobre a máxima, entre 0 e 1. */
    public float fracaoVida() {
        // A max health of zero or less yields 0 instead of dividing by it. For example 30 of 40
        // gives 0.75.
        float m = this.m_21233_();
        return m <= 0.0F ? 0.0F : Math.max(0.0F, Math.min(1.0F, this.m_21223_() / m));
    }
}
