package com.dragonminez.champions.titulos;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.titulos.servidor.TitulosServico;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** The shipped default titles are earned by their feats: a kill earns the kill title. */
class TitulosDadosTest {

	@Test
	void aKillEarnsTheKillFeatTitle() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Cacador".getBytes(StandardCharsets.UTF_8)), "Cacador");
		ServerLevel level = server.overworld();
		ServerPlayer player = new ServerPlayer(server, level, profile);
		server.getPlayerList().addPlayer(player);
		assertFalse(TitulosServico.tem(player.m_20148_(), "feito_abate"));

		Zombie zombie = EntityType.f_20501_.m_20615_(level);
		zombie.m_6034_(player.m_20185_() + 2.0D, player.m_20186_(), player.m_20189_());
		level.m_7967_(zombie);
		zombie.m_6469_(player.m_269291_().m_269075_(player), 1000.0F);
		assertTrue(TitulosServico.tem(player.m_20148_(), "feito_abate"));
	}
}
