/*
 * Runs three checks on the micro-dash as the server sets it up. The skill's price list and trainer
 * offers are read from the loaded skills config. A login event is posted with System.out captured,
 * since the launcher's packet log is read from that output. A step followed by two hits checks the
 * perfect dodge's ki refund, so its calls must run in that order.
 */
package com.dragonminez.champions.microdash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** The micro-dash skill as the start registers it, its settings sent at login, and the perfect dodge's refund. */
class MicroDashJobsTest {

	@Test
	void theSkillIsPricedAndOfferedByTheTrainers() {
		Palco.servidor();
		SkillsConfig skills = ConfigManager.getSkillsConfig();
		String custos = new Gson().toJson(skills.getSkills().get("microdash"));
		// The three level costs serialise as 8000, 20000 and 45000.
		assertTrue(custos.contains("[8000,20000,45000]"), custos);
		// Each of these eight trainers must list the skill among its offerings.
		for (String mestre : List.of("goku", "vegeta", "gohan", "piccolo", "krillin", "trunks", "yamcha", "roshi"))
			assertTrue(skills.getSkillOfferings().get(mestre).contains("microdash"), mestre);
	}

	@Test
	void aLoginGetsTheServersSettings() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Ajustado", 0);
		PrintStream antes = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// Output is captured as UTF-8 and restored in finally, so a failing post still leaves
		// System.out restored.
		System.setOut(new PrintStream(saida, true, StandardCharsets.UTF_8));
		try {
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
		} finally {
			System.setOut(antes);
		}
		String enviado = saida.toString(StandardCharsets.UTF_8);
		// The log line names the target player, the main channel and the MicroDashS2C message
		// class.
		assertTrue(enviado.contains("[packet -> Ajustado] dragonminez:main MicroDashS2C"), enviado);
	}

	@Test
	void aHitRightAfterTheStepIsAPerfectDodgeThatRefundsKiOnce() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Perfeito", 0);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		d.getStatus().setHasCreatedCharacter(true);
		d.getStats().setEnergy(50);
		d.getSkills().setSkillLevel("microdash", 1);
		// Current energy is set so the refund can be measured against the value read right after
		// the step.
		d.getResources().setCurrentEnergy(100.0F);
		Palco.remetente(p);
		Zombie z = EntityType.f_20501_.m_20615_(p.m_284548_());

		NetworkHandler.sendToServer(new MicroDashC2S(1, 1.0F, 0.0F, 1.0F, 0.0F));
		// This reading, taken after the step, is the baseline the refund is added to.
		float depoisDoPasso = d.getResources().getCurrentEnergy();
		LivingAttackEvent primeiro = new LivingAttackEvent(p, p.m_269291_().m_269333_(z), 5.0F);
		MinecraftForge.EVENT_BUS.post(primeiro);
		float depoisDaEsquiva = d.getResources().getCurrentEnergy();
		LivingAttackEvent segundo = new LivingAttackEvent(p, p.m_269291_().m_269333_(z), 5.0F);
		MinecraftForge.EVENT_BUS.post(segundo);

		// Both hits fall inside the dodge window and are cancelled.
		assertTrue(primeiro.isCanceled() && segundo.isCanceled());
		// The refund is the baseline form drain times the config's refund percentage, rounded up.
		// For example, a drain of 10 times 0.25 gives 2.5, which rounds up to 3.
		int reembolso = (int) Math.ceil(ConfigManager.getCombatConfig().getBaselineFormDrain()
			* MicroDashConfig.get().perfeitoReembolsoKiPct);
		assertEquals(depoisDoPasso + reembolso, depoisDaEsquiva, 1.0E-3F);
		// Energy after the second hit equals energy after the first, so the refund is paid only
		// once.
		assertEquals(depoisDaEsquiva, d.getResources().getCurrentEnergy(), 1.0E-3F);
	}
}
