/*
 * Runs the hair studio end to end on a started client. The screen is opened for the local
 * character, and a generated project code is imported, applied and saved; the server-side
 * character is then checked for the stored project. The language file is written first so it
 * exists before Launcher.startClient runs.
 */
package com.dragonminez.champions.cabelov2.estudio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.cabelov2.projeto.CabeloProjeto;
import com.dragonminez.champions.cabelov2.projeto.ProjetoCodigo;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The hair studio screen on the started client: a hair code imported and saved there becomes the character's hair on the server. */
class EstudioTelaJobTest {

	@Test
	void anImportedCodeSavedInTheStudioBecomesTheCharactersHair() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(host.server(), "Estilista", 0);
		Launcher.connectClient(p);
		Minecraft mc = Minecraft.m_91087_();
		try {
			Character local = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElseThrow().getCharacter();
			EstudioTela tela = (EstudioTela) EstudioTela.abrir(null, local);
			mc.m_91152_(tela);
			CabeloProjeto projeto = EstudioServidor.doPersonagem(null);
			projeto.nome = "Estudio";
			tela.auditImportar(ProjetoCodigo.gerar(projeto), 0);
			tela.auditAplicar();
			tela.auditSalvar();
			// Five rounds of a server tick plus a client tick give the save message time to cross
			// to the server and be handled before the read below.
			for (int i = 0; i < 5; i++) {
				Launcher.tick(host.server());
				Launcher.clientTick();
			}
			Character ch = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getCharacter();
			assertEquals("Estudio", ProjetoCodigo.descomprimir(EstudioServidor.guardado(ch.getHairBase())).nome);
		} finally {
			// Clearing the screen and stopping the host both run even when an assertion fails.
			mc.m_91152_(null);
			host.stop();
		}
	}
}
