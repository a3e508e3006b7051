/*
 * Exercises the Super saga's admin commands and registrations on a test server. The ship and NPC
 * tests swap NavioSagaConfig or NpcsSagaConfig to a temp file. They run commands as staff, read
 * the written JSON and the chat, and in finally reset the path with null and load the config
 * again. Sphere progress is kept per mission as a bit mask through NavioEsferas. The item and boss
 * checks go straight to the Forge registries and to freshly created entities.
 */
package com.dragonminez.champions.sagasuper.navio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import com.dragonminez.champions.sagasuper.SagaSuperEntity;
import com.dragonminez.champions.sagasuper.SuperEntidades;
import com.dragonminez.champions.sagasuper.SuperItens;
import com.dragonminez.champions.sagasuper.npcs.NpcsSagaConfig;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** The Super saga: the ship admin (anchor written, checked and removed; a player's spheres shown and reset), its NPCs installed and removed, its items and bosses; scene food is not eaten. */
class SagasuperJobsTest {

	@Test
	void theAnchorIsWrittenCheckedAndRemoved() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "ShipStaff", 2);
		Path pasta = Files.createTempDirectory("navio");
		NavioSagaConfig.usarArquivo(pasta.resolve("navio_saga.json"));
		try {
			// Negative coordinates are accepted; the -200 is looked for both in the written file
			// and in the chat echo.
			assertEquals(1, Launcher.runCommand(staff, "/dmzsaga navio ancora 100 44 -200"));
			assertTrue(Files.readString(pasta.resolve("navio_saga.json")).contains("-200"));
			assertTrue(Palco.falas(staff).contains("ancora do navio: 100 44 -200"), Palco.falas(staff));
			// Clearing the messages first means the NENHUMA line below can only come from the
			// check run after the removal.
			staff.receivedMessages().clear();
			Launcher.runCommand(staff, "/dmzsaga navio remover");
			Launcher.runCommand(staff, "/dmzsaga navio conferir");
			assertTrue(Palco.falas(staff).contains("ancora: NENHUMA"), Palco.falas(staff));
		} finally {
			NavioSagaConfig.usarArquivo(null);
			NavioSagaConfig.carregar();
		}
	}

	@Test
	void aPlayersSpheresAreShownAndReset() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "SphereStaff", 2);
		ServerPlayer goku = Palco.jogador(server, "SphereGoku", 0);
		String missao = NavioSagaConfig.get().esferas.missao;
		// 0b101 sets bits 0 and 2, so two spheres count as found and the view line must read
		// achadas 2.
		NavioEsferas.gravar(goku, missao, 0b101);
		assertEquals(1, Launcher.runCommand(staff, "/dmzsaga navio esferas SphereGoku ver"));
		assertTrue(Palco.ultima(staff).contains("achadas 2 de"), Palco.ultima(staff));
		// Reset must bring the whole mask to 0, not just clear one sphere.
		assertEquals(1, Launcher.runCommand(staff, "/dmzsaga navio esferas SphereGoku zerar"));
		assertEquals(0, NavioEsferas.mascara(goku, missao));
	}

	@Test
	void theSagasItemsAndBossesAreRegistered() {
		MinecraftServer server = Palco.servidor();
		// Each name must map to an item that is neither null nor the Items constant compared here.
		for (String nome : new String[]{"pudim", "banquete_assado", "banquete_macarrao", "banquete_sushi", "wasabi",
				"cartela_bingo", "ampulheta", "selo_destruidor", "esfera_festa"}) {
			Item item = ForgeRegistries.ITEMS.getValue(SuperItens.id(nome));
			assertTrue(item != null && item != net.minecraft.world.item.Items.f_41852_, nome);
		}
		assertEquals(1, ForgeRegistries.ITEMS.getValue(SuperItens.id("selo_destruidor")).m_41459_());
		// GOKU_DEUS must have its default attributes registered, as checked through
		// DefaultAttributes.
		assertTrue(DefaultAttributes.m_22301_(SuperEntidades.GOKU_DEUS));
		// A fresh Yamoshi must name YAMOSHI_DEUS as its next form, and that form, created on its
		// own, must start with health above 0.
		SagaSuperEntity.Yamoshi yamoshi = SuperEntidades.YAMOSHI.m_20615_(server.overworld());
		assertEquals(SuperEntidades.YAMOSHI_DEUS, yamoshi.getNextTransform());
		assertTrue(SuperEntidades.YAMOSHI_DEUS.m_20615_(server.overworld()).m_21223_() > 0.0F);
	}

	@Test
	void sceneFoodIsNotEatenButThePlainOneIs() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer goku = Palco.jogador(server, "PuddingEater", 0);
		ItemStack cena = new ItemStack(ForgeRegistries.ITEMS.getValue(SuperItens.id("pudim")));
		// Here the scene key holds the boolean true; SagasuperItensDeCenaJobTest stores a string
		// under it and expects the same refusal.
		cena.m_41784_().m_128379_("dmz_t13_cena", true);
		goku.m_8061_(EquipmentSlot.MAINHAND, cena);
		goku.m_6672_(InteractionHand.MAIN_HAND);
		assertFalse(goku.m_6117_());

		goku.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ForgeRegistries.ITEMS.getValue(SuperItens.id("pudim"))));
		goku.m_6672_(InteractionHand.MAIN_HAND);
		assertTrue(goku.m_6117_());
	}

	@Test
	void theEarthsNpcsAreInstalledAndRemoved() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "NpcStaff", 2);
		// The install runs with the staff placed at -600.5 70 600.5.
		staff.m_6034_(-600.5D, 70.0D, 600.5D);
		Path pasta = Files.createTempDirectory("npcs");
		NpcsSagaConfig.usarArquivo(pasta.resolve("beerus_npcs.json"));
		try {
			// The command's return value is taken as the number of NPCs installed, and the removal
			// line must report the same n.
			int n = Launcher.runCommand(staff, "/dmzsaga npcs instalar terra");
			assertTrue(n > 0, Palco.falas(staff));
			// The install writes a terra key into the temp NPC file.
			assertTrue(Files.readString(pasta.resolve("beerus_npcs.json")).contains("\"terra\""));
			Launcher.runCommand(staff, "/dmzsaga npcs remover terra");
			assertTrue(Palco.ultima(staff).contains("[S1] removidos " + n + " NPC(s)"), Palco.falas(staff));
		} finally {
			NpcsSagaConfig.usarArquivo(null);
			NpcsSagaConfig.carregar();
		}
	}
}
