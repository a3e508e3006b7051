package com.dragonminez.champions.desafios.conteudo.entidade;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Esfera escoltada no desafio. Sincroniza integridade, se está andando e se está ameaçada,
 * e anda até um alvo passo a passo.
 */
public class EsferaEscoltaEntity extends ObjetoDesafioEntity {

    private static final EntityDataAccessor<Float> INTEGRIDADE = SynchedEntityData.m_135353_(EsferaEscoltaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> ANDANDO = SynchedEntityData.m_135353_(EsferaEscoltaEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> AMEACADA = SynchedEntityData.m_135353_(EsferaEscoltaEntity.class, EntityDataSerializers.f_135035_);

    public EsferaEscoltaEntity(EntityType<? extends EsferaEscoltaEntity> tipo, Level level) {
        super(tipo, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(INTEGRIDADE, 1.0F); // começa íntegra
        this.f_19804_.m_135372_(ANDANDO, false);
        this.f_19804_.m_135372_(AMEACADA, false);
    }

    /** Integridade da Esfera (0 a 1). 1 = íntegra. */
    public float integridade() { return this.f_19804_.m_135370_(INTEGRIDADE); }

    /** A Esfera está andando. */
    public boolean andando() { return this.f_19804_.m_135370_(ANDANDO); }

    /** A Esfera está ameaçada. */
    public boolean ameacada() { return this.f_19804_.m_135370_(AMEACADA); }

    /**
     * Same clamp as the crystal, so 1.3 becomes 1 and -0.2 becomes 0. Tiny changes are skipped
     * unless the value is 0 or 1.
     */
    public void definirIntegridade(float valor) {
        float limitado = Math.max(0.0F, Math.min(1.0F, valor));
        if (Math.abs(limitado - this.integridade()) > 0.0001F
                || limitado == 0.0F || limitado == 1.0F) { // os extremos sempre passam: é estado visual
            this.f_19804_.m_135381_(INTEGRIDADE, limitado);
        }
    }

    public void definirAndando(boolean v) {
        if (v != this.andando()) {
            this.f_19804_.m_135381_(ANDANDO, v);
        }
    }

    public void definirAmeacada(boolean v) {
        if (v != this.ameacada()) {
            this.f_19804_.m_135381_(AMEACADA, v);
        }
    }

    /**
     * Anda um passo até o alvo, posicionando a entidade diretamente, sem física.
     * Devolve true quando chegou (ou o alvo é nulo). O yaw segue a direção do passo.
     */
    public boolean andarAte(Vec3 alvo, double passo) {
        // A null target counts as arrived, so a caller looping until true stops at once.
        if (alvo == null) return true;
        Vec3 aqui = this.m_20182_();
        Vec3 deslocamento = alvo.m_82546_(aqui);
        double dist = deslocamento.m_82553_();
        // Within passo plus 0.001 it snaps exactly onto the target, so float drift cannot leave it
        // just short. The yaw is kept and the pitch reset to 0.
        if (dist <= passo + 0.001) {
            this.m_7678_(alvo.f_82479_, alvo.f_82480_, alvo.f_82481_, this.m_146908_(), 0.0F);
            return true;
        }
        // It moves exactly passo along the straight line. From 10 blocks away with passo 0.5 it
        // lands 9.5 away.
        Vec3 novo = aqui.m_82549_(deslocamento.m_82490_(passo / dist));
        // A step toward +z gives a yaw of 0, toward -x gives 90 and toward +x gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-deslocamento.f_82479_, deslocamento.f_82481_));
        this.m_7678_(novo.f_82479_, novo.f_82480_, novo.f_82481_, yaw, 0.0F);
        return false;
    }

    /**
     * Every escorted sphere reports true, and the base class decides what that blocks.
     */
    @Override
    protected boolean imune() { return true; }
}
