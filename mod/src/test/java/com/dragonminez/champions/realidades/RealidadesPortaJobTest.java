package com.dragonminez.champions.realidades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.realidades.ChampionsRealidadesApi;
import com.dragonminez.champions.realidades.cliente.tela.base.RealidadesDados;
import com.dragonminez.champions.realidades.cliente.tela.nexo.EncruzilhadaTela;
import com.dragonminez.champions.realidades.comum.Acao;
import com.dragonminez.champions.realidades.comum.FaseSubida;
import com.dragonminez.champions.realidades.comum.TipoSala;
import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.dragonminez.champions.realidades.rede.RealidadesAcaoC2S;
import com.dragonminez.champions.realidades.rede.RealidadesFxS2C;
import com.dragonminez.champions.realidades.rede.RealidadesRede;
import com.dragonminez.champions.realidades.salas.SalasConfig;
import com.dragonminez.champions.realidades.servidor.RealidadesInstalacao;
import com.dragonminez.champions.realidades.servidor.RealidadesMapa;
import com.dragonminez.champions.realidades.servidor.RealidadesServico;
import com.dragonminez.champions.realidades.servidor.Subida;
import com.mojang.brigadier.arguments.StringArgumentType;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * A Machine climb whose rooms the server's salas.json draws as a siege by zones, then a crossroads: the player wins
 * the first room by standing in each zone the HUD marks, and the crossroads screen that opens takes key 2 (ESCOLHER_PORTA).
 */
class RealidadesPortaJobTest {

	@Test
	void theSiegeWonInTheZonesOpensTheCrossroadsAndKeyTwoTakesTheUnstableDoor() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		Minecraft mc = Minecraft.m_91087_();
		ServerPlayer op = Palco.jogador(host.server(), "PortaAdm", 4);
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(host.server(), "Porteira", 0);
		Launcher.connectClient(p);
		var d = host.server().m_129892_().m_82094_();
		d.register(Commands.m_82127_("realidadesrequisito").then(Commands.m_82129_("a", StringArgumentType.greedyString())
				.executes(c -> { ChampionsRealidadesApi.requisito(StringArgumentType.getString(c, "a").split(" ")[1], "{\"rift\":3}"); return 1; })));
		d.register(Commands.m_82127_("realidadescobrar").then(Commands.m_82129_("a", StringArgumentType.greedyString())
				.executes(c -> { ChampionsRealidadesApi.pagamento(StringArgumentType.getString(c, "a").split(" ")[1], true); return 1; })));
		ChampionsRealidadesApi.registrarEconomia("{\"fonte\":\"teste\"}");
		Path geral = RealidadesConfig.pasta().resolve("geral.json");
		Path salas = RealidadesConfig.pasta().resolve("salas.json");
		String antes = Files.readString(geral);
		// The wall clock's events would close the mode; the server's room table draws a siege by zones, then a crossroads.
		Files.writeString(geral, antes.replaceFirst("\"ativo\": false", "\"ativo\": true")
				.replaceFirst("\"fechaComAgenda\": true", "\"fechaComAgenda\": false"));
		Files.writeString(salas, "{\"geral\": {\"sala1\": {\"cerco\": 1}, \"sala2\": {\"encruzilhada\": 1}},"
				+ " \"cerco\": {\"variantes\": {\"zonas\": 1}, \"zonas\": {\"capturaS\": 1}}, \"testeCampo\": {\"chance\": 0}}");
		AtomicReference<RealidadesFxS2C> zona = new AtomicReference<>();
		Consumer<RealidadesFxS2C> hud = fx -> { if ("cerco.zona".equals(fx.ref)) zona.set(fx); };
		RealidadesDados.ouvirFx(hud);
		try {
			Launcher.runCommand(op, "/admrealidades recarregar");
			Launcher.runCommand(op, "/admrealidades mapa instalar");
			for (int i = 0; i < 2000 && !RealidadesRede.ligada(); i++) host.tick();
			// The launcher's world keeps no blocks from one run to the next while the install record stays: each floor is pasted again.
			for (String cenario : RealidadesMapa.CENARIOS) {
				Launcher.runCommand(op, "/admrealidades mapa instalar " + cenario);
				for (int i = 0; i < 2000 && RealidadesInstalacao.recontar() < 20; i++) host.tick();
			}
			for (int i = 0; i < 2000 && !RealidadesRede.ligada(); i++) host.tick();
			// The room table's file is looked at again every 5 s.
			for (int i = 0; i < 70 && SalasConfig.atual().geral.sala1.containsKey("confronto"); i++) Thread.sleep(100);
			Palco.remetente(p);
			RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.SUBIR, "maquina", 0, 0));
			Palco.ticks(host.server(), 2);
			Subida s = RealidadesServico.nucleo().subidas().stream()
					.filter(x -> x.membros.containsKey(p.m_20148_())).findFirst().orElseThrow(() -> new AssertionError(Palco.falas(p)));
			RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.PRONTO, "", 0, 0));
			RealidadesFxS2C alvo = null;
			long fim = System.currentTimeMillis() + 60_000;
			while (System.currentTimeMillis() < fim && s.sala < 2 && !s.encerrada) {
				host.tick();
				Launcher.clientTick();
				// The player goes to each zone the HUD marks and stays in it.
				if (zona.get() != alvo && s.sala == 1) { alvo = zona.get(); p.m_6021_(alvo.x, alvo.y, alvo.z); }
				if (s.fase == FaseSubida.CARTAO) RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.PRONTO, "", 0, 0));
				Thread.sleep(20);
			}
			assertEquals(TipoSala.ENCRUZILHADA, s.salas.get(s.sala - 1), s.salas + " " + s.fase);
			for (int i = 0; i < 20 && !(mc.f_91080_ instanceof EncruzilhadaTela); i++) { host.tick(); Launcher.clientTick(); }
			assertInstanceOf(EncruzilhadaTela.class, mc.f_91080_);
			int pontos = s.pontos;
			mc.f_91080_.m_7933_(GLFW.GLFW_KEY_2, 0, 0);
			Palco.ticks(host.server(), 2);
			assertTrue(s.portaFeita && s.instavel);
			assertEquals(pontos + 100, s.pontos);
			// The door once taken stays: a later choice of the stable one changes nothing.
			RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.ESCOLHER_PORTA, "", 0, 0));
			Palco.ticks(host.server(), 2);
			assertTrue(s.instavel);
			assertEquals(pontos + 100, s.pontos);
			RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.DESISTIR, "", 0, 0));
			Palco.ticks(host.server(), 40);
		} finally {
			RealidadesDados.pararDeOuvirFx(hud);
			mc.m_91152_(null);
			Files.deleteIfExists(salas);
			for (int i = 0; i < 70 && !SalasConfig.atual().geral.sala1.containsKey("confronto"); i++) Thread.sleep(100);
			Files.writeString(geral, antes);
			Launcher.runCommand(op, "/admrealidades recarregar");
			host.stop();
		}
	}
}
