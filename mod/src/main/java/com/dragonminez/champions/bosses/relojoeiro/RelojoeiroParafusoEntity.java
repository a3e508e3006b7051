/*
 * Drives one animated piece of the Relojoeiro boss whose visible state comes from a single synced
 * boolean, DESCENDO. Package code changes it through descendo(boolean), and the GeckoLib
 * controller plays the descending or idle loop from it, switching to the held death clip once the
 * entity is dead. A "golpe" clip can be fired on top as a triggerable animation. On the client
 * every position update is also timestamped into trilha, while giro and regra are only held here
 * for other code. Death uses a fixed 28-tick countdown, and the overrides that take movement, push
 * or fall parameters do nothing.
 */
package com.dragonminez.champions.bosses.relojoeiro;

import com.dragonminez.champions.bosses.comum.anim.MolaCritica;
import com.dragonminez.champions.bosses.comum.anim.TrilhaTempo;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class RelojoeiroParafusoEntity extends Monster implements GeoEntity {
    /**
     * Starts as true in m_8097_, so a new piece shows the descending loop until package code
     * clears the flag.
     */
    private static final EntityDataAccessor<Boolean> DESCENDO = SynchedEntityData.m_135353_(RelojoeiroParafusoEntity.class, EntityDataSerializers.f_135035_);

    public static final String CONTROLE = "parafuso";
    public static final String GOLPE = "golpe";
    public static final String CLIPE_IDLE = "animation.parafuso.idle";
    public static final String CLIPE_DESCE = "animation.parafuso.desce";
    public static final String CLIPE_GOLPE = "animation.parafuso.golpe";
    public static final String CLIPE_MORRE = "animation.parafuso.morre";
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop(CLIPE_IDLE);
    private static final RawAnimation DESCE = RawAnimation.begin().thenLoop(CLIPE_DESCE);
    private static final RawAnimation CRAVA = RawAnimation.begin().thenPlay(CLIPE_GOLPE);
    private static final RawAnimation MORRE = RawAnimation.begin().thenPlayAndHold(CLIPE_MORRE);

    /**
     * Death length in ticks, counted in m_6153_ against f_20919_.
     */
    static final int MORRE_TIQUES = 28;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    ParafusoRegra regra;

    public final TrilhaTempo trilha = new TrilhaTempo();

    public final MolaCritica giro = new MolaCritica();

    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int passos, boolean teleporta) {
        // Samples are taken only on the client, keyed by wall-clock seconds (nanoTime divided by
        // 1e9), before the inherited handling of the same x, y, z and yaw.
        if (m_9236_().m_5776_()) trilha.amostra(System.nanoTime() / 1e9, x, y, z, yaw);
        super.m_6453_(x, y, z, yaw, pitch, passos, teleporta);
    }

    public RelojoeiroParafusoEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_21557_(true);
        this.f_21364_ = 0;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DESCENDO, true);
    }

    public boolean descendo() {
        return f_19804_.m_135370_(DESCENDO);
    }

    void descendo(boolean valor) {
        // Writes only when the value changes, so repeated calls with the same value leave the
        // synced entry alone.
        if (descendo() != valor) f_19804_.m_135381_(DESCENDO, valor);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The 4 is the transition length in ticks between clips; the death check comes first, so a
        // dead piece always holds MORRE whatever DESCENDO says.
        registrar.add(new AnimationController<>(this, CONTROLE, 4, state -> {
            if (this.m_21224_()) return state.setAndContinue(MORRE);
            return state.setAndContinue(descendo() ? DESCE : IDLE);
        }).triggerableAnim(GOLPE, CRAVA));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    protected void m_6153_() {
        // Replaces the inherited death handling with a plain counter: with MORRE_TIQUES at 28,
        // removal happens on the 28th call, on the server only, and the removed check stops a
        // second removal while the held death clip keeps showing.
        this.f_20919_++;
        if (this.f_20919_ >= MORRE_TIQUES && !this.m_9236_().m_5776_() && !this.m_213877_()) {
            this.m_142687_(RemovalReason.KILLED);
        }
    }

    @Override
    public void m_7822_(byte evento) {
        // Event 60 is swallowed here; every other event id goes to the superclass.
        if (evento != 60) super.m_7822_(evento);
    }

    /**
     * All three sound hooks return null.
     */
    @Override protected SoundEvent m_7515_() { return null; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return null; }
    @Override protected SoundEvent m_5592_() { return null; }

    /**
     * Each override from here down is either empty or returns false, so the inherited behaviour
     * behind it does nothing for this piece.
     */
    @Override public void m_7023_(Vec3 movimento) { }
    @Override public void m_6478_(MoverType type, Vec3 movimento) { }
    @Override public boolean m_6094_() { return false; }
    @Override protected void m_6138_() { }
    @Override public void m_7334_(Entity entity) { }
    @Override public void m_5997_(double dx, double dy, double dz) { }
    @Override public void m_147240_(double dx, double dy, double dz) { }
    @Override public boolean m_6063_() { return false; }
    @Override public boolean m_142535_(float distancia, float multiplicador, DamageSource source) { return false; }
    @Override protected void m_7840_(double altura, boolean noChao, BlockState state, BlockPos pos) { }
    @Override public boolean m_6785_(double distancia) { return false; }
    @Override public void m_6043_() { }
}
