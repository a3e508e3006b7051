/*
 * Drives a client-side cinematic camera around the local player while the action key is held for a
 * transformation, and draws its letterbox, progress rail and completion banner. The lifecycle tick
 * sends the held key to the server with a per-press token, and accept only takes presentation
 * packets carrying that token; it feeds them to the shared timeline and, on a completion phase,
 * starts a timed finish. Each frame, refresh decides whether the camera is wanted. When it is,
 * refresh saves the old perspective in previous, switches to third-person back and eases blend
 * toward its target. shot then builds the camera position and angles from that state, and restore
 * hands the saved perspective back. All state is static and shared by these event handlers, and
 * clear resets it when the player, the level or the connection changes.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.cosmos.travessia.client.TravessiaCamera;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.network.TransformationPresentationS2C;
import com.dragonminez.champions.network.TransformationInputC2S;
import com.dragonminez.champions.network.TransformationSkipC2S;
import com.dragonminez.champions.transformation.client.TransformacaoCamera;
import com.dragonminez.champions.transformation.client.TransformacaoClient;
import com.dragonminez.client.animation.IPlayerAnimatable;
import com.dragonminez.client.clash.BeamClashCinematicCamera;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.flight.FlightPoseState;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.common.network.C2S.ExecuteActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/// Cinematic camera for the local player's transformation.
///
/// It only drives the client view and presentation, and yields to screens and other camera owners.
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransformationCamera {
    /**
     * Camera placement that shot returns for one frame: world position plus yaw and pitch in
     * degrees.
     */
    public record Shot(Vec3 pos, float yaw, float pitch) {}

    /**
     * Holds the attempt id, phase and progress of the current attempt; clear swaps in a fresh
     * instance, so ids are compared only within one session.
     */
    private static TransformationTimeline timeline = new TransformationTimeline();
    /**
     * Perspective in use before this camera took over; non-null means the camera is engaged, and
     * restore puts it back.
     */
    private static CameraType previous;
    /**
     * Perspective owner whose callback stores a perspective into previous; refresh asks it whether
     * the player toggled the view themselves.
     */
    private static final PlayerPerspectiveToggle.Owner OWNER = new PlayerPerspectiveToggle.Owner(() -> false,
            type -> previous = type);
    /**
     * Level and player the session began in; when either stops matching the client's current ones,
     * refresh and lifecycle call clear.
     */
    private static Object world;
    private static LocalPlayer sessionPlayer;
    private static long heldSince;
    /**
     * Millisecond time of the previous refresh; 0 makes the first delta 0 instead of a huge jump.
     */
    private static long lastFrame;
    /**
     * Attempt id whose presentation was stopped or gave up; -1 until that happens, and comparing
     * it with timeline.id() keeps that attempt from engaging again.
     */
    private static long blocked = -1;
    /**
     * Time the completion banner starts; 0 means no banner is pending.
     */
    private static long bannerAt;
    /**
     * End of the completion finish window; 0 when there is no finish.
     */
    private static long finishUntil;
    /**
     * Time the completion phase was accepted for the camera; 0 before completion.
     */
    private static long completionAt;
    /**
     * Input token of the press that was cancelled with the skip key, so the same hold cannot start
     * the camera again.
     */
    private static long canceledInput = -1;
    /**
     * Set by instant() for the current hold and cleared on release; while set the camera is never
     * wanted.
     */
    private static boolean instant;
    private static boolean wanted;
    /**
     * Whether the completion shows the large cinematic banner with a finish window.
     */
    private static boolean cinematicBanner;
    private static boolean auraObserved;
    /**
     * Counter for press tokens; it never resets, so a token is not reused after clear.
     */
    private static long inputSequence;
    private static long inputToken;
    /** The token of the press the server was last told is held; 0 when it was let go. */
    private static long sentInput;
    /**
     * Millisecond deadline and attempt id of the server's recovery notice; -1 means none seen yet.
     */
    private static long recoveryUntil;
    private static long recoveryAttempt = -1;
    /**
     * Attempt id a skip request was already sent for, so each attempt is skipped at most once.
     */
    private static long skipSent = -1;
    /**
     * Orbit time and directed progress captured at completion, so the finish framing starts where
     * the charge framing stopped.
     */
    private static double completionOrbit;
    private static double completionProgress;
    /**
     * Weight of the cinematic view; TransformationCameraPolicy eases it and smooth clamps it to
     * 0..1 before use.
     */
    private static double blend;
    private static double progress;
    /**
     * Seconds since the previous frame, capped at 0.1 in refresh.
     */
    private static double delta;
    /**
     * FOV multiplier eased toward the framing target; 1 leaves the FOV as it is.
     */
    private static double framingFov = 1;
    private static double directedProgress;
    /**
     * Which side the camera orbits on, -1 or 1, picked from the attempt id.
     */
    private static double cameraSide = 1;
    private static double orbitSeconds;
    private static String formKey = "";
    /**
     * ARGB aura color used for the rail and banner; packets replace it.
     */
    private static int aura = 0xFFA9DFFF;
    /**
     * Last frame's camera values, used to smooth the next frame and to follow the player; null or
     * 0 after restore.
     */
    private static Vec3 lastPosition;
    private static Vec3 lastOrigin;
    private static float lastYaw;
    private static float lastPitch;

    /**
     * Monotonic millisecond clock; every time field in this class uses this unit.
     */
    private static long now() { return System.nanoTime() / 1_000_000L; }

    /**
     * Applies a server presentation packet; phase 4 updates recovery, while other phases must
     * match the current press and dimension before they reach the timeline.
     */
    public static void accept(TransformationPresentationS2C packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        long now = now();
        // Recovery notices are checked only against the attempt ids, not against the press token.
        if (packet.phase() == 4) {
            // Recovery notice: applies only to the current or a newer attempt in the same dimension.
            if (minecraft.f_91073_ != null && minecraft.f_91074_ != null && minecraft.f_91074_.m_6084_()
                    && packet.dimension().equals(minecraft.f_91073_.m_46472_().m_135782_().toString())
                    && packet.attempt() >= timeline.id() && packet.attempt() >= recoveryAttempt) {
                // Progress is read as ticks of 50 ms clamped to 0..78, so at most 3900 ms; for
                // example 40 gives now + 2000.
                long deadline = now + Mth.m_14045_(packet.progress(), 0, 78) * 50L;
                // A repeated notice for the same attempt can only shorten the window; a newer
                // attempt replaces it.
                recoveryUntil = packet.attempt() == recoveryAttempt ? Math.min(recoveryUntil, deadline) : deadline;
                recoveryAttempt = packet.attempt();
                world = minecraft.f_91073_;
                sessionPlayer = minecraft.f_91074_;
            }
            return;
        }
        // Other phases are ignored unless they carry the current press token, which is non-zero
        // only while the key is held, so packets for an earlier press are dropped.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_()
                || packet.input() != inputToken || inputToken == 0L
                || !packet.dimension().equals(minecraft.f_91073_.m_46472_().m_135782_().toString())) { return; }
        // The timeline decides whether this attempt and phase are accepted; rejected packets
        // change nothing here.
        if (!timeline.accept(packet.attempt(), packet.phase(), packet.progress(), now)) { return; }
        // Phase 0 opens an attempt: it clears completion state from the last one and binds the
        // session to this level and player.
        if (packet.phase() == 0) {
            completionAt = 0L;
            finishUntil = 0L;
            bannerAt = 0L;
            auraObserved = false;
            aura = packet.color();
            world = minecraft.f_91073_;
            sessionPlayer = minecraft.f_91074_;
            // If the press was made instant or the key is already up, the timeline is ended at
            // once.
            if (instant || !KeyBinds.isPhysicallyDown(KeyBinds.ACTION_KEY)) { timeline.end(); }
        }
        // Phase 2 is the completion; the finish starts only if the policy accepts this press, and
        // never while the local transformation scene runs.
        if (packet.phase() == 2 && !TransformacaoClient.cenaLocalAtiva()
                && TransformationCameraPolicy.completionEligible(instant, heldSince != 0L,
                packet.input() != canceledInput, KeyBinds.isPhysicallyDown(KeyBinds.ACTION_KEY),
                blocked == packet.attempt())) {
            // The large banner needs the camera engaged and visibly blended in, above 0.05, for an
            // attempt that was not blocked.
            cinematicBanner = previous != null && blend > 0.05 && blocked != timeline.id();
            completionAt = now;
            completionOrbit = orbitSeconds;
            completionProgress = directedProgress;
            // A cinematic completion holds the camera for 2750 ms and shows its banner 180 ms
            // later; otherwise there is no finish window and the banner shows at once.
            finishUntil = cinematicBanner ? now + 2750L : 0L;
            bannerAt = now + (cinematicBanner ? 180 : 0);
            formKey = packet.formKey();
            aura = packet.color();
        }
    }

    /// True while a server recovery window for this session is still running.
    public static boolean recovering() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only valid for the same player and level that received the notice, and only before
        // recoveryUntil.
        return minecraft.f_91074_ != null && minecraft.f_91074_ == sessionPlayer && minecraft.f_91073_ == world
                && minecraft.f_91074_.m_6084_() && !minecraft.f_91074_.m_213877_() && now() < recoveryUntil;
    }

    /// Whether the local player should hold a still pose during the completion finish.
    public static boolean finishingPose(Entity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The pose applies only during an engaged finish, before finishUntil, while the camera is
        // wanted and nothing outranks it.
        if (entity != minecraft.f_91074_ || minecraft.f_91074_ == null || previous == null || completionAt == 0L
                || now() >= finishUntil || !wanted || priority(minecraft)) { return false; }
        LocalPlayer player = minecraft.f_91074_;
        // The player must also be near still: no watched keys down, horizontal speed squared under
        // 0.0025, no combat or ki animation, and movement fields summing under 0.01.
        return player.m_6084_() && !skipDown() && !player.m_20159_() && !player.m_20072_()
                && !player.m_21255_() && !player.m_6117_() && !player.m_6047_()
                && !player.f_20911_ && player.f_20916_ == 0 && !minecraft.f_91066_.f_92096_.m_90857_()
                && !minecraft.f_91066_.f_92095_.m_90857_() && !minecraft.f_91066_.f_92089_.m_90857_()
                && player.m_20184_().m_165925_() < 0.0025
                && (player.m_20096_() || Math.abs(player.m_20184_().f_82480_) < 0.03)
                && !(player instanceof IPlayerAnimatable animatable
                && (animatable.dragonminez$isPlayingCombatAnimation() || animatable.dragonminez$isShootingKi()))
                && Math.abs(player.f_20902_) + Math.abs(player.f_20900_) < 0.01;
    }

    /**
     * Finish aura is shown only if an aura was seen during the timeline and a finish window was
     * set; unlike finishingPose it does not compare finishUntil with now.
     */
    public static boolean finishingAura(Entity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        return auraObserved && entity == minecraft.f_91074_ && minecraft.f_91074_ != null
                && minecraft.f_91074_.m_6084_() && !minecraft.f_91074_.m_5833_() && world == minecraft.f_91073_
                && previous != null && completionAt != 0L && finishUntil > 0L && !skipDown()
                && !priority(minecraft);
    }

    /**
     * Remaining recovery time over the 3900 ms maximum, clamped to 0..1; for example 1950 ms left
     * gives 0.5.
     */
    public static float recoveryFraction() {
        return recovering() ? (float) Mth.m_14008_((recoveryUntil - now()) / 3_900.0, 0.0, 1.0) : 0;
    }

    public static long inputToken() { return inputToken; }

    /// Coalesces key repeat into one press token; releasing clears it.
    public static void input(boolean held) {
        // The first call of a hold takes the next sequence number; repeated calls keep it, so one
        // press keeps one non-zero token.
        if (held && inputToken == 0L) { inputToken = ++inputSequence; }
        if (!held) {
            inputToken = 0L;
            timeline.end();
            // Releasing the key keeps an already completed presentation running.
            if (completionAt == 0L) { stopPresentation(); }
        }
    }

    /// Ambient charge shake only while the action key is held for an uncancelled, unblocked attempt.
    public static boolean allowsAmbientChargeShake() {
        // Shake is refused for a cancelled press, a blocked attempt, a held skip key or an active
        // local scene.
        return inputToken != 0L && KeyBinds.isPhysicallyDown(KeyBinds.ACTION_KEY)
                && inputToken != canceledInput && blocked != timeline.id()
                && !skipDown() && !TransformacaoClient.cenaLocalAtiva();
    }

    /// True when the transformation scene camera or this camera currently owns the shake.
    public static boolean ownsTransformationShake() {
        Minecraft minecraft = Minecraft.m_91087_();
        return TransformacaoCamera.ativa()
                || previous != null && wanted && blend > 0 && !priority(minecraft);
    }

    /**
     * True when something outranks this camera: not in game, another camera owns the view, or the
     * local transformation scene is running.
     */
    private static boolean priority(Minecraft minecraft) {
        return minecraft.f_91080_ != null || !minecraft.m_91302_() || otherCameraOwnsView(minecraft)
                || TransformacaoClient.cenaLocalAtiva();
    }

    public static boolean otherCameraOwnsView() { return otherCameraOwnsView(Minecraft.m_91087_()); }

    private static boolean otherCameraOwnsView(Minecraft minecraft) {
        // Beam clash, locked cinematic, clash or flow camera targets, travessia, or a camera
        // entity other than the local player all count as another owner.
        return BeamClashCinematicCamera.isActive() || ChampionsCinematicClientState.isLocalCameraLocked()
                || ChampionsCombatClientState.clashCameraOpponentId() >= 0
                || ChampionsCombatClientState.flowCameraOpponentId() >= 0 || TravessiaClient.ativa()
                || TravessiaCamera.ativa() || minecraft.m_91288_() != minecraft.f_91074_;
    }

    /**
     * Runs once per frame before rendering and updates delta, input, wanted, blend and progress,
     * in that order.
     */
    public static void refresh() {
        Minecraft minecraft = Minecraft.m_91087_();
        long now = now();
        // Delta in seconds capped at 0.1; a 250 ms stall counts as 0.1 so the easing does not
        // jump.
        delta = lastFrame == 0 ? 0 : Math.min(0.1, (now - lastFrame) / 1_000.0);
        lastFrame = now;
        // A missing or changed player or level ends the session completely.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || !minecraft.f_91074_.m_6084_()
                || minecraft.f_91074_.m_213877_() || world != null && world != minecraft.f_91073_
                || sessionPlayer != null && sessionPlayer != minecraft.f_91074_) { clear(); return; }
        boolean held = KeyBinds.isPhysicallyDown(KeyBinds.ACTION_KEY);
        // Releasing the key resets the hold start and the instant flag; heldSince feeds the
        // hold-duration check in eligible.
        if (!held) {
            heldSince = 0;
            instant = false;
            input(false);
        } else if (heldSince == 0L) {
            heldSince = now;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, minecraft.f_91074_).orElse(null);
        // Remember whether an aura was seen while the timeline was running.
        if (timeline.active(now) && stats != null
                && (stats.getStatus().isAuraActive() || stats.getStatus().isPermanentAura())) { auraObserved = true; }
        // While the local transformation scene runs, this camera steps fully aside and hands the
        // view back.
        if (TransformacaoClient.cenaLocalAtiva()) {
            if (previous != null || timeline.active(now)) { stopPresentation(); restore(); }
            return;
        }
        // Fusion or any higher-priority owner makes the camera yield for this frame.
        if (priority(minecraft) || stats != null && stats.getStatus().isFused()) { yieldCamera(); return; }
        // If the player switched perspective themselves, previous is dropped without restoring so
        // their choice stands, and the attempt is blocked.
        if (previous != null && minecraft.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK
                && OWNER.playerToggled(minecraft)) { previous = null; stopPresentation(); blend = 0; return; }
        // Holding skip while something is shown sends the skip and stops the presentation.
        if (skipDown() && (timeline.active(now) || previous != null)) { cancelCinematic(); }
        // Ordinary player actions interrupt the presentation.
        if ((minecraft.f_91066_.f_92096_.m_90857_() || minecraft.f_91066_.f_92095_.m_90857_()
                || minecraft.f_91074_.f_20916_ > 0 || minecraft.f_91074_.f_20911_
                || LockOnEvent.getLockedTarget() != null
                || stats != null && (stats.getStatus().isBlocking() || stats.getStatus().isStunned()
                || stats.getTechniques().isTechniqueCharging() || stats.getTechniques().isTechniqueChargeActive()))
                && (previous != null || timeline.active(now))) { stopPresentation(); }
        GeneralUserConfig config = ConfigManager.getUserConfig();
        // A completion finish keeps the camera until finishUntil has passed.
        boolean finishing = TransformationCameraPolicy.finishing(now, finishUntil);
        // The camera is wanted while a finish runs, or before completion while the key is held and
        // the policy accepts hold time, timeline state and user settings.
        wanted = !instant && (finishing || completionAt == 0L && held && TransformationCameraPolicy.eligible(
                now - heldSince, timeline.active(now), config.getTransformationCameraEnabled(),
                config.getCinematicShakeIntensity() <= 0, blocked == timeline.id() || inputToken == canceledInput
                || skipDown(), false));
        // A disabled camera or zero shake intensity turns the presentation off.
        if (!config.getTransformationCameraEnabled() || config.getCinematicShakeIntensity() <= 0) { wanted = false; }
        // Engaging: the side follows the attempt id parity (even gives -1, odd gives 1), the old
        // perspective is saved, and third-person back is forced.
        if (wanted && previous == null) {
            cameraSide = (timeline.id() & 1L) == 0 ? -1 : 1;
            previous = minecraft.f_91066_.m_92176_();
            minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            OWNER.begin();
        }
        // Blend eases up while wanted and down otherwise; the policy also gets whether this
        // attempt is blocked.
        blend = TransformationCameraPolicy.blend(blend, wanted, blocked == timeline.id(), delta);
        if (previous != null) { orbitSeconds += delta; }
        progress = timeline.sample(delta);
        // After an engaged completion the framing drives toward full progress instead of the
        // timeline sample.
        double progressTarget = completionAt != 0L && previous != null ? 1 : progress;
        // Exponential ease at rate 9 per second; at delta 0.05 it closes about 36% of the
        // remaining gap.
        directedProgress += (progressTarget - directedProgress) * (1 - Math.exp(-delta * 9));
        // Only once the camera is unwanted and fully faded is the old perspective handed back.
        if (!wanted && blend <= 0) { restore(); }
    }

    public static void instant() {
        // A running recovery keeps the current presentation state.
        if (recovering()) { return; }
        // Skips the presentation for the current press.
        instant = true;
        timeline.end();
        stopPresentation();
    }

    /**
     * Marks the current attempt blocked and clears completion and banner; the perspective is kept
     * so blend can fade before restore runs.
     */
    private static void stopPresentation() {
        blocked = timeline.id();
        finishUntil = 0;
        completionAt = 0;
        bannerAt = 0;
        cinematicBanner = false;
        wanted = false;
    }

    /// Asks the server once to skip the current attempt and stops the local presentation.
    public static void cancelCinematic() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is sent without a live player in game, nor while the game reports the state
        // tested last.
        if (minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_() || minecraft.f_91074_.m_213877_()
                || minecraft.f_91073_ == null || minecraft.f_91080_ != null || !minecraft.m_91302_()
                || minecraft.m_91104_()) { return; }
        boolean repairing = recovering();
        // During recovery the later of the timeline attempt and the recovery attempt is skipped.
        long attempt = repairing ? Math.max(timeline.id(), recoveryAttempt) : timeline.id();
        // The request needs a positive attempt not already skipped and something to skip: an
        // engaged camera, a running timeline or a recovery.
        if (attempt > 0 && skipSent != attempt && (previous != null || timeline.active(now()) || repairing)) {
            skipSent = attempt;
            NetworkHandler.sendToServer(new TransformationSkipC2S(skipSent));
        }
        // The current press is marked cancelled, so eligible refuses it until a new press gets a
        // new token.
        canceledInput = inputToken;
        stopPresentation();
    }

    public static boolean locksMouse() {
        Minecraft minecraft = Minecraft.m_91087_();
        // The transformation scene decides mouse locking while it is active.
        if (TransformacaoClient.cenaLocalAtiva() || TransformacaoCamera.ativa()) {
            return TransformacaoCamera.travaMouse();
        }
        // Holding skip cancels the cinematic and frees the mouse in the same call.
        if (skipDown()) { cancelCinematic(); return false; }
        // The mouse is locked only while the camera is engaged, wanted, blended in and not
        // outranked.
        return previous != null && wanted && blend > 0 && !priority(minecraft);
    }

    /**
     * The skip key is the mapping whose name appears in the skip hint.
     */
    private static boolean skipDown() { return KeyBinds.isPhysicallyDown(Minecraft.m_91087_().f_91066_.f_92090_); }

    /**
     * Pressing the perspective key ends the presentation at once and asks the scene camera to
     * cede.
     */
    public static void perspectiveKey() {
        stopPresentation();
        restore();
        TransformacaoCamera.ceder();
    }

    /**
     * An opened screen suspends the scene camera instead of making it cede.
     */
    public static void screenOpened() { stopPresentation(); restore(); TransformacaoCamera.suspender(); }

    /// Hands the view back and lets the transformation scene camera yield as well.
    public static void yieldCamera() { stopPresentation(); restore(); TransformacaoCamera.ceder(); }

    /**
     * Puts the saved perspective back only if the view is still third-person back and no beam
     * clash or other camera entity holds it; otherwise the current perspective stays.
     */
    private static void restore() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (previous != null && !BeamClashCinematicCamera.isActive() && (minecraft.f_91073_ == null
                || minecraft.m_91288_() == minecraft.f_91074_)
                && minecraft.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            minecraft.f_91066_.m_92157_(previous);
        }
        // All framing state is reset, but the timeline, blocked and canceledInput are kept, so the
        // attempt stays stopped.
        previous = null;
        blend = 0;
        wanted = false;
        lastPosition = null;
        lastOrigin = null;
        lastYaw = 0;
        lastPitch = 0;
        progress = 0;
        finishUntil = 0;
        completionAt = 0;
        directedProgress = 0;
        framingFov = 1;
        orbitSeconds = 0;
    }

    /**
     * Returns null while disengaged; otherwise blends from the view the player had toward the
     * framed shot by the smoothed blend.
     */
    public static Shot shot(BlockGetter level, LocalPlayer player, float partial, Vec3 communal) {
        if (previous == null || blend <= 0) { return null; }
        Vec3 origin = player.m_20318_(partial);
        double height = Math.max(0.5, player.m_20206_());
        double width = Math.max(0.25, player.m_20205_());
        float bodyYaw = FlightPoseState.bodyYaw(player, partial);
        Vec3 forward = TransformationFraming.forward(bodyYaw);
        // Horizontal vector at right angles to forward, flipped by cameraSide.
        Vec3 side = new Vec3(forward.f_82481_, 0, -forward.f_82479_).m_82490_(cameraSide);
        Vec3 eye = origin.m_82520_(0, player.m_20192_(), 0);
        // The blend starts at the eye for first person and at communal otherwise; the front view
        // uses a collision-checked point 4 blocks along the view from the eye.
        Vec3 normal = previous == CameraType.FIRST_PERSON ? eye : communal;
        if (previous == CameraType.THIRD_PERSON_FRONT) {
            normal = safe(level, player, eye, eye.m_82549_(player.m_20252_(partial).m_82490_(4)));
        }
        // Velocity squared over 0.0025 or movement fields over 0.01 count as moving, which the
        // framing uses.
        boolean moving = player.m_20184_().m_82556_() > 0.0025
                || Math.abs(player.f_20902_) + Math.abs(player.f_20900_) > 0.01;
        StatsData flightStats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Active flight counts as moving.
        if (flightStats != null && flightStats.getSkills().getSkill("fly") != null
                && flightStats.getSkills().getSkill("fly").isActive()) { moving = true; }
        // Before completion the frame follows the live progress and orbit; after it, the finish
        // uses the captured values and seconds since completion.
        TransformationFraming.Frame frame = completionAt == 0
                ? TransformationFraming.sample(bodyYaw, height,
                width, directedProgress, moving, cameraSide, orbitSeconds)
                : TransformationFraming.finish(bodyYaw, height, width, completionProgress,
                cameraSide, completionOrbit, (now() - completionAt) / 1_000.0);
        // Closer and final frames narrow the FOV; close 1 with finale 0 gives 0.96 - 0.13 = 0.83.
        double framingTarget = 0.96 - 0.13 * frame.close() - 0.025 * frame.finale();
        framingFov += (framingTarget - framingFov) * (1 - Math.exp(-delta * 8));
        Vec3 targetDesired = origin.m_82549_(frame.offset());
        Vec3 target = origin.m_82520_(0, frame.focusHeight(), 0);
        Vec3 desired = safe(level, player, target, targetDesired);
        // If the shot collapses onto the player, try a raised side offset before giving up.
        if (desired.m_82554_(target) < Math.max(0.65, width * 1.15)) {
            Vec3 side2 = side.m_82490_(height * 0.7);
            desired = safe(level, player, target, targetDesired.m_82549_(side2).m_82520_(0, height * 0.25, 0));
        }
        // Still too close: the attempt is blocked and the camera hands back; for width 0.6 the
        // threshold is max(0.65, 0.69) = 0.69.
        if (desired.m_82554_(target) < Math.max(0.65, width * 1.15)) {
            blocked = timeline.id();
            cinematicBanner = false;
            restore();
            return null;
        }
        // Smoothstep of blend so the move from the player's view eases in and out.
        double strength = smooth(blend);
        Vec3 position = normal.m_165921_(desired, strength);
        // Follow the player's movement, then ease toward the new position.
        if (lastPosition != null && lastOrigin != null) {
            // Rate 12 while wanted and 40 while fading out; at delta 0.016 that is about 0.17
            // against 0.47 of the gap per frame.
            double convergence = 1 - Math.exp(-delta * (wanted ? 12 : 40));
            position = lastPosition.m_82549_(origin.m_82546_(lastOrigin)).m_165921_(position, convergence);
        }
        // Once fully blended, keep the camera in front of the body.
        if (strength > 0.95) { position = origin.m_82549_(TransformationFraming
                .keepInFront(position.m_82546_(origin), bodyYaw, height * 0.35)); }
        // During the finish, hold the camera inside the front arc.
        if (strength > 0.95 && completionAt != 0L) { position = origin.m_82549_(TransformationFraming
                .frontArc(position.m_82546_(origin), bodyYaw, 35)); }
        // Final collision pass from the eye, after the arc clamps could have moved the camera into
        // blocks.
        position = safe(level, player, eye, position);
        // Once fully blended, a camera less than 0.18 of the height in front, or outside a 38
        // degree arc during the finish, is given up; the 35 degree clamp leaves a margin below 38.
        if (strength > 0.95 && (position.m_82546_(origin).m_82526_(forward) < height * 0.18
                || completionAt != 0L && !TransformationFraming
                .withinFrontArc(position.m_82546_(origin), bodyYaw, 38))) {
            // Give up the shot when it ended up behind or beside the player.
            blocked = timeline.id();
            cinematicBanner = false;
            restore();
            return null;
        }
        Vec3 toward = target.m_82546_(position);
        // Yaw and pitch that point from the camera toward the focus point, taken from the
        // horizontal angle and the elevation.
        float targetYaw = (float) (Math.toDegrees(Math.atan2(toward.f_82481_, toward.f_82479_)) - 90);
        float targetPitch = (float) -Math.toDegrees(Math.atan2(toward.f_82480_, Math.sqrt(toward.f_82479_
                * toward.f_82479_ + toward.f_82481_ * toward.f_82481_)));
        // The front view looks back at the player, so its yaw is turned 180 and its pitch negated;
        // the blend then starts from what the player saw.
        float vanillaYaw = player.m_5675_(partial) + (previous == CameraType.THIRD_PERSON_FRONT ? 180 : 0);
        float vanillaPitch = player.m_5686_(partial) * (previous == CameraType.THIRD_PERSON_FRONT ? -1 : 1);
        float yaw = vanillaYaw + Mth.m_14177_(targetYaw - vanillaYaw) * (float) strength;
        float pitch = Mth.m_14179_((float) strength, vanillaPitch, targetPitch);
        // Angles get the same frame-to-frame easing as the position.
        if (lastPosition != null && lastOrigin != null) {
            double rotationConvergence = 1 - Math.exp(-delta * (wanted ? 12 : 40));
            yaw = lastYaw + Mth.m_14177_(yaw - lastYaw) * (float) rotationConvergence;
            pitch = Mth.m_14179_((float) rotationConvergence, lastPitch, pitch);
        }
        // Stored for the next frame's smoothing and for following the player's movement.
        lastPosition = position;
        lastOrigin = origin;
        lastYaw = yaw;
        lastPitch = pitch;
        OwnEyesLens.frame(player, previous, (float) strength);
        return new Shot(position, yaw, pitch);
    }

    /**
     * Pulls desired back along the line from target until it keeps clear of colliding blocks; a
     * length under 0.001 returns target.
     */
    private static Vec3 safe(BlockGetter level, LocalPlayer player, Vec3 target, Vec3 desired) {
        Vec3 delta = desired.m_82546_(target);
        double length = delta.m_82553_();
        if (length < 0.001) { return target; }
        double nearest = length;
        // Cast from the corners of a small box so the camera keeps clear of blocks.
        for (double x : new double[]{-0.16, 0.16})
            for (double y : new double[]{-0.16, 0.16})
                for (double z : new double[]{-0.16, 0.16}) {
                    Vec3 lateral = new Vec3(x, y, z);
                    BlockHitResult hit = level.m_45547_(new ClipContext(target.m_82549_(lateral),
                            desired.m_82549_(lateral), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                    if (hit.m_6662_() != HitResult.Type.MISS) {
                        nearest = Math.min(nearest, Math.max(0, target.m_82549_(lateral).m_82554_(hit.m_82450_())
                                - 0.25));
                    }
                }
        return target.m_82549_(delta.m_82490_(nearest / length));
    }

    /**
     * Smoothstep on a value clamped to 0..1: 0.5 stays 0.5, 0.25 becomes 0.15625.
     */
    private static double smooth(double value) {
        value = Mth.m_14008_(value, 0.0, 1.0);
        return value * value * (3 - 2 * value);
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        if (previous != null && !BeamClashCinematicCamera.isActive()) {
            event.setFOV(event.getFOV() * (1 + (framingFov - 1) * smooth(blend)));
        }
    }

    @SubscribeEvent
    public static void renderStart(TickEvent.RenderTickEvent event) {
        // Only the START phase refreshes, so state is updated once before each frame is drawn.
        if (event.phase == TickEvent.Phase.START) { refresh(); }
    }

    @SubscribeEvent
    public static void lifecycle(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) { return; }
        Minecraft minecraft = Minecraft.m_91087_();
        // The action key goes to the server each tick it is held in game, with this press's token,
        // and once when it is let go.
        boolean held = minecraft.f_91074_ != null && minecraft.f_91080_ == null && KeyBinds.isPhysicallyDown(KeyBinds.ACTION_KEY);
        if (held) {
            input(true);
            sentInput = inputToken;
            NetworkHandler.sendToServer(new TransformationInputC2S(true, sentInput));
        } else if (sentInput != 0L) {
            NetworkHandler.sendToServer(new TransformationInputC2S(false, sentInput));
            sentInput = 0L;
            input(false);
        }
        // The instant transform key completes the transformation at once.
        while (KeyBinds.INSTANT_TRANSFORM.m_90859_()) {
            NetworkHandler.sendToServer(new ExecuteActionC2S(ExecuteActionC2S.ActionType.INSTANT_RELEASE));
        }
        // Same session check as refresh, so state is reset even when no frames are drawn.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || !minecraft.f_91074_.m_6084_()
                || minecraft.f_91074_.m_213877_() || world != null && world != minecraft.f_91073_
                || sessionPlayer != null && sessionPlayer != minecraft.f_91074_) { clear(); }
    }

    @SubscribeEvent
    public static void shake(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (previous == null || !wanted || blend <= 0 || priority(minecraft)) { return; }
        GeneralUserConfig config = ConfigManager.getUserConfig();
        if (!config.getCinematicScreenEffects()) { return; }
        // Seconds since completion, or -1 before it, as the policy's shake input.
        double durableAge = completionAt == 0 ? -1 : (now() - completionAt) / 1_000.0;
        // Scaled by the user's intensity, the smoothed blend, a game option value and
        // FightCamera's motion scale.
        double shake = TransformationCameraPolicy.shake(directedProgress, durableAge,
                config.getCinematicShakeIntensity()) * smooth(blend)
                * minecraft.f_91066_.m_231924_().m_231551_() * FightCamera.motionScale();
        // Low quality softens the shake.
        if ("LOW".equals(config.getCinematicQuality())) { shake *= 0.55; }
        if (shake <= 0.0001) { return; }
        // Three different frequencies per axis so the motion does not repeat visibly; pitch and
        // roll use 0.7 and 0.35 of the amplitude.
        double timeValue = now() / 1_000.0;
        event.setYaw(event.getYaw() + (float) (Math.sin(timeValue * 31.1) * shake));
        event.setPitch(event.getPitch() + (float) (Math.sin(timeValue * 37.7 + 0.7) * shake * 0.7));
        event.setRoll(event.getRoll() + (float) (Math.sin(timeValue * 23.3) * shake * 0.35));
    }

    /**
     * Hides the HUD once blend passes 0.015, if the user enabled it and nothing outranks the
     * camera.
     */
    private static boolean hideHud() {
        Minecraft minecraft = Minecraft.m_91087_();
        return previous != null && blend > 0.015 && !priority(minecraft)
                && ConfigManager.getUserConfig().getTransformationHideHud();
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hideGameplayHud(RenderGuiEvent.Pre event) {
        // When the HUD is not hidden, drawing happens in the Post handler instead.
        if (!hideHud()) { return; }
        event.setCanceled(true);
        // The presentation is still drawn in place of the hidden HUD.
        drawPresentation(event.getGuiGraphics());
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) { if (!hideHud()) { drawPresentation(event.getGuiGraphics(),
            true); } }

    private static void drawPresentation(GuiGraphics graphics) { drawPresentation(graphics, false); }

    /**
     * With reserve false it draws a full letterbox; with reserve true it has no letterbox and
     * places the rail and banner in free overlay boxes.
     */
    private static void drawPresentation(GuiGraphics graphics, boolean reserve) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_ || priority(minecraft)) { return; }
        if (reserve && TabListGate.hidesHud()) { return; }
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        float amount = (float) smooth(blend);
        // Bar height grows with progress; at 480 px and full blend it is 36 px at progress 0 and
        // about 44 px at progress 1.
        int letterbox = reserve ? 0 : (int) (height * (0.075 + 0.018 * smooth(directedProgress)) * amount);
        if (previous != null && amount > 0.01) {
            if (!reserve) {
                graphics.m_280509_(0, 0, width, letterbox, 0xFF03060A);
                graphics.m_280509_(0, height - letterbox, width, height, 0xFF03060A);
                graphics.m_280024_(0, letterbox, width, letterbox + 18,
                        ChampionsMenuTheme.alpha(0xB003060A, amount), 0x03060A);
                graphics.m_280024_(0, height - letterbox - 24, width, height - letterbox,
                        0x03060A, ChampionsMenuTheme.alpha(0xB003060A, amount));
                MutableComponent skip = ChampionsMenuTheme.clean(Component.m_237110_(
                        "gui.dragonminez.transformation.skip", minecraft.f_91066_.f_92090_.m_90863_()));
                // Truncate the skip hint to the available width.
                Component skipLabel = ChampionsMenuTheme.fit(minecraft.f_91062_, skip, Math.max(20, width - 32));
                graphics.m_280614_(minecraft.f_91062_, skipLabel, width - 16 - minecraft.f_91062_.m_92852_(skipLabel),
                        height - Math.max(13, letterbox / 2 + 4), ChampionsMenuTheme.alpha(
                        0xFFB2BFCD, amount), false);
            }
            // After completion the rail fades out over 350 ms.
            float railAmount = amount * (float) (completionAt == 0 ? 1 : 1 - smooth((now() - completionAt) / 350.0));
            // Rail is at most 148 px or 36% of the screen width, centered.
            float railX = (width - Math.min(148, width * 0.36F)) / 2.0F;
            float railY = height - letterbox - 11;
            // Over the HUD, the rail needs a free overlay slot.
            if (reserve && railAmount > 0.01F) {
                int railWidth = (int) Math.min(148, width * 0.36F);
                OverlayPacking.Box railBox = ChampionsOverlayFrame.placeLate("transform_rail",
                        railWidth + 8, 14, (width - railWidth - 8) / 2, height - 68 - 14);
                // With no free slot the rail is not drawn this frame.
                if (railBox == null) { railAmount = 0; } else { railX = railBox.x() + 4; railY = railBox.y() + 7; }
            }
            if (railAmount > 0.01F) {
                // After completion the rail shows as full.
                float railProgress = (float) (completionAt == 0 ? progress : 1);
                float railWidth = Math.min(148, width * 0.36F);
                VertexConsumer consumer = graphics.m_280091_().m_6299_(RenderType.m_285907_());
                Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
                // Each painted vertex unpacks ARGB into red, green, blue and alpha.
                TransformationProgressRail.paint((x, y, color) -> consumer.m_252986_(matrix, x, y, 0.0F)
                        .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >>> 24) & 0xFF)
                        .m_5752_(), railX, railY, railWidth, railProgress, aura, now() / 1000.0, railAmount,
                        ConfigManager.getUserConfig().getCinematicScreenEffects()
                                && ConfigManager.getUserConfig().getCinematicShakeIntensity() > 0);
            }
        }
        // Banner timing: nothing before bannerAt, and bannerAt is cleared after 2.5 seconds.
        if (bannerAt == 0) { return; }
        double age = (now() - bannerAt) / 1_000.0;
        if (age < 0) { return; }
        if (age >= 2.5) { bannerAt = 0; return; }
        // Fades in over 0.32 s and out from 2.05 s to 2.5 s; at 0.16 s alpha is 0.5.
        float alpha = (float) (smooth(age / 0.32) * (1 - smooth((age - 2.05) / 0.45)));
        if (alpha < 0.02F) { return; }
        MutableComponent kicker = ChampionsMenuTheme.clean(Component.m_237115_(
                "gui.dragonminez.transformation.complete"));
        // Fallback title is the part after the last '.', with underscores as spaces; with no '.',
        // it is the whole key.
        String formFallback = formKey.substring(formKey.lastIndexOf('.') + 1).replace('_', ' ');
        MutableComponent title = ChampionsMenuTheme.clean(Component.m_264568_(formKey, formFallback));
        int maxWidth = Math.min(width - 32, 300);
        // Completion finishes get a larger title.
        float titleScale = cinematicBanner ? 1.6F : 1.15F;
        // Over the HUD the panel is sized to its text, clamped to 120..300 and to the width less
        // 40, and skipped if under 60.
        if (reserve) {
            int kickerWidth = minecraft.f_91062_.m_92852_(kicker);
            int titleWidth = (int) Math.ceil(minecraft.f_91062_.m_92852_(title) * titleScale);
            int measuredWidth = Math.max(kickerWidth + 28, titleWidth + 36);
            maxWidth = Math.min(width - 40, Math.max(120, Math.min(300, measuredWidth)));
            if (maxWidth < 60) { return; }
        }
        // Lines wrap at the scaled panel width, at least 30, and only the first three are drawn.
        List<FormattedCharSequence> lines = minecraft.f_91062_.m_92923_(title,
                Math.max(30, (int) ((maxWidth - 36) / titleScale)));
        int visibleTitleLines = Math.min(3, lines.size());
        // One line at scale 1.6 gives 37 + 17 = 54 px.
        int bannerHeight = 37 + (int) (visibleTitleLines * 11 * titleScale);
        int panelWidth = maxWidth;
        int left = (width - panelWidth) / 2;
        // The banner sits above the letterbox, at least 18 px from the bottom.
        int top = height - Math.max(letterbox, 18) - bannerHeight - 13;
        boolean reduced = ConfigManager.getUserConfig().getCinematicShakeIntensity() <= 0;
        if (reserve) {
            if (TabListGate.hidesHud()) { return; }
            int panelHeight = bannerHeight + 16 + (reduced ? 0 : 9);
            OverlayPacking.Box box = ChampionsOverlayFrame.placeLate("transform_banner", panelWidth + 24,
                    panelHeight, (width - panelWidth - 24) / 2, height - 68 - panelHeight);
            if (box == null) { return; } else { left = box.x() + 12; top = box.y() + 8; }
        }
        // Unless effects are reduced, the panel slides up 9 px over 0.38 s.
        if (!reduced) { top += (int) (9 * (1 - smooth(age / 0.38))); }
        graphics.m_280024_(left - 12, top - 8, left + panelWidth + 12, top + bannerHeight + 8, 0x060C14,
                ChampionsMenuTheme.alpha(0x99060C14, alpha));
        // The colored rule grows over 0.55 s up to 96 px or the panel width less 28.
        int rule = (int) (Math.min(panelWidth - 28, 96) * smooth(age / 0.55));
        graphics.m_280509_(left + (panelWidth - rule) / 2, top + bannerHeight - 2,
                left + (panelWidth + rule) / 2, top + bannerHeight - 1,
                ChampionsMenuTheme.alpha(aura, alpha));
        Component fittedKicker = ChampionsMenuTheme.fit(minecraft.f_91062_, kicker, panelWidth - 28);
        graphics.m_280614_(minecraft.f_91062_, fittedKicker, left + (panelWidth - minecraft.f_91062_
                .m_92852_(fittedKicker)) / 2, top + 10,
                ChampionsMenuTheme.alpha(0xFFC2D2DF, alpha), false);
        if (titleScale >= 1.5F) {
            // Large titles go through the stylized title renderer.
            for (int line = 0; line < visibleTitleLines; line++) {
                ChampionsTitleText.title(graphics, lines.get(line),
                        left + panelWidth / 2.0F - ChampionsTitleText.width(minecraft.f_91062_,
                                lines.get(line), titleScale) / 2.0F, top + 26 + line * 11 * titleScale,
                        0xFFF3F5FC, alpha, titleScale, 0xFF000000 | aura);
            }
        } else {
            // Small titles are drawn in a translated, scaled pose that is popped afterwards, so
            // later drawing is not affected.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_85837_(left + panelWidth / 2.0, top + 26, 0.0);
            graphics.m_280168_().m_85841_(titleScale, titleScale, 1.0F);
            for (int line = 0; line < visibleTitleLines; line++) {
                graphics.m_280649_(minecraft.f_91062_, lines.get(line),
                        -minecraft.f_91062_.m_92724_(lines.get(line)) / 2, line * 11,
                        ChampionsMenuTheme.alpha(0xFFF3F5FC, alpha), true);
            }
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * Full reset for a new session, including a fresh timeline; inputSequence keeps counting.
     */
    public static void clear() {
        restore();
        timeline = new TransformationTimeline();
        world = null;
        sessionPlayer = null;
        heldSince = 0;
        lastFrame = 0;
        bannerAt = 0;
        finishUntil = 0;
        completionAt = 0;
        blocked = -1;
        canceledInput = -1;
        instant = false;
        inputToken = 0;
        framingFov = 1;
        cinematicBanner = false;
        recoveryUntil = 0;
        recoveryAttempt = -1;
        skipSent = -1;
        auraObserved = false;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }
}
