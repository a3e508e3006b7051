package com.dragonminez.champions.prestige;

import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.common.init.MainEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Os dois efeitos da cutscene de ascensão, como entidades GeckoLib.
 *
 * <p>A variante {@link #ASCENSION} toca a animação da ascensão e a {@link #REWARD} a da
 * recompensa; cada uma toca uma vez e segura o último quadro.
 */
public class PrestigeFxEntity extends Entity implements GeoEntity {

    public static final int ASCENSION = 0;
    public static final int REWARD = 1;

    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.m_135353_(PrestigeFxEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.m_135353_(PrestigeFxEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Id da entidade do jogador dono deste efeito.
     */
    private static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.m_135353_(PrestigeFxEntity.class, EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public PrestigeFxEntity(EntityType<? extends PrestigeFxEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    public static PrestigeFxEntity spawn(ServerLevel level, Vec3 feet, float yaw,
                                         int variant, int color, int ownerId) {
        PrestigeFxEntity fx = new PrestigeFxEntity(MainEntities.PRESTIGE_FX.get(), level);
        fx.m_7678_(feet.f_82479_, feet.f_82480_, feet.f_82481_, yaw, 0.0F);
        // Data is set before the entity joins the level, so it is already in place when the entity
        // is added.
        fx.f_19804_.m_135381_(VARIANT, variant);
        fx.f_19804_.m_135381_(COLOR, color);
        fx.f_19804_.m_135381_(OWNER, ownerId);
        level.m_7967_(fx);
        return fx;
    }

    public int variant() {
        return this.f_19804_.m_135370_(VARIANT);
    }

    public int color() {
        return this.f_19804_.m_135370_(COLOR);
    }

    public int ownerId() {
        return this.f_19804_.m_135370_(OWNER);
    }

    public String animation() {
        // Any variant other than REWARD plays the ascension animation.
        return variant() == REWARD ? "prestigio_fx.recompensa" : "prestigio_fx.ascensao";
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(VARIANT, ASCENSION);
        // Defaults hold until spawn sets values. Owner -1 means no owner.
        this.f_19804_.m_135372_(COLOR, -1);
        this.f_19804_.m_135372_(OWNER, -1);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Server-side removal once cutscene age passes 262, two ticks after the 260-tick cutscene,
        // even if no session removed the effect.
        if (!this.m_9236_().f_46443_ && idade() > 262) {
            this.m_146870_();
        }
    }

    /**
     * MIN_VALUE marks birth as not yet measured. The clock choice is fixed on that first
     * measurement.
     */
    private long nasceu = Long.MIN_VALUE;
    private boolean real;

    /**
     * Idade pelo relógio da cutscene, e não pelos ticks da entidade.
     *
     * <p>No primeiro uso marca o nascimento descontando os ticks já vividos; daí em diante a idade
     * segue o relógio da família PRESTIGE. Sem servidor, usa os ticks da própria entidade.
     */
    private long idade() {
        // Without a server, age is the entity's own tick count.
        if (this.m_9236_().m_7654_() == null) {
            return this.f_19797_;
        }
        if (this.nasceu == Long.MIN_VALUE) {
            // Mesmo relógio da cutscene, escolhido pela família.
            this.real = CutsceneClock.Family.PRESTIGE.realTime();
            // Birth is back-dated by the ticks already lived. Measured first with the clock at
            // 1000 after 3 entity ticks, birth is 997 and age is 3.
            this.nasceu = CutsceneClock.ticks(this.m_9236_().m_7654_(), this.real) - this.f_19797_;
        }
        return CutsceneClock.ticks(this.m_9236_().m_7654_(), this.real) - this.nasceu;
    }

    /**
     * Nothing is loaded or saved, so a reloaded effect falls back to the defaults.
     */
    @Override
    protected void m_7378_(CompoundTag nbt) {
    }

    @Override
    protected void m_7380_(CompoundTag nbt) {
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    /**
     * Renderiza até 96 blocos (distância ao quadrado).
     */
    @Override
    public boolean m_6783_(double distance) {
        // 96 blocks squared is 9216.
        return distance < 9216.0D;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawn packet lets the client create this mod entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Toca uma vez e segura o último quadro.
        controllers.add(new AnimationController<>(this, "fx", 0, state ->
                state.setAndContinue(RawAnimation.begin().thenPlayAndHold(animation()))));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
