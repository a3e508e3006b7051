/*
 * Tests for the stat rules run through Launcher-started servers and through StatsData objects
 * created without a player. behindTheCheck starts a server and adds a named player, and stats
 * reads that player's StatsData from the capability. The tests cover the admin command, clamping
 * of resources to their maxima, cooldown and effect countdowns across server ticks, and a full
 * save round-trip. They also cover DMZEvent posting for regeneration, training-point gains and
 * loaded player data. Listeners are added to MinecraftForge.EVENT_BUS and removed in a finally
 * block, so they do not reach other tests.
 */
package com.dragonminez.common.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.character.Cooldowns;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.server.events.players.StatsEvents;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;

/** The rules a player's stats hold: resources within their maxima, cooldowns that run out, saves that keep every field. */
class StatsRulesTest {

	/** A player on a started server, past the login's official build check, which turns every joining player away here. */
	private static ServerPlayer behindTheCheck(String name) {
		// Each call starts a server through Launcher.start("Owner") and adds a new ServerPlayer
		// built from the given name.
		MinecraftServer server = Launcher.start("Owner").server();
		ServerPlayer player = new ServerPlayer(server, server.overworld(),
			new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
		server.getPlayerList().addPlayer(player);
		return player;
	}

	private static StatsData stats(ServerPlayer player) {
		// orElseThrow fails the test at once if the player has no stats capability attached.
		return StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
	}

	/**
	 * compareTo is used, not equals, so BigDecimal values of equal size but different scale still
	 * count as equal.
	 */
	private static void assertWithinMaxima(StatsData data) {
		assertTrue(data.getResources().getCurrentEnergyExact().compareTo(data.getMaxEnergyExact()) <= 0, "energy");
		assertTrue(data.getResources().getCurrentStaminaExact().compareTo(data.getMaxStaminaExact()) <= 0, "stamina");
		assertTrue(data.getResources().getCurrentPoiseExact().compareTo(data.getMaxPoiseExact()) <= 0, "poise");
	}

	@Test
	void theUltimatesAdminCommandChangesAndReportsThePlayersStats() {
		ServerPlayer player = behindTheCheck("StatsHolder");
		StatsData data = stats(player);
		assertEquals(0, data.getUltimateTree().free());
		// The command is run before the player is an operator, and it returns 0 without changing
		// the points.
		assertEquals(0, Launcher.runCommand(player, "/ultimatesadmin points StatsHolder set 7"));
		// Granting operator level 2 is what lets the same command succeed below.
		player.m_20194_().m_6846_().op(player.m_36316_(), 2);

		assertEquals(1, Launcher.runCommand(player, "/ultimatesadmin points StatsHolder set 7"));
		assertEquals(7, stats(player).getUltimateTree().free());
		// Adding -2 to the 7 set above leaves 5 points.
		assertEquals(1, Launcher.runCommand(player, "/ultimatesadmin points StatsHolder add -2"));
		assertEquals(1, Launcher.runCommand(player, "/ultimatesadmin state StatsHolder"));
		List<Component> replies = player.receivedMessages();
		// The state command's last chat reply carries the value as "points":5. The reply text is
		// passed as the failure message.
		assertTrue(replies.get(replies.size() - 1).getString().contains("\"points\":5"), replies.get(replies.size() - 1).getString());
		// The StatsData read before the commands shows 5 as well, so the commands changed that
		// same object.
		assertEquals(5, data.getUltimateTree().free());
	}

	@Test
	void resourcesNeverPassTheirMaxima() throws ClassNotFoundException {
		ServerPlayer player = behindTheCheck("FullOfKi");
		StatsData data = stats(player);
		// A value far above the maximum is clamped down to it, as the three checks below show for
		// energy, stamina and poise.
		data.getResources().setCurrentEnergyExact(new BigDecimal("1e30"));
		data.getResources().addStaminaExact(new BigDecimal("1e30"));
		data.getResources().setCurrentPoise(Float.MAX_VALUE);
		assertEquals(0, data.getResources().getCurrentEnergyExact().compareTo(data.getMaxEnergyExact()));
		assertEquals(0, data.getResources().getCurrentStaminaExact().compareTo(data.getMaxStaminaExact()));
		assertEquals(0, data.getResources().getCurrentPoiseExact().compareTo(data.getMaxPoiseExact()));
		// Removing 1e31 from energy that is already at its maximum leaves exactly zero, not a
		// negative value.
		data.getResources().removeEnergyExact(new BigDecimal("1e31"));
		assertEquals(0, data.getResources().getCurrentEnergyExact().signum());

		// Trained stats come down: the mod's stat change brings full resources within the new maxima.
		data.getStats().setStatExact("ENE", BigInteger.valueOf(500));
		// ENE and RES are raised to 500 so that the refill fills energy and stamina to the higher
		// maxima.
		data.getStats().setStatExact("RES", BigInteger.valueOf(500));
		data.getResources().refill();
		// The snapshot is taken before the stats drop, so publishStatMutation can compare the old
		// derived stats with the new ones.
		StatsEvents.DerivedStatsSnapshot before = StatsEvents.captureDerivedStats(data);
		data.getStats().setStatExact("ENE", StatsData.INITIAL_STAT);
		data.getStats().setStatExact("RES", StatsData.INITIAL_STAT);
		// The stats drop to INITIAL_STAT before publishing, and the full resources must end within
		// the lower maxima.
		StatsEvents.publishStatMutation(player, data, before);
		assertWithinMaxima(data);

		// An effect that raised the maxima runs out.
		data.getEffects().addEffect("majin", 1.0D, 2);
		data.getResources().refill();
		data.tick();
		data.tick();
		assertFalse(data.getEffects().hasEffect("majin"));
		assertWithinMaxima(data);

		// A save holding more than the maxima loads within them.
		CompoundTag save = data.save();
		// The saved CurrentEnergy string in the Resources compound is overwritten with 1e30, far
		// above any maximum.
		save.m_128469_("Resources").m_128359_("CurrentEnergy", "1e30");
		StatsData loaded = new StatsData(null);
		// Loading the altered save into fresh stats must still clamp the energy.
		loaded.load(save);
		assertWithinMaxima(loaded);
	}

	@Test
	void cooldownsAndEffectsRunOutWithServerTicks() {
		ServerPlayer player = behindTheCheck("Cooling");
		MinecraftServer server = player.m_20194_();
		StatsData data = stats(player);
		Cooldowns cooldowns = data.getCooldowns();
		// The ki_blast cooldown runs 3 ticks, saiyan flight 1 tick, the mutant effect 2 ticks, and
		// majin has a duration of -1.
		cooldowns.setCooldown("TechniqueCooldown_ki_blast", 3);
		cooldowns.addCooldown(Cooldowns.SAIYAN_FLIGHT, 1);
		data.getEffects().addEffect("mutant", 1.0D, 2);
		data.getEffects().addEffect("majin", 1.0D, -1);

		Launcher.tick(server);
		assertFalse(cooldowns.isHasSaiyanFlight());
		// After one tick the state is (2, 3): 2 ticks remain of the 3 that were set.
		assertEquals(new Cooldowns.State(2, 3), cooldowns.getStateExact("TechniqueCooldown_ki_blast"));
		Launcher.tick(server);
		// On the second tick the 2-tick mutant effect ends, while ki_blast still has 1 tick left.
		assertFalse(data.getEffects().hasEffect("mutant"));
		assertTrue(cooldowns.hasCooldown("TechniqueCooldown_ki_blast"));
		Launcher.tick(server);
		assertFalse(cooldowns.hasCooldown("TechniqueCooldown_ki_blast"));
		// An expired cooldown reports the state (0, 0), and the view of active cooldowns is empty.
		assertEquals(new Cooldowns.State(0, 0), cooldowns.getStateExact("TechniqueCooldown_ki_blast"));
		assertTrue(cooldowns.activeCooldownsView().isEmpty());
		// The majin effect with duration -1 is still present after three ticks.
		assertTrue(data.getEffects().hasEffect("majin"));
	}

	@Test
	void aSaveLoadedIntoFreshStatsKeepsEveryField() throws ClassNotFoundException {
		// The StatsData has no player, so this round-trip runs without a server.
		StatsData data = new StatsData(null);
		data.getStats().setStatExact("STR", new BigInteger("123456789012345678901234567890"));
		data.getStats().setStatExact("ENE", BigInteger.valueOf(40));
		data.getStats().setStatExact("RES", BigInteger.valueOf(30));
		data.getStatus().setHasCreatedCharacter(true);
		data.getStatus().setBlocking(true);
		data.getStatus().setLastHurtTime(123456789L);
		data.getStatus().setFlightMode(2);
		data.getStatus().setFusionPartnerUUID(UUID.nameUUIDFromBytes(new byte[] {1}));
		data.getStatus().setFusionTimer(40);
		data.getStatus().setPotaraPartnerUUID(UUID.nameUUIDFromBytes(new byte[] {2}));
		data.getStatus().setActiveShadowDummyUUID(UUID.nameUUIDFromBytes(new byte[] {3}));
		data.getStatus().setKiWeaponType("scythe");
		data.getStatus().setSelectedAction(ActionMode.RACIAL);
		data.getStatus().markVisitedDimension("dragonminez:namek");
		data.getCooldowns().setCooldown("TechniqueCooldown_ki_blast", 30);
		// A cooldown of 30 plus 10 gives the state (40, 40), as checked after the reload, so
		// adding raised both values.
		data.getCooldowns().addCooldown("TechniqueCooldown_ki_blast", 10);
		data.getCharacter().setRace("saiyan");
		data.getCharacter().setCharacterClass("spiritualist");
		data.getCharacter().setHairColor("#12ab34");
		data.getCharacter().setBoobScale(0.25F);
		data.getCharacter().setActiveForm("superforms", "ssj1");
		data.getCharacter().setActiveStackForm("kaioken", "x2");
		data.getCharacter().setFaceFeatureStyle(1, 3);
		data.getCharacter().getFormMasteries().setMastery("superforms", "ssj1", 12.5D);
		data.getCharacter().learnMinigame("fishing");
		data.getSkills().setSkillLevel("kicontrol", 7);
		data.getSkills().setSkillActive("kicontrol", true);
		data.getEffects().addEffect("majin", 1.5D, 200);
		data.getBonusStats().addBonus("STR", "boost", "*", 1.5D, true);
		data.getBonusStats().addBonusSplit("RES", "guard", "+", 4.0D, false);
		KiAttackData blast = new KiAttackData();
		blast.setId("custom_blast");
		blast.setName("Custom Blast");
		blast.setCooldown(60);
		blast.setDamageMultiplier(2.5F);
		blast.getAllowedRaces().add("saiyan");
		data.getTechniques().unlockTechnique(blast);
		data.getTechniques().equipTechnique(2, "custom_blast");
		data.getTechniques().startTechniqueCharge("custom_blast");
		data.getTechniques().setTechniqueChargePercent(42.0F);
		data.getUltimateTree().adjustPoints(6);
		data.getRacialTree().ajustarPontos(3);
		data.getDragonWishState().m_128359_("Wish", "immortality");
		data.getPlayerQuestData().setAutomaticSagaTracking(false);
		data.recordCommittedDamage(new BigDecimal("1234.5"), true);
		data.recordCommittedDamage(new BigDecimal("99.25"), false);
		data.setExternalAttributeCap(BigInteger.valueOf(1000000));
		data.getResources().setCurrentEnergyExact(new BigDecimal("123.5"));
		data.getResources().setCurrentStamina(77.25F);
		data.getResources().setCurrentPoise(10.0F);
		data.getResources().setTrainingPointsExact(new BigInteger("98765432109876543210"));
		data.getResources().setPendingAttributePointsExact(BigInteger.valueOf(12));
		data.getResources().setActionCharge(60);
		data.getResources().setPowerRelease(75);
		data.getResources().addRacialSkillCount(2);
		data.getResources().setAlignment(30);

		CompoundTag saved = data.save();
		StatsData fresh = new StatsData(null);
		fresh.load(saved);
		// Saving the loaded copy yields a tag equal to the first save, so each stored field
		// survived the round-trip.
		assertEquals(saved, fresh.save());
		// loadedFromNbt is set once load has read a tag.
		assertTrue(fresh.loadedFromNbt());
		assertEquals(0, new BigDecimal("123.5").compareTo(fresh.getResources().getCurrentEnergyExact()));
		// The cooldown built from 30 plus 10 comes back as 40 remaining of 40.
		assertEquals(new Cooldowns.State(40, 40), fresh.getCooldowns().getStateExact("TechniqueCooldown_ki_blast"));
		assertEquals(6, fresh.getUltimateTree().free());
	}

	@Test
	void regenerationTrainingPointsAndLoadedSavesPostTheirEvents() {
		ServerPlayer player = behindTheCheck("Regenerating");
		StatsData data = stats(player);
		List<DMZEvent.ResourceRegenEvent> regens = new ArrayList<>();
		List<Player> loaded = new ArrayList<>();
		// Only events for this player are recorded. Each energy regen is then set to an amount of
		// 3.
		Consumer<DMZEvent.EnergyRegenEvent> energy = e -> {
			if (e.getPlayer() == player) {
				regens.add(e);
				e.setAmount(3.0D);
			}
		};
		Consumer<DMZEvent.HealthRegenEvent> health = e -> {
			if (e.getPlayer() == player) {
				regens.add(e);
				e.setCanceled(true);
			}
		};
		Consumer<DMZEvent.StaminaRegenEvent> stamina = e -> {
			if (e.getPlayer() == player) {
				regens.add(e);
				e.setCanceled(true);
			}
		};
		// A gain of exactly 1 is canceled, and any other gain is doubled.
		Consumer<DMZEvent.TPGainEvent> tp = e -> {
			if (e.getTpGainExact().equals(BigInteger.ONE)) e.setCanceled(true);
			else e.setTpGainExact(e.getTpGainExact().multiply(BigInteger.TWO));
		};
		Consumer<DMZEvent.PlayerDataLoadEvent> load = e -> loaded.add(e.getPlayer());
		// Each listener is registered at NORMAL priority without receiving canceled events, and
		// removed again in the finally block.
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, DMZEvent.EnergyRegenEvent.class, energy);
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, DMZEvent.HealthRegenEvent.class, health);
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, DMZEvent.StaminaRegenEvent.class, stamina);
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, DMZEvent.TPGainEvent.class, tp);
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, DMZEvent.PlayerDataLoadEvent.class, load);
		try {
			// A second of server ticks regenerates ki by the amount the listener leaves; canceled health and stamina regens give none.
			data.getStatus().setHasCreatedCharacter(true);
			player.m_21153_(5.0F);
			data.getResources().setCurrentEnergyExact(BigDecimal.ZERO);
			data.getResources().setCurrentStaminaExact(BigDecimal.ZERO);
			// Twenty server ticks make up the second of ticks the regeneration check relies on.
			for (int i = 0; i < 20; i++) Launcher.tick(player.m_20194_());
			long energyRegens = regens.stream().filter(e -> e instanceof DMZEvent.EnergyRegenEvent).count();
			// The total is three times the energy events, so each energy regen came with one
			// health and one stamina regen event.
			assertTrue(energyRegens > 0 && regens.size() == 3 * energyRegens, regens.toString());
			// Health stays at 5 because each health regen was canceled.
			assertEquals(5.0F, player.m_21223_());
			// Energy started at zero and each regen added the listener's 3, so energy equals 3
			// times the number of energy events.
			assertEquals(0, BigDecimal.valueOf(3 * energyRegens).compareTo(data.getResources().getCurrentEnergyExact()));
			assertEquals(0, data.getResources().getCurrentStaminaExact().signum());

			// Training points come as the listener leaves them; a canceled gain adds nothing.
			BigInteger before = data.getResources().getTrainingPointsExact();
			// With a cap of 1000, a gain of 10 is doubled by the listener and returns 20.
			assertEquals(BigInteger.valueOf(20), data.getResources().addTrainingPointsCappedExact(BigInteger.TEN, BigInteger.valueOf(1000)));
			// A gain of 1 is canceled by the listener, so nothing is added and 0 is returned.
			assertEquals(BigInteger.ZERO, data.getResources().addTrainingPointsCappedExact(BigInteger.ONE, BigInteger.valueOf(1000)));
			assertEquals(before.add(BigInteger.valueOf(20)), data.getResources().getTrainingPointsExact());

			// A player read back from a save announces its loaded stats.
			CompoundTag save = player.m_20240_(new CompoundTag());
			ServerPlayer again = new ServerPlayer(player.m_20194_(), player.m_20194_().overworld(), player.m_36316_());
			again.m_20258_(save);
			// Reading the save posts exactly one PlayerDataLoadEvent, and it is for the new player
			// object.
			assertEquals(List.of(again), loaded);
			// The new player's training points match the original's, so the loaded stats came from
			// the save.
			assertEquals(data.getResources().getTrainingPointsExact(), stats(again).getResources().getTrainingPointsExact());
		} finally {
			// Unregistering here keeps these listeners from changing regeneration or
			// training-point gains in tests run later.
			MinecraftForge.EVENT_BUS.unregister(energy);
			MinecraftForge.EVENT_BUS.unregister(health);
			MinecraftForge.EVENT_BUS.unregister(stamina);
			MinecraftForge.EVENT_BUS.unregister(tp);
			MinecraftForge.EVENT_BUS.unregister(load);
		}
	}
}
