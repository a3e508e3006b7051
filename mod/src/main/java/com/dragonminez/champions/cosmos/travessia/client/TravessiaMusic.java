package com.dragonminez.champions.cosmos.travessia.client;

import com.dragonminez.champions.cosmos.travessia.TravessiaTabelas;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A musica propria da cena da travessia. Duas instancias: a musica da cena e a musica de chegada,
 * que entra quando a chegada atrasa e baixa a da cena. Cada instancia toca a partir de uma posicao
 * inicial e para sozinha ao fim do fade ou da duracao.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TravessiaMusic extends AbstractTickableSoundInstance {

	/** Canal da musica. */
	public static final SoundSource CANAL = SoundSource.RECORDS;

	private static TravessiaMusic cena;
	private static TravessiaMusic chegada;

	private final long inicioNanos;
	private final double desde;
	/** Posicao (segundos) a partir da qual a instancia para. */
	private final double duracao;
	private final float alvo;

	private double baixarEm = -1.0;
	private double baixarPor = 0;
	private double baixarDe = 1.0;

	private TravessiaMusic(SoundEvent som, double desde, double duracao, float alvo) {
		super(som, CANAL, SoundInstance.m_235150_());
		this.inicioNanos = System.nanoTime();
		this.desde = Math.max(0, desde);
		this.duracao = duracao;
		this.alvo = alvo;
		this.f_119578_ = false; // nao repete
		this.f_119582_ = true;  // posicao relativa ao ouvinte
		this.f_119580_ = SoundInstance.Attenuation.NONE; // sem distancia
		this.f_119577_ = 0;
		this.f_119576_ = 0;
		this.f_119575_ = 0;
		this.f_119579_ = 0; // sem atraso
		this.f_119573_ = alvo;
	}

	private static TravessiaMusic tocar(String recurso, double desde, double duracao, float alvo) {
		ResourceLocation som = ResourceLocation.m_135820_(recurso);
		if (som == null) return null;
		TravessiaMusic m = new TravessiaMusic(SoundEvent.m_262824_(som), desde, duracao, alvo);
		Minecraft.m_91087_().m_91106_().m_120367_(m);
		return m;
	}

	static void comecar(TravessiaClient.Sessao s) {
		pararTudo(false); // se re-aberta, substitui
		TravessiaTabelas.Musica m = s.R.musica();
		// Para a musica vanilla que estiver tocando.
		Minecraft.m_91087_().m_91397_().m_120186_();
		if (s.rapido) {
			// No modo rapido toca o corte rapido, deslocado pelo seu inicio.
			cena = tocar(m.somRapido(), s.t0 - m.rapido(), m.fim() - m.rapido(), (float) m.vol());
		} else {
			cena = tocar(m.som(), s.t0, m.fim(), (float) m.vol());
		}
	}

	/** Marca a sessao quando a chegada atrasou em relacao a musica. */
	static void tick(TravessiaClient.Sessao s) {
		if (s.emC || s.musicaAtrasou) return;
		if (!chegadaAtrasada(false, s.t(), tempoDaMusica(s), s.R.c())) return;
		s.musicaAtrasou = true;
		return;
	}

	/** Na chegada: se atrasada, baixa a cena e sobe a musica de chegada. */
	static void inicioC(TravessiaClient.Sessao s) {
		if (s.semSom) return;
		if (!chegadaAtrasada(s.musicaAtrasou, s.t(), tempoDaMusica(s), s.R.c())) return;
		s.musicaAtrasou = true;
		TravessiaTabelas.Musica m = s.R.musica();
		if (cena != null) cena.baixar(0.35);
		if (chegada != null) chegada.parar();
		chegada = tocar(m.somChegada(), 0.0, m.fim() - m.corte(), (float) m.vol());
	}

	private static double tempoDaMusica(TravessiaClient.Sessao s) {
		return s.t0 + (System.nanoTime() - s.inicioNanos) / 1_000_000_000.0d;
	}

	/** Usa o maior entre o tempo da animacao e a posicao da musica. */
	static boolean chegadaAtrasada(boolean jaAtrasou, double t, double tempoDaMusica, double c) {
		if (jaAtrasou) return true;
		return Math.max(t, tempoDaMusica) >= c + 0.10;
	}

	/** Sem efeito sobre a musica. */
	static void soltar() {
	}

	static void calar() {
		if (cena != null) cena.baixar(0.80);
		if (chegada != null) chegada.baixar(0.80);
	}

	static void pular() {
		if (cena != null) cena.baixar(1.5);
		if (chegada != null) chegada.baixar(1.5);
	}

	static void cortar() {
		if (cena != null) cena.baixar(0.30);
		if (chegada != null) chegada.baixar(0.30);
	}

	static void pararTudo(boolean soltar) {
		if (soltar) {
			cortar();
		} else {
			if (cena != null) cena.parar();
			if (chegada != null) chegada.parar();
			cena = null;
			chegada = null;
		}
	}

	/** Se alguma das musicas da cena ainda esta tocando, usado pelo {@link #silenciar}. */
	static boolean tocando() {
		return viva(cena) || viva(chegada);
	}

	private static boolean viva(TravessiaMusic m) {
		if (m == null || m.m_7801_()) return false;
		// Nos primeiros 2s conta como viva mesmo antes de o motor de som a registrar.
		return m.seg() <= 2.0 || Minecraft.m_91087_().m_91106_().m_120403_(m);
	}

	/** Segundos desde a criacao desta instancia. */
	private double seg() {
		return (System.nanoTime() - inicioNanos) / 1_000_000_000.0d;
	}

	private double posicao() {
		return desde + seg();
	}

	private void baixar(double por) {
		double agora = seg();
		// Um fade ja em curso que acaba antes nao e alongado.
		if (baixarEm >= 0 && agora + por >= baixarEm + baixarPor) return;
		baixarDe = baixarEm < 0 ? 1.0 : baixarDe * Math.max(0.0, 1.0 - (agora - baixarEm) / baixarPor);
		baixarEm = agora;
		baixarPor = Math.max(0.05, por);
	}

	private void parar() {
		this.m_119609_();
		Minecraft.m_91087_().m_91106_().m_120399_(this);
		if (cena == this) cena = null;
		if (chegada == this) chegada = null;
	}

	@Override
	public boolean m_7784_() {
		return true;
	}

	@Override
	public void m_7788_() {
		// Fade quadratico a partir de baixarEm, medido em segundos, desde o fator em que comecou.
		double agora = seg();
		double fade = (baixarEm < 0) ? 1.0
				: (agora <= baixarEm) ? baixarDe : baixarDe * Math.max(0.0, 1.0 - (agora - baixarEm) / baixarPor);
		this.f_119573_ = (float) Math.max(0.0, alvo * fade * fade);
		boolean acabou = (baixarEm >= 0 && agora > baixarEm + baixarPor) || posicao() > duracao + 0.6;
		if (acabou) {
			this.m_119609_();
			if (cena == this) cena = null;
			if (chegada == this) chegada = null;
		}
	}

	// Embrulha o stream para que comece na posicao atual da musica.
	@Override
	public CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping) {
		return library.m_120204_(sound.m_119790_(), looping).thenApply(this::buscar);
	}

	private AudioStream buscar(AudioStream original) {
		try {
			return TravessiaMusicStream.load(original, () -> posicao() + 0.05);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Enquanto a musica da cena toca, cala o resto do canal MUSIC; com a travessia ativa, cala tambem
	 * dois sons vanilla especificos.
	 */
	@SubscribeEvent
	public static void silenciar(PlaySoundEvent event) {
		SoundInstance som = event.getSound();
		if (som == null) return;
		if (som.m_8070_() == SoundSource.MUSIC && !(som instanceof TravessiaMusic) && tocando()) {
			event.setSound(null);
			return;
		}
		if (TravessiaClient.ativa() && SoundEvents.f_144243_.m_11660_().equals(som.m_7904_())) {
			event.setSound(null);
			return;
		}
		if (TravessiaClient.ativa() && SoundEvents.f_11886_.m_11660_().equals(som.m_7904_())) {
			event.setSound(null);
		}
	}
}
