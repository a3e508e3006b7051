package com.dragonminez.champions.bosses.executor;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Executor Apagado: so o corpo do Executor, sem IA propria. */
public class ExecutorApagadoEntity extends DBSagasEntity {

    /** Escala do corpo. */
    public static final float ESCALA = 1.1F;

    /**
     * The factory registered in ExecutorEntidades builds this body, so the constructor must keep
     * this (EntityType, Level) signature.
     */
    public ExecutorApagadoEntity(EntityType<? extends Monster> type, Level world) {
        super(type, world);
        // Fica no chao, nao voa.
        this.setCanFly(false);
        this.setDBZStyle(3);
        this.setScaleVal(ESCALA);
        // Estatico: sem velocidade e sem recuo ao apanhar.
        this.m_21051_(Attributes.f_22279_).m_22100_(0.0D);
        this.m_21051_(Attributes.f_22278_).m_22100_(1.0D);
    }

    @Override
    public String getGeckolibModelName() {
        return "executor_apagado";
    }

    @Override
    protected void m_8099_() {
        // Sem IA: nao anda, nao ataca.
    }

    @Override
    protected EntityDimensions getCoreDimensions() {
        // Keep equal to the 0.9 by 1.7 size given to this type in ExecutorEntidades, or the hitbox
        // and the registered size disagree.
        return EntityDimensions.m_20395_(0.9F, 1.7F);
    }

}
