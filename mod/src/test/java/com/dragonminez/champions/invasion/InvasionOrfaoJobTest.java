package com.dragonminez.champions.invasion;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** An invader whose invasion is not running (gone, or over before a restart) is kept out of the world. */
class InvasionOrfaoJobTest {

	@Test
	void anInvaderOfNoRunningInvasionIsKeptOutOfTheWorld() {
		MinecraftServer server = Palco.servidor();
		DBSagasEntity orfao = MainEntities.SAGA_SHIN.get().m_20615_(server.overworld());
		orfao.getPersistentData().m_128359_("dmz_invasion", "inv0-acabou");
		assertFalse(server.overworld().m_7967_(orfao));
		DBSagasEntity livre = MainEntities.SAGA_SHIN.get().m_20615_(server.overworld());
		assertTrue(server.overworld().m_7967_(livre));
		livre.m_146870_();
	}
}
