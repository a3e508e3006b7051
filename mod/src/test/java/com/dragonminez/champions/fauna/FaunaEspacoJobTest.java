/*
 * Tests the space fauna engine through the admin spawn command and the grid-and-places source. In
 * the first test, a spawn request away from space is answered with a refusal. The same request
 * after teleporting into the space dimension is accepted, and limpar then empties the dimension of
 * FaunaEspacoEntity bodies. The second test asks FonteGradeELugares for slots around a point just
 * outside Earth's visual radius and expects at least one slot in the ORBITA_TERRA region. The
 * corpos helper counts bodies by type across the level.
 */
package com.dragonminez.champions.fauna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.fauna.espaco.Regiao;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.pop.FonteGradeELugares;
import com.dragonminez.champions.fauna.espaco.pop.Materializador;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The space fauna engine: a herd the admin calls is made into bodies in space beside him, and cleared again; not outside space. */
class FaunaEspacoJobTest {

	@Test
	void aCalledHerdIsMaterialisedInSpaceAndCleared() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "FaunaNasce", 2);
		// The command still returns 1 when refused; only the reply text, ending in "só no espaço",
		// tells the refusal apart.
		assertEquals(1, Launcher.runCommand(admin, "/admfauna nascer mo 2"));
		assertTrue(Palco.ultima(admin).endsWith("só no espaço"), Palco.ultima(admin));

		ServerLevel space = server.getLevel(ResourceKey.m_135785_(Registries.f_256858_,
			new ResourceLocation(ChampionsCosmosConfig.get().spaceDimension)));
		admin.teleportTo(space, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F);
		// A few ticks pass after the move so the admin is settled in space before the spawn is
		// asked for again.
		Palco.ticks(server, 3);
		assertEquals(1, Launcher.runCommand(admin, "/admfauna nascer mo 2"));
		assertTrue(Palco.ultima(admin).contains("ok: mo × 2"), Palco.ultima(admin));
		// Bodies appear over the following ticks. The check needs only one of the two requested,
		// not both.
		Palco.ticks(server, 5);
		assertTrue(corpos(space) >= 1, "no fauna body in space");

		Launcher.runCommand(admin, "/admfauna limpar");
		Palco.ticks(server, 3);
		assertEquals(0, corpos(space));
	}

	@Test
	void theFirstQueryNearEarthOffersEarthOrbitVagas() {
		MinecraftServer server = Palco.servidor();
		ServerLevel space = server.getLevel(ResourceKey.m_135785_(Registries.f_256858_,
			new ResourceLocation(ChampionsCosmosConfig.get().spaceDimension)));
		CosmosBodyDefinition terra = ChampionsCosmosService.definition("dragonminez:earth");
		// This point is 800 blocks past Earth's visual radius along the first axis, at height 100
		// and Earth's own third coordinate.
		Vec3 perto = new Vec3(terra.x() + terra.visualRadius() + 800, 100, terra.z());
		// The 2000 radius around the observer reaches well past that 800-block gap to Earth's
		// surface. The observer gets a fresh UUID and a null second field.
		List<Materializador.VagaReal> vagas = new FonteGradeELugares().perto(space,
			new Materializador.Observador(UUID.randomUUID(), null, perto), 2000, System.currentTimeMillis());
		assertTrue(vagas.stream().anyMatch(v -> v.regiao() == Regiao.ORBITA_TERRA), vagas.toString());
	}

	private static long corpos(ServerLevel space) {
		long n = 0;
		// Every FaunaEspacoEntity in the level is counted, with no liveness check, so a zero after
		// limpar means they were removed, not merely killed.
		for (Object e : space.m_8583_()) if (e instanceof FaunaEspacoEntity) n++;
		return n;
	}
}
