/*
 * Tests the server's store of visual elements. Two tests write the saved data to a tag and read it
 * back through load, once for one hologram and once for 65. One test posts a login event and
 * captures standard output to find the snapshot packet logged for that player. The last test shows
 * a private overlay with a lifetime, waits, ticks the server, and checks that the overlay is gone.
 */
package com.dragonminez.champions.visual;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.visual.ChampionsHologramCardApi;
import com.dragonminez.champions.api.visual.ChampionsOverlayTextApi;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** The server's store of visual elements: a persistent hologram kept in saved data, the login snapshot, expiry. */
class VisualJobsTest {

	/**
	 * Runs the action with System.out redirected into a buffer, then returns what was printed,
	 * decoded as UTF-8. The finally block restores the previous stream even when the action
	 * throws, so later output is not swallowed.
	 */
	private static String enviado(Runnable acao) {
		PrintStream antes = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before the stream is swapped back.
		System.setOut(new PrintStream(saida, true, StandardCharsets.UTF_8));
		try {
			acao.run();
		} finally {
			System.setOut(antes);
		}
		return saida.toString(StandardCharsets.UTF_8);
	}

	@Test
	void aPersistentHologramIsSavedWithTheWorld() {
		MinecraftServer server = Palco.servidor();
		assertTrue(ChampionsHologramCardApi.beginCard("teste:placa"));
		assertTrue(ChampionsHologramCardApi.addLine("teste:placa", "linha"));
		assertTrue(ChampionsHologramCardApi.publishCardGlobal("teste:placa", "minecraft:overworld", 0, 70, 0, 0, true));
		// The saved data writes itself into a fresh tag, which is the same form the world stores,
		// so the load below checks a real round trip.
		CompoundTag gravado = ChampionsVisualSavedData.get(server).m_7176_(new CompoundTag());
		assertTrue(ChampionsVisualSavedData.load(gravado).values().containsKey("teste:placa"));
		// Removing the hologram keeps it out of the store for any test that runs afterwards on the
		// same server.
		assertTrue(ChampionsVisualService.removeGlobal(server, "teste:placa"));
	}

	@Test
	void everyPersistentHologramIsLoadedBack() {
		MinecraftServer server = Palco.servidor();
		for (int i = 0; i < 65; i++) {
			assertTrue(ChampionsHologramCardApi.beginCard("teste:muitas" + i));
			assertTrue(ChampionsHologramCardApi.addLine("teste:muitas" + i, "linha"));
			assertTrue(ChampionsHologramCardApi.publishCardGlobal("teste:muitas" + i, "minecraft:overworld", i, 70, 0, 0, true));
		}
		try {
			CompoundTag gravado = ChampionsVisualSavedData.get(server).m_7176_(new CompoundTag());
			// Index 64 is the 65th and last card, so the check passes only if every entry is
			// loaded back, not just the first 64.
			assertTrue(ChampionsVisualSavedData.load(gravado).values().containsKey("teste:muitas64"));
		} finally {
			// Cleanup runs even when the assertion fails and takes out both the published hologram
			// and its card draft.
			for (int i = 0; i < 65; i++) {
				ChampionsVisualService.removeGlobal(server, "teste:muitas" + i);
				ChampionsHologramCardApi.discardCard("teste:muitas" + i);
			}
		}
	}

	@Test
	void aLoginGetsTheSnapshotOfItsVisuals() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Retrato", 0);
		assertTrue(ChampionsOverlayTextApi.showByName("Retrato", "teste:texto", "oi", 0.5, 0.5, 0xFFFFFFFF, 1.0, 0));
		// The login event is posted straight to the bus, and the packet log line written to
		// standard output is the evidence that a snapshot was sent.
		String saida = enviado(() -> MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p)));
		assertTrue(saida.contains("[packet -> Retrato] dragonminez:main ChampionsVisualSnapshotS2C"), saida);
		assertTrue(saida.contains("teste:texto"), saida);
	}

	@Test
	void anExpiredVisualIsRemoved() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Efemero", 0);
		// This call differs from the login test only in its last argument, 1 instead of 0, and
		// that value makes the overlay expire.
		assertTrue(ChampionsOverlayTextApi.showByName("Efemero", "teste:breve", "oi", 0.5, 0.5, 0xFFFFFFFF, 1.0, 1));
		assertTrue(ChampionsVisualService.existsPrivate(p, "teste:breve"));
		// The real-time sleep comes before the ticks, so the expiry check that runs during the
		// ticks sees the lifetime as already passed.
		Thread.sleep(120L);
		Palco.ticks(server, 20);
		assertFalse(ChampionsVisualService.existsPrivate(p, "teste:breve"));
	}
}
