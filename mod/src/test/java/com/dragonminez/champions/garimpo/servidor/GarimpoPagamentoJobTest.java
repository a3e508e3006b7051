package com.dragonminez.champions.garimpo.servidor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.garimpo.ChampionsGarimpoApi;
import com.dragonminez.champions.bosses.fenda.AbismoBlocos;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import host.Launcher;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

/** The collection event's payout: at the end, a player's delivered load is paid through the registered callback. */
class GarimpoPagamentoJobTest {

	@Test
	void atTheEndTheDeliveredLoadIsPaidThroughTheCallback() {
		Launcher host = Launcher.start("Visitor");
		// Every test that starts a collection stops it.
		assertNull(GarimpoServico.evento(), "a collection left running");
		MinecraftServer server = host.server();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer admin = Palco.jogador(server, "PagaAdm", 2);
		ServerLevel garimpo = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
				new ResourceLocation("dragonminez", "garimpo")));
		BlockState rocha = AbismoBlocos.ROCHA.get().m_49966_();
		for (int x = -8; x < 8; x++) {
			for (int z = -8; z < 8; z++) garimpo.m_46597_(new BlockPos(x, 64, z), rocha);
		}
		admin.m_8999_(garimpo, 0.5, 64, 0.5, 0F, 0F);
		List<String> pagos = new ArrayList<>();
		ChampionsGarimpoApi.configurar(new ChampionsGarimpoApi.Callback() {
			public String pagar(String nome, String uuid, String nivel, String evento, String itens) {
				// Only this player's payout (a payout another test left pending is not this job's).
				if (uuid.equals(admin.m_20149_())) pagos.add(nome + " " + itens);
				return "ok";
			}
			public String maestria(String nome, String uuid) { return "0"; }
			public String podeEntrar(String nome, String uuid, String nivel, String saga, String perm) { return ""; }
			public void fim(String evento, String resumo) {}
		});
		try {
			Launcher.runCommand(admin, "/admcoleta mapa ancorar");
			assertEquals(1, Launcher.runCommand(admin, "/admcoleta iniciar teste livre pagar"), Palco.ultima(admin));
			assertEquals(1, Launcher.runCommand(admin, "/admcoleta pular CHEGADA"));
			Palco.ticks(server, 5);
			assertEquals(1, Launcher.runCommand(admin, "/admcoleta entrar PagaAdm"), Palco.ultima(admin));
			GarimpoJogador gj = GarimpoServico.jog(admin);
			assertNotNull(gj);
			// The load the player delivered at the dock, and the activity that earns it.
			gj.carga.remessa[0] = 12;
			gj.acoes = 1000;
			gj.movimentoMs = 3_600_000L;

			assertEquals(1, Launcher.runCommand(admin, "/admcoleta pular FIM"));
			for (int i = 0; i < 40 && pagos.isEmpty(); i++) Palco.ticks(server, 1);
			assertEquals(1, pagos.size(), pagos.toString());
			// Iron's item, and the player stayed to the end: the default 100 % end bonus doubles the 12.
			assertEquals("PagaAdm {\"cc_shop_iron_ingot\":24}", pagos.get(0));
		} finally {
			ChampionsGarimpoApi.limpar();
			// The closing scene lasts a minute of the real clock; the server's stop ends the event at once.
			host.stop();
		}
		assertNull(GarimpoServico.evento());
	}

	@Test
	void aPaymentIsAmongThePaidKeysOnDiskOnceTheWalletTakesIt() throws Exception {
		Launcher host = Launcher.start("Visitor");
		ServerPlayer jogador = Palco.jogador(host.server(), "PagaDisco", 0);
		ChampionsGarimpoApi.configurar(new ChampionsGarimpoApi.Callback() {
			public String pagar(String nome, String uuid, String nivel, String evento, String itens) { return "ok"; }
			public String maestria(String nome, String uuid) { return "0"; }
			public String podeEntrar(String nome, String uuid, String nivel, String saga, String perm) { return ""; }
			public void fim(String evento, String resumo) {}
		});
		try {
			// The load of an event that fell mid-way, owed to this player, who is online.
			String evento = "disco" + System.nanoTime();
			GarimpoPagamento.recuperarDeJson(JsonParser.parseString("{\"evento\":\"" + evento
					+ "\",\"jogadores\":[{\"uuid\":\"" + jogador.m_20149_() + "\",\"nome\":\"PagaDisco\",\"nivel\":\"-\",\"remessa\":[3]}]}")
					.getAsJsonObject(), System.currentTimeMillis());
			GarimpoPagamento.tentarPendentes(host.server());
			// A stop right after the payment finds the key paid on disk, so the load is not paid twice.
			String salvo = Files.readString(host.server().m_129843_(LevelResource.f_78182_).resolve("dragonminez/garimpo/pendentes.json"));
			assertTrue(JsonParser.parseString(salvo).getAsJsonObject().getAsJsonArray("pagos").contains(new JsonPrimitive(evento + "|" + jogador.m_20149_())), salvo);
		} finally {
			ChampionsGarimpoApi.limpar();
			host.stop();
		}
	}
}
