/*
 * Runs a test body with the mode property of numeric.json rewritten, then writes back the original
 * text, reloads the config and locks the mode. A second helper captures standard output while an
 * action runs and returns it as text. com throws IllegalStateException if the mode is not LEGACY
 * after the restore, so a test that leaves another mode in force fails right there.
 */
package com.dragonminez.common.numeric;

import com.dragonminez.common.config.ConfigManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/** Runs a test body with numeric.json in another mode, as the next start would read it; LEGACY again afterwards. */
final class ModoNumerico {
	/**
	 * Like Runnable but allowed to throw checked exceptions, so test bodies can call methods
	 * declared to throw Exception.
	 */
	interface Corpo {
		void run() throws Exception;
	}

	private ModoNumerico() {
	}

	/**
	 * modo is written as given into the mode property; the original text is read before any edit
	 * and written back in finally, even when the body throws.
	 */
	static void com(String modo, Corpo corpo) throws Exception {
		Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("numeric.json");
		String original = Files.readString(file, StandardCharsets.UTF_8);
		try {
			JsonObject editado = JsonParser.parseString(original).getAsJsonObject();
			editado.addProperty("mode", modo);
			Files.writeString(file, editado.toString(), StandardCharsets.UTF_8);
			ExactNumericPolicy.unlockMode();
			ConfigManager.load();
			// The body runs only after unlock and reload, so it sees the new mode.
			corpo.run();
		} finally {
			Files.writeString(file, original, StandardCharsets.UTF_8);
			ConfigManager.load();
			ExactNumericPolicy.lockMode();
		}
		// Reached only when the body and the restore finished without throwing.
		if (ExactNumericPolicy.mode() != ExactNumericPolicy.Mode.LEGACY) throw new IllegalStateException("mode left " + ExactNumericPolicy.mode());
	}

	/** What the players were sent while it ran, as the channel prints it. */
	static String enviado(Runnable acao) {
		// The current stream is kept so finally can put it back even if the action throws; output
		// is captured as UTF-8 with autoflush on.
		PrintStream antes = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		System.setOut(new PrintStream(saida, true, StandardCharsets.UTF_8));
		try {
			acao.run();
		} finally {
			System.setOut(antes);
		}
		// Returns only what was printed during the action; if the action throws, the exception
		// propagates and nothing is returned.
		return saida.toString(StandardCharsets.UTF_8);
	}
}
