package com.dragonminez.champions.invisivel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** The visibility watchdog: a player who loses sight of another and gets them back at once is recorded as a blink. */
class InvisivelJobsTest {

	@Test
	void aTargetLostAndBackIsRecordedAsABlink() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Vigia", 2);
		ServerPlayer quemVe = Palco.jogador(server, "Olheiro", 0);
		ServerPlayer alvo = Palco.jogador(server, "Sumido", 0);
		alvo.m_6034_(quemVe.m_20185_() + 4.0, quemVe.m_20186_(), quemVe.m_20189_());
		Launcher.runCommand(staff, "/dmzinvisivel ligar");

		MinecraftForge.EVENT_BUS.post(new PlayerEvent.StopTracking(quemVe, alvo));
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(quemVe, alvo));

		// The command answers with the number of events it lists.
		assertTrue(Launcher.runCommand(staff, "/dmzinvisivel piscadas") > 0, Palco.falas(staff));
		assertTrue(Palco.falas(staff).contains("piscou Olheiro -> Sumido"), Palco.falas(staff));
	}
}
