/*
 * Drives the Ring of Fire scenery commands on a test server through a level-2 staff player. The
 * house test points the house config at a temp path and expects an install to be refused first. It
 * then writes a config that names the overworld and reloads it. After that it expects an install
 * at 0 64 0 to succeed and yield a resolver, and a removal to clear that resolver. The corporation
 * test only runs the check command and reads its chat output.
 */
package com.dragonminez.champions.sagarof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.sagarof.cenario.CasaSatan;

import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Mr. Satan's house is installed from the shipped paste where the staff's config asks, checked and removed; the Capsule
 * Corporation's paste is checked. */
class RofCenariosJobTest {

	@Test
	void theHouseIsInstalledOnlyInItsWorldCheckedAgainstTheJarPasteAndRemoved() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "CasaStaff", 2);
		// The path sits inside a fresh temp directory but the file itself is not created here, so
		// the first install runs with no staff file present.
		Path cfg = Files.createTempDirectory("rof_casa").resolve("rof_casa_satan.json");
		CasaSatan.usarArquivo(cfg);
		try {
			// By default the house goes only in the survival world, which this server has not.
			assertEquals(0, Launcher.runCommand(staff, "/dmzsaga rof casa_satan instalar 0 64 0"));
			assertTrue(Palco.ultima(staff).contains("Recusado"), Palco.ultima(staff));

			Files.writeString(cfg, "{\"mundoExigido\": \"minecraft:overworld\"}", StandardCharsets.UTF_8);
			// Writing the file is not enough on its own: the config is read again explicitly
			// before the second install. That install must return 1 and name the overworld in its
			// chat.
			CasaSatan.carregar();
			assertEquals(1, Launcher.runCommand(staff, "/dmzsaga rof casa_satan instalar 0 64 0"), Palco.falas(staff));
			assertTrue(Palco.falas(staff).contains("canto mínimo 0 64 0 em minecraft:overworld"), Palco.falas(staff));
			assertFalse(Palco.falas(staff).contains("colagem do jar:"), Palco.falas(staff));
			// A successful install leaves a non-null resolver, and the removal below must take it
			// back to null.
			assertNotNull(CasaSatan.get().resolver());

			assertEquals(1, Launcher.runCommand(staff, "/dmzsaga rof casa_satan remover"));
			assertNull(CasaSatan.get().resolver());
		} finally {
			// Null undoes the temp file chosen above, so later tests on this server are not tied
			// to it.
			CasaSatan.usarArquivo(null);
		}
	}

	@Test
	void theCorporationCheckFindsTheRequiredPointsAndWorldInTheJarPaste() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "CorpStaff", 2);
		Launcher.runCommand(staff, "/dmzsaga rof corporacao conferir");
		// The check must report the required points as ok, with no line saying the paste's JSON
		// names a different dimension.
		assertTrue(Palco.falas(staff).contains("pontos, obrigatórios ok"), Palco.falas(staff));
		assertFalse(Palco.falas(staff).contains("o json da colagem diz dimensao"), Palco.falas(staff));
	}
}
