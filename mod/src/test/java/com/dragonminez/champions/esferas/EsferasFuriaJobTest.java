/*
 * Measures the TP gained from one 100-point grant, then again after the player founds a clan and
 * the Core grants a clan_tp boon with multiplier 2, and expects the second gain to be exactly
 * twice the first. The same StatsData serves both calls. The cap of one billion sits far above
 * both gains, so capping cannot distort the comparison.
 */
package com.dragonminez.champions.esferas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dbchampions.core.server.clan.ClanService;
import com.dbchampions.core.server.dragon.DragonBoons;
import com.dbchampions.core.server.dragon.DragonCycle;
import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.math.BigInteger;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The Core's "clan_tp" boon multiplies the TP a clan member gains. */
class EsferasFuriaJobTest {

	@Test
	void aClanTpBoonMultipliesTheTrainingPointsGained() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "EsferasFuria", 0);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		BigInteger cap = new BigInteger("1000000000");

		BigInteger sem = data.getResources().addTrainingPointsCappedExact(BigInteger.valueOf(100), cap);
		// A base-36 suffix taken from the clock keeps the clan tag distinct across runs on the
		// shared server. For example, nanoTime ending in 12345 gives 12345 = 9·1296 + 18·36 + 33,
		// which is "F9ix".
		String tag = "F" + Long.toString(System.nanoTime() % 100000, 36);
		assertNotNull(ClanService.INSTANCE.create(p.m_20148_(), tag, "Furia " + tag));
		DragonCycle.Wish wish = new DragonCycle.Wish("clan_tp", "TP", "clan", "clan_tp", "0", "0", 60_000L, Map.of("multiplier", "2"));
		// The boon is granted only after the clan exists, so it applies to the player as a member
		// of that clan.
		DragonBoons.INSTANCE.grant(new DragonCycle.Grant(UUID.randomUUID(), p.m_20148_(), null, wish, System.currentTimeMillis()));

		BigInteger com = data.getResources().addTrainingPointsCappedExact(BigInteger.valueOf(100), cap);
		assertEquals(sem.multiply(BigInteger.TWO), com, "with the boon the same gain comes doubled");
	}
}
