package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/** Relógio da volta na HUD: anel elíptico com o tempo restante, marcador de progresso e numerais m:ss. Nos últimos 30s o coração pulsa; rebobinando, o anel muda de cor e o marcador ganha cauda. */
public final class RelogioHud {

	public static final int W = 168;
	public static final int H = 50;
	/** Coração bate dos 30s pra baixo. */
	public static final long CORACAO_MS = 30_000;
	/** Últimos 10s: alerta com halo. */
	public static final long ALERTA_MS = 10_000;

	private RelogioHud() {}

	public record Estado(
			long faltaMs, long totalMs,
			/** 0..1 do rebobinado; negativo = avanço normal. */
			float rebobinaU) {

		public boolean rebobinando() {
			return rebobinaU >= 0f;
		}
	}

	public static void desenhar(Quadro Q, Estado S) {
		Pincel p = Q.p;
		boolean voltando = S.rebobinando();
		boolean alerta = !voltando && S.faltaMs() <= ALERTA_MS;
		boolean coracao = !voltando && S.faltaMs() <= CORACAO_MS;
		// The accent color's priority is rewind, then alert, then heart. Alert always implies
		// heart because ALERTA_MS is at most CORACAO_MS.
		int acc = voltando ? 0xFF7FD4FF : (alerta ? 0xFFFF5449 : (coracao ? 0xFFFFC35A : 0xFFFFE7A8));
		float cx = W / 2f, cy = H / 2f + 1f;
		float pulso = coracao ? LinhaHud.coracao(Q.agora, Q.reduzido) : 0f;
		float rx = 76f;
		float ry = 20f;

		Kit.elipse(p, cx, cy, rx + 2.5f, ry + 2.5f, 0x8005090E);
		Kit.elipse(p, cx, cy, rx - 1f, ry - 1f, 0x70081018);
		// Halo: na volta pulsa em seno; no alerta segue o coração.
		if (voltando) {
			p.halo(cx, cy, rx + 10f, 32f, acc,
					Q.reduzido ? 0.25f : 0.30f + 0.15f * (float) Math.sin(Q.agora * 0.02d));
		} else if (alerta) {
			p.halo(cx, cy, rx + 10f, 32f, acc, 0.15f + 0.30f * pulso);
		}

		float topo = (float) (-Math.PI / 2d);
		float tau = (float) (Math.PI * 2d);
		Kit.arcoElipse(p, cx, cy, rx, ry, 2.4f, 0f, tau, 0xC0101C27);
		// A total of zero or less draws a full ring instead of dividing by zero.
		float frac = S.totalMs() <= 0 ? 1f : Kit.limita(S.faltaMs() / (float) S.totalMs());
		// The arc covers frac of a full turn, ending at the top. Example: frac 0.25 spans a
		// quarter from topo - π/2 to topo.
		Kit.arcoElipse(p, cx, cy, rx, ry, 1.7f, topo - tau * frac, topo, SintoniaCores.alfa(acc, 0.95f));

		// Marcador de progresso (ganha cauda quando rebobina).
		float marca = topo - tau * frac;
		float mx = cx + (float) Math.cos(marca) * rx;
		float my = cy + (float) Math.sin(marca) * ry;
		Kit.disco(p, mx, my, 3.4f, 0xFF05090E);
		Kit.disco(p, mx, my, 2.5f, voltando ? 0xFFFFFFFF : acc);
		if (voltando && !Q.reduzido) {
			for (int j = 1; j <= 5; j++) {
				// The tail discs trail back toward the top, inside the drawn arc. At j = 5 the
				// radius is 0.7 and the alpha is 0.1, so both stay positive.
				float ang = marca + j * 0.10f;
				Kit.disco(p, cx + (float) Math.cos(ang) * rx, cy + (float) Math.sin(ang) * ry,
						2.4f - j * 0.34f, SintoniaCores.alfa(0xFF7FD4FF, 0.7f - j * 0.12f));
			}
		}

		String rotulo = Kit.maiusculas(Q.t(voltando ? "sagaui.relogio.volta" : "sagaui.relogio.titulo"));
		float rw = Math.min(110f, p.largura(rotulo) * 0.72f);
		p.plate(Math.round(cx - rw / 2f - 6f), 1, Math.round(rw + 12f), 10, 3, 0xF00C1620);
		Kit.encaixa(p, rotulo, cx, 3f, 112, 0.72f,
				voltando ? 0xFF7FD4FF : SintoniaCores.mix(0xFF8C9DAC, acc, 0.6f), 1);

		float sc = (coracao && !voltando && !Q.reduzido) ? 1f + 0.05f * pulso : 1f;
		Runnable fita = () -> fita(Q, S, cx, cy, acc, voltando);
		// Skipping escala when the scale is 1 avoids a needless transform.
		if (sc != 1f) {
			p.escala(cx, cy, sc, fita);
		} else {
			fita.run();
		}
	}

	private static void fita(Quadro Q, Estado S, float cx, float cy, int acc, boolean voltando) {
		Pincel p = Q.p;
		double ms = Math.max(0, S.faltaMs());
		double seg = ms / 1000d;
		// Na volta, valor decimal contínuo; fora dela, segundos inteiros arredondados
		// para cima, com fade na virada do número.
		double val = voltando && !Q.reduzido ? seg : Math.ceil(seg - 1e-6d);
		float fade = 0f;
		if (!voltando && !Q.reduzido) {
			// r is the time since the shown number last changed. The fade starts at 1 right after
			// a change and decays over 0.19 s, so the digit rolls down from the previous value.
			double r = val - seg;
			// The seg > 0.02 guard matters at zero. There r is 0 and the fade would otherwise show
			// 0 rolling from 1.
			if (r < 0.19d && seg > 0.02d) {
				fade = 1f - Kit.suave((float) (r / 0.19d));
			}
		}
		int total = (int) Math.floor(val);
		// Rolagem tipo odômetro: a fração passa às dezenas e aos minutos só quando a
		// casa de baixo está virando.
		float decVes = voltando ? (float) (val - total) : fade;
		int s = total % 60;
		int m = total / 60;
		// Odometer carry: the tens digit takes the fraction only while the units show 9, and the
		// minutes only at 59. Example: in rewind, val 69.3 gives units 9.3, tens 0.3 and minutes
		// 1, so 1:09 rolls toward 1:10.
		float decUnidade = s % 10 + decVes;
		float decSeg = s / 10 + (s % 10 == 9 ? decVes : 0f);
		float decMin = m + (s == 59 ? decVes : 0f);
		int gy = Math.round(cy - 10f);
		int ghh = 20;
		int cw = 17;
		float gap = 2f;
		// The layout is three 17 px boxes plus an 8 px gap for the colon, 59 px wide and centered
		// on cx.
		int total3 = cw * 3 + 8;
		int gx = Math.round(cx - total3 / 2f);

		caixa(p, gx, gy, cw, ghh, acc);
		caixa(p, gx + cw + 8, gy, cw, ghh, acc);
		caixa(p, gx + cw * 2 + 8, gy, cw, ghh, acc);
		Kit.algarismo(p, gx + cw / 2f + 1f, gy, cw, ghh, decMin, gap, acc, gx);
		float slow = (!Q.reduzido && !voltando) ? ((S.faltaMs() % 1000) > 500 ? 1f : 0.45f) : 1f;
		Kit.disco(p, gx + cw + 4f, cy - 3.6f, 1.5f, SintoniaCores.alfa(acc, slow));
		Kit.disco(p, gx + cw + 4f, cy + 3.6f, 1.5f, SintoniaCores.alfa(acc, slow));
		// The modulo keeps the tens of seconds in 0..6, so a roll past 5 lands on 0. Example: 59
		// with a full fade gives 6.0, which shows as 0.
		Kit.algarismo(p, gx + cw + 8 + cw / 2f + 1f, gy, cw, ghh, decSeg % 6f, gap, acc, gx + cw + 8);
		Kit.algarismo(p, gx + cw * 2 + 8 + cw / 2f + 1f, gy, cw, ghh, decUnidade, gap, acc, gx + cw * 2 + 8);
		for (int i = 0; i < 3; i++) {
			int px = (i == 0) ? gx : ((i == 1) ? gx + cw + 8 : gx + cw * 2 + 8);
			p.gradV(px + 1, gy + 1, px + cw - 1, gy + 6, 0xE00A131B, 0x0A131B);
			p.gradV(px + 1, gy + ghh - 6, px + cw - 1, gy + ghh - 1, 0x0A131B, 0xE00A131B);
		}
	}

	private static void caixa(Pincel p, int x, int y, int w, int h, int acc) {
		p.plate(x, y, w, h, 3, 0xF00A131B);
		p.anel(x, y, w, h, 3, SintoniaCores.alfa(acc, 0.35f));
	}
}
