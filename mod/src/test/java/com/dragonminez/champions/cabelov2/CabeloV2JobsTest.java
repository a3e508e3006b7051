/*
 * Exercises the hair studio's server side by sending SalvarCabeloProjetoC2S messages as a test
 * player and reading back what EstudioServidor stored under the character's hair base. It also
 * checks the project code formats without a server. Projects come from the projeto helper, which
 * starts from EstudioServidor.doPersonagem(null) and changes only the name.
 */
package com.dragonminez.champions.cabelov2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.cabelov2.estudio.EstudioServidor;
import com.dragonminez.champions.cabelov2.estudio.SalvarCabeloProjetoC2S;
import com.dragonminez.champions.cabelov2.projeto.CabeloProjeto;
import com.dragonminez.champions.cabelov2.projeto.ProjetoCodigo;
import com.dragonminez.champions.cabelov2.modelo.HairCodec;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The hair studio's save message and the hair codes. */
class CabeloV2JobsTest {

	@Test
	void aSavedProjectBecomesTheCharactersHairAndASecondSaveWithinTwoSecondsIsRefused() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "Cabeleira", 0);
		// Palco.remetente is called before any send, so the messages below are handled for this
		// player, whose character ch is where the stored project is looked up.
		Palco.remetente(player);
		Character ch = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow().getCharacter();

		NetworkHandler.sendToServer(new SalvarCabeloProjetoC2S(ProjetoCodigo.comprimir(projeto("Primeiro"))));
		Palco.ticks(server, 1);
		assertEquals("Primeiro", ProjetoCodigo.descomprimir(EstudioServidor.guardado(ch.getHairBase())).nome);

		// Only one tick, about 50 ms, separates the two saves, well inside the two-second window,
		// so the stored name must still be Primeiro.
		NetworkHandler.sendToServer(new SalvarCabeloProjetoC2S(ProjetoCodigo.comprimir(projeto("Segundo"))));
		Palco.ticks(server, 1);
		assertEquals("Primeiro", ProjetoCodigo.descomprimir(EstudioServidor.guardado(ch.getHairBase())).nome);
	}

	@Test
	void aCreatedCharacterWithoutPopoOrWishIsRefused() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "SemPopo", 0);
		Palco.remetente(player);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow();
		// Unlike the first test, the created flag is set here. There the save is kept; here
		// guardado must return null.
		data.getStatus().setHasCreatedCharacter(true);

		NetworkHandler.sendToServer(new SalvarCabeloProjetoC2S(ProjetoCodigo.comprimir(projeto("Recusado"))));
		Palco.ticks(server, 1);
		assertNull(EstudioServidor.guardado(data.getCharacter().getHairBase()));
	}

	@Test
	void aProjectCodeReadsBackAndItsExportIsTheBaseGamesFullSetCode() {
		CabeloProjeto p = projeto("Codigo");
		ProjetoCodigo.Leitura lido = ProjetoCodigo.ler(ProjetoCodigo.gerar(p));
		assertTrue(lido.ok(), lido.erro());
		assertEquals("Codigo", lido.projeto().nome);

		// gerarUpstream turns the same project into a full-set code, and HairCodec must parse that
		// code back to a non-null value.
		String upstream = ProjetoCodigo.gerarUpstream(p, null);
		assertTrue(upstream.startsWith(HairCodec.FULL_SET_PREFIX), upstream);
		assertNotNull(HairCodec.fromFullSetCode(upstream));
	}

	private static CabeloProjeto projeto(String nome) {
		CabeloProjeto p = EstudioServidor.doPersonagem(null);
		p.nome = nome;
		return p;
	}
}
