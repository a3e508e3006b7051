/*
 * Round-trips a tab list through both sides. NovidadesCartoes.ler parses a server config with two
 * cards, NovidadesCartoes.json serialises it as sent to a client, and NovidadesAba.ler reads that
 * JSON back. The assertions cover the header, the card to select, card order, the highlight card's
 * colour and new flag, and the buttons built from its two actions.
 */
package com.dragonminez.champions.novidades.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.novidades.NovidadesCartoes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The tab list the server writes (NovidadesCartoes.json) is what the client tab reads back. */
class NovidadesAbaTest {

	@Test
	void serverListReadsBackOnTheClient() {
		String arquivo = "{\"cabecalho\":\"Novidades\",\"cartoes\":[{\"id\":\"torneio\",\"tipo\":\"destaque\","
				+ "\"titulo\":\"Torneio\",\"texto\":\"Sabado\",\"acoes\":[{\"rotulo\":\"Ver\",\"tipo\":\"url\","
				+ "\"valor\":\"https://example.com/t\"},{\"rotulo\":\"Ir\",\"tipo\":\"cartao\",\"valor\":\"notas\"}]},"
				+ "{\"id\":\"notas\",\"tipo\":\"notas\",\"titulo\":\"Notas\"}]}";
		List<String> avisos = new ArrayList<>();
		// Warnings from parsing go into avisos; a null config would mean the file was refused.
		NovidadesCartoes.Config cfg = NovidadesCartoes.ler(arquivo, avisos);
		assertNotNull(cfg);
		// Besides the cards, this passes 1_000L, pt_br, a map holding only notas with 1, notas as
		// the card to select, and 0. Below, notas comes back as selecionar, and torneio, which the
		// map lacks, comes back as novo.
		String json = NovidadesCartoes.json(cfg, cfg.cartoes(), 1_000L, "pt_br", Map.of("notas", 1L), "notas", 0);

		NovidadesAba.Lista lista = NovidadesAba.ler(json);
		assertEquals("Novidades", lista.cabecalho());
		assertEquals("notas", lista.selecionar());
		assertEquals(2, lista.cartoes().size());
		// Card order is kept: notas, second in the file, is at index 1.
		assertEquals(1, lista.indice("notas"));
		NovidadesAba.Cartao torneio = lista.cartoes().get(lista.indice("torneio"));
		// The colour read back for torneio, whose tipo is destaque, is the opaque value
		// 0xFFE0B54E.
		assertEquals(0xFFE0B54E, torneio.cor());
		assertTrue(torneio.novo());

		// The url action becomes a LINK button and the principal one, and the cartao action
		// becomes a CARTAO button pointing at notas.
		List<NovidadesAba.Botao> botoes = NovidadesAba.botoes(torneio, "Navegador");
		assertEquals(2, botoes.size());
		assertEquals(NovidadesAba.Efeito.LINK, botoes.get(0).decisao().efeito());
		assertEquals("https://example.com/t", botoes.get(0).decisao().valor());
		assertTrue(botoes.get(0).principal());
		assertEquals(NovidadesAba.Efeito.CARTAO, botoes.get(1).decisao().efeito());
		// A trailer: reference given to doVideo maps to TRAILER on its own, without a card.
		assertEquals(NovidadesAba.Efeito.TRAILER, NovidadesAba.doVideo("trailer:v16").efeito());
	}
}
