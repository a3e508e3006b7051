package com.dragonminez.champions.novidades.cliente.imagens;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/// Baixa os bytes de uma imagem: confere cada destino na política, segue até [#REDIRECIONAMENTOS_MAX]
/// redirecionamentos (cada novo destino passa de novo pela política) e corta no teto de bytes e no prazo.
public final class Baixador {

	/// Prazo padrão de um download inteiro, em nanos.
	public static final long PRAZO_PADRAO_NS = TimeUnit.SECONDS.toNanos(20);
	public static final int REDIRECIONAMENTOS_MAX = 3;

	private static volatile ScheduledExecutorService vigia;

	private final Transporte transporte;

	public Baixador(Transporte transporte) {
		this.transporte = transporte;
	}

	/// Agendador daemon que corta leituras e decodificações que passam do prazo.
	public static ScheduledExecutorService vigia() {
		ScheduledExecutorService pronto = vigia;
		if (pronto == null) {
			synchronized (Baixador.class) {
				pronto = vigia;
				if (pronto == null) {
					pronto = Executors.newSingleThreadScheduledExecutor(runnable -> {
						Thread thread = new Thread(runnable, "DMZ-NovImg-vigia");
						thread.setDaemon(true);
						return thread;
					});
					vigia = pronto;
				}
			}
		}
		return pronto;
	}

	/// Lê o fluxo inteiro, recusando mais que `teto` bytes; passado o prazo (na escala de System.nanoTime()) o fluxo
	/// é fechado e a leitura falha.
	public static byte[] lerComTeto(InputStream in, int teto, long prazoEmNanos) throws IOException {
		long restante = prazoEmNanos - System.nanoTime();
		if (restante <= 0) throw ImagemRecusada.falha("prazo esgotado");
		ScheduledFuture<?> corte = vigia().schedule(() -> {
			try {
				in.close();
			} catch (IOException ignorada) {
			}
		}, restante, TimeUnit.NANOSECONDS);
		try {
			ByteArrayOutputStream saida = new ByteArrayOutputStream(Math.min(teto, 64 * 1024));
			byte[] bloco = new byte[8192];
			int lidos;
			while ((lidos = in.read(bloco)) != -1) {
				if (saida.size() + lidos > teto) throw ImagemRecusada.recusa("imagem maior que " + (teto / 1024) + " kb");
				saida.write(bloco, 0, lidos);
				if (System.nanoTime() > prazoEmNanos) throw ImagemRecusada.falha("prazo esgotado");
			}
			return saida.toByteArray();
		} catch (ImagemRecusada recusada) {
			throw recusada;
		} catch (IOException erro) {
			if (System.nanoTime() >= prazoEmNanos) throw ImagemRecusada.falha("prazo esgotado");
			throw erro;
		} finally {
			corte.cancel(false);
		}
	}

	/// Baixa a imagem da URI já conferida, com o prazo padrão.
	public byte[] baixar(Politica politica, URI uri, int teto) throws IOException {
		return baixar(politica, uri, teto, System.nanoTime() + PRAZO_PADRAO_NS);
	}

	public byte[] baixar(Politica politica, URI uri, int teto, long prazoEmNanos) throws IOException {
		URI atual = politica.conferir(uri);
		for (int saltos = 0; ; saltos++) {
			politica.conferirDestino(atual, prazoEmNanos);
			Transporte.Requisicao pedido = new Transporte.Requisicao(atual,
					Map.of("Accept", "image/png,image/jpeg,image/gif,image/webp,image/*;q=0.8"));
			try (Transporte.Resposta resposta = transporte.abrir(pedido, prazoEmNanos)) {
				int status = resposta.status();
				if (status >= 300 && status < 400 && status != 304) {
					String destino = resposta.cabecalho("location");
					if (destino == null || destino.isBlank()) throw ImagemRecusada.recusa("redirecionamento sem destino");
					if (saltos >= REDIRECIONAMENTOS_MAX) throw ImagemRecusada.recusa("redirecionamentos demais");
					try {
						atual = politica.conferir(atual.resolve(new URI(destino.trim())));
					} catch (URISyntaxException e) {
						throw ImagemRecusada.recusa("redirecionamento inválido");
					}
					continue;
				}
				if (status == 429 || status == 408 || status >= 500) throw ImagemRecusada.falha("HTTP " + status);
				if (status != 200) throw ImagemRecusada.recusa("HTTP " + status);
				String tamanho = resposta.cabecalho("content-length");
				if (tamanho != null) {
					try {
						if (Long.parseLong(tamanho.trim()) > teto) throw ImagemRecusada.recusa("imagem maior que " + (teto / 1024) + " kb");
					} catch (NumberFormatException ignorada) {
						// A malformed length is ignored; the read itself still stops at the cap.
					}
				}
				return lerComTeto(resposta.corpo(), teto, prazoEmNanos);
			}
		}
	}
}
