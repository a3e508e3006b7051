package com.dragonminez.champions.dragon;

import com.dragonminez.champions.client.FusionClient;
import com.dragonminez.champions.client.PlayerPerspectiveToggle;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.duel.client.DuelCinematicCamera;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fusion.client.FusionCinematicCamera;
import com.dragonminez.client.flight.FlightOrientationHandler;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Clientside presentation of the managed Shenlong summon. While the ritual runs, the camera is
 * switched to third person and a scripted camera (position, focus, FOV and shake) is blended in
 * by a weight. Movement input and the HUD are suppressed, and on exit the player's previous
 * perspective is restored. The summoner plays a GeckoLib clip facing the shrine.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ShenlongCinematic {

    /** Blended camera position and orientation for one frame. */
    public record Shot(Vec3 pos, float yaw, float pitch) {}

    /** GeckoLib clip played on the summoning player. */
    private static final RawAnimation SUMMONER_CLIP = RawAnimation.begin().thenPlay("shenlong.chamado");

    // ─── set from the presentation manager when a ritual begins (cleared on logout) ───
    private static BlockPos shrine;
    private static String dimension = "";
    /**
     * Unit vector of the shrine's facing yaw. Yaw 0 gives (0, 1) and yaw 90 gives (-1, 0), so a
     * distance along the facing is fx * d, fz * d.
     */
    private static float fx, fz;        // horizontal facing direction of the shrine

    // ─── summoner ───────
    private static int summonerId = -1;
    private static Vec3 summonerFeet;         // summoner position, or a fallback in front of the shrine
    private static String summonerName = "";
    private static Vec3 summonerStart;        // position when the clip began, for self-release
    private static boolean summonerBroke;     // set once the summoner moves, swings or is hurt; the clip stays off
    private static boolean summoning;         // a RITUAL or SELECTION phase is live
    private static double lastSound = -1;     // ritual seconds handled last tick
    /**
     * Starts far below zero so that the first bolt of a session always passes the 2.5 second
     * thunder spacing.
     */
    private static double lastThunder = -9;

    // ─── presentation state ──────────────────────────────────────────────────────────────
    private static boolean presenting;        // the ritual script is playing now (input frozen)
    private static boolean wanted;            // the camera should blend toward the script
    private static CameraType previous;

    // Registers this cinematic as the owner of the player's perspective while it is active.
    private static final PlayerPerspectiveToggle.Owner OWNER = new PlayerPerspectiveToggle.Owner(
            () -> previous != null, p -> previous = p);

    // output smoothing + frame safety memory
    private static float weight;
    private static Vec3 lastPos;
    private static float lastYaw, lastPitch;
    private static long lastFrame;
    private static Shot lastShot;
    private static ShenlongCinematicTimeline.Shot lastScriptShot;

    private ShenlongCinematic() {}

    // Called by the manager on every server sync; first marks a new session.
    static void offer(ManagedDragonS2C p, boolean first) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // This is recomputed on every sync, not only the first. The client tick and the summoner
        // clip both stop as soon as the phase leaves RITUAL and SELECTION.
        summoning = p.phase().equals("RITUAL")
                || p.phase().equals("SELECTION");
        if (first) {
            shrine = p.position();
            dimension = p.dimension();
            fx = -Mth.sin(p.facingYaw() * Mth.DEG_TO_RAD);
            fz = Mth.cos(p.facingYaw() * Mth.DEG_TO_RAD);
            // a new ritual: reset the per-session summoner state
            summonerId = p.summoner();
            // Clearing the feet forces locateSummoner to run again for the new session.
            summonerFeet = null;
            summonerStart = null;
            summonerBroke = false;
            summonerName = "";
            // reset sound memory for the new session
            lastSound = -1;
            lastThunder = -9;
        } else if (p.summoner() >= 0) {
            summonerId = p.summoner();
        }
        // locate the summoner once per session
        if (summonerFeet == null) locateSummoner();
        // The phase check comes before begin, so only a RITUAL sync can start the presentation.
        if (!p.phase().equals("RITUAL")) {
            // any phase other than RITUAL ends the presentation softly
            if (presenting) stop(true);
            return;
        }
        // Only the first sync of a session may start it. Joining later never takes over the
        // camera.
        if (first && canPresent()) begin();
    }

    private static void locateSummoner() {
        Minecraft mc = Minecraft.getInstance();
        Entity e = summonerId >= 0 ? mc.level.getEntity(summonerId) : null;
        if (e instanceof Player sp) {
            summonerFeet = sp.position();
            summonerName = sp.getGameProfile().getName();
        } else {
            // summoner not loaded: assume a spot four blocks in front of the shrine
            summonerFeet = new Vec3(shrine.getX() + .5 + fx * 4.0F, shrine.getY(), shrine.getZ() + .5 + fz * 4.0F);
        }
    }

    static boolean cameraEnabled() {
        return ConfigManager.getUserConfig().getTransformationCameraEnabled();
    }

    /** Another cinematic currently owns the player's camera. */
    private static boolean busy() {
        return DuelCinematicCamera.locksMouse()
                || FusionCinematicCamera.locksMouse()
                || com.dragonminez.champions.client.ChampionsCinematicClientState.isLocalCameraLocked();
    }

    private static boolean canPresent() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || !cameraEnabled() || ManagedDragonPresentation.reduced() || busy()) return false;
        if (!p.isAlive() || p.isSpectator() || p.hurtTime > 0) return false;
        if (!mc.level.dimension().location().toString().equals(dimension)) return false;
        double dx = p.getX() - (shrine.getX() + .5), dz = p.getZ() - (shrine.getZ() + .5);
        // Compares squared horizontal distance, so the limit is a 48-block radius and height is
        // ignored.
        if (dx * dx + dz * dz > 48 * 48) return false;
        double t = ManagedDragonPresentation.ritualSeconds();
        // The negated form also rejects NaN.
        if (!(t >= 0 && t <= 3.0)) return false; // only within the ritual's first three seconds
        return mc.screen == null || ShenlongRitualScreens.isRitual(mc.screen);
    }

    /** Takes over the camera: forces third person behind, stops vanilla music and starts the
     * cinematic music. */
    private static void begin() {
        Minecraft mc = Minecraft.getInstance();
        // Hands the camera back from the transformation camera before this class captures the
        // perspective.
        TransformationCamera.yieldCamera();
        if (mc.screen != null && ShenlongRitualScreens.isRitual(mc.screen)) mc.setScreen(null);
        // The perspective is captured only once. A repeated begin must not overwrite the player's
        // real view with THIRD_PERSON_BACK.
        if (previous == null) {
            previous = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            OWNER.begin();
        }
        presenting = true;
        wanted = true;
        lastPos = null;
        lastFrame = 0;
        lastScriptShot = null; // the first shot counts as a cut
        mc.getMusicManager().stopPlaying();
        ShenlongCinematicMusic.begin();
    }

    /** End of script. {@code soft} lets the weight ease out before the perspective is restored. */
    static void stop(boolean soft) {
        presenting = false;
        wanted = false;
        ShenlongCinematicMusic.fadeOut(soft ? 1.6f : 0.4f);
        // A soft stop keeps previous set. shot() then eases the weight down and calls restore once
        // it falls below 0.004.
        if (!soft) restore();
    }

    private static void restore() {
        Minecraft mc = Minecraft.getInstance();
        // If the player changed perspective during the cinematic, their choice is kept. previous
        // is cleared either way.
        if (previous != null && mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK
                // only when the player's own view is the camera
                && (mc.player == null || mc.getCameraEntity() == mc.player
                || FusionClient.gameplayCamera(mc.getCameraEntity()))) {
            mc.options.setCameraType(previous);
        }
        previous = null;
        wanted = false;
        presenting = false;
        weight = 0.0F;
        lastPos = null;
        lastFrame = 0;
        FlightOrientationHandler.reset();
    }

    // ─── published state ─────────────────────────────────────────────────────────────────
    public static boolean presenting() {
        return presenting;
    }

    /** True while presenting and the scripted camera is noticeably blended in. */
    public static boolean locksMouse() {
        // A nearly faded camera no longer locks the mouse, even while still presenting.
        return presenting && weight > 0.05F;
    }

    static float weight() {
        return weight;
    }

    // anchor 1 is relative to the summoner, anything else to the shrine
    private static Vec3 resolve(int anchor, float[] v) {
        double ox, oy, oz;
        // Anchor 1 falls back to the shrine until the summoner's position is known.
        if (anchor == 1 && summonerFeet != null) {
            ox = summonerFeet.x;
            oy = summonerFeet.y;
            oz = summonerFeet.z;
        } else {
            ox = shrine.getX() + .5;
            oy = shrine.getY();
            oz = shrine.getZ() + .5;
        }
        // v[0] is distance along the facing, v[1] is height, and v[2] is sideways. With facing (0,
        // 1) and v = (4, 2, 1), the result is origin + (-1, 2, 4).
        return new Vec3(ox + fx * v[0] - fz * v[2], oy + v[1], oz + fz * v[0] + fx * v[2]);
    }

    // ─── the shot ───────────────────────────
    public static Shot shot(BlockGetter level, Entity entity, float partial, Vec3 vanilla) {
        // Returns null while this class holds no captured perspective or the entity is not the
        // gameplay camera.
        if (previous == null || !com.dragonminez.champions.client.FusionClient.gameplayCamera(entity)) {
            return null;
        }
        long now = System.nanoTime();
        // The first frame gets dt 0 and so does not move any smoothing. Long frames are capped at
        // 0.1 s so a hitch cannot jump the blend.
        float dt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;

        float t = (float) ManagedDragonPresentation.ritualSeconds();
        Vec3 posB = lastPos, focus = null;
        float target = 0;
        boolean cut = false;
        if (wanted && presenting && t >= 0 && shrine != null) {
            ShenlongCinematicTimeline.Shot s = ShenlongCinematicTimeline.shot(t);
            // Identity comparison: a different Shot instance from the timeline counts as a cut and
            // skips position and angle smoothing.
            cut = s != lastScriptShot;
            lastScriptShot = s;
            posB = resolve(ShenlongCinematicTimeline.anchor(s.pos(), t),
                    ShenlongCinematicTimeline.vector(s.pos(), t));
            focus = resolve(ShenlongCinematicTimeline.anchor(s.focus(), t),
                    ShenlongCinematicTimeline.vector(s.focus(), t));
            target = ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.CAMERA, t);
            // Ending here in the render path also stops the client tick's sneak and damage checks,
            // which return when not presenting.
            if (t >= 21.9F) { // script over: let the weight ease out
                presenting = false;
                wanted = false;
            }
        }
        // Frame-rate independent easing, rate 10 in and 12 out. At dt 0.05 and rate 10 the weight
        // closes about 39% of the gap.
        weight += (target - weight) * (1 - (float) Math.exp(-dt * (wanted ? 10 : 12)));
        if (!wanted && weight < 0.004F) {
            restore();
            return null;
        }
        // Null when no script position was ever computed, for example while fading out before any
        // scripted frame.
        if (posB == null) return null;

        // where the camera would be in the player's previous perspective
        Vec3 own = entity.getEyePosition(partial);
        // The blend starts from where the captured perspective would place the camera. Front view
        // is rebuilt as four blocks ahead of the eyes, clipped by terrain.
        Vec3 shot = previous == CameraType.FIRST_PERSON ? own : vanilla;
        if (previous == CameraType.THIRD_PERSON_FRONT) {
            shot = safe(level, entity, own, own.add(entity.getViewVector(partial).scale(4.0)));
        }
        // Front view looks back at the player, so yaw is turned by 180 and pitch is mirrored.
        float baseYaw = entity.getViewYRot(partial) + (previous == CameraType.THIRD_PERSON_FRONT ? 180 : 0);
        float basePitch = entity.getViewXRot(partial) * (previous == CameraType.THIRD_PERSON_FRONT ? -1 : 1);

        // the script target, pulled in front of terrain between the focus and the eye
        Vec3 scriptPos = focus == null ? posB : safe(level, entity, focus, posB);
        if (lastPos != null && !cut && focus != null) {
            // Rate 20 per second. Cuts and the first frame snap straight to the target.
            scriptPos = lastPos.lerp(scriptPos, 1 - Math.exp(-dt * 20));
        }
        float scriptYaw = lastYaw, scriptPitch = lastPitch;
        if (focus != null) {
            Vec3 dir = focus.subtract(scriptPos);
            // Converts atan2 to Minecraft yaw, where 0 faces +z: direction (0, 0, 1) gives 90 - 90
            // = 0. Pitch is negative when looking up.
            scriptYaw = (float) (Math.toDegrees(Math.atan2(dir.z, dir.x)) - 90.0);
            scriptPitch = (float) -Math.toDegrees(Math.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z)));
            if (lastPos != null && !cut) {
                float a = (float) (1 - Math.exp(-dt * 20));
                // wrapDegrees makes the turn take the short way across ±180.
                scriptYaw = lastYaw + Mth.wrapDegrees(scriptYaw - lastYaw) * a;
                scriptPitch = Mth.lerp(a, lastPitch, scriptPitch);
            }
            // The remembered pose only advances on frames that have a focus, which the fade-out
            // reuses.
            lastPos = scriptPos;
            lastYaw = scriptYaw;
            lastPitch = scriptPitch;
        }
        // Smoothstep eases both ends: 0.25 becomes about 0.156, and 0.5 stays 0.5.
        float w = smooth(weight);
        // the same weight drives the own-eyes lens
        com.dragonminez.champions.client.OwnEyesLens.frame(entity, previous, w);
        float yaw = baseYaw + Mth.wrapDegrees(scriptYaw - baseYaw) * w;
        float pitch = Mth.lerp(w, basePitch, scriptPitch);
        return new Shot(shot.lerp(scriptPos, w), yaw, pitch);
    }

    /**
     * Shortens from→to so the end stays 0.25 short of the nearest block hit by eight rays offset
     * ±0.16 on each axis. For a length of 10 with a hit at 6, it returns the point 5.75 along.
     */
    private static Vec3 safe(BlockGetter level, Entity e, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        double full = delta.length();
        // Avoids dividing by a near-zero length.
        if (full < 1.0e-3) return from;
        double safeDist = full;
        for (double a : new double[]{-0.16, 0.16}) for (double b : new double[]{-0.16, 0.16}) for (double c : new double[]{-0.16, 0.16}) {
            Vec3 o = new Vec3(a, b, c);
            BlockHitResult hit = level.clip(new ClipContext(from.add(o), to.add(o), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
            if (hit.getType() != HitResult.Type.MISS) {
                safeDist = Math.min(safeDist, Math.max(0, from.add(o).distanceTo(hit.getLocation()) - 0.25));
            }
        }
        return from.add(delta.scale(safeDist / full));
    }

    private static float smooth(float u) {
        u = Mth.clamp(u, 0, 1);
        return u * u * (3 - 2 * u);
    }

    // ─── audio + gates (client tick) ────────────────────────────────────────────────
    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || shrine == null) return;

        double t = ManagedDragonPresentation.ritualSeconds();
        DragonSummonTimeline.Beat beat = ManagedDragonPresentation.beat();
        // only while a ritual is running in this dimension
        if (t < 0 || beat == null || !summoning
                || !mc.level.dimension().location().toString().equals(dimension)) {
            lastSound = -1;
            if (presenting) stop(false);
            return;
        }
        // retry locating the summoner until it is synced
        if (summonerFeet == null || summonerName.isEmpty()) locateSummoner();
        // play script sounds and thunder impacts crossed since the last tick
        if (t <= 22.9F) {
            // The sound window is (from, t]. Right after a reset near the start it opens at -0.01
            // so cues at 0 still play. Later it covers only the last 0.06 s, so cues already
            // passed are not replayed.
            double from = lastSound < 0 ? (t < 0.3 ? -0.01 : t - 0.06) : lastSound;
            for (ShenlongCinematicTimeline.Sound s : ShenlongCinematicTimeline.SOUNDS) {
                // Cues more than a second late are dropped.
                if (s.t() > from && s.t() <= t && t - s.t() < 1.0) play(s.id(), s.volume(), s.pitch(), null);
            }
            RandomSource random = mc.level.random;
            double cx = shrine.getX() + 0.5, cz = shrine.getZ() + 0.5;
            DragonSummonScene.boltStarts(beat, from, t, ManagedDragonPresentation.seed(),
                    (time, x, z) -> {
                        // Thunder plays at most once per 2.5 seconds of ritual time.
                        if (time - lastThunder < 2.5D) return;
                        lastThunder = time;
                        int sx = (int) Math.floor(cx + x), sz = (int) Math.floor(cz + z);
                        double gy = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, sx, sz);
                        // Pitch ranges from 0.5 to 0.62.
                        play("dragonminez:champions_ground_impact", 0.28F, 0.5F + random.nextFloat() * 0.120000005F, new Vec3(cx + x, gy, cz + z));
                    });
        }
        lastSound = t;

        // Holding sneak ends the presentation softly; death, damage or another cinematic ends it at once.
        if (!presenting) return;
        LocalPlayer p = mc.player;
        // Holding sneak stops softly. Death, damage or another cinematic falls through to the hard
        // stop.
        if (p.isAlive() && !p.isDeadOrDying() && p.hurtTime <= 0 && !busy()) {
            if (KeyBinds.isPhysicallyDown(mc.options.keyShift)) stop(true);
            return;
        }
        stop(false);
    }

    private static void play(String id, float volume, float pitch, Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        ResourceLocation key = ResourceLocation.tryParse(id);
        // An id that does not parse is skipped silently.
        if (key == null) return;
        SoundEvent se = SoundEvent.createVariableRangeEvent(key);
        if (presenting) {
            // while presenting, sounds play without position or attenuation
            mc.getSoundManager().play(
                    new SimpleSoundInstance(key, SoundSource.AMBIENT, volume, pitch,
                            RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
        } else if (at != null) {
            // otherwise positional: at the impact point
            mc.getSoundManager().play(new SimpleSoundInstance(se, SoundSource.AMBIENT,
                    volume * 3f, pitch, RandomSource.create(), at.x, at.y, at.z));
        } else {
            // Cue sounds without an impact point come from six blocks above the shrine.
            Vec3 head = new Vec3(shrine.getX() + .5, shrine.getY() + 6, shrine.getZ() + .5);
            mc.getSoundManager().play(new SimpleSoundInstance(se, SoundSource.AMBIENT,
                    volume * 4f, pitch, RandomSource.create(), head.x, head.y, head.z));
        }
    }

    // ─── mutual exclusions during the presentation ───────────────────────────────────────
    /** Mutes other music while the cinematic or its own music is playing. */
    @SubscribeEvent
    public static void music(PlaySoundEvent e) {
        // The cinematic's own music instance is let through.
        if ((presenting || ShenlongCinematicMusic.playing()) && e.getSound() != null
                && e.getSound().getSource() == SoundSource.MUSIC
                && !(e.getSound() instanceof ShenlongCinematicMusic)) {
            e.setSound(null);
        }
    }

    // ─── the summoner ───────────────────────
    /** The summoning clip for the summoner while the ritual runs, until they move, swing or get
     *  hurt after the first moments. */
    public static RawAnimation clipFor(Player player) {
        if (shrine == null || !summoning || summonerBroke || player.getId() != summonerId) return null;
        double t = ManagedDragonPresentation.ritualSeconds();
        // Clearing the start point lets the next ritual record a fresh one.
        if (t < 0 || t >= 21.9F) {
            summonerStart = null;
            return null;
        }

        if (summonerStart == null) summonerStart = player.position();
        // 0.16 is a squared distance, so moving 0.4 blocks breaks the clip. Hurt only counts after
        // 0.3 s. The break lasts until the next session resets it.
        if (player.position().distanceToSqr(summonerStart) > 0.16
                || player.swinging
                || (player.hurtTime > 0 && t > 0.3)) {
            summonerBroke = true;
            return null;
        }
        return SUMMONER_CLIP;
    }

    /** Turns the summoner's body toward the shrine while the clip plays. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void faceShrine(TickEvent.RenderTickEvent e) {
        // LOWEST priority makes these rotations the last ones written at render-tick START.
        if (e.phase != TickEvent.Phase.START || shrine == null || summonerId < 0 || summonerBroke) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getEntity(summonerId) instanceof Player sp)
                || clipFor(sp) == null) return;
        // atan2(fx, -fz) is the facing yaw plus 180. It turns the summoner from the spot in front
        // of the shrine back toward it: facing 0 gives 180.
        float yaw = (float) Math.toDegrees(Math.atan2(fx, -fz));
        sp.yBodyRotO = yaw;
        sp.yBodyRot = yaw;
        // the local player keeps their own head rotation unless the cinematic is running
        if (sp != mc.player || presenting) {
            sp.yHeadRotO = yaw;
            sp.yHeadRot = yaw;
        }
    }

    // ─── HUD ──────────────────────────
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hud(RenderGuiEvent.Pre e) {
        if (!presenting) return;
        e.setCanceled(true); // the presentation owns the frame: no vitals, hotbar or crosshair
        ShenlongCinematicHud.draw(e.getGuiGraphics(), (float) ManagedDragonPresentation.ritualSeconds(),
                weight, summonerName);
    }

    // ─── shake ────────────────────────────────────
    @SubscribeEvent
    public static void shake(ViewportEvent.ComputeCameraAngles e) {
        if (!presenting) return;
        float scale = FightCamera.cameraScale();
        // A camera scale of zero or less turns the shake off.
        if (scale <= 0) return;
        float t = (float) ManagedDragonPresentation.ritualSeconds();
        // scripted shake plus thunder pulses
        float s = (ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.SHAKE, t)
                + 0.16F * ShenlongCinematicTimeline.pulse(t)) * weight * 1.6F * scale;
        // Each axis uses a different frequency so the motion does not repeat in lockstep.
        double x = System.nanoTime() / 1.0e9;
        e.setYaw(e.getYaw() + (float) (Math.sin(x * 31.1) * s));
        e.setPitch(e.getPitch() + (float) (Math.sin(x * 37.7 + 0.7) * s * 0.7));
        e.setRoll(e.getRoll() + (float) (Math.sin(x * 23.3) * s * 0.35));
    }

    // ─── FOV ───────────────
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov e) {
        // Uses weight rather than presenting, so the FOV also eases back during the fade-out.
        if (weight <= 0 || previous == null) return;
        float t = (float) ManagedDragonPresentation.ritualSeconds();
        if (t < 0) return;
        float f = ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.shot(t).fov(), t);
        // A script value of 1 is neutral. With f 0.8 and weight 0.5, the FOV is multiplied by 0.9.
        e.setFOV(e.getFOV() * (1 + (f - 1) * weight));
    }

    // ─── INPUT FREEZE ────────────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void lockInput(MovementInputUpdateEvent e) {
        if (!presenting) return;
        Input in = e.getInput();
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        in.up = false;
        in.down = false;
        in.left = false;
        in.right = false;
        in.jumping = false;
        in.shiftKeyDown = false;
    }

    // ─── ritual screens + the altar click ──────────────────────────────────
    /** Ritual screens are blocked during the presentation. Shortly after an altar click they are
     *  held back (parked) so the cinematic can start first. */
    @SubscribeEvent
    public static void screen(ScreenEvent.Opening e) {
        if (!ShenlongRitualScreens.isRitual(e.getNewScreen())) return;
        if (presenting) {
            e.setCanceled(true);
            return;
        }
        long now = System.currentTimeMillis();
        // A screen is only parked when the cinematic could take the camera; otherwise it opens
        // normally.
        if (now - altarClickAt < ALTAR_CLICK_WINDOW_MS && cameraEnabled()
                && !ManagedDragonPresentation.reduced() && !busy()) {
            // A second ritual screen in the window replaces the one already parked.
            parked = e.getNewScreen();
            parkedAt = now;
            e.setCanceled(true);
        }
    }

    /** Timestamp of the last right-click on an altar block, and how long it counts. */
    private static final long ALTAR_CLICK_WINDOW_MS = 3_000L;
    private static long altarClickAt;
    /** How long a parked ritual screen is held back before it opens. */
    private static final long PARK_MS = 1_600L;
    private static Screen parked;
    private static long parkedAt;

    @SubscribeEvent
    public static void altarClick(PlayerInteractEvent.RightClickBlock e) {
        if (e.getLevel().isClientSide() && ShenlongRitualScreens.isAltar(e.getLevel().getBlockState(e.getPos()))) {
            altarClickAt = System.currentTimeMillis();
        }
    }

    /** Opens the parked screen after the hold time unless the presentation started; if it did,
     *  the parked screen is dropped. */
    @SubscribeEvent
    public static void releaseParked(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || parked == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Once the presentation has started, the parked screen is discarded rather than opened
        // afterward.
        if (presenting || mc.player == null) {
            parked = null;
            return;
        }
        if (System.currentTimeMillis() - parkedAt < PARK_MS) return;
        Screen screen = parked;
        parked = null;
        // Must be cleared before setScreen, or the screen event would park the same screen again.
        altarClickAt = 0;
        // The parked screen is not opened over another screen.
        if (mc.screen == null) mc.setScreen(screen);
    }

    /** Clears all session state on logout. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        parked = null;
        altarClickAt = 0;
        // A null shrine makes the tick, the clip and the facing handlers do nothing.
        shrine = null;
        summoning = false;
        summonerId = -1;
        stop(false);
        // A hard stop starts a 0.4 s fade, which this cuts to an immediate one.
        ShenlongCinematicMusic.fadeOut(0);
    }

    /** The local player entity was replaced: end the presentation at once. */
    @SubscribeEvent
    public static void respawn(ClientPlayerNetworkEvent.Clone e) {
        if (presenting) stop(false);
    }
}
