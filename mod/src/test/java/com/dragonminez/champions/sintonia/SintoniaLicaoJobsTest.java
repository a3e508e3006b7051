/*
 * Walks one player through the refusals of /sintonia, each returning 0 and leaving its reason key
 * as his last message. Order matters: without a character every lesson is refused for that reason
 * alone. The flag is therefore set before the later checks can reach the unknown-lesson,
 * story-lock, exam grade-lock and no-session reasons.
 */
package com.dragonminez.champions.sintonia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The lessons and the exam with Whis refuse with their sintonia.recusa.* reasons. */
class SintoniaLicaoJobsTest {

	@Test
	void lessonsAndExamRefuseWithTheirReason() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Aprendiz", 0);
		assertEquals(0, Launcher.runCommand(p, "/sintonia licao sentir_1"));
		assertEquals("sintonia.recusa.sem_personagem", Palco.ultima(p));
		StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(d -> d.getStatus().setHasCreatedCharacter(true));
		assertEquals(0, Launcher.runCommand(p, "/sintonia licao sentir_9"));
		assertEquals("sintonia.recusa.desconhecida", Palco.ultima(p));
		// sentir_1 exists but stays locked, since no story mission has been completed here.
		assertEquals(0, Launcher.runCommand(p, "/sintonia licao sentir_1"));
		assertEquals("sintonia.recusa.travada_historia", Palco.ultima(p));
		assertEquals(0, Launcher.runCommand(p, "/sintonia prova"));
		assertEquals("sintonia.recusa.prova_travada_grau", Palco.ultima(p));
		assertEquals(0, Launcher.runCommand(p, "/sintonia desistir"));
		assertEquals("sintonia.recusa.sem_sessao", Palco.ultima(p));
	}
}
