package com.dragonminez.common.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** What a melee hit does: damage from the attacker's stats, the guard's share and the parry's push. */
class DamageAndKnockbackTest {

	/** A player with a created character on a started server, past the login's official build check. */
	private static ServerPlayer behindTheCheck(String name) {
		MinecraftServer server = Launcher.start("Owner").server();
		ServerPlayer player = new ServerPlayer(server, server.overworld(),
			new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
		server.getPlayerList().addPlayer(player);
		player.m_6034_(0.5D, 100.0D, 0.5D);
		stats(player).getStatus().setHasCreatedCharacter(true);
		return player;
	}

	private static StatsData stats(ServerPlayer player) {
		return StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
	}

	private static Zombie zombieAt(ServerPlayer player, double dx, double dz) {
		Zombie zombie = new Zombie(player.m_9236_());
		zombie.m_6034_(player.m_20185_() + dx, player.m_20186_(), player.m_20189_() + dz);
		player.m_9236_().m_7967_(zombie);
		return zombie;
	}

	/** Health a fresh zombie loses to one strike of the mod's melee by an attacker of this strength. */
	private static void strikeFollowsStrength(int strength) {
		ServerPlayer player = behindTheCheck("Striker" + strength);
		StatsData data = stats(player);
		data.getStats().setStatExact("STR", BigInteger.valueOf(strength));
		Zombie zombie = zombieAt(player, 1.5D, 0.0D);
		float before = zombie.m_21223_();
		// The mod's strike lands as the player's own attack, authorised for its melee.
		FusionControls.authorizedMelee(player, () -> player.m_5706_(zombie));
		// Melee damage: 1 plus half the strength, scaled by the power release.
		double expected = (1.0D + strength * 0.5D) * data.getResources().getPowerRelease() / 100.0D;
		assertEquals(expected, before - zombie.m_21223_(), 1.0E-4, "strength " + strength);
	}

	@Test
	void aStrikeDealsTheMeleeDamageOfTheAttackersStrength() {
		strikeFollowsStrength(10);
		strikeFollowsStrength(30);
	}

	@Test
	void aBlockHalvesTheHitAndPaysTheRestInStamina() {
		ServerPlayer defender = behindTheCheck("Blocker");
		StatsData data = stats(defender);
		data.getStatus().setBlocking(true);
		data.getStatus().setLastBlockTime(0L);
		BigDecimal stamina = data.getResources().getCurrentStaminaExact();
		Zombie zombie = zombieAt(defender, 2.0D, 0.0D);
		float before = defender.m_21223_();
		assertTrue(defender.m_6469_(defender.m_269291_().m_269333_(zombie), 8.0F));
		assertEquals(4.0F, before - defender.m_21223_(), 1.0E-4F);
		assertEquals(0, stamina.subtract(BigDecimal.valueOf(4)).compareTo(data.getResources().getCurrentStaminaExact()));
	}

	@Test
	void aParryTakesNothingAndPushesTheAttackerStraightAway() {
		ServerPlayer defender = behindTheCheck("Parrier");
		StatsData data = stats(defender);
		data.getStatus().setBlocking(true);
		data.getStatus().setLastBlockTime(System.currentTimeMillis());
		// Three blocks east and four south of the defender: the push runs along (0.6, 0.8) on the ground.
		Zombie zombie = zombieAt(defender, 3.0D, 4.0D);
		float before = defender.m_21223_();
		defender.m_6469_(defender.m_269291_().m_269333_(zombie), 8.0F);
		assertEquals(before, defender.m_21223_());
		Vec3 push = zombie.m_20184_();
		assertEquals(0.36D, push.f_82479_, 1.0E-9);
		assertEquals(0.2D, push.f_82480_, 1.0E-9);
		assertEquals(0.48D, push.f_82481_, 1.0E-9);
		assertTrue(zombie.m_21023_(MainEffects.STUN.get()));
	}
}
