/*
 * Drives the entrance feature on the shared test server. A helper runs the admin commands that
 * create scenario salao, add a 3-second camera key and activate the scenario, and the tests then
 * read EntradaConfig and EntradaService to see the result. The adm field carries the helper's
 * player to the AfterEach hook, which deletes salao so the active scenario does not reach other
 * tests. The second test moves the hall's phases by sending EntradaC2S messages as the player, so
 * Palco.remetente must be set before any sendToServer call.
 */
package com.dragonminez.champions.entrada;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.entrada.net.EntradaC2S;
import com.dragonminez.common.network.NetworkHandler;
import host.Launcher;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The entrance: an admin builds a scenario with {@code /champions entrada}, then tries the hall whose phases the client's messages move. */
class EntradaJobsTest {

	/**
	 * Set by adminComCenario and read by the cleanup. It stays null in a test that never built a
	 * scenario, which is why apagar checks it.
	 */
	private ServerPlayer adm;

	/** An admin standing in the Other World (a scenario must lie outside the overworld), with scenario {@code salao} active. */
	private ServerPlayer adminComCenario(String nome) {
		MinecraftServer server = Palco.servidor();
		adm = Palco.jogador(server, nome, 2);
		adm.m_8999_(server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "otherworld"))), 0, 70, 0, 0, 0);
		// Each command returns 1 on success. The order matters: the camera key goes into the
		// scenario just created, and usar activates salao only after it exists.
		assertEquals(1, Launcher.runCommand(adm, "/champions entrada cenario criar salao"));
		assertEquals(1, Launcher.runCommand(adm, "/champions entrada camera adicionar 3"));
		assertEquals(1, Launcher.runCommand(adm, "/champions entrada cenario usar salao"));
		return adm;
	}

	@AfterEach
	void apagar() {
		// No active scenario may outlive the test: every later login would open the hall.
		if (adm != null) Launcher.runCommand(adm, "/champions entrada cenario apagar salao");
	}

	@Test
	void adminCommandSavesAndActivatesTheScenario() {
		adminComCenario("EntradaAdm");
		Cenario salao = EntradaConfig.atual().cenarios.get("salao");
		assertEquals("dragonminez:otherworld", salao.dimensao());
		assertEquals(1, salao.camera().size());
		assertTrue(EntradaConfig.atual().ativos.contains("salao"));
		// The listing's first line reports the one key added and its length, so adicionar 3 gives
		// "1 chaves, 3 s".
		assertEquals("[Entrada] salao: 1 chaves, 3 s", lista());
		assertEquals(1, Launcher.runCommand(adm, "/champions entrada cenario apagar salao"));
		assertFalse(EntradaConfig.atual().cenarios.containsKey("salao"));
		// With its only scenario deleted, the service reports no entrance available.
		assertFalse(EntradaService.disponivel());
	}

	private String lista() {
		Launcher.runCommand(adm, "/champions entrada camera listar");
		// Only the first line of the last message is kept, so any further lines of the listing do
		// not affect the comparison.
		return Palco.ultima(adm).split("\n")[0];
	}

	@Test
	void theHallHoldsThePlayerUnharmedWhileTheClientMovesThePhases() {
		ServerPlayer p = adminComCenario("EntradaTeste");
		assertEquals(1, Launcher.runCommand(p, "/champions entrada testar"));
		assertEquals("salao", EntradaService.fase(p.m_20148_()));
		Zombie z = EntityType.f_20501_.m_20615_(p.m_284548_());
		LivingAttackEvent ataque = new LivingAttackEvent(p, p.m_269291_().m_269333_(z), 5.0F);
		// post returns true when a listener cancels the event, so the zombie's 5-point attack is
		// blocked while the player is in the hall.
		assertTrue(MinecraftForge.EVENT_BUS.post(ataque));

		// The client messages that follow are handled by the server as coming from p.
		Palco.remetente(p);
		// PRONTO moves the phase from salao to idioma, and then an IDIOMA message choosing en_us
		// moves it to criacao.
		NetworkHandler.sendToServer(EntradaC2S.de(EntradaC2S.PRONTO));
		assertEquals("idioma", EntradaService.fase(p.m_20148_()));
		NetworkHandler.sendToServer(new EntradaC2S(EntradaC2S.IDIOMA, "en_us", -1, false));
		assertEquals("criacao", EntradaService.fase(p.m_20148_()));
		// Once the player is past the hall, a second testar returns 0 instead of starting the
		// entrance again.
		assertEquals(0, Launcher.runCommand(p, "/champions entrada testar"));
	}
}
