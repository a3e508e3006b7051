/*
 * Checks that a saiyan's bare-handed style comes from the divine style table only once a form is
 * active. The player is built on the shared stage server and given a created character and a race.
 * ArmasArma is then read before and after setActiveForm. The style name from LutaDivinaEstado and
 * the index from ArmasArma must agree.
 */
package com.dragonminez.champions.lutadivina;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A saiyan in a form fights bare-handed in the shipped divine style of that form. */
class LutaDivinaEstiloJobTest {

	@Test
	void aSaiyanInFormFightsInTheDivineStyle() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "Divino", 0);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow();
		data.getStatus().setHasCreatedCharacter(true);
		data.getCharacter().setRace("saiyan");
		// With no form active, estiloBase returns -1, which is the value the later check rules out
		// with >= 0.
		assertEquals(-1, ArmasArma.estiloBase(player));

		data.getCharacter().setActiveForm("superforms", "ssj1");
		assertEquals("divino_saiyan", LutaDivinaEstado.estilo(player));
		assertTrue(ArmasArma.estiloBase(player) >= 0);
		// The index must be exactly the one found by looking up the style name, not just any valid
		// index.
		assertEquals(ArmasArma.indiceDoEstilo("divino_saiyan"), ArmasArma.estiloBase(player));
	}
}
