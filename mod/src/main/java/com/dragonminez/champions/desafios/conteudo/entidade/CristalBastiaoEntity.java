/*
 * Drives the crystal's appearance through three synced values: integrity, pulsing and cracked.
 * m_8097_ registers their defaults after the parent's data, the definir* setters write new values,
 * and the getters read them back on either side. imune() is fixed to true.
 */
package com.dragonminez.champions.desafios.conteudo.entidade;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Cristal do desafio. Muda de aspecto por dados sincronizados: integridade, pulsação e rachadura.
 */
public class CristalBastiaoEntity extends ObjetoDesafioEntity {

    /**
     * Accessors keyed to this class, so the defaults for these three must be registered in m_8097_
     * below.
     */
    private static final EntityDataAccessor<Float> INTEGRIDADE = SynchedEntityData.m_135353_(CristalBastiaoEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> PULSANDO = SynchedEntityData.m_135353_(CristalBastiaoEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> RACHADO = SynchedEntityData.m_135353_(CristalBastiaoEntity.class, EntityDataSerializers.f_135035_);

    public CristalBastiaoEntity(EntityType<? extends CristalBastiaoEntity> tipo, Level level) {
        super(tipo, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(INTEGRIDADE, 1.0F); // começa inteiro e parado
        this.f_19804_.m_135372_(PULSANDO, false);
        this.f_19804_.m_135372_(RACHADO, false);
    }

    /** Integridade do cristal (0 a 1). */
    public float integridade() { return this.f_19804_.m_135370_(INTEGRIDADE); }

    /** O cristal está pulsando. */
    public boolean pulsando() { return this.f_19804_.m_135370_(PULSANDO); }

    /** O cristal está rachado. */
    public boolean rachado() { return this.f_19804_.m_135370_(RACHADO); }

    public void definirIntegridade(float valor) {
        // Clamps into 0 to 1, so 1.3 is stored as 1.0 and -0.2 as 0.0.
        float limitado = Math.max(0.0F, Math.min(1.0F, valor));
        // Small changes are dropped: going from 0.5 to 0.50005 writes nothing, while a value
        // clamped to 0.0 or 1.0 is written on every call.
        if (Math.abs(limitado - this.integridade()) > 0.0001F
                || limitado == 0.0F || limitado == 1.0F) { // os extremos sempre passam: é estado visual
            this.f_19804_.m_135381_(INTEGRIDADE, limitado);
        }
    }

    public void definirPulsando(boolean v) {
        // The flag is written only when it differs from the stored value.
        if (v != this.pulsando()) {
            this.f_19804_.m_135381_(PULSANDO, v);
        }
    }

    public void definirRachado(boolean v) {
        if (v != this.rachado()) {
            this.f_19804_.m_135381_(RACHADO, v);
        }
    }

    /**
     * Always reports true to the parent's immunity hook.
     */
    @Override
    protected boolean imune() { return true; }
}
