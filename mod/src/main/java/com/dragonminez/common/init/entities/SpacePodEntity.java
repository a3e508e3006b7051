/*
 * A rideable, flying mob pod whose synced open flag drives its open or close animation and whose
 * movement is steered by a Player passenger. Interacting opens a closed pod; interacting with an
 * open pod closes it and seats the player, who is then stored by UUID as owner in persistent data.
 * Each travel step copies the rider's yaw and builds motion from forward and strafe input plus
 * key-driven vertical speed. ChampionsCosmosService.resolveSolidAsteroidMovement then adjusts that
 * motion before the pod moves. A hit from a player drops the pod item and removes the entity, and
 * a navigation flag freezes all motion while set.
 */
package com.dragonminez.common.init.entities;

import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.MainSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

public class SpacePodEntity extends Mob implements GeoEntity {

    /**
     * Both flags default to false in m_8097_; the animation predicate and m_7023_ read them on
     * every call.
     */
    private static final EntityDataAccessor<Boolean> IS_OPEN = SynchedEntityData.m_135353_(SpacePodEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> NAVIGATION = SynchedEntityData.m_135353_(SpacePodEntity.class, EntityDataSerializers.f_135035_);

    /**
     * While true, m_7023_ zeroes motion on each step and skips both rider steering and the
     * riderless drift.
     */
    public void setNavigationActive(boolean active) {
        this.f_19804_.m_135381_(NAVIGATION, active);
    }

    /**
     * Only the server writes the owner, and only once: an existing ChampionsPodOwner UUID is never
     * replaced, so a later rider does not take the pod over.
     */
    public void claimOwner(Player player) {
        if (!this.m_9236_().f_46443_ && !getPersistentData().m_128403_("ChampionsPodOwner")) {
            getPersistentData().m_128362_("ChampionsPodOwner", player.m_20148_());
        }
    }

    /**
     * Returns false when no owner is stored, so an unclaimed pod belongs to no player.
     */
    public boolean isOwnedBy(Player player) {
        return getPersistentData().m_128403_("ChampionsPodOwner")
                && getPersistentData().m_128342_("ChampionsPodOwner").equals(player.m_20148_());
    }

    @Override
    protected void m_20348_(Entity passenger) {
        super.m_20348_(passenger);
        // Claims ownership for any player added as a passenger, not only for one seated through
        // m_6071_.
        if (passenger instanceof Player player) claimOwner(player);
    }

    /**
     * HOLD_ON_LAST_FRAME keeps the pod shown open or closed after the clip ends instead of
     * replaying it.
     */
    private static final RawAnimation ANIM_ABIERTO = RawAnimation.begin().then("open", Animation.LoopType.HOLD_ON_LAST_FRAME);
    private static final RawAnimation ANIM_CERRADO = RawAnimation.begin().then("close", Animation.LoopType.HOLD_ON_LAST_FRAME);
    private final AnimatableInstanceCache geoCache = new SingletonAnimatableInstanceCache(this);

    public SpacePodEntity(EntityType<? extends Mob> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
        this.m_20242_(true);
        this.m_21530_();
    }

    @Override
    public boolean m_6785_(double pDistanceToClosestPlayer) {
        // Always false, so distance from players never removes the pod.
        return false;
    }

    public static AttributeSupplier createAttributes() {
        // The flying speed sets rider speed in m_7023_: 2.4 × 0.45 = 1.08 per step.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 50.0D) // Max Health
                .m_22268_(Attributes.f_22281_, 50.0D) // Attack Damage
                .m_22268_(Attributes.f_22279_, 0.5D) // Movement Speed
                .m_22268_(Attributes.f_22280_, 2.4F) // Flying Speed
                .m_22265_();
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(IS_OPEN, false);
        this.f_19804_.m_135372_(NAVIGATION, false);
    }

    @Override
    public void m_7023_(Vec3 pTravelVector) {
        if (this.f_19804_.m_135370_(NAVIGATION)) {
            this.m_20256_(Vec3.f_82478_);
            return;
        }

        // Riderless or dead branch: horizontal motion shrinks by 10% per step and vertical motion
        // is forced to -0.07, so an x motion of 1.0 becomes 0.9, then 0.81, while the pod sinks
        // slowly.
        if (!this.m_6084_() || !(this.m_6688_() instanceof Player passenger)) {
            Vec3 currentMotion = this.m_20184_();
            this.m_20334_(currentMotion.f_82479_ * 0.9, -0.07, currentMotion.f_82481_ * 0.9);
            super.m_7023_(pTravelVector);
            return;
        }

        // Player Rotation
        this.m_146922_(passenger.m_146908_());
        this.f_19859_ = this.m_146908_();
        // Pitch is halved, so a rider looking 60° down tilts the pod 30°.
        this.m_146926_(passenger.m_146909_() * 0.5F);
        this.m_19915_(this.m_146908_(), this.m_146909_());
        this.f_20883_ = this.m_146908_();
        this.f_20885_ = this.m_146908_();

        // Speed
        double speed = this.m_21133_(Attributes.f_22280_) * 0.45;
        double verticalSpeed = 0;

        // Key state is read only on the client; on the server verticalSpeed stays 0.
        if (this.m_9236_().f_46443_) {
            // Jump wins when both keys are held.
            if (Minecraft.m_91087_().f_91066_.f_92089_.m_90857_()) {
                verticalSpeed = 0.35D; // Jump key ascends
            } else if (KeyBinds.SECOND_FUNCTION_KEY.m_90857_()) {
                verticalSpeed = -0.35D; // Second function key descends
            }
        }

        // Move
        float forwardInput = passenger.f_20902_;
        float strafeInput = passenger.f_20900_;

        // Movimiento horizontal relativo a la rotación de la nave
        Vec3 inputVector = new Vec3(strafeInput, 0, forwardInput);
        // Input is rotated by the pod's yaw so forward follows its facing: forward 1 at yaw 90
        // gives (-1, 0, 0).
        Vec3 moveVector = inputVector.m_82524_((float) -Math.toRadians(this.m_146908_()));

        // Normalizing makes diagonal input as fast as straight input: forward 1 and strafe 1
        // (length √2) become length 1.08. Near-zero vectors are skipped, so no input stays zero.
        if (moveVector.m_82556_() > 1.0E-7D) {
            moveVector = moveVector.m_82541_().m_82490_(speed);
        }

        Vec3 requestedMotion = new Vec3(moveVector.f_82479_, verticalSpeed, moveVector.f_82481_);
        // The service's return value is the motion actually applied, which may differ from the
        // request.
        requestedMotion = ChampionsCosmosService.resolveSolidAsteroidMovement(this, this.m_20182_(), requestedMotion);
        this.m_20256_(requestedMotion);

        // Collisions
        this.m_6478_(MoverType.SELF, this.m_20184_());
    }

    @Override
    public LivingEntity m_6688_() {
        // Only a living first passenger steers; anything else yields null, which sends m_7023_ to
        // the riderless branch.
        return (this.m_146895_() instanceof LivingEntity entity) ? entity : null;
    }

    @Override
    public double m_6048_() {
        return 0.4D;
    }

    @Override
    public void m_19956_(Entity passenger, Entity.MoveFunction callback) {
        if (this.m_20363_(passenger)) {
            // The rider sits 0.4 above the pod plus its own offset; the rotated vector is zero, so
            // the rider stays centred horizontally.
            double yOffset = this.m_6048_() + passenger.m_6049_();
            Vec3 vec3 = new Vec3(0.0D, 0.0D, 0.0D).m_82524_(-this.m_146908_() * ((float)Math.PI / 180F) - ((float)Math.PI / 2F));
            callback.m_20372_(passenger, this.m_20185_() + vec3.f_82479_, this.m_20186_() + yOffset, this.m_20189_() + vec3.f_82481_);
            if (passenger instanceof LivingEntity livingPassenger) {
                // Keeps the rider's body turned with the pod.
                livingPassenger.f_20883_ = this.m_146908_();
                livingPassenger.m_5616_(livingPassenger.m_6080_());
            }
        }
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // State changes only on the server, but both sides return SUCCESS.
        if (!this.m_9236_().f_46443_) {
            if (!this.isOpen()) {
                // A closed pod opens only for a player not already riding something.
                if (!player.m_20159_()) {
                    this.setOpenNave(true);
                    player.m_9236_().m_5594_(null, this.m_20097_(), MainSounds.NAVE_OPEN.get(), SoundSource.NEUTRAL, 0.5f, 1.0f);
                }
            } else {
                // An open pod closes on any interaction, even when the player is already riding
                // and cannot board.
                this.setOpenNave(false);
                if (!player.m_20159_()) {
                    if (player.m_20329_(this)) {
                        claimOwner(player);
                    }
                }
            }
        }
        return InteractionResult.SUCCESS;
    }

    public boolean isOpen() {
        return this.f_19804_.m_135370_(IS_OPEN);
    }

    public void setOpenNave(boolean open) {
        this.f_19804_.m_135381_(IS_OPEN, open);
    }

    @Override
    public boolean m_6469_(DamageSource pSource, float pAmount) {
        // Only damage whose id is "player" and whose source is a Player counts; the alive check
        // stops a second hit from dropping a second item before removal.
        if ("player".equals(pSource.m_19385_()) && pSource.m_7639_() instanceof Player) {
            if (!this.m_9236_().f_46443_ && this.m_6084_()) {
                this.m_19998_(MainItems.NAVE_SAIYAN_ITEM.get());
                this.m_142687_(RemovalReason.KILLED);
            }
            return true;
        }
        // Every other damage is refused.
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource pSource) {
        // Invulnerable to all sources except "player", which falls back to the inherited check.
        return !"player".equals(pSource.m_19385_()) || super.m_6673_(pSource);
    }

    @Override
    public boolean m_142535_(float pFallDistance, float pMultiplier, DamageSource pSource) {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllerRegistrar) {
        // Zero transition ticks, so switching IS_OPEN swaps the clip at once.
        controllerRegistrar.add(new AnimationController<>(this, "controller", 0, this::predicate));
    }

    private <T extends GeoAnimatable> PlayState predicate(AnimationState<T> tAnimationState) {
        AnimationController<?> controller = tAnimationState.getController();
        // Evaluated on each animation update, so the clip always follows the current IS_OPEN
        // value.
        if (this.isOpen()) {
            controller.setAnimation(ANIM_ABIERTO);
        } else {
            controller.setAnimation(ANIM_CERRADO);
        }
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
