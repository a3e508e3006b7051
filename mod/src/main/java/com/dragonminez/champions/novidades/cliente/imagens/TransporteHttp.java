/*
 * Sends one GET for an image through a single shared HttpClient and wraps the status, headers and
 * streamed body in a Resposta. The absolute deadline becomes the request timeout. Redirects are
 * never followed, so a 3xx comes back to the caller as a plain status. Interruption and rejected
 * arguments from the send are turned into IOExceptions.
 */
package com.dragonminez.champions.novidades.cliente.imagens;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class TransporteHttp implements Transporte {

	public static final Duration CONEXAO = Duration.ofSeconds(10);

	/// Nasce preguiçoso e fica pra sessão toda.
	private static volatile HttpClient compartilhado;

	static HttpClient cliente() {
		HttpClient pronto = compartilhado;
		if (pronto == null) {
			// Double-checked locking: the volatile field is read again under the lock, so racing
			// threads build only one client and its thread pool.
			synchronized (TransporteHttp.class) {
				pronto = compartilhado;
				if (pronto == null) {
					var contador = new AtomicInteger();
					pronto = HttpClient.newBuilder()
							.followRedirects(HttpClient.Redirect.NEVER)
							.connectTimeout(CONEXAO)
							.version(HttpClient.Version.HTTP_1_1)
							.executor(Executors.newCachedThreadPool(runnable -> {
								var thread = new Thread(runnable, "DMZ-NovImg-http-" + contador.incrementAndGet());
								thread.setDaemon(true);
								thread.setPriority(2);
								return thread;
							}))
							.build();
					compartilhado = pronto;
				}
			}
		}
		return pronto;
	}

	@Override
	public Resposta abrir(Requisicao requisicao, long prazoEmNanos) throws IOException {
		// o timeout do pedido é uma duração, então conta o que sobra do prazo
		long restante = prazoEmNanos - System.nanoTime();

		// A deadline already reached fails here, since a zero or negative Duration is not a valid
		// timeout.
		if (restante <= 0) {
            throw new HttpTimeoutException("prazo esgotado");
        }

		HttpRequest.Builder builder = HttpRequest.newBuilder(requisicao.url())
				.GET()
				.timeout(Duration.ofNanos(restante));

		// setHeader replaces any earlier value with the same name.
		requisicao.cabecalhos().forEach(builder::setHeader);

		try {
			HttpResponse<InputStream> response = cliente().send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());

			return new Resposta(
					response.statusCode(),
					response.headers().map(),
					response.body());
		} catch (InterruptedException e) {
			// Restores the interrupt flag so code further up still sees the interruption.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("interrompido");
		} catch (IllegalArgumentException e) {
			throw new IOException("pedido inválido: " + e.getMessage(), e);
		}
	}
}
