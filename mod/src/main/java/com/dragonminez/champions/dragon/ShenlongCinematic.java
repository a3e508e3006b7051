/*
 * Drives a client-side camera cinematic for a dragon-summoning ritual at a shrine. Server updates
 * reach offer, which records the shrine, its facing and the summoner, then starts a presentation
 * when canPresent allows it. Two scene paths exist, chosen on each call by v2(): one is driven by
 * ShenlongCinematicTimeline and the other by the Invocacao classes. On each frame, shot turns
 * ritual time into a camera position and look target in the shrine's frame and blends them with
 * the player's own view by weight, while the event handlers read the same static state to shake
 * the view, scale FOV, hide the HUD, lock movement, play timed sounds and pose the summoner.
 * clientTick watches the ritual clock and ends the presentation on death, damage, a busy camera or
 * a key press; a first offer, restore and logout reset the shared state.
 */
package com.dragonminez.champions.dragon;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.CinematicaAlcance;
import com.dragonminez.champions.client.FusionClient;
import com.dragonminez.champions.client.OwnEyesLens;
import com.dragonminez.champions.client.PlayerPerspectiveToggle;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.cutscene.CenaPulada;
import com.dragonminez.champions.dragon.invocacao.InvocacaoCamera;
import com.dragonminez.champions.dragon.invocacao.InvocacaoCena;
import com.dragonminez.champions.dragon.invocacao.InvocacaoCorpo;
import com.dragonminez.champions.dragon.invocacao.InvocacaoMusica;
import com.dragonminez.champions.dragon.invocacao.InvocacaoSom;
import com.dragonminez.champions.dragon.invocacao.InvocacaoV2;
import com.dragonminez.champions.duel.client.DuelCinematicCamera;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fusion.client.FusionCinematicCamera;
import com.dragonminez.client.flight.FlightOrientationHandler;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;

import net.minecraft.Util;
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

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ShenlongCinematic {

	/**
	 * Animation that clipFor hands out for as long as the summoner's gesture holds.
	 */
	private static final RawAnimation SUMMONER_CLIP = RawAnimation.begin().thenPlay("shenlong.chamado");

	/**
	 * Camera result: a world position plus yaw and pitch in degrees.
	 */
	public record Shot(Vec3 pos, float yaw, float pitch) {
	}

	// ----- Scene (set from the server's dragon updates) -----
	// shrine is the shrine ground; fx/fz is the shrine's facing as a
	// horizontal unit vector.
	private static BlockPos shrine;
	/**
	 * Stays empty until the first offer, so the dimension check in canPresent fails before any
	 * scene is known.
	 */
	private static String dimension = "";
	/**
	 * With a facing yaw of 0, offer sets fx = -sin 0 = 0 and fz = cos 0 = 1, so the shrine axis
	 * points along +z.
	 */
	private static float fx, fz;
	/**
	 * -1 means no summoner; later offers replace it only with a non-negative id.
	 */
	private static int summonerId = -1;
	/**
	 * Null until locateSummoner runs; resolve falls back to the shrine centre while it is null.
	 */
	private static Vec3 summonerFeet;
	/**
	 * Filled only when the summoner is a loaded Player; clientTick retries locateSummoner while it
	 * is empty.
	 */
	private static String summonerName = "";
	/**
	 * Where the summoner stood during the gesture's first second; clipFor measures drift from this
	 * point.
	 */
	private static Vec3 summonerStart;
	/**
	 * Once set, the gesture stays broken and faceShrine stops turning the summoner, until a first
	 * offer clears it.
	 */
	private static boolean summonerBroke;
	/**
	 * True during RITUAL and SELECTION, and under v2 also during CONFIRMED and INTERRUPTED;
	 * clientTick and clipFor do nothing while it is false.
	 */
	private static boolean summoning;
	/**
	 * lastSound is the ritual time of the last sound scan, -1 to restart the scan; starting
	 * lastThunder at -9 lets the first bolt at any time above -6.5 pass the 2.5 s gap test.
	 */
	private static double lastSound = -1, lastThunder = -9;

	// ----- Presentation -----
	private static boolean presenting, wanted;
	/**
	 * The perspective saved when the presentation took the camera; a non-null value marks that
	 * this class owns the camera, and shot returns null without it.
	 */
	private static CameraType previous;
	/**
	 * The toggle is given an ownership test (previous non-null) and a setter that overwrites the
	 * saved perspective.
	 */
	private static final PlayerPerspectiveToggle.Owner OWNER = new PlayerPerspectiveToggle.Owner(
			() -> previous != null,
			camera -> previous = camera
	);

	/**
	 * Blend factor from the player's own view (0) to the cinematic shot (1), eased toward its
	 * target inside shot.
	 */
	private static float weight;
	/**
	 * Last smoothed camera position, kept together with lastYaw and lastPitch so the next frame
	 * can ease from it unless a cut happens.
	 */
	private static Vec3 lastPos;
	private static float lastYaw, lastPitch;
	/**
	 * Nanosecond time of the previous shot call; 0 makes the next frame's dt 0.
	 */
	private static long lastFrame;
	private static Shot lastShot;
	/**
	 * The previous timeline shot object; a different object counts as a cut.
	 */
	private static ShenlongCinematicTimeline.Shot lastScriptShot;
	// -1: nenhum plano visto ainda. 99 = plano "adeus".
	private static int lastPlanoV2 = -1;
	// Quando o menu do pedido fechou.
	private static long menuFechouEm;
	// Escala de alcance da camera (1 = nenhuma), tambem aplicada ao FOV.
	private static double alcance = 1D;

	private ShenlongCinematic() {
	}

	private static boolean v2() {
		return InvocacaoV2.ativa();
	}

	/**
	 * True only when the local player's entity id equals summonerId.
	 */
	private static boolean souInvocador() {
		var mc = Minecraft.m_91087_();
		return mc.f_91074_ != null && mc.f_91074_.m_19879_() == summonerId;
	}

	// tAdeus >= 0 = a cena corre no modo "adeus"; -1 sem contexto.
	private static float adeusV2() {
		InvocacaoCena.Contexto ctx = ManagedDragonPresentation.contextoV2(null);
		return ctx == null ? -1F : ctx.tAdeus();
	}

	// ================================================================
	// Server offer + local policy
	// ================================================================

	static void offer(ManagedDragonS2C msg, boolean first) {
		var mc = Minecraft.m_91087_();
		// Without a player or level the update is dropped and no state changes.
		if (mc.f_91074_ == null || mc.f_91073_ == null) return;
		summoning = msg.phase().equals("RITUAL")
				|| msg.phase().equals("SELECTION")
				|| (v2() && (msg.phase().equals("CONFIRMED")
				|| msg.phase().equals("INTERRUPTED")));
		// Finished or interrupted rituals are never looked up as skipped.
		boolean seen = msg.phase().equals("CONFIRMED") || msg.phase().equals("INTERRUPTED");
		// Checks whether this shrine's ritual, keyed by dimension, packed position and facing, was
		// skipped before, so that a repeated first offer does not restart a cinematic the player
		// already left.
		boolean skipped = !seen && CenaPulada.SHENLONG.pulada(
				CenaPulada.altar(msg.dimension(), msg.position().m_121878_()),
				msg.facingYaw(), msg.elapsed(), Util.m_137550_());

		// A first message resets every per-ritual field, so nothing carries over from an earlier
		// summoning.
		if (first) {
			shrine = msg.position();
			dimension = msg.dimension();
			// Degrees become radians, and the facing becomes a horizontal unit vector (fx, fz).
			fx = -Mth.m_14031_(msg.facingYaw() * 0.017453292F);
			fz = Mth.m_14089_(msg.facingYaw() * 0.017453292F);
			summonerId = msg.summoner();
			summonerFeet = null;
			summonerStart = null;
			summonerBroke = false;
			summonerName = "";
			lastSound = -1;
			lastThunder = -9;
		} else if (msg.summoner() >= 0) {
			summonerId = msg.summoner();
		}
		// The summoner is looked for again on every update until a position is known.
		if (summonerFeet == null) locateSummoner();

		// Under v2, only the summoner keeps the camera after the ritual; other players get a hard
		// stop, so shot fades them out.
		if (v2()) {
			if (seen) {
				// Ritual concluded: end the music; only the summoner keeps the camera.
				InvocacaoMusica.pedirFim();
				if (presenting && !souInvocador()) stop(true);
				return;
			}
			if (msg.phase().equals("SELECTION")) {
				// Alguem escolhendo o pedido: so o invocador mantem a camera.
				if (presenting && !souInvocador()) stop(true);
				return;
			}
		} else if (!msg.phase().equals("RITUAL")) {
			// Past the ritual the cinematic ends
			if (presenting) stop(true);
			return;
		}
		// Only the first message of a ritual can start the presentation, and never one that was
		// marked skipped.
		if (!first || skipped) return;
		if (canPresent()) begin();
	}

	/**
	 * Remembers that this ritual's cinematic was skipped at the current point.
	 */
	private static void marcarPulada() {
		// Ritual seconds are stored as whole milliseconds; with no managed dragon or a negative
		// time, nothing is recorded.
		var m = ManagedDragonPresentation.current();
		var t = ManagedDragonPresentation.ritualSeconds();
		if (m == null || t < 0) return;
		CenaPulada.SHENLONG.marcar(CenaPulada.altar(m.dimension(), m.position().m_121878_()),
				m.facingYaw(), (long) (t * 1000), Util.m_137550_());
	}

	private static void locateSummoner() {
		var mc = Minecraft.m_91087_();
		// The local player is matched by id first; any other player is fetched from the level by
		// id.
		Entity e = summonerId < 0 ? null
				: mc.f_91074_ != null && mc.f_91074_.m_19879_() == summonerId ? mc.f_91074_ : mc.f_91073_.m_6815_(summonerId);
		if (e instanceof Player p) {
			summonerFeet = p.m_20182_();
			summonerName = p.m_36316_().getName();
		} else {
			// Summoner not visible: place them 4 blocks along the shrine axis
			summonerFeet = new Vec3(shrine.m_123341_() + 0.5 + fx * 4.0F,
					shrine.m_123342_(), shrine.m_123343_() + 0.5 + fz * 4.0F);
		}
	}

	static boolean cameraEnabled() {
		return ConfigManager.getUserConfig().getTransformationCameraEnabled();
	}

	/**
	 * Other cinematics take priority over this one.
	 */
	private static boolean busy() {
		return DuelCinematicCamera.locksMouse()
				|| FusionCinematicCamera.locksMouse()
				|| ChampionsCinematicClientState.isLocalCameraLocked();
	}

	private static boolean canPresent() {
		var mc = Minecraft.m_91087_();
		LocalPlayer player = mc.f_91074_;
		// Refuses when the user setting is off, a reduced presentation is requested, or another
		// cinematic holds the camera.
		if (player == null || !cameraEnabled() || ManagedDragonPresentation.reduced() || busy()) return false;
		if (!player.m_6084_() || player.m_5833_() || player.f_20916_ > 0) return false;
		// The level's dimension id, as a string, must equal the one the server sent.
		if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(dimension)) return false;
		double dx = player.m_20185_() - (shrine.m_123341_() + 0.5), dz = player.m_20189_() - (shrine.m_123343_() + 0.5);
		// within 48 blocks of the shrine
		if (dx * dx + dz * dz > 2304.0) return false;
		// Only the first three seconds of a ritual can start a presentation, so players who arrive
		// late watch with their normal view.
		double t = ManagedDragonPresentation.ritualSeconds();
		if (t < 0 || t > 3) return false;
		// An open ritual screen is allowed because begin closes it; any other open screen blocks
		// the start.
		return mc.f_91080_ == null || ShenlongRitualScreens.isRitual(mc.f_91080_);
	}

	private static void begin() {
		var mc = Minecraft.m_91087_();
		TransformationCamera.yieldCamera();
		// Uma tela do ritual aberta fecha: a cinematica toma a tela.
		if (mc.f_91080_ != null && ShenlongRitualScreens.isRitual(mc.f_91080_))
			mc.m_91152_(null);
		// The perspective is saved only once, so a repeated begin without restore keeps the
		// player's view instead of the forced third-person one.
		if (previous == null) {
			previous = mc.f_91066_.m_92176_();
			mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
			OWNER.begin();
		}
		presenting = wanted = true;
		lastPos = null;
		lastFrame = 0;
		lastScriptShot = null;
		// Stop the vanilla music for the rite.
		mc.m_91397_().m_120186_();
		// Reset so that the first v2 plan seen counts as a cut.
		lastPlanoV2 = -1;
		if (v2()) {
			InvocacaoMusica.comecar(true);
		} else {
			ShenlongCinematicMusic.begin();
		}
	}

	/**
	 * A hard stop leaves previous set, so shot keeps running with wanted off, eases weight to 0
	 * and calls restore once weight drops below 0.004. A soft stop restores at once. Under v2 a
	 * hard stop leaves the music playing; the timeline music fades over 1.6 s on a hard stop and
	 * 0.4 s on a soft one.
	 */
	static void stop(boolean hard) {
		presenting = wanted = false;
		if (v2()) {
			if (!hard) InvocacaoMusica.cortar();
		} else {
			ShenlongCinematicMusic.fadeOut(hard ? 1.6F : 0.4F);
		}
		if (!hard) restore();
	}

	private static void restore() {
		var mc = Minecraft.m_91087_();
		// The saved perspective comes back only if the view is still the forced third-person back
		// and the camera entity is the player or a gameplay camera, so a perspective the user
		// picked meanwhile is kept.
		if (previous != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK
				&& (mc.f_91074_ == null || mc.m_91288_() == mc.f_91074_
				|| FusionClient.gameplayCamera(mc.m_91288_()))) mc.f_91066_.m_92157_(previous);
		previous = null;
		wanted = presenting = false;
		weight = 0;
		lastPos = null;
		lastFrame = 0;
		// Reach returns to 1, so fov stops applying the reach correction.
		alcance = 1D;
		FlightOrientationHandler.reset();
	}

	public static boolean presenting() {
		return presenting;
	}

	public static boolean locksMouse() {
		// The mouse is locked only once the blend passes 0.05, not during the first frames of the
		// fade-in.
		return presenting && weight > 0.05F;
	}

	static float weight() {
		return weight;
	}

	// ================================================================
	// Shot generation — coordinates resolved against the shrine frame
	// ================================================================

	private static Vec3 resolve(int anchor, float[] v) {
		// anchor: 0 = shrine, 1 = summoner's feet
		double ox, oy, oz;
		// Any anchor other than 1, or missing feet, uses the shrine centre. Example with fx=0,
		// fz=1 and v={4,1,2}: the point is (ox-2, oy+1, oz+4), so v[0] moves along the facing,
		// v[2] sideways and v[1] straight up.
		if (anchor == 1 && summonerFeet != null) {
			ox = summonerFeet.f_82479_;
			oy = summonerFeet.f_82480_;
			oz = summonerFeet.f_82481_;
		} else {
			ox = shrine.m_123341_() + 0.5;
			oy = shrine.m_123342_();
			oz = shrine.m_123343_() + 0.5;
		}
		// local x runs along the shrine axis, y is world up
		return new Vec3(ox + fx * v[0] - fz * v[2],
				oy + v[1],
				oz + fz * v[0] + fx * v[2]);
	}

	public static Shot shot(BlockGetter level, Entity subject, float partialTick, Vec3 defaultPosition) {
		// Returns null unless this class holds the camera and the subject counts as a gameplay
		// camera entity.
		if (previous == null || !FusionClient.gameplayCamera(subject)) return null;

		long now = Util.m_137569_();
		// dt is capped at 0.1 s, so a stalled frame cannot make a large jump; it is 0 on the first
		// frame.
		float dt = lastFrame == 0 ? 0 : Math.min(0.1F, (now - lastFrame) / 1_000_000_000F);
		lastFrame = now;
		float t = (float) ManagedDragonPresentation.ritualSeconds();

		Vec3 target = lastPos;
		Vec3 lookAt = null;
		float wanted2 = 0;
		boolean cut = false;

		if (v2() && wanted && presenting && t >= 0 && shrine != null) {
			boolean inv = souInvocador();
			float tAdeus = adeusV2();
			// The farewell shot is only for the summoner; other players keep the normal plans
			// until their fade-out.
			if (tAdeus >= 0 && inv) {
				// Adeus: a camera segue o plano do adeus e some ao final.
				float[][] cam = InvocacaoCamera.adeus(tAdeus, InvocacaoCorpo.cabecaAltar());
				// Plan 99 marks the farewell, so entering it counts as a cut exactly once.
				cut = (lastPlanoV2 != 99);
				lastPlanoV2 = 99;
				target = InvocacaoCamera.foraDoCorpo(resolve(0, cam[0]), shrine);
				lookAt = resolve(0, cam[1]);
				float fin = InvocacaoV2.ceuVoltaDepoisDoPedido() + 2.4F;
				// The blend target falls from 1 to 0 over the last 0.8 s before fin, and the
				// presentation ends at fin.
				wanted2 = 1F - InvocacaoV2.suave(fin - 0.8F, fin, tAdeus);
				if (tAdeus >= fin) presenting = wanted = false;
			} else {
				// Every change of plan is a cut, so position and angle smoothing start over there.
				int plano = InvocacaoCamera.plano(t, inv);
				cut = (plano != lastPlanoV2);
				lastPlanoV2 = plano;
				target = InvocacaoCamera.foraDoCorpo(resolve(
						InvocacaoCamera.ancoraOlho(plano, t), InvocacaoCamera.olho(plano, t)), shrine);
				lookAt = resolve(InvocacaoCamera.ancoraFoco(plano, t), InvocacaoCamera.foco(plano, t));
				float fin = 58.757F;
				// Fade-in curto; so quem nao e o invocador tem fade-out.
				wanted2 = Math.min(InvocacaoV2.suave(0, 0.35F, t),
						inv ? 1F : 1F - InvocacaoV2.suave(fin - 1.15F, fin, t));
				// Non-summoners end at 58.757 s; the summoner stays until the farewell or a phase
				// update stops them.
				if (!inv && t >= fin) presenting = wanted = false;
			}
		} else if (wanted && presenting && t >= 0 && shrine != null) {
			// The timeline path takes its shot for time t, resolves position and focus each with
			// their own anchor, and ends at 21.9 s.
			ShenlongCinematicTimeline.Shot cur = ShenlongCinematicTimeline.shot(t);
			cut = cur != lastScriptShot;
			lastScriptShot = cur;
			target = resolve(ShenlongCinematicTimeline.anchor(cur.pos(), t),
					ShenlongCinematicTimeline.vector(cur.pos(), t));
			lookAt = resolve(ShenlongCinematicTimeline.anchor(cur.focus(), t),
					ShenlongCinematicTimeline.vector(cur.focus(), t));
			wanted2 = ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.CAMERA, t);
			if (t >= 21.9F) presenting = wanted = false;
		}

		if (lookAt != null && target != null) {
			// The reach scale pulls the target toward the look point, and fov applies the same
			// scale to the field of view.
			alcance = CinematicaAlcance.escala(target, lookAt);
			target = CinematicaAlcance.aproximar(target, lookAt, alcance);
		}

		// Example: dt=0.05 while wanted gives ease = 1 - e^-0.5 ≈ 0.39, so weight moves from 0 to
		// about 0.39 toward a target of 1 in that frame; fading out uses rate 12.
		float ease = 1 - (float) Math.exp(-dt * (wanted ? 10 : 12));
		weight += (wanted2 - weight) * ease;
		// Once the fade-out is almost done, the saved perspective comes back and no shot is
		// returned.
		if (!wanted && weight < 0.004F) {
			restore();
			return null;
		}
		// Without any position yet there is nothing to blend toward.
		if (target == null) return null;

		// Blend from the player's normal camera into the shot
		Vec3 eye = subject.m_20299_(partialTick);
		// The blend starts from the player's eye in first person, otherwise from the caller's
		// default camera position.
		Vec3 origin = previous == CameraType.FIRST_PERSON ? eye : defaultPosition;
		if (previous == CameraType.THIRD_PERSON_FRONT) {
			// For the front view, the start point sits 4 blocks along the view vector from the
			// eye, pulled in before blocks by safe.
			origin = safe(level, subject, eye, eye.m_82549_(subject.m_20252_(partialTick).m_82490_(4)));
		}
		float frontYaw = previous == CameraType.THIRD_PERSON_FRONT ? 180 : 0;
		float baseYaw = subject.m_5675_(partialTick) + frontYaw;
		// The front view looks back at the player, so its base yaw turns 180° and its pitch flips
		// sign.
		float basePitch = subject.m_5686_(partialTick) * (previous == CameraType.THIRD_PERSON_FRONT ? -1 : 1);
		// The shot position is pulled in front of any blocks between the look point and the
		// target.
		Vec3 pos = (lookAt == null ? target : safe(level, subject, lookAt, target));
		// Position eases at rate 20 per second, except on a cut, where the camera jumps straight
		// to the new plan.
		if (lastPos != null && !cut && lookAt != null)
			pos = lastPos.m_165921_(pos, 1 - Math.exp(-dt * 20));

		float yaw = lastYaw, pitch = lastPitch;
		if (lookAt != null) {
			Vec3 d = lookAt.m_82546_(pos);
			// Example: d=(0,0,1) gives atan2(1,0)=90°, minus 90 = yaw 0; d=(1,0,0) gives yaw -90.
			// A look point above the camera gives a negative pitch.
			yaw = (float) (Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90);
			pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.hypot(d.f_82479_, d.f_82481_)));
			if (lastPos != null && !cut) {
				float k = (float) (1 - Math.exp(-dt * 20));
				// The yaw difference is wrapped, so the camera turns the short way across ±180.
				yaw = lastYaw + Mth.m_14177_(yaw - lastYaw) * k;
				pitch = Mth.m_14179_(k, lastPitch, pitch);
			}
			lastPos = pos;
			lastYaw = yaw;
			lastPitch = pitch;
		}
		// Smoothstep of weight; for example 0.25 becomes 0.156, and 0.5 stays 0.5.
		float k = smooth(weight);
		OwnEyesLens.frame(subject, previous, k);
		// Position, yaw and pitch all blend from the player's view to the shot by the same factor
		// k.
		return new Shot(origin.m_165921_(pos, k), baseYaw + Mth.m_14177_(yaw - baseYaw) * k,
				Mth.m_14179_(k, basePitch, pitch));
	}

	private static Vec3 safe(BlockGetter level, Entity subject, Vec3 focus, Vec3 desired) {
		Vec3 delta = desired.m_82546_(focus);
		double distance = delta.m_82553_();
		// A desired point on the focus would give a zero-length ray, so the focus is returned.
		if (distance < 0.001) return focus;

		double allowed = distance;
		// Casts eight rays from the corners of a 0.32-block cube around the focus to the same
		// corners at the desired point; the nearest hit minus a 0.25 margin, never below 0, sets
		// the allowed distance.
		for (double contractX : new double[]{-0.16, 0.16}) {
			for (double contractY : new double[]{-0.16, 0.16}) {
				for (double contractZ : new double[]{-0.16, 0.16}) {
					Vec3 offset = new Vec3(contractX, contractY, contractZ);
					BlockHitResult hit = level.m_45547_(new ClipContext(focus.m_82549_(offset), desired.m_82549_(offset),
							ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, subject));
					if (hit.m_6662_() != HitResult.Type.MISS) {
						allowed = Math.min(allowed, Math.max(0, focus.m_82549_(offset).m_82554_(hit.m_82450_()) - 0.25));
					}
				}
			}
		}
		// Example: a distance of 6 with the nearest hit at 3.5 allows 3.25, so the point sits 3.25
		// blocks from the focus along the same direction.
		return focus.m_82549_(delta.m_82490_(allowed / distance));
	}

	private static float smooth(float value) {
		float f = Mth.m_14036_(value, 0.0F, 1.0F);
		// Clamped to 0..1, so the result always stays in 0..1 with a flat start and end.
		return f * f * (3 - 2 * f);
	}

	// ================================================================
	// Clock: sound, thunder, end of the ritual cinematic
	// ================================================================

	@SubscribeEvent
	public static void clientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		var mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null || shrine == null) return;
		double t = ManagedDragonPresentation.ritualSeconds();
		DragonSummonTimeline.Beat beat = ManagedDragonPresentation.beat();
		// Any of these states, such as no ritual clock, no beat, not summoning or another
		// dimension, restarts the sound scan and ends the presentation softly.
		if (t < 0 || beat == null || !summoning
				|| !mc.f_91073_.m_46472_().m_135782_().toString().equals(dimension)) {
			lastSound = -1;
			if (presenting) stop(false);
			return;
		}

		if (summonerFeet == null || summonerName.isEmpty()) locateSummoner();
		if (v2()) {
			InvocacaoCena.Contexto ctx = ManagedDragonPresentation.contextoV2(null);
			// The v2 scene ticks every client tick, told whether this client is presenting.
			if (ctx != null) InvocacaoCena.tick(ctx, presenting);

			double dx = mc.f_91074_.m_20185_() - (shrine.m_123341_() + 0.5);
			double dz = mc.f_91074_.m_20189_() - (shrine.m_123343_() + 0.5);
			// Quem esta perto (96 blocos) sem a cinematica ouve a musica do rito.
			if (!presenting && !InvocacaoMusica.tocando() && ctx != null && ctx.tAdeus() < 0 && t < 70.0
					&& dx * dx + dz * dz < 96 * 96) {
				InvocacaoMusica.comecar(false);
			}
			// Um segundo depois de fechar o menu do pedido sem adeus, a musica acaba.
			if (menuFechouEm > 0 && System.currentTimeMillis() - menuFechouEm > 1000) {
				// Cleared first, so this check fires once per closed menu.
				menuFechouEm = 0;
				if (ctx == null || ctx.tAdeus() < 0) {
					InvocacaoMusica.pedirFim();
					if (presenting) stop(true);
				}
			}
		} else if (t <= 22.9F) {
			// Example: the first scan at t=5 starts its window at 4.94, so earlier cues are not
			// played in a burst; at the very start (t<0.3) a cue at 0 is still caught.
			double previous = lastSound < 0 ? (t < 0.3 ? -0.01 : t - 0.06) : lastSound;
			for (var sound : ShenlongCinematicTimeline.SOUNDS) {
				// A cue plays once, when it falls in (previous, t], and only if it is less than 1
				// s late.
				if (sound.t() > previous && sound.t() <= t && t - sound.t() < 1.0)
					play(sound.id(), sound.volume(), sound.pitch(), null);
			}
			RandomSource random = mc.f_91073_.f_46441_;
			double centerX = shrine.m_123341_() + 0.5;
			double centerZ = shrine.m_123343_() + 0.5;
			// Each bolt reported for this window plays a ground impact at its column's top
			// motion-blocking height, at most one every 2.5 s.
			DragonSummonScene.boltStarts(beat, previous, t, ManagedDragonPresentation.seed(), (time, bx, bz) -> {
				if (time - lastThunder < 2.5) return; // at most one impact sound every 2.5 s
				lastThunder = time;
				double groundY = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING,
						(int) Math.floor(centerX + bx), (int) Math.floor(centerZ + bz));
				play("dragonminez:champions_ground_impact", 0.28F, 0.5F + random.m_188501_() * 0.120000005F,
						new Vec3(centerX + bx, groundY, centerZ + bz));
			});
		}
		// Stored on both paths so the next tick scans only new time.
		lastSound = t;

		if (!presenting) return;
		LocalPlayer p = mc.f_91074_;
		if (!p.m_6084_() || p.m_21224_() || p.f_20916_ > 0) {
			// dying or getting hurt ends the presentation and counts as skipped
			marcarPulada();
			stop(false);
			return;
		}
		// Another cinematic taking over stops this one softly, without marking it skipped.
		if (busy()) {
			stop(false);
			return;
		}
		// Holding this key skips the scene: it is marked skipped and stopped hard, so the view
		// fades back.
		if (KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_)) {
			marcarPulada();
			stop(true);
		}
	}

	/**
	 * Plays a ritual sound: non-positional while presenting, otherwise at the
	 * given point or above the shrine.
	 */
	private static void play(String resource, float volume, float pitch, Vec3 source) {
		var mc = Minecraft.m_91087_();
		ResourceLocation id = ResourceLocation.m_135820_(resource);
		// An id that cannot be parsed plays and logs nothing.
		if (id == null) return;
		SoundEvent event = SoundEvent.m_262824_(id);

		// Com o registro ativo, cada som tocado fica anotado.
		if (InvocacaoSom.registrar) {
			// Each entry records the ritual time, id, volume and pitch, with the last flag always
			// false here.
			InvocacaoSom.registro.add(new InvocacaoSom.Tocou(
					(float) ManagedDragonPresentation.ritualSeconds(),
					resource, volume, pitch, false));
		}

		// While presenting, the sound is relative and unattenuated, so it plays at full volume
		// wherever the camera is.
		if (presenting) {
			mc.m_91106_().m_120367_(new SimpleSoundInstance(id, SoundSource.AMBIENT,
					volume, pitch, RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.NONE,
					0.0, 0.0, 0.0, true));
		} else {
			// Positional sounds play at the given point with triple volume, or 6 blocks above the
			// shrine with quadruple volume.
			var at = source != null ? source
					: new Vec3(shrine.m_123341_() + 0.5, shrine.m_123342_() + 6, shrine.m_123343_() + 0.5);
			mc.m_91106_().m_120367_(new SimpleSoundInstance(event, SoundSource.AMBIENT,
					volume * (source != null ? 3 : 4), pitch, RandomSource.m_216327_(), at.f_82479_, at.f_82480_, at.f_82481_));
		}
	}

	@SubscribeEvent
	public static void music(PlaySoundEvent event) {
		// Mutes every other MUSIC-category sound while the cinematic or either ritual music plays;
		// only ShenlongCinematicMusic instances get through.
		if ((presenting || ShenlongCinematicMusic.playing() || InvocacaoMusica.tocando())
				&& event.getSound() != null
				&& event.getSound().m_8070_() == SoundSource.MUSIC
				&& !(event.getSound() instanceof ShenlongCinematicMusic)) {
			event.setSound(null);
		}
	}

	// ================================================================
	// The summoner's gesture
	// ================================================================

	public static RawAnimation clipFor(Player player) {
		// Only the summoner gets the gesture, and only while summoning and not broken.
		if (shrine == null || !summoning || summonerBroke || player.m_19879_() != summonerId) return null;
		// Se o jogador local e o invocador, so ele mesmo recebe o gesto.
		var mc = Minecraft.m_91087_();
		// When the local player is the summoner, other player entities with the same id get no
		// clip.
		if (mc.f_91074_ != null && mc.f_91074_.m_19879_() == summonerId && player != mc.f_91074_) return null;
		double t = ManagedDragonPresentation.ritualSeconds();
		// The gesture ends with the scene: 58.757 s under v2, otherwise 21.9 s; the start point is
		// then cleared.
		if (t < 0 || t >= (v2() ? 58.757F : 21.9F)) {
			summonerStart = null;
			return null;
		}
		// During the first second the start point follows the player, so it settles where the
		// gesture really begins.
		if (t < 1.0) {
			summonerStart = player.m_20182_();
			return SUMMONER_CLIP;
		}
		// By operator precedence, drifting past 0.16 from the start or f_20911_ breaks the gesture
		// at once, while a positive f_20916_ breaks it only after 0.3 s.
		if (summonerStart == null) summonerStart = player.m_20182_();
		// Moving away, swinging or getting hurt breaks the gesture
		if (player.m_20182_().m_82557_(summonerStart) > 0.16
				|| player.f_20911_ || player.f_20916_ > 0 && t > 0.3) {
			summonerBroke = true;
			return null;
		}
		return SUMMONER_CLIP;
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void faceShrine(TickEvent.RenderTickEvent event) {
		// LOWEST priority makes this handler run after the others for the same event, so the
		// angles it writes are the last ones set.
		if (event.phase != TickEvent.Phase.START || shrine == null || summonerId < 0) return;
		if (summonerBroke) return;
		var mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return;
		Entity e = mc.f_91074_ != null && mc.f_91074_.m_19879_() == summonerId ? mc.f_91074_ : mc.f_91073_.m_6815_(summonerId);
		// Turns the summoner only while clipFor still returns the clip.
		if (!(e instanceof Player p) || clipFor(p) == null) return;
		// The body always faces the shrine; the head too, except for the local
		// player outside the presentation.
		float yaw = (float) Math.toDegrees(Math.atan2(fx, -fz));
		// With fx=0 and fz=1, atan2(0,-1) gives a yaw of 180°.
		p.f_20884_ = yaw;
		p.f_20883_ = yaw;
		if (p == mc.f_91074_ && !presenting) return;
		p.f_20886_ = yaw;
		p.f_20885_ = yaw;
	}

	// ================================================================
	// Presentation layers (HUD, camera angles, FOV, input)
	// ================================================================

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void hud(RenderGuiEvent.Pre event) {
		if (!presenting) return;
		// The normal HUD is cancelled while presenting and replaced by the cinematic overlay.
		event.setCanceled(true);
		if (v2()) {
			ShenlongCinematicHud.drawV2(event.getGuiGraphics(),
					(float) ManagedDragonPresentation.ritualSeconds(), adeusV2(), weight,
					summonerName, souInvocador());
			return;
		}
		ShenlongCinematicHud.draw(event.getGuiGraphics(),
				(float) ManagedDragonPresentation.ritualSeconds(), weight, summonerName);
	}

	@SubscribeEvent
	public static void shake(ViewportEvent.ComputeCameraAngles event) {
		if (!presenting) return;
		float scale = FightCamera.cameraScale();
		// A camera scale of 0 or less turns the shake off.
		if (scale <= 0) return;
		float t = (float) ManagedDragonPresentation.ritualSeconds();
		if (v2()) {
			// O estado da cena manda a intensidade do tremor; cada plano
			// normal (nao o adeus) tem sua propria rolagem.
			float intensidade = (InvocacaoV2.estado(t, adeusV2(), ManagedDragonPresentation.reducedMotion())
					.tremor() + 0.12F * InvocacaoV2.pulso(t)) * weight * 1.4F * scale;
			// Wall-clock seconds drive three sines of different frequency, so yaw, pitch and roll
			// never shake in step.
			double time = Util.m_137569_() / 1_000_000_000D;
			// The farewell plan (99) and the no-plan state get no roll.
			int plano = lastPlanoV2 >= 0 && lastPlanoV2 < 99 ? lastPlanoV2 : -1;
			float role = plano >= 0 ? InvocacaoCamera.rolagem(plano, t) * weight : 0F;
			event.setYaw(event.getYaw() + (float) (Math.sin(time * 31.1) * intensidade));
			event.setPitch(event.getPitch() + (float) (Math.sin(time * 37.7 + 0.7) * intensidade * 0.7));
			event.setRoll(event.getRoll() + role + (float) (Math.sin(time * 23.3) * intensidade * 0.35));
			return;
		}

		float camera = ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.SHAKE, t);
		float intensity = (camera + 0.16F * ShenlongCinematicTimeline.pulse(t)) * weight * 1.6F * scale;
		double time = Util.m_137569_() / 1_000_000_000D;
		event.setYaw(event.getYaw() + (float) (Math.sin(time * 31.1) * intensity));
		event.setPitch(event.getPitch() + (float) (Math.sin(time * 37.7 + 0.7) * intensity * 0.7));
		event.setRoll(event.getRoll() + (float) (Math.sin(time * 23.3) * intensity * 0.35));
	}

	@SubscribeEvent
	public static void fov(ViewportEvent.ComputeFov event) {
		// Acts only while a blend is active and this class owns the camera.
		if (weight <= 0 || previous == null) return;
		float t = (float) ManagedDragonPresentation.ritualSeconds();
		if (t < 0) return;
		float multiplier;
		if (v2()) {
			// Cada plano tem seu proprio zoom; o adeus usa 1.05, sem plano 1.0.
			multiplier = lastPlanoV2 == 99 ? 1.05F : lastPlanoV2 >= 0 ? InvocacaoCamera.fov(lastPlanoV2, t) : 1F;
		} else {
			multiplier = ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.shot(t).fov(), t);
		}
		// Example: a multiplier of 1.2 at weight 0.5 scales FOV by 1.1.
		event.setFOV(event.getFOV() * (1 + (multiplier - 1) * weight));
		// The reach correction applies only when the camera was pulled in (scale below 1), blended
		// by weight.
		if (alcance < 1) event.setFOV(CinematicaAlcance.fov(event.getFOV(), 1 + (alcance - 1) * weight));
	}

	@SubscribeEvent
	public static void lockInput(MovementInputUpdateEvent event) {
		if (!presenting) return;
		Input input = event.getInput();
		// Both movement impulses are zeroed and every input flag is cleared, so the player stands
		// still while presenting.
		input.f_108567_ = input.f_108566_ = 0;
		input.f_108568_ = input.f_108569_ = input.f_108570_ = input.f_108571_ = input.f_108572_ = input.f_108573_ = false;
	}

	/**
	 * A ritual screen opened within a short time after an altar click is held
	 * back briefly and opened afterwards, unless the cinematic is presenting.
	 */
	private static Screen parked;
	private static long parkedAt;
	private static long altarClickAt;
	/**
	 * Time after an altar click during which ritual screens are parked.
	 */
	private static final long ALTAR_CLICK_WINDOW_MS = 3_000;
	/**
	 * How long a parked screen waits before release.
	 */
	private static final long PARK_MS = 1_600;

	@SubscribeEvent
	public static void screen(ScreenEvent.Opening event) {
		if (!ShenlongRitualScreens.isRitual(event.getNewScreen())) return;
		if (presenting) {
			event.setCanceled(true);
			return;
		}
		long now = System.currentTimeMillis();
		// A screen is parked only within 3 s of an altar click and only when a cinematic could
		// run; otherwise it opens normally.
		if (now - altarClickAt >= ALTAR_CLICK_WINDOW_MS || !cameraEnabled()
				|| ManagedDragonPresentation.reduced() || busy()) return;
		parked = event.getNewScreen();
		parkedAt = now;
		event.setCanceled(true);
	}

	@SubscribeEvent
	public static void altarClick(PlayerInteractEvent.RightClickBlock event) {
		// Records the time of a right click on an altar block for the screen handler.
		if (event.getLevel().m_5776_()
				&& ShenlongRitualScreens.isAltar(event.getLevel().m_8055_(event.getPos())))
			altarClickAt = System.currentTimeMillis();
	}

	@SubscribeEvent
	public static void releaseParked(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END || parked == null) return;
		var mc = Minecraft.m_91087_();
		// A parked screen is dropped if the cinematic started or the player is gone.
		if (presenting || mc.f_91074_ == null) {
			parked = null;
			return;
		}
		if (System.currentTimeMillis() - parkedAt < PARK_MS) return;
		var screen = parked;
		parked = null;
		// The click is cleared so the released screen is not parked again.
		altarClickAt = 0;
		// The parked screen does not replace another open screen; it is dropped instead.
		if (mc.f_91080_ == null) mc.m_91152_(screen);
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		parked = null;
		altarClickAt = 0;
		shrine = null;
		summoning = false;
		summonerId = -1;
		// A soft stop restores the camera, and the timeline music is cut at once.
		stop(false);
		ShenlongCinematicMusic.fadeOut(0);
		InvocacaoMusica.saiuDoMundo();
		menuFechouEm = 0;
	}

	@SubscribeEvent
	public static void respawn(ClientPlayerNetworkEvent.Clone event) {
		// A respawn ends the presentation.
		if (presenting) {
			// A respawn mid-scene counts as skipped, so a later first offer for this ritual does
			// not restart it.
			marcarPulada();
			stop(false);
		}
	}

	/** Registra quando o menu do pedido (EsferasPedidoTela) fechou. */
	@SubscribeEvent
	public static void menuFechou(ScreenEvent.Closing ev) {
		// Only the v2 summoner of an active shrine tracks the menu closing.
		if (!v2() || shrine == null || !souInvocador()) return;
		// The screen is matched by its simple class name.
		if (ev.getScreen() != null && ev.getScreen().getClass().getSimpleName().equals("EsferasPedidoTela"))
			menuFechouEm = System.currentTimeMillis();
	}

	@SubscribeEvent
	public static void musicaV2(TickEvent.ClientTickEvent ev) {
		// The v2 music gets a tick at the end of every client tick, whether or not a ritual is
		// active.
		if (ev.phase == TickEvent.Phase.END) InvocacaoMusica.tickGlobal();
	}
}
