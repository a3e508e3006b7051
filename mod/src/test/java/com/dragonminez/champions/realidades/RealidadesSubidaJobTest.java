package com.dragonminez.champions.realidades;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** A solo climb asked for from the menu (SUBIR), guarded, given up with DESISTIR; the workshop (COMPRAR) paid or refused. */
class RealidadesSubidaJobTest {

	/** What the server's economy script answers to a charge. */
	private static volatile boolean paga = true;

	/**
	 * The mode switched on (geral.json "ativo" and the map installed) with the server's economy script: it answers
	 * the player's requirement (rift 3) and charges as {@link #paga} says. Returns geral.json as it was.
	 */
	private static String abrir(MinecraftServer server, ServerPlayer op) throws Exception {
		var d = server.m_129892_().m_82094_();
		d.register(Commands.m_82127_("realidadesrequisito").then(Commands.m_82129_("a", StringArgumentType.greedyString())
				.executes(c -> { ChampionsRealidadesApi.requisito(StringArgumentType.getString(c, "a").split(" ")[1], "{\"rift\":3}"); return 1; })));
		d.register(Commands.m_82127_("realidadescobrar").then(Commands.m_82129_("a", StringArgumentType.greedyString())
				.executes(c -> { ChampionsRealidadesApi.pagamento(StringArgumentType.getString(c, "a").split(" ")[1], paga); return 1; })));
		ChampionsRealidadesApi.registrarEconomia("{\"fonte\":\"teste\"}");
		Path geral = RealidadesConfig.pasta().resolve("geral.json");
		String antes = Files.readString(geral);
		// The wall clock's booked events would close the mode (fechaComAgenda) at some hours of the day.
		Files.writeString(geral, antes.replaceFirst("\"ativo\": false", "\"ativo\": true")
				.replaceFirst("\"fechaComAgenda\": true", "\"fechaComAgenda\": false"));
		Launcher.runCommand(op, "/admrealidades recarregar");
		Launcher.runCommand(op, "/admrealidades mapa instalar");
		// The door opens on the tick after the twentieth scenario is in place.
		for (int i = 0; i < 2000 && !RealidadesRede.ligada(); i++) Launcher.tick(server);
		assertTrue(ChampionsRealidadesApi.ativo());
		return antes;
	}

	private static void fechar(ServerPlayer op, String antes) throws Exception {
		Files.writeString(RealidadesConfig.pasta().resolve("geral.json"), antes);
		Launcher.runCommand(op, "/admrealidades recarregar");
	}

	@Test
	void aSoloClimbStartsInTheRealitiesAndIsGivenUp() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "SubidaAdm", 4);
		ServerPlayer p = Palco.jogador(server, "Escalador", 0);
		String id = p.m_20148_().toString();
		String antes = abrir(server, op);
		try {
			Palco.remetente(p);
			RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.SUBIR, "maquina", 0, 0));
			Palco.ticks(server, 2);
			assertTrue(ChampionsRealidadesApi.emSubida(id), Palco.falas(p));
			assertEquals("dragonminez:realidades", p.m_9236_().m_46472_().m_135782_().toString());
			// The climb's guard: /dmzstats is refused inside it.
			assertEquals(0, Launcher.runCommand(p, "/dmzstats"));
			assertEquals("/dmzstats está bloqueado dentro das Realidades.", Palco.ultima(p));

			RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.DESISTIR, "", 0, 0));
			Palco.ticks(server, 40);
			assertEquals("", ChampionsRealidadesApi.subidaDe(id));
			assertEquals("minecraft:overworld", p.m_9236_().m_46472_().m_135782_().toString());
		} finally {
			fechar(op, antes);
		}
	}

	@Test
	void theWorkshopSellsWhenTheScriptChargesTheVestigesAndRefusesWhenItDoesNot() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "OficinaAdm", 4);
		ServerPlayer p = Palco.jogador(server, "Freguesa", 0);
		String antes = abrir(server, op);
		try {
			Palco.remetente(p);
			paga = false;
			RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.COMPRAR, "frag_artefato", 0, 0));
			assertEquals("realidades.erro.vestigios", Palco.ultima(p));
			assertFalse(ChampionsRealidadesApi.fichaJson(p.m_20148_().toString()).contains("frag_artefato"));
			paga = true;
			RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.COMPRAR, "frag_artefato", 0, 0));
			assertTrue(ChampionsRealidadesApi.fichaJson(p.m_20148_().toString()).contains("\"frag_artefato\":1"),
					ChampionsRealidadesApi.fichaJson(p.m_20148_().toString()));
		} finally {
			paga = true;
			fechar(op, antes);
		}
	}
}
