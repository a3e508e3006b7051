/*
 * Unlocks the pesada style for a player and selects it with an ArmasEstiloC2S sent through
 * ArmasRede. It then binds the held item to that style with /armasestilo mao and feeds attack
 * inputs while ticking the server at real-time pace. The player stands at 0.5, 64, 0.5 with yaw 0,
 * and a zombie is spawned 1.5 blocks further along z. The test checks that pesada is the style in
 * use and that the zombie's value from m_21223_ has dropped below m_21233_.
 */
package com.dragonminez.champions.armas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.armas.dados.ArmasDados;
import com.dragonminez.champions.armas.rede.ArmasEntradaC2S;
import com.dragonminez.champions.armas.rede.ArmasEstiloC2S;
import com.dragonminez.champions.armas.rede.ArmasRede;
import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The weapon engine: a held item set to a style with /armasestilo mao fights with it, and the attack input hurts the mob ahead. */
class ArmasCombateJobTest {

	@Test
	void theAttackInputOfAStyledWeaponHurtsTheMobAhead() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Espadachim", 2);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new).getStatus().setHasCreatedCharacter(true);
		assertEquals(1, Launcher.runCommand(p, "/armasestilo liberar Espadachim pesada"), Palco.falas(p));
		Palco.remetente(p);
		// The style is chosen by its index in the current style id list, with -1 as the second
		// field.
		ArmasRede.enviar(new ArmasEstiloC2S(ArmasDados.atual().estilosIds().indexOf("pesada"), -1));
		p.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
		assertEquals(1, Launcher.runCommand(p, "/armasestilo mao pesada FORCE"), Palco.falas(p));
		p.m_6021_(0.5, 64, 0.5);
		p.m_146922_(0F);
		Zombie alvo = EntityType.f_20501_.m_20615_(server.overworld());
		alvo.m_6034_(0.5, 64, 2.0);
		server.overworld().m_7967_(alvo);

		for (int i = 0; i < 40; i++) {
			// The input repeats every 8 steps: step 0 of each cycle sends ATAQUE, step 1 sends
			// SOLTOU, and the other six send no bits. Over 40 steps that gives five presses, each
			// followed by a release.
			int bits = i % 8 == 0 ? ArmasEntradaC2S.ATAQUE : i % 8 == 1 ? ArmasEntradaC2S.SOLTOU : 0;
			// The step number i fills the first two fields, so each packet carries a different
			// number.
			ArmasRede.enviar(new ArmasEntradaC2S(i, i, bits, 0, 0, 0F, 0));
			Palco.ticks(server, 1);
			// The weapon logic steps on the combat clock's real time (one step per 50 ms), so the ticks come at the server's pace.
			Thread.sleep(ChampionsCombatClock.TICK_MS);
		}
		// The weapon bound with /armasestilo mao must be fighting with pesada.
		assertEquals("pesada", ArmasServico.estiloEmUso(p));
		assertTrue(alvo.m_21223_() < alvo.m_21233_(), "vida " + alvo.m_21223_());
	}
}
