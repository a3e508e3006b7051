package com.dragonminez.champions.sintonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.sintonia.rede.SintoniaRede;
import com.dragonminez.champions.sintonia.servidor.SintoniaServico;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A lesson asked from the Sintonia tab (Pedido 1), once its story mission is done, takes the player to the training room; the tab's give-up (Pedido 3) ends it. */
class SintoniaPedidoJobTest {

	@Test
	void aLessonAskedFromTheTabStartsAndIsGivenUp() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Aluno", 0);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		// the Beerus-saga mission that opens sentir_1
		d.getPlayerQuestData().completeQuest("beerus_saga:8");
		Palco.remetente(p);

		SintoniaRede.pedir(SintoniaRede.INICIAR_LICAO, "sentir_1");
		Palco.ticks(server, 2);
		assertTrue(Palco.falas(p).contains("sintonia.licao.comeca"), Palco.falas(p));
		assertTrue(SintoniaServico.emSessao(p));
		assertEquals("dragonminez:mente", p.m_9236_().m_46472_().m_135782_().toString());

		SintoniaRede.pedir(SintoniaRede.DESISTIR, "");
		Palco.ticks(server, 2);
		assertFalse(SintoniaServico.emSessao(p));
	}
}
