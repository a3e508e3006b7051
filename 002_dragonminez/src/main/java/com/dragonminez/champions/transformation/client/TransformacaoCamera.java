package com.dragonminez.champions.transformation.client;

import com.dragonminez.champions.client.DashClashCamera;
import com.dragonminez.champions.client.FlowCamera;
import com.dragonminez.champions.client.OwnEyesLens;
import com.dragonminez.champions.client.PlayerPerspectiveToggle;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.dragon.ShenlongCinematic;
import com.dragonminez.champions.duel.client.DuelCinematicCamera;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fusion.client.FusionCinematicCamera;
import com.dragonminez.champions.galactic.cinematic.client.GalacticCinematicCamera;
import com.dragonminez.champions.prestige.client.PrestigeCinematicCamera;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.champions.transformation.TransformacaoPes;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransformacaoCamera {

	/** Release duration (seconds) for blending back to the player's own camera. */
	static final float VOLTA = 0.4f;
	/**
	 * Minimum clearance (blocks) between the lens and the watched point after the wall pull-back.
	 * Below it the shot falls back to a compact framing, or is released entirely.
	 */
	static final double FOLGA_MIN = 1.2;

	private static CameraType anterior;
	private static Object mundo;
	private static LocalPlayer jogador;

	/** Perspective-toggle owner: tells whether this camera holds the view and receives the saved type. */
	private static final PlayerPerspectiveToggle.Owner DONO =
			new PlayerPerspectiveToggle.Owner(() -> anterior != null, tipo -> anterior = tipo);

	/** {@code true} while the scene is actively driving the camera. */
	private static boolean querendo;
	/** Blend weight [0-1]: the release fades back to {@link #anterior} through this. */
	private static float peso;
	private static Plano ultimo;
	/** Previous frame's time, so the release runs in seconds regardless of framerate. */
	private static long ultimoQuadro;
	/**
	 * Screen-effect amounts from the scene: {@code soco} offsets the FOV, {@code tremor} shakes the
	 * angles ([0-1] intensity). Neither moves the camera position.
	 */
	private static double soco;
	private static double tremor;

	/** The final camera pose. */
	public record Shot(Vec3 pos, float yaw, float pitch) {}

	/** Computed shot; {@code rolo} is the roll relative to the auto-levelled view. */
	record Plano(Vec3 pos, Vec3 alvo, float yaw, float pitch, float rolo, double fov) {}

	private static final Vec3 CIMA = new Vec3(0, 1, 0);

	// ===================================================================
	//  Queries consulted by input mixins / renderer
	// ===================================================================

	/** True while this camera holds the view with a non-zero weight. */
	public static boolean ativa() {
		return anterior != null && peso > 0.001f;
	}

	/**
	 * Presence weight for the renderer: 1 while the scene drives the camera, otherwise the smoothed
	 * release weight.
	 */
	public static float presenca() {
		if (anterior == null) return 0f;
		// The release is reported through the smoothstep, matching the blend used for the pose and
		// FOV.
		return querendo ? 1f : suave(peso);
	}

	/** True while mouse look should be locked. */
	public static boolean travaMouse() {
		// Mouse look unlocks once the weight drops below 0.05, slightly before the release
		// finishes at 0.001.
		return anterior != null && peso > 0.05f;
	}

	/** Delegates to {@link TransformacaoClient#travaEntrada()}. */
	public static boolean travaEntrada() {
		return TransformacaoClient.travaEntrada();
	}

	/** True while the scene is actively driving the view. */
	public static boolean planoDaCena() {
		return anterior != null && querendo && peso > 0.001f;
	}

	/** The current shot's position while the scene drives the view, otherwise null. */
	public static Vec3 posicaoDaCena() {
		return planoDaCena() && ultimo != null ? ultimo.pos() : null;
	}

	/** Gives up control and the camera immediately, in favour of another camera. */
	public static void ceder() {
		TransformacaoClient.Sessao s = TransformacaoClient.sessaoLocal();
		TransformacaoClient.soltarControle(s);
		restaurar();
	}

	/**
	 * Suspends the session's input (passing whether the attack key is physically held) and restores
	 * the camera, e.g. when a screen is open, the window lost focus or the game is paused.
	 */
	public static void suspender() {
		Minecraft mc = Minecraft.m_91087_();
		TransformacaoClient.Sessao s = TransformacaoClient.sessaoLocal();
		if (s != null) s.entrada.suspend(KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_));
		restaurar();
	}

	/**
	 * Is another camera demanding the view? A failure (e.g. a missing class) counts as not present.
	 */
	static boolean outraCamera() {
		try {
			return TransformationCamera.otherCameraOwnsView()
					|| FightCamera.claims()
					|| DashClashCamera.claims()
					|| FlowCamera.claims()
					// Cinematic cameras own the view for their whole duration.
					|| DuelCinematicCamera.locksMouse()
					|| ShenlongCinematic.locksMouse()
					|| FusionCinematicCamera.locksMouse()
					|| PrestigeCinematicCamera.locksMouse()
					|| GalacticCinematicCamera.locksMouse();
		} catch (RuntimeException | LinkageError falha) {
			// A missing camera class or a failing query must not block this camera.
			return false;
		}
	}

	// ===================================================================
	//  Actuation
	// ===================================================================

	/** The session's verdict: stop wanting the camera, optionally with a smooth release. */
	static void soltar(boolean suave) {
		querendo = false;
		// No smooth release requested, or no shot to blend from → back to the vanilla camera now.
		if (!suave || ultimo == null) restaurar();
	}

	/** Takes over the camera, remembering the previous perspective, world and player. */
	private static void comecar(Minecraft mc) {
		// A non-null anterior means the camera is held; every query checks it first.
		anterior = mc.f_91066_.m_92176_();
		mundo    = mc.f_91073_;
		jogador  = mc.f_91074_;
		// Third person back is the marker that the view is still this camera's; restaurar only
		// hands back the saved type while it holds.
		mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
		DONO.begin();
		peso = 1f;
		ultimo = null;
	}

	/** Reverts the camera and the stored state (idempotent). */
	private static void restaurar() {
		Minecraft mc = Minecraft.m_91087_();
		// Only put the previous perspective back if the view is still the one this camera set.
		if (anterior != null
				&& mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK
				&& (mc.f_91074_ == null || mc.m_91288_() == mc.f_91074_))
			mc.f_91066_.m_92157_(anterior);
		anterior = null;
		mundo    = null;
		jogador  = null;
		querendo = false;
		peso     = 0f;
		ultimo   = null;
		ultimoQuadro = 0L;
		soco = 0;
		tremor = 0;
	}

	@SubscribeEvent
	public static void quadro(TickEvent.RenderTickEvent e) {
		if (e.phase != TickEvent.Phase.START) return;
		Minecraft mc = Minecraft.m_91087_();

		// World and player are compared by identity, so a dimension change or respawn releases the
		// camera.
		if (mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91074_.m_6084_() || mc.f_91074_.m_213877_()
				|| (anterior != null && (mundo != mc.f_91073_ || jogador != mc.f_91074_))) {
			restaurar();
			return;
		}
		// Another camera demanding the view takes priority.
		if (outraCamera()) {
			ceder();
			return;
		}
		if (mc.f_91080_ != null || !mc.m_91302_() || mc.m_91104_()) {
			// Screen open, window unfocused or game paused.
			suspender();
			return;
		}

		if (anterior == null) {
			// The session wants the camera and has a shot for this frame → take over.
			TransformacaoClient.Sessao s = TransformacaoClient.sessaoLocal();
			if (s != null && s.cameraQuer()
					&& mc.f_91074_ != null && mc.m_91288_() == mc.f_91074_
					&& mc.f_91080_ == null && !outraCamera()
					&& s.amostraDono(mc.f_91074_, e.renderTickTime).camera() != null) {
				comecar(mc);
			}
			// Only takes over here; the pose itself is computed in shot().
			return;
		}
		// The player switched perspective themselves: let go of the camera without overriding it.
		if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK && DONO.playerToggled(mc)) {
			TransformacaoClient.Sessao s = TransformacaoClient.sessaoLocal();
			TransformacaoClient.soltarCamera(s);
			anterior = null; mundo = null; jogador = null;
			querendo = false; peso = 0f; ultimo = null;
		}
	}

	// ===================================================================
	//  Per-frame shot and release blend
	// ===================================================================

	/**
	 * Called by the renderer each frame. Returns the shot's pose while the scene wants the camera,
	 * a blend toward the player's camera while releasing, and null when there is nothing to claim.
	 * {@code vanilla} is the camera position vanilla would use.
	 */
	public static Shot shot(BlockGetter level, LocalPlayer p, float partial, Vec3 vanilla) {
		// Real elapsed time between frames; the first frame does not advance the release.
		long agora = System.nanoTime();
		// The step is capped at 0.1 s, so a long stall shortens the release by at most 0.25 of its
		// weight instead of ending it in one jump; at 60 fps dt is about 0.0167, so the release
		// takes roughly 24 frames.
		float dt = ultimoQuadro == 0L ? 0f : Math.min(0.1f, (agora - ultimoQuadro) / 1_000_000_000f);
		ultimoQuadro = agora;

		Minecraft mc = Minecraft.m_91087_();
		if (p != mc.f_91074_ || mc.f_91073_ == null || !p.m_6084_() || p.m_213877_()
				|| (anterior != null && (mundo != mc.f_91073_ || jogador != p))) {
			restaurar();
			return null;
		}
		if (mc.f_91080_ != null || !mc.m_91302_() || mc.m_91104_()) {
			// Screen open, window unfocused or game paused.
			suspender();
			return null;
		}

		TransformacaoClient.Sessao s = TransformacaoClient.sessaoLocal();
		Plano pl = null;
		if (s != null && s.cameraQuer() && !outraCamera()) {
			TransformacaoCenas.Amostra a = s.amostraDono(p, partial);
			if (a.camera() != null) pl = plano(level, p, s, a, partial);
		}
		if (pl != null) {
			// Wanted and a shot exists: the scene owns the view at full weight.
			if (anterior == null) comecar(mc);
			querendo = true;
			peso = 1f;
			ultimo = pl;
			OwnEyesLens.frame(p, anterior, 1f);
			return new Shot(pl.pos(), pl.yaw(), pl.pitch());
		}
		querendo = false;
		// No shot this frame: drop any screen-effect amounts.
		soco = 0;
		tremor = 0;
		if (anterior == null) return null;   // camera never taken

		// No previous shot to blend from → immediate return.
		if (ultimo == null) { restaurar(); return null; }

		// Blend back to the player's camera over VOLTA seconds, then give it up.
		peso -= dt / VOLTA;
		if (peso <= 0.001f) { restaurar(); return null; }

		// Target pose depends on the perspective the player had before: eyes for first person,
		// vanilla position for third person back, a pulled-back front view for third person front.
		float w = suave(peso);
		Vec3 olho = p.m_20299_(partial);
		Vec3 normal = anterior == CameraType.FIRST_PERSON ? olho : vanilla;
		if (anterior == CameraType.THIRD_PERSON_FRONT) {
			// The front view sits 4 blocks ahead along the look direction, pulled in by walls like
			// the scene lens.
			normal = recuo(level, p, olho, olho.m_82549_(p.m_20252_(partial).m_82490_(4.0)));
		}
		// A front view looks back at the player, so its yaw is turned 180 degrees and its pitch is
		// negated.
		float yawN = p.m_5675_(partial) + (anterior == CameraType.THIRD_PERSON_FRONT ? 180 : 0);
		float pitchN = p.m_5686_(partial) * (anterior == CameraType.THIRD_PERSON_FRONT ? -1 : 1);
		OwnEyesLens.frame(p, anterior, w);
		// Weight 1 gives the last shot and 0 gives the target pose. The yaw difference is wrapped
		// so the turn goes the short way: 170 toward -170 moves 20 degrees through 180, not 340.
		return new Shot(normal.m_165921_(ultimo.pos(), w),
				yawN + Mth.m_14177_(ultimo.yaw() - yawN) * w,
				Mth.m_14179_(w, pitchN, ultimo.pitch()));
	}

	// ===================================================================
	//  The shot — scene-local coordinates → world position + view
	// ===================================================================

	private static Plano plano(BlockGetter level, LocalPlayer p, TransformacaoClient.Sessao s,
							   TransformacaoCenas.Amostra a, float partial) {
		TransformacaoCenas.Camera c = a.camera();
		// Origin = the player's interpolated position.
		Vec3 corpo = p.m_20318_(partial);
		double[] o = {corpo.f_82479_, corpo.f_82480_, corpo.f_82481_};
		// Scene coordinates are rotated by the session yaw around the player's interpolated
		// position.
		Vec3 pos    = vec(TransformacaoPes.paraMundo(o, s.yaw, c.pos()));
		Vec3 alvo   = vec(TransformacaoPes.paraMundo(o, s.yaw, c.alvo()));
		// Without a scene up vector the roll is taken against world up.
		Vec3 cima   = c.cima() == null ? CIMA : vec(TransformacaoPes.dirParaMundo(s.yaw, c.cima()));
		double rolo = c.rolo();

		// If a wall pulls the lens too close to the target, fall back to a compact framing scaled to
		// the player's height; if even that has no room, release the camera.
		Vec3 seguro = recuo(level, p, alvo, pos);
		// recuo returns the very same desejado instance when nothing blocks the ray, so this
		// identity test detects that a pull-back actually happened; an equal but new vector would
		// always count as pulled back.
		if (seguro != pos && seguro.m_82554_(alvo) < FOLGA_MIN) {
			// The height has a floor of 0.30 and esc is 1 for a 1.8-block player. That player gets
			// a lens 2.6 blocks out at about 1.12 up, aimed at about 1.26 up.
			double h = Math.max(0.30, p.m_20206_());
			double esc = h / 1.8;
			// The fallback direction comes only from the scene lens's horizontal offset; its
			// height is ignored.
			double ang = Math.atan2(c.pos()[0], c.pos()[2]);
			double[] m = { Math.sin(ang) * 2.6 * esc, 0.62 * h, Math.cos(ang) * 2.6 * esc };
			alvo = vec(TransformacaoPes.paraMundo(o, s.yaw, new double[] { 0, 0.70 * h, 0 }));
			pos = vec(TransformacaoPes.paraMundo(o, s.yaw, m));
			seguro = recuo(level, p, alvo, pos);
			if (seguro != pos && seguro.m_82554_(alvo) < FOLGA_MIN) {
				// Even the compact framing is blocked, so the session gives the camera up. The
				// null return sends shot() into its release path.
				TransformacaoClient.soltarCamera(s);
				return null;
			}
			cima = CIMA;
			rolo = 0.0;
		}

		// Publishes this frame's screen-effect amounts for the angle/FOV hooks; reduced motion or a
		// zero shake intensity disables them.
		GeneralUserConfig cfg = ConfigManager.getUserConfig();
		boolean calmo = FightCamera.reducedMotion() || cfg.getCinematicShakeIntensity() <= 0;
		TransformacaoCenas.Tela t = a.tela();
		// The scene's FOV offset is scaled by a game option before it is stored.
		soco = t != null && !calmo ? t.fov() * Minecraft.m_91087_().f_91066_.m_231925_().m_231551_() : 0;
		tremor = t != null && !calmo ? TransformacaoClient.clamp01(t.tremor()) : 0;

		// The pulled-back position is used, not the scene's requested one.
		return olhar(seguro, alvo, cima, rolo, c.fov());
	}

	// ===================================================================
	//  Direction → yaw / pitch / roll
	// ===================================================================

	/** Turns (pos, target, up, roll, FOV) into a shot; the trigonometry runs in double. */
	static Plano olhar(Vec3 pos, Vec3 alvo, Vec3 cima, double roloJs, double fov) {
		Vec3 d = alvo.m_82546_(pos);
		// Degenerate direction → neutral forward, never NaN.
		d = d.m_82556_() < 1e-9 ? new Vec3(0, 0, 1) : d.m_82541_();

		// Yaw 0 faces +Z and a positive pitch looks down. For example, d = (-1, 0, 0) gives yaw
		// 90, and d = (0, 1, 0) gives pitch -90.
		float yaw   = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
		// The clamp keeps asin in its domain when rounding in the normalised vector pushes y just
		// past ±1.
		float pitch = (float) -Math.toDegrees(Math.asin(Mth.m_14008_(d.f_82480_, -1, 1)));
		// The scene's roll is subtracted from the roll needed to match the up vector.
		return new Plano(pos, alvo, yaw, pitch, (float) (rolo(d, cima) - roloJs), fov);
	}

	/**
	 * Roll (degrees) that turns the level up-vector for direction {@code d} into {@code cima}
	 * projected onto the plane perpendicular to {@code d}. Returns 0 when {@code d} is parallel to
	 * world up or when {@code cima} is parallel to {@code d}.
	 */
	static double rolo(Vec3 d, Vec3 cima) {
		// The right vector is zero when d points straight up or down, where level roll is
		// undefined.
		Vec3 direita0 = d.m_82537_(CIMA);
		if (direita0.m_82556_() < 1e-10) return 0;
		direita0 = direita0.m_82541_();
		Vec3 cima0 = direita0.m_82537_(d);
		// Removes the part of cima along d, leaving its projection on the view plane.
		Vec3 u = cima.m_82546_(d.m_82490_(cima.m_82526_(d)));
		if (u.m_82556_() < 1e-10) return 0;
		u = u.m_82541_();
		// Signed angle from the level up vector to u around d: the sine comes from the cross
		// product along d, the cosine from the dot product.
		return Math.toDegrees(Math.atan2(cima0.m_82537_(u).m_82526_(d), cima0.m_82526_(u)));
	}

	/** Pulls the point back toward the focus along the same ray when it hits blocks. */
	private static Vec3 recuo(BlockGetter level, Entity e, Vec3 foco, Vec3 desejado) {
		Vec3 v = desejado.m_82546_(foco);
		double len = v.m_82553_();
		// Near-zero length returns the same instance, which callers read as no pull-back.
		if (len < 1.0e-3) return desejado;
		double permitido = len;
		// Casts eight rays offset by a small cube and takes the closest hit, minus a margin.
		for (double x : new double[] { -0.16, 0.16 })
			for (double y : new double[] { -0.16, 0.16 })
				for (double z : new double[] { -0.16, 0.16 }) {
					Vec3 o = new Vec3(x, y, z);
					// The eight corner offsets of a 0.32-block cube let a lens grazing an edge
					// still register the hit.
					BlockHitResult hit = level.m_45547_(new ClipContext(foco.m_82549_(o), desejado.m_82549_(o),
							ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
					if (hit.m_6662_() != HitResult.Type.MISS)
						permitido = Math.min(permitido, Math.max(0, foco.m_82549_(o).m_82554_(hit.m_82450_()) - 0.25));
				}
		if (permitido >= len) return desejado;
		// Scales along the unoffset ray from the focus, keeping the original direction.
		return foco.m_82549_(v.m_82490_(permitido / len));
	}

	// ===================================================================
	//  Render hooks — apply the shot
	// ===================================================================

	@SubscribeEvent
	public static void angulos(ViewportEvent.ComputeCameraAngles e) {
		if (anterior == null || ultimo == null || peso <= 0.001f) return;
		// Full weight while the scene drives the camera; the release weight otherwise.
		float w = querendo ? 1f : suave(peso);
		// The shot's roll; suppressed under reduced motion.
		if (ultimo.rolo() != 0 && !FightCamera.reducedMotion())
			e.setRoll(e.getRoll() + ultimo.rolo() * w);
		if (!querendo || tremor <= 0.001) return;   // shake only while the scene drives the camera
		GeneralUserConfig cfg = ConfigManager.getUserConfig();
		if (!cfg.getCinematicScreenEffects()) return;
		// Shake intensity: scene tremor × config intensity × screen-effect scale × motion scale.
		float k = (float) (tremor * 0.9 * cfg.getCinematicShakeIntensity()
				* Minecraft.m_91087_().f_91066_.m_231924_().m_231551_()
				* FightCamera.motionScale());
		// Lower shake on low cinematic quality.
		if ("LOW".equals(cfg.getCinematicQuality())) k *= 0.55f;
		if (k <= 0.001f) return;
		// Angle-only shake from three sines at different frequencies.
		double tt = System.nanoTime() / 1e9;
		e.setYaw(e.getYaw() + (float) (Math.sin(tt * 31.1) * k));
		e.setPitch(e.getPitch() + (float) (Math.sin(tt * 37.7 + 0.7) * k * 0.7));
		e.setRoll(e.getRoll() + (float) (Math.sin(tt * 23.3) * k * 0.5));
	}

	@SubscribeEvent
	public static void fov(ViewportEvent.ComputeFov e) {
		if (anterior == null || ultimo == null || peso <= 0.001f) return;
		// Blends toward the shot's FOV (or the game's when unset); the FOV offset applies only while
		// the scene drives the camera.
		float w = querendo ? 1f : suave(peso);
		double jogo = e.getFOV();
		// A FOV of 0 or less means keep the game's own FOV. The result is clamped to 10 to 120
		// degrees before blending.
		double plano = Mth.m_14008_((ultimo.fov() > 0 ? ultimo.fov() : jogo) + (querendo ? soco : 0), 10, 120);
		e.setFOV(jogo + (plano - jogo) * w);
	}

	// ===================================================================
	//  Math
	// ===================================================================

	private static Vec3 vec(double[] a) { return new Vec3(a[0], a[1], a[2]); }

	/** Smoothstep of {@code x} clamped to [0, 1]. */
	private static float suave(float x) {
		x = Mth.m_14036_(x, 0f, 1f);
		// Zero slope at both ends: 0.5 maps to 0.5 and 0.25 to about 0.156.
		return x * x * (3f - 2f * x);
	}
}
