/*
 * An entity whose seed, state and chutavel flag live in synced entity data, while its Dono
 * callback is a plain field that is not synced. Instances join the weak NO_CLIENTE set only when
 * m_9236_().m_5776_() is true and leave it on removal, so holders of that set see the current
 * ones. The entity never takes damage itself. Hits whose source entity is a ServerPlayer go to the
 * Dono, which decides the outcome.
 */
package com.dragonminez.champions.desafios.tematicas.rift;

import com.dragonminez.champions.desafios.conteudo.entidade.ObjetoDesafioEntity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DestrocoEntity extends ObjetoDesafioEntity {

    /**
     * These are the values stored in ESTADO, and new entities start at PARADO.
     */
    public static final byte PARADO       = 0, VOANDO = 1, REBATIDO = 2, SUMINDO = 3;

    private static final EntityDataAccessor<Integer> SEMENTE   = SynchedEntityData.m_135353_(DestrocoEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte>    ESTADO    = SynchedEntityData.m_135353_(DestrocoEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> CHUTAVEL  = SynchedEntityData.m_135353_(DestrocoEntity.class, EntityDataSerializers.f_135035_);

    private Dono dono;

    /**
     * Keys are held weakly, so membership alone does not keep an entity alive.
     */
    public static final Set<DestrocoEntity> NO_CLIENTE = Collections.newSetFromMap(new WeakHashMap<>());

    public static final double MEIA = 0.6;

    public DestrocoEntity(EntityType<? extends DestrocoEntity> tipo, Level nivel) {
        super(tipo, nivel);
    }

    @Override public void onAddedToWorld() {
        super.onAddedToWorld();
        if (m_9236_().m_5776_()) NO_CLIENTE.add(this);
    }

    @Override public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        NO_CLIENTE.remove(this);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(SEMENTE,  0);
        this.f_19804_.m_135372_(ESTADO,   PARADO);
        this.f_19804_.m_135372_(CHUTAVEL, true);
    }

    public int     semente()  { return this.f_19804_.m_135370_(SEMENTE); }
    public byte    estado()   { return this.f_19804_.m_135370_(ESTADO); }
    public boolean chutavel() { return this.f_19804_.m_135370_(CHUTAVEL); }

    public void definirSemente(int s)   { this.f_19804_.m_135381_(SEMENTE, s); }
    /**
     * These setters write only on change, whereas definirSemente writes every time.
     */
    public void definirEstado(byte e)   { if (estado() != e)    this.f_19804_.m_135381_(ESTADO,  e); }
    public void definirChutavel(boolean b) { if (chutavel() != b) this.f_19804_.m_135381_(CHUTAVEL, b); }

    /**
     * Because the field is not synced, it stays null on any side where it was never set.
     */
    public void dono(Dono d)            { this.dono = d; }
    public Dono dono()                  { return this.dono; }

    // Never takes damage; player hits are only forwarded to the owner on the server.
    @Override
    public boolean m_6469_(DamageSource origem, float quantia) {
        if (m_9236_().m_5776_()) return false;
        // This needs a non-null source whose m_7639_() is a ServerPlayer, plus an owner. A
        // RuntimeException thrown by the owner is swallowed, so the call still returns false.
        if (origem != null && origem.m_7639_() instanceof ServerPlayer jogador && dono != null) {
            try { dono.atingido(this, jogador, origem); } catch (RuntimeException ignorado) { }
        }
        return false;
    }

    @Override public boolean m_6673_(DamageSource origem) { return false; }
    @Override public void    m_6667_(DamageSource origem) { }
    @Override public boolean m_20068_()                   { return true; }

    /**
     * The callback receives the entity, the hitting player and the damage source.
     */
    public interface Dono {
        void atingido(DestrocoEntity d, ServerPlayer quem, DamageSource origem);
    }
}
