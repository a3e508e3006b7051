package com.dragonminez.server;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Quest encounter rules: a quest mob may only pick players of its own quest as its target (LivingChangeTargetEvent). */
class ServerQuestTargetJobTest {

	@Test
	void aQuestMobTargetsOnlyItsQuestsPlayers() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer dono = Palco.jogador(server, "AlvoMissaoDono", 0);
		ServerPlayer estranho = Palco.jogador(server, "AlvoMissaoEstranho", 0);
		StatsProvider.get(StatsCapability.INSTANCE, dono).orElseThrow(IllegalStateException::new)
				.getPlayerQuestData().completeQuest("saiyan_saga:1");
		Mob inimigo = (Mob) ForgeRegistries.ENTITY_TYPES.getValue(
				new ResourceLocation("dragonminez", "saga_saibaman1")).m_20615_(server.overworld());
		inimigo.m_6027_(dono.m_20185_() + 2, dono.m_20186_(), dono.m_20189_());
		inimigo.getPersistentData().m_128359_("dmz_quest_key", "saiyan_saga:1");
		inimigo.getPersistentData().m_128359_("dmz_quest_owner", dono.m_20148_().toString());
		server.overworld().m_7967_(inimigo);

		inimigo.m_6710_(estranho);
		assertNull(inimigo.m_5448_());
		inimigo.m_6710_(dono);
		assertSame(dono, inimigo.m_5448_());
	}
}
