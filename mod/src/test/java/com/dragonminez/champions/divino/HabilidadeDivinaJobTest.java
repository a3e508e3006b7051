/*
 * Checks the tier-II ability key through DivinoRedeSaga.habilidade. In the first test a player
 * gets tree points, ascension, the second rite at tier 2, lapidacao 1, and buys, unlocks and
 * equips a tree node into ability slot 1. A first press must add no message, and a second press
 * must be refused with the cooldown key, which shows that the first use went through. In the
 * second test, a player with none of this setup is refused with sem_forma.
 */
package com.dragonminez.champions.divino;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.divino.rede.DivinoRedeSaga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The tier-II ability key (habilidade_divina): the equipped tree ability fires for a player in his second form, and is refused to one without it. */
class HabilidadeDivinaJobTest {

	@Test
	void theAbilityKeyFiresTheEquippedNodeAndThenWaitsOutItsCooldown() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Habil", 2);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);
		Launcher.runCommand(p, "/dmzdivino arvore pd Habil 10");
		Launcher.runCommand(p, "/dmzdivino ascender Habil");
		Launcher.runCommand(p, "/dmzdivino patamar2 Habil 2");
		Launcher.runCommand(p, "/dmzdivino lapidacao Habil 1");
		// Each setup command must return 1. On failure the assertion shows the player's messages,
		// which name the step that went wrong.
		assertEquals(1, Launcher.runCommand(p, "/sintonia arvore comprar erro_de_proposito"), Palco.falas(p));
		assertEquals(1, Launcher.runCommand(p, "/dmzdivino arvore liberar Habil erro_de_proposito"), Palco.falas(p));
		assertEquals(1, Launcher.runCommand(p, "/sintonia arvore equipar habilidade 1 erro_de_proposito"), Palco.falas(p));
		Palco.ticks(server, 20);
		// The message count taken here is the baseline for showing that the first press produced
		// no refusal.
		int antes = p.receivedMessages().size();

		Palco.remetente(p);
		DivinoRedeSaga.habilidade(DivinoRedeSaga.APERTOU, DivinoRedeSaga.VAGA_1, 0, 1);
		Palco.ticks(server, 2);
		// An unchanged message count means the press was neither refused nor reported, so the
		// ability fired.
		assertEquals(antes, p.receivedMessages().size(), Palco.falas(p));
		DivinoRedeSaga.habilidade(DivinoRedeSaga.APERTOU, DivinoRedeSaga.VAGA_1, 0, 2);
		Palco.ticks(server, 2);
		// the use went through: its cooldown now refuses the next press
		assertEquals("arvore.habilidade.recarga", Palco.ultima(p));
	}

	@Test
	void theAbilityKeyIsRefusedToAPlayerWithNoSecondForm() {
		MinecraftServer server = Palco.servidor();
		// No tree, ascension or rite is given, so the key has no second form to act on.
		ServerPlayer p = Palco.jogador(server, "SemHabil", 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);
		Palco.remetente(p);
		DivinoRedeSaga.habilidade(DivinoRedeSaga.APERTOU, DivinoRedeSaga.VAGA_1, 0, 1);
		Palco.ticks(server, 2);
		assertEquals("sem_forma", Palco.ultima(p));
	}
}
