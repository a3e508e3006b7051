package com.dragonminez.champions.torneio.servidor.dados;

import com.dragonminez.champions.arquivos.ArquivoSeguro;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Gravação ASSÍNCRONA de arquivos: quem chama entrega o texto pronto e uma fila
 * dedicada (uma thread) grava em ordem. Falhas são registradas e tentadas de novo;
 * se a fila recusar a tarefa, a gravação acontece na hora, na thread de quem chamou.
 */
public final class GravadorAssincrono {

	private final String nome;
	private ExecutorService fila;

	public GravadorAssincrono(String nome) {
		this.nome = nome;
	}

	/**
	 * Synchronized so callers never get two queues. A queue closed by esperar is recreated on the
	 * next write. One thread keeps writes in the order they were submitted. Daemon threads do not
	 * hold up shutdown, so call esperar to finish pending writes.
	 */
	private synchronized ExecutorService fila() {
		if (fila == null || fila.isShutdown()) {
			fila = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "DMZ-" + nome + "-gravacao");
				t.setDaemon(true);
				t.setPriority(Thread.NORM_PRIORITY - 1);
				return t;
			});
		}
		return fila;
	}

	/** Enfileira a gravação e volta na hora; se a fila recusar, grava agora. */
	public void escrever(Path arquivo, String conteudo) {
		// execute can refuse a task when the queue was shut down after fila() returned it.
		try {
			fila().execute(() -> gravarAgora(arquivo, conteudo));
		} catch (RuntimeException recusada) {
			// A fila recusou a tarefa: grava nesta thread mesmo.
			gravarAgora(arquivo, conteudo);
		}
	}

	/** Fecha a fila e espera as gravações pendentes terminarem, por até {@code ms} milissegundos. */
	public synchronized void esperar(long ms) {
		ExecutorService f = fila;
		// Cleared before shutting down, so a later escrever builds a new queue instead of
		// submitting to the closed one.
		fila = null;
		if (f == null) return;
		f.shutdown();
		try {
			if (!f.awaitTermination(ms, TimeUnit.MILLISECONDS)) {
				LogUtils.getLogger().warn("[{}] a fila de gravação não terminou em {} ms", nome, ms);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag. Pending writes may still be running.
			Thread.currentThread().interrupt();
		}
	}

	/** Grava na hora, com até 3 tentativas e 1 s de pausa entre elas; falhas vão para o log. */
	public static void gravarAgora(Path arquivo, String conteudo) {
		// Worst case is 3 attempts with 2 s of sleeping in the caller's thread. An interrupt stops
		// the retries.
		for (int tentativa = 1; tentativa <= 3; tentativa++) {
			try {
				ArquivoSeguro.gravar(arquivo, conteudo);
				return;
			} catch (IOException | RuntimeException falha) {
				LogUtils.getLogger().error("[Torneios] não consegui gravar {} (tentativa {})",
						arquivo, tentativa, falha);
				if (tentativa == 3) return;
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException parar) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
