/*
 * Checks that a recording started by EvGravador.comecar warns the player exactly once when it is
 * driven past EvGravador.MAX_SEGUNDOS by server ticks. comecar returns an empty string on success.
 * EvGravador.sair is called by the player's UUID in a finally block, so a failed assertion does
 * not leave the recording open.
 */
package com.dragonminez.champions.eventoaovivo.servidor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

/** The arrival camera's recording stops at its time limit. */
class EvGravadorJobTest {

	@Test
	void aRecordingKeptPastTheLimitWarnsOnce() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Gravador", 2);
		p.m_143403_(GameType.CREATIVE);
		assertEquals("", EvGravador.comecar(p));
		try {
			// At 20 ticks per second this runs ten ticks beyond the limit, so the warning must
			// already have fired and the extra ticks must not send it a second time.
			for (int i = 0; i < EvGravador.MAX_SEGUNDOS * 20 + 10; i++) EvGravador.tick(server);
			assertEquals(1, p.receivedMessages().stream().filter(m -> m.getString().contains("chegou a 120 s")).count());
		} finally {
			EvGravador.sair(p.m_20148_());
		}
	}
}
