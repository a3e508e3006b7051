/*
 * Follows a single kill into the bestiary. The admin is moved into the space dimension and the
 * bestiary is checked empty. One "mo" creature is spawned and killed with a hit credited to the
 * admin. After two ticks the bestiary JSON must list "mo" with one kill. limpar runs in finally to
 * remove any leftover bodies.
 */
package com.dragonminez.champions.fauna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.fauna.espaco.bestiario.FaunaBestiario;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import host.Launcher;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A space creature a player kills is counted in his bestiary once the kill is confirmed at the tick's end. */
class FaunaPremiosJobTest {

	@Test
	void aKilledSpaceCreatureEntersTheBestiary() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "Cacador", 2);
		ServerLevel space = server.getLevel(ResourceKey.m_135785_(Registries.f_256858_,
			new ResourceLocation(ChampionsCosmosConfig.get().spaceDimension)));
		admin.teleportTo(space, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F);
		Palco.ticks(server, 3);
		try {
			// bloco(admin, "") returns a JSON object; its "especies" field must start as an empty
			// array so the later count of 1 comes only from this kill.
			assertEquals("[]", FaunaBestiario.bloco(admin, "").get("especies").toString());
			assertEquals(1, Launcher.runCommand(admin, "/admfauna nascer mo 1"));
			Palco.ticks(server, 5);
			FaunaEspacoEntity corpo = null;
			// Keeps the last FaunaEspacoEntity for which m_6084_ is true; it stays null if the
			// spawn produced nothing.
			for (Object e : space.m_8583_()) if (e instanceof FaunaEspacoEntity f && f.m_6084_()) corpo = f;
			assertNotNull(corpo, "no creature was made");

			// The amount 100000 is far above any creature's health, and the source is built from
			// the admin so the kill is attributed to him.
			corpo.m_6469_(admin.m_269291_().m_269075_(admin), 100000F);
			// The kill is confirmed only at a tick's end, so reading the bestiary before these
			// ticks would still show nothing.
			Palco.ticks(server, 2);
			String especies = FaunaBestiario.bloco(admin, "").get("especies").toString();
			assertTrue(especies.contains("\"id\":\"mo\"") && especies.contains("\"abatidas\":1"), especies);
		} finally {
			Launcher.runCommand(admin, "/admfauna limpar");
		}
	}
}
