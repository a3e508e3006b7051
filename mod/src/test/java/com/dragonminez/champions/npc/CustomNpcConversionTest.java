/*
 * Starts a server, adds a player, and spawns a CustomNPC named Raditz near him. It then converts
 * the NPC through ChampionsCustomNpcApi.convertByEntityId and checks four things: a non-empty id
 * came back, the source NPC is gone, and the entity under that UUID keeps the name. Finally, once
 * given the player as target, it lowers his health within 100 ticks.
 */
package com.dragonminez.champions.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.api.npc.ChampionsCustomNpcApi;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import noppes.npcs.CustomNpcsMod;
import noppes.npcs.entity.NpcEntity;
import org.junit.jupiter.api.Test;

/** A CustomNPC standing in the world is turned, through the mod's API, into its fighter NPC, which then fights. */
class CustomNpcConversionTest {

	@Test
	void aCustomNpcBecomesAFighterThatHitsItsTarget() {
		MinecraftServer server = Launcher.start("Visitor").server();
		ServerLevel overworld = server.overworld();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Hero".getBytes(StandardCharsets.UTF_8)), "Hero");
		ServerPlayer hero = new ServerPlayer(server, overworld, profile);
		server.getPlayerList().addPlayer(hero);
		hero.m_6034_(0.5D, 64.0D, 0.5D);

		NpcEntity cnpc = CustomNpcsMod.CUSTOM_NPC.get().m_20615_(overworld);
		cnpc.display.setName("Raditz");
		cnpc.m_6034_(2.5D, 64.0D, 0.5D);
		overworld.m_7967_(cnpc);

		// The level is named by its dimension id and the entity by its numeric id. The returned
		// string is parsed as a UUID below, so an empty result means no conversion took place.
		String id = ChampionsCustomNpcApi.convertByEntityId("minecraft:overworld", cnpc.m_19879_(), true);

		assertFalse(id.isEmpty(), "the CustomNPC was not converted");
		assertTrue(cnpc.m_213877_(), "the source CustomNPC was kept");
		// The cast throws ClassCastException if the UUID names an entity of any other type.
		ChampionsNpcFighterEntity fighter = (ChampionsNpcFighterEntity) overworld.m_8791_(UUID.fromString(id));
		assertEquals("Raditz", fighter.m_7755_().getString());

		// Health is read once before targeting, so any drop below it counts as a hit.
		float before = hero.m_21223_();
		fighter.m_6710_(hero);
		// Ticks at most 100 times and stops as soon as health falls below the starting value.
		for (int i = 0; i < 100 && hero.m_21223_() >= before; i++) Launcher.tick(server);
		assertTrue(hero.m_21223_() < before, "the fighter never hit its target");
	}
}
