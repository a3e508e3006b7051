package com.dragonminez.champions.bosses.recorte;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * O boneco de papel que o Recorte solta: plano como o corpo, então o que vem de lado passa direto.
 * Tem uma de {@link #VARIANTES} caras.
 */
public class RecorteBonecoEntity extends DBSagasEntity {

    /** Quantas caras o boneco tem. */
    public static final int VARIANTES = 3;

    private static final EntityDataAccessor<Integer> VARIANTE =
            SynchedEntityData.m_135353_(RecorteBonecoEntity.class, EntityDataSerializers.f_135028_);

    public RecorteBonecoEntity(EntityType<? extends Monster> tipo, Level nivel) {
        super(tipo, nivel);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(VARIANTE, 0);
    }

    public int variante() {
        return this.f_19804_.m_135370_(VARIANTE);
    }

    /** Dá a volta nas caras: com 3, 5 vira 2. */
    public void variante(int v) {
        this.f_19804_.m_135381_(VARIANTE, Math.floorMod(v, VARIANTES));
    }

    /**
     * O que vem pelo vetor (vx, vy, vz) passa direto quando chega de lado, com o mesmo corte de
     * lado do corpo ({@link RecorteAjustes#ladoGraus}).
     */
    public boolean passaDireto(double vx, double vy, double vz) {
        return RecorteCorpoEntity.deLado(vx, vy, vz, this.m_146908_(), RecorteAjustes.atuais().ladoGraus);
    }
}
