/*
 * Draws a ground-hugging overlay and a ring of hexagonal crystals around the player, once ativo()
 * allows it, at the stage after translucent blocks. The first active frame fixes origem at the
 * player's block. montar then builds, possibly across several frames under a time budget, one
 * static buffer of exposed block faces within a 48-block disc near the floor, and cristais
 * scatters crystal points on the floor tops it found. Each later frame, desenhar draws that buffer
 * with the GEADA shader and the crystals with CRISTAL. All state is static and shared, and limpar
 * resets it when the instance key changes or the effect turns off.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ScopedModelView;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmArenaGeada {

	private AmArenaGeada() {}

	/**
	 * Key of the form bloco@blocoMs for the built geometry; a different key triggers limpar and a
	 * rebuild.
	 */
	static String instancia = "";
	/**
	 * Null while nothing is captured; once set, every vertex and crystal coordinate is relative to
	 * this block.
	 */
	static BlockPos origem;
	/**
	 * Camera position when origem was captured; cristais uses it to orient the crystal-free strip.
	 */
	static Vec3 camNaMontagem;

	static VertexBuffer casaco;
	/**
	 * Progress index into the (2*RAIO+1)^2 column grid; 0 means no build is in progress, otherwise
	 * montar resumes from here.
	 */
	static int coluna;

	static BufferBuilder bb;

	/**
	 * Each entry is {x, floor top y, z, scale, tilt, yaw, prism count 1..3, seed in [0,1)},
	 * relative to origem.
	 */
	static final List<double[]> PONTOS = new ArrayList<>();

	/**
	 * Centres of the floor-level top faces found by montar, as {x, y, z}.
	 */
	static final List<double[]> TOPOS = new ArrayList<>();
	static final int RAIO = 48;

	static void limpar() {
		if (casaco != null) casaco.close();
		casaco = null;
		origem = null;
		instancia = "";
		coluna = 0;
		PONTOS.clear();
		TOPOS.clear();
		// Closes out whatever batch bb still holds, so the next montar with coluna 0 can open a
		// fresh one.
		if (bb != null && bb.m_85732_()) bb.m_231175_().m_231200_();
	}

	static boolean ativo() {
		if (!AmArena.LIGADO || !AmMundo.LIGADO) return false;
		// Bit 0x200 of auditDesligar switches off this effect alone.
		if ((AmMundo.auditDesligar & 0x200) != 0) return false;
		if (AmArena.shaderPack()) return false;
		if (!AmCliente.ativo() || !"geada".equals(AmCliente.bloco())) return false;
		if (AmCliente.palco() != null) return false;
		return AmCliente.temCurva("gelo.chao");
	}

	@SubscribeEvent
	public static void estagio(RenderLevelStageEvent evento) {
		if (evento.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null) return;
		try {
			// A failure inside the shader-pack check is ignored, so the overlay still draws;
			// during a shadow pass nothing is drawn.
			if (IrisCompat.isRenderingShadowPass()) return;
		} catch (RuntimeException | LinkageError ignorado) {
		}
		try {
			if (!ativo()) {
				// Turning off frees state only if something was captured, so idle frames stay
				// cheap.
				if (origem != null) limpar();
				return;
			}
			double vg = AmCliente.curva("gelo.chao", 0);
			double derr = AmMundo.clamp(AmCliente.curva("gelo.derrete", 0), 0, 1);
			String inst = AmCliente.bloco() + "@" + AmCliente.blocoMs();
			if (!inst.equals(instancia)) {
				limpar();
				instancia = inst;
			}
			// Capture waits until gelo.chao exceeds 0.001; once origem exists, building continues
			// even if the value drops again.
			if (vg <= 0.001 && origem == null) return;
			if (origem == null) {
				origem = mc.f_91074_.m_20183_();
				camNaMontagem = evento.getCamera().m_90583_();
			}
			if (casaco == null) {
				// Budget is 3 ms; an unfinished build leaves casaco null, so this frame draws
				// nothing and the next frame resumes.
				montar(mc.f_91073_, 3_000_000L);
				if (casaco == null) return;
			}
			// The buffer is kept but not drawn while the curve is near zero or the melt is nearly
			// complete.
			if (vg <= 0.001 || derr >= 0.999) return;
			double surto = 0;
			// Strongest recent surge: force times exp(-4*age); for force 1 and age 0.25, that
			// gives e^-1 ≈ 0.37.
			for (AmCliente.EvAtivo a : AmCliente.eventos("surto", 0.6))
				surto = Math.max(surto, a.e().num("forca", 1) * Math.exp(-a.idade() * 4));
			desenhar(evento, vg, AmCliente.curva("gelo.altura", 0), derr, surto, AmCliente.tBloco());
		} catch (RuntimeException | LinkageError falha) {
			// Logs the first failure and then every 200th one, so a persistent error does not
			// flood the log.
			if (AmArena.avisos++ % 200 == 0) AmCliente.LOG.warn("[Amanhecer] arena: a geada falhou: {}", falha.toString());
		} finally {
			// Runs after every path, including early returns inside the try.
			ChampionsBlend.restoreVanillaCache();
		}
	}

	static void montar(ClientLevel level, long orcamentoNs) {
		if (bb == null) bb = new BufferBuilder(65536);
		// A fresh build opens a new QUADS batch; a resumed build keeps appending to the open one.
		if (coluna == 0) {
			if (bb.m_85732_()) bb.m_231175_().m_231200_();
			bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_166851_);
			TOPOS.clear();
		}
		long ate = System.nanoTime() + orcamentoNs;
		final int lado = RAIO * 2 + 1;
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();
		while (coluna < lado * lado) {
			// Row-major walk: lado is 97, so coluna 0 gives dx=-48, dz=-48 and coluna 97 gives
			// dx=-48, dz=-47; corners outside the radius-48 circle are skipped.
			int dx = (coluna % lado) - RAIO;
			int dz = (coluna / lado) - RAIO;
			coluna++;
			if (dx * dx + dz * dz > RAIO * RAIO) continue;
			int chao = Integer.MIN_VALUE;
			// The floor is the highest dy, from 14 down to -10 relative to origem, where the block
			// passes both tests and the block above fails either one; columns without such a block
			// get no geometry.
			for (int dy = 14; dy >= -10; dy--) {
				m.m_122178_(origem.m_123341_() + dx, origem.m_123342_() + dy, origem.m_123343_() + dz);
				BlockState s = level.m_8055_(m);
				if (s.m_60795_() || s.m_60812_(level, m).m_83281_()) continue;
				BlockState cima = level.m_8055_(n.m_122178_(m.m_123341_(), m.m_123342_() + 1, m.m_123343_()));
				if (cima.m_60795_() || cima.m_60812_(level, n).m_83281_()) {
					chao = dy;
					break;
				}
			}
			if (chao == Integer.MIN_VALUE) continue;
			// Covers up to six layers from the floor, each using its shape's bounding box in
			// origin-relative coordinates.
			for (int y = chao; y <= chao + 5; y++) {
				m.m_122178_(origem.m_123341_() + dx, origem.m_123342_() + y, origem.m_123343_() + dz);
				BlockState s = level.m_8055_(m);
				if (s.m_60795_()) continue;
				VoxelShape forma = s.m_60808_(level, m);
				if (forma.m_83281_()) continue;
				AABB ax = forma.m_83215_();
				float x0 = (float) (dx + ax.f_82288_), y0 = (float) (y + ax.f_82289_), z0 = (float) (dz + ax.f_82290_);
				float x1 = (float) (dx + ax.f_82291_), y1 = (float) (y + ax.f_82292_), z1 = (float) (dz + ax.f_82293_);
				BlockState cima = level.m_8055_(n.m_122178_(m.m_123341_(), m.m_123342_() + 1, m.m_123343_()));
				boolean sobreAberto = cima.m_60795_() || !cima.m_60804_(level, n);
				if (sobreAberto) {
					quad(x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0);
					// Only the floor layer's top becomes a crystal site, at the centre of its top
					// face.
					if (y == chao) TOPOS.add(new double[]{(x0 + x1) / 2f, y1, (z0 + z1) / 2f});
				}
				int[][] direcoes = {{1,0},{-1,0},{0,1},{0,-1}};
				// Adds a side face only where the horizontal neighbour is open, so faces buried
				// between blocks are not emitted.
				for (int[] d : direcoes) {
					BlockState v = level.m_8055_(n.m_122178_(m.m_123341_() + d[0], m.m_123342_(), m.m_123343_() + d[1]));
					if (v.m_60795_() || !v.m_60804_(level, n)) {
						if (d[0] == 1) quad(x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1, 0, 0);
						else if (d[0] == -1) quad(x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0);
						else if (d[1] == 1) quad(x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, 0, 0, 1);
						else quad(x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0, 0, -1);
					}
				}
			}
			// The clock is checked every 32 columns; returning leaves coluna and the open batch
			// for the next call.
			if ((coluna & 31) == 0 && System.nanoTime() > ate) return;
		}
		BufferBuilder.RenderedBuffer rb = bb.m_231175_();
		coluna = 0;
		// When the finished batch is reported as holding nothing, origem is cleared too, so the
		// next active frame recaptures the player's position.
		if (rb.m_231199_()) {
			rb.m_231200_();
			casaco = null;
			origem = null;
			return;
		}
		casaco = new VertexBuffer(VertexBuffer.Usage.STATIC);
		casaco.m_85921_();
		casaco.m_231221_(rb);
		VertexBuffer.m_85931_();
		// Crystals are recomputed on every completed build because they depend on the TOPOS just
		// gathered.
		cristais();
	}

	static void quad(float ax, float ay, float az, float bx, float by, float bz,
			float cx, float cy, float cz, float dx, float dy, float dz, float nx, float ny, float nz) {
		// All four vertices are white and share the face normal; the a-b-c-d order defines the
		// quad.
		bb.m_5483_(ax, ay, az).m_85950_(1, 1, 1, 1).m_5601_(nx, ny, nz).m_5752_();
		bb.m_5483_(bx, by, bz).m_85950_(1, 1, 1, 1).m_5601_(nx, ny, nz).m_5752_();
		bb.m_5483_(cx, cy, cz).m_85950_(1, 1, 1, 1).m_5601_(nx, ny, nz).m_5752_();
		bb.m_5483_(dx, dy, dz).m_85950_(1, 1, 1, 1).m_5601_(nx, ny, nz).m_5752_();
	}

	static void cristais() {
		PONTOS.clear();
		if (TOPOS.isEmpty()) return;
		// Unit horizontal direction from the origin block's centre to the camera at capture; the
		// 1e-6 floor avoids dividing by zero when they coincide.
		double fx = camNaMontagem.f_82479_ - (origem.m_123341_() + 0.5);
		double fz = camNaMontagem.f_82481_ - (origem.m_123343_() + 0.5);
		double fl = Math.max(1.0e-6, Math.hypot(fx, fz));
		fx /= fl;
		fz /= fl;
		Map<Long, double[]> grade = new HashMap<>();
		// Half-block grid key, round(2x)*100003 + round(2z); when two tops share a cell, the
		// higher one wins.
		for (double[] t : TOPOS)
			grade.merge(Math.round(t[0] * 2) * 100003L + Math.round(t[2] * 2), t,
					(antes, depois) -> antes[1] >= depois[1] ? antes : depois);
		// A fixed seed gives the same layout on every build at the same place.
		AmMotor.Mulberry rng = new AmMotor.Mulberry(28186L);
		// Up to 1400 tries yield at most 240 points, and radius r lies in [6, 34).
		for (int i = 0; i < 1400 && PONTOS.size() < 240; i++) {
			double a = rng.proximo() * Math.PI * 2;
			double r = 6 + Math.pow(rng.proximo(), 0.8) * 28;
			double x = Math.cos(a) * r + 0.5, z = Math.sin(a) * r + 0.5;
			double longo = x * fx + z * fz;
			double lat = -x * fz + z * fx;
			double esc = 0.22 + Math.pow(rng.proximo(), 2.2) * 0.75;
			double inc = (rng.proximo() - 0.5) * 0.9;
			double yaw = rng.proximo() * 6.28;
			double nn = 1 + Math.floor(rng.proximo() * 3);
			double sem = rng.proximo();
			// Skips the strip within 9 blocks sideways that extends from 2.5 blocks behind the
			// origin toward the camera side. All random draws come before this test, so the
			// sequence stays aligned.
			if (longo > -2.5 && Math.abs(lat) < 9) continue;
			// A point survives only if a floor top exists in its half-block cell, and it takes
			// that top's height.
			double[] t = grade.get(Math.round(x * 2) * 100003L + Math.round(z * 2));
			if (t != null) PONTOS.add(new double[]{x, t[1], z, esc, inc, yaw, nn, sem});
		}
	}

	static void desenhar(RenderLevelStageEvent evento, double vg, double alt, double derr, double surto, double t) {
		ShaderInstance shader = AmArenaGl.GEADA;
		ShaderInstance shaderCristal = AmArenaGl.CRISTAL;
		if (shader == null) return;

		Vec3 cam = evento.getCamera().m_90583_();
		// Rotation-only view matrix; the translation below moves the origin-relative geometry into
		// camera space.
		Matrix4f vista = new Matrix4f().set(new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert());
		Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
		Matrix4f mv = new Matrix4f(vista).translate(
				(float) (origem.m_123341_() - cam.f_82479_),
				(float) (origem.m_123342_() - cam.f_82480_),
				(float) (origem.m_123343_() - cam.f_82481_));

		// Radius shrinks as gelo.chao rises: 0.5 gives 17, and 1 gives 0.
		double raioF = 34.0 * (1 - AmMundo.clamp(vg, 0, 1));

		float camx = (float) (cam.f_82479_ - origem.m_123341_());
		float camy = (float) (cam.f_82480_ - origem.m_123342_());
		float camz = (float) (cam.f_82481_ - origem.m_123343_());
		AmArenaGl.u(shader, "Raio", (float) raioF);
		AmArenaGl.u(shader, "Alt", (float) alt);
		AmArenaGl.u(shader, "Derr", (float) derr);
		AmArenaGl.u(shader, "Surto", (float) surto);
		// Time is wrapped at 3600 so float precision stays usable.
		AmArenaGl.u(shader, "Tempo", (float) (t % 3600));
		AmArenaGl.u(shader, "Cam", camx, camy, camz);
		AmArenaGl.u(shader, "Centro", 0.5f, 0, 0.5f);

		RenderSystem.setShader(() -> shader);
		ChampionsBlend.translucent(() -> shader);
		RenderSystem.enableDepthTest();
		// GL_LEQUAL
		RenderSystem.depthFunc(515);
		RenderSystem.depthMask(false);
		RenderSystem.enablePolygonOffset();
		RenderSystem.polygonOffset(-2, -2);
		RenderSystem.disableCull();
		try {
			casaco.m_85921_();
			casaco.m_253207_(mv, proj, shader);
			VertexBuffer.m_85931_();
		} finally {
			RenderSystem.polygonOffset(0, 0);
			RenderSystem.disablePolygonOffset();
		}

		if (shaderCristal != null && !PONTOS.isEmpty()) {
			BufferBuilder b = Tesselator.m_85913_().m_85915_();
			b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_166851_);
			int n = 0;
			double[] rot = new double[9];
			for (double[] pt : PONTOS) {
				double d = Math.hypot(pt[0] - 0.5, pt[2] - 0.5);
				// A crystal appears only once it lies beyond the radius and grows over the next 5
				// blocks; for d=20 and raioF=17, atras=3 and u=0.6.
				double atras = d - raioF;
				if (atras <= 0) continue;
				double u = AmMundo.clamp(atras / 5.0, 0, 1);
				double cresce = AmMundo.eout(u) * (1 + 0.12 * Math.sin(Math.PI * u));
				// Each crystal fades as derr goes from 0.6 times its seed up through the next 0.4,
				// so melting is staggered.
				double some = 1 - AmMundo.ss(0, 1, (derr - pt[7] * 0.6) / 0.4);
				double k = cresce * some;
				if (k < 0.02) continue;
				// Each point draws 1 to 3 prisms, capped at 240 prisms in total.
				for (int j = 0; j < (int) pt[6] && n < 240; j++, n++) {
					// Seeded from the point's seed and j, so each prism keeps the same jitter
					// every frame.
					AmMotor.Mulberry rr = new AmMotor.Mulberry(Math.round(pt[7] * 1_000_000) + j * 7L);
					double esc = pt[3] * (0.55 + rr.proximo() * 0.6) * k;
					AmArenaPedras.euler(pt[4] + (rr.proximo() - 0.5) * 0.9, pt[5] + j * 2.1, (rr.proximo() - 0.5) * 0.9, rot);
					double sx = esc * 0.42, sy = esc * (1.1 + rr.proximo() * 1.4);
					double px = pt[0] + (rr.proximo() - 0.5) * 0.5, py = pt[1] - 0.05, pz = pt[2] + (rr.proximo() - 0.5) * 0.5;
					prisma(b, rot, px, py, pz, sx, sy);
				}
			}
			if (n > 0) {
				AmArenaGl.u(shaderCristal, "Cam", camx, camy, camz);
				AmArenaGl.u(shaderCristal, "Surto", (float) surto);
				AmArenaGl.u(shaderCristal, "Tempo", (float) (t % 3600));
				RenderSystem.setShader(() -> shaderCristal);
				ChampionsBlend.translucent(() -> shaderCristal);
				// Crystals write depth, unlike the overlay, so they hide geometry behind them.
				RenderSystem.depthMask(true);
				try (ScopedModelView sv = new ScopedModelView(mv)) {
					BufferUploader.m_231202_(b.m_231175_());
				}
			} else {
				// With no triangles emitted, the batch is closed without drawing.
				b.m_231175_().m_231200_();
			}
		}

		// Restores the cull and depth-mask state changed above.
		RenderSystem.enableCull();
		RenderSystem.depthMask(true);
	}

	/**
	 * Hexagonal prism with a 0.75 base radius at height 0, a radius of 1 at height 1, and an apex
	 * at 1.45, giving 18 triangles; the local shape is scaled by sx horizontally and sy
	 * vertically.
	 */
	static void prisma(BufferBuilder b, double[] rot, double px, double py, double pz, double sx, double sy) {
		final int lados = 6;
		double[][] base = new double[lados][], topo = new double[lados][];
		for (int i = 0; i < lados; i++) {
			double a = i / (double) lados * Math.PI * 2;
			base[i] = new double[]{Math.cos(a) * 0.75, 0, Math.sin(a) * 0.75};
			topo[i] = new double[]{Math.cos(a), 1, Math.sin(a)};
		}
		double[] ponta = {0, 1.45, 0};
		for (int i = 0; i < lados; i++) {
			int j = (i + 1) % lados;
			tri(b, rot, px, py, pz, sx, sy, base[i], base[j], topo[j]);
			tri(b, rot, px, py, pz, sx, sy, base[i], topo[j], topo[i]);
			tri(b, rot, px, py, pz, sx, sy, topo[i], topo[j], ponta);
		}
	}

	/**
	 * Scales each local vertex, applies rot as a row-major 3x3 matrix, and offsets it by p. The
	 * flat normal is the normalized cross product of two edges, with a 1e-9 floor for degenerate
	 * triangles.
	 */
	static void tri(BufferBuilder b, double[] rot, double px, double py, double pz, double sx, double sy, double[]... v) {
		double[][] w = new double[3][];
		for (int i = 0; i < 3; i++) {
			double lx = v[i][0] * sx, ly = v[i][1] * sy, lz = v[i][2] * sx;
			w[i] = new double[]{px + rot[0] * lx + rot[1] * ly + rot[2] * lz,
					py + rot[3] * lx + rot[4] * ly + rot[5] * lz,
					pz + rot[6] * lx + rot[7] * ly + rot[8] * lz};
		}
		double ax = w[1][0] - w[0][0], ay = w[1][1] - w[0][1], az = w[1][2] - w[0][2];
		double bx = w[2][0] - w[0][0], by = w[2][1] - w[0][1], bz = w[2][2] - w[0][2];
		double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
		double nl = Math.max(1.0e-9, Math.sqrt(nx * nx + ny * ny + nz * nz));
		for (double[] p : w)
			b.m_5483_((float) p[0], (float) p[1], (float) p[2]).m_85950_(1, 1, 1, 1)
					.m_5601_((float) (nx / nl), (float) (ny / nl), (float) (nz / nl)).m_5752_();
	}
}
