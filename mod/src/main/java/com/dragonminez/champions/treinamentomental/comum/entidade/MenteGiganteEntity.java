package com.dragonminez.champions.treinamentomental.comum.entidade;

import com.dragonminez.champions.treinamentomental.servidor.TmServico;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * O vilão gigante do treino mental. Com a cauda exposta ({@link #F_CAUDA}), um golpe vindo de trás
 * acerta a cauda: conta para o corte e, no mesmo tique, o dano ganha o multiplicador da cauda.
 */
public class MenteGiganteEntity extends MenteVilaoEntity {

    /** O tique do mundo do último golpe na cauda; -1 sem golpe. */
    private long golpeNaCaudaEm = -1L;

    public MenteGiganteEntity(EntityType<? extends MenteGiganteEntity> tipo, Level level) {
        super(tipo, level);
    }

    /** Se o golpe deste tique acertou a cauda exposta. */
    public boolean golpeNaCauda(long tick) {
        return this.temFlag(F_CAUDA) && this.golpeNaCaudaEm == tick;
    }

    /** O atacante está atrás do corpo (do lado oposto à frente). */
    private boolean deTras(Entity atacante) {
        Vec3 frente = Vec3.m_82498_(0, this.f_20883_);
        Vec3 ate = atacante.m_20182_().m_82546_(this.m_20182_());
        return frente.f_82479_ * ate.f_82479_ + frente.f_82481_ * ate.f_82481_ < 0.0;
    }

    @Override
    public boolean m_6469_(DamageSource fonte, float quanto) {
        if (!this.m_9236_().m_5776_() && this.temFlag(F_CAUDA) && fonte != null
                && fonte.m_7639_() != null && this.deTras(fonte.m_7639_())) {
            // Marked before the damage runs, so the hurt handlers of this tick see the tail hit.
            this.golpeNaCaudaEm = this.m_9236_().m_46467_();
            TmServico.caudaAtingida(this, fonte);
        }
        return super.m_6469_(fonte, quanto);
    }
}
