/*
 * Defines the Whis master NPC, a GeckoLib-animated entity with a synced phase of 0 or 1. It has
 * two controllers: a base controller that picks movement and idle loops, and a gesture controller
 * that plays only clips fired by name. Server-side code calls gesto, pararGesto and setFase, and
 * talk clips leave through their own _out clip rather than being cut. The tick method ends a talk
 * gesture that an interaction started once its scheduled tick comes. gestoAtual and baseAtual read
 * both controllers back, and animation time comes from a RelogioDeTela.
 */
package com.dragonminez.champions.npc.whis;

import com.dragonminez.champions.npc.RelogioDeTela;
import com.dragonminez.common.init.entities.MastersEntity;

import java.util.Set;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

public class WhisEntity extends MastersEntity {

    public static final String CTRL_BASE = "base";

    public static final String CTRL_GESTO = "gesture";

    public static final String[] GESTOS = {
            "talk_1", "talk_2", "talk_3", "laugh", "bow", "look_orb",
            "delight", "staff_tap", "taunt", "victory",
            "atk_finger_tap", "atk_staff_strike", "atk_palm_push", "atk_neck_chop",
            "counter", "dodge_left", "dodge_right", "dodge_back",
            "block_finger", "block_staff", "hit_light", "hit_heavy",
            "p2_transition", "p2_flurry", "p2_staff_barrage", "p2_orb_barrier", "p2_rewind", "p2_finger_strike"
    };

    /**
     * Set.of throws if a name is ever duplicated in GESTOS, so the list must stay free of repeats.
     */
    private static final Set<String> GESTOS_SET = Set.of(GESTOS);
    /**
     * Talk clips with a separate _in lead-in, a looping body and an _out exit.
     */
    private static final Set<String> COM_ENTRADA = Set.of("talk_1", "talk_2", "talk_3");

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation IDLE_CHAO = RawAnimation.begin().thenLoop("idle_ground");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("fly");
    private static final RawAnimation FLY_FAST = RawAnimation.begin().thenLoop("fly_fast");
    private static final RawAnimation P2_IDLE = RawAnimation.begin().thenLoop("p2_idle");

    /**
     * Static switches shared by every Whis. IDLE_FLUTUANDO picks the floating or ground idle, and
     * GESTO_AO_FALAR makes interaction play talk_1. TICKS_GESTO_FALA is how long that gesture
     * lasts, raised to at least 20.
     */
    public static boolean IDLE_FLUTUANDO = true;
    public static boolean GESTO_AO_FALAR = false;
    public static int TICKS_GESTO_FALA = 80;

    private static final EntityDataAccessor<Integer> FASE =
            SynchedEntityData.m_135353_(WhisEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Tick count at which the tick method calls pararGesto; -1 means nothing is scheduled.
     */
    private int pararGestoNoTick = -1;

    /**
     * Last gesture fired, kept so that pararGesto knows whether to play an _out clip.
     */
    private String ultimoGesto = null;

    private final RelogioDeTela relogioDeTela = new RelogioDeTela();

    protected WhisEntity(EntityType<? extends PathfinderMob> tipo, Level level) {
        super(tipo, level);
        this.m_21530_();
        this.masterName = "whis";
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // FASE must be defined here, with a default of 0, before getFase or setFase touch it.
        this.f_19804_.m_135372_(FASE, 0);
    }

    @Override
    public double getTick(Object entity) {
        return relogioDeTela.tique(m_9236_().m_5776_(), isAddedToWorld(), f_19797_, java.lang.System.nanoTime());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(this, CTRL_BASE, 5, this::base));

        AnimationController<WhisEntity> gesto =
                new AnimationController<>(this, CTRL_GESTO, 3, s -> PlayState.STOP);
        for (String n : GESTOS) {
            if (COM_ENTRADA.contains(n)) {
                // For example, talk_1 plays talk_1_in and then loops talk_1 until pararGesto fires
                // talk_1_out.
                gesto.triggerableAnim(n, RawAnimation.begin().thenPlay(n + "_in").thenLoop(n));
                gesto.triggerableAnim(n + "_out", RawAnimation.begin().thenPlay(n + "_out"));
            } else {
                // Other gestures play once, following the loop setting stored with the clip
                // itself.
                gesto.triggerableAnim(n, RawAnimation.begin().then(n, Animation.LoopType.DEFAULT));
            }
        }
        registrar.add(gesto);
    }

    private PlayState base(AnimationState<WhisEntity> estado) {
        boolean noAr = !this.m_20096_() && !this.m_20069_() && !this.m_20159_();
        double quadradoHorizontal = m_20184_().m_165925_();
        // Fast flight wins over everything: a squared horizontal speed above 0.09 means a speed
        // above 0.3 per tick.
        if (noAr && quadradoHorizontal > 0.09) return estado.setAndContinue(FLY_FAST);
        // In phase 1, every state but flight shows p2_idle, walking included; the 0.0025 threshold
        // is a speed of 0.05.
        if (getFase() >= 1) {
            return estado.setAndContinue(noAr && quadradoHorizontal > 0.0025 ? FLY : P2_IDLE);
        }
        if (noAr && quadradoHorizontal > 0.0025) return estado.setAndContinue(FLY);
        if (estado.isMoving()) return estado.setAndContinue(WALK);
        return estado.setAndContinue(IDLE_FLUTUANDO ? IDLE : IDLE_CHAO);
    }

    public String gestoAtual() {
        try {
            software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache cache = getAnimatableInstanceCache();
            AnimatableManager<?> mgr = cache.getManagerForId(this.m_19879_());
            software.bernie.geckolib.core.animation.AnimationController<?> c =
                    mgr.getAnimationControllers().get(CTRL_GESTO);
            // The first stage name is returned, so a talk gesture reads as its _in clip even while
            // its loop plays. Any failure in the lookup gives null.
            if (c == null || c.getAnimationState() == software.bernie.geckolib.core.animation.AnimationController.State.STOPPED)
                return null;
            software.bernie.geckolib.core.animation.RawAnimation raw = c.getCurrentRawAnimation();
            if (raw == null || raw.getAnimationStages().isEmpty()) return null;
            return raw.getAnimationStages().get(0).animationName();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public String baseAtual() {
        try {
            software.bernie.geckolib.core.animation.AnimationController<?> c =
                    getAnimatableInstanceCache().getManagerForId(this.m_19879_())
                            .getAnimationControllers().get(CTRL_BASE);
            // Unlike gestoAtual, this does not treat a stopped controller as empty.
            software.bernie.geckolib.core.animation.RawAnimation raw = c == null ? null : c.getCurrentRawAnimation();
            return raw == null || raw.getAnimationStages().isEmpty() ? null : raw.getAnimationStages().get(0).animationName();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public void gesto(String nome) {
        // Only the server fires gestures, and unknown names are dropped so triggerAnim is never
        // asked for an unregistered clip.
        if (m_9236_().m_5776_() || nome == null || !GESTOS_SET.contains(nome)) return;
        triggerAnim(CTRL_GESTO, nome);
        ultimoGesto = nome;
    }

    public void pararGesto() {
        if (m_9236_().m_5776_()) return;
        if (ultimoGesto != null && COM_ENTRADA.contains(ultimoGesto)) {
            triggerAnim(CTRL_GESTO, ultimoGesto + "_out");
        } else {
            // Non-talk gestures, or none at all, are stopped outright through a null animation
            // name.
            stopTriggeredAnimation(CTRL_GESTO, null);
        }
        ultimoGesto = null;
    }

    public int getFase() {
        return f_19804_.m_135370_(FASE);
    }

    public void setFase(int fase) {
        if (m_9236_().m_5776_()) return;
        int antes = getFase();
        // Clamping and the unchanged check mean p2_transition and the hook fire only on a real
        // change. On entering phase 1, the gesture fires before aoMudarFase.
        fase = Math.max(0, Math.min(1, fase));
        if (fase == antes) return;
        f_19804_.m_135381_(FASE, fase);
        if (fase >= 1) gesto("p2_transition");
        aoMudarFase(antes, fase);
    }

    @SuppressWarnings("unused")
    protected void aoMudarFase(int de, int para) {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Server only; the schedule is cleared before pararGesto runs, so each scheduled stop
        // happens once.
        if (!m_9236_().m_5776_() && pararGestoNoTick >= 0 && f_19797_ >= pararGestoNoTick) {
            pararGestoNoTick = -1;
            pararGesto();
        }
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        InteractionResult r = super.m_6071_(player, hand);
        // The inherited interaction runs first and its result is returned unchanged. The talk
        // gesture needs the flag, the server side, a ServerPlayer and the main hand.
        if (GESTO_AO_FALAR && !m_9236_().m_5776_() && player instanceof ServerPlayer
                && hand == InteractionHand.MAIN_HAND) {
            gesto("talk_1");
            // With the default of 80 and f_19797_ at 100, the gesture ends at tick 180; settings
            // under 20 are raised to 20.
            pararGestoNoTick = this.f_19797_ + Math.max(20, TICKS_GESTO_FALA);
        }
        return r;
    }
}
