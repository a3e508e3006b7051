package com.dragonminez.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.combat.ChampionsMeleeAuthority;
import com.dragonminez.common.combat.logic.player.PlayerAttackProperties;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.StatsEvents;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/**
 * The attack key in front of a mob swings the mod's melee: the strike lands on the server and the
 * combo steps on; a released heavy charge makes the next swing the heavy strike.
 */
class MeleeKeyTest {

	private static ServerPlayer lutador(Launcher host, String nome) throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(nome.getBytes(StandardCharsets.UTF_8)), nome);
		// A new player each run: nothing an earlier run saved carries over.
		Files.deleteIfExists(Path.of("world", "playerdata", profile.getId() + ".dat"));
		ServerPlayer p = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(p);
		p.m_6034_(0.0D, 64.0D, 0.0D);
		// A floor under the player and the mob in front of him.
		for (int x = -1; x <= 2; x++) p.m_284548_().m_46597_(new BlockPos(x, 63, 0), Blocks.f_50069_.m_49966_());
		p.m_146922_(-90.0F);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		d.getResources().refill();
		Launcher.connectClient(p);
		// In game: no screen left open, and the client knows the character.
		Minecraft.m_91087_().m_91152_(null);
		StatsEvents.publishCurrentState(p, d);
		return p;
	}

	private static Zombie zumbi(ServerPlayer p) {
		Zombie zb = EntityType.f_20501_.m_20615_(p.m_284548_());
		zb.m_6034_(1.5D, 64.0D, 0.0D);
		zb.m_21557_(true);
		p.m_284548_().m_7967_(zb);
		return zb;
	}

	/** Server and client ticks for about that long, so the swing runs and the hand's cadence passes. */
	private static void passa(Launcher host, int ms) throws InterruptedException {
		for (int t = 0; t < ms; t += 50) {
			Thread.sleep(50L);
			host.tick();
			Launcher.clientTick();
		}
	}

	@Test
	void theAttackKeyLandsTheMeleeAndASecondPressIsTheNextComboStep() throws Exception {
		Launcher host = Launcher.startClient("Visitor");
		ServerPlayer p = lutador(host, "Brawler");
		Zombie alvo = zumbi(p);
		float cheia = alvo.m_21223_();
		try {
			passa(host, 100);
			host.type("key key.attack");
			passa(host, 300);
			float depois = alvo.m_21223_();
			assertTrue(depois < cheia, "the swing's strike landed on the mob");
			assertEquals(1, ChampionsMeleeAuthority.proximoIndice(p), "the server counted the first step");
			assertEquals(1, ((PlayerAttackProperties) Minecraft.m_91087_().f_91074_).getComboCount());

			// In the chain's rhythm: a press after a pause would start the combo again.
			passa(host, 150);
			alvo.f_19802_ = 0;
			host.type("key key.attack");
			passa(host, 300);
			assertTrue(alvo.m_21223_() < depois, "the second press landed too");
			assertEquals(2, ChampionsMeleeAuthority.proximoIndice(p), "the second press was the combo's next step");
			assertEquals(2, ((PlayerAttackProperties) Minecraft.m_91087_().f_91074_).getComboCount());
		} finally {
			host.stop();
		}
	}

	@Test
	void aReleasedHeavyChargeMakesTheNextSwingTheHeavyStrike() throws Exception {
		Launcher host = Launcher.startClient("Visitor");
		ServerPlayer p = lutador(host, "Heavy");
		Zombie alvo = zumbi(p);
		float cheia = alvo.m_21223_();
		try {
			passa(host, 100);
			host.type("key key.attack");
			passa(host, 300);
			float leve = cheia - alvo.m_21223_();
			assertTrue(leve > 0.0F, "the light swing landed");

			passa(host, 600);
			// The attack key held: the press's light swing, then the heavy charge; let go, the next
			// swing is the heavy strike.
			host.type("hold key.attack 12");
			passa(host, 450);
			alvo.m_21153_(cheia);
			alvo.f_19802_ = 0;
			passa(host, 900);
			float forte = cheia - alvo.m_21223_();
			assertTrue(forte > leve, "the heavy strike hits harder than the light one: " + forte + " vs " + leve);
		} finally {
			host.stop();
		}
	}
}
