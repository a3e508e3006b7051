/*
 * Drives the use key through the launcher's client against a live server and checks what each
 * press reaches. The BeforeEach step writes the language config, starts the client, builds a
 * player whose character counts as created, connects the client and closes any screen. The
 * AfterEach step closes the screen again, clears MenuMemoria and stops the host. Each test puts
 * one thing in reach (a held senzu bean, a quest NPC, a harvest creature, a tournament counter
 * block), types key key.use, and then reads either the server player's state or the client's open
 * screen.
 */
package com.dragonminez.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.colheita.cliente.ColheitaDialogo;
import com.dragonminez.champions.colheita.criatura.ColheitaCriatura;
import com.dragonminez.champions.colheita.criatura.ColheitaCriaturas;
import com.dragonminez.champions.conversa.cliente.ConversaTela;
import com.dragonminez.champions.torneio.blocos.TorneioBlocos;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosTela;
import com.dragonminez.client.gui.character.util.MenuMemoria;
import com.dragonminez.client.gui.quest.QuestNPCDialogueScreen;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The use key on the launcher's client reaches the server: the item held, the NPC aimed at, the block aimed at. */
class UseKeyJobTest {

	/**
	 * A new host for each test: it is started in entra and stopped in sai, so no test runs on
	 * another test's server.
	 */
	private Launcher host;
	/**
	 * The server-side player the client is connected to; tests read its values and held stack from
	 * here directly.
	 */
	private ServerPlayer p;

	@BeforeEach
	void entra() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		p = Palco.jogador(host.server(), "Usuario", 0);
		// This is set before connectClient, so the player already counts as having a character
		// when the client joins.
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);
		p.m_6034_(0.0D, 64.0D, 0.0D);
		// Looking along +X.
		p.m_146922_(-90.0F);
		// Connects only after the player is fully set up, so the client starts from that state.
		Launcher.connectClient(p);
		Minecraft.m_91087_().m_91152_(null);
	}

	@AfterEach
	void sai() {
		Minecraft.m_91087_().m_91152_(null);
		// MenuMemoria.limpar is a static call, so its state would outlive the test without this
		// reset.
		MenuMemoria.limpar();
		host.stop();
	}

	@Test
	void aHeldSenzuRestoresThePlayerAndCoolsDown() {
		ItemStack senzu = new ItemStack(MainItems.SENZU_BEAN.get(), 2);
		p.m_8061_(EquipmentSlot.MAINHAND, senzu);
		// One client tick after the stack is put in hand, before health is changed and the key is
		// pressed.
		Launcher.clientTick();
		// Starting from 2.0 makes the restore visible: after one press the value must equal the
		// one m_21233_ returns, the bean's item must be on cooldown, and the stack must drop from
		// 2 to 1.
		p.m_21153_(2.0F);
		host.type("key key.use");
		assertEquals(p.m_21233_(), p.m_21223_());
		assertTrue(p.m_36335_().m_41519_(MainItems.SENZU_BEAN.get()));
		assertEquals(1, p.m_21205_().m_41613_());

		// A second press while that cooldown runs: the value stays at 2.0 and the stack stays at
		// 1, so nothing was used.
		p.m_21153_(2.0F);
		host.type("key key.use");
		assertEquals(2.0F, p.m_21223_(), "a press inside the cooldown does nothing");
		assertEquals(1, p.m_21205_().m_41613_());
	}

	@Test
	void aQuestNpcAimedAtStartsItsConversation() {
		// The NPC is spawned at x 2 on the line set by the player's yaw in entra, so the key aims
		// at it.
		QuestNPCEntity roshi = MainEntities.QUEST_NPC.get().m_20615_(host.server().overworld());
		roshi.setNpcId("roshi");
		roshi.m_6034_(2.0D, 64.0D, 0.0D);
		host.server().overworld().m_7967_(roshi);
		host.type("key key.use");
		Screen open = Minecraft.m_91087_().f_91080_;
		// Either conversation screen passes; the failure message prints whatever screen did open,
		// including null.
		assertTrue(open instanceof ConversaTela || open instanceof QuestNPCDialogueScreen, String.valueOf(open));
	}

	@Test
	void aHarvestNpcAimedAtOpensItsConversationAndAPlainCreatureNothing() {
		ColheitaCriatura criatura = ColheitaCriaturas.CRIATURA.get().m_20615_(host.server().overworld());
		// The creature is configured first without NPC status, so the first press must leave no
		// screen open.
		criatura.configurar("bruxa", 1.0F);
		criatura.m_6034_(2.0D, 64.0D, 0.0D);
		host.server().overworld().m_7967_(criatura);
		host.type("key key.use");
		assertNull(Minecraft.m_91087_().f_91080_, "a creature that is no NPC opens nothing");

		// The same entity is turned into an NPC in place, and the same press must now open
		// ColheitaDialogo.
		criatura.virarNpc("bruxa_do_caldeirao");
		host.type("key key.use");
		assertTrue(Minecraft.m_91087_().f_91080_ instanceof ColheitaDialogo, String.valueOf(Minecraft.m_91087_().f_91080_));
	}

	@Test
	void theCounterAimedAtOpensTheTournamentHub() {
		BlockPos balcao = new BlockPos(2, 65, 0);
		host.server().overworld().m_46597_(balcao, TorneioBlocos.BALCAO.get().m_49966_());
		try {
			host.type("key key.use");
			// Unlike the other tests, one more client tick runs before the screen is read.
			Launcher.clientTick();
			assertTrue(Minecraft.m_91087_().f_91080_ instanceof TorneiosTela, String.valueOf(Minecraft.m_91087_().f_91080_));
		} finally {
			// The counter is replaced in finally, so the world is reset even when the assertion
			// fails.
			host.server().overworld().m_46597_(balcao, Blocks.f_50016_.m_49966_());
		}
	}
}
