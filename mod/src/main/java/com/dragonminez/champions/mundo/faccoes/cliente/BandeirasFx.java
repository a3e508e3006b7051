/*
 * Keeps a client-side set of live flag objects and draws ground rings, arcs, sprites and puffs for
 * them in world coordinates, as an extra pass of the world FX renderer. ligar installs the
 * TIPO_CLIENTE callback that feeds each object into VIVOS and registers one instance of this class
 * with MundoFxRender. Each frame, ativo prunes the set and reports whether anything is left;
 * desenhar snapshots it, interpolates positions, culls by distance and routes each object to
 * ponto, capsula or marco by tipoObj. Those three draw through arco and tracejado, which build
 * point lists for the brush's glow and nucleo calls.
 */
package com.dragonminez.champions.mundo.faccoes.cliente;

import com.dragonminez.champions.bosses.cliente.fx.mundo.MundoFxRender;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.mundo.faccoes.BandeirasObjeto;
import com.dragonminez.champions.mundo.nucleo.BandeirasVisual;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;

/**
 * Pinta os efeitos das bandeiras em coordenada de mundo, pelo pincel do render de efeitos do
 * mundo: anéis, arcos, sprites e sopros por tipo de objeto.
 */
public final class BandeirasFx implements MundoFxRender.Extra {

	/**
	 * Weak keys let objects that nothing else references drop out without explicit removal;
	 * WeakHashMap is not thread-safe, so every access here synchronizes on VIVOS.
	 */
	private static final Set<BandeirasObjeto> VIVOS = Collections.newSetFromMap(new WeakHashMap<>());
	private static volatile boolean ligado;
	private static final double ALCANCE = 96.0;

	private BandeirasFx() {
	}

	/**
	 * The synchronized check of ligado makes repeat calls no-ops, so the callback is installed
	 * once and only one renderer is registered.
	 */
	static synchronized void ligar() {
		if (ligado) return;
		ligado = true;
		BandeirasObjeto.TIPO_CLIENTE = o -> { synchronized (VIVOS) { VIVOS.add(o); } };
		MundoFxRender.extraAposPack(new BandeirasFx());
	}

	@Override
	public boolean ativo(String dim) {
		synchronized (VIVOS) {
			// Drops objects for which m_213877_ is true, so a set holding only those reports
			// inactive.
			VIVOS.removeIf(BandeirasObjeto::m_213877_);
			return !VIVOS.isEmpty();
		}
	}

	@Override
	public void desenhar(PincelFx p, String dim, long agoraMs, float parcial) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return;

		BandeirasObjeto[] lista;
		// Copies under the lock so drawing runs without holding it while the callback may add
		// objects.
		synchronized (VIVOS) { lista = VIVOS.toArray(new BandeirasObjeto[0]); }

		double[] olho = p.olho();
		int n = 0;
		for (BandeirasObjeto o : lista) {
			if (o.m_213877_() || o.m_9236_() != mc.f_91073_) continue;
			// Linear blend by parcial: 0 gives the f_ field, 1 gives the method value, 0.5 the
			// midpoint.
			double x = o.f_19854_ + (o.m_20185_() - o.f_19854_) * parcial;
			double y = o.f_19855_ + (o.m_20186_() - o.f_19855_) * parcial;
			double z = o.f_19856_ + (o.m_20189_() - o.f_19856_) * parcial;
			double dx = x - olho[0], dy = y - olho[1], dz = z - olho[2];
			// Compares squared distance against 96² = 9216, avoiding a square root.
			if (dx * dx + dy * dy + dz * dz > ALCANCE * ALCANCE) continue;
			// Only in-range objects are counted; the 13th ends the whole frame, and since set
			// order is not by distance, which 12 get drawn is not the nearest.
			if (++n > 12) return; // no máximo 12 objetos por quadro
			double t = agoraMs / 1000.0;
			switch (o.tipoObj()) {
				case 1 -> ponto(p, o, x, y, z, t);
				case 2 -> capsula(p, o, x, y, z, t);
				// Any tipoObj other than 1 or 2 is drawn as a marker.
				default -> marco(p, o, x, y, z, t);
			}
		}
	}

	/** PONTO: anel do dono no chão + barra tracejada de progresso da captura. */
	private static void ponto(PincelFx p, BandeirasObjeto o, double x, double y, double z, double t) {
		int raio = Math.max(1, o.raio());
		float[] dono = BandeirasVisual.linear(BandeirasVisual.corBrilho(o.lado()));
		// Pulse swings between 0.5 and 1.0, scaling both ring and dash alpha.
		double pulso = 0.75 + 0.25 * Math.sin(t * 2.4);
		arco(p, x, y + 0.08, z, raio, 0, 1, dono, 0.08, 0.35 * pulso, false);
		double rb = 1.59375;
		double u = o.capturando() != 0 ? o.pct() / 100.0 : 0;
		// Dashes run from u to 1, covering only the uncaptured part; at 50% that is slots 18, 20 …
		// 34, nine dashes.
		tracejado(p, x, y + 0.30, z, rb, u, 1, dono, 0.14, 0.7 * pulso);
		if (u > 0) {
			float[] c = BandeirasVisual.linear(BandeirasVisual.corBrilho(o.capturando()));
			arco(p, x, y + 0.30, z, rb, 0, u, c, 0.34, 1.0, true);
			// Same angle formula as arco, so the sprite sits on the leading end of the filled arc.
			double a = u * Math.PI * 2 - Math.PI / 2;
			p.sprite(x + Math.cos(a) * rb, y + 0.35, z + Math.sin(a) * rb, 0.9, 0.9, t,
					c[0], c[1], c[2], 1.0);
			p.halo(x, y + 7.9375, z, 2.6, c[0], c[1], c[2], 0.30);
		}
	}

	/** CAPSULA: anel pulsante no chão e, conforme o estado, coluna de brilho ou sopro. */
	private static void capsula(PincelFx p, BandeirasObjeto o, double x, double y, double z, double t) {
		double chao = o.yChao();
		double alt = y - chao;
		float[] m = BandeirasVisual.linear(0xFF4632);

		int est = o.estadoCapsula();
		// State 0 flashes between 0.6 and 1.0; any other state holds a steady 0.3.
		double k = (est == 0)
				? 0.6 + 0.4 * Math.abs(Math.sin(t * 6.0))
				: 0.3;
		arco(p, x, chao + 0.06, z, 1.4, 0, 1, m, 0.12, k, false);
		if (est == 0 && alt > 0.2) {
			float[] r = BandeirasVisual.linear(0xFFD28C);
			int n = 10;
			double[][] pts = new double[n][];
			// Column length is height above ground plus 2.5, capped at 12; at alt 3 it spans 5.5,
			// from y+2.2 to y+7.7.
			double comp = Math.min(12.0, alt + 2.5);
			for (int i = 0; i < n; i++) pts[i] = new double[]{x, y + 2.2 + comp * i / (n - 1), z};
			// Width and alpha taper with index: point 0 gets 1.05 and 0.75, point 9 gets 0.24 and
			// 0.075.
			p.glow(pts, n, i -> 0.9 * (1.0 - (double) i / n) + 0.15, i -> 0.75 * (1.0 - (double) i / n),
					r[0], r[1], r[2], false);
			p.nucleo(pts, Math.min(n, 4), i -> 0.25, i -> 0.9, r[0], r[1], r[2], false, false);
			// The index argument steps 12 times a second and wraps within 0–15.
			p.sopro(x, y + 2.0, z, 0.9, 0.6, 0.58, 0.55, 0.35, 0.10, 0.05, 0, (int) (t * 12) & 15, t, 0.4, 0.3);
		} else if (est == 1) {
			p.sopro(x, chao + 0.3, z, 2.2, 0.55, 0.52, 0.5, 0.45,
					0, 0, 0, (int) (t * 10) & 15, t, 0.2, 0.6);
		}
	}

	/** MARCO: sprite flutuante na cor do lado, oscilando no alto. */
	private static void marco(PincelFx p, BandeirasObjeto o, double x, double y, double z, double t) {
		float[] c = BandeirasVisual.linear(BandeirasVisual.corBrilho(o.lado()));
		// Bobs ±0.06 with a two-second period.
		double topo = y + 4.0 + 0.875 + 0.06 * Math.sin(t * Math.PI);
		p.sprite(x, topo, z, 1.6, 1.6, t * 0.3, c[0], c[1], c[2], 0.55 + 0.15 * Math.sin(t * Math.PI * 2));
		p.ponto(x, topo, z, c[0], c[1], c[2], 0.9, 0.35);
	}

	/** Tracejado: traços de {@link #arco} intercalados. */
	private static void tracejado(PincelFx p, double x, double y, double z, double r, double u0, double u1,
								  float[] c, double larg, double alfa) {
		int tracos = 36;
		// A full circle has 36 slots and every other one is drawn; starting at ceil(u0·36) keeps
		// dashes at or after u0, and the last one is clipped at u1.
		for (int k = (int) Math.ceil(u0 * tracos); k < tracos && k / (double) tracos < u1; k += 2) {
			arco(p, x, y, z, r, k / (double) tracos, Math.min(u1, (k + 1) / (double) tracos), c, larg, alfa, false);
		}
	}

	/** Arco horizontal de fração [u0,u1] do círculo, a partir do norte. */
	private static void arco(PincelFx p, double x, double y, double z, double r, double u0, double u1,
							 float[] c, double larg, double alfa, boolean nucleo) {
		// Segment count scales with arc fraction and with r/4 clamped to 0.5–2: a full ring at r
		// 1.59 gets 24, at r 8 or more 96, never below 2.
		int n = Math.max(2, (int) Math.ceil(48 * (u1 - u0) * Math.min(2.0, Math.max(0.5, r / 4.0))));
		boolean fechada = u1 - u0 >= 0.999;
		double[][] pts = new double[n + 1][];
		for (int i = 0; i <= n; i++) {
			double a = (u0 + (u1 - u0) * i / n) * Math.PI * 2 - Math.PI / 2;
			pts[i] = new double[]{x + Math.cos(a) * r, y, z + Math.sin(a) * r};
		}
		// A closed arc's last point repeats the first, so it is left out and the brush closes the
		// loop instead.
		int m = fechada ? n : n + 1;
		p.glow(pts, m, i -> larg, i -> alfa, c[0], c[1], c[2], fechada);
		if (nucleo) p.nucleo(pts, m, i -> larg * 0.35, i -> alfa, c[0], c[1], c[2], fechada, true);
	}
}
