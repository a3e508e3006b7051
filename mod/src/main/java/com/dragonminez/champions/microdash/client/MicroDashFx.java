/*
 * Keeps a short client-side list of dash effect instances and draws them every frame as
 * translucent quads. passo records an instance stamped with the fight clock time. aoEstagio prunes
 * expired instances, then has linhas plus either sopro (flying) or impulso (ground) append
 * geometry into one shared QUADS buffer that is uploaded once. Both arc builders delegate to arco,
 * and every vertex goes through vertex. All randomness comes from hash seeded by the instance's
 * sem, so an instance keeps the same shape from frame to frame.
 */
package com.dragonminez.champions.microdash.client;

import com.dragonminez.champions.fight.client.FightClock;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Efecto visual del micro-paso (solo cliente, instancias independientes).
 * Cada paso dibuja estelas de velocidad y, segun el modo, arcos de impulso a ras de suelo
 * o arcos de soplo alrededor del cuerpo en vuelo.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MicroDashFx {
	/**
	 * Shared mutable list used by passo, limpar and the render handler without locking; the oldest
	 * entry sits at index 0.
	 */
	private static final List<Inst> VIVOS = new ArrayList<>();
	/**
	 * Lifetime in fight clock units; the per-effect cutoffs of 7.5 and 6.5 fall inside it.
	 */
	private static final float VIDA = 8.0f;

	/**
	 * t0 is the clock time at creation; sem seeds every hash call for this instance.
	 */
	private record Inst(float t0, Vec3 pe, Vec3 dir, double dist, double s, boolean voo, boolean chao, int sem) {}

	private MicroDashFx() {}

	public static void passo(Vec3 pe, Vec3 dir, double dist, double s, boolean voo, boolean chao, int sem) {
		// Null inputs or a direction below the 1.0E-6 threshold are dropped without recording
		// anything.
		if (pe == null || dir == null || dir.m_82556_() < 1.0E-6) {
			return;
		}
		// FIFO acotado del lado cliente: como maximo 24 instancias vivas.
		while (VIVOS.size() >= 24) {
			// Removing from index 0 evicts the oldest first, so with 24 stored one is evicted
			// before the add.
			VIVOS.remove(0);
		}
		VIVOS.add(new Inst(FightClock.now(), pe, dir.m_82541_(), dist, s, voo, chao, sem));
	}

	/**
	 * Empties the list at once; the next render pass then returns early.
	 */
	public static void limpar() { VIVOS.clear(); }

	/** Hash determinista de tres enteros a [0, 1). */
	private static double hash(int a, int b, int c) {
		// Each int input is widened and multiplied by its own odd 64-bit constant, and the
		// products are summed with wrap-around; the xor-shift-multiply rounds below spread those
		// bits.
		long h = a * -7046029254386353131L + b * -4658895280553007687L + c * -7723592293110705685L + 7146057691288625177L;
		h = (h ^ (h >>> 30)) * -4658895280553007687L;
		h = (h ^ (h >>> 27)) * -7723592293110705685L;
		h = h ^ (h >>> 31);
		// Keeps the top 24 bits and divides by 2^24, so the result lies in [0, 1).
		return ((h >>> 40) & 0xFFFFFF) / 16777216.0D;
	}
	private static double clamp(double x) { return x < 0 ? 0 : (x > 1 ? 1 : x); }
	/**
	 * Smoothstep: 0 at or below e0 and 1 at or beyond e1, e.g. smooth(0, 0.2, 0.1) = 0.5; with the
	 * edges swapped, as arco does, it falls instead of rising.
	 */
	private static double smooth(double e0, double e1, double x) { double t = clamp((x - e0) / (e1 - e0)); return t * t * (3 - 2 * t); }
	/**
	 * Cubic ease-out with a fast start and a flat finish, e.g. easeOut(0.5) = 0.875.
	 */
	private static double easeOut(double x) { return 1.0 - Math.pow(1.0 - clamp(x), 3.0); }

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void aoEstagio(RenderLevelStageEvent event) {
		// Draws once per frame at the after-particles stage and does no work when nothing is live.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || VIVOS.isEmpty()) {
			return;
		}
		float now = FightClock.now();
		// Drops instances older than VIDA and those starting more than one unit in the future, as
		// happens if the clock moves backwards; starts less than one unit ahead survive but are
		// skipped below.
		VIVOS.removeIf(it -> (now - it.t0) > VIDA || now < it.t0 - 1.0F);
		if (VIVOS.isEmpty() || Minecraft.m_91087_().f_91073_ == null) {
			return;
		}

		Vec3 cam = event.getCamera().m_90583_();
		Matrix4f pose = event.getPoseStack().m_85850_().m_252922_();
		BufferBuilder b = Tesselator.m_85913_().m_85915_();
		// A single buffer collects every instance's quads; each helper returns how many quads it
		// appended.
		b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		int quads = 0;
		for (Inst it : VIVOS) {
			float age = now - it.t0;
			if (age < 0) {
				continue;
			}
			quads += linhas(b, pose, cam, it, age);
			// Flying instances get arcs around the body, grounded ones get arcs at the feet.
			quads += it.voo ? sopro(b, pose, cam, it, age) : impulso(b, pose, cam, it, age);
		}
		// With nothing appended, the begun buffer is closed out without any render state change or
		// upload.
		if (quads == 0) {
			b.m_231175_().m_231200_();
			return;
		}
		// Blending is on and depth is tested with LEQUAL, but depth writes stay off so overlapping
		// translucent trails do not hide each other; culling is off so quads show from either
		// side.
		RenderSystem.setShader(GameRenderer::m_172811_);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.enableDepthTest();
		RenderSystem.depthFunc(GL11.GL_LEQUAL);
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		BufferUploader.m_231202_(b.m_231175_());
		// Restores culling, depth writes and blending; the depth test and depth function stay as
		// set.
		RenderSystem.enableCull();
		RenderSystem.depthMask(true);
		RenderSystem.disableBlend();
	}

	private static void vertex(BufferBuilder b, Matrix4f pose, Vec3 cam, Vec3 p, int rgb, double a) {
		// Positions are offset by the camera position before the pose matrix, and alpha is
		// clamped, so callers may pass raw products.
		b.m_252986_(pose, (float) (p.f_82479_ - cam.f_82479_), (float) (p.f_82480_ - cam.f_82480_), (float) (p.f_82481_ - cam.f_82481_))
				.m_85950_(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, (float) clamp(a))
				.m_5752_();
	}

	/** Interpola dos colores RGB por canal (sin arrastre de bits entre canales). */
	private static int mixc(int c1, int c2, double t) {
		t = clamp(t);
		// Channels are interpolated separately and truncated, e.g. mixing 0x000000 toward 0xFF0000
		// at t = 0.5 gives red 127.
		int r = (int) (((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * t);
		int g = (int) (((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * t);
		int bl = (int) ((c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * t);
		return (r << 16) | (g << 8) | bl;
	}

	/** Estelas de velocidad: 6 lineas finas a lo largo de la direccion del paso, orientadas hacia la camara. */
	private static int linhas(BufferBuilder b, Matrix4f pose, Vec3 cam, Inst it, float age) {
		// Fades in over age 0.15 to 0.4 and out over 1.4 to 2.6, holding 1 in between.
		double fade = smooth(0.15, 0.4, age) * (1.0 - smooth(1.4, 2.6, age));
		if (fade <= 0.003) {
			return 0;
		}
		Vec3 dir = it.dir;
		Vec3 side = dir.m_82537_(UP);
		// When dir is nearly parallel to UP the first side vector is too small, so the X axis is
		// used instead.
		if (side.m_82556_() < 1.0E-4) {
			side = dir.m_82537_(new Vec3(1, 0, 0));
		}
		Vec3 right = side.m_82541_();
		Vec3 up = right.m_82537_(dir).m_82541_();
		Vec3 chest = it.pe.m_82520_(0, 0.9 * it.s, 0);
		int quads = 0;
		for (int k = 0; k < 6; k++) {
			double h0 = hash(k, it.sem, 7);
			double h1 = hash(k, it.sem, 8);
			Vec3 origin;
			if (it.voo) {
				// en vuelo: repartidas en un anillo alrededor del pecho
				double ang = h0 * Math.PI * 2.0;
				double rad = (0.15 + 0.45 * h1) * it.s;
				origin = chest.m_82549_(right.m_82490_(Math.cos(ang) * rad)).m_82549_(up.m_82490_(Math.sin(ang) * rad));
			} else {
				// en suelo: repartidas a lo alto del cuerpo
				origin = it.pe.m_82520_(0, it.s * (0.15 + 1.55 * h0), 0).m_82549_(right.m_82490_((h1 - 0.5) * 0.3 * it.s));
			}
			// Trails span the dash distance plus 1.1, start 0.3 behind the origin, and each line
			// starts 0.05 later than the one before.
			double len = it.dist + 1.1;
			double t = age - 0.05 * k;
			// Head runs out over 0.9 while tail follows over 0.35 to 2.2, so the line grows then
			// shrinks; e.g. at t = 0.45 with dist 2, head = -0.3 + 3.1 * 0.875 ≈ 2.41 while tail
			// is about -0.27.
			double head = -0.3 + len * easeOut(t / 0.9);
			double tail = -0.3 + len * smooth(0.35, 2.2, t);
			// Skips lines shorter than 0.05, including negative t, where head and tail both sit at
			// -0.3.
			if (head - tail < 0.05) {
				continue;
			}
			double width = 0.022 * it.s;
			double alpha = 0.62 * fade * (0.65 + 0.35 * h1);
			int segs = 8;
			for (int j = 0; j < segs; j++) {
				// huecos aleatorios en la linea
				if (hash(k, j, it.sem + 31) < 0.12) {
					continue;
				}
				double u0 = (double) j / segs;
				double u1 = (double) (j + 1) / segs;
				Vec3 p0 = origin.m_82549_(dir.m_82490_(tail + (head - tail) * u0));
				Vec3 p1 = origin.m_82549_(dir.m_82490_(tail + (head - tail) * u1));
				// Widens each segment across both dir and the view ray so the ribbon faces the
				// camera; segments seen end-on are skipped.
				Vec3 n = dir.m_82537_(p0.m_82546_(cam));
				if (n.m_82556_() < 1.0E-8) {
					continue;
				}
				Vec3 half = n.m_82541_().m_82490_(width * 0.5);
				// Alpha is 0 at both ends of a line and peaks at its middle, u = 0.5.
				double a0 = alpha * Math.pow(Math.sin(Math.PI * u0), 0.6);
				double a1 = alpha * Math.pow(Math.sin(Math.PI * u1), 0.6);
				int rgb = 15660024;
				vertex(b, pose, cam, p0.m_82546_(half), rgb, a0);
				vertex(b, pose, cam, p0.m_82549_(half), rgb, a0);
				vertex(b, pose, cam, p1.m_82549_(half), rgb, a1);
				vertex(b, pose, cam, p1.m_82546_(half), rgb, a1);
				quads++;
			}
		}
		return quads;
	}

	/**
	 * Arco dentado en el plano (axisA, axisB) alrededor de center: borde interior transparente,
	 * franja media y borde exterior con dientes; se eleva a lo largo de lift con el recorrido.
	 */
	private static int arco(BufferBuilder b, Matrix4f pose, Vec3 cam, Vec3 center, Vec3 axisA, Vec3 axisB, Vec3 lift,
			double radius, double halfSpan, double rot, double head, double tail, double alpha, double rise, int seed) {
		// 85 samples along the arc, five per tooth; the arrays hold n + 1 points so neighbours
		// form n strips.
		int teeth = 17;
		int n = teeth * 5;
		int quads = 0;
		Vec3[] inner = new Vec3[n + 1];
		Vec3[] middle = new Vec3[n + 1];
		Vec3[] outer = new Vec3[n + 1];
		double[] al = new double[n + 1];
		for (int j = 0; j <= n; j++) {
			double u = (double) j / n;
			// w limits the arc to [tail, head]: rising over 0.14 after tail, falling over the last
			// 0.05 before head, zero outside.
			double w = smooth(tail, tail + 0.14, u) * smooth(head, head - 0.05, u);
			if (u > head || u < tail) {
				w = 0.0;
			}
			double ang = -halfSpan + 2.0 * halfSpan * u + rot;
			double bell = Math.pow(Math.sin(Math.PI * u), 0.7);
			double tu = u * teeth;
			double frac = tu - Math.floor(tu);
			int tooth = (int) Math.floor(tu);
			// Each tooth climbs over the first 80 percent of its span and drops over the last 20,
			// e.g. frac 0.4 gives 0.5^1.6 ≈ 0.33.
			double saw = Math.pow(frac < 0.8 ? frac / 0.8 : (1.0 - frac) / 0.2, 1.6);
			double amp = 0.3 + 0.7 * hash(tooth, seed, 41);
			// As tail grows, more teeth fall under this threshold and shrink to 35 percent, so the
			// edge flattens as the arc fades.
			if (hash(tooth, seed, 42) < tail * 0.9) {
				amp *= 0.35;
			}
			// The outer radius bulges by up to 32 percent at the teeth, and the inner radius pulls
			// in by up to 40 percent mid-arc, where bell peaks.
			double rOut = radius * (1.0 + 0.32 * saw * amp * bell);
			double rIn = radius * (1.0 - 0.4 * bell);
			Vec3 radial = axisA.m_82490_(Math.cos(ang)).m_82549_(axisB.m_82490_(Math.sin(ang)));
			// Samples past u = 0.3 rise along lift, up to the full rise at the arc's end.
			Vec3 c = center.m_82549_(lift.m_82490_(rise * smooth(0.3, 1.0, u)));
			inner[j] = c.m_82549_(radial.m_82490_(rIn));
			middle[j] = c.m_82549_(radial.m_82490_(rIn + 0.55 * (rOut - rIn)));
			outer[j] = c.m_82549_(radial.m_82490_(rOut));
			al[j] = 0.85 * alpha * w * (0.35 + 0.65 * bell);
		}
		int cBase = 9872050;
		int cMid = mixc(9872050, 16185852, 0.62);
		int cEdge = 16185852;
		for (int j = 0; j < n; j++) {
			if (al[j] <= 0.003 && al[j + 1] <= 0.003) {
				continue;
			}
			// Two quads per step: inner to middle, which is fully transparent at the inner edge,
			// and middle to outer at full alpha.
			vertex(b, pose, cam, inner[j], cBase, 0.0);
			vertex(b, pose, cam, middle[j], cMid, al[j] * 0.38);
			vertex(b, pose, cam, middle[j + 1], cMid, al[j + 1] * 0.38);
			vertex(b, pose, cam, inner[j + 1], cBase, 0.0);
			vertex(b, pose, cam, middle[j], cMid, al[j] * 0.38);
			vertex(b, pose, cam, outer[j], cEdge, al[j]);
			vertex(b, pose, cam, outer[j + 1], cEdge, al[j + 1]);
			vertex(b, pose, cam, middle[j + 1], cMid, al[j + 1] * 0.38);
			quads += 2;
		}
		return quads;
	}

	/** Suelo: dos arcos horizontales a ras de los pies, abiertos hacia atras del paso. */
	private static int impulso(BufferBuilder b, Matrix4f pose, Vec3 cam, Inst it, float age) {
		if (age > 7.5) {
			return 0;
		}
		// Only the horizontal part of dir counts, so a vertical dash yields no ground arcs.
		Vec3 fh = new Vec3(it.dir.f_82479_, 0, it.dir.f_82481_);
		if (fh.m_82556_() < 1.0E-4) {
			return 0;
		}
		fh = fh.m_82541_();
		Vec3 backV = fh.m_82490_(-1.0);
		Vec3 perp = backV.m_82537_(UP).m_82541_();
		double R = it.s;
		Vec3 feet = it.pe.m_82549_(fh.m_82490_(-0.15 * R)).m_82520_(0, 0.03, 0);
		double e = smooth(0.0, 0.2, age) * (1.0 - smooth(5.0, 7.5, age));
		// por arco: escala, retardo, alfa, desfase angular
		double[][] arcs = {{1.0, 0.0, 1.0, 0.0}, {0.62, 0.5, 0.55, 0.9}};
		int total = 0;
		for (double[] arc : arcs) {
			double t = age - arc[1];
			if (t < 0.0) {
				continue;
			}
			// Radius grows from 0.48 R to 1.32 R over 4 units of t; the second arc is 0.62 times
			// that and starts 0.5 later.
			double grow = easeOut(t / 4.0);
			double radius = R * (0.48 + 0.84 * grow) * arc[0];
			double rot = Math.toRadians(85.0) * easeOut(t / 7.0) + arc[3];
			// Head sweeps out by t = 1.3 and tail wipes over 2.2 to 6.8; the seeds differ per arc
			// through the scale term, 10 and 6.
			total += arco(b, pose, cam, feet, backV, perp, UP, radius, Math.toRadians(118.0), rot, easeOut(t / 1.3),
					smooth(2.2, 6.8, t), e * arc[2], 0.52 * R * grow, it.sem + (int) (arc[0] * 10.0));
		}
		return total;
	}

	/** Vuelo: dos arcos perpendiculares a la direccion, detras del pecho, que se desplazan hacia atras. */
	private static int sopro(BufferBuilder b, Matrix4f pose, Vec3 cam, Inst it, float age) {
		if (age > 6.5) {
			return 0;
		}
		Vec3 dir = it.dir;
		Vec3 side = dir.m_82537_(UP);
		if (side.m_82556_() < 1.0E-4) {
			side = dir.m_82537_(new Vec3(1, 0, 0));
		}
		Vec3 right = side.m_82541_();
		Vec3 up = right.m_82537_(dir).m_82541_();
		double R = it.s;
		// Centre sits at chest height, 0.2 R behind along dir; lift points backwards so the arcs
		// drift behind the body.
		Vec3 origin = it.pe.m_82520_(0, 0.9 * R, 0).m_82549_(dir.m_82490_(-0.2 * R));
		double e = smooth(0.0, 0.2, age) * (1.0 - smooth(4.0, 6.5, age));
		// por arco: escala, retardo, alfa, desfase angular
		double[][] arcs = {{1.0, 0.0, 1.0, 0.0}, {0.6, 0.4, 0.5, 1.2}};
		int total = 0;
		for (double[] arc : arcs) {
			double t = age - arc[1];
			if (t < 0.0) {
				continue;
			}
			double grow = easeOut(t / 3.5);
			// Radius grows from 0.3 R to 0.75 R; the extra 50 in the seed keeps these teeth unlike
			// the ground arcs for the same sem.
			double radius = R * (0.3 + 0.45 * grow) * arc[0];
			double rot = Math.toRadians(100.0) * easeOut(t / 6.0) + arc[3];
			total += arco(b, pose, cam, origin, up, right, dir.m_82490_(-1.0), radius, Math.toRadians(130.0), rot,
					easeOut(t / 1.1), smooth(1.8, 5.8, t), e * arc[2], 0.35 * R * grow,
					it.sem + 50 + (int) (arc[0] * 10.0));
		}
		return total;
	}

	/**
	 * Declared last but initialised with the class, before any method runs.
	 */
	private static final Vec3 UP = new Vec3(0, 1, 0);
}
