package com.dragonminez.champions.fauna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import host.Launcher;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The space fauna engine: a herd the admin calls is made into bodies in space beside him, and cleared again; not outside space. */
class FaunaEspacoJobTest {

	@Test
	void aCalledHerdIsMaterialisedInSpaceAndCleared() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "FaunaNasce", 2);
		assertEquals(1, Launcher.runCommand(admin, "/admfauna nascer mo 2"));
		assertTrue(Palco.ultima(admin).endsWith("só no espaço"), Palco.ultima(admin));

		ServerLevel space = server.getLevel(ResourceKey.m_135785_(Registries.f_256858_,
			new ResourceLocation(ChampionsCosmosConfig.get().spaceDimension)));
		admin.teleportTo(space, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F);
		Palco.ticks(server, 3);
		assertEquals(1, Launcher.runCommand(admin, "/admfauna nascer mo 2"));
		assertTrue(Palco.ultima(admin).contains("ok: mo × 2"), Palco.ultima(admin));
		Palco.ticks(server, 5);
		assertTrue(corpos(space) >= 1, "no fauna body in space");

		Launcher.runCommand(admin, "/admfauna limpar");
		Palco.ticks(server, 3);
		assertEquals(0, corpos(space));
	}

	private static long corpos(ServerLevel space) {
		long n = 0;
		for (Object e : space.m_8583_()) if (e instanceof FaunaEspacoEntity) n++;
		return n;
	}
}
