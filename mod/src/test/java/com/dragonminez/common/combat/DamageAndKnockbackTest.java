/*
 * Server-side checks of melee and of the mod's fighting events. Players come from behindTheCheck,
 * which adds a player straight to a started server's player list, places it, and marks its
 * character as created. Zombies with their armor set to zero are spawned beside them. The damage
 * tests compare health before and after a strike, a block or a parry. The event tests run one
 * action inside heard, which records each event posted on the Forge bus and can cancel it, and
 * then check that a cancel leaves stamina, cooldowns, charging, form or fusion unchanged.
 */
package com.dragonminez.common.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.C2S.DashC2S;
import com.dragonminez.common.network.C2S.TechniqueChargeC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.server.events.players.TickHandler;
import com.dragonminez.server.util.FusionLogic;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.Test;

/**
 * What a melee hit does: damage from the attacker's stats, the guard's share and the parry's push;
 * and the mod's own events its fighting code posts (hits dealt, dashes, ki casts, form changes and
 * fusions), whose cancel stops the action.
 */
class DamageAndKnockbackTest {

	/** A player with a created character on a started server, past the login's official build check. */
	private static ServerPlayer behindTheCheck(String name) {
		// Uses the server from Launcher.start("Owner"); the two-argument form lets a second player
		// join a server that is already running.
		return behindTheCheck(Launcher.start("Owner").server(), name);
	}

	private static ServerPlayer behindTheCheck(MinecraftServer server, String name) {
		// nameUUIDFromBytes is deterministic, so the same name always gives the same id.
		ServerPlayer player = new ServerPlayer(server, server.overworld(),
			new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
		server.getPlayerList().addPlayer(player);
		// Every player made here stands at 0.5, 100, 0.5 unless it is moved afterwards.
		player.m_6034_(0.5D, 100.0D, 0.5D);
		stats(player).getStatus().setHasCreatedCharacter(true);
		return player;
	}

	private static StatsData stats(ServerPlayer player) {
		return StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
	}

	private static Zombie zombieAt(ServerPlayer player, double dx, double dz) {
		// Spawned in the player's level at the player's height, offset by dx and dz.
		Zombie zombie = new Zombie(player.m_9236_());
		// A bare zombie: the game's armor (a zombie's natural 2 points) would take its share of every hit.
		zombie.m_21051_(Attributes.f_22284_).m_22100_(0.0D);
		zombie.m_6034_(player.m_20185_() + dx, player.m_20186_(), player.m_20189_() + dz);
		player.m_9236_().m_7967_(zombie);
		return zombie;
	}

	/** Health a fresh zombie loses to one strike of the mod's melee by an attacker of this strength. */
	private static void strikeFollowsStrength(int strength) {
		ServerPlayer player = behindTheCheck("Striker" + strength);
		StatsData data = stats(player);
		// STR is set exactly, so the expected damage can be computed from it.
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
		// Two strengths, on separately named players, check the slope and not just one point.
		strikeFollowsStrength(10);
		strikeFollowsStrength(30);
	}

	@Test
	void aBlockHalvesTheHitAndPaysTheRestInStamina() {
		ServerPlayer defender = behindTheCheck("Blocker");
		StatsData data = stats(defender);
		data.getStatus().setBlocking(true);
		// A last block time of 0 is long past, so this counts as a plain block rather than a
		// parry; the parry test sets the current time instead.
		data.getStatus().setLastBlockTime(0L);
		BigDecimal stamina = data.getResources().getCurrentStaminaExact();
		Zombie zombie = zombieAt(defender, 2.0D, 0.0D);
		float before = defender.m_21223_();
		// An 8-point hit with the zombie as its source: half of it, 4, reaches health, and 4 is
		// paid in stamina.
		assertTrue(defender.m_6469_(defender.m_269291_().m_269333_(zombie), 8.0F));
		assertEquals(4.0F, before - defender.m_21223_(), 1.0E-4F);
		// BigDecimal compareTo ignores scale, so the check holds whatever number of decimals the
		// stored stamina carries.
		assertEquals(0, stamina.subtract(BigDecimal.valueOf(4)).compareTo(data.getResources().getCurrentStaminaExact()));
	}

	@Test
	void aParryTakesNothingAndPushesTheAttackerStraightAway() {
		ServerPlayer defender = behindTheCheck("Parrier");
		StatsData data = stats(defender);
		data.getStatus().setBlocking(true);
		// A block that has only just started counts as a parry.
		data.getStatus().setLastBlockTime(System.currentTimeMillis());
		// Three blocks east and four south of the defender: the push runs along (0.6, 0.8) on the ground.
		Zombie zombie = zombieAt(defender, 3.0D, 4.0D);
		float before = defender.m_21223_();
		defender.m_6469_(defender.m_269291_().m_269333_(zombie), 8.0F);
		assertEquals(before, defender.m_21223_());
		Vec3 push = zombie.m_20184_();
		// The push is 0.6 along the unit direction (0.6, 0.8): 0.6 * 0.6 = 0.36 on x, 0.6 * 0.8 =
		// 0.48 on z, and 0.2 upward.
		assertEquals(0.36D, push.f_82479_, 1.0E-9);
		assertEquals(0.2D, push.f_82480_, 1.0E-9);
		assertEquals(0.48D, push.f_82481_, 1.0E-9);
		// Besides the push, the parried attacker is stunned.
		assertTrue(zombie.m_21023_(MainEffects.STUN.get()));
	}

	/** Runs the action with a listener for the event type on the Forge bus; the listener cancels when told to. */
	private static <T extends Event> List<T> heard(Class<T> type, boolean cancel, Runnable action) {
		List<T> seen = new ArrayList<>();
		Consumer<T> listener = event -> {
			seen.add(event);
			if (cancel) event.setCanceled(true);
		};
		// Normal priority; the false means the listener is not called for events that another
		// listener has already cancelled.
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, type, listener);
		try {
			action.run();
		} finally {
			// Unregistered in finally, so a failing action never leaves the listener, or its
			// cancel, on the bus for later tests.
			MinecraftForge.EVENT_BUS.unregister(listener);
		}
		return seen;
	}

	private static NetworkEvent.Context from(ServerPlayer player) {
		// A context for a packet arriving from this player, so the handlers can be called directly
		// without networking.
		return new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, player);
	}

	@Test
	void aHitIsAnnouncedAsDealtWithItsGuard() {
		ServerPlayer player = behindTheCheck("DealtStriker");
		Zombie zombie = zombieAt(player, 1.5D, 0.0D);
		float before = zombie.m_21223_();
		// The strike runs inside authorizedMelee, as in the damage tests, so it takes the mod's
		// melee path.
		List<DMZEvent.DamageDealtEvent> hits = heard(DMZEvent.DamageDealtEvent.class, false,
			() -> FusionControls.authorizedMelee(player, () -> player.m_5706_(zombie)));
		assertEquals(1, hits.size());
		assertSame(player, hits.get(0).getAttacker());
		assertSame(zombie, hits.get(0).getVictim());
		assertEquals(DMZEvent.DamageSourceType.MELEE, hits.get(0).getSourceType());
		// The event's amount equals the health the zombie actually lost.
		assertEquals(before - zombie.m_21223_(), hits.get(0).getAmount(), 1.0E-4F);
		assertFalse(hits.get(0).isBlocked());

		ServerPlayer defender = behindTheCheck("DealtBlocker");
		stats(defender).getStatus().setBlocking(true);
		// An old block time makes this a plain block: blocked but not parried, with half of 8 as
		// the amount.
		stats(defender).getStatus().setLastBlockTime(0L);
		Zombie biter = zombieAt(defender, 2.0D, 0.0D);
		List<DMZEvent.DamageDealtEvent> blocked = heard(DMZEvent.DamageDealtEvent.class, false,
			() -> defender.m_6469_(defender.m_269291_().m_269333_(biter), 8.0F));
		assertEquals(1, blocked.size());
		assertTrue(blocked.get(0).isBlocked());
		assertFalse(blocked.get(0).isParried());
		assertEquals(4.0F, blocked.get(0).getAmount(), 1.0E-4F);
	}

	@Test
	void aDashAndAKiCastAreAnnouncedAndACancelStopsThem() {
		ServerPlayer player = behindTheCheck("EventDasher");
		StatsData data = stats(player);
		// refill gives the player full resources, so the dash can be paid for.
		data.getResources().refill();
		BigDecimal stamina = data.getResources().getCurrentStaminaExact();
		List<DMZEvent.PlayerDashEvent> refused = heard(DMZEvent.PlayerDashEvent.class, true,
			() -> DashC2S.handle(new DashC2S(0.0F, 1.0F, false), () -> from(player)));
		assertEquals(1, refused.size());
		// A cancelled dash spends no stamina and sets no DashCooldown.
		assertEquals(0, stamina.compareTo(data.getResources().getCurrentStaminaExact()));
		assertFalse(data.getCooldowns().hasCooldown("DashCooldown"));
		// Yaw 0 is set so that the direction of the strafe below can be predicted.
		player.m_146922_(0.0F);
		List<DMZEvent.PlayerDashEvent> dashes = heard(DMZEvent.PlayerDashEvent.class, false,
			() -> DashC2S.handle(new DashC2S(1.0F, 0.0F, false), () -> from(player)));
		assertEquals(DMZEvent.PlayerDashEvent.DashType.NORMAL, dashes.get(0).getDashType());
		// Strafing right while facing south (yaw 0) dashes west.
		assertTrue(player.m_20184_().f_82479_ < -0.5);
		// A dash that is not cancelled costs stamina and starts the cooldown.
		assertTrue(data.getResources().getCurrentStaminaExact().compareTo(stamina) < 0);
		assertTrue(data.getCooldowns().hasCooldown("DashCooldown"));

		data.getTechniques().unlockTechnique(PredefinedTechniques.REGISTRY.get("energy_wave"));
		// Equipped in slot 0, the slot that TechniqueChargeC2S.start(0, -1) asks to charge.
		data.getTechniques().equipTechnique(0, "energy_wave");
		List<DMZEvent.KiAttackCastEvent> stopped = heard(DMZEvent.KiAttackCastEvent.class, true,
			() -> TechniqueChargeC2S.handle(TechniqueChargeC2S.start(0, -1), () -> from(player)));
		assertEquals("energy_wave", stopped.get(0).getKiAttack().getId());
		// A cancelled cast leaves nothing charging.
		assertFalse(data.getTechniques().isTechniqueCharging());
		List<DMZEvent.KiAttackCastEvent> casts = heard(DMZEvent.KiAttackCastEvent.class, false,
			() -> TechniqueChargeC2S.handle(TechniqueChargeC2S.start(0, -1), () -> from(player)));
		assertEquals(1, casts.size());
		// Without a cancel, the same packet starts charging energy_wave.
		assertEquals("energy_wave", data.getTechniques().getChargingTechniqueId());
	}

	@Test
	void aFormChangeAndAFusionAreAnnouncedAndACancelStopsThem() {
		ServerPlayer player = behindTheCheck("EventSaiyan");
		StatsData data = stats(player);
		player.m_143403_(GameType.CREATIVE);
		data.getCharacter().setRace("saiyan");
		data.getResources().refill();
		// With FORM selected, TickHandler.concluirCarga posts a FormChangeEvent, as the listener
		// records.
		data.getStatus().setSelectedAction(ActionMode.FORM);
		List<DMZEvent.FormChangeEvent> refused = heard(DMZEvent.FormChangeEvent.class, true,
			() -> TickHandler.concluirCarga(player, data));
		assertEquals(1, refused.size());
		assertFalse(data.getCharacter().hasActiveForm());
		List<DMZEvent.FormChangeEvent> changes = heard(DMZEvent.FormChangeEvent.class, false,
			() -> TickHandler.concluirCarga(player, data));
		assertTrue(changes.get(0).isTransform());
		// Starting from no form, the old form is the empty string.
		assertEquals("", changes.get(0).getOldForm());
		assertEquals(changes.get(0).getNewForm(), data.getCharacter().getActiveForm());

		ServerPlayer partner = behindTheCheck(player.m_20194_(), "EventPartner");
		// The partner stands one block east of the player.
		partner.m_6034_(player.m_20185_() + 1.0D, player.m_20186_(), player.m_20189_());
		List<DMZEvent.FusionEvent> blocked = heard(DMZEvent.FusionEvent.class, true,
			() -> assertFalse(FusionLogic.applyPothala(player, partner, data, stats(partner))));
		assertEquals(DMZEvent.FusionEvent.FusionType.POTHALA, blocked.get(0).getType());
		assertSame(partner, blocked.get(0).getTarget());
		assertFalse(data.getStatus().isFused());
		List<DMZEvent.FusionEvent> fusions = heard(DMZEvent.FusionEvent.class, false,
			() -> assertTrue(FusionLogic.applyPothala(player, partner, data, stats(partner))));
		assertSame(player, fusions.get(0).getInitiator());
		assertTrue(data.getStatus().isFused());
		// Ends the fusion so the players are not left fused on a server that later tests may use.
		FusionLogic.endFusion(player, data, false);
	}
}
