package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.eventoaovivo.comum.EvRelogioCalc;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A música do evento no lado do cliente, presa ao relógio do show: começa quando o relógio entra no
 * trecho da música do roteiro, é reposicionada quando se afasta do ponto certo e sai em fade quando o
 * trecho acaba. Enquanto isso a trilha normal do jogo fica silenciada (ver [#silenciarJogo]).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EvMusica extends AbstractTickableSoundInstance {
	/**
	 * The position is pushed 50 ms ahead because sound starts a little after the stream is
	 * prepared.
	 */
	private static final double MARGEM = 0.05; // o seek adianta um pouco a posição pra compensar o atraso até o som começar
	private static final double PULO = 0.4; // erro máximo (s) antes de relocalizar a música
	private static final double PULO_COM_CORTE = 0.1; // erro máximo (s) quando o relógio cruzou um corte do roteiro

	static EvMusica atual;     // a música tocando (no máximo uma)
	static boolean falhou;     // já tentou e não deu; não insiste
	private static double tAnterior = Double.NaN; // relógio do tick anterior, pra detectar cruzamento de um ponto de corte

	private final double pos0; // o ponto do show em que essa instância começou
	private final long n0 = System.nanoTime();
	private float sai = -1;    // < 0 = entrando/tocando; >= 0 = saindo (fade-out)
	private float saiEm;       // idade em que começou a sair
	private float alvoVol = 1; // volume alvo (cheio no evento)
	private static int reinicios; // quantas vezes já tocou de novo neste show (trava em [REINICIOS_MAX])

	private static final int REINICIOS_MAX = 30;

	private EvMusica(SoundEvent e, double pos0) {
		super(e, SoundSource.RECORDS, SoundInstance.m_235150_());
		this.pos0 = pos0;
		this.f_119578_ = false;  // NÃO é loop: começar no ponto certo é papel do seek
		this.f_119582_ = true;   // relativo ao ouvinte: a música não tem direção no mundo
		this.f_119580_ = SoundInstance.Attenuation.NONE; // sem atenuação por distância
		// posição zerada e volume inicial 1; o tick cuida do volume depois
		this.f_119577_ = 0;
		this.f_119576_ = 0;
		this.f_119575_ = 0;
		this.f_119579_ = 0;
		this.f_119573_ = 1;
	}

	private double idade() { return (System.nanoTime() - n0) / 1e9; }
	/** Posição atual DENTRO DA TRILHA do evento — tempo decorrido desde que começou. */
	double posicao() { return pos0 + idade(); }

	/** Volume da música do evento (sempre cheio). */
	static double volumeDoEvento() { return 1.0; }

	/** Chamado no tick do cliente: mantém a música alinhada ao relógio do show. */
	static void passo() {
		Minecraft mc = Minecraft.m_91087_();
		EvRoteiro R = EvCliente.roteiro();
		if (R == null || mc.f_91074_ == null) return;
		boolean quer = EvCliente.ativo() && !Double.isNaN(EvCliente.t());
		double t = EvCliente.t();
		boolean noTrecho = quer && t >= R.inicio && t < R.fimMusica;
		// o relógio cruzou um dos cortes do roteiro desde o tick anterior?
		boolean cruzou = !Double.isNaN(tAnterior) && !Double.isNaN(t)
				&& EvRelogioCalc.cruzouCorte(R.cortes, tAnterior, t);
		// Updated before any early return, so the next tick checks for cut crossings across
		// exactly one tick step.
		tAnterior = t;
		if (!noTrecho) {
			// FORA do trecho da música: sai em fade e zera as tentativas até o trecho começar de novo
			if (atual != null && atual.sai < 0) parar(1.5f);
			falhou = false;
			reinicios = 0;
			return;
		}
		// Once marked as failed, nothing is retried until the clock leaves the segment, which
		// resets the flag.
		if (falhou) return;
		// o ponto da trilha onde o show está agora
		double tm = EvCliente.tAlvo();
		double pedido = (Double.isNaN(tm) ? t : tm) - R.inicio;
		// A fading instance is never reused. A new instance starts while the old one finishes its
		// fade.
		EvMusica eu = atual != null && atual.sai < 0 ? atual : null;
		if (eu != null) {
			double erro = Math.abs(eu.posicao() - pedido);
			// Right after a cut the tolerance tightens from 0.4 s to 0.1 s, so a jump at a cut is
			// followed closely.
			if (erro > (cruzou ? PULO_COM_CORTE : PULO)) {
				mc.m_91106_().m_120399_(eu); // relocaliza: corta e deixa o caminho abaixo tocar na posição certa
				eu = null;
				atual = null;
			} else if (eu.idade() > 2 && !mc.m_91106_().m_120403_(eu)) {
				// a engine largou o som depois de começar: toca de novo no ponto do relógio, até o limite de reinícios
				if (mc.m_91106_().m_120384_(new ResourceLocation(R.musicaEvento)) == null || ++reinicios > REINICIOS_MAX) {
					EvCliente.LOG.warn("[EventoAoVivo] a música do show não tocou ({}): o show segue sem ela", R.musicaEvento);
					falhou = true;
					atual = null;
					return;
				}
				EvCliente.LOG.info("[EventoAoVivo] a música parou em {} s: retomando no ponto do show ({}ª vez)", String.format(Locale.ROOT, "%.1f", t), reinicios);
				atual = null;
				eu = null;
			} else {
				// tocando: o alvo de volume continua cheio
				eu.alvoVol = (float) volumeDoEvento();
				return;
			}
		}
		ResourceLocation id = ResourceLocation.m_135820_(R.musicaEvento);
		// A null id or a namespace other than the mod's marks failure instead of playing an
		// outside sound.
		if (id == null || !"dragonminez".equals(id.m_135827_())) { falhou = true; return; } // a trilha tem que ser do próprio mod
		atual = new EvMusica(SoundEvent.m_262824_(id), pedido);
		mc.m_91397_().m_120186_();             // para a música normal do jogo
		mc.m_91106_().m_120367_(atual);
	}

	/** Para a música (evento encerrado). Sai curto e some — não corta seco (seco estalaria). */
	static void parar(float segundos) {
		if (atual != null && atual.sai < 0) {
			// The floor keeps sai above zero. With zero, the tick's sai > 0 check would skip the
			// fade and the sound would never stop.
			atual.sai = Math.max(0.05f, segundos);
			atual.saiEm = (float) atual.idade();
		}
		// esquece o relógio anterior pra não acusar um corte falso na próxima vez
		tAnterior = Double.NaN;
	}

	/** A música do evento está de pé (começou e não está saindo)? Pra abafar o resto do jogo enquanto houver. */
	static boolean tocando() { return atual != null && atual.sai < 0; }

	/** Resumo do estado da música pra diagnóstico: se toca, a posição, o erro e quantas vezes reiniciou. */
	public static String diagnostico() {
		EvRoteiro R = EvCliente.roteiro();
		EvMusica m = atual;
		if (m == null || R == null) return falhou ? "falhou" : "-";
		double tm = EvCliente.tAlvo();
		double pedido = (Double.isNaN(tm) ? EvCliente.t() : tm) - R.inicio;
		boolean ativo = Minecraft.m_91087_().m_91106_().m_120403_(m);
		return String.format(Locale.ROOT, "%s pos=%.2f err=%.0fms rest=%d", ativo ? "ON" : "off", m.posicao(), (m.posicao() - pedido) * 1000.0, reinicios);
	}

	@Override
	public boolean m_7784_() { return true; }

	@Override
	public void m_7788_() {
		float v = alvoVol; // volume do evento (cheio)
		if (sai > 0) {
			float u = Math.min(1f, ((float) idade() - saiEm) / sai);
			v *= (1f - u) * (1f - u); // fade-out quadrático
			// Clears atual only if it still points here, so a newer instance that was already
			// started is kept.
			if (u >= 1f) { m_119609_(); if (atual == this) atual = null; } // acabou de ir
		}
		f_119573_ = Math.max(0f, v);
	}

	@Override
	public CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping) {
		// The seek runs when the stream is ready, so posicao() is read at that moment and not when
		// the instance was built.
		return library.m_120204_(sound.m_119790_(), looping).thenApply(this::seek);
	}

	/** Avança o stream pro ponto certo da canção: pula os frames PCM até [posicao]. */
	private AudioStream seek(AudioStream in) {
		try {
			AudioFormat formato = in.m_6206_();
			int frame = Math.max(1, formato.getFrameSize()); // bytes por amostra inteira (todos os canais)
			long pulados = 0;
			// 256 frames is about 5.8 ms at 44100 Hz. Closer than that, the rest of the skip is
			// dropped.
			long perto = 256L * frame; // a menos disso, pula e já era (ninguém escuta a diferença)
			java.nio.ByteBuffer resto = null; // sobra de um buffer já lido que começa no ponto certo
			// At 64 KB per read, the guard caps the skip at roughly 26 GB, so a stream that never
			// ends cannot hang.
			for (int guarda = 0; guarda < 400000; guarda++) { // limite de voltas pra nunca travar
				// Recomputed on every pass because posicao() keeps advancing while decoding. The
				// cast happens before multiplying by frame, so the result is frame-aligned.
				// Example: 10 s + 0.05 at 44100 Hz with 4-byte frames gives 443205 × 4 = 1772820
				// bytes.
				long quer = (long) (Math.max(0, posicao() + MARGEM) * formato.getSampleRate()) * frame; // bytes até o ponto pedido
				long falta = quer - pulados;
				if (resto != null) {
					if (falta <= perto) break; // já está perto o bastante: entrega o resto inteiro
					if (falta < resto.remaining()) { // o pedido cai DENTRO do resto: corta o prefixo (múltiplo inteiro de frame) e a cabeça passa a ser o que sobrou
						// Rounds down to a whole frame, so channels and sample bytes stay aligned.
						// For example, falta 1030 with frame 4 gives a cut of 1028.
						int corte = (int) (falta - (falta % frame));
						resto.position(resto.position() + corte);
						pulados += corte;
						resto = resto.slice();
						break;
					}
					pulados += resto.remaining(); // o resto cai inteiro antes do pedido
					resto = null;
				} else {
					if (falta <= perto) break;
					java.nio.ByteBuffer b = in.m_7118_(65536); // lê em fatias de 64 KB
					// The song ended before the target, so the partly consumed stream is returned
					// as is.
					if (b == null || !b.hasRemaining()) return in; // canção acabou no meio do caminho
					// The comparison is strictly greater, so some bytes always remain for the
					// leftover.
					if (b.remaining() > falta) {               // dentro do buffer: corta (alinhado a frame) e segura o que sobra como resto
						int corte = (int) (falta - (falta % frame));
						b.position(b.position() + corte);
						pulados += corte;
						resto = b.slice();
					} else {
						pulados += b.remaining();
					}
				}
			}
			// An array lets the anonymous stream clear the leftover after handing it out once.
			final java.nio.ByteBuffer[] cab = { resto };
			return new AudioStream() {
				@Override public AudioFormat m_6206_() { return in.m_6206_(); }
				@Override public java.nio.ByteBuffer m_7118_(int size) throws IOException {
					// The first read returns the whole leftover regardless of size. Only after
					// that does it read from the decoder.
					if (cab[0] != null && cab[0].hasRemaining()) { java.nio.ByteBuffer b = cab[0]; cab[0] = null; return b; }
					return in.m_7118_(size);
				}
				@Override public void close() throws IOException { in.close(); }
			};
		} catch (IOException e) {
			// não conseguiu pular: toca desde o começo como fallback (melhor que silêncio)
			return in;
		}
	}

	/** Silencia as trilhas do jogo (categoria MUSIC) enquanto a música do evento toca, o evento está
	 *  ativo ou [EvPresagios.silencio] pede silêncio. A própria música do evento passa. */
	@SubscribeEvent
	public static void silenciarJogo(PlaySoundEvent e) {
		SoundInstance s = e.getSound();
		// Only the MUSIC category is blocked, and the event's own music always passes.
		if (s == null || s.m_8070_() != SoundSource.MUSIC || s instanceof EvMusica) return;
		if (tocando() || EvCliente.ativo() || EvPresagios.silencio())
			e.setSound(null);
	}

}
