/*
 * Exercises fusion on a test server: invites answered over the network, the scene service that
 * marks both dancers busy, the fused state set by FusionLogic.applyMetamoru, and its end on death.
 * dancarino gives each fighter a packet listener, a position, a created character and the fusion
 * skill. atingido posts an attack from a fresh zombie and reports whether no listener cancelled
 * it. Each test places its pair at its own x. The potara test waits in real time because the scene
 * runs on the combat clock.
 */
package com.dragonminez.champions.fusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.SuperDashMode;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.network.FusionRequestC2S;
import com.dragonminez.champions.network.SuperDashRequestC2S;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.util.FusionLogic;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

import org.junit.jupiter.api.Test;

/** Fusion: an accepted dance invite starts the scene that shields both, the fused pair shares one body, and a death ends it. */
class FusionJobsTest {

	private static StatsData dados(ServerPlayer p) {
		return StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
	}

	/** A fighter who learnt the dance, on a connection of his own (the scene moves players through it). */
	private static ServerPlayer dancarino(MinecraftServer server, String nome, double x) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		// Constructed only for its effect on p; the listener is not kept in any variable.
		new ServerGamePacketListenerImpl(server, p);
		p.m_6034_(x, 64, 0);
		dados(p).getStatus().setHasCreatedCharacter(true);
		dados(p).getSkills().setSkillLevel("fusion", 1);
		return p;
	}

	/**
	 * True means the attack came back uncancelled, so the player could be hurt; false means a
	 * listener shielded him. The zombie is never added to the level and serves only as the damage
	 * source.
	 */
	private static boolean atingido(ServerPlayer p) {
		Zombie z = EntityType.f_20501_.m_20615_(p.m_284548_());
		LivingAttackEvent ataque = new LivingAttackEvent(p, p.m_269291_().m_269333_(z), 5.0F);
		MinecraftForge.EVENT_BUS.post(ataque);
		return !ataque.isCanceled();
	}

	@Test
	void anAcceptedDanceInviteStartsTheSceneAndShieldsBoth() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer goku = dancarino(server, "Dancante", 1000);
		ServerPlayer vegeta = dancarino(server, "Parceiro", 1002);
		// Before the invite goku can be hit, so the false results after the scene starts come from
		// the scene.
		assertTrue(atingido(goku));
		Palco.remetente(goku);
		NetworkHandler.sendToServer(new FusionRequestC2S(FusionRequestC2S.INVITE, 0, 0, vegeta.m_19879_(), 0));
		Palco.remetente(vegeta);
		// An ANSWER with 1 in its third field accepts. The invite's own third field is 0 here for
		// the dance, against 1 in the potara test.
		NetworkHandler.sendToServer(new FusionRequestC2S(FusionRequestC2S.ANSWER, 0, 1, 0, 0));
		assertTrue(FusionCinematicService.busy(goku) && FusionCinematicService.busy(vegeta), Palco.falas(goku));
		assertFalse(atingido(goku));
		assertFalse(atingido(vegeta));
	}

	@Test
	void anAcceptedPotaraInviteFusesThePairAfterTheEarringSceneAndThePull() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer goku = dancarino(server, "Brinco", 3000);
		ServerPlayer vegeta = dancarino(server, "Brinca", 3002);
		// The earring pair goes into the inviter's inventory before the potara invite, kind 1, is
		// sent.
		goku.m_150109_().m_36054_(new ItemStack(MainItems.POTHALA_PAIR.get()));
		Palco.remetente(goku);
		NetworkHandler.sendToServer(new FusionRequestC2S(FusionRequestC2S.INVITE, 0, 1, vegeta.m_19879_(), 0));
		Palco.remetente(vegeta);
		NetworkHandler.sendToServer(new FusionRequestC2S(FusionRequestC2S.ANSWER, 0, 1, 0, 0));
		assertTrue(FusionCinematicService.busy(goku) && FusionCinematicService.busy(vegeta), Palco.falas(goku));
		// The scene runs on the real-time combat clock: the server ticks at its own pace (a minute at most).
		for (int t = 0; t < 1200 && !dados(goku).getStatus().isFused(); t++) {
			// Sleeping one combat-clock tick of real time per server tick keeps the scene's
			// real-time clock in step with the ticks the loop drives.
			Thread.sleep(ChampionsCombatClock.TICK_MS);
			Palco.ticks(server, 1);
		}
		assertTrue(dados(goku).getStatus().isFused() && dados(vegeta).getStatus().isFused(), Palco.falas(goku));
		// Once fused, the partner who gave up his body is left as a spectator.
		assertEquals(GameType.SPECTATOR, vegeta.f_8941_.m_9290_());
	}

	@Test
	void aDeathEndsTheFusionAndGivesTheProxyItsBodyBack() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer lider = dancarino(server, "Corpo", 2000);
		ServerPlayer proxy = dancarino(server, "Passageiro", 2002);
		// applyMetamoru fuses the pair directly, skipping invite and scene. lider keeps the body
		// and proxy is switched to spectator.
		assertTrue(FusionLogic.applyMetamoru(lider, proxy, dados(lider), dados(proxy)));
		assertEquals(GameType.SPECTATOR, proxy.f_8941_.m_9290_());
		// A death event on the body alone must end the fusion for both players and put the proxy
		// back in survival.
		MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(lider, lider.m_269291_().m_269264_()));
		assertFalse(dados(lider).getStatus().isFused());
		assertFalse(dados(proxy).getStatus().isFused());
		assertEquals(GameType.SURVIVAL, proxy.f_8941_.m_9290_());
	}

	@Test
	void thePassengersInputDrivesTheBodyAndVanillaHitsAreRefused() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer corpo = dancarino(server, "Condutor", 3000);
		ServerPlayer passageiro = dancarino(server, "Carona", 3002);
		assertTrue(FusionLogic.applyMetamoru(corpo, passageiro, dados(corpo), dados(passageiro)));
		// Superdash and 1000 stamina are set on the body only. The zombie is placed 6 blocks away
		// along z and added to the level, so the dash request can find it by its number.
		dados(corpo).getSkills().setSkillLevel("superdash", 1);
		dados(corpo).getResources().setCurrentStamina(1000.0F);
		Zombie alvo = EntityType.f_20501_.m_20615_(corpo.m_284548_());
		alvo.m_6034_(corpo.m_20185_(), corpo.m_20186_(), corpo.m_20189_() + 6.0);
		corpo.m_284548_().m_7967_(alvo);

		AttackEntityEvent soco = new AttackEntityEvent(corpo, alvo);
		MinecraftForge.EVENT_BUS.post(soco);
		assertTrue(soco.isCanceled());
		// The dash request is sent as the passenger, yet it must start on the body and not on him.
		// A punch made directly by the body's AttackEntityEvent is cancelled just above.
		Palco.remetente(passageiro);
		NetworkHandler.sendToServer(new SuperDashRequestC2S(alvo.m_19879_(), SuperDashMode.STRAIGHT));
		assertTrue(SuperDashService.isActive(corpo));
		assertFalse(SuperDashService.isActive(passageiro));
	}
}
