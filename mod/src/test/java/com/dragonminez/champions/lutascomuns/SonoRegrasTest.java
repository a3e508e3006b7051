/*
 * Unit checks on Sono, the sleep state built from SonoRegras, with no server. golpe returns the
 * drowsiness change a hit makes. passo advances time and returns a step with a delta and an event.
 * Times are in milliseconds and are fed by hand.
 */
package com.dragonminez.champions.lutascomuns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The sleep rules the boss fights' sleep mechanic rests on: noise, drowsiness, waking and breaking out. */
class SonoRegrasTest {

	@Test
	void hitsMakeNoiseAndQuietBuildsDrowsiness() {
		Sono sono = new Sono(new SonoRegras(), 0);
		UUID quem = UUID.randomUUID();
		assertEquals(-0.07, sono.golpe(quem, Sono.Som.FORTE, 0), 1e-9);
		// Six light hits at 100 to 105 ms count nothing, while one at 200 ms costs -0.04.
		for (int i = 0; i < 6; i++) assertEquals(0.0, sono.golpe(quem, Sono.Som.LEVE, 100 + i));
		assertEquals(-0.04, sono.golpe(quem, Sono.Som.LEVE, 200), 1e-9);
		// Within the 3 s of silence nothing builds; after it, 0.006 a second comes in half-second batches.
		for (long t = 500; t <= 3000; t += 500) assertEquals(Sono.Passo.NADA, sono.passo(t, 0.5, true));
		sono.passo(3500, 0.5, true);
		// 0.006 a second over a 0.5 s batch gives 0.003.
		assertEquals(0.003, sono.passo(4000, 0.5, true).delta(), 1e-9);
	}

	@Test
	void theTargetWakesAtTheThresholdSleepsAgainAndBreaksOutAtTheLimit() {
		SonoRegras regras = SonoRegras.ler(JsonParser.parseString("{\"acordadasMax\": 2}").getAsJsonObject());
		Sono sono = new Sono(regras, 0);
		Sono.Passo acordou = sono.passo(100, 0.01, true);
		assertEquals(Sono.ACORDOU, acordou.evento());
		assertEquals(0.29, acordou.delta(), 1e-9);
		// Once the target is awake, even a finishing hit with a null attacker returns 0.0.
		assertEquals(0.0, sono.golpe(null, Sono.Som.FINALIZACAO, 200), "an awake target hears no hits");
		assertEquals(Sono.DORMIU, sono.passo(4200, 0.3, true).evento());
		// With acordadasMax set to 2, this step reports ESTOUROU instead of another waking.
		assertEquals(Sono.ESTOUROU, sono.passo(4300, 0.0, true).evento());
	}

	@Test
	void readRulesAreClampedSoWakingLandsAboveTheThreshold() {
		SonoRegras r = SonoRegras.ler(JsonParser.parseString("{\"acordaEm\": 0.5, \"recomeco\": 0.01, \"aplicarCadaS\": 0}").getAsJsonObject());
		// recomeco 0.01 is raised to 0.55, above acordaEm 0.5, and an aplicarCadaS of zero is
		// raised to 0.1.
		assertEquals(0.55, r.recomeco, 1e-9);
		assertEquals(0.1, r.aplicarCadaS, 1e-9);
	}
}
