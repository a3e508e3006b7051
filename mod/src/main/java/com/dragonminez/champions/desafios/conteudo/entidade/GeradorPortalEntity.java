/*
 * A portal generator whose only synced state is the "abrindo" flag, registered as false after the
 * parent's data. definirAbrindo writes it only when it differs from the stored value, and
 * abrindo() reads it back on either side.
 */
package com.dragonminez.champions.desafios.conteudo.entidade;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Gerador do portal. O único dado sincronizado é "abrindo".
 */
public class GeradorPortalEntity extends ObjetoDesafioEntity {

    private static final EntityDataAccessor<Boolean> ABRINDO = SynchedEntityData.m_135353_(GeradorPortalEntity.class, EntityDataSerializers.f_135035_);

    public GeradorPortalEntity(EntityType<? extends GeradorPortalEntity> tipo, Level level) {
        super(tipo, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Starts false, so a new generator reads as not opening until definirAbrindo(true) is
        // called.
        this.f_19804_.m_135372_(ABRINDO, false);
    }

    /** O portal está abrindo. */
    public boolean abrindo() { return this.f_19804_.m_135370_(ABRINDO); }

    public void definirAbrindo(boolean v) {
        if (v != this.abrindo()) {
            this.f_19804_.m_135381_(ABRINDO, v);
        }
    }
}
