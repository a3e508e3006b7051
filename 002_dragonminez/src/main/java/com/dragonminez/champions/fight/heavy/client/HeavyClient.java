/*
 * Runs the client side of a charged heavy attack for the local player and shows the same attack
 * when other entities perform it. Attack and use input is tracked through HeavyPress,
 * HeavyInteractionGate and HeavyMovementIntent. A short tap becomes a light hit. A hold starts a
 * charge (Carga), and releasing the charge creates a shot (Disparo) that moves through the ESPERA,
 * ATAQUE and IMPACTO stages as the native attack fires and lands. While this code owns the button,
 * vanilla attack and use are swallowed, and each step is reported to the server with
 * FightInputC2S. Server FightSceneS2C events drive poses, effects, sounds, camera kicks and screen
 * stamps. All state is static, is tied to the current player and level, and is wiped by limpar
 * whenever either one changes.
 */
package com.dragonminez.champions.fight.heavy.client;

import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.armas.integracao.cliente.ArmasMaoCliente;
import com.dragonminez.champions.armas.logica.ArmasLogica;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsCombatClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.ChampionsSwapCadenceClient;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.hotbar.ChampionsHotbarLayout;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.FightInputC2S;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClientNet;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.fight.client.FightSounds;
import com.dragonminez.champions.fight.engage.client.EngageClient;
import com.dragonminez.champions.fight.finish.client.FinisherClient;
import com.dragonminez.champions.fight.heavy.HeavyChargeAnchor;
import com.dragonminez.champions.fight.heavy.HeavyComboPrediction;
import com.dragonminez.champions.fight.heavy.HeavyInteractionGate;
import com.dragonminez.champions.fight.heavy.HeavyMovementIntent;
import com.dragonminez.champions.fight.heavy.HeavyPoseLifetime;
import com.dragonminez.champions.fight.heavy.HeavyPress;
import com.dragonminez.champions.fight.heavy.HeavyRules;
import com.dragonminez.champions.fight.heavy.HeavyTimelines;
import com.dragonminez.champions.voo.client.VooFx;
import com.dragonminez.champions.voo.client.VooOssos;
import com.dragonminez.champions.voo.client.VooTeclas;
import com.dragonminez.client.events.DMZClientEvent;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.gui.hud.ChampionsCrosshair;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class HeavyClient {

    /**
     * Layer number shared by the animator, the facing calls and every FightScreen painter in this
     * class.
     */
    public static final int CAMADA = 8;

    public static final int CAMADA_CINE = 30;

    /**
     * Animation file loaded once in Setup.onClientSetup, before any clip in it is played.
     */
    public static final ResourceLocation ANIMACOES = ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/races/forte.animation.json");

    /**
     * Effect set used for every spawn here; each effect id is built as "forte_fx." plus the
     * animation key.
     */
    private static final FightEffects.FxSet FX = FightEffects.FxSet.of("forte_fx");

    /**
     * OURO colours the ring, the charged pulse and most stamps; LARANJA marks finishers and the
     * combo finale; CLARO and ESCURO are the label text and outline colours.
     */
    private static final int OURO = 0xEBC568;
    private static final int LARANJA = 0xFF9B5A;
    private static final int CLARO = 0xE4EDF3;
    private static final int ESCURO = 0x0B1218;

    /**
     * Values of Disparo.etapa. fire moves ESPERA to ATAQUE, onAttackStart moves ATAQUE to IMPACTO,
     * and finishAttackDispatch drops an unfinished ATAQUE back to 0, which is ESPERA.
     */
    private static final int ESPERA = 0;
    private static final int ATAQUE = 1;
    private static final int IMPACTO = 2;

    /**
     * Counts up by one at the START phase of each client tick, and every tick-based timer in this
     * class compares against it. Animation and effect times use FightClock.tick() instead.
     */
    private static int tick;

    /**
     * tapPending is a light hit waiting for fire to get cooldown clearance, and tapFiring is that
     * hit being dispatched. onClientTick drops both 10 ticks after tapAt.
     */
    private static boolean tapPending;
    private static boolean tapFiring;
    /**
     * True from a successful fire until finishAttackDispatch. While it is true, deferAttack and
     * consumeVanillaAttack return false so the native attack can run.
     */
    private static boolean nativeAttackDispatch;
    /**
     * Set by onAttackStart and by nativeAttackRecovery. While true, pollAttack passes
     * chargeReady=false, so no new charge can start.
     */
    private static boolean nativeAttackRecovering;
    private static int tapAt;
    /**
     * PRESS times the attack button, INTERACTIONS decides whether vanilla attack or use is
     * blocked, and MOVEMENT_INTENT decides whether jump and sneak are suppressed.
     */
    private static final HeavyPress PRESS = new HeavyPress();
    private static final HeavyInteractionGate INTERACTIONS = new HeavyInteractionGate();
    private static final HeavyMovementIntent MOVEMENT_INTENT = new HeavyMovementIntent();
    /**
     * Tick of the current press, copied from PRESS.pressedAt() on every poll. segurou = tick -
     * apertou is the hold length used for charge level and ring fill.
     */
    private static int apertou = -100;

    /**
     * Non-null only while the local player is charging; speedFactor, onInput and the overlay all
     * test it.
     */
    private static Carga carga;

    /**
     * Shot created by solto. It is cleared when it lands, when cancela runs, or when it times out
     * in onClientTick.
     */
    private static Disparo disparo;

    /**
     * Player and level seen on the last tick. If either differs, all state from the previous
     * session is discarded.
     */
    private static LocalPlayer epochPlayer;
    private static ClientLevel epochLevel;

    /**
     * Pose currently played on each entity id, so it can be released or reaped later.
     */
    private static final Map<Integer, Pose> POSES = new HashMap<>();

    /**
     * Combo prediction fed by server event 7. It decides finisher names, whether the combo is
     * live, and the hit counts.
     */
    private static final HeavyComboPrediction COMBO = new HeavyComboPrediction();

    /**
     * Other entities that are charging, keyed by id, each holding {start tick, ticks until charged
     * (at least 1), direction}.
     */
    private static final Map<Integer, int[]> CARGAS_OUTROS = new HashMap<>();

    /**
     * Looping charge sound for each other charging entity, released through soltaLaco.
     */
    private static final Map<Integer, FightSounds.Held> LACOS_OUTROS = new HashMap<>();
    /**
     * CARGA_ENTRA and CARGA_SAI are the overlay fade-in and fade-out lengths in FightClock units.
     * cargaDe and cargaAte are when the fades start, cargaQ is the ring fill frozen at release,
     * and cargaSaindo is the charge still fading out.
     */
    private static final float CARGA_ENTRA = 2f;
    private static final float CARGA_SAI = 3f;
    private static float cargaDe = -99f;
    private static float cargaAte = -99f;
    private static float cargaQ;
    private static Carga cargaSaindo;
    private static final FightScreen.Counter CONTA = new FightScreen.Counter();
    /**
     * armaPress records a weapon press that may yield the attack. armaFresca marks that press as
     * from the current tick and is cleared at the END of the client tick.
     */
    private static boolean armaPress;
    private static boolean armaFresca;

    private HeavyClient() {}

    /**
     * Answers whether the local player may use the heavy attack at all. The player must be alive
     * and not in a state that would block it, no screen may be open, the main-hand stack must pass
     * the m_41619_ check, and the off hand must be free. Any RuntimeException from the cinematic,
     * combat or finisher queries counts as "no". A player with no stats data is allowed, but a
     * player who is stunned, blocking or charging an action is not.
     */
    private static boolean pode(LocalPlayer p) {
        Minecraft mc = Minecraft.m_91087_();
        if (p == null || !p.m_6084_() || p.m_5833_() || p.m_20159_()) return false;
        if (mc.f_91080_ != null || !mc.m_91302_()) return false;
        if (!p.m_21205_().m_41619_() || !PlayerAttackHelper.segundaMaoLivre(p)) return false;
        if (ArmasCompat.forteCede(p)) return false;
        try {
            if (ChampionsCinematicClientState.isLocalMotionLocked()
                    || ChampionsCombatClientState.isLocalMovementLocked()
                    || PlayerAttackHelper.isChargingTechnique(p)
                    || HeavyCineClient.active(p.m_19879_()) || FinisherClient.emCena(p)) return false;
        } catch (RuntimeException ignored) {
            return false;
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        return !ChampionsStagger.blocksOffense(p) && (data == null || (!data.getStatus().isStunned()
                && !data.getStatus().isBlocking() && !data.getStatus().isActionCharging()));
    }

    private static boolean comboVivo() {
        return COMBO.live(tick);
    }

    /**
     * Charged shots need at least 10 stamina; a player without stats counts as having enough. With
     * 9.5 stamina this returns false, and solto then drops a level-2 shot to level 1.
     */
    private static boolean chargedStamina(LocalPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getResources().getCurrentStamina() >= 10.0f)
                .orElse(true);
    }

    /**
     * Prefers the valid lock-on target, then the living entity under the crosshair if it is alive.
     * Returns -1 when there is neither.
     */
    private static int aimedTarget() {
        LivingEntity lock = LockOnEvent.validLockedTarget();
        if (lock != null) return lock.m_19879_();
        HitResult hit = Minecraft.m_91087_().f_91077_;
        if (hit instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof LivingEntity living && living.m_6084_()) {
            return living.m_19879_();
        }
        return -1;
    }

    /**
     * Asks COMBO which finisher a shot in this direction would trigger now. The result is null for
     * none and may be "cine" for the combo finale.
     */
    private static String predictedFinisher(LocalPlayer player, int direction) {
        return COMBO.finisher(tick, direction, aimedTarget(), chargedStamina(player));
    }

    public static boolean inCinematic(Entity entity) {
        return entity != null && HeavyCineClient.active(entity.m_19879_());
    }

    /**
     * Only the local player can hold the button. Ownership covers an active charge, a shot, a
     * pending or firing tap, or a live press, and INTERACTIONS combines that with the physical
     * attack key state.
     */
    public static boolean held(LocalPlayer p) {
        Minecraft mc = Minecraft.m_91087_();
        return p != null && p == mc.f_91074_ && INTERACTIONS.blockAttack(
                carga != null || disparo != null || tapPending || tapFiring || PRESS.active(),
                KeyBinds.isPhysicallyDown(mc.f_91066_.f_92096_));
    }

    /**
     * Returns true when the vanilla attack should be swallowed. The fresh-press flag is consumed
     * on every call. A fresh press with nothing active is let through, so the first click still
     * reaches vanilla.
     */
    public static boolean consumeVanillaAttack(LocalPlayer p) {
        if (nativeAttackDispatch) return false;
        boolean fresh = INTERACTIONS.hasFreshAttackPress();
        INTERACTIONS.consumeAttackPress();
        if (fresh && !PRESS.active() && carga == null && disparo == null) return false;
        if (!held(p)) return false;
        stopMining();
        drainAttackClicks();
        return true;
    }

    public static boolean dispatchingAttack() {
        return nativeAttackDispatch;
    }

    public static void nativeAttackRecovery(boolean recovering) {
        nativeAttackRecovering = recovering;
    }

    /**
     * Ignored while a dispatch, press, charge or shot owns the button. Otherwise it drops any
     * queued tap and releases the attack gesture.
     */
    public static void yieldToMining() {
        if (nativeAttackDispatch || PRESS.active() || carga != null || disparo != null) return;
        tapFiring = false;
        tapPending = false;
        INTERACTIONS.releaseAttack();
    }

    /**
     * If tapFiring is still set here, the tap goes back to pending so fire can retry it, still
     * inside the 10-tick expiry. A shot stuck at ATAQUE returns to ESPERA and can fire again until
     * its 14-tick timeout.
     */
    public static void finishAttackDispatch() {
        nativeAttackDispatch = false;
        if (tapFiring) {
            tapFiring = false;
            tapPending = true;
        }
        if (disparo != null && disparo.etapa == ATAQUE) disparo.etapa = 0;
    }

    /**
     * Does nothing unless player, level and game mode object all exist, then calls m_105276_ on
     * the game mode.
     */
    public static void stopMining() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91072_ == null) return;
        mc.f_91072_.m_105276_();
    }

    /**
     * Keeps queued clicks while a fresh press is still unconsumed, so that press is not lost.
     * Otherwise it consumes attack clicks until m_90859_ returns false.
     */
    private static void drainAttackClicks() {
        if (INTERACTIONS.hasFreshAttackPress()) return;
        while (Minecraft.m_91087_().f_91066_.f_92096_.m_90859_()) {}
    }

    /**
     * Use is blocked while PRESS accepts modifiers or any charge, shot or tap is active. Queued
     * use clicks are then consumed so they cannot fire after the block.
     */
    public static boolean consumeVanillaUse() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return false;
        boolean active = PRESS.acceptsModifiers() || carga != null || disparo != null
                || tapPending || tapFiring;
        if (!INTERACTIONS.blockUse(active, KeyBinds.isPhysicallyDown(mc.f_91066_.f_92095_))) return false;
        while (mc.f_91066_.f_92095_.m_90859_()) {}
        return true;
    }

    // Enquanto o forte é dono do botão, o ataque e o uso vanilla são cancelados.
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onHeavyInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Attack is cancelled only when held says the button is owned, and use only when
        // consumeVanillaUse agrees. Disabling the hand swing stops the cancelled click from
        // showing an arm animation.
        Minecraft mc = Minecraft.m_91087_();
        if ((event.isAttack() && held(mc.f_91074_)) || (event.isUseItem() && consumeVanillaUse())) {
            if (event.isAttack()) stopMining();
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    // Registra o apertar e o soltar dos botões de ataque e uso vindos do mouse.
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onHeavyMouseRelease(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        // Every attack-button press is recorded as fresh, even one that is already cancelled,
        // because receiveCanceled is set.
        if (event.getAction() == GLFW.GLFW_PRESS
                && mc.f_91066_.f_92096_.m_90830_(event.getButton())) {
            INTERACTIONS.pressAttack();
        }
        if (event.getAction() != GLFW.GLFW_RELEASE) return;
        if (mc.f_91066_.f_92096_.m_90830_(event.getButton())) releaseAttackGesture();
        if (mc.f_91066_.f_92095_.m_90830_(event.getButton())) releaseUseGesture();
    }

    // O mesmo para ataque e uso ligados a teclas do teclado.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHeavyKeyRelease(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        // Unlike the mouse handler, this one does not set receiveCanceled, so key events cancelled
        // earlier are not seen.
        if (event.getAction() == GLFW.GLFW_PRESS
                && mc.f_91066_.f_92096_.m_90832_(event.getKey(), event.getScanCode())) {
            INTERACTIONS.pressAttack();
        }
        if (event.getAction() != GLFW.GLFW_RELEASE) return;
        if (mc.f_91066_.f_92096_.m_90832_(event.getKey(), event.getScanCode())) releaseAttackGesture();
        if (mc.f_91066_.f_92095_.m_90832_(event.getKey(), event.getScanCode())) releaseUseGesture();
    }

    private static void releaseAttackGesture() {
        Minecraft mc = Minecraft.m_91087_();
        // O soltar é avaliado já aqui, antes de largar o gesto.
        if (mc.f_91074_ != null && held(mc.f_91074_)) {
            drainAttackClicks();
            // Polling with physicalDown=false makes HeavyPress see the release now, not on the
            // next tick, so a held charge turns into a shot immediately.
            pollAttack(mc.f_91074_, false);
        }
        INTERACTIONS.releaseAttack();
    }

    private static void releaseUseGesture() {
        // With no activity and no key down, blockUse reports whether the gate would still block
        // use. If it would, leftover use clicks are consumed first.
        if (INTERACTIONS.blockUse(false, false)) {
            while (Minecraft.m_91087_().f_91066_.f_92095_.m_90859_()) {}
        }
        INTERACTIONS.releaseUse();
    }

    /**
     * Returning true tells the caller to hold back the vanilla attack. During a dispatch, when
     * pode fails, or when a finisher target is marked ahead, it returns false.
     */
    public static boolean deferAttack(LocalPlayer p) {
        if (nativeAttackDispatch) return false;
        if (!pode(p) || FinisherClient.marcadoAFrente(p)) return false;
        boolean physical = KeyBinds.isPhysicallyDown(Minecraft.m_91087_().f_91066_.f_92096_);
        if (carga != null || disparo != null) {
            // Carga/disparo em curso é dono do botão: um novo aperto é registrado e descartado.
            if (physical && !PRESS.active()) {
                PRESS.press(tick);
                PRESS.cancel();
            }
            return true;
        }
        if (!physical && !PRESS.active()) return false;
        if (physical) {
            boolean fresh = !PRESS.active();
            // On a fresh press, mining is stopped and queued clicks are cleared. Movement intent
            // is sampled both before and after begin(), so the intent starts from the current key
            // state.
            PRESS.press(tick);
            if (fresh) {
                stopMining();
                drainAttackClicks();
                sampleMovementIntent();
                MOVEMENT_INTENT.begin();
                sampleMovementIntent();
                VooTeclas.doTick();
            }
        }
        return true;
    }

    /**
     * Returns true when the caller should dispatch the native attack now. A pending tap is served
     * first. If cooldown m_36403_(0.5f) is below 1, or the swap cadence still has wait ticks, the
     * tap or shot stays queued for a later call.
     */
    public static boolean fire(LocalPlayer p) {
        if (tapPending && p != null) {
            if (!pode(p)) {
                tapPending = false;
                PRESS.cancel();
                return false;
            }
            if (p.m_36403_(0.5f) < 1f
                    || ChampionsSwapCadenceClient.dmzWaitTicks() > 0) return false;
            tapPending = false;
            tapFiring = true;
            nativeAttackDispatch = true;
            return true;
        }
        // Only a shot in ESPERA can fire. When pode fails, the shot is cancelled completely
        // instead of waiting.
        if (disparo == null || disparo.etapa != ESPERA || p == null) return false;
        if (!pode(p)) { cancela(p); disparo = null; return false; }
        if (p.m_36403_(0.5f) < 1f
                || ChampionsSwapCadenceClient.dmzWaitTicks() > 0) return false;
        disparo.etapa = ATAQUE;
        EngageClient.nextStep(5.5, 2.0);
        nativeAttackDispatch = true;
        return true;
    }

    public static double speedFactor(LocalPlayer p) {
        return carga != null ? 0.45 : 1.0;
    }

    /**
     * Runs at LOWEST priority, so its jump and sneak suppression and its 45% slowdown apply after
     * other listeners have set the input.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onInput(MovementInputUpdateEvent event) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null || event.getEntity() != p) return;
        if (suppressesJump(p)) event.getInput().f_108572_ = false;
        if (suppressesSneak(p)) event.getInput().f_108573_ = false;
        if (carga == null) return;
        // Carregando, o movimento cai para 45%.
        event.getInput().f_108567_ *= 0.45f;
        event.getInput().f_108566_ *= 0.45f;
    }

    /**
     * Gives MOVEMENT_INTENT the current keys and context. It resets when options or the window are
     * missing. liveAttack is true for a heavy press that may act, or for a live weapon press. The
     * attack flag also counts a fresh weapon press, and the two direction keys are the ones
     * direcao reads.
     */
    private static void sampleMovementIntent() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (mc.f_91066_ == null || mc.m_91268_() == null) {
            MOVEMENT_INTENT.reset();
            return;
        }
        boolean gameplay = p != null && mc.f_91073_ != null && mc.f_91080_ == null
                && mc.m_91302_() && p.m_6084_() && !p.m_5833_();
        boolean liveAttack = gameplay && ((PRESS.acceptsModifiers() && pode(p)) || armaViva(p, mc));
        MOVEMENT_INTENT.sample(p, mc.f_91073_, gameplay, liveAttack,
                modifierDown(mc.f_91066_.f_92096_)
                        || (armaFresca && armaPress),
                modifierDown(mc.f_91066_.f_92089_), modifierDown(mc.f_91066_.f_92090_),
                mc.f_91066_.f_92090_.m_90857_(), (boolean) mc.f_91066_.m_231831_().m_231551_());
    }

    /**
     * Keys bound by scancode are matched by walking the listed GLFW key codes from 32 to 348. The
     * first code whose glfwGetKeyScancode equals the bound scancode is read directly from the
     * window. If no code matches, the result is false; other bindings fall back to
     * KeyBinds.isPhysicallyDown.
     */
    private static boolean modifierDown(KeyMapping mapping) {
        InputConstants.Key key = mapping.getKey();
        // Teclas ligadas por SCANCODE: procura o código GLFW com o mesmo scancode.
        if (key.m_84868_() == InputConstants.Type.SCANCODE) {
            long window = Minecraft.m_91087_().m_91268_().m_85439_();
            for (int code = 32; code <= 348; code++) {
                boolean known = code == 32
                        || code == 39
                        || (code >= 44 && code <= 57)
                        || code == 59 || code == 61
                        || (code >= 65 && code <= 93)
                        || code == 96 || code == 161
                        || code == 162
                        || (code >= 256 && code <= 269)
                        || (code >= 280 && code <= 284)
                        || (code >= 290 && code <= 314)
                        || (code >= 320 && code <= 336)
                        || (code >= 340
                        && code <= 348);
                if (known && GLFW.glfwGetKeyScancode(code) == key.m_84873_()) {
                    return InputConstants.m_84830_(window, code);
                }
            }
            return false;
        }
        return KeyBinds.isPhysicallyDown(mapping);
    }

    public static void armaPressionou(LocalPlayer p) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player can register a weapon press, and only while
        // ArmasLogica.kiSeguraAdia is set.
        if (p == null || p != mc.f_91074_ || !ArmasLogica.kiSeguraAdia) return;
        armaPress = true;
        armaFresca = true;
        // Se a arma não cede o ataque agora, o aperto é esquecido.
        if (!armaViva(p, mc)) {
            armaFresca = false;
            armaPress = false;
            return;
        }
        // Sampling before and after begin() matches deferAttack, so movement intent for a weapon
        // press starts from the keys held now.
        sampleMovementIntent();
        MOVEMENT_INTENT.begin();
        sampleMovementIntent();
    }

    /**
     * A weapon press stays live while it is fresh or while attack is still held, and the weapon
     * compat must yield the attack without mining a block or being staggered. Runtime and linkage
     * errors from the compat layer count as not live. Once the press is neither fresh nor held,
     * armaPress is cleared.
     */
    private static boolean armaViva(LocalPlayer p, Minecraft mc) {
        if (!armaPress) return false;
        if (p != null && (armaFresca || modifierDown(mc.f_91066_.f_92096_))) {
            try {
                return ArmasCompat.cedeAtaqueLocal(p)
                        && !ArmasMaoCliente.minaBloco(p, mc.f_91077_)
                        && !ChampionsStagger.blocksOffense(p);
            } catch (RuntimeException | LinkageError ignored) {
                return false;
            }
        }
        armaPress = false;
        return false;
    }

    /**
     * Non-local players are never suppressed. For the local player, intent is sampled again first
     * so the answer matches the current keys.
     */
    public static boolean suppressesJump(LocalPlayer p) {
        if (p == null || p != Minecraft.m_91087_().f_91074_) return false;
        sampleMovementIntent();
        return MOVEMENT_INTENT.blocksJump();
    }

    public static boolean suppressesSneak(LocalPlayer p) {
        if (p == null || p != Minecraft.m_91087_().f_91074_) return false;
        sampleMovementIntent();
        return MOVEMENT_INTENT.blocksSneak();
    }

    public static boolean movementJump(LocalPlayer p, boolean requested) {
        return requested && !suppressesJump(p);
    }

    /**
     * For non-local players the requested sneak passes through unchanged; for the local player
     * MOVEMENT_INTENT may rewrite it.
     */
    public static boolean movementSneak(LocalPlayer p, boolean requested) {
        if (p == null || p != Minecraft.m_91087_().f_91074_) return requested;
        sampleMovementIntent();
        return MOVEMENT_INTENT.sneak(requested);
    }

    public static boolean movementSneakPhysical(LocalPlayer p, boolean requested) {
        return requested && !suppressesSneak(p);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMovementIntentTick(TickEvent.ClientTickEvent event) {
        // Clearing at END limits a fresh weapon press to the tick it arrived in.
        if (event.phase == TickEvent.Phase.END && armaFresca) armaFresca = false;
        sampleMovementIntent();
    }

    @SubscribeEvent
    public static void onMovementIntentKey(InputEvent.Key event) {
        sampleMovementIntent();
    }

    @SubscribeEvent
    public static void onMovementIntentMouse(InputEvent.MouseButton.Post event) {
        sampleMovementIntent();
    }

    @SubscribeEvent
    public static void onMovementIntentScreen(ScreenEvent.Opening event) {
        // Opening any screen interrupts movement intent, so suppressed keys do not stay latched
        // behind the screen.
        if (event.getNewScreen() != null) {
            sampleMovementIntent();
            MOVEMENT_INTENT.interrupt();
        }
    }

    @SubscribeEvent
    public static void onMovementIntentFrame(TickEvent.RenderTickEvent event) {
        // When m_91302_ is false (the same check pode and sampleMovementIntent require), intent is
        // interrupted at the start of every rendered frame.
        if (event.phase == TickEvent.Phase.START && !Minecraft.m_91087_().m_91302_()) {
            sampleMovementIntent();
            MOVEMENT_INTENT.interrupt();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Order per tick: epoch check, cinematic sweep, blocking vanilla attack, release sampling,
        // press polling, charge update, timeouts, pose reaping, and a periodic purge.
        if (event.phase != TickEvent.Phase.START) return;
        tick++;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;

        // Troca de jogador ou de mundo descarta todo o estado anterior.
        if (p != epochPlayer || mc.f_91073_ != epochLevel) {
            limpar();
            epochPlayer = p;
            epochLevel = mc.f_91073_;
            // Botão já segurado na entrada não conta como aperto novo.
            if (p != null && KeyBinds.isPhysicallyDown(mc.f_91066_.f_92096_)) {
                PRESS.press(tick);
                PRESS.cancel();
            }
        }
        // limpar runs again on every tick without a player, so nothing survives while the player
        // is absent.
        if (p == null) { limpar(); return; }

        HeavyCineClient.varrer(FightClock.tick());

        boolean agora = KeyBinds.isPhysicallyDown(mc.f_91066_.f_92096_);
        if (held(p)) { stopMining(); drainAttackClicks(); }
        INTERACTIONS.sampleReleases(agora, KeyBinds.isPhysicallyDown(mc.f_91066_.f_92095_));
        pollAttack(p, agora);

        if (carga != null) carregando(p);
        // A shot times out after 10 ticks in ESPERA and after 14 in later stages. Example: t=100
        // at ESPERA is cancelled on tick 111, since 111-100 > 10.
        if (disparo != null && tick - disparo.t > (disparo.etapa == ESPERA
                ? 10 : 14)) cancela(p);
        if ((tapPending || tapFiring) && tick - tapAt > 10) {
            tapFiring = false;
            tapPending = false;
        }

        reapPoses(mc);

        // Every 40 ticks, other chargers whose entity no longer exists in the level are dropped,
        // and their sound loops are released.
        if (tick % 40 == 0) {
            CARGAS_OUTROS.keySet().removeIf(id -> {
                boolean some = mc.f_91073_ == null || mc.f_91073_.m_6815_(id) == null;
                if (some) soltaLaco(id);
                return some;
            });
        }
    }

    // Interpreta o botão por tempo: toque curto vira golpe leve, segurar começa a carga
    // e soltar a carga dispara o forte.
    private static void pollAttack(LocalPlayer p, boolean physicalDown) {
        // When pode fails, presses, taps, the charge and any shot not yet at IMPACTO are dropped.
        // A shot at IMPACTO is left to land.
        if (!pode(p)) {
            INTERACTIONS.consumeAttackPress();
            PRESS.cancel();
            tapFiring = false;
            tapPending = false;
            if (carga != null || (disparo != null && disparo.etapa != IMPACTO)) cancela(p);
        }
        // A charge may begin only with no tap in flight, no native attack recovering, and full
        // cooldown.
        boolean chargeReady = !tapPending && !tapFiring && !nativeAttackRecovering
                && p.m_36403_(0.5f) >= 1f;
        HeavyPress.Action action = PRESS.poll(physicalDown, tick, 4, chargeReady);
        apertou = PRESS.pressedAt();
        if (action == HeavyPress.Action.LIGHT) {
            tapPending = true;
            tapAt = tick;
        } else if (action == HeavyPress.Action.CHARGE) {
            comeca(p);
        } else if (action == HeavyPress.Action.HEAVY) {
            solto(p);
        }
    }

    /**
     * One direction key gives +1 and the other -1; both or neither give 0. HeavyRules.direction
     * maps that sum to the index used for the clip and network arrays.
     */
    private static int direcao() {
        Minecraft mc = Minecraft.m_91087_();
        return HeavyRules.direction((modifierDown(mc.f_91066_.f_92089_) ? 1 : 0)
                        - (modifierDown(mc.f_91066_.f_92090_) ? 1 : 0));
    }

    private static void comeca(LocalPlayer p) {
        // Clears COMBO's charge state, records start tick and direction, tells the server (code 8
        // with the direction), and starts the looping charge pose with its sound and overlay.
        COMBO.clearCharge();
        carga = new Carga();
        carga.inicio = tick;
        carga.dir = direcao();
        enviarCarga(carga.dir);
        float at = FightClock.tick();
        playPose(p, HeavyTimelines.CARGAS[carga.dir], true, at, 0f, 3);
        carga.laco = somDaCarga(at, p);
        pintarCarga(p);
    }

    /**
     * Runs once per tick during a charge. A changed direction swaps the pose at once but is
     * re-sent at most every 2 ticks. Example: enviada=50 and a change at 51 is not sent; solto
     * later sends the final direction anyway.
     */
    private static void carregando(LocalPlayer p) {
        if (!pode(p)) { cancela(p); return; }
        int dir = direcao();
        float at = FightClock.tick();
        if (dir != carga.dir) {
            carga.dir = dir;
            playPose(p, HeavyTimelines.CARGAS[dir], true, at, 0f, 4);
            if (tick - carga.enviada >= 2) enviarCarga(dir);
        }
        int segurou = tick - apertou;
        // The charged moment fires only once per charge; the carregado flag keeps it from
        // repeating.
        if (!carga.carregado && HeavyRules.level(segurou, comboVivo()) == 2) {
            carga.carregado = true;
            efeitoSeguindo(at, "carregado", p, 1.0);
            sons(at, "CARREGADO", p.m_20182_());
            FightCamera.kick(0f, -0.035f, 6f);
        }
        // Every 6 ticks from the start, a hand effect grows with hold time: 0.85 + 0.5 × min(1,
        // segurou/16). A hold of 8 gives 1.1, and a charged hold uses 1.35.
        if ((tick - carga.inicio) % 6 == 0) {
            efeitoSeguindo(at, "carga", p, carga.carregado ? 1.35 : 0.85 + 0.5 * Math.min(1, segurou / 16.0));
        }
    }

    private static void enviarCarga(int dir) {
        NetworkHandler.sendToServer(new FightInputC2S(8, dir));
        if (carga != null) carga.enviada = tick;
    }

    /**
     * Turns the released charge into a shot in ESPERA. The level is at least 1, and a level-2 shot
     * without enough stamina is lowered to 1. Only level 2 stores a predicted finisher. The server
     * gets code 8 with value 10 + direction; direction 2 sends 12.
     */
    private static void solto(LocalPlayer p) {
        if (carga == null) return;
        if (!pode(p)) { cancela(p); return; }
        int segurou = tick - apertou;
        int dir = carga.dir;
        boolean vivo = comboVivo();
        int nivel = Math.max(1, HeavyRules.level(segurou, vivo));
        // Sem stamina suficiente o carregado cai para o nível 1.
        if (nivel == 2 && !chargedStamina(p)) nivel = 1;
        if (carga.laco != null) carga.laco.release(5);
        saiCarga();
        carga = null;
        releasePose(p.m_19879_());

        Disparo d = new Disparo();
        d.t = tick;
        d.dir = dir;
        d.nivel = nivel;
        d.fin = nivel == 2 ? predictedFinisher(p, dir) : null;
        d.etapa = ESPERA;
        disparo = d;
        NetworkHandler.sendToServer(new FightInputC2S(8, 10 + dir));
    }

    /**
     * Full abort: clears COMBO charge, sound, overlay, charge, shot and press, then sends code 8
     * with -1 and shows the grey "charge lost" stamp.
     */
    private static void cancela(LocalPlayer p) {
        COMBO.clearCharge();
        if (carga != null && carga.laco != null) carga.laco.release(5);
        saiCarga();
        carga = null;
        disparo = null;
        PRESS.cancel();
        NetworkHandler.sendToServer(new FightInputC2S(8, -1));
        float at = FightClock.tick();
        releasePose(p.m_19879_());
        sons(at, "CANCELA", p.m_20182_());
        carimbo(new Dono(p.m_19879_(), "carimbo"), at, FightScreen.text("gui.dragonminez.heavy.carga_perdida"),
                1.4f, 0x8C9DAC, 16f);
    }

    @SubscribeEvent
    public static void onAttackStart(DMZClientEvent.PlayerAttackStart event) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return;
        // Any native attack start marks recovery. Without a shot at ATAQUE, it only ends a firing
        // tap.
        nativeAttackRecovering = true;
        if (disparo == null || disparo.etapa != ATAQUE) {
            tapFiring = false;
            return;
        }
        disparo.etapa = IMPACTO;
        float at = FightClock.tick();
        String clipe = clipeDo(disparo.nivel, disparo.fin, disparo.dir);
        // Finisher clips hold the pose for 18 units and plain heavy clips for 14.
        playPose(p, clipe, false, at, final_(clipe) ? 18f : 14f, 1);
        sons(at, "DISPARO", p.m_20182_());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAttackHit(DMZClientEvent.PlayerAttackHit event) {
        LocalPlayer p = event.getPlayer();
        if (p == null) return;
        boolean acertou = event.getTargets() != null && !event.getTargets().isEmpty();
        // Só conta o disparo que já chegou ao impacto.
        if (disparo == null || disparo.etapa != IMPACTO) return;
        Disparo d = disparo;
        disparo = null;
        COMBO.clearCharge();
        // Targets marked by the finisher system end the shot here with nothing sent.
        if (acertou && event.getTargets().stream().anyMatch(FinisherClient::marcado)) return;
        // Code 7 with the direction is sent on a hit or a miss. On a hit, the contact point uses
        // factor 0.6 between the player's box centre and the nearest target box centre.
        // previsto=true leaves the stamp to server event 4.
        NetworkHandler.sendToServer(new FightInputC2S(7, d.dir));
        if (!acertou) return;
        Entity alvo = event.getTargets().get(0);
        Vec3 ponto = p.m_20191_().m_82399_().m_165921_(CosmosEntityGeometry.nearestBox(p, alvo).m_82399_(), 0.6);
        contato(p, alvo instanceof LivingEntity le ? le : null, d.nivel, d.dir, d.fin, ponto, true);
    }

    /**
     * Handler for scene channel 1, registered in Setup. Event 0 aimed at the local player cancels
     * a charge in progress.
     */
    public static void reacao(FightSceneS2C p) {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null || carga == null) return;
        if (p.event() == 0 && p.b() == me.m_19879_()) {
            cancela(me);
        }
    }

    /**
     * Handler for scene channel 7. If the acting entity is missing, only cleanup runs: events 2
     * and 3 drop its charge, loop and pose, and event 6 with extra 5 makes the cinematic client
     * forget it.
     */
    public static void accept(FightSceneS2C p) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !(level.m_6815_(p.a()) instanceof LivingEntity a)) {
            if (p.event() == 3 || p.event() == 2) {
                CARGAS_OUTROS.remove(p.a());
                soltaLaco(p.a());
                releasePose(p.a());
            }
            if (p.event() == 6 && p.extra() == 5) {
                HeavyCineClient.esquecer(p.a(), FightClock.tick());
            }
            return;
        }
        LivingEntity v = p.b() >= 0 && level.m_6815_(p.b()) instanceof LivingEntity le ? le : null;
        boolean eu = eu(a);
        float at = FightClock.tick();

        switch (p.event()) {
            // Another entity started or turned a charge. value is its direction, clamped to 0..2.
            // extra minus 4 (at least 1) is the tick count until charged, so extra 20 gives 16.
            // The loop sound is created only on the first event.
            case 1 -> {
                if (eu) return;
                int dir = Mth.m_14045_(p.value(), 0, 2);
                int[] c = CARGAS_OUTROS.get(a.m_19879_());
                if (c == null) {
                    CARGAS_OUTROS.put(a.m_19879_(), new int[]{tick, Math.max(1, p.extra() - 4), dir});
                    soltaLaco(a.m_19879_());
                    FightSounds.Held laco = somDaCarga(at, a);
                    if (laco != null) LACOS_OUTROS.put(a.m_19879_(), laco);
                } else c[2] = dir;
                playPose(a, HeavyTimelines.CARGAS[dir], true, at, 0f, 3);
            }
            // Another entity released. The charge entry always ends here, but the shot clip and
            // sound play only for other entities, since the local player already played its own.
            case 2 -> {
                CARGAS_OUTROS.remove(a.m_19879_());
                soltaLaco(a.m_19879_());
                if (eu) return;
                int dir = Mth.m_14045_(p.value(), 0, 2);
                playPose(a, HeavyTimelines.CLIPE_FORTE[dir], false, at, 14f, 1);
                sons(at, "DISPARO", a.m_20182_());
            }
            // Charge ended. A tracked pose on the local player is kept while its charge, shot or
            // pose is still live.
            case 3 -> {
                CARGAS_OUTROS.remove(a.m_19879_());
                soltaLaco(a.m_19879_());
                if (!eu) {
                    releasePose(a.m_19879_());
                    break;
                }
                if (carga == null && disparo == null && !POSES.containsKey(a.m_19879_())) {
                    releasePose(a.m_19879_());
                }
            }
            case 4 -> {
                // value holds level in its low two bits and direction above them; value 9 gives
                // level 1, direction 2. extra is the finisher index plus one, so 0 means none.
                int nivel = p.value() & 0x3;
                int dir = Mth.m_14045_(p.value() >> 2, 0, 2);
                int idx = p.extra() - 1;
                // extra = índice do final + 1; além da lista é a cena (cine).
                String fin = idx < 0 ? null
                        : idx >= HeavyTimelines.FINAIS.length ? "cine" : HeavyTimelines.FINAIS[idx].id();
                // The local player has already shown effects through onAttackHit, so only the
                // stamp is added here.
                if (eu) {
                    carimboDoForte(a, nivel, fin, at);
                    return;
                }
                if (nivel == 2 && fin != null && !"cine".equals(fin) && HeavyRules.fin(fin).fin()) {
                    playPose(a, HeavyRules.fin(fin).clipe(), false, at - 2f, 18f, 0);
                }
                contato(a, v, nivel, dir, fin, p.pos(), false);
            }
            case 5 -> {
                // Guard impact. The effect and sound play for everyone, but only the attacker or
                // the victim gets the camera kick and the "guard" stamp.
                efeito(at, "final", p.pos(), dirDe(a, v), 1.25);
                sons(at, "CARREGADO_IMPACTO", p.pos());
                if (eu || (v != null && eu(v))) {
                    FightCamera.kick(eu ? 1.8f : 2.0f, 0.04f, 10f);
                    carimbo(new Dono(a.m_19879_(), "carimbo"), at, FightScreen.text("gui.dragonminez.heavy.guarda"),
                            2f, OURO, 22f);
                }
            }
            case 6 -> HeavyCineClient.accept(p, a, v, at);
            // Combo updates apply only to the local player. An epoch change is handled here before
            // the update, so a stale combo is not mixed with a new session.
            case 7 -> {
                if (!eu) return;
                if (epochPlayer != Minecraft.m_91087_().f_91074_ || epochLevel != level) {
                    limpar();
                    epochPlayer = Minecraft.m_91087_().f_91074_;
                    epochLevel = level;
                }
                COMBO.accept(tick, p.value(), p.b(), p.extra());
            }
            default -> {
            }
        }
    }

    /**
     * Shows one heavy contact. Level 1 gets the light impact. Level 2 gets the stronger impact
     * plus any extra effect tied to the finisher name. Then the camera, impact frame and stamp are
     * chosen by whether the local player hit, was hit, or watched.
     */
    static void contato(LivingEntity a, LivingEntity v, int nivel, int dir, String fin, Vec3 ponto, boolean previsto) {
        float at = FightClock.tick();
        Vec3 d = dirDe(a, v);

        if (nivel == 1) {
            efeito(at, "forte", ponto, d, 0.9);
            sons(at, "FORTE", ponto);
        } else {
            efeito(at, "final", ponto, d, 1.15);
            sons(at, "CARREGADO_IMPACTO", ponto);
            if (v != null && "explosao".equals(fin)) {
                efeito(at + 1, "explosao", v.m_20191_().m_82399_(), d, 1.1);
                sons(at, "EXPLOSAO", ponto);
            }
            if (v != null && "dragao".equals(fin)) {
                efeito(at, "dragao", v.m_20182_().m_82520_(0, 0.4, 0), new Vec3(0, 1, 0), 1.2);
            }
            if (v != null && "meteoro".equals(fin)) {
                efeito(at, "meteoro", v.m_20182_().m_82520_(0, 1, 0), new Vec3(0, -1, 0), 1.0);
            }
        }

        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null) return;
        boolean quemBate = me.m_19879_() == a.m_19879_();
        boolean quemApanha = v != null && me.m_19879_() == v.m_19879_();

        if (quemBate) {
            FightCamera.kick(nivel == 1 ? 1.2f : 1.9f,
                    nivel == 1 ? 0f : 0.05f,
                    nivel == 1 ? 6f : 10f);
        } else if (quemApanha) {
            FightCamera.kick(nivel == 1 ? 1.4f : 2.2f,
                    0f, 10f);
        } else {
            // Bystanders within 16 blocks get a kick that falls off linearly; at distance 8 a
            // level-2 hit gives 0.9 × 0.5 = 0.45.
            double dist = (float) Math.sqrt(me.m_20280_(a));
            if (dist < 16.0) {
                FightCamera.kickNearby((float) ((nivel == 1 ? 0.5 : 0.9) * (1 - dist / 16)), 0f, 8f);
            }
        }

        // Só quem bate ou apanha vê o quadro de impacto e o carimbo.
        if ((quemBate || quemApanha) && nivel == 2 && FightScreen.impactFramesOn()) {
            FightScreen.paint(new Dono(a.m_19879_(), "impacto"), CAMADA, new FightScreen.Painter() {
                public boolean active(float now) { return now - at < 1f; }
                public boolean takesOver(float now) {
                    return now - at < 1f && FightScreen.impactFramesOn();
                }
                public void paint(GuiGraphics g, float now, int w, int h) {
                    FightScreen.impactFrame(g, w, h, w / 2f, h * 0.46f);
                }
            });
        }
        // Predicted contacts skip the stamp because event 4 stamps the local player later.
        if (!previsto && (quemBate || quemApanha)) carimboDoForte(a, nivel, fin, at);
    }

    /**
     * Level 1 stamps "break". Level 2 stamps only a known, non-cine finisher, larger and orange if
     * it is a true finisher. Level 2 with no finisher or "cine" gets no stamp.
     */
    static void carimboDoForte(LivingEntity a, int nivel, String fin, float at) {
        Dono dono = new Dono(a.m_19879_(), "carimbo");
        if (nivel == 1) {
            carimbo(dono, at, FightScreen.text("gui.dragonminez.heavy.quebra"), 1.6f, OURO, 16f);
        } else if (fin != null && !"cine".equals(fin) && HeavyRules.fin(fin) != null) {
            boolean ehFinal = HeavyRules.fin(fin).fin();
            carimbo(dono, at, FightScreen.text("gui.dragonminez.heavy.fin." + fin),
                    ehFinal ? 2.6f : 2.2f, ehFinal ? LARANJA : OURO, 18f);
        }
    }

    /**
     * Freezes the ring for its fade-out. The fill is 1 if charged, otherwise hold/16 capped at
     * 0.97; a hold of 8 ticks gives 0.5.
     */
    private static void saiCarga() {
        if (carga == null) return;
        cargaSaindo = carga;
        cargaAte = FightClock.tick();
        cargaQ = carga.carregado ? 1f : Math.min(0.97f, (tick - apertou) / 16f);
    }

    /**
     * Registers the charge overlay once per charge under the player's "carga" owner. The overlay
     * stays active through the fade-out after release.
     */
    private static void pintarCarga(LocalPlayer p) {
        Dono dono = new Dono(p.m_19879_(), "carga");
        cargaDe = FightClock.tick();
        cargaSaindo = null;
        CONTA.reset();

        FightScreen.paint(dono, CAMADA, new FightScreen.Painter() {
            public boolean active(float now) {
                return carga != null || (cargaSaindo != null && now - cargaAte < CARGA_SAI);
            }
            // With two or more combo hits, the overlay claims the screen centre for the hit
            // counter.
            public boolean claimsCenter(float now) { return active(now) && COMBO.hits(tick) >= 2; }
            public void paint(GuiGraphics g, float now, int w, int h) {
                Carga c = carga != null ? carga : cargaSaindo;
                if (c == null) return;
                float a = carga != null ? FightScreen.smooth((now - cargaDe) / CARGA_ENTRA)
                        : 1f - FightScreen.smooth((now - cargaAte) / CARGA_SAI);
                if (a <= 0.004f) return;

                boolean pedido = FinisherClient.promptShowing();
                float[] mira = ChampionsCrosshair.reticle();
                float mx = mira == null ? w / 2f : mira[0];
                float my = mira == null ? h / 2f : mira[1];
                // O anel sobe acima da mira quando encostaria no status de combate ou na hotbar.
                OverlayPacking.Box caixa = ChampionsOverlayFrame.slot("combat_status");
                // The ring band runs from 22 to 48 pixels below the reticle. If that band overlaps
                // the combat status box or comes within 2 pixels of the hotbar reservation, the
                // ring moves to 40 pixels above the reticle.
                boolean acima = caixa != null && my + 22f + 26f > caixa.y()
                        && my + 8f < caixa.y() + caixa.height();
                acima |= my + 22f + 26f > ChampionsHotbarLayout.reservation(w, h).y() - 2f;
                float cx = mx;
                float cy = acima ? my - 40f : my + 22f;
                int segurou = tick - apertou;
                float q = carga == null ? cargaQ
                        : c.carregado ? 1f : Math.min(0.97f, segurou / 16f);
                boolean vivo = comboVivo();
                int comboN = COMBO.hits(tick);
                boolean comboQuebra = COMBO.mixed(tick);

                // The ring and the finisher label are hidden while the finisher prompt is showing;
                // the hit counter still draws.
                if (!pedido) {
                    FightScreen.ring(g, cx, cy, 9f, 2.2f,
                            FightScreen.argb(0.8f * a, 0x2A3440));
                    FightScreen.arc(g, cx, cy, 9f, 2.2f, 0f, q,
                            FightScreen.argb(0.95f * a, c.carregado ? 0xFFFFFF : OURO));
                    if (c.carregado) {
                        FightScreen.ring(g, cx, cy, 11f + 2 * Mth.m_14031_(now * 1.3f), 1f,
                                FightScreen.argb(0.7f * a, OURO));
                    }

                    String fin = c.carregado ? predictedFinisher(p, c.dir) : null;
                    Component nome = fin == null ? FightScreen.text("gui.dragonminez.heavy.quebra")
                            : "cine".equals(fin) ? FightScreen.text("gui.dragonminez.heavy.combo_final")
                            : FightScreen.text("gui.dragonminez.heavy.fin." + fin);
                    FightScreen.label(g, FightScreen.text("gui.dragonminez.heavy.seta", nome),
                            cx, cy + 17f, 0.9f,
                            fin == null ? CLARO : "cine".equals(fin) ? LARANJA : OURO, ESCURO, 0.95f * a);
                }

                // The counter appears when the combo is live with at least two hits. If hitCounter
                // returns false, the counter animation resets.
                float ca = CONTA.step(now, vivo && comboN >= 2, comboN) * a;
                if (ca > 0.004f
                        && !FightScreen.hitCounter(g, "fight_heavy_combo", w, h, CONTA.value(),
                        FightScreen.text("gui.dragonminez.heavy.golpes"),
                        comboQuebra ? FightScreen.text("gui.dragonminez.heavy.misturado") : null,
                        0xFFFFFF, ESCURO, LARANJA, 1f, ca, false)) CONTA.reset();
            }
        });
    }

    /**
     * Generic centred headline stamp. dono replaces any earlier painter with the same owner, and
     * dur is the lifetime in FightClock units.
     */
    static void carimbo(Object dono, float at, Component c, float k, int rgb, float dur) {
        FightScreen.paint(dono, CAMADA, new FightScreen.Painter() {
            public boolean active(float now) { return now - at < dur; }
            public void paint(GuiGraphics g, float now, int w, int h) {
                if (now < at) return;
                FightScreen.headline(at);
                float u = (now - at) / dur;
                // Entra rápido, segura e some no último trecho.
                float a = (u < 0.08f ? u / 0.08f : 1f - FightScreen.smooth((u - 0.6f) / 0.40f))
                        * FightScreen.headlineAlpha(at, now);
                // Scale starts at 1.3 and settles at 1.0 over the first quarter of the lifetime.
                float esc = 1.3f - 0.3f * FightScreen.smooth(u / 0.25f);
                FightScreen.title(g, c, w / 2f, FightScreen.headlineY(at, w, h, h * 0.28f, k, 0f), k, esc,
                        rgb, 0x1A1206, a, w * 0.8f);
            }
        });
    }

    // ---------------- poses ----------------

    private static void playPose(LivingEntity entity, String clip, boolean holding, float at, float duration, int transition) {
        // Keeps the same HeavyPoseLifetime for an entity that already has a pose, so hold and
        // strike tokens stack on one lifetime. A hold gets a looping clip and endless facing. A
        // strike gets a held clip, facing for its duration, and a stop scheduled at at + duration.
        int id = entity.m_19879_();
        Pose previous = POSES.get(id);
        HeavyPoseLifetime lifetime = previous != null && previous.entity() == entity
                ? previous.lifetime() : new HeavyPoseLifetime();
        long token = holding ? lifetime.hold() : lifetime.strike(at, duration);
        // Carga e disparo usam o mesmo dono de animação.
        Dono owner = new Dono(id, "forte");
        FightAnimator.release(owner);
        FightAnimator.play(id, owner, CAMADA, at, holding
                ? FightAnimator.loop(clip, transition) : FightAnimator.hold(clip, transition));
        encarar(entity, at, holding ? Float.MAX_VALUE : duration);
        if (!holding) FightAnimator.stop(id, owner, at + duration);
        POSES.put(id, new Pose(entity, lifetime, token));
    }

    /**
     * Always releases the animator owner, even for an id with no tracked pose.
     */
    private static void releasePose(int id) {
        Pose pose = POSES.remove(id);
        if (pose != null) pose.lifetime().release(pose.token());
        FightAnimator.release(new Dono(id, "forte"));
    }

    /**
     * Drops poses whose lifetime has expired. The lifetime is told whether the entity is still
     * charging and is still the same live entity in the level. A pose lost to a missing entity
     * also loses that entity's charge entry and loop.
     */
    private static void reapPoses(Minecraft mc) {
        float now = FightClock.tick();
        Iterator<Map.Entry<Integer, Pose>> it = POSES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Pose> entry = it.next();
            int id = entry.getKey();
            Pose pose = entry.getValue();
            boolean same = mc.f_91073_ != null && mc.f_91073_.m_6815_(id) == pose.entity()
                    && pose.entity().m_6084_() && !pose.entity().m_213877_();
            boolean charging = pose.entity() == mc.f_91074_ ? carga != null : CARGAS_OUTROS.containsKey(id);
            if (pose.lifetime().alive(now, charging, same)) continue;
            FightAnimator.release(new Dono(id, "forte"));
            it.remove();
            if (!same) {
                CARGAS_OUTROS.remove(id);
                soltaLaco(id);
            }
        }
    }

    // ---------------- geometria/efeito/som ----------------

    static boolean eu(Entity e) {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        return me != null && me.m_19879_() == e.m_19879_();
    }

    /**
     * Level 2 with a finisher uses the finisher clip, and "cine" resolves through
     * HeavyRules.finalOf(dir). Otherwise the plain heavy clip is used for the direction clamped to
     * 0..2.
     */
    static String clipeDo(int nivel, String fin, int dir) {
        if (nivel == 2 && fin != null) {
            HeavyTimelines.Final f = HeavyRules.fin("cine".equals(fin) ? HeavyRules.finalOf(dir) : fin);
            if (f != null) return f.clipe();
        }
        return HeavyTimelines.CLIPE_FORTE[Mth.m_14045_(dir, 0, 2)];
    }

    /**
     * True only if a finisher entry with fin() set uses this exact clip.
     */
    static boolean final_(String clipe) {
        for (HeavyTimelines.Final f : HeavyTimelines.FINAIS) if (f.fin() && f.clipe().equals(clipe)) return true;
        return false;
    }

    /**
     * Points from the attacker's box centre to the centre of the nearest target box. A near-zero
     * vector, or no target, falls back to the attacker's facing.
     */
    static Vec3 dirDe(LivingEntity a, LivingEntity v) {
        if (v == null) return olhar(a);
        // Eixo do CORPO-ALVO (contato), não o olho.
        Vec3 d = CosmosEntityGeometry.nearestBox(a, v).m_82399_().m_82546_(a.m_20191_().m_82399_());
        return d.m_82556_() < 1e-6 ? olhar(a) : d.m_82541_();
    }

    /**
     * Horizontal unit vector from yaw: yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0).
     */
    static Vec3 olhar(Entity e) {
        double y = Math.toRadians(e.m_146908_());
        return new Vec3(-Math.sin(y), 0, Math.cos(y));
    }

    /**
     * The old facing is removed first so a new clip does not stack two facings on one owner.
     */
    private static void encarar(LivingEntity e, float at, float duration) {
        Dono dono = new Dono(e.m_19879_(), "forte");
        FightAnimator.unface(e.m_19879_(), dono, at);
        FightAnimator.face(e.m_19879_(), dono, CAMADA, at, at + duration, e::m_146908_);
    }

    /**
     * Body yaw is interpolated by partial between the entity's previous and current values. Bone
     * hand anchors are passed when available, otherwise null.
     */
    static Vec3 punho(Entity e, float partial) {
        VooFx.Ancoras anchors = VooOssos.ancoras(e.m_19879_(), null);
        // Sem âncoras dos ossos, o ponto sai do corpo pela rotação do tronco.
        float yaw = Mth.m_14189_(partial, e instanceof LivingEntity le ? le.f_20884_ : e.f_19859_,
                e instanceof LivingEntity le1 ? le1.f_20883_ : e.m_146908_());
        return HeavyChargeAnchor.point(e.m_20318_(partial), e.m_20206_(), yaw, anchors == null ? null : anchors.maos());
    }

    /**
     * Animation keys missing from FX_DUR spawn nothing.
     */
    static void efeito(float at, String anim, Vec3 ponto, Vec3 dir, double escala) {
        Integer d = HeavyTimelines.FX_DUR.get(anim);
        if (d != null) FightEffects.spawn(at, FX, "forte_fx." + anim, d, escala, FightEffects.fixed(ponto, dir));
    }

    // O efeito segue a mão da entidade enquanto ela estiver viva no mundo atual.
    static void efeitoSeguindo(float at, String anim, LivingEntity e, double escala) {
        Integer d = HeavyTimelines.FX_DUR.get(anim);
        if (d != null) FightEffects.spawn(at, FX, "forte_fx." + anim, d, escala,
                partial -> e.m_6084_() && !e.m_213877_() && e.m_9236_() == Minecraft.m_91087_().f_91073_
                        ? new Vec3[]{punho(e, partial), olhar(e)} : null);
    }

    /**
     * The "ki_charge_loop" cue becomes a held loop that follows the hand for as long as the entity
     * is alive in the current level. Other CARGA cues are scheduled once at the entity's position.
     * Returns null if there is no loop cue.
     */
    private static FightSounds.Held somDaCarga(float at, LivingEntity e) {
        FightSounds.Held laco = null;
        for (HeavyTimelines.Som s : HeavyTimelines.SONS.get("CARGA")) {
            if (s.id().equals("ki_charge_loop")) {
                laco = FightSounds.hold(s.id(), s.volume(), s.tom(), s.t(),
                        () -> e.m_6084_() && e.m_9236_() == Minecraft.m_91087_().f_91073_ ? punho(e, 1) : null,
                        Integer.MAX_VALUE);
            } else FightSounds.schedule(at, new FightSounds.Cue[]{
                    new FightSounds.Cue(s.t(), s.id(), s.volume(), s.tom())}, e.m_20182_());
        }
        return laco;
    }

    private static void soltaLaco(int id) {
        FightSounds.Held laco = LACOS_OUTROS.remove(id);
        if (laco != null) laco.release(5);
    }

    /**
     * Converts the timeline sounds for a key into one scheduled batch; a key that is not present
     * plays nothing.
     */
    static void sons(float at, String chave, Vec3 ponto) {
        HeavyTimelines.Som[] l = HeavyTimelines.SONS.get(chave);
        if (l == null) return;
        FightSounds.Cue[] cues = new FightSounds.Cue[l.length];
        for (int i = 0; i < l.length; i++) cues[i] = new FightSounds.Cue(l[i].t(), l[i].id(), l[i].volume(), l[i].tom());
        FightSounds.schedule(at, cues, ponto);
    }

    @SubscribeEvent
    public static void onClientTickOutros(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || CARGAS_OUTROS.isEmpty()) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        float at = FightClock.tick();
        for (Map.Entry<Integer, int[]> e : CARGAS_OUTROS.entrySet()) {
            if (!(level.m_6815_(e.getKey()) instanceof LivingEntity a)) continue;
            int u = tick - e.getValue()[0];
            if (u % 6 == 0) efeitoSeguindo(at, "carga", a, u >= e.getValue()[1] ? 1.35 : 0.9);
            if (u == e.getValue()[1]) {
                efeitoSeguindo(at, "carregado", a, 1.0);
                sons(at, "CARREGADO", a.m_20182_());
            }
        }
    }

    private static void limpar() {
        // POSES is iterated through a copy because releasePose removes entries from it.
        for (int id : List.copyOf(POSES.keySet())) releasePose(id);
        if (epochPlayer != null) releasePose(epochPlayer.m_19879_());
        for (int id : CARGAS_OUTROS.keySet()) FightAnimator.release(new Dono(id, "forte"));
        // Loops fade over 3 units here, against 5 on a normal release.
        if (carga != null && carga.laco != null) carga.laco.release(3);
        for (FightSounds.Held laco : LACOS_OUTROS.values()) laco.release(3);
        LACOS_OUTROS.clear();
        carga = null;
        cargaSaindo = null;
        CONTA.reset();
        disparo = null;
        tapFiring = false;
        tapPending = false;
        nativeAttackDispatch = false;
        nativeAttackRecovering = false;
        INTERACTIONS.reset();
        PRESS.reset();
        COMBO.reset();
        CARGAS_OUTROS.clear();
        HeavyCineClient.limpar();
    }

    /**
     * inicio is the start tick, dir the current direction, enviada the tick of the last send (-1
     * before any), carregado whether level 2 was reached, and laco the local loop sound.
     */
    private static final class Carga {
        int inicio;
        int dir;
        int enviada = -1;
        boolean carregado;
        FightSounds.Held laco;
    }

    // dir = direção gravada ao soltar a carga; a pose de disparo e o eixo do golpe usam esta.
    private static final class Disparo {
        /**
         * t is the tick of creation for timeouts, nivel is 1 or 2, etapa holds the stage
         * constants, and fin is the predicted finisher or null.
         */
        int t;
        int dir;
        int nivel;
        int etapa;
        String fin;
    }

    /**
     * Stores the entity along with the id, so reapPoses can tell when an id now belongs to a
     * different entity.
     */
    private record Pose(LivingEntity entity, HeavyPoseLifetime lifetime, long token) {}

    /**
     * Owner key made of an entity id and a channel name. As a record, it compares by value, so
     * each new instance matches earlier ones for the same owner.
     */
    private record Dono(int id, String o) {}

    /**
     * Runs on the mod bus during client setup. enqueueWork defers registration of the animations
     * and the scene handlers for channels 7 and 1.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> {
                FightAnimator.registerAnimations(ANIMACOES);
                FightClientNet.register(7, HeavyClient::accept);
                FightClientNet.register(1, HeavyClient::reacao);
            });
        }
    }
}
