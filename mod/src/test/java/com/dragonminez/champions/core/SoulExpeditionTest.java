/*
 * Drives the souls panel's client message end to end on a launched server. A soul granted by the
 * core's soul service is equipped into the CHAMADO slot through an "equipar" action, then taken
 * out again with an empty alma value. It is then sent on the short route paid in ZENI. The first
 * send has no funds and must leave the soul at PANTEAO. After a vault_currency credit, a second
 * send moves it to EXPEDICAO.
 */
package com.dragonminez.champions.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dbchampions.core.api.ChampionsAlmaApi;
import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.dbchampions.core.api.model.alma.AlmaView;
import com.dbchampions.core.server.soul.SoulService;
import com.dragonminez.champions.almas.rede.AlmaAcaoC2S;
import com.dragonminez.common.network.NetworkHandler;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A soul the core gave is equipped through the souls panel's message, then sent on a paid expedition. */
class SoulExpeditionTest {

	@Test
	void soulIsEquippedAndSentOnAnExpedition() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// The base-36 timestamp suffix gives each run its own player name and its own operation
		// keys, so no key matches one used by an earlier run.
		String run = Long.toString(System.nanoTime(), 36);
		ServerPlayer player = TournamentFeeLedgerTest.add(server, "Soul" + run, 0);
		assertNotNull(SoulService.INSTANCE.receber(player.m_20148_(), "championscore:goku_ssj"));
		// The player starts with no souls, so the one just granted is taken from the first place
		// in the profile's list.
		AlmaView.Alma soul = ChampionsAlmaApi.perfil(player).almas().get(0);

		NetworkHandler.sendToServer(new AlmaAcaoC2S("equipar", "slot=CHAMADO;alma=" + soul.id(), "op-equip-" + run));
		assertEquals(soul.id(), ChampionsAlmaApi.elo(player).chamado());

		// A soul in the link stays home; taken out of it and with the route paid, it travels.
		NetworkHandler.sendToServer(new AlmaAcaoC2S("equipar", "slot=CHAMADO;alma=", "op-unequip-" + run));
		NetworkHandler.sendToServer(new AlmaAcaoC2S("expedicao_enviar", "alma=" + soul.id() + ";rota=curta;moeda=ZENI",
				"op-exp1-" + run));
		assertEquals(AlmaView.Posto.PANTEAO, ChampionsAlmaApi.alma(player.m_20148_(), soul.id()).posto());
		// The send priced in ZENI goes through only after this vault_currency credit, so that
		// balance is the one the route fee draws on in this setup.
		ChampionsResourceBridgeApi.credit(player.m_20148_(), "vault_currency", 5000L);
		NetworkHandler.sendToServer(new AlmaAcaoC2S("expedicao_enviar", "alma=" + soul.id() + ";rota=curta;moeda=ZENI",
				"op-exp2-" + run));
		assertNotNull(ChampionsAlmaApi.alma(player.m_20148_(), soul.id()));
		assertEquals(AlmaView.Posto.EXPEDICAO, ChampionsAlmaApi.alma(player.m_20148_(), soul.id()).posto());
		Launcher.stop(server);
	}
}
