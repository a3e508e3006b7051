/*
 * An entity whose star count, state, carrier and guardian ids, progress, pedestal position and
 * flag bits all live in synced entity data. Several setters skip the write when the value is
 * unchanged. Instances join the weak NO_CLIENTE set only when m_9236_().m_5776_() is true and
 * leave it on removal. imune returns true, and on the server each m_8119_ tick repositions a
 * sphere in state CARREGADA relative to its portador entity.
 */
package com.dragonminez.champions.desafios.tematicas.rift;

import com.dragonminez.champions.desafios.conteudo.entidade.ObjetoDesafioEntity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EsferaGuardiaoEntity extends ObjetoDesafioEntity {

    /**
     * These are the values stored in ESTADO, and new spheres start at PEDESTAL.
     */
    public static final byte PEDESTAL = 0, CARREGADA = 1, PASSE = 2, ROLANDO = 3;

    /**
     * Each value is a single bit in the MARCAS byte, read by marca and changed by definirMarca, so
     * the bits can be set independently.
     */
    public static final int M_DORMENTE = 1, M_DESPERTO = 2, M_ALTO = 4;

    public static final double MEIA = 0.4;

    private static final EntityDataAccessor<Byte>    ESTRELAS = SynchedEntityData.m_135353_(EsferaGuardiaoEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte>    ESTADO   = SynchedEntityData.m_135353_(EsferaGuardiaoEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> PORTADOR = SynchedEntityData.m_135353_(EsferaGuardiaoEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> GUARDIAO = SynchedEntityData.m_135353_(EsferaGuardiaoEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float>   PROGRESSO= SynchedEntityData.m_135353_(EsferaGuardiaoEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float>   PX       = SynchedEntityData.m_135353_(EsferaGuardiaoEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float>   PY       = SynchedEntityData.m_135353_(EsferaGuardiaoEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float>   PZ       = SynchedEntityData.m_135353_(EsferaGuardiaoEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Byte>    MARCAS   = SynchedEntityData.m_135353_(EsferaGuardiaoEntity.class, EntityDataSerializers.f_135027_);

    public static final Set<EsferaGuardiaoEntity> NO_CLIENTE = Collections.newSetFromMap(new WeakHashMap<>());

    public EsferaGuardiaoEntity(EntityType<? extends EsferaGuardiaoEntity> tipo, Level nivel) {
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
        this.f_19804_.m_135372_(ESTRELAS,  (byte) 3);
        this.f_19804_.m_135372_(ESTADO,    PEDESTAL);
        // Both entity ids default to -1 until definirEstado or definirGuardiao sets them.
        this.f_19804_.m_135372_(PORTADOR,  -1);
        this.f_19804_.m_135372_(GUARDIAO,  -1);
        this.f_19804_.m_135372_(PROGRESSO, 0.0f);
        this.f_19804_.m_135372_(PX, 0.0f);
        this.f_19804_.m_135372_(PY, 0.0f);
        this.f_19804_.m_135372_(PZ, 0.0f);
        this.f_19804_.m_135372_(MARCAS, (byte) 0);
    }

    public int     estrelas()   { return this.f_19804_.m_135370_(ESTRELAS); }
    public byte    estado()     { return this.f_19804_.m_135370_(ESTADO); }
    public int     portador()   { return this.f_19804_.m_135370_(PORTADOR); }
    public int     guardiao()   { return this.f_19804_.m_135370_(GUARDIAO); }
    public float   progresso()  { return this.f_19804_.m_135370_(PROGRESSO); }

    public Vec3 pedestal() {
        return new Vec3(this.f_19804_.m_135370_(PX),
                        this.f_19804_.m_135370_(PY),
                        this.f_19804_.m_135370_(PZ));
    }

    public boolean marca(int bit) {
        return (this.f_19804_.m_135370_(MARCAS) & bit) != 0;
    }

    /**
     * The value is clamped to 1..7 before narrowing to a byte, so 0 stores 1 and 9 stores 7.
     */
    public void definirEstrelas(int n)  { this.f_19804_.m_135381_(ESTRELAS, (byte) Math.max(1, Math.min(7, n))); }
    public void definirEstado(byte s, int portador) {
        if (estado()   != s)        this.f_19804_.m_135381_(ESTADO,   s);
        if (portador() != portador) this.f_19804_.m_135381_(PORTADOR, portador);
    }
    public void definirGuardiao(int g)  { if (guardiao() != g)        this.f_19804_.m_135381_(GUARDIAO,  g); }
    // Only syncs changes above 1%, except the end values 0 and 1.
    public void definirProgresso(float p) {
        float q = Math.max(0.0f, Math.min(1.0f, p));
        // With 0.50 stored, 0.505 is skipped and 0.52 is written. Inputs below 0 or above 1 clamp
        // to an end value and are then written every time.
        if (Math.abs(q - progresso()) > 0.01f || q == 0f || q == 1f) this.f_19804_.m_135381_(PROGRESSO, q);
    }
    public void definirPedestal(Vec3 p) {
        // Each coordinate is narrowed to float, so pedestal() returns the position only at float
        // precision.
        this.f_19804_.m_135381_(PX, (float) p.f_82479_);
        this.f_19804_.m_135381_(PY, (float) p.f_82480_);
        this.f_19804_.m_135381_(PZ, (float) p.f_82481_);
    }
    public void definirMarca(int bit, boolean acesa) {
        byte atual = this.f_19804_.m_135370_(MARCAS);
        // For example, atual 3 with M_ALTO turned on gives 7, and turning M_DORMENTE off then
        // gives 6.
        byte novo  = (byte) (acesa ? atual | bit : atual & ~bit);
        if (novo != atual) this.f_19804_.m_135381_(MARCAS, novo);
    }

    @Override protected boolean imune() { return true; }

    // On the server, a carried sphere follows above its carrier's head.
    @Override
    public void m_8119_() {
        super.m_8119_();
        // Position is driven only when m_9236_().m_5776_() is false and ESTADO is CARREGADA.
        if (m_9236_().m_5776_()) return;
        if (estado() != CARREGADA) return;
        Entity carrega = m_9236_().m_6815_(portador());
        // If the carrier is missing, or its m_6084_() is false, the sphere stays where it is.
        if (carrega == null || !carrega.m_6084_()) return;
        // The target is the carrier's m_20182_() raised by m_20206_() + 0.75 - MEIA, which is
        // m_20206_() + 0.35.
        Vec3 alvo = carrega.m_20182_().m_82520_(0, carrega.m_20206_() + 0.75 - MEIA, 0);
        // The sphere moves only when it is more than 0.01 away (squared distance 1.0E-4), keeping
        // m_146908_() and passing 0 as the last angle.
        if (alvo.m_82557_(m_20182_()) > 1.0E-4) m_7678_(alvo.f_82479_, alvo.f_82480_, alvo.f_82481_, m_146908_(), 0f);
    }
}
