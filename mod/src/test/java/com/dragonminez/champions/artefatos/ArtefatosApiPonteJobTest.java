package com.dragonminez.champions.artefatos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.artefatos.ChampionsArtefatosApi;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A script grants pieces through the artifacts API: a roll of a drop source lands in the bag; an unknown source grants none. */
class ArtefatosApiPonteJobTest {

	@Test
	void aSourceRollLandsInTheBagAndAnUnknownSourceGivesNothing() {
		ServerPlayer p = Palco.jogador(Palco.servidor(), "Roleta", 0);
		String peca = ChampionsArtefatosApi.rolarFonte("Roleta", "padrao");
		assertEquals(1, ArtefatosConta.ler(p).bolsa.size());
		assertTrue(peca.contains(ArtefatosConta.ler(p).bolsa.get(0).id), peca);

		assertEquals("", ChampionsArtefatosApi.concederDaFonte("Roleta", "padrao", "peca", "comum", "nenhuma"));
		assertEquals(1, ArtefatosConta.ler(p).bolsa.size());
	}
}
