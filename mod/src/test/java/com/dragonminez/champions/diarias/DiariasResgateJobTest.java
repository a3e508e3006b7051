package com.dragonminez.champions.diarias;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dragonminez.champions.api.diarias.ChampionsDailyApi;
import com.dragonminez.champions.diarias.rede.DiariasAcaoC2S;
import com.dragonminez.common.network.NetworkHandler;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/**
 * The daily claim with the shipped defaults: the day's missions are drawn, done, and the claim
 * message pays the first day's house through the host's pay callback.
 */
class DiariasResgateJobTest {

	@Test
	void shippedDefaultsDrawMissionsAndPayTheFirstDayClaim() {
		MinecraftServer server = Launcher.start("Visitor").server();
		List<String> pagos = new ArrayList<>();
		ChampionsDailyApi.configure(new ChampionsDailyApi.Callback() {
			@Override public Object item(String id) { return null; }
			@Override public String pagar(String jogador, String uuid, String premios, String evento) {
				pagos.add(premios);
				return "ok";
			}
		});
		// Begins behind the login's official build check, which turns every joining player away here.
		// A new account each run: the claim of the day is kept with the world.
		GameProfile profile = new GameProfile(UUID.randomUUID(), "Daily");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);

		// The draw the login runs (the player is added behind the login).
		DiariasEstado estado = DiariasServico.estado(player);
		DiariasCiclo.virada(estado, DiariasServico.hoje());
		DiariasServico.sortearMissoes(player, estado);
		assertEquals(3, estado.missoes.size(), "the shipped missions were not drawn");
		estado.segundosHoje = 3600;
		for (DiariasEstado.Missao m : new ArrayList<>(estado.missoes)) DiariasServico.progredir(player, m.tipo, m.alvo);

		NetworkHandler.sendToServer(new DiariasAcaoC2S(DiariasAcaoC2S.RESGATAR, 1, 0));
		assertEquals(List.of("zeni:-:1"), pagos);
		assertFalse(estado.pendentes.size() > 0);
		ChampionsDailyApi.clear();
	}
}
