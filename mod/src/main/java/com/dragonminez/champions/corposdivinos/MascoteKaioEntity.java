/*
 * Defines both mascots as one PathfinderMob class that is also a GeckoLib animatable. The factory
 * methods bubbles and gregory fix the boolean that picks the mascot. Goal setup runs before that
 * field is set, so it tells the mascots apart by entity type instead. A synced MODELO_NOVO flag,
 * true by default, carries the model choice to the client. Damage is filtered to two types, a
 * main-hand interaction adds a small hop, and one animation controller switches between idle and a
 * movement loop that differs for each mascot.
 */
package com.dragonminez.champions.corposdivinos;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Os mascotes Bubbles e Gregory: pacificos, persistentes e fogem de jogadores.
 */
public class MascoteKaioEntity extends PathfinderMob implements GeoEntity {

    /** true para Bubbles, false para Gregory. */
    private final boolean bubbles;
    /**
     * One cache per entity, created with this instance so GeckoLib keeps its animation state
     * there.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Protected, so callers go through bubbles or gregory, which are also the factories given to
     * the entity types.
     */
    protected MascoteKaioEntity(EntityType<? extends PathfinderMob> tipo, Level nivel, boolean bubbles) {
        super(tipo, nivel);
        this.bubbles = bubbles;
        this.m_21530_();
        this.f_21364_ = 0;
    }

    public static MascoteKaioEntity bubbles(EntityType<? extends PathfinderMob> tipo, Level nivel) {
        return new MascoteKaioEntity(tipo, nivel, true);
    }

    public static MascoteKaioEntity gregory(EntityType<? extends PathfinderMob> tipo, Level nivel) {
        return new MascoteKaioEntity(tipo, nivel, false);
    }

    /**
     * Reads the final field, which holds its value only after construction; m_8099_ cannot rely on
     * it.
     */
    public boolean bubbles() {
        return bubbles;
    }

    /** Qual modelo o mascote mostra; sincronizado com o cliente. */
    private static final EntityDataAccessor<Boolean> MODELO_NOVO =
            SynchedEntityData.m_135353_(
                    MascoteKaioEntity.class, EntityDataSerializers.f_135035_);

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defined with true as default, so a new mascot reports the new model until
        // setModeloNovo(false) is called.
        this.f_19804_.m_135372_(MODELO_NOVO, true);
    }

    public boolean modeloNovo() {
        return this.f_19804_.m_135370_(MODELO_NOVO);
    }

    /**
     * Writes through the synced entity data, so the change reaches clients.
     */
    public void setModeloNovo(boolean novo) {
        this.f_19804_.m_135381_(MODELO_NOVO, novo);
    }

    /** Vida 20 e a velocidade de movimento dada. */
    public static AttributeSupplier.Builder atributos(double velocidade) {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, velocidade);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Priority 1 wins over strolling (3) and looking (4, 5). Bubbles reacts at 6 with speeds
        // 1.0/1.35, and Gregory at 3 with 1.0/1.1.
        // As metas nascem no construtor de Mob, antes do campo bubbles: o tipo diz qual mascote e.
        boolean bubbles = m_6095_() == CorposDivinosEntidades.BUBBLES;
        this.f_21345_.m_25352_(1, new AvoidEntityGoal<>(
                this, Player.class,
                bubbles ? 6F : 3F, 1.0, bubbles ? 1.35 : 1.1));
        this.f_21345_.m_25352_(3, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(4, new LookAtPlayerGoal(
                this, Player.class, 8F));
        this.f_21345_.m_25352_(5, new RandomLookAroundGoal(this));
    }

    @Override
    public boolean m_6469_(DamageSource fonte, float quantidade) {
        // so aceita dano destes dois tipos; todo o resto e ignorado.
        if (fonte.m_276093_(DamageTypes.f_268724_)
                || fonte.m_276093_(DamageTypes.f_286979_)) {
            // Either of the two accepted types goes on to the parent's handling with the amount
            // unchanged.
            return super.m_6469_(fonte, quantidade);
        }
        // Any other source returns false without calling super, so the parent's damage handling
        // never runs for it.
        return false;
    }

    @Override
    public boolean m_6785_(double distancia) {
        // Answers false for every distance.
        return false;
    }

    @Override
    protected InteractionResult m_6071_(
            Player jogador,
            InteractionHand mao) {
        // interagir com a mao principal faz o mascote dar um pulinho.
        if (!m_9236_().m_5776_() && mao == InteractionHand.MAIN_HAND
                && this.m_20096_()) {
            // Adds 0.35 to the vertical part of the current velocity and keeps the horizontal
            // part; the check above limits it to main-hand uses while m_20096_ holds.
            this.m_20256_(this.m_20184_().m_82520_(0, 0.35, 0));
        }
        // The same result is returned for either hand, whether or not a hop happened.
        return InteractionResult.m_19078_(this.m_9236_().m_5776_());
    }

    // =================== GeckoLib ===================

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation CORRER = RawAnimation.begin().thenLoop("correr");
    private static final RawAnimation PULAR = RawAnimation.begin().thenLoop("pular");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrador) {
        // Controller "base" with a transition of 4 ticks: a moving Bubbles loops correr, a moving
        // Gregory loops pular, and either mascot at rest loops idle; the field bubbles is read
        // when the lambda runs, not when the controller is added.
        registrador.add(new AnimationController<>(this, "base", 4, estado ->
                estado.setAndContinue(estado.isMoving()
                        ? (bubbles ? CORRER : PULAR)
                        : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
