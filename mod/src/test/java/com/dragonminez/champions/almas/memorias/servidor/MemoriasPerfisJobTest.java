package com.dragonminez.champions.almas.memorias.servidor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.almas.memorias.comum.AlmasFalas;
import com.dragonminez.champions.almas.memorias.comum.MemoriaDef;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The memories of every soul the code names load from the shipped profiles, three each, the last one the trial. */
class MemoriasPerfisJobTest {

	@Test
	void everySoulHasItsThreeShippedMemories() {
		Map<String, List<MemoriaDef>> perfis = MemoriasServico.lerPerfis();
		assertEquals(AlmasFalas.CHAVES.size(), perfis.size());
		for (List<MemoriaDef> memorias : perfis.values()) {
			assertEquals(MemoriaDef.MEMORIAS_POR_ALMA, memorias.size());
			assertEquals(MemoriaDef.Tipo.PROVA, memorias.get(2).tipo());
		}
	}
}
