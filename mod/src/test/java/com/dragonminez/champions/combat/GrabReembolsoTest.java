/*
 * Checks that in the exact numeric mode a grab that was paid but never connected ends up costing
 * half of what it paid. The code rewrites numeric.json with mode set to exact, unlocks the mode
 * and reloads the config, then runs the grab. The finally block writes the saved text back,
 * reloads, and locks the mode again, after which the mode must read LEGACY. stamina reads the
 * exact BigDecimal value, so the half can be compared without rounding. The target starts at x
 * 3.2, and the code asserts that the first paid step has not yet connected.
 */
package com.dragonminez.champions.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.network.ChampionsCombatActionC2S;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** A grab in the EXACT numeric mode that moved (and so was paid) but never connected gives back only half of its cost. */
class GrabReembolsoTest {

	/**
	 * Same builder as in GrabJobTest: a created character, refilled resources, and an optional
	 * skill at level 1.
	 */
	private static ServerPlayer lutador(MinecraftServer server, String nome, double x, String skill) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		p.m_6034_(x, 64.0D, 0.0D);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		d.getResources().refill();
		if (skill != null) d.getSkills().setSkillLevel(skill, 1);
		return p;
	}

	/**
	 * orElseThrow fails the run if the player has no stats capability.
	 */
	private static BigDecimal stamina(ServerPlayer p) {
		return StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getResources().getCurrentStaminaExact();
	}

	@Test
	void aMissedExactGrabCostsHalfOfWhatItPaid() throws Exception {
		MinecraftServer server = Palco.servidor();
		Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("numeric.json");
		// The untouched text is kept so the finally block can restore the file whatever happens in
		// between.
		String original = Files.readString(file, StandardCharsets.UTF_8);
		try {
			JsonObject exact = JsonParser.parseString(original).getAsJsonObject();
			exact.addProperty("mode", "exact");
			Files.writeString(file, exact.toString(), StandardCharsets.UTF_8);
			ExactNumericPolicy.unlockMode();
			ConfigManager.load();

			ServerPlayer alvo = lutador(server, "GrabMissAlvo", 3.2D, null);
			ServerPlayer holder = lutador(server, "GrabMissHolder", 0.0D, "combatgrab");
			holder.m_146922_(-90.0F);
			// Guards the rest: the half-cost check below only means something if the holder is on
			// the exact path.
			assertTrue(ChampionsExactHealthService.isExact(holder));
			BigDecimal antes = stamina(holder);

			Palco.remetente(holder);
			NetworkHandler.sendToServer(new ChampionsCombatActionC2S(ChampionsCombatActionC2S.Action.GRAB_ATTEMPT, alvo.m_19879_(), 1));
			// The grab counts as active at once, before any tick, even though the target is still
			// out of contact.
			assertTrue(ChampionsCombatService.isGrabActive(holder));
			// The holder starts moving towards the target; the first step pays the grab.
			for (int i = 0; i < 40 && stamina(holder).compareTo(antes) >= 0; i++) Palco.ticks(server, 1);
			// pago is positive once the loop has seen stamina drop; for example, 100 before and 94
			// after gives pago 6.
			BigDecimal pago = antes.subtract(stamina(holder));
			assertTrue(pago.signum() > 0, "the grab was never paid");
			assertFalse(ChampionsCombatService.isGrabVictim(alvo), "the grab connected on its first step");

			// The target leaves the grab's reach before contact: the grab ends without connecting.
			alvo.m_6034_(40.0D, 64.0D, 0.0D);
			// Gives the grab up to 10 ticks to end after the target has moved to x 40.
			for (int i = 0; i < 10 && ChampionsCombatService.isGrabActive(holder); i++) Palco.ticks(server, 1);
			assertFalse(ChampionsCombatService.isGrabActive(holder));
			assertFalse(ChampionsCombatService.isGrabVictim(alvo));

			// custo is the net loss after any refund; with pago 6, a half refund leaves custo 3.
			BigDecimal custo = antes.subtract(stamina(holder));
			// compareTo is used rather than equals so that 3.0 and 3.00 count as equal, because
			// BigDecimal.equals also compares scale.
			assertEquals(0, pago.multiply(BigDecimal.valueOf(0.5D)).compareTo(custo), "paid " + pago + ", kept " + custo);
		} finally {
			Files.writeString(file, original, StandardCharsets.UTF_8);
			ConfigManager.load();
			ExactNumericPolicy.lockMode();
		}
		// Checked after the finally block, so it confirms that the restore put the mode back to
		// LEGACY.
		assertEquals(ExactNumericPolicy.Mode.LEGACY, ExactNumericPolicy.mode());
	}
}
