/*
 * Opens the realities mode on a live test server by rewriting geral.json, reloading and installing
 * the map. It then takes one player up the verdadeiro route and follows the climb's phase through
 * the staff listing. PRONTO after the lab puts the climb in NEXO. A prototype index outside the
 * cards leaves it there, index 0 moves it on, and DESISTIR ends the climb. The original geral.json
 * text is written back and reloaded in finally, even when an assertion fails.
 */
package com.dragonminez.champions.realidades;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.realidades.ChampionsRealidadesApi;
import com.dragonminez.champions.realidades.comum.Acao;
import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.dragonminez.champions.realidades.rede.RealidadesAcaoC2S;
import com.dragonminez.champions.realidades.rede.RealidadesRede;
import com.mojang.brigadier.arguments.StringArgumentType;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The True route's lab ends on PRONTO and opens the nexo; ESCOLHER_PROTOTIPO picks a card and closes it. */
class RealidadesPrototipoJobTest {

	@Test
	void theNexoOpensAfterTheLabAndAPrototypeChoiceClosesIt() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "NexoAdm", 4);
		ServerPlayer p = Palco.jogador(server, "Prototipista", 0);
		String id = p.m_20148_().toString();
		var d = server.m_129892_().m_82094_();
		// Each command hands the second word of its argument to the API as an id. This one answers
		// a requirement with rift 3, and the next marks a payment as made; a one-word argument
		// would throw.
		d.register(Commands.m_82127_("realidadesrequisito").then(Commands.m_82129_("a", StringArgumentType.greedyString())
				.executes(c -> { ChampionsRealidadesApi.requisito(StringArgumentType.getString(c, "a").split(" ")[1], "{\"rift\":3}"); return 1; })));
		d.register(Commands.m_82127_("realidadescobrar").then(Commands.m_82129_("a", StringArgumentType.greedyString())
				.executes(c -> { ChampionsRealidadesApi.pagamento(StringArgumentType.getString(c, "a").split(" ")[1], true); return 1; })));
		ChampionsRealidadesApi.registrarEconomia("{\"fonte\":\"teste\"}");
		Path geral = RealidadesConfig.pasta().resolve("geral.json");
		String antes = Files.readString(geral);
		// This is plain text replacement: if the file's spacing differs from these patterns,
		// nothing changes and the mode stays as it was.
		Files.writeString(geral, antes.replaceFirst("\"ativo\": false", "\"ativo\": true")
				.replaceFirst("\"fechaComAgenda\": true", "\"fechaComAgenda\": false")
				.replaceFirst("\"verdadeiro\": \\{\\s*\"rift\": 0", "\"verdadeiro\": {\"rift\": 1"));
		// The wall clock's events would close the mode; the True route opens here at rift 1.
		try {
			Launcher.runCommand(op, "/admrealidades recarregar");
			Launcher.runCommand(op, "/admrealidades mapa instalar");
			// Waits up to 2000 ticks for the map install to finish and RealidadesRede.ligada to
			// turn true, stopping as soon as it does.
			for (int i = 0; i < 2000 && !RealidadesRede.ligada(); i++) Launcher.tick(server);
			// Makes the RealidadesRede.pedir calls below come from p.
			Palco.remetente(p);
			RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.SUBIR, "verdadeiro", 0, 0));
			Palco.ticks(server, 2);
			assertTrue(ChampionsRealidadesApi.emSubida(id), Palco.falas(p));
			RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.PRONTO, "", 0, 0));
			Palco.ticks(server, 5);
			Launcher.runCommand(op, "/admrealidades subida listar");
			// The spaces around NEXO make the check match the phase word alone, not a longer word
			// that contains it.
			assertTrue(Palco.ultima(op).contains(" NEXO "), Palco.ultima(op));
			// An index out of the cards is ignored: the nexo stays open.
			RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.ESCOLHER_PROTOTIPO, "", 99, 0));
			Palco.ticks(server, 2);
			Launcher.runCommand(op, "/admrealidades subida listar");
			assertTrue(Palco.ultima(op).contains(" NEXO "), Palco.ultima(op));
			RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.ESCOLHER_PROTOTIPO, "", 0, 0));
			Palco.ticks(server, 2);
			Launcher.runCommand(op, "/admrealidades subida listar");
			assertFalse(Palco.ultima(op).contains(" NEXO "), Palco.ultima(op));
			RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.DESISTIR, "", 0, 0));
			Palco.ticks(server, 40);
		} finally {
			Files.writeString(geral, antes);
			Launcher.runCommand(op, "/admrealidades recarregar");
		}
	}
}
