package com.dragonminez.champions.transformation.client;

import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.champions.transformation.motor.TfRegras;

import java.io.IOException;
import java.nio.ByteBuffer;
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

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransformacaoMusica extends AbstractTickableSoundInstance {

	/**
	 * Each fade duration is in real seconds, counted from the moment its *Em field is set. A field
	 * below 0 means that fade has not started.
	 */
	static final float SAI = 1.6f; /* solto → volume desce a 0 */
	static final float PULA = 1.5f; /* corpo sumiu → volume desce a 0 junto */
	static final float CORTA = 0.3f; /* corte por fora */
	static final float PARA = 0.05f; /* parada pedida pelo motor */

	private static TransformacaoMusica atual;

	private final TransformacaoClient.Sessao sessao;
	private final double pos0;
	private final double t0;
	private final long nasceu = System.nanoTime(); /* tempo REAL, não o da cena */

	private float pedido; /* volume pedido pelo passo; muda ao vivo */
	private float saiEm = -1f, pulaEm = -1f, cortaEm = -1f, paraEm = -1f;

	private TransformacaoMusica(TransformacaoClient.Sessao sessao, SoundEvent evento, double pos0, double t0,
			float pedido) {
		super(evento, SoundSource.RECORDS, SoundInstance.m_235150_());
		this.sessao = sessao;
		this.pos0 = pos0;
		this.t0 = t0;
		this.pedido = pedido;
		this.f_119578_ = false; /* não repete */
		this.f_119582_ = true;
		this.f_119580_ = SoundInstance.Attenuation.NONE; /* mesmo volume em qualquer lugar */
		this.f_119577_ = this.f_119576_ = this.f_119575_ = 0.0; /* sem posição no mundo */
		this.f_119579_ = 0;
		this.f_119573_ = pedido; /* volume inicial */
	}

	/* ---------- ciclo: reconcilia o som com a música da cena ---------- */

	static void tick(TransformacaoClient.Sessao s) {
		Minecraft mc = Minecraft.m_91087_();
		if (s.musicaQuer() == false || mc.f_91074_ == null) {
			return;
		}
		/* amostra do tick */
		TransformacaoCenas.MusicaEm q = s.amostraDonoTick(mc.f_91074_).musica();
		ResourceLocation id = q == null || q.evento() == null ? null : ResourceLocation.m_135820_(q.evento());
		/* só eventos do próprio mod tocam */
		if (id != null && "dragonminez".equals(id.m_135827_()) == false) {
			q = null;
		}

		double agora = s.tTick();
		// An instance already fading by stop, release or cut is not offered as the running stream,
		// so the rule step sees no stream and may start a fresh one. A jump fade does not exclude
		// it.
		TransformacaoMusica eu = atual != null && atual.sessao == s && atual.paraEm < 0 && atual.saiEm < 0
				&& atual.cortaEm < 0 ? atual : null;
		TfRegras.Passo passo = TfRegras.passoMusica(eu == null ? null : new TfRegras.Stream(eu.pos0, eu.t0),
				q == null ? null : new TfRegras.Pedido(q.pos(), q.vol()), agora);

		if ("parar".equals(passo.acao())) {
			if (eu != null) {
				eu.paraEm = eu.idade(); /* para com descida curta */
			}
			return;
		}
		if (q == null) {
			return; /* nada a tocar */
		}
		// Clamped to 0..1. ganho never boosts, because positive dB are capped at 0.
		float vol = (float) Math.max(0, Math.min(1, passo.vol() * ganho(q.ganho()))); /* ganho em dB convertido para amplitude */

		if ("tocar".equals(passo.acao())) {
			// Only one instance is tracked, so any previous one is stopped, even one from another
			// session or one still fading.
			if (atual != null) {
				mc.m_91106_().m_120399_(atual); /* para a instância anterior */
			}
			atual = new TransformacaoMusica(s, SoundEvent.m_262824_(id), q.pos(), agora, vol);
			mc.m_91397_().m_120186_(); /* para a música do jogo */
			mc.m_91106_().m_120367_(atual);
		} else if (eu != null) {
			eu.pedido = vol; /* atualiza o volume ao vivo */
		}
	}

	/** {@code dB} (limitado a ≤ 0) → multiplicador linear: 0 dB 1.0, −6 dB ~0.5, −30 dB ~0.03. */
	static double ganho(double dB) {
		return Math.pow(10, Math.min(0, dB) / 20);
	}

	/**
	 * Only the first call starts the fade. Repeated calls do not restart it.
	 */
	static void soltar(TransformacaoClient.Sessao s) {
		if (atual != null && atual.sessao == s && atual.saiEm < 0) {
			atual.saiEm = atual.idade();
		}
	}

	static void pular(TransformacaoClient.Sessao s) {
		if (atual != null && atual.sessao == s && atual.pulaEm < 0) {
			atual.pulaEm = atual.idade();
		}
	}

	static void cortar(TransformacaoClient.Sessao s) {
		if (atual != null && atual.sessao == s && atual.cortaEm < 0) {
			atual.cortaEm = atual.idade();
		}
	}

	/** Há música nossa viva? Canal morto (stream acabou) conta como não. */
	static boolean tocando() {
		if (atual == null) {
			return false;
		}
		// A sound younger than 2 s counts as playing even if the engine does not report it yet.
		if (atual.idade() > 2 /* folga: o canal pode ainda não ter nascido */
				&& Minecraft.m_91087_().m_91106_().m_120403_(atual) == false) {
			atual = null;
			return false;
		}
		return true;
	}

	private float idade() {
		return (System.nanoTime() - nasceu) / 1e9f;
	}

	/* posição atual na música, em segundos */
	private double posicao() {
		// Scene time, not age: pos0 is the track position at scene time t0.
		return pos0 + (sessao.tTick() - t0);
	}

	@Override
	public boolean m_7784_() {
		return true; /* começa mesmo com volume 0 */
	}

	@Override
	public void m_7788_() {
		/* o corpo sumiu → o som vai junto */
		if (pulaEm < 0 && sessao.corpoSolto) {
			pulaEm = idade();
		}
		float t = idade();
		// The four envelopes multiply, and each stays 1 until its start. With SAI = 1.6, 0.8 s
		// after release gives u = 0.5 and a factor of 0.25.
		f_119573_ = Math.max(0, pedido * desce(t, saiEm, SAI) * desce(t, pulaEm, PULA) * desce(t, cortaEm, CORTA)
				* desce(t, paraEm, PARA));

		// The sound ends as soon as any started fade has run its full length. atual is cleared
		// only if no newer instance has replaced it.
		if ((saiEm >= 0 && t > saiEm + SAI) || (pulaEm >= 0 && t > pulaEm + PULA) || (cortaEm >= 0 && t > cortaEm + CORTA)
				|| (paraEm >= 0 && t > paraEm + PARA)) {
			m_119609_(); /* encerra o som */
			if (atual == this) {
				atual = null;
			}
		}
	}

	/** Envelope decrescente até 0 a partir de {@code saidoEm} (negativo = nunca = 1.0). */
	private static float desce(float t, float saidoEm, float dur) {
		if (saidoEm < 0 || t <= saidoEm) {
			return 1f;
		}
		float u = Math.min(1f, (t - saidoEm) / dur);
		return (1f - u) * (1f - u);
	}

	/* ---------- o stream: pula até a posição atual da música ---------- */

	@Override
	public CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping) {
		return library.m_120204_(sound.m_119790_(), looping).thenApply(this::seek);
	}

	/** Descarta o áudio que ficou para trás da posição atual; com menos de {@code perto} bytes faltando, não pula. */
	private AudioStream seek(AudioStream in) {
		try {
			AudioFormat f = in.m_6206_();
			int frame = Math.max(1, f.getFrameSize());
			long pulados = 0;
			long perto = frame * 256L; /* 256 quadros */
			ByteBuffer resto = null;
			// Caps the skip at 200 000 iterations. After that, playback starts wherever the skip
			// stopped.
			for (int guarda = 0; guarda < 200_000; guarda++) { /* limite de iterações */
				// Recomputed on each pass because posicao follows the session clock, plus a 0.05 s
				// lead. At 44100 Hz with 4-byte frames, 10 s gives 443205 frames, or 1772820
				// bytes.
				long quer = (long) (Math.max(0, posicao() + 0.05) * f.getSampleRate()) * frame;
				long falta = quer - pulados;
				if (resto != null) {
					// Within 256 frames of the target, the rest of the leftover is played rather
					// than skipped.
					if (falta <= perto) {
						break;
					}
					if (falta < resto.remaining()) {
						int corte = (int) (falta - falta % frame); /* nunca corta no meio do quadro */
						resto.position(resto.position() + corte);
						pulados += corte;
						resto = resto.slice();
						break;
					}
					// The whole leftover lies behind the target, so it is discarded and the next
					// chunk is read.
					pulados += resto.remaining();
					resto = null;
				} else {
					if (falta <= perto) {
						break;
					}
					ByteBuffer b = in.m_7118_(65536);
					if (b == null || b.hasRemaining() == false) {
						// Bytes already read are not replayed. The original stream continues from
						// its current read point.
						return in; /* fim do stream antes da posição */
					}
					if (b.remaining() > falta) {
						int corte = (int) (falta - falta % frame);
						b.position(b.position() + corte);
						pulados += corte;
						resto = b.slice();
					} else {
						pulados += b.remaining();
					}
				}
			}
			ByteBuffer primeiro = resto;
			return new AudioStream() {
				private ByteBuffer cabeca = primeiro; /* sobra entregue antes do resto do stream */

				@Override
				public AudioFormat m_6206_() {
					return in.m_6206_();
				}

				@Override
				public ByteBuffer m_7118_(int size) throws IOException {
					if (cabeca != null && cabeca.hasRemaining()) {
						ByteBuffer b = cabeca;
						cabeca = null;
						return b;
					}
					return in.m_7118_(size);
				}

				@Override
				public void close() throws IOException {
					in.close();
				}
			};
		} catch (IOException e) {
			return in; /* sem seek: a música começa do 0 */
		}
	}

	/** Silencia a música do jogo enquanto a nossa toca. */
	@SubscribeEvent
	public static void silenciarJogo(PlaySoundEvent e) {
		SoundInstance s = e.getSound();
		// Only game music is cancelled. Non-music sounds and this mod's own instances pass
		// through.
		if (s == null || s.m_8070_() != SoundSource.MUSIC || s instanceof TransformacaoMusica) {
			return;
		}
		if (tocando()) {
			e.setSound(null);
		}
	}
}
