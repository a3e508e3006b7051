/*
 * Runs the client side of the heavy attack. Holding attack with both hands free charges a pose,
 * and releasing it queues a strike that goes out through the vanilla attack. Light taps are also
 * queued and released through the vanilla attack. Each START client tick feeds the physical key
 * state into PRESS through pollAttack, which starts, updates or releases the charge. The vanilla
 * attack then moves the strike through the ESPERA, ATAQUE and IMPACTO stages via fire,
 * onAttackStart and onAttackHit. Server scene packets come in through accept and mirror other
 * entities' charges, strikes and contacts as poses, effects, sounds and HUD painters. All state is
 * static and is cleared by limpar whenever the local player or level object changes.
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
import com.dragonminez.common.combat.util.Minecraft_DMZ;
import com.dragonminez.common.config.LutaChainConfig;
import com.dragonminez.common.config.LutaConfig;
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

/**
 * Ataque forte do lado do cliente: segurar o ataque com a mao livre carrega, soltar dispara. O golpe em si passa
 * pelo ataque vanilla; aqui ficam o gesto, as poses, os efeitos e o HUD da carga.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class HeavyClient {

    /**
     * Layer passed to FightAnimator.play, FightAnimator.face and FightScreen.paint for every pose
     * and painter this class creates.
     */
    public static final int CAMADA = 8;

    public static final int CAMADA_CINE = 30;

    /**
     * Animation file registered once by Setup.onClientSetup; the CARGAS, CLIPE_FORTE and finisher
     * clip names played here are looked up through FightAnimator.
     */
    public static final ResourceLocation ANIMACOES = ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/races/forte.animation.json");

    /**
     * Effect set shared by efeito and efeitoSeguindo; each spawned id is the FX_DUR key prefixed
     * with "forte_fx.".
     */
    private static final FightEffects.FxSet FX = FightEffects.FxSet.of("forte_fx");

    /**
     * OURO tints level-1 and non-fatal stamps and the charge arc; LARANJA marks fatal finisher
     * stamps, the "cine" label and the hit counter accent.
     */
    private static final int OURO = 0xEBC568;
    private static final int LARANJA = 0xFF9B5A;

    /**
     * CLARO colours the charge label when no finisher is predicted; ESCURO is passed as the dark
     * companion colour to the label and the hit counter.
     */
    private static final int CLARO = 0xE4EDF3;
    private static final int ESCURO = 0x0B1218;

    // Etapas do disparo: aguardando o fogo, ataque despachado, golpe iniciado.
    private static final int ESPERA = 0, ATAQUE = 1, IMPACTO = 2;

    /** Tick do client, avanca 1/tick. */
    private static int tick;

    /** Leve aguardando o cooldown vanilla para ser despachado. */
    private static boolean tapPending;

    /** Leve despachado ao ataque vanilla, aguardando o inicio do ataque. */
    private static boolean tapFiring;

    /** Ataque vanilla sendo despachado de proposito por este modulo. */
    private static boolean nativeAttackDispatch;

    /** A cadencia do ataque vanilla ainda esta se recuperando. */
    private static boolean nativeAttackRecovering;

    /**
     * Tick at which the current light was queued; onClientTick drops tapPending and tapFiring once
     * more than 10 ticks have passed since it.
     */
    private static int tapAt;

    /**
     * Gesture state machine; pollAttack feeds it the key state each tick and gets back LIGHT,
     * CHARGE or HEAVY, and its pressedAt value becomes apertou.
     */
    private static final HeavyPress PRESS = new HeavyPress();
    /**
     * Records physical attack and use presses and releases and decides, from that and from whether
     * a heavy stage is busy, if vanilla attack or use is blocked.
     */
    private static final HeavyInteractionGate INTERACTIONS = new HeavyInteractionGate();
    /**
     * Jump and sneak suppression state; every begin call here is wrapped between two
     * sampleMovementIntent calls, so it starts from the current keys and records the state right
     * after starting.
     */
    private static final HeavyMovementIntent MOVEMENT_INTENT = new HeavyMovementIntent();

    /** Tick em que o aperto atual comecou. */
    private static int apertou = -100;
    /**
     * carga exists from comeca until solto, cancela or limpar; disparo exists from solto until
     * onAttackHit, cancela, a stage timeout in onClientTick, or limpar.
     */
    private static Carga carga;
    private static Disparo disparo;

    /** Jogador e mundo observados; uma troca de qualquer um limpa todo o estado. */
    private static LocalPlayer epochPlayer;
    /**
     * Compared by reference each START tick and in accept case 7; either object changing triggers
     * limpar.
     */
    private static ClientLevel epochLevel;

    /** Poses vivas por entidade; o token identifica o golpe que a criou. */
    private static final Map<Integer, Pose> POSES = new HashMap<>();

    /**
     * Fed by accept case 7; live(tick) lets HeavyRules.level reach the charged level sooner or
     * later, and finisher(...) names the finisher predicted for the HUD and the strike.
     */
    private static final HeavyComboPrediction COMBO = new HeavyComboPrediction();

    /** Cargas de outras entidades: {tick de inicio, ticks ate carregado, direcao}. */
    private static final Map<Integer, int[]> CARGAS_OUTROS = new HashMap<>();

    /** Laco sonoro da carga de outras entidades, por id. */
    private static final Map<Integer, FightSounds.Held> LACOS_OUTROS = new HashMap<>();

    /**
     * Fade-in and fade-out lengths of the charge HUD, in FightClock units. cargaDe and cargaAte
     * start at -99 so any fade computed before the first charge is already over. cargaQ freezes
     * the ring fill at release so the fading ring does not keep growing.
     */
    private static final float CARGA_ENTRA = 2f, CARGA_SAI = 3f;
    private static float cargaDe = -99f, cargaAte = -99f, cargaQ;
    private static Carga cargaSaindo;
    /**
     * Animated hit counter drawn under the charge ring; reset at each new charge and whenever
     * FightScreen.hitCounter reports it was not drawn.
     */
    private static final FightScreen.Counter CONTA = new FightScreen.Counter();

    /** Aperto de ataque segurado por uma arma. */
    private static boolean armaPress;
    /**
     * armaFresca is set by armaPressionou and cleared at the END of the client tick, so a weapon
     * press counts as held for that one tick even if the key does not read as physically down yet.
     */
    private static boolean armaFresca;

    private HeavyClient() {}

    // ---------------------------------------------------------------------------------------------------
    // Guardas e estado
    // ---------------------------------------------------------------------------------------------------

    /** So com as duas maos livres, sem arma que tome o ataque, fora de cenas, travas, stun, bloqueio ou outra carga. */
    private static boolean pode(LocalPlayer player) {
        // Gate for every heavy step; pollAttack, carregando, solto and fire cancel whatever is in
        // progress as soon as it returns false.
        Minecraft mc = Minecraft.m_91087_();
        // Rejects a missing or dead player, an open screen and an unfocused window before any
        // stats lookup.
        if (player == null || !player.m_6084_() || player.m_5833_() || player.m_20159_() || mc.f_91080_ != null || !mc.m_91302_()) return false;
        // Both hands must be free, and ArmasCompat.forteCede can hand the attack over to a weapon.
        if (!player.m_21205_().m_41619_() || !PlayerAttackHelper.segundaMaoLivre(player) || ArmasCompat.forteCede(player)) return false;
        // Any RuntimeException from these cross-module state checks counts as "not allowed", so a
        // failing check blocks the heavy instead of escaping into a tick or input handler.
        try {
            if (ChampionsCinematicClientState.isLocalMotionLocked()) return false;
            if (ChampionsCombatClientState.isLocalMovementLocked()) return false;
            if (PlayerAttackHelper.isChargingTechnique(player)) return false;
            if (HeavyCineClient.active(player.m_19879_())) return false;
            if (FinisherClient.emCena(player)) return false;
        } catch (RuntimeException ignored) {
            return false;
        }
        // A missing stats capability leaves only the stagger check, so a player without StatsData
        // may still charge.
        StatsData st = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (ChampionsStagger.blocksOffense(player)) return false;
        return st == null || !(st.getStatus().isStunned() || st.getStatus().isBlocking() || st.getStatus().isActionCharging());
    }

    private static boolean comboVivo() { return COMBO.live(tick); }

    /** Stamina suficiente para o nivel carregado; sem dados, considera suficiente. */
    private static boolean chargedStamina(LocalPlayer player) {
        // A charged release needs at least 10 stamina: with 9.5, solto downgrades a level-2
        // release to level 1 and the HUD keeps predicting as if stamina were short.
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(s -> s.getResources().getCurrentStamina() >= 10f)
                .orElse(true);
    }

    /** Alvo do momento: o lock valido ou a entidade viva na mira; -1 sem alvo. */
    private static int mirado() {
        // A valid lock-on target wins over whatever is under the crosshair; a crosshair entity
        // counts only if it is a living, alive entity.
        LivingEntity target = LockOnEvent.validLockedTarget();
        if (target != null) return target.m_19879_();
        if (Minecraft.m_91087_().f_91077_ instanceof EntityHitResult ehr
                && ehr.m_82443_() instanceof LivingEntity living && living.m_6084_())
            return living.m_19879_();
        return -1;
    }

    /** Finisher previsto para esta direcao contra o alvo do momento. */
    private static String mostraFinal(LocalPlayer player, int dir) {
        // Used both by the HUD every frame and by solto at release, so the name shown on screen
        // and the finisher sent with the strike come from the same prediction.
        return COMBO.finisher(tick, dir, mirado(), chargedStamina(player));
    }

    // ---------------------------------------------------------------------------------------------------
    // Consultas do ataque vanilla
    // ---------------------------------------------------------------------------------------------------

    /** @see HeavyCineClient#active */
    public static boolean inCinematic(Entity target) {
        return target != null && HeavyCineClient.active(target.m_19879_());
    }

    /** O forte ocupa o ataque do jogador local agora. */
    public static boolean held(LocalPlayer player) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player can be held. INTERACTIONS.blockAttack combines "some heavy stage
        // is busy" with the physical attack key state.
        return player != null && player == mc.f_91074_ && INTERACTIONS.blockAttack(
                carga != null || disparo != null || tapPending || tapFiring || PRESS.active(),
                KeyBinds.isPhysicallyDown(mc.f_91066_.f_92096_));
    }

    /** Consome o ataque vanilla enquanto o forte o ocupa; um aperto fresco sem forte em curso passa. */
    public static boolean consumeVanillaAttack(LocalPlayer player) {
        // While this class dispatches the vanilla attack itself, the attack must not be swallowed
        // here or the light or heavy would never land.
        if (nativeAttackDispatch) return false;
        // The fresh flag is read before consumeAttackPress clears it; a fresh press with no
        // charge, strike or gesture in progress lets the vanilla attack through once.
        boolean fresh = INTERACTIONS.hasFreshAttackPress();
        INTERACTIONS.consumeAttackPress();
        if (fresh && !PRESS.active() && carga == null && disparo == null) return false;
        if (!held(player)) return false;
        stopMining();
        // When the attack is consumed, mining is stopped and queued clicks are drained so vanilla
        // does not fire a swing for them later.
        drainAttackClicks();
        return true;
    }

    public static boolean dispatchingAttack() { return nativeAttackDispatch; }

    /**
     * While recovering is true, leveAgora refuses an immediate light and pollAttack reports no
     * light as available (unless PRESS is lit); onAttackStart sets it back to true on every attack
     * start.
     */
    public static void nativeAttackRecovery(boolean recovering) { nativeAttackRecovering = recovering; }

    /** Sem forte em curso, solta o gesto para a mineracao vanilla. */
    public static void yieldToMining() {
        // Gives up only when nothing of the heavy is in progress; the pending light is dropped and
        // the attack gesture released so vanilla block breaking can take the key.
        if (nativeAttackDispatch || PRESS.active() || carga != null || disparo != null) return;
        tapFiring = false;
        tapPending = false;
        INTERACTIONS.releaseAttack();
    }

    /**
     * Runs after a dispatch attempt. If onAttackStart already ran, tapFiring is false and disparo
     * is at IMPACTO, so nothing is rolled back; otherwise the light goes back to pending and the
     * strike back to ESPERA for fire to retry.
     */
    public static void finishAttackDispatch() {
        nativeAttackDispatch = false;
        // O despacho nao comecou o ataque: o leve volta a esperar e o disparo volta a etapa de espera.
        if (tapFiring) { tapFiring = false; tapPending = true; }
        if (disparo != null && disparo.etapa == ATAQUE) disparo.etapa = ESPERA;
    }

    /** Interrompe a quebra de bloco em curso. No-op sem jogador, mundo ou gameMode. */
    public static void stopMining() {
        // Requires player, level and game mode; with any missing it does nothing.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91072_ != null) mc.f_91072_.m_105276_();
    }

    private static void drainAttackClicks() {
        // Consumes every queued attack click so none fires a vanilla swing later; it leaves the
        // queue alone while INTERACTIONS still reports a fresh press.
        if (INTERACTIONS.hasFreshAttackPress()) return;
        while (Minecraft.m_91087_().f_91066_.f_92096_.m_90859_()) { }
    }

    /** Bloqueia o uso de item enquanto qualquer etapa do forte ocupa a acao. */
    public static boolean consumeVanillaUse() {
        // Use is blocked while PRESS accepts modifiers or any heavy stage, pending light or firing
        // light is active, combined with the physical use key in INTERACTIONS.blockUse.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return false;
        boolean bufferActive = PRESS.acceptsModifiers() || carga != null || disparo != null || tapPending || tapFiring;
        if (!INTERACTIONS.blockUse(bufferActive, KeyBinds.isPhysicallyDown(mc.f_91066_.f_92095_))) return false;
        // Queued use clicks are drained so vanilla does not replay them after the block ends.
        while (mc.f_91066_.f_92095_.m_90859_()) { }
        return true;
    }

    /** Cancela ataque e uso vanilla disparados enquanto o forte os ocupa. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onHeavyInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Highest priority with receiveCanceled, so the check runs even if another listener
        // already cancelled the event; a cancelled attack also stops any mining and suppresses the
        // hand swing.
        Minecraft mc = Minecraft.m_91087_();
        if ((event.isAttack() && held(mc.f_91074_)) || (event.isUseItem() && consumeVanillaUse())) {
            if (event.isAttack()) stopMining();
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /** Registra aperto e soltura fisicos do mouse. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onHeavyMouseRelease(InputEvent.MouseButton.Pre event) {
        // Presses only register the attack; releases are routed to the attack or use handlers
        // depending on which binding the button matches, and a button bound to both triggers both.
        Minecraft mc = Minecraft.m_91087_();
        if (event.getAction() == GLFW.GLFW_PRESS && mc.f_91066_.f_92096_.m_90830_(event.getButton())) INTERACTIONS.pressAttack();
        if (event.getAction() != GLFW.GLFW_RELEASE) return;
        if (mc.f_91066_.f_92096_.m_90830_(event.getButton())) releaseAttackGesture();
        if (mc.f_91066_.f_92095_.m_90830_(event.getButton())) releaseUseGesture();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHeavyKeyRelease(InputEvent.Key event) {
        // Keyboard twin of onHeavyMouseRelease, matching by key code and scancode.
        Minecraft mc = Minecraft.m_91087_();
        if (event.getAction() == GLFW.GLFW_PRESS && mc.f_91066_.f_92096_.m_90832_(event.getKey(), event.getScanCode())) INTERACTIONS.pressAttack();
        if (event.getAction() != GLFW.GLFW_RELEASE) return;
        if (mc.f_91066_.f_92096_.m_90832_(event.getKey(), event.getScanCode())) releaseAttackGesture();
        if (mc.f_91066_.f_92095_.m_90832_(event.getKey(), event.getScanCode())) releaseUseGesture();
    }

    /**
     * Polls immediately with keyDown false so a release becomes a HEAVY action on the input event
     * itself instead of waiting for the next START tick. INTERACTIONS.releaseAttack comes last so
     * held still sees the pressed state when it is checked.
     */
    private static void releaseAttackGesture() {
        Minecraft mc = Minecraft.m_91087_();
        // Processa a soltura ja, sem esperar o proximo tick.
        if (mc.f_91074_ != null && held(mc.f_91074_)) {
            drainAttackClicks();
            pollAttack(mc.f_91074_, false);
        }
        INTERACTIONS.releaseAttack();
    }

    private static void releaseUseGesture() {
        // If use is still blocked with no buffer and no key, queued use clicks are drained before
        // the use gesture is released.
        if (INTERACTIONS.blockUse(false, false)) while (Minecraft.m_91087_().f_91066_.f_92095_.m_90859_()) { }
        INTERACTIONS.releaseUse();
    }

    /**
     * Decide se o ataque vanilla deve ser adiado pelo forte. Um aperto novo comeca o gesto; com leve no aperto
     * configurado, o leve sai ja se o cooldown permitir.
     */
    public static boolean deferAttack(LocalPlayer player) {
        // Returning true keeps the vanilla attack back while the heavy owns the key; false lets it
        // proceed.
        if (nativeAttackDispatch) return false;
        if (!pode(player) || FinisherClient.marcadoAFrente(player)) return false;
        boolean keyDown = KeyBinds.isPhysicallyDown(Minecraft.m_91087_().f_91066_.f_92096_);
        // A new press during a charge or strike is registered and immediately cancelled, so
        // holding it cannot start a second gesture.
        if (carga != null || disparo != null) { // novo aperto durante carga/disparo: registra e cancela o gesto
            if (keyDown && !PRESS.active()) { PRESS.press(tick); PRESS.cancel(); }
            return true;
        }
        // A light already owed by PRESS must go through vanilla untouched.
        if (PRESS.lightOwed()) return false;
        if (!keyDown && !PRESS.active()) return false;
        if (keyDown) {
            boolean fresh = !PRESS.active();
            PRESS.press(tick);
            // Only the first tick of a press does the setup; later ticks of the same hold only
            // refresh PRESS.press.
            if (fresh) {
                stopMining();
                drainAttackClicks();
                sampleMovementIntent();
                MOVEMENT_INTENT.begin();
                sampleMovementIntent();
                VooTeclas.doTick();
                // In light-on-press mode the light is queued right away; the method returns false,
                // letting vanilla fire now, only when leveAgora says the cooldowns are ready.
                if (leveNoAperto()) {
                    PRESS.lightOnPress();
                    tapPending = true;
                    tapAt = tick;
                    return !leveAgora(player);
                }
            }
            return true;
        }
        return true;
    }

    /** Comeca o gesto com o leve ja iniciado, se o ataque estiver fisicamente apertado. */
    public static void apertoDivino(LocalPlayer player) {
        // Does nothing if any heavy state is already active, the heavy is not allowed, or attack
        // is not physically down.
        if (nativeAttackDispatch || player == null || carga != null || disparo != null || PRESS.active()) return;
        if (!pode(player) || !KeyBinds.isPhysicallyDown(Minecraft.m_91087_().f_91066_.f_92096_)) return;
        PRESS.press(tick);
        PRESS.lightOnPress();
        // Marks the light as already started on this tick with 2 as the upswing passed to PRESS,
        // so no separate light is queued through tapPending.
        PRESS.lightStarted(tick, 2);
        stopMining();
        drainAttackClicks();
        sampleMovementIntent();
        MOVEMENT_INTENT.begin();
        sampleMovementIntent();
    }

    /**
     * Without a chain config, light-on-press is off.
     */
    private static boolean leveNoAperto() {
        LutaChainConfig cfg = LutaConfig.chain();
        return cfg != null && cfg.lightOnPress();
    }

    /** O leve pode sair agora: cadencia recuperada e cooldowns prontos. */
    private static boolean leveAgora(LocalPlayer player) {
        // The light can go now only if recovery is over, the attack strength at partial tick 0.5
        // is full (at least 1) and the swap cadence has no wait left.
        return !nativeAttackRecovering && player.m_36403_(0.5f) >= 1f && ChampionsSwapCadenceClient.dmzWaitTicks() <= 0;
    }

    public static boolean disparandoForte() { return nativeAttackDispatch && disparo != null && disparo.etapa == ATAQUE; }

    /** Libera o ataque vanilla pendente (leve ou forte) assim que os cooldowns permitirem. */
    public static boolean fire(LocalPlayer player) {
        // A pending light is served before a waiting strike. While cooldowns are not ready, fire
        // returns false and is retried later; the 10-tick limits in onClientTick end a wait that
        // never clears.
        if (tapPending && player != null) {
            // A light that can no longer go out is dropped and the whole gesture cancelled.
            if (!pode(player)) { tapPending = false; PRESS.cancel(); return false; }
            if (player.m_36403_(0.5f) < 1f || ChampionsSwapCadenceClient.dmzWaitTicks() > 0) return false;
            tapPending = false;
            tapFiring = true;
            nativeAttackDispatch = true;
            return true;
        }
        if (disparo == null || disparo.etapa != ESPERA || player == null) return false;
        // A strike waiting in ESPERA is cancelled outright when the heavy stops being allowed.
        if (!pode(player)) { cancela(player); disparo = null; return false; }
        if (player.m_36403_(0.5f) < 1f || ChampionsSwapCadenceClient.dmzWaitTicks() > 0) return false;
        // Moving to ATAQUE before dispatch lets finishAttackDispatch roll back to ESPERA if
        // onAttackStart never runs, and lets disparandoForte report the dispatch.
        disparo.etapa = ATAQUE;
        EngageClient.nextStep(5.5, 2.0);
        nativeAttackDispatch = true;
        return true;
    }

    /** Fator de velocidade enquanto carrega. */
    public static double speedFactor(LocalPlayer player) {
        // Same 0.45 factor that onInput applies to the movement impulses while charging.
        return carga != null ? 0.45 : 1.0;
    }

    // ---------------------------------------------------------------------------------------------------
    // input de movimento
    // ---------------------------------------------------------------------------------------------------

    /** Suprime pulo/agachar segundo a intencao de movimento e reduz o andar durante a carga. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onInput(MovementInputUpdateEvent event) {
        // Lowest priority, so these overrides come after other listeners have set the input.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || event.getEntity() != player) return;
        if (suppressesJump(player)) event.getInput().f_108572_ = false;
        if (suppressesSneak(player)) event.getInput().f_108573_ = false;
        if (carga == null) return;
        // Both movement impulse fields are scaled while charging: a full impulse of 1.0 becomes
        // 0.45.
        event.getInput().f_108567_ *= 0.45F;
        event.getInput().f_108566_ *= 0.45F;
    }

    /**
     * Recomputes MOVEMENT_INTENT from the current window, world and key state. Without options or
     * a window it resets the intent instead of sampling.
     */
    private static void sampleMovementIntent() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (mc.f_91066_ == null || mc.m_91268_() == null) {
            MOVEMENT_INTENT.reset();
            return;
        }
        boolean inWorld = player != null && mc.f_91073_ != null && mc.f_91080_ == null
                && mc.m_91302_() && player.m_6084_() && !player.m_5833_();
        // && binds tighter than ||, so this reads as (PRESS accepts modifiers and the heavy is
        // allowed) or a weapon still holds the press.
        boolean healthyHeavyPress = inWorld
                && (PRESS.acceptsModifiers() && pode(player) || armaViva(player, mc));
        // The attack modifier also counts as down during a fresh weapon press; the next two
        // modifiers are the same two keys direcao reads, followed by a second state of the last
        // key and one option value.
        MOVEMENT_INTENT.sample(player, mc.f_91073_, inWorld, healthyHeavyPress,
                modifierDown(mc.f_91066_.f_92096_) || (armaFresca && armaPress),
                modifierDown(mc.f_91066_.f_92089_),
                modifierDown(mc.f_91066_.f_92090_), mc.f_91066_.f_92090_.m_90857_(),
                mc.f_91066_.m_231831_().m_231551_());
    }

    /** Estado fisico da tecla; teclas por scancode sao resolvidas para a tecla GLFW correspondente. */
    private static boolean modifierDown(KeyMapping key) {
        // Keys bound by scancode have no fixed key code, so the loop walks key codes 32 to 348 and
        // checks only those passing the namedKey test. It uses the first code whose scancode
        // equals the binding's and returns that key's window state; for example, if code 65 has
        // that scancode, key 65 is read. No match gives false.
        InputConstants.Key bound = key.getKey();
        if (bound.m_84868_() == InputConstants.Type.SCANCODE) {
            long handle = Minecraft.m_91087_().m_91268_().m_85439_();
            for (int glfwKey = 32; glfwKey <= 348; glfwKey++) {
                boolean namedKey = glfwKey == 32 || glfwKey == 39
                        || glfwKey >= 44 && glfwKey <= 57 || glfwKey == 59 || glfwKey == 61
                        || glfwKey >= 65 && glfwKey <= 93 || glfwKey == 96 || glfwKey == 161
                        || glfwKey == 162 || glfwKey >= 256 && glfwKey <= 269
                        || glfwKey >= 280 && glfwKey <= 284 || glfwKey >= 290 && glfwKey <= 314
                        || glfwKey >= 320 && glfwKey <= 336 || glfwKey >= 340 && glfwKey <= 348;
                if (namedKey && GLFW.glfwGetKeyScancode(glfwKey) == bound.m_84873_())
                    return InputConstants.m_84830_(handle, glfwKey);
            }
            return false;
        }
        return KeyBinds.isPhysicallyDown(key);
    }

    /** Aperto de ataque segurado por uma arma: inicia a intencao de movimento. */
    public static void armaPressionou(LocalPlayer player) {
        // Only acts when ArmasLogica.kiSeguraAdia is set. Both flags are raised first because
        // armaViva returns false without armaPress; if the weapon does not hold the press, both
        // flags are cleared again and no intent begins.
        Minecraft mc = Minecraft.m_91087_();
        if (player != null && player == mc.f_91074_ && ArmasLogica.kiSeguraAdia) {
            armaPress = true;
            armaFresca = true;
            if (!armaViva(player, mc)) { armaFresca = false; armaPress = false; return; }
            sampleMovementIntent();
            MOVEMENT_INTENT.begin();
            sampleMovementIntent();
        }
    }

    /** Uma arma ainda segura este aperto: fresco ou com o ataque fisicamente apertado. */
    private static boolean armaViva(LocalPlayer player, Minecraft mc) {
        // armaPress is cleared once the press is neither fresh nor physically held, so later calls
        // stop at the first check until armaPressionou runs again.
        if (!armaPress) return false;
        if (player == null || !(armaFresca || modifierDown(mc.f_91066_.f_92096_))) { armaPress = false; return false; }
        // A RuntimeException or LinkageError from the weapon compat calls counts as "not held"
        // rather than propagating.
        try {
            return ArmasCompat.cedeAtaqueLocal(player) && !ArmasMaoCliente.minaBloco(player, mc.f_91077_)
                    && !ChampionsStagger.blocksOffense(player);
        } catch (RuntimeException | LinkageError ex) {
            return false;
        }
    }

    public static boolean suppressesJump(LocalPlayer player) {
        // Only the local player is ever suppressed; the intent is resampled first so the answer
        // reflects the keys at this moment.
        if (player == null || player != Minecraft.m_91087_().f_91074_) return false;
        sampleMovementIntent();
        return MOVEMENT_INTENT.blocksJump();
    }

    public static boolean suppressesSneak(LocalPlayer player) {
        if (player == null || player != Minecraft.m_91087_().f_91074_) return false;
        sampleMovementIntent();
        return MOVEMENT_INTENT.blocksSneak();
    }

    /**
     * A physical jump passes only when the intent does not suppress it.
     */
    public static boolean movementJump(LocalPlayer player, boolean physical) { return physical && !suppressesJump(player); }

    public static boolean movementSneak(LocalPlayer player, boolean physical) {
        // Other players keep their physical sneak unchanged; for the local player, MOVEMENT_INTENT
        // may override the value either way.
        if (player == null || player != Minecraft.m_91087_().f_91074_) return physical;
        sampleMovementIntent();
        return MOVEMENT_INTENT.sneak(physical);
    }

    public static boolean movementSneakPhysical(LocalPlayer player, boolean physical) { return physical && !suppressesSneak(player); }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMovementIntentTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both phases and both sample; clearing armaFresca at END limits
        // a weapon press's freshness to the tick it arrived in.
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
        // Any screen opening interrupts the intent after a final sample, so a held modifier does
        // not carry over into the menu.
        if (event.getNewScreen() != null) { sampleMovementIntent(); MOVEMENT_INTENT.interrupt(); }
    }

    /** Perda de foco da janela interrompe a intencao de movimento. */
    @SubscribeEvent
    public static void onMovementIntentFrame(TickEvent.RenderTickEvent event) {
        // Checked at every render frame start, so losing focus between client ticks still
        // interrupts.
        if (event.phase == TickEvent.Phase.START && !Minecraft.m_91087_().m_91302_()) {
            sampleMovementIntent();
            MOVEMENT_INTENT.interrupt();
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // tick: aperto/soltura, carga e limpeza
    // ---------------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the START phase drives the heavy, and tick advances exactly once per client tick
        // here.
        if (event.phase != TickEvent.Phase.START) return;
        tick++;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // A new player or level object resets all state before anything else runs this tick.
        if (player != epochPlayer || mc.f_91073_ != epochLevel) {
            limpar();
            epochPlayer = player;
            epochLevel = mc.f_91073_;
            // Um ataque ja apertado na troca nao comeca um gesto.
            if (player != null && KeyBinds.isPhysicallyDown(mc.f_91066_.f_92096_)) { PRESS.press(tick); PRESS.cancel(); }
        }
        // With no player everything is cleared and nothing else runs.
        if (player == null) { limpar(); return; }

        HeavyCineClient.varrer(FightClock.tick());

        boolean keyDown = KeyBinds.isPhysicallyDown(mc.f_91066_.f_92096_);
        // While the heavy owns the attack, mining is stopped and clicks drained every tick, not
        // just at the press.
        if (held(player)) { stopMining(); drainAttackClicks(); }
        // Catches releases that arrived without a matching input event, using the physical attack
        // and use state.
        INTERACTIONS.sampleReleases(keyDown, KeyBinds.isPhysicallyDown(mc.f_91066_.f_92095_));

        pollAttack(player, keyDown);

        // Progress for the local charge runs after pollAttack, so a CHARGE started this tick is
        // also advanced this tick.
        if (carga != null) carregando(player);

        // Disparo que nao avancou a tempo e cancelado.
        if (disparo != null && (tick - disparo.t) > (disparo.etapa == ESPERA ? 10 : 14)) {
            cancela(player);
        }
        // A light that neither went out nor started within 10 ticks is dropped silently, without
        // the cancel effects.
        if ((tapPending || tapFiring) && tick - tapAt > 10) {
            tapFiring = false;
            tapPending = false;
        }
        reapPoses(mc);

        // Descarta periodicamente cargas de entidades que sumiram.
        if (tick % 40 == 0) {
            CARGAS_OUTROS.keySet().removeIf(id -> {
                boolean gone = mc.f_91073_ == null || mc.f_91073_.m_6815_(id) == null;
                if (gone) soltaLaco(id);
                return gone;
            });
        }
    }

    /** Alimenta o gesto com o estado da tecla e executa a acao resultante (leve, carga ou forte). */
    private static void pollAttack(LocalPlayer player, boolean keyDown) {
        // When the heavy stops being allowed, the gesture, pending light and charge are dropped. A
        // strike already at IMPACTO survives so onAttackHit can still finish it.
        if (!pode(player)) {
            INTERACTIONS.consumeAttackPress();
            PRESS.cancel();
            tapFiring = false;
            tapPending = false;
            if (carga != null || disparo != null && disparo.etapa != IMPACTO) cancela(player);
        }
        // A light is only offered when nothing is pending or firing, recovery is over and the
        // attack strength is full; a lit PRESS replaces the recovery and strength checks with its
        // own charge timing.
        boolean avail = !tapPending && !tapFiring && !nativeAttackRecovering
                && player.m_36403_(0.5f) >= 1f;
        if (PRESS.lit()) avail = !tapPending && !tapFiring && PRESS.litChargeReady(tick);
        HeavyPress.Action a = PRESS.poll(keyDown, tick, 4, avail);
        // apertou follows PRESS every poll, so tick - apertou is the length of the current hold
        // used for charge level, effect scale and HUD fill.
        apertou = PRESS.pressedAt();
        if (a == HeavyPress.Action.LIGHT) {
            tapPending = true;
            tapAt = tick;
        } else if (a == HeavyPress.Action.CHARGE) {
            comeca(player);
        } else if (a == HeavyPress.Action.HEAVY) {
            solto(player);
        }
    }

    /** Direcao da carga pelas teclas frente/tras. */
    private static int direcao() {
        // Turns the two modifier keys into +1, 0 or -1 and lets HeavyRules.direction map that to
        // the index used for CARGAS and CLIPE_FORTE.
        Minecraft mc = Minecraft.m_91087_();
        return HeavyRules.direction((modifierDown(mc.f_91066_.f_92089_) ? 1 : 0)
                                    - (modifierDown(mc.f_91066_.f_92090_) ? 1 : 0));
    }

    // ---------------------------------------------------------------------------------------------------
    // carga
    // ---------------------------------------------------------------------------------------------------

    private static void comeca(LocalPlayer player) {
        // Order matters: the charge must exist before enviarCarga stamps its send tick, and the
        // HUD painter is registered last with a fresh fade-in and counter.
        COMBO.clearCharge();
        carga = new Carga();
        carga.inicio = tick;
        carga.dir = direcao();
        enviarCarga(carga.dir);
        float now = FightClock.tick();
        // The charge pose loops until released, with fade 3.
        playPose(player, HeavyTimelines.CARGAS[carga.dir], true, now, 0f, 3);
        carga.laco = somDaCarga(now, player);
        pintarCarga(player);
    }

    /**
     * Each tick re-checks the gate, follows direction changes and fires the one-time "charged"
     * cue.
     */
    private static void carregando(LocalPlayer player) {
        if (!pode(player)) { cancela(player); return; }
        int dir = direcao();
        float now = FightClock.tick();
        // A direction change always replays the loop pose with fade 4, but is sent only if at
        // least 2 ticks passed since the last send. Sent at tick 50, a change at 51 is not sent
        // and is not retried unless the direction changes again; solto still sends the final
        // direction.
        if (dir != carga.dir) {
            carga.dir = dir;
            playPose(player, HeavyTimelines.CARGAS[dir], true, now, 0f, 4);
            if (tick - carga.enviada >= 2) enviarCarga(dir);
        }
        int hold = tick - apertou;
        // The charged flag latches at the first tick HeavyRules.level reports 2, so the effect,
        // sound and camera kick happen once per charge.
        if (!carga.carregado && HeavyRules.level(hold, comboVivo()) == 2) {
            carga.carregado = true;
            efeitoSeguindo(now, "carregado", player, 1.0);
            sons(now, "CARREGADO", player.m_20182_());
            FightCamera.kick(0f, -0.035f, 6f);
        }
        // Every 6 ticks from the charge start, a hand-following aura is spawned. Before charge it
        // scales with hold up to 16 ticks: at hold 8 the scale is 0.85 + 0.5 * 0.5 = 1.1; once
        // charged it is 1.35.
        if ((tick - carga.inicio) % 6 == 0) {
            efeitoSeguindo(now, "carga", player, carga.carregado ? 1.35 : 0.85 + 0.5 * Math.min(1.0, hold / 16.0));
        }
    }

    private static void enviarCarga(int dir) {
        // The second value carries the plain direction here, while solto sends 10 + dir and
        // cancela sends -1.
        NetworkHandler.sendToServer(new FightInputC2S(8, dir));
        if (carga != null) carga.enviada = tick;
    }

    /** Soltou a carga: define o nivel (carregado so com stamina) e prepara o disparo. */
    private static void solto(LocalPlayer player) {
        // Runs only for a live charge; a HEAVY poll without one does nothing.
        if (carga == null) return;
        if (!pode(player)) { cancela(player); return; }
        int hold = tick - apertou;
        int dir = carga.dir;
        // Level is at least 1 however short the hold; a level-2 result drops to 1 when stamina is
        // under the threshold.
        int nivel = Math.max(1, HeavyRules.level(hold, comboVivo()));
        if (nivel == 2 && !chargedStamina(player)) nivel = 1;
        if (carga.laco != null) carga.laco.release(5);
        // saiCarga reads carga, so it must run before carga is cleared; the sound loop fades out
        // over 5.
        saiCarga();
        carga = null;
        releasePose(player.m_19879_());
        Disparo d = new Disparo();
        d.t = tick;
        d.dir = dir;
        d.nivel = nivel;
        // Only a charged strike carries a predicted finisher; the prediction uses the current
        // target at release time.
        d.fin = nivel == 2 ? mostraFinal(player, dir) : null;
        d.etapa = ESPERA;
        disparo = d;
        // With dir 2 this sends 12, telling the server the release and its direction.
        NetworkHandler.sendToServer(new FightInputC2S(8, 10 + dir));
    }

    /**
     * Ends both the charge and any strike, cancels the gesture and tells the server with -1; the
     * "lost charge" stamp and sound play on every cancel.
     */
    private static void cancela(LocalPlayer player) {
        COMBO.clearCharge();
        if (carga != null && carga.laco != null) carga.laco.release(5);
        saiCarga();
        carga = null;
        disparo = null;
        PRESS.cancel();
        NetworkHandler.sendToServer(new FightInputC2S(8, -1));
        float now = FightClock.tick();
        releasePose(player.m_19879_());
        sons(now, "CANCELA", player.m_20182_());
        carimbo(new Dono(player.m_19879_(), "carimbo"), now,
                FightScreen.text("gui.dragonminez.heavy.carga_perdida"), 1.4f, 0x8C9DAC, 16f);
    }

    // ---------------------------------------------------------------------------------------------------
    // golpe
    // ---------------------------------------------------------------------------------------------------

    /** Inicio do ataque vanilla: toca a pose do forte despachado ou marca o inicio do leve. */
    @SubscribeEvent
    public static void onAttackStart(DMZClientEvent.PlayerAttackStart event) {
        // Every attack start, heavy or light, puts the vanilla cadence into recovery.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        nativeAttackRecovering = true;
        // A dispatched strike moves to IMPACTO and plays its clip: 18 units for a clip that
        // belongs to a fatal finisher, otherwise 14.
        if (disparo != null && disparo.etapa == ATAQUE) {
            disparo.etapa = IMPACTO;
            float now = FightClock.tick();
            String clip = clipeDo(disparo.nivel, disparo.fin, disparo.dir);
            playPose(player, clip, false, now, final_(clip) ? 18f : 14f, 1);
            sons(now, "DISPARO", player.m_20182_());
            return;
        }
        // Any other attack start is taken as the light: it stops firing and, if PRESS owed a
        // light, records it with the client's upswing ticks.
        tapFiring = false;
        if (PRESS.lightOwed()) {
            PRESS.lightStarted(tick, ((Minecraft_DMZ) Minecraft.m_91087_()).getUpswingTicks());
            tapPending = false;
        }
    }

    /** Fim do forte: avisa o servidor e, se acertou, encena o contato. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAttackHit(DMZClientEvent.PlayerAttackHit event) {
        // Lowest priority so it sees the final target list. Only a strike at IMPACTO is handled;
        // ordinary lights return here.
        LocalPlayer player = event.getPlayer();
        if (player == null) return;
        boolean acertou = event.getTargets() != null && !event.getTargets().isEmpty();
        if (disparo == null || disparo.etapa != IMPACTO) return;

        Disparo tiro = disparo;
        // The strike is cleared before the finisher check, so a hit on a finisher-marked target
        // ends it without any server notice or contact effects.
        disparo = null;
        COMBO.clearCharge();
        // Alvo marcado para finisher: o forte nao segue.
        if (acertou) {
            if (event.getTargets().stream().anyMatch(FinisherClient::marcado)) return;
        }
        // The server is told the direction on a miss too; only a hit continues to the contact.
        NetworkHandler.sendToServer(new FightInputC2S(7, tiro.dir));
        if (!acertou) return;

        Entity target = event.getTargets().get(0);
        // The impact point lies between the player's box centre and the target's nearest box
        // centre, weighted 0.6 toward the target.
        Vec3 impacto = player.m_20191_().m_82399_().m_165921_(
                CosmosEntityGeometry.nearestBox(player, target).m_82399_(), 0.6);
        // local is true, so contato skips the stamp; the local attacker's stamp comes from the
        // server's contact packet in accept case 4.
        contato(player, target instanceof LivingEntity living ? living : null, tiro.nivel, tiro.dir, tiro.fin, impacto, true);
    }

    /** Reacao do servidor contra o jogador local cancela a carga em curso. */
    public static void reacao(FightSceneS2C pk) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Only a packet with event 0 naming the local player as b cancels, and only while
        // charging; a strike already released is left alone.
        if (player != null && carga != null && pk.event() == 0
                && pk.b() == player.m_19879_()) {
            cancela(player);
        }
    }

    /** Cena autoritativa do forte vinda do servidor. */
    public static void accept(FightSceneS2C pk) {
        // Packet a is the acting entity and b the optional target; the event number picks the
        // branch.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !(level.m_6815_(pk.a()) instanceof LivingEntity user)) {
            // Entidade ausente: limpa o que restou dela.
            if (pk.event() == 3 || pk.event() == 2) {
                CARGAS_OUTROS.remove(pk.a());
                soltaLaco(pk.a());
                releasePose(pk.a());
            }
            if (pk.event() == 6 && pk.extra() == 5) HeavyCineClient.esquecer(pk.a(), FightClock.tick());
            return;
        }
        // A negative b, an unloaded id or a non-living entity leaves alvo null, and every branch
        // below accepts a null target.
        LivingEntity alvo = pk.b() >= 0 && level.m_6815_(pk.b()) instanceof LivingEntity lv ? lv : null;
        boolean eu = eu(user);
        float now = FightClock.tick();
        switch (pk.event()) {
            // The local player's own charge is driven locally, so its echo is ignored.
            case 1 -> { // carga de outra entidade
                if (eu) return;
                int dir = Mth.m_14045_(pk.value(), 0, 2);
                int[] estado = CARGAS_OUTROS.get(user.m_19879_());
                if (estado == null) {
                    // Stored as {start tick, ticks to charged, dir}; extra 20 gives 16 ticks to
                    // charged, and extra 4 or less still gives 1. A repeat packet only updates the
                    // direction, but the pose is restarted either way.
                    CARGAS_OUTROS.put(user.m_19879_(), new int[]{tick, Math.max(1, pk.extra() - 4), dir});
                    soltaLaco(user.m_19879_());
                    FightSounds.Held held = somDaCarga(now, user);
                    if (held != null) LACOS_OUTROS.put(user.m_19879_(), held);
                } else {
                    estado[2] = dir;
                }
                playPose(user, HeavyTimelines.CARGAS[dir], true, now, 0f, 3);
            }
            // The charge entry and loop are dropped even for the local player; only other entities
            // get the strike pose and sound, since the local strike plays in onAttackStart.
            case 2 -> { // disparo de outra entidade
                CARGAS_OUTROS.remove(user.m_19879_());
                soltaLaco(user.m_19879_());
                if (eu) return;
                int dir = Mth.m_14045_(pk.value(), 0, 2);
                playPose(user, HeavyTimelines.CLIPE_FORTE[dir], false, now, 14f, 1);
                sons(now, "DISPARO", user.m_20182_());
            }
            // For the local player the pose is released only when no local charge, strike or
            // tracked pose is active, so a packet arriving mid-strike does not cut the animation.
            case 3 -> { // fim da carga
                CARGAS_OUTROS.remove(user.m_19879_());
                soltaLaco(user.m_19879_());
                if (!eu) {
                    releasePose(user.m_19879_());
                } else if (carga == null && disparo == null && !POSES.containsKey(user.m_19879_())) {
                    releasePose(user.m_19879_());
                }
            }
            case 4 -> { // contato
                // Value packs level in its low two bits and direction above them, clamped to 0..2:
                // value 9 gives level 1 and direction 2. extra 0 means no finisher, extra past the
                // FINAIS list means "cine", and anything else indexes FINAIS at extra - 1.
                int nivel = pk.value() & 3;
                int dir = Mth.m_14045_(pk.value() >> 2, 0, 2);
                int fimIdx = pk.extra() - 1;
                String fin = fimIdx < 0 ? null
                        : fimIdx >= HeavyTimelines.FINAIS.length ? "cine" : HeavyTimelines.FINAIS[fimIdx].id();
                // The local attacker already played effects in onAttackHit, so only the stamp is
                // added here.
                if (eu) {
                    carimboDoForte(user, nivel, fin, now);
                    return;
                }
                // Another entity's fatal, non-cine finisher gets its clip started 2 units in the
                // past, then the shared contact effects.
                if (nivel == 2 && fin != null && !"cine".equals(fin) && HeavyRules.fin(fin).fin()) {
                    playPose(user, HeavyRules.fin(fin).clipe(), false, now - 2f, 18f, 0);
                }
                contato(user, alvo, nivel, dir, fin, pk.pos(), false);
            }
            case 5 -> { // guarda quebrada
                // Guard break effect and sound play for everyone; camera kick and stamp only when
                // the local player is the attacker or the target.
                efeito(now, "final", pk.pos(), dirDe(user, alvo), 1.25);
                sons(now, "CARREGADO_IMPACTO", pk.pos());
                if (eu || alvo != null && eu(alvo)) {
                    FightCamera.kick(eu ? 1.8f : 2f, 0.04f, 10f);
                    carimbo(new Dono(user.m_19879_(), "carimbo"), now,
                            FightScreen.text("gui.dragonminez.heavy.guarda"), 2f, OURO, 22f);
                }
            }
            case 6 -> HeavyCineClient.accept(pk, user, alvo, now);
            case 7 -> { // estado do combo do jogador local
                if (!eu) return;
                // Same epoch check as onClientTick, so combo state from a previous player or level
                // is cleared before the new state is stored.
                if (epochPlayer != Minecraft.m_91087_().f_91074_ || epochLevel != level) {
                    limpar();
                    epochPlayer = Minecraft.m_91087_().f_91074_;
                    epochLevel = level;
                }
                COMBO.accept(tick, pk.value(), pk.b(), pk.extra());
            }
            default -> { }
        }
    }

    /** Efeitos, sons, camera e carimbo do contato do forte. */
    static void contato(LivingEntity user, LivingEntity alvo, int nivel, int dir, String fin, Vec3 pos, boolean local) {
        // Shared by the local hit and server contact packets. Effects and sounds play for
        // everyone; camera, impact frame and stamp depend on the local player's role.
        float at = FightClock.tick();
        Vec3 rumo = dirDe(user, alvo);
        if (nivel == 1) {
            efeito(at, "forte", pos, rumo, 0.9);
            sons(at, "FORTE", pos);
        } else {
            efeito(at, "final", pos, rumo, 1.15);
            sons(at, "CARREGADO_IMPACTO", pos);
            // The finisher-specific extras only play with a target, since they are placed relative
            // to it.
            if (alvo != null && "explosao".equals(fin)) {
                efeito(at + 1f, "explosao", alvo.m_20191_().m_82399_(), rumo, 1.1);
                sons(at, "EXPLOSAO", pos);
            }
            if (alvo != null && "dragao".equals(fin)) {
                efeito(at, "dragao", alvo.m_20182_().m_82520_(0, 0.4, 0), new Vec3(0, 1, 0), 1.2);
            }
            if (alvo != null && "meteoro".equals(fin)) {
                efeito(at, "meteoro", alvo.m_20182_().m_82520_(0, 1, 0), new Vec3(0, -1, 0), 1.0);
            }
        }
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null) return;
        boolean atacante = me.m_19879_() == user.m_19879_();
        boolean vitima = alvo != null && me.m_19879_() == alvo.m_19879_();
        // The attacker and target get fixed kicks by level. A bystander within 16 blocks gets a
        // kick falling off linearly: at distance 8 a level-2 contact gives 0.9 * (1 - 8/16) =
        // 0.45.
        if (atacante) {
            FightCamera.kick(nivel == 1 ? 1.2f : 1.9f, nivel == 1 ? 0f : 0.05f, nivel == 1 ? 6f : 10f);
        } else if (vitima) {
            FightCamera.kick(nivel == 1 ? 1.4f : 2.2f, 0f, 10f);
        } else {
            double dist = (float) Math.sqrt(me.m_20280_(user));
            if (dist < 16.0) FightCamera.kickNearby((float) ((nivel == 1 ? 0.5 : 0.9) * (1.0 - dist / 16.0)), 0f, 8f);
        }
        // Impact frames and stamps are only for the two participants.
        if (!atacante && !vitima) return;
        if (nivel == 2 && FightScreen.impactFramesOn()) {
            // The impact frame lives for 1 time unit and only takes over the screen while impact
            // frames are still enabled.
            FightScreen.paint(new Dono(user.m_19879_(), "impacto"), CAMADA, new FightScreen.Painter() {
                @Override
                public boolean active(float now) {
                    return now - at < 1f;
                }

                @Override
                public boolean takesOver(float now) {
                    return now - at < 1f && FightScreen.impactFramesOn();
                }

                @Override
                public void paint(GuiGraphics g, float now, int w, int h) {
                    FightScreen.impactFrame(g, w, h, w / 2f, h * 0.46f);
                }
            });
        }
        // Contacts from packets stamp here; the local hit skips this because case 4 stamps the
        // local attacker separately.
        if (!local) carimboDoForte(user, nivel, fin, at);
    }

    /** Carimbo na tela: quebra para o nivel 1, nome do finisher para o carregado. */
    static void carimboDoForte(LivingEntity user, int nivel, String fin, float at) {
        // Both stamps share one key per entity, so a newer stamp replaces an older one under the
        // same key.
        Dono dono = new Dono(user.m_19879_(), "carimbo");
        if (nivel == 1) {
            carimbo(dono, at, FightScreen.text("gui.dragonminez.heavy.quebra"), 1.6f, OURO, 16f);
            return;
        }
        // A charged contact is stamped only for a finisher known to HeavyRules other than "cine";
        // fatal ones are larger and orange.
        if (fin != null && !"cine".equals(fin) && HeavyRules.fin(fin) != null) {
            boolean fatal = HeavyRules.fin(fin).fin();
            carimbo(dono, at, FightScreen.text("gui.dragonminez.heavy.fin." + fin), fatal ? 2.6f : 2.2f,
                    fatal ? LARANJA : OURO, 18f);
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // HUD
    // ---------------------------------------------------------------------------------------------------

    /** Guarda o estado da carga que sai para o HUD desaparecer suavemente. */
    private static void saiCarga() {
        // Freezes the fill: a release after 8 ticks gives 8/16 = 0.5, capped at 0.97 so only a
        // charged release shows a full ring.
        if (carga == null) return;
        cargaSaindo = carga;
        cargaAte = FightClock.tick();
        cargaQ = carga.carregado ? 1f : Math.min(0.97f, (tick - apertou) / 16f);
    }

    /** Anel de progresso da carga, seta com o finisher previsto e contador de golpes. */
    private static void pintarCarga(LocalPlayer p) {
        // One painter per charge, keyed by entity; it stays registered while a charge is live or
        // its fade-out is within CARGA_SAI, and it reads the static charge state live instead of
        // copying it.
        Dono dono = new Dono(p.m_19879_(), "carga");
        cargaDe = FightClock.tick();
        cargaSaindo = null;
        CONTA.reset();
        FightScreen.paint(dono, CAMADA, new FightScreen.Painter() {
            @Override
            public boolean active(float now) {
                return carga != null || cargaSaindo != null && now - cargaAte < CARGA_SAI;
            }

            @Override
            public boolean claimsCenter(float now) {
                // From 2 hits on, the painter claims the centre for the counter.
                return active(now) && COMBO.hits(tick) >= 2;
            }

            @Override
            public void paint(GuiGraphics g, float now, int w, int h) {
                Carga c = carga != null ? carga : cargaSaindo;
                if (c == null) return;
                // Alpha eases in over CARGA_ENTRA after the charge starts and out over CARGA_SAI
                // after release.
                float alpha = carga != null ? FightScreen.smooth((now - cargaDe) / CARGA_ENTRA)
                        : 1f - FightScreen.smooth((now - cargaAte) / CARGA_SAI);
                if (alpha <= 0.004f) return;
                boolean promptShowing = FinisherClient.promptShowing();
                float[] reticle = ChampionsCrosshair.reticle();
                float cx = reticle == null ? w / 2f : reticle[0];
                float cy = reticle == null ? h / 2f : reticle[1];
                OverlayPacking.Box status = ChampionsOverlayFrame.slot("combat_status");
                // Sobe o anel quando colidiria com o painel de status ou com a hotbar.
                boolean acima = (status != null && cy + 22f + 26f > status.y() && cy + 8f < status.y() + status.height())
                        | (cy + 22f + 26f > ChampionsHotbarLayout.reservation(w, h).y() - 2f);
                float x = cx;
                float y = acima ? cy - 40f : cy + 22f;
                int segurou = tick - apertou;
                float q = carga == null ? cargaQ : c.carregado ? 1f : Math.min(0.97f, segurou / 16f);
                boolean vivo = comboVivo();
                int hits = COMBO.hits(tick);
                boolean mixed = COMBO.mixed(tick);
                // While a finisher prompt shows, ring and label are hidden but the hit counter
                // below still draws.
                if (!promptShowing) {
                    FightScreen.ring(g, x, y, 9f, 2.2f, FightScreen.argb(0.8f * alpha, 0x2A3440));
                    FightScreen.arc(g, x, y, 9f, 2.2f, 0f, q,
                            FightScreen.argb(0.95f * alpha, c.carregado ? 0xFFFFFF : OURO));
                    if (c.carregado) {
                        FightScreen.ring(g, x, y, 11f + 2f * Mth.m_14031_(now * 1.3f), 1f,
                                FightScreen.argb(0.7f * alpha, OURO));
                    }
                    // The label names the predicted finisher only once charged; before that it
                    // shows the plain break text.
                    String fin = c.carregado ? mostraFinal(p, c.dir) : null;
                    Component nome = fin == null ? FightScreen.text("gui.dragonminez.heavy.quebra")
                            : "cine".equals(fin) ? FightScreen.text("gui.dragonminez.heavy.combo_final")
                            : FightScreen.text("gui.dragonminez.heavy.fin." + fin);
                    FightScreen.label(g, FightScreen.text("gui.dragonminez.heavy.seta", nome), x, y + 17f, 0.9f,
                            fin == null ? CLARO : "cine".equals(fin) ? LARANJA : OURO, ESCURO, 0.95f * alpha);
                }
                // The counter fades with both its own step and the HUD alpha, and is reset if
                // hitCounter reports it was not drawn.
                float contaAlpha = CONTA.step(now, vivo && hits >= 2, hits) * alpha;
                if (contaAlpha > 0.004f && !FightScreen.hitCounter(g, "fight_heavy_combo", w, h,
                        CONTA.value(), FightScreen.text("gui.dragonminez.heavy.golpes"),
                        mixed ? FightScreen.text("gui.dragonminez.heavy.misturado") : null, 0xFFFFFF, ESCURO, LARANJA,
                        1f, contaAlpha, false)) {
                    CONTA.reset();
                }
            }
        });
    }

    /** Titulo temporario no centro da tela. */
    static void carimbo(Object dono, float at, Component texto, float escala, int rgb, float dur) {
        // Painter keyed by the given owner, active for dur time units from at.
        FightScreen.paint(dono, CAMADA, new FightScreen.Painter() {
            @Override
            public boolean active(float now) {
                return now - at < dur;
            }

            @Override
            public void paint(GuiGraphics g, float now, int w, int h) {
                // Nothing is drawn before the start time, and headline registration happens on the
                // first drawn frame.
                if (now < at) return;
                FightScreen.headline(at);
                float t = (now - at) / dur;
                // Fades in over the first 8% of dur and out over the last 40%: with dur 16, fully
                // visible from 1.28 and fading from 9.6 to 16; the shared headline alpha is
                // multiplied in.
                float alpha = (t < 0.08f ? t / 0.08f : 1f - FightScreen.smooth((t - 0.6f) / 0.4f))
                        * FightScreen.headlineAlpha(at, now);
                // Zooms from 1.3 down to 1.0 over the first quarter of the duration.
                float zoom = 1.3f - 0.3f * FightScreen.smooth(t / 0.25f);
                FightScreen.title(g, texto, w / 2f, FightScreen.headlineY(at, w, h, h * 0.28f, escala, 0f), escala, zoom,
                        rgb, 0x1A1206, alpha, w * 0.8f);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------------
    // poses
    // ---------------------------------------------------------------------------------------------------

    /** Toca uma pose em laco (carga) ou com duracao (golpe) e vira a entidade para a frente durante ela. */
    private static void playPose(LivingEntity entity, String clip, boolean loop, float now, float span, int fade) {
        // The lifetime is reused only when the stored pose belongs to this same entity object, so
        // a new entity with a reused id starts clean.
        int id = entity.m_19879_();
        Pose atual = POSES.get(id);
        HeavyPoseLifetime lifetime = atual != null && atual.entity() == entity ? atual.lifetime() : new HeavyPoseLifetime();
        // A loop takes a hold token and a strike takes a timed one; the stored token lets
        // releasePose end exactly this pose.
        long token = loop ? lifetime.hold() : lifetime.strike(now, span);
        Dono dono = new Dono(id, "forte");
        // The previous animation under the same owner is released first, so only one heavy pose
        // plays per entity.
        FightAnimator.release(dono);
        FightAnimator.play(id, dono, CAMADA, now, loop ? FightAnimator.loop(clip, fade) : FightAnimator.hold(clip, fade));
        // Loops face forward with no end; strikes face forward only for span, and their animation
        // is stopped at now + span.
        encarar(entity, now, loop ? Float.MAX_VALUE : span);
        if (!loop) FightAnimator.stop(id, dono, now + span);
        POSES.put(id, new Pose(entity, lifetime, token));
    }

    private static void releasePose(int id) {
        // The animator is released even when no pose was tracked, which lets limpar clear the
        // epoch player's owner unconditionally.
        Pose pose = POSES.remove(id);
        if (pose != null) pose.lifetime().release(pose.token());
        FightAnimator.release(new Dono(id, "forte"));
    }

    /** Solta as poses vencidas ou de entidades que nao estao mais presentes. */
    private static void reapPoses(Minecraft mc) {
        // A pose survives while its lifetime says so, given whether the entity is still charging
        // and still present. Presence means the id still resolves to the same object, alive and
        // not removed.
        float now = FightClock.tick();
        Iterator<Map.Entry<Integer, Pose>> it = POSES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Pose> e = it.next();
            int id = e.getKey();
            Pose pose = e.getValue();
            boolean presente = mc.f_91073_ != null && mc.f_91073_.m_6815_(id) == pose.entity()
                    && pose.entity().m_6084_() && !pose.entity().m_213877_();
            boolean carregando = pose.entity() == mc.f_91074_ ? carga != null : CARGAS_OUTROS.containsKey(id);
            if (pose.lifetime().alive(now, carregando, presente)) continue;
            FightAnimator.release(new Dono(id, "forte"));
            it.remove();
            // An entity that left also loses its other-charge entry and sound loop, not just the
            // pose.
            if (!presente) {
                CARGAS_OUTROS.remove(id);
                soltaLaco(id);
            }
        }
    }

    static boolean eu(Entity entity) {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        // Compares entity ids rather than objects, so it also matches an entity instance other
        // than the current local player object.
        return me != null && me.m_19879_() == entity.m_19879_();
    }

    /** Clipe do golpe: o do finisher quando carregado, senao o forte da direcao. */
    static String clipeDo(int level, String fin, int extra) {
        // A charged strike uses its finisher clip; "cine" is resolved from the direction by
        // HeavyRules.finalOf. Anything unknown falls back to the direction's heavy clip with the
        // index clamped to 0..2.
        if (level == 2 && fin != null) {
            HeavyTimelines.Final f = HeavyRules.fin("cine".equals(fin) ? HeavyRules.finalOf(extra) : fin);
            if (f != null) return f.clipe();
        }
        return HeavyTimelines.CLIPE_FORTE[Mth.m_14045_(extra, 0, 2)];
    }

    static boolean final_(String clip) {
        // True only for a clip used by a fatal entry of FINAIS; onAttackStart uses this to pick
        // the longer span.
        for (HeavyTimelines.Final f : HeavyTimelines.FINAIS) if (f.fin() && f.clipe().equals(clip)) return true;
        return false;
    }

    /** Direcao ate a caixa mais proxima do alvo; sem alvo, para onde a entidade olha. */
    static Vec3 dirDe(LivingEntity user, LivingEntity alvo) {
        // With a target, points from the user's box centre to the target's nearest box centre; a
        // length under 0.001 (squared under 1.0E-6) falls back to the facing direction.
        if (alvo == null) return olhar(user);
        Vec3 d = CosmosEntityGeometry.nearestBox(user, alvo).m_82399_().m_82546_(user.m_20191_().m_82399_());
        return d.m_82556_() < 1.0E-6 ? olhar(user) : d.m_82541_();
    }

    static Vec3 olhar(Entity entity) {
        // Horizontal unit vector from yaw: 0 degrees gives (0, 0, 1), 90 degrees gives (-1, 0, 0).
        double yaw = Math.toRadians(entity.m_146908_());
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /** Mantem a entidade virada para o proprio yaw durante a pose. */
    private static void encarar(LivingEntity user, float now, float span) {
        // Any earlier facing under the same owner is dropped, then the entity keeps its own yaw,
        // read live, from now to now + span.
        Dono dono = new Dono(user.m_19879_(), "forte");
        FightAnimator.unface(user.m_19879_(), dono, now);
        FightAnimator.face(user.m_19879_(), dono, CAMADA, now, now + span, user::m_146908_);
    }

    /** Ponto das maos da entidade, onde ficam os efeitos e o som da carga. */
    static Vec3 punho(Entity entity, float now) {
        // Blends the entity's previous and current rotation by now, takes its position at now and
        // hands height and optional hand anchors to HeavyChargeAnchor.
        VooFx.Ancoras a = VooOssos.ancoras(entity.m_19879_(), null);
        float yaw = Mth.m_14189_(now,
                entity instanceof LivingEntity l ? l.f_20884_ : entity.f_19859_,
                entity instanceof LivingEntity l2 ? l2.f_20883_ : entity.m_146908_());
        return HeavyChargeAnchor.point(entity.m_20318_(now), entity.m_20206_(), yaw, a == null ? null : a.maos());
    }

    static void efeito(float now, String id, Vec3 pos, Vec3 dir, double rot) {
        // Ids without an FX_DUR entry spawn nothing.
        Integer dur = HeavyTimelines.FX_DUR.get(id);
        if (dur != null) FightEffects.spawn(now, FX, "forte_fx." + id, dur, rot, FightEffects.fixed(pos, dir));
    }

    /** Efeito que acompanha as maos da entidade enquanto ela estiver viva no mundo atual. */
    static void efeitoSeguindo(float now, String id, LivingEntity user, double rot) {
        // The anchor returns null once the entity is dead, removed or in another level than the
        // current one; until then it tracks the hands and facing each frame.
        Integer dur = HeavyTimelines.FX_DUR.get(id);
        if (dur != null) FightEffects.spawn(now, FX, "forte_fx." + id, dur, rot,
                t -> user.m_6084_() && !user.m_213877_() && user.m_9236_() == Minecraft.m_91087_().f_91073_
                        ? new Vec3[]{punho(user, t), olhar(user)} : null);
    }

    /** Toca os sons da carga; devolve o laco continuo, que segue as maos da entidade. */
    private static FightSounds.Held somDaCarga(float now, LivingEntity user) {
        // Only the "ki_charge_loop" cue becomes a held loop anchored to the hands; every other
        // CARGA cue plays once at the entity's position. Null comes back when no loop cue is
        // listed.
        FightSounds.Held held = null;
        for (HeavyTimelines.Som sfx : HeavyTimelines.SONS.get("CARGA")) {
            if (sfx.id().equals("ki_charge_loop")) {
                held = FightSounds.hold(sfx.id(), sfx.volume(), sfx.tom(), sfx.t(),
                        () -> user.m_6084_() && user.m_9236_() == Minecraft.m_91087_().f_91073_
                                ? punho(user, 1f) : null, Integer.MAX_VALUE);
            } else FightSounds.schedule(now, new FightSounds.Cue[]{
                    new FightSounds.Cue(sfx.t(), sfx.id(), sfx.volume(), sfx.tom())}, user.m_20182_());
        }
        return held;
    }

    private static void soltaLaco(int id) {
        // Only other entities' loops live in LACOS_OUTROS; the local loop is held in carga.laco.
        FightSounds.Held held = LACOS_OUTROS.remove(id);
        if (held != null) held.release(5);
    }

    static void sons(float now, String id, Vec3 pos) {
        // Unknown sound ids are ignored; each listed cue keeps its own time offset relative to
        // now.
        HeavyTimelines.Som[] sfxs = HeavyTimelines.SONS.get(id);
        if (sfxs == null) return;
        FightSounds.Cue[] cues = new FightSounds.Cue[sfxs.length];
        for (int i = 0; i < sfxs.length; i++)
            cues[i] = new FightSounds.Cue(sfxs[i].t(), sfxs[i].id(), sfxs[i].volume(), sfxs[i].tom());
        FightSounds.schedule(now, cues, pos);
    }

    /** Efeitos das cargas de outras entidades, em ritmo, e o aviso quando ficam carregadas. */
    @SubscribeEvent
    public static void onClientTickOutros(TickEvent.ClientTickEvent event) {
        // END phase so it sees tick already advanced by the START handler; entities not currently
        // loaded are skipped without removal.
        if (event.phase != TickEvent.Phase.END || CARGAS_OUTROS.isEmpty()) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        float now = FightClock.tick();
        for (Map.Entry<Integer, int[]> ponto : CARGAS_OUTROS.entrySet()) {
            if (!(level.m_6815_(ponto.getKey()) instanceof LivingEntity user)) continue;
            // Every 6 ticks since the packet start an aura is spawned, larger once the stored
            // charge time is reached; the charged cue fires on exactly that tick, so a skipped
            // tick skips it.
            int passou = tick - ponto.getValue()[0];
            if (passou % 6 == 0) efeitoSeguindo(now, "carga", user,
                    passou >= ponto.getValue()[1] ? 1.35 : 0.9);
            if (passou == ponto.getValue()[1]) {
                efeitoSeguindo(now, "carregado", user, 1.0);
                sons(now, "CARREGADO", user.m_20182_());
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // wiring
    // ---------------------------------------------------------------------------------------------------

    /** Solta poses, lacos e todo o estado do forte. */
    private static void limpar() {
        // Keys are copied because releasePose removes entries from POSES while the loop runs.
        for (int id : List.copyOf(POSES.keySet())) releasePose(id);
        // The previous player's owner is also released, covering a pose no longer tracked in
        // POSES.
        if (epochPlayer != null) releasePose(epochPlayer.m_19879_());
        for (int id : CARGAS_OUTROS.keySet()) {
            FightAnimator.release(new Dono(id, "forte"));
        }
        // Loops are cut with 3 here instead of the 5 used on normal release or cancel.
        if (carga != null && carga.laco != null) carga.laco.release(3);
        for (FightSounds.Held p : LACOS_OUTROS.values()) p.release(3);
        LACOS_OUTROS.clear();
        carga = null;
        cargaSaindo = null;
        CONTA.reset();
        disparo = null;
        tapFiring = tapPending = false;
        nativeAttackDispatch = false;
        nativeAttackRecovering = false;
        INTERACTIONS.reset();
        PRESS.reset();
        COMBO.reset();
        CARGAS_OUTROS.clear();
        HeavyCineClient.limpar();
    }

    /** Chave de dono para animacoes e pinturas, por entidade e finalidade. */
    private record Dono(int id, String tag) {}

    /**
     * inicio is the charge start tick, used for the 6-tick aura rhythm; dir is the current
     * direction index.
     */
    private static final class Carga {
        int inicio, dir;
        /** Tick do ultimo envio de direcao; -1 = nada enviado. */
        int enviada = -1;
        boolean carregado;
        /** Laco sonoro da carga; null quando nao ha. */
        FightSounds.Held laco;
    }

    /**
     * t is the release tick used for timeouts; etapa moves ESPERA, ATAQUE, IMPACTO, and fin is
     * null unless the release was charged.
     */
    private static final class Disparo { int t, dir, nivel, etapa; String fin; }

    /**
     * entity is kept so reapPoses and playPose can tell a reused id from the same object; token
     * identifies which lifetime hold to release.
     */
    private record Pose(LivingEntity entity, HeavyPoseLifetime lifetime, long token) {}

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() { }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Registration is queued onto the main thread: the animation file plus the handlers
            // for two scene packet kinds, 7 to accept and 1 to reacao.
            event.enqueueWork(() -> {
                FightAnimator.registerAnimations(ANIMACOES);
                FightClientNet.register(7, HeavyClient::accept);
                FightClientNet.register(1, HeavyClient::reacao);
            });
        }
    }
}
