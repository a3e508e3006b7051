package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sagarof.cliente.kit.SeloPintor;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/** Selo da alça na HUD: disco com a troca, contagem de recarga, clarão de i-frame, marca de bônus e, quando há guardado, a placa com tempo e porcentagem. */
public final class SeloHud {

	public static final int W = 82;
	/** Só o disco, sem a placa do guardado. */
	public static final int W_CURTO = 26;
	public static final int H = 26;
	private static final float CX = 13f;
	private static final float CY = 13f;
	private static final float R = 11.2f;

	private SeloHud() {}

	public record Estado(
			int lado, float pronta, long recargaMs,
			/** 255 = alça sem guardado. */
			int guardado, long guardaMs, long guardaTotal,
			/** Tempo desde o início do clarão i-frame (-1 = nenhum). */
			long deixaMs, boolean bonus, boolean desligada,
			/** 0..1 do giro, ou -1. */
			float girando, int corI, int corII) {

		public boolean temGuardado() {
			return guardado != SeloEstado.SEM_GUARDADO && guardaMs > 0;
		}
	}

	public static int largura(Estado S) {
		// These literals match W and W_CURTO.
		return S.temGuardado() ? 82 : 26;
	}

	/** Desenha na origem local (0..82 · 0..26); o disco fica centrado em (CX, CY). */
	public static void desenhar(Quadro Q, Estado S) {
		Pincel p = Q.p;
		// Side 2 takes its accent from corI, and any other side takes it from corII.
		int acc = S.lado() == 2 ? Kit.legivel(S.corI()) : Kit.legivel(S.corII());

		if (S.temGuardado()) guardado(Q, S, acc);

		// Clarão do i-frame: decai linear no modo normal, fixo no reduzido.
		float deixaT = S.deixaMs() < 0 ? 0f
				: Q.reduzido ? (S.deixaMs() < 420 ? 0.8f : 0f) : (S.deixaMs() < 420 ? 1f - S.deixaMs() / 420f : 0f);
		// Disco de fundo.
		Kit.disco(p, CX, CY, R + 1.6f, 0xA005090E);
		// When the handle is off, both colors turn grey and the progress is nearly zero.
		Runnable miolo = () -> SeloPintor.troca(Q, CX, CY, R,
				S.desligada() ? 0xFF4A5560 : S.corI(), S.desligada() ? 0xFF4A5560 : S.corII(),
				S.lado(), S.desligada() ? 0.0001f : S.pronta(), deixaT);
		if (S.girando() >= 0f && !Q.reduzido) {
			// Meia volta, com leve aumento de escala no meio do giro.
			float g = Kit.suave(S.girando());
			// The scale peaks at 1.10 at mid-spin (g = 0.5), while the rotation covers a half
			// turn.
			float esc = 1f + 0.10f * (float) Math.sin(Math.PI * g);
			p.escala(CX, CY, esc, () -> p.gira(CX, CY, (float) Math.PI * g, miolo));
		} else {
			miolo.run();
		}

		// Anel do i-frame expandindo e apagando.
		if (S.deixaMs() >= 0 && S.deixaMs() < 420 && !Q.reduzido) {
			// 420 matches DEIXA_VISTA_MS in SeloEstado. The ring grows from R+1 to R+7 while its
			// width thins from 2.0 to 0.4.
			float t = Kit.sai(S.deixaMs() / 420f);
			Kit.anel(p, CX, CY, R + 1f + t * 6f, 1.6f * (1f - t) + 0.4f, SintoniaCores.alfa(0xFF7FD4FF, 1f - t));
		}

		// Segundos de recarga na parte de baixo do disco.
		if (!S.desligada() && S.pronta() < 0.999f && S.recargaMs() > 0) {
			// This is ceiling division into seconds. 1 ms and 1000 ms both show 1, and 1001 ms
			// shows 2.
			String seg = Long.toString((S.recargaMs() + 999) / 1000);
			float rw = Math.max(8f, p.largura(seg) * 0.72f + 5f);
			int rx = Math.round(CX - rw / 2f);
			p.plate(rx, 19, Math.round(rw), 8, 2, 0xF0080F16);
			p.textoEscala(seg, CX + 0.3f, 20.2f, 0.72f, 0xFFCFE9F7, false, 1);
		}

		if (S.desligada()) {
			Kit.seg(p, 7f, 19f, 19f, 7f, 1.6f, 0xFFB44A44);
		} else if (S.bonus()) {
			// Marca de bônus pulsando.
			float b = 0.75f + 0.25f * Q.onda(1300, 1f);
			Kit.disco(p, 21.736f, 4.264001f, 3f, 0xF0080F16);
			Kit.brilho(p, 21.736f, 4.264001f, 3.8f, SintoniaCores.alfa(0xFF7FD4FF, b));
		}
	}

	private static void guardado(Quadro Q, Estado S, int acc) {
		Pincel p = Q.p;
		int x = 22;
		int y = 4;
		int w = 60;
		int h = 18;
		p.plate(x, y, w, h, 4, 0xB00A131B);
		// This is the time fraction, with a guard against a zero total.
		float k = S.guardaTotal() <= 0 ? 0f : Kit.limita(S.guardaMs() / (float) S.guardaTotal());
		boolean critico = S.guardaMs() < 5000;
		// Nos últimos 5s a placa pisca.
		float b = critico && !Q.reduzido ? (0.55f + 0.45f * (float) Math.sin(Q.agora * 0.012d)) : 1f;

		// Glifo do lado.
		int inx = x + 8;
		SeloPintor.algarismo(p, inx, y + 5.6f, 3.4f, S.lado() == 2 ? 1 : 2, SintoniaCores.alfa(acc, b));

		// Segundos restantes à direita; a porcentagem ocupa o espaço que sobra.
		String segTx = Q.t("sagaui.formas.seg", (S.guardaMs() + 999) / 1000);
		float segW = Kit.encaixa(p, segTx, x + w - 4, y + 2.8f, 22, 0.68f,
				SintoniaCores.alfa(critico ? 0xFFFFB08A : 0xFF8C9DAC, b), 2);
		// The percentage gets whatever width the seconds text leaves and is clamped to 0..100.
		Kit.encaixa(p, Math.max(0, Math.min(100, S.guardado())) + "%", inx + 6, y + 2.6f, Math.round(w - 18 - segW - 3f), 0.72f,
				SintoniaCores.alfa(SintoniaCores.mix(acc, 0xFFFFFFFF, 0.35f), b), 0);

		// Barra do nível guardado, com a barra do tempo logo abaixo.
		int x0 = x + 5;
		int x1 = x + w - 5;
		int y0 = y + 10;
		int y1 = y + 14;
		p.fill(x0, y0, x1, y1, 0xFF071018);
		// The bar spans 50 px. Example: 50% fills to x0 + 25.
		int fx = Math.round(x0 + (x1 - x0) * Math.max(0, Math.min(100, S.guardado())) / 100f);
		p.fill(x0, y0, fx, y1, SintoniaCores.alfa(acc, 0.38f * b));
		// Stripes are drawn every 4 px, with the end clipped to fx.
		for (int fxi = x0; fxi < fx; fxi += 4) {
			p.quad(fxi, y1, fxi + 2, y1, Math.min(fx, fxi + 4), y0, Math.min(fx, fxi + 2), y0,
					SintoniaCores.alfa(SintoniaCores.clarear(acc, 0.20f), 0.55f * b));
		}
		p.fill(x0, y1 + 1, x1, y1 + 2, 0x60304354);
		p.fill(x0, y1 + 1, x0 + Math.round((x1 - x0) * k), y1 + 2, SintoniaCores.alfa(critico ? 0xFFFFB08A : 0xFF7FD4FF, 0.85f * b));
	}
}
