package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.torneio.cena.CenaLinha;
import com.dragonminez.champions.torneio.cena.CenaNbt;
import com.dragonminez.champions.torneio.cliente.TorneioSons;
import com.dragonminez.champions.torneio.rede.TorneioCenaS2C;

import java.util.BitSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** A contagem 3, 2, 1, LUTEM! em andamento no cliente. */
final class ContagemAtiva {

	/**
	 * The same instance must be passed to both paint and release.
	 */
	static final Object DONO = new Object() { public String toString() { return "torneio:contagem"; } };

	final UUID partida;
	final CenaLinha linha;
	private final CenaRelogio relogio = new CenaRelogio();
	private long inicioMs;
	final boolean souLutador;
	double t;
	private boolean terminou;
	private final BitSet feitas = new BitSet();

	ContagemAtiva(TorneioCenaS2C p) {
		partida = p.partidaId();
		inicioMs = p.inicioMs();
		// The step between numbers defaults to 800 when the data has no "passo" key.
		int passo = p.dados().m_128441_("passo") ? p.dados().m_128451_("passo") : 800;
		linha = CenaLinha.contagem(passo);
		List<UUID> lutadores = CenaNbt.uuids(p.dados(), "lutadores");
		Minecraft mc = Minecraft.m_91087_();
		// An empty fighter list makes the local player count as a fighter. With no local player,
		// this is always false.
		souLutador = mc.f_91074_ != null && (lutadores.isEmpty() || lutadores.contains(mc.f_91074_.m_20148_()));
		t = linha.tempo(relogio.agora(), inicioMs, 0);
		// Entrou tarde? Números já passados há mais de 300 ms não tocam som.
		for (int n = 3; n >= 0; n--) if (t - linha.inicioNumero(n) > 300) feitas.set(n);

		FightScreen.paint(DONO, 90, new FightScreen.Painter() {
			public boolean active(float now) { return !terminou && t < linha.fim(); }
			// Toma a tela até o LUTEM.
			public boolean takesOver(float now) { return !terminou && t < linha.lutem(); }
			// Ocupa o centro a partir de 40 ms antes do LUTEM.
			public boolean claimsCenter(float now) { return t >= linha.lutem() - 40; }

			public void paint(GuiGraphics g, float now, int w, int h) {
				float mov = FightCamera.reducedMotion() ? 0 : 1;
				if (t < linha.lutem()) FightScreen.vignette(g, w, h, 0.30f);
				ContagemTela.pilha(g, w, h, linha, t, mov);
				if (t >= linha.lutem()) ContagemTela.lutem(g, w, h, t - linha.lutem(), mov);
			}
		});
	}

	boolean terminou() { return terminou; }

	/** Lutador na contagem fica preso até o LUTEM; espectador não. */
	boolean prende() { return !terminou && souLutador && t < linha.lutem(); }

	/**
	 * Only advances the drawing time. Sounds and the ending happen in tique.
	 */
	void quadro() { if (!terminou) t = linha.tempo(relogio.agora(), inicioMs, 0); }

	/** Toca o som de cada número quando ele começa e encerra ao fim da contagem. */
	void tique() {
		if (terminou) return;
		double agora = linha.tempo(relogio.agora(), inicioMs, 0);
		// Indexed by number: 0 is LUTEM and 1–3 are the digits.
		String[] sons = {"torneio_lutem", "torneio_contagem_1", "torneio_contagem_2", "torneio_contagem_3"};
		for (int n = 3; n >= 0; n--) {
			if (feitas.get(n) || agora < linha.inicioNumero(n)) continue;
			// A number is marked even when its sound is skipped, so it is never tried again.
			feitas.set(n);
			// Som atrasado mais de 300 ms não toca.
			if (CenaLinha.deixa(linha.inicioNumero(n), agora, 300))
				TorneioSons.tocar(sons[n]);
		}
		// Ending releases DONO, which also makes prende and the painter go inactive.
		if (agora >= linha.fim()) encerrar();
	}

	/**
	 * Pula a contagem direto para o LUTEM, marcando 3, 2 e 1 como já tocados.
	 * Não faz nada se o LUTEM estiver a menos de 120 ms.
	 */
	void lutem() {
		double agora = linha.tempo(relogio.agora(), inicioMs, 0);
		if (agora >= linha.lutem() - 120) return;
		// Moving inicioMs earlier by the remaining gap pushes the timeline forward by that gap. It
		// is rounded up so the time lands at or past LUTEM.
		inicioMs -= (long) Math.ceil(linha.lutem() - agora);
		// 0 is left unmarked so tique still plays the LUTEM sound.
		for (int n = 3; n >= 1; n--) feitas.set(n);
	}

	void encerrar() {
		if (terminou) return;
		terminou = true;
		FightScreen.release(DONO);
	}
}
