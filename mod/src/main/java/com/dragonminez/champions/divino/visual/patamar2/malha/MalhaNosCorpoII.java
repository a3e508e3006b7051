/*
 * Checks, per race name and body part index, whether a Corpo state calls for extra body effects,
 * and draws them with a PincelII brush. montar is the entry point: it returns early unless the
 * NosIIDef is active with positive forca and usa approves the part, then gets the part's box from
 * MalhaPecasII.caixa and sends it to the drawers for that race. Most drawers take an envelope
 * weight from Corpo progress values and draw additive (soma) glow before luz core passes. The
 * glove drawers share static lv* settings, so each luvaNova call, its field tweaks and the luva
 * pass after it must run as one sequence before the next effect begins.
 */
package com.dragonminez.champions.divino.visual.patamar2.malha;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.patamar2.logica.NosIIDef;

import java.util.List;

public final class MalhaNosCorpoII {

	private MalhaNosCorpoII() {
	}

	/**
	 * The list index is the peca number used everywhere below: 0 body, 1 head, 2 right_arm, 3
	 * left_arm, 4 right_leg, 5 left_leg, which matches PERNA_D and PERNA_E.
	 */
	public static final List<String> OSSOS = List.of(
			"body", "head",
			"right_arm", "left_arm",
			"right_leg", "left_leg");

	public static final int PERNA_D = 4;
	public static final int PERNA_E = 5;
	public static final int TRIS_MAX = 1700;
	public static final int TRIS_CORPO = 6400;

	/**
	 * Per-frame effect state for one character. Progress fields that start at -1 count as active
	 * once they are at or above 0. Level fields (mente, riscosNivel, fiado, armado) count only
	 * above 0.01. gotas of -1 lights every drop.
	 */
	public static final class Corpo {
		public int gotas = -1;
		public int riscos;
		public float riscosNivel;
		public float mente;
		public boolean reduzido;
		public boolean bracoPego;
		public float bx;
		/**
		 * by and bz are the starting position of the human ball effect, and limpar sets them back
		 * to these same values.
		 */
		public float by = 1.15F;
		public float bz = -0.55F;
		public float bola = -1.0F;
		public float puf = -1.0F;
		public float vapor = -1.0F;
		public float maoBranca = -1.0F;
		public int semente;
		public boolean mordida;
		public double t;

		/**
		 * Sets every effect back to inactive and returns this so calls can be chained. It leaves
		 * reduzido, semente and t as they were.
		 */
		public Corpo limpar() {
			gotas = -1;
			riscos = 0;
			mordida = false;
			bracoPego = false;
			armado = 0.0F;
			fiado = 0.0F;
			riscosNivel = 0.0F;
			mente = 0.0F;
			vapor = -1.0F;
			puf = -1.0F;
			bola = -1.0F;
			encaixe = -1.0F;
			braco = -1.0F;
			placa = -1.0F;
			pose = -1.0F;
			apagou = -1.0F;
			ferido = -1.0F;
			maoBranca = -1.0F;
			bx = 0.0F;
			by = 1.15F;
			bz = -0.55F;
			return this;
		}

		public float fiado;
		public float armado;
		public float ferido = -1.0F;
		public float apagou = -1.0F;
		public float pose = -1.0F;
		public float placa = -1.0F;
		public float braco = -1.0F;
		public float encaixe = -1.0F;
	}

	/**
	 * Checks case by case: saiyan uses the body for mente and the right arm for stripes or the
	 * white hand. Frostdemon effects run on every part, except ferido, which is body only. Android
	 * uses the right arm, and placa also uses the left arm. Human uses only the body. For example,
	 * frostdemon with peca 4 and fiado 0.5 gives true.
	 */
	public static boolean usa(String raca, int peca, Corpo c) {
		return switch (raca) {
			case "saiyan" -> peca == 0
					? c.mente > 0.01F
					: peca == 2 && ((c.riscos > 0 && c.riscosNivel > 0.01F) || c.maoBranca >= 0.0F);
			case "frostdemon" -> c.fiado > 0.01F || c.apagou >= 0.0F || c.pose >= 0.0F
					|| (peca == 0 && c.ferido >= 0.0F);
			case "android" -> (peca == 2 && (c.armado > 0.01F || c.braco >= 0.0F || c.encaixe >= 0.0F || c.placa >= 0.0F))
					|| (peca == 3 && c.placa >= 0.0F);
			case "human" -> peca == 0 && (c.bola >= 0.0F || c.puf >= 0.0F || c.vapor >= 0.0F);
			default -> false;
		};
	}

	/**
	 * True when at least one of the six parts would draw something. Any unknown race gives false.
	 */
	public static boolean algo(String raca, Corpo c) {
		for (int i = 0; i < OSSOS.size(); i++) if (usa(raca, i, c)) return true;
		return false;
	}

	/**
	 * Only the human ball or puf need hands. vapor alone returns false.
	 */
	public static boolean querMaos(String raca, Corpo c) {
		return "human".equals(raca) && (c.bola >= 0.0F || c.puf >= 0.0F);
	}

	public static void montar(PincelII b, String raca, int peca, NosIIDef g, Corpo c, float[] caixa) {
		if (g == null || !g.ativo || g.forca <= 0.0F || !usa(raca, peca, c)) return;
		// In the returned box, os[1] and os[4] serve as the bottom and top of the part, and
		// os[0]/os[3] and os[2]/os[5] as its x and z extent.
		float[] os = MalhaPecasII.caixa(peca, caixa);
		switch (raca) {
			case "saiyan" -> {
				if (peca == 0) mente(b, g, c);
				else {
					if (c.riscos > 0) riscos(b, g, c, os);
					if (c.maoBranca >= 0.0F) maoBranca(b, g, c, os);
				}
			}
			case "frostdemon" -> {
				if (c.fiado > 0.01F) fiado(b, g, c, os, peca);
				if (c.apagou >= 0.0F) apagou(b, c, os, peca);
				if (c.ferido >= 0.0F && peca == 0) ferido(b, g, c, os);
				if (c.pose >= 0.0F) pose(b, g, c, os, peca);
			}
			case "human" -> {
				if (c.vapor >= 0.0F) vapor(b, c);
				// Human effects ignore the part box and draw at bx, by, bz in body space. bola
				// wins over puf when both are active.
				if (c.bola >= 0.0F) MalhaNosII.kame(b, c.bx, c.by, c.bz, c.bola, c.t, g.forca, c.reduzido);
				else if (c.puf >= 0.0F) MalhaNosII.puf(b, c.bx, c.by, c.bz, c.puf, c.mordida, g.forca, c.semente, c.reduzido);
			}
			case "android" -> {
				if (c.placa >= 0.0F) placa(b, g, c, os);
				// placa has already drawn on either arm. usa limits the other android effects to
				// the right arm, and this return enforces that here as well.
				if (peca != 2) return;
				if (c.armado > 0.01F) armado(b, g, c, os);
				if (c.braco >= 0.0F) toco(b, g, c, os);
				if (c.encaixe >= 0.0F) encaixe(b, g, c, os);
			}
			default -> {
			}
		}
	}

	/**
	 * Draws two closed loops around the part at height y: a wide additive loop, then a thin luz
	 * loop. The 21 points run from angle 0 to 2π, so the last point lands on the first.
	 */
	private static void aro(PincelII b, float[] os, float y, float mx, float raioE, float raioD, int corE, int corD, float fE, float fD) {
		for (int lado = 0; lado < 2; lado++) {
			if (lado == 0) b.soma();
			else b.luz();
			MalhaPecasII.traco();
			for (int i = 0; i <= 20; i++) MalhaPecasII.nele(os, 2.0 * Math.PI * i / 20.0, y, mx, lado == 0 ? raioE : raioD, 1.0F);
			MalhaPecasII.riscar(b, lado == 0 ? corE : corD, lado == 0 ? fE : fD);
		}
	}

	private static void mente(PincelII b, NosIIDef g, Corpo c) {
		// forca is capped at 1.4, so a strong definition cannot push the weight far above mente.
		float w = c.mente * Math.min(1.4F, g.forca);
		float y = 1.03F;
		// The radius grows with mente. With mente 0.5 and tamanho 1: 0.82 × (0.72 + 0.14) ≈ 0.705.
		float r = 0.82F * g.tamanho * (0.72F + 0.28F * c.mente);
		// In reduced mode time is frozen at 0.3, so both the tilt and the drop positions stand
		// still.
		double t = c.reduzido ? 0.3 : c.t * 0.6;
		float oscA = 0.085F * (float) Math.sin(t * 0.5 + 0.6);
		float oscB = 0.085F * (float) Math.cos(t * 0.5 + 0.6);
		b.luz();
		// The three passes over the same tilted ring are: a dark base, a wider additive glow, and
		// a thin core that fades from white into g.cor.
		b.anelPlano(0.0F, y, 0.0F, 1.0F, oscA, 0.0F, 0.0F, oscB, 1.0F, r, 0.075F, g.escura, g.escura, w * 0.34F, 0.0, 2.0 * Math.PI, 44);
		b.soma();
		b.anelPlano(0.0F, y, 0.0F, 1.0F, oscA, 0.0F, 0.0F, oscB, 1.0F, r, 0.11F, g.cor, g.cor, w * 0.36F, 0.0, 2.0 * Math.PI, 44);
		b.luz();
		b.anelPlano(0.0F, y, 0.0F, 1.0F, oscA, 0.0F, 0.0F, oscB, 1.0F, r, 0.028F, 0xFFFFFF, g.cor, w, 0.0, 2.0 * Math.PI, 44);
		for (int i = 0; i < 10; i++) {
			double a = t + 2.0 * Math.PI * i / 10.0;
			float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
			float px = ca * r, pz = sa * r;
			// Each drop's height follows the same tilt terms as the ring, so the drops stay on it.
			float py = y + (oscA * ca + oscB * sa) * r;
			// Drops past the remaining count are drawn dimmed
			boolean viva = c.gotas < 0 || i < c.gotas;
			if (viva) {
				b.soma();
				b.brilho(px, py, pz, 0.13F, g.cor, w * 0.65F, 8);
			}
			b.luz();
			b.esfera(px, py, pz, 0.044F, viva ? 0xFFFFFF : 0x2A3A52, viva ? g.cor : 0x1C2A40,
					viva ? Cor.mix(g.cor, g.escura, 0.45) : 0x10192A, viva ? g.nucleo : 0x35506E,
					w * (viva ? 1.0F : 0.85F), 8);
		}
	}

	private static void riscos(PincelII b, NosIIDef g, Corpo c, float[] os) {
		// Up to six stripes are stacked from 10% of the part height in steps of 7.5%, so the sixth
		// sits at 47.5%.
		float w = c.riscosNivel * Math.min(1.3F, g.forca);
		float alturaCorpo = os[4] - os[1];
		int n = Math.min(6, c.riscos);
		for (int i = 0; i < n; i++) {
			float y = os[1] + alturaCorpo * (0.10F + 0.075F * i);
			// Each stripe's pulse is phase-shifted by 0.9 rad, so the brightness ripples along the
			// stack.
			float pulso = c.reduzido ? 1.0F : 0.82F + 0.18F * (float) Math.sin(c.t * 5.2 - i * 0.9);
			for (int lado = 0; lado < 2; lado++) {
				if (lado == 0) b.soma();
				else b.luz();
				MalhaPecasII.traco();
				// Each stripe is an arc from angle -2.5 to 2.1 rad. Its thickness follows sin(πu),
				// so it is thickest at mid-arc, and it rises by 10% of the height across its
				// length.
				for (int k = 0; k <= 16; k++) {
					float u = k / 16.0F;
					float cur = (float) Math.sin(Math.PI * u);
					MalhaPecasII.nele(os, -2.5 + u * 4.6, y + (u - 0.5F) * alturaCorpo * 0.10F, 0.016F,
							(lado == 0 ? 0.05F : 0.015F) * (0.35F + 0.65F * cur), cur);
				}
				MalhaPecasII.riscar(b, lado == 0 ? g.cor : g.nucleo, w * pulso * (lado == 0 ? 0.75F : 1.0F));
			}
		}
	}

	private static void maoBranca(PincelII b, NosIIDef g, Corpo c, float[] os) {
		float p = c.maoBranca;
		// The envelope fades in over p 0 to 0.1 and fades out from p 0.3 to 1.
		float w = PincelII.suave(0.0F, 0.1F, p) * (1.0F - PincelII.suave(0.3F, 1.0F, p)) * Math.min(1.4F, g.forca);
		float alturaCorpo = os[4] - os[1];
		float gx = (os[0] + os[3]) / 2.0F;
		float gy = os[1] + 0.09F;
		float gz = (os[2] + os[5]) / 2.0F;
		b.luz();
		// Eighteen segments form a white sleeve from the part bottom up to 24% of its height, then
		// a band that fades to transparent g.cor at 42%. A triangle fan closes the bottom.
		for (int k = 0; k < 18; k++) {
			MalhaPecasII.ponto(os, 2.0 * Math.PI * k / 18.0, os[1], 0.014F);
			float px = MalhaPecasII.qx(), pz = MalhaPecasII.qz();
			MalhaPecasII.ponto(os, 2.0 * Math.PI * (k + 1) / 18.0, os[1], 0.014F);
			float px2 = MalhaPecasII.qx(), pz2 = MalhaPecasII.qz();
			b.quad(px, os[1] - 0.01F, pz, 0xFFFFFF, w * 0.95F,
					px2, os[1] - 0.01F, pz2, 0xFFFFFF, w * 0.95F,
					px2, os[1] + alturaCorpo * 0.24F, pz2, 0xFFFFFF, w * 0.85F,
					px, os[1] + alturaCorpo * 0.24F, pz, 0xFFFFFF, w * 0.85F);
			b.quad(px, os[1] + alturaCorpo * 0.24F, pz, 0xFFFFFF, w * 0.85F,
					px2, os[1] + alturaCorpo * 0.24F, pz2, 0xFFFFFF, w * 0.85F,
					px2, os[1] + alturaCorpo * 0.42F, pz2, g.cor, 0.0F,
					px, os[1] + alturaCorpo * 0.42F, pz, g.cor, 0.0F);
			b.tri(gx, os[1] - 0.012F, gz, 0xFFFFFF, w,
					px, os[1] - 0.012F, pz, 0xFFFFFF, w,
					px2, os[1] - 0.012F, pz2, 0xFFFFFF, w);
		}
		b.base(gx, gy, gz);
		// After b.base is called at the hand centre, the glow is placed 0.2 along the brush's nx,
		// ny, nz.
		float ox = gx + b.nx * 0.2F, oy = gy + b.ny * 0.2F, oz = gz + b.nz * 0.2F;
		b.anel(ox, oy, oz, 0.2F + 0.3F * PincelII.suave(0.0F, 0.8F, p), 0.03F, g.cor, w * 0.8F, 26);
		b.soma();
		b.brilho(ox, oy, oz, 0.52F * g.tamanho, g.cor, w * 0.55F, 20);
		b.brilho(ox, oy, oz, 0.28F * g.tamanho, 0xFFFFFF, w * 0.9F, 18);
		b.estrela(ox, oy, oz, 0.6F * g.tamanho * (0.8F + 0.4F * p), g.cor, 0xFFFFFF, w * 0.9F, 0.3F);
	}

	/**
	 * Shared inputs for luvaAlfa. luvaNova sets them first, then the calling effect tunes them
	 * before calling luva.
	 */
	private static int lvBaixo, lvCima;
	private static float lvBase, lvMiolo, lvFaixaY, lvFaixaMeia, lvFaixa, lvInclina, lvFrente, lvMacia;

	/**
	 * Zeroes the band and the soft cut, so an effect only gets them by setting them after this
	 * call.
	 */
	private static void luvaNova(int baixo, int cima, float base, float miolo) {
		lvBaixo = baixo; lvCima = cima; lvBase = base; lvMiolo = miolo;
		lvMacia = 0.0F; lvFrente = 0.0F; lvInclina = 0.0F; lvFaixa = 0.0F; lvFaixaMeia = 0.0F; lvFaixaY = 0.0F;
	}

	private static float luvaAlfa(float x, float y, float frente) {
		// Gives the full lvBase where frente is 1 and the lvMiolo fraction where frente is 0. With
		// lvMiolo 0.36 and frente 0.5, a = lvBase × 0.52.
		float a = lvBase * (lvMiolo + (1.0F - lvMiolo) * frente * frente);
		if (lvFaixa > 0.0F && lvFaixaMeia > 0.0F) {
			// Adds a smoothstep bump near the slanted line y = lvFaixaY + x·lvInclina. At half the
			// half-width, d is 0.5 and m is 0.5, so the added amount is 0.5 × lvFaixa.
			float d = Math.abs(y - lvFaixaY - x * lvInclina) / lvFaixaMeia;
			if (d < 1.0F) {
				float m = 1.0F - d;
				a += lvFaixa * m * m * (3.0F - 2.0F * m);
			}
		}
		// The soft cut keeps points above lvFrente and hides points below it, with a blend
		// 2·lvMacia wide. The result is clamped to 1.
		if (lvMacia > 0.0F) a *= PincelII.suave(lvFrente - lvMacia, lvFrente + lvMacia, y);
		return Math.min(1.0F, a);
	}

	private static void luva(PincelII b, float[] os, int peca) {
		int anel = 16;
		// Layer count comes from part height × 8, clamped to 3..7. A height of 0.75 gives 6
		// layers.
		int camadas = Math.max(3, Math.min(7, Math.round((os[4] - os[1]) * 8.0F)));
		float etr = peca == 1 ? 0.06F : 0.048F;
		float cx = (os[0] + os[3]) / 2.0F;
		float cz = (os[2] + os[5]) / 2.0F;
		// Two row buffers from the brush are swapped after each layer, so each ring needs 17 × 5 =
		// 85 floats.
		float[] a = b.linhaA;
		float[] np = b.linhaB;
		for (int al = 0; al <= camadas; al++) {
			// The head shell is pushed out further, and its top ring is raised so the cap covers
			// the top.
			float y = os[1] + (os[4] - os[1]) * al / camadas + (peca == 1 && al == camadas ? etr * 0.8F : 0.0F);
			// The colour blends from lvBaixo to lvCima by height / 2, so y = 1 is halfway.
			int co = Cor.mix(lvBaixo, lvCima, PincelII.sat(y / 2.0F));
			for (int k = 0; k <= anel; k++) {
				MalhaPecasII.ponto(os, 2.0 * Math.PI * (k % anel) / anel, y, etr);
				float px = MalhaPecasII.qx(), pz = MalhaPecasII.qz();
				float ex = b.ox - px, ey = b.oy - y, ez = b.oz - pz;
				float em = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
				// frente is near 1 where the surface normal is square to the direction to the
				// brush's ox, oy, oz, and near 0 where it points along it.
				float frente = 1.0F - PincelII.sat(Math.abs((MalhaPecasII.qnx() * ex + MalhaPecasII.qnz() * ez) / Math.max(1.0e-6F, em)));
				// Vertex layout: x, y, z, alpha, color stored as float bits
				int q = k * 5;
				np[q] = px; np[q + 1] = y; np[q + 2] = pz;
				np[q + 3] = luvaAlfa(px, y, frente);
				np[q + 4] = Float.intBitsToFloat(co & 0xFFFFFF);
			}
			// Quads join the previous ring in a to the current ring in np, so the first layer only
			// fills a buffer.
			if (al > 0) for (int k = 0; k < anel; k++) {
				int p = k * 5;
				int q = (k + 1) * 5;
				int cA = Float.floatToRawIntBits(a[p + 4]);
				int cB = Float.floatToRawIntBits(np[p + 4]);
				b.quad(a[p], a[p + 1], a[p + 2], cA, a[p + 3], a[q], a[q + 1], a[q + 2], cA, a[q + 3],
						np[q], np[q + 1], np[q + 2], cB, np[q + 3], np[p], np[p + 1], np[p + 2], cB, np[p + 3]);
			}
			float[] t = a;
			a = np;
			np = t;
		}
		// Only the head gets a cap. After the final swap, a holds the top ring.
		if (peca != 1) return;
		float topo = a[1];
		float fg = luvaAlfa(cx, topo, 0.4F);
		int co = Cor.mix(lvBaixo, lvCima, PincelII.sat(topo / 2.0F));
		for (int k = 0; k < anel; k++) {
			int p = k * 5;
			int q = (k + 1) * 5;
			b.tri(cx, topo, cz, co, fg, a[p], a[p + 1], a[p + 2], co, a[p + 3], a[q], a[q + 1], a[q + 2], co, a[q + 3]);
		}
	}

	private static void fiado(PincelII b, NosIIDef g, Corpo c, float[] os, int peca) {
		float w = c.fiado * Math.min(1.3F, g.forca);
		luvaNova(g.cor, g.nucleo, 0.55F * w, 0.36F);
		// The band climbs from -0.4 to 2.5 once per 1 / 0.75 time units. Reduced mode holds it at
		// 1.3 with a weaker strength.
		lvFaixaY = c.reduzido ? 1.3F : (float) (c.t * 0.75 % 1.0) * 2.9F - 0.4F;
		lvFaixaMeia = 0.36F;
		lvFaixa = (c.reduzido ? 0.18F : 0.5F) * w;
		lvInclina = 0.5F;
		b.soma();
		luva(b, os, peca);
		if (c.reduzido || peca != 0) return;
		for (int i = 0; i < 6; i++) {
			// Each of the six sparkles is offset by i/6 of a cycle. When tt crosses an integer,
			// ciclo changes and new random angle and height values are drawn.
			double tt = c.t * 0.9 + i / 6.0;
			int ciclo = (int) Math.floor(tt);
			float p = (float) (tt - ciclo);
			float h1 = PincelII.acaso2(ciclo * 5 + i, c.semente);
			float h2 = PincelII.acaso2(ciclo * 7 + i, c.semente + 4);
			double a = 2.0 * Math.PI * h1;
			float y = 0.30F + 1.6F * h2 + 0.25F * p;
			float vida = PincelII.suave(0.0F, 0.2F, p) * (1.0F - PincelII.suave(0.6F, 1.0F, p));
			// CascaII.rx and rz give a radius at height y, which is widened here so the sparkles
			// sit outside the shell.
			b.estrela((float) Math.cos(a) * CascaII.rx(y) * 1.15F, y, (float) Math.sin(a) * CascaII.rz(y) * 1.25F,
					0.13F, g.cor, 0xFFFFFF, w * vida, (float) (a + p));
		}
	}

	private static void apagou(PincelII b, Corpo c, float[] os, int peca) {
		float p = c.apagou;
		float a = PincelII.suave(0.0F, 0.16F, p);
		float v = 0.62F * (1.0F - PincelII.suave(0.42F, 1.0F, p));
		luvaNova(0x2E2410, 0x17120A, v, 0.80F);
		// lvFrente moves down from 2.05 to -0.15 as p goes 0 to 0.16, so the dark shell spreads
		// from the top downward. It fades from p 0.42.
		lvFrente = 2.2F * (1.0F - a) - 0.15F;
		lvMacia = 0.16F;
		b.luz();
		luva(b, os, peca);
		// While the spread is still moving, an orange band at the same edge height marks the
		// front.
		if (a < 1.0F) {
			luvaNova(0xFFB040, 0xFFD890, 0.0F, 0.0F);
			lvFaixaY = 2.2F * (1.0F - a) - 0.15F;
			lvFaixaMeia = 0.14F;
			lvFaixa = 0.95F * (1.0F - 0.5F * a);
			b.soma();
			luva(b, os, peca);
		}
		if (peca != 0) return;
		b.luz();
		int n = c.reduzido ? 4 : 12;
		for (int i = 0; i < n; i++) {
			float h1 = PincelII.acaso2(i, c.semente + 21);
			float h2 = PincelII.acaso2(i + 40, c.semente);
			// Each flake starts once p × 1.5 passes 0.35·h2. It falls by ph² while drifting
			// outward, and is skipped before it starts and after it finishes.
			float ph = PincelII.sat(p * 1.5F - 0.35F * h2);
			if (ph <= 0.0F || ph >= 1.0F) continue;
			double ang = 2.0 * Math.PI * h1;
			float rr = 0.40F + 0.35F * h2 + 0.18F * ph;
			float yy = 1.75F - 1.1F * h2 - 1.0F * ph * ph;
			float tam = (0.035F + 0.03F * h2) * (1.0F - 0.4F * ph);
			float va = (float) Math.cos(ang + ph * 5.0F), vb = (float) Math.sin(ang + ph * 5.0F);
			float cxp = (float) Math.cos(ang) * rr, czp = (float) Math.sin(ang) * rr;
			// Two triangles share a base and form a spinning diamond, lighter at the top and dark
			// at the bottom.
			b.tri(cxp - va * tam, yy, czp - vb * tam, 0x6E5420, 1.0F - ph,
					cxp + va * tam, yy, czp + vb * tam, 0x6E5420, 1.0F - ph,
					cxp, yy + tam * 1.7F, czp, 0xC79A3A, 1.0F - ph);
			b.tri(cxp - va * tam, yy, czp - vb * tam, 0x6E5420, 1.0F - ph,
					cxp + va * tam, yy, czp + vb * tam, 0x6E5420, 1.0F - ph,
					cxp, yy - tam * 1.7F, czp, 0x241A08, 1.0F - ph);
		}
	}

	private static void ferido(PincelII b, NosIIDef g, Corpo c, float[] os) {
		float p = c.ferido;
		float w = PincelII.suave(0.0F, 0.06F, p) * (1.0F - PincelII.suave(0.35F, 1.0F, p)) * Math.min(1.3F, g.forca);
		float cresce = PincelII.suave(0.0F, 0.22F, p);
		// The seed is derived from semente, so the cracks keep the same shape every frame while
		// semente stays the same.
		int s = c.semente * 13 + 7;
		for (int r = 0; r < 5; r++) {
			double a = r * 2 * Math.PI / 5.0 + 0.7 * PincelII.acaso2(r, s);
			float longo = 1.0F + 0.34F * PincelII.acaso2(r + 5, s);
			// Each of the five cracks gets a random start angle, a start height of 1.0 to 1.34,
			// and a random turning direction.
			int torto = PincelII.acaso2(r + 11, s) < 0.5F ? -1 : 1;
			for (int pass = 0; pass < 3; pass++) {
				if (pass == 0) b.soma();
				else b.luz();
				MalhaPecasII.traco();
				double ang = a;
				float yy = longo;
				for (int ss = 0; ss <= 7; ss++) {
					float fr = ss / 7.0F;
					// Points beyond the growth fraction cresce are cut off, but the first two are
					// always kept so every crack has a segment.
					if (ss > 1 && fr > cresce + 0.001F) break;
					MalhaPecasII.nele(os, ang, yy, 0.02F, (pass == 0 ? 0.075F : pass == 1 ? 0.036F : 0.013F) * (1.0F - 0.7F * fr), 1.0F - 0.45F * fr);
					ang += torto * (0.10 + 0.24 * PincelII.acaso2(r * 17 + ss, s));
					// The height wanders randomly with an upward bias and stays clamped 0.03
					// inside the part.
					yy = Math.max(os[1] + 0.03F, Math.min(os[4] - 0.03F, yy + (PincelII.acaso2(r * 23 + ss, s + 3) - 0.42F) * 0.17F));
				}
				MalhaPecasII.riscar(b, pass == 0 ? g.cor : pass == 1 ? 0x2E1C04 : 0xFFF6D0, w * (pass == 0 ? 0.85F : 1.0F));
			}
		}
	}

	private static void pose(PincelII b, NosIIDef g, Corpo c, float[] os, int peca) {
		float p = c.pose;
		float w = (1.0F - PincelII.suave(0.55F, 1.0F, p)) * Math.min(1.3F, g.forca);
		luvaNova(g.cor, 0xFFF4C8, 0.34F * w, 0.22F);
		// The band sweeps down from 2.3 to -0.3 over p 0 to 0.75, and the whole glow fades out
		// from p 0.55.
		lvFaixaY = 2.3F - 2.6F * PincelII.suave(0.0F, 0.75F, p);
		lvFaixaMeia = 0.44F;
		lvFaixa = 0.95F * w;
		lvInclina = 0.7F;
		b.soma();
		luva(b, os, peca);
	}

	private static void vapor(PincelII b, Corpo c) {
		float v = c.vapor;
		b.luz();
		int n = c.reduzido ? 4 : 9;
		for (int i = 0; i < n; i++) {
			float h1 = PincelII.acaso2(i, c.semente + 3);
			float h2 = PincelII.acaso2(i + 20, c.semente);
			// Each puff starts at its own delay of 0.2·h2 of v. It then rises and widens, and is
			// skipped at 0 and 1.
			float p = PincelII.sat(v * 1.25F - 0.25F * h2);
			if (p <= 0.0F || p >= 1.0F) continue;
			// The angle is divided by 9 even in reduced mode, so the 4 puffs drawn there fill only
			// the first of nine slots.
			double a = 2.0 * Math.PI * (i + h1) / 9.0;
			float rr = 0.45F + 0.35F * p;
			float y = 0.95F + 0.6F * h2 + 0.35F * p;
			b.brilho((float) Math.cos(a) * rr, y, (float) Math.sin(a) * rr * 0.8F, 0.10F + 0.22F * p, 0xF4F1E6,
					0.42F * (1.0F - p) * PincelII.suave(0.0F, 0.15F, p), 14);
		}
	}

	private static void placa(PincelII b, NosIIDef g, Corpo c, float[] os) {
		float p = c.placa;
		float w = PincelII.suave(0.0F, 0.06F, p) * (1.0F - PincelII.suave(0.3F, 1.0F, p)) * Math.min(1.4F, g.forca);
		float alturaCorpo = os[4] - os[1];
		float cheio = 0.02F + 0.06F * PincelII.suave(0.0F, 0.5F, p);
		// Three rings at 14%, 35% and 56% of the height, each 18% weaker than the one below.
		for (int i = 0; i < 3; i++)
			aro(b, os, os[1] + alturaCorpo * (0.14F + 0.21F * i), cheio, 0.05F, 0.012F,
					g.cor, 0xFFFFFF, w * 0.65F * (1.0F - 0.18F * i), w * 0.95F * (1.0F - 0.18F * i));
		float mx = (os[0] + os[3]) / 2.0F;
		float my = os[1] + alturaCorpo * 0.36F;
		float mz = (os[2] + os[5]) / 2.0F;
		// The flare sits just past the arm's outer side, chosen by the sign of the arm's centre x.
		float lado = mx > 0.0F ? 1.0F : -1.0F;
		float lx = mx + lado * ((os[3] - os[0]) / 2.0F + 0.06F);
		b.soma();
		b.brilho(lx, my, mz, 0.34F * g.tamanho, g.cor, w * 0.8F, 18);
		b.estrela(lx, my, mz, 0.42F * g.tamanho, g.borda, 0xFFFFFF, w, 0.4F);
		if (c.reduzido) return;
		b.luz();
		for (int i = 0; i < 7; i++) {
			float h1 = PincelII.acaso2(i, c.semente + 8);
			float h2 = PincelII.acaso2(i + 9, c.semente);
			float comp = 0.16F + 0.34F * h2;
			float esc = PincelII.suave(0.0F, 0.8F, p);
			double a = 2.0 * Math.PI * h1;
			float yy = (float) Math.sin(a) * comp, zz = (float) Math.cos(a) * comp;
			float xx = lado * (0.10F + 0.28F * h2);
			// Seven sparks stretch out with esc and droop by 0.10·esc².
			b.linha(lx + xx * esc * 0.45F, my + yy * esc * 0.45F, mz + zz * esc * 0.45F,
					lx + xx * esc, my + yy * esc - 0.10F * esc * esc, mz + zz * esc,
					0.012F, g.borda, 0xFFFFFF, 0.0F, w);
		}
	}

	private static void armado(PincelII b, NosIIDef g, Corpo c, float[] os) {
		float alturaCorpo = os[4] - os[1];
		// The weight pulses between 0.5 and 1 with time. Reduced mode holds it at 0.9.
		float esc = c.reduzido ? 0.9F : 0.75F + 0.25F * (float) Math.sin(c.t * 6.5);
		float w = c.armado * Math.min(1.3F, g.forca) * esc;
		aro(b, os, os[1] + alturaCorpo * 0.04F, 0.07F, 0.06F, 0.016F, g.borda, g.nucleo, w * 0.75F, w);
		for (int lado = 0; lado < 2; lado++) {
			if (lado == 0) b.soma();
			else b.luz();
			MalhaPecasII.traco();
			for (int k = 0; k <= 16; k++) {
				// Even points sit at 24% of the height and odd points at 44%, so the 17 points
				// draw a zigzag ring.
				float y = os[1] + alturaCorpo * (k % 2 == 0 ? 0.24F : 0.44F);
				MalhaPecasII.nele(os, 2.0 * Math.PI * k / 16.0, y, 0.125F, lado == 0 ? 0.046F : 0.014F, 1.0F);
			}
			MalhaPecasII.riscar(b, lado == 0 ? g.cor : 0xFFFFFF, w * (lado == 0 ? 0.55F : 0.9F));
		}
		b.soma();
		b.brilho((os[0] + os[3]) / 2.0F, os[1] - 0.06F, (os[2] + os[5]) / 2.0F, 0.34F * g.tamanho, g.borda, w * 0.8F, 16);
	}

	private static void toco(PincelII b, NosIIDef g, Corpo c, float[] os) {
		float p = c.braco;
		// Nothing is drawn until braco passes 0.1. After that, apaga falls from 1 to 0 over the
		// next 0.16.
		if (p < 0.10000001F) return;
		float apaga = 1.0F - PincelII.suave(0.0F, 0.16F, p - 0.10000001F);
		float w = Math.min(1.3F, g.forca) * (0.55F + 0.45F * apaga);
		float cx = (os[0] + os[3]) / 2.0F;
		float by = os[1] - 0.07F;
		float cz = (os[2] + os[5]) / 2.0F;
		float hx = (os[3] - os[0]) / 2.0F;
		float hz = (os[5] - os[2]) / 2.0F;
		float pulso = c.reduzido ? 1.0F : 0.82F + 0.18F * (float) Math.sin(c.t * 23.0);
		MalhaPecasII.traco();
		for (int k = 0; k <= 18; k++)
			MalhaPecasII.nele(os, 2.0 * Math.PI * k / 18.0, os[1] + 0.015F, 0.034F, 0.012F, 1.0F);
		MalhaPecasII.riscar(b, g.borda, w * pulso);
		b.soma();
		b.brilho(cx, by, cz, 0.20F + 0.34F * apaga, Cor.mix(g.borda, 0xFF8A3A, 0.35), w * (0.45F + 0.55F * apaga) * pulso, 18);
		if (apaga > 0.02F) {
			float comp = 0.5F * apaga;
			// The downward beam is 0.5·apaga long and 0.8 of the larger half-extent wide. It is
			// only drawn while apaga is above 0.02.
			b.linha(cx, by, cz, cx, by - comp, cz, Math.max(hx, hz) * 0.8F, 0xFFFFFF, Cor.mix(g.borda, 0xFF7A2A, 0.5), w * apaga, 0.0F);
		}
	}

	private static void encaixe(PincelII b, NosIIDef g, Corpo c, float[] os) {
		float p = c.encaixe;
		float w = (1.0F - PincelII.suave(0.25F, 1.0F, p)) * Math.min(1.4F, g.forca);
		float alturaCorpo = os[4] - os[1];
		float vis = c.bracoPego ? 1.0F : 0.55F;
		// The ring at 40% height widens from 0.015 to 0.115 over p 0 to 0.6 and fades out from p
		// 0.25.
		float mx = 0.015F + 0.10F * PincelII.suave(0.0F, 0.6F, p);
		int cor = c.bracoPego ? g.borda : g.cor;
		aro(b, os, os[1] + alturaCorpo * 0.40F, mx, 0.06F, 0.013F,
				cor, c.bracoPego ? 0xFFFFFF : g.nucleo, w * vis * 0.8F, w * vis);
		// With bracoPego the ring is at full strength, uses g.borda with a white core, and gets a
		// star.
		if (c.bracoPego) {
			b.soma();
			b.estrela((os[0] + os[3]) / 2.0F, os[1] + alturaCorpo * 0.40F, (os[2] + os[5]) / 2.0F,
					0.6F * (0.6F + 0.5F * p), cor, 0xFFFFFF, w, 0.6F);
		}
	}
}
