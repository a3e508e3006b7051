/*
 * A ki projectile entity with a synced level and type that hits and damages nothing. On the server
 * it removes itself on the tick where ArmasServico.espelhoVivo no longer returns true for it.
 */
package com.dragonminez.champions.armas.servidor;

import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class ArmasCrescente extends AbstractKiProjectile {

    /**
     * Both synced ints start at 0 and are set on the server through ajustar, so clients can read
     * them through nivel() and tipo().
     */
    private static final EntityDataAccessor<Integer> NIVEL = SynchedEntityData.m_135353_(ArmasCrescente.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> TIPO = SynchedEntityData.m_135353_(ArmasCrescente.class, EntityDataSerializers.f_135028_);

    int indice = -1;
    int geracao = -1;
    boolean removidaPeloServico;

    public ArmasCrescente(EntityType<? extends Projectile> tipo, Level nivel) {
        super(tipo, nivel);
        // Turns gravity off for the entity.
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(NIVEL, 0);
        this.f_19804_.m_135372_(TIPO, 0);
    }

    public int tipo() {
        return this.f_19804_.m_135370_(TIPO);
    }

    public int nivel() {
        return this.f_19804_.m_135370_(NIVEL);
    }

    /**
     * Updates both synced values and the projectile size together.
     */
    void ajustar(int nivel, int tipo, float tamanho) {
        this.f_19804_.m_135381_(NIVEL, nivel);
        this.f_19804_.m_135381_(TIPO, tipo);
        this.setSize(tamanho);
    }

    /**
     * With zero hits, no damage and no entity allowed as a target, the projectile never hits
     * anything.
     */
    @Override public int getMaxHits() { return 0; }

    @Override public AbstractKiProjectile.ClashRole getClashRole() { return AbstractKiProjectile.ClashRole.MINOR; }

    @Override public boolean shouldDamage(Entity alvo) { return false; }

    @Override protected boolean m_5603_(Entity alvo) { return false; }

    public boolean m_142391_() { return false; }

    @Override
    public void m_8119_() {
        this.m_6075_();
        // No servidor, some quando o serviço já não a acompanha
        if (!this.m_9236_().f_46443_ && !ArmasServico.espelhoVivo(this)) {
            this.m_146870_();
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); }
}
