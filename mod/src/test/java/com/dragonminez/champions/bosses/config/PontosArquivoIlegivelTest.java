/*
 * Checks that point edits fail and leave the disk untouched when the server's points file can't be
 * parsed. The test writes JSON that is missing its closing brackets, plus a different .bak. It
 * then runs a create and a usos edit and expects both to return 0 with both files unchanged. The
 * earlier contents are saved first and restored in finally, and then PontosPublicos.esquecer is
 * called.
 */
package com.dragonminez.champions.bosses.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dragonminez.champions.Palco;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** An admin edits the public points while a hand edit has left the server's points file unreadable. */
class PontosArquivoIlegivelTest {

	@Test
	void anEditIsRefusedAndTheUnreadableFileAndItsBackupStay() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "PontosTypo", 2);
		Path arquivo = PontosPublicos.arquivoDoServidor();
		Path bak = arquivo.resolveSibling(arquivo.getFileName() + ".bak");
		// null records that the file did not exist, so finally deletes it instead of writing it.
		byte[] original = Files.exists(arquivo) ? Files.readAllBytes(arquivo) : null;
		byte[] bakOriginal = Files.exists(bak) ? Files.readAllBytes(bak) : null;
		// The server's own point, then a closing bracket lost in the hand edit.
		String comTypo = "{\"pontos\": [{\"id\": \"pe_do_servidor\", \"dim\": \"minecraft:overworld\","
				+ " \"x\": 300, \"y\": 70, \"z\": 300, \"usos\": [\"boss\"], \"ativo\": true}";
		// The backup text differs from the main file, so an overwrite of either would show up.
		String bakAnterior = "{\"pontos\": []}";
		Files.createDirectories(arquivo.getParent());
		Files.writeString(arquivo, comTypo, StandardCharsets.UTF_8);
		Files.writeString(bak, bakAnterior, StandardCharsets.UTF_8);
		try {
			assertEquals(0, Launcher.runCommand(admin, "/admbosses ponto criar pe_novo boss 100 70 100"), Palco.falas(admin));
			// Editing a point that exists in the broken file is refused too, not only creating a
			// new one.
			assertEquals(0, Launcher.runCommand(admin, "/admbosses ponto usos pe_do_servidor boss invasao"), Palco.falas(admin));
			assertEquals(comTypo, Files.readString(arquivo, StandardCharsets.UTF_8), "the unreadable file was replaced");
			assertEquals(bakAnterior, Files.readString(bak, StandardCharsets.UTF_8), "the backup was overwritten");
			// The refused create leaves no pe_novo to look up.
			assertNull(PontosPublicos.porId("pe_novo"));
		} finally {
			if (original == null) Files.deleteIfExists(arquivo);
			else Files.write(arquivo, original);
			if (bakOriginal == null) Files.deleteIfExists(bak);
			else Files.write(bak, bakOriginal);
			PontosPublicos.esquecer();
		}
	}
}
