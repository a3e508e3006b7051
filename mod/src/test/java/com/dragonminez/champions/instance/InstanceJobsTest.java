/*
 * Runs ChampionsInstanceService against a live server. Each test creates a named instance over the
 * overworld, joins one player and checks what membership changes. The instance is destroyed in
 * finally, so a failing assertion leaves nothing registered for the next test. One test compares
 * the member's m_21223_ reading around a blow from an entity left outside the instance. The other
 * moves the member to another dimension and expects his membership to stop reporting an instance.
 */
package com.dragonminez.champions.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** An instance created through the API isolates its members (a mob outside cannot hurt a player inside); a dimension change leaves it. */
class InstanceJobsTest {

	@Test
	void aMemberIsShieldedFromAnOutsiderUntilItLeaves() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer membro = Palco.jogador(server, "InstMember", 0);
		DBSagasEntity fora = MainEntities.SAGA_SHIN.get().m_20615_(server.overworld());
		server.overworld().m_7967_(fora);
		assertTrue(ChampionsInstanceService.create(server, "dragonminez:teste_isolada", "minecraft:overworld", 400, 400));
		// Creating the same id again must fail while the first instance exists, so instance ids
		// are unique.
		assertFalse(ChampionsInstanceService.create(server, "dragonminez:teste_isolada", "minecraft:overworld", 400, 400));
		try {
			assertTrue(ChampionsInstanceService.join(membro, "dragonminez:teste_isolada", false));
			float antes = membro.m_21223_();
			membro.m_6469_(membro.m_269291_().m_269333_(fora), 4.0F);
			// An unchanged reading means the outside entity's blow had no effect while he was a
			// member.
			assertEquals(antes, membro.m_21223_());

			assertTrue(ChampionsInstanceService.leave(membro));
			membro.m_6469_(membro.m_269291_().m_269333_(fora), 4.0F);
			// After leave the same blow lands, so the protection came from membership alone.
			assertTrue(membro.m_21223_() < antes);
		} finally {
			ChampionsInstanceService.destroy(server, "dragonminez:teste_isolada");
		}
	}

	@Test
	void aDimensionChangeLeavesTheInstance() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer membro = Palco.jogador(server, "InstTraveller", 0);
		assertTrue(ChampionsInstanceService.create(server, "dragonminez:teste_viagem", "minecraft:overworld", 400, 400));
		try {
			assertTrue(ChampionsInstanceService.join(membro, "dragonminez:teste_viagem", false));
			assertTrue(ChampionsInstanceService.membership(membro).isInstance());
			membro.m_8999_(server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "otherworld"))),
					0.5D, 70.0D, 0.5D, 0.0F, 0.0F);
			assertFalse(ChampionsInstanceService.membership(membro).isInstance());
		} finally {
			ChampionsInstanceService.destroy(server, "dragonminez:teste_viagem");
		}
	}
}
