package com.dragonminez.champions.missoes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.missoes.api.ChampionsMissoesApi;
import com.dragonminez.champions.missoes.cliente.MissoesPerfis;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import org.junit.jupiter.api.Test;

/** The shipped mission profiles, read as the client's resource reload reads them, give each saga's quests their card. */
class MissoesPerfisDadosTest {

	@Test
	void eachShippedSagaHasAMissionProfile() {
		MissoesPerfis.recarregar(new MultiPackResourceManager("assets", MissoesPerfisDadosTest.class.getClassLoader()));
		for (String saga : new String[]{"saiyan_saga", "frieza_saga", "android_saga", "buu_saga", "gt_saga", "daima_saga", "beerus_saga"})
			assertTrue(ChampionsMissoesApi.temApresentacao(saga + ":1"), saga);
		assertFalse(ChampionsMissoesApi.temApresentacao("sem_saga:1"));
	}
}
