/*
 * Client-side effects for the "iai" style: it decides per entity whether the blade sits at the
 * hand or the waist, records a Boca point from skeleton bones each frame, and keeps a pool of
 * eight strips built from scene points. ossos refreshes BOCAS so that evento and fxCena can place
 * flashes, rings and sparks there. fita fills a strip, quadro advances its timer, desenhar draws
 * it, and "iai_rajada" moves live strips into a fade that ends after 420 ms. reiniciar drops all
 * strips and points.
 */
package com.dragonminez.champions.armas.cliente.fx;

import com.dragonminez.champions.armas.cliente.ArmasCorpo;
import com.dragonminez.champions.armas.cliente.ArmasCtx;
import com.dragonminez.champions.armas.cliente.ArmasEv;
import com.dragonminez.champions.armas.cliente.cena.ArmasCenaCliente;
import com.dragonminez.champions.armas.fluxo.cliente.ArmasFluxoCliente;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class FxIai {

	public static final int BAINHA_NADA = 0, BAINHA_MAO = 1, BAINHA_CINTURA = 2;

	private FxIai() {
	}

	/**
	 * Style and clip come from the scene when it knows the entity, otherwise from the ArmasCtx
	 * body. A missing body or any style other than "iai" gives BAINHA_NADA. A clip from
	 * ArmasFluxoCliente overrides both sources; a naMao clip gives BAINHA_MAO, any other clip or
	 * null gives BAINHA_CINTURA.
	 */
	public static int bainha(int entidade) {
		String estilo;
		String clipe;
		String estiloEnt = ArmasCenaCliente.estiloDe(entidade);
		if (estiloEnt != null) {
			estilo = estiloEnt;
			clipe = ArmasCenaCliente.clipeDe(entidade);
		} else {
			ArmasCtx ctx = ArmasCtx.get();
			ArmasCorpo corpo = ctx.corpo(entidade);
			if (corpo == null) return BAINHA_NADA;
			estilo = ctx.estiloDe(corpo);
			clipe = corpo.clipeVis;
		}
		if (!"iai".equals(estilo)) return BAINHA_NADA;

		Minecraft mc = Minecraft.m_91087_();
		// Without a client world no flow clip is looked up, so the scene or body clip stands.
		Entity ent = mc.f_91073_ != null ? mc.f_91073_.m_6815_(entidade) : null;
		String clipeFluxo = ent != null ? ArmasFluxoCliente.clipe(ent) : null;
		if (clipeFluxo != null) clipe = clipeFluxo;

		return clipe != null && naMao(clipe) ? BAINHA_MAO : BAINHA_CINTURA;
	}

	static boolean naMao(String clipe) {
		return clipe.startsWith("armas.iai.")
				|| clipe.startsWith("armas.fluxo.katana.")
				|| clipe.startsWith("armas.agarrao.katana.")
				|| clipe.startsWith("armas.trava.katana.");
	}

	/**
	 * x,y,z is the point offset along the bone's local z by FxDados.saya()[0]; wx,wy,wz is the
	 * waist bone origin; quadro is the frame of the last write, -1 before any.
	 */
	static final class Boca {
		double x, y, z, wx, wy, wz;
		long quadro = -1;
	}

	private static final Int2ObjectOpenHashMap<Boca> BOCAS = new Int2ObjectOpenHashMap<>();

	/**
	 * Scratch objects shared by every call, so their uses must not interleave.
	 */
	private static final Matrix4f M = new Matrix4f(), REL = new Matrix4f();
	private static final float[] REL_ARR = new float[16];
	private static final Vector3f V = new Vector3f();

	/**
	 * An entry is created before the bone check, so a body lacking the needed bone keeps a stale
	 * stamp that boca() rejects after 20 frames.
	 */
	static void ossos(ArmasCtx ctx) {
		for (ArmasCorpo corpo : ctx.corpos()) {
			int modo = bainha(corpo.entidade);
			if (modo == BAINHA_NADA) continue;
			FxOssos.Ossos ossos = FxOssos.ver(corpo.entidade);
			if (ossos == null) continue;

			Boca bc = BOCAS.get(corpo.entidade);
			if (bc == null) {
				bc = new Boca();
				BOCAS.put(corpo.entidade, bc);
			}

			if (modo == BAINHA_MAO && ossos.temEsquerda()) {
				M.set(ossos.esquerda);
			} else if (modo == BAINHA_CINTURA && ossos.temCintura()) {
				FxDados.relCintura(REL_ARR);
				M.set(ossos.cintura).mul(REL.set(REL_ARR));
			} else {
				continue;
			}

			// FxGl.VISTA_INV is applied before the bone matrix, then the camera position is added
			// to reach absolute coordinates.
			FxGl.VISTA_INV.mul(M, M);
			M.transformPosition(V.set(0f, 0f, FxDados.saya()[0]));
			bc.x = V.x + FxGl.camX; bc.y = V.y + FxGl.camY; bc.z = V.z + FxGl.camZ;
			// Without a waist bone, wx..wz keep their previous values.
			if (ossos.temCintura()) {
				M.set(FxGl.VISTA_INV).mul(ossos.cintura)
						.transformPosition(V.set(0f, 0f, 0f));
				bc.wx = V.x + FxGl.camX; bc.wy = V.y + FxGl.camY; bc.wz = V.z + FxGl.camZ;
			}
			bc.quadro = FxGl.quadroN;
		}
	}

	private static Boca boca(int e) {
		Boca k = BOCAS.get(e);
		// Fresh means stamped within 20 frames: written at frame 100, it is returned through frame
		// 119.
		return k != null && (FxGl.quadroN - k.quadro) < 20 ? k : null;
	}

	static final int MAX_LINHAS = 8, MAX_PTS = 24;

	/**
	 * pos keeps 12 doubles per slot, two crossed pairs of xyz vertices; t counts milliseconds
	 * within the current fase, 0 fading in and 1 fading out.
	 */
	static final class Fita {
		final double[] pts = new double[MAX_PTS * 3];
		final double[] pos = new double[MAX_PTS * 4 * 3];
		int n;
		boolean viva;
		double t;
		int fase;
	}

	static final Fita[] FITAS = new Fita[MAX_LINHAS];

	static {
		for (int i = 0; i < MAX_LINHAS; i++) FITAS[i] = new Fita();
	}

	static void fita(double[] pts, int n) {
		if (n < 2) return;
		// The first idle strip is taken; with all eight live, FITAS[0] is overwritten.
		Fita f = FITAS[0];
		for (Fita livre : FITAS) {
			if (!livre.viva) { f = livre; break; }
		}
		n = Math.min(MAX_PTS, n);
		System.arraycopy(pts, 0, f.pts, 0, n * 3);
		double larg = 0.035;
		// Each point gets two crossed segments (along u and v), 4 vertices of 3 coords
		for (int i = 0; i < MAX_PTS; i++) {
			// Slots past n-1 repeat the last point so all 24 are filled; j picks the segment (j-1,
			// j) giving direction, so point 0 borrows the first segment.
			int k = Math.min(i, n - 1);
			int j = Math.min(n - 1, Math.max(1, k));
			double ax = f.pts[(j - 1) * 3], ay = f.pts[(j - 1) * 3 + 1], az = f.pts[(j - 1) * 3 + 2];
			double dx = f.pts[j * 3] - ax, dy = f.pts[j * 3 + 1] - ay, dz = f.pts[j * 3 + 2] - az;
			double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (dl < 1e-9) dl = 1;
			dx /= dl; dy /= dl; dz /= dl;
			// u is the horizontal perpendicular of the direction; for a near-vertical direction it
			// falls back to the x axis. v is direction crossed with u.
			double ux = dz, uy = 0, uz = -dx, ul = Math.sqrt(ux * ux + uz * uz);
			if (ul < 1e-3) { ux = 1; uz = 0; ul = 1; }
			ux /= ul; uz /= ul;
			double vx = dy * uz - dz * uy, vy = dz * ux - dx * uz, vz = dx * uy - dy * ux;
			double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
			if (vl < 1e-9) vl = 1;
			vx /= vl; vy /= vl; vz /= vl;

			double px = f.pts[k * 3], py = f.pts[k * 3 + 1], pz = f.pts[k * 3 + 2];
			// Width tapers from larg in the middle to 35% at the ends: with n=5 and k=1,
			// 1-0.5*0.65 gives 0.675*0.035, about 0.0236.
			double amp = (1.0 - Math.abs(((double) k / (n - 1)) * 2.0 - 1.0) * 0.65) * larg;
			int off = i * 12;
			f.pos[off]     = px + ux * amp; f.pos[off + 1] = py + uy * amp; f.pos[off + 2] = pz + uz * amp;
			f.pos[off + 3] = px - ux * amp; f.pos[off + 4] = py - uy * amp; f.pos[off + 5] = pz - uz * amp;
			f.pos[off + 6]  = px + vx * amp; f.pos[off + 7]  = py + vy * amp; f.pos[off + 8]  = pz + vz * amp;
			f.pos[off + 9]  = px - vx * amp; f.pos[off + 10] = py - vy * amp; f.pos[off + 11] = pz - vz * amp;
		}
		f.n = n; f.viva = true; f.t = 0; f.fase = 0;
	}

	static void quadro(double dtMs) {
		for (Fita f : FITAS) {
			if (!f.viva) continue;
			f.t += dtMs;
			// Strips in fase 0 never expire here; only fase 1 ends, after 420 ms.
			if (f.fase == 1 && f.t >= 420) f.viva = false;
		}
	}

	static void desenhar() {
		boolean algum = false;
		for (Fita f : FITAS) algum |= f.viva;
		// Nothing is drawn when no strip is live or FxSprite.comecar refuses.
		if (!algum || !FxSprite.comecar(7, false)) return;
		for (Fita f : FITAS) {
			if (!f.viva) continue;
			float r = 1f, g = 1f, b = 1f, alpha;
			if (f.fase == 0) {
				// Fades in, reaching the 0.95 cap at 57 ms.
				alpha = (float) Math.min(0.95, f.t / 60.0);
			} else {
				double prog = f.t / 420.0;
				// The 1.4 factor keeps alpha above 1 until about 29% of the fade; at 210 ms it is
				// 0.7. The colour changes from 126 ms on.
				alpha = (float) Math.max(0.0, 1.4 * (1.0 - prog));
				if (prog >= 0.3) { r = 1f; g = 0.90588236f; b = 0.627451f; }
			}
			for (int i = 0; i + 1 < f.n; i++) {
				int o = i * 12, q = (i + 1) * 12;
				// s=0 joins the u pairs of neighbouring slots into a quad, s=6 the v pairs.
				for (int s = 0; s <= 6; s += 6) {
					FxSprite.quad(f.pos[o + s], f.pos[o + s + 1], f.pos[o + s + 2],
							f.pos[q + s], f.pos[q + s + 1], f.pos[q + s + 2],
							f.pos[q + s + 3], f.pos[q + s + 4], f.pos[q + s + 5],
							f.pos[o + s + 3], f.pos[o + s + 4], f.pos[o + s + 5],
							r, g, b, alpha);
				}
			}
		}
		FxSprite.terminar();
	}

	static void evento(ArmasCtx ctx, ArmasEv ev) {
		int id = ev.de;
		switch (ev.tipo) {
			case 29 -> {
				FxAfx.anel(ev.x, ev.y + 0.9, ev.z, 0xFFFFFF, 300, 0.9);
				FxAfx.clarao(ev.x, ev.y + 0.9, ev.z, 160, 0.8, 0, 0xFFFFFF, 0.7);
				// Uses ev.valor when positive, else 400, never below 120: valor 50 gives 120.
				ctx.dessatura((int) Math.max(120, ev.valor > 0 ? ev.valor : 400));
			}
			case 27 -> {
				// Types 27 and 44 need a fresh Boca for the source entity and do nothing without
				// one.
				Boca k = boca(id);
				if (k != null) {
					FxAfx.clarao(k.x, k.y, k.z, 140, 0.9, 0, 0xFFE08A, 0.9);
					FxAfx.faiscas(k.x, k.y, k.z, 6, 0.004, 0, 1.0, 0, 1.2, 2);
				}
			}
			case 44 -> {
				Boca k = boca(id);
				if (k != null) FxAfx.clarao(k.x, k.y, k.z, 200, 0.7, 0, 0xCFE8FF, 0.8);
			}
			default -> {
			}
		}
	}

	static void fxCena(ArmasCtx ctx, String id, JsonObject j, int atk, ArmasCenaCliente.Conversor paraMundo) {
		switch (id) {
			case "iai_estalo" -> {
				Boca k = boca(atk);
				if (k != null) {
					FxAfx.clarao(k.x, k.y, k.z, 220, 1.2, 0, 0xFFE08A, 1.0);
					FxAfx.anel(k.x, k.y, k.z, 0xFFE08A, 300, 0.6);
				}
			}
			case "iai_linha" -> {
				// A missing or non-array "linha", or no converter, gives 0 points, which fita
				// ignores.
				int n = pontos(j == null ? null : j.get("linha"), paraMundo);
				FxIai.fita(PTS, n);
			}
			case "iai_rajada" -> {
				for (Fita f : FITAS) {
					if (!f.viva) continue;
					f.fase = 1; f.t = 0;
					// Sparks at every third point: indices 0, 3, 6 and so on.
					for (int i = 0; i < f.n; i += 3) {
						FxAfx.faiscas(f.pts[i * 3], f.pts[i * 3 + 1], f.pts[i * 3 + 2],
								3, 0.006, 0, 1.0, 0, 3.1, 1);
					}
				}
				ctx.trauma(0.6f, ctx.participa(atk));
			}
			case "iai_parar" -> {
				Boca k = boca(atk);
				if (k != null) {
					FxAfx.anel(k.x, k.y, k.z, 0xFFFFFF, 520, 2.2);
					FxAfx.clarao(k.x, k.y, k.z, 180, 1.0, 0, 0xFFFFFF, 0.8);
				}
			}
			case "iai_posimagem" -> {
				Boca k = boca(atk);
				// Placed at the waist origin instead of the offset point.
				if (k != null) FxAfx.anel(k.wx, k.wy, k.wz, 0xDFE8FF, 260, 0.8);
			}
			default -> {
			}
		}
	}

	/**
	 * Filled by pontos and copied out at once by fita.
	 */
	private static final double[] PTS = new double[MAX_PTS * 3];

	private static int pontos(JsonElement el, ArmasCenaCliente.Conversor c) {
		if (el == null || !el.isJsonArray() || c == null) return 0;
		JsonArray arr = el.getAsJsonArray();
		int n = Math.min(MAX_PTS, arr.size());
		for (int i = 0; i < n; i++) {
			// Each entry must be an array of at least three numbers; Gson throws on other shapes.
			// Entries past 24 are skipped.
			JsonArray par = arr.get(i).getAsJsonArray();
			c.paraMundo(par.get(0).getAsDouble(), par.get(1).getAsDouble(), par.get(2).getAsDouble(),
					PTS, i * 3);
		}
		return n;
	}

	static void reiniciar() {
		for (Fita f : FITAS) f.viva = false;
		BOCAS.clear();
	}
}
