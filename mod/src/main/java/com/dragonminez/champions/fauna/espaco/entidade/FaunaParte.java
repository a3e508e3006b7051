package com.dragonminez.champions.fauna.espaco.entidade;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.entity.PartEntity;

/**
 * Uma parte do corpo de uma fauna grande. Cada parte tem tamanho e offset
 * próprios e repassa ao corpo o dano que recebe; quem a move é o corpo, em
 * posicionar().
 */
public class FaunaParte extends PartEntity<FaunaEspacoEntity> {

    public final int indice;
    public final CorpoDef.Parte def;
    /**
     * The size is fixed from the definition and never changes after construction.
     */
    private final EntityDimensions tamanho;

    public FaunaParte(FaunaEspacoEntity corpo, int indice, CorpoDef.Parte def) {
        super(corpo);
        this.indice = indice;
        this.def = def;
        this.tamanho = EntityDimensions.m_20395_(def.largura(), def.altura());
        // tamanho is assigned before this call, so any read of m_6972_ during it already sees the
        // part's size.
        this.m_6210_();
    }

    /**
     * Parts keep no synced or saved state of their own. Everything lives in the parent body.
     */
    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return tamanho;
    }

    @Override
    public boolean m_6087_() {
        // A part can be picked only while its body is alive.
        return getParent().m_6084_();
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_7306_(Entity outro) {
        // The part and its body count as the same entity.
        return this == outro || getParent() == outro;
    }

    @Override
    public boolean m_6469_(DamageSource fonte, float dano) {
        if (this.m_6673_(fonte)) {
            return false;
        }
        // Damage the part does not resist goes to the body together with the part that was hit.
        return getParent().ferirPelaParte(this, fonte, dano);
    }

    /** Reencaixa a parte na orientação atual do corpo. */
    void posicionar(double x, double y, double z, float yaw, float pitch) {
        // The part's offset is rotated by the body's yaw and pitch.
        double[] w = Orientacao.paraMundo(def.x(), def.y(), def.z(), yaw, pitch);
        double px = m_20185_(), py = m_20186_(), pz = m_20189_();
        // o offset do JSON marca o centro da parte; a posição da entidade é a base.
        // As posições anteriores recebem a posição antiga para a interpolação.
        this.m_6034_(x + w[0], y + w[1] - def.altura() / 2.0, z + w[2]);
        this.f_19790_ = px; this.f_19854_ = px;
        this.f_19791_ = py; this.f_19855_ = py;
        this.f_19792_ = pz; this.f_19856_ = pz;
    }
}
