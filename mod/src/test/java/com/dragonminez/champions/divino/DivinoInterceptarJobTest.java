/*
 * Summons a double for a random owner through GanchosServidor. It then asks podeInterceptar
 * whether the double may take a hit, first with the time argument at 1500 and then at 2500,
 * expecting true and then false. At the end the owner's entries are cleared.
 */
package com.dragonminez.champions.divino;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.patamar2.servidor.GanchosServidor;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** A summoned double takes a hit for its owner only while it lasts. */
class DivinoInterceptarJobTest {

	@Test
	void aDoubleThatHasRunOutNoLongerIntercepts() {
		Palco.servidor();
		UUID dono = UUID.randomUUID();
		// The double is summoned with the time value 1000L. The later checks pass 1500L and 2500L
		// in the same place.
		String id = GanchosServidor.invocarDuplo(dono, new GanchosII.DuploPedido(
				new ContextoDivino.Posicao(0, 64, 0), 0.2, 1, 1, 1000, 0, "duplo"), false, 0, 1000L);
		assertTrue(GanchosServidor.podeInterceptar(dono, id, 1.0, false, 1500L));
		assertFalse(GanchosServidor.podeInterceptar(dono, id, 1.0, false, 2500L));
		GanchosServidor.limparDono(dono);
	}
}
