package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.eventoaovivo.comum.EvAcoes;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.eventoaovivo.comum.EvSync;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Efeitos sonoros do show, disparados conforme o tempo do roteiro. Os instances tocados aqui ficam
 * marcados como som de cena.
 */
public final class EvSom {
	private EvSom() {}

	/** Instances que esta máquina tocou como parte do show (referências fracas). */
	private static final Set<SoundInstance> CENA = Collections.newSetFromMap(new WeakHashMap<>());

	private static double tAnterior = Double.NaN;

	/** Volume (alcance) dos sons posicionais. */
	static final float ALCANCE = 6.0F;

	/** Atraso máximo, em segundos, para um som do roteiro ainda tocar. */
	static final double TOLERANCIA = 0.5;

	/** Cursor dos sons no modo {@link EvSync#LIGADO} e o roteiro para o qual ele foi montado. */
	private static EvAcoes acoes;
	private static EvRoteiro acoesDe;

	/**
	 * Na troca de mundo, diz se os sons do show devem ficar: sim enquanto o show está ativo ou a música
	 * está tocando.
	 */
	public static boolean preservaSons() {
		boolean r = EvCliente.ativo() || EvMusica.tocando();
		if (r) EvCliente.LOG.info("[EventoAoVivo] troca de mundo: os sons do show ficam (música {})", EvMusica.diagnostico());
		return r;
	}

	/** Tem show ativo ou música tocando agora? */
	public static boolean temShow() {
		return EvCliente.ativo() || EvMusica.tocando();
	}

	/** Este instance é som de cena (a música atual ou um som tocado por esta classe)? */
	public static boolean somDaCena(SoundInstance s) {
		return s != null && (s == EvMusica.atual || CENA.contains(s));
	}

	/** Toca um som de efeito na câmera. Null se o id não é do namespace dragonminez. */
	public static SoundInstance tocar(String evento, float volume, float tom) {
		ResourceLocation id = ResourceLocation.m_135820_(evento);
		// An id that fails to parse or is outside the dragonminez namespace plays nothing and is
		// not added to CENA.
		if (id == null || !"dragonminez".equals(id.m_135827_())) return null;
		SoundInstance s = SimpleSoundInstance.m_119755_(SoundEvent.m_262824_(id), tom, volume);
		CENA.add(s);
		Minecraft.m_91087_().m_91106_().m_120367_(s);
		return s;
	}

	/**
	 * Toca um som num ponto da cena, relativo à origem do ctx. Null se o id não é do namespace
	 * dragonminez.
	 */
	public static SoundInstance tocarEm(String evento, double[] pos) {
		ResourceLocation id = ResourceLocation.m_135820_(evento);
		if (id == null || !"dragonminez".equals(id.m_135827_())) return null;
		Vec3 o = EvVisual.origemDoCtx();
		// Sem origem (ctx ausente) ou sem posição válida: cai na câmera.
		if (o == null || pos == null || pos.length < 3) return tocar(evento, 1f, 1f);
		// ALCANCE goes in the volume slot, and the position is the ctx origin plus the script
		// offset.
		SoundInstance s = new SimpleSoundInstance(SoundEvent.m_262824_(id), SoundSource.MASTER,
			ALCANCE, 1f, SoundInstance.m_235150_(), o.f_82479_ + pos[0], o.f_82480_ + pos[1], o.f_82481_ + pos[2]);
		CENA.add(s);
		Minecraft.m_91087_().m_91106_().m_120367_(s);
		return s;
	}

	/** Toca os sons do roteiro cujo tempo passou desde o último tick. No-op fora da cena ou sem roteiro. */
	static void tick() {
		EvRoteiro roteiro = EvCliente.roteiro();
		if (roteiro == null || !EvCliente.ativo()) { tAnterior = Double.NaN; return; }
		double t = EvCliente.t();
		// Flag ligada → cursor EvAcoes (com contagem de atrasos e pulos).
		if (EvSync.LIGADO) { tick131(roteiro, t); return; }
		// A gap of 1 s or more, a backwards step or the first tick plays nothing and only resyncs
		// tAnterior. The window (tAnterior, t] is open at the start, so a sound sitting exactly on
		// a tick boundary plays once.
		if (!Double.isNaN(tAnterior) && t > tAnterior && t - tAnterior < 1.0) {
			for (EvRoteiro.Som x : roteiro.sons) {
				// Sounds that are already late are dropped. For example, a sound at 10.0 seen on a
				// tick at 10.6 is 0.6 s late and does not play.
				if (x.t() > tAnterior && x.t() <= t && t - x.t() < TOLERANCIA) {
					// pos → som posicional; sem pos → efeito na câmera.
					if (x.pos() != null) tocarEm(x.som(), x.pos());
					else tocar(x.som(), 1f, 1f);
				}
			}
		}
		tAnterior = t;
	}

	static void tick131(EvRoteiro roteiro, double t) {
		// Sem tempo válido não há o que tocar.
		if (Double.isNaN(t)) return;
		// Remonta o cursor quando o roteiro troca.
		if (acoes == null || acoesDe != roteiro) {
			double[] ts = new double[roteiro.sons.length];
			for (int i = 0; i < ts.length; i++) ts[i] = roteiro.sons[i].t();
			acoes = new EvAcoes(ts);
			acoesDe = roteiro;
			// This forces comecarEm on the new cursor, so sounds already behind the current time
			// are not replayed from the start.
			tAnterior = Double.NaN;
		}
		// Backward steps under 0.05 s are treated as jitter, so the cursor does not reposition for
		// tiny clock corrections.
		if (Double.isNaN(tAnterior)) acoes.comecarEm(t);   // entrou no meio do show
		else if (t < tAnterior - 0.05) acoes.voltarPara(t);// o tempo voltou: reposiciona o cursor
		tAnterior = t;
		acoes.vencer(t, (indice, atraso) -> {
			// Sounds 0.5 s or more late are not played, and the callback reports false for them.
			if (atraso >= TOLERANCIA) return false;
			EvRoteiro.Som x = roteiro.sons[indice];
			if (x.pos() != null) tocarEm(x.som(), x.pos());
			else tocar(x.som(), 1f, 1f);
			return true;
		});
	}

	/** Sons feitos, atrasados, pulados e pior atraso. "-" sem cursor. */
	public static String diagnostico() {
		// Read once so the null check and the format use the same cursor.
		EvAcoes a = acoes;
		return a == null ? "-"
			: String.format(Locale.ROOT, "sons %d (atrasados %d, pulados %d, pior %.0f ms)",
				a.feitas, a.atrasadas, a.puladas, a.piorAtraso * 1000.0);
	}
}
