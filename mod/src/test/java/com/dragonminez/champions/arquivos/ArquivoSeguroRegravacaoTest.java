/*
 * Shows that a direct save which meets one disk error is still written. The sonda hook throws an
 * IOException once for paths under the temporary folder, and the queue is switched off before
 * enfileirar. The hook and the queue setting are reset in finally. drenar, with a ten-second
 * limit, must then finish with the file holding the saved text.
 */
package com.dragonminez.champions.arquivos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The safe file store with its queue off: a save that meets a passing disk error is not lost. */
class ArquivoSeguroRegravacaoTest {

	@TempDir
	Path pasta;

	@Test
	void aDirectSaveThatFailsOnceIsWrittenLater() throws Exception {
		Path f = pasta.resolve("placar.json");
		// Starting at 1 lets getAndDecrement throw only on the first call; the next call sees 0
		// and passes.
		AtomicInteger falhas = new AtomicInteger(1);
		ArquivoSeguro.sonda = arq -> {
			// The startsWith check keeps writes to other files during the run from using up the
			// single failure.
			if (arq.startsWith(pasta) && falhas.getAndDecrement() > 0) throw new IOException("disco fora do ar");
		};
		try {
			ArquivoSeguro.ligarFila(false);
			ArquivoSeguro.enfileirar(f, "{\"v\":1}");
		} finally {
			ArquivoSeguro.sonda = null;
			// The queue is turned back on only when a server is running.
			ArquivoSeguro.ligarFila(ServerLifecycleHooks.getCurrentServer() != null);
		}
		// Waits up to 10_000 ms for pending writes, the retried one included.
		assertTrue(ArquivoSeguro.drenar(10_000L));
		assertTrue(Files.exists(f), "a gravação se perdeu");
		assertEquals("{\"v\":1}", Files.readString(f, StandardCharsets.UTF_8));
	}
}
