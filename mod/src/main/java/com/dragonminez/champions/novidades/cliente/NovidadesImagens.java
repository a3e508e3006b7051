package com.dragonminez.champions.novidades.cliente;

import com.dragonminez.champions.novidades.cliente.imagens.Baixador;
import com.dragonminez.champions.novidades.cliente.imagens.CacheDisco;
import com.dragonminez.champions.novidades.cliente.imagens.CarregadorImagens;
import com.dragonminez.champions.novidades.cliente.imagens.Decodificador;
import com.dragonminez.champions.novidades.cliente.imagens.GerenciadorImagens;
import com.dragonminez.champions.novidades.cliente.imagens.ImagemRecusada;
import com.dragonminez.champions.novidades.cliente.imagens.PoliticaUrl;
import com.dragonminez.champions.novidades.cliente.imagens.RefImagem;
import com.dragonminez.champions.novidades.cliente.imagens.TexturaNovidade;
import com.dragonminez.champions.novidades.cliente.imagens.TransporteHttp;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fachada de imagens da aba de novidades.
 *
 * <p>Monta o carregador com cache em disco na pasta do jogo
 * ({@link #pastaDoJogo} → {@code <jogo>/dmzchampions/cache/novidades}), um pool daemon (3 threads,
 * keep-alive 30s, prioridade baixa) e a limpeza no {@code LoggingOut}. Toda fachada engole throwables
 * e avisa uma única vez no log.
 *
 * <p>A lista da aba passa a {@link #configurar} os domínios aceitos e os tetos; {@link #obter} devolve a textura
 * quando a imagem está pronta; {@link #estado} guia placeholder/retentativa.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NovidadesImagens {

	private static final Logger LOG = LoggerFactory.getLogger("DMZ/Novidades");

	/** Namespace das texturas de imagem de novidade. */
	public static final String NS_TEXTURA = "dmz_novidades";

	/** Teto duro dos bytes lidos de um {@code jar:} local antes do decode (8 MiB). */
	static final int TETO_JAR_BYTES = 8 << 20;

	/**
	 * Hooks the manager calls. JAR refs are read from the game's own resources; every other ref
	 * goes through the network loader with its disk cache, which is built on first use.
	 */
	private static final class PlataformaJogo implements GerenciadorImagens.Plataforma<ByteBuffer, Viva> {

		@Override
		public Decodificador.Imagem carregar(RefImagem ref, PoliticaUrl politica, int maxW, int maxH)
				throws Exception {
			if (ref.tipo() == RefImagem.Tipo.JAR) {
				return Decodificador.decodificar(lerJar(ref), maxH);
			}
			return carregador().carregar(politica, ref.url(), maxW, maxH);
		}

		@Override
		public ByteBuffer empacotar(Decodificador.Imagem imagem) {
			int[] abgr = Decodificador.argbParaAbgr(imagem.argb());
			// The buffer is off-heap and sized at 4 bytes per pixel, so a 64×64 image takes 16384
			// bytes. It must be handed back through liberar, which frees it with memFree.
			ByteBuffer buffer = MemoryUtil.memAlloc(abgr.length * 4);
			// Writing the ints little-endian puts each ABGR int's low byte first, so the bytes
			// land in memory in R, G, B, A order.
			buffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(abgr);
			return buffer;
		}

		@Override
		public Viva subir(String chave, ByteBuffer pixels, int ladoW, int ladoH) {
			// The id comes from the key's short hash, so the same key always maps to the same
			// texture location.
			ResourceLocation id = new ResourceLocation(NS_TEXTURA, "nov_img/" + RefImagem.hashCurto(chave));
			TexturaNovidade textura = TexturaNovidade.subir(id, pixels, ladoW, ladoH);
			return new Viva(textura, new Pronta(id, ladoW, ladoH));
		}

		@Override
		public void liberar(ByteBuffer pixels) {
			org.lwjgl.system.MemoryUtil.memFree(pixels);
		}

		@Override
		public void soltar(Viva viva) {
			viva.textura().soltar();
		}

		@Override
		public void falhou(String chave, boolean recusada, String motivo) {
			// Keys longer than 120 characters are cut and given an ellipsis, which keeps long URLs
			// from flooding the log.
			String curta = chave.length() > 120 ? chave.substring(0, 120) + "…" : chave;
			LOG.info("[Novidades] imagem {} não carregou ({}): {}", curta, recusada ? "recusada" : "falha", motivo);
		}
	}

	/** Estado de uma imagem no frame atual (espelha {@code GerenciadorImagens.Estado} sem vazar o núcleo). */
	public enum Estado { PRONTA, CARREGANDO, FALHOU }

	/**
	 * Imagem pronta para a aba desenhar: {@code enableBlend(); setShaderTexture(0, textura);
	 * GuiComponent.blit(pose, x, y, 0, 0, exbW, exbH, largura, altura)}.
	 */
	public record Pronta(ResourceLocation textura, int largura, int altura) {
	}

	private record Viva(TexturaNovidade textura, Pronta pronta) {
	}

	/**
	 * The supplier is only called when the loader is built, not when the class initializes.
	 * usarPastaDoJogo can replace it.
	 */
	private static volatile Supplier<Path> pastaDoJogo = () -> Minecraft.m_91087_().f_91069_.toPath();
	private static volatile CarregadorImagens carregador;
	/**
	 * Set on the first error and never cleared here, so only one warning is logged however many
	 * facade calls fail afterwards.
	 */
	private static volatile boolean avisouErro;

	private static final GerenciadorImagens<ByteBuffer, Viva> G;

	static {
		java.util.concurrent.atomic.AtomicInteger contador = new java.util.concurrent.atomic.AtomicInteger();
		// The pool has a fixed 3 threads and an unbounded queue, so submissions are never
		// rejected; extra loads wait in line.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 3, 30L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(), trabalho -> {
			Thread t = new Thread(trabalho, "DMZ-NovImg-" + contador.incrementAndGet());
			// Daemon threads let the JVM exit while downloads are still pending.
			t.setDaemon(true);
			t.setPriority(2); // prioridade baixa: não disputa com o render
			return t;
		});
		// Core threads also die after 30s idle, so the pool holds no threads while nothing is
		// loading.
		pool.allowCoreThreadTimeOut(true);
		G = new GerenciadorImagens<>(new PlataformaJogo(), pool, System::nanoTime, System::currentTimeMillis);
	}

	private NovidadesImagens() {
	}

	/** Declara os domínios aceitos e os tetos (KB, px) que a lista da aba traz. */
	public static void configurar(List<String> dominios, int maxKB, int maxPx) {
		try {
			G.configurar(dominios, maxKB, maxPx);
		} catch (Throwable t) {
			avisar(t);
		}
	}

	/** Textura pronta para {@code chave} neste frame, ou {@code null} (placeholder). */
	public static Pronta obter(String chave) {
		try {
			Viva viva = G.obter(chave);
			return viva == null ? null : viva.pronta();
		} catch (Throwable t) {
			avisar(t);
			return null;
		}
	}

	/** Estado de {@code chave}; em exceção assume {@code FALHOU} (a UI mostra o placeholder). */
	public static Estado estado(String chave) {
		try {
			// The switch expression has no default, so a constant added to the manager's enum
			// fails compilation here until it is mapped.
			return switch (G.estado(chave)) {
				case PRONTA -> Estado.PRONTA;
				case CARREGANDO -> Estado.CARREGANDO;
				case FALHOU -> Estado.FALHOU;
			};
		} catch (Throwable t) {
			avisar(t);
			return Estado.FALHOU;
		}
	}

	/** Limpa o gerenciador de imagens; chamado no {@code LoggingOut}. */
	public static void limpar() {
		try {
			G.limpar();
		} catch (Throwable t) {
			avisar(t);
		}
	}

	/** Solta todas as texturas vivas. */
	public static void soltarTexturas() {
		try {
			G.soltarTexturas();
		} catch (Throwable t) {
			avisar(t);
		}
	}

	@SubscribeEvent
	public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
		limpar();
	}

	// ---- wiring

	/** Troca a pasta do jogo; o carregador é recriado na próxima carga pela rede. */
	public static synchronized void usarPastaDoJogo(Supplier<Path> supplier) {
		// This shares the class lock with carregador(), so a loader built from the old folder
		// cannot be published after this returns.
		pastaDoJogo = supplier;
		carregador = null;
	}

	/** Quantidade de texturas vivas (diagnóstico). */
	public static int texturasVivas() {
		// Unlike the other facade methods, this one does not catch throwables.
		return G.texturasVivas();
	}

	private static CarregadorImagens carregador() {
		// The volatile read skips the lock once the loader exists. The second check under the lock
		// ensures only one loader is built.
		CarregadorImagens c = carregador;
		if (c == null) {
			synchronized (NovidadesImagens.class) {
				c = carregador;
				if (c == null) {
					Path dir = pastaDoJogo.get().resolve("dmzchampions").resolve("cache").resolve("novidades");
					// The disk cache limit is 64L << 20 = 67108864 bytes (64 MiB).
					c = new CarregadorImagens(new Baixador(new TransporteHttp()), new CacheDisco(dir, 64L << 20L, System::currentTimeMillis));
					carregador = c;
				}
			}
		}
		return c;
	}

	private static byte[] lerJar(RefImagem ref) throws java.io.IOException {
		ResourceLocation recurso = new ResourceLocation(ref.ns(), ref.caminho());
		var recursoOpt = Minecraft.m_91087_().m_91098_().m_213713_(recurso);
		// A missing resource is thrown as an ImagemRecusada refusal, not as an IOException.
		if (recursoOpt.isEmpty()) throw ImagemRecusada.recusa("recurso não existe: " + recurso);
		try (InputStream in = recursoOpt.get().m_215507_()) {
			// The read stops at TETO_JAR_BYTES (8388608 bytes) or at the default deadline counted
			// from now, whichever comes first.
			return Baixador.lerComTeto(in, TETO_JAR_BYTES, System.nanoTime() + Baixador.PRAZO_PADRAO_NS);
		}
	}

	private static void avisar(Throwable t) {
		if (avisouErro) return;
		avisouErro = true;
		LOG.warn("[Novidades] imagens: erro inesperado (a UI mostra a arte padrão): {}", t.toString());
	}
}
