/*
 * Sends network-part messages as a chosen player and checks their effect in other parts. The forms
 * editor publishes only for admins and can revert. A super dash starts only once the skill is
 * learned. A training-limit request is answered. A cutscene preference is stored. Outgoing packets
 * are observed by capturing the text the channel prints to standard output.
 */
package com.dragonminez.champions.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.combat.SuperDashMode;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.forms.ChampionsFormsRegistry;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.champions.transformation.TransformacaoModo;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** The network part's requests into other parts: forms editor, super dash, TP limit, cutscene preference. */
class NetworkJobsTest {

	private static StatsData dados(ServerPlayer p) {
		// Fails with IllegalStateException if the player has no stats capability.
		return StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
	}

	/** What the players were sent while it ran, as the channel prints it. */
	private static String enviado(Runnable acao) {
		PrintStream antes = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// The stream autoflushes and is UTF-8 encoded, so every printed line is in the buffer by
		// the time it is read back below.
		System.setOut(new PrintStream(saida, true, StandardCharsets.UTF_8));
		try {
			acao.run();
		} finally {
			// Restored in finally so that a failing action still leaves System.out as it was.
			System.setOut(antes);
		}
		return saida.toString(StandardCharsets.UTF_8);
	}

	/** A zombie that far ahead of the player, who looks along +z. */
	private static Zombie zumbi(ServerPlayer p, double dz) {
		Zombie z = EntityType.f_20501_.m_20615_(p.m_284548_());
		z.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_() + dz);
		p.m_284548_().m_7967_(z);
		return z;
	}

	@Test
	void formsEditorPublishesAndRevertsForAdminsOnly() {
		MinecraftServer server = Palco.servidor();
		// Picks a form without an override so that publishing it makes a visible change, and notes
		// the catalog revision before any request.
		var forma = ChampionsFormsRegistry.editorCatalog().stream().filter(f -> !f.overridden()).findFirst().orElseThrow();
		long revisao = ChampionsFormsRegistry.catalogRevision();
		Palco.remetente(Palco.jogador(server, "FormasComum", 0));
		// The form's current revision is passed as the revision the editor believes it is editing.
		NetworkHandler.sendToServer(new ChampionsFormsActionC2S(ChampionsFormsActionC2S.Action.PUBLISH, forma.path(),
			forma.json(), ChampionsFormsRegistry.revision(forma.path())));
		// An unchanged revision shows the non-admin's publish was ignored.
		assertEquals(revisao, ChampionsFormsRegistry.catalogRevision());

		ServerPlayer admin = Palco.jogador(server, "FormasAdmin", 2);
		Palco.remetente(admin);
		String catalogo = enviado(() -> NetworkHandler.sendToServer(new ChampionsFormsActionC2S(
			ChampionsFormsActionC2S.Action.PUBLISH, forma.path(), forma.json(), ChampionsFormsRegistry.revision(forma.path()))));
		assertTrue(ChampionsFormsRegistry.overridden(forma.path()));
		// Publishing must also push the catalog packet to the admin.
		assertTrue(catalogo.contains("[packet -> FormasAdmin] dragonminez:main ChampionsFormsCatalogS2C"), catalogo);
		// The revision is read again because the publish changed it; the empty text means there is
		// no content to revert to.
		NetworkHandler.sendToServer(new ChampionsFormsActionC2S(ChampionsFormsActionC2S.Action.REVERT, forma.path(), "",
			ChampionsFormsRegistry.revision(forma.path())));
		assertFalse(ChampionsFormsRegistry.overridden(forma.path()));
	}

	@Test
	void superDashNeedsTheSkillAndThenLaunchesAtTheTarget() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Arrancada", 0);
		// Character and stamina are set up front so that the missing skill is the only thing that
		// blocks the first dash.
		dados(p).getStatus().setHasCreatedCharacter(true);
		dados(p).getResources().setCurrentStamina(1000.0F);
		Zombie alvo = zumbi(p, 6.0);
		Palco.remetente(p);
		NetworkHandler.sendToServer(new SuperDashRequestC2S(alvo.m_19879_(), SuperDashMode.STRAIGHT));
		// Without the superdash skill the request starts nothing.
		assertFalse(SuperDashService.isActive(p));
		dados(p).getSkills().setSkillLevel("superdash", 1);
		NetworkHandler.sendToServer(new SuperDashRequestC2S(alvo.m_19879_(), SuperDashMode.STRAIGHT));
		// With the skill at level 1 the same request starts a dash at the zombie 6 blocks ahead.
		assertTrue(SuperDashService.isActive(p));
	}

	@Test
	void theTrainingLimitIsAnswered() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Limite", 0);
		dados(p).getStatus().setHasCreatedCharacter(true);
		Palco.remetente(p);
		// Only a printed TpLimitS2C packet addressed to the player counts as the answer.
		String limite = enviado(() -> NetworkHandler.sendToServer(new TpLimitRequestC2S()));
		assertTrue(limite.contains("[packet -> Limite] dragonminez:main TpLimitS2C"), limite);
	}

	@Test
	void theCutscenePreferenceIsKept() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Preferencia", 0);
		Palco.remetente(p);
		// Null means the player has no preference yet; "curta" is then stored as CURTA.
		assertNull(TransformacaoCinematicService.preferenciaDe(p));
		NetworkHandler.sendToServer(new TransformacaoPrefC2S("curta"));
		assertEquals(TransformacaoModo.CURTA, TransformacaoCinematicService.preferenciaDe(p));
	}
}
