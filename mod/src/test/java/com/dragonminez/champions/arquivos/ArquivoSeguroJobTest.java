/*
 * Exercises ArquivoSeguro.conferir on files in a temporary folder. After two writes and a
 * truncated overwrite it reports RESTAURADO, and the file then holds the first write's text. A
 * file never written is AUSENTE, and a broken file with no earlier write is PERDIDO.
 */
package com.dragonminez.champions.arquivos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The safe file store: a corrupt file is restored from its last good backup; one with no good backup is reported lost. */
class ArquivoSeguroJobTest {

	@TempDir
	Path pasta;

	@Test
	void aCorruptFileIsRestoredFromTheLastGoodWrite() throws Exception {
		Path f = pasta.resolve("contas.json");
		ArquivoSeguro.gravar(f, "{\"v\":1}");
		ArquivoSeguro.gravar(f, "{\"v\":2}");
		// Both writes are complete JSON, so the check reports BOM.
		assertEquals(ArquivoSeguro.Resultado.BOM, ArquivoSeguro.conferir(f));
		Files.writeString(f, "{\"v\":", StandardCharsets.UTF_8);
		assertEquals(ArquivoSeguro.Resultado.RESTAURADO, ArquivoSeguro.conferir(f));
		// The restored text is the first write, not the second, so the backup read here holds the
		// write before the latest one.
		assertEquals("{\"v\":1}", Files.readString(f, StandardCharsets.UTF_8));
	}

	@Test
	void aCorruptFileWithoutBackupIsLostAndAMissingOneIsAbsent() throws Exception {
		Path f = pasta.resolve("solo.json");
		assertEquals(ArquivoSeguro.Resultado.AUSENTE, ArquivoSeguro.conferir(f));
		Files.writeString(f, "{\"v\":", StandardCharsets.UTF_8);
		assertEquals(ArquivoSeguro.Resultado.PERDIDO, ArquivoSeguro.conferir(f));
	}
}
