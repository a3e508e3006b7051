/*
 * Runs two checks on mental-training villains against a started server. The first adds a player,
 * makes them an operator at level 2 and runs the treinomental start command for the vegeta
 * villain, then expects success and a start line as the player's last chat message. The second
 * copies the shipped vegeta record, saves it twice through the API under the same key with two
 * different id fields, and reloads. It then expects the villain to be found under the newer id.
 */
package com.dragonminez.champions.treinamentomental;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dragonminez.champions.treinamentomental.api.ChampionsTreinamentoMentalApi;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmDados;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A shipped mental-training villain is fought: the session starts for the player. */
class TreinoMentalViloesJobTest {

	@Test
	void shippedVillainStartsASession() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Mind".getBytes(StandardCharsets.UTF_8)), "Mind");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		server.getPlayerList().op(profile, 2);

		// Refused without the villain or the mind dimension (treinamento_mental.motivo.sem_dimensao).
		assertEquals(1, Launcher.runCommand(player, "/treinomental iniciar Mind vegeta normal forcar"));
		// Only the last received message is checked, so earlier chat sent while the player joined
		// does not matter.
		assertEquals("[Treino Mental] começou para Mind",
				player.receivedMessages().get(player.receivedMessages().size() - 1).getString());
	}

	@Test
	void aVillainSavedUnderANewIdIsThereAfterAReload() {
		Launcher.start("Visitor");
		JsonObject ficha = JsonParser.parseString(TmDados.valor("viloes.vegeta")).getAsJsonObject();
		ficha.addProperty("id", "vilao_antigo");
		try {
			// An empty string is the API's success answer here; any other text is an error that
			// fails the assertion.
			assertEquals("", ChampionsTreinamentoMentalApi.definirVilaoJson("vilao_antigo", ficha.toString(), true));
			ficha.addProperty("id", "vilao_novo");
			// The key stays vilao_antigo while the record's id field becomes vilao_novo, so after
			// the reload the lookup must go by the id inside the record.
			assertEquals("", ChampionsTreinamentoMentalApi.definirVilaoJson("vilao_antigo", ficha.toString(), true));
			ChampionsTreinamentoMentalApi.recarregar();
			assertNotNull(TmDados.retrato().vilao("vilao_novo"));
		} finally {
			// The finally block runs even when an assertion fails, writing the JSON null under
			// both ids.
			ChampionsTreinamentoMentalApi.definirVilaoJson("vilao_antigo", "null", true);
			ChampionsTreinamentoMentalApi.definirVilaoJson("vilao_novo", "null", true);
		}
	}
}
