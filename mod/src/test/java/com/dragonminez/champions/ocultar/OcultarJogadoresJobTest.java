/*
 * Covers the server side of hiding other players. One test toggles the filter for one player:
 * ligar turns it on and returns 1, and the bare command turns it off. The other posts a hurt event
 * whose damage source is a rival and checks that the rival joins the player's always-visible set
 * and a bystander does not.
 */
package com.dragonminez.champions.ocultar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.junit.jupiter.api.Test;

/** Hiding other players: /dmzocultar switches the filter, and a recent opponent stays visible. */
class OcultarJogadoresJobTest {

	@Test
	void theFilterIsSwitchedByCommand() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Timido", 0);
		assertFalse(OcultarJogadoresServico.ativo(p));
		// Palco.falas(p) is only the failure message, showing what the player was told.
		assertEquals(1, Launcher.runCommand(p, "/dmzocultar ligar"), Palco.falas(p));
		assertTrue(OcultarJogadoresServico.ativo(p));
		// With no argument the command switches the current state, here from on back to off.
		Launcher.runCommand(p, "/dmzocultar");
		assertFalse(OcultarJogadoresServico.ativo(p));
	}

	@Test
	void anOpponentWhoDealtDamageStaysVisibleButABystanderDoesNot() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Timido", 0);
		ServerPlayer rival = Palco.jogador(server, "Rival", 0);
		ServerPlayer outro = Palco.jogador(server, "Outro", 0);
		Launcher.runCommand(p, "/dmzocultar ligar");
		// The event is posted straight on the Forge bus, so only its listeners react; the 2.0F is
		// never dealt as real damage.
		MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(p, p.m_269291_().m_269075_(rival), 2.0F));
		assertTrue(OcultarJogadoresServico.sempreVisiveis(p).contains(rival.m_20148_()));
		assertFalse(OcultarJogadoresServico.sempreVisiveis(p).contains(outro.m_20148_()));
	}
}
