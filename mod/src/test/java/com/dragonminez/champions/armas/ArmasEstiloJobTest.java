/*
 * Drives weapon styles through a test server. A level-2 staff player unlocks styles for a level-0
 * player with /armasestilo, a style message is sent as that player, and the equipped pair is read
 * back. Styles travel in the message as positions in ArmasDados.atual().estilosIds(), so indice
 * turns names into those positions. A third test switches a style off while the config file cannot
 * be parsed, checks that the file's text is left untouched, and restores the earlier file
 * afterwards.
 */
package com.dragonminez.champions.armas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.armas.dados.ArmasDados;
import com.dragonminez.champions.armas.integracao.ArmasConfig;
import com.dragonminez.champions.armas.rede.ArmasEstiloC2S;
import com.dragonminez.champions.armas.rede.ArmasRede;
import com.dragonminez.champions.armas.servidor.ArmasEstilosJogador;

import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Weapon styles: staff unlock them with /armasestilo, the player equips two from the style menu's message. */
class ArmasEstiloJobTest {

	/**
	 * Plain List.indexOf, so a name absent from the current list gives -1.
	 */
	private static int indice(String estilo) {
		return ArmasDados.atual().estilosIds().indexOf(estilo);
	}

	@Test
	void unlockedStylesAreEquippedFromTheMenuMessage() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Mestre", 2);
		ServerPlayer aluno = Palco.jogador(server, "Aluno", 0);
		// Each unlock must report 1, and the staff's chat lines become the failure message so a
		// refusal shows its reason.
		assertEquals(1, Launcher.runCommand(staff, "/armasestilo liberar Aluno iai"), Palco.falas(staff));
		assertEquals(1, Launcher.runCommand(staff, "/armasestilo liberar Aluno ki"), Palco.falas(staff));
		// The message below is sent after aluno is made remetente, so the equip is checked against
		// aluno's unlocks.
		Palco.remetente(aluno);
		ArmasRede.enviar(new ArmasEstiloC2S(indice("ki"), indice("iai")));
		// The slots come back in the message's order, ki then iai, not in the unlock order.
		assertArrayEquals(new String[]{"ki", "iai"}, ArmasEstilosJogador.equipadosIds(aluno));
	}

	@Test
	void lockedOrRepeatedStylesAreNotEquippedAndRevokingEmptiesTheSlot() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Mestre", 2);
		ServerPlayer aluno = Palco.jogador(server, "Aluno", 0);
		Launcher.runCommand(staff, "/armasestilo liberar Aluno pesada");
		Palco.remetente(aluno);
		// Only pesada is unlocked, so relampago is dropped: pesada comes back first and the second
		// slot is the empty string.
		ArmasRede.enviar(new ArmasEstiloC2S(indice("relampago"), indice("pesada")));
		assertArrayEquals(new String[]{"pesada", ""}, ArmasEstilosJogador.equipadosIds(aluno));
		// The same style asked for in both slots still leaves only one copy equipped.
		ArmasRede.enviar(new ArmasEstiloC2S(indice("pesada"), indice("pesada")));
		assertArrayEquals(new String[]{"pesada", ""}, ArmasEstilosJogador.equipadosIds(aluno));
		// Revoking an equipped style also clears it from the pair, as the next assertion requires.
		assertEquals(1, Launcher.runCommand(staff, "/armasestilo revogar Aluno pesada"), Palco.falas(staff));
		assertArrayEquals(new String[]{"", ""}, ArmasEstilosJogador.equipadosIds(aluno));
	}

	@Test
	void aStyleSwitchedOffWhileTheFileCannotBeReadLeavesTheFileAsWritten() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Mestre", 2);
		Path arquivo = ArmasConfig.caminho();
		// Null records that no file existed, so the finally block deletes the file instead of
		// rewriting it.
		String antes = Files.exists(arquivo) ? Files.readString(arquivo, StandardCharsets.UTF_8) : null;
		// A hand-written file with a missing closing brace.
		String escrito = "{\n  \"enabled\": true,\n  \"weaponStyles\": {\"items\": {\"minecraft:stick\": {\"style\": \"iai\"}}}\n";
		try {
			Files.createDirectories(arquivo.getParent());
			Files.writeString(arquivo, escrito, StandardCharsets.UTF_8);
			// The reload must still return 1 although the file cannot be parsed.
			assertEquals(1, Launcher.runCommand(staff, "/armasestilo recarregar"), Palco.falas(staff));
			// This toggle runs while the loaded file is broken, and the next assertion requires
			// the hand-written text to stay exactly as written.
			ArmasConfig.ligarEstilo("pesada", false);
			assertEquals(escrito, Files.readString(arquivo, StandardCharsets.UTF_8));
		} finally {
			if (antes == null) Files.deleteIfExists(arquivo);
			else Files.writeString(arquivo, antes, StandardCharsets.UTF_8);
			// Reloads from the restored file so later tests do not see the broken config.
			ArmasConfig.recarregar();
		}
	}
}
