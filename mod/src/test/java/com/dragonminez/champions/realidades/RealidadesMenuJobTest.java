package com.dragonminez.champions.realidades;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.realidades.ChampionsRealidadesApi;
import com.dragonminez.champions.realidades.cliente.tela.RealidadesTela;
import com.dragonminez.champions.realidades.cliente.tela.base.RealidadesDados;
import com.dragonminez.champions.realidades.comum.Acao;
import com.dragonminez.champions.realidades.comum.Quadro;
import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.dragonminez.champions.realidades.rede.RealidadesAcaoC2S;
import com.dragonminez.champions.realidades.rede.RealidadesRede;
import com.dragonminez.client.gui.character.util.MenuMemoria;
import com.mojang.brigadier.arguments.StringArgumentType;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * With the mode open, /realidades opens the menu on the player's client, and its ranking tab (RANKING) gets the week's board.
 * A climb given up (DESISTIR) sends its result, and the menu opens by itself on the result tab.
 */
class RealidadesMenuJobTest {

	@Test
	void theMenuOpensAndItsRankingTabGetsTheBoard() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		Minecraft mc = Minecraft.m_91087_();
		ServerPlayer op = Palco.jogador(server, "RealMenuAdm", 4);
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(server, "RealMenu", 0);
		Launcher.connectClient(p);
		Path geral = RealidadesConfig.pasta().resolve("geral.json");
		String antes = Files.readString(geral);
		try {
			abrir(host, op, geral, antes);

			host.type("/realidades");
			Launcher.clientTick();
			assertInstanceOf(RealidadesTela.class, mc.f_91080_);

			Palco.remetente(p);
			RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.RANKING, "", Quadro.MAQUINA.id(), 0));
			host.tick();
			Launcher.clientTick();
			assertNotNull(RealidadesDados.rank(Quadro.MAQUINA.id(), 0), "no board came back");
		} finally {
			mc.m_91152_(null);
			MenuMemoria.limpar();
			Files.writeString(geral, antes);
			Launcher.runCommand(op, "/admrealidades recarregar");
			host.stop();
		}
	}

	/** The mode switched on (geral.json "ativo" and the map installed) with the server's economy script, as RealidadesSubidaJobTest does. */
	private static void abrir(Launcher host, ServerPlayer op, Path geral, String antes) throws Exception {
		var d = host.server().m_129892_().m_82094_();
		d.register(Commands.m_82127_("realidadesrequisito").then(Commands.m_82129_("a", StringArgumentType.greedyString())
				.executes(c -> { ChampionsRealidadesApi.requisito(StringArgumentType.getString(c, "a").split(" ")[1], "{\"rift\":3}"); return 1; })));
		d.register(Commands.m_82127_("realidadescobrar").then(Commands.m_82129_("a", StringArgumentType.greedyString())
				.executes(c -> { ChampionsRealidadesApi.pagamento(StringArgumentType.getString(c, "a").split(" ")[1], true); return 1; })));
		ChampionsRealidadesApi.registrarEconomia("{\"fonte\":\"teste\"}");
		// The wall clock's booked events would close the mode (fechaComAgenda) at some hours of the day.
		Files.writeString(geral, antes.replaceFirst("\"ativo\": false", "\"ativo\": true")
				.replaceFirst("\"fechaComAgenda\": true", "\"fechaComAgenda\": false"));
		Launcher.runCommand(op, "/admrealidades recarregar");
		Launcher.runCommand(op, "/admrealidades mapa instalar");
		// The door opens on the tick after the twentieth scenario is in place.
		for (int i = 0; i < 2000 && !RealidadesRede.ligada(); i++) host.tick();
		assertTrue(ChampionsRealidadesApi.ativo());
	}

	@Test
	void aClimbGivenUpOpensTheResultTab() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		Minecraft mc = Minecraft.m_91087_();
		ServerPlayer op = Palco.jogador(host.server(), "RealFimAdm", 4);
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(host.server(), "RealFim", 0);
		Launcher.connectClient(p);
		Path geral = RealidadesConfig.pasta().resolve("geral.json");
		String antes = Files.readString(geral);
		try {
			abrir(host, op, geral, antes);
			Palco.remetente(p);
			RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.SUBIR, "maquina", 0, 0));
			Palco.ticks(host.server(), 2);
			assertTrue(ChampionsRealidadesApi.emSubida(p.m_20148_().toString()), Palco.falas(p));
			RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.DESISTIR, "", 0, 0));
			for (int i = 0; i < 60 && !(mc.f_91080_ instanceof RealidadesTela); i++) {
				host.tick();
				Launcher.clientTick();
			}
			assertNotNull(RealidadesDados.ultimoResultado(), "no result came back");
			assertInstanceOf(RealidadesTela.class, mc.f_91080_);
		} finally {
			mc.m_91152_(null);
			MenuMemoria.limpar();
			Files.writeString(geral, antes);
			Launcher.runCommand(op, "/admrealidades recarregar");
			host.stop();
		}
	}
}
