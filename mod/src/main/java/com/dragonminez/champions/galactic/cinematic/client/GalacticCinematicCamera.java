package com.dragonminez.champions.galactic.cinematic.client;

import com.dragonminez.champions.client.FusionClient;
import com.dragonminez.champions.client.OwnEyesLens;
import com.dragonminez.champions.client.PlayerPerspectiveToggle;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicPlan;

import java.util.function.Function;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cámara de la intro galáctica mientras está en pantalla. Construye el Shot a mano (pos+yaw+pitch
 * por tiempo) y guarda la última toma (pos/yaw/pitch). Al soltar se funde de vuelta a la cámara
 * normal del jugador.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class GalacticCinematicCamera {

	public record Shot(Vec3 pos, float yaw, float pitch) {
	}

	private static CameraType previous;
	private static boolean wanted;
	/** Peso de la toma (0 fuera, 1 dentro). */
	private static float weight;

	private static float fovAtual = 70F;

	// Última toma pintada, para suavizar entre frames.
	private static Vec3 lastPos;
	private static float lastYaw;
	private static float lastPitch;
	private static long lastFrame;

	private static final PlayerPerspectiveToggle.Owner DONO = new PlayerPerspectiveToggle.Owner(
			() -> GalacticCinematicCamera.previous != null, tipo -> GalacticCinematicCamera.previous = tipo);

	private GalacticCinematicCamera() {
	}

	/** Toma el mando: guarda la perspectiva actual y pasa a tercera trasera. */
	static void begin() {
		Minecraft mc = Minecraft.m_91087_();
		TransformationCamera.yieldCamera();

		// Calling begin twice must not overwrite the perspective saved the first time.
		if (previous == null) {
			previous = mc.f_91066_.m_92176_();
			mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
			DONO.begin();
		}
		wanted = true;
		// Clearing lastPos makes the first frame snap instead of easing from an old shot.
		lastPos = null;
		lastFrame = 0L;
	}

	/** Suelta la toma: con suave se funde de vuelta; sin él, fuera en el acto. */
	static void release(boolean suave) {
		wanted = false;
		// With a soft release, previous stays set so that shot can fade the weight out and restore
		// later.
		if (!suave) {
			restore();
		}
	}

	private static void restore() {
		Minecraft mc = Minecraft.m_91087_();
		// Sólo devuelve la perspectiva si sigue en tercera trasera y la cámara está en el jugador.
		if (previous != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK
				&& (mc.f_91074_ == null || mc.m_91288_() == mc.f_91074_
						|| FusionClient.gameplayCamera(mc.m_91288_()))) {
			mc.f_91066_.m_92157_(previous);
		}
		previous = null;
		wanted = false;
		weight = 0F;
		lastPos = null;
		lastFrame = 0L;
	}

	public static float weight() {
		return weight;
	}

	/** Candado del mouse mientras la cinemática está en pantalla y la toma pesa. */
	public static boolean locksMouse() {
		return GalacticCinematicClient.presenting() && weight > 0.05F;
	}

	public static float fov() {
		return fovAtual;
	}

	public static Vec3 ultimaPos() {
		return lastPos;
	}

	public static float ultimoYaw() {
		return lastYaw;
	}

	public static float ultimoPitch() {
		return lastPitch;
	}

	@SubscribeEvent
	public static void renderStart(TickEvent.RenderTickEvent e) {
		if (e.phase == TickEvent.Phase.START && previous != null) {
			Minecraft mc = Minecraft.m_91087_();
			if (mc.f_91074_ != null && mc.f_91073_ != null) {
				// El jugador cambió la perspectiva por su cuenta: se abandona la toma.
				if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK && DONO.playerToggled(mc)) {
					previous = null;
					wanted = false;
					weight = 0F;
					lastPos = null;
				}
				return;
			}
			// With no player or level there is nothing to frame, so the perspective is restored at
			// once.
			restore();
		}
	}

	private record Plano3(Vec3 eye, Vec3 focus, float fov) {
	}

	/** Plano = ojo, foco y FOV de la cámara en el instante t, relativos al centro de la escena. */
	private static Plano3 plano(GalacticCinematicClient.Sessao s, float t) {
		GalacticCinematicPlan p = s.plan;
		Vec3 c = p.centro;
		Vec3 f = p.frente();
		Vec3 l = p.lado();
		Vec3 up = new Vec3(0, 1, 0);
		// Con muchos defensores la cámara retrocede un poco.
		int n = p.defensores.size();
		// More than 7 defenders push the eye 3.4 back along the forward axis.
		double atras = n > 7 ? 3.4 : 0.0;

		// Punto en coordenadas locales: {lado, altura, frente}.
		Function<double[], Vec3> L = q -> c.m_82549_(l.m_82490_(q[0]))
				.m_82549_(up.m_82490_(q[1]))
				.m_82549_(f.m_82490_(q[2]));
		Vec3 olhoJ = c.m_82520_(0, 1.62, 0);
		Vec3 zona = c.m_82549_(f.m_82490_(32.0));
		double[] pf0 = GalacticRift.posFendaCeu(
				new double[] { c.f_82479_, c.f_82480_ + 1.6, c.f_82481_ },
				p.azimute, p.ceuElevacao, p.ceuDistancia);
		Vec3 pf = new Vec3(pf0[0], pf0[1], pf0[2]);

		GalacticCinematicTimeline.Plano pl = GalacticCinematicTimeline.planoEm(t);
		float u = (t - pl.de()) / (pl.ate() - pl.de());
		switch (pl.tipo()) {
			case 7: {
				float corte = GalacticCinematicTimeline.batida(2);
				if (t < corte) {
					double k = ease((t - 14.8F) / (corte - 14.8F));
					return new Plano3(L.apply(new double[] { -1.8 + 0.6 * k, 0.55, -4.8 + 0.8 * k - atras }),
							L.apply(new double[] { 0, 9.0, 30.0 }).m_165921_(olhoJ.m_165921_(pf, 0.25), 0.5 + 0.3 * k), 70F);
				}
				double k = ease((t - corte) / (17.3F - corte));
				// Barrido lateral sobre los defensores.
				double larg = Math.max(4.0, Math.min(n, 7) * 1.4);
				return new Plano3(L.apply(new double[] { -larg / 2 + larg * k, 0.9, 6.2 - 0.6 * k }),
						L.apply(new double[] { (-larg / 2 + larg * k) * 0.55, 1.45, 0 }), 50F);
			}
			case 8:
				{
					double k = ease(u);
					return new Plano3(L.apply(new double[] { -15.0 + 2.0 * k, 2.6 + 0.6 * k, 9.0 + 4.0 * k }),
							zona.m_82549_(l.m_82490_(2.0 - 3.0 * k)).m_82520_(0, 1.5, 0).m_82549_(f.m_82490_(-6.0)),
							(float) (58.0 - 6 * k));
				}
			case 9: {
				double k = ease(u);
				return new Plano3(L.apply(new double[] { 1.5, 2.2 + 7.0 * k, -6.0 - 4.0 * k }),
						zona.m_165921_(c, 0.25).m_82520_(0, 1.5 + 7.5 * k, 0),
						(float) (58 + 4 * k));
			}
			default: { // seguimiento
				// Only type 0 eases across its plan. Other tracking types hold the final framing.
				double uu = pl.tipo() == 0 ? u : 1.0;
				double k = ease(uu);
				Vec3 eye = L.apply(new double[] { 2.2 - 0.6 * k, 1.3 + 0.2 * k, -7.5 + 1.6 * k - atras });
				Vec3 focus = L
						.apply(new double[] { 0, 3.0, 30.0 })
						.m_165921_(olhoJ.m_165921_(pf, 0.5), ease((uu - 0.25) / 0.75) * 0.9);
				return new Plano3(eye, focus, (float) (62 - 6 * k));
			}
		}
	}

	/** smoothstep sobre x limitado a [0, 1]. */
	private static double ease(double x) {
		x = Mth.m_14008_(x, 0.0, 1.0);
		return x * x * (3.0 - 2.0 * x);
	}

	public static Shot shot(net.minecraft.world.level.BlockGetter level, Entity entity, float partial,
			Vec3 vanilla) {
		if (previous == null || !FusionClient.gameplayCamera(entity)) {
			return null;
		}

		long rQ = System.nanoTime();
		// Seconds since the last painted frame, capped at 0.1 so a stall doesn't jump the
		// smoothing. It is 0 on the first frame after begin or restore, so that frame moves
		// nothing.
		float dt16 = lastFrame == 0L ? 0F : Math.min(0.1F, (rQ - lastFrame) / 1e9F);
		lastFrame = rQ;
		GalacticCinematicClient.Sessao s = GalacticCinematicClient.ativa;
		Vec3 goalEye = lastPos;
		Vec3 goalFocus = null;
		Vec3 centroVida = null;
		float targetPeso = 0F;
		boolean corte = false;
		// If the orbit has no frame (Q null), goalEye keeps the last position and goalFocus stays
		// null. Position and angles then hold, and lastPos isn't updated.
		if (wanted && s != null && GalacticCinematicClient.presenting() && s.fase != 2) {
			// La cámara la lleva el orbit: fase 1 la órbita, el resto la ruptura.
			GalacticOrbit.Quadro Q = GalacticOrbitStage.quadro();
			float tp = s.t();
			// Paso fijo de 1/60 s para detectar cortes.
			float dtq = 0.016666668F;
			if (Q != null) {
				GalacticOrbit.Camera c = s.fase == 1
						? GalacticOrbit.camera(Q, s.plan.defensores.size(),
								GalacticOrbitStage.destaqueAtual(), GalacticOrbitStage.temNave(), tp)
						: GalacticOrbit.cameraRompe(Q, tp);
				goalEye = new Vec3(c.pos()[0], c.pos()[1], c.pos()[2]);
				goalFocus = new Vec3(c.alvo()[0], c.alvo()[1], c.alvo()[2]);
				fovAtual = (float) c.fov();
				targetPeso = GalacticCinematicTimeline.amostra(s.fase == 1 ? GalacticOrbitTimeline.FX_BARRAS
						: GalacticOrbitTimeline.FX_ROMPE_BARRAS, tp) > 0.02F ? 1F : 0F;
				corte = s.fase == 1 ? GalacticOrbit.corte(Math.max(0F, tp - dtq), tp)
						: GalacticOrbit.corteRompe(Math.max(0F, tp - dtq), tp);
			}
		} else if (wanted && s != null && GalacticCinematicClient.presenting()) {
			// Fase 2: plano calculado por tiempo, anclado al centro de la escena.
			float tp = s.t();
			Plano3 p = plano(s, tp);
			goalEye = p.eye();
			goalFocus = p.focus();
			fovAtual = p.fov();
			centroVida = s.plan.centro.m_82520_(0, 1.4, 0);
			targetPeso = GalacticCinematicTimeline.amostra(GalacticCinematicTimeline.FX_BARRAS, tp) > 0.02F ? 1F : 0F;
			float dtq = 0.016666668F;
			// Corte duro al cambiar de plano o al cruzar la batida 2.
			corte = GalacticCinematicTimeline.planoEm(tp) != GalacticCinematicTimeline.planoEm(Math.max(0F, tp - dtq))
					|| tp >= GalacticCinematicTimeline.batida(2) && tp - dtq < GalacticCinematicTimeline.batida(2);
		}

		// Exponential approach of the weight toward its target: 8 per second while wanted, 12
		// while releasing. At 60 fps and rate 8, each frame covers 1 - e^(-0.133), about 12.5% of
		// the remaining gap.
		weight += (targetPeso - weight) * (1 - (float) Math.exp(-dt16 * (wanted ? 8 : 12)));
		// With a soft release this is where the perspective is finally handed back, once the
		// weight has nearly faded out.
		if (!wanted && weight < 0.004F) {
			restore();
			return null;
		}
		// Null only when there is no plan and no earlier frame to hold.
		if (goalEye == null) {
			return null;
		}

		Vec3 olho = entity.m_20299_(partial);
		// The blend starts from the view the player had before the takeover. The front view is
		// rebuilt four blocks ahead with the yaw turned 180 degrees and the pitch negated.
		Vec3 baseOlho = previous == CameraType.FIRST_PERSON ? olho : vanilla;
		if (previous == CameraType.THIRD_PERSON_FRONT) {
			baseOlho = safe(level, entity, olho, olho.m_82549_(entity.m_20252_(partial).m_82490_(4.0)));
		}
		float baseYaw = entity.m_5675_(partial) + (previous == CameraType.THIRD_PERSON_FRONT ? 180 : 0);
		float basePitch = entity.m_5686_(partial) * (previous == CameraType.THIRD_PERSON_FRONT ? -1 : 1);

		// Con ancla, el entorno empuja la cámara hacia ella (safe).
		Vec3 pos = centroVida == null ? goalEye : safe(level, entity, centroVida, goalEye);
		if (lastPos != null && !corte && goalFocus != null) {
			// Same exponential follow at rate 16: about 23% of the gap per frame at 60 fps. Cuts
			// and the first frame snap straight to the goal.
			pos = lastPos.m_165921_(pos, 1.0 - Math.exp(-dt16 * 16F));
		}
		float yaw = lastYaw;
		float pitch = lastPitch;
		if (goalFocus != null) {
			// Orientación hacia el foco, suavizada salvo en los cortes.
			Vec3 dts = goalFocus.m_82546_(pos);
			// atan2(z, x) - 90 matches the game's yaw, where 0 looks toward +Z. For example, a
			// direction of (0, 0, 1) gives 90 - 90 = 0. Pitch is negative when looking up.
			yaw = (float) (Math.toDegrees(Math.atan2(dts.f_82481_, dts.f_82479_)) - 90.0);
			pitch = (float) -Math.toDegrees(Math.atan2(dts.f_82480_, Math.sqrt(dts.f_82479_ * dts.f_82479_
					+ dts.f_82481_ * dts.f_82481_)));
			if (lastPos != null && !corte) {
				float kk = (float) (1.0 - Math.exp(-dt16 * 16F));
				// Wrapping the difference takes the short way round: going from 170 to -170 turns
				// +20 degrees, not -340.
				yaw = lastYaw + Mth.m_14177_(yaw - lastYaw) * kk;
				pitch = Mth.m_14179_(kk, lastPitch, pitch);
			}
			lastPos = pos;
			lastYaw = yaw;
			lastPitch = pitch;
		}

		// Mezcla entre la cámara normal y la cinemática con el peso suavizado (smoothstep).
		float wS = weight * weight * (3.0F - 2.0F * weight);
		OwnEyesLens.frame(entity, previous, wS);
		Vec3 pintado = baseOlho.m_165921_(pos, wS);
		float pYaw = baseYaw + Mth.m_14177_(yaw - baseYaw) * wS;
		float pPitch = Mth.m_14179_(wS, basePitch, pitch);
		return new Shot(pintado, pYaw, pPitch);
	}

	/** Acerca desired hacia focus hasta que un cubo de 0.32 alrededor del rayo no choque con bloques. */
	private static Vec3 safe(net.minecraft.world.level.BlockGetter level, Entity e, Vec3 focus, Vec3 desired) {
		Vec3 v = desired.m_82546_(focus);
		double len = v.m_82553_();
		// When desired sits on focus, return focus to avoid dividing by a zero length.
		if (len < 0.001) {
			return focus;
		}
		double allowed = len;
		// The eight corners at ±0.16 trace a 0.32 cube along the ray.
		for (double x : new double[] { -0.16, 0.16 }) {
			for (double y : new double[] { -0.16, 0.16 }) {
				for (double z : new double[] { -0.16, 0.16 }) {
					Vec3 o = new Vec3(x, y, z);
					BlockHitResult hit = level.m_45547_(new ClipContext(focus.m_82549_(o), desired.m_82549_(o),
							ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
					if (hit.m_6662_() != HitResult.Type.MISS) {
						allowed = Math.min(allowed,
								Math.max(0.0, focus.m_82549_(o).m_82554_(hit.m_82450_()) - 0.25));
					}
				}
			}
		}
		return focus.m_82549_(v.m_82490_(allowed / len));
	}
}
