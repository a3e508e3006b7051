/*
 * Builds a player who owns Vegeta at three stars, then asks for the star-4 trial through the soul
 * action packet and checks the Mental Arena session that results. Fragments and bond are credited
 * in amounts far above any cost so that each awakening succeeds. The player is made the packet
 * sender before the request, and the server gets a short wait and one tick to handle it. The
 * session must carry the soul id and the new star number from the request.
 */
package com.dragonminez.champions.almas.prova;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dbchampions.core.api.ChampionsAlmaApi;
import com.dbchampions.core.api.model.alma.AlmaView;
import com.dbchampions.core.server.soul.SoulService;
import com.dragonminez.champions.Palco;
import com.dragonminez.champions.almas.rede.AlmaAcaoC2S;
import com.dragonminez.champions.treinamentomental.servidor.TmServico;
import com.dragonminez.champions.treinamentomental.servidor.TmSessao;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The soul trial: a three-star soul (Vegeta)'s owner pressing "enter" on the trial screen is put into the Mental Arena against it. */
class AlmasProvaEntrarJobTest {

	@Test
	void enteringTheTrialOpensAMentalSessionForThatSoul() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "ProvaEntrarAluno", 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);
		assertNotNull(SoulService.INSTANCE.receber(p.m_20148_(), "championscore:vegeta"));
		String alma = ChampionsAlmaApi.perfil(p).almas().get(0).id();
		ChampionsAlmaApi.creditarFragmentos(p.m_20148_(), 1_000_000L, "prova-frag");
		// Awakens star 2 and then star 3, in that order; each pass credits bond first and then
		// takes a fresh quote, which the awakening call receives.
		for (int estrela = 2; estrela <= 3; estrela++) {
			ChampionsAlmaApi.creditarVinculo(p.m_20148_(), alma, 1_000_000_000L, "prova-vinc" + estrela);
			AlmaView.Cotacao q = ChampionsAlmaApi.cotacao(p, alma);
			assertEquals("SUCCESS", ChampionsAlmaApi.despertar(p, alma, estrela, q.cotacao(), "prova-desp" + estrela).name());
		}
		// No session exists yet, so any session found after the request comes from the request
		// itself.
		assertNull(TmServico.sessaoDe(p.m_20148_()));

		Palco.remetente(p);
		// The payload is "key=value" pairs split by ";", asking for the trial of this soul to
		// reach star 4; the third argument is a request tag.
		NetworkHandler.sendToServer(new AlmaAcaoC2S("prova_entrar", "alma=" + alma + ";estrela=4", "prova:1"));
		Thread.sleep(300L);
		Palco.ticks(server, 1);
		TmSessao s = TmServico.sessaoDe(p.m_20148_());
		// On failure, the message shows everything the player was told, which may include why he
		// was refused.
		assertNotNull(s, Palco.falas(p));
		assertNotNull(s.prova);
		assertEquals(alma, s.prova.almaId);
		assertEquals(4, s.prova.estrelaNova);
	}
}
