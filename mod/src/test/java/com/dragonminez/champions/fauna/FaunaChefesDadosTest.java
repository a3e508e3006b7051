/*
 * Covers three things. First, the admin status lists the shipped fauna space-boss places. Second,
 * ChefeDef.ler handles two JSON objects given for the same attack key. Third, OssosGeo.ler derives
 * a clip's length when the clip has none. Only the first test starts a server. The other two build
 * their input from JSON strings through the json helper and read the parsed objects directly.
 */
package com.dragonminez.champions.fauna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.fauna.espaco.chefes.ChefeDef;
import com.dragonminez.champions.fauna.espaco.chefes.OssosGeo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The shipped fauna space bosses give their places, which the admin status lists. */
class FaunaChefesDadosTest {

	@Test
	void theStatusListsEachFaunaBossPlace() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("FaunaAdmin".getBytes(StandardCharsets.UTF_8)), "FaunaAdmin");
		ServerPlayer admin = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(admin);
		// Level 2 operator rights are granted after the player is added, so the /admfauna command
		// is accepted for this hand-built player.
		server.getPlayerList().op(profile, 2);

		Launcher.runCommand(admin, "/admfauna chefes status");
		// All received chat lines are joined with newlines, so each expected place can be matched
		// anywhere in the reply.
		String r = String.join("\n", admin.receivedMessages().stream().map(Component::getString).toList());
		for (String lugar : List.of("mae_tear_1 [mae_tear]", "arado [arado]", "fornalha [fornalha]", "engodo_3 [engodo]"))
			assertTrue(r.contains(lugar), r);
	}

	@Test
	void aBadLayerKeyAfterOneThatMendsTheJarIsRefused() {
		// The first object gives raio 999 and dano 1.5; the second gives raio 10 and dano 5. The
		// assertions pin two things: dano reads 1.5, the first object's value, and recusados names
		// exactly one key, by its dotted path under the id "x".
		ChefeDef d = ChefeDef.ler("x", json("{\"golpes\":{\"a\":{\"raio\":999,\"dano\":1.5}}}"),
			json("{\"golpes\":{\"a\":{\"raio\":10,\"dano\":5}}}"));
		assertEquals(1.5, d.golpes.get("a").dano());
		assertEquals(List.of("x.golpes.a.dano"), d.recusados);
	}

	@Test
	void aClipWithoutLengthLastsUntilItsLastKeyOnAnyBone() {
		// The first argument is an empty object and clip "c" has no length field. Bone "a" has its
		// last key at 1.0 and bone "b" at 3.0, so the expected 3.0 is the latest key over all
		// bones.
		OssosGeo o = OssosGeo.ler(new JsonObject(), json("{\"animations\":{\"c\":{\"bones\":{"
			+ "\"a\":{\"rotation\":{\"0.0\":[0,0,0],\"1.0\":[0,0,0]}},"
			+ "\"b\":{\"rotation\":{\"0.0\":[0,0,0],\"3.0\":[0,0,0]}}}}}}"));
		assertEquals(3.0, o.duracao("c"));
	}

	/**
	 * Gson's getAsJsonObject throws if the text parses to something other than an object, so a
	 * malformed test string fails loudly.
	 */
	private static JsonObject json(String s) {
		return JsonParser.parseString(s).getAsJsonObject();
	}
}
